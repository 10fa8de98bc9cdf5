/*
 * Contract that creates a new partition set or fetches one by number.
 */
package com.welbenex.ece.core.presentation.api.model;

public interface PartitionSetInfoProducer
{
    PartitionSetInfo createPartitionSetInfo(String partitionSetNumber);
    PartitionSetInfo getPartitionSetInfo(String partitionSetNumber);
}
