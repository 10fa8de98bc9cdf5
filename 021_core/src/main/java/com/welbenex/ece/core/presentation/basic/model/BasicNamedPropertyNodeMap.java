/*
 * Adapts a DOM NamedNodeMap to NamedPropertyNodeMap by wrapping each node it returns in a new
 * BasicPropertyNode on every call.
 */
package com.welbenex.ece.core.presentation.basic.model;

import com.welbenex.ece.core.presentation.api.model.NamedPropertyNodeMap;
import com.welbenex.ece.core.presentation.api.model.PropertyNode;

import org.w3c.dom.NamedNodeMap;

class BasicNamedPropertyNodeMap implements NamedPropertyNodeMap
{
    private NamedNodeMap nodeMap;

    BasicNamedPropertyNodeMap(NamedNodeMap namedNodeMap)
    {
        this.nodeMap = namedNodeMap;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.NamedPropertyNodeMap#getLength()
     */
    @Override
    public int getLength()
    {
        return nodeMap.getLength();
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.NamedPropertyNodeMap#item(int)
     */
    @Override
    public PropertyNode item(int index)
    {
        // For an out-of-range index the DOM returns null, which is still wrapped rather than
        // returned as null.
        return new BasicPropertyNode(nodeMap.item(index));
    }

    /* (non-Javadoc)
     * @see com.welbenex.ece.core.presentation.api.model.NamedPropertyNodeMap#getNamedItem(java.lang.String)
     */
    @Override
    public PropertyNode getNamedItem(String name)
    {
        if (name != null)
        {
            // Lookup uses the lower-cased name, so "ID" searches for "id". When no attribute has
            // that name, the DOM's null is wrapped in the same way as in item.
            name = name.toLowerCase();
        }
        return new BasicPropertyNode(nodeMap.getNamedItem(name));
    }
}
