/*
 * Pairs one parsed map macro with the ordered list of its field wrappers, passing operand queries
 * on to the macro and offering name lookup and iteration over the fields.
 */
package com.welbenex.ece.core.presentation.controller.bms.file;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class BMSMap
{

    private          BMSMacro        mapMacro;
    private          List<BMSField>  fields;

    BMSMap(BMSMacro mapMacro, List<BMSField> fields)
    {
        this.mapMacro = mapMacro;
        // The list is stored as given, so the iterators returned below walk that same list.
        this.fields   = fields;
    }

    public String getName()
    {
        return mapMacro.getMacroName();
    }

    public boolean containsOperand(String keyword)
    {
        return mapMacro.containsOperand(keyword);
    }

    public String getOperandValue(String operand)
    {
        return mapMacro.getOperandValue(operand);
    }

    public Iterator<String> getOperands()
    {
        return mapMacro.getOperands();
    }
    
    public int getNumberOfBMSFields(){
    	if (fields == null) return 0;
    	return fields.size();
    }
    
    public BMSField getBMSField(String fieldName){
    	if (fields == null) return null;
    	if (fieldName == null) return null;
    	// A linear, case-insensitive scan returns the first match; unlabelled fields have a null
    	// name and are never matched.
    	for (BMSField bmsField:fields){
    		if (fieldName.equalsIgnoreCase(bmsField.getName())){
    			return bmsField;
    		}
    	}
    	return null;
    }
    
    public Iterator<BMSField> getBMSFields(){
    	if (fields == null) return null;
    	return fields.iterator();
    }
    
    public ListIterator<BMSField> getBMSFieldsList(){
    	if (fields == null) return null;
    	return fields.listIterator();
    }
    
    public ListIterator<BMSField> getBMSFieldsListAt(int index){
    	if (fields == null) return null;
    	// The index must lie from zero to the list size inclusive, as the List contract requires.
    	return fields.listIterator(index);
    }
}
