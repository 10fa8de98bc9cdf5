/*
 * Chooses the project's COBOL sources to compile and runs the external compiler on each one. A
 * full build, or one with no delta, visits the whole project. An incremental build takes the
 * changed COBOL files, plus the sources recorded as including any other changed file, and adds the
 * files queued on demand for this project. Each compile replaces the file's markers and rewrites
 * the source's table entries from the compiler's output and dependency lists. Afterwards the
 * tables are saved, the intermediate folder is refreshed so the workspace sees the generated Java,
 * and build-complete is fired for each collected source.
 */
package com.welbenex.ecd.internal.core.builder.impl;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.core.CompilerOptions;
import com.welbenex.ecd.core.ResourceOptions;
import com.welbenex.ecd.internal.compiler.CompilationResult;
import com.welbenex.ecd.internal.compiler.CompilerNative;
import com.welbenex.ecd.internal.compiler.DefaultProblemFactory;
import com.welbenex.ecd.internal.compiler.IProblem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * The COBOL builder (com.welbenex.ecd.core.cobolbuilder): compiles the changed COBOL sources of a
 * project, and those including a changed copy file, with the external compiler through
 * CompilerNative; records their copy files and generated Java in the project tables, turns the
 * diagnostics into problem markers and refreshes the generated Java for the Java builder.
 */
public class CobolBuilder extends IncrementalProjectBuilder {

	private static final String PGM = "CobolBuilder"; //$NON-NLS-1$

	/** files saved since the last build (filled by CobolModelManager) */
	private static final List<IResource> lastSaveList = Collections.synchronizedList(new ArrayList<IResource>());
	/** files a user asked to build (BuildProgramHandler) */
	private static final Set<IResource> buildOnDemand = Collections.synchronizedSet(new LinkedHashSet<IResource>());

	/**
	 * Returns the live list, not a copy; callers must lock it themselves while they iterate.
	 */
	public static List<IResource> getLastSaveList() {
		return lastSaveList;
	}

	/**
	 * A queued file leaves the queue only through a build of its own project or through
	 * clearBuildOnDemand.
	 */
	public static void addToBuildOnDemand(IResource resource) {
		buildOnDemand.add(resource);
	}

	public static void clearBuildOnDemand() {
		buildOnDemand.clear();
	}

	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		CobolProjectInfo info = CobolCore.getProjectInfo(project);
		// Without project tables there is nothing to record into, so nothing is built.
		if (info == null) {
			return null;
		}
		Set<IResource> toBuild = new LinkedHashSet<IResource>();
		// getDelta also answers null when there is no earlier build state; both that case and a
		// full build visit every resource.
		IResourceDelta delta = kind == FULL_BUILD ? null : getDelta(project);
		if (delta == null) {
			project.accept(r -> {
				if (CobolCore.isCobolFile(r)) {
					toBuild.add(r);
				}
				return true;
			});
		} else {
			delta.accept(d -> {
				IResource r = d.getResource();
				// a change of markers only (breakpoints, problems) leaves the source as it was
				if (d.getKind() == IResourceDelta.REMOVED || r.getType() != IResource.FILE || d.getFlags() == IResourceDelta.MARKERS) {
					return true;
				}
				if (CobolCore.isCobolFile(r)) {
					toBuild.add(r);
				} else {
					// Any other changed file is treated as a possible copy file, and its includers
					// are taken from their last compile; null means none included it.
					IResource[] sources = info.getCopyfileSources(r);
					if (sources != null) {
						Collections.addAll(toBuild, sources);
					}
				}
				return true;
			});
		}
		// Locked by hand because iterating a synchronized set needs it. Looping over a copy lets
		// this project's entries be removed in the same pass, while other projects' entries stay
		// queued.
		synchronized (buildOnDemand) {
			for (IResource r : new ArrayList<IResource>(buildOnDemand)) {
				if (project.equals(r.getProject())) {
					toBuild.add(r);
					buildOnDemand.remove(r);
				}
			}
		}
		monitor.beginTask("Compiling COBOL sources", toBuild.size()); //$NON-NLS-1$
		for (IResource r : toBuild) {
			if (monitor.isCanceled()) {
				break;
			}
			// A collected source may have been deleted since; it is skipped but still counts
			// toward progress.
			if (r.exists()) {
				monitor.subTask(r.getName());
				compile((IFile) r, info);
			}
			monitor.worked(1);
		}
		// Saved once after the loop, so a cancelled build still keeps the entries of the files it
		// compiled.
		info.saveTables();
		project.getWorkspace().getRoot().getFolder(new Path(CobolCore.getBuildIntermediateFolder(project)))
				.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		// Fired for every collected source, including those skipped as missing or not reached
		// after a cancel.
		for (IResource r : toBuild) {
			CobolCore.fireBuildComplete(r);
		}
		monitor.done();
		return null;
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// Clean removes only problem markers, across the whole project; the generated Java and the
		// tables stay as they are.
		CompilationResult.deleteMarkers(getProject());
	}

	private static String osPath(IProject project, String workspacePath) {
		IResource r = CobolCore.getFolderResource(project, workspacePath);
		if (r != null && r.getLocation() != null) {
			return r.getLocation().toOSString();
		}
		// Fallback when the folder is not found: the project-relative part is appended to the
		// project location, so /P/intr under a project at /ws/P gives /ws/P/intr.
		return project.getLocation().append(workspacePath.substring(project.getFullPath().toString().length())).toOSString();
	}

	private void compile(IFile file, CobolProjectInfo info) throws CoreException {
		IProject project = file.getProject();
		String source = file.getLocation().toOSString();
		String interDir = osPath(project, CobolCore.getBuildIntermediateFolder(project));
		new File(interDir).mkdirs();
		// The fixed switches come first and the file's own or project options last; both folder
		// paths are quoted so that blanks in them survive.
		String options = "-source:copypath \"" + osPath(project, CobolCore.getCobolCopyFolder(project)) //$NON-NLS-1$
				+ "\" -out:java -out:dir \"" + interDir + "\" " //$NON-NLS-1$ //$NON-NLS-2$
				+ CompilerOptions.getDefault().getOptions(file);
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".compile(): " + source + " " + options); //$NON-NLS-1$ //$NON-NLS-2$
		}
		String[][] result = CompilerNative.compile(source, options, ResourceOptions.getEclipseEnv(project));
		CompilationResult.deleteMarkers(file);
		// Null means the compiler could not be run: one error marker naming the configured command
		// is left, and this source's table entries are kept as they were.
		if (result == null) {
			IMarker marker = file.createMarker(CobolCore.PROBLEM_MARKER);
			marker.setAttribute(IMarker.MESSAGE, CobolCore.getResourceString("CobolBuilder.compiler_failed") //$NON-NLS-1$
					+ CobolCore.getPlugin().getElasticCobolCommand());
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			return;
		}
		IProblem[] problems = new DefaultProblemFactory().createProblemArray(result[CompilerNative.INDEX_ERROR]);
		// Unit index 1 only shows up in the debug trace.
		CompilationResult compilationResult = new CompilationResult(file, 1, problems == null ? 0 : problems.length);
		compilationResult.record(problems);
		compilationResult.refreshMarkers();

		// Old entries are cleared first, including this source's place in each copy file's list,
		// so copy files it no longer includes stop triggering its rebuild.
		info.removeFromTables(file);
		String[] outputs = result[CompilerNative.INDEX_OUTPUT];
		if (outputs != null) {
			for (int i = 0; i < outputs.length; i++) {
				// Relative output names are resolved against the intermediate folder, so PAY.java
				// becomes interDir/PAY.java and matches the OS paths used as keys elsewhere.
				if (!new File(outputs[i]).isAbsolute()) {
					outputs[i] = new File(interDir, outputs[i]).getPath();
				}
			}
		}
		info.setSourceTargets(source, outputs);
		String[] copies = result[CompilerNative.INDEX_DEPENDENCY];
		// Copy paths are stored as the compiler reports them, and they are written in both
		// directions so that a change to a copy file leads back to this source.
		info.setSourceCopyfiles(source, copies);
		if (copies != null) {
			for (String copy : copies) {
				info.addCopyfileSource(copy, source);
			}
		}
	}
}
