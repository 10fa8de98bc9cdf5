/*
 * Wraps a DOM Element behind the PropertyElementNode interface, and the generic node operations
 * inherited from BasicPropertyNode act on the same element. Each method that takes a name
 * lowercases it before the DOM call, so a lookup matches lowercase names whatever case the caller
 * uses. The typed getters read through getAttribute and return the caller's default when the value
 * is missing or cannot be converted.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.PropertyAttributeNode;
import com.welbenex.ece.core.presentation.api.model.PropertyElementNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;

/**
 * BasicPropertyElementNode implements PropertyElementNode as a wrapper around a
 * org.w3c.dom.Element object.
 */
class BasicPropertyElementNode extends BasicPropertyNode implements
		PropertyElementNode {

	/** element */
	private Element element;

	/**
	 * Constructor: BasicPropertyElementNode
	 * 
	 * @param element
	 *            -- this is actually an org.w3c.dom.Element but the Basic
	 *            implementation requires that it be protected from other layers
	 */
	BasicPropertyElementNode(Element element) {
		// The superclass gets the same element, so inherited child, sibling and printing calls act
		// on it; this field keeps the Element type that the attribute calls need.
		super(element);
		this.element = element;
	}

	/*
	 * @see PropertyElementNode.getTagName
	 */
	public String getTagName() {
		return element.getTagName();
	}

	/*
	 * @see PropertyElementNode.hasAttribute
	 */
	public boolean hasAttribute(String name) {
		// A null name passes through unchanged; any other name is lowercased, so "Name" tests the
		// attribute "name".
		if (name != null)
			name = name.toLowerCase();
		return element.hasAttribute(name);
	}

	/*
	 * @see PropertyElementNode.getAttribute
	 */
	public String getAttribute(String name) {
		if (name != null)
			name = name.toLowerCase();
		// This check turns an absent attribute into null, where the DOM call alone gives an empty
		// string; the typed getters below rely on that null.
		if (!element.hasAttribute(name))
			return null;
		return element.getAttribute(name);
	}

	/*
	 * @see PropertyElementNode.getAttributeNode
	 */
	public PropertyAttributeNode getAttributeNode(String name) {
		if (name != null)
			name = name.toLowerCase();
		return new BasicPropertyAttributeNode(element.getAttributeNode(name));
	}

	/*
	 * @see PropertyElementNode.getElementsByTagName
	 */
	public PropertyNodeList getElementsByTagName(String name) {
		if (name != null)
			name = name.toLowerCase();
		return new BasicPropertyNodeList(element.getElementsByTagName(name));
	}

	/*
	 * @see PropertyElementNode.getElementByTagName
	 */
	public PropertyElementNode getElementByTagName(String name) {
		// An empty list gives null from item(0); otherwise the first match in document order comes
		// back already wrapped as an element node.
		PropertyNodeList list = getElementsByTagName(name);
		if (list == null)
			return null;
		return (PropertyElementNode) list.item(0);
	}

	/*
	 * @see PropertyElementNode.getIntAttribute
	 */
	public int getIntAttribute(String name, int defValue) {
		String strValue = getAttribute(name);
		try {
			// A missing attribute reaches parseInt as null, which throws NumberFormatException, so
			// missing, padded (" 7") or non-numeric text gives defValue.
			return Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/*
	 * @see PropertyElementNode.getCharAttribute
	 */
	public char getCharAttribute(String name, char defValue) {
		String strValue = getAttribute(name);
		if (strValue != null && strValue.length() == 1)
			return strValue.charAt(0);
		return defValue;
	}

	/*
	 * @see PropertyElementNode.getBooleanAttribute
	 */
	public boolean getBooleanAttribute(String name, boolean defValue) {
		String strValue = getAttribute(name);
		if (strValue == null)
			return defValue;
		strValue = strValue.trim();
		// Longer trimmed text goes to Boolean.valueOf, which is true only for "true" in any case,
		// so "yes" gives false, not defValue.
		if (strValue.length() == 1) {
			switch (strValue.charAt(0)) {
			case '1':
			case 'T':
			case 't':
			case 'Y':
			case 'y':
				return true;
			case '0':
			case 'F':
			case 'f':
			case 'N':
			case 'n':
				return false;
			default:
				return defValue;
			}
		}
		try {
			return Boolean.valueOf(strValue).booleanValue();
		} catch (Exception e) {
			return defValue;
		}
	}

	/*
	 * @see PropertyElementNode.setAttribute
	 */
	public void setAttribute(String name, String value) {
		if (name != null)
			name = name.toLowerCase();
		if (value == null)
			removeAttribute(name);
		else
			element.setAttribute(name, value);
	}

	/*
	 * @see PropertyElementNode.setAttributes
	 */
	public boolean setAttributes(String[] names, String[] values) {
		// Null or mismatched arrays return false with nothing changed; otherwise pairs apply in
		// order, so a repeated name keeps its last value.
		if (names == null || values == null || names.length != values.length)
			return false;
		int ndx;
		int cnt = names.length;
		for (ndx = 0; ndx < cnt; ndx++)
			setAttribute(names[ndx], values[ndx]);
		return true;
	}

	/*
	 * @see PropertyElementNode.removeAttribute
	 */
	public void removeAttribute(String name) {
		if (name != null)
			name = name.toLowerCase();
		element.removeAttribute(name);
	}
}
