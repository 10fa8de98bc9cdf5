/*
 * Contract for one form's property document plus an opaque controller slot.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface FormInfo extends PropertyDocument
{
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object object);
}
