/*
 * Contract for supplying a bundle producer and for creating or looking up Form objects from a
 * bundle, form set and form description triple. mergeInfo and mergeText each take this producer's
 * value and a derivative's value and return one merged result.
 */
package com.welbenex.ece.core.presentation.api;

import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;

public interface FormProducer
{
    FormSetBundleInfoProducer getFormSetBundleInfoProducer();
    Form createForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo);
    Form getForm(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, FormInfo formInfo);
    //Callbacks for orchestration between source and derivatives...
    Object[] mergeInfo(Object[] myInfo, Object[] derivativeInfo);
    String mergeText(String myText, String derivativeText);
}
