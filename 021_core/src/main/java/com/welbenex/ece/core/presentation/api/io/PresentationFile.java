/*
 * Contract for reading a presentation source. The bundle is built through a producer the caller
 * passes in. Form sets and forms are then found inside that bundle by number string or by integer
 * id, and a partition set is read through its own producer. close ends use of the source.
 */
package com.welbenex.ece.core.presentation.api.io;

import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PartitionSetInfo;
import com.welbenex.ece.core.presentation.api.model.PartitionSetInfoProducer;

public interface PresentationFile
{
    public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetBundleInfoProducer);
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetNumber);
    public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int formSetID);
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formNumber);
    public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int formID);
    public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer);
    public void close();
}
