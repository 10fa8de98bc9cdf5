/*
 * Wraps a JDT Java debug target so that a Cobol program running on the JVM appears as its own
 * debug target. Most queries and commands pass straight to the wrapped target, and Java threads
 * are wrapped as CDIThread objects in a cached list that is rebuilt after thread events. As a
 * debug event filter, it re-sources the Java target's and Java threads' events to this target and
 * its threads. It also acts on breakpoint hits according to their marker attributes, often
 * stepping the thread and dropping the raw event. A fair lock and the canIDEQueryJavaThread flag
 * keep IDE calls on the debuggee thread from interleaving with those steps, and cleanup
 * unregisters everything when the target ends.
 */
package com.welbenex.ecd.internal.debug.core.model;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolDebugTarget;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.debug.core.ICobolVariable;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.InconsistentDebugInfoException;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.NativeMethodException;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VMMismatchException;
import com.sun.jdi.VMOutOfMemoryException;
import com.sun.jdi.request.DuplicateRequestException;
import com.sun.jdi.request.InvalidRequestStateException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.IDebugEventFilter;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdi.hcr.OperationRefusedException;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaHotCodeReplaceListener;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaThreadGroup;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.internal.debug.core.model.JDIStackFrame;
import org.eclipse.jdt.internal.debug.core.model.JDIThread;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class CDIDebugTarget extends PlatformObject implements ICobolDebugTarget, IDebugEventSetListener, IDebugEventFilter, ILaunchListener, ICobolRuntime
{
	/**
	 * Fair lock shared by the IDE call paths (sendMessageIDE) and the event-filter step sequences.
	 * Fairness hands the lock over in arrival order, so a queued IDE query cannot barge ahead of a
	 * step sequence that asked for the lock earlier.
	 */
	private final ReentrantLock	debugLockObj	= new ReentrantLock(	true );
	
	/**
	 * Taking and at once releasing the lock does not hold it. It only blocks until every thread
	 * queued or holding the lock before this call has finished with it. Filter code calls this
	 * after clearing canIDEQueryJavaThread, so any IDE call already in flight completes before the
	 * step starts.
	 */
	public void lockAndReleaseThread( String tag )
	{
		debugLockObj.lock();
		debugLockObj.unlock();
		
		//reset for IDE Evaluations
		isDebugExecution = true;
	}

	/**
	 * Cleared by the event filter for the length of a step it drives, and set again afterwards.
	 * While it is false, both sendMessageIDE variants keep spinning instead of calling into the
	 * debuggee.
	 */
	protected boolean canIDEQueryJavaThread	= true;
	/**
	 * True means the next frame-based sendMessageIDE must first notify the Cobol runtime through
	 * returnCobolExcepToIDE. It is cleared once that notice has been attempted on a CDIVariable
	 * top variable.
	 */
	protected boolean	isDebugExecution = true;

	public boolean canIDESendMessage()
	{
		return canIDEQueryJavaThread;
	}

	/**
	 * Takes the lock and keeps it. Until the caller releases it through getDebugLockObj, every
	 * sendMessageIDE and lockAndReleaseThread call blocks.
	 */
	public void lockJavaThread( String name )
	{
		debugLockObj.lock();
	}

	public ReentrantLock getDebugLockObj()
	{
		return debugLockObj;
	}

	/**
	 * Whether the thread is only quietly suspended while a breakpoint hit decides whether it stops
	 * (its condition is evaluated on the thread): no query or step end may act on it meanwhile.
	 */
	private static boolean isSuspendVoteInProgress( IJavaThread thread )
	{
		return thread instanceof JDIThread && ( ( JDIThread )thread ).isSuspendVoteInProgress();
	}

	/**
	 * Blocks the calling thread, retrying, until IDE queries are allowed and the thread is not in
	 * a running step or a breakpoint's suspend vote. Each pass takes and releases the fair lock,
	 * so flow code holding it for a step is never interleaved. The lock is always released before
	 * returning. It returns null if the thread has terminated or the call fails.
	 */
	public IJavaValue sendMessageIDE( String logString, CDIStackFrame sf, IJavaObject javaObj, String method, String sig, IJavaValue[] args )
	{
		// keep retrying until the thread may be queried
		while ( true )
		{
			debugLockObj.lock();
			// The outer loop re-tests this condition with a fresh lock each pass. The condition
			// passes when queries are allowed, and either the thread is not stepping or it is
			// already suspended, and no suspend vote is running.
			if ( canIDEQueryJavaThread && ( !sf.getCobolThread().isStepping() || sf.getCobolThread().isSuspended() ) && !isSuspendVoteInProgress( sf.getCobolThread().getJavaThread() ) )
			{
				if( sf.getCobolThread().isTerminated() )
				{
					debugLockObj.unlock();
					return null;
				}
				
				// The inner loop retries only on status code 100 and keeps holding the lock across
				// those retries, so no step sequence can start between attempts.
				while ( true )
				{
					IJavaValue retVal;
					try
					{
						// On the first call after lockAndReleaseThread, the runtime object behind
						// the frame's top variable is sent returnCobolExcepToIDE(true, logString)
						// before the requested method runs. Both argument values must have been
						// created for that send to happen.
						if ( isDebugExecution )
						{
							ICobolVariable cvar = sf.getTopVariable();
							if ( cvar != null && cvar instanceof CDIVariable )
							{
								IJavaObject jo = ( IJavaObject )cvar.getValue();
								IJavaValue[] iargs = new IJavaValue[ 2 ];
								iargs[ 0 ] = newValue( true );
								iargs[ 1 ] = newValue( logString );

								if ( iargs[ 0 ] != null && iargs[ 1 ] != null )
									jo.sendMessage( "returnCobolExcepToIDE", "(ZLjava/lang/String;)V", iargs, sf.getCobolThread().getJavaThread(), false );

								isDebugExecution = false;
							}
						}

						retVal = javaObj.sendMessage( method, sig, args, sf.getCobolThread().getJavaThread(), false );
					}
					catch ( DebugException e )
					{
						// Code 100 makes the same sendMessage be retried at once. Any other
						// failure is printed and yields null after the lock is released.
						if( e.getStatus().getCode() == 100 )
							continue;
						
						System.out.println( "Hold=>" + debugLockObj.getHoldCount() + "  Error:-" + logString + ":" + method + "  Err Messg=>"+ e.getStatus().getMessage() + "  Err Messg=>" + e.getStatus().getCode() );
						e.printStackTrace();
						debugLockObj.unlock();
						return null;
					}
					debugLockObj.unlock();
					return retVal;
				}
			}
			debugLockObj.unlock();
		}
	}

	/**
	 * Same retry and locking rules as the stack-frame variant, but keyed on a CDIThread directly
	 * and without the one-time returnCobolExcepToIDE notice.
	 */
	public IJavaValue sendMessageIDE( String logString, CDIThread cdiThread, IJavaObject javaObj, String method, String sig, IJavaValue[] args )
	{
		// keep retrying until the thread may be queried
		while ( true )
		{
			debugLockObj.lock();
			if ( canIDEQueryJavaThread && ( !cdiThread.isStepping() || cdiThread.isSuspended() ) && !isSuspendVoteInProgress( cdiThread.getJavaThread() ) )
			{
				if( cdiThread.isTerminated() )
				{
					debugLockObj.unlock();
					return null;
				}
				
				while ( true )
				{
					IJavaValue retVal;
					try
					{
						retVal = javaObj.sendMessage( method, sig, args, cdiThread.getJavaThread(), false );
					}
					catch ( DebugException e )
					{
						if( e.getStatus().getCode() == 100 )
							continue;
						
						System.out.println( "Error:-" + logString + ":" + method );
						e.printStackTrace();
						debugLockObj.unlock();
						return null;
					}
					debugLockObj.unlock();
					return retVal;
				}
			}
			debugLockObj.unlock();
		}
	}

	/**
	 * Runtime exception classes that internalError logs instead of rethrowing. List.contains
	 * compares Class objects by equality, so only these exact classes match and their subclasses
	 * are rethrown.
	 */
	private static List<Class<?>>	fgCDIExceptions = new ArrayList<Class<?>>( 15 );
	static
	{
		fgCDIExceptions.add( ClassNotPreparedException.class );
		fgCDIExceptions.add( InconsistentDebugInfoException.class );
		fgCDIExceptions.add( InternalException.class );
		fgCDIExceptions.add( InvalidStackFrameException.class );
		fgCDIExceptions.add( NativeMethodException.class );
		fgCDIExceptions.add( ObjectCollectedException.class );
		fgCDIExceptions.add( TimeoutException.class );
		fgCDIExceptions.add( VMDisconnectedException.class );
		fgCDIExceptions.add( VMMismatchException.class );
		fgCDIExceptions.add( VMOutOfMemoryException.class );
		// JDI request and hcr exceptions
		fgCDIExceptions.add( DuplicateRequestException.class );
		fgCDIExceptions.add( InvalidRequestStateException.class );
		fgCDIExceptions.add( OperationRefusedException.class );

	}

	/**
	 * Cached CDIThread wrappers. getThreadList replaces the whole list instead of editing it, so a
	 * copy or iterator taken earlier still sees the old contents.
	 */
	private ArrayList<CDIThread> fThreads;
	/**
	 * When true, the next getThreadList rebuilds fThreads from the Java target. Every Java thread
	 * event sets it.
	 */
	private boolean threadsChanged = true;
	private IJavaDebugTarget javaDebugTarget;
	private boolean fSupportsTerminate;
	private boolean fSupportsDisconnect;
	private List<IBreakpoint> fBreakpoints;
	protected IJavaObject watchpointSet;
	/**
	 * File id of the top frame at the last breakpoint stop that fired a CONTENT change. It is
	 * compared against the next stop to decide whether the editor content changed.
	 */
	private int prevFileId = 0;
    /**
     * Java line reported by _debug_getException at the last exception pause. exceptionCobolLineNum
     * holds its reverse-mapped Cobol line and keeps its old value when no mapping is found.
     */
    private int exceptionJavaLineNum	= 0;
    private int exceptionCobolLineNum	= 0;
    /**
     * A single static monitor shared by every target instance. waitForStepEnd waits on it, and any
     * STEP_END suspend seen by the filter wakes all waiters.
     */
    private static final Object lockObject = new Object();
    
    /**
     * Temporary Java line breakpoints that are deleted, and the list cleared, at the next ordinary
     * Cobol breakpoint hit.
     */
    public ArrayList<IJavaLineBreakpoint> runToLine	= new ArrayList<IJavaLineBreakpoint>();
    
    //track snapshot mode!
    public boolean		isSnapShotMode = false;
    /**
     * Set true once snapshot data has been loaded successfully at an abend pause.
     */
    public boolean		smokeAndMirrors = false;

    
	/**
	 * The most recently started Debug-view selection thread. forceStackSelection flags any live
	 * predecessor to stop before starting a new one.
	 */
	StackSelectionEnforcer	stackSelEnforcer;

	public IJavaObject getWatchpointSet()
	{
		return watchpointSet;
	}
	
	public void setPrevFileID( int id )
	{
		prevFileId = id;
	}
	
	public int getPrevFileID()
	{
		return prevFileId;
	}

	/**
	 * The order matters here. The breakpoint listener and the initial breakpoints are set up
	 * first, then the event filter and listener are registered, and only after that is the target
	 * added to the launch and its CREATE event fired.
	 */
	public CDIDebugTarget( IJavaDebugTarget javaDebugTarget, boolean supportsTerminate, boolean supportsDisconnect )
	{
		setJavaDebugTarget( javaDebugTarget );
		fThreads = new ArrayList<CDIThread>( 5 );
		setSupportsTerminate( supportsTerminate );
		setSupportsDisconnect( supportsDisconnect );
		setBreakpoints( new ArrayList<IBreakpoint>( 5 ) );
		initializeBreakpoints();
		// register for debug events
		DebugPlugin.getDefault().addDebugEventFilter( this );
		DebugPlugin.getDefault().addDebugEventListener( this );
		threadsChanged = true;
		getLaunch().addDebugTarget( this );
		fireCreationEvent();
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener( this );
		String pref_snap = getLaunch().getAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT);
		if ( pref_snap != null )
			isSnapShotMode = true;
	}
	
	// Detaches this target from the launch and hands breakpoints, events and launch
	// notifications back to the embedded JavaDebugTarget.
	public void switchDebugger()
	{
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener( this );
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener( this );
		DebugPlugin.getDefault().removeDebugEventListener( this );
		DebugPlugin.getDefault().removeDebugEventFilter( this );
		getLaunch().removeDebugTarget( this );
		fThreads = new ArrayList<CDIThread>(0);
		threadsChanged = false;
		getLaunch().addDebugTarget( javaDebugTarget );
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener( ( ILaunchListener )javaDebugTarget );
	}


	protected void fireCreationEvent()
	{
		fireEvent( new DebugEvent( this, DebugEvent.CREATE ) );
	}

	protected void fireEvent( DebugEvent event )
	{
		DebugPlugin.getDefault().fireDebugEventSet( new DebugEvent[] { event } );
	}

	public void setJavaDebugTarget( IJavaDebugTarget javaDebugTarget )
	{
		this.javaDebugTarget = javaDebugTarget;
	}

	public IJavaDebugTarget getJavaDebugTarget()
	{
		return javaDebugTarget;
	}

	protected void initializeBreakpoints()
	{
		IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
		manager.addBreakpointListener( this );
		IBreakpoint[] breakpoints = manager.getBreakpoints( CDIDebugModel.getPluginIdentifier() );
		for ( int i = 0; i < breakpoints.length; i++ )
		{
			if ( breakpoints[ i ] instanceof ICobolBreakpoint )
			{
				breakpointAdded( ( ICobolBreakpoint )breakpoints[ i ] );
			}
		}
	}

	/**
	 * Returns the <code>List</code> of <code>ICobolBreakpoint</code>'s installed in this target.
	 *
	 * @return lsit of Cobol breakpoints
	 */
	protected List<IBreakpoint> getBreakpoints()
	{
		return fBreakpoints;
	}

	/**
	 * Sets the <code>List</code> of <code>ICobolBreakpoint</code>'s installed in this target.
	 *
	 * @param breakpoints the <code>List</code> of <code>ICobolBreakpoint</code>'s installed in this target
	 */
	private void setBreakpoints( List<IBreakpoint> breakpoints )
	{
		fBreakpoints = breakpoints;
	}

	/**
	 * Returns whether this target supports termination
	 *
	 * @return whether this target supports termination
	 */
	protected boolean supportsTerminate()
	{
		return fSupportsTerminate;
	}

	/**
	 * Sets whether this target supports termination
	 *
	 * @param supportsTerminate whether this target supports termination
	 */
	private void setSupportsTerminate( boolean supportsTerminate )
	{
		fSupportsTerminate = supportsTerminate;
	}

	/**
	 * Returns whether this target supports disconnect
	 *
	 * @return whether this target supports disconnect
	 */
	protected boolean supportsDisconnect()
	{
		return fSupportsDisconnect;
	}

	/**
	 * Sets whether this target supports disconnect
	 *
	 * @param supportsDisconnect whether this target supports disconnect
	 */
	private void setSupportsDisconnect( boolean supportsDisconnect )
	{
		fSupportsDisconnect = supportsDisconnect;
	}

	// Delegates to the underlying Java debug target
	public IJavaVariable findVariable( String varName ) throws DebugException
	{
		return javaDebugTarget.findVariable( varName );
	}

	public IJavaType[] getJavaTypes( String className ) throws DebugException
	{
		return javaDebugTarget.getJavaTypes( className );
	}

	public IJavaValue newValue( boolean value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( byte value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( char value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( double value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( float value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( int value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( long value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( short value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue newValue( String value )
	{
		return javaDebugTarget.newValue( value );
	}

	public IJavaValue nullValue()
	{
		return javaDebugTarget.nullValue();
	}

	public IJavaValue voidValue()
	{
		return javaDebugTarget.voidValue();
	}

	public boolean isOutOfSynch() throws DebugException
	{
		return javaDebugTarget.isOutOfSynch();
	}

	public boolean mayBeOutOfSynch() throws DebugException
	{
		return javaDebugTarget.mayBeOutOfSynch();
	}

	public boolean supportsHotCodeReplace()
	{
		return javaDebugTarget.supportsHotCodeReplace();
	}

	public boolean supportsInstanceBreakpoints()
	{
		return javaDebugTarget.supportsInstanceBreakpoints();
	}

	public boolean isStepFiltersEnabled()
	{
		return javaDebugTarget.isStepFiltersEnabled();
	}

	public boolean isStatementOnlyStepping()
	{
		return javaDebugTarget.isStatementOnlyStepping();
	}

	public void setStatementOnlyStepping( boolean enabled )
	{
		javaDebugTarget.setStatementOnlyStepping( enabled );
	}

	public void setStepFiltersEnabled( boolean enabled )
	{
		javaDebugTarget.setStepFiltersEnabled( true );
	}

	public boolean isFilterSynthetics()
	{
		return javaDebugTarget.isFilterSynthetics();
	}

	public void setFilterSynthetics( boolean enabled )
	{
		javaDebugTarget.setFilterSynthetics( enabled );
	}

	public boolean isFilterStaticInitializers()
	{
		return javaDebugTarget.isFilterStaticInitializers();
	}

	public void setFilterStaticInitializers( boolean enabled )
	{
		javaDebugTarget.setFilterStaticInitializers( enabled );
	}

	public boolean isFilterConstructors()
	{
		return javaDebugTarget.isFilterConstructors();
	}

	public void setFilterConstructors( boolean enabled )
	{
		javaDebugTarget.setFilterConstructors( enabled );
	}

	public String[] getStepFilters()
	{
		return javaDebugTarget.getStepFilters();
	}

	public void setStepFilters( String[] filters )
	{
		javaDebugTarget.setStepFilters( filters );
	}

	public boolean supportsRequestTimeout()
	{
		return javaDebugTarget.supportsRequestTimeout();
	}

	public int getRequestTimeout()
	{
		return javaDebugTarget.getRequestTimeout();
	}

	public void setRequestTimeout( int timeout )
	{
		javaDebugTarget.setRequestTimeout( timeout );
	}

	public IProcess getProcess()
	{
		return javaDebugTarget.getProcess();
	}

	/**
	 * Existing wrappers are looked up in the old list and reused, so a thread keeps its CDIThread
	 * identity across rebuilds. New ones are created with a null list so they are not also
	 * appended to fThreads.
	 */
	protected ArrayList<CDIThread> getThreadList()
	{
		if ( threadsChanged )
		{
			ArrayList<CDIThread> threads = new ArrayList<CDIThread>( 5 );
			try
			{
				IThread[] jthreads = javaDebugTarget.getThreads();
				if ( jthreads != null )
				{
					int length = jthreads.length;
					for ( int i = 0; i < length; i++ )
					{
						IJavaThread thread = ( IJavaThread )jthreads[ i ];
						CDIThread cdiThread = findThread( thread, fThreads );
						if ( cdiThread == null )
						{
							cdiThread = createThread( thread, null );
						}
						if ( cdiThread != null )
						{
							threads.add( cdiThread );
						}
					}
				}
				// This line is reached only when getThreads succeeds. After a DebugException the
				// flag stays true and the next call rebuilds again, while fThreads still takes the
				// possibly partial list.
				threadsChanged = false;
			}
			catch ( DebugException e )
			{
				CDIDebugPlugin.log( e );
			}
			fThreads = threads;
		}
		return fThreads;
	}

	/**
	 * @see IDebugTarget#getThreads()
	 */
	public IThread[] getThreads()
	{
		List<CDIThread> threads = getThreadList();
		return threads.toArray( new IThread[ threads.size() ] );
	}

	protected CDIThread createThread( IJavaThread thread )
	{
		return createThread( thread, fThreads );
	}

	/**
	 * Creates and returns a thread for the given underlying JDI thread. If a
	 * thread was created (i.e. we did not abort due to an exception when
	 * initializing the new cdi thread), and threads is not <code>null</code>,
	 * the new thread is added to the given list of threads.
	 *
	 * @param jthread jdi thread
	 * @param threads list of cdi threads to add the new thread to or
	 *            <code>null</code>
	 * @return CDIThread
	 */
	protected CDIThread createThread( IJavaThread jthread, ArrayList<CDIThread> threads )
	{
		// create the thread and add it to our collection if it is successfully initalized.
		boolean success = false;
		CDIThread thread; 
		try
		{
			// The CDIThread constructor may throw ObjectCollectedException when the Java thread is
			// already gone. In that case no wrapper is created or added.
			thread = new CDIThread( this, jthread );
			success = true;
		}
		catch ( ObjectCollectedException e )
		{
			success = false;
			thread = null;
        }
		finally
        {
			// The return inside finally makes the method yield null whenever the target is
			// disconnected, even after a successful construction. It also overrides any exception
			// from the constructor.
			if( isDisconnected() )
				return null;
        }
		if ( threads != null && success )
		{
			threads.add( thread );
		}
		return thread;
	}

	public CDIThread findThread( IJavaThread jthread )
	{
		// Looking up through getThreadList may first rebuild the cache when threadsChanged is set.
		return findThread( jthread, getThreadList() );
	}

	private CDIThread findThread( IJavaThread thread, List<CDIThread> threads )
	{
		if ( threads == null )
			return null;
		for ( int i = 0; i < threads.size(); i++ )
		{
			CDIThread cThread = threads.get( i );
			// Matching uses equals on the wrapped Java thread, so the first wrapper whose Java
			// thread equals the argument wins.
			if ( cThread.getJavaThread().equals( thread ) )
			{
				return cThread;
			}
		}
		return null;
	}

	public boolean hasThreads() throws DebugException
	{
		return javaDebugTarget.hasThreads();
	}

	public String getName() throws DebugException
	{
		return javaDebugTarget.getName();
	}
	
	public String getNameID()
	{
      try
      {
    	  // Returns the name from its first colon onward, with the colon kept. For example, a name
    	  // "Cobol VM:4711" gives ":4711".
    	  return javaDebugTarget.getName().substring(javaDebugTarget.getName().indexOf(':'));
      }
      catch ( DebugException e )
      {
    	  e.printStackTrace();
    	  return "";
      }
	}

	/**
	 * @see IDebugTarget#supportsBreakpoint(IBreakpoint)
	 */
	public boolean supportsBreakpoint( IBreakpoint breakpoint )
	{
		if ( breakpoint instanceof ICobolBreakpoint )
		{
			return true;
		}
		
		// The Java line breakpoint that backs a Cobol line breakpoint is compared by identity
		// against every breakpoint registered under this plugin's identifier. Such a breakpoint is
		// refused so that it is not also handled as a plain Java breakpoint. Non-line Cobol
		// breakpoints raise ClassCastException and are skipped.
		if ( breakpoint instanceof IJavaLineBreakpoint )
		{
			// A Java line breakpoint that backs a Cobol breakpoint is not supported here
			IBreakpointManager brkpointManager = DebugPlugin.getDefault().getBreakpointManager();
			IBreakpoint[] cobolBreakpoints = brkpointManager.getBreakpoints( CDIDebugPlugin.getUniqueIdentifier() );
			if ( cobolBreakpoints != null )
			{
				int length = cobolBreakpoints.length;
				for ( int i = 0; i < length; i++ )
				{
					try
					{
						if ( ( ( ICobolLineBreakpoint )cobolBreakpoints[ i ] ).getJavaLineBreakpoint() == breakpoint )
							return false;
					}
					catch ( CoreException e )
					{
						CDIDebugPlugin.log( e );
					}
					catch ( ClassCastException e )
					{
					}
				}
			}
		}
		return javaDebugTarget.supportsBreakpoint( breakpoint );
	}
	
	public String getModelIdentifier()
	{
		return CDIDebugModel.getPluginIdentifier();
	}

	/**
	 * @see IDebugElement#getDebugTarget()
	 */
	public IDebugTarget getDebugTarget()
	{
		return this;
	}

	/**
	 * @see IDebugElement#getLaunch()
	 */
	public ILaunch getLaunch()
	{
		return javaDebugTarget.getLaunch();
	}


	/**
	 * @see ITerminate#canTerminate()
	 */
	public boolean canTerminate()
	{
		return javaDebugTarget.canTerminate();
	}

	/**
	 * @see ITerminate#isTerminated()
	 */
	public boolean isTerminated()
	{
		return javaDebugTarget.isTerminated();
	}

	/**
	 * @see ITerminate#terminate()
	 */
	public void terminate() throws DebugException
	{
		if ( javaDebugTarget.canTerminate() )
			javaDebugTarget.terminate();
	}


	/**
	 * @see ISuspendResume#canResume()
	 */
	public boolean canResume()
	{
		// In snapshot mode the program state comes from a loaded snapshot, and resume is not
		// offered through this target.
		if( isSnapShotMode )
			return false;

		return javaDebugTarget.canResume();
	}

	/**
	 * @see ISuspendResume#canSuspend()
	 */
	public boolean canSuspend()
	{
		return javaDebugTarget.canSuspend();
	}

	/**
	 * @see ISuspendResume#isSuspended()
	 */
	public boolean isSuspended()
	{
		return javaDebugTarget.isSuspended();
	}

	/**
	 * @see ISuspendResume#resume()
	 */
	public void resume() throws DebugException
	{
		javaDebugTarget.resume();
	}

	/**
	 * @see ISuspendResume#suspend()
	 */
	public void suspend() throws DebugException
	{
		javaDebugTarget.suspend();

	}

	public boolean isAvailable()
	{
		// A target is available while its Java target is neither terminated nor disconnected. The
		// breakpoint listeners and logError use this as a guard.
		return !isTerminated() && !isDisconnected();
	}

	
	/**
	 * @see IBreakpointListener#breakpointAdded(IBreakpoint)
	 */
	public void breakpointAdded( IBreakpoint breakpoint )
	{
		if ( !isAvailable() )
			return;

		if ( breakpoint instanceof ICobolBreakpoint )
		{
			// The membership test keeps a breakpoint from being listed twice when the manager and
			// initializeBreakpoints both report it.
			if ( !getBreakpoints().contains( breakpoint ) )
			{
				getBreakpoints().add( breakpoint );
			}
		}
	}

	/**
	 * @see IBreakpointListener#breakpointChanged(IBreakpoint, IMarkerDelta)
	 */
	public void breakpointChanged( IBreakpoint breakpoint, IMarkerDelta delta )
	{
		if ( !isAvailable() )
			return;

		if ( breakpoint instanceof ICobolBreakpoint )
		{
		}
	}

	/**
	 * @see IBreakpointListener#breakpointRemoved(IBreakpoint, IMarkerDelta)
	 */
	public void breakpointRemoved( IBreakpoint breakpoint, IMarkerDelta delta )
	{
		if ( !isAvailable() )
			return;

		if ( breakpoint instanceof ICobolBreakpoint )
		{
			// The breakpoint is also dropped from every thread's current-breakpoint set, so a
			// removed breakpoint is no longer reported as the reason a thread stopped.
			getBreakpoints().remove( breakpoint );
			Iterator<CDIThread> threads = getThreadList().iterator();
			while ( threads.hasNext() )
			{
				CDIThread thread = threads.next();
				thread.removeCurrentBreakpoint( breakpoint );
			}
		}
	}

	/**
	 * @see ITerminate#canDisconnect()
	 */
	public boolean canDisconnect()
	{
		return javaDebugTarget.canDisconnect();
	}

	/**
	 * @see ITerminate#disconnect()
	 */
	public void disconnect() throws DebugException
	{
		javaDebugTarget.disconnect();
	}

	/**
	 * @see ITerminate#isDisconnected()
	 */
	public boolean isDisconnected()
	{
		return javaDebugTarget.isDisconnected();
	}

	public boolean supportsStorageRetrieval()
	{
		return javaDebugTarget.supportsStorageRetrieval();
	}

	public IMemoryBlock getMemoryBlock( long startAddress, long length ) throws DebugException
	{
		return javaDebugTarget.getMemoryBlock( startAddress, length );
	}

	@SuppressWarnings( "rawtypes" )
	public Object getAdapter( Class adapter )
	{
		// Callers asking for the Java target get the wrapped JDT target. Cobol target or debug
		// element requests get this wrapper, and everything else goes to the platform adapter
		// lookup.
		if ( adapter == IJavaDebugTarget.class )
			return javaDebugTarget;
		
		if ( adapter == ICobolDebugTarget.class || adapter == IDebugElement.class )
			return this;

		return super.getAdapter( adapter );
	}
	
	public void waitForStepEnd( IJavaThread thread )
	{
		// Holding the shared monitor while looping lets each wait release it, so the event filter
		// can enter the monitor and call notifyAll. An InterruptedException is swallowed and the
		// loop re-tests its condition.
		synchronized( lockObject )
		{
			// Waits are 10, 110, 210 ms and so on, growing by 100 each round, and are ended early
			// by the notifyAll on a step end. The wait stops once the thread is terminated,
			// suspended or no longer stepping, and no breakpoint's suspend vote is in progress.
			int sleepForInterval = 10;
			while ( !thread.isTerminated() && 
						( thread.isStepping()	&& 
							!thread.isSuspended() || isSuspendVoteInProgress( thread ) ) )
			{
				try
				{
					lockObject.wait( sleepForInterval );
					sleepForInterval += 100;
				}
				catch ( InterruptedException e1 )
				{
				}
			}
		}
	}

	public int getJavaExceptionLineNum()
	{
		return ( exceptionJavaLineNum );
	}
	
	public int getCobolExceptionLineNum()
	{
		return ( exceptionCobolLineNum );
	}	
    
	/**
	 * Runs for every event set in the workbench. It returns a possibly shorter, re-sourced array:
	 * events handled here are dropped by continue, while all others are copied or rewrapped into
	 * eventSet.
	 */
	public DebugEvent[] filterDebugEvents( DebugEvent[] events )
	{

		// A shallow copy is used, so thread lookups in this pass are not disturbed when
		// getThreadList replaces fThreads partway through the loop.
		ArrayList<CDIThread> copyOfThreadList = null; 
		if( fThreads != null )
			copyOfThreadList = ( ArrayList<CDIThread> )fThreads.clone();
 		int length = events.length;
		ArrayList<DebugEvent> eventSet = new ArrayList<DebugEvent>( );
		for ( int i = 0; i < length; i++ )
		{
			DebugEvent event = events[ i ];
			Object source = event.getSource();
			if ( source instanceof IDebugElement )
			{
				IDebugElement element = ( IDebugElement )source;
				IDebugTarget target = element.getDebugTarget();
				
				if ( target != javaDebugTarget ) // This event came from some place else (e.g. cmd process), let it go as usual
				{
					// On the first such event, resume the Java target of a delayed launch
					try
					{
						// createPass is cleared on the first event from any other target, so the
						// delayed-launch resume is tried at most once per target. It resumes only
						// when that foreign target is itself a CDIDebugTarget whose launch carries
						// DELAYED_LAUNCH.
						if( createPass )
						{
							String am = target.getLaunch().getAttribute( "DELAYED_LAUNCH" );
							if( am != null && 
								am.equalsIgnoreCase( "DELAYED_LAUNCH" ) && 
								target instanceof CDIDebugTarget )
							{
								CDIDebugTarget cdt = (CDIDebugTarget)target;
								IDebugTarget jdt = cdt.getJavaDebugTarget();
								jdt.resume();
							}
							
							createPass = false;
						}
					}
					catch ( CoreException e )
					{
						e.printStackTrace();
					}
					eventSet.add( event );
				}
				else if ( element == javaDebugTarget )
				{
					int kind = event.getKind();
					int detail = event.getDetail();
	
					// Events of the Java target are reissued with this wrapper as their source. On
					// TERMINATE the original event is passed as well, after cleanup has
					// unregistered this filter.
					DebugEvent debugEvent = new DebugEvent( this, kind, detail );
					eventSet.add( debugEvent );
					if ( ( kind & DebugEvent.TERMINATE ) > 0 )
					{
						terminated();
						eventSet.add( event );
					}
				}
				else if ( element instanceof IJavaThread )
				{ 
					// Any Java thread event marks the cache stale. The copied list is searched
					// first, and the live lookup, which may rebuild, is used only when the copy
					// has no match.
					threadsChanged = true;
					boolean clientSuspend = false;
					boolean stepToMain = false;
					int kind = event.getKind();
					int detail = event.getDetail();

					CDIThread thread = null;
					
					if ( thread == null )
						thread = findThread( ( IJavaThread )source, copyOfThreadList );
						
					if ( thread == null )
						thread = findThread( ( IJavaThread )source );
					
					// A thread paused at an exception has all its events swallowed. Only a RESUME
					// is acted on, by resuming the wrapper.
					if ( thread != null && thread.isException() )
					{
						try
						{
							if ( ( kind & DebugEvent.RESUME ) > 0 )
								thread.resume();
						}
						catch ( DebugException e )
						{
							e.printStackTrace();
						}
						continue;
					}
					
					if ( kind == DebugEvent.SUSPEND )
					{
						// A step end is not passed on. It wakes every waitForStepEnd caller and
						// re-selects the top frame instead.
						if ( ( detail & DebugEvent.STEP_END ) > 0 )
						{
							synchronized( lockObject )
							{
								lockObject.notifyAll();
							}
							
							forceStackSelection( thread );
							continue;
						}
						else
						if ( ( detail & DebugEvent.CLIENT_REQUEST ) > 0 )
						{
							clientSuspend = true;
						}
						else 
						if ( ( detail & DebugEvent.BREAKPOINT ) > 0 )
						{
							//Breakpoint hit
							IBreakpoint[] bps = ( ( IJavaThread )source ).getBreakpoints();
							// Only the first breakpoint the thread reports decides which
							// marker-attribute branch runs.
							if ( bps != null && bps.length >= 1 )
							{
								IBreakpoint bp = bps[0];
								try 
								{
									//check for abend pause...
									if( bp.getMarker().getAttribute(ICobolBreakpoint.ATTR_ABEND_PAUSE) != null )
									{
										// The session list is read from the launch once and then
										// consumed one comma-terminated entry per abend hit. For
										// example, "a,b," gives "a" on the first hit with "b,"
										// left, "b" on the second with "" left, and the third hit
										// loads the snapshot.
										if( snapSessionList == null )
											snapSessionList = getLaunch().getAttribute(CDIDebugPlugin.PREF_SESSION_LIST);
										
										String snpFile = "";
										if ( !snapSessionList.isBlank() ) 
										{
											snpFile = snapSessionList.substring(0, snapSessionList.indexOf(','));
											snapSessionList = snapSessionList.substring(snapSessionList.indexOf(',') + 1);
										}
										
										//a session entry was taken from the list: let the thread run on
										if( !snpFile.isBlank() )
										{
											thread.resume();
											continue;
										}
										
										//Load data into Cobol variables from snapshot, in the frames of this stop
										thread.refreshStackFrames();
										// Frames are refreshed first so that the top frame and its
										// top variable belong to this stop. The snapshot is loaded
										// through that variable's runtime object.
										CDIStackFrame cdiSF = ( CDIStackFrame )thread.getStackFrames()[ 0 ];
										CDIVariable cvar = ( CDIVariable )cdiSF.getTopVariable();
										IJavaObject jo = (IJavaObject)cvar.getValue();
										
										//load data..
										IJavaValue jv = null;
										String errStatus = "";
										try
										{
											jv = jo.sendMessage( "_loadSnapShot", "()Ljava/lang/String;", null, thread.getJavaThread(), false );
										}
										catch( DebugException e )
										{
											//code compiled without the loader method -> issue dialog
											if( e.getMessage().contains("method lookup failed") )
											{
												errStatus = "Abend Analyser is not downward compatible for compiled code. Recompile source code";
											}
											else
											{
												errStatus = e.getMessage();
											}
										}
										
										// An empty string returned by _loadSnapShot means success.
										// Any text, or a failed call, is shown as the warning
										// message.
										if( errStatus.isBlank() )
											errStatus = jv.getValueString();
										
										if( !errStatus.isBlank() )
										{
											final String emsg = errStatus;
											Display.getDefault().syncExec( new Runnable()
											{
												public void run()
												{
													MessageDialog.openWarning( Display.getDefault().getActiveShell(), "Abend Analyser", emsg );
												}
											});
																						
											thread.fireTerminateEvent();
											terminate();
											// On a load failure the thread and target are
											// terminated, and break leaves the event loop. Events
											// later in the same set are then neither examined nor
											// returned.
											break;										
										}
										else
										{
											// On success, the raw breakpoint event is replaced by
											// a step end from the thread and a forced frame
											// selection, so the stop looks like a finished step.
											smokeAndMirrors = true;

											//send step end event
											thread.fireStepEnd();

											//display stack frames							
											thread.refreshStackFrames();

											forceStackSelection( thread );
										}				
										continue;
									}
									
									
									// In snapshot mode, breakpoints other than abend pauses resume
									// the thread. There is no continue, so the event still reaches
									// the generic thread handling below.
									if ( isSnapShotMode )
									{
										thread.resume();
									}
									else if ( bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_CICS_HANDLE_CONDITION ) != null )
									{
										// A CICS handle stop only acts when the thread has a
										// pending skip breakpoint. Then the handle breakpoints and
										// the skip breakpoint are removed and the thread is
										// stepped over until its top Java frame maps back to a
										// Cobol line.
										if ( thread.skipBreak != null )
										{
											clearCICSHandleBreaks();											
											DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( thread.skipBreak, true );
											thread.skipBreak = null;
											
											thread.refreshStackFrames();
											
											int[] pair = CDIDebugModel.getReverseMappedLine( (JDIStackFrame)thread.getJavaThread().getTopStackFrame() );

											// getReverseMappedLine returns null for Java frames
											// without a Cobol line. Each pass steps over one Java
											// line and waits for the step to finish before
											// checking again.
											while ( pair == null ) 
											{
												thread.getJavaThread().stepOver();
												thread.waitUntilDoneStepping();
												pair = CDIDebugModel.getReverseMappedLine( (JDIStackFrame)thread.getJavaThread().getTopStackFrame() );
											}												
											
											thread.fireStepEnd();
										}
									} 
									else if ( bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_SKIP_TO_LINE ) != null )
									{
										if ( thread.skipBreak != null )
										{
											clearCICSHandleBreaks();
											DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( thread.skipBreak, true );
											thread.skipBreak = null;
										}
										
										// Repeats the two-stage thread lookup. This branch needs
										// the wrapper to step and fire events.
										if ( thread == null )
											thread = findThread( ( IJavaThread )source, copyOfThreadList );
											
										if ( thread == null )
											thread = findThread( ( IJavaThread )source );
										
										if ( thread != null )
										{
											//no Cobol line for the top frame: step over once
											CDIStackFrame csf = ( CDIStackFrame )thread.getTopStackFrame();
											
											// A top frame with Cobol line -1 has no mapped line,
											// so one step over is made. IDE queries are shut out
											// and in-flight calls drained before the step, and
											// re-allowed afterwards.
											if ( thread.getJavaThread().canStepReturn() && csf.getLineNumber() == -1   )
											{
												canIDEQueryJavaThread = false;
												lockAndReleaseThread("SkipToLine");

												thread.stepOver();
												thread.waitUntilDoneStepping();

												canIDEQueryJavaThread = true;
											}

											// The stop is reported as a step end, and the raw
											// breakpoint event is dropped.
											thread.fireStepEnd();
											
											forceStackSelection( thread );
											
											continue;
										}
										else
										{
											// Without a wrapper the stop is still reported, as a
											// target-level step end.
											fireEvent( new DebugEvent( this, DebugEvent.SUSPEND, DebugEvent.STEP_END ) );
											continue;
										}
									} 
									else
									{
										//clear the run to line breakpoints
										for ( IJavaLineBreakpoint jbkp : runToLine )
											jbkp.delete();
										runToLine.clear();
										
										if ( bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_WATCHPOINT_BREAK ) != null )
										{
											clearCICSHandleBreaks();
											
											// Watchpoint stops are acted on only when the launch
											// attribute is exactly "1". Otherwise the event falls
											// through to the generic handling.
											String allowWatchOption = getLaunch().getAttribute( CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS );
											//this check is in place if the user turned on watchpoints 
											if( allowWatchOption != null && allowWatchOption.equals("1") ) 
											{
												if ( thread == null )
													thread = findThread( ( IJavaThread )source, copyOfThreadList );
												
												if ( thread == null )
													thread = findThread( ( IJavaThread )source );
												
												if ( thread != null )
												{
													canIDEQueryJavaThread = false;
													lockAndReleaseThread("WatchPointBreak");
													
													CDIStackFrame tf = ( CDIStackFrame )thread.getTopStackFrame();
													// Asks the runtime's watchpoint set for the name of
													// the variable that triggered the stop. The name is
													// stored on the thread before it steps past the
													// triggering statement.
													IJavaValue jv = watchpointSet.sendMessage("getCurrentWatchpointBreak", "()Ljava/lang/String;", null, tf.getCobolThread().getJavaThread(), false );
													thread.currentWatchpointVar = jv.getValueString();
													
													thread.refreshStackFrames();
													thread.computeStackFrames( true );														
													
													thread.stepOver();
													thread.waitUntilDoneStepping();
													// This flag is left on the thread after the step.
													// Like canIDEQueryJavaThread, it is set only if no
													// exception occurred before this point.
													thread.clearMonitorBreak = true;
													
													canIDEQueryJavaThread = true;
													
													continue;
												}
											}
										}
										else if ( bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_SQL_BREAK ) != null ||
												bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_NEXT_SENTENCE ) != null )
										{
											//Delete it here and step past the statement
											DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( bp, false );
											
											if ( thread == null )
												thread = findThread( ( IJavaThread )source, copyOfThreadList );
												
											if ( thread == null )
												thread = findThread( ( IJavaThread )source );
											
											if ( thread != null )
											{
												canIDEQueryJavaThread = false;
												lockAndReleaseThread("SQLBreak");
												thread.refreshStackFrames();
												thread.computeStackFrames( true );													
												thread.getJavaThread().stepOver();
												thread.waitUntilDoneStepping();
	
												canIDEQueryJavaThread = true;

												forceStackSelection( thread );
											}
										}
										else if ( bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_EXCEP_PAUSE ) != null )
										{
											clearCICSHandleBreaks();
											
											if ( thread == null )
												thread = findThread( ( IJavaThread )source, copyOfThreadList );
												
											if ( thread == null )
												thread = findThread( ( IJavaThread )source );
											
											if ( thread != null )
											{
												// A thread already marked as in an exception is not
												// reprocessed, and its event is dropped.
												if ( thread.isException() )
													continue;

												thread.refreshStackFrames();
												
												try
												{
													// The exception state is first cleared, then set
													// again on the freshly computed top frame.
													thread.computeStackFrames( true );
													thread.setException( null );
													
													CDIStackFrame csfe = ( CDIStackFrame )thread.getTopStackFrame();
													
													if ( csfe != null )
													{
														thread.setException( csfe );
														csfe.setException();
														
														CDIVariable cvar = ( CDIVariable )csfe.getTopVariable();
														IJavaObject jvar = ( IJavaObject )cvar.getValue();
														
														IJavaThread jt = csfe.getCobolThread().getJavaThread();
														IJavaValue jv = null;

														try
														{
															// _debug_getException returns the Java line of the
															// exception as an int. It is mapped through the
															// frame's SMAP source path, and mapPair[1] holds the
															// Cobol line.
															jv = jvar.sendMessage( "_debug_getException", "()I", null, jt, false );
																
															exceptionJavaLineNum = Integer.parseInt( jv.toString() );
															
															String sourcePath = csfe.getSMAPSourcePath();

															int[] mapPair = CDIDebugModel.getReverseMappedExceptionLine( csfe.getJavaStackFrame(), sourcePath, exceptionJavaLineNum );
															
															if ( mapPair != null )
																exceptionCobolLineNum = mapPair[ 1 ];
															
															thread.fireStepEnd();
															fireEvent( new DebugEvent( csfe, DebugEvent.CHANGE, DebugEvent.STATE ) );
														}
														catch ( DebugException e )
														{
															e.printStackTrace();
														}
													}
													
													forceStackSelection( thread );
												}
												catch ( DebugException e )
												{
													e.printStackTrace();
												}
												continue;
											}
										}
										else
										{
											//stop in main is initiated by a breakpoint path!
											stepToMain = bp.getMarker().getAttribute( ICobolBreakpoint.ATTR_STOP_IN_MAIN ) != null ? true : false;

											//a method entry breakpoint is removed once it is hit
											if ( bp instanceof IJavaMethodEntryBreakpoint )
												DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( bp, false );

											if ( thread.skipBreak != null )
											{
												clearCICSHandleBreaks();
												DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( thread.skipBreak, true );
												thread.skipBreak = null;
												thread.fireStepEnd();
											}
											
											if ( !stepToMain )
												forceStackSelection( thread );											
										}
									}
								}
								catch (CoreException e)
								{
									// DebugException extends CoreException, so any failure in the
									// branches above lands here. Re-allowing IDE queries keeps a
									// failed step sequence from leaving every sendMessageIDE
									// spinning.
									canIDEQueryJavaThread = true;
								}
							}
						}
					}
					else
					if ( ( kind & DebugEvent.RESUME ) > 0 && ( detail & ( DebugEvent.STEP_INTO | DebugEvent.STEP_OVER | DebugEvent.STEP_RETURN ) ) > 0 )
					{
						continue;						
					}				
					
					if ( thread == null )
						thread = findThread( ( IJavaThread )source, copyOfThreadList );
						
					if ( thread == null )
						thread = findThread( ( IJavaThread )source );
					
					if ( thread != null )
					{
						// Threads reaching this point get fresh frames, and the event is reissued
						// with the wrapper as its source.
						thread.refreshStackFrames();
	
						if ( clientSuspend )
						{
							try
							{
								// Only a suspend by client request gets the adjustAfterSuspend
								// pass. Its DebugException is ignored.
								thread.adjustAfterSuspend();
							}
							catch ( DebugException e )
							{
							}
						}
	
						if ( ( kind & DebugEvent.RESUME ) > 0 )
						{
							thread.clearCurrentBreakpoints();
						}
						else if ( ( kind & DebugEvent.TERMINATE ) > 0 )
						{
							thread.terminated();
						}
						else if ( ( detail & DebugEvent.BREAKPOINT ) > 0 )
						{
							try
							{
								IStackFrame topStackFrame = thread.getTopStackFrame();
								if ( topStackFrame != null && topStackFrame instanceof ICobolStackFrame )
								{
									int fileId = ( ( CDIStackFrame )topStackFrame ).getFileId();
									
									// A CONTENT change for the top frame fires only when the stop
									// is in a different known file. For example, with prevFileId
									// 3, a stop in file 5 fires once and stores 5, and the next
									// stop in file 5 fires nothing.
									if ( fileId != -1 && prevFileId != fileId )
									{
										fireEvent( new DebugEvent( thread.getTopStackFrame(), DebugEvent.CHANGE, DebugEvent.CONTENT ) );
										prevFileId = fileId;
									}
								}
	
								// Every frame below the top one gets a CONTENT change event,
								// starting at index 1.
								int index = 0;
								for ( IStackFrame sf : thread.getStackFrames() )
								{
									if ( index > 0 )
										fireEvent( new DebugEvent( sf, DebugEvent.CHANGE, DebugEvent.CONTENT ) );
										
									index++;
								} 
	
							}
							catch ( DebugException e )
							{
								e.printStackTrace();
							}
						}
						eventSet.add( new DebugEvent( thread, kind, detail ) );
						
						if ( stepToMain )
						{
							thread.stepToMainUponSuspend( true, true );
						}
					}
					else
					{
						// Events of Java threads that have no wrapper are passed on unchanged.
						eventSet.add( event );
	
					}
				}
				else
				{
					eventSet.add( event );
				}
			}
			else
			{
				eventSet.add( event );
			}
		}
		DebugEvent[] filteredEvents = new DebugEvent[ eventSet.size() ];
		eventSet.toArray( filteredEvents );
		return filteredEvents;
	}
	
	private void clearCICSHandleBreaks()
	{
		// Scans every breakpoint in the manager, not only this model's. Each breakpoint carrying
		// the CICS handle-condition attribute is removed, and its marker is deleted.
		IBreakpoint[] bps = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
		
		for ( IBreakpoint b : bps )
		{
			try
			{
				if ( b.getMarker().getAttribute( ICobolBreakpoint.ATTR_CICS_HANDLE_CONDITION ) != null )
					DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint( b, true );
			}
			catch ( CoreException e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * The previous enforcer is only flagged and stops at its next check. It may still run one more
	 * UI pass while the new one starts.
	 */
	private void forceStackSelection( CDIThread cdi )
	{
		if( stackSelEnforcer != null && stackSelEnforcer.isAlive() )
			stackSelEnforcer.killThread = true;

		stackSelEnforcer = new StackSelectionEnforcer();
		stackSelEnforcer.cdi = cdi;
		stackSelEnforcer.start();
	}
	
	/**
	 * Runs synchronously on the UI thread. If the Debug view's first selected element is not a
	 * CDIStackFrame, or nothing is selected, the selection is replaced by ctx.
	 */
	public void verifyStackFrameSelection( final IStackFrame ctx )
	{
		//for the forced stackframe selection
		Display.getDefault().syncExec( new Runnable()
		{
			public void run()
			{
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				IWorkbenchPage workbenchPage = window.getActivePage();

				IViewPart target = workbenchPage.findView("org.eclipse.debug.ui.DebugView");
				if ( target != null )
				{
					ISelectionProvider s = target.getViewSite().getSelectionProvider();
					ISelection selection = s.getSelection();

					if ( selection instanceof IStructuredSelection )
					{
						IStructuredSelection ssel = ( IStructuredSelection )selection;
						
						Object lObj = ssel.getFirstElement();
						if ( lObj != null )
						{
							if ( ! ( lObj instanceof CDIStackFrame ) )
							{
								StructuredSelection sselx = new StructuredSelection( ctx );
								ISelectionProvider sx = target.getViewSite().getSelectionProvider();
								sx.setSelection( sselx );
							}
						}
						else
						{
							StructuredSelection sselx = new StructuredSelection( ctx );
							ISelectionProvider sx = target.getViewSite().getSelectionProvider();
							sx.setSelection( sselx );
						}
					}										
				}
			}
		});
	}

	/**
	 * @see IDebugEventSetListener#handleDebugEvents(DebugEvent[])
	 */
	public void handleDebugEvents( DebugEvent[] events )
	{
	}

	public void launchAdded( ILaunch launch )
	{
	}

	public void launchChanged( ILaunch launch )
	{
	}

	/**
	 * Cleanup runs only when the removed launch is this target's own. The notice is always
	 * forwarded to the Java target as a launch listener, and any exception from that is ignored.
	 */
	public void launchRemoved( ILaunch launch )
	{
		if ( !isAvailable() )
			return;
		if ( launch.equals( getLaunch() ) )
		{
			disconnected();
		}

		try
        {
			((ILaunchListener)javaDebugTarget).launchRemoved( launch );
        }
        catch ( Exception e )
        {
        }
	}

	/**
	 * The target has disconnected from its VM - perform clean up
	 */
	private void disconnected()
	{
		cleanup();
	}

	/**
	 * The target's VM has terminated - perform clean up
	 */
	private void terminated()
	{
		cleanup();
	}

	protected void removeAllThreads()
	{
		// The iterator is taken before fThreads is replaced. Each old wrapper is then told it
		// terminated, while callers see an empty list.
		Iterator threads = getThreadList().iterator();
		fThreads = new ArrayList<CDIThread>(0);
		while ( threads.hasNext() )
		{
			( ( CDIThread )threads.next() ).terminated();
		}
	}

	/**
	 * Removes all installed breakpoints from this target
	 */
	protected void removeAllBreakpoints()
	{
		getBreakpoints().clear();
	}

	/**
	 * Clean up method invoked when the target has terminated, or the connection to a target VM is lost.
	 */
	protected void cleanup()
	{
		// Any running selection thread is flagged to stop. Keeping threadsChanged false afterwards
		// keeps getThreadList from rebuilding the list from the dead Java target.
		if( stackSelEnforcer != null && stackSelEnforcer.isAlive() )
			stackSelEnforcer.killThread = true;
		
		removeAllThreads();
		threadsChanged = false;
		DebugPlugin plugin = DebugPlugin.getDefault();
		plugin.getBreakpointManager().removeBreakpointListener( this );
		plugin.getLaunchManager().removeLaunchListener( this );
		DebugPlugin.getDefault().removeDebugEventListener( this );
		DebugPlugin.getDefault().removeDebugEventFilter( this );
		removeAllBreakpoints();
	}

	/**
	 * Convenience method for internal logging.
	 *
	 * @param exception
	 * 			exception logged
	 */
	public void internalError( RuntimeException exception )
	{
		// Exceptions whose exact class is listed are logged. Any other runtime exception is
		// rethrown to the caller.
		if ( fgCDIExceptions.contains( exception.getClass() ) )
			logError( exception );
		else
			throw exception;
	}

	// disconnect errors are not logged once the target is gone
	protected void logError( Exception exception )
	{
		// A VMDisconnectedException, whether thrown directly or wrapped as a CoreException status
		// cause, is not logged once the target is unavailable. While the target is still available
		// it is logged like any other error.
		if ( !( ( CDIDebugTarget )getDebugTarget() ).isAvailable() && ( exception instanceof VMDisconnectedException || ( ( exception instanceof CoreException ) && ( ( ( CoreException )exception ).getStatus().getException() instanceof VMDisconnectedException ) ) ) )
		{
			return;
		}
		CDIDebugPlugin.log( exception );
	}

	/**
	 * Shut down this debug target.
	 * If this target supports terminate, terminate it.
	 * Otherwise, if it supports disconnect, disconnect it.
	 */
	public void shutdown()
	{
		try
		{
			if ( supportsTerminate() )
			{
				terminate();
			}
			else if ( supportsDisconnect() )
			{
				disconnect();
			}
		}
		catch ( DebugException e )
		{
			CDIDebugPlugin.log( e );
		}
		// Cleanup runs even when terminate or disconnect fails, because their DebugException is
		// logged rather than propagated.
		cleanup();
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals( Object obj )
	{
		// two CDI debug elements are equal if their underlying JDI elements are equal
		if ( obj instanceof CDIDebugTarget )
		{
			// Two wrappers compare equal when they wrap equal Java targets.
			return javaDebugTarget.equals( ( ( CDIDebugTarget )obj ).getJavaDebugTarget() );
		}
		return super.equals( obj );
	}
	
	public boolean supportsMonitorInformation()
	{
		return javaDebugTarget.supportsMonitorInformation();
	}

	public boolean isPerformingHotCodeReplace()
	{
		return javaDebugTarget.isPerformingHotCodeReplace();
	}

	/**
	 * Getter and setter filtering is always reported off, and the matching setters have no effect.
	 */
	public boolean isFilterGetters()
	{
		return false;
	}
	
	public boolean isFilterSetters()
	{
		return false;
	}
	
	public void setFilterGetters( boolean enabled )
	{
		
	}
	
	public void setFilterSetters( boolean enabled )
	{
		
	}
	
	public void setDefaultStratum(String stratum)
	{
		javaDebugTarget.setDefaultStratum( stratum );
	}
	
	public String getDefaultStratum()
	{
		return javaDebugTarget.getDefaultStratum();
	}

	/**
	 * Java field watchpoints are reported as unsupported by this target. Data watchpoints come
	 * from Cobol breakpoints carrying ATTR_WATCHPOINT_BREAK instead.
	 */
	public boolean supportsModificationWatchpoints()
	{
		return false;
	}
	
	public boolean supportsAccessWatchpoints()
	{
		return false;
	}
	
	public IJavaThreadGroup[] getAllThreadGroups() throws DebugException
	{
		return javaDebugTarget.getAllThreadGroups();
	}
	
	public IJavaThreadGroup[] getRootThreadGroups() throws DebugException
	{
		return javaDebugTarget.getRootThreadGroups();
	}

	public String getVMName() throws DebugException
	{
		return javaDebugTarget.getVMName();
	}
	
	public String getVersion() throws DebugException
	{
		return javaDebugTarget.getVersion();
	}
		
	public boolean supportsForceReturn()
	{
		return javaDebugTarget.supportsForceReturn();
	}
	
	public boolean supportsInstanceRetrieval()
	{
		return javaDebugTarget.supportsInstanceRetrieval();
	}
	
	public boolean supportsSelectiveGarbageCollection()
	{
		return javaDebugTarget.supportsSelectiveGarbageCollection();
	}
	
	public boolean supportsStepFilters()
	{
		// Step filters are offered whenever the target is available, regardless of the Java
		// target's own answer.
		return isAvailable();
	}
	
	public void addHotCodeReplaceListener( IJavaHotCodeReplaceListener listener )
	{
		javaDebugTarget.addHotCodeReplaceListener( listener );
	}
	
	public boolean isStepThruFilters()
	{
		return javaDebugTarget.isStepThruFilters();
	}
	
	public void refreshState() throws DebugException
	{
		javaDebugTarget.refreshState();
	}
	
	public void removeHotCodeReplaceListener( IJavaHotCodeReplaceListener  listener )
	{
		javaDebugTarget.removeHotCodeReplaceListener( listener );
	}
	
	public byte[] sendCommand( byte commandSet, byte command, byte[] data  ) throws DebugException
	{
		return javaDebugTarget.sendCommand( commandSet, command, data );
	}
	
	public void setStepThruFilters( boolean stepThruFilters )
	{
		javaDebugTarget.setStepThruFilters( stepThruFilters );
	}

	/**
	 * Cleared by the first event from another target; see the delayed-launch handling in
	 * filterDebugEvents.
	 */
	boolean createPass			= true;
	/**
	 * Lazily read from the launch's PREF_SESSION_LIST at the first abend pause, and shortened by
	 * one entry per later hit.
	 */
	String  snapSessionList		= null;

	/**
	 * Background thread that keeps trying to select the top Cobol frame in the Debug view. It
	 * builds the tree path launch, target, thread and frame, and stops once the view reports that
	 * frame as selected.
	 */
	class StackSelectionEnforcer extends Thread
	{
		public CDIThread cdi;
		public TreeSelection newsel;
    	boolean isSet = false;
    	boolean killThread = false;
    	int cntr = 0;
    	/**
    	 * Frames are computed once, on the first UI pass where the view exists. Later passes reuse
    	 * the same list.
    	 */
    	boolean refresh = true;
    	List<CDIStackFrame> stackFrames = null;

    	public void run()
        {
    		//we may enter this thread already flagged as a killable thread!
    		if( killThread )
    			return;
    		
    		// Each pass runs one selection attempt on the UI thread and then sleeps 300 ms. With
    		// cntr incremented first, the 31st attempt logs and ends the thread, so it gives up
    		// after about 9 seconds.
    		while ( true )
    		{
    			++cntr;
    			
				if ( killThread )
					return;

				Display.getDefault().syncExec( new Runnable()
				{
					public void run()
					{
						IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
						// A missing window or page ends only this UI pass. The loop retries on the
						// next pass.
						if( window == null )
							return;
						
						IWorkbenchPage workbenchPage = window.getActivePage();
						if( workbenchPage== null )
							return;
							
						IViewPart view = workbenchPage.findView("org.eclipse.debug.ui.DebugView");
						
						if ( view != null )
						{
							ISelectionProvider s = view.getViewSite().getSelectionProvider();
							s.getSelection();
							
							if( refresh )
							{
								//now compute the framestack..
								try
								{
									stackFrames = cdi.computeStackFrames( true );										
								}
								catch (DebugException e)
								{
									// When frames cannot be computed, isSet is set only to end the
									// outer loop. No selection was made.
									isSet = true;
									e.printStackTrace();
									return;
								}
								refresh = false;
							}
							
							if( killThread )
								return;
							
		    				if( killThread )
		    					return;

							//get new selection
							if( stackFrames.size() > 0 )
							{
								TreePath tx = new TreePath( new Object[] {getDebugTarget().getLaunch(), 
												getDebugTarget(), stackFrames.get( 0 ).getCobolThread(), stackFrames.get( 0 ) } );
								TreeSelection tsel = new TreeSelection( tx );

								if( killThread )
									return;

								//set selection
								s.setSelection( tsel );

								// The selection is read back after being set. Success is counted
								// only if the view's first element equals the intended top frame,
								// since the view may not have accepted it.
								newsel = (TreeSelection)s.getSelection();
								if( !newsel.isEmpty() )
								{
									Object lobj = newsel.getFirstElement();
									
									if( lobj instanceof CDIStackFrame )
									{
										if( ( (CDIStackFrame) lobj ).equals( stackFrames.get( 0 ) ))
										{
											isSet = true;
										}
									}									
								}
							}
						}
					}
				});
			    				    
				// isSet is written inside the synchronous UI runnable, so it is already final for
				// this pass when checked here.
				if ( isSet )
					return;
				
				try
				{
    				if( killThread )
    					return;
					
					if( cntr > 30 )
					{
						CDIDebugPlugin.log( new Status(IStatus.ERROR, "com.welbenex.ecd.debug", 1,
								"Unable to force stack frame selection after multiple tries", null ) );
						return;
					}
					
					//try again!
					Thread.sleep( 300 );
				}
				catch ( InterruptedException e )
				{
				}
    		}
        }
    }
}
