/*
 * Builds two workspace projects, then checks the deploy settings editor, archive export, the
 * export wizard, a cloud deploy and project closing, recording each outcome as an "ok" or "FAIL"
 * line. start creates the workbench, and postStartup schedules run on the UI thread. run executes
 * the stages in order, each in its own try, so a failing stage is reported and the next still
 * runs; only a failure while making the projects jumps straight to finish. Every stage shares
 * report and ok through check, and shares dialogs, which a repeating timer fills with the dialogs
 * it closes. finish writes the screenshot and result file and closes the workbench, and start then
 * returns an exit code based on ok.
 */
package com.welbenex.ece.scenario;

import com.welbenex.ecd.scenario.EditorScenario;
import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecc.Services;
import com.welbenex.ece.internal.ui.wizards.ArchiveExportOperation;
import com.welbenex.ece.internal.ui.wizards.ArchivePackage;
import com.welbenex.ece.internal.ui.wizards.CloudETPDeployOperation;
import com.welbenex.ece.internal.ui.wizards.ETPArchiveExportWizard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.osgi.framework.Bundle;
import org.w3c.dom.Element;

/**
 * Workbench scenario run by "ide/workbench.sh --scenario deploy": edits an ETP project's
 * deploy.properties in the deploy settings editor (form page and text page), exports the project
 * as .war/.ear with each deploy.properties option of the export page (and once through the export
 * wizard), and deploys the war to the cloud instance listed by the cloud service (the stand-in of
 * stubs/cloud, reached through the JVM's proxy settings); last, closes the project by a job with the
 * editor open. Writes the archives, the saved
 * deploy.properties (and the one the exports read), scenario-result.txt and scenario-deploy.png into the folder of -Dscenario.out.
 */
public class DeployScenario implements IApplication {

	/**
	 * Set as the only nature of etpapp by fresh, and also passed to CloudETPDeployOperation.
	 */
	private static final String ETP_NATURE = "com.welbenex.ece.core.etpnature";
	/**
	 * Used by both editDeploySettings and closeProject, so deploy.properties opens in this editor
	 * and not the default one for its file type.
	 */
	private static final String EDITOR_ID = "com.welbenex.ece.ui.editors.cobolDeployPropertiesEditor";

	/**
	 * Lines in the order the checks ran; finish adds a closing RESULT line and writes them all to
	 * scenario-result.txt.
	 */
	private final List<String> report = new ArrayList<String>();
	/**
	 * Filled by the closeResultDialogs timer; a stage clears it just before the action whose
	 * dialogs it checks, so only dialogs opened after that point count.
	 */
	private final List<String> dialogs = new ArrayList<String>();
	/**
	 * Turns false at the first failed check and is never set back to true.
	 */
	private boolean ok = true;
	/**
	 * Set at the start of run from -Dscenario.out, falling back to the current directory; null
	 * until then.
	 */
	private String out;
	/**
	 * Set by exportThroughWizard so the dialog poller leaves the wizard dialog open; null before
	 * that.
	 */
	private Shell wizardShell;

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			// Blocks until the workbench closes, which happens only when finish calls close.
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void postStartup() {
					// run is deferred by one second on the UI thread, so the active workbench
					// window exists by the time the stages read it.
					display.timerExec(1000, () -> run(display));
				}
			});
			// Reached after the workbench has closed; 1 means at least one check failed.
			return ok ? IApplication.EXIT_OK : Integer.valueOf(1);
		} finally {
			display.dispose();
		}
	}

	public void stop() {
	}

	/**
	 * Uses ok &=, so a later passing check can never hide an earlier failure.
	 */
	private void check(boolean condition, String what) {
		report.add((condition ? "ok   " : "FAIL ") + what);
		ok &= condition;
	}

	private void fail(String job, Throwable t) {
		check(false, job + " failed: " + t);
		t.printStackTrace();
	}

	/**
	 * The dialog poller starts before any stage can open a dialog; the later stages rely on the
	 * saved deploy.properties, which is why the editor stage comes first.
	 */
	private void run(Display display) {
		out = System.getProperty("scenario.out", ".");
		closeResultDialogs(display);
		IProject etp = null;
		try {
			NullProgressMonitor monitor = new NullProgressMonitor();
			// the refresh of the workspace at start-up is done before the projects are made
			Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_REFRESH, monitor);
			// Waits for both refresh job families so they finish before fresh deletes and
			// recreates the projects.
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_REFRESH, monitor);
			check(javaProject(monitor).exists(), "Java project payapp is in the workspace");
			// If creating etpapp throws, etp stays null, and the early return below keeps the
			// later stages from using it.
			etp = etpProject(monitor);
		} catch (Throwable t) {
			fail("projects", t);
			finish(display);
			return;
		}
		try {
			editDeploySettings(etp);
		} catch (Throwable t) {
			fail("deploy settings editor", t);
		}
		try {
			// Copied after editDeploySettings has saved, so this copy is the text the exports
			// below read.
			Files.copy(etp.getFile("deploy.properties").getLocation().toFile().toPath(), Paths.get(out, "deploy.properties.exported"),
					StandardCopyOption.REPLACE_EXISTING);
			// Each export passes 0, 1 or 2 to setDeployLocation; the cloud URL export pairs 2 with
			// a URL as the property location, and 0 is paired with null.
			export(etp, "etp-internal.war", 0, null, true, false);
			File tomcatConf = new File(out, "tomcat-conf");
			// The return value of mkdirs is ignored; the folder only has to exist as the TomCat
			// property location.
			tomcatConf.mkdirs();
			// Built with pkg and then given server settings before running, because export cannot
			// pass these extra options.
			ArchivePackage tomcat = pkg(etp, "etp-tomcat.war", 1, null, true, false);
			tomcat.setDeployPropServer("TomCat");
			tomcat.setDeployPropLoc(tomcatConf.getPath());
			tomcat.setCopyDeployProp(Boolean.TRUE);
			run(tomcat, "etp-tomcat.war");
			ArchivePackage wildfly = pkg(etp, "etp-wildfly.war", 1, null, true, false);
			wildfly.setDeployPropServer("WildFly");
			wildfly.setDeployPropWildFly(new File(out, "wildfly").getPath());
			wildfly.setDeployPropAppName("payroll");
			wildfly.setCopyDeployProp(Boolean.TRUE);
			wildfly.setCreateWildFlyModuleXml(Boolean.TRUE);
			run(wildfly, "etp-wildfly.war");
			export(etp, "etp-cloudurl.war", 2, "http://config.example/payroll/deploy.properties", true, false);
			// The only export with SMAP included, and also the only one left uncompressed.
			export(etp, "etp-smap.war", 0, null, false, true);
			// Same settings as etp-internal.war; only the file name differs.
			export(etp, "etp.ear", 0, null, true, false);
		} catch (Throwable t) {
			fail("export", t);
		}
		try {
			exportThroughWizard(display, etp);
		} catch (Throwable t) {
			fail("export wizard", t);
		}
		try {
			cloudDeploy(etp);
		} catch (Throwable t) {
			fail("cloud deploy", t);
		}
		try {
			// Runs last because it closes etpapp, which every earlier stage needs to be open.
			closeProject(display, etp);
		} catch (Throwable t) {
			fail("project close", t);
		}
		finish(display);
	}

	private void finish(Display display) {
		// Runs 1500 ms later on the UI thread; any exception is printed but the workbench is still
		// closed, so start always returns.
		display.timerExec(1500, () -> {
			try {
				screenshot(display, "scenario-deploy.png");
				report.add(ok ? "RESULT OK" : "RESULT FAILED");
				Files.write(Paths.get(out, "scenario-result.txt"), report);
			} catch (Exception e) {
				e.printStackTrace();
			}
			PlatformUI.getWorkbench().close();
		});
	}

	private void screenshot(Display display, String name) {
		// readAndDispatch returns false once no events are left, so pending paints reach the
		// screen before the capture.
		while (display.readAndDispatch()) {
			// paint what is pending
		}
		GC gc = new GC(display);
		// Covers the whole display bounds; the GC is disposed right after the copy, and the image
		// is disposed after saving.
		Image image = new Image(display, display.getBounds());
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageLoader loader = new ImageLoader();
		loader.data = new ImageData[] { image.getImageData() };
		loader.save(Paths.get(out, name).toString(), SWT.IMAGE_PNG);
		image.dispose();
	}

	/** payapp: a Java project with a class, a resource, a SMAP file and a library jar. */
	private IProject javaProject(NullProgressMonitor monitor) throws Exception {
		// fresh deletes any existing payapp first, so a rerun starts from an empty project.
		IProject project = fresh("payapp", JavaCore.NATURE_ID);
		project.getFolder("src").create(true, true, monitor);
		project.getFolder("src/com").create(true, true, monitor);
		project.getFolder("src/com/pay").create(true, true, monitor);
		project.getFolder("lib").create(true, true, monitor);
		create(project.getFile("src/com/pay/Payroll.java"), "package com.pay;\npublic class Payroll {\n}\n");
		create(project.getFile("src/com/pay/PAYROLL.smap"), "SMAP\nPAYROLL.java\nCOBOL\n*S COBOL\n*F\n1 PAYROLL.cbl\n*L\n1:10\n*E\n");
		create(project.getFile("src/app.properties"), "app=payroll\n");
		// The jar has one entry and is built in memory; the try block closes the stream, which
		// completes the jar before toByteArray reads it.
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(jar)) {
			j.putNextEntry(new ZipEntry("util/Util.txt"));
			j.write("util".getBytes(StandardCharsets.UTF_8));
		}
		project.getFile("lib/util.jar").create(new ByteArrayInputStream(jar.toByteArray()), true, monitor);
		IJavaProject jp = JavaCore.create(project);
		// Classpath: src as the source folder, the default JRE, and lib/util.jar as a library;
		// output goes to bin.
		jp.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(project.getFullPath().append("src")),
				JavaRuntime.getDefaultJREContainerEntry(), JavaCore.newLibraryEntry(project.getFullPath().append("lib/util.jar"), null, null) },
				project.getFullPath().append("bin"), monitor);
		// The full build runs with the monitor here, and the check below looks for the compiled
		// class in bin.
		project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);
		check(project.getFile("bin/com/pay/Payroll.class").exists(), "payapp builds: bin/com/pay/Payroll.class");
		return project;
	}

	/** etpapp: the ETP project with deploy.properties and descriptor templates under resources/{war,ear,jar}. */
	private IProject etpProject(NullProgressMonitor monitor) throws Exception {
		IProject project = fresh("etpapp", ETP_NATURE);
		// If com.welbenex.ece.core is not installed, getBundle returns null and the
		// NullPointerException surfaces in run as a "projects" failure.
		check(project.isNatureEnabled(ETP_NATURE) && project.getNature(ETP_NATURE) != null
				&& Platform.getBundle("com.welbenex.ece.core").getState() == Bundle.ACTIVE, "etpapp has the ETP nature of com.welbenex.ece.core (active)");
		// The Java literal writes custom.key=a\\b\:c to the file; the editor checks later verify
		// this escaped text survives form edits unchanged.
		create(project.getFile("deploy.properties"), "_projects=payapp\ndisplay_name=Old name\nservlet.PAYROLL=com.pay.Payroll\n"
				+ "servlet.REPORTS=com.pay.Reports\ncustom.key=a\\\\b\\:c\n");
		// Parents come before children, since each folder create needs its parent to exist
		// already.
		for (String f : new String[] { "resources", "resources/war", "resources/war/WEB-INF", "resources/war/META-INF", "resources/ear",
				"resources/ear/META-INF", "resources/jar", "resources/jar/META-INF" }) {
			project.getFolder(f).create(true, true, monitor);
		}
		create(project.getFile("resources/war/WEB-INF/web.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<web-app xmlns=\"https://jakarta.ee/xml/ns/jakartaee\" version=\"5.0\">\n"
				+ "  <etp><display-name>${display_name}</display-name></etp>\n"
				+ "  <etp><session-config><session-timeout>${session_timeout[warn:no session timeout;30]}</session-timeout></session-config></etp>\n"
				+ "  <etp><servlet><servlet-name>${name:servlet.@}</servlet-name><servlet-class>${value}</servlet-class></servlet></etp>\n"
				+ "  <etp><context-param><param-name>deploy.properties</param-name><param-value>${deploy_prop_location}</param-value></context-param></etp>\n"
				+ "</web-app>\n");
		create(project.getFile("resources/war/META-INF/context.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Context>\n"
				+ "  <etp><Parameter name=\"deploy.properties.path\" value=\"${external_properties_path}\"/></etp>\n</Context>\n");
		create(project.getFile("resources/war/WEB-INF/jboss-deployment-structure.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<jboss-deployment-structure><deployment><dependencies>\n"
				+ "  <etp><module name=\"${external_config_path}\"/></etp>\n</dependencies></deployment></jboss-deployment-structure>\n");
		create(project.getFile("resources/war/index.html"), "<html><body>payroll</body></html>\n");
		create(project.getFile("resources/ear/META-INF/application.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				+ "  <etp><display-name>${display_name}</display-name></etp>\n"
				+ "  <module><web><web-uri>web_settings.war</web-uri><etp><context-root>${context_root}</context-root></etp></web></module>\n"
				+ "</application>\n");
		create(project.getFile("resources/jar/META-INF/ejb-jar.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ejb-jar>\n"
				+ "  <etp><display-name>${display_name}</display-name></etp>\n</ejb-jar>\n");
		return project;
	}

	/** Job 1: the form page shows and sets values, the text page follows; text edits reach the form; save. */
	private void editDeploySettings(IProject etp) throws Exception {
		IFile file = etp.getFile("deploy.properties");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The editor id is passed explicitly, so the editor chosen does not depend on file
		// associations.
		IEditorPart part = IDE.openEditor(page, file, EDITOR_ID);
		check(part instanceof MultiPageEditorPart && part.getClass().getName().equals("com.welbenex.ece.ui.editors.ETPDeploySettingsEditor"),
				"deploy.properties opens in the deploy settings editor (" + part.getClass().getName() + ", " + part.getTitle() + ")");
		MultiPageEditorPart editor = (MultiPageEditorPart) part;
		// Takes the first nested editor for the same input and casts it to TextEditor; any other
		// type throws, and run reports that as a failure of this stage.
		TextEditor text = (TextEditor) editor.findEditors(editor.getEditorInput())[0];
		// field searches the whole widget tree of the workbench window, so the form fields are
		// found without knowing the editor's layout.
		Shell form = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		Text displayName = field(form, "display_name");
		check(displayName != null && "Old name".equals(displayName.getText()), "form page: display_name shows the file's value "
				+ (displayName == null ? "(no field)" : displayName.getText()));
		if (displayName != null) {
			// The check below reads the document directly, to confirm the form change reached the
			// text.
			displayName.setText("Payroll Online");
		}
		String doc = text.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		check(doc.contains("\ndisplay_name=Payroll Online\n") && doc.contains("\ncustom.key=a\\\\b\\:c\n") && doc.contains("\nservlet.PAYROLL=com.pay.Payroll\n"),
				"text page follows the form: " + doc.replace('\n', '|'));

		// setActivePage is protected in MultiPageEditorPart, so it is called through reflection;
		// index 1 is set before editing the text and index 0 before reading the form again.
		Method setActivePage = MultiPageEditorPart.class.getDeclaredMethod("setActivePage", int.class);
		setActivePage.setAccessible(true);
		setActivePage.invoke(editor, 1);
		// The earlier check proved the document ends in a newline, so the appended context_root
		// line starts on a line of its own.
		text.getDocumentProvider().getDocument(editor.getEditorInput()).set(doc.replace("display_name=Payroll Online", "display_name=Payroll")
				+ "context_root=/payroll\n");
		setActivePage.invoke(editor, 0);
		Text contextRoot = field(form, "context_root");
		// Looked up again, not reused, so the check reads the field that is on the form after the
		// page switch.
		displayName = field(form, "display_name");
		check(contextRoot != null && "/payroll".equals(contextRoot.getText()) && "Payroll".equals(displayName.getText()),
				"form page follows the text page: context_root " + (contextRoot == null ? "(no field)" : contextRoot.getText()));
		// a form change writes the whole text again, the text page's edits included
		displayName.setText("Payroll Online");
		screenshot(Display.getCurrent(), "scenario-deploy-editor.png");
		doc = text.getDocumentProvider().getDocument(editor.getEditorInput()).get();
		// Expects the context_root line directly before the custom.key line, which shows the form
		// wrote the full text back including the text page's edit.
		check(doc.contains("\ncontext_root=/payroll\ncustom.key=") && doc.contains("\ndisplay_name=Payroll Online\n"), "text page after the form again: "
				+ doc.replace('\n', '|'));
		// Cleared so the check after the save sees only dialogs that opened during doSave.
		dialogs.clear();
		editor.doSave(new NullProgressMonitor());
		check(!editor.isDirty() && dialogs.isEmpty(), "saved " + dialogs);
		// Closed without a save prompt, since doSave has already run.
		page.closeEditor(editor, false);
		Files.copy(file.getLocation().toFile().toPath(), Paths.get(out, "deploy.properties.saved"), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The deploy settings editor closes when its project is closed by a job (off the UI thread), as Close Project does. */
	private void closeProject(Display display, IProject etp) throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// Reopened so the project close has an open editor that must go away.
		IEditorPart part = IDE.openEditor(page, etp.getFile("deploy.properties"), EDITOR_ID);
		// Closes the project in a Job, off the UI thread, and the check below waits on the UI
		// thread for the result.
		Job.create("Close Project", monitor -> {
			etp.close(monitor);
		}).schedule();
		// Passes once etpapp is closed and the page no longer finds an editor for the input,
		// within the 10000 limit given to waitUntil.
		check(EditorScenario.waitUntil(display, () -> !etp.isOpen() && page.findEditor(part.getEditorInput()) == null, 10000),
				"project closed by a job: the deploy settings editor closes");
	}

	/** The form page's text field of a property. */
	private static Text field(Control c, String preferenceName) {
		// Matches a Text whose data is a DOM Element with the matching preferenceName attribute;
		// the search is depth-first, the first match wins, and it returns null when nothing
		// matches.
		if (c instanceof Text && c.getData() instanceof Element && preferenceName.equals(((Element) c.getData()).getAttribute("preferenceName"))) {
			return (Text) c;
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Text t = field(child, preferenceName);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private ArchivePackage pkg(IProject etp, String name, int deployLocation, String deployPropLoc, boolean compress, boolean smap) {
		ArchivePackage p = new ArchivePackage();
		p.setArchiveETPProject(etp);
		// The archive goes to an absolute path in out; overwriting without a warning keeps reruns
		// from opening a prompt.
		p.setArchiveLocation(new Path(new File(out, name).getAbsolutePath()));
		p.setOverwriteExistingArchiveWithoutWarning(true);
		p.setCompressArchive(compress);
		p.setIncludeSmap(smap);
		p.setDeployLocation(deployLocation);
		// deployPropLoc may be null, and every export except the cloud URL one passes null.
		p.setDeployPropLoc(deployPropLoc);
		return p;
	}

	private void export(IProject etp, String name, int deployLocation, String deployPropLoc, boolean compress, boolean smap) throws Exception {
		run(pkg(etp, name, deployLocation, deployPropLoc, compress, smap), name);
	}

	/** Job 2: one export. */
	private void run(ArchivePackage p, String name) throws Exception {
		// Runs synchronously on the UI thread; the check passes when the file exists and the
		// status is not ERROR, so warnings still pass.
		ArchiveExportOperation op = new ArchiveExportOperation(p, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		op.run(new NullProgressMonitor());
		IStatus status = op.getStatus();
		check(new File(out, name).isFile() && status.getSeverity() != IStatus.ERROR, "export " + name + " (" + describe(status) + ")");
	}

	private static String describe(IStatus status) {
		// Joins the top message and each child's message with "; ". For example, "Done" with
		// children "a" and "b" gives "Done; a; b".
		StringBuilder sb = new StringBuilder(status.getMessage());
		for (IStatus c : status.getChildren()) {
			sb.append("; ").append(c.getMessage());
		}
		return sb.toString();
	}

	/** The export wizard of the export menu: its page takes the selected project; the destination is typed in. */
	private void exportThroughWizard(Display display, IProject etp) throws Exception {
		ETPArchiveExportWizard wizard = new ETPArchiveExportWizard();
		// The selection holds etp, so the wizard page starts with this project as its source.
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(etp));
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		WizardDialog dialog = new WizardDialog(shell, wizard);
		// Not blocking, so open returns and the code can drive the widgets; create runs before
		// open so wizardShell is set before the dialog is visible and the poller skips it.
		dialog.setBlockOnOpen(false);
		dialog.create();
		wizardShell = dialog.getShell();
		dialog.open();
		List<Combo> combos = new ArrayList<Combo>();
		// Combos come in widget-tree order; the first is read as the project and the second is
		// given the destination.
		collect(dialog.getShell(), Combo.class, combos);
		check(combos.size() >= 2 && "etpapp".equals(combos.get(0).getText()), "export wizard: the selected ETP project is the source");
		String dest = new File(out, "etp-wizard.war").getAbsolutePath();
		// Deleting any old file first means the isFile check below proves this run wrote the
		// archive.
		new File(dest).delete();
		combos.get(1).setText(dest);
		check(wizard.canFinish(), "export wizard: page complete with a .war destination");
		dialogs.clear();
		// performFinish is called directly instead of pressing Finish, and the dialog is closed
		// afterwards.
		boolean finished = wizard.performFinish();
		dialog.close();
		check(finished && new File(dest).isFile(), "export wizard writes " + dest + " " + dialogs);
	}

	/** Job 3: the instance list of the cloud service, then the deploy of the exported war to the chosen instance. */
	private void cloudDeploy(IProject etp) throws Exception {
		// the subscription settings the cloud service needs are no licence: the check still refuses
		String refusal = HCILicensing.LicenseCheck("hpaas-cbl-sdk", 0, false);
		// Passes when the returned text is not empty and LastLicenseCheck gives anything other
		// than 1.
		check(!refusal.isEmpty() && HCILicensing.LastLicenseCheck() != 1, "licence check still refuses: " + refusal);
		Services.searchInstanceProducts("application", false);
		Vector<String[]> instances = Services.getFoundInstances(0);
		// Expects exactly one instance row with eight fields; the report joins each row's fields
		// with "|" and the rows with "; ".
		check(instances != null && instances.size() == 1 && instances.get(0).length == 8, "cloud instance list: "
				+ (instances == null ? "none" : instances.stream().map(r -> String.join("|", r)).reduce((a, b) -> a + "; " + b).orElse("")));
		if (instances == null || instances.get(0).length != 8) {
			return;
		}
		ArchivePackage p = new ArchivePackage();
		p.setArchiveETPProject(etp);
		p.cloudDeploy = true;
		// Column 0 of the row is used as the DNS name and column 3 as the port.
		p.cloudDeployDNS = instances.get(0)[0];
		p.cloudDeployPort = instances.get(0)[3];
		// The path is the project location plus the project name, so the file here is etpapp.war.
		p.cloudDeployWarLocation = etp.getLocation().toString() + "/" + etp.getName() + ".war";
		new ArchiveExportOperation(p, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()).run(new NullProgressMonitor());
		check(new File(p.cloudDeployWarLocation).isFile(), "cloud deploy: the war is built at " + p.cloudDeployWarLocation);
		dialogs.clear();
		new CloudETPDeployOperation(p, ETP_NATURE).run(new NullProgressMonitor());
		// The poller records a dialog as its title, ":", then its labels, so this needs a shell
		// titled "Cloud Deploy" whose first non-empty label starts with "Application Deployment
		// Success:".
		check(dialogs.size() == 1 && dialogs.get(0).startsWith("Cloud Deploy: Application Deployment Success:"), "cloud deploy result dialog " + dialogs);
		// Passes only if the deploy operation removed the war it was given.
		check(!new File(p.cloudDeployWarLocation).exists(), "cloud deploy: the temporary war is removed");
	}

	/** Records and closes the dialogs that open (the results of the export wizard and the cloud deploy). */
	private void closeResultDialogs(Display display) {
		// Reschedules itself every 300 ms for as long as the application runs, and closes every
		// visible shell except the wizard and the first workbench window.
		display.timerExec(300, () -> {
			for (Shell s : display.getShells()) {
				if (s.isVisible() && s != wizardShell && s != PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell()) {
					List<Label> labels = new ArrayList<Label>();
					collect(s, Label.class, labels);
					// Example: title "Export" with labels "" and "Done" gives "Export: Done";
					// empty labels are skipped.
					StringBuilder sb = new StringBuilder(s.getText()).append(":");
					for (Label l : labels) {
						if (!l.getText().isEmpty()) {
							sb.append(" ").append(l.getText());
						}
					}
					dialogs.add(sb.toString());
					s.close();
				}
			}
			closeResultDialogs(display);
		});
	}

	/**
	 * Depth-first, with a parent added before its children, which sets the combo order
	 * exportThroughWizard relies on.
	 */
	private static <T> void collect(Control c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	private static IProject fresh(String name, String nature) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// Forced delete together with its contents, so files left from an earlier run are
			// gone.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		IProjectDescription desc = project.getDescription();
		// Replaces any natures with this single one.
		desc.setNatureIds(new String[] { nature });
		project.setDescription(desc, null);
		return project;
	}

	private static IFile create(IFile file, String text) throws Exception {
		// Writes the text as UTF-8 bytes with force set; the create fails if the file already
		// exists.
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}
}
