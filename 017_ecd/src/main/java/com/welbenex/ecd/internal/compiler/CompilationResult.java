/*
 * Collects the problems of one compile and shows them as CobolCore.PROBLEM_MARKER markers on the
 * compiled file. Callers record the parsed diagnostics and then call refreshMarkers, which removes
 * the old markers before it creates one per problem. The static deleteMarkers also clears a file
 * or a whole project on its own.
 */
package com.welbenex.ecd.internal.compiler;

import com.welbenex.ecd.core.CobolCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The problems the compiler reported for one COBOL file, shown as problem markers on it.
 */
public class CompilationResult {

	private final IFile file;
	/**
	 * Used only in the debug trace.
	 */
	private final int unitIndex;
	private final List<IProblem> problems;

	public CompilationResult(IFile file, int unitIndex, int problemCount) {
		this.file = file;
		this.unitIndex = unitIndex;
		// Sets the initial capacity only; a negative count is clamped to 0 because ArrayList
		// rejects a negative capacity.
		this.problems = new ArrayList<IProblem>(Math.max(problemCount, 0));
	}

	public void record(IProblem[] newProblems) {
		if (newProblems != null) {
			problems.addAll(Arrays.asList(newProblems));
		}
	}

	/** Replaces the file's compiler markers with the recorded problems. */
	public void refreshMarkers() {
		if (file == null || !file.exists()) {
			return;
		}
		deleteMarkers(file);
		for (IProblem p : problems) {
			try {
				IMarker marker = file.createMarker(CobolCore.PROBLEM_MARKER);
				marker.setAttribute(IMarker.MESSAGE, p.getMessage());
				// Error takes precedence over warning; a problem that is neither gets info
				// severity.
				marker.setAttribute(IMarker.SEVERITY, p.isError() ? IMarker.SEVERITY_ERROR
						: p.isWarning() ? IMarker.SEVERITY_WARNING : IMarker.SEVERITY_INFO);
				// A line of 0 means the compiler gave none, so the marker has no line attribute.
				if (p.getSourceLineNumber() > 0) {
					marker.setAttribute(IMarker.LINE_NUMBER, p.getSourceLineNumber());
				}
			} catch (CoreException e) {
				CobolCore.log(e);
			}
		}
		if (CobolCore.debugMode) {
			CobolCore.debug("CompilationResult.refreshMarkers(): " + file + " #" + unitIndex + ": " + problems.size() + " problems"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
	}

	public static void deleteMarkers(IFile file) {
		deleteMarkers((IResource) file);
	}

	public static void deleteMarkers(IResource resource) {
		try {
			if (resource != null && resource.exists()) {
				// Takes marker subtypes and all depths, so on a project it clears the markers of
				// every file under it.
				resource.deleteMarkers(CobolCore.PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
			}
		} catch (CoreException e) {
			CobolCore.log(e);
		}
	}
}
