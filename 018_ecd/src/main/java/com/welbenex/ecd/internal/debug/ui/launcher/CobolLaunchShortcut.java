/*
 * Launches a COBOL source file from a selection or from an editor: both entry points adapt their
 * input to a workspace resource and hand it to one private method. That method looks for the COBOL
 * Application configuration whose project and main type match the file, creates and saves one if
 * none exists, and launches it in the requested mode.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.ILaunchShortcut;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;

/**
 * Run / Debug As "COBOL Application" on a COBOL source: launches the COBOL Application
 * configuration of its project and program, made on first use.
 */
public class CobolLaunchShortcut implements ILaunchShortcut {

	public static final String LAUNCH_TYPE = "com.welbenex.ecd.debug.ui.launcher.localCobolApplicationLauncher"; //$NON-NLS-1$

	@Override
	public void launch(ISelection selection, String mode) {
		// Only the first selected element is used, and only if it is adaptable; a null adapter is
		// dropped by the resource check below.
		if (selection instanceof IStructuredSelection && ((IStructuredSelection) selection).getFirstElement() instanceof IAdaptable) {
			launch(((IAdaptable) ((IStructuredSelection) selection).getFirstElement()).getAdapter(IResource.class), mode);
		}
	}

	@Override
	public void launch(IEditorPart editor, String mode) {
		launch(editor.getEditorInput().getAdapter(IResource.class), mode);
	}

	private void launch(IResource cobolFile, String mode) {
		if (cobolFile == null || !CobolCore.isCobolFile(cobolFile)) {
			return;
		}
		try {
			IType mainType = CobolCore.getMainTypeFromCobolFile(cobolFile);
			// Prefers the fully qualified name of the generated main type; without one, the file
			// name is stored as the main type name.
			String main = mainType != null ? mainType.getFullyQualifiedName() : cobolFile.getName();
			String project = cobolFile.getProject().getName();
			ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
			ILaunchConfigurationType type = manager.getLaunchConfigurationType(LAUNCH_TYPE);
			ILaunchConfiguration config = null;
			for (ILaunchConfiguration c : manager.getLaunchConfigurations(type)) {
				// The first configuration of this type whose project and main type both match is
				// reused.
				if (project.equals(c.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "")) //$NON-NLS-1$
						&& main.equals(c.getAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, ""))) { //$NON-NLS-1$
					config = c;
					break;
				}
			}
			if (config == null) {
				// Strips the extension and its dot: "PAYROLL.cbl" (11 characters, extension 3)
				// keeps the first 7, "PAYROLL".
				String name = cobolFile.getName().substring(0, cobolFile.getName().length() - cobolFile.getFileExtension().length() - 1);
				// The null container stores the configuration locally; the generated name is made
				// unique among existing configurations.
				ILaunchConfigurationWorkingCopy wc = type.newInstance(null, manager.generateLaunchConfigurationName(name));
				wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project);
				wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, main);
				config = wc.doSave();
			}
			DebugUITools.launch(config, mode);
		} catch (CoreException e) {
			// A failure to read, save or launch a configuration is shown in an error dialog naming
			// the file.
			CDIDebugUIPlugin.errorDialog("Could not launch " + cobolFile.getName(), e); //$NON-NLS-1$
		}
	}
}
