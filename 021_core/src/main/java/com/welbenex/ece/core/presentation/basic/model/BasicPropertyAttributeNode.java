package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.PropertyAttributeNode;

import org.w3c.dom.Attr;

/**
 * BasicPropertyAttributeNode implements PropertyAttributeNode as a wrapper
 * around a org.w3c.dom.Attr object.
 */
class BasicPropertyAttributeNode extends BasicPropertyNode implements
		PropertyAttributeNode {

	/** attribute */
	private Attr attr;

	/**
	 * Constructor: BasicPropertyAttributeNode
	 * 
	 * @param attr
	 *            -- this is actually an org.w3c.dom.Attr. It is protected from
	 *            other layers.
	 */
	BasicPropertyAttributeNode(Attr attr) {
		super(attr);
		// Keeps the typed Attr so name and value are read without casts.
		this.attr = attr;
	}

	/*
	 * @see PropertyAttributeNode.getName
	 */
	public String getName() {
		// Attr.getName gives the qualified name, prefix included.
		return attr.getName();
	}

	/*
	 * @see PropertyAttributeNode.getValue
	 */
	public String getValue() {
		return attr.getValue();
	}
}
