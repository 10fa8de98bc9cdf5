/*
 * Wraps one field-level parsed macro and exposes its name, operands, alias and occurrence count by
 * passing each call on to that macro; getFieldNameForCopybook uses a LABEL operand in place of the
 * macro's own name when one is present.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.Iterator;

public class BMSField
{

    private BMSMacro fieldMacro;

    BMSField(BMSMacro fMacro)
    {
        fieldMacro = fMacro;
    }

    public String getName()
    {
        return fieldMacro.getMacroName();
    }

    public boolean containsOperand(String keyword)
    {
        return fieldMacro.containsOperand(keyword);
    }

    public String getOperandValue(String operand)
    {
        return fieldMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands()
    {
        return fieldMacro.getOperands();
    }

    public int getOccursCnt()
    {
        return fieldMacro.getMacroOccurs();
    }
    
    public String getAlias()
    {
    	return fieldMacro.getMacroAlias();
    }
    
    public String getFieldNameForCopybook()
    {
    	// Operand keys are stored upper-cased, so the lookup must use "LABEL"; a null result means
    	// the operand is absent or was a bare keyword, and then the macro name is used.
    	String fieldName = fieldMacro.getOperandValue("LABEL");
    	if (fieldName != null){
    		fieldName = fieldName.trim();
    	
    	} else{
    	    fieldName = this.getName();
    	}
        return fieldName;
    }

}
