/*
 * Starts a COBOL program compiled to Java in a local JVM, in run or debug mode, as a JDT Java
 * launch delegate. launch() checks the project and main type, maps a COBOL source file to its
 * generated main class, and builds the VM and program arguments, environment and working directory
 * into a VMRunnerConfiguration for the JRE's runner. In debug mode the VM starts suspended while
 * the prepare* methods add non-persisted breakpoints; the JDI target is then wrapped in a
 * CDIDebugTarget and resumed. In other modes a -Dremotelaunch= option makes the new VM listen for
 * JDWP, while delayedLaunch's timer keeps trying to attach the named remote configuration. The
 * shared killremoteThread flag stops that timer; it is set on connect, on cancel, and by the
 * thread that waits for the launched process to end.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ExecutionOptions;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.ui.CobolSourceLookupDirector;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolBreakpointUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodEntryBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.debug.ui.IJavaDebugUIConstants;
import org.eclipse.jdt.debug.ui.JavaDebugUtils;
import org.eclipse.jdt.internal.debug.core.model.JDIDebugTarget;
import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.JavaDebugOptionsManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMConnector;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * The superclass's helpers (verifyVMInstall, getVMArguments, getClasspath, getBootpath and others)
 * resolve the JRE, classpath and raw argument strings that launch() then reshapes.
 */
public class CobolLocalApplicationLauncherDelegate extends
		AbstractJavaLaunchConfigurationDelegate implements ICobolRuntime {

	/**
	 * Launch configuration type id used to list remote configurations when searching for the one
	 * named by -Dremotelaunch=.
	 */
	public static final String COBOL_REMOTE_LAUNCHID = "com.welbenex.ecd.debug.ui.launcher.remoteCobolApplicationLauncher";
	
	Thread remoteLaunchThread = null;
	/**
	 * Read and written by the launching thread, by the timer task in delayedLaunch and by the
	 * post-launch refresh thread. Once it is true, the timer cancels itself on its next tick.
	 * launch() resets it to false at the start of every launch.
	 */
	boolean killremoteThread = false;
	/**
	 * Chosen by delayedLaunch and used later on the timer thread, so it must be assigned before
	 * the task's first run.
	 */
	IVMConnector connector = null;

	// Selects the old debug connect implementation; always off.
	private static final boolean useOldDebugMode = false;

	/**
	 * Prefix for the CobolCore.debug trace lines written by this class.
	 */
	private static final String PGM = "CobolLocalApplicationLauncherDelegate";
	/**
	 * Key prefix for the LauncherMessages lookups below; each key is PREFIX followed by a dotted
	 * suffix.
	 */
	private static final String PREFIX = "CobolLocalApplicationLauncherDelegate";
	private static final String JRE_VMRUNNER_ERROR = (PREFIX + ".jre_vmrunner_error");
	private static final String NO_PROJECT_SPECIFIED = (PREFIX + ".no_project_specified");
	private static final String INVALID_PROJECT_SPECIFIED = (PREFIX + ".invalid_project_specified");
	private static final String NO_MAIN_TYPE_SPECIFIED = (PREFIX + ".no_main_type_specified");
	private static final String WORKING_DIR_DOES_NOT_EXIST = (PREFIX + ".working_dir_does_not_exist");

	@Override
	public boolean buildForLaunch(ILaunchConfiguration configuration, String mode,
			IProgressMonitor monitor) throws CoreException {
		// Records "buildForLaunch" as the current CobolCore command id, then lets the superclass
		// run its usual pre-launch build.
		CobolCore.setCmdID("buildForLaunch");
		return super.buildForLaunch(configuration, mode, monitor);
	}
	
	/*
	 * Connects the given remote cobol launch configuration to the local VM once it is listening.
	 */
	public void delayedLaunch(final ILaunchConfiguration configuration, final ILaunch launch,
			final String workingDirectory) {
		
		try {
			// Puts the working directory and a DELAYED_LAUNCH marker on the shared launch object
			// before any connection is tried.
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, workingDirectory);
			launch.setAttribute("DELAYED_LAUNCH", "DELAYED_LAUNCH");
			
			String connectorID;
			// With no connector id the JRE's default connector is used. An id unknown to
			// JavaRuntime yields null and aborts with code 119 just below.
			connectorID = getVMConnectorId(configuration);
			if (connectorID == null){
				connector = JavaRuntime.getDefaultVMConnector();
			} else 
				connector = JavaRuntime.getVMConnector(connectorID);
			if (connector == null) {
				// abort throws a CoreException, which the outer catch shows in an error dialog, so
				// the timer is never scheduled.
				abort(LauncherMessages.getString("CobolRemoteApplicationLaunchConfigurationDelegate.Connector_not_specified_2"), null, 119); 
			}
			
			// Connection arguments for the connector come from the remote configuration and are
			// null if none are stored; launch() reads the same map's "port" entry.
			final Map argMap = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null);
				
			setDefaultSourceLocator(launch, configuration);
			
			// The first connection attempt runs 3000 ms after scheduling and then every 5001 ms,
			// on the Timer's own background thread.
			final Timer timer = new Timer();
			// Retry connecting to the remote VM until it succeeds or the launch is killed
			timer.schedule(new TimerTask() {
				public void run() {
					// Set by a successful connect, by a cancelled launch or by the refresh thread
					// once the launched process ends.
					if (killremoteThread)
					{
						timer.cancel(); // Stop the timer
						return;
					}
					try {
						// A successful connect adds a debug target to the launch. The flag is
						// raised at once so that a later tick stops the timer even if the steps
						// below return early.
						connector.connect(argMap, null, launch);
						killremoteThread = true;
						JDIDebugTarget jDIDebugTarget = null;
						IDebugTarget iDebugTarget = launch.getDebugTarget();
						// If the attached target is not a JDI target, the task returns without
						// cancel(); the next tick sees killremoteThread and cancels the whole
						// Timer.
						if (iDebugTarget instanceof JDIDebugTarget) {
							jDIDebugTarget = (JDIDebugTarget) iDebugTarget;
						} else
							return;
						
						// Installs the exception-pause and break-method breakpoints on the
						// attached target, as launch() does for a local debug session.
						prepareExceptionPause(jDIDebugTarget);
						prepareBreakMethod(jDIDebugTarget);
						try {
							
							// The JDI target is unhooked from the launch manager's listeners and
							// removed from the launch, then wrapped by a CDIDebugTarget built with
							// the same flags launch() uses when useOldDebugMode is false.
							DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(jDIDebugTarget);

							launch.removeDebugTarget(jDIDebugTarget);

							new CDIDebugTarget(jDIDebugTarget, true, false);
						} catch (ClassCastException e) {
							CDIDebugUIPlugin.log(e);
						}

						// cancel() stops further runs of this task only; unlike timer.cancel()
						// above, it does not end the Timer itself.
						cancel(); // Stop the timer
					} catch (CoreException e) {
						// Connection failures are logged; the timer tries again
						CDIDebugUIPlugin.log(e);
					}
				}
				
			}, 3000, 5001);
			
		} catch (Exception e) {
			// Setup errors are shown on the UI thread; syncExec makes this caller wait until the
			// runnable has run.
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					CDIDebugUIPlugin.errorDialog("Failed to configure delayed debug launch", e);
				}});
		}
		
	}
		
	public void launch(final ILaunchConfiguration configuration, String mode,
			final ILaunch launch, IProgressMonitor monitor) throws CoreException {
		
		// Clears any stop request left by an earlier launch, so that a new delayed-connect timer
		// is not cancelled on its first tick.
		killremoteThread = false;
		IProject project = null;
		
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".launch(): Start. configuration=" + configuration.getName() + ". mode=" + mode + ". launch=" + launch + ". ");
			if (launch != null) {
				CobolCore.debug(PGM + ".launch() 1: launch NOT NULL. launch.getLaunchMode()=" + launch.getLaunchMode() + 
						". launch.getDebugTarget()=" + launch.getDebugTarget() + ". launch.getSourceLocator()=" + launch.getSourceLocator());
			} else {
				CobolCore.debug(PGM + ".launch(): 1. launch IS NULL. ");
			}
		}
		
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}

		// -1 is IProgressMonitor.UNKNOWN, so the progress display is indeterminate.
		monitor
				.beginTask(
						LauncherMessages
								.getString("CobolLocalApplicationLaunchConfigurationDelegate.Launching..._1"), -1); //$NON-NLS-1$

		if (monitor.isCanceled()) {
			return;
		}

		// This flag drives most of the branching below: snapshot and session parsing, breakpoint
		// cleanup, the watchpoint agent, the suspended start and the CDI wrapping. The
		// remote-launch handling applies only when it is false.
		boolean isDebugMode = ILaunchManager.DEBUG_MODE.equals(mode);
		if (CobolCore.debugMode) {	
			CobolCore.debug(PGM + ".launch() 4: isDebugMode=" + isDebugMode + ". mode=" + mode + ". ");
		}
		
		String wd = null;
		// Everything up to the catch at the end is one try block. Each abort or abortFromUtils
		// throws a CoreException that catch (Throwable) turns into an error dialog instead of
		// passing it to the caller, and the finally still calls monitor.done().
		try {
			IVMInstall vm = verifyVMInstall(configuration);
			IVMRunner runner = vm.getVMRunner(mode);

			if (runner == null) {
				if (CobolCore.debugMode) {	
					CobolCore.debug(PGM + ".launch() 5: abort because runner == null. ");
				}
				
				abort(
						MessageFormat
								.format(LauncherMessages
										.getString(JRE_VMRUNNER_ERROR),
										new String[] { vm.getId() }),
						null, IJavaLaunchConfigurationConstants.ERR_VM_RUNNER_DOES_NOT_EXIST);
			}

			// Get the COBOL program name and find its main type
			String projectName = configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			// An empty or whitespace-only name aborts; the "" default covers a missing attribute.
			if ((projectName == null) || (projectName.trim().length() < 1)) {
				abortFromUtils(
						LauncherMessages
								.getString(NO_PROJECT_SPECIFIED),
						null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_PROJECT);
			}
			
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
			// The project must exist and carry the COBOL nature; otherwise the launch aborts with
			// the ERR_NOT_A_JAVA_PROJECT code.
			if ((project == null) || (!project.exists()) || (!project.hasNature("com.welbenex.ecd.core.cobolnature"))) {
				abortFromUtils(
						LauncherMessages
								.getString(INVALID_PROJECT_SPECIFIED),
						null, IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT);
			}

			String mainTypeName = verifyMainTypeName(configuration);
			// If the main type name names a COBOL source file, the main type generated from it
			// replaces the name. Otherwise the name is used unchanged as a Java class name.
			IResource cobolFile = CobolCore.getCobolFileWithName(project, mainTypeName);
			
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 6: runner=" + runner + ". projectName=" + projectName + ". mainTypeName=" + mainTypeName + ". cobolFile=" + cobolFile + ". cobolFile.getName()=" + (cobolFile == null ? "NULL" : cobolFile.getName()) + ". ");
			}
			
			if (cobolFile != null) {
				// COBOL program
				IType mainType = CobolCore.getMainTypeFromCobolFile(cobolFile);
				if (mainType == null) {
					abortFromUtils(
							LauncherMessages.getString(NO_MAIN_TYPE_SPECIFIED),
									null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_MAIN_TYPE);
				}
				// From here the fully qualified generated class name is used both as a launch
				// attribute and as the class handed to VMRunnerConfiguration.
				mainTypeName = mainType.getFullyQualifiedName();
				
				if (CobolCore.debugMode) {	
					CobolCore.debug(PGM + ".launch() 7: mainType=" + mainType + ".<<< mainType.getFullyQualifiedName()=" + (mainType == null ? "NULL" : mainType.getFullyQualifiedName()) + ". mainTypeName=" + mainTypeName + ". ");
				}
			}
			
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainTypeName);
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());

			// Working directory
			String wdAttr = configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
					""); //$NON-NLS-1$
			// With no configured working directory, the project's default is used and must be an
			// existing directory. A configured one is checked by verifyWorkingDirectory instead.
			if (wdAttr == null || wdAttr.length() < 1) {
				wd = getDefaultWorkingDir(project);

				if (wd != null) {
					File d = new File(wd);
					if (!d.isDirectory()) {
						abort(
								MessageFormat
										.format(LauncherMessages
												.getString(WORKING_DIR_DOES_NOT_EXIST),
												new String[] { wd }), null, IJavaLaunchConfigurationConstants.ERR_WORKING_DIRECTORY_DOES_NOT_EXIST);
					}
				}
			} else {
				File wdir = verifyWorkingDirectory(configuration);
				if (wdir == null) {
					wd = null;
				} else {
					wd = wdir.getAbsolutePath();
				}
			}

			// wd can be null when verifyWorkingDirectory returns null; the null is passed on
			// unchanged to the launch and the runner configuration.
			launch.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, wd);

			// VM - combined with main program argument
			String[][] args = getArguments(project, configuration, false);
	
			String snapReplay = "";
			int snapFound = 0;
			String progTrace = "";

			String vmArgs = getVMArguments(configuration);

			if (isDebugMode) {   
				// The value must be quoted. For vmArgs -Dsnapshot="run1" -Xmx1g, snapIndex+11 is
				// the opening quote, so snapIndex+12 is 'r', the next (char) 34 double quote ends
				// the substring, and snapReplay is run1.
				int snapIndex = vmArgs.toUpperCase().indexOf("-DSNAPSHOT=");
				if (snapIndex != -1) {
					snapFound = 1;
					snapReplay = vmArgs.substring((snapIndex + 12), (vmArgs.indexOf((char) 34, (snapIndex + 12))));
					launch.setAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT, snapReplay);
					// The snapshot trace setting is copied from the configuration only when a
					// snapshot run was detected.
					progTrace = configuration.getAttribute("ATTR_SNAP_TRACE", "");
					launch.setAttribute(CDIDebugPlugin.PREF_SNAP_TRACE, progTrace);
				}
				
				// The match is case-insensitive. The value runs to the next space, or to the end
				// of the string when the option is last; for -DsessionList=a,b -Xmx1g the launch
				// gets a,b. Without the option the attribute is set to "".
				int sessionIndex = vmArgs.toUpperCase().indexOf("-DSESSIONLIST=");
				if (sessionIndex != -1) {
					int endAddr = vmArgs.indexOf((char) 32, (sessionIndex + 14));
					if (endAddr == -1) { // This must be last argument in the list
						launch.setAttribute(CDIDebugPlugin.PREF_SESSION_LIST, vmArgs.substring((sessionIndex + 14)));
					} else {
						launch.setAttribute(CDIDebugPlugin.PREF_SESSION_LIST, vmArgs.substring((sessionIndex + 14), endAddr));
					}
				} else
					launch.setAttribute(CDIDebugPlugin.PREF_SESSION_LIST, "");
				
				// Clean out SQL and next-sentence breaks left from earlier sessions (a breakpoint deleted meanwhile has none)
				IBreakpoint [] iBreakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(JDIDebugModel.getPluginIdentifier());
				// Only breakpoints of the JDI debug model are scanned. Each one whose marker
				// carries either attribute is dropped from the manager.
				for(int i=0; i < iBreakpoints.length; i++) {
					if (iBreakpoints[i].getMarker().getAttribute(ICobolBreakpoint.ATTR_SQL_BREAK, null) != null || iBreakpoints[i].getMarker().getAttribute(ICobolBreakpoint.ATTR_NEXT_SENTENCE, null) != null) {
						DebugPlugin.getDefault().getBreakpointManager().removeBreakpoint(iBreakpoints[i], false); // do not delete marker
					}
				}
			}
			else {
				// Check to see if this is for a remote debug launch
				int findIndex = vmArgs.toLowerCase().indexOf("-dremotelaunch=");
				// The named remote launch configuration is connected to this VM once it has started;
				// a dummy launch script is handed to jdwp through its launch= option.
				if (findIndex != -1) {
					String vmpreLaunchConfig;
					// Matching uses the lowercased string, but the name is cut from the original,
					// so it keeps its case. For -DremoteLaunch=MyRemote -Xmx1g, findIndex+15
					// starts at 'M' and the name is MyRemote.
					int endpreAddr = vmArgs.indexOf((char) 32, (findIndex + 15));
					if (endpreAddr == -1) { // This must be last argument in the list
						vmpreLaunchConfig = vmArgs.substring(findIndex + 15);
					} else {
						vmpreLaunchConfig = vmArgs.substring(findIndex + 15, endpreAddr);
					}
					// Remove the remotelaunch option from the vm args
					vmArgs = vmArgs.replaceFirst(vmArgs.substring(findIndex, (endpreAddr == -1 ? vmArgs.length() : endpreAddr)), "");
					
					// Find the remote launch configuration with that name
					ILaunchConfiguration lampdebugconfig = null;
					ILaunchManager manager= DebugPlugin.getDefault().getLaunchManager();
					// Configurations of the remote type are compared by exact, case-sensitive
					// name, and the first match wins.
					ILaunchConfigurationType type= manager.getLaunchConfigurationType(COBOL_REMOTE_LAUNCHID);
					ILaunchConfiguration[] configs = manager.getLaunchConfigurations(type);
					Map connMap = null;
					for (ILaunchConfiguration config : configs){
						if (config.getName().equals(vmpreLaunchConfig)) {
							ILaunchConfigurationWorkingCopy myprelaunchConfig = config.getWorkingCopy();
							// The DELAYED_LAUNCH attribute is saved into the stored configuration.
							// doSave returns that saved configuration, which is what delayedLaunch
							// connects with.
							myprelaunchConfig.setAttribute("DELAYED_LAUNCH", "DELAYED_LAUNCH");
							lampdebugconfig = myprelaunchConfig.doSave();
							connMap = myprelaunchConfig.getAttribute("org.eclipse.jdt.launching.CONNECT_MAP", connMap);
							break;
						}
					}
					// If no configuration matches, the user is told and the method returns. The
					// finally still calls monitor.done(), but the post-launch refresh below is
					// skipped.
					if (lampdebugconfig == null) {
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								MessageDialog.openInformation(
										Display.getDefault().getActiveShell(),
										"Cobol Delayed Launch",
										"Unable to locate remote launch config:" + vmpreLaunchConfig);
							}
						});
						return;
					}
					
					// Put in a dummy launch file to use for the running
					String pathprefix = wd + File.separatorChar;
					String existingLaunchFile;
					// A .bat script is used when os.name contains "Windows", a .sh script
					// otherwise. setExecutable(true, false) marks it executable for all users.
					if (System.getProperty("os.name").contains("Windows"))
						existingLaunchFile = pathprefix + "dummyLaunchFile.bat";
					else
						existingLaunchFile = pathprefix + "dummyLaunchFile.sh";
					File tmpLaunchFile = new File(existingLaunchFile);
					// createNewFile leaves an existing file in place, and the FileWriter then
					// truncates it. Only the Windows script gets the two echo lines; the shell
					// script stays empty.
					tmpLaunchFile.createNewFile();
					tmpLaunchFile.setExecutable(true, false);
					FileWriter batbatch_writer = new FileWriter(existingLaunchFile);
					
					if (System.getProperty("os.name").contains("Windows")) {
						batbatch_writer.write("@echo off \n" + "echo Launching COBOL Remote Debug config....\n");
					}
					
					batbatch_writer.close();
					
					// Add the -Xdebug -Xrunjdwp options to the vm args if missing
					if (vmArgs.contains("-Xdebug") == false) {
						vmArgs = vmArgs.concat(" -Xdebug");
					}
					// The jdwp option listens on a socket as server, with the port taken from the
					// remote configuration's connect map. With onthrow, jdwp initializes only when
					// that exception class is first thrown.
					if (vmArgs.contains("-Xrunjdwp:") == false) {
						vmArgs = vmArgs.concat(" -Xrunjdwp:transport=dt_socket,server=y,onthrow=com.welbenex.ecs.exec.DebugBreakException,")
								.concat("address=").concat((String) connMap.get("port"));
					}
					
					// jdwp's launch suboption names the command to run once it has initialized;
					// here that is the dummy script written above.
					vmArgs = vmArgs.concat(",launch=" + existingLaunchFile);

					// The polling timer is started before the VM itself is run below; its first
					// attempt waits three seconds.
					delayedLaunch(lampdebugconfig, launch, wd);
				}
			}

			IPreferenceStore prefdebugUIStore = CDIDebugUIPlugin.getDefault().getPreferenceStore();

			if (isDebugMode) {
				// If the check box for'Allow data watchpoints" is checked then add the AspectJ
				if (prefdebugUIStore.getBoolean(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS)) {
					String cp = JavaCore.getClasspathVariable("ELASTIC_COBOL_CORE") + "/elastic_cobol/lib/aspectjweaver.jar";
					String agentVMis = " -noverify -javaagent:" + 
							   '"' +
							   cp +
							   '"' + " ";
					vmArgs += agentVMis;
					launch.setAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, "1");
				} else
					launch.setAttribute(CDIDebugPlugin.PREF_ALLOW_DATA_WATCHPOINTS, "0");
			}
			
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 8: wd=" + wdAttr + ". workingDirName=" + wd + ". mainTypeName=" + mainTypeName + ". args=" + Arrays.deepToString(args) + ". vmArgs=" + vmArgs + ". ");
			}
			
			String[] newArgs = null;
			
			// The parsed VM argument string is appended after the -D entries already in args[0].
			// For example, ["-DA=1"] plus "-Xmx512m -Dy=2" gives ["-DA=1", "-Xmx512m", "-Dy=2"],
			// given that the parser splits on spaces.
			if (vmArgs != null) {
				String[] argsAray = ExecutionOptions.getParameterArrayFromParameterString(vmArgs);
				if (argsAray != null) {
					int existingCount = 0;
					if (args[0] != null)
						existingCount = args[0].length;
					
					int count = argsAray.length;
					newArgs = new String[existingCount + count];
					if (args[0] != null)
						System.arraycopy(args[0], 0, newArgs, 0, existingCount);
					if (count > 0)
						System.arraycopy(argsAray, 0, newArgs, existingCount, count);
						
					args[0] = newArgs;
				}
			}
			
			String progArgs = getProgramArguments(configuration);
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 9: progArgs=" + progArgs + ". args[0]=" + Arrays.deepToString(args[0]) + ". ");
			}
			
			// The configuration's program arguments are merged into args[1] the same way, after
			// any existing entries.
			if (progArgs != null) {
				String[] argsAray = ExecutionOptions.getParameterArrayFromParameterString(progArgs);
				if (argsAray != null) {
					int existingCount = 0;
					if (args[1] != null)
						existingCount = args[1].length;
					int count = argsAray.length;
					newArgs = new String[existingCount + count];
					if (args[1] != null)
						System.arraycopy(args[1], 0, newArgs, 0, existingCount);
					if (count > 0)
						System.arraycopy(argsAray, 0, newArgs, existingCount, count);
						
					args[1] = newArgs;
				}
			}

			// Both arrays are joined back into single-space strings so that ExecutionArguments can
			// split them again into the arrays the runner configuration takes.
			String vmArgs2 = getParameterStringFromParameterArray(args[0]);
			String progArgs2 = getParameterStringFromParameterArray(args[1]);

			ExecutionArguments execArgs = new ExecutionArguments(vmArgs2,
					progArgs2);

			String[] classpath =  getClasspath(configuration);
			VMRunnerConfiguration runConfig = new VMRunnerConfiguration(mainTypeName, classpath);
			
			runConfig.setProgramArguments(execArgs.getProgramArgumentsArray());
			runConfig.setVMArguments(execArgs.getVMArgumentsArray());
			runConfig.setWorkingDirectory(wd);
			
			ILaunchManager launchExperiment= DebugPlugin.getDefault().getLaunchManager();
			// getEnvironment returns null when the configuration defines no environment of its
			// own. In that case the native environment is copied below.
			String[] envp = launchExperiment.getEnvironment(configuration);

			Map<String, String> helperList = launchExperiment.getNativeEnvironmentCasePreserved();
			ArrayList<String> stringList = new ArrayList<String>();
			String smapDir = "";
			// SMAP_DIR points the program at the OS path of the project's build intermediate
			// folder.
			if (project != null && project.hasNature("com.welbenex.ecd.core.cobolnature")) {
				smapDir = URIUtil.toPath(project.getWorkspace().getRoot().findMember(CobolCore.getBuildIntermediateFolder(project)).getLocationURI()).toOSString();
			}
			if (envp == null) {
				// The copy leaves out any SMAP_DIR entry, compared case-insensitively, so that the
				// project's value added next is the only one.
				Iterator<Entry<String, String>> entries = helperList.entrySet().iterator();
				while (entries.hasNext()) {
					Entry<String, String> thisKey = entries.next();
					if (thisKey.getKey().equalsIgnoreCase("SMAP_DIR"))
						continue;
					stringList.add(thisKey.getKey() + "=" + thisKey.getValue());
				}
				
				stringList.add("SMAP_DIR=" + smapDir);
			} else {
				boolean smapFound = false;
				for (int i=0; i < envp.length;i++) {
					// The match is anywhere in the uppercased entry. For
					// DEBUG_SRC_FOLDERS=src;cbl, the text after the first '=' (src;cbl) goes onto
					// the launch, and the entry is not passed to the process.
					if (envp[i].toUpperCase().indexOf( "DEBUG_SRC_FOLDERS=") != -1) {
						launch.setAttribute("DEBUG_SRC_FOLDERS", envp[i].substring(envp[i].indexOf('=') + 1));
						continue;
					}
					// A SMAP_DIR already in the configured environment is kept, and the project
					// folder is added only when none was found.
					if (envp[i].toUpperCase().indexOf( "SMAP_DIR=") != -1)
						smapFound = true;
					stringList.add(envp[i]);
				}
				if (!smapFound)
					stringList.add("SMAP_DIR=" + smapDir);
			}
			
			String[] envpAray = new String[stringList.size()];
			stringList.toArray(envpAray);
			runConfig.setEnvironment(envpAray);

			String[] bootpath = getBootpath(configuration);
			runConfig.setBootClassPath(bootpath);

			// This is the last cancel check before the VM starts; after this point cancelling
			// still leaves a started process.
			if (monitor.isCanceled()) {
				return;
			}

			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 10: progArgs=" + progArgs2 + ". vmArgs=" + vmArgs2 + ". classpath=" + CobolCore.arrayToString(classpath) + ". bootpath=" + CobolCore.arrayToString(bootpath) + ". ");
			}
			
			setDefaultSourceLocator(launch, configuration);
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 11: Next 'Confirm Perspective Switch' in 'runner.run(runConfig, launch, monitor)'.");
				CobolCore.debug("   launch.getDebugTarget()=" + launch.getDebugTarget() + ". launch.getLaunchConfiguration()" + launch.getLaunchConfiguration() + ". Arrays.deepToString(launch.getProcesses()=" +
												    Arrays.deepToString(launch.getProcesses()) + ".<<< configuration.getName()=" + configuration.getName() + ". configuration.exists()=" + configuration.exists() +
												    ". runConfig.getClassToLaunch()=" + runConfig.getClassToLaunch() + ". monitor.isCanceled()=" +
											        monitor.isCanceled() + ". runner.getClass().getName()=" + runner.getClass().getName() + ". ");
			}
			
			// The matching resume is jDIDebugTarget.resume(), called once the COBOL breakpoints
			// below are installed.
			if (isDebugMode && !useOldDebugMode) {
				runConfig.setResumeOnStartup(false); // Do not want to inadvertantly get a VMevent.resume on initial connect to start.  We are handling that here.
			}
			
			// In debug mode the runner adds the JDI debug target to the launch, and the code below
			// takes it from there.
			runner.run(runConfig, launch, monitor); // launch the program, with debug args
			
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 11b: After 'Confirm Perspective Switch'. monitor.isCanceled()=" +
						 monitor.isCanceled() + ". useOldDebugMode=" + useOldDebugMode + ". isDebugMode=" + isDebugMode + ". ");
			}
			
			if (monitor.isCanceled()) {
				// Ensure that the remote thread has been shutdown for all forms of launches
				killremoteThread = true;
				return;
			}
			
			// Initiate a CDI session if this is a debug launch.
			if (isDebugMode) {

				// The thread-monitor display preference is forced on only when the store already
				// holds a value for it.
				if (JavaDebugUtils.getPreferenceStore().contains(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO)) {
					if (!JavaDebugUtils.getPreferenceStore().getBoolean(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO)) {
						JavaDebugUtils.getPreferenceStore().setValue(IJavaDebugUIConstants.PREF_SHOW_MONITOR_THREAD_INFO, true); 
					}
				}

				// Start the CDI debug.
				boolean isDebugCobol = false;

				JDIDebugTarget jDIDebugTarget = null;
				IDebugTarget iDebugTarget = launch.getDebugTarget();
				// Only a JDI target is wrapped. Any other target leaves isDebugCobol false, so
				// nothing below runs for it.
				if (iDebugTarget instanceof JDIDebugTarget) {
					jDIDebugTarget = (JDIDebugTarget) iDebugTarget;
					
					// A snapshot replay gets only the abend breakpoint. Because useOldDebugMode is
					// false, every other debug run gets stop-in-main, exception-pause,
					// break-method and watchpoint breakpoints.
					if (snapFound != 0) {
						prepareAbendMethod(jDIDebugTarget);		// Snapshot run: only break on abend
					} else if (!useOldDebugMode) {
						prepareStopInMain(configuration, jDIDebugTarget);
						prepareExceptionPause(jDIDebugTarget);
						prepareBreakMethod(jDIDebugTarget);
						prepareWatchpointBreaks(jDIDebugTarget);
					}
					try {
						// Removing the JDI target from the launch manager's listeners and from the
						// launch comes before it is wrapped; a ClassCastException on the way skips
						// the wrapping.
						if (!useOldDebugMode) DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(jDIDebugTarget);

						launch.removeDebugTarget(jDIDebugTarget);
						
						isDebugCobol = true;
					} catch (ClassCastException e) {
						if (CobolCore.debugMode) {	
							CobolCore.debug(PGM + ".launch(): ClassCastException. e=" + e + ". ");
						}
						
						final ClassCastException ef = e;
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								CDIDebugUIPlugin.errorDialog("Failed to initialize COBOL debug session", ef);
							}
						});
					}
				}
				
				if (CobolCore.debugMode) {	
					CobolCore.debug(PGM + ".launch() 12: isDebugCobol=" + isDebugCobol + ". jDIDebugTarget=" + jDIDebugTarget + ". jDIDebugTarget.getDebugTarget()=" +
												jDIDebugTarget.getDebugTarget() + ". jDIDebugTarget.getDebugTarget().getName()=" +
												jDIDebugTarget.getDebugTarget().getName() + ". ");
				}
				
				if (isDebugCobol) {
					// The wrapper gets step filters enabled and set to step through filtered code,
					// so the filter list updated below applies to its stepping.
					CDIDebugTarget cobolDebugTarget = new CDIDebugTarget(
							jDIDebugTarget, true, useOldDebugMode);
					cobolDebugTarget.setStepFiltersEnabled(true);
					cobolDebugTarget.setStepThruFilters(true);
					final Preferences debugPrefs = JDIDebugModel.getPreferences();
					// Step-result display is switched off on the UI thread whenever it is on.
					if (debugPrefs.getBoolean(JDIDebugModel.PREF_SHOW_STEP_RESULT)) { 
						Display.getDefault().syncExec(new Runnable() {
							@Override
							public void run() {
								debugPrefs.setValue(JDIDebugModel.PREF_SHOW_STEP_RESULT, false);
							}
						});
					}
					
					IPreferenceStore preferenceStore = JDIDebugUIPlugin.getDefault().getPreferenceStore();
					// Add in aspectJ filters by default
					String[] defaultFilters = new String[]{"java.*", "sun.*", "sunw.*", "com.ibm.*", "com.sun.*", "javax.*", "org.aspectj.*"};
					String activeList = preferenceStore.getString(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST);
					String inactiveList = preferenceStore.getString(IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST);
					String[] activeFilters = JavaDebugOptionsManager.parseList(activeList);
					String[] inactiveFilters = JavaDebugOptionsManager.parseList(inactiveList);
		
					// Each default filter is made active and removed from the inactive list, and
					// both preferences are rewritten as it goes. For example, active java.*,sun.*
					// with javax.* inactive ends with all seven active and javax.* no longer
					// inactive.
					List<String> activelist = new ArrayList<String>(Arrays.asList(activeFilters));
					List<String> inactivelist = new ArrayList<String>(Arrays.asList(inactiveFilters));
					// Setup DEFAULT
					for (int i=0; i < defaultFilters.length; i++) {
						if (activelist.contains(defaultFilters[i])) {
							String[] array = activelist.toArray(new String[activelist.size()]);
							activeList = JavaDebugOptionsManager.serializeList(array);
							preferenceStore.setValue(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST, activeList);
						} 
						else {
							activelist.add(defaultFilters[i]);
							String[] array = activelist.toArray(new String[activelist.size()]);
							activeList = JavaDebugOptionsManager.serializeList(array);
							preferenceStore.setValue(IJDIPreferencesConstants.PREF_ACTIVE_FILTERS_LIST, activeList);
							if (inactivelist.contains(defaultFilters[i])) {
								inactivelist.remove(defaultFilters[i]);
								array = inactivelist.toArray(new String[inactivelist.size()]);
								inactiveList = JavaDebugOptionsManager.serializeList(array);
								preferenceStore.setValue(IJDIPreferencesConstants.PREF_INACTIVE_FILTERS_LIST, inactiveList);
							}
						}
					}
					// Releases the VM that was started suspended, now that the COBOL breakpoints
					// are in place.
					if (!useOldDebugMode) {
							jDIDebugTarget.resume(); // Resume the VM now that the breakpoints are installed
					}
					
					if (CobolCore.debugMode) {	
						CobolCore.debug(PGM + ".launch() 14: After calling 'new CDIDebugTarget()': cobolDebugTarget=" + cobolDebugTarget + ". cobolDebugTarget.getName()=" +
																	 cobolDebugTarget.getName() + ". jDIDebugTarget=" + jDIDebugTarget + ". jDIDebugTarget.getDebugTarget()=" +
																	 jDIDebugTarget.getDebugTarget() + ". ");
					}
										
					// asyncExec returns at once, so the perspective switch and view activation
					// happen after launch() has moved on.
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							try {
								IWorkbench workbench = PlatformUI.getWorkbench();
								workbench.showPerspective(IDebugUIConstants.ID_DEBUG_PERSPECTIVE, workbench.getActiveWorkbenchWindow());

								// Here is where I want to bring the context view to the top
								if (prefdebugUIStore.getBoolean(CDIDebugPlugin.PREF_CONTEXTVIEW_ON_TOP)) {
									CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolContextView",
																			 null, IWorkbenchPage.VIEW_VISIBLE);
									CobolCore.bringCobolViewToTop();
								}
								CDIDebugUIPlugin.getActivePage().showView(IDebugUIConstants.ID_DEBUG_VIEW, null, IWorkbenchPage.VIEW_ACTIVATE);
							} catch (Exception e) {
								CDIDebugUIPlugin.errorDialog("Failed to open debug perspective", e);
							}
						}
					});
				}
			}
			
		}
		catch (Throwable e) {
			
			// Any failure in the block, including every abort above, ends here, and syncExec shows
			// the dialog before the finally runs.
			final Throwable ef = e;
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					CDIDebugUIPlugin.errorDialog("Debug launch failed", ef);
				}
			});
		}
		finally {
			if (CobolCore.debugMode) {	
				CobolCore.debug(PGM + ".launch() 16: finally: Before monitor.done(). launch.canTerminate()=" + launch.canTerminate() + ". ");
			}
			
			monitor.done();
		}

		// The working directory is refreshed only for a launch that still has something to
		// terminate.
		if (launch.canTerminate() == true) {
			final IProject myProject = project;
			IContainer myWorkDir = null;
			try {
				// A null wd makes new Path throw, and getContainerForLocation gives null for a
				// location outside the workspace. Either way myWorkDir stays null and no refresh
				// thread is started.
				myWorkDir = project.getWorkspace().getRoot().getContainerForLocation(new Path(wd));
				if (CobolCore.debugMode) {	
					CobolCore.debug(PGM + ".launch() 18: Calc myWorkDir. workingDirName=" + wd + ". myWorkDir.getName()=" + myWorkDir.getName() + ". ");
				}
			}
			catch (Exception e) {
				if (CobolCore.debugMode) {	
					CobolCore.debug(PGM + ".launch() 20: Calc myWorkDir. catch (Exception e)");
				}
			}
			if (myWorkDir != null && myWorkDir.exists()) {
				final IContainer workDir = myWorkDir;
				// Refresh the working directory once the launch has terminated
				Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (CobolCore.debugMode) {	
								CobolCore.debug(PGM + ".launch(), new Runnable(), run(): start. ");
							}
							
							// Polls once per second until the launch reports it has terminated.
							while (!launch.isTerminated()) {
								try { Thread.sleep(1000); } catch (Exception e) {}
							}
							
							try {
								// Stops any delayed-connect timer that is still polling, then
								// refreshes inside a workspace runnable so the resource changes
								// are batched.
								killremoteThread = true;
								myProject.getWorkspace().run(new IWorkspaceRunnable() {
									public void run(IProgressMonitor monitor) {
										int depth = IResource.DEPTH_INFINITE;
										if (CobolCore.debugMode) {	
											CobolCore.debug(PGM + ".launch() new Runnable() {run()}: After launch.isTerminated(). workDir.getFullPath()=" + workDir.getFullPath().toString() + ". project.getFullPath()=" + myProject.getFullPath().toString() + ". ");
										}
										
										// When the working directory is the project itself, only
										// the project resource is refreshed instead of its whole
										// tree. Any other folder is refreshed to full depth.
										if (workDir.getFullPath().equals(myProject.getFullPath())) {
											depth = IResource.DEPTH_ZERO;
										}
										try {
											workDir.refreshLocal(depth, monitor);
										} catch (Exception e) {
											CDIDebugUIPlugin.log(e);
										}
									}
								}, new NullProgressMonitor());
							} catch (Exception e) {
								CDIDebugUIPlugin.log(e);
							}
						}
					});
				t.start();
			}
		}
	}
	
	/**
	 * Returns the OS path of the COBOL project's configured working directory folder. For a
	 * project without the nature, or when a CoreException is thrown, it falls back to the user.dir
	 * system property.
	 */
	protected String getDefaultWorkingDir(IProject project) {
		if (CobolCore.debugMode) {	
			CobolCore.debug(PGM + ".getDefaultWorkingDir(): start. project=" + project.getName() + ". ");
		}
		
		try {
			if ((project != null) && (project.hasNature("com.welbenex.ecd.core.cobolnature"))) {
				// For a COBOL project use its configured working directory folder
				String workingDir = URIUtil.toPath(project.getWorkspace().getRoot().findMember(CobolCore.getWorkingDirFolder(project)).getLocationURI()).toOSString();
				if (workingDir != null)
					return workingDir;
			}
		}
		catch (org.eclipse.core.runtime.CoreException e) {
			// fall back to the user directory
		}
		
		return System.getProperty("user.dir");
	}

	/**
	 * Resolves the configuration's project through the workspace Java model, and throws through
	 * abortFromUtils when the name is blank or no such Java project exists.
	 */
	public static IJavaProject getJavaProjectFromUtils(ILaunchConfiguration configuration) throws CoreException {
		if (CobolCore.debugMode) {	
			CobolCore.debug(PGM + ".getJavaProjectFromUtils(): start. configuration=" + configuration.getName() + ". ");
		}
		
		String projectName= configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
		if ((projectName == null) || (projectName.trim().length() < 1)) {
			abortFromUtils(LauncherMessages.getString(NO_PROJECT_SPECIFIED), null, IJavaLaunchConfigurationConstants.ERR_UNSPECIFIED_PROJECT);
		}
		IJavaProject javaProject= getJavaModelFromUtils().getJavaProject(projectName);
		if ((javaProject == null) || (!javaProject.exists())) {
			abortFromUtils(LauncherMessages.getString(INVALID_PROJECT_SPECIFIED), null, IJavaLaunchConfigurationConstants.ERR_NOT_A_JAVA_PROJECT);
		}
		return javaProject;
	}
	
	/**
	 * Always throws: the status has ERROR severity and carries the given code, message and cause.
	 */
	protected static void abortFromUtils(String message, Throwable exception, int code) throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, "com.welbenex.ecd.debug.ui", code, message, exception));
	}
	
	/**
	 * Creates the Java model view of the workspace root, so a project can be looked up by name.
	 */
	private static IJavaModel getJavaModelFromUtils(){
		return JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
	}
	/**
	 * Joins the entries with single spaces and trims the result; ["-Da=1", "-Db"] becomes "-Da=1
	 * -Db", and a null array becomes "".
	 */
	private String getParameterStringFromParameterArray(String[] args) {
		if (args == null)
			return "";

		int count = args.length;
		String result = "";

		for (int i = 0; i < count; i++) {
			String arg = args[i];
			result = result + arg + " ";
		}

		result = result.trim();

		return result;
	}
	/**
	 * Splits the project's ExecutionOptions parameters into VM and program arrays. Every non-null
	 * parameter goes into the VM list as a system property. With delayed=true, -DdebugMode=true is
	 * appended, even when there are no parameters.
	 */
	private String[][] getArguments(IProject project, ILaunchConfiguration configuration, boolean delayed) {
		String[] args = ExecutionOptions.getParameterArrayFromParameterString(ExecutionOptions
				.getDefault().getParameters(project, configuration));

		String[][] result = new String[2][];

		String[] emptyArray = new String[] {};

		if (args == null) {
			result[1] = emptyArray;
			
			if (delayed)
				result[0] = new String[] { "-DdebugMode=true" };
			else
				result[0] = emptyArray;
			
			return result;
		}

		int count = args.length;
		if (count == 0) {
			result[1] = emptyArray;
			
			if (delayed)
				result[0] = new String[] { "-DdebugMode=true" };
			else
				result[0] = emptyArray;
			
			return result;
		}

		Vector<String> vmArgs = new Vector<String> ();
		Vector<String> progArgs = new Vector<String> ();

		for (int i = 0; i < count; i++) {
			String arg = args[i];
			if (arg == null) {
				continue;
			}
			// A parameter already starting with -D is kept as it is; any other is prefixed, so A=1
			// becomes -DA=1.
			if (arg.startsWith("-D")) {
				vmArgs.addElement(arg);
			} else {
				vmArgs.addElement("-D" + arg);
			}
		}

		count = vmArgs.size();
		if (count == 0) {
			if (delayed)
				result[0] = new String[] { "-DdebugMode=true" };
			else
				result[0] = emptyArray;
		}
		else {
			// One extra slot is added for the debug flag. Two parameters with delayed=true give a
			// three-entry array whose last entry is -DdebugMode=true.
			int factor = delayed ? 1 : 0;
			int j = count + factor;
			String[] stringArray = new String[j];
			
			vmArgs.copyInto(stringArray);
			if (delayed)
				stringArray[j-1] = "-DdebugMode=true";
			
			result[0] = stringArray;
		}

		count = progArgs.size();
		if (count == 0) {
			result[1] = emptyArray;
		}
		else {
			String[] stringArray = new String[count];
			progArgs.copyInto(stringArray);
			result[1] = stringArray;
		}
		return result;
	}
	
	protected void setDefaultSourceLocator(ILaunch launch,
			ILaunchConfiguration configuration) throws CoreException {
		
		String id = configuration.getAttribute(ILaunchConfiguration.ATTR_SOURCE_LOCATOR_ID, (String) null);
		// A configuration that already names the COBOL source lookup director is left with it.
		if (id != null && id.equals("com.welbenex.ecd.debug.ui.cobolsrclookupdirector"))
			// already set
			return;

		CobolSourceLookupDirector locator = new CobolSourceLookupDirector();
		// The COBOL director uses JDT's Java source path computer. If that computer is not
		// registered, the launch keeps whatever locator it already had.
		ISourcePathComputer computer = getLaunchManager()
				.getSourcePathComputer(
						"org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer");
		if (computer != null) {
			locator.setSourcePathComputer(computer);
			locator.initializeDefaults(configuration);
			launch.setSourceLocator(locator);
		}
	}
	protected void prepareStopInMain(ILaunchConfiguration configuration, IJavaDebugTarget debugTarget) throws CoreException {
		if (CobolCore.debugMode) {	
			CobolCore.debug(PGM + ".prepareStopInMain(): start. ");
		}
		
		// Returns unless the configuration asks to stop in main and names a main type in an
		// existing Java project.
		if (!isStopInMain(configuration)) {
			return;
		}
		String mainTypeName = getMainTypeName(configuration);
		if (mainTypeName == null) {
			return;
		}
		IJavaProject javaProject = getJavaProjectFromUtils(configuration);
		if (javaProject == null) {
			return;
		}
		
		// either a cobol program or a java program
		IType type = null;
		IMethod perform = null;
		IResource cobolFile = CobolCore.getCobolFileWithName(javaProject.getProject(), mainTypeName);
		// A main type that is not a COBOL file gets the superclass's plain Java stop-in-main
		// handling.
		if (cobolFile == null) {
			super.prepareStopInMain(configuration);
			return;
			
		}
		
			// COBOL program
		type = CobolCore.getMainTypeFromCobolFile(cobolFile);
		boolean split = false;
			// check if main type has perform method.
		if (type != null)
			mainTypeName = type.getFullyQualifiedName();
		// The generated program's entry point is looked for as a method named perform taking two
		// ints.
		String[] paramSigs = new String[] {
				Signature.createTypeSignature("int", false),
				Signature.createTypeSignature("int", false) };
		perform = findMethod("perform", paramSigs, false, type);
		
			// no perform method for main type. try finding perform
			// method in split pieces.
		if (perform == null) {
			// If the main type has no such method, the type from the split COBOL output is tried;
			// split then selects which compilation units are searched below.
			type = CobolCore.getMainTypeFromSplitCobolFile(cobolFile);
			if (type == null) {
				return;
			}
			mainTypeName = type.getFullyQualifiedName();
			perform = findMethod("perform", paramSigs, false, type);
			if (perform == null) {
				return;
				}
			split = true;
			}

		ISourceRange nameRange = perform.getNameRange();
		int linenum = -1;
		int startOffset = -1;
		int endOffset = -1;
		// Without a name range, startOffset stays -1, which getLineOfOffset rejects, so the method
		// returns there.
		if (nameRange != null) {
			startOffset = nameRange.getOffset();
			endOffset = startOffset + nameRange.getLength();
		}
		Map attributes = new HashMap(4);
		attributes.put(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN);
		ICompilationUnit[] javaElements = null;
		if (split) {
			javaElements = CobolCore.getJavaElements(cobolFile, false);
		} else {
			javaElements = CobolCore.getJavaElements(cobolFile, true);
		}
		if (javaElements == null) {
			return;
		}
		// The unsplit case needs exactly one compilation unit; with several, no stop-in-main
		// breakpoint is made.
		if (!split && javaElements.length > 1) {
			return;
		}
		ICompilationUnit unit = null;
		if (split) {
			for (int index = 0; index < javaElements.length; index++ ) {
				ICompilationUnit element = javaElements[index];
				String elementName = element.getElementName();
				// The first unit whose element name begins with mainTypeName followed by a dot is
				// taken; if none matches, no breakpoint is made.
				if (elementName.startsWith(mainTypeName + ".")) {
					unit = element;
					break;
				}
			}
			if (unit == null) {
				return;
			}
		}
		else {
			unit = javaElements[0];
		}
		// The unit's file is opened through the Java editor's document provider so that the
		// character offset can be turned into a line.
		IDocumentProvider provider = JavaUI.getDocumentProvider();
		FileEditorInput input = new FileEditorInput((IFile)unit.getUnderlyingResource());
		provider.connect(input);
		IDocument doc = provider.getDocument(input);
		try {
				// getLineOfOffset counts from zero, and breakpoint lines count from one, hence the
				// +1.
				linenum = doc.getLineOfOffset(startOffset) + 1;
			} catch (BadLocationException ble) {
				return;
			}
		// CobolBreakpointUtils may move the line to one where a breakpoint is allowed, and the
		// 60000 test below uses the moved value.
		linenum = CobolBreakpointUtils.getValidBreakpointLocation(doc, linenum);
		
		IResource resource = unit.getResource();
		attributes.put(ICobolBreakpoint.ATTR_STOP_IN_MAIN, ICobolBreakpoint.ATTR_STOP_IN_MAIN);
		// Lines below 60000 get a line breakpoint with hit count 1 that is not registered with the
		// breakpoint manager. Other values get a registered method-entry breakpoint on
		// perform(II)V. Neither is persisted, and both go straight to this target.
		if (linenum < 60000) {
			// create a line breakpoint to stop at the beginning of the method.
			IJavaLineBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(resource, mainTypeName, linenum, startOffset, endOffset, 1, false, attributes);
			breakpoint.setPersisted(false);
			debugTarget.breakpointAdded(breakpoint);
		}
		else {
			// create a method entry breakpoint to stop at the beginning of the 
			// method.
			IJavaMethodEntryBreakpoint breakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), mainTypeName, 
					"perform", "(II)V", 0, -1, -1, 0, true, attributes);
			breakpoint.setPersisted(false);
			debugTarget.breakpointAdded(breakpoint);
		}
		
		if (CobolCore.debugMode) {	
			CobolCore.debug(PGM + ".prepareStopInMain(): end. target.getName()=" + debugTarget.getName() + ". target.getDebugTarget()=" + debugTarget.getDebugTarget() + ". ");
		}
	}
	
/**
 * Adds a non-persisted, unregistered method-entry breakpoint on the runtime's
 * CobolExceptionPause.breakHere(), marked with ATTR_EXCEP_PAUSE. Static and public so that
 * delayedLaunch's timer task can call it too. Unlike the other prepare methods, a CoreException is
 * swallowed here.
 */
public static void prepareExceptionPause(IJavaDebugTarget debugTarget) {
		
		Map attributes = new HashMap(4);
		attributes.put(ICobolBreakpoint.ATTR_EXCEP_PAUSE, ICobolBreakpoint.ATTR_EXCEP_PAUSE);
		try {
			IJavaMethodEntryBreakpoint breakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.CobolExceptionPause", 
					"breakHere", "()V", 0, -1, -1, 0, false, attributes);
						breakpoint.setPersisted(false);
				debugTarget.breakpointAdded(breakpoint);
			}
			catch (CoreException ce) {
					// silently ignore exception
			}
	}

// For COBOL debug: add method entry breakpoint for the break call in BreakClass for
// cobol software breakpoint implementation.
protected void prepareBreakMethod(IJavaDebugTarget debugTarget) throws CoreException {
	if (CobolCore.debugMode) {	
		CobolCore.debug(PGM + ".prepareBreakPause(): start. ");
	}
	
	// create a method entry breakpoint to stop at the beginning of the 
	// com.welbenex.ecs.exec.BreakClass.breakHere method.
	Map bpAttributes = new HashMap(4);
	bpAttributes.put(ICobolBreakpoint.ATTR_BREAK_PAUSE, ICobolBreakpoint.ATTR_BREAK_PAUSE);
	// It is neither registered with the manager nor persisted, so it exists only in this target.
	// The ATTR_BREAK_PAUSE entry in its marker attributes is what sets it apart from user
	// breakpoints.
	IJavaMethodEntryBreakpoint breakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.BreakClass", 
			"breakHere", "()V", 0, -1, -1, 0, false, bpAttributes);
	breakpoint.setPersisted(false);
	debugTarget.breakpointAdded(breakpoint);
}

	/**
	 * Used alone for snapshot replays: stops on entry to CobolBase._abendStacker(Context,
	 * String[][]), marked with ATTR_ABEND_PAUSE, and is neither persisted nor registered.
	 */
	protected void prepareAbendMethod(IJavaDebugTarget debugTarget) throws CoreException {
		Map bpAttributes = new HashMap(4);
		bpAttributes.put(ICobolBreakpoint.ATTR_ABEND_PAUSE, ICobolBreakpoint.ATTR_ABEND_PAUSE);
		IJavaMethodEntryBreakpoint breakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.ecs.exec.CobolBase", 
				"_abendStacker", "(Lcom/welbenex/ecs/exec/Context;[[Ljava/lang/String;)V", 0, -1, -1, 0, false, bpAttributes);
		breakpoint.setPersisted(false);
		debugTarget.breakpointAdded(breakpoint);
	}

	/**
	 * Called only for ordinary debug runs: adds an unregistered, non-persisted entry breakpoint on
	 * DataWatchPoint.fireWatchBreakEvent(), marked with ATTR_WATCHPOINT_BREAK.
	 */
	protected void prepareWatchpointBreaks(IJavaDebugTarget debugTarget) throws CoreException {
	if (CobolCore.debugMode) {	
		CobolCore.debug(PGM + ".prepareWatchpointBreak(): start. ");
	}
	
	// create a method entry breakpoint to stop at the beginning of the 
	//    com.welbenex.debug.DataWatchPoint.fireWatchBreakEvent method.
	Map bpAttributes = new HashMap(4);
	bpAttributes.put(ICobolBreakpoint.ATTR_WATCHPOINT_BREAK, ICobolBreakpoint.ATTR_WATCHPOINT_BREAK);
	IJavaMethodEntryBreakpoint breakpoint = JDIDebugModel.createMethodEntryBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), "com.welbenex.debug.DataWatchPoint", 
			"fireWatchBreakEvent", "()V", 0, -1, -1, 0, false, bpAttributes);
	breakpoint.setPersisted(false);
	debugTarget.breakpointAdded(breakpoint);
}
	/**
	 * Searches only the methods declared by type itself, not inherited ones.
	 */
	private static IMethod findMethod(String name, String[] parameterTypes, boolean isConstructor, IType type) throws JavaModelException {
		return findMethod(name, parameterTypes, isConstructor, type.getMethods());
	}
	
	/**
	 * Returns the method in the given list that matches the given name and signature
	 * or <code>null</code> if no such method exists.
	 */
	private static IMethod findMethod(String name, String[] parameterTypes, boolean isConstructor, IMethod[] methods) throws JavaModelException {
		// Scans from the last method to the first, so when several match, the one latest in
		// getMethods() order is returned.
		for (int i = methods.length - 1; i >= 0; i--) {
			if (isSameMethodSignature(name, parameterTypes, isConstructor, methods[i])) {
				return methods[i];
			}
		}
		return null;
	}
	/**
	 * Returns whether the given method has the same name and signature
	 * as the method specified by the given name and signature
	 */
	private static boolean isSameMethodSignature(String name, String[] parameterTypes, boolean isConstructor, IMethod method) throws JavaModelException {
		// For a constructor the name is not compared. Otherwise name, constructor kind and
		// parameter count must agree before the types are checked pairwise.
		if (isConstructor || name.equals(method.getElementName())) {
			if (isConstructor == method.isConstructor()) {
				String[] otherParameterTypes = method.getParameterTypes();
				if (parameterTypes.length == otherParameterTypes.length) {
					for (int i = 0; i < parameterTypes.length; i++) {
						// Types are compared by simple name, so java.lang.String and String match.
						// The "I" signature built in prepareStopInMain reads as int and matches a
						// declared int parameter, while long would not.
						String simpleName1 = Signature
								.getSimpleName(Signature
										.toString(parameterTypes[i]));
						String simpleName2 = Signature
								.getSimpleName(Signature
										.toString(otherParameterTypes[i]));
						if (!simpleName1.equals(simpleName2)) {
							return false;
						}
					}
					return true;
				}
			}
		}
		return false;
	}
}
