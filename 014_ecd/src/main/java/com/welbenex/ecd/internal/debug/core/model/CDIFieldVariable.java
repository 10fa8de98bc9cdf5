/*
 * Wraps a JDT field variable as a COBOL debug variable. The field is passed to CDIVariable and
 * also kept here, so field-specific queries (transient, volatile, declaring type, receiver,
 * receiving type) delegate straight to it. One constructor serves a field reached from a stack
 * frame and the other a field of a CDIValue. When CobolCore.debugMode is on, both constructors log
 * many properties of the field, each read through the debugger.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.ICobolFieldVariable;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaType;

public class CDIFieldVariable extends CDIVariable implements ICobolFieldVariable
{
	/**
	 * Held with its field-specific type, so the queries below need no cast of the superclass's
	 * variable.
	 */
	private IJavaFieldVariable javaFieldVariable;
	private final static String PGM = "CDIFieldVariable";

	public CDIFieldVariable(CDIStackFrame stackFrame, IJavaFieldVariable javaVar)
	{
		super(stackFrame, javaVar);
		setJavaFieldVariable(javaVar);
		// Each getter in the log line may query the target VM. A DebugException from any of them
		// drops only the log line and is printed; construction still completes.
		if (CobolCore.debugMode)
		{
			try
			{
				CobolCore.debug(PGM + ".CDIFieldVariable(CDIStackFrame, IJavaFieldVariable) constructor: 1. stackFrame=" + stackFrame + ". javaFieldVariable=" + javaVar + ". javaFieldVariable.getName()=" + javaVar.getName() + ". javaFieldVariable.getReferenceTypeName()=" + javaVar.getReferenceTypeName() + ". javaFieldVariable.getDebugTarget()=" + javaVar.getDebugTarget() + ". javaFieldVariable.getDebugTarget()=" + javaVar.getDebugTarget() + ". javaFieldVariable.getDeclaringType()=" + javaVar.getDeclaringType() + ". javaFieldVariable.getJavaType()=" + javaVar.getJavaType() + ". javaFieldVariable.getReceiver()=" + javaVar.getReceiver() + ". javaFieldVariable.getReceivingType()=" + javaVar.getReceivingType() + ". javaFieldVariable.getValue()=" + javaVar.getValue() + ". javaFieldVariable.getSignature()=" + javaVar.getSignature());
			}
			catch (DebugException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Used for a field read from a value rather than from a frame; its debug log records the
	 * value's properties along with the field's.
	 */
	public CDIFieldVariable(CDIValue cobolValue, IJavaFieldVariable javaVar)
	{
		super(cobolValue, javaVar);
		setJavaFieldVariable(javaVar);
		if (CobolCore.debugMode)
		{
			try
			{
				CobolCore.debug(PGM + ".CDIFieldVariable(CDIStackFrame, IJavaFieldVariable) constructor: 1. value=" + cobolValue + ". javaFieldVariable=" + javaVar + ". value.getReferenceTypeName()=" + cobolValue.getReferenceTypeName() + ". value.getGenericSignature()=" + cobolValue.getGenericSignature() + ". value.getSignature()=" + cobolValue.getSignature() + ". value.getValueString()=" + cobolValue.getValueString() + ". value.getCobolVariable()=" + cobolValue.getCobolVariable() + ". value.getDebugTarget()=" + cobolValue.getDebugTarget() + ". value.getJavaType()=" + cobolValue.getJavaType() + ". value.getJavaValue()=" + cobolValue.getJavaValue() + ". javaFieldVariable.getName()=" + javaVar.getName() + ". javaFieldVariable.getReferenceTypeName()=" + javaVar.getReferenceTypeName() + ". javaFieldVariable.getDebugTarget()=" + javaVar.getDebugTarget() + ". javaFieldVariable.getDebugTarget()=" + javaVar.getDebugTarget() + ". javaFieldVariable.getDeclaringType()=" + javaVar.getDeclaringType() + ". javaFieldVariable.getJavaType()=" + javaVar.getJavaType() + ". javaFieldVariable.getReceiver()=" + javaVar.getReceiver() + ". javaFieldVariable.getReceivingType()=" + javaVar.getReceivingType() + ". javaFieldVariable.getValue()=" + javaVar.getValue() + ". javaFieldVariable.getSignature()=" + javaVar.getSignature());
			}
			catch (DebugException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Called only from the constructors, so the field reference is fixed for the life of the
	 * wrapper.
	 */
	private void setJavaFieldVariable(IJavaFieldVariable javaVar)
	{
		javaFieldVariable = javaVar;
	}

	public IJavaFieldVariable getJavaFieldVariable()
	{
		return javaFieldVariable;
	}

	/**
	 * Passes through any DebugException from the wrapped field.
	 */
	public boolean isTransient() throws DebugException
	{
		return javaFieldVariable.isTransient();
	}

	public boolean isVolatile() throws DebugException
	{
		return javaFieldVariable.isVolatile();
	}

	/**
	 * These three accessors declare no exception and return exactly what the wrapped field
	 * returns.
	 */
	public IJavaType getDeclaringType()
	{
		return javaFieldVariable.getDeclaringType();
	}

	public IJavaObject getReceiver()
	{
		return javaFieldVariable.getReceiver();
	}

	public IJavaReferenceType getReceivingType()
	{
		return javaFieldVariable.getReceivingType();
	}
}
