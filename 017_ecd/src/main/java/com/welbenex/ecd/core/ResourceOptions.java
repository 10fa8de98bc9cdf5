package com.welbenex.ecd.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * The locations of a COBOL project handed to the compiler and the tools as environment entries
 * (name=value): LISTDIR, COPYLIB, RESRC, WRKDIR, PROJ, WORKSPACE_LOC, CBLSRC, JAVASRC, INTR and,
 * with the referenced COBOL projects' folders after the project's own, COPYLIBS and RESRCS.
 */
public class ResourceOptions {

	/**
	 * folder is a workspace path that must start with the project's full path. When the folder
	 * resource or its location is missing, that prefix is cut off and the rest is appended to the
	 * project location. For example, "/p/cobol_source" in project /p becomes the location of p
	 * followed by /cobol_source.
	 */
	private static String location(IProject project, String folder) {
		IResource r = CobolCore.getFolderResource(project, folder);
		if (r != null && r.getLocation() != null) {
			return r.getLocation().toOSString();
		}
		return project.getLocation().append(folder.substring(project.getFullPath().toString().length())).toOSString();
	}

	public static String[] getEclipseEnv(IProject project) {
		List<String> env = new ArrayList<String>();
		env.add("LISTDIR=" + location(project, CobolCore.getListingFolder(project))); //$NON-NLS-1$
		env.add("COPYLIB=" + location(project, CobolCore.getCopylibFolder(project))); //$NON-NLS-1$
		env.add("RESRC=" + location(project, CobolCore.getResourcesFolder(project))); //$NON-NLS-1$
		env.add("WRKDIR=" + location(project, CobolCore.getWorkingDirFolder(project))); //$NON-NLS-1$
		env.add("PROJ=" + project.getLocation().toOSString()); //$NON-NLS-1$
		env.add("WORKSPACE_LOC=" + project.getWorkspace().getRoot().getLocation().toOSString()); //$NON-NLS-1$
		env.add("CBLSRC=" + location(project, CobolCore.getCobolSourceFolder(project))); //$NON-NLS-1$
		env.add("JAVASRC=" + location(project, CobolCore.getJavaSourceFolder(project))); //$NON-NLS-1$
		env.add("INTR=" + location(project, CobolCore.getBuildIntermediateFolder(project))); //$NON-NLS-1$
		// The project's own folders come first, so its copy files and resources are found before
		// those of referenced projects.
		StringBuilder copylibs = new StringBuilder(location(project, CobolCore.getCopylibFolder(project)));
		StringBuilder resrcs = new StringBuilder(location(project, CobolCore.getResourcesFolder(project)));
		try {
			for (IProject p : project.getReferencedProjects()) {
				// Only referenced COBOL projects are added. A project referring to itself is
				// skipped so its folder is not listed twice.
				if (p != project && CobolCore.isCobolProject(p)) {
					// The separator is the platform's path separator, ':' or ';'.
					copylibs.append(File.pathSeparatorChar).append(location(p, CobolCore.getCopylibFolder(p)));
					resrcs.append(File.pathSeparatorChar).append(location(p, CobolCore.getResourcesFolder(p)));
				}
			}
		} catch (CoreException e) {
			CobolCore.log(e);
		}
		env.add("COPYLIBS=" + copylibs); //$NON-NLS-1$
		env.add("RESRCS=" + resrcs); //$NON-NLS-1$
		return env.toArray(new String[env.size()]);
	}
}
