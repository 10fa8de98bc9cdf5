/*
 * Wraps a JDT object value for the COBOL debugger; nearly every method delegates to the wrapped
 * object. The superSend variant of sendMessage unwraps a CDIThread to its Java thread and locks on
 * it, so invocations made through that method on the same thread run one at a time. Labels are not
 * supported: getLabel returns null and setLabel does nothing.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.ICobolObject;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;

public class CDIObjectValue extends CDIValue
								implements ICobolObject
{
	/**
	 * The same object is also handed to CDIValue; it is kept here typed as IJavaObject for
	 * delegation.
	 */
	private IJavaObject javaObject;
	private final static String PGM = "CDIObjectValue";

	public CDIObjectValue(CDIVariable variable, IJavaObject value)
	{
		super(variable, value);
		setJavaObject(value);
	}

	private void setJavaObject(IJavaObject value)
	{
		this.javaObject = value;
	}

	public IJavaObject getJavaObject()
	{
		return this.javaObject;
	}

	public IJavaThread getOwningThread()
	throws DebugException
	{
		return javaObject.getOwningThread();
	}

	public IJavaThread[] getWaitingThreads()
	throws DebugException
	{
		return javaObject.getWaitingThreads();
	}

	public IJavaValue sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, boolean superSend)
	throws DebugException
	{
		IJavaValue ljv = null;
		IJavaThread jt = null;

		// JDT invocation needs its own thread object, so a CDIThread is replaced by its wrapped
		// Java thread and any other thread is used as given. A null thread fails at the
		// synchronized block with a NullPointerException.
		if (thread instanceof CDIThread)
			jt = ((CDIThread) thread).getJavaThread();
		else
			jt = thread;
		// Locking on the Java thread serializes concurrent calls to this method that target the
		// same thread.
		synchronized(jt)
		{
			ljv = javaObject.sendMessage(selector, signature, args, jt, superSend);
		}
		// Logs the wrapped object's class and the result; the result's class is logged only when
		// the result is non-null.
		if (CobolCore.debugMode)
		{
			CobolCore.debug(PGM + ".sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, boolean superSend): . javaObject.getClass().getName()=" + javaObject.getClass().getName() + ". ljv=" + ljv);
			if (ljv != null)
				CobolCore.debug(PGM + ".sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, boolean superSend): 2. ljv.getClass().getName()=" + ljv.getClass().getName());
		}
		return ljv;
	}

	/**
	 * The thread is passed through unchanged, with no unwrapping or locking, unlike the superSend
	 * variant.
	 */
	public IJavaValue sendMessage(String selector, String signature, IJavaValue[] args, IJavaThread thread, String clazz)
	throws DebugException
	{
		return javaObject.sendMessage(selector, signature, args, thread, clazz);
	}

	public IJavaFieldVariable getField(String name, boolean superField)
	throws DebugException
	{
		return javaObject.getField(name, superField);
	}

	public IJavaFieldVariable getField(String name, String declaringTypeName)
	throws DebugException
	{
		return javaObject.getField(name, declaringTypeName);
	}

	public void disableCollection()
	throws DebugException
	{
		javaObject.disableCollection();
	}

	public void enableCollection()
	throws DebugException
	{
		javaObject.enableCollection();
	}

	public IJavaObject[] getReferringObjects(long max)
	throws DebugException
	{
		return javaObject.getReferringObjects(max);
	}

	public long getUniqueId()
	throws DebugException
	{
		return javaObject.getUniqueId();
	}

	/**
	 * Always null, whatever label setLabel was given.
	 */
	public String getLabel()
	throws DebugException
	{
		return null;
	}

	public void setLabel(String label)
	throws DebugException
	{
	}
}
