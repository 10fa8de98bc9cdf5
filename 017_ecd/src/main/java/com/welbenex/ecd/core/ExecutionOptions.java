package com.welbenex.ecd.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * Runtime options of a COBOL program run (project preference execution_options, seeded from the
 * workspace's when the project is created), and the splitting of an option string into arguments.
 */
public class ExecutionOptions {

	public static final String KEY = "execution_options"; //$NON-NLS-1$
	private static final ExecutionOptions DEFAULT = new ExecutionOptions();

	public static ExecutionOptions getDefault() {
		return DEFAULT;
	}

	/** The runtime options a launch of the project's program gets. */
	public String getParameters(IProject project, ILaunchConfiguration configuration) {
		// The options come only from the project preference; the answer is "" when it is unset.
		return new ProjectScope(project).getNode(CobolCore.PLUGIN_ID).get(KEY, ""); //$NON-NLS-1$
	}

	/** Gives a new COBOL project the workspace's runtime options (instance preference execution_options). */
	public void setInitialValues(IResource resource) {
		if (resource instanceof IProject) {
			IEclipsePreferences node = new ProjectScope((IProject) resource).getNode(CobolCore.PLUGIN_ID);
			// Seeds only when the key is missing, so options a project already has are kept.
			if (node.get(KEY, null) == null) {
				node.put(KEY, InstanceScope.INSTANCE.getNode(CobolCore.PLUGIN_ID).get(KEY, "")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Splits at blanks outside double quotes; the quotes are dropped, so "-Da=\"x y\" -Db" gives
	 * -Da=x y and -Db. Null for a null or blank string.
	 */
	public static String[] getParameterArrayFromParameterString(String parameters) {
		if (parameters == null || parameters.trim().isEmpty()) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		boolean inArg = false;
		for (char c : parameters.toCharArray()) {
			// A quote marks an argument even when nothing else follows it. For a "" b the result
			// is a, an empty argument, and b.
			if (c == '"') {
				quoted = !quoted;
				inArg = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inArg) {
					result.add(arg.toString());
					arg.setLength(0);
					inArg = false;
				}
			} else {
				arg.append(c);
				inArg = true;
			}
		}
		// The last argument has no blank after it to close it.
		if (inArg) {
			result.add(arg.toString());
		}
		return result.toArray(new String[result.size()]);
	}
}
