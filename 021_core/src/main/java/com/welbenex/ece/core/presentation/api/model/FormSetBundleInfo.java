/*
 * Contract for the top-level property document that creates form sets and looks them up by number
 * or id, plus a controller slot.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface FormSetBundleInfo extends PropertyDocument
{
    FormSetInfo createFormSetInfo(String formSetNumber);
    FormSetInfo getFormSetInfo(String formSetNumber);
    FormSetInfo getFormSetInfo(int formSetID);
    FormSetInfo[] getFormSetInfoObjects();
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object object);
}
