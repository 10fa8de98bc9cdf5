/*
 * Contract for an element in the property tree. It reads, writes and removes attributes, reads
 * typed attributes with a caller default, and finds elements by tag name as a list or as one
 * element. setAttributes takes parallel name and value arrays and returns a boolean.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PropertyElementNode extends PropertyNode
{
    String getTagName();
    boolean hasAttribute(String name);
    String getAttribute(String name);
    PropertyAttributeNode getAttributeNode(String name);
    PropertyNodeList getElementsByTagName(String nodeName);
    PropertyElementNode getElementByTagName(String nodeName);
    int getIntAttribute(String name, int defaultValue);
    char getCharAttribute(String name, char defaultValue);
    boolean getBooleanAttribute(String name, boolean defaultValue);
    void setAttribute(String name, String value);
    boolean setAttributes(String names[], String values[]);
    void removeAttribute(String name);
}
