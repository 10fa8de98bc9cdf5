/*
 * Contract for a node in the property tree, shaped after the DOM Node. It gives name and value,
 * typed value reads with a caller default, attributes, sibling and child navigation, and adding or
 * removing children.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PropertyNode
{
    String getNodeName();
    String getNodeValue();
    boolean hasAttributes();
    NamedPropertyNodeMap getAttributes();
    PropertyNode getNextSibling();
    boolean hasChildNodes();
    PropertyNodeList getChildNodes();
    int getIntNodeValue(int defaultValue);
    char getCharNodeValue(char defaultValue);
    boolean getBooleanNodeValue(boolean defaultValue);
    void appendChild(PropertyNode child);
    void appendChildren(PropertyNode[] children);
    void removeChild(PropertyNode child);
}
