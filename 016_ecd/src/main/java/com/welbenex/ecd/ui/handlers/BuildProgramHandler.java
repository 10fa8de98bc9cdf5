/*
 * Lets the user build selected COBOL programs on demand. isEnabled reads the current workbench
 * selection, or the active editor's file when the selection is text, and fills cobolResourceArray
 * and projectList. execute then works only on what the latest isEnabled call collected. For each
 * program it checks the project setup and reports problems in dialogs, touches the file and hands
 * it to CobolBuilder's on-demand list. It then schedules one incremental build job for each
 * distinct project.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.core.builder.impl.CobolBuilder;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class BuildProgramHandler extends AbstractHandler {
	/**
	 * Distinct projects of the collected programs, rebuilt by every isEnabled call; execute
	 * schedules one build job per entry.
	 */
	ArrayList<IProject> projectList;
	/**
	 * Program files collected by isEnabled, in selection order; execute checks, touches and queues
	 * each one.
	 */
	ArrayList<IResource> cobolResourceArray;

	public BuildProgramHandler() {
		projectList = new ArrayList<>();
		cobolResourceArray = new ArrayList<>();
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Iterator<IResource> cobolResourceIt = cobolResourceArray.iterator();

		while (cobolResourceIt.hasNext()) {
			IResource aCobolResource = cobolResourceIt.next();
			
			try {
				//To check whether this is a cobol project or not
				if (aCobolResource.getProject().hasNature("com.welbenex.ecd.core.cobolnature")) {
					//To get the cobol source folder name
					String cobsrcFolderName = CobolCore.getCobolFolderName(aCobolResource.getProject(),"cobol_srcfolder_name");
					// Project-relative path such as "cobsrc/PROG.cbl", compared by plain string
					// prefix with the configured source folder name.
					String aCobolResourcePathName = aCobolResource.getProjectRelativePath().toString();
					
					if (aCobolResourcePathName.startsWith(cobsrcFolderName)) {
						// Scans the project's builder commands for the COBOL builder id; when it
						// is absent the user is told, and processing of this program still goes
						// on.
						ICommand[] cmdArr = aCobolResource.getProject().getDescription().getBuildSpec();
						boolean foundCOBOLBuilder = false;
						for (ICommand c : cmdArr) {
							if (c.getBuilderName().equals("com.welbenex.ecd.core.cobolbuilder")) {
								foundCOBOLBuilder = true;
								break;
							}
						}
						if (!foundCOBOLBuilder) {
							MessageDialog.openInformation(
									PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
									"BuildProgram", "Unable to build program " + aCobolResource.getName() +
									" as the builders for this project have been disabled");	
						}
					}
					else {
						MessageDialog.openInformation(
								PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
								"BuildProgram", "Unable to build program " + aCobolResource.getName() +
								" since it is not part of a cobol source folder");
					}
				}
			} catch (CoreException e) {
				// Reading the nature or the project description failed; the exception goes to the
				// plugin log, and the loop carries on with the touch below.
				CobolPlugin.log(e);
				MessageDialog.openError(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"Build Program", "Failed to read project build configuration - see Error Log");
			}
			try {
				// Touching updates the file's modification stamp so the incremental build sees it
				// as changed; a failure here is ignored and does not stop the other programs.
				aCobolResource.touch(null);
			}
			catch (CoreException e) {
				// Ignore if we can't touch resource
			}
		}
		// Even if there are errors in the builder list, I can still throw what's
		// been verified as correct to the builder on demand
	
		Iterator<IResource> cobArrayIter = cobolResourceArray.iterator();
         
		while(cobArrayIter.hasNext()) {
			// Every collected program is queued here, whatever the checks above reported.
			com.welbenex.ecd.internal.core.builder.impl.CobolBuilder.addToBuildOnDemand(cobArrayIter.next());
		}
				
		Iterator<IProject> projIter = projectList.iterator();
		while (projIter.hasNext()) {
			final IProject project = projIter.next();
			// The build runs in a background job, off the UI thread, so the workbench stays
			// responsive while it runs.
			Job buildJob = new Job("COBOL User Requested Build") {
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Build Program", IProgressMonitor.UNKNOWN);
					try {
						project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
					} catch (OperationCanceledException e) {
						// Canceled, not a problem
					} catch (Exception e) {
						CobolPlugin.log(e);
						// Dialogs have to be opened on the UI thread, hence asyncExec from inside
						// the job.
						Display.getDefault().asyncExec(() -> MessageDialog.openError(null, "Build Program", "Build failed - see Error Log"));
					}
					monitor.done();
					// OK is returned even after a failure, because the error has already been
					// logged and shown.
					return Status.OK_STATUS;
				}

				@Override
				public boolean belongsTo(Object family) {
					// Puts the job in the manual-build family, so platform code that waits for or
					// cancels manual builds by family includes it.
					return (ResourcesPlugin.FAMILY_MANUAL_BUILD.equals(family));
				}
			};
			buildJob.schedule();
		}
		return null;
	}

	public boolean isEnabled() {
		// the click should be enabled for any COBOL program in any COBOL source
		// folder anywhere! There can multiple programs selected as well and also
		// multiple projects
		boolean isEnabled = false;

		// Every enablement query starts from scratch: the on-demand list and both collections are
		// emptied first, so a previous selection is not carried into execute.
		com.welbenex.ecd.internal.core.builder.impl.CobolBuilder.clearBuildOnDemand();

		cobolResourceArray.clear();
		projectList.clear();

		ISelectionService selectionService = CobolPlugin.getActiveWorkbenchWindow().getSelectionService();
		ISelection cursel = selectionService.getSelection();
		if (cursel instanceof IStructuredSelection) {
			for (Object selection : ((IStructuredSelection) cursel).toArray()) {
				// get the selected file
				IResource selectedFile = null;
				if (selection instanceof IResource) {
					selectedFile = (IResource) selection;
				} else if (selection instanceof IAdaptable) {
					selectedFile = ((IAdaptable) selection).getAdapter(IResource.class);
				} else {
					continue;
				}

				// Folders are skipped; only single files qualify, not the contents of a selected
				// folder.
				if (selectedFile == null || selectedFile instanceof IFolder) {
					continue;
				}

				IFile resource = null;
				String fExt = selectedFile.getName();
				// Files ending in .java, .smap or .class, in any letter case, are excluded; the
				// rest must also be registered as a COBOL file of their project.
				if (selectedFile instanceof IFile && (!fExt.toLowerCase().endsWith(".java")) && (!fExt.toLowerCase().endsWith(".smap"))
						&& (!fExt.toLowerCase().endsWith(".class"))) {

					//We want to ensure that the selected file is a cobol program
					if (CobolCore.getCobolFileWithName(selectedFile.getProject(), selectedFile.getName()) != null) {
						resource = (IFile) selectedFile;
						isEnabled = true;
						cobolResourceArray.add(resource);
						// A project is listed once even when several of its programs are selected,
						// so two files of project P give one build job.
						if (!projectList.contains(selectedFile.getProject())) {
							projectList.add(selectedFile.getProject());
						}
					}
				}
			}
		} else if (cursel instanceof TextSelection) {
			// With a text selection the file open in the active editor is used, and it is added
			// without the COBOL-file lookup applied to structured selections.
			IWorkbench isb = PlatformUI.getWorkbench();
			IWorkbenchWindow iworkBenchWindow = isb.getActiveWorkbenchWindow();
			IEditorPart iworkBenchWindowIEditor = iworkBenchWindow.getActivePage().getActiveEditor();
			IEditorInput input = iworkBenchWindowIEditor.getEditorInput();

			if (input instanceof IFileEditorInput) {
				IFileEditorInput fileEditor = (IFileEditorInput) input;
				IFile file = fileEditor.getFile();
				isEnabled = true;
				cobolResourceArray.add(file);
				if (!projectList.contains(file.getProject())) {
					projectList.add(file.getProject());
				}
			}
		}
		return isEnabled;
	}
}
