package com.welbenex.ecd.scenario;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolDocumentProvider;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.ProjectLabelDecorator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDecorationContext;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ISources;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IResource;
import org.osgi.framework.Bundle;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.ui.views.RecordEditorView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.texteditor.ITextEditor;
import java.net.URL;
import java.net.URLClassLoader;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.part.ISetSelectionTarget;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Workbench scenario run by "ide/workbench.sh --scenario editor": on a COBOL project, opens a .cbl
 * in the COBOL editor (with no licence the check refuses: the credentials dialog shows and the
 * editor gets no document), the project decorator, the four preference pages, the new JCL file
 * wizard, Generate DDL and Generate VDB View; then, on a COBOL and Java project, build program and build
 * all through the stand-in compiler, the tools command, the project configuration, the record
 * editor and Check License (refused), the record editor by Show View (its note only), and the COBOL
 * resource export to a .jar. It first opens the COBOL perspective; each command runs from its menu. Writes scenario-result.txt, scenario-editor-licence.png
 * (the credentials dialog) and scenario-editor.png into the folder of -Dscenario.out.
 */
public class EditorScenario implements IApplication {

	private static final String DECORATOR = "com.welbenex.ecd.ui.ProjectLabelDecorator";
	private static final String[][] PREF_PAGES = {
			{ "com.welbenex.ecd.ui.preferences.CobolIDEFontsPrefPage", "com.welbenex.ecd.internal.ui.preferences.CobolIDEFontsPrefPage" },
			{ "com.welbenex.ecd.ui.preferences.CobolEditorPreferencePage", "com.welbenex.ecd.internal.ui.preferences.CobolEditorPreferencePage" },
			{ "com.welbenex.ecd.ui.preferences.JESServerPrefsPage", "com.welbenex.ecd.internal.ui.preferences.JESServerPrefsPage" },
			{ "com.welbenex.ecd.ui.preferences.MiscPrefsPage", "com.welbenex.ecd.internal.ui.preferences.MiscPrefsPage" } };

	private final List<String> report = new ArrayList<String>();
	private boolean ok = true;
	private String out;

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void postStartup() {
					display.timerExec(1000, () -> run(display));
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
		report.add((condition ? "ok   " : "FAIL ") + what + (condition || !what.contains(" menu") && !what.contains("pop-up") ? "" : " (menu: " + shownItems + "; " + shownSelection + ")"));
		ok &= condition;
	}

	private void run(Display display) {
		out = System.getProperty("scenario.out", ".");
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(300000);
				display.asyncExec(() -> {
					for (Shell s : display.getShells()) {
						report.add("open shell: " + s.getText());
					}
					screenshot(display, "scenario-editor.png");
				});
				Thread.sleep(5000);
				report.add("FAIL the scenario did not end within 300 s");
				report.add("RESULT FAILED");
				Files.write(Paths.get(out, "scenario-result.txt"), report);
			} catch (Exception e) {
				return;
			}
			System.exit(1);
		});
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			for (String bsn : new String[] { "com.welbenex.ecd.core", "com.welbenex.ecd.ui" }) {
				Bundle b = Platform.getBundle(bsn);
				if (b != null) {
					b.start(Bundle.START_TRANSIENT);
				}
				check(b != null && b.getState() == Bundle.ACTIVE, "bundle " + bsn + " active");
			}
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			Shell shell = page.getWorkbenchWindow().getShell();
			perspectiveStep(display, page);
			NullProgressMonitor monitor = new NullProgressMonitor();
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("editdemo");
			if (project.exists()) {
				project.delete(true, true, monitor);
			}
			project.create(monitor);
			project.open(monitor);
			IProjectDescription desc = project.getDescription();
			desc.setNatureIds(new String[] { CobolCore.NATURE_ID });
			project.setDescription(desc, monitor);
			project.getFolder("cobol_source").create(true, true, monitor);
			IFile cbl = create(project.getFile("cobol_source/HELLO.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. HELLO.\n"
					+ "       PROCEDURE DIVISION.\n           DISPLAY \"HELLO\".\n           STOP RUN.\n");

			// 1. the COBOL editor: the licence check refuses, the credentials dialog shows, no document
			final boolean[] credentials = new boolean[1];
			whenShell(display, "License Not Found", s -> {
				credentials[0] = true;
				display.timerExec(1500, () -> {
					screenshot(display, "scenario-editor-licence.png");
					press(s, "Cancel");
					whenShell(display, "License Not Found", s2 -> press(s2, "Cancel"));
				});
			});
			IEditorPart editor = null;
			String why = "";
			try {
				editor = IDE.openEditor(page, cbl, "com.welbenex.ecd.ui.coboleditor");
			} catch (Throwable t) {
				why = " (" + t + ")";
			}
			check(credentials[0], "HELLO.cbl: the licence check shows the credentials dialog");
			check(HCILicensing.LastLicenseCheck() != 1, "the licence check refuses (last check " + HCILicensing.LastLicenseCheck() + ")");
			boolean noCobolDocument = !(editor instanceof CobolEditor)
					|| !(((CobolEditor) editor).getDocumentProvider() instanceof CobolDocumentProvider);
			check(noCobolDocument && CobolPlugin.getDefault().getCobolDocumentProvider() == null,
					"HELLO.cbl gets no COBOL document provider without a licence"
					+ (editor == null ? why : " (" + editor.getClass().getSimpleName() + ")"));
			page.closeAllEditors(false);

			// 2. the project decorator: a COBOL project without the Java builder is marked
			// the decorator as registered (the manager makes it when it first decorates)
			check(PlatformUI.getWorkbench().getDecoratorManager().getEnabled(DECORATOR), "decorator " + DECORATOR + " is registered and enabled");
			ILightweightLabelDecorator decorator = new ProjectLabelDecorator();
			check(decorator != null && decorate(decorator, project).contains(" [Build Disabled]"),
					"decorator: COBOL project without the Java builder is marked [Build Disabled]");
			desc = project.getDescription();
			List<ICommand> spec = new ArrayList<ICommand>(Arrays.asList(desc.getBuildSpec()));
			ICommand java = desc.newCommand();
			java.setBuilderName("org.eclipse.jdt.core.javabuilder");
			spec.add(java);
			desc.setBuildSpec(spec.toArray(new ICommand[0]));
			project.setDescription(desc, monitor);
			check(decorator != null && decorate(decorator, project).isEmpty(), "decorator: with both builders the project is not marked");
			spec.remove(java);
			desc.setBuildSpec(spec.toArray(new ICommand[0]));
			project.setDescription(desc, monitor);

			// 3. the preference pages open
			for (String[] p : PREF_PAGES) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, p[0], new String[] { p[0] }, null);
				dialog.setBlockOnOpen(false);
				dialog.open();
				Object selected = dialog.getSelectedPage();
				check(selected != null && selected.getClass().getName().equals(p[1]) && ((org.eclipse.jface.preference.IPreferencePage) selected).getControl() != null,
						"preference page " + p[0] + " opens" + (selected == null ? "" : " (" + selected.getClass().getSimpleName() + ")"));
				dialog.close();
			}

			// 4. new JCL file wizard: hello.jcl from the template
			INewWizard wizard = (INewWizard) PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("com.welbenex.ecd.ui.wizards.NewJCLCreationWizard").createWizard();
			wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
			WizardDialog wd = new WizardDialog(shell, wizard);
			wd.setBlockOnOpen(false);
			wd.open();
			boolean canFinish = wizard.canFinish();
			boolean finished = canFinish && wizard.performFinish();
			wd.close();
			IFile jcl = project.getFile("hello.jcl");
			String jclText = jcl.exists() ? new String(Files.readAllBytes(Paths.get(jcl.getLocationURI())), StandardCharsets.UTF_8) : "";
			check(finished && jclText.startsWith("//HELLO    JOB"), "new JCL wizard creates hello.jcl from the sample job");
			page.closeAllEditors(false);

			// 6.-11. build program, build all, tools command, project configuration, record editor, export
			IProject built = buildSteps(display, page);
			generateSteps(display, page, built);
			toolsStep(display);
			configureStep(display, built);
			recordEditorStep(display, page);
			exportStep(display, shell, built);
			facadeStep(display, page, built);
		} catch (Throwable t) {
			check(false, "scenario failed: " + t);
			t.printStackTrace();
		}
		display.timerExec(1500, () -> {
			screenshot(display, "scenario-editor.png");
			watchdog.interrupt();
			report.add(ok ? "RESULT OK" : "RESULT FAILED");
			try {
				Files.write(Paths.get(out, "scenario-result.txt"), report);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlatformUI.getWorkbench().close();
		});
	}

	/** Runs a command of the workbench, with the given selection in its context when not null. */
	private static void execute(String commandId, Map<String, String> parameters, Object selection) throws Exception {
		IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
		ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
		ParameterizedCommand command = ParameterizedCommand.generateCommand(commands.getCommand(commandId), parameters);
		IEvaluationContext context = handlers.createContextSnapshot(true);
		if (selection != null) {
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(selection));
		}
		handlers.executeCommandInContext(command, null, context);
	}

	/** Runs the event loop until the condition holds or the time is up; returns the condition. */
	public static boolean waitUntil(Display display, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** The widgets of a type under the composite, in creation order. */
	private static <T> List<T> widgets(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	/**
	 * 6. and 7.: a COBOL and Java project; Build COBOL Program on the selected PAYROLL.cbl (autobuild
	 * off) generates its Java through the stand-in compiler; Build All COBOL Programs compiles every
	 * source in one shell process a group, marks PAY2.cbl's missing copy member and builds the Java.
	 */
	private IProject buildSteps(Display display, IWorkbenchPage page) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IWorkspaceDescription wsd = ResourcesPlugin.getWorkspace().getDescription();
		wsd.setAutoBuilding(false);
		ResourcesPlugin.getWorkspace().setDescription(wsd);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("builddemo");
		if (project.exists()) {
			project.delete(true, true, monitor);
		}
		project.create(monitor);
		project.open(monitor);
		IProjectDescription desc = project.getDescription();
		desc.setNatureIds(new String[] { CobolCore.NATURE_ID, JavaCore.NATURE_ID });
		project.setDescription(desc, monitor);
		desc = project.getDescription();
		List<ICommand> spec = new ArrayList<ICommand>();
		for (ICommand c : desc.getBuildSpec()) {
			spec.add(CobolCore.BUILDER_ID.equals(c.getBuilderName()) ? 0 : spec.size(), c);
		}
		desc.setBuildSpec(spec.toArray(new ICommand[0]));
		project.setDescription(desc, monitor);
		for (String folder : new String[] { "cobol_source", "copylib", "cobol_java", ".executable", "resources" }) {
			project.getFolder(folder).create(true, true, monitor);
		}
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFolder("cobol_java").getFullPath()),
				JavaCore.newContainerEntry(JavaRuntime.newDefaultJREContainerPath()),
				JavaCore.newLibraryEntry(new Path(System.getProperty("scenario.classes")), null, null) },
				project.getFolder(".executable").getFullPath(), monitor);
		create(project.getFile("copylib/EMPREC.cpy"), "       01  EMP-NAME PIC X(8) VALUE \"SMITH\".\n");
		IFile payroll = create(project.getFile("cobol_source/PAYROLL.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAYROLL.\n"
				+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n           COPY EMPREC.\n       PROCEDURE DIVISION.\n"
				+ "           DISPLAY \"PAID \" EMP-NAME.\n           STOP RUN.\n");
		IFile java = project.getFile("cobol_java/PAYROLL.java");

		// 6. build program: the command on the selected source, its build job through the COBOL builder
		check(runMenu(explorerMenu(display, page, payroll), "Build COBOL Program"), "Build COBOL Program is in the Project Explorer's pop-up of PAYROLL.cbl");
		boolean generated = waitUntil(display, () -> Job.getJobManager().find(ResourcesPlugin.FAMILY_MANUAL_BUILD).length == 0 && java.exists(), 60000);
		check(generated, "Build COBOL Program: PAYROLL.cbl is compiled by the stand-in compiler into cobol_java/PAYROLL.java");

		// 7. build all: every source, the diagnostics of PAY2.cbl as markers, then the Java build
		IFile pay2 = create(project.getFile("cobol_source/PAY2.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAY2.\n"
				+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n           COPY NOPE.\n       PROCEDURE DIVISION.\n           STOP RUN.\n");
		create(project.getFile("resources/ecobol.dir"), "");
		java.delete(true, monitor);
		check(runMenu(explorerMenu(display, page, project), "Build All COBOL Programs"), "Build All COBOL Programs is in the Project Explorer's pop-up of builddemo");
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		IMarker[] markers = pay2.findMarkers(null, true, IResource.DEPTH_ZERO);
		boolean marked = markers.length == 1 && markers[0].getAttribute(IMarker.LINE_NUMBER, -1) == 5
				&& markers[0].getAttribute(IMarker.MESSAGE, "").startsWith("EC0001E");
		IFile classFile = project.getFile(".executable/PAYROLL.class");
		check(java.exists() && classFile.exists() && marked, "Build All COBOL Programs: PAYROLL.java and .executable/PAYROLL.class built, PAY2.cbl marked on line 5 "
				+ (markers.length == 0 ? "(no marker)" : "(" + markers[0].getAttribute(IMarker.MESSAGE, "") + ")"));
		IEditorPart javaEditor = IDE.openEditor(page, java, "org.eclipse.jdt.ui.CompilationUnitEditor");
		check(menuHas(((org.eclipse.jface.text.ITextViewer) javaEditor.getAdapter(org.eclipse.jface.text.ITextOperationTarget.class)).getTextWidget().getMenu(),
				"Generate Java Facade"), "Generate Java Facade is in the Java editor's context menu of PAYROLL.java");
		page.closeAllEditors(false);
		check(menuHas(explorerMenu(display, page, project), "Abend Analyser"), "Abend Analyser is in the Project Explorer's pop-up of builddemo (the debug scenario runs it)");
		return project;
	}

	/** 5. Generate DDL and Generate VDB View from the Project Explorer's pop-up of an XFD: each wizard's Finish writes its SQL. */
	private void generateSteps(Display display, IWorkbenchPage page, IProject project) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IFile xfd = create(project.getFile("CUSTOMER.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfd>\n  <dataset name=\"CUSTOMER\">\n"
				+ "    <column name=\"CUST_ID\" sqltype=\"NZ\" piclen=\"6\" offset=\"0\"/>\n"
				+ "    <column name=\"CUST_NAME\" sqltype=\"A\" piclen=\"30\" offset=\"6\"/>\n  </dataset>\n</xfd>\n");
		final boolean[] wizardShown = new boolean[1];
		whenShell(display, "Generate DDL", s -> {
			wizardShown[0] = true;
			display.timerExec(1000, () -> {
				press(s, "Finish");
				press(s, "OK");
			});
		});
		check(runMenu(explorerMenu(display, page, xfd), "Generate DDL"), "Generate DDL is in the Project Explorer's pop-up of CUSTOMER.xml");
		project.refreshLocal(IResource.DEPTH_ONE, monitor);
		IFile ddl = null;
		for (IResource r : project.members()) {
			if (r.getName().startsWith("CUSTOMER_ddl_") && r.getName().endsWith(".sql")) {
				ddl = (IFile) r;
			}
		}
		String ddlText = ddl == null ? "" : new String(Files.readAllBytes(Paths.get(ddl.getLocationURI())), StandardCharsets.UTF_8);
		check(wizardShown[0] && ddlText.toUpperCase().contains("CREATE TABLE") && ddlText.toUpperCase().contains("CUST_NAME"),
				"Generate DDL writes " + (ddl == null ? "no file" : ddl.getName()) + " with CREATE TABLE");
		final boolean[] viewWizard = new boolean[1];
		whenShell(display, "Generate VDB View", s -> {
			viewWizard[0] = true;
			display.timerExec(1000, () -> {
				// every layout's fields checked, the view SQL generated into the preview
				for (org.eclipse.swt.widgets.Tree t : widgets(s, org.eclipse.swt.widgets.Tree.class)) {
					MenuItem all = t.getMenu() == null ? null : menuItem(t.getMenu(), "Select All Layouts");
					if (all != null) {
						all.notifyListeners(SWT.Selection, new Event());
					}
				}
				press(s, "Generate View SQL", SWT.MouseDown);
				press(s, "Finish");
			});
		});
		check(runMenu(explorerMenu(display, page, xfd), "Generate VDB View"), "Generate VDB View is in the Project Explorer's pop-up of CUSTOMER.xml");
		project.refreshLocal(IResource.DEPTH_ONE, monitor);
		IFile view = null;
		for (IResource r : project.members()) {
			view = r.getName().startsWith("CUSTOMER_view_") && r.getName().endsWith(".sql") ? (IFile) r : view;
		}
		String viewText = view == null ? "" : new String(Files.readAllBytes(Paths.get(view.getLocationURI())), StandardCharsets.UTF_8);
		check(viewWizard[0] && viewText.toUpperCase().contains("CREATE") && viewText.toUpperCase().contains("VIEW"),
				"Generate VDB View writes " + (view == null ? "no file" : view.getName()) + " with its CREATE VIEW");
		page.closeAllEditors(false);
	}

	/** 8. the tools command runs the tool of tools/tools.properties in the COBOL UI plug-in folder. */
	private void toolsStep(Display display) throws Exception {
		java.nio.file.Path ran = Paths.get(out, "scenario-tool-ran.txt");
		Files.deleteIfExists(ran);
		java.nio.file.Path tools = Paths.get(CobolPlugin.getDefault().getPluginDir(), "tools", "tools.properties");
		Files.createDirectories(tools.getParent());
		Files.write(tools, ("tool.command=touch " + ran + "\n").getBytes(StandardCharsets.UTF_8));
		check(runMenu(cobolMenu(), "COBOL Tools"), "COBOL Tools is in the main menu's COBOL menu");
		check(waitUntil(display, () -> Files.exists(ran), 20000), "COBOL Tools command: tool \"tool\" of tools.properties runs (" + ran.getFileName() + " made)");
	}

	/** 9. project configuration: the dialog imports a file mapping into the project tables. */
	private void configureStep(Display display, IProject project) throws Exception {
		File dir = project.getLocation().toFile();
		File maps = new File(dir, "mappings");
		maps.mkdirs();
		Files.write(new File(maps, "MAPPED.map").toPath(), "<src/MAPPED.cbl\n*MAPPED\n<cpy/EMPREC.cpy\n>out/MAPPED.java\n".getBytes(StandardCharsets.UTF_8));
		String src = new File(dir, "cobol_source").getPath();
		String cpy = new File(dir, "copylib").getPath();
		String jav = new File(dir, "cobol_java").getPath();
		final boolean[] shown = new boolean[1];
		whenShell(display, "Import COBOL File Mappings", s -> {
			shown[0] = true;
			List<Text> texts = widgets(s, Text.class);
			texts.get(0).setText(src);
			texts.get(1).setText(cpy);
			texts.get(2).setText(jav);
			widgets(s, org.eclipse.swt.widgets.List.class).get(0).add(maps.getPath());
			press(s, "Import");
			if (!s.isDisposed()) {
				press(s, "Cancel");
			}
		});
		// the dialog has no command or menu of its own: the scenario opens it as a caller would
		new com.welbenex.ecd.internal.ui.dialogs.ProjectConfigureDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				org.eclipse.swt.SWT.NONE, project).open();
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		String source = src + File.separator + "MAPPED.cbl";
		String[] copies = info.getSourceCopyfiles(source);
		check(shown[0] && copies != null && Arrays.equals(copies, new String[] { cpy + File.separator + "EMPREC.cpy" }) && info.isSourceInProject(source),
				"Configure COBOL Project: the import maps MAPPED.cbl to copylib/EMPREC.cpy and cobol_java/MAPPED.java"
				+ (shown[0] ? "" : " (no dialog)") + (copies == null ? " (no copy files)" : ""));
	}

	/**
	 * 10. the record editor and the licence: the COBOL menu's Record Editor and Check License run the
	 * check, which refuses (the credentials dialog cancelled), and no record editor opens; Window >
	 * Show View (its command) opens the view with its note only, no editor.
	 */
	private void recordEditorStep(Display display, IWorkbenchPage page) throws Exception {
		String viewId = "com.welbenex.ecd.ui.views.RecordEditorView";
		List<String> dialogs = answerLicence(display);
		boolean found = runMenu(cobolMenu(), "Record Editor");
		waitUntil(display, () -> !dialogs.isEmpty() && display.getActiveShell() == page.getWorkbenchWindow().getShell(), 10000);
		boolean noView = Arrays.stream(page.getViewReferences()).noneMatch(r -> r.getId().equals(viewId));
		check(found && !dialogs.isEmpty() && HCILicensing.LastLicenseCheck() != 1 && noView,
				"COBOL > Record Editor (in the menu: " + found + "): the licence check refuses " + dialogs + ", no record editor opens");
		dialogs.clear();
		found = runMenu(cobolMenu(), "Check License");
		waitUntil(display, () -> !dialogs.isEmpty() && display.getActiveShell() == page.getWorkbenchWindow().getShell(), 10000);
		check(found && !dialogs.isEmpty() && HCILicensing.LastLicenseCheck() != 1, "COBOL > Check License (in the menu: " + found + "): the check refuses " + dialogs);
		dialogs.add(null);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("org.eclipse.ui.views.showView.viewId", viewId);
		execute("org.eclipse.ui.views.showView", parameters, null);
		IViewPart view = page.findView(viewId);
		Shell window = page.getWorkbenchWindow().getShell();
		boolean note = widgets(window, org.eclipse.swt.widgets.Label.class).stream().anyMatch(l -> l.getText().startsWith("The Record Editor opens through its command"));
		boolean editor = widgets(window, Button.class).stream().anyMatch(b -> b.getText().equals("Open..."));
		check(view instanceof RecordEditorView && note && !editor, "Window > Show View > Record Editor without a licence: the view shows only its note, no editor");
		if (view != null) {
			page.hideView(view);
		}
	}

	/** Notes the licence dialogs as they show and answers them (credentials: Cancel; messages: OK) until a null is added to the list of their titles. */
	private static List<String> answerLicence(Display display) {
		List<String> titles = new ArrayList<String>();
		Map<Shell, Integer> seen = new HashMap<Shell, Integer>();
		org.eclipse.swt.widgets.Listener shown = e -> {
			String title = ((Shell) e.widget).getText();
			if (title.contains("License")) {
				titles.add(title);
			}
		};
		display.addFilter(SWT.Show, e -> {
			if (e.widget instanceof Shell && !titles.contains(null)) {
				shown.handleEvent(e);
			}
		});
		display.timerExec(500, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (!s.isDisposed() && s.isVisible() && (s.getText().contains("License"))) {
						// answered at the next look, once the dialog has opened
						if (seen.merge(s, 1, Integer::sum) == 4) {
							press(s, "Cancel");
							press(s, "OK");
						}
					}
				}
				if (!titles.contains(null)) {
					display.timerExec(500, this);
				}
			}
		});
		return titles;
	}

	/** The main menu's COBOL menu. */
	private static Menu cobolMenu() {
		for (MenuItem m : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getMenuBar().getItems()) {
			if (m.getText().replace("&", "").equals("COBOL")) {
				return m.getMenu();
			}
		}
		throw new IllegalStateException("no COBOL menu");
	}

	/** The pop-up menu of the Project Explorer, the active part, with the resource selected there. */
	private static Menu explorerMenu(Display display, IWorkbenchPage page, IResource resource) throws Exception {
		IViewPart explorer = page.showView("org.eclipse.ui.navigator.ProjectExplorer");
		page.activate(explorer);
		StructuredViewer viewer = (StructuredViewer) explorer.getSite().getSelectionProvider();
		if (viewer.getInput() == null) {
			viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		}
		waitUntil(display, () -> {
			if (page.getSelection() instanceof IStructuredSelection
					&& resource.equals(Adapters.adapt(((IStructuredSelection) page.getSelection()).getFirstElement(), IResource.class))) {
				return true;
			}
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(resource), true);
			return false;
		}, 10000);
		shownSelection = page.getSelection() + " in " + page.getActivePart() + " of " + Arrays.toString(((org.eclipse.swt.widgets.Tree) viewer.getControl()).getItems());
		return viewer.getControl().getMenu();
	}

	private static String shownSelection;

	/** The items of the menu shown last. */
	private static final List<String> shownItems = new ArrayList<String>();

	/** The item of the given text in the menu as it shows, or null. */
	private static MenuItem menuItem(Menu menu, String text) {
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem found = null;
		shownItems.clear();
		for (MenuItem m : menu.getItems()) {
			shownItems.add(m.getText());
			found = m.getText().replace("&", "").split("\t")[0].equals(text) ? m : found;
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return found;
	}

	private static boolean menuHas(Menu menu, String text) {
		return menuItem(menu, text) != null;
	}

	/** Runs the item of the given text in the menu as a click does; false when the menu has none. */
	private static boolean runMenu(Menu menu, String text) {
		MenuItem item = menuItem(menu, text);
		boolean enabled = item != null && item.isEnabled();
		if (enabled) {
			item.notifyListeners(SWT.Selection, new Event());
		}
		return enabled;
	}

	/** 0. the COBOL perspective opens with its layout; CobolPlugin's listener sets the Project Explorer preference. */
	private void perspectiveStep(Display display, IWorkbenchPage page) throws Exception {
		org.eclipse.ui.IWorkbench workbench = PlatformUI.getWorkbench();
		workbench.showPerspective("org.eclipse.ui.resourcePerspective", page.getWorkbenchWindow());
		CobolPlugin.getDefault().getPreferenceStore().setValue("setProjectExplorerView", false);
		workbench.showPerspective("com.welbenex.ecd.ui.CobolPerspective", page.getWorkbenchWindow());
		boolean set = waitUntil(display, () -> CobolPlugin.getDefault().getPreferenceStore().getBoolean("setProjectExplorerView"), 5000);
		check("com.welbenex.ecd.ui.CobolPerspective".equals(page.getPerspective().getId()) && page.findView(IPageLayout.ID_PROJECT_EXPLORER) != null
				&& page.findView(IPageLayout.ID_OUTLINE) != null && page.findView(IPageLayout.ID_PROBLEM_VIEW) != null && set,
				"the COBOL perspective opens with the Project Explorer, Outline and Problems; its listener sets the Project Explorer preference (" + set + ")");
	}

	/** 11. COBOL resource export: the wizard writes the built classes to a .jar with the main class, the runtime jar beside it. */
	private void exportStep(Display display, Shell shell, IProject project) throws Exception {
		File jar = new File(out, "scenario-export.jar");
		jar.delete();
		// the COBOL runtime jar the export copies, where an installation has it: elastic_cobol/ecobol.jar in the core plug-in folder
		File runtime = new File(CobolCore.getCobolCore().getPluginDir(), "elastic_cobol/ecobol.jar");
		runtime.getParentFile().mkdirs();
		String classes = System.getProperty("scenario.classes");
		new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "jar").toString(), "cf", runtime.getPath(), "-C", classes, "com/welbenex/ecs",
				"-C", classes, "com/welbenex/debug").inheritIO().start().waitFor();
		IExportWizard wizard = (IExportWizard) PlatformUI.getWorkbench().getExportWizardRegistry()
				.findWizard("com.welbenex.ecd.ui.wizards.CobolResourceExportWizard").createWizard();
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(project));
		WizardDialog wd = new WizardDialog(shell, wizard);
		wd.setBlockOnOpen(false);
		wd.open();
		widgets(wd.getShell(), Combo.class).get(0).setText(jar.getPath());
		wd.showPage(wizard.getPage("WizardCobolResourceExportPage2"));
		for (Button b : widgets(wd.getShell(), Button.class)) {
			// the label, or its key once the refused licence check has dropped the plug-in's texts
			if (b.getText().matches("Copy the COBOL runtime jar.*|.*\\.copy_jars\\.label")) {
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
			}
		}
		boolean canFinish = wizard.canFinish();
		press(wd.getShell(), "Finish");
		waitUntil(display, () -> wd.getShell() == null, 20000);
		List<String> entries = new ArrayList<String>();
		String mainClass = null;
		if (jar.isFile()) {
			try (JarFile j = new JarFile(jar)) {
				j.stream().forEach(e -> entries.add(e.getName()));
				mainClass = j.getManifest() == null ? null : j.getManifest().getMainAttributes().getValue("Main-Class");
			}
		}
		check(canFinish && entries.contains("PAYROLL.class") && entries.contains("PAYROLL$Wrk.class"),
				"Export COBOL Resources: " + jar.getName() + " holds " + entries + ", Main-Class " + mainClass);
		String output = "";
		if (jar.isFile()) {
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.getPath())
					.redirectErrorStream(true).start();
			output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			p.waitFor();
		}
		runtime.delete();
		check("PAYROLL".equals(mainClass) && output.contains("PAID SMITH"), "the exported PAYROLL runs with java -jar " + jar.getName() + ": " + output);
	}

	/**
	 * 12. Generate Java Facade on a paragraph method selected in the Java editor, then on the paragraph's
	 * name selected in the COBOL editor (the command reads the compiled class from the project's COBOL
	 * output folder, .executable by default): each facade compiles and runs the paragraph.
	 */
	private void facadeStep(Display display, IWorkbenchPage page, IProject project) throws Exception {
		NullProgressMonitor monitor = new NullProgressMonitor();
		IJavaProject javaProject = JavaCore.create(project);
		List<IClasspathEntry> entries = new ArrayList<IClasspathEntry>(Arrays.asList(javaProject.getRawClasspath()));
		project.getFolder("src").create(true, true, monitor);
		entries.add(JavaCore.newSourceEntry(project.getFolder("src").getFullPath()));
		javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), project.getFolder(".executable").getFullPath(), monitor);
		create(project.getFile("cobol_source/RAISE.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. RAISE.\n       DATA DIVISION.\n"
				+ "       WORKING-STORAGE SECTION.\n       01  SALARY PIC 9(6) VALUE 1000.\n       01  BONUS PIC 9(6) VALUE 0.\n"
				+ "       PROCEDURE DIVISION.\n           PERFORM ADD-BONUS.\n           STOP RUN.\n       ADD-BONUS.\n           ADD BONUS TO SALARY.\n");
		project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
		IFile program = project.getFile("cobol_java/RAISE.java");
		ITextEditor editor = (ITextEditor) IDE.openEditor(page, program);
		String text = editor.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		editor.selectAndReveal(text.indexOf("add_bonus_OF_defaultsection_0() {"), "add_bonus_OF_defaultsection_0".length());
		String result = facade(display, project, "RaiseFacade", () -> {
			execute("com.welbenex.ecd.ui.commands.generateFacade", null, null);
			return null;
		});
		page.closeAllEditors(false);
		check("0 001250".equals(result) && project.getFile("RaiseFacade.properties").exists(), "Generate Java Facade on RAISE.add_bonus_OF_defaultsection_0: src/RaiseFacade.java"
				+ " compiles, RaiseFacade.properties in the working folder; SALARY 1000 + BONUS 250 through it gives " + result);
		// the same from the COBOL editor's context menu, on the paragraph name ADD-BONUS selected in RAISE.cbl
		List<String> licence = answerLicence(display);
		ITextEditor cobol = (ITextEditor) IDE.openEditor(page, project.getFile("cobol_source/RAISE.cbl"), "com.welbenex.ecd.ui.coboleditor");
		text = cobol.getDocumentProvider().getDocument(cobol.getEditorInput()).get();
		cobol.selectAndReveal(text.lastIndexOf("ADD-BONUS"), "ADD-BONUS".length());
		boolean[] inMenu = new boolean[1];
		result = facade(display, project, "RaiseParaFacade", () -> inMenu[0] = runMenu(((org.eclipse.jface.text.ITextViewer) cobol.getAdapter(
				org.eclipse.jface.text.ITextOperationTarget.class)).getTextWidget().getMenu(), "Generate Java Facade"));
		licence.add(null);
		page.closeAllEditors(false);
		check(inMenu[0] && "0 001250".equals(result) && project.getFile("RaiseParaFacade.properties").exists(), "Generate Java Facade from the COBOL editor's context menu"
				+ " (in the menu: " + inMenu[0] + ") on ADD-BONUS of RAISE.cbl: src/RaiseParaFacade.java compiles; SALARY 1000 + BONUS 250 through it gives " + result);
	}

	/** Runs the command as given, answers its wizard (all inputs, output SALARY), builds, and runs the facade: its execute() and getSalary(). */
	private String facade(Display display, IProject project, String name, java.util.concurrent.Callable<?> command) throws Exception {
		whenShell(display, "Generate Java Facade", s -> {
			widgets(s, Text.class).stream().filter(t -> (t.getStyle() & SWT.READ_ONLY) == 0).findFirst().get().setText(name);
			List<Table> lists = widgets(s, Table.class);
			for (TableItem item : lists.get(0).getItems()) {
				item.setChecked(true);
			}
			for (TableItem item : lists.get(1).getItems()) {
				item.setChecked(item.getText().equals("wrk.salary"));
			}
			press(s, "Finish");
		});
		command.call();
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new NullProgressMonitor());
		if (!project.getFile(".executable/" + name + ".class").exists()) {
			return "no " + name + ".class";
		}
		try (URLClassLoader loader = new URLClassLoader(new URL[] { project.getFolder(".executable").getLocation().toFile().toURI().toURL(),
				new File(System.getProperty("scenario.classes")).toURI().toURL() }, ClassLoader.getPlatformClassLoader())) {
			Class<?> facade = loader.loadClass(name);
			Object f = facade.getConstructor().newInstance();
			facade.getMethod("setSalary", String.class).invoke(f, "1000");
			facade.getMethod("setBonus", String.class).invoke(f, "250");
			return facade.getMethod("execute").invoke(f) + " " + facade.getMethod("getSalary").invoke(f);
		}
	}

	/** Runs action on the first visible shell whose title contains title, polling for up to 20 s. */
	private void whenShell(Display display, String title, Consumer<Shell> action) {
		Runnable[] poll = new Runnable[1];
		int[] tries = { 0 };
		poll[0] = () -> {
			for (Shell s : display.getShells()) {
				if (!s.isDisposed() && s.isVisible() && s.getText() != null && s.getText().contains(title)) {
					action.accept(s);
					return;
				}
			}
			if (++tries[0] < 100) {
				display.timerExec(200, poll[0]);
			}
		};
		display.timerExec(200, poll[0]);
	}

	/** Selects the button of the given text (mnemonics ignored) in the shell. */
	private static void press(Composite c, String text) {
		press(c, text, SWT.Selection);
	}

	/** Sends the event (a selection, or a mouse down for buttons that listen to that) to the button. */
	private static void press(Composite c, String text, int eventType) {
		if (c.isDisposed()) {
			return;
		}
		for (Control child : c.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
				if (((Button) child).isEnabled()) {
					child.notifyListeners(eventType, new Event());
				}
				return;
			}
			if (child instanceof Composite) {
				press((Composite) child, text, eventType);
			}
		}
	}

	/** The text the decorator adds to the project's label (prefixes and suffixes). */
	private static String decorate(ILightweightLabelDecorator decorator, IProject project) {
		StringBuilder text = new StringBuilder();
		decorator.decorate(project, new IDecoration() {
			public void addPrefix(String prefix) {
				text.append(prefix);
			}

			public void addSuffix(String suffix) {
				text.append(suffix);
			}

			public void addOverlay(ImageDescriptor overlay) {
			}

			public void addOverlay(ImageDescriptor overlay, int quadrant) {
			}

			public void setForegroundColor(Color color) {
			}

			public void setBackgroundColor(Color color) {
			}

			public void setFont(Font font) {
			}

			public IDecorationContext getDecorationContext() {
				return null;
			}
		});
		return text.toString();
	}

	private void screenshot(Display display, String name) {
		try {
			GC gc = new GC(display);
			Image image = new Image(display, display.getBounds());
			gc.copyArea(image, 0, 0);
			gc.dispose();
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] { image.getImageData() };
			loader.save(Paths.get(out, name).toString(), SWT.IMAGE_PNG);
			image.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static IFile create(IFile file, String text) throws Exception {
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}
}
