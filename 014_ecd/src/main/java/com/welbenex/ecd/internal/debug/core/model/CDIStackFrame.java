/*
 * Wraps a JDT Java stack frame as a COBOL debug frame. Most queries and actions are passed
 * straight to the Java frame, while the Java line number is mapped back to COBOL source positions
 * through the SMAP at sourcePathForSMAP. calculateLocationIfNecessary fills lastInfo and
 * lastJavaLineNumber, and getLineNumber, getCharStart, getCharEnd, getFileId and getCopyReplInd
 * read their results from that cached array. Variables are wrapped as ICobolVariable objects and
 * kept in fVariables once built. Step, drop-to-frame and resume decisions consult the owning
 * CDIThread's freshly computed frame list and the debug target's snapshot flag; drop-to-frame and
 * resume do their work on a new background thread with canIDEQueryJavaThread cleared.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolThread;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

/**
 * Instances are looked up with indexOf in the thread's recomputed frame list by exists,
 * canStepReturn and stepReturn, so those checks depend on the equals method below, which compares
 * the wrapped Java frames.
 */
public class CDIStackFrame extends PlatformObject implements
        ICobolStackFrame {
	/**
	 * Prefix for the trace messages written when CobolCore.debugMode is on.
	 */
	private static final String PGM = "CDIStackFrame";
    private CDIDebugTarget fDebugTarget;
    private ICobolThread cobolThread;
    private IJavaStackFrame javaStackFrame;
    /**
     * Path passed to the CDIDebugModel reverse-mapping calls; it stays null for a non-COBOL frame,
     * and the smoke constructor sets it to its path argument plus ".smap".
     */
    private String sourcePathForSMAP;
    /**
     * When false, variable and line queries go straight to the Java frame, and the char-position
     * and file-ID queries return -1.
     */
    private boolean isCobolSource;
    private int[] lastInfo; // [fileId, startLine, endLine, startJavaLine,
                            // ratio, startPos, endPos, contLineCount,
                            // appearance]
    private int lastJavaLineNumber;

    /**
     * Starts true so the first variable request builds the list; getCobolVariablesList sets it to
     * false after a build, and nothing in this class sets it back.
     */
    private boolean fRefreshVariables = true;

    /**
     * Starts as the immutable empty list; findCobolVariable searches it so that a rebuild reuses
     * the wrappers made for the same Java variables.
     */
    private List<ICobolVariable> fVariables = Collections.emptyList();
    /**
     * Set only by setException; while true, the location is mapped from the debug target's
     * exception line number instead of the frame's current line.
     */
    private boolean isException = false;
    /**
     * Set by the five-argument constructor; when the target's smokeAndMirrors flag is also on,
     * smokeLine replaces the frame's real Java line.
     */
    public boolean isSmoke = false;
    /**
     * Java line used in place of the frame's line for a smoke frame, taken from the constructor's
     * lineStart.
     */
    private int smokeLine;
    public String smokePara;
    
    /**
     * Treats the frame as COBOL and passes a null path, so the SMAP path is derived from the Java
     * frame.
     */
    public CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame) {
        this(thread, javaFrame, null, true);
    }

    /**
     * A null path here means that a COBOL frame gets its SMAP path from
     * CDIDebugModel.getSMAPSourcePath.
     */
    public CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame,
            boolean cobolFrame) {
        this(thread, javaFrame, null, cobolFrame);

    }

    /**
     * Does not chain to the four-argument constructor, so it sets the target, thread and frame
     * itself; unlike that constructor, it always marks the frame as COBOL and appends ".smap" to
     * the given path.
     */
    public CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame,
			String absolutePath, String smokePara, int lineStart) {
    	isSmoke = true;
        setDebugTarget((CDIDebugTarget) thread.getDebugTarget());
        setCobolThread(thread);
        setJavaStackFrame(javaFrame);
        sourcePathForSMAP = absolutePath + ".smap";
        isCobolSource = true;
        smokeLine = lineStart;
        this.smokePara = smokePara;
	}

	/**
	 * Marks the frame as COBOL with an explicit SMAP path.
	 */
	public CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame,
            String absolutePath) {
        this(thread, javaFrame, absolutePath, true);
    }

    /**
     * Casts the thread's debug target to CDIDebugTarget, so the thread must belong to one. For a
     * COBOL frame a non-null path takes precedence over the path derived from the Java frame; for
     * a non-COBOL frame the path stays null.
     */
    public CDIStackFrame(CDIThread thread, IJavaStackFrame javaFrame,
            String absolutePath, boolean cobolFrame) {
        setDebugTarget((CDIDebugTarget) thread.getDebugTarget());
        setCobolThread(thread);
        setJavaStackFrame(javaFrame);
        if (cobolFrame) {
            if (absolutePath != null) {
                sourcePathForSMAP = absolutePath;
            } else {
                sourcePathForSMAP = CDIDebugModel.getSMAPSourcePath(javaFrame);
            }
        }
        isCobolSource = cobolFrame;
    }
    

    public boolean isCobolSource() {
        return isCobolSource;
    }

    public boolean isException() {
		return isException;
	}

  	/**
  	 * One-way switch; once set, calculateLocationIfNecessary maps against the target's exception
  	 * line on every call.
  	 */
  	public void setException() {
		this.isException = true;
	}

	public String getSMAPSourcePath() {
        return sourcePathForSMAP;
    }

    public ICobolThread getCobolThread() {
        return cobolThread;
    }

    public void setCobolThread(ICobolThread thread) {
        cobolThread = thread;
    }

    public IJavaStackFrame getJavaStackFrame() {
        return javaStackFrame;
    }

    public void setJavaStackFrame(IJavaStackFrame frameJava) {
        this.javaStackFrame = frameJava;
    }

    /***************************************************************************
     * IJavaStackFrame delegate methods
     **************************************************************************/

    public IJavaReferenceType getReferenceType() throws DebugException {
        return javaStackFrame.getReferenceType();
    }

    public boolean isVarArgs() throws DebugException {
        return javaStackFrame.isVarArgs();
    }

    /**
     * Snapshot mode turns off drop-to-frame whatever the Java frame allows.
     */
    public boolean canDropToFrame() {
    	if (fDebugTarget.isSnapShotMode)
    		return false;
        return javaStackFrame.canDropToFrame();
    }

    /**
     * Returns as soon as the worker thread has started. The worker clears canIDEQueryJavaThread,
     * calls lockAndReleaseThread, resets data watchpoints, drops the Java frame and waits for the
     * step to end; a DebugException is logged and the flag is restored.
     */
    public void dropToFrame() throws DebugException {
        if (canDropToFrame()) {
        	// Evaluated on the caller's thread before the worker starts; true when this frame
        	// cannot step return, for example when it is the bottom frame of the list.
        	boolean outterType = !canStepReturn();
        	Runnable runnable = new Runnable() {
				public void run() {
		        	try {
			        	fDebugTarget.canIDEQueryJavaThread = false;
			        	fDebugTarget.lockAndReleaseThread("DropToFrame");
			        	((CDIThread)cobolThread).resetDataWatchpoint();
            		    javaStackFrame.dropToFrame();
	                    fDebugTarget.waitForStepEnd(cobolThread.getJavaThread());
	                    // When this frame could step return, Java code is stepped over until the
	                    // top frame maps back to a COBOL line, so the thread comes to rest on
	                    // COBOL source.
	                    if (!outterType) {
				       	    while (true) {
				       	    	List<CDIStackFrame> stack = ((CDIThread)cobolThread).computeStackFrames(true);
				       	    	// A null or empty frame list ends the loop without any more
				       	    	// stepping.
				       	    	if (stack == null || stack.size() == 0)
				       	    		break;
				       	    	IStackFrame frame = stack.get(0).
				       	    			getJavaStackFrame().
				       	    			getThread().
				       	    			getTopStackFrame();
				       	    	IJavaStackFrame javaFrame = (IJavaStackFrame) frame;
				    			// A non-null reverse mapping means the top frame is on a mapped
				    			// COBOL line, so stepping stops here.
				    			int[] tmp = CDIDebugModel.getReverseMappedLine(javaFrame);
				    		    if (tmp != null)
				    		    	break;
								frame.stepOver();
								fDebugTarget.waitForStepEnd((IJavaThread) frame.getThread());
							}
						    // The CHANGE/CONTENT event tells views to refresh; the query flag is
						    // restored only after the event is fired.
						    DebugEvent debugEvent = new DebugEvent(fDebugTarget, DebugEvent.CHANGE, DebugEvent.CONTENT);
						    DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { debugEvent });
						    fDebugTarget.canIDEQueryJavaThread = true;
				       	    return;
	                    }
                		((CDIThread)cobolThread).inner_stepToMainUponSuspend(true, false);
					    DebugEvent debugEvent = new DebugEvent(fDebugTarget, DebugEvent.CHANGE, DebugEvent.CONTENT);
					    DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { debugEvent });
					    fDebugTarget.canIDEQueryJavaThread = true;
		        	} catch (DebugException de) {
			        	fDebugTarget.canIDEQueryJavaThread = true;
	                	CDIDebugPlugin.log(de);
	                }
				}							
			};
			new Thread(runnable).start();
        }
    }

	/**
	 * Unlike canDropToFrame, this ignores snapshot mode and reports only what the Java frame
	 * supports.
	 */
	public boolean supportsDropToFrame() {
		return javaStackFrame.canDropToFrame();
	}

    public boolean isConstructor() throws DebugException {
        return javaStackFrame.isConstructor();
    }

    public boolean isNative() throws DebugException {
        return javaStackFrame.isNative();
    }

    public boolean isStaticInitializer() throws DebugException {
        return javaStackFrame.isStaticInitializer();
    }

    public boolean isSynchronized() throws DebugException {
        return javaStackFrame.isSynchronized();
    }

    public boolean isOutOfSynch() throws DebugException {
        return javaStackFrame.isOutOfSynch();
    }

    public boolean isObsolete() throws DebugException {
        return javaStackFrame.isObsolete();
    }

    public String getDeclaringTypeName() throws DebugException {
        return javaStackFrame.getDeclaringTypeName();
    }

	/**
	 * On failure this returns the exception message instead of throwing, so the caller receives
	 * the message text where a type name would be.
	 */
	public String getProgName() {
		try {
			return javaStackFrame.getDeclaringTypeName();
		} catch (DebugException e) {
			return e.getMessage();
		}
	}

	/**
	 * Joins three parts with colons: the debug target's hash code, the declaring type name up to
	 * its first "_Prc_", and the unique ID of the frame's this object. For a type named
	 * "ABC_Prc_X" the middle part is "ABC", the same as for "ABC" itself. A DebugException yields
	 * its message instead.
	 */
	public String getUniqueProgID() {
		try {
			return getDebugTarget().hashCode() + ":" + javaStackFrame.getDeclaringTypeName().split("_Prc_")[0] + ":"
					+ getThis().getUniqueId();
		} catch (DebugException e) {
			return e.getMessage();
		}
	}

    public String getReceivingTypeName() throws DebugException {
        return javaStackFrame.getReceivingTypeName();
    }

    public String getSignature() throws DebugException {
        return javaStackFrame.getSignature();
    }

    public List<String> getArgumentTypeNames() throws DebugException {
        return javaStackFrame.getArgumentTypeNames();
    }

    public String getMethodName() throws DebugException {
        return javaStackFrame.getMethodName();
    }

    public IJavaVariable findVariable(String name) throws DebugException {
        return javaStackFrame.findVariable(name);
    }

    public String getSourceName() throws DebugException {
        return javaStackFrame.getSourceName();
    }

    public IJavaVariable[] getLocalVariables() throws DebugException {
        return javaStackFrame.getLocalVariables();
    }

    public IJavaObject getThis() throws DebugException {
        return javaStackFrame.getThis();
    }

    public IJavaClassType getDeclaringType() throws DebugException {
        return javaStackFrame.getDeclaringType();
    }

    public boolean wereLocalsAvailable() {
        return javaStackFrame.wereLocalsAvailable();
    }

    /***************************************************************************
     * IStackFrame delegate methods
     **************************************************************************/
    public IThread getThread() {
        // Returns the underlying Java thread held by the COBOL thread, not the CDIThread itself.
        return cobolThread.getJavaThread();
    }

    private List<ICobolVariable> getCobolVariablesList() throws DebugException {
        return getCobolVariablesList(false);
    }

    /**
     * Synchronized so that two callers do not rebuild fVariables at the same time. It rebuilds
     * from the Java frame when the refresh flag is set or when isUpdateFromIDETab is true, and
     * otherwise returns the cached list unchanged.
     */
    private synchronized List<ICobolVariable> getCobolVariablesList(
            boolean isUpdateFromIDETab) throws DebugException {
        if (fRefreshVariables || isUpdateFromIDETab) {
            IVariable[] vars = javaStackFrame.getVariables();

            // With no Java variables the cache becomes empty, but the refresh flag is left as it
            // was, so the next call asks the Java frame again.
            if (vars == null || vars.length == 0) {
                fVariables = Collections.emptyList();
                return fVariables;
            }

            ArrayList<ICobolVariable> newList = new ArrayList<ICobolVariable>();

            int length = 0;
            if (vars != null) {
                length = vars.length;
            }

            for (int i = 0; i < length; i++) {
                IJavaVariable javaVar = (IJavaVariable) vars[i];
                Class<? extends IJavaVariable> clazz = javaVar.getClass();
                // Variables whose runtime class name contains JDIReturnValueVariable are left out
                // of the COBOL view.
                if (clazz.getName().contains("JDIReturnValueVariable")) {
                	continue;
                }
                // Reusing the wrapper from the previous list keeps the same ICobolVariable for a
                // Java variable that is still present; only new Java variables get new wrappers.
                ICobolVariable var = findCobolVariable(javaVar, fVariables);
                if (var == null) {
                    var = CDIVariable.createCobolVariable(this, javaVar);
                }
                // createCobolVariable can return null, and that Java variable is then dropped from
                // the list.
                if (var != null) {
                	newList.add(var);
                }
            }

            // The old list is replaced as a whole, so wrappers for Java variables that have gone
            // are discarded.
            fVariables = newList;
            fRefreshVariables = false;
        }
        return fVariables;
    }

    /**
     * Linear search comparing each wrapper's Java variable with equals; a null list or no match
     * returns null.
     */
    private ICobolVariable findCobolVariable(IVariable jVar,
            List<ICobolVariable> list) {
        if (list == null) {
            return null;
        }

        int size = list.size();
        for (int i = 0; i < size; i++) {
            ICobolVariable cVar = list.get(i);
            if (cVar.getJavaVariable().equals(jVar)) {
                return cVar;
            }
        }

        return null;
    }

    /**
     * A non-COBOL frame shows the raw Java variables; a COBOL frame shows the cached wrappers as
     * an array copy.
     */
    public IVariable[] getVariables() throws DebugException {
        if (!isCobolSource()) {
            return javaStackFrame.getVariables();
        }

        List<ICobolVariable> list = getCobolVariablesList();
        return list.toArray(new IVariable[list.size()]);
    }

    public boolean hasVariables() throws DebugException {
        if (!isCobolSource()) {
            return javaStackFrame.hasVariables();
        }
        // Building the list here means that this check also fills the cache.
        return getCobolVariablesList().size() > 0;
    }

    /**
     * Returns whether lastInfo now holds a mapping. The exception case is tested before the cache
     * check, so an exception frame is mapped again on every call, while other frames are mapped
     * again only when their Java line differs from lastJavaLineNumber.
     */
    private boolean calculateLocationIfNecessary() throws DebugException {
        // getFileId reaches this for a non-suspended frame; getLineNumber and its siblings check
        // isSuspended first.
        if (!javaStackFrame.isSuspended()) {
            // Frames that are not suspended only report whether a location
            // is already known
            return lastInfo != null;
        }
        try {
			int javaLineNumber = javaStackFrame.getLineNumber();
			// For a smoke frame under smokeAndMirrors, the recorded smokeLine replaces the real
			// line for both the mapping and the cache key.
			if (fDebugTarget.smokeAndMirrors && isSmoke)
				javaLineNumber = smokeLine;

			if (isException) {
                lastInfo = CDIDebugModel.getReverseMappedExceptionLine(
                		 javaStackFrame, 
                		 sourcePathForSMAP, 
                		 fDebugTarget.getJavaExceptionLineNum());
				// The exception line is recorded as the mapped Java line, so getLineNumber
				// computes its offset from it.
				lastJavaLineNumber = fDebugTarget.getJavaExceptionLineNum();
				return true;
            }
            // Cache hit: the same Java line as the last mapping, so the previous lastInfo is still
            // valid.
            if (lastInfo != null && lastJavaLineNumber == javaLineNumber) {
                return true;
            }
            // The smoked mapping uses only the SMAP path and the chosen line; the normal mapping
            // lets CDIDebugModel read the Java frame itself.
            if (fDebugTarget.smokeAndMirrors) {
                lastInfo = CDIDebugModel.getSmokedReverseMappedLine(
                        sourcePathForSMAP, javaLineNumber);
            } else {
                lastInfo = CDIDebugModel.getReverseMappedLine(javaStackFrame,
                        sourcePathForSMAP);
            }
            // The line is recorded even when the mapping is null, and the cache test above needs a
            // non-null lastInfo, so an unmapped line is tried again next time.
            lastJavaLineNumber = javaLineNumber;
            return (lastInfo != null);
        } catch (DebugException ex) {
            // A failure is logged and reported as no location, and lastInfo keeps whatever it held
            // before.
            CDIDebugPlugin.log(ex);
        }
        return false;
    }

    public int getLineNumber() throws DebugException {
        if (!isCobolSource()) {
            return javaStackFrame.getLineNumber();
        }
        if (isSuspended()) {
            if (!calculateLocationIfNecessary()) {
                return -1;
            }
            if (lastInfo == null) {
                return -1;
            }
            return lastInfo[1] + (lastJavaLineNumber - lastInfo[3])
                    / lastInfo[4];
        }
        return -1;
    }

    /**
     * A non-COBOL frame gets 0, while a missing mapping, a frame that is not suspended or a
     * DebugException gives -1; otherwise the value comes from lastInfo[9].
     */
    public int getCopyReplInd() {
        if (!isCobolSource()) {
            return 0;
        }

        if (isSuspended()) {
            try {
                if (!calculateLocationIfNecessary()) {
                    return -1;
                }
            } catch (DebugException ex) {
                return -1;
            }
            if (lastInfo == null) {
                return -1;
            }
            return lastInfo[9];

        }
        return -1;
    }

    /**
     * Only while suspended: passes the SMAP path and the result of getCopyReplInd to
     * CDIDebugModel.getCopyReplaceInfo; otherwise returns null.
     */
    public String getCopyReplString() {
        if (isSuspended()) {
            String sourcePath = sourcePathForSMAP;
            int pos = sourcePath.indexOf("_Prc_");
            if (pos != -1) {
                sourcePath = sourcePath.replaceFirst("_Prc_.*", ".java.smap");
            }
            return CDIDebugModel.getCopyReplaceInfo(javaStackFrame,
                    sourcePathForSMAP, getCopyReplInd());
        }
        return null;
    }

    /**
     * Returns lastInfo[5], the start position in the COBOL source, after the same suspended and
     * mapping checks as getLineNumber.
     */
    public int getCharStart() throws DebugException {
        if (!isCobolSource()) {
            return -1;
        }
        if (isSuspended()) {
            if (!calculateLocationIfNecessary()) {
                return -1;
            }
            if (lastInfo == null) {
                return -1;
            }
            return lastInfo[5];
        }
        return -1;
    }

    /**
     * Reads lastInfo right after getCharStart has refreshed it. A negative end position becomes
     * start + 1, so a start of 250 with an end of -1 gives 251, a one-character range.
     */
    public int getCharEnd() throws DebugException {
        int start = getCharStart();
        if (start >= 0) {
            int retval = lastInfo[6];
            if (retval < 0) {
                return start + 1;
            } else {
                return retval;
            }
        }
        return -1;
    }

    /**
     * Returns the "file ID" for this stack frame. For non-Cobol frames, returns
     * -1.
     */
    public int getFileId() throws DebugException {
        // Unlike getLineNumber, this does not test isSuspended itself and leaves that case to
        // calculateLocationIfNecessary.
        if (!isCobolSource()) {
            return -1;
        }
        // while the thread runs a call (a COBOL view's, into the program) the frame keeps the file it knows
        if (!calculateLocationIfNecessary() || lastInfo == null) {
            return -1;
        }
        return lastInfo[0];
    }

    public String getName() throws DebugException {
        return javaStackFrame.getName();
    }

    public IRegisterGroup[] getRegisterGroups() throws DebugException {
        return javaStackFrame.getRegisterGroups();
    }

    public boolean hasRegisterGroups() throws DebugException {
        return javaStackFrame.hasRegisterGroups();
    }

    /***************************************************************************
     * IJavaModifiers delegate methods
     **************************************************************************/

    public boolean isPublic() throws DebugException {
        return javaStackFrame.isPublic();
    }

    public boolean isPrivate() throws DebugException {
        return javaStackFrame.isPrivate();
    }

    public boolean isProtected() throws DebugException {
        return javaStackFrame.isProtected();
    }

    public boolean isPackagePrivate() throws DebugException {
        return javaStackFrame.isPackagePrivate();
    }

    public boolean isFinal() throws DebugException {
        return javaStackFrame.isFinal();
    }

    public boolean isStatic() throws DebugException {
        return javaStackFrame.isStatic();
    }

    public boolean isSynthetic() throws DebugException {
        return javaStackFrame.isSynthetic();
    }

    /**
     * Every frame reports the COBOL debug model's plugin identifier, not the Java one.
     */
    public String getModelIdentifier() {
        return CDIDebugModel.getPluginIdentifier();
    }

    public IDebugTarget getDebugTarget() {
        return fDebugTarget;
    }

    public CDIDebugTarget getCDIDebugTarget() {
        return fDebugTarget;
    }

    private void setDebugTarget(CDIDebugTarget debugTarget) {
        this.fDebugTarget = debugTarget;
    }

    public ILaunch getLaunch() {
        return javaStackFrame.getLaunch();
    }

    /**
     * Requires that this frame is still in the thread's frame list, is the top frame and is not
     * obsolete, and that the COBOL thread allows step-into; a DebugException is logged and gives
     * false.
     */
    public boolean canStepInto() {
    	if (fDebugTarget.isSnapShotMode)
    		return false;
    	if (CobolCore.debugMode) CobolCore.debug(PGM + ".canStepInto(): start. ");
        try {
            return exists() && isTopStackFrame() && !isObsolete()
                    && getCobolThread().canStepInto();
        } catch (DebugException de) {
            CDIDebugPlugin.log(de);
        }
        return false;
    }

    /**
     * Does not require the top frame, because stepOver on a lower frame steps to that frame
     * instead.
     */
    public boolean canStepOver() {
    	if (fDebugTarget.isSnapShotMode)
    		return false;
    	if (CobolCore.debugMode) CobolCore.debug(PGM + ".canStepOver(): start. ");
        try {
            return exists() && !isObsolete()
                    && getCobolThread().canStepOver();
        } catch (DebugException de) {
            CDIDebugPlugin.log(de);
        }
        return false;
    }

    /**
     * Recomputes the thread's frame list on each call. It returns false for the last frame in the
     * list, or when the next frame in the list reports isObsolete; otherwise the COBOL thread
     * decides.
     */
    public boolean canStepReturn() {
    	if (fDebugTarget.isSnapShotMode)
    		return false;
        try {
            if (!exists() || isObsolete()) {
                return false;
            }

            List<CDIStackFrame> frames = ((CDIThread) getCobolThread())
                    .computeStackFrames();
            if (frames == null || frames.isEmpty()) {
                return false;
            }

            // The last element of the list is the bottom frame, which has no caller to return to.
            boolean isBottomFrame = equals(frames.get(frames.size() - 1));
            boolean isCallerCobolFrame = false;
            if (!isBottomFrame) {
                int idx = frames.indexOf(this);
                if (idx < frames.size() - 1) {
                    // The frame just after this one in the list is its caller.
                    CDIStackFrame caller = frames.get(idx + 1);
                    isCallerCobolFrame = caller.isObsolete();
                }
            }
            return !isBottomFrame && !isCallerCobolFrame
                    && getCobolThread().canStepReturn();
        } catch (DebugException de) {
            CDIDebugPlugin.log(de);
        }
        return false;
    }

    public boolean isStepping() {
        return javaStackFrame.isStepping();
    }

    public void stepInto() throws DebugException {
        if (!canStepInto()) {
            return;
        }
        getCobolThread().stepInto();
    }

    public void stepOver() throws DebugException {
        if (!canStepOver()) {
			return;
		}
        // Only the top frame does a plain step-over; a lower frame runs until this frame is on top
        // again through stepToFrame.
        if (isTopStackFrame()) {
        	getCobolThread().stepOver();
        } else {
        	((CDIThread) getCobolThread()).stepToFrame(this);
        }
    }

    public void stepReturn() throws DebugException {
        if (!canStepReturn()) {
			return;
		}
        // A lower frame returns by stepping to its caller, the next frame in a freshly computed
        // list; if this frame is not found or is last, nothing happens.
        if (isTopStackFrame()) {
            getCobolThread().stepReturn();
        } else {
        	List<CDIStackFrame> frames = ((CDIThread) getCobolThread())
        			.computeStackFrames();
            int idx = frames.indexOf(this);
            if (idx >= 0 && idx < frames.size() - 1) {
            	CDIStackFrame caller = frames.get(idx + 1);
            	((CDIThread) getCobolThread()).stepToFrame(caller);
            }
        }
    }

    /**
     * Snapshot mode turns off resume whatever the Java frame allows.
     */
    public boolean canResume() {
    	if (fDebugTarget.isSnapShotMode)
    		return false;
        return javaStackFrame.canResume();
    }

    public boolean canSuspend() {
        return javaStackFrame.canSuspend();
    }

    public boolean isSuspended() {
        return javaStackFrame.isSuspended();
    }

    /**
     * Like dropToFrame, this returns before the frame resumes. The worker clears
     * canIDEQueryJavaThread, releases the thread lock, resets data watchpoints and then resumes,
     * restoring the flag on success or after logging a failure.
     */
    public void resume() throws DebugException {
    	Runnable runnable = new Runnable() {
			public void run() {
	        	try {
		        	fDebugTarget.canIDEQueryJavaThread = false;
		        	fDebugTarget.lockAndReleaseThread("Resume");
		        	((CDIThread)cobolThread).resetDataWatchpoint();
		            javaStackFrame.resume();
		            fDebugTarget.canIDEQueryJavaThread = true;
	        	} catch (DebugException de) {
		        	fDebugTarget.canIDEQueryJavaThread = true;
                	CDIDebugPlugin.log(de);
                }
			}
		};
      	
		new Thread(runnable).start();
    }

    public void suspend() throws DebugException {
        javaStackFrame.suspend();
    }

    public boolean canTerminate() {
        return javaStackFrame.canTerminate();
    }

    public boolean isTerminated() {
        return javaStackFrame.isTerminated();
    }

    public void terminate() throws DebugException {
        javaStackFrame.terminate();
    }

    /**
     * Returns this frame for the COBOL frame, Java frame, Java modifiers and debug element
     * interfaces; any other adapter request goes to PlatformObject.
     */
    public Object getAdapter(Class adapter) {
        if (adapter == ICobolStackFrame.class
                || adapter == IJavaStackFrame.class
                || adapter == IJavaModifiers.class
                || adapter == IDebugElement.class) {
            return this;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Recomputes the thread's frame list on every call and matches by the wrapped Java frame, so a
     * wrapper whose Java frame is gone reports false.
     */
    protected boolean exists() throws DebugException {
    	if (CobolCore.debugMode) CobolCore.debug(PGM + ".exists(): start. ");
        List<CDIStackFrame> validFrames = ((CDIThread) getCobolThread())
                .computeStackFrames();
        return validFrames.indexOf(this) != -1;
    }

    /**
     * Compares with the thread's top frame using equals, so a different wrapper around the same
     * Java frame still counts as the top.
     */
    protected boolean isTopStackFrame() throws DebugException {
        IStackFrame topFrame = getCobolThread().getTopStackFrame();
        return topFrame != null && topFrame.equals(this);
    }

    /**
     * Equality follows the wrapped Java frame, and hashCode follows it to match.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CDIStackFrame) {
            CDIStackFrame wrapper = (CDIStackFrame) obj;
            return javaStackFrame.equals(wrapper.getJavaStackFrame());
        }
        return super.equals(obj);
    }

    /**
     * Uses the Java frame's hash so that equal wrappers hash alike in lists and maps.
     */
    public int hashCode() {
        return javaStackFrame.hashCode();
    }

    /**
     * True only when step-into is possible and the debug target has at least one step filter.
     */
    public boolean canStepWithFilters() {
    	boolean bln = canStepInto();
    	if (bln) {
            String[] filters = fDebugTarget.getStepFilters();
            bln = filters != null && filters.length > 0;
    	}
    	return bln;
    }
    
    /**
     * Passes the call to the COBOL thread without checking canStepWithFilters first.
     */
    public void stepWithFilters() throws DebugException {
        getCobolThread().stepWithFilters();
    }

    public String getSourcePath(String stratum) throws DebugException {
        return javaStackFrame.getSourcePath(stratum);
    }

    public String getSourcePath() throws DebugException {
        return javaStackFrame.getSourcePath();
    }

    public int getLineNumber(String stratum) throws DebugException {
        return javaStackFrame.getLineNumber(stratum);
    }

    public String getSourceName(String stratum) throws DebugException {
        return javaStackFrame.getSourceName(stratum);
    }

    public boolean canForceReturn() {
        return javaStackFrame.canForceReturn();
    }

    public void forceReturn(IJavaValue value) throws DebugException {
        javaStackFrame.forceReturn(value);
    }

	/**
	 * Returns the first COBOL variable. When that variable's reference type name ends in "$Prc",
	 * it returns instead the wrapper for its child named this$0, matched ignoring case while
	 * searching from the last child backward. An empty list gives null, and a DebugException is
	 * printed and gives null.
	 */
	public ICobolVariable getTopVariable(){
		String vname = null;
        IDebugElement variable = null;
        IVariable [] v = null;
        int i=0;
        try {
           	List<ICobolVariable> variables = getCobolVariablesList();
           	if (variables.isEmpty())
           		return null;
           	variable = (IDebugElement) variables.get(0);
           	ICobolVariable cv = (ICobolVariable)variable;
           	String rtn = cv.getReferenceTypeName();
           	
           	// For a $Prc variable, prefer its enclosing this$0 instance
           	if (rtn.endsWith("$Prc")){
           		v = cv.getJavaVariable().getValue().getVariables();
           		for (i = v.length-1; i >=0; i--){
               		vname = v[i].getName();
               		if (vname.equalsIgnoreCase("this$0")){
               			//	this$0	clnm8405.clnm8405(id=21)
               			IJavaVariable jvthis$0 = (IJavaVariable) v[i];
						ICobolVariable cvthis$0 = findCobolVariable(jvthis$0, fVariables);
						// When no wrapper exists yet, a new CDIVariable is appended to fVariables
						// so that later lookups and rebuilds reuse it.
						if (cvthis$0 == null) {
							cvthis$0 = new CDIVariable(this, jvthis$0);
							fVariables.add(cvthis$0);
						}

               			variable = cvthis$0;
               			break;
               		}
           		}
           	}
		} catch (DebugException e) {
			e.printStackTrace();
			return null;
		}
       	
		return (ICobolVariable) variable;
		
	}

	/**
	 * Does nothing; no category state is kept by this frame.
	 */
	public void resetCategory() {
	}

	/**
	 * Returns null, since no category is tracked.
	 */
	public Category getCategory() {
		return null;
	}

}
