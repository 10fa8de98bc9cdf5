/*
 * Wraps a JDT primitive value for the COBOL debug model. The value goes to the CDIValue superclass
 * and is also kept with its primitive type. Each typed getter forwards straight to it and converts
 * nothing itself.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.debug.core.ICobolPrimitiveValue;

import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;

/**
 * Presents a JDT primitive value as a COBOL value.
 */
public class CDIPrimitiveValue extends CDIValue implements ICobolPrimitiveValue
{
	/**
	 * The same object the superclass holds, returned raw by getJavaPrimitiveValue for callers that
	 * need the JDT type.
	 */
	private final IJavaPrimitiveValue javaPrimitiveValue;

	public CDIPrimitiveValue(CDIVariable variable, IJavaPrimitiveValue value)
	{
		super(variable, value);
		this.javaPrimitiveValue = value;
	}

	public IJavaPrimitiveValue getJavaPrimitiveValue()
	{
		return javaPrimitiveValue;
	}

	public boolean getBooleanValue()
	{
		return javaPrimitiveValue.getBooleanValue();
	}

	public byte getByteValue()
	{
		return javaPrimitiveValue.getByteValue();
	}

	public char getCharValue()
	{
		return javaPrimitiveValue.getCharValue();
	}

	public double getDoubleValue()
	{
		return javaPrimitiveValue.getDoubleValue();
	}

	public float getFloatValue()
	{
		return javaPrimitiveValue.getFloatValue();
	}

	public int getIntValue()
	{
		return javaPrimitiveValue.getIntValue();
	}

	public long getLongValue()
	{
		return javaPrimitiveValue.getLongValue();
	}

	public short getShortValue()
	{
		return javaPrimitiveValue.getShortValue();
	}
}
