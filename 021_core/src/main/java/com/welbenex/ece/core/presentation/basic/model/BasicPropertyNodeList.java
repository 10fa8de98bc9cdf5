package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.PropertyNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * BasicPropertyNodeList implements the PropertyNodeList interface as a wrapper
 * around the org.w3c.dom.NodeList object.
 */
class BasicPropertyNodeList implements PropertyNodeList {

	/** node list */
	private NodeList nodeList;

	/**
	 * Constructor: BasicPropertyNodeList
	 * 
	 * @param nodeList
	 *            -- this is actually an org.w3c.dom.NodeList. It is protected
	 *            from other layers.
	 */
	BasicPropertyNodeList(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	/*
	 * @see PropertyNodeList.getLength
	 */
	public int getLength() {
		return nodeList.getLength();
	}

	/*
	 * @see PropertyNodeList.item
	 */
	public PropertyNode item(int ndx) {
		// An index out of range yields null from the DOM list and so null here.
		Node node = nodeList.item(ndx);
		if (node == null)
			return null;
		// Elements are wrapped as BasicPropertyElementNode so callers may cast item results to
		// PropertyElementNode; other node types get the plain wrapper.
		if ((node instanceof Element))
			return new BasicPropertyElementNode((Element) node);
		return new BasicPropertyNode(node);
	}
}
