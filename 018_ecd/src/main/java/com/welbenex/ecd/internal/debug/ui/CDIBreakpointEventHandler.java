/*
 * Keeps COBOL line breakpoints, COBOL watchpoints and the Java line breakpoints they map to in
 * step, by listening to the debug breakpoint manager and to post-build workspace changes. startup
 * registers both listeners and shutdown removes them. Between them, removals cascade from COBOL to
 * Java breakpoints and back, and edits to a mapped Java breakpoint are copied onto its COBOL
 * breakpoint on a background thread once builds finish. When a build adds or replaces a generated
 * .java file that maps back to a COBOL source, that source is queued in bkptRefreshList. A
 * refresher thread waits for builds, then drains the queue on the display thread, reinstalling
 * Java breakpoints that COBOL breakpoints have lost.
 */
package com.welbenex.ecd.internal.debug.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;

public class CDIBreakpointEventHandler implements IBreakpointListener, IResourceChangeListener, ICobolRuntime
{
	/**
	 * Created lazily on the first POST_BUILD event that carries a delta, and reused for every
	 * later event.
	 */
	private IResourceDeltaVisitor myResourceDeltaVisitor;
	/**
	 * Mask of both move flags; an ADDED delta with either flag set is a move rather than a new
	 * file, and is not queued.
	 */
	private static final int MOVED = IResourceDelta.MOVED_FROM | IResourceDelta.MOVED_TO;
	/**
	 * The most recently started refresher; a new one is started only when this is null or no
	 * longer alive.
	 */
	Thread bkptRefresherThread;
	/**
	 * Resources waiting to be refreshed, in order of arrival; it is filled from the resource
	 * listener and drained on the display thread, so each access locks the list itself.
	 */
	ArrayList<IResource> bkptRefreshList = new ArrayList<>();
	
	/**
	 * Must be paired with shutdown; the resource listener is registered for POST_BUILD only, so
	 * resourceChanged sees generated Java files after the build has written them.
	 */
	public void startup()
	{
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
	}
	
	public void shutdown()
	{
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	public void breakpointAdded(IBreakpoint bkpt)
    {
		
    }
	
	/**
	 * Handles three cases: a COBOL line breakpoint takes its Java breakpoint with it; a watchpoint
	 * is withdrawn from running COBOL debug targets; a Java line breakpoint marked with the COBOL
	 * attribute takes its COBOL breakpoint with it. Removing with delete set to true deletes the
	 * marker, so the marker-exists checks stop the echoed removal from cascading back a second
	 * time.
	 */
	public void breakpointRemoved(IBreakpoint bkpt, IMarkerDelta delta)
    {
		IBreakpointManager bkMan = DebugPlugin.getDefault().getBreakpointManager();
		if (bkpt instanceof ICobolLineBreakpoint)
		{
			try
			{
				ICobolLineBreakpoint bkptCobol = (ICobolLineBreakpoint) bkpt;
				IBreakpoint bkptJava = bkptCobol.getJavaLineBreakpoint();
				if (bkptJava != null)
				{
					IMarker javaMarker = bkptJava.getMarker();
					if (javaMarker != null && javaMarker.exists())
					{
						bkMan.removeBreakpoint(bkptJava, true);
					}
				}
			}
			catch (CoreException e)
			{
				CDIDebugUIPlugin.log(e);
			}
		}
		else if (bkpt instanceof CobolWatchpoint)
		{
			CobolWatchpoint wpt = (CobolWatchpoint) bkpt;
			IDebugTarget[] debugTargets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
			IStackFrame stackFrame;
			CDIStackFrame cdiStackFrame;
			// Declared outside the target loop and never reset, so the watchpoint is switched off
			// in at most one frame across all targets: the first frame whose program matches.
			boolean foundIt = true;
			for (int i = 0; i < debugTargets.length; i++)
			{
				// Reset for each target, so removeFromLaunch is sent once per COBOL debug target,
				// using that target's first CDI stack frame as the calling context.
				boolean first = true;
		    	IDebugTarget debugTarget = debugTargets[i];
		    	if (debugTarget instanceof CDIDebugTarget)
		    	{
		    		CDIDebugTarget cdiDebugTarget = (CDIDebugTarget) debugTarget;
					try
					{
						IThread[] threads = debugTarget.getThreads();
						IStackFrame[] stackFrames=null;
						for (int t = 0; t<threads.length; t++)
						{
							if (threads[t] instanceof CDIThread)
							{
								stackFrames = ((CDIThread) threads[t]).getStackFrames();
								for (int s=0; s<stackFrames.length; s++)
								{
									stackFrame = stackFrames[s];
									if (stackFrame instanceof CDIStackFrame)
									{
										cdiStackFrame = (CDIStackFrame) stackFrame;
										
										if (first)
										{
											// Remove the Watchpoint from the WatchpointSet object
											first = false;
											// The three watchpoint fields are turned into values
											// in the debuggee so they can be passed to
											// removeFromLaunch(String, String, String).
											IJavaValue progName = cdiDebugTarget.newValue(wpt.getProgramName());
											IJavaValue varName = cdiDebugTarget.newValue(wpt.getVariableName());
											IJavaValue indexVals = cdiDebugTarget.newValue(wpt.getIndexVals());
											cdiDebugTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", cdiStackFrame, cdiDebugTarget.getWatchpointSet(), "removeFromLaunch", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V", new IJavaValue[] {progName, varName, indexVals});
										}
										
										// The program name is the declaring type name up to the
										// first "_Prc_"; for example, a type "PAYROLL_Prc_MAIN"
										// gives "PAYROLL", which matches a watchpoint on program
										// "PAYROLL".
										if (foundIt && cdiStackFrame.getDeclaringTypeName().split("_Prc_")[0].equals(wpt.getProgramName()))
										{
											// IF Program Is Loaded in Memory, then Turn off The Watchpoint Breakpoint
											foundIt = false;
											// The variable is looked up starting from the frame's
											// top variable. A null or JDI null result means it
											// can't be reached here, and the whole method returns
											// at once, skipping any remaining frames and targets.
											CDIVariable topLevelVariable = (CDIVariable) cdiStackFrame.getTopVariable();
											IJavaObject cobObj = null;
											IThread currentThread;
											currentThread = cdiStackFrame.getCobolThread().getJavaThread();
											
											cobObj = (IJavaObject) topLevelVariable.getValue();
											IJavaValue currentVariable = CDIDebugPlugin.getCobolHoverVariable(wpt.getVariableName(), "", "ConditionalBreakPoint CobolParsers", cdiStackFrame, cobObj);
											if (currentVariable instanceof JDINullValue || currentVariable == null) return;
											cobObj = (IJavaObject) currentVariable;
											
											// Now Check if we have Subscript Values
											if (!wpt.getIndexVals().isEmpty())
											{
												// The subscripts go as one string to the variable's
												// idx method, which returns the element variable, so
												// the watch is removed from that element rather than
												// from the whole table.
												IJavaValue subscripts = cdiDebugTarget.newValue(wpt.getIndexVals());

												String signature = "(Ljava/lang/String;)Lcom/welbenex/ecs/exec/Variable;";
												currentVariable = cdiDebugTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", cdiStackFrame, cobObj, "idx", signature, new IJavaValue[] {subscripts});

												if (currentVariable instanceof JDINullValue || currentVariable == null) return;
												cobObj = (IJavaObject) currentVariable;
											}

											cdiDebugTarget.sendMessageIDE("ConditionalBreakPoint CobolParsers", cdiStackFrame, cobObj, "removeWatchpointBreak", "()V", null);
										}
									}
								}
							}
						}
					}
					catch (DebugException e)
					{
						// A debug failure is logged per target; the loop then continues with the
						// next debug target.
						CDIDebugUIPlugin.log(e);
					}
		    	}
			}
		}
		else
		{
			try
			{
				// Only a Java line breakpoint whose marker still exists and carries the COBOL
				// attribute mirrors a COBOL breakpoint. Existence is checked first, so attributes
				// are never read from a marker that the cascade above already deleted.
				if ((bkpt instanceof IJavaLineBreakpoint) && bkpt.getMarker().exists() &&  bkpt.getMarker().getAttribute(ICobolBreakpoint.ATTR_COBOL) != null)
				{
					IJavaLineBreakpoint javaBkpt = (IJavaLineBreakpoint) bkpt;
					ICobolBreakpoint cobolBkpt = CDIDebugModel.getExistingCobolBreakpoint(javaBkpt);
					bkMan.removeBreakpoint(cobolBkpt, true);
				}
			}
			catch (CoreException e)
			{
				CDIDebugUIPlugin.log(e);
			}
		}
    }
	
	/**
	 * Runs on a new thread because it first blocks until manual and automatic builds finish; if
	 * that wait is interrupted or cancelled, the sync is dropped. It then copies the enabled
	 * state, hit count, suspend policy and condition-enabled flag from the Java breakpoint to the
	 * COBOL one, setting each only when the values differ.
	 */
	private void notifyOfJavaBreakpointChange(final ICobolLineBreakpoint bkpt1, final IJavaLineBreakpoint bkpt2, final IMarkerDelta delta)
	{
		new Thread(new Runnable()
		{
			@Override
            public void run()
			{
				try
				{
					// block until pending builds have finished
					IJobManager manager = Job.getJobManager();
					manager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
					manager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
					int i = 0, j = 0;
				}
				catch (InterruptedException ie)
				{
					CDIDebugUIPlugin.log(ie);
					return;
				}
				catch (OperationCanceledException ce)
				{
					CDIDebugUIPlugin.log(ce);
					return;
				}
				
				try
				{
					boolean bkptEnabled = bkpt2.isEnabled();
					// Enabled is copied only when this change toggled it, which is when the
					// delta's old value differs from the current one. Example: old false, now true
					// means changed, so the COBOL breakpoint is enabled if it isn't already. A
					// delta without the attribute counts as old false.
					boolean bkptEnabledChanged = delta.getAttribute(IBreakpoint.ENABLED, false) != bkptEnabled;
					if (bkptEnabledChanged && bkpt1.isEnabled() != bkptEnabled)
						bkpt1.setEnabled(bkptEnabled);
					int bkptHitCount = bkpt2.getHitCount();
					if (bkptHitCount != bkpt1.getHitCount())
						bkpt1.setHitCount(bkptHitCount);
					int bkptSuspendPolicy = bkpt2.getSuspendPolicy();
					if (bkptSuspendPolicy != bkpt1.getSuspendPolicy())
						bkpt1.setSuspendPolicy(bkptSuspendPolicy);
					boolean conditionEnabled = bkpt2.isConditionEnabled();
					if (conditionEnabled != bkpt1.isConditionEnabled())
						bkpt1.setConditionEnabled(conditionEnabled);
				}
				catch (CoreException e)
				{
					CDIDebugUIPlugin.log(e);
				}
			}
		}).start();
	}
	
	/**
	 * Only CHANGED deltas on Java line breakpoints that have an existing COBOL counterpart are
	 * mirrored; any other breakpoint or delta kind is ignored.
	 */
	public void breakpointChanged(IBreakpoint bkpt, IMarkerDelta delta)
	{
		if (delta == null || delta.getKind() != IResourceDelta.CHANGED)
			return;
		if (bkpt instanceof IJavaLineBreakpoint)
		{
			ICobolLineBreakpoint cobolTemp = CDIDebugModel.getExistingCobolBreakpoint((IJavaLineBreakpoint)bkpt);
			if (cobolTemp != null)
				notifyOfJavaBreakpointChange(cobolTemp, (IJavaLineBreakpoint) bkpt, delta);
		}
    }
	
	@Override
    public void resourceChanged(IResourceChangeEvent event)
	{
		IResourceDelta delta;
		switch (event.getType())
		{
			case IResourceChangeEvent.POST_BUILD:
				delta = event.getDelta();
				if (delta == null)
					return;
				if (myResourceDeltaVisitor == null)
				{
					myResourceDeltaVisitor = new IResourceDeltaVisitor()
					{
						@Override
                        public boolean visit(IResourceDelta delta)
						{
							int kind = delta.getKind();
							int flags = delta.getFlags();
							IResource resource = delta.getResource();
		
							if (!(resource instanceof IFile))
								return true;
		
							switch (kind)
							{
								case IResourceDelta.ADDED:
									// A newly added (not moved) .java file in a COBOL project that
									// the project info maps back to a COBOL source queues that
									// source for a refresh.
									if ((flags&MOVED) == 0 && "java".equals(resource.getFileExtension()))
									{
										IProject prj = resource.getProject();
										if (CobolCore.isCobolProject(prj))
										{
											CobolProjectInfo projectInfo = CobolCore.getProjectInfo(prj);
											if (projectInfo != null)
											{
												IResource cobolFile = projectInfo.getCobolFileResource(resource);
												if (cobolFile != null)
												{
													// The refresher thread is started before the file is
													// queued; it first waits for builds, so the add
													// almost always lands before the list is drained.
													// Both this visitor and the display-thread drain
													// lock the plain ArrayList before touching it.
													if (bkptRefresherThread == null || !bkptRefresherThread.isAlive())
														breakpointRefresherThread();
													synchronized (bkptRefreshList)
													{
														bkptRefreshList.add(cobolFile);
													}
												}
											}
										}
									}
									break;
		
								case IResourceDelta.CHANGED:
									// A .java file whose delta has both the CONTENT and REPLACED
									// flags set queues its COBOL source the same way as an
									// addition.
									if ((flags&IResourceDelta.CONTENT) == IResourceDelta.CONTENT &&
										(flags&IResourceDelta.REPLACED) == IResourceDelta.REPLACED &&
										"java".equals(resource.getFileExtension()))
									{
										IProject prj = resource.getProject();
										if (CobolCore.isCobolProject(prj))
										{
											CobolProjectInfo projectInfo = CobolCore.getProjectInfo(prj);
											if (projectInfo != null)
											{
												IResource cobolFile = projectInfo.getCobolFileResource(resource);
												if (cobolFile != null)
												{
													if (bkptRefresherThread == null || !bkptRefresherThread.isAlive())
														breakpointRefresherThread();
													synchronized (bkptRefreshList)
													{
														bkptRefreshList.add(cobolFile);
													}
												}
											}
										}
									}
									
									break;
								default:
								break;
							}
							return true;
						}
					};
				}
				try
				{
					// Any exception from the walk is logged and not rethrown; resources visited
					// before the failure stay queued.
					delta.accept(myResourceDeltaVisitor);
				}
				catch (Exception e)
				{
					CDIDebugUIPlugin.log(e);
				}
				break;
			default:
				return;
		}
    }
	
	/**
	 * Starts a thread that waits for manual and automatic builds, then posts one asynchronous task
	 * that drains bkptRefreshList on the display thread. If either wait fails, the thread exits
	 * without posting, and the queued entries stay until a later refresher drains them.
	 */
	private void breakpointRefresherThread()
	{
		bkptRefresherThread = new Thread(new Runnable()
		{
			@Override
            public void run()
            {
				try
				{
					// block until pending builds have finished
					IJobManager manager = Job.getJobManager();
					manager.join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
					manager.join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
				}
				catch (InterruptedException ie)
				{
					CDIDebugUIPlugin.log(ie);
					return;
				}
				catch (OperationCanceledException ce)
				{
					CDIDebugUIPlugin.log(ce);
					return;
				}
				CDIDebugUIPlugin.getStandardDisplay().asyncExec(new Runnable()
				{
					@Override
                    public void run()
					{
						// Runs on the display thread; each resource is removed after its refresh,
						// so anything queued while draining is handled too.
						while (true)
						{
							IResource resource;
							synchronized (bkptRefreshList)
							{
								// Entries are peeked and removed only after their refresh. New
								// entries are appended at the end, so removing index 0 always
								// drops the one just handled; a file queued twice is refreshed
								// twice.
								if (bkptRefreshList.isEmpty())
									break;
								resource = bkptRefreshList.get(0);
							}
							// Called without the lock held, so the resource listener can keep
							// appending while a refresh runs.
							inner_refreshBreakpoints(resource);
							synchronized (bkptRefreshList)
							{
								bkptRefreshList.remove(0);
							}
						}
					}
				});
            }
		});
		
		bkptRefresherThread.start();
	}

	/**
	 * A COBOL line breakpoint belongs to the refreshed resource if its marker is on that resource,
	 * or if the resource's OS path appears among the copyfile sources of the breakpoint's own
	 * file. Copyfile sources are looked up through the refreshed resource's project; breakpoints
	 * with no project info or no copyfile sources are skipped. Matching breakpoints that have lost
	 * their Java breakpoint are reinstalled.
	 */
	private void inner_refreshBreakpoints(IResource resource)
	{
		IBreakpoint[] bkpts = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugModel.getPluginIdentifier());
		if (bkpts != null)
		{
			for (IBreakpoint b : bkpts)
			{
				if (b instanceof ICobolLineBreakpoint)
				{
					ICobolLineBreakpoint bkpt = (ICobolLineBreakpoint) b;
					IMarker m = bkpt.getMarker();
					if (m != null)
					{
						IResource breakPointResource = m.getResource();
						if (!resource.equals(breakPointResource))
						{
							CobolProjectInfo projectInfo = CobolCore.getProjectInfo(resource.getProject());
							if (projectInfo != null)
							{
								String [] copyFileSources = projectInfo.getCopyfileSourcesAsStrings(breakPointResource);
								if (copyFileSources == null || copyFileSources.length == 0)
									continue;
								ArrayList<String> fileNames = new ArrayList<String>(Arrays.asList(copyFileSources));
								// Copyfile sources are compared as OS path strings, so the
								// resource's location URI is converted to an OS path before the
								// lookup.
								if (!fileNames.contains(URIUtil.toPath(resource.getLocationURI()).toOSString()))
								{
									continue;
								}
							}
							else
								continue;
						}
						
						try
						{
							IJavaLineBreakpoint javaBkpt = bkpt.getJavaLineBreakpoint();
							IMarker javaMarker = null;
							if (javaBkpt != null)
								javaMarker = javaBkpt.getMarker();
					        // A breakpoint whose Java breakpoint and marker still exist is left
					        // untouched.
					        if (javaMarker == null || !javaMarker.exists())
					        {
								// The line, condition, condition-enabled flag and hit count are
								// read before addLineBreakpoint and the condition settings and hit
								// count are written back afterwards, so those settings match their
								// values from before the reinstall.
								int lineNo = bkpt.getLineNumber();
								String condition = bkpt.getMarker().getAttribute("com.welbenex.ecd.debug.core.condition", null);
								boolean conditionEnabled = bkpt.isConditionEnabled();
								int hitCount = bkpt.getHitCount();
								
		        				if (!CDIDebugUIPlugin.getDefault().addLineBreakpoint(breakPointResource, lineNo, bkpt))
		        				{
		        					// If reinstalling the breakpoint failed and there is Java code at the location, then remove the obsolete Cobol breakpoint
							        if (CobolCore.getJavaElements(breakPointResource, true) != null)
									{
							        	DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(bkpt, true);
									}
		        				}
								
		        				// The condition-enabled flag is restored only when a condition
		        				// string was stored; the hit count is always restored, even if the
		        				// reinstall failed and the breakpoint was removed.
		        				if (condition != null)
		        				{
					        		bkpt.setConditionEnabled(conditionEnabled);
		        					bkpt.setCondition(condition);
					            }
				                bkpt.setHitCount(hitCount);
				            }
				        }
				        catch (CoreException e)
				        {
				        	CDIDebugUIPlugin.log(e);
				        }
				        catch (BadLocationException e)
				        {
				        	CDIDebugUIPlugin.log(e);
				        }
					}
				}
			}
		}
	}
}
