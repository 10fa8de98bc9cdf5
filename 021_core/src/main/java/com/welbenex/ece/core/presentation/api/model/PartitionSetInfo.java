/*
 * Contract for a partition set's property document with an opaque controller slot.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PartitionSetInfo extends PropertyDocument
{
    Object getControllerSpecificObject();
    void setControllerSpecificObject(Object object);
}
