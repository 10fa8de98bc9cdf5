package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Wizard that creates a new JCL file in the selected container by copying
 * the sample JCL template shipped with the plugin, then opens it in the
 * default text editor.
 */

public class NewJCLCreationWizard extends Wizard implements INewWizard {
	private NewJCLCreationWizardPage fPage;
	private ISelection selection;

	/**
	 * Constructor for NewJCLCreationWizard.
	 */
	public NewJCLCreationWizard() {

		super();
		setDefaultPageImageDescriptor(CobolPluginImages.DESC_NEWJCL_WIZ);
		setDialogSettings(CobolPlugin.getDefault().getDialogSettings());
		setWindowTitle(TITLE);
	}

	/**
	 * Adding the page to the wizard.
	 */

	@Override
	public void addPages() {
		super.addPages();
		fPage = new NewJCLCreationWizardPage(selection);
		addPage(fPage);
	}

	/**
	 * Stores the current selection in the workbench for use by the wizard page.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. Copies the template into the container and opens it.
	 */
	public boolean performFinish() {

		String containerName = fPage.getContainerName();
		String fileName = fPage.getFileName();

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResource resource = root.findMember(new Path(containerName));

		if (resource != null && resource.exists() && (resource instanceof IContainer)) {

			// create file template in project from sample
			String CobolPluginDir = CobolPlugin.getDefault().getPluginDir();
			File templateFolder = new File(CobolPluginDir + File.separator + JCL_TEMPLATE_DIR);
			File samplejcl = new File(templateFolder, JCL_TEMPLATE_SOURCE);
			if (!samplejcl.exists()) {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "New JCL Creation", "Unable to create jcl sample file");
				// Returning true closes the wizard even though nothing was created; the error
				// dialog is the only feedback.
				return true;
			}
			File f = null;
			IContainer container = (IContainer) root.findMember(new Path(containerName));
			// The file is written straight to the container's file system location, so the
			// workspace does not know it exists until the refresh below runs.
			f = new File(URIUtil.toPath(container.getLocationURI()).toFile(), fileName);
			// Copy failures are only reported in a dialog, so the refresh and editor open still
			// run even when no file was written.
			copyContents(samplejcl, f);

			// refresh project view
			try {
				// DEPTH_ONE is enough because the new file is a direct child of the container;
				// without the refresh, getFile below names a resource the workspace has not yet
				// seen.
				container.refreshLocal(IResource.DEPTH_ONE, null);
			} catch (CoreException e) {
				CobolPlugin.log(e);
				MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "New JCL Creation", "JCL file was created but the project view was not refreshed - press F5 to refresh manually");
			}

			// open file in editor
			this.createdResource = container.getFile(new Path(fileName));
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				IDE.openEditor(page, this.createdResource, textEditorId);
			} catch (Exception e) {
				CobolPlugin.log(e);
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "New JCL Creation", "JCL file was created but could not be opened in the editor - see Error Log");
			}
			
			return true;

		} else {
			
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "New JCL", "Container \"" + containerName + "\" does not exist in WorkSpace.");
			// Returning false keeps the wizard open so the user can pick another container.
			return false;

		}
	}

	private void copyContents(File from, File to) {
		try {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(from);
				os = new FileOutputStream(to);
				byte[] buf = new byte[1024];
				int len;
				// Stops on the first read that returns zero or less; FileInputStream returns -1 at
				// end of file.
				while ((len = is.read(buf)) > 0) {
					os.write(buf, 0, len);
				}
			} finally {
				// The input is closed first; if that close throws, the output stream is left open
				// and the error goes to the dialog.
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			}
		} catch (Exception e) {
			// The message may be null for some exceptions, giving a dialog with an empty message.
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "New JCL Creation", e.getMessage());
		}
	}

	private static final String TITLE = "JCL Creation Wizard";
	// Path is relative to the plugin
	String JCL_TEMPLATE_DIR = "jcl_templates";
	String JCL_TEMPLATE_SOURCE = "hello.jcl";
	String textEditorId = "org.eclipse.ui.DefaultTextEditor";

	IFile createdResource;
}
