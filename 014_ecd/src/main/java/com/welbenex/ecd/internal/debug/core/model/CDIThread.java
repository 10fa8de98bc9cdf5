/*
 * Presents one JDI Java thread of a debugged program as a COBOL-level debug thread, forwarding
 * plain thread queries to the wrapped IJavaThread. computeStackFrames turns the Java frames into
 * CDIStackFrame objects, using each frame's SMAP source path and reverse-mapped line data to pick
 * the frames to keep, and caches the list until fRefreshChildren is set. Each COBOL step fires a
 * resume event and then, on a new background thread, issues Java-level steps, waiting on the debug
 * target after each, until a new mapped COBOL line is reached, and ends with the step end events.
 * The flags isStepping, isException and fRefreshChildren are shared between the calling thread and
 * these background threads.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolBreakpointUtils;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.sun.jdi.StackFrame;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IEvaluationRunnable;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.debug.core.model.JDIStackFrame;
import org.eclipse.jdt.internal.debug.core.model.JDIThread;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This represents a thread in the execution of a program being debugged.
 * 
 */
public class CDIThread extends PlatformObject implements ICobolThread, ICobolRuntime {

	/**
	 * Prefix for the trace lines written through CobolCore.debug, which are only built when
	 * CobolCore.debugMode is on.
	 */
	private static final String PGM = "CDIThread"; //$NON-NLS-1$

	// True when debugging the debugger.
	private static final boolean debugMode = false;
	/**
	 * When true, resetDataWatchpoint clears it and tells the runtime's watchpoint set to reset its
	 * break, and the loops in inner_stepReturn and inner_stepToFrame stop stepping at once. It is
	 * public and set outside this class.
	 */
	public boolean clearMonitorBreak = false;
	/**
	 * Emptied together with clearMonitorBreak in resetDataWatchpoint; it is not read anywhere else
	 * in this class.
	 */
	public String currentWatchpointVar = ""; //$NON-NLS-1$
	/**
	 * Owning debug target; it supplies the step wait, the debug lock, the previous file id, the
	 * snapshot flag, the canIDEQueryJavaThread flag and the loaded watchpoint set.
	 */
	private CDIDebugTarget fDebugTarget;
	/**
	 * Wrapped Java thread: most IJavaThread methods delegate to it, and equals compares threads by
	 * it.
	 */
	private IJavaThread javaThread;
	/**
	 * Frames built by the last compute, cached between requests. It starts as the immutable empty
	 * list, and findStackFrame searches it so that a rebuild reuses the same CDIStackFrame object
	 * for an unchanged Java frame.
	 */
	private List<CDIStackFrame> fStackFrames = Collections.emptyList();

	/**
	 * Starts true so the first computeStackFrames builds the list; the stepping code sets it after
	 * moving the thread so the next request rebuilds.
	 */
	private boolean fRefreshChildren = true;
	/*
	 * Statement kinds found at index 7 of the reverse mapped line data.
	 */
	int cobolInitialize = 1;
	int cobolExec = 2;
	int cobolPerform = 3;
	int cobolEndPerform = 4;
	/**
	 * Only inner_stepOver acts on an inline PERFORM, running to the line returned by
	 * getCobolEndInLinePerform.
	 */
	int cobolInlinePerform = 5;
	int cobolExecLink = 6;
	/**
	 * An EXEC RETURN line sends step into, step over and step return alike to doExecReturn.
	 */
	int cobolExecReturn = 7;
	int cobolRead = 8;
	/**
	 * The end and validity parts of a READ are never a stopping point for inner_stepInto; it keeps
	 * stepping past them.
	 */
	int cobolReadEnd = 9;
	int cobolReadValid = 10;
	int cobolWrite = 11;
	/**
	 * A NEXT SENTENCE line makes step into and step over call gotoNextSentence.
	 */
	int cobolNextSentence = 12;

	/**
	 * Set only by setException and handed out by getExceptionFrame.
	 */
	private CDIStackFrame exceptionFrame = null;
	/**
	 * COBOL-level breakpoints recorded as having suspended the thread; getBreakpoints lists them
	 * ahead of the Java ones. User-started steps and terminated() clear the list.
	 */
	private List<IBreakpoint> fCurrentBreakpoints = new ArrayList<IBreakpoint>(2);
	/**
	 * Set by fireStepInto, fireStepOver and fireStepReturn, cleared by fireStepEnd or by
	 * isStepping() once the Java thread is running freely or has terminated.
	 */
	private boolean isStepping = false;
	/**
	 * Once true, whether set by setException or by an exception-pause breakpoint met while
	 * stepping, canStep refuses every step and getTopStackFrame rebuilds the frames on each call.
	 * No code in this class sets it back to false.
	 */
	private boolean isException = false;
	/**
	 * Names of programs whose trace entries could not be mapped; computeStackFrames stops building
	 * the trace view when it reaches one, so the warning for a program is shown only once.
	 */
	ArrayList<String> abendLoadErrList = new ArrayList<String>();

	/**
	 * Writes a trace line to standard output with the class name in front.
	 */
	private static final void debug(String s) {
		System.out.println("CDIThread: " + s); //$NON-NLS-1$
	}

	/**
	 * The debug line dereferences javaThread.getDebugTarget() and target's targets, and only runs
	 * when CobolCore.debugMode is on.
	 */
	public CDIThread(CDIDebugTarget target, IJavaThread javaThread) {
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".CDIThread() constructor. target=" + target + ". javaThread=" + javaThread + ". javaThread.getDebugTarget()=" + javaThread.getDebugTarget() + ". javaThread.getDebugTarget().getDebugTarget()=" + javaThread.getDebugTarget().getDebugTarget() + ". target.getDebugTarget()=" + target.getDebugTarget() + ". target.getJavaDebugTarget()=" + target.getJavaDebugTarget() + ". "); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
		setDebugTarget(target);
		setJavaThread(javaThread);
	}

	@Override
	public IJavaThread getJavaThread() {
		return javaThread;
	}

	public void setJavaThread(IJavaThread javaThread) {
		this.javaThread = javaThread;
	}

	@Override
	public boolean isSystemThread() throws DebugException {
		return javaThread.isSystemThread();
	}

	@Override
	public boolean isOutOfSynch() throws DebugException {
		return javaThread.isOutOfSynch();
	}

	@Override
	public boolean mayBeOutOfSynch() throws DebugException {
		return javaThread.mayBeOutOfSynch();
	}

	@Override
	public boolean isPerformingEvaluation() {
		return javaThread.isPerformingEvaluation();
	}

	@Override
	public String getThreadGroupName() throws DebugException {
		return javaThread.getThreadGroupName();
	}

	@Override
	public IJavaVariable findVariable(String varName) throws DebugException {
		return javaThread.findVariable(varName);
	}

	/**
	 * Only the recorded COBOL breakpoints are dropped; the cached frames are left as they are.
	 */
	public void terminated() {
		clearCurrentBreakpoints();
	}

	@Override
	public void runEvaluation(IEvaluationRunnable evaluation, IProgressMonitor monitor, int evaluationDetail, boolean hitBreakpoints) throws DebugException {
		javaThread.runEvaluation(evaluation, monitor, evaluationDetail, hitBreakpoints);
	}

	@Override
	public void queueRunnable(Runnable r) {
		javaThread.queueRunnable(r);
	}

	@Override
	public void terminateEvaluation() throws DebugException {
		javaThread.terminateEvaluation();
	}

	@Override
	public boolean canTerminateEvaluation() {
		return javaThread.canTerminateEvaluation();
	}

	/**
	 * Marks the stack frames to be recomputed on the next request.
	 */
	public void refreshStackFrames() {
		fRefreshChildren = true;
	}

	/**
	 * Uses the cached list unless fRefreshChildren is set; it holds the same monitor as the other
	 * synchronized members.
	 */
	public synchronized List<CDIStackFrame> computeStackFrames() throws DebugException {
		return computeStackFrames(false);
	}

	/**
	 * From here on canStep returns false and getTopStackFrame forces a rebuild on every call.
	 */
	public void setException(CDIStackFrame f) {
		exceptionFrame = f;
		isException = true;
	}

	public CDIStackFrame getExceptionFrame() {
		return exceptionFrame;
	}

	public boolean isException() {
		return isException;
	}

	/**
	 * Returns the empty list, without touching the cache, when the Java thread is not suspended,
	 * clears the cache when it has terminated, and otherwise returns the cached list unless
	 * fRefreshChildren or forceRefresh asks for a rebuild. The rebuild walks the Java frames top
	 * first, drops runtime and reflective frames, and keeps a COBOL frame only when its line maps,
	 * when it follows an _abendStacker frame, or while variable data is still being looked for
	 * after an exception.
	 */
	public synchronized List<CDIStackFrame> computeStackFrames(boolean forceRefresh) throws DebugException {
		// While true, COBOL frames are kept even when their Java line has no reverse mapping; it
		// turns false at the first kept frame that has variables, after which frames must map
		// again.
		boolean isVarDataInBlackBox = false;
		if (isException)
			isVarDataInBlackBox = true;

		if (CobolCore.debugMode) CobolCore.debug(PGM + ".computeStackFrames(b): start. "); //$NON-NLS-1$
		if (javaThread.isSuspended()) {
			if (isTerminated()) {
				fStackFrames = Collections.emptyList();
			} else if (fRefreshChildren || forceRefresh) {
				// cleared before the frames are read, so a refresh asked meanwhile (a step's end) is kept
				fRefreshChildren = false;
				// getStackFrames returns the frames with the top of the stack first, so index 0 of
				// the built list is the top COBOL or Java frame shown.
				IStackFrame[] frames = javaThread.getStackFrames();
				if (frames == null || frames.length == 0) {
					// No frames yet: the flag is set again so the next request tries another
					// rebuild instead of keeping an empty cache.
					fRefreshChildren = true;
					fStackFrames = Collections.emptyList();
					return fStackFrames;
				}
				int length = frames.length;
				ArrayList<CDIStackFrame> stackFrames = new ArrayList<CDIStackFrame>();
				// Becomes true once a COBOL frame is kept or reused; after that, reflective
				// Method.invoke and invokeObject frames are dropped from the list.
				boolean javaFrameSen = false;
				// Set when an _abendStacker frame is passed over, so the next COBOL frame is kept
				// even when its line does not map; any kept COBOL frame clears it again.
				boolean abendGone = false;
				for (int i = 0; i < length; i++) {
					IJavaStackFrame javaFrame = (IJavaStackFrame) frames[i];
					// A frame already built in the last compute is reused when its Java frame is
					// equal to this one, keeping the same object for the views.
					CDIStackFrame frame = findStackFrame(javaFrame, fStackFrames);
					if (frame == null) {
						// A null path means the frame has no SMAP data and is shown as a plain
						// Java frame.
						String path = CDIDebugModel.getSMAPSourcePath(javaFrame);
						if (path == null) {

							// Skip frames of the runtime's own classes, and reflective invoke frames once a COBOL frame was seen.
							String fTypeName;
							try {
								fTypeName = javaFrame.getReceivingTypeName();
							} catch (DebugException e) {
								// A frame whose receiving type cannot be read is left out of the
								// list.
								continue;
							}

							if (fTypeName != null && fTypeName.startsWith("com.welbenex")) //$NON-NLS-1$
								continue;

							if (javaFrameSen == true && fTypeName.equals("java.lang.reflect.Method")) { //$NON-NLS-1$
								String mthname = javaFrame.getMethodName();
								// For example, after a COBOL frame a Method.invoke frame is
								// dropped, while a frame of another Method method, or any Method
								// frame seen before the first COBOL frame, is kept.
								if (!"invoke".equals(mthname) && !"invokeObject".equals(mthname)) //$NON-NLS-1$ //$NON-NLS-2$
									frame = new CDIStackFrame(this, javaFrame, false);
							} else
								frame = new CDIStackFrame(this, javaFrame, false);
						} else {
							// Keep a COBOL frame when its line maps, when it follows _abendStacker, or while looking for exception data.
							if (abendGone || CDIDebugModel.getReverseMappedLine(javaFrame, path) != null || isVarDataInBlackBox) {
								javaFrameSen = true;
								frame = new CDIStackFrame(this, javaFrame, path);
								abendGone = false;
							}
						}
					} else if (frame.isCobolSource()) {
						javaFrameSen = true;
						// a COBOL frame kept from the last compute also ends the one after _abendStacker
						abendGone = false;
					}

					if (frame != null) {
						// Filter out the _abendStacker frame; the next COBOL frame is kept even if unmapped.
						if (frame.getMethodName().equalsIgnoreCase("_abendStacker")) { //$NON-NLS-1$
							// The _abendStacker frame itself is never added; the match ignores
							// case.
							abendGone = true;
						} else {
							stackFrames.add(frame);
						}
					}

					// The exception search ends at the first kept frame that has variables, so
					// COBOL frames further down are kept only when their lines map.
					if (isVarDataInBlackBox == true && frame != null && frame.hasVariables()) {
						isVarDataInBlackBox = false;
					}
				}

				// With the target's smokeAndMirrors flag set, the list shown is built from the
				// launch's trace attribute instead of the live frames.
				if (getCDIDebugTarget().smokeAndMirrors == true) {
					String traceList = getCDIDebugTarget().getLaunch().getAttribute(CDIDebugPlugin.PREF_SNAP_TRACE);
					// Without a trace attribute the live frames are used as built above.
					if (traceList == null) {
						fStackFrames = stackFrames;
						return fStackFrames;
					}

					// Frames of the trace view; one live frame may contribute several entries
					// here.
					ArrayList<CDIStackFrame> topSnapView = new ArrayList<CDIStackFrame>();
					// Program names already handled, so that only a program's first live frame
					// takes its trace entries.
					ArrayList<String> traced = new ArrayList<String>();
					try {
						for (CDIStackFrame frame : stackFrames) {
							String text = frame.getSMAPSourcePath();
							// A frame with no SMAP path cannot be matched to trace data: an error
							// dialog is shown, the target is terminated and the view keeps only
							// what was built so far.
							if (text == null) {
								MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser-StackFrame Load Error",
										"Abend Analyser is unable to locate source and/or smap for program " + frame.getProgName());
								fDebugTarget.terminate();
								break;
							}
							// Keeps the directory part with its trailing separator; for example
							// "/w/out/PGMA.cbl" becomes "/w/out/", to which the trace entry's
							// program name is appended.
							int index = text.lastIndexOf(File.separatorChar);
							if (index != -1)
								text = text.substring(0, index + 1);

							// Get data for frame from trace list here
							String pgmName = frame.getReceivingTypeName();
							// A program's trace entries are shown once, for its first live frame (the replay may
							// stop in a nested paragraph, with the PERFORM's frame live below it).
							if (traced.contains(pgmName))
								continue;
							traced.add(pgmName);

							// After a load error for a program, stop building the view.
							if (abendLoadErrList.contains(pgmName)) {
								// A break rather than continue: frames below a program with a load
								// error are left out of the view as well.
								break;
							}

							// For one main frame we may have multiple elements in the topSnap array.
							String[] traceItem = traceList.split(", ");

							// We may need to load multiple underlying stackframe objects with the same data if we're smoked.
							int smokeFrameIndex = 0;
							boolean smokedErr = false;
							for (String e : traceItem) {
								// For the program "PGMA", entries such as "PGMA:x:12" or
								// "PGMA_Prc_P1:x:12" match, while "PGMAB:x:12" does not because
								// the colon or underscore must follow the name directly.
								if (e.startsWith(pgmName + ":") || e.startsWith(pgmName + "_")) {
									String[] segment = e.split(":");

									if (CDIDebugModel.getSmokedReverseMappedLine(text + segment[0] + ".java.smap", Integer.parseInt(segment[2])) == null) {
										// The warning is queued to the display thread with
										// asyncExec, so this method does not wait for the dialog
										// to be closed.
										Display.getDefault().asyncExec(new Runnable() {
											public void run() {
												MessageDialog.openWarning(Display.getDefault().getActiveShell(), "HC Abend Analyser-StackFrame Load Error",
														"Unable to map stackframe error lines for COBOL program:" + pgmName);
											}
										});
										smokedErr = true;
										abendLoadErrList.add(pgmName);
										break;
									}

									// Each matching entry becomes a frame over a copy of the live
									// JDI frame, with the source path, the entry's second part and
									// its parsed line number.
									CDIStackFrame smokedFrame = new CDIStackFrame(this,
											createCopy((JDIStackFrame) frame.getJavaStackFrame(), smokeFrameIndex++), text + segment[0] + ".java", segment[1],
											Integer.parseInt(segment[2])); //$NON-NLS-1$

									topSnapView.add(smokedFrame);
								}
							}
							// A mapping failure ends the whole view build, not only this frame's
							// entries.
							if (smokedErr)
								break;
						}
					} catch (Exception e) {
						// Any failure in the loop, such as a non-numeric line, an entry with fewer
						// than three parts or a reflection error in createCopy, shows the message
						// and falls back to the live frames.
						MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser-StackFrame Load Error", e.getMessage());
						fStackFrames = stackFrames;
						return fStackFrames;
					}
					fStackFrames = topSnapView;
				} else
					fStackFrames = stackFrames;
			}
			// Also reached when no refresh was needed, so callers get the cached list unchanged.
			return fStackFrames;
		}
		// Not suspended: an empty list is returned but the cache is kept for later.
		return Collections.emptyList();
	}

	/**
	 * Calls the private getUnderlyingStackFrame of JDIStackFrame through reflection to reach the
	 * raw JDI StackFrame; it throws if that method is absent from the platform's JDIStackFrame.
	 */
	public StackFrame getUnderlyingStackFrame(JDIStackFrame frame) throws Exception {
		Method method;
		method = JDIStackFrame.class.getDeclaredMethod("getUnderlyingStackFrame"); //$NON-NLS-1$
		method.setAccessible(true); // Make private method accessible
		return (StackFrame) method.invoke(frame); // Pass the original frame instance
	}

	/**
	 * Builds a new JDIStackFrame over the same JDI frame and thread through the package-private
	 * constructor that takes a thread, a StackFrame and a depth, so several trace frames can stand
	 * on one live frame.
	 */
	public JDIStackFrame createCopy(JDIStackFrame original, int newDepth) throws Exception {
		// Get the package-private constructor
		Constructor<JDIStackFrame> constructor = JDIStackFrame.class.getDeclaredConstructor(JDIThread.class, StackFrame.class, int.class);
		constructor.setAccessible(true); // Make it accessible

		// Extract the necessary fields from the original object
		StackFrame stackFrame = getUnderlyingStackFrame(original);
		JDIThread thread = (JDIThread) original.getThread();
		// The private fDepth field is read only when the launch is in snapshot mode.
		Field fDepthf = JDIStackFrame.class.getDeclaredField("fDepth");
		fDepthf.setAccessible(true);
		int depth = newDepth;

		// In snapshot mode the copy keeps the original depth.
		if (getCDIDebugTarget().getLaunch().getAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT) != null) {
			// Snapshot mode: the copy keeps the original's depth and the newDepth argument is
			// ignored.
			depth = (int) fDepthf.get(original);
		}

		// Create a copy using the constructor
		return constructor.newInstance(thread, stackFrame, depth);
	}

	/**
	 * Linear search for the frame wrapping an equal Java frame; a null list or no match gives
	 * null.
	 */
	private CDIStackFrame findStackFrame(IJavaStackFrame frame, List<CDIStackFrame> list) {
		if (list == null) {
			return null;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			CDIStackFrame stackFrame = list.get(i);
			if (stackFrame.getJavaStackFrame().equals(frame)) {
				return stackFrame;
			}
		}
		return null;
	}

	@Override
	public IStackFrame[] getStackFrames() throws DebugException {
		// Copies the list into an array, so callers changing the array do not change the cache.
		List frames = computeStackFrames();
		return (IStackFrame[]) frames.toArray(new IStackFrame[frames.size()]);
	}

	@Override
	public boolean hasStackFrames() throws DebugException {
		try {
			return computeStackFrames().size() > 0;
		} catch (DebugException e) {
			// A thread that is not suspended simply has no frames; any other debug error is passed
			// on.
			if (e.getStatus().getCode() == IJavaThread.ERR_THREAD_NOT_SUSPENDED) {
				return false;
			}
			throw e;
		}
	}

	@Override
	public int getPriority() throws DebugException {
		return javaThread.getPriority();
	}

	@Override
	public IStackFrame getTopStackFrame() throws DebugException {
		List stackFrames;
		if (isException == true) {
			// In the exception state the list is rebuilt on every call so the top frame follows
			// the variable search.
			stackFrames = computeStackFrames(true);
		} else
			stackFrames = computeStackFrames();

		if (stackFrames.isEmpty()) {
			return null;
		}
		return (IStackFrame) stackFrames.get(0);
	}

	/**
	 * Builds a fresh frame for the Java top frame without using or changing the cache and without
	 * any filtering. The stepping loops use it after each Java step, when the cached list may be
	 * stale; it gives null when the thread is not suspended, has terminated, or has no Java top
	 * frame.
	 */
	private IStackFrame calculateTopStackFrame() throws DebugException {
		if (javaThread.isSuspended()) {
			if (isTerminated()) {
				return null;
			}
			IStackFrame frame = javaThread.getTopStackFrame();
			if (frame == null) {
				return null;
			}
			if (frame instanceof IJavaStackFrame) {
				IJavaStackFrame jframe = (IJavaStackFrame) frame;
				String path = CDIDebugModel.getSMAPSourcePath(jframe);
				// COBOL or not?
				if (path == null) {
					return new CDIStackFrame(this, jframe, false);
				}
				return new CDIStackFrame(this, jframe, path);
			}
		}
		return null;
	}

	@Override
	public String getName() {
		try {
			// Falls back to the thread group name, then to the model identifier, when the thread
			// name cannot be read.
			return javaThread.getName();
		} catch (DebugException e) {
			try {
				return javaThread.getThreadGroupName();
			} catch (DebugException e1) {
				return javaThread.getModelIdentifier();
			}
		}
	}

	protected void addCurrentBreakpoint(IBreakpoint breakpoint) {
		fCurrentBreakpoints.add(breakpoint);
	}

	protected void removeCurrentBreakpoint(IBreakpoint breakpoint) {
		fCurrentBreakpoints.remove(breakpoint);
	}

	@Override
	public IBreakpoint[] getBreakpoints() {
		// Merges both kinds: for one COBOL breakpoint and two Java ones the result has three
		// entries with the COBOL one first. With no Java array only the COBOL ones are returned,
		// and with no COBOL ones the Java array itself is returned.
		IBreakpoint[] javaBreakpoints = javaThread.getBreakpoints();
		if (javaBreakpoints == null) {
			return fCurrentBreakpoints.toArray(new IBreakpoint[fCurrentBreakpoints.size()]);
		}
		int javaBPSize = javaBreakpoints.length;
		int cdiBPSize = fCurrentBreakpoints.size();
		if (cdiBPSize == 0) {
			return javaBreakpoints;
		}
		IBreakpoint[] breakpoints = new IBreakpoint[cdiBPSize + javaBPSize];
		fCurrentBreakpoints.toArray(breakpoints);
		System.arraycopy(javaBreakpoints, 0, breakpoints, cdiBPSize, javaBPSize);
		return breakpoints;
	}

	public void clearCurrentBreakpoints() {
		fCurrentBreakpoints.clear();
	}

	@Override
	public String getModelIdentifier() {
		return CDIDebugModel.getPluginIdentifier();
	}

	@Override
	public IDebugTarget getDebugTarget() {
		return fDebugTarget;
	}

	public CDIDebugTarget getCDIDebugTarget() {
		return fDebugTarget;
	}

	private void setDebugTarget(CDIDebugTarget debugTarget) {
		fDebugTarget = debugTarget;
	}

	@Override
	public ILaunch getLaunch() {
		return javaThread.getLaunch();
	}

	@Override
	public boolean canResume() {
		// Resuming is refused in snapshot mode and while a COBOL step is running on its background
		// thread.
		if (fDebugTarget.isSnapShotMode)
			return false;

		if (isStepping()) {
			return false;
		}
		return javaThread.canResume();
	}

	@Override
	public boolean canSuspend() {
		return javaThread.canSuspend();
	}

	@Override
	public boolean isSuspended() {
		// While a COBOL step is running the thread reports itself as not suspended, so the Java
		// suspends between internal steps are not shown as stops.
		if (isStepping()) {
			return false;
		}
		return javaThread.isSuspended();
	}

	@Override
	public void resume() throws DebugException {
		javaThread.resume();
	}

	/**
	 * Calls returnCobolExcepToIDE(false, "") on the object held by the top frame's top variable,
	 * then, if clearMonitorBreak is set, clears it and, when the launch allows data watchpoints,
	 * tells the watchpoint set to reset its break. Every step path calls it before stepping.
	 */
	public void resetDataWatchpoint() {
		if (fDebugTarget != null && javaThread != null) {
			// Reset the exception report the runtime keeps for the IDE.
			try {
				// getTopStackFrame may rebuild the cached frames when a refresh is pending.
				CDIStackFrame topFrame = (CDIStackFrame) getTopStackFrame();
				if (topFrame == null)
					return;
				CDIVariable stackVar = (CDIVariable) topFrame.getTopVariable();
				if (stackVar == null)
					return;

				IJavaObject javaObj = (IJavaObject) stackVar.getValue();
				// The two values match the descriptor (ZLjava/lang/String;)V, a boolean and a
				// String with a void result.
				IJavaValue debugVal = fDebugTarget.getJavaDebugTarget().newValue(false);
				IJavaValue restFlagVal = fDebugTarget.getJavaDebugTarget().newValue(""); //$NON-NLS-1$
				if (debugVal != null && restFlagVal != null && javaObj != null)
					javaObj.sendMessage("returnCobolExcepToIDE", //$NON-NLS-1$
							"(ZLjava/lang/String;)V", new IJavaValue[] { debugVal, restFlagVal }, javaThread, false); //$NON-NLS-1$
			} catch (DebugException e) {
				// The top variable may not be available; ignore.
			}

			if (clearMonitorBreak == true) {
				clearMonitorBreak = false;
				currentWatchpointVar = ""; //$NON-NLS-1$
				try {
					String watchValues = fDebugTarget.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
					// Watchpoints are only in use when the launch attribute is exactly "1".
					if (watchValues != null && watchValues.equals("1")) //$NON-NLS-1$
						fDebugTarget.watchpointSet.sendMessage("resetWatchpointBreak", "()V", null, javaThread, false); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void suspend() throws DebugException {
		javaThread.suspend();
	}

	/*
	 * Moves a suspended thread onto its first COBOL frame: steps out to it when its line maps, otherwise steps into the next mapped line.
	 */
	public void adjustAfterSuspend() throws DebugException {
		// Locked on this thread object, the same monitor computeStackFrames uses.
		synchronized (this) {
			// A terminated thread is left alone.
			if (javaThread.isTerminated()) {
				return;
			}

			if (javaThread.isSuspended()) {
				// Uses the filtered frame list; only the first COBOL frame in it is acted on,
				// after which the method returns.
				IStackFrame[] frames = getStackFrames();
				if (frames != null) {
					int length = frames.length;
					for (int i = 0; i < length; i++) {
						final CDIStackFrame frame = (CDIStackFrame) frames[i];
						if (frame.isCobolSource()) {
							if (CDIDebugModel.getReverseMappedLine(frame.getJavaStackFrame(), frame.getSMAPSourcePath()) != null) {
								// A mapped COBOL frame already on top needs no move; below the
								// top, the thread steps out to it.
								if (i != 0) {
									// The steps run on a new thread so the caller is not blocked;
									// canIDEQueryJavaThread is false for the whole sequence and
									// set true again at its end.
									Runnable r = new Runnable() {
										public void run() {
											fDebugTarget.canIDEQueryJavaThread = false;
											fDebugTarget.lockAndReleaseThread("AdjustAfterSuspend"); //$NON-NLS-1$
											try {
												if (canStepReturn()) {
													resetDataWatchpoint();
													// With false, no step end event is fired; it steps
													// out until the frame is on top.
													inner_stepToFrame(frame, false);
												}
											} catch (DebugException e) {
												// A failed step marks the frames for rebuild so the
												// views do not show a stale stack.
												fRefreshChildren = true;
												CDIDebugPlugin.log(e);
											}
											fDebugTarget.canIDEQueryJavaThread = true;
										}
									};
									Thread bridgeThread = new Thread(r);
									bridgeThread.start();
								}
							} else {
								// The COBOL frame's line does not map: step out to it if it is not
								// on top, then step into the next mapped line.
								final int frameIndex = i;
								Runnable r = new Runnable() {
									public void run() {
										fDebugTarget.canIDEQueryJavaThread = false;
										fDebugTarget.lockAndReleaseThread("AdjustAfterSuspend"); //$NON-NLS-1$
										if (frameIndex != 0) {
											try {
												if (canStepReturn()) {
													resetDataWatchpoint();
													inner_stepToFrame(frame, false);
												}
											} catch (DebugException e) {
												fRefreshChildren = true;
												CDIDebugPlugin.log(e);
											}
										}
										// If stepping into is not possible, queries are allowed
										// again and nothing more is done.
										if (!canStepInto()) {
											fDebugTarget.canIDEQueryJavaThread = true;
											return;
										}
										try {
											resetDataWatchpoint();
											// With false, inner_stepInto skips the statement-kind
											// handling and fires no step end event.
											inner_stepInto(false);
										} catch (DebugException e) {
											CDIDebugPlugin.log(e);
										}
										fDebugTarget.canIDEQueryJavaThread = true;
									}
								};
								Thread bridgeThread = new Thread(r);
								bridgeThread.start();
							}
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns whether this thread is in a state in which it can be stepped.
	 * 
	 * @return whether this thread is in a state in which it can be stepped
	 */
	protected boolean canStep() {
		if (fDebugTarget.isSnapShotMode)
			return false;

		if (isException == true)
			return false;

		try {
			// getTopStackFrame may rebuild the cache; a debug error during the check counts as not
			// steppable.
			return javaThread.isSuspended() && !isStepping() && getTopStackFrame() != null;
		} catch (DebugException e) {
		}
		return false;
	}

	@Override
	public boolean canStepInto() {
		// Snapshot mode refuses every step kind, before canStep repeats the same check.
		if (fDebugTarget.isSnapShotMode)
			return false;

		return canStep();
	}

	@Override
	public boolean canStepOver() {
		if (fDebugTarget.isSnapShotMode)
			return false;

		return canStep();
	}

	@Override
	public boolean canStepReturn() {
		if (fDebugTarget.isSnapShotMode)
			return false;

		return canStep();
	}

	@Override
	public boolean isStepping() {
		// Synchronized on the Java thread; a Java step in progress always counts. The COBOL flag
		// is cleared here once the Java thread has terminated or is neither stepping nor
		// suspended, as happens after the resume in gotoNextSentence or skipToLine.
		synchronized (javaThread) {
			if (javaThread.isStepping()) {
				return true;
			}
			if (isStepping && (javaThread.isTerminated() || (!javaThread.isStepping() && !javaThread.isSuspended()))) {
				isStepping = false;
			}
			return isStepping;
		}
	}

	@Override
	public synchronized void stepInto() throws DebugException {
		// The user's step into: clears breakpoints and fires the resume event before the
		// background work starts.
		stepInto(true);
	}

	// Runs the step to the program's first mapped COBOL line on a separate thread.
	synchronized void stepToMainUponSuspend(final boolean bIsUsrStepInto, final boolean isFirstAttempt) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					inner_stepToMainUponSuspend(bIsUsrStepInto, isFirstAttempt);
				} catch (DebugException e) {
					CDIDebugPlugin.log(e);
				}
			}
		};
		// The stepping sequence blocks on each Java step, so it runs on its own thread instead of
		// the caller's.
		Thread bridgeThread = new Thread(r);
		bridgeThread.start();
	}

	// Steps from the suspend point to the first mapped COBOL line and loads the launch's trace switch and data watchpoints.
	protected synchronized void inner_stepToMainUponSuspend(boolean bIsUsrStepInto, final boolean isFirstAttempt) throws DebugException {
		// Queries from the views are held off for the whole sequence; every return path below sets
		// the flag back to true.
		fDebugTarget.canIDEQueryJavaThread = false;
		// The Java thread is locked and the wait for any running step completes before the resume
		// event; the debug lock is released only after fireStepInto has set isStepping.
		fDebugTarget.lockJavaThread("StepToMain"); //$NON-NLS-1$
		waitUntilDoneStepping();
		fireStepInto();
		fDebugTarget.getDebugLockObj().unlock();
		// Marks the target as running the program under the debugger before the top frame is
		// examined.
		fDebugTarget.isDebugExecution = true;
		resetDataWatchpoint();

		CDIStackFrame topFrame = (CDIStackFrame) calculateTopStackFrame();

		// No COBOL frame on top: nothing to step to, so the step ends at once.
		if (topFrame == null || !topFrame.isCobolSource()) {
			fireStepEnd();
			fDebugTarget.canIDEQueryJavaThread = true;
			return;
		}

		// Step until the top frame is on a mapped COBOL line.
		int fRev[] = new int[10];
		while (topFrame != null) {

			boolean isTopFrameCobol = topFrame.isCobolSource();
			if (isTopFrameCobol == true) {
				String cSMAPPath = topFrame.getSMAPSourcePath();

				fRev = CDIDebugModel.getReverseMappedLine(topFrame.getJavaStackFrame(), cSMAPPath);
				if (fRev != null)
					break; // the top frame is on a mapped COBOL line
			}

			// Step out of the exception report method.
			if (topFrame.getJavaStackFrame().getMethodName().equals("returnCobolExcepToIDE")) { //$NON-NLS-1$
				// The exception report method is stepped out of, then the thread is suspended
				// again before the top frame is read.
				javaThread.stepReturn();
				waitUntilDoneStepping();
				javaThread.suspend();
				topFrame = (CDIStackFrame) calculateTopStackFrame();
				continue;
			}

			// Ensure we can still step into from current position and signal error if we can't.
			boolean retVal = javaThread.canStepInto();
			if (retVal == false) {

				// The thread may not be able to step yet, so recheck several times before failing.
				int z = 0;
				// Up to 50 checks 100 milliseconds apart, about five seconds in all, before the
				// step is reported as an error.
				while (z < 50) {
					z++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					retVal = javaThread.canStepInto();
					if (retVal == true)
						break;
				}
				// If we wait for 5 seconds and still cannot step into, this is an error.
				if (!javaThread.canStepInto()) {
					// The dialog is opened with a null parent shell.
					MessageDialog.openError(null, "Debug Error", "Error stepping to start of program."); //$NON-NLS-1$ //$NON-NLS-2$
					break;
				}
			}

			// Step out of Java frames, step into COBOL frames.
			IJavaStackFrame topJavaFrame = topFrame.getJavaStackFrame();
			// A Java frame is stepped out of when possible; a COBOL frame, or a Java frame that
			// cannot return, is stepped into.
			if (topJavaFrame != null && (isTopFrameCobol == false && topJavaFrame.canStepReturn() == true))
				javaThread.stepReturn();
			else
				javaThread.stepInto();

			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
		}

		if (topFrame != null && fRev != null) {

			if (fRev != null) {
				// Records the file id of the first mapped line so later steps can tell when the
				// file changes.
				fDebugTarget.setPrevFileID(fRev[0]);

				try {
					// Pass the launch's trace setting to the runtime.
					boolean traceFlag = fDebugTarget.getLaunch().getLaunchConfiguration().getAttribute("trace", true); //$NON-NLS-1$

					CDIVariable dataObj = (CDIVariable) topFrame.getTopVariable();
					IJavaThread _javaThread = topFrame.getCobolThread().getJavaThread();
					IJavaObject fObj = (IJavaObject) dataObj.getValue();
					IJavaValue varVal = fDebugTarget.newValue(traceFlag);
					fObj.sendMessage("setTraceSwitch", "(Z)V", new IJavaValue[] { varVal }, _javaThread, false); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Step into until the Java line reaches the start of the mapped statement.
			fRefreshChildren = true;
			if (isFirstAttempt && bIsUsrStepInto) {
				while (fRev != null) {
					int javaLine;
					int cobolLine = topFrame.getLineNumber();
					javaLine = topFrame.getJavaStackFrame().getLineNumber();
					if (fRev[3] > javaLine && cobolLine != -1) {
						inner_stepInto(false);
					} else
						break;
				}
			}

			String watchValues = fDebugTarget.getLaunch().getAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS);
			// Watchpoints are loaded only once per target, when the launch allows them and no
			// watchpoint set is stored yet.
			if (watchValues != null && watchValues.equals("1") && fDebugTarget.watchpointSet == null) { //$NON-NLS-1$

				// Find the runtime's watchpoint set and load the workspace watchpoints into it.
				try {
					CDIStackFrame topStackFrame = (CDIStackFrame) getTopStackFrame();
					if (topStackFrame == null) {
						fireStepEnd();
						fDebugTarget.canIDEQueryJavaThread = true;
						return;
					}

					IJavaObject dataArea = (IJavaObject) ((CDIVariable) topStackFrame.getTopVariable()).getValue();

					// _debug_getWatchpointSet returns the runtime's set object, stored on the
					// target for resetDataWatchpoint and later calls.
					IJavaValue result_ = dataArea.sendMessage("_debug_getWatchpointSet", "()Ljava/lang/Object;", //$NON-NLS-1$ //$NON-NLS-2$
							null, topStackFrame.getCobolThread().getJavaThread(), false);

					// Now store the set object
					fDebugTarget.watchpointSet = (IJavaObject) result_;

					// Make sure local watchpoint set includes all watchpoints we're creating models for in IDE.
					IBreakpoint bkList[] = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();

					// Every CobolWatchpoint in the workspace is added through addToLaunch with six
					// arguments: program, variable, index values, enabled flag as the string
					// "true" or "false", an int break type and the break value.
					for (int i = 0; i < bkList.length; i++) {
						if (bkList[i] instanceof CobolWatchpoint) {
							CobolWatchpoint bk = (CobolWatchpoint) bkList[i];

							IJavaValue programName_ = fDebugTarget.newValue(bk.getProgramName());
							IJavaValue variableName_ = fDebugTarget.newValue(bk.getVariableName());
							IJavaValue wpIndexValues_ = fDebugTarget.newValue(bk.getIndexVals());
							IJavaValue isEnabled_ = fDebugTarget.newValue("" + bk.isEnabled()); //$NON-NLS-1$
							IJavaValue breakType_ = fDebugTarget.newValue(bk.getBreakType());
							IJavaValue boundVal_ = fDebugTarget.newValue(bk.getBreakValue());

							fDebugTarget.watchpointSet.sendMessage("addToLaunch", //$NON-NLS-1$
									"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V", new IJavaValue[] { programName_, //$NON-NLS-1$
											variableName_, wpIndexValues_, isEnabled_, breakType_, boundVal_ }, javaThread, false);
						}
					}

					IJavaValue programName_ = fDebugTarget.newValue(topStackFrame.getProgName());
					// Then the runtime loads the watchpoints that apply to the top frame's
					// program.
					dataArea.sendMessage("_debug_loadWatchpoints", "(Ljava/lang/String;)V", new IJavaValue[] { programName_ }, javaThread, false); //$NON-NLS-1$ //$NON-NLS-2$

				} catch (DebugException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}

			fireStepEnd();
			fDebugTarget.canIDEQueryJavaThread = true;
			return;
		} else {
			// Reached when no mapped COBOL line was found; the step still ends and queries are
			// allowed again.
			System.out.println("***Unexpected Error Encountered****"); //$NON-NLS-1$
			fireStepEnd();
			fDebugTarget.canIDEQueryJavaThread = true;
			return;
		}
	}

	/**
	 * Does nothing when stepping is refused. For a user step, breakpoints are cleared and the
	 * resume event is fired on the calling thread, so the views see the step start at once; the
	 * Java-level stepping then runs on a new thread because it blocks on each Java step.
	 */
	private synchronized void stepInto(final boolean bIsUsrStepInto) throws DebugException {
		if (!canStepInto()) {
			return;
		}
		if (bIsUsrStepInto) {
			clearCurrentBreakpoints();
			fireStepInto();
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					// The thread is locked and released by the target before stepping, and the
					// watchpoint state is reset before the first Java step.
					fDebugTarget.lockAndReleaseThread("StepInto"); //$NON-NLS-1$
					resetDataWatchpoint();
					inner_stepInto(bIsUsrStepInto);
				} catch (DebugException e) {
					CDIDebugPlugin.log(e);
				}
			}
		};
		Thread bridgeThread = new Thread(r);
		bridgeThread.start();
	}

	/**
	 * Sets a non-persisted method entry breakpoint on the runtime's _debug_Next_Sentence()V,
	 * marked with ATTR_NEXT_SENTENCE, adds it straight to the Java target and resumes.
	 */
	private void gotoNextSentence() throws DebugException {
		Map peMap = new HashMap();
		peMap.put(ICobolBreakpoint.ATTR_NEXT_SENTENCE, ICobolBreakpoint.ATTR_NEXT_SENTENCE);
		IJavaMethodEntryBreakpoint breakPoint = null;
		try {
			breakPoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.CobolBase", "_debug_Next_Sentence", "()V", 0, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					-1, -1, 0, true, peMap);
			breakPoint.setPersisted(false);
			fDebugTarget.getJavaDebugTarget().breakpointAdded(breakPoint);
			// Resuming lets the runtime run until that breakpoint, whose suspend ends the step.
			javaThread.resume();
			isStepping = false;
		} catch (CoreException e) {
			// If the breakpoint cannot be created the step ends where it is.
			MessageDialog.openError(null, "CDIThread", "Unable to set internal breakpoint for NEXT SENTENCE");
			fireStepEnd();
		}
	}

	/**
	 * The internal line breakpoint made by the last skipToLine; null means the breakpoint could
	 * not be made.
	 */
	protected IJavaLineBreakpoint skipBreak;

	/**
	 * Sets an internal Java line breakpoint at endLineNo in the top frame's COBOL source and
	 * resumes the thread to it. For an EXEC statement it first adds a method entry breakpoint in
	 * the program's main class for each label in the runtime's list of conditional breaks.
	 */
	private void skipToLine(int stepType, int endLineNo, boolean fireEvent) throws DebugException {
		CDIStackFrame frame = (CDIStackFrame) getTopStackFrame();
		String cSMAPPath = frame.getSMAPSourcePath();
		String cSourceName = CDIDebugModel.getSourceFileName(cSMAPPath);
		skipBreak = CobolBreakpointUtils.stopAtJavaLine(frame, frame.getLaunch().getLaunchConfiguration(), cSourceName, fDebugTarget.getJavaDebugTarget(), endLineNo);
		if (stepType == cobolExec) {
			CDIVariable stackVar = (CDIVariable) frame.getTopVariable();
			IJavaObject javaObj = (IJavaObject) stackVar.getValue();
			IJavaValue value = javaObj.sendMessage("_debug_getCICSConditionalBreaks", "()Ljava/lang/String;", null, javaThread, false); //$NON-NLS-1$ //$NON-NLS-2$
			String list = value.getValueString();
			if (!list.isEmpty()) {
				// Each entry has the form condition=label; set a method entry breakpoint on each label.
				try {
					// Locate main Java class name:
					String projectName = "";
					// The main class is found through the launch's Java project and the COBOL file
					// with the top frame's source name.
					projectName = frame.getLaunch().getLaunchConfiguration().getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IWorkspaceRoot workspaceRoot = workspace.getRoot();
					IJavaModel model = JavaCore.create(workspaceRoot);
					IJavaProject javaProject = model.getJavaProject(projectName);
					IProject project = javaProject.getProject();
					IResource cobolFile = CobolCore.getCobolFileWithName(project, cSourceName);
					IType mainType = null;
					String mainClassName = null;
					if ((mainType = CobolCore.getMainTypeFromCobolFile(cobolFile)) != null)
						mainClassName = mainType.getFullyQualifiedName();
					String records[] = list.split(",");
					for (String record : records) {
						// Each entry is trimmed and split on "=", and the part after it names the
						// method.
						String fields[] = record.trim().split("=");
						IJavaMethodEntryBreakpoint breakPoint = null;
						Map peMap = new HashMap();
						peMap.put(ICobolBreakpoint.ATTR_CICS_HANDLE_CONDITION, ICobolBreakpoint.ATTR_CICS_HANDLE_CONDITION);
						breakPoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), mainClassName, fields[1], "()I", 0, //$NON-NLS-1$ //$NON-NLS-2$
								-1, -1, 0, true, peMap);
						breakPoint.setPersisted(false);
						fDebugTarget.getJavaDebugTarget().breakpointAdded(breakPoint);
					}
				} catch (CoreException e) {
					MessageDialog.openError(null, "CDIThread", "Unable to set internal breakpoint for HANDLE condition");
				}
			}
		}
		// Checked after the conditional breakpoints are added, so those stay in place even when
		// the skip itself is ignored.
		if (skipBreak == null) {
			MessageDialog.openError(null, "CDIThread", "Unable to set internal breakpoint for skip. Debugger action ignored"); //$NON-NLS-1$
			if (fireEvent) {
				fireStepEnd();
			}
			return;
		}
		// The thread runs until the internal breakpoint or another breakpoint suspends it; no step
		// end event is fired here.
		javaThread.resume();
	}

	/**
	 * Steps out of the current COBOL program. If a Java caller is reached the program resumes; if
	 * a COBOL caller is reached it steps out to that frame and then over its statement, ending on
	 * the next COBOL line after the call.
	 */
	private void doExecReturn(final CDIStackFrame frame) throws DebugException {
		// get name of current program
		String prgName = frame.getProgName();

		CDIStackFrame fr;
		// Each pass steps out once and rebuilds the frames; the loop stops when there is no top
		// frame, the top frame is Java, or it belongs to another program.
		do {
			javaThread.stepReturn();
			waitUntilDoneStepping();

			// refresh stack frames
			fRefreshChildren = true;
			fr = (CDIStackFrame) getTopStackFrame();

			// continue until we've left the current program
		} while (fr != null && fr.isCobolSource() && fr.getProgName().equals(prgName));

		if (fr == null) {
			fireStepEnd();
			return;
		}

		// did we return from a nested call, if so continue on with the return method
		if (!fr.isCobolSource()) {
			// Returned to Java code: the program resumes and the editor selection moves to the
			// start, on the display thread through asyncExec.
			javaThread.resume();

			// Move the editor selection to the top.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
					if (editorPart != null) {
						ITextEditor ite = (ITextEditor) editorPart;
						ite.selectAndReveal(0, 0);
					}
				}
			});
			fireStepEnd();
			return;
		}

		// Step out until the top COBOL frame is the top Java frame
		while (!fr.getMethodName().equals(javaThread.getTopStackFrame().getName())) {
			javaThread.stepReturn();
			waitUntilDoneStepping();

			// refresh stack frames
			fRefreshChildren = true;
			fr = (CDIStackFrame) getTopStackFrame();
		}

		// step over Cobol code until we've gotten to the next Cobol statement after the exec method call
		int lineno = fr.getLineNumber();
		int fileid = fr.getFileId();

		while (lineno == fr.getLineNumber() && fileid == fr.getFileId()) {
			javaThread.stepOver();
			waitUntilDoneStepping();

			// refresh stack frames
			fRefreshChildren = true;
			fr = (CDIStackFrame) getTopStackFrame();
		}

		// A content change on the new frame makes the views reload it before the step end.
		DebugEvent dE = new DebugEvent(fr, DebugEvent.CHANGE, DebugEvent.CONTENT);
		fireEvent(dE);
		fireStepEnd();
	}

	/**
	 * Steps into the next COBOL line, following calls into other COBOL programs.
	 * 
	 * @param bIsUsrStepInto
	 *            whether the user asked for the step; only then are statement kinds handled and the step end event fired
	 */
	private void inner_stepInto(boolean bIsUsrStepInto) throws DebugException {
		// True when a Java step has already been issued and is pending, so the loop waits for it
		// instead of issuing another.
		boolean runStepInto = false;
		CDIStackFrame topFrame = (CDIStackFrame) getTopStackFrame();
		// If the top frame is not COBOL, step once and see whether COBOL code is reached.
		if (!topFrame.isCobolSource()) {
			if (CobolCore.debugMode) CobolCore.debug(PGM + ".inner_stepInto(). "); //$NON-NLS-1$
			javaThread.stepInto();
			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null || !topFrame.isCobolSource()) {
				fRefreshChildren = true;
				if (bIsUsrStepInto) {
					fireStepEnd();
				}
				return;
			}
			runStepInto = true; // we did a step into, start out with it already being done
		}

		int startingLine = topFrame.getLineNumber();
		int startingJavacompLine = topFrame.getJavaStackFrame().getLineNumber();
		int currentJavacompLn = startingJavacompLine;
		String cSMAPPath = topFrame.getSMAPSourcePath();
		// Drops a "_Prc_" suffix up to the next dot; for example "PGMA_Prc_P1" becomes "PGMA" and
		// "/w/PGMA_Prc_P1.cbl" becomes "/w/PGMA.cbl", so frames of the same program's procedures
		// compare equal.
		String currentModuleName = topFrame.getProgName().replaceFirst("_Prc_[^.]*", ""); //$NON-NLS-1$ //$NON-NLS-2$
		int fRev[] = CDIDebugModel.getReverseMappedLine(topFrame.getJavaStackFrame(), cSMAPPath);
		boolean isReadOrWrite = false;
		if (fRev != null) {
			// READ and WRITE statements get the I/O stepping further down when the Java line moves
			// back within the starting line.
			if (fRev[7] == cobolRead || fRev[7] == cobolWrite)
				isReadOrWrite = true;
			fDebugTarget.setPrevFileID(fRev[0]);
			// Handle INITIALIZE or EXEC operations
			if (bIsUsrStepInto && (fRev[7] == cobolInitialize || fRev[7] == cobolExec)) {
				// Never stop inside an INITIALIZE or EXEC: run to the Java line after the statement.
				skipToLine(fRev[7], fRev[3] + fRev[4], bIsUsrStepInto);
				return;
			} else if (bIsUsrStepInto && fRev[7] == cobolExecReturn) {
				// User step into on an EXEC RETURN leaves the program through doExecReturn.
				doExecReturn(topFrame);
				return;
			} else if (bIsUsrStepInto && fRev[7] == cobolNextSentence) {
				// User step into on NEXT SENTENCE resumes to the runtime's internal breakpoint and
				// returns at once.
				gotoNextSentence();
				return;
			}
		}

		while (true) {
			if (!runStepInto) {
				// a COBOL view's call into the program (it holds the lock) ends before the next step
				fDebugTarget.getDebugLockObj().lock();
				fDebugTarget.getDebugLockObj().unlock();
				// Without a possible step into, the loop ends and the step finishes where it is.
				if (!javaThread.canStepInto()) {
					break;
				}
				javaThread.stepInto();
			}

			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null)
				break;
			// Are we still in the same COBOL module?
			if (topFrame.isCobolSource() && cSMAPPath != null
					&& cSMAPPath.replaceFirst("_Prc_[^.]*", "").equals(topFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				// Same program, possibly another procedure: the current procedure's SMAP path is
				// used from here on.
				cSMAPPath = topFrame.getSMAPSourcePath();
				currentModuleName = topFrame.getProgName().replaceFirst("_Prc_[^.]*", ""); //$NON-NLS-1$ //$NON-NLS-2$
				int currentLine = topFrame.getLineNumber();
				// A new COBOL line, such as 121 after a start at 120, ends the step below unless
				// it is the end or validity part of a READ.
				if (currentLine >= 0 && startingLine != currentLine) {
					// A new COBOL line: stop here unless it is the end or validity part of a READ.
					int[] newRev = CDIDebugModel.getReverseMappedLine(topFrame, cSMAPPath);
					if (newRev[7] == cobolReadEnd || newRev[7] == cobolReadValid) {
						continue;
					}
					// The new line is in another file: the file id is stored and a content change
					// is fired before the step ends.
					if (fRev != null && newRev[0] != fRev[0]) {
						fDebugTarget.setPrevFileID(newRev[0]);
						IStackFrame oldtop = getTopStackFrame();
						DebugEvent dE = new DebugEvent(oldtop, DebugEvent.CHANGE, DebugEvent.CONTENT);
						fireEvent(dE);
					}
				} else {
					// Same COBOL line or no line number: the decision rests on the Java line
					// instead.
					IJavaStackFrame jStackFrame = topFrame.getJavaStackFrame();
					// Use Javacomp line number to see if we're on a new cobol line
					fRev = CDIDebugModel.getReverseMappedLine(jStackFrame, cSMAPPath);
					if (fRev == null) {
						if (javaThread.canStepInto()) {
							if (javaThread.isSuspended()) {
								IBreakpoint[] suspendingBreakpoints = javaThread.getBreakpoints();
								// Exactly one breakpoint that carries the exception-pause
								// attribute: the thread enters the exception state and only a
								// state change is fired, with no step end event.
								if (suspendingBreakpoints != null && suspendingBreakpoints.length == 1) {
									IBreakpoint suspendingBP = suspendingBreakpoints[0];
									try {
										if (suspendingBP.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null) {
											// stop stepping if we hit an exception breakpoint
											isException = true;
											isStepping = false;
											DebugEvent event = new DebugEvent(topFrame, DebugEvent.CHANGE, DebugEvent.STATE);
											fireEvent(event);
											return;
										}
									} catch (CoreException e) {
									}
								}
							}

							// No line data here: keep stepping.
							javaThread.stepInto();
							runStepInto = true;
							continue;
						}
					} else if (fDebugTarget.getPrevFileID() != fRev[0]) {
						IStackFrame oldtop = getTopStackFrame();
						fDebugTarget.setPrevFileID(fRev[0]);
						DebugEvent dE = new DebugEvent(oldtop, DebugEvent.CHANGE, DebugEvent.CONTENT);
						fireEvent(dE);
					} else {
						int iLineOffset = startingLine - fRev[1];

						int fJavaCompStartLine = fRev[3] + fRev[4] * iLineOffset;
						// Still within the Java lines of the starting COBOL line?
						if (startingJavacompLine >= fJavaCompStartLine && startingJavacompLine < fJavaCompStartLine + fRev[4]) {
							int javaLine = jStackFrame.getLineNumber();
							// A Java line at or after the last one seen means the thread is still
							// moving forward through the same COBOL line, so stepping goes on.
							if (javaLine >= currentJavacompLn) {
								currentJavacompLn = javaLine;
								if (runStepInto) {
									runStepInto = false;
								}
								continue;
							}
							// A backward move on the first step after a pending step is taken as
							// the new reference point.
							if (runStepInto) {
								currentJavacompLn = javaLine;
								runStepInto = false;
								continue;
							}
							// A backward move on a READ or WRITE line means the I/O routines are
							// running; they are stepped through, and the step ends afterwards.
							if (isReadOrWrite) {
								// Step through the I/O routines until a mapped COBOL line other than the end or validity part of a READ.
								int[] ioRev = null;
								// Steps into, stepping out of non-COBOL frames, until a mapped
								// COBOL line that is not the end or validity part of a READ, or
								// until there is no frame or no way out.
								while (ioRev == null) {
									javaThread.stepInto();
									waitUntilDoneStepping();
									CDIStackFrame ioFrame = (CDIStackFrame) calculateTopStackFrame();
									if (ioFrame == null)
										break;
									if (ioFrame.isCobolSource()) {
										ioRev = CDIDebugModel.getReverseMappedLine(ioFrame.getJavaStackFrame(), cSMAPPath);
										if (ioRev != null && (ioRev[7] == cobolReadEnd || ioRev[7] == cobolReadValid)) {
											ioRev = null;
										}
										continue;
									}
									if (!javaThread.canStepReturn())
										break;
									javaThread.stepReturn();
									waitUntilDoneStepping();
								}
							}
						}
					}
				}
			} else {
				if (!topFrame.isCobolSource()) {
					// Java code that has source is a place to stop.
					if (hasSourceCode(topFrame.getJavaStackFrame()))
						break;

					String javaCompMthName = topFrame.getMethodName();
					String javaCompDeclaringTypeName = topFrame.getDeclaringTypeName();

					// The three call mechanisms are recognized by the method name together with
					// the declaring runtime type.
					boolean isExecMethod = "link".equals(javaCompMthName) && "com.welbenex.etp.transaction.services.ProgramControl".equals(javaCompDeclaringTypeName); //$NON-NLS-1$ //$NON-NLS-2$
					boolean isCallMethod = "call".equals(javaCompMthName) && "com.welbenex.ecs.exec.Context".equals(javaCompDeclaringTypeName); //$NON-NLS-1$ //$NON-NLS-2$
					boolean isCallJavaMIMethod = !isCallMethod
							&& ("invoke".equals(javaCompMthName) || "invokeObject".equals(javaCompMthName)) && "com.welbenex.cobol.ecs.OO".equals(javaCompDeclaringTypeName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

					if (isExecMethod || isCallMethod || isCallJavaMIMethod) {
						// Follow the call, link or invoke into the called program.
						if (!javaThread.canStepInto())
							break;
						// The call is stepped into, then the loop walks through the runtime's call
						// code until a COBOL or Java frame with source appears.
						javaThread.stepInto();
						waitUntilDoneStepping();

						while (true) {
							CDIStackFrame callFrame = (CDIStackFrame) calculateTopStackFrame();
							if (callFrame == null)
								break;

							String callTypeName = callFrame.getDeclaringTypeName();
							// Still inside the runtime's call, link or invoke code?
							if (isCallMethod && "com.welbenex.ecs.exec.Context".equals(callTypeName) //$NON-NLS-1$
									|| isCallJavaMIMethod && "com.welbenex.ecs.exec.OO".equals(callTypeName) //$NON-NLS-1$
									|| isExecMethod && ("com.welbenex.etp.transaction.services.ProgramControl".equals(callTypeName) //$NON-NLS-1$
											|| "com.welbenex.etp.transaction.link.Program".equals(callTypeName) //$NON-NLS-1$
											|| "com.welbenex.etp.transaction.link.ProgramDEFAULT".equals(callTypeName))) { //$NON-NLS-1$
								String callMethodName = callFrame.getMethodName();
								// Inside the call runtime, methods other than link, call and those
								// starting with perform or callDefaultStyle are stepped out of;
								// the others are stepped into.
								if (isCallMethod && !"link".equals(callMethodName) && !"call".equals(callMethodName) //$NON-NLS-1$ //$NON-NLS-2$
										&& !callMethodName.startsWith("perform") && !callMethodName.startsWith("callDefaultStyle")) { //$NON-NLS-1$ //$NON-NLS-2$
									if (!javaThread.canStepReturn())
										break;
									javaThread.stepReturn();
								} else {
									if (!javaThread.canStepInto())
										break;
									javaThread.stepInto();
								}
								waitUntilDoneStepping();
								continue;
							}

							// Did we get back to Cobol code?
							if (callFrame.isCobolSource()) {
								// A frame of the same program under another procedure takes over
								// as the current SMAP path.
								if (cSMAPPath.replaceFirst("_Prc_[^.]*", "").equals(callFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
									cSMAPPath = callFrame.getSMAPSourcePath();
								}

								// Same module as the starting one?
								if (cSMAPPath.replaceFirst("_Prc_[^.]*", "").equals(callFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*", "")) //$NON-NLS-1$ //$NON-NLS-2$
										&& currentModuleName.equals(callFrame.getProgName().replaceFirst("_Prc_[^.]*", ""))) { //$NON-NLS-1$ //$NON-NLS-2$
									// Back in the starting program on a mapped line: the step ends
									// there.
									if (CDIDebugModel.getReverseMappedLine(callFrame.getJavaStackFrame(), callFrame.getSMAPSourcePath()) != null) {
										break;
									}
								} else {
									String javaCompMethodName = callFrame.getMethodName();
									if (javaCompMethodName != null) {
										// The callee's frame is not a call or link method:
										// stepping goes on in it until a mapped COBOL line, then
										// one more step into, and the step ends.
										if (!javaCompMethodName.equalsIgnoreCase("call") && !javaCompMethodName.equalsIgnoreCase("link")) { //$NON-NLS-1$ //$NON-NLS-2$
											// Step on in the called program until a mapped COBOL line, stepping out of Java code without source.
											boolean stepDone = false;
											while (true) {
												if (!stepDone) {
													if (!javaThread.canStepInto()) {
														break;
													}
													javaThread.stepInto();
												} else
													stepDone = false;

												waitUntilDoneStepping();
												CDIStackFrame targetFrame = (CDIStackFrame) calculateTopStackFrame();
												if (targetFrame == null)
													break;

												if (!targetFrame.isCobolSource()) {
													if (hasSourceCode(targetFrame.getJavaStackFrame()) || !javaThread.canStepReturn()) {
														break;
													}
													javaThread.stepReturn();
													stepDone = true;
												} else if (CDIDebugModel.getReverseMappedLine(targetFrame.getJavaStackFrame(), targetFrame.getSMAPSourcePath()) != null) {
													javaThread.stepInto();
													waitUntilDoneStepping();
													break;
												}
											}
											break;
										}

										// A call or link: break in the called program's main and resume.
										if (callFrame.getProgName().contains("$")) {
											CobolBreakpointUtils.stopInCallMain_A(callFrame.getProgName(), fDebugTarget.getJavaDebugTarget());
										} else {
											final String fSource = CDIDebugModel.getSourceFileName(callFrame.getSMAPSourcePath()).replaceFirst("_Prc_[^.]*", ""); //$NON-NLS-1$ //$NON-NLS-2$
											if (javaCompMethodName.equalsIgnoreCase("call")) { //$NON-NLS-1$
												CobolBreakpointUtils.stopInCallMain(callFrame.getLaunch().getLaunchConfiguration(), fSource, callFrame.getSourceName(),
														fDebugTarget.getJavaDebugTarget());
											} else {
												CobolBreakpointUtils.stopInCallMain_A(callFrame.getProgName(), fDebugTarget.getJavaDebugTarget());
											}
										}
										javaThread.resume();
										return;
									}
								}
							} else if (hasSourceCode(callFrame.getJavaStackFrame())) {
								break;
							}
							// Anything else is stepped out of; when that is not possible the walk
							// ends.
							if (!javaThread.canStepReturn())
								break;
							javaThread.stepReturn();
							waitUntilDoneStepping();
						}
						// After the call has been followed, the outer loop ends and the step
						// finishes.
						break;
					}
				}
				// Another module or plain Java code: step out of it.
				if (javaThread.canStepReturn()) {
					javaThread.stepReturn();
					runStepInto = true;
					continue;
				}
			}
			// Any path that does not continue ends the step at the current frame.
			break;
		}

		// The frames are rebuilt on the next request; only a user step fires the step end.
		fRefreshChildren = true;
		if (bIsUsrStepInto) {
			fireStepEnd();
		}
	}

	@Override
	public synchronized void stepOver() throws DebugException {
		if (CobolCore.debugMode) CobolCore.debug(PGM + ".stepOver(): hello. "); //$NON-NLS-1$
		if (!canStepOver()) {
			return;
		}
		// Breakpoints are cleared and the resume event fired on the calling thread; the stepping
		// runs on a new thread.
		clearCurrentBreakpoints();
		fireStepOver();
		Runnable r = new Runnable() {
			public void run() {
				try {
					fDebugTarget.lockAndReleaseThread("StepOver"); //$NON-NLS-1$
					resetDataWatchpoint();
					inner_stepOver();
				} catch (DebugException e) {
					CDIDebugPlugin.log(e);
				}
			}
		};
		Thread bridgeThread = new Thread(r);
		bridgeThread.start();
	}

	/**
	 * Works like inner_stepInto but issues Java step over, so calls are not entered; an inline
	 * PERFORM runs to its end, INITIALIZE and EXEC run to the Java line after them, and EXEC
	 * RETURN goes through doExecReturn.
	 */
	private void inner_stepOver() throws DebugException {
		// True when a Java step is already pending and the loop should only wait for it.
		boolean runStepOver = false;
		CDIStackFrame topFrame = (CDIStackFrame) getTopStackFrame();
		if (!topFrame.isCobolSource()) {
			if (!javaThread.canStepOver()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
			javaThread.stepOver();
			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null || !topFrame.isCobolSource()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
			runStepOver = true; // we did a step, start out with it already being done
		}
		// Set when a line without a number (-1) is seen in the starting program; used if the step
		// then leaves that program.
		boolean sawLineBreak = false;
		int startingLine = topFrame.getLineNumber();
		int startingJavacompLine = topFrame.getJavaStackFrame().getLineNumber();
		String cSMAPPath = topFrame.getSMAPSourcePath();
		int fRev[] = CDIDebugModel.getReverseMappedLine(topFrame.getJavaStackFrame(), cSMAPPath);
		if (fRev != null) {
			fDebugTarget.setPrevFileID(fRev[0]);
			// Handle INITIALIZE or EXEC operations
			if (fRev[7] == cobolInlinePerform) {
				// Run to the end of the inline PERFORM.
				int fTargetLine = CDIDebugModel.getCobolEndInLinePerform(startingLine, cSMAPPath);
				// -1 means no end line was found and the inline PERFORM is stepped over like any
				// other line.
				if (fTargetLine != -1) {
					skipToLine(fRev[7], fTargetLine, true);
					return;
				}
			} else if (fRev[7] == cobolInitialize || fRev[7] == cobolExec) {
				// Never stop inside an INITIALIZE or EXEC: run to the Java line after the statement.
				skipToLine(fRev[7], fRev[3] + fRev[4], true);
				return;
			} else if (fRev[7] == cobolExecReturn) {
				doExecReturn(topFrame);
				return;
			} else if (fRev[7] == cobolNextSentence) {
				gotoNextSentence();
			}
		}

		while (true) {
			if (!runStepOver) {
				if (!javaThread.canStepOver()) {
					break;
				}
				javaThread.stepOver();
			}
			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null)
				break;

			if (topFrame.isCobolSource()) {
				// Only frames of the same program, by SMAP path with the procedure suffix removed,
				// are judged by line numbers here.
				if (cSMAPPath.replaceFirst("_Prc_[^.]*", "").equals(topFrame.getSMAPSourcePath().replaceFirst("_Prc_[^.]*", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					cSMAPPath = topFrame.getSMAPSourcePath();

					int currentLine = topFrame.getLineNumber();
					if (currentLine == -1)
						sawLineBreak = true;

					if (currentLine >= 0 && startingLine != currentLine) {
						// A new COBOL line: stop here, reporting a change of file.
						int[] newRev = CDIDebugModel.getReverseMappedLine(topFrame, cSMAPPath);
						// A change of file, or no starting mapping, is reported with a content
						// change before the step ends.
						if (fRev == null || newRev[0] != fRev[0]) {
							getTopStackFrame();
							fDebugTarget.setPrevFileID(newRev[0]);
							DebugEvent dE = new DebugEvent(topFrame, DebugEvent.CHANGE, DebugEvent.CONTENT);
							fireEvent(dE);
						}
					} else {
						IJavaStackFrame jStackFrame = topFrame.getJavaStackFrame();

						// Always get rev map data
						fRev = CDIDebugModel.getReverseMappedLine(jStackFrame, cSMAPPath);
						// Unmapped Java line: the exception-pause check and the extra step into
						// work as in inner_stepInto.
						if (fRev == null) {
							if (javaThread.canStepInto()) {
								if (javaThread.isSuspended()) {
									IBreakpoint[] suspendingBreakpoints = javaThread.getBreakpoints();
									if (suspendingBreakpoints != null && suspendingBreakpoints.length == 1) {
										IBreakpoint suspendingBP = suspendingBreakpoints[0];
										try {
											if (suspendingBP.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null) {
												// stop stepping if we hit an exception breakpoint
												isException = true;
												isStepping = false;
												DebugEvent event = new DebugEvent(topFrame, DebugEvent.CHANGE, DebugEvent.STATE);
												fireEvent(event);
												return;
											}
										} catch (CoreException e) {
										}
									}
								}

								// No line data here: keep stepping.
								javaThread.stepInto();
								runStepOver = true;
								continue;
							}
						} else if (fDebugTarget.getPrevFileID() != fRev[0]) {
							fDebugTarget.setPrevFileID(fRev[0]);
							IStackFrame oldtop = getTopStackFrame();
							DebugEvent dE = new DebugEvent(oldtop, DebugEvent.CHANGE, DebugEvent.CONTENT);
							fireEvent(dE);
						} else {
							int iLineOffset = startingLine - fRev[1];
							int fJavaCompStartLine = fRev[3] + fRev[4] * iLineOffset;
							// Still within the Java lines of the starting COBOL line?
							if (startingJavacompLine >= fJavaCompStartLine && startingJavacompLine < fJavaCompStartLine + fRev[4]) {
								jStackFrame.getLineNumber();
								// Still inside the starting line: stepping over goes on.
								if (runStepOver) {
									runStepOver = false;
								}
								continue;
							}
						}
					}
				} else if (sawLineBreak) {
					// Left the module after a line without a number: step to a numbered line and then off it,
					// resuming if that leads to a line without a number.
					int lineNo = ((CDIStackFrame) calculateTopStackFrame()).getLineNumber();
					// Steps into until a COBOL frame with a line number is on top; Java frames
					// leave lineNo unchanged, so the loop keeps stepping.
					while (lineNo == -1) {
						javaThread.stepInto();
						waitUntilDoneStepping();
						CDIStackFrame nextFrame = (CDIStackFrame) calculateTopStackFrame();
						if (nextFrame.isCobolSource()) {
							lineNo = nextFrame.getLineNumber();
						}
					}
					int newLineNo;
					// Steps into until the line number changes; from 40 it stops at 41 or at -1.
					for (newLineNo = lineNo; newLineNo == lineNo; newLineNo = ((CDIStackFrame) calculateTopStackFrame()).getLineNumber()) {
						javaThread.stepInto();
						waitUntilDoneStepping();
					}
					// A line without a number after that: the thread resumes and no step end event
					// is fired.
					if (newLineNo == -1) {
						javaThread.resume();
						return;
					}
				}
			} else if (!hasSourceCode(topFrame.getJavaStackFrame()) && javaThread.canStepReturn()) {
				// Java code without source: step out of it.
				javaThread.stepReturn();
				runStepOver = true;
				continue;
			}
			break;
		}
		// The step ends wherever the loop stopped.
		fRefreshChildren = true;

		fireStepEnd();
	}

	@Override
	public synchronized void stepReturn() throws DebugException {
		if (!canStepReturn()) {
			return;
		}
		// Breakpoints are cleared and the resume event fired on the calling thread; the stepping
		// runs on a new thread.
		clearCurrentBreakpoints();
		fireStepReturn();
		Runnable r = new Runnable() {
			public void run() {
				try {
					fDebugTarget.lockAndReleaseThread("StepReturn"); //$NON-NLS-1$
					resetDataWatchpoint();
					inner_stepReturn();
				} catch (DebugException e) {
					CDIDebugPlugin.log(e);
				}
			}
		};
		Thread bridgeThread = new Thread(r);
		bridgeThread.start();
	}

	/**
	 * Steps out of the current COBOL frame until a new COBOL line at a smaller filtered stack
	 * depth is reached; an EXEC RETURN line goes through doExecReturn instead. A Java top frame is
	 * stepped out of first.
	 */
	private void inner_stepReturn() throws DebugException {
		boolean runStepReturn = false;
		CDIStackFrame topFrame = (CDIStackFrame) getTopStackFrame();
		// Is the top of the stack not a cobol frame?
		if (!topFrame.isCobolSource()) {
			if (!javaThread.canStepReturn()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
			javaThread.stepReturn();
			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null || !topFrame.isCobolSource()) {
				fRefreshChildren = true;
				fireStepEnd();
				return;
			}
			runStepReturn = true;
		}

		// Depth of the filtered stack at the start; a new line at this same depth is not yet a
		// return.
		int callDepth = computeStackFrames().size();
		int startingLine = topFrame.getLineNumber();
		int startingJavacompLine = topFrame.getJavaStackFrame().getLineNumber();
		int currentJavacompLn = startingJavacompLine;
		String cSMAPPath = topFrame.getSMAPSourcePath();

		int fRev[] = CDIDebugModel.getReverseMappedLine(topFrame.getJavaStackFrame(), cSMAPPath);
		if (fRev != null) {
			fDebugTarget.setPrevFileID(fRev[0]);

			if (fRev[7] == cobolExecReturn) {
				doExecReturn(topFrame);
				return;
			}
		}

		// Stepping stops at once when clearMonitorBreak is set, without running another Java step.
		while (!clearMonitorBreak) {
			if (!runStepReturn) {
				if (!javaThread.canStepReturn()) {
					break;
				}
				javaThread.stepReturn();
			}

			waitUntilDoneStepping();
			topFrame = (CDIStackFrame) calculateTopStackFrame();
			if (topFrame == null) {
				break;
			}

			if (topFrame.isCobolSource()) {
				String cobPath = topFrame.getSMAPSourcePath();
				if (cSMAPPath.replaceFirst("_Prc_[^.]*", "").equals(cobPath.replaceFirst("_Prc_[^.]*", ""))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					cSMAPPath = cobPath;
					int currentLine = topFrame.getLineNumber();
					if (currentLine >= 0 && startingLine != currentLine) {
						// A new line at the starting call depth: keep stepping out.
						if (callDepth == computeStackFrames(true).size()) {
							if (runStepReturn) {
								runStepReturn = false;
							}
							continue;
						}
					} else {
						IJavaStackFrame jStackFrame = topFrame.getJavaStackFrame();

						// Always get rev map data
						fRev = CDIDebugModel.getReverseMappedLine(jStackFrame, cSMAPPath);
						// Unlike step into and step over, the exception case here fires the step
						// end and an extra STEP_END change event.
						if (fRev == null) {
							if (javaThread.canStepInto()) {
								if (javaThread.isSuspended()) {
									IBreakpoint[] suspendingBreakpoints = javaThread.getBreakpoints();
									if (suspendingBreakpoints != null && suspendingBreakpoints.length == 1) {
										IBreakpoint suspendingBP = suspendingBreakpoints[0];
										try {
											if (suspendingBP.getMarker().getAttribute(ICobolBreakpoint.ATTR_EXCEP_PAUSE) != null) {
												// stop stepping if we hit an exception breakpoint
												isException = true;
												isStepping = false;
												fireStepEnd();
												DebugEvent event = new DebugEvent(topFrame, DebugEvent.CHANGE, DebugEvent.STEP_END);
												fireEvent(event);
												return;
											}
										} catch (CoreException e) {
										}
									}
								}

								// No line data here: keep stepping.
								javaThread.stepInto();
								runStepReturn = true;
								continue;
							}
						} else if (fDebugTarget.getPrevFileID() != fRev[0]) {
							fDebugTarget.setPrevFileID(fRev[0]);
							IStackFrame oldtop = getTopStackFrame();
							DebugEvent dE = new DebugEvent(oldtop, DebugEvent.CHANGE, DebugEvent.CONTENT);
							fireEvent(dE);
						} else {
							int iLineOffset = startingLine - fRev[1];
							int fJavaCompStartLine = fRev[3] + fRev[4] * iLineOffset;
							// Still within the Java lines of the starting COBOL line?
							if (startingJavacompLine >= fJavaCompStartLine && startingJavacompLine < fJavaCompStartLine + fRev[4]) {
								int javaLine = jStackFrame.getLineNumber();
								if (javaLine >= currentJavacompLn) {
									currentJavacompLn = javaLine;
									if (runStepReturn) {
										runStepReturn = false;
									}
									continue;
								}
								if (runStepReturn) {
									currentJavacompLn = javaLine;
									runStepReturn = false;
									continue;
								}
							}
						}
					}
				}
			} else if (!hasSourceCode(topFrame.getJavaStackFrame()) && javaThread.canStepReturn()) {
				// Java code without source: step out of it.
				javaThread.stepReturn();
				runStepReturn = true;
				continue;
			}
			break;
		}

		fRefreshChildren = true;
		fireStepEnd();
	}

	synchronized void stepToFrame(CDIStackFrame cobolTarget) throws DebugException {
		// The user's form: breakpoints are cleared and the step events fired.
		stepToFrame(cobolTarget, true);
	}

	/**
	 * Refused unless stepping out is possible. The internal form, with false, fires no resume
	 * event and no step end, which adjustAfterSuspend uses for its silent moves.
	 */
	synchronized void stepToFrame(final CDIStackFrame cobolTarget, final boolean bIsUsrStepToFrame) throws DebugException {
		if (!canStepReturn()) {
			return;
		}
		if (bIsUsrStepToFrame) {
			clearCurrentBreakpoints();
			fireStepReturn();
		}
		Runnable r = new Runnable() {
			public void run() {
				try {
					fDebugTarget.lockAndReleaseThread("StepToFrame"); //$NON-NLS-1$
					resetDataWatchpoint();
					inner_stepToFrame(cobolTarget, bIsUsrStepToFrame);
				} catch (DebugException e) {
					fRefreshChildren = true;
					CDIDebugPlugin.log(e);
				}
			}
		};
		Thread bridgeThread = new Thread(r);
		bridgeThread.start();
	}

	/**
	 * Steps out until the stack is no deeper than the target's depth. With 6 frames and the target
	 * at index 2 the target depth is 4, so two returns put it on top; a target not in the list
	 * gives a depth of 7 and no step at all.
	 */
	private void inner_stepToFrame(CDIStackFrame cobolTarget, boolean bIsUsrStepToFrame) throws DebugException {
		CDIStackFrame topFrame = (CDIStackFrame) getTopStackFrame();
		String cSMAPPath = topFrame.getSMAPSourcePath();

		int fRev[] = CDIDebugModel.getReverseMappedLine(topFrame.getJavaStackFrame(), cSMAPPath);
		if (fRev != null) {
			fDebugTarget.setPrevFileID(fRev[0]);
		}

		// Step out until the stack is no deeper than the target frame.
		List<CDIStackFrame> frames = computeStackFrames();
		int currentFrameDepth = frames.size();
		int targetStackDepth = currentFrameDepth - frames.indexOf(cobolTarget);
		while (!clearMonitorBreak && currentFrameDepth > targetStackDepth && javaThread.canStepReturn()) {
			javaThread.stepReturn();
			waitUntilDoneStepping();
			// The depth is measured on a freshly rebuilt list after each return.
			currentFrameDepth = computeStackFrames(true).size();
		}

		fRefreshChildren = true;
		if (bIsUsrStepToFrame) {
			fireStepEnd();
		}
	}

	@Override
	public boolean canTerminate() {
		return javaThread.canTerminate();
	}

	@Override
	public boolean isTerminated() {
		return javaThread.isTerminated();
	}

	@Override
	public void terminate() throws DebugException {
		javaThread.terminate();
	}

	@Override
	public Object getAdapter(Class adapter) {
		// The thread answers for IDebugElement itself and for ILaunch with its Java thread's
		// launch; other adapters go to the platform.
		if (adapter == IDebugElement.class) {
			return this;
		}
		if (adapter == ILaunch.class) {
			return getLaunch();
		}
		return super.getAdapter(adapter);
	}

	@Override
	public boolean hasOwnedMonitors() throws DebugException {
		return javaThread.hasOwnedMonitors();
	}

	@Override
	public IJavaObject[] getOwnedMonitors() throws DebugException {
		return javaThread.getOwnedMonitors();
	}

	@Override
	public IJavaObject getContendedMonitor() throws DebugException {
		return javaThread.getContendedMonitor();
	}

	/**
	 * Stepping with filters is not offered, and stepWithFilters does nothing.
	 */
	public boolean canStepWithFilters() {
		return false;
	}

	@Override
	public void stepWithFilters() throws DebugException {
	}

	protected void fireStepInto() {
		// isStepping is set before the event so listeners already see the thread as stepping.
		isStepping = true;
		fireResumeEvent(DebugEvent.STEP_INTO);
	}

	protected void fireStepOver() {
		isStepping = true;
		fireResumeEvent(DebugEvent.STEP_OVER);
	}

	protected void fireStepReturn() {
		isStepping = true;
		fireResumeEvent(DebugEvent.STEP_RETURN);
	}

	/**
	 * Clears isStepping first so listeners see a suspended thread, then fires a state change on
	 * the fresh top frame, the thread's STEP_END suspend and a content change on the thread, in
	 * that order.
	 */
	protected void fireStepEnd() throws DebugException {
		isStepping = false;
		IStackFrame frame = calculateTopStackFrame();
		if (frame != null) {
			DebugEvent event = new DebugEvent(frame, DebugEvent.CHANGE, DebugEvent.STATE);
			fireEvent(event);
		}
		fireSuspendEvent(DebugEvent.STEP_END);
		DebugEvent event = new DebugEvent(this, DebugEvent.CHANGE, DebugEvent.CONTENT);
		fireEvent(event);
	}

	public void fireResumeEvent(int detail) {
		DebugEvent event = new DebugEvent(this, DebugEvent.RESUME, detail);
		fireEvent(event);
	}

	private void fireSuspendEvent(int detail) {
		DebugEvent event = new DebugEvent(this, DebugEvent.SUSPEND, detail);
		fireEvent(event);
	}

	protected void fireTerminateEvent() {
		DebugEvent event = new DebugEvent(this, DebugEvent.TERMINATE);
		fireEvent(event);
	}

	private void fireEvent(DebugEvent event) {
		DebugPlugin manager = DebugPlugin.getDefault();
		// Each event is sent alone as a one-element set.
		manager.fireDebugEventSet(new DebugEvent[] { event });
	}

	protected void waitUntilDoneStepping() {
		// Blocks the calling background thread until the target reports the Java step has ended.
		fDebugTarget.waitForStepEnd(javaThread);
	}

	/**
	 * Whether the given JDI stack frame has source information
	 * 
	 * @param jdiFrame
	 * @return whether the given JDI stack frame has source information
	 */
	private boolean hasSourceCode(IJavaStackFrame jdiFrame) {
		ILaunch launch = jdiFrame.getLaunch();
		if (launch == null) {
			return false;
		}
		ISourceLocator sourceLocator = launch.getSourceLocator();
		if (sourceLocator == null) {
			return false;
		}
		// Only a source element that resolves to a JDT compilation unit counts, so a class without
		// attached Java source gives false.
		return sourceLocator.getSourceElement(jdiFrame) instanceof ICompilationUnit;
	}

	@Override
	public boolean equals(Object obj) {
		// Two wrappers are equal when they wrap equal Java threads.
		if (obj instanceof CDIThread) {
			CDIThread thread = (CDIThread) obj;
			return javaThread.equals(thread.getJavaThread());
		}
		return super.equals(obj);
	}

	@Override
	public void stop(IJavaObject exception) throws DebugException {
		javaThread.stop(exception);
	}

	public int getFrameCount() throws DebugException {
		// Counts the cached frames without recomputing them.
		return fStackFrames.size();
	}

	@Override
	public IJavaThreadGroup getThreadGroup() throws DebugException {
		return javaThread.getThreadGroup();
	}

	@Override
	public boolean isDaemon() throws DebugException {
		return javaThread.isDaemon();
	}

	/**
	 * A new rule is made on each call; rules made for the same thread object conflict with each
	 * other, so jobs using them run one at a time per thread.
	 */
	public ISchedulingRule getThreadRule() {
		return new SerialPerObjectRule(this);
	}

	/**
	 * Scheduling rule that conflicts only with another rule of this kind for the same object,
	 * compared by identity, and contains only itself.
	 */
	class SerialPerObjectRule implements ISchedulingRule {
		private Object fObject = null;

		public SerialPerObjectRule(Object object) {
			fObject = object;
		}

		public boolean contains(ISchedulingRule rule) {
			return (rule == this);
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if (rule instanceof SerialPerObjectRule) {
				SerialPerObjectRule sRule = (SerialPerObjectRule) rule;
				return fObject == sRule.fObject;
			}
			return false;
		}
	}

	/**
	 * The resume event is fired only when the thread reports itself suspended, which is never the
	 * case during a COBOL step.
	 */
	public synchronized void resumedFromClassPrepare() {
		if (isSuspended()) {
			fireResumeEvent(DebugEvent.CLIENT_REQUEST);
		}
	}

	@Override
	public IJavaObject getThreadObject() throws DebugException {
		return javaThread.getThreadObject();
	}

}
