/*
 * Represents a COBOL watchpoint as an Eclipse breakpoint whose settings are stored as attributes
 * on its marker: program name, variable name, index string, variable type, break condition and
 * break value. Each setter writes one attribute. setBreakType, setBreakValue and setEnabled then
 * call applyToWatchpoint, which pushes the settings into every running CDI debug target by
 * invoking methods in the debuggee through sendMessageIDE. Getters read the marker and fall back
 * to "" or 0 when it cannot be reached. The resource constructor creates the marker, registers the
 * breakpoint with the manager and then writes the default attributes.
 */
package com.welbenex.ecd.internal.debug.core.breakpoints;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import java.util.HashMap;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.dialogs.MessageDialog;

public class CobolWatchpoint extends Breakpoint implements IBreakpoint, ICobolRuntime
{
	/**
	 * Marker attribute keys for the watchpoint settings; every getter and setter below goes
	 * through one of these keys.
	 */
	public final static String BREAK_WHEN = "com.welbenex.ecd.debug.core.breakWhen";
	public final static String BREAK_VALUE = "com.welbenex.ecd.debug.core.breakValue";
	public final static String BREAK_VAR_NAME = "com.welbenex.ecd.debug.core.breakVarName";
	public final static String BREAK_VAR_PGMNAME = "com.welbenex.ecd.debug.core.breakPgmName";
	public final static String BREAK_VAR_IDX = "com.welbenex.ecd.debug.core.breakVarIdx";
	public final static String BREAK_VAR_TYPE = "com.welbenex.ecd.debug.core.breakVarType";

	/**
	 * Marker type used by the single-argument constructor and returned by getMarkerType.
	 */
	private static final String COBOL_WATCHPOINT = "com.welbenex.ecd.debug.cobolWatchpointMarker";

	/**
	 * The marker's enabled flag is written first, so the addToLaunch message in applyToWatchpoint,
	 * which reads isEnabled(), already carries the new state.
	 */
	public void setEnabled(boolean enabled) throws CoreException
	{
		super.setEnabled(enabled);
		if (enabled)
			applyToWatchpoint(getBreakType(), getBreakValue(), true);
		else
			applyToWatchpoint(getBreakType(), getBreakValue(), false);
	}

	/**
	 * Like every setter here, a CoreException from setAttribute is only printed and never reaches
	 * the caller.
	 */
	public void setProgramName(String progName)
	{
		try
		{
			this.setAttribute(BREAK_VAR_PGMNAME, progName);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * ensureMarker throws DebugException when no marker is set; the getter then returns "" instead
	 * of failing.
	 */
	public String getProgramName()
	{
		try
		{
			return this.ensureMarker().getAttribute(BREAK_VAR_PGMNAME, "");
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public void setVarType(String varType)
	{
		try
		{
			this.setAttribute(BREAK_VAR_TYPE, varType);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	public String getVarType()
	{
		try
		{
			return this.ensureMarker().getAttribute(BREAK_VAR_TYPE, "");
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public void setIndexVals(String indexVals)
	{
		try
		{
			this.setAttribute(BREAK_VAR_IDX, indexVals);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	public String getIndexVals()
	{
		try
		{
			return this.ensureMarker().getAttribute(BREAK_VAR_IDX, "");
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A name that starts with a double quote loses its first and last characters, so
	 * "\"WS-TOTAL\"" is stored as WS-TOTAL. The name must be non-empty, because charAt(0) throws
	 * on an empty string.
	 */
	public void setVariableName(String varName)
	{
		if (varName.charAt(0) == '"')
			varName = varName.substring(1, varName.length() - 1);
		try
		{
			this.setAttribute(BREAK_VAR_NAME, varName);
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	public String getVariableName()
	{
		try
		{
			return this.ensureMarker().getAttribute(BREAK_VAR_NAME, "");
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	public String getModelIdentifier()
	{
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * Returns 0 when the attribute is absent or the marker is missing, which is also the default
	 * the constructor stores.
	 */
	public int getBreakType()
	{
		try
		{
			return Integer.valueOf(this.ensureMarker().getAttribute(BREAK_WHEN, 0));
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The attribute is written before applyToWatchpoint runs, so the addToLaunch message reads the
	 * new type back from the marker.
	 */
	public void setBreakType(int type)
	{
		try
		{
			this.setAttribute(BREAK_WHEN, type);
			applyToWatchpoint(type, getBreakValue(), isEnabled());
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	public String getBreakValue()
	{
		try
		{
			return this.ensureMarker().getAttribute(BREAK_VALUE, "");
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Passes the new value directly to applyToWatchpoint; the addToLaunch message reads it back
	 * from the marker.
	 */
	public void setBreakValue(String value)
	{
		try
		{
			this.setAttribute(BREAK_VALUE, value);
			applyToWatchpoint(getBreakType(), value, isEnabled());
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For each CDIDebugTarget, walks its CDIThreads and their CDIStackFrames. On the first CDI
	 * frame of each target it sends addToLaunch with all stored settings. On the first frame,
	 * across all targets, whose program prefix matches getProgramName(), it resolves the variable,
	 * applies the index string if one is set, and then sets or removes the break using this
	 * method's arguments.
	 */
	public void applyToWatchpoint(int breakType, String breakValue, boolean enable)
	{
		IJavaValue ljv;
		Object stackFrame;
		Object threads;
		IDebugTarget[] targets = DebugPlugin.getDefault().
				getLaunchManager().getDebugTargets();
		boolean firstThread = true;
		// Declared outside the target loop, so only one frame in the whole launch set receives
		// setWatchpointBreak or removeWatchpointBreak.
		boolean firstStackframe = true;

		for (int i = 0; i < targets.length; i++)
		{
			// Reset for each target, so each target receives addToLaunch once, on its first CDI
			// frame.
			boolean cobolWatchPoint = true;

			if (!(targets[i] instanceof CDIDebugTarget))
				continue;
			CDIDebugTarget cdiTarget = (CDIDebugTarget) targets[i];
			try
			{
				// Send WatchPoint itself
				threads = null;
				threads = targets[i].getThreads();
				for (int m = 0; m < ((IThread[]) threads).length; m++)
				{
					if (!(((IThread[]) threads)[m] instanceof CDIThread))
						continue;
					stackFrame = null;
					stackFrame = ((CDIThread) ((IThread[]) threads)[m]).getStackFrames();
					for (int u = 0; u < ((IStackFrame[]) stackFrame).length; u++)
					{
						if (!(((IStackFrame[]) stackFrame)[u] instanceof CDIStackFrame))
							continue;
						CDIStackFrame cobolStackFrame = (CDIStackFrame) ((IStackFrame[]) stackFrame)[u];
						if (cobolWatchPoint)
						{
							IJavaValue ljvPgmName = cdiTarget.newValue(getProgramName());
							IJavaValue ljvVarName = cdiTarget.newValue(getVariableName());
							IJavaValue ljvIdxString = cdiTarget.newValue(getIndexVals());
							IJavaValue ljvEnable = cdiTarget.newValue("" + isEnabled());
							IJavaValue ljvForType = cdiTarget.newValue(this.getBreakType());
							IJavaValue ljvValue = cdiTarget.newValue(getBreakValue());
							cdiTarget.sendMessageIDE("CobolWatchPoint", cobolStackFrame,
									cdiTarget.getWatchpointSet(),
									"addToLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V",
									new IJavaValue[] { ljvPgmName, ljvVarName, ljvIdxString, ljvEnable, ljvForType, ljvValue });
							cobolWatchPoint = false;
						}
						// For example, the declaring type PAYROLL_Prc_Main splits to PAYROLL and
						// is compared with the program name; a type name without "_Prc_" is
						// compared whole.
						if (firstStackframe
								&& cobolStackFrame.getDeclaringTypeName().split("_Prc_")[0].equals(getProgramName()))
						{
							firstStackframe = false;
							// The top variable's object is the root under which the hover lookup
							// resolves the variable name.
							CDIVariable ijv = (CDIVariable) cobolStackFrame.getTopVariable();
							IJavaObject cob = null;
							cob = (IJavaObject) ijv.getValue();
							// Step 1: Resolve variable name to Generic
							ljv = CDIDebugPlugin.getCobolHoverVariable(getVariableName(), "", "CobolWatchPoint", cobolStackFrame, cob);
							// A failed lookup returns from the whole method, so any targets not
							// yet visited receive no addToLaunch.
							if (ljv instanceof JDINullValue)
								return;
							if (ljv == null)
								return;
							cob = (IJavaObject) ljv;
							// step 2: Invoke idx method here. If not
							// present, just use ljv and proceed.
							if (!getIndexVals().isEmpty())
							{
								IJavaValue ljvIdxString = cdiTarget.newValue(getIndexVals());
								ljv = cdiTarget.sendMessageIDE("CobolWatchPoint", cobolStackFrame, cob,
										"idx", "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;",
										new IJavaValue[] { ljvIdxString });
								if (ljv instanceof JDINullValue)
									return;
								if (ljv == null)
									return;
								cob = (IJavaObject) ljv;
							}
							// Uses the arguments rather than the stored attributes, so a caller
							// can pass a value before reading the marker.
							if (enable)
							{
								// step 3: call to set updated info
								IJavaValue ljvForType = cdiTarget.newValue(breakType);
								IJavaValue ljvValue = cdiTarget.newValue(breakValue);
								cdiTarget.sendMessageIDE("CobolWatchPoint", cobolStackFrame, cob,
										"setWatchpointBreak", "(ILjava/lang/String;)V", new IJavaValue[] { ljvForType, ljvValue });
							}
							else
								// step 3: remove the break
								cdiTarget.sendMessageIDE("CobolWatchPoint", cobolStackFrame, cob,
										"removeWatchpointBreak", "()V",
										null);
						}
					}
				}
			}
			catch (DebugException ie)
			{
				// A DebugException opens a dialog with no parent shell; other exceptions are
				// printed. In both cases the loop moves on to the next target.
				MessageDialog.openInformation(null, "CobolWatchPoint", ie.getMessage());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}
	}

	public static String getMarkerType()
	{
		return COBOL_WATCHPOINT;
	}

	/**
	 * No marker is created here. Until setMarker is called, the getters return "" or 0 and the
	 * setters print a CoreException.
	 */
	public CobolWatchpoint()
	{
	}

	public CobolWatchpoint(IResource resource)
	{
		this(resource, COBOL_WATCHPOINT);
	}

	/**
	 * The breakpoint is registered before its attributes are written. The defaults are: break type
	 * 0, empty value, this model's identifier, enabled, and an empty message. If any step fails,
	 * the exception is printed and the breakpoint is left partly set up.
	 */
	public CobolWatchpoint(IResource resource, String markerType)
	{
		try
		{
			setMarker(resource.createMarker(markerType));
			IBreakpointManager breakpointManager = DebugPlugin.getDefault().
					getBreakpointManager();
			breakpointManager.addBreakpoint(this);
			HashMap attributes = new HashMap();
			attributes.put(BREAK_WHEN, 0);
			attributes.put(BREAK_VALUE, "");
			attributes.put(IBreakpoint.ID, getModelIdentifier());
			attributes.put(ENABLED, Boolean.TRUE);
			ensureMarker().setAttributes(attributes);
			setAttribute("message", "");
		}
		catch (CoreException e)
		{
			e.printStackTrace();
		}
	}
}
