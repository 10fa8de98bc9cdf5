package com.welbenex.ecd.scenario;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.debug.core.ICobolStackFrame;
import com.welbenex.ecd.internal.debug.core.CDIDebugPlugin;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.display.CobolConsoleHyperLink;
import com.welbenex.ecd.internal.debug.ui.launcher.CobolLaunchShortcut;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.console.IHyperlink;
import org.eclipse.ui.console.TextConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.menus.IMenuService;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;

/**
 * Workbench scenario run by "ide/workbench.sh --scenario debug": builds a COBOL program with the
 * compiler named by the core preferences (the stand-in of stubs/ by default), sets COBOL line
 * breakpoints (one with a COBOL condition), has them reinstalled after a rebuild, changes one through
 * the Breakpoints view's commands and detail pane, debugs the program through the COBOL Application
 * launch type, stops at the COBOL line, steps over one line, reads a data item through the COBOL
 * debug model, works in the COBOL Variables, Context and Monitor views, runs to a line, uses the Debug
 * view's thread menu and the COBOL editor's context menu, steps into a PERFORM, resumes to the end and
 * toggles a breakpoint from the ruler's menu; then a console link to COBOL source, the abend analyser's
 * replay of a dump and a breakpoint on a copybook line that two programs copy. Writes scenario-result.txt, scenario-debug.png and scenario-abend.png into the
 * folder of -Dscenario.out; the runtime classes come from -Dscenario.classes.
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
			+ "           PERFORM SHOW-PARA.\n" // line 14
			+ "           PERFORM SHOW-PARA.\n" //
			+ "           STOP RUN.\n" //
			+ "       SHOW-PARA.\n" //
			+ "           DISPLAY EMP-NAME \" \" EMP-PAY.\n"; // line 18

	/** The abend analyser's program: DIVIDE-PARA sets STEP-NAME and TOTAL, then divides by the zero DIVISOR. */
	private static final String ABEND_SOURCE = "       IDENTIFICATION DIVISION.\n" //
			+ "       PROGRAM-ID. ABENDDIV.\n" //
			+ "       DATA DIVISION.\n" //
			+ "       WORKING-STORAGE SECTION.\n" //
			+ "       01  STEP-NAME   PIC X(10) VALUE \"START\".\n" //
			+ "       01  TOTAL       PIC 9(5)  VALUE 100.\n" //
			+ "       01  DIVISOR     PIC 9(3)  VALUE 0.\n" //
			+ "       PROCEDURE DIVISION.\n" //
			+ "       MAIN-PARA.\n" //
			+ "           PERFORM DIVIDE-PARA.\n" // line 10
			+ "           STOP RUN.\n" //
			+ "       DIVIDE-PARA.\n" //
			+ "           MOVE \"DIVIDE\" TO STEP-NAME.\n" //
			+ "           ADD 23 TO TOTAL.\n" //
			+ "           DIVIDE DIVISOR INTO TOTAL.\n"; // line 15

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
					report.add("open window: " + shell.getText() + ": " + abendDialogText(shell, new StringBuilder()).toString().trim());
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

			// COBOL line 12 (MOVE) and line 18 (DISPLAY, condition EMP-PAY > 200, false at run time)
			check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, 12, null), "COBOL line breakpoint set on PAYDBG.cbl:12");
			check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, 18, null), "COBOL line breakpoint set on PAYDBG.cbl:18");
			ICobolLineBreakpoint onMove = cobolBreakpoint(12);
			ICobolLineBreakpoint onDisplay = cobolBreakpoint(18);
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
					"after the rebuild PAYDBG.cbl:18 is reinstalled with its condition");
			breakpointDetailSteps(onDisplay);

			new CobolLaunchShortcut().launch(new StructuredSelection(cbl), ILaunchManager.DEBUG_MODE);
			waitFor(() -> suspended() != null && line(suspended()) > 0, 60000);
			IThread thread = suspended();
			check(thread != null && line(thread) == 12, "debug launch stops at PAYDBG.cbl:" + (thread == null ? "none" : line(thread)));
			if (thread != null) {
				step(thread, false);
				check(line(thread) == 13, "step over goes to PAYDBG.cbl:" + line(thread));
				CDIStackFrame frame = (CDIStackFrame) thread.getTopStackFrame();
				String text = nameValue(frame, "EMP-NAME");
				check(onDisplay.getJavaLineBreakpoint().isInstalled(), "PAYDBG.cbl:18's Java breakpoint is installed in the running program");
				check("EMP-NAME:JONES     ".equals(text), "the COBOL model reads EMP-NAME after the MOVE: " + text);
				viewSteps(thread, frame);
				runToLine(thread, cbl);
				editorMenuSteps(thread, cbl);
				stepIntoPerform(thread);
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				page.bringToTop(page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView"));
				waitFor(() -> false, 3000);
				screenshot(Paths.get(out, "scenario-debug.png").toString());
				// the console takes the output as it comes, so it is gathered here too
				ILaunch launch = thread.getLaunch();
				StringBuilder output = new StringBuilder();
				launch.getProcesses()[0].getStreamsProxy().getOutputStreamMonitor().addListener((t, m) -> output.append(t));
				int at = line(thread);
				thread.resume();
				waitFor(() -> launch.isTerminated(), 60000);
				if (!launch.isTerminated() && suspended() != null) {
					report.add("still stopped at PAYDBG.cbl:" + line(suspended()));
				}
				check(launch.isTerminated() && output.toString().contains("BROWN      00125"),
						"resumed from PAYDBG.cbl:" + at + ", the program ended printing " + output.toString().trim());
				rulerStep(cbl);
			}
			consoleLinkSteps(project);
			abendSteps(project);
			copybookSteps(project);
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
	 * At PAYDBG.cbl:13, as a user does it: the Debug view shows the stop with its COBOL frame selected
	 * (the COBOL views take their frame from that selection); the COBOL Variables view shows working
	 * storage with values and the hex detail of EMP-NAME, its Find locates EMP-PAY, EMP-NAME is edited
	 * in place to BROWN; the COBOL Context view shows the ADD statement's items; EMP-PAY added to the
	 * COBOL Monitor view stays in its watch list after a step over, with its new value.
	 */
	private void viewSteps(IThread thread, CDIStackFrame frame) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// the COBOL views take their frame from the Debug view's selection: the Debug view (not in the
		// resource perspective) is opened, it selects the stopped frame as it shows the launch
		page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		waitFor(() -> debugSelection(page) instanceof ICobolStackFrame, 10000);
		Object selected = debugSelection(page);
		check(selected instanceof ICobolStackFrame && ((IStackFrame) selected).getLineNumber() == 13,
				"the Debug view shows the stop with its COBOL frame selected: " + (selected instanceof IStackFrame
						? ((IStackFrame) selected).getName() + " at PAYDBG.cbl:" + ((IStackFrame) selected).getLineNumber() : String.valueOf(selected)));
		// the Context view reads the statement from the active editor: the COBOL editor, which shows the frame's source
		waitFor(() -> cobolEditorActive(page), 10000);
		check(cobolEditorActive(page), "PAYDBG.cbl is in the active editor: " + (page.getActiveEditor() == null ? null : page.getActiveEditor().getTitle()));

		IViewPart vars = page.showView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
		waitFor(() -> viewTree(vars) != null && viewTree(vars).getItemCount() > 0, 10000);
		Tree tree = viewTree(vars);
		if (tree == null) {
			check(false, "the COBOL Variables view shows no program");
			return;
		}
		// the view fills in the rows it shows: it is maximized (a double-click on its tab) while in use
		page.setPartState(page.getReference(vars), IWorkbenchPage.STATE_MAXIMIZED);
		TreeItem program = tree.getItem(0);
		TreeItem ws = rowNamed(expandRow(tree, program), "Working-Storage Variables");
		TreeItem[] items = ws == null ? new TreeItem[0] : expandRow(tree, ws);
		TreeItem name = rowNamed(items, "EMP-NAME");
		TreeItem pay = rowNamed(items, "EMP-PAY");
		TreeItem bonus = rowNamed(items, "BONUS-AMT");
		waitFor(() -> name != null && !name.getText(1).isEmpty() && !pay.getText(1).isEmpty(), 5000);
		check(name != null && pay != null && bonus != null && name.getText(1).contains("JONES") && pay.getText(1).equals("100")
				&& bonus.getText(1).equals("25") && name.getText(2).equals("X(10)"),
				"the COBOL Variables view shows " + program.getText(0) + "'s working storage: " + rowsOf(items));
		if (name == null || pay == null) {
			return;
		}

		selectRow(tree, name);
		Text detail = (Text) fieldOf(vars, "varValueExp");
		check(detail.getText().contains("JONES") && detail.getText().replace(" ", "").toUpperCase().contains("4A4F4E4553"),
				"the hex detail of EMP-NAME: " + detail.getText().trim().replaceAll("\\s+", " "));

		// Find...: the pattern EMP-P lists EMP-PAY, which Locate selects in the tree
		String[] listed = new String[1];
		onDialog("Elements found", shell -> {
			widgets(shell, Text.class).get(0).setText("EMP-P");
			Tree found = widgets(shell, Tree.class).get(0);
			waitFor(() -> rowNamed(found.getItems(), "EMP-PAY") != null, 5000);
			listed[0] = rowsOf(found.getItems());
			TreeItem hit = rowNamed(found.getItems(), "EMP-PAY");
			if (hit != null) {
				selectRow(found, hit);
			}
			press(shell, "Locate");
		});
		onDialog("Find...", shell -> {
			report.add("note Find: " + widgets(shell, Label.class).stream().map(l -> l.getText()).reduce("", String::concat));
			press(shell, "OK");
		});
		selectRow(tree, name);
		menuEntry(tree.getMenu(), "Find...").notifyListeners(SWT.Selection, new Event());
		check(tree.getSelectionCount() == 1 && tree.getSelection()[0] == pay, "Find in the COBOL Variables view lists " + listed[0]
				+ " for EMP-P and locates " + (tree.getSelectionCount() == 1 ? tree.getSelection()[0].getText(0) : "nothing"));

		// a click on EMP-NAME's value opens the in-place editor; Return moves BROWN into the item
		Rectangle cell = name.getBounds(1);
		Event down = new Event();
		down.x = cell.x + 4;
		down.y = cell.y + cell.height / 2;
		down.button = 1;
		tree.notifyListeners(SWT.MouseDown, down);
		selectRow(tree, name);
		List<Text> editors = widgets(tree, Text.class);
		if (!editors.isEmpty()) {
			editors.get(0).setText("BROWN");
			Event enter = new Event();
			enter.detail = SWT.TRAVERSE_RETURN;
			enter.doit = true;
			editors.get(0).notifyListeners(SWT.Traverse, enter);
		}
		waitFor(() -> false, 500);
		String text = nameValue(frame, "EMP-NAME");
		check(!editors.isEmpty() && name.getText(1).contains("BROWN") && "EMP-NAME:BROWN     ".equals(text),
				"EMP-NAME edited in place in the COBOL Variables view shows " + name.getText(1) + ", the program holds " + text);

		page.setPartState(page.getReference(vars), IWorkbenchPage.STATE_RESTORED);
		IViewPart context = page.showView("com.welbenex.ecd.debug.ui.views.CobolContextView");
		waitFor(() -> viewTree(context) != null && viewTree(context).getItemCount() >= 2, 10000);
		Tree statement = viewTree(context);
		String shown = statement == null ? "none" : rowsOf(statement.getItems());
		if (statement == null || statement.getItemCount() < 2) {
			report.add("note the COBOL Context view: editor " + (page.getActiveEditor() == null ? null : page.getActiveEditor().getTitle())
					+ ", line read " + (statement == null ? null : statement.getData("FileLine")) + ", visible " + page.isPartVisible(context));
		}
		check(shown.toUpperCase().contains("BONUS-AMT=25 9(3)") && shown.toUpperCase().contains("EMP-PAY=100 9(5)"), "the COBOL Context view shows the ADD statement's items: " + shown);

		page.bringToTop(vars);
		selectRow(tree, pay);
		menuEntry(tree.getMenu(), "Add to Monitor").notifyListeners(SWT.Selection, new Event());
		IViewPart monitor = page.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
		waitFor(() -> watched(monitor) != null, 5000);
		TreeItem watch = watched(monitor);
		check(watch != null && watch.getText(1).equals("100"),
				"Add to Monitor puts EMP-PAY in the COBOL Monitor view's watch list: " + (watch == null ? "none" : rowsOf(viewTree(monitor).getItems())));
		// the views call into the program as they fill in; the step waits for them as a user's next click does
		waitFor(() -> false, 1000);
		step(thread, false);
		waitFor(() -> watched(monitor) != null && watched(monitor).getText(1).equals("125"), 5000);
		watch = watched(monitor);
		check(line(thread) == 14 && watch != null && watch.getText(1).equals("125"), "after a step over the ADD (to PAYDBG.cbl:" + line(thread)
				+ ") the COBOL Monitor view still watches " + (watch == null ? "nothing" : rowsOf(viewTree(monitor).getItems())));
	}

	private static boolean cobolEditorActive(IWorkbenchPage page) {
		return page.getActiveEditor() != null && "PAYDBG.cbl".equals(page.getActiveEditor().getEditorInput().getName());
	}

	private static Object debugSelection(IWorkbenchPage page) {
		ISelection s = page.getSelection(IDebugUIConstants.ID_DEBUG_VIEW);
		return s instanceof IStructuredSelection ? ((IStructuredSelection) s).getFirstElement() : null;
	}

	/** The tree of the program page a COBOL view shows, if any. */
	private static Tree viewTree(IViewPart view) {
		try {
			Tree t = view == null ? null : (Tree) fieldOf(view, "varTree");
			return t == null || t.isDisposed() ? null : t;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Expands a row as a click on its twistie does; its children once loaded. The view loads them
	 * after the click, replacing the row's placeholder, and under GTK the row shows closed then: a
	 * second click opens it.
	 */
	private TreeItem[] expandRow(Tree tree, TreeItem row) throws Exception {
		for (int click = 0; click < 2 && !row.getExpanded(); click++) {
			Event e = new Event();
			e.item = row;
			tree.notifyListeners(SWT.Expand, e);
			row.setExpanded(true);
			waitFor(() -> row.getItemCount() > 0 && !row.getItem(0).getText(0).startsWith("<<"), 10000);
			waitFor(() -> false, 300);
		}
		return row.getItems();
	}

	/** Selects a row as a click does. */
	private static void selectRow(Tree tree, TreeItem row) {
		tree.setSelection(row);
		Event e = new Event();
		e.item = row;
		tree.notifyListeners(SWT.Selection, e);
	}

	private static TreeItem rowNamed(TreeItem[] rows, String text) {
		for (TreeItem i : rows) {
			if (i.getText(0).equals(text)) {
				return i;
			}
		}
		return null;
	}

	private static String rowsOf(TreeItem[] rows) {
		StringBuilder sb = new StringBuilder();
		for (TreeItem i : rows) {
			String pic = i.getParent().getColumnCount() > 2 ? i.getText(2) : "";
			sb.append(sb.length() == 0 ? "" : ", ").append(i.getText(0));
			if (i.getParent().getColumnCount() > 1) {
				sb.append('=').append(i.getText(1)).append(pic.isEmpty() ? "" : " " + pic);
			}
		}
		return sb.toString();
	}

	/** EMP-PAY in the Monitor view, which names it as the SMAP info does (EMP_PAY). */
	private static TreeItem watched(IViewPart monitor) {
		Tree t = viewTree(monitor);
		return t == null ? null : java.util.Arrays.stream(t.getItems()).filter(i -> i.getText(0).replace('_', '-').equals("EMP-PAY")).findFirst().orElse(null);
	}

	private static MenuItem menuEntry(Menu menu, String text) {
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem m : menu.getItems()) {
			if (m.getText().replace("&", "").equals(text)) {
				return m;
			}
		}
		throw new IllegalStateException("no menu item " + text);
	}

	private static <T extends Control> List<T> widgets(Composite c, Class<T> type) {
		List<T> out = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Composite) {
				out.addAll(widgets((Composite) child, type));
			}
		}
		return out;
	}

	private static Object fieldOf(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Acts on the dialog with the title once it is open (a modal dialog runs its own event loop). */
	private void onDialog(String title, DialogAction action) {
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

	private interface DialogAction {
		void run(Shell shell) throws Exception;
	}

	/**
	 * Run to Line from the stop on PAYDBG.cbl:14: the caret on line 15 (the second PERFORM) in the COBOL
	 * editor and the product's Run to COBOL Line command, which sets a temporary Java breakpoint on
	 * the mapped line and resumes the frame; the stop there removes the temporary breakpoint.
	 */
	private void runToLine(IThread thread, IFile cbl) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// the stop shows PAYDBG.cbl in the COBOL editor
		waitFor(() -> page.findEditor(new FileEditorInput(cbl)) instanceof ITextEditor, 30000);
		ITextEditor editor = (ITextEditor) page.findEditor(new FileEditorInput(cbl));
		page.activate(editor);
		int from = line(thread);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		editor.selectAndReveal(document.getLineOffset(14), 0);
		CDIDebugTarget target = (CDIDebugTarget) thread.getDebugTarget();
		int[] stop = new int[1];
		IDebugEventSetListener listener = events -> {
			for (DebugEvent e : events) {
				if (e.getSource() == thread && e.getKind() == DebugEvent.SUSPEND && e.getDetail() == DebugEvent.BREAKPOINT) {
					stop[0] = line(thread);
				}
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		String ran = runMenu(textMenu(editor), "Run to COBOL Line");
		waitFor(() -> stop[0] != 0, 30000);
		DebugPlugin.getDefault().removeDebugEventListener(listener);
		check(ran != null && stop[0] == 15 && line(thread) == 15 && target.runToLine.isEmpty(),
				"Run to COBOL Line (the COBOL editor's context menu) from PAYDBG.cbl:" + from + " to line 15 runs the first PERFORM past PAYDBG.cbl:18 (condition false) and stops at PAYDBG.cbl:"
						+ line(thread) + ", its temporary breakpoint "
						+ (target.runToLine.isEmpty() ? "removed" : "left"));
	}

	/**
	 * At PAYDBG.cbl:15: the Debug view's menu lists the stopped COBOL thread and selects its frame in
	 * the Debug view; with the caret on EMP-NAME in the COBOL editor, its context menu adds the item to
	 * the COBOL Monitor view and shows it in the COBOL Variables view.
	 */
	private void editorMenuSteps(IThread thread, IFile cbl) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// the Debug view's menu (its dynamic part: a line a stopped COBOL thread) selects the thread's frame
		IViewPart debug = page.showView(IDebugUIConstants.ID_DEBUG_VIEW);
		waitFor(() -> {
			debug.getSite().getSelectionProvider().setSelection(new StructuredSelection(thread));
			return debugSelection(page) == thread;
		}, 10000);
		Object before = debugSelection(page);
		// the view shows the thread's frames under it
		waitFor(() -> false, 1000);
		MenuManager manager = new MenuManager();
		PlatformUI.getWorkbench().getService(IMenuService.class).populateContributionManager(manager, "menu:" + IDebugUIConstants.ID_DEBUG_VIEW);
		String entry = runMenu(manager.createContextMenu(page.getWorkbenchWindow().getShell()), "[");
		waitFor(() -> debugSelection(page) instanceof ICobolStackFrame, 5000);
		check(entry != null && entry.endsWith("[15]") && debugSelection(page) instanceof ICobolStackFrame,
				"the Debug view's menu lists the stopped thread " + entry + "; it selects " + debugSelection(page) + " (before: " + before + ")");
		manager.dispose();

		// the editor's commands take the frame the Debug view shows
		ITextEditor editor = (ITextEditor) page.findEditor(new FileEditorInput(cbl));
		page.activate(editor);
		int empName = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get().indexOf("01  EMP-NAME") + 6;
		editor.selectAndReveal(empName, 0);
		String added = runMenu(textMenu(editor), "Add to COBOL Monitor");
		IViewPart monitor = page.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView");
		BooleanSupplier watched = () -> viewTree(monitor) != null
				&& Arrays.stream(viewTree(monitor).getItems()).anyMatch(i -> i.getText(0).replace('_', '-').equalsIgnoreCase("EMP-NAME"));
		waitFor(watched, 5000);
		check(added != null && watched.getAsBoolean(), "the COBOL editor's context menu: " + added + " puts EMP-NAME in the COBOL Monitor view: "
				+ (viewTree(monitor) == null ? "none" : rowsOf(viewTree(monitor).getItems())) + (added == null ? " " + lastMenu + " " + DebugUITools.getDebugContext() : ""));
		// the views call into the program as they fill in; the next command waits for them as a user's next click does
		waitFor(() -> false, 1000);
		// the stop's source display may have put PAYDBG.cbl in another editor meanwhile: the one open now,
		// or, where it closed the one there was, the file opened again as a user would
		waitFor(() -> sourceEditor(page, cbl) != null, 10000);
		editor = sourceEditor(page, cbl);
		if (editor == null) {
			editor = (ITextEditor) IDE.openEditor(page, cbl, true);
		}
		page.activate(editor);
		editor.selectAndReveal(empName, 0);
		String shown = runMenu(textMenu(editor), "Show In Variable");
		IViewPart vars = page.findView("com.welbenex.ecd.debug.ui.views.CobolVariablesView");
		BooleanSupplier selected = () -> viewTree(vars) != null && viewTree(vars).getSelectionCount() == 1
				&& viewTree(vars).getSelection()[0].getText(0).equals("EMP-NAME");
		waitFor(selected, 5000);
		check(shown != null && selected.getAsBoolean(), "the COBOL editor's context menu: " + shown + " selects EMP-NAME in the COBOL Variables view" + (shown == null ? " " + lastMenu : ""));
	}

	/** The text editor that shows the file now, whatever its input's type; null while none does. */
	private static ITextEditor sourceEditor(IWorkbenchPage page, IFile file) {
		for (IEditorReference ref : page.getEditorReferences()) {
			IEditorPart part = ref.getEditor(false);
			if (part instanceof ITextEditor && part.getAdapter(ITextOperationTarget.class) != null
					&& file.getName().equals(part.getEditorInput().getName())) {
				return (ITextEditor) part;
			}
		}
		return null;
	}

	/** Toggle COBOL Breakpoint from the COBOL editor ruler's context menu on line 14: set, then removed. */
	private void rulerStep(IFile cbl) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		ITextEditor editor = (ITextEditor) page.findEditor(new FileEditorInput(cbl));
		page.activate(editor);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		editor.selectAndReveal(document.getLineOffset(13), 0);
		IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
		ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
		// a click on the ruler beside line 14: the ruler notes the line
		Event down = new Event();
		down.x = 2;
		down.y = viewer.getTextWidget().getLinePixel(13 - viewer.getTopIndex()) + 2;
		down.button = 3;
		List<Control> columns = new ArrayList<Control>(widgets((Composite) ruler.getControl(), Control.class));
		columns.add(ruler.getControl());
		columns.forEach(c -> c.notifyListeners(SWT.MouseDown, down));
		int noted = ruler.getLineOfLastMouseButtonActivity() + 1;
		String set = runMenu(ruler.getControl().getMenu(), "Toggle COBOL Breakpoint");
		boolean added = cobolBreakpoint(14) != null;
		runMenu(ruler.getControl().getMenu(), "Toggle COBOL Breakpoint");
		check(set != null && added && cobolBreakpoint(14) == null,
				"the COBOL editor ruler's context menu on line " + noted + ": Toggle COBOL Breakpoint sets PAYDBG.cbl:14 (" + added + "), again removes it");
	}

	private static final List<String> lastMenu = new ArrayList<String>();

	/** The context menu of a text editor. */
	private static Menu textMenu(ITextEditor editor) {
		return ((ITextViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget().getMenu();
	}

	/** Runs the enabled item of the menu whose text starts so, as a click does; its text, or null if there is none. */
	private static String runMenu(Menu menu, String start) {
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = null;
		lastMenu.clear();
		for (MenuItem m : menu.getItems()) {
			item = m.getText().replace("&", "").startsWith(start) ? m : item;
			lastMenu.add(m.getText() + (m.isEnabled() ? "" : " (disabled)"));
		}
		menu.notifyListeners(SWT.Hide, new Event());
		String text = item == null || !item.isEnabled() ? null : item.getText().replace("&", "");
		if (text != null) {
			item.notifyListeners(SWT.Selection, new Event());
		}
		return text;
	}

	/**
	 * A COBOL step into or over: it runs on a thread of its own and ends with a suspend event of the
	 * thread. The stop then shows its line once the thread holds still: right after the event the
	 * thread may still run a call in the program (the condition of a breakpoint on the line reached,
	 * the COBOL views filling in) and has no frames meanwhile.
	 */
	private void step(IThread thread, boolean into) throws Exception {
		boolean[] stepEnd = new boolean[1];
		IDebugEventSetListener listener = events -> {
			for (DebugEvent e : events) {
				stepEnd[0] |= e.getSource() == thread && e.getKind() == DebugEvent.SUSPEND && e.getDetail() == DebugEvent.STEP_END;
			}
		};
		DebugPlugin.getDefault().addDebugEventListener(listener);
		if (into) {
			thread.stepInto();
		} else {
			thread.stepOver();
		}
		waitFor(() -> stepEnd[0] && line(thread) > 0, 30000);
		DebugPlugin.getDefault().removeDebugEventListener(listener);
	}

	/** Step into on PAYDBG.cbl:15 (PERFORM SHOW-PARA) goes to the first line of SHOW-PARA, its DISPLAY on line 18. */
	private void stepIntoPerform(IThread thread) throws Exception {
		step(thread, true);
		check(line(thread) == 18, "step into PERFORM SHOW-PARA on PAYDBG.cbl:15 goes to SHOW-PARA's DISPLAY, PAYDBG.cbl:" + line(thread));
	}

	/**
	 * PAYDBG.cbl:18 selected in the Breakpoints view: the view's Hit Count command (its dialog
	 * answered with 2) and Suspend Policy command change the COBOL breakpoint and its Java
	 * breakpoint; the COBOL detail pane shows the breakpoint, and its edits of the hit count, the
	 * condition and the suspend policy reach both. The hit count is cleared and the policy set back
	 * at the end; the condition stays false at run time.
	 */
	private void breakpointDetailSteps(ICobolLineBreakpoint onDisplay) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart view = page.showView(IDebugUIConstants.ID_BREAKPOINT_VIEW);
		page.activate(view);
		Viewer viewer = ((IDebugView) view).getViewer();
		IJavaLineBreakpoint java = onDisplay.getJavaLineBreakpoint();
		// the detail pane's controls, in the order the pane makes them; the view fills its tree in
		// the background, so the breakpoint is selected once it is shown
		List<Control> pane = new ArrayList<Control>();
		BooleanSupplier shown = () -> {
			viewer.setSelection(StructuredSelection.EMPTY);
			viewer.setSelection(new StructuredSelection(onDisplay));
			pane.clear();
			for (Button b : widgets(viewer.getControl().getShell(), Button.class)) {
				if ("Enable Condition".equals(b.getText()) && b.isVisible()) {
					pane.addAll(Arrays.asList(b.getParent().getChildren()));
				}
			}
			return !pane.isEmpty();
		};
		waitFor(shown, 10000);
		List<Text> texts = new ArrayList<Text>();
		List<Button> buttons = new ArrayList<Button>();
		for (Control c : pane) {
			if (c instanceof Text) {
				texts.add((Text) c);
			} else if (c instanceof Button) {
				buttons.add((Button) c);
			}
		}
		// Trigger Point, Hit count, Suspend Thread, Suspend VM, Enable Condition; the hit count, the condition
		check(texts.size() == 2 && buttons.size() == 5 && "EMP-PAY > 200".equals(texts.get(1).getText()) && buttons.get(4).getSelection()
				&& !buttons.get(1).getSelection() && buttons.get(2).getSelection(),
				"the Breakpoints view shows PAYDBG.cbl:18 in the COBOL detail pane: condition "
						+ (texts.size() == 2 ? texts.get(1).getText() : "none") + ", no hit count, suspend thread");
		if (texts.size() != 2 || buttons.size() != 5) {
			page.hideView(view);
			return;
		}

		// the view's context menu runs the commands on the selected breakpoint
		Menu menu = viewer.getControl().getMenu();
		Map<String, MenuItem> items = new HashMap<String, MenuItem>();
		Runnable readMenu = () -> {
			items.clear();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				items.put(m.getText().replace("&", ""), m);
			}
			menu.notifyListeners(SWT.Hide, new Event());
		};
		readMenu.run();
		boolean[] dialog = new boolean[1];
		MenuItem hitCount = items.get("Hit Count...");
		if (hitCount != null) {
			onDialog("Set Breakpoint Hit Count", shell -> {
				dialog[0] = true;
				// the input field; the message field under it is read-only
				for (Text t : widgets(shell, Text.class)) {
					if ((t.getStyle() & SWT.READ_ONLY) == 0) {
						t.setText("2");
						break;
					}
				}
				press(shell, "OK");
			});
			hitCount.notifyListeners(SWT.Selection, new Event());
		}
		check(dialog[0] && onDisplay.getHitCount() == 2 && java.getHitCount() == 2,
				"the Breakpoints view's Hit Count... command, its dialog answered with 2, sets hit count " + onDisplay.getHitCount()
						+ " on PAYDBG.cbl:18 and " + java.getHitCount() + " on its Java breakpoint" + (hitCount == null ? " (menu: " + items.keySet() + ")" : ""));

		readMenu.run();
		MenuItem suspend = items.get("Suspend VM");
		if (suspend != null) {
			suspend.notifyListeners(SWT.Selection, new Event());
		}
		check(suspend != null && onDisplay.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_VM && java.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_VM,
				"the Breakpoints view's Suspend VM command makes PAYDBG.cbl:18 and its Java breakpoint suspend the VM ("
						+ onDisplay.getSuspendPolicy() + ", " + java.getSuspendPolicy() + ")" + (suspend == null ? " (menu: " + items.keySet() + ")" : ""));
		readMenu.run();
		check(items.containsKey("Suspend Thread"), "the command then offers Suspend Thread");

		// the pane shows what the commands set; a change there is written when its field loses the focus
		waitFor(() -> shown.getAsBoolean() && "2".equals(texts.get(0).getText()), 5000);
		check("2".equals(texts.get(0).getText()) && buttons.get(1).getSelection() && buttons.get(3).getSelection(),
				"the detail pane shows hit count " + texts.get(0).getText() + " and suspend VM");
		texts.get(0).setText("3");
		texts.get(0).notifyListeners(SWT.FocusOut, new Event());
		texts.get(1).setText("EMP-PAY > 300");
		texts.get(1).notifyListeners(SWT.FocusOut, new Event());
		buttons.get(3).setSelection(false);
		buttons.get(2).setSelection(true);
		buttons.get(2).notifyListeners(SWT.Selection, new Event());
		check(onDisplay.getHitCount() == 3 && java.getHitCount() == 3 && "EMP-PAY > 300".equals(onDisplay.getCondition())
				&& "wrk.emp_pay.compare(new Numeric(\"300\").toInt())>0".equals(java.getCondition())
				&& onDisplay.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_THREAD && java.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_THREAD,
				"edited in the detail pane, PAYDBG.cbl:18 has hit count " + onDisplay.getHitCount() + ", condition " + onDisplay.getCondition()
						+ ", suspend thread; its Java breakpoint hit count " + java.getHitCount() + ", condition " + java.getCondition());
		buttons.get(1).setSelection(false);
		buttons.get(1).notifyListeners(SWT.Selection, new Event());
		check(onDisplay.getHitCount() <= 0 && java.getHitCount() <= 0, "the detail pane's Hit count box unchecked clears the hit count ("
				+ onDisplay.getHitCount() + ", " + java.getHitCount() + ")");
		// the launch's stop is shown from the Debug view, as before these steps
		page.hideView(view);
	}

	/**
	 * A COBOL program, PAYLNK, adds 1 to ROUNDS in a paragraph performed three times, then prints
	 * where it is, "** PAYLNK::<line>::<source path>" (the form the COBOL console pattern of
	 * plugin.xml matches and CobolConsoleHyperLink reads). Debugged with hit count 2 on the ADD, it
	 * stops there the second time only; the process console makes the printed line a link, and
	 * following the link opens PAYLNK.cbl at that line.
	 */
	private void consoleLinkSteps(IProject project) throws Exception {
		IFile cbl = project.getFile("cobol_source/PAYLNK.cbl");
		String path = cbl.getLocation().toOSString();
		StringBuilder source = new StringBuilder("       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAYLNK.\n"
				+ "      * three rounds, then its place in the source: a line the console links to it\n"
				+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n       01  ROUNDS PIC 9(3) VALUE 0.\n");
		// the path in items of 30 characters, one a line: the compiler reads up to column 72
		String names = "";
		for (int i = 0; i * 30 < path.length(); i++) {
			String part = path.substring(i * 30, Math.min(path.length(), i * 30 + 30));
			source.append("       01  SRC-" + i + " PIC X(" + part.length() + ") VALUE \"" + part + "\".\n");
			names += " SRC-" + i;
		}
		int line = source.toString().split("\n").length + 6;
		source.append("       PROCEDURE DIVISION.\n       MAIN-PARA.\n           PERFORM ROUND-PARA.\n           PERFORM ROUND-PARA.\n"
				+ "           PERFORM ROUND-PARA.\n           DISPLAY \"** PAYLNK::" + line + "::\"" + names + ".\n"
				+ "           STOP RUN.\n       ROUND-PARA.\n           ADD 1 TO ROUNDS.\n");
		int add = line + 3;
		create(cbl, source.toString());
		build(project);
		check(project.getFile("bin/PAYLNK.class").exists(), "PAYLNK.cbl, which prints its place in the source, is built");

		check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cbl, add, null), "COBOL line breakpoint set on PAYLNK.cbl:" + add);
		for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(CDIDebugModel.getPluginIdentifier())) {
			if (b.getMarker().getResource().equals(cbl)) {
				((ICobolLineBreakpoint) b).setHitCount(2);
			}
		}
		// the launch is made in the background
		ILaunch[] launches = new ILaunch[1];
		BooleanSupplier ended = () -> {
			for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
				if (l.getLaunchConfiguration() != null && l.getLaunchConfiguration().getName().startsWith("PAYLNK")) {
					launches[0] = l;
				}
			}
			return launches[0] != null && launches[0].isTerminated();
		};
		new CobolLaunchShortcut().launch(new StructuredSelection(cbl), ILaunchManager.DEBUG_MODE);
		// the stop shows its line once the thread holds still (the COBOL views call into the program as they fill in)
		waitFor(() -> suspended() != null && line(suspended()) > 0 || ended.getAsBoolean(), 60000);
		IThread thread = suspended();
		String rounds = null;
		int stop = thread == null ? -1 : line(thread);
		if (thread != null) {
			rounds = nameValue((CDIStackFrame) thread.getTopStackFrame(), "ROUNDS");
			thread.resume();
		}
		check(stop == add && "ROUNDS:1".equals(rounds), "with hit count 2 the debug launch stops at PAYLNK.cbl:" + stop
				+ " the second time round only: " + rounds);
		waitFor(ended, 60000);
		ILaunch launch = launches[0];
		if (launch != null && !launch.isTerminated() && suspended() != null) {
			report.add("still stopped at PAYLNK.cbl:" + line(suspended()));
		}
		TextConsole console = launch == null || launch.getProcesses().length == 0 ? null
				: (TextConsole) DebugUITools.getConsole(launch.getProcesses()[0]);
		String link = "** PAYLNK::" + line + "::" + path;
		// the console takes the output and looks for its patterns in the background
		IHyperlink[] found = new IHyperlink[1];
		waitFor(() -> {
			try {
				for (IHyperlink h : console == null ? new IHyperlink[0] : console.getHyperlinks()) {
					IRegion r = console.getRegion(h);
					if (r != null && link.equals(console.getDocument().get(r.getOffset(), r.getLength()))) {
						found[0] = h;
					}
				}
			} catch (Exception e) {
				// the document changes meanwhile
			}
			return found[0] != null;
		}, 20000);
		check(found[0] instanceof CobolConsoleHyperLink, "PAYLNK's console line " + link + " is a COBOL source link"
				+ (found[0] == null ? " (console: " + (console == null ? "none" : console.getDocument().get().trim()) + ")" : ""));
		if (found[0] == null) {
			return;
		}

		// followed as the console does on a click; the COBOL editor's licence check asks first
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.closeAllEditors(false);
		((CobolConsoleHyperLink) found[0]).linkActivated(new Event());
		waitFor(() -> false, 2000);
		IEditorPart editor = page.getActiveEditor();
		String at = "no editor";
		int selected = -1;
		if (editor != null) {
			at = editor.getClass().getSimpleName() + " on " + editor.getEditorInput().getName();
			if (editor instanceof ITextEditor && ((ITextEditor) editor).getSelectionProvider() != null) {
				ISelection s = ((ITextEditor) editor).getSelectionProvider().getSelection();
				selected = s instanceof ITextSelection ? ((ITextSelection) s).getStartLine() + 1 : -1;
			}
		}
		check(editor != null && cbl.getName().equals(editor.getEditorInput().getName()) && selected == line,
				"following the link opens " + at + (selected > 0 ? " at line " + selected : "") + " (the licence check refused: last check "
						+ HCILicensing.LastLicenseCheck() + ")");
	}

	/**
	 * The abend analyser replays a dump: ABENDDIV abends on a DIVIDE by zero and writes its dump
	 * (-Ddumpfile); the analyser's handler, run on the selected project with its native file dialog
	 * answered by the dump's path, reads the dump, its program selection is confirmed, and the replay
	 * launch stops, loads the dump into the program and shows the abend's COBOL stack and values.
	 */
	private void abendSteps(IProject project) throws Exception {
		create(project.getFile("cobol_source/ABENDDIV.cbl"), ABEND_SOURCE);
		build(project);
		check(project.getFile("bin/ABENDDIV.class").exists(), "ABENDDIV.cbl built to bin/ABENDDIV.class");
		String dump = project.getLocation().append("ABENDDIV.dmp").toOSString();
		org.eclipse.debug.core.ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType(CobolLaunchShortcut.LAUNCH_TYPE).newInstance(null, "ABENDDIV");
		config.setAttribute(org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
		config.setAttribute(org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "ABENDDIV");
		config.setAttribute(org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Ddumpfile=\"" + dump + "\"");
		ILaunch ran = config.launch(ILaunchManager.RUN_MODE, null);
		waitFor(ran::isTerminated, 60000);
		int exit = ran.isTerminated() ? ran.getProcesses()[0].getExitValue() : -1;
		check(exit == 1 && new java.io.File(dump).length() > 0,
				"ABENDDIV abends on the DIVIDE by zero (exit code " + exit + ") and writes ABENDDIV.dmp (" + new java.io.File(dump).length() + " bytes)");

		// the handler reads the selection of the active part: the project, selected in the Project Explorer
		// (whose input, the workspace root, this scenario's workbench page does not give it)
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		org.eclipse.jface.viewers.StructuredViewer explorer = (org.eclipse.jface.viewers.StructuredViewer) page
				.showView("org.eclipse.ui.navigator.ProjectExplorer").getSite().getSelectionProvider();
		explorer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		explorer.setSelection(new StructuredSelection(project), true);
		// the program selection is confirmed as it opens; any other analyser dialog is noted and closed
		List<String> dialogs = new ArrayList<String>();
		boolean[] answering = { true };
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && shell.getText().contains("Abend Analyser")) {
						dialogs.add(shell.getText() + ": " + abendDialogText(shell, new StringBuilder()).toString().trim());
						press(shell, "OK");
					}
				}
				if (answering[0] && !display.isDisposed()) {
					display.timerExec(300, this);
				}
			}
		});
		new com.welbenex.ecd.ui.handlers.RunAbendAnalyserHandler() {
			protected String selectDumpFile() {
				return dump;
			}
		}.execute(new org.eclipse.core.commands.ExecutionEvent(null, java.util.Collections.emptyMap(), null, null));
		check(dialogs.size() == 1 && dialogs.get(0).equals("Abend Analyser: Select Session Progs to be loaded ABENDDIV"),
				"the analyser read the dump's session programs and asked which to load: " + dialogs);
		ILaunch replay = null;
		for (ILaunch l : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			if (!l.isTerminated() && l.getLaunchConfiguration() != null && "HC Abend Analyser".equals(l.getLaunchConfiguration().getName())) {
				replay = l;
			}
		}
		String trace = replay == null ? null : replay.getLaunchConfiguration().getAttribute("ATTR_SNAP_TRACE", "");
		check(replay != null && dump.equals(replay.getAttribute(CDIDebugPlugin.PREF_USE_SNAPSHOT)) && trace.startsWith("ABENDDIV:divide_para_OF_defaultsection_0:")
				&& trace.contains(", ABENDDIV:main_para_OF_defaultsection_0:"), "the analyser started the replay launch of ABENDDIV with the dump's stack " + trace);
		if (replay == null) {
			return;
		}
		ILaunch replayLaunch = replay;
		CDIDebugTarget[] target = new CDIDebugTarget[1];
		waitFor(() -> {
			for (IDebugTarget t : replayLaunch.getDebugTargets()) {
				if (t instanceof CDIDebugTarget && ((CDIDebugTarget) t).smokeAndMirrors) {
					target[0] = (CDIDebugTarget) t;
				}
			}
			return target[0] != null && suspended() != null && line(suspended()) == 15;
		}, 60000);
		IThread thread = suspended();
		check(target[0] != null && thread != null, "the replay stopped in ABENDDIV and loaded the dump (snapshot mode)");
		if (thread != null) {
			List<String> stack = new ArrayList<String>();
			for (org.eclipse.debug.core.model.IStackFrame f : thread.getStackFrames()) {
				stack.add("ABENDDIV.cbl:" + f.getLineNumber());
			}
			check(stack.equals(java.util.Arrays.asList("ABENDDIV.cbl:15", "ABENDDIV.cbl:10")),
					"the replay's stack shows the abending DIVIDE over the PERFORM: " + stack);
			CDIStackFrame frame = (CDIStackFrame) thread.getTopStackFrame();
			List<String> values = new ArrayList<String>();
			for (String name : new String[] { "STEP-NAME", "TOTAL" }) {
				values.add(nameValue(frame, name));
			}
			check(values.equals(java.util.Arrays.asList("STEP-NAME:DIVIDE    ", "TOTAL:123")),
					"the debug model reads the dumped values (the replay stopped before DIVIDE-PARA sets them): " + values);
			page.showView("org.eclipse.debug.ui.DebugView");
			waitFor(() -> false, 3000);
			screenshot(Paths.get(System.getProperty("scenario.out", "."), "scenario-abend.png").toString());
		}
		replay.terminate();
		waitFor(replayLaunch::isTerminated, 30000);
		answering[0] = false;
		check(dialogs.size() == 1, "no analyser warning on the way" + (dialogs.size() > 1 ? ": " + dialogs.subList(1, dialogs.size()) : ""));
	}

	/**
	 * GREET.cpy, a DISPLAY copied by CPYONE and CPYTWO: a breakpoint set on its line maps into both
	 * programs, each Java breakpoint paired with a COBOL breakpoint of its own; both are reinstalled
	 * after a rebuild, and the ruler's Toggle COBOL Breakpoint on the line removes them all.
	 */
	private void copybookSteps(IProject project) throws Exception {
		IFile cpy = create(project.getFile("copylib/GREET.cpy"), "           DISPLAY \"HELLO\".\n");
		for (String pgm : new String[] { "CPYONE", "CPYTWO" }) {
			create(project.getFile("cobol_source/" + pgm + ".cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. " + pgm
					+ ".\n       PROCEDURE DIVISION.\n       MAIN-PARA.\n           COPY GREET.\n           STOP RUN.\n");
		}
		build(project);
		String paired = "[CPYONE.java paired, CPYTWO.java paired] 2 on GREET.cpy";
		check(CDIDebugUIPlugin.getDefault().addLineBreakpoint(cpy, 1, null) && paired.equals(copyBreakpoints(cpy)),
				"GREET.cpy:1 set, Java and COBOL breakpoints: " + copyBreakpoints(cpy));
		project.getFile("cobol_java/CPYONE.java").delete(true, null);
		project.getFile("cobol_java/CPYTWO.java").delete(true, null);
		build(project);
		waitFor(() -> paired.equals(copyBreakpoints(cpy)), 30000);
		check(paired.equals(copyBreakpoints(cpy)), "after the rebuild GREET.cpy:1 is reinstalled: " + copyBreakpoints(cpy));
		ITextEditor editor = (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), cpy, true);
		IVerticalRulerInfo ruler = editor.getAdapter(IVerticalRulerInfo.class);
		Event down = new Event();
		down.x = 2;
		down.y = ((ITextViewer) editor.getAdapter(ITextOperationTarget.class)).getTextWidget().getLinePixel(0) + 2;
		down.button = 3;
		widgets((Composite) ruler.getControl(), Control.class).forEach(c -> c.notifyListeners(SWT.MouseDown, down));
		ruler.getControl().notifyListeners(SWT.MouseDown, down);
		String toggled = runMenu(ruler.getControl().getMenu(), "Toggle COBOL Breakpoint");
		check(toggled != null && "[] 0 on GREET.cpy".equals(copyBreakpoints(cpy)),
				"Toggle COBOL Breakpoint on GREET.cpy:" + (ruler.getLineOfLastMouseButtonActivity() + 1) + " leaves " + copyBreakpoints(cpy));
	}

	/** CPYONE's and CPYTWO's Java breakpoints of COBOL breakpoints, paired or not, and the count of COBOL breakpoints on the copybook. */
	private static String copyBreakpoints(IFile cpy) {
		List<String> java = new ArrayList<String>();
		int cobol = 0;
		for (IBreakpoint b : DebugPlugin.getDefault().getBreakpointManager().getBreakpoints()) {
			String name = b.getMarker().getResource().getName();
			if (b instanceof IJavaLineBreakpoint && name.startsWith("CPY") && b.getMarker().getAttribute(ICobolBreakpoint.ATTR_COBOL, null) != null) {
				java.add(name + (CDIDebugModel.getExistingCobolBreakpoint((IJavaLineBreakpoint) b) == null ? " unpaired" : " paired"));
			}
			cobol += b instanceof ICobolLineBreakpoint && cpy.equals(b.getMarker().getResource()) ? 1 : 0;
		}
		java.sort(null);
		return java + " " + cobol + " on " + cpy.getName();
	}

	private static StringBuilder abendDialogText(Composite c, StringBuilder text) {
		for (Control child : c.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.Label) {
				text.append(((org.eclipse.swt.widgets.Label) child).getText()).append(' ');
			} else if (child instanceof org.eclipse.swt.widgets.Table) {
				for (org.eclipse.swt.widgets.TableItem item : ((org.eclipse.swt.widgets.Table) child).getItems()) {
					text.append(item.getText()).append(' ');
				}
			} else if (child instanceof Composite) {
				abendDialogText((Composite) child, text);
			}
		}
		return text;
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
				// not from inside the dialog's open(), which runs timers while it waits to be mapped
				display.asyncExec(() -> {
					if (!shell.isDisposed()) {
						press(shell, "Cancel");
					}
				});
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

	/** "NAME:value" of a data item of the frame's program, read through the COBOL debug model; null if none. */
	private static String nameValue(CDIStackFrame frame, String name) throws Exception {
		IJavaObject program = (IJavaObject) ((CDIVariable) frame.getTopVariable()).getValue();
		IJavaValue item = CDIDebugPlugin.getCobolHoverVariable(name, "", "DebugScenario", frame, program);
		IJavaValue text = frame.getCDIDebugTarget().sendMessageIDE("DebugScenario", frame, (IJavaObject) item, "getNameValue",
				"()Ljava/lang/String;", null);
		return text == null ? null : text.getValueString();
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
