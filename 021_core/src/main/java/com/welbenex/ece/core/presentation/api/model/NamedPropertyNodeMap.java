/*
 * Contract for attribute nodes reachable by position or by name.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface NamedPropertyNodeMap
{
    int getLength();
    PropertyNode item(int index);
    PropertyNode getNamedItem(String name);
}
