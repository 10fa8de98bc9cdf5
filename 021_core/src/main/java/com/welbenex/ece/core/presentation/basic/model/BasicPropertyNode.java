package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.NamedPropertyNodeMap;
import com.welbenex.ece.core.presentation.api.model.PropertyNode;
import com.welbenex.ece.core.presentation.api.model.PropertyNodeList;

import java.io.StringWriter;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * BasicPropertyNode implements the PropertyNode as a wrapper around a
 * org.w3c.dom.Node object.
 */
class BasicPropertyNode implements PropertyNode {

	/** lazily created transformer */
	private Transformer transformer;

	/** wrapped node */
	private Node node;

	/**
	 * Constructor: BasicPropertyNode
	 * 
	 * @param node
	 *            -- this is actually an org.w3c.dom.Node. It is protected from
	 *            other layers.
	 */
	BasicPropertyNode(Node node) {
		this.node = node;
	}

	/**
	 * printNode
	 * 
	 * @param writer
	 *            -- writer
	 * @throws TransformerException
	 *             when serialization is not possible
	 */
	public void printNode(Writer writer) throws TransformerException {
		// The transformer is built on first use and reused for later calls on this node; it is not
		// shared between node wrappers.
		if (transformer == null) {
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			// Output is declared as ISO-8859-1, so that encoding name appears in the XML
			// declaration written to the writer.
			transformer.setOutputProperty(OutputKeys.ENCODING, "iso-8859-1");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		transformer.transform(new DOMSource(node), new StreamResult(writer));
	}

	/*
	 * @see PropertyNode.toString
	 */
	public String toString() {
		// A wrapper around a null node falls back to Object's identity string.
		if (node == null)
			return super.toString();
		StringWriter writer = new StringWriter();
		// A serialization failure is swallowed, so toString then returns whatever text had been
		// written, possibly empty.
		try {
			printNode(writer);
		} catch (TransformerException e) {
			// do nothing
		}
		return writer.toString();
	}

	/*
	 * @see PropertyNode.getNodeName
	 */
	public String getNodeName() {
		return node.getNodeName();
	}

	/*
	 * @see PropertyNode.getNodeValue
	 */
	public String getNodeValue() {
		return node.getNodeValue();
	}

	/*
	 * @see PropertyNode.hasAttributes
	 */
	public boolean hasAttributes() {
		return node.hasAttributes();
	}

	/*
	 * @see PropertyNode.getAttributes
	 */
	public NamedPropertyNodeMap getAttributes() {
		return new BasicNamedPropertyNodeMap(node.getAttributes());
	}

	/*
	 * @see PropertyNode.getNextSibling
	 */
	public PropertyNode getNextSibling() {
		// Past the last sibling this returns null; otherwise it is a plain
		// BasicPropertyNode even when the sibling is an element.
		Node sibling = node.getNextSibling();
		if (sibling == null)
			return null;
		return new BasicPropertyNode(sibling);
	}

	/*
	 * @see PropertyNode.hasChildNodes
	 */
	public boolean hasChildNodes() {
		return node.hasChildNodes();
	}

	/*
	 * @see PropertyNode.getChildNodes
	 */
	public PropertyNodeList getChildNodes() {
		return new BasicPropertyNodeList(node.getChildNodes());
	}

	/*
	 * @see PropertyNode.getIntNodeValue
	 */
	public int getIntNodeValue(int defValue) {
		String strValue = getNodeValue();
		try {
			// A null or non-numeric node value (element nodes have a null value) falls back to
			// defValue.
			return Integer.parseInt(strValue);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/*
	 * @see PropertyNode.getCharNodeValue
	 */
	public char getCharNodeValue(char defValue) {
		String strValue = getNodeValue();
		if (strValue != null && strValue.length() == 1)
			return strValue.charAt(0);
		return defValue;
	}

	/*
	 * @see PropertyNode.getBooleanNodeValue
	 */
	public boolean getBooleanNodeValue(boolean defValue) {
		String strValue = getNodeValue();
		if (strValue == null)
			return defValue;
		strValue = strValue.trim();
		// The same rules as getBooleanAttribute apply: a recognised single character first,
		// otherwise only "true" in any case is true.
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
	 * @see PropertyNode.appendChild
	 */
	public void appendChild(PropertyNode childNode) {
		// The child must be a BasicPropertyNode, since the cast reaches its wrapped DOM node; any
		// other PropertyNode type throws ClassCastException.
		node.appendChild(((BasicPropertyNode) childNode).node);
	}

	/*
	 * @see PropertyNode.appendChildren
	 */
	public void appendChildren(PropertyNode[] childNodes) {
		// A null array is ignored; null entries inside it still fail on the cast dereference.
		if (childNodes == null)
			return;
		int ndx;
		int cnt = childNodes.length;
		for (ndx = 0; ndx < cnt; ndx++)
			node.appendChild(((BasicPropertyNode) childNodes[ndx]).node);
	}

	/*
	 * @see PropertyNode.removeChild
	 */
	public void removeChild(PropertyNode oldChild) {
		node.removeChild(((BasicPropertyNode) oldChild).node);
	}
}
