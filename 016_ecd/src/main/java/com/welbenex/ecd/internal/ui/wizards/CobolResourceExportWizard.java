package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Export wizard of COBOL resources: the resources and destination page, then the runtime, main
 * class and options page; Finish writes the .jar/.war (or deploys it) with
 * CobolResourceExportOperation.
 */
public class CobolResourceExportWizard extends Wizard implements IExportWizard {

	private static final String DIALOG_SETTINGS = "CobolResourceExportWizard"; //$NON-NLS-1$

	private final ArchivePackage fArchivePackage = new ArchivePackage();
	private IStructuredSelection fSelection;

	public CobolResourceExportWizard() {
		IDialogSettings section = CobolPlugin.getDefault().getDialogSettings().getSection(DIALOG_SETTINGS);
		if (section == null) {
			// The section is created once and then reused, so pages find their earlier settings.
			section = CobolPlugin.getDefault().getDialogSettings().addNewSection(DIALOG_SETTINGS);
		}
		setDialogSettings(section);
		setNeedsProgressMonitor(true);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fSelection = selection;
		setWindowTitle(CobolPlugin.getResourceString(DIALOG_SETTINGS + ".title")); //$NON-NLS-1$
	}

	@Override
	public void addPages() {
		addPage(new WizardCobolResourceExportPage1(fArchivePackage, fSelection));
		addPage(new WizardCobolResourceExportPage2(fArchivePackage));
	}

	/**
	 * Lets each page keep its settings, remembers the chosen run configuration of the project
	 * ("&lt;project&gt;_expWzd", read by the second page next time) and writes the archive.
	 */
	@Override
	public boolean performFinish() {
		for (IWizardPage page : getPages()) {
			((ICobolResourceWizardPage) page).finish();
		}
		String runConfig = fArchivePackage.getRunConfig();
		// The key is the project part of "project:configuration". A colon at index 0, meaning an
		// empty project name, stores nothing.
		if (runConfig != null && runConfig.indexOf(':') > 0) {
			getDialogSettings().put(runConfig.substring(0, runConfig.indexOf(':')) + "_expWzd", runConfig); //$NON-NLS-1$
		}
		try {
			// The operation runs forked and cancelable, off the UI thread, which is why
			// confirmReplace goes through syncExec.
			getContainer().run(true, true, new CobolResourceExportOperation(fArchivePackage, getShell()));
		} catch (InterruptedException e) {
			// A cancel or a declined replace keeps the wizard open.
			return false;
		} catch (InvocationTargetException e) {
			CobolPlugin.log(e.getTargetException());
			MessageDialog.openError(getShell(), getWindowTitle(), e.getTargetException().toString());
			return false;
		}
		return true;
	}
}
