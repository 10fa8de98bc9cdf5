/*
 * View of one form element inside a shared bundle DOM, built by BasicFormSetInfo when it loads or
 * creates forms. The superclass writes the name attribute on the element, and a controller object
 * can be attached beside it.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;

import org.w3c.dom.Document;

class BasicFormInfo extends BasicPropertyDocument implements FormInfo
{
    /**
     * Held only in memory, not in the DOM, so writing the bundle out does not save it.
     */
    private Object controllerSpecificObject;

    BasicFormInfo(Document document, PropertyElementNode propertyElementNode,
        String formNumber)
    {
        super(document, propertyElementNode, formNumber);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormInfo#getControllerSpecificObject()
     */
    @Override
    public Object getControllerSpecificObject()
    {
        return controllerSpecificObject;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormInfo#setControllerSpecificObject(java.lang.Object)
     */
    @Override
    public void setControllerSpecificObject(Object controllerSpecificObject)
    {
        this.controllerSpecificObject = controllerSpecificObject;
    }
}
