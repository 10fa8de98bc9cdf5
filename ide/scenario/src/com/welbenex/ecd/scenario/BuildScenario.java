/*
 * Runs as an Eclipse application that brings up a workbench, then drives a COBOL build end to end
 * on the UI thread. start hands control to the workbench, and postStartup schedules run one second
 * later. run starts the bundles, recreates the payroll project with two programs and a copybook,
 * builds it, and checks markers, generated Java and project tables. It then schedules a screenshot
 * and the report write before closing the workbench. The shared report and ok fields gather every
 * check, and ok picks the exit code once the workbench closes.
 */
package com.welbenex.ecd.scenario;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.osgi.framework.Bundle;

/**
 * Workbench scenario run by "ide/workbench.sh --scenario build": starts the suite's bundles, builds a
 * COBOL project through the COBOL builder and the compiler named by the core preferences, and writes
 * scenario-result.txt and scenario-build.png into the folder of -Dscenario.out.
 */
public class BuildScenario implements IApplication {

	/**
	 * Each bundle is started and reported in this order; a missing one is only logged as MISSING,
	 * and only com.welbenex.ecd.core's state is checked.
	 */
	private static final String[] BUNDLES = { "com.welbenex.ecd.core", "com.welbenex.ecd.debug", "com.welbenex.ecd.debug.ui",
			"com.welbenex.ecd.ui", "com.welbenex.ece.ui", "com.welbenex.ece.core", "com.welbenex.ecc", "com.welbenex.security" };

	/**
	 * Lines are written in order to scenario-result.txt; ok starts true and stays false after the
	 * first failed check.
	 */
	private final List<String> report = new ArrayList<String>();
	private boolean ok = true;

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public String getInitialWindowPerspectiveId() {
					return "org.eclipse.ui.resourcePerspective";
				}

				public void postStartup() {
					// run executes on the UI thread through timerExec, after the workbench window
					// has had a second to settle.
					display.timerExec(1000, () -> run(display));
				}
			});
			// createAndRunWorkbench returns only after run's last timer closes the workbench, so
			// ok reflects every check; any failure gives exit code 1.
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
		String out = System.getProperty("scenario.out", ".");
		try {
			for (String bsn : BUNDLES) {
				Bundle b = Platform.getBundle(bsn);
				String why = "";
				if (b != null) {
					try {
						// START_TRANSIENT starts the bundle for this session only; a failure is
						// recorded in why with its cause, and the state line still follows.
						b.start(Bundle.START_TRANSIENT);
					} catch (Exception e) {
						why = " (" + e + (e.getCause() != null ? ", " + e.getCause() : "") + ")";
					}
				}
				report.add("bundle " + bsn + " " + (b == null ? "MISSING" : b.getState() == Bundle.ACTIVE ? "ACTIVE" : "state " + b.getState()) + why);
			}
			// Platform.getBundle returns null for a missing bundle, so this throws and the catch
			// below reports the scenario as failed.
			check(Platform.getBundle("com.welbenex.ecd.core").getState() == Bundle.ACTIVE, "com.welbenex.ecd.core active");

			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("payroll");
			NullProgressMonitor monitor = new NullProgressMonitor();
			// The old project is forcibly deleted with its contents so each run starts fresh;
			// create would fail on an existing project.
			if (project.exists()) {
				project.delete(true, true, monitor);
			}
			project.create(monitor);
			project.open(monitor);
			IProjectDescription desc = project.getDescription();
			// Only the nature is set; the check below expects the nature itself to add the COBOL
			// builder to the build spec.
			desc.setNatureIds(new String[] { CobolCore.NATURE_ID });
			project.setDescription(desc, monitor);
			project.getFolder("cobol_source").create(true, true, monitor);
			project.getFolder("copylib").create(true, true, monitor);
			IFile copy = create(project.getFile("copylib/EMPREC.cpy"), "       01  EMP-REC PIC X(20).\n");
			IFile good = create(project.getFile("cobol_source/PAYROLL.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAYROLL.\n"
					+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n           COPY EMPREC.\n       PROCEDURE DIVISION.\n           STOP RUN.\n");
			IFile bad = create(project.getFile("cobol_source/PAY2.cbl"), "       IDENTIFICATION DIVISION.\n       PROGRAM-ID. PAY2.\n"
					+ "       DATA DIVISION.\n       WORKING-STORAGE SECTION.\n           COPY NOPE.\n       PROCEDURE DIVISION.\n           STOP RUN.\n");
			check(Arrays.asList(project.getDescription().getBuildSpec()).stream().anyMatch(c -> CobolCore.BUILDER_ID.equals(c.getBuilderName())),
					"the COBOL nature puts the COBOL builder on the project");

			// The full build runs synchronously on this thread, so markers and generated files can
			// be read right after it.
			project.build(IncrementalProjectBuilder.FULL_BUILD, monitor);

			IMarker[] badMarkers = bad.findMarkers(CobolCore.PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
			// The -1 and "" defaults make a marker lacking an attribute fail the check instead of
			// throwing.
			check(badMarkers.length == 1 && badMarkers[0].getAttribute(IMarker.LINE_NUMBER, -1) == 5
					&& badMarkers[0].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR
					&& badMarkers[0].getAttribute(IMarker.MESSAGE, "").startsWith("EC0001E"),
					"PAY2.cbl: the compiler's diagnostic is an error marker on line 5 " + describe(badMarkers));
			IMarker[] goodMarkers = good.findMarkers(CobolCore.PROBLEM_MARKER, true, IResource.DEPTH_ZERO);
			check(goodMarkers.length == 0, "PAYROLL.cbl: no markers " + describe(goodMarkers));
			IFile java = project.getFile("cobol_java/PAYROLL.java");
			check(java.exists(), "PAYROLL.cbl: generated cobol_java/PAYROLL.java is in the workspace");
			CobolProjectInfo info = CobolCore.getProjectInfo(project);
			// Targets are compared as file system paths, so the generated file's OS location is
			// used, not its workspace path.
			check(Arrays.equals(info.getSourceTargets(good), new String[] { java.getLocation().toOSString() }), "project tables: PAYROLL.cbl -> PAYROLL.java");
			IResource[] users = info.getCopyfileSources(copy);
			check(users != null && Arrays.asList(users).contains(good), "project tables: EMPREC.cpy is copied by PAYROLL.cbl");

			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROBLEM_VIEW);
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IPageLayout.ID_PROJECT_EXPLORER);
		} catch (Throwable t) {
			// The screenshot and report below are still scheduled after a failure, so partial
			// results are always written.
			check(false, "scenario failed: " + t);
			t.printStackTrace();
		}
		// The delay lets the Problems view and Project Explorer paint before the capture.
		display.timerExec(1500, () -> {
			try {
				GC gc = new GC(display);
				Image image = new Image(display, display.getBounds());
				gc.copyArea(image, 0, 0);
				gc.dispose();
				ImageLoader loader = new ImageLoader();
				loader.data = new ImageData[] { image.getImageData() };
				loader.save(Paths.get(out, "scenario-build.png").toString(), SWT.IMAGE_PNG);
				image.dispose();
				report.add(ok ? "RESULT OK" : "RESULT FAILED");
				Files.write(Paths.get(out, "scenario-result.txt"), report);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closes the workbench even if writing failed, which lets start return its exit code.
			PlatformUI.getWorkbench().close();
		});
	}

	private static IFile create(IFile file, String text) throws Exception {
		// Force is true and no monitor is passed; creation fails if the file already exists.
		file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	private static String describe(IMarker[] markers) throws Exception {
		List<String> s = new ArrayList<String>();
		for (IMarker m : markers) {
			s.add(m.getAttribute(IMarker.LINE_NUMBER, -1) + ":" + m.getAttribute(IMarker.MESSAGE, ""));
		}
		// Formats as "[line:message, ...]", "[]" when there are no markers, and line -1 when a
		// marker has none.
		return s.toString();
	}
}
