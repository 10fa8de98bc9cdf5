/*
 * View of one formset element inside a bundle's shared DOM, created by BasicFormSetBundleInfo when
 * it loads or from createFormSetInfo. The constructor indexes the form elements under the
 * formset's forms child by name attribute and sets the next form id. createFormInfo then appends
 * new form elements to that forms child and adds their BasicFormInfo wrappers to the same map.
 * Each form set counts form ids on its own, so the same id can occur in two different sets.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.FormInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

class BasicFormSetInfo extends BasicPropertyDocument
    implements FormSetInfo
{
    private final static String ELEMENT_FORMS = "forms";
    private final static String ELEMENT_FORM = "form";
    private final static String ATTR_NAME = "name";
    private final static String ATTR_ID = "id";
    /**
     * Maps a name attribute to its BasicFormInfo; the lookups cast values back out of this map.
     */
    private Map<String, PropertyNode> formInfoMap;
    /**
     * Id for the next created form, one past the highest id loaded.
     */
    private int maxId;
    /**
     * Opaque slot set and read by callers; it is not stored in the DOM.
     */
    private Object controllerSpecificObject;

    BasicFormSetInfo(Document document, PropertyElementNode propertyElementNode,
        String formSetNumber)
    {
        // The superclass keeps propertyElementNode as this view's element and rewrites its name
        // attribute with formSetNumber.
        super(document, propertyElementNode, formSetNumber);
        this.formInfoMap = new HashMap<String, PropertyNode>();
        // Ids start at 1 and continue after the highest id among forms already loaded.
        this.maxId = 1;

        // propertyElementNode must be non-null here. A formset with no forms child leaves the map
        // empty and maxId at 1, which is the case when BasicFormSetBundleInfo.createFormSetInfo
        // has not yet added one.
        PropertyElementNode formsNode = propertyElementNode.getElementByTagName(ELEMENT_FORMS);
        if (formsNode == null)
        {
            return;
        }
        PropertyNodeList formNodeList =
            formsNode.getElementsByTagName(ELEMENT_FORM);
        if (formNodeList == null)
        {
            return;
        }
        int len = formNodeList.getLength();
        for (int i = 0; i < len; i++)
        {
            PropertyElementNode formNode =
                (PropertyElementNode)formNodeList.item(i);
            // A missing id takes the default -1 and never raises maxId. For example, ids 2 and 5
            // leave maxId at 6 in either order.
            int formId = formNode.getIntAttribute(ATTR_ID, -1);
            if (formId >= this.maxId)
            {
                this.maxId = formId + 1;
            }
            // Loaded entries are wrapped like created ones so the FormInfo casts succeed.
            String formName = formNode.getAttribute(ATTR_NAME);
            // A repeated name overwrites the earlier entry, so the later form is kept.
            this.formInfoMap.put(formName, new BasicFormInfo(document, formNode, formName));
        }
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#createFormInfo(java.lang.String)
     */
    @Override
    public FormInfo createFormInfo(String formNumber)
    {
        // A null number returns null without touching the DOM or the counter.
        if (formNumber == null)
        {
            return null;
        }

        // Looked up at call time, so a forms child added after construction is found.
        PropertyElementNode formsElem = getDocumentElement().getElementByTagName(ELEMENT_FORMS);
        if (formsElem != null)
        {
            PropertyElementNode formElem = this.createElement(ELEMENT_FORM);
            // Uses the counter and then increments it. For example, maxId 6 gives id "6" and
            // leaves 7 for the next form.
            formElem.setAttribute(ATTR_ID, "" + this.maxId++);
            // The new form's constructor stamps formNumber as the element's name attribute; unlike
            // a new form set, no child container is added under a form.
            BasicFormInfo formInfo = new BasicFormInfo(getDocument(), formElem, formNumber);
            formsElem.appendChild(formElem);
            // An existing entry with this number is replaced in the map.
            formInfoMap.put(formNumber, formInfo);
            return formInfo;
        }
        // Without a forms child, nothing is created and null is returned.
        return null;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#getFormInfo(java.lang.String)
     */
    @Override
    public FormInfo getFormInfo(String formNumber)
    {
        // Returns null for an unknown number.
        return (FormInfo)formInfoMap.get(formNumber);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#getFormInfo(int)
     */
    @Override
    public FormInfo getFormInfo(int formID)
    {
        // Scans every form and compares its id attribute, with -1 as the default. HashMap order is
        // unspecified, so if two forms share an id, either one may match.
        Iterator formInfoIterator = formInfoMap.values().iterator();
        if (formInfoIterator == null)
        {
            return null;
        }
        BasicFormInfo formInfo;
        while (formInfoIterator.hasNext())
        {
            formInfo = (BasicFormInfo)formInfoIterator.next();
            if (formInfo.getDocumentElement().getIntAttribute(ATTR_ID, -1) ==
                formID)
            {
                return formInfo;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#getFormInfoObjects()
     */
    @Override
    public FormInfo[] getFormInfoObjects()
    {
        // A fresh array on each call, in unspecified order; each value is a BasicFormInfo, so the
        // typed array accepts it.
        return formInfoMap.values().toArray(new BasicFormInfo[0]);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#getControllerSpecificObject()
     */
    @Override
    public Object getControllerSpecificObject()
    {
        return controllerSpecificObject;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetInfo#setControllerSpecificObject(java.lang.Object)
     */
    @Override
    public void setControllerSpecificObject(Object controllerSpecificObject)
    {
        this.controllerSpecificObject = controllerSpecificObject;
    }
}
