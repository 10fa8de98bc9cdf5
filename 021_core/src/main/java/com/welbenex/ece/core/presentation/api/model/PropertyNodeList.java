/*
 * Contract for an indexed, length-bounded list of property nodes.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PropertyNodeList
{
    int getLength();
    PropertyNode item(int index);
}
