/*
 * Top-level view of a form set bundle DOM whose root holds a formsets element with one formset
 * child per form set. The constructor indexes the existing formset elements by their name
 * attribute and sets the next id. createFormSetInfo then appends new formset elements to the same
 * DOM and registers their wrappers in the same map. Lookups go through the map by name, or scan it
 * for an id attribute. All wrappers share one Document, so edits made through any of them show up
 * when the producer writes the bundle.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo;
import com.welbenex.ece.core.presentation.api.model.FormSetInfo;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;

class BasicFormSetBundleInfo extends BasicPropertyDocument
    implements FormSetBundleInfo
{
    private final static String ELEMENT_FORMSETS = "formsets";
    private final static String ELEMENT_FORMSET = "formset";
    private final static String ELEMENT_FORMS = "forms";
    private final static String ATTR_NAME = "name";
    private final static String ATTR_ID = "id";
    /**
     * Maps a name attribute to its wrapper; every value put here is a BasicFormSetInfo, which the
     * casts in the lookups rely on.
     */
    private Map<String, PropertyNode> formSetInfoMap;
    /**
     * Id that the next created formset will receive.
     */
    private int maxId;
    /**
     * Opaque slot for the caller; this class only stores and returns it, and it is not part of the
     * DOM.
     */
    private Object controllerSpecificObject;

    BasicFormSetBundleInfo(Document document, String formSetBundleNumber)
    {
        // Passing null makes the superclass take the DOM root as this view's element and stamp it
        // with the bundle number as its name attribute.
        super(document, null, formSetBundleNumber);
        this.formSetInfoMap = new HashMap<String, PropertyNode>();
        // Ids start at 1 and are raised past any id held by a formset loaded here.
        this.maxId = 1;

        // The formsets element is expected directly under the root, matching the skeleton that
        // BasicFormSetBundleInfoProducer builds.
        PropertyElementNode formSetsNode =
            getDocumentElement().getElementByTagName(ELEMENT_FORMSETS);
        PropertyNodeList formSetNodeList =
            formSetsNode.getElementsByTagName(ELEMENT_FORMSET);
        if (formSetNodeList == null)
        {
            return;
        }
        int len = formSetNodeList.getLength();
        for (int i = 0; i < len; i++)
        {
            // For example, formsets with ids 3 and 7 leave maxId at 8, while one without an id
            // falls back to the default of 0 passed above and cannot raise maxId past 1.
            PropertyElementNode formSetNode =
                (PropertyElementNode)formSetNodeList.item(i);
            // Loaded entries are wrapped as BasicFormSetInfo objects, and a duplicate
            // name keeps only the last one.
            this.maxId = Math.max(this.maxId, formSetNode.getIntAttribute(ATTR_ID, 0) + 1);
            this.formSetInfoMap.put(formSetNode.getAttribute(ATTR_NAME),
                new BasicFormSetInfo(getDocument(), formSetNode, formSetNode.getAttribute(ATTR_NAME)));
        }
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#createFormSetInfo(java.lang.String)
     */
    @Override
    public FormSetInfo createFormSetInfo(String formSetNumber)
    {
        // A null number yields null and leaves both the DOM and the counter untouched.
        if (formSetNumber == null)
        {
            return null;
        }

        // If this lookup gives null, nothing is created and null is returned.
        PropertyElementNode formSetsElem = getDocumentElement().getElementByTagName(ELEMENT_FORMSETS);
        if (formSetsElem != null)
        {
            PropertyElementNode formSetElem = this.createElement(ELEMENT_FORMSET);
            // Uses the current counter as the id and then increments it. For example, maxId 8
            // gives id "8" and leaves 9 for the next call, so ids are not reused within this
            // object.
            formSetElem.setAttribute(ATTR_ID, "" + this.maxId++);
            // The wrapper is built before its forms child exists, so its own scan finds no forms
            // and it starts with an empty form map and id 1. Its constructor also writes
            // formSetNumber as the element's name attribute.
            BasicFormSetInfo formSetInfo = new BasicFormSetInfo(getDocument(), formSetElem, formSetNumber);
            formSetsElem.appendChild(formSetElem);
            // A number already in the map is replaced by this new wrapper.
            formSetInfoMap.put(formSetNumber, formSetInfo);
            // Adding the empty forms container lets createFormInfo on the returned form set find a
            // place to append forms, because that method looks the container up at call time.
            PropertyElementNode formsElem = formSetInfo.createElement(ELEMENT_FORMS);
            formSetElem.appendChild(formsElem);
            return formSetInfo;
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#getFormSetInfo(java.lang.String)
     */
    @Override
    public FormSetInfo getFormSetInfo(String formSetNumber)
    {
        // Exact-name lookup that returns null for an unknown number; HashMap also accepts a null
        // key here.
        return (FormSetInfo)formSetInfoMap.get(formSetNumber);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#getFormSetInfo(int)
     */
    @Override
    public FormSetInfo getFormSetInfo(int formSetID)
    {
        // Linear scan over all form sets that compares each element's id attribute, passing -1 as
        // the default. HashMap order is unspecified, so if two form sets share an id, either one
        // may be returned.
        Iterator formSetInfoIterator = formSetInfoMap.values().iterator();
        if (formSetInfoIterator == null)
        {
            return null;
        }
        BasicFormSetInfo formSetInfo;
        while (formSetInfoIterator.hasNext())
        {
            formSetInfo = (BasicFormSetInfo)formSetInfoIterator.next();
            if (formSetInfo.getDocumentElement().getIntAttribute(ATTR_ID, -1) ==
                formSetID)
            {
                return formSetInfo;
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#getFormSetInfoObjects()
     */
    @Override
    public FormSetInfo[] getFormSetInfoObjects()
    {
        // Builds a new array on each call, in the map's unspecified order; the typed array accepts
        // the values because each one is a BasicFormSetInfo.
        return formSetInfoMap.values().toArray(new BasicFormSetInfo[0]);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#getControllerSpecificObject()
     */
    @Override
    public Object getControllerSpecificObject()
    {
        return controllerSpecificObject;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.FormSetBundleInfo#setControllerSpecificObject(java.lang.Object)
     */
    @Override
    public void setControllerSpecificObject(Object controllerSpecificObject)
    {
        this.controllerSpecificObject = controllerSpecificObject;
    }
}
