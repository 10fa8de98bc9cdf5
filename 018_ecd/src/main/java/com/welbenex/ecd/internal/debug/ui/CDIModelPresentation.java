package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolArray;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.debug.core.ICobolValue;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.ITerminate;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.internal.ui.ImageDescriptorRegistry;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.debug.core.IJavaArray;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.internal.debug.ui.BreakpointUtils;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/** Debug Model Provider. */
public class CDIModelPresentation extends LabelProvider implements IDebugModelPresentation {
	private static final String PGM = "CDIModelPresentation";

	// "self" variable name and its display label.
	private static final String SELF_VAR = "self";
	private static final String SELF_VAR_LABEL = "CLASS SCOPE";

	/** Generic modifier to cause qualified names to be displayed */
	public static final String DISPLAY_QUALIFIED_NAMES= "DISPLAY_QUALIFIED_NAMES";

	/** Maps attributes by key. */
	protected HashMap<String, Object> fAttributes= new HashMap<String, Object>(3);

	static final Point BIG_SIZE= new Point(22, 16);
	
	/** Registry of debugger image descriptors. */
	protected ImageDescriptorRegistry fDebugImageRegistry;
	/** Java Element label provider. */
	protected JavaElementLabelProvider fJavaLabelProvider= new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
	// synchronization object for detailComputed().
	private static final Object lockObject = new Object();

	public CDIModelPresentation() {
		super();
		if (CobolCore.debugMode) CobolCore.debug(PGM+".CDIModelPresentation() constructor.");
	}

	/**
	 * @see IDebugModelPresentation#computeDetail(IValue, IValueDetailListener)
	 */
	@Override
	public void computeDetail(IValue value, IValueDetailListener listener) {
		if (CobolCore.debugMode) CobolCore.debug(PGM+".computeDetail(): Start.");
		// Details can only be evaluated in a suspended thread; with none available the listener
		// gets a fixed message at once.
		ICobolThread thread= getEvaluationThread((ICobolDebugTarget)value.getDebugTarget());
		if (thread ==  null) {
			listener.detailComputed(value, DebugUIMessages.getString("CDIModelPresentation.no_suspended_threads")); //$NON-NLS-1$
			return;
		}
		// Only values that are also IJavaValue can reach this point; anything else fails the cast.
		CobolDetailFormattersManager.getDefault().computeValueDetail((IJavaValue)value, thread, listener);
	}	
		
	/**
	 * Returns the thread to perform code snippet evaluations in.
	 */
	private ICobolThread getEvaluationThread(ICobolDebugTarget debugTarget) {
		ICobolThread thread= null;
		IAdaptable context= DebugUITools.getDebugContext();
		if (context != null) {
			if (context instanceof ICobolStackFrame) {
				thread= ((ICobolStackFrame)context).getCobolThread();
			} else if (context instanceof ICobolThread) {
				thread= (ICobolThread)context;
			}
			// only return a thread associated with the target we are inspecting
			if (thread !=  null && !thread.getDebugTarget().equals(debugTarget)) {
				thread= null;
			}
		}
		if (thread ==  null) {
			// attempt to find a suspended thread in the same debug target
			try {
				IThread[] threads= debugTarget.getThreads();
				for (int i = 0; i<threads.length; i++) {
					if (threads[i].isSuspended()) {
						thread= (ICobolThread)threads[i];
						break;
					}
				}
			} catch (DebugException x) {
				CDIDebugUIPlugin.log(x);
			}
		}
		return thread;
	}

	public String getText(Object element) {
		String result = inner_getText(element);
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getText(): item="+element+". result="+result+". ");
		return result;
	}
	private String inner_getText(Object element) {
		try {		
			boolean showQualifiedNames= isShowQualifiedNames();
			if (element instanceof ICobolVariable) {
				return getVariableText((ICobolVariable)element);
			} else if (element instanceof IStackFrame) {
				StringBuffer label = new StringBuffer(getStackFrameText((IStackFrame) element));
				if (element instanceof ICobolStackFrame) {
					if (((ICobolStackFrame) element).isOutOfSynch()) {
						label.append(DebugUIMessages.getString("CDIModelPresentation._(out_of_synch)_1"));  //$NON-NLS-1$
					}
				}
				return label.toString();
			} else if (element instanceof IMarker) {			
				IBreakpoint breakpoint= getBreakpoint((IMarker)element);
				if (breakpoint !=  null) {
					return getBreakpointText(breakpoint);
				} else {
					return null;
				}
			} else if (element instanceof IBreakpoint) {			
				try {
					return getBreakpointText((IBreakpoint)element);
				} catch (DebugException x) {
					// This message means the breakpoint has no marker yet; it is not logged and no
					// label is produced. Any other DebugException is logged.
					if (x.getMessage().equals("Breakpoint does not have an associated marker.")) { //$NON-NLS-1$
						return null;
					}
					CDIDebugUIPlugin.log(x);
					return null;
				}
			} else if (element instanceof IExpression) {
				return getExpressionText((IExpression) element);
			}
			// If none of the  treenode types specified above, process according to basic object type
			StringBuffer label= new StringBuffer();
			if (element instanceof ICobolThread) {
				// When the debug target's smokeAndMirrors flag is set, a thread row is labelled as
				// a list of session programs and shows no thread state.
				if (((CDIThread)element).getCDIDebugTarget().smokeAndMirrors) {
					label.append("Session Programs:");
				} else {
					label.append(getThreadText((ICobolThread) element, showQualifiedNames));
					if (((ICobolThread)element).isOutOfSynch()) {
						label.append(DebugUIMessages.getString("CDIModelPresentation._(out_of_synch)_1"));  //$NON-NLS-1$
					} else if (((ICobolThread)element).mayBeOutOfSynch()) {
						label.append(DebugUIMessages.getString("CDIModelPresentation._(may_be_out_of_synch)_2"));  //$NON-NLS-1$
					}
				}
			} else if (element instanceof ICobolDebugTarget) {
				if (((CDIDebugTarget)element).getLaunch().getAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT) != null) {
					// extract the deferred program name only
					String dTargetStr = getDebugTargetText(((ICobolDebugTarget)element), showQualifiedNames);
					// With a snapshot launch only the text after the first "at " is shown, so
					// "Debug at PROG1" becomes "PROG1"; without an "at " the full name is kept.
					if (dTargetStr.indexOf("at ") != -1)
						dTargetStr =  dTargetStr.substring(dTargetStr.indexOf("at ") + 3);
					label.append(dTargetStr);
				} else {
					// Normal processing
					label.append(getDebugTargetText((ICobolDebugTarget)element, showQualifiedNames));
				}
				if (((ICobolDebugTarget)element).isOutOfSynch()) {
					label.append(DebugUIMessages.getString("CDIModelPresentation._(out_of_synch)_1"));  //$NON-NLS-1$
				} else if (((ICobolDebugTarget)element).mayBeOutOfSynch()) {
					label.append(DebugUIMessages.getString("CDIModelPresentation._(may_be_out_of_synch)_2"));  //$NON-NLS-1$
				}
			} else if (element instanceof ICobolValue) {
				label.append(getValueText((ICobolValue)element));
			}
			// The terminated or disconnected prefix goes before the label built above. Terminated
			// is checked first, so an element that is both gets only that prefix.
			if (element instanceof ITerminate) {
				if (((ITerminate)element).isTerminated()) {
					label.insert(0, DebugUIMessages.getString("CDIModelPresentation.<terminated>_2")); //$NON-NLS-1$
					return label.toString();
				}
			} 
			if (element instanceof IDisconnect) {
				if (((IDisconnect)element).isDisconnected()) {
					label.insert(0, DebugUIMessages.getString("CDIModelPresentation.<disconnected>_4")); //$NON-NLS-1$
					return label.toString();
				}
			} 
			// An empty label gives null rather than "", which leaves unknown element types with no
			// text.
			if (label.length() > 0) {
				return label.toString();
			} else {
				return null;
			}	
		} catch (CoreException e) {
			// A disconnected VM is an expected failure and is not logged, but the element still
			// shows as not responding.
			if (!(e.getStatus().getException() instanceof VMDisconnectedException)) {
				CDIDebugUIPlugin.log(e);
			}
			return DebugUIMessages.getString("CDIModelPresentation.<not_responding>_6"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns the breakpoint associated with the given marker
	 * or <code>null</code> if none
	 */
	private IBreakpoint getBreakpoint(IMarker marker) {
		return DebugPlugin.getDefault().getBreakpointManager().getBreakpoint(marker);
	}
	
	/**
	 * Returns the text for a debug element representing a Cobol thread.
	 */
	private String getThreadText(ICobolThread thread, boolean showQualifiedNames) throws CoreException {
		return inner_getThreadText(thread, showQualifiedNames);
	}
	private String inner_getThreadText(ICobolThread thread, boolean showQualifiedNames) throws CoreException {
		if (thread.isTerminated()) {
			if (thread.isSystemThread()) {
				return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[({0}]_(Terminated)_7"), thread.getName()); //$NON-NLS-1$
			}
			return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[({0}]_(Terminated)_8"), thread.getName()); //$NON-NLS-1$
		}

		if (thread.isStepping()) {
			if (thread.isSystemThread()) {
				return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Stepping)_9"), thread.getName()); //$NON-NLS-1$
			}
			return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Stepping)_10"), thread.getName()); //$NON-NLS-1$
		}
		if (thread.isPerformingEvaluation()) {
			if (thread.isSystemThread()) {
				return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Evaluating)_9"), thread.getName()); //$NON-NLS-1$
			}
			return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Evaluating)_10"), thread.getName()); //$NON-NLS-1$
		}
		
		if (!thread.isSuspended()) {
			if (thread.isSystemThread()) {
				return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Running)_11"), thread.getName()); //$NON-NLS-1$
			} else {
				return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Running)_12"), thread.getName()); //$NON-NLS-1$
			}
		}
		IBreakpoint[] breakpoints= thread.getBreakpoints();
		int count= 0;
		if (breakpoints != null) {
			count= breakpoints.length;
		}
		// Only the first breakpoint the thread is suspended on is described.
		if (count > 0) {
			IBreakpoint b= breakpoints[0];
			//if the breakpoint is a Cobol skin, use it
			if (b instanceof IJavaLineBreakpoint) {
				ICobolLineBreakpoint curWB = CDIDebugModel.getExistingCobolBreakpoint(((IJavaLineBreakpoint)b));
				if (curWB != null) b = (IBreakpoint)curWB;
			}

			// check for a Cobol breakpoint
			if (b instanceof ICobolLineBreakpoint) {
				String fileName= getMarkerTypeName((ICobolLineBreakpoint)b, showQualifiedNames);
				int lineNumber= ((ICobolLineBreakpoint)b).getLineNumber();
				// A negative line number, or a Java breakpoint whose marker is gone, falls through
				// to the plain suspended text.
				if (lineNumber > -1) {
					if (thread.isSystemThread()) {
						return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Suspended_(breakpoint_at_line_{1}_in_{2}))_24"), new String[] {thread.getName(), String.valueOf(lineNumber), fileName});	 //$NON-NLS-1$
					} else {
						return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Suspended_(breakpoint_at_line_{1}_in_{2}))_26"), new String[] {thread.getName(), String.valueOf(lineNumber), fileName});	 //$NON-NLS-1$														
					}
				}
			//if no Cobol skin break on the Java breakpoint
			} else if (b instanceof IJavaLineBreakpoint) {
				String fileName= getMarkerTypeName((IJavaLineBreakpoint) b, showQualifiedNames);
				if (((IJavaLineBreakpoint)b).getMarker() != null && ((IJavaLineBreakpoint)b).getMarker().exists()) {
					int lineNumber= ((IJavaLineBreakpoint)b).getLineNumber();
					if (lineNumber > -1) {
						if (thread.isSystemThread()) {
							return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Suspended_(breakpoint_at_line_{1}_in_{2}))_24"), new String[] {thread.getName(), String.valueOf(lineNumber), fileName});	 //$NON-NLS-1$
						} else {
							return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Suspended_(breakpoint_at_line_{1}_in_{2}))_26"), new String[] {thread.getName(), String.valueOf(lineNumber), fileName});	 //$NON-NLS-1$														
						}
					}
				}
			}
		}
		if (thread.isSystemThread()) {
			return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.System_Thread_[{0}]_(Suspended)_27"), thread.getName()); //$NON-NLS-1$
		} else {
			if (thread instanceof CDIThread) {
				// A CDIThread that stopped on a watchpoint names the watched variable; an empty
				// name means it was not a watchpoint stop.
				if (! ((CDIThread)thread).currentWatchpointVar.isEmpty()) {
				    return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Suspended)_Watchpoint_break_[{1}]_29"), new String[] {thread.getName(), ((CDIThread)thread).currentWatchpointVar});
				}
			}
			return getFormattedString(DebugUIMessages.getString("CDIModelPresentation.Thread_[{0}]_(Suspended)_28"), thread.getName()); //$NON-NLS-1$														
		}
	}
	
	/**
	 * Returns the text for a debug element representing a Cobol debug target.
	 */
	private String getDebugTargetText(ICobolDebugTarget debugTarget, boolean showQualifiedNames) throws DebugException {
		String labelString= debugTarget.getName();
		if (debugTarget.isSuspended()) {
			labelString = labelString +DebugUIMessages.getString("CDIModelPresentation.target_suspended"); //$NON-NLS-1$
		}	
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getDebugTargetText(): last. labelString="+labelString+". debugTarget="+debugTarget+". ");
		return labelString;
	}
	/**
	 * Converts a Java-style name to its Cobol form: upper case, "_OF_" becomes " OF "
	 * and the remaining underscores become dashes.
	 */
	private String getCobolValueString(String valueString) {
		if (valueString ==  null) {
			return valueString;
		}
		String lString = valueString.toUpperCase();
		char[] lchars = lString.toCharArray();
		int wpos = 0;
		// Each "_OF_" has its two underscores replaced by spaces before the general
		// underscore-to-dash pass, so "A_OF_B_C" becomes "A OF B-C". The lookup runs on the
		// upper-cased string, so "_of_" matches as well.
		while ( (wpos=lString.indexOf("_OF_", wpos)) >= 0) {
			lchars[wpos] = ' ';
			lchars[wpos + 3] = ' ';
			// Jumps past the whole match, so overlapping text such as "_OF_OF_" only changes its
			// first occurrence.
			wpos += 4;
		}
		lString = new String(lchars).replace('_', '-');
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getCobolValueString(): last. valueString="+valueString+". lName="+lString+". ");
		return lString;
	}
	/**
	 * Returns the text for a debug element representing an Cobol value.
	 * For an object, returns the value's type name concatenated with the text
	 * description based on the object's 'toString()' method.
	 * For other values, returns the result of the call to <code>toString()</code>.
	 *
	 * @return the text for the value
	 *
	 * @exception DebugException if unable to access the property on the debug
	 *  element
	 **/
	private String getValueText(ICobolValue value) throws DebugException {
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getValueText(): start. value="+value+". value.getValueString()="+value.getValueString()+". ");
		if (value.isCobolPackage()) {
			return "";
		} else {
			String labelString = "";
			String typeName= value.getReferenceTypeName();
			int offset= 0;
			int length= 0;
			int endPos= 0;
		
			// The hex, char and unsigned options come from the JDT debug UI preference node, so
			// those Java preferences also control the Cobol views.
			IPreferenceStore store= new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.eclipse.jdt.debug.ui");
			boolean showHex= store.getBoolean(ICDIPreferencesConstants.PREF_SHOW_HEX_VALUES);
			boolean showChar= store.getBoolean(ICDIPreferencesConstants.PREF_SHOW_CHAR_VALUES);
			boolean showUnsigned= store.getBoolean(ICDIPreferencesConstants.PREF_SHOW_UNSIGNED_VALUES);
			String adornString= value.getValueString();
			// Only java.lang.String values are quoted, so an empty string still shows as "" and
			// does not disappear.
			boolean isString= typeName.equals("java.lang.String"); //$NON-NLS-1$
			IJavaType javaType = value.getJavaType();
			String sig= null;
			if (javaType !=  null) {
				sig = javaType.getSignature();
			}
			// "V" is the void signature; a method with no return value shows a message instead of
			// its value string.
			if ("V".equals(sig)) { //$NON-NLS-1$
				adornString= DebugUIMessages.getString("CDIModelPresentation.(No_explicit_return_value)_30"); //$NON-NLS-1$
			}
			boolean objValue= isObjectValue(sig);
			boolean multiDimArr= (value instanceof IJavaArray);
			StringBuffer buff= new StringBuffer();
			// Object values and arrays get their type name as a prefix; strings and primitives do
			// not.
			if ((objValue || multiDimArr) && !isString && typeName.length() > 0) {
				// for object, display its type (getReferenceTypeName() = declared type ) and append its
				// "to String" value. For primitive and arrays of objects (e.g. int[], Object[],...), we do not
				// include a prefix string indicating the type.
				// In the case of arrays, the type name includes the array dimension (e.g. String[564])
				String tname = getQualifiedName(typeName);
				if (multiDimArr) {
					// Writes the length into the first "[]", so "String[]" with 564 elements
					// becomes "String[564]".
					tname = adjustTypeNameForArrayIndex(tname,((IJavaArray)value).getLength());
				}
				buff.append(tname);
				buff.append(' ');
			}
			if (adornString !=  null) {
				if (isString || adornString.length() > 0) {	 // adorn string may be empty if its text is the empty string
					if (isString) {
						buff.append('\"');
					}
					buff.append(adornString);
					if (isString) {
						buff.append('\"');
					}
				}
			}
			// Append unsigned value to string 
			if(showUnsigned) {
				buff = appendUnsignedText(value, buff);
			}
			// Append hex value to string 
			if(showHex) {
				buff = appendHexText(value, buff);
			}
			// Append char value to string 
			if(showChar) {
				buff = appendCharText(value, buff);
			}			
			labelString = buff.toString();
			return labelString;
		}
	}
	/**
	 * Appends unsigned text to the given string if debug
	 * option is set in Java preferences.
	 *
	 * @param  javaValue a Cobol debug model value. javaValue must be of a primitive type (including string).
	 */
	private StringBuffer appendUnsignedText(IJavaValue javaValue, StringBuffer buff) throws DebugException {
		String unsigned = getValueUnsignedText(javaValue);
		if (unsigned != null) {
			buff.append(" ["); //$NON-NLS-1$
			buff.append(unsigned);
			buff.append("]"); //$NON-NLS-1$
		}
		return buff;
	}
	/**
	 * Appends hexadecimal text to the given string if debug
	 * option is set in Java preferences.
	 *
	 * @param  javaValue a Cobol debug model value. javaValue must be of a primitive type (including string).
	 */
	private StringBuffer appendHexText(IJavaValue javaValue, StringBuffer buff) throws DebugException {
		String hex = getValueHexText(javaValue);
		if (hex != null) {
			buff.append(" ["); //$NON-NLS-1$
			buff.append(hex);
			buff.append("]"); //$NON-NLS-1$
		}
		return buff;
	}
	/**
	 * Appends Character text to the given string if debug
	 * option is set in Java preferences.
	 *
	 * @param  javaValue a Cobol debug model value. javaValue must be of a primitive type (including string).
	 */
	private StringBuffer appendCharText(IJavaValue javaValue, StringBuffer buff) throws DebugException {
		String hex = getValueCharText(javaValue);
		if (hex != null) {
			buff.append(" ["); //$NON-NLS-1$
			buff.append(hex);
			buff.append("]"); //$NON-NLS-1$
		}
		return buff;
	}
	/**
	 * @param sig JNI-style signature of a type.
	 * @return boolean <code>true</code> if <code>sig</code> represents an object, i.e. it is prefixed with
	 * 'L' or 'Q'. For array type signatures, returns <code>true</code> if
	 * the elements of the (array) signature are objects.
	 * Returns false otherwise.
	 */
	private boolean isObjectValue(String sig) {
		if (sig ==  null) {
			return false;
		}
		char prefix= ' ';
		for (int i= 0; i < sig.length(); i++) {
			prefix= sig.charAt(i);
			if (prefix != '[') {
				break;
			}
		}
		if (prefix ==  'L' || prefix ==  'Q') {
			return true;
		}
		return false;
	}
	/**
	 * @param signature JNI-style signature of a type.
	 * @return boolean <code>true</code> if <code>signature</code> represents a byte, i.e. it is "B".
	 * Returns false otherwise.
	 */
	private boolean isByteValue(String signature) {
		if (signature ==  null) {
			return false;
		}
		return signature.equals("B"); //$NON-NLS-1$
	}
	/**
	 * Returns the one-character type signature of <code>javaValue</code>,
	 * or <code>null</code> if the value has no type or its signature is not a primitive one.
	 */	
	private String getPrimitiveValueTypeSignature(IJavaValue javaValue) throws DebugException {
		IJavaType javaType = javaValue.getJavaType();
		if (javaType !=  null) {
			String sig = javaType.getSignature();
			if (sig !=  null && sig.length() ==  1) {
				return sig;
			}
		}
		return null;
	}
	/**
	 * Returns text associated with the given javaValue if it is of a primitive type.
	 * Returns null otherwise.
	 *
	 * @param  javaValue a Cobol value, may be of a primitive type
	 */
	private String getValueCharText(IJavaValue javaValue) throws DebugException {
		// check for a primitive value
		String sig= getPrimitiveValueTypeSignature(javaValue);
		if (sig == null) {
			return null;
		}
		String valueString= javaValue.getValueString();
		char intVal;
		switch (sig.charAt(0)) {
			case 'I' :
			{ // an int type
				int x= Integer.parseInt(valueString);
				// Only values from 0 to 255 are shown as characters; anything else gives no char
				// text.
				if (x > 255 || x < 0) {
					return null;
				}
				intVal = (char) x;
				break;
			}
			case 'S' :
			{ // a short type
				int x= Integer.parseInt(valueString);
				if (x > 255 || x < 0) {
					return null;
				}
				intVal = (char)x;
				break;
			}
			case 'J' :
			{ //  a long type
				long x = Long.parseLong(valueString);
				if (x > 255 || x < 0) {
					return null;
				}
				intVal = (char)x;
				break;
			}
			case 'B' :
			{ // a byte type
				int x = Integer.parseInt(valueString);
				// Bytes are masked instead of range-checked, so -1 is shown as character 255.
				intVal = (char)(x & 0x000000FF);
				break;
			}
			default :
			{ // any other type
				return null;
			}
		}
		// format the byte as a char
		StringBuffer buf = new StringBuffer();
		// Control characters are shown in caret form, char plus 64, so 10 becomes "^J (LF)" and 0
		// becomes "^@ (NUL)". Characters 127 to 159 also count as control, so 127 gives a caret on
		// char 191, followed by " (DEL)".
		if (Character.getType(intVal) == Character.CONTROL) {
			Character c = (char)(intVal+64);
			buf.append('^');
			buf.append(c);
			switch(intVal) {
			case 0:
				buf.append(" (NUL)");
				break;
			case 10:
				buf.append(" (LF)");
				break;
			case 13:
				buf.append(" (CR)");
				break;
			case 21:
				buf.append(" (NL)");
				break;
			case 9:
				buf.append(" (TAB)");
				break;
			case 27:
				buf.append(" (ESC)");
				break;
			case 8:
				buf.append(" (BS)");
				break;
			case 127:
				buf.append(" (DEL)");
				break;
			}
		} else {
			buf.append(((Character)intVal));
		}
		return buf.toString();
	}
	// ----- Line breakpoints ------/
	
	/**
	 * Returns the type name of the breakpoint.
	 * Unless <code>showQualifiedNames</code> is specified, the package
	 * qualifier is removed.
	 */
	private String getMarkerTypeName(IJavaBreakpoint breakpoint, boolean showQualifiedNames) throws CoreException {
		String qualifiedName= breakpoint.getTypeName();
		if (! showQualifiedNames) {
			int index= qualifiedName.lastIndexOf('.');
			if (index != -1) {
				qualifiedName= qualifiedName.substring(index + 1);
			}
		}
		return qualifiedName;
	}
	
	/**
	 * Returns the type name of the breakpoint.
	 * Unless <code>showQualifiedNames</code> is specified, the package
	 * qualifier is removed.
	 */
	private String getMarkerTypeName(ICobolBreakpoint breakpoint, boolean showQualifiedNames) throws CoreException {
		String qualifiedName= breakpoint.getTypeName();
		if (! showQualifiedNames) {
			int index= qualifiedName.lastIndexOf('.');
			if (index != -1) {
				qualifiedName= qualifiedName.substring(index + 1);
			}
		}
		return qualifiedName;
	}

	public Image getImage(Object item) {
		try {
		if (item instanceof IJavaVariable) {
			return getVariableImage((IAdaptable)item);
		} else if (item instanceof IMarker) {
			IBreakpoint breakpoint= getBreakpoint((IMarker)item);
			if (breakpoint !=  null) {
				if (breakpoint instanceof ICobolBreakpoint) 
					return getBreakpointImage((ICobolBreakpoint)breakpoint);
				if (breakpoint instanceof IJavaBreakpoint) 
					return getBreakpointImage((IJavaBreakpoint)breakpoint);
			} 
		}
		if (item instanceof ICobolBreakpoint) 
			return getBreakpointImage((ICobolBreakpoint) item);
		if (item instanceof IJavaBreakpoint) 
			return getBreakpointImage((IJavaBreakpoint) item);

		if (item instanceof ICobolStackFrame ||
			item instanceof ICobolThread ||
			item instanceof ICobolDebugTarget) 
			return getDebugElementImage(item);
		} catch (CoreException ex) {
			if (!(ex.getStatus().getException() instanceof VMDisconnectedException)) {
				CDIDebugUIPlugin.log(ex);
			}
			return null;					
		}
		return null;
	}
	private Image getBreakpointImage(IJavaBreakpoint breakpoint) throws CoreException {
		return getJavaBreakpointImage(breakpoint);
	}
	private Image getBreakpointImage(ICobolBreakpoint breakpoint) throws CoreException {
		return getCobolBreakpointImage(breakpoint);
	}
	private Image getJavaBreakpointImage(IJavaBreakpoint breakpoint) throws CoreException {
		ImageDescriptor baseDescriptor= null;

		ImageDescriptorRegistry registry = getDebugImageRegistry();
		int flags = computeBreakpointAdornmentFlags(breakpoint);

		if (breakpoint.isEnabled()) {
			baseDescriptor = DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT");
			CDIImageDescriptor cdiD = new CDIImageDescriptor(baseDescriptor, flags);
			return registry.get(cdiD);
		} else {
			baseDescriptor = DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT_DISABLED");
			CDIImageDescriptor cdiD = new CDIImageDescriptor(baseDescriptor, flags);
			return registry.get(cdiD);
		}
	}
	
	private Image getCobolBreakpointImage(ICobolBreakpoint breakpoint) throws CoreException {
		ImageDescriptor baseDescriptor= null;

		ImageDescriptorRegistry registry = getDebugImageRegistry();
		int flags = computeBreakpointAdornmentFlags(breakpoint);

		if (breakpoint.isEnabled()) {
			baseDescriptor = DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT");
			CDIImageDescriptor cdiD = new CDIImageDescriptor(baseDescriptor, flags);
			return registry.get(cdiD);
		} else {
			baseDescriptor = DebugUITools.getImageDescriptor("IMG_OBJS_BREAKPOINT_DISABLED");
			CDIImageDescriptor cdiD = new CDIImageDescriptor(baseDescriptor, flags);
			return registry.get(cdiD);
		}
		
	}
	/**
	 * Variables get no image of their own, so the default one is used.
	 */
	private Image getVariableImage(IAdaptable element) {
		return null;
	}
	private Image getDebugElementImage(Object element) {
		
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getDebugElementImage(): element="+element+". ");

		ImageDescriptor supers= null;
		int flags = 0;
		
		if (element instanceof ICobolThread) {
			ICobolThread thread = (ICobolThread)element;
			// A thread that is evaluating counts as running for its icon, even while it is
			// suspended.
			if (thread.isSuspended() && !thread.isPerformingEvaluation()) {
				supers = DebugUITools.getImageDescriptor("IMG_OBJS_THREAD_SUSPENDED");
			} else {
				if (thread.isTerminated()) {
					supers = DebugUITools.getImageDescriptor("IMG_OBJS_THREAD_TERMINATED");
				} else {
					supers = DebugUITools.getImageDescriptor("IMG_OBJS_THREAD_RUNNING");
				}
			}
		} else {
			supers= DebugUITools.getDefaultImageDescriptor(element);
		}
		
		// Elements the debug UI has no default icon for get no image.
		if (supers ==  null) {
			return null;
		}
		flags = computeCDIAdornmentFlags(element);
		CDIImageDescriptor desc = new CDIImageDescriptor(supers, flags);
		return getDebugImageRegistry().get(desc);
	}
	/**
	 * Returns 1 for an element that is out of synch, 2 for one that may be out of synch, 0 otherwise.
	 */
	private int computeCDIAdornmentFlags(Object element) {
		try {
			if (element instanceof ICobolStackFrame) {
				ICobolStackFrame frame = (ICobolStackFrame)element;
				if (frame.isOutOfSynch()) {
					return 1;
				}
			}
			if (element instanceof ICobolThread) {
				ICobolThread	thread = (ICobolThread) element;
				if (thread.isOutOfSynch()) {
					return 1;
				}	
				if (thread.mayBeOutOfSynch()) {
					return 2;
				}
			}
			if (element instanceof ICobolDebugTarget) {
				ICobolDebugTarget target = (ICobolDebugTarget)element;
				if (target.isOutOfSynch()) {
					return 1;
				}
				if (target.mayBeOutOfSynch()) {
					return 2;
				}
			}
		} catch (DebugException de) {
			CDIDebugUIPlugin.log(de);
		}
		return 0;
	}
	/**
	 * Returns the adornment flags for the given element.
	 * 
	 */
	private int computeBreakpointAdornmentFlags(ICobolBreakpoint breakpoint) {
		int flags = 0;
		try {
			if (breakpoint.isEnabled()) {
				flags |= 0x20; // enabled
			}
			if (breakpoint.isInstalled()) {
					flags |= 4; // installed
			}
			if (breakpoint.isTriggerPoint()) {
				flags |= 0x10000; // trigger point
			} else if (DebugPlugin.getDefault().getBreakpointManager().hasActiveTriggerPoints()) {
				flags |= 0x20000; // has active trigger
			}
			if (breakpoint instanceof ICobolLineBreakpoint) {
				if (((ICobolLineBreakpoint)breakpoint).isConditionEnabled()) {
					flags |= 0x40; // conditional
				}
			}
		} catch (CoreException ce) {
			CDIDebugUIPlugin.log(ce);
		}

		return flags;
	}
	/**
	 * Returns the adornment flags for the given element.
	 * 
	 */
	private int computeBreakpointAdornmentFlags(IJavaBreakpoint breakpoint) {
		int flags = 0;
		try {
			if (breakpoint.isEnabled()) {
				flags |= 0x20; // enabled
			}
			if (breakpoint.isInstalled()) {
					flags |= 4; // installed
			}	
			if (breakpoint instanceof IJavaLineBreakpoint) {
				if (((IJavaLineBreakpoint)breakpoint).isConditionEnabled()) {
					flags |= 0x40; // conditional
				}				
			}
		} catch (CoreException ce) {
			CDIDebugUIPlugin.log(ce);
		}

		return flags;
	}
	public IEditorInput getEditorInput(Object item) {
		if (item instanceof IMarker) {
			IBreakpoint breakpoint= getBreakpoint((IMarker)item);
			if (breakpoint !=  null) {
				item = breakpoint;
			}
		}
		// A breakpoint, or the marker of one, is opened on the resource its marker is attached to.
		if (item instanceof ICobolBreakpoint) {
			item = ((ICobolBreakpoint)item).getMarker().getResource();
		}
		else if (item instanceof IJavaBreakpoint) {
			item= ((IJavaBreakpoint)item).getMarker().getResource();
		}
		try {
			if (item instanceof IJavaElement) {
				return getEditorInput((IJavaElement)item);
			}
		} catch (JavaModelException e) {
			return null;
		}
		if (item instanceof IFile) {
			return new FileEditorInput((IFile)item);
		}
		if (item instanceof IFileStore) {
			return new FileStoreEditorInput((IFileStore) item);
		}
		return null;
	}
	/**
	 * Computes the base image descriptor for the given element.
	 */
	private ImageDescriptor computeBaseImageDescriptor(IAdaptable element) {
		IJavaVariable var = element.getAdapter(IJavaVariable.class);
		if (var !=  null) {
			try {
				if (var.isPublic()) {
					return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methpub_obj.gif"); //$NON-NLS-1$
				}
				if (var.isProtected()) {
					return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methpro_obj.gif"); //$NON-NLS-1$
				}
				if (var.isPrivate()) {
					return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methpri_obj.gif"); //$NON-NLS-1$
				}				
			} catch (DebugException e) {
				CDIDebugUIPlugin.log(e);
			}
		}
		return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.methdef_obj.gif");		 //$NON-NLS-1$
	}
	
	private int computeAdornmentFlags(IAdaptable element) {
		int flags= 0;
		IJavaModifiers modifiers = element.getAdapter(IJavaModifiers.class);
		try {
			if (modifiers !=  null) {
				if (modifiers.isFinal()) {
					flags |= 2; // final
				}
				if (modifiers.isStatic()) {
					flags |= 8; // static
				}
			}
		} catch (DebugException e) {
			CDIDebugUIPlugin.log(e);
		}
		return flags;
	}	
	/**
	 * Walks up from the element to its compilation unit and opens that unit's file; returns null
	 * if there is no such unit or it is not a file.
	 */
	private static IEditorInput getEditorInput(IJavaElement element) throws JavaModelException {
		while (element != null) {
			if (element instanceof ICompilationUnit) {
				ICompilationUnit cu = (ICompilationUnit)element;
				IResource resource = cu.getUnderlyingResource();
				if (resource instanceof IFile) {
					return new FileEditorInput((IFile)resource);
				}
			}
			element= element.getParent();
		}
		return null;
	}
	
	/**
	 * Returns the id of the workbench's default editor for the given input.
	 * 
	 * @param input the input to open in the editor
	 * @param element the object the editor will be opened on
	 * @return the id of the editor in which the given input will be opened, or <code>null</code>
	 */
	public String getEditorId(IEditorInput input, Object element) {
		IEditorRegistry registry= PlatformUI.getWorkbench().getEditorRegistry();
		// The editor is chosen from the input's name alone, by file extension; the element is
		// ignored.
		IEditorDescriptor descriptor = registry.getDefaultEditor(input.getName());
		if (descriptor !=  null) {
			return descriptor.getId();
		}
		return null;
	}
	
	public void setAttribute(String key, Object value) {
		if (CobolCore.debugMode) CobolCore.debug(PGM+".setAttribute(): Start.");
		// A null value is ignored, so an attribute that has been set can never be cleared this
		// way.
		if (value ==  null) {
			return;
		}
		fAttributes.put(key, value);		
	}
	/**
	 * @return fully qualified names should be shown in the viewers
	 */
	private boolean isShowQualifiedNames() {
		Boolean show= (Boolean)fAttributes.get(DISPLAY_QUALIFIED_NAMES);
		// An unset attribute means false; a value that is not a Boolean fails the cast.
		return show ==  null ? Boolean.FALSE : show;
	}
	/**
	 * @return variable type names should be shown in the viewers
	 */
	private boolean isShowVariableTypeNames() {
		Boolean show= (Boolean)fAttributes.get("org.eclipse.debug.ui.displayVariableTypeNames");
		return show ==  null ? Boolean.FALSE : show;
	}
	/**
	 * Returns the text for a debug element representing a variable.
	 */
	private String getVariableText(ICobolVariable var) throws DebugException {
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getVariableText(): start. var="+var+". var.getCobolValueString(true)="+var.getCobolValueString(true)+". var.getName()="+var.getName()+". var.getCobolValue().getValueString()="+var.getCobolValue().getValueString()+". ");
		
		String name= var.getName();
		if (name !=  null) {
			StringBuffer buff= new StringBuffer();
			if (var.isCobolPackage()) {
				buff.append(var.getCobolValueString(true));
			} else {		
				String typeName= var.getReferenceTypeName();
				boolean typeNames=  isShowVariableTypeNames();
				// A name containing a space is cut to its last word unless type names are shown. A
				// type prefix is added only to names without a space.
				int sp = name.lastIndexOf(' ');
				String nodeText = null;
				// The "self" variable shows as CLASS SCOPE, and a variable with a section name
				// shows only that name, with no value.
				if (SELF_VAR.equals(name)) {
					nodeText = SELF_VAR_LABEL;
				} else {
					nodeText = var.getCobolSectionName();
				}
				if (nodeText != null) {
					buff.append(nodeText);
				} else {
				if (typeNames && sp == -1) {
					String tname = getQualifiedName(typeName);
					if (tname.length() > 0) {
						buff.append(tname);
						buff.append(' ');
					} 					
				}
				if (sp != -1 && !typeNames) {
					name = name.substring(sp + 1);
				} 
				buff.append(name);
				String valString = getValueText((ICobolValue)var.getValue());
				if (valString.length()> 0) {
					buff.append("= ");
					buff.append(valString);	
				}
				}
			}
			return buff.toString();
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	/**
	 * Returns the text for a debug element representing an evaluation expression.
	 */
	private String getExpressionText(IExpression expression) throws DebugException {
		String eTextString = expression.getExpressionText();
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getExpressionText(): 2. expression="+expression+". label="+eTextString+". ");
		if (eTextString !=  null) {
			boolean showTypeNames=  isShowVariableTypeNames();
			StringBuffer buff= new StringBuffer();
			ICobolValue val = (ICobolValue)expression.getValue();
			if (val == null) {
				return buff.append('\"').append(eTextString).append('\"').toString();
			}
			boolean customName = false;
			boolean isCobolPackage = false;
			String wRTypeName = null;
			try {
				isCobolPackage = val.isCobolPackage();
			} catch (DebugException de) {
				// A value the VM has already garbage-collected gets a fixed label; every other
				// failure is passed on.
				if (de.getStatus().getException() instanceof ObjectCollectedException) {
					return DebugUIMessages.getString("CDIModelPresentation.<garbage_collected_object>_6"); //$NON-NLS-1$
				}
				throw de;				
			}
			if (!isCobolPackage) {
				try {
					wRTypeName = val.getReferenceTypeName();
				} catch (DebugException de) {
					if (de.getStatus().getException() instanceof ObjectCollectedException) {
						return DebugUIMessages.getString("CDIModelPresentation.<garbage_collected_object>_6"); //$NON-NLS-1$
					}
					throw de;				
				}				
				// The "self" expression gets the CLASS SCOPE label and nothing else.
				if (SELF_VAR.equals(eTextString)) return SELF_VAR_LABEL;
				if (showTypeNames) {
					String tname = getQualifiedName(wRTypeName);
					if (tname.length() > 0) {
						buff.append(tname);
						buff.append(' ');
					} 					
				}
			} else customName = true;
			
			if (!customName) {
				buff.append('\"').append(eTextString).append('\"');
				String valString = getValueText(val);
				if (valString.length()> 0) {
					buff.append("= ");
					buff.append(valString);	
				}
			} else {
				int endi = eTextString.length();
				// A name such as "[3]" (longer than two characters, bracketed) is an array
				// element; it is shown as the parent's index path or, failing that, as "(3)".
				if (endi > 2 && eTextString.charAt(0) == '[' && eTextString.charAt(endi-1) == ']') {
					String buffString = getArrayIndexString(val);
					if (buffString != null) {
						// getArrayIndexString returns an open list such as "TABLE (2, 3", so only
						// the closing parenthesis is added here.
						eTextString = buffString+")";
					} else {
						eTextString = "("+eTextString.substring(1,endi-1)+")";
					}
				}
				buff.append('\"').append(getCobolValueString(eTextString)).append('\"');
				final boolean[] detailDone = new boolean[] {false};
				// Receives the detail text, possibly on another thread, and appends "= result" to
				// the label buffer; an empty or null result adds nothing.
				IValueDetailListener listener = new IValueDetailListener() {
					public void detailComputed(IValue value, String result) {
						if (result !=  null && result.length()> 0) {
							buff.append("= ");
							buff.append(result);
						}
						// Wakes the label thread waiting below; the lock is shared by all
						// instances, so one listener may also wake a waiter for a different
						// expression.
						synchronized (lockObject) {
							detailDone[0] = true;
							lockObject.notifyAll();
						}
					}
				};						
				computeDetail(val, listener);
		
				// wait for the result
				synchronized (lockObject) {
					long deadline = System.currentTimeMillis() + 2000;
					long remaining = 2000;
					while (!detailDone[0] && remaining > 0) {
						try {
							lockObject.wait(remaining);
						} catch (InterruptedException e) {
							break;
						}
						remaining = deadline - System.currentTimeMillis();
					}
				}
				
			}
			String labelString = buff.toString();
			if (CobolCore.debugMode) CobolCore.debug(PGM+".getExpressionText(): 8. expression="+expression+". label="+eTextString+". buffString="+labelString+". ");
			return labelString;
		} else {
			return ""; //$NON-NLS-1$
		}
	}
	/**
	 * Puts the size inside the first "[]" only; for "int[][]" of length 3 the result is
	 * "int[3][]". A name with no "[]" is returned unchanged.
	 */
	private String adjustTypeNameForArrayIndex(String name, int size) {
		int startPos = name.indexOf("[]");
		if (startPos < 0) {
			return name;
		}
		StringBuffer nBuff = new StringBuffer(name);
		nBuff.insert(startPos+1, Integer.toString(size));
		return nBuff.toString();
	}
	private String getValueUnsignedText(IJavaValue javaValue) throws DebugException {
		// check for a primitive value
		String sig = getPrimitiveValueTypeSignature(javaValue);
		if (sig == null) {
			return null;
		}

		switch (sig.charAt(0)) {
			case 'B' :
			{ // a byte type
				// Only negative bytes get unsigned text, for example -1 becomes "255"; every other
				// value and type returns null.
				int x = Integer.parseInt(javaValue.getValueString());
				// "unsigned byte value: can assume only positive values
				if (x<0) {
					return Integer.toString((x & 0x000000FF));
				}
			}
			default :
			{
				return null;
			}
		}
	}
	private String getValueHexText(IJavaValue javaValue) throws DebugException {
		// check for a primitive value
		String sig = getPrimitiveValueTypeSignature(javaValue);
		if (CobolCore.debugMode) CobolCore.debug(PGM+". javaValue.getValueString()="+javaValue.getValueString()+". sig="+sig+". ");
		if (sig == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		switch (sig.charAt(0)) {
			case 'B' :
			{ // a byte type
				buf.append("0x");
				// Bytes and shorts are masked to their own width so negative values don't
				// sign-extend; -1 as a byte gives "0xff", as a short "0xffff".
				buf.append(Integer.toHexString(Integer.parseInt(javaValue.getValueString())&0x000000FF));
				break;
			}
			case 'S' :
			{ // a short type
				buf.append("0x");
				buf.append(Integer.toHexString(Integer.parseInt(javaValue.getValueString())&0x0000FFFF));
				break;
			}
			case 'I' :
			{ // an int type
				buf.append("0x");
				// An int or long is printed as two's complement at full width, so -1 gives
				// "0xffffffff".
				buf.append(Integer.toHexString(Integer.parseInt(javaValue.getValueString())));
				break;
			}
			case 'J' :
			{ //  a long type
				buf.append("0x");
				long x = Long.parseLong(javaValue.getValueString());
				buf.append(Long.toHexString(x));
				break;
			}
			case 'C' :
			{ // a char type
				buf.append("\\u");
				String hex = Integer.toHexString(javaValue.getValueString().charAt(0));
				for (int i= hex.length(); i < 4; i++) {
					buf.append('0');
				}
				buf.append(hex);
				break;
			}
			default :
			{
				return null;
			}
		}
		return buf.toString();
	}
	
	/**
	 * Return the text for a Cobol breakpoint.
	 */
	private String getBreakpointText(IBreakpoint breakpoint) throws CoreException {
		if (breakpoint instanceof ICobolLineBreakpoint) {
			return getLineBreakpointText((ICobolLineBreakpoint)breakpoint);
		}		
		if (breakpoint instanceof IJavaLineBreakpoint) {
			return getLineBreakpointText((IJavaLineBreakpoint)breakpoint);
		}	
		if (breakpoint instanceof CobolWatchpoint) {
			CobolWatchpoint lBreak = (CobolWatchpoint)breakpoint;
			// A watchpoint without index values shows "Program[P] : VAR"; with index values they
			// follow in parentheses.
			if (lBreak.getIndexVals().isEmpty()) {
				return "Program["+lBreak.getProgramName()+"] : "+lBreak.getVariableName();
			} else {		
				return "Program["+lBreak.getProgramName()+"] : "+lBreak.getVariableName()+"("+lBreak.getIndexVals()+")";
			}
		}
		return ""; //$NON-NLS-1$
	}
	/**
	 * Return the text for a Java line breakpoint.
	 */
	private String getLineBreakpointText(IJavaLineBreakpoint breakpoint) throws CoreException {
		String typeName = breakpoint.getTypeName();
		if (typeName ==  null) {
			typeName = ""; //$NON-NLS-1$
		}
		// The member is looked up before the label is built and added at the end as " - member",
		// only if one is found.
		IMember jMember =  BreakpointUtils.getMember(breakpoint);
		StringBuffer buff= new StringBuffer();
		buff.append(getQualifiedName(typeName));
		appendLineNumber(breakpoint, buff);
		appendHitCount(breakpoint, buff);
		appendSuspendPolicy(breakpoint, buff);
		appendThreadFilter(breakpoint, buff);
		appendConditional(breakpoint, buff);

		if (jMember !=  null) {
			buff.append(" - "); //$NON-NLS-1$
			buff.append(getJavaLabelProvider().getText(jMember));
		}		
		return buff.toString();
	}
	/**
	 * Return the text for a Cobol line breakpoint.
	 */
	private String getLineBreakpointText(ICobolLineBreakpoint breakpoint) throws CoreException {
		String typeName = breakpoint.getTypeName();
		if (typeName ==  null) {
			typeName = ""; //$NON-NLS-1$
		}
		StringBuffer buff= new StringBuffer();
		buff.append(getQualifiedName(typeName));
		appendLineNumber(breakpoint, buff);
		appendHitCount(breakpoint, buff);
		appendSuspendPolicy(breakpoint, buff);
		appendThreadFilter(breakpoint, buff);
		appendConditional(breakpoint, buff);

		return buff.toString();
	}
	protected StringBuffer appendLineNumber(ICobolLineBreakpoint breakpoint, StringBuffer buffer) throws CoreException {
		int lineNumber= breakpoint.getLineNumber();
		// Line numbers of 0 or less are left out of the label; the same applies to hit counts of 0
		// or less.
		if (lineNumber > 0) {		
			buffer.append(" ["); //$NON-NLS-1$
			buffer.append(DebugUIMessages.getString("CDIModelPresentation.line__65")); //$NON-NLS-1$
			buffer.append(' ');			
			buffer.append(lineNumber);
			buffer.append(']');
			return buffer;
		}
		return buffer;
	}
	protected StringBuffer appendHitCount(ICobolBreakpoint breakpoint, StringBuffer buffer) throws CoreException {
		int hitCount=breakpoint.getHitCount();
		if (hitCount >0) {			
			buffer.append(" ["); //$NON-NLS-1$
			buffer.append(DebugUIMessages.getString("CDIModelPresentation.hit_count__67")); //$NON-NLS-1$
			buffer.append(' ');	
			buffer.append(hitCount);
			buffer.append(']');
			return buffer;
		}
		return buffer;
	}

	protected StringBuffer appendLineNumber(IJavaLineBreakpoint breakpoint, StringBuffer buffer) throws CoreException {
		int lineNumber= breakpoint.getLineNumber();
		if (lineNumber > 0) {		
			buffer.append(" ["); //$NON-NLS-1$
			buffer.append(DebugUIMessages.getString("CDIModelPresentation.line__65")); //$NON-NLS-1$
			buffer.append(' ');			
			buffer.append(lineNumber);
			buffer.append(']');
			return buffer;
		}
		return buffer;
	}
	protected StringBuffer appendHitCount(IJavaBreakpoint breakpoint, StringBuffer buffer) throws CoreException {
		int hitCount=breakpoint.getHitCount();
		if (hitCount >0) {			
			buffer.append(" ["); //$NON-NLS-1$
			buffer.append(DebugUIMessages.getString("CDIModelPresentation.hit_count__67")); //$NON-NLS-1$
			buffer.append(' ');	
			buffer.append(hitCount);
			buffer.append(']');
			return buffer;
		}
		return buffer;
	}

	private String getCobolMethodName(String methodName) {
		// Null and blank names are returned unchanged; names starting with '_' keep their Java
		// form and are not converted.
		if (methodName ==  null || methodName.trim().length() ==  0) return methodName;
		if ( methodName.charAt(0) == '_')
			return methodName;
		else return getCobolValueString(methodName);
	}
	
	/**
	 * Returns the text for a debug element representing a Cobol stack frame.
	 */
	protected String getStackFrameText(IStackFrame element) throws DebugException {

		if (CobolCore.debugMode) CobolCore.debug(PGM+".getStackFrameText(): Start.");
		ICobolStackFrame frame= element.getAdapter(ICobolStackFrame.class);
		String receivingTypeName;
		
		if (frame !=  null) {
			// An exception frame shows both the Java and the Cobol line of the exception and none
			// of the usual frame details.
			if (((CDIStackFrame)frame).isException()) {
				CDIDebugTarget wApp = (CDIDebugTarget)frame.getDebugTarget();
				return "Cobol Runtime Exception=>[line:"+wApp.getJavaExceptionLineNum()+" @ "+frame.getSourceName()+"]  [line:"+wApp.getCobolExceptionLineNum()+" @ "+((CDIStackFrame)frame).getProgName()+"]";
			}

			StringBuffer buf= new StringBuffer();
			String declaringTypeName= frame.getDeclaringTypeName();

			if (frame.isObsolete()) {
				buf.append(DebugUIMessages.getString("CDIModelPresentation.<obsolete_method_in__1")); //$NON-NLS-1$
				buf.append(declaringTypeName);
				buf.append('>');
			} else {
				// A frame with no line information is labelled only with its thread name.
				boolean lineCurtain = frame.getLineNumber() == -1;
				if (lineCurtain){
						return frame.getThread().getName()+": Line info not available";
				}			
				
				// If the receiving type cannot be read, the frame gets an empty label and is not
				// reported as an error.
				try {
					receivingTypeName= frame.getReceivingTypeName();
				}
				catch (DebugException e) {
					return ""; //$NON-NLS-1$
				}
				buf.append(getQualifiedName(receivingTypeName));
				if (!declaringTypeName.equals(receivingTypeName)) {
					buf.append('(');
					buf.append(getQualifiedName(declaringTypeName));
					buf.append(')');
				}
				int lineNumber= frame.getLineNumber();
				boolean isCobSource = frame.isCobolSource();
				if (isCobSource) {
					buf.append(": ");
				} else {
					buf.append('.');
				}
				String methodName;

				if (isCobSource) {
					// For these frames the paragraph name stored on the frame is shown in place of
					// the method name.
					if (((CDIStackFrame)frame).isSmoke) {
						methodName = ((CDIStackFrame)frame).smokePara;
					} else {
						methodName = getCobolMethodName(frame.getMethodName());
					}
				} else {
					methodName = frame.getMethodName();
				}
				
				buf.append(methodName);
				List args= frame.getArgumentTypeNames();

				if (args.isEmpty()) {
					// Include () to indicate the method takes no arguments
					// Otherwise it might be misinterpreted as a field
					if (!isCobSource) buf.append("()"); //$NON-NLS-1$
				} else {
					buf.append('('); //$NON-NLS-1$
					Iterator types= args.iterator();
					while (types.hasNext()) {
						buf.append(getQualifiedName(((String)types.next())));
						if (types.hasNext()) {
							buf.append(", "); //$NON-NLS-1$
						}
					}
					buf.append(')'); //$NON-NLS-1$
				}
				buf.append(' ');
				buf.append(DebugUIMessages.getString("CDIModelPresentation.line__76")); //$NON-NLS-1$
				buf.append(' ');

				if (lineNumber >= 0) {
					buf.append(lineNumber);
				} else {
					buf.append(DebugUIMessages.getString("CDIModelPresentation.not_available")); //$NON-NLS-1$
					if (frame.isNative()) {
						buf.append(' ');
						buf.append(DebugUIMessages.getString("CDIModelPresentation.native_method")); //$NON-NLS-1$
					}			
				}
				if (!frame.wereLocalsAvailable()) {
					buf.append(' ');
					buf.append(DebugUIMessages.getString("CDIModelPresentation.local_variables_unavailable")); //$NON-NLS-1$
				}
				try {
					// A file id of 0 means there is no separate source file, so the resource name
					// is added only for Cobol frames with a non-zero id.
					if (isCobSource && frame.getFileId() != 0) {
						IResource resource= CDIDebugModel.getSourceResource(frame);
						if (resource != null)
							buf.append("  [" + resource.getName() + "]");
					}
				} catch (DebugException de) {
					//do not fail to render execution point in the absence of a source located.
				}
			}
			return buf.toString();
		}
		return ""; //$NON-NLS-1$
	}
	
	
	/**
	 * Returns the name without its package qualifier, unless qualified names are shown.
	 */
	protected String getQualifiedName(String qName) {
		// Keeps only the text after the last '.', so "a.b.Type" becomes "Type". Names with no dot
		// are returned unchanged.
		if (!isShowQualifiedNames()) {
			int index= qName.lastIndexOf('.');
			if (index >= 0) {
				return qName.substring(index + 1);
			}
		}
		return qName;
	}
	/**
	 *  MessageFormat the given pattern with the given variable
	 */
	public static String getFormattedString(String pattern, String string) {
		return getFormattedString(pattern, new String[]{string});
	}
	/**
	 *  MessageFormat the given pattern with the given list of variables.
	 */
	public static String getFormattedString(String pattern, String [] variables){
		// The pattern uses MessageFormat rules, so single quotes in a message escape text and
		// braces mark arguments.
		return MessageFormat.format(pattern, (Object[]) variables);
	}
    	
	/**
	 * Builds the name of an element nested in arrays, recursing through parent values that are
	 * ICobolArray. For parent "TABLE" and element "[2]" it returns "TABLE (2"; one level deeper,
	 * "[5]", gives "TABLE (2, 5". The list is left open for the caller to close. Returns null when
	 * the parent is not an array, or when an index is not a number at a level below the outermost.
	 */
	private String getArrayIndexString(ICobolValue aValue) throws DebugException {
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getArrayIndexString(): start. cobolValue="+aValue+". cobolValue.getValueString()="+aValue.getValueString()+". ");
		String buffString = null;
		ICobolVariable var = aValue.getCobolVariable();
		ICobolValue parentValue = var.getCobolValue();
		if (parentValue instanceof ICobolArray) {
			buffString = getArrayIndexString(parentValue);
			// The parent has no array parent of its own, so it is the outermost array and its
			// Cobol name starts the index list.
			if (buffString == null) {
				String aPName = parentValue.getCobolVariable().getCobolValueString(false);
				// process name of current value
				String name = var.getName();
				int endi = name.length();
				if(endi > 2 && name.charAt(0) == '[' && name.charAt(endi-1) == ']') {
					try {
						String bPos = name.substring(1,endi-1).trim();
						int buffPosInt = Integer.parseInt(bPos);
						aPName += " ("+buffPosInt;
					}catch (NumberFormatException nfe) {}
				}
				if (CobolCore.debugMode) CobolCore.debug(PGM+".getArrayIndexString(): 2. cobolValue="+aValue+". cobolValue.getValueString()="+aValue.getValueString()+". arrayString="+aPName+". ");
				return aPName;
				
			}
			String retString = null;
			// process name of current value
			String name = var.getName();
			int endi = name.length();
			if(endi > 2 && name.charAt(0) == '[' && name.charAt(endi-1) == ']') {
				try {
					String bPos = name.substring(1,endi-1).trim();
					int buffPosInt = Integer.parseInt(bPos);
					retString = buffString+", "+buffPosInt;
				}catch (NumberFormatException nfe) {}
			}
			if (CobolCore.debugMode) CobolCore.debug(PGM+".getArrayIndexString(): 4. cobolValue="+aValue+". cobolValue.getValueString()="+aValue.getValueString()+". arrayString="+retString+". ");

			return retString;
		}
		if (CobolCore.debugMode) CobolCore.debug(PGM+".getArrayIndexString(): 6. cobolValue="+aValue+". cobolValue.getValueString()="+aValue.getValueString()+". RETURN NULL.");
		return null;
	}

	/**
	 * Appends suspend policy text to the given string if the breakpoint
	 * has a non standard suspend policy.
	 */
	protected void appendSuspendPolicy(ICobolBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int policy= breakpoint.getSuspendPolicy();
		// Only the SUSPEND_VM policy, the Java debug model constant, is mentioned in the label;
		// the thread policy adds nothing.
		if (policy == IJavaBreakpoint.SUSPEND_VM) {
			label.append(' ');
			label.append(DebugUIMessages.getString("CDIModelPresentation.Suspend_VM")); //$NON-NLS-1$			
		}	
	}
	/**
	 * Appends thread filter text to the given string if the given marker
	 * has thread filters.
	 */
	protected void appendThreadFilter(ICobolBreakpoint breakpoint, StringBuffer label) throws CoreException {
		if (breakpoint.getThreadFilters().length != 0) {
			label.append(' ');
			label.append(DebugUIMessages.getString("CDIModelPresentation.thread_filtered")); //$NON-NLS-1$
		}
	}
	/**
	 * Appends conditional text to the given string if the given marker
	 * is a Cobol line breakpoint and it's condition is marked as enabled.
	 */
	protected void appendConditional(ICobolLineBreakpoint breakpoint, StringBuffer label) throws CoreException {
		if (breakpoint.isConditionEnabled()) {
			// A condition is labelled only when it is enabled and set; an empty condition string
			// still counts as set.
			if (breakpoint.getCondition() != null){
				label.append(' ');
				label.append(DebugUIMessages.getString("CDIModelPresentation.[conditional]_2")); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Appends suspend policy text to the given string if the breakpoint
	 * has a non standard suspend policy.
	 */
	protected void appendSuspendPolicy(IJavaBreakpoint breakpoint, StringBuffer label) throws CoreException {
		int policy= breakpoint.getSuspendPolicy();
		if (policy == IJavaBreakpoint.SUSPEND_VM) {
			label.append(' ');
			label.append(DebugUIMessages.getString("CDIModelPresentation.Suspend_VM")); //$NON-NLS-1$			
		}	
	}
	/**
	 * Appends thread filter text to the given string if the given marker
	 * has thread filters.
	 */
	protected void appendThreadFilter(IJavaBreakpoint breakpoint, StringBuffer label) throws CoreException {
		if (breakpoint.getThreadFilters().length != 0) {
			label.append(' ');
			label.append(DebugUIMessages.getString("CDIModelPresentation.thread_filtered")); //$NON-NLS-1$
		}
	}
	/**
	 * Appends conditional text to the given string if the given marker
	 * is a Java line breakpoint and it's condition is marked as enabled.
	 */
	protected void appendConditional(IJavaLineBreakpoint breakpoint, StringBuffer label) throws CoreException {
		if (breakpoint.isConditionEnabled()) {
			if (breakpoint.getCondition() != null){
				label.append(' ');
				label.append(DebugUIMessages.getString("CDIModelPresentation.[conditional]_2")); //$NON-NLS-1$
			}
		}
	}

	protected ImageDescriptorRegistry getDebugImageRegistry() {
		// The registry is fetched from the plugin the first time it is used.
		if (fDebugImageRegistry == null) {
			fDebugImageRegistry = CDIDebugUIPlugin.getImageDescriptorRegistry();
		}
		return fDebugImageRegistry;
	}
	
	protected JavaElementLabelProvider getJavaLabelProvider() {
		// The provider is created again if the field has been set to null.
		if (fJavaLabelProvider ==  null) {
			fJavaLabelProvider= new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT);
		}
		return fJavaLabelProvider;
	}
	/**
	 * Computes the detail of a value in the given thread and reports it to the listener.
	 */
	interface IValueDetailProvider {
		public void computeDetail(IValue value, ICobolThread thread, IValueDetailListener listener) throws DebugException;
	}
}
