package com.welbenex.ecd.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Compiler options of a COBOL project (project preference compiler_options) and of one COBOL file
 * (persistent property), each seeded when the project or file is added.
 */
public class CompilerOptions {

	public static final String KEY = "compiler_options"; //$NON-NLS-1$
	private static final QualifiedName PROPERTY = new QualifiedName(CobolCore.PLUGIN_ID, KEY);
	private static final CompilerOptions DEFAULT = new CompilerOptions();

	public static CompilerOptions getDefault() {
		return DEFAULT;
	}

	/** The options the compiler gets for a file: its own, else its project's. */
	public String getOptions(IResource resource) {
		try {
			// Only a file can carry its own options. A folder or project, or a file without the
			// property, falls through to the project preference. A CoreException is logged and
			// also falls through.
			String own = resource.getType() == IResource.FILE ? resource.getPersistentProperty(PROPERTY) : null;
			if (own != null) {
				return own;
			}
		} catch (CoreException e) {
			CobolCore.log(e);
		}
		// Answers "" when the project has no compiler_options.
		return new ProjectScope(resource.getProject()).getNode(CobolCore.PLUGIN_ID).get(KEY, ""); //$NON-NLS-1$
	}

	/**
	 * Gives a new COBOL project the workspace's options (instance preference compiler_options) and
	 * a new COBOL file its project's.
	 */
	public void setInitialValues(IResource resource) {
		if (resource instanceof IProject) {
			IEclipsePreferences node = new ProjectScope((IProject) resource).getNode(CobolCore.PLUGIN_ID);
			// Seeds only when the key is missing, so options a project already has are kept.
			if (node.get(KEY, null) == null) {
				node.put(KEY, InstanceScope.INSTANCE.getNode(CobolCore.PLUGIN_ID).get(KEY, "")); //$NON-NLS-1$
			}
			return;
		}
		try {
			if (resource.getPersistentProperty(PROPERTY) == null) {
				// getOptions(project) skips the persistent property and reads the project
				// preference. The file starts with a copy of the project's options as they are
				// now, and its own property then wins over later project changes.
				resource.setPersistentProperty(PROPERTY, getOptions(resource.getProject()));
			}
		} catch (CoreException e) {
			CobolCore.log(e);
		}
	}
}
