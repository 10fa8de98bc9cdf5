/*
 * Contract for a named property tree exposing its root element and an element factory.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PropertyDocument extends PropertyNode
{
    String getName();
    PropertyElementNode getDocumentElement();
    PropertyElementNode createElement(String nodeName);
}
