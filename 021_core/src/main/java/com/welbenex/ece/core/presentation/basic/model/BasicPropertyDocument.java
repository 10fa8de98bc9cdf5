/*
 * Base class for the bundle, form set and form views. It pairs the shared DOM Document with the
 * element that acts as this view's root, stamps that element with a name attribute, and creates
 * new elements owned by the same Document. When no element is given, the DOM's own root element is
 * taken on first use and cached.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.PropertyDocument;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BasicPropertyDocument extends BasicPropertyNode
    implements PropertyDocument
{
    private final static String ATTR_NAME = "name";
    private Document document;
    private PropertyElementNode documentElement;

    BasicPropertyDocument(Document document, PropertyElementNode propertyElementNode,
        String documentNumber)
    {
        super(document);
        this.document = document;
        this.documentElement = propertyElementNode;
        // With a null element, the Document must already have a root element, because
        // getDocumentElement returns null otherwise and this call would fail.
        this.getDocumentElement().setAttribute(ATTR_NAME, documentNumber);
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.PropertyDocument#getName()
     */
    @Override
    public String getName()
    {
        return this.getDocumentElement().getAttribute(ATTR_NAME);
    }

    /**
     * Package access lets the producer and subclasses reach the raw DOM, for serializing and for
     * building child elements.
     */
    Document getDocument()
    {
        return document;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.PropertyDocument#getDocumentElement()
     */
    @Override
    public PropertyElementNode getDocumentElement()
    {
        // For form sets and forms the element was passed in, so this branch only runs for a
        // bundle, wrapping the DOM root once.
        if (this.documentElement == null)
        {
            Element docElem = this.document.getDocumentElement();
            if (docElem == null)
            {
                return null;
            }
            this.documentElement = new BasicPropertyElementNode(docElem);
        }
        return this.documentElement;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.PropertyDocument#createElement(java.lang.String)
     */
    @Override
    public PropertyElementNode createElement(String nodeName)
    {
        if (nodeName != null)
        {
            // Tag names are lower-cased, so "FormSet" becomes "formset". The element is not
            // attached to the tree until a caller appends it.
            nodeName = nodeName.toLowerCase();
        }
        Element element = this.document.createElement(nodeName);
        return new BasicPropertyElementNode(element);
    }
}
