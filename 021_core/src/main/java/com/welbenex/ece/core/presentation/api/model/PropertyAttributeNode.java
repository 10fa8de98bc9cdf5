package com.welbenex.ece.core.presentation.api.model;

/**
 * A basic blob of attribute data, for {@link PropertyElementNode}s and
 * {@link PropertyNode}s.
 */
public interface PropertyAttributeNode extends PropertyNode
{
    /**
     * Name and value of a single attribute.
     */
    String getName();
    String getValue();
}
