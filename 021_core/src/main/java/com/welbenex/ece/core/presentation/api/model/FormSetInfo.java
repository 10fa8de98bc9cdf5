/*
 * Contract for one form set's property document, which creates and finds its forms by number or
 * id, plus a controller slot.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface FormSetInfo extends PropertyDocument
{
    FormInfo createFormInfo(String formNumber);
    FormInfo getFormInfo(String formNumber);
    FormInfo getFormInfo(int formID);
    FormInfo[] getFormInfoObjects();
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object object);
}
