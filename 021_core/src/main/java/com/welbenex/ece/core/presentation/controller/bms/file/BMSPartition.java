/*
 * Wraps one parsed partition macro and exposes its name and operands by passing each call on to
 * it; the name is null when the partition statement had no label.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.Iterator;

public class BMSPartition
{
    private BMSMacro partitionMacro;

    BMSPartition(BMSMacro partitionMacro)
    {
        this.partitionMacro = partitionMacro;
    }

    public String getName()
    {
        return partitionMacro.getMacroName();
    }

    public boolean containsOperand(String keyword)
    {
        return partitionMacro.containsOperand(keyword);
    }

    public String getOperandValue(String operand)
    {
        return partitionMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands()
    {
        return partitionMacro.getOperands();
    }

}
