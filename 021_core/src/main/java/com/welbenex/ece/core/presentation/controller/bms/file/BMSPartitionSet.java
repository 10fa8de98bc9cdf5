/*
 * Holds one parsed partition-set macro and its partitions keyed by name, passing operand queries
 * on to the macro and finding partitions by name or by position.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.HashMap;
import java.util.Iterator;

public class BMSPartitionSet
{
    private BMSMacro partitionSetMacro;
    private HashMap<String, BMSPartition> partitions;

    BMSPartitionSet(BMSMacro partitionSetMacro, HashMap<String, BMSPartition> partitions)
    {
        this.partitionSetMacro = partitionSetMacro;
        this.partitions        = partitions;
    }

    public String getName()
    {
        return partitionSetMacro.getMacroName();
    }

    public boolean containsOperand(String keyword)
    {
        return partitionSetMacro.containsOperand(keyword);
    }

    public String getOperandValue(String operand)
    {
        return partitionSetMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands()
    {
        return partitionSetMacro.getOperands();
    }

    public int getNumberOfBMSPartitions()
    {
        if (partitions == null) return 0;
        return partitions.size();
    }

    public BMSPartition getBMSPartition(String partitionName)
    {
        if (partitions == null) return null;
        // A null name returns the partition at index 0; any other name is trimmed and upper-cased
        // to match the stored keys.
        if (partitionName == null) return getBMSPartition(0);
        return partitions.get(partitionName.trim().toUpperCase());
    }

    public BMSPartition getBMSPartition(int index)
    {
        if (index < 0 || index >= partitions.size()) return null;
        // Positions follow the HashMap's iteration order, which need not match the order in which
        // the partitions were declared; the values are copied into a fresh array on each call.
        return (BMSPartition) partitions.values().toArray()[index];
    }

    public Iterator<BMSPartition> getBMSPartitions()
    {
        return partitions.values().iterator();
    }
}
