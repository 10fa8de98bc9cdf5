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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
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
import org.eclipse.debug.internal.ui.views.breakpoints.BreakpointsView;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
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
	private final java.util.Set<Shell> seen = new java.util.HashSet<Shell>();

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

			breakpointSteps(onDisplay);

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
				// the console takes the output as it comes, so it is gathered here too
				ILaunch launch = thread.getLaunch();
				StringBuilder output = new StringBuilder();
				launch.getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().addListener((t, m) -> output.append(t));
				// the stop's source shows in the COBOL editor unless the first suspend's Java frame took it: then
				// it is shown from the stack frame as the Debug view does on a selection
				if (editorNamed(page, cbl.getName()) == null) {
					IStackFrame top = thread.getTopStackFrame();
					DebugUITools.displaySource(DebugUITools.lookupSource(top, top.getLaunch().getSourceLocator()), page);
					waitFor(() -> editorNamed(page, cbl.getName()) != null && !seen.isEmpty() && !licenceDialogOpen(), 10000);
				}
				variablesViewSteps(page, cbl);
				screenshot(Paths.get(out, "scenario-debug.png").toString());
				thread.resume();
				// a stop on PAYDBG.cbl:17 would hold the program: its condition (false here) must let it end
				waitFor(() -> launch.isTerminated(), 60000);
				if (!launch.isTerminated() && suspended() != null) {
					report.add("still stopped at PAYDBG.cbl:" + line(suspended()));
				}
				check(launch.isTerminated() && output.toString().contains("BROWN      00125"),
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
	 * In the Breakpoints view, on PAYDBG.cbl:17: the COBOL detail pane shows the breakpoint's condition,
	 * the view's Hit Count and Suspend Policy menu commands change the COBOL breakpoint and its Java
	 * breakpoint, the detail pane shows the new hit count and clears it in place.
	 */
	private void breakpointSteps(ICobolLineBreakpoint onDisplay) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		BreakpointsView view = (BreakpointsView) page.showView("org.eclipse.debug.ui.BreakpointView");
		page.activate(view);
		// the view fills its tree in the background: select once the breakpoint is shown
		waitFor(() -> {
			view.getViewer().setSelection(new StructuredSelection(onDisplay));
			return !view.getViewer().getSelection().isEmpty();
		}, 10000);
		Composite pane = view.getViewer().getControl().getShell();
		waitFor(() -> text(pane, "EMP-PAY > 200") != null, 5000);
		check(text(pane, "EMP-PAY > 200") != null, "the Breakpoints view shows the COBOL detail pane with the condition EMP-PAY > 200");

		Menu menu = view.getViewer().getControl().getMenu();
		MenuItem hitCount = menuItem(menu, "Hit Count...");
		if (hitCount == null) {
			report.add("note the Breakpoints view's menu: " + menuItems(menu));
		}
		onShell("Set Breakpoint Hit Count", shell -> {
			find(shell, Text.class).get(0).setText("2");
			press(shell, "OK");
		});
		if (hitCount != null) {
			if (!hitCount.isEnabled()) {
				report.add("note the Breakpoints view's menu: " + menuItems(menu) + "; selection " + view.getViewer().getSelection());
			}
			hitCount.notifyListeners(SWT.Selection, new Event());
		}
		IJavaLineBreakpoint java = onDisplay.getJavaLineBreakpoint();
		check(hitCount != null && onDisplay.getHitCount() == 2 && java.getHitCount() == 2,
				"the Breakpoints view's Hit Count command sets hit count 2 on PAYDBG.cbl:17 and its Java breakpoint ("
						+ java.getHitCount() + ")");

		int policy = java.getSuspendPolicy();
		MenuItem suspend = menuItem(menu, policy == IJavaBreakpoint.SUSPEND_VM ? "Suspend Thread" : "Suspend VM");
		if (suspend != null) {
			suspend.notifyListeners(SWT.Selection, new Event());
		}
		check(suspend != null && onDisplay.getSuspendPolicy() != policy && java.getSuspendPolicy() == onDisplay.getSuspendPolicy(),
				"the Suspend Policy command turns PAYDBG.cbl:17 from " + policyName(policy) + " to " + policyName(java.getSuspendPolicy()));

		view.getViewer().setSelection(StructuredSelection.EMPTY);
		waitFor(() -> {
			view.getViewer().setSelection(new StructuredSelection(onDisplay));
			return !view.getViewer().getSelection().isEmpty();
		}, 10000);
		waitFor(() -> text(pane, "2") != null, 5000);
		Text count = text(pane, "2");
		Button hitButton = null;
		for (Button b : find(pane, Button.class)) {
			if (b.getText().replace("&", "").toLowerCase().contains("hit")) {
				hitButton = b;
			}
		}
		if (count != null && hitButton != null) {
			hitButton.setSelection(false);
			hitButton.notifyListeners(SWT.Selection, new Event());
		}
		check(count != null && hitButton != null && onDisplay.getHitCount() <= 0,
				"the detail pane shows hit count 2 and clears it in place (" + onDisplay.getHitCount() + ")");
		// the launch's stop is shown from the Debug view, as before these steps
		page.hideView(view);
	}

	private static IEditorPart editorNamed(IWorkbenchPage page, String name) {
		for (IEditorReference r : page.getEditorReferences()) {
			if (name.equals(r.getName())) {
				return r.getEditor(true);
			}
		}
		return null;
	}

	private boolean licenceDialogOpen() {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.getText() != null && shell.getText().contains("License Not Found")) {
				return true;
			}
		}
		return false;
	}

	private static String policyName(int policy) {
		return policy == IJavaBreakpoint.SUSPEND_VM ? "suspend VM" : "suspend thread";
	}

	/**
	 * At PAYDBG.cbl:13, in the COBOL Variables view: working storage with values, the hex detail of
	 * EMP-NAME, Find of EMP-PAY, EMP-NAME edited to BROWN, EMP-PAY added to the COBOL Monitor view,
	 * which saves its watch list; then the COBOL Context view on the ADD statement.
	 */
	private IViewPart variablesViewSteps(IWorkbenchPage page, IFile cbl) throws Exception {
		IViewPart vars = page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
		page.bringToTop(vars);
		waitFor(() -> tree(vars) != null && tree(vars).getItemCount() > 0, 10000);
		Tree tree = tree(vars);
		if (tree == null) {
			check(false, "the COBOL Variables view shows no program");
			return null;
		}
		TreeItem program = tree.getItem(0);
		expand(vars, program);
		TreeItem ws = item(program.getItems(), "Working-Storage Variables");
		if (ws != null) {
			expand(vars, ws);
		}
		waitFor(() -> false, 1000);
		TreeItem name = ws == null ? null : item(ws.getItems(), "EMP-NAME");
		TreeItem pay = ws == null ? null : item(ws.getItems(), "EMP-PAY");
		TreeItem bonus = ws == null ? null : item(ws.getItems(), "BONUS-AMT");
		check(name != null && pay != null && bonus != null && name.getText(1).contains("JONES") && pay.getText(1).equals("100")
				&& bonus.getText(1).equals("25") && name.getText(2).equals("X(10)"),
				"the COBOL Variables view shows " + program.getText(0) + " working storage: "
						+ (ws == null ? "none" : rows(ws.getItems())));
		if (name == null || pay == null) {
			return null;
		}

		tree.setSelection(name);
		select(tree, name);
		String hex = ((Text) field(vars, "varValueExp")).getText();
		check(hex.contains("JONES") && hex.replace(" ", "").toUpperCase().contains("4A4F4E4553"),
				"the hex detail of EMP-NAME: " + hex.trim().replaceAll("\\s+", " "));

		onShell("Elements found", shell -> {
			find(shell, Text.class).get(0).setText("EMP-P");
			Tree found = find(shell, Tree.class).get(0);
			waitFor(() -> item(found.getItems(), "EMP-PAY") != null, 5000);
			TreeItem hit = item(found.getItems(), "EMP-PAY");
			if (hit != null) {
				found.setSelection(hit);
				select(found, hit);
			}
			press(shell, "Locate");
		});
		onShell("Find...", shell -> {
			report.add("note Find: " + find(shell, org.eclipse.swt.widgets.Label.class).stream().map(l -> l.getText()).reduce("", String::concat));
			press(shell, "OK");
		});
		MenuItem findItem = menuItem(tree.getMenu(), "Find...");
		tree.setSelection(name);
		findItem.notifyListeners(SWT.Selection, new Event());
		check(tree.getSelectionCount() == 1 && tree.getSelection()[0] == pay,
				"Find in the COBOL Variables view locates " + (tree.getSelectionCount() == 1 ? tree.getSelection()[0].getText(0) : "nothing"));

		// a click on EMP-NAME's value opens the in-place editor; Return moves BROWN into the item
		Rectangle at = name.getBounds(1);
		Event down = new Event();
		down.x = at.x + 4;
		down.y = at.y + at.height / 2;
		down.button = 1;
		tree.notifyListeners(SWT.MouseDown, down);
		tree.setSelection(name);
		select(tree, name);
		List<Text> editors = find(tree, Text.class);
		if (!editors.isEmpty()) {
			editors.get(0).setText("BROWN");
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			enter.doit = true;
			editors.get(0).notifyListeners(SWT.Traverse, enter);
		}
		waitFor(() -> false, 500);
		check(!editors.isEmpty() && name.getText(1).contains("BROWN"), "EMP-NAME edited in place in the COBOL Variables view: " + name.getText(1));

		tree.setSelection(pay);
		select(tree, pay);
		menuItem(tree.getMenu(), "Add to Monitor").notifyListeners(SWT.Selection, new Event());
		IViewPart monitor = page.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
		waitFor(() -> monitored(monitor) != null, 5000);
		TreeItem watched = monitored(monitor);
		Path settings = Paths.get(String.valueOf(monitor == null ? "-" : field(monitor, "filename")));
		check(watched != null && Files.exists(settings) && new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).contains(watched.getText(0) + "@@"),
				"the COBOL Monitor view keeps " + (watched == null ? "-" : watched.getText(0) + " (" + watched.getText(1)) + ") in its watch list, saved in "
						+ settings.getFileName());

		IViewPart context = page.showView("com.welbenex.ecd.debug.ui.views.CobolContextView");
		waitFor(() -> tree(context) != null && tree(context).getItemCount() >= 2, 5000);
		Tree items = tree(context);
		String shown = items == null ? "" : rows(items.getItems()).toUpperCase();
		check(shown.contains("BONUS-AMT=25 9(3)") && shown.contains("EMP-PAY=100 9(5)"),
				"the COBOL Context view shows the ADD statement's items: " + (items == null ? "none" : rows(items.getItems())));
		page.bringToTop(vars);
		return monitor;
	}

	private static Tree tree(IViewPart view) {
		try {
			Tree t = (Tree) field(view, "varTree");
			return t == null || t.isDisposed() ? null : t;
		} catch (Exception e) {
			return null;
		}
	}

	/** Expands a row as the view does it itself (a synchronous expand event). */
	private void expand(IViewPart view, TreeItem item) throws Exception {
		Method m = view.getClass().getDeclaredMethod("expandItem", TreeItem.class, boolean.class);
		m.setAccessible(true);
		m.invoke(view, item, true);
		waitFor(() -> false, 300);
	}

	/** EMP-PAY in the Monitor view, which names it as the SMAP info does (EMP_PAY). */
	private static TreeItem monitored(IViewPart monitor) {
		Tree t = monitor == null ? null : tree(monitor);
		if (t != null) {
			for (TreeItem i : t.getItems()) {
				if (i.getText(0).replace('_', '-').equals("EMP-PAY")) {
					return i;
				}
			}
		}
		return null;
	}

	private static void select(Tree tree, TreeItem item) {
		Event e = new Event();
		e.item = item;
		tree.notifyListeners(SWT.Selection, e);
	}

	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem i : items) {
			if (i.getText(0).equals(text)) {
				return i;
			}
		}
		return null;
	}

	private static String rows(TreeItem[] items) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem i : items) {
			sb.append(sb.length() == 0 ? "" : ", ").append(i.getText(0)).append('=').append(i.getText(1))
					.append(i.getText(2).isEmpty() ? "" : " " + i.getText(2));
		}
		return sb.toString();
	}

	private static MenuItem menuItem(Menu menu, String text) {
		if (menu == null) {
			return null;
		}
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem m : menu.getItems()) {
			if (m.getText().replace("&", "").equals(text)) {
				return m;
			}
		}
		return null;
	}

	private static String menuItems(Menu menu) {
		StringBuilder sb = new StringBuilder();
		for (MenuItem m : menu.getItems()) {
			sb.append(sb.length() == 0 ? "" : ", ").append(m.getText()).append(m.isEnabled() ? "" : " (disabled)");
		}
		return sb.toString();
	}

	private static Text text(Composite c, String value) {
		for (Text t : find(c, Text.class)) {
			if (t.getText().equals(value)) {
				return t;
			}
		}
		return null;
	}

	private static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Composite) {
				out.addAll(find((Composite) child, type));
			}
		}
		return out;
	}

	private static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Acts on the dialog with the title once it is open (a modal dialog runs its own event loop). */
	private void onShell(String title, ShellAction action) {
		long end = System.currentTimeMillis() + 10000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell shell : display.getShells()) {
				if (!shell.isDisposed() && shell.isVisible() && title.equals(shell.getText())) {
					try {
						action.run(shell);
					} catch (Exception e) {
						report.add("note " + title + ": " + e);
						shell.close();
					}
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				display.timerExec(200, poll[0]);
			}
		};
		display.timerExec(200, poll[0]);
	}

	private interface ShellAction {
		void run(Shell shell) throws Exception;
	}

	/**
	 * The stop shows PAYDBG.cbl in the COBOL editor, whose licence check (in force, no licence here)
	 * asks for credentials: each such dialog is cancelled, the licence stays refused.
	 */
	private void cancelLicenceDialogs() {
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && shell.getText() != null && shell.getText().contains("License Not Found")) {
				// pressed at the next look only: the dialog's code goes on after opening it (a layout)
				if (seen.add(shell)) {
					continue;
				}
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
				JavaCore.newLibraryEntry(new org.eclipse.core.runtime.Path(System.getProperty("scenario.classes")), null, null) },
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
