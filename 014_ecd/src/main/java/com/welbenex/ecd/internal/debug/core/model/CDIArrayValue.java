/*
 * Wraps a JDT array value so the COBOL debug model can expose it as an ICobolArray. The
 * constructor hands the variable and the array to CDIObjectValue, and every array method forwards
 * unchanged to that same IJavaArray. No index or offset is checked or translated here, so bounds
 * handling and any DebugException come from the JDT array.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.ICobolArray;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Presents a JDT array as a COBOL value and passes the array operations through to the wrapped
 * IJavaArray.
 */
public class CDIArrayValue extends CDIObjectValue implements ICobolArray
{
	/**
	 * The same object the superclass receives, kept with its array type so the forwarding methods
	 * need no cast.
	 */
	private final IJavaArray javaArray;

	public CDIArrayValue(CDIVariable variable, IJavaArray value)
	{
		super(variable, value);
		this.javaArray = value;
	}

	public IJavaValue[] getValues() throws DebugException
	{
		return javaArray.getValues();
	}

	public IJavaValue getValue(int index) throws DebugException
	{
		return javaArray.getValue(index);
	}

	public int getLength() throws DebugException
	{
		return javaArray.getLength();
	}

	public void setValue(int index, IJavaValue value) throws DebugException
	{
		javaArray.setValue(index, value);
	}

	public void setValues(IJavaValue[] values) throws DebugException
	{
		javaArray.setValues(values);
	}

	/**
	 * Copies length entries of values, starting at startOffset, into this array from offset on.
	 */
	public void setValues(int offset, int length, IJavaValue[] values, int startOffset) throws DebugException
	{
		javaArray.setValues(offset, length, values, startOffset);
	}

	public IVariable getVariable(int offset) throws DebugException
	{
		return javaArray.getVariable(offset);
	}

	public IVariable[] getVariables(int offset, int length) throws DebugException
	{
		return javaArray.getVariables(offset, length);
	}

	public int getSize() throws DebugException
	{
		return javaArray.getSize();
	}

	/**
	 * Unlike the other forwarders this one declares no DebugException.
	 */
	public int getInitialOffset()
	{
		return javaArray.getInitialOffset();
	}
}
