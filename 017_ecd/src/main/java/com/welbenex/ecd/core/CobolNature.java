/*
 * Edits the project's build spec so the COBOL builder is added when the nature is configured and
 * dropped when it is deconfigured. Both methods rely on the project set by setProject, and they
 * write the description back only when the spec actually changes.
 */
package com.welbenex.ecd.core;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * The COBOL project nature (com.welbenex.ecd.core.cobolnature): puts the COBOL builder on the
 * project ahead of its other builders, so the Java it generates is compiled in the same build.
 */
public class CobolNature implements IProjectNature {

	private IProject project;

	public void configure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		// Returning early if the builder is already listed keeps a repeated configure from adding
		// a second entry.
		for (ICommand command : commands) {
			if (CobolCore.BUILDER_ID.equals(command.getBuilderName())) {
				return;
			}
		}
		ICommand[] newCommands = new ICommand[commands.length + 1];
		// Slot 0 goes to the new command and the old ones shift right, so [java] becomes [cobol,
		// java].
		newCommands[0] = desc.newCommand();
		newCommands[0].setBuilderName(CobolCore.BUILDER_ID);
		System.arraycopy(commands, 0, newCommands, 1, commands.length);
		desc.setBuildSpec(newCommands);
		project.setDescription(desc, null);
	}

	public void deconfigure() throws CoreException {
		IProjectDescription desc = project.getDescription();
		ICommand[] commands = desc.getBuildSpec();
		for (int i = 0; i < commands.length; i++) {
			if (CobolCore.BUILDER_ID.equals(commands[i].getBuilderName())) {
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				// Copies the entries after index i down one slot, e.g. i=1 of three keeps entries
				// 0 and 2; only the first match is removed.
				System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
				desc.setBuildSpec(newCommands);
				project.setDescription(desc, null);
				return;
			}
		}
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}
}
