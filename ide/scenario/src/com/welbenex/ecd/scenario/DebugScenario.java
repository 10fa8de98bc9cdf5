package com.welbenex.ecd.scenario;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.launcher.CobolLaunchShortcut;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.commands.ICommandService;
import org.osgi.framework.Bundle;

/**
 * Workbench scenario run by "ide/workbench.sh --scenario debug": builds a COBOL program with the
 * compiler named by the core preferences (the stand-in of stubs/ by default), sets COBOL line
 * breakpoints (one with a COBOL condition), has them reinstalled after a rebuild, debugs the program
 * through the COBOL Application launch type, stops at the COBOL line, steps over one line, reads a
 * data item through the COBOL debug model and resumes to the end. Writes scenario-result.txt and
 * scenario-debug.png into the folder of -Dscenario.out; the runtime classes come from
 * -Dscenario.classes.
 */
public class DebugScenario implements IApplication {

	private static final String SOURCE = "       IDENTIFICATION DIVISION.\n" //
			+ "       PROGRAM-ID. PAYDBG.\n" //
			+ "      * Debugger scenario: a stop on the MOVE, a step over it, a look at\n" //
			+ "      * EMP-NAME and a condition on EMP-PAY that does not hold.\n" //
			+ "       DATA DIVISION.\n" //
			+ "       WORKING-STORAGE SECTION.\n" //
			+ "       01  EMP-NAME    PIC X(10) VALUE \"SMITH\".\n" //
			+ "       01  EMP-PAY     PIC 9(5)  VALUE 100.\n" //
			+ "           COPY BONUS.\n" //
			+ "       PROCEDURE DIVISION.\n" //
			+ "       MAIN-PARA.\n" //
			+ "           MOVE \"JONES\" TO EMP-NAME.\n" // line 12
			+ "           ADD BONUS-AMT TO EMP-PAY.\n" // line 13
			+ "           PERFORM SHOW-PARA.\n" //
			+ "           STOP RUN.\n" //
			+ "       SHOW-PARA.\n" //
			+ "           DISPLAY EMP-NAME \" \" EMP-PAY.\n"; // line 17

	private final List<String> report = new ArrayList<String>();
	private boolean ok = true;
	private Display display;
	private boolean licenceDialog;

	public Object start(IApplicationContext context) throws Exception {
		display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void postStartup() {
					display.timerExec(1000, () -> run());
				}
			});
			return ok ? IApplication.EXIT_OK : Integer.valueOf(1);
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}

	private void check(boolean condition, String what) {
		report.add((condition ? "ok   " : "FAIL ") + what);
		ok &= condition;
	}

	private void run() {
		String out = System.getProperty("scenario.out", ".");
		// a dialog left open would hold the scenario: after 3 minutes report what is on the screen and end
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(180000);
			} catch (InterruptedException e) {
				return;
			}
			display.asyncExec(() -> {
				for (Shell shell : display.getShells()) {
					report.add("open window: " + shell.getText());
				}
				screenshot(Paths.get(out, "scenario-debug.png").toString());
				finish(out, "scenario timed out");
			});
		});
		watchdog.setDaemon(true);
		watchdog.start();
		cancelLicenceDialogs();
		try {
			for (String bsn : new String[] { "com.welbenex.ecd.core", "com.welbenex.ecd.debug", "com.welbenex.ecd.debug.ui" }) {
				Platform.getBundle(bsn).start(Bundle.START_TRANSIENT);
			}
			DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_perspective_on_suspend", MessageDialogWithToggle.NEVER);
			DebugUITools.getPreferenceStore().setValue("org.eclipse.debug.ui.switch_to_perspective", MessageDialogWithToggle.NEVER);
			DebugPlugin.getDefault().getBreakpointManager()
					.removeBreakpoints(DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(), true);

			IProject project = createProject();
			IFile cbl = project.getFile("cobol_source/PAYDBG.cbl");
			IFile java = project.getFile("cobol_java/PAYDBG.java");
			build(project);
			check(java.exists() && project.getFile("cobol_java/PAYDBG.java.smap").exists(),
					"the stand-in compiler wrote cobol_java/PAYDBG.java and PAYDBG.java.smap");
			check(project.getFile("bin/PAYDBG.class").exists(), "the Java builder compiled PAYDBG.java against the COBOL runtime");

			Command toggle = PlatformUI.getWorkbench().getService(ICommandService.class)
					.getCommand("com.welbenex.ecd.debug.ui.commands.ManageBreakpoint");
			check(toggle.isDefined() && toggle.isHandled(), "the editor ruler's ManageBreakpoint command has its handler");

			// COBOL line 12 (MOVE) and line 17 (DISPLAY, condition EMP-PAY > 200, false at run time)
			check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, 12, null), "COBOL line breakpoint set on PAYDBG.cbl:12");
			check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, 17, null), "COBOL line breakpoint set on PAYDBG.cbl:17");
			ICobolLineBreakpoint onMove = cobolBreakpoint(12);
			ICobolLineBreakpoint onDisplay = cobolBreakpoint(17);
			check(onMove != null && javaLine(onMove) == 30, "PAYDBG.cbl:12 is paired with a Java breakpoint on PAYDBG.java:30 ("
					+ (onMove == null ? "none" : javaLine(onMove)) + ")");
			onDisplay.setConditionEnabled(true);
			onDisplay.setCondition("EMP-PAY > 200");
			String condition = onDisplay.getJavaLineBreakpoint().getCondition();
			check("wrk.emp_pay.compare(new Numeric(\"200\").toInt())>0".equals(condition),
					"COBOL condition EMP-PAY > 200 becomes the Java condition " + condition);

			// a rebuild that replaces the generated Java drops the Java breakpoints; the COBOL ones are reinstalled
			java.delete(true, null);
			check(cobolBreakpoint(12) != null && onMove.getJavaLineBreakpoint().getMarker().exists() == false,
					"with PAYDBG.java deleted the COBOL breakpoint stays, its Java breakpoint is gone");
			build(project);
			waitFor(() -> javaBreakpointExists(onMove) && javaBreakpointExists(onDisplay), 30000);
			check(javaBreakpointExists(onMove) && javaLine(onMove) == 30, "after the rebuild PAYDBG.cbl:12 is reinstalled on PAYDBG.java:30");
			check(javaBreakpointExists(onDisplay)
					&& "wrk.emp_pay.compare(new Numeric(\"200\").toInt())>0".equals(onDisplay.getJavaLineBreakpoint().getCondition()),
					"after the rebuild PAYDBG.cbl:17 is reinstalled with its condition");

			new CobolLaunchShortcut().launch(new StructuredSelection(cbl), ILaunchManager.DEBUG_MODE);
			waitFor(() -> suspended() != null, 60000);
			IThread thread = suspended();
			check(thread != null && line(thread) == 12, "debug launch stops at PAYDBG.cbl:" + (thread == null ? "none" : line(thread)));
			if (thread != null) {
				// the COBOL step runs on a thread of its own and ends with a suspend event of the thread
				boolean[] stepEnd = new boolean[1];
				IDebugEventSetListener listener = events -> {
					for (DebugEvent e : events) {
						stepEnd[0] |= e.getSource() == thread && e.getKind() == DebugEvent.SUSPEND && e.getDetail() == DebugEvent.STEP_END;
					}
				};
				DebugPlugin.getDefault().addDebugEventListener(listener);
				thread.stepOver();
				waitFor(() -> stepEnd[0], 30000);
				DebugPlugin.getDefault().removeDebugEventListener(listener);
				check(line(thread) == 13, "step over goes to PAYDBG.cbl:" + line(thread));
				CDIStackFrame frame = (CDIStackFrame) thread.getTopStackFrame();
				IJavaObject program = (IJavaObject) ((CDIVariable) frame.getTopVariable()).getValue();
				IJavaValue item = CDIDebugPlugin.getCobolHoverVariable("EMP-NAME", "", "DebugScenario", frame, program);
				IJavaValue text = frame.getCDIDebugTarget().sendMessageIDE("DebugScenario", frame, (IJavaObject) item, "getNameValue",
						"()Ljava/lang/String;", null);
				check(onDisplay.getJavaLineBreakpoint().isInstalled(), "PAYDBG.cbl:17's Java breakpoint is installed in the running program");
				check(text != null && "EMP-NAME:JONES     ".equals(text.getValueString()),
						"the COBOL model reads EMP-NAME after the MOVE: " + (text == null ? null : text.getValueString()));
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				page.bringToTop(page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView"));
				waitFor(() -> false, 3000);
				screenshot(Paths.get(out, "scenario-debug.png").toString());
				// the console takes the output as it comes, so it is gathered here too
				ILaunch launch = thread.getLaunch();
				StringBuilder output = new StringBuilder();
				launch.getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().addListener((t, m) -> output.append(t));
				thread.resume();
				// a stop on PAYDBG.cbl:17 would hold the program: its condition (false here) must let it end
				waitFor(() -> launch.isTerminated(), 60000);
				if (!launch.isTerminated() && suspended() != null) {
					report.add("still stopped at PAYDBG.cbl:" + line(suspended()));
				}
				check(launch.isTerminated() && output.toString().contains("JONES      00125"),
						"resumed, no stop at PAYDBG.cbl:17 (condition false), the program ended printing " + output.toString().trim());
			}
		} catch (Throwable t) {
			check(false, "scenario failed: " + t);
			t.printStackTrace();
		}
		watchdog.interrupt();
		// no editor is left to be restored (and licence-checked) at the next start
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		finish(out, null);
	}

	/**
	 * The stop shows PAYDBG.cbl in the COBOL editor, whose licence check (in force, no licence here)
	 * asks for credentials: each such dialog is cancelled, the licence stays refused.
	 */
	private void cancelLicenceDialogs() {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && shell.getText() != null && shell.getText().contains("License Not Found")) {
				if (!licenceDialog) {
					report.add("note the COBOL editor's licence check asked for credentials; cancelled");
					licenceDialog = true;
				}
				press(shell, "Cancel");
			}
		}
		if (!display.isDisposed()) {
			display.timerExec(500, this::cancelLicenceDialogs);
		}
	}

	private static boolean press(Composite c, String text) {
		for (Control child : c.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
				child.notifyListeners(SWT.Selection, new Event());
				return true;
			}
			if (child instanceof Composite && press((Composite) child, text)) {
				return true;
			}
		}
		return false;
	}

	private void finish(String out, String failure) {
		if (failure != null) {
			check(false, failure);
		}
		try {
			report.add(ok ? "RESULT OK" : "RESULT FAILED");
			Files.write(Paths.get(out, "scenario-result.txt"), report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (failure != null) {
			System.exit(1);
		}
		PlatformUI.getWorkbench().close();
	}

	private IProject createProject() throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("paydbg");
		if (project.exists()) {
			project.delete(true, true, monitor);
		}
		project.create(monitor);
		project.open(monitor);
		IProjectDescription desc = project.getDescription();
		desc.setNatureIds(new String[] { CobolCore.NATURE_ID, JavaCore.NATURE_ID });
		project.setDescription(desc, monitor);
		// the COBOL builder runs first, the Java builder then compiles what it generated
		desc = project.getDescription();
		List<ICommand> spec = new ArrayList<ICommand>();
		for (ICommand c : desc.getBuildSpec()) {
			spec.add(CobolCore.BUILDER_ID.equals(c.getBuilderName()) ? 0 : spec.size(), c);
		}
		desc.setBuildSpec(spec.toArray(new ICommand[0]));
		project.setDescription(desc, monitor);
		for (String folder : new String[] { "cobol_source", "copylib", "cobol_java" }) {
			project.getFolder(folder).create(true, true, monitor);
		}
		IJavaProject javaProject = JavaCore.create(project);
		javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFolder("cobol_java").getFullPath()),
				JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()),
				JavaCore.newLibraryEntry(new Path(System.getProperty("scenario.classes")), null, null) },
				project.getFolder("bin").getFullPath(), monitor);
		create(project.getFile("copylib/BONUS.cpy"), "      * bonus paid with each run\n       01  BONUS-AMT   PIC 9(3)  VALUE 25.\n");
		create(project.getFile("cobol_source/PAYDBG.cbl"), SOURCE);
		return project;
	}

	private void build(IProject project) throws Exception {
		project.build(IncrementalProjectBuilder.FULL_BUILD, new NullProgressMonitor());
		waitFor(() -> Job.getJobManager().find(ResourcesPlugin.FAMILY_AUTO_BUILD).length == 0, 60000);
	}

	private static ICobolLineBreakpoint cobolBreakpoint(int line) throws Exception {
		for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugModel.getPluginIdentifier())) {
			if (b instanceof ICobolLineBreakpoint && ((ICobolLineBreakpoint) b).getLineNumber() == line) {
				return (ICobolLineBreakpoint) b;
			}
		}
		return null;
	}

	private static boolean javaBreakpointExists(ICobolLineBreakpoint b) {
		try {
			IJavaLineBreakpoint j = b.getJavaLineBreakpoint();
			return j != null && j.getMarker() != null && j.getMarker().exists();
		} catch (Exception e) {
			return false;
		}
	}

	private static int javaLine(ICobolLineBreakpoint b) {
		try {
			return b.getJavaLineBreakpoint().getLineNumber();
		} catch (Exception e) {
			return -1;
		}
	}

	private static IThread suspended() {
		for (IDebugTarget t : DebugPlugin.getDefault().getLaunchManager().getDebugTargets()) {
			if (t instanceof CDIDebugTarget && !t.isTerminated()) {
				try {
					for (IThread th : t.getThreads()) {
						// threads held at the VM's start show no COBOL frame
						if (th.isSuspended() && th.getTopStackFrame() instanceof CDIStackFrame
								&& ((CDIStackFrame) th.getTopStackFrame()).isCobolSource()) {
							return th;
						}
					}
				} catch (Exception e) {
					// the target went away
				}
			}
		}
		return null;
	}

	private static int line(IThread thread) {
		try {
			return thread.getTopStackFrame().getLineNumber();
		} catch (Exception e) {
			return -1;
		}
	}

	/** Runs the event loop until the condition holds or the time is up. */
	private void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}

	private void screenshot(String file) {
		GC gc = new GC(display);
		Image image = new Image(display, display.getBounds());
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(file, SWT.IMAGE_PNG);
		image.dispose();
	}

	private static IFile create(IFile file, String text) throws Exception {
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}
}
