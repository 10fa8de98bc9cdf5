/*
 * Wizard page that asks for a workspace folder and a file name, proposing the selected folder and
 * "hello.jcl", and marks itself complete only when the folder exists and the name is a valid file
 * name not yet used in it. Every edit of either field reruns validate, which sets both the error
 * message and page completion. Callers read the result through getContainerName and getFileName,
 * both trimmed.
 */
package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Page of the new JCL file wizard: the folder to create the file in and its name.
 */
public class NewJCLCreationWizardPage extends WizardPage {

	/**
	 * Only its first element is used, and only when it is a workspace resource.
	 */
	private final ISelection selection;
	private Text containerText;
	private Text fileText;

	public NewJCLCreationWizardPage(ISelection selection) {
		super("NewJCLCreationWizardPage"); //$NON-NLS-1$
		setTitle("New JCL File"); //$NON-NLS-1$
		setDescription("Creates a JCL file from the sample job."); //$NON-NLS-1$
		this.selection = selection;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(3, false));
		new Label(container, SWT.NONE).setText("&Folder:"); //$NON-NLS-1$
		containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
		containerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		containerText.addModifyListener(e -> validate());
		Button browse = new Button(container, SWT.PUSH);
		browse.setText("B&rowse..."); //$NON-NLS-1$
		browse.addListener(SWT.Selection, e -> browseForContainer());
		new Label(container, SWT.NONE).setText("File &name:"); //$NON-NLS-1$
		fileText = new Text(container, SWT.BORDER | SWT.SINGLE);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileText.addModifyListener(e -> validate());
		// Fields are filled before the first validate so the page opens with its completion state
		// already computed.
		initialize();
		validate();
		setControl(container);
	}

	/** Proposes the selected folder (or the folder of the selected file) and "hello.jcl". */
	private void initialize() {
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			Object o = ((IStructuredSelection) selection).getFirstElement();
			if (o instanceof IResource) {
				IResource r = (IResource) o;
				// For a selected file its parent folder is proposed, since the new file goes into
				// a container.
				IContainer c = r instanceof IContainer ? (IContainer) r : r.getParent();
				containerText.setText(c.getFullPath().toString());
			}
		}
		fileText.setText("hello.jcl"); //$NON-NLS-1$
	}

	private void browseForContainer() {
		ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(),
				false, "Select the folder of the new JCL file"); //$NON-NLS-1$
		if (dialog.open() == Window.OK) {
			Object[] result = dialog.getResult();
			// Single selection mode, so exactly one IPath is expected; anything else leaves the
			// field unchanged.
			if (result.length == 1) {
				containerText.setText(((IPath) result[0]).toString());
			}
		}
	}

	/** The page is complete when the folder exists and the file name is new in it. */
	private void validate() {
		String message = null;
		// The lookup runs first, but an empty folder name is reported before its result is used.
		IResource container = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(getContainerName()));
		String fileName = getFileName();
		if (getContainerName().isEmpty()) {
			message = "Enter the folder of the file"; //$NON-NLS-1$
		} else if (!(container instanceof IContainer) || !container.isAccessible()) {
			message = "The folder does not exist"; //$NON-NLS-1$
		} else if (fileName.isEmpty()) {
			message = "Enter the file name"; //$NON-NLS-1$
		} else if (!ResourcesPlugin.getWorkspace().validateName(fileName, IResource.FILE).isOK()) {
			message = "The file name is not valid"; //$NON-NLS-1$
		} else if (((IContainer) container).findMember(fileName) != null) {
			message = "A file of that name already exists"; //$NON-NLS-1$
		}
		setErrorMessage(message);
		// The page is complete exactly when no message was set.
		setPageComplete(message == null);
	}

	public String getContainerName() {
		return containerText.getText().trim();
	}

	public String getFileName() {
		return fileText.getText().trim();
	}
}
