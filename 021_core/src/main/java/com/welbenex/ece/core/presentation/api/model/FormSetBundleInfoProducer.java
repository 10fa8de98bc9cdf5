/*
 * Contract for creating empty bundles, reading a bundle by name, and writing a bundle to a byte
 * stream or a character writer. Read and write failures are declared as IOException.
 */
package com.welbenex.ece.core.presentation.api.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface FormSetBundleInfoProducer
{
    FormSetBundleInfo createFormSetBundleInfo(String formSetBundleName);
    FormSetBundleInfo readFormSetBundleInfo(String formSetBundleName)
        throws IOException;
    void writeFormSetBundleInfo(OutputStream os, FormSetBundleInfo formSetBundleInfo)
        throws IOException;
    void writeFormSetBundleInfo(Writer w, FormSetBundleInfo formSetBundleInfo)
        throws IOException;
}
