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

/**
 * Workbench scenario run by "ide/workbench.sh --scenario editor": on a COBOL project, opens a .cbl
 * in the COBOL editor (with no licence the check refuses: the credentials dialog shows and the
 * editor gets no document), the project decorator, the four preference pages, the new JCL file
 * wizard and the Generate DDL command. Writes scenario-result.txt, scenario-editor-licence.png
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
		report.add((condition ? "ok   " : "FAIL ") + what);
		ok &= condition;
	}

	private void run(Display display) {
		out = System.getProperty("scenario.out", ".");
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(150000);
				display.asyncExec(() -> {
					for (Shell s : display.getShells()) {
						report.add("open shell: " + s.getText());
					}
					screenshot(display, "scenario-editor.png");
				});
				Thread.sleep(5000);
				report.add("FAIL the scenario did not end within 150 s");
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
			IFile xfd = create(project.getFile("CUSTOMER.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xfd>\n  <dataset name=\"CUSTOMER\">\n"
					+ "    <column name=\"CUST_ID\" sqltype=\"NZ\" piclen=\"6\" offset=\"0\"/>\n"
					+ "    <column name=\"CUST_NAME\" sqltype=\"A\" piclen=\"30\" offset=\"6\"/>\n  </dataset>\n</xfd>\n");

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

			// 5. Generate DDL on the selected XFD: the wizard's Finish writes the CREATE TABLE file
			final boolean[] wizardShown = new boolean[1];
			whenShell(display, "Generate DDL", s -> {
				wizardShown[0] = true;
				display.timerExec(1000, () -> {
					press(s, "Finish");
					press(s, "OK");
				});
			});
			IHandlerService handlers = PlatformUI.getWorkbench().getService(IHandlerService.class);
			IEvaluationContext context = handlers.createContextSnapshot(true);
			context.addVariable(ISources.ACTIVE_CURRENT_SELECTION_NAME, new StructuredSelection(xfd));
			ICommandService commands = PlatformUI.getWorkbench().getService(ICommandService.class);
			handlers.executeCommandInContext(ParameterizedCommand.generateCommand(commands.getCommand("com.welbenex.ecd.ui.commands.generateDDL"), null),
					null, context);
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
		for (Control child : c.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText().replace("&", ""))) {
				if (((Button) child).isEnabled()) {
					child.notifyListeners(SWT.Selection, new Event());
				}
				return;
			}
			if (child instanceof Composite) {
				press((Composite) child, text);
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
