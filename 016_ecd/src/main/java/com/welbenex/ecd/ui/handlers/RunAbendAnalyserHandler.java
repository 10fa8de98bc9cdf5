/*
 * Command handler that lets the user pick an abend dump file for the selected project and reads
 * the session program names from it. It then starts a debug launch of one chosen program against
 * that snapshot. execute() relies on loadDumpfile() to fill the instance fields sessionList and
 * stacktrace, which are reused and overwritten on each run. The user picks programs in a dialog.
 * The last one picked becomes the main type, and the others go into a -Dsessionlist system
 * property in reverse order, next to a -Dsnapshot property holding the dump path.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class RunAbendAnalyserHandler extends AbstractHandler {

	/**
	 * Id of the launch configuration type that the debug launch is created from.
	 */
	public static final String LAUNCHER_ID = "com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher";

	/**
	 * Session program names in first-seen order, taken from the dump's trace record; cleared at
	 * the start of every load.
	 */
	ArrayList<String> sessionList = new ArrayList<String>();
	/**
	 * Trace text of the last loaded dump without its surrounding brackets; it is passed to the
	 * launch as an attribute.
	 */
	String stacktrace = "";

	public Object execute(ExecutionEvent event) throws ExecutionException {
		ISelection selection = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getSelectionService().getSelection();
		// Only a project as the first selected element triggers the analyser; any other selection
		// returns without a message.
		if (selection instanceof IStructuredSelection) {
			Object element = ((IStructuredSelection) selection).getFirstElement();
			if (element instanceof IProject) {
				String dumpFile = selectDumpFile();
				// selectDumpFile returns null on cancel, so cancelling the file dialog also shows
				// this error.
				if (dumpFile == null || dumpFile.isEmpty()) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"COBOL Abend Analyser", "Core Dump file is empty!");
					return null;
				}
				/* Load session program list from the snapshot */
				if (!loadDumpfile(dumpFile)) {
					// loadDumpfile has already shown its own error dialog.
					return null;
				}
				if (sessionList.size() == 0) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"COBOL Abend Analyser", "Core Dump file is corrupt!");
					return null;
				}
				AbendProgsSelectionDlg dlg = new AbendProgsSelectionDlg(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), sessionList,
						"Select Session Progs to be loaded");
				List<String> progsList = (List<String>) dlg.open();
				if (progsList == null || progsList.size() == 0) {
					return null;
				}
				// Example: picks [A, B, C] give main type C and vmargs "-Dsessionlist=B,A," with a
				// trailing comma; one pick leaves vmargs empty.
				String prog = progsList.get(progsList.size() - 1);
				String vmargs = "";
				if (progsList.size() > 1) {
					vmargs = "-Dsessionlist=";
					for (int i = progsList.size() - 2; i >= 0; i--) {
						vmargs += progsList.get(i) + ",";
					}
				}
				ILaunchConfigurationType launchConfiguration = DebugPlugin.getDefault().getLaunchManager()
						.getLaunchConfigurationType(LAUNCHER_ID);
				try {
					ILaunchConfigurationWorkingCopy launchWorkingCopy = launchConfiguration.newInstance(null,
							"HC Abend Analyser");
					launchWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
							((IProject) element).getName());
					launchWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, prog);
					launchWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_STOP_IN_MAIN, false);
					/*
					 * Pass snapshot file name & session list as system properties
					 */
					launchWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
							"${workspace_loc:" + ((IProject) element).getName() + "}");
					// The dump path is quoted so that a path with spaces stays one argument.
					launchWorkingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
							"-Dsnapshot=\"" + dumpFile + "\" " + vmargs);

					/* pass stack trace as launch config attribute */
					launchWorkingCopy.setAttribute("ATTR_SNAP_TRACE", stacktrace);
					// Launches in debug mode with no progress monitor; a CoreException from
					// creating or launching is shown and logged.
					launchWorkingCopy.launch(ILaunchManager.DEBUG_MODE, null);
				} catch (CoreException e) {
					MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
							"COBOL Abend Analyser", e.getMessage());
					CobolPlugin.log(e);
				}
			}
		}
		return null;

	}

	/** Allow user to select dump file; null when cancelled. */
	protected String selectDumpFile() {
		FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				SWT.OPEN);
		fileDialog.setText("Select abend dump file:");
		return fileDialog.open();
	}

	/**
	 * Reads the dump as a Java object stream of records, each starting with a UTF tag. A "PGM:"
	 * tag is skipped and the next tag is read. A "STK:" tag is followed by a UTF trace, whose
	 * entries fill sessionList, and reading then stops. Any other tag is followed by an int length
	 * and that many bytes, which are read and discarded. The stage variable steps through tag,
	 * length and payload. Returns true once a trace is read. Returns false after showing an error
	 * when the stream ends with no session names or when anything throws.
	 */
	boolean loadDumpfile(String dumpFile) {
		try (FileInputStream fis = new FileInputStream(dumpFile)) {
			try (ObjectInputStream in = new ObjectInputStream(fis)) {
				sessionList.clear();
				int stage = 0;
				int arrayLength = 0;
				byte[] buffer = null;
				while (true) {
					try {
						if (stage == 0) {
							String tok = in.readUTF();
							if (tok.startsWith("STK:")) {
								/* Extract the session program names from the stack trace */
								String trace = in.readUTF();
								/* Strip the surrounding [] */
								stacktrace = trace.substring(1, trace.length() - 1);
								// Example: entry "ABC_Prc_X:12" gives "ABC" and "DEF:7" gives
								// "DEF"; an entry containing neither marker makes substring throw,
								// and the outer catch reports that.
								String[] traceToks = stacktrace.split(", ");
								for (String t : traceToks) {
									String sessionName;
									if (t.indexOf("_Prc_") != -1) {
										sessionName = t.substring(0, t.indexOf("_Prc_"));
									} else {
										sessionName = t.substring(0, t.indexOf(":"));
									}
									// Repeated names are dropped, keeping the order in which they
									// first appear.
									if (!sessionList.contains(sessionName)) {
										sessionList.add(sessionName);
									}
								}
								break;
							} else if (tok.startsWith("PGM:")) {
								continue;
							}
							stage = 1;
						} else if (stage == 1) {
							arrayLength = in.readInt();
							buffer = new byte[arrayLength];
							stage = 2;
						} else if (stage == 2) {
							in.readFully(buffer);
							stage = 0;
						}
					} catch (EOFException ex) {
						// End of file before any trace record means there are no sessions to
						// offer; the dialog shows the exception's message.
						if (sessionList.isEmpty()) {
							MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser",
									ex.getMessage());
							in.close();
							fis.close();
							return false;
						}
						break;
					}
				}
				in.close();
				fis.close();
				return true;
			}
		} catch (Exception e1) {
			CobolPlugin.log(e1);
			MessageDialog.openError(Display.getDefault().getActiveShell(), "HC Abend Analyser", e1.getMessage());
			return false;
		}
	}
}
