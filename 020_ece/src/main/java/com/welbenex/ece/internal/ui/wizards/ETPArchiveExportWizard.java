/*
 * Runs the export of an ETP project as a workbench export wizard. init keeps the selection, and
 * addPages hands that selection and one shared ArchivePackage to the single export page.
 * performFinish lets the page write its choices into that package, then runs the archive export
 * and, when chosen, the cloud deploy. Both operations run forked and cancelable in the wizard
 * container, and the deploy runs only after an export whose status is not an error. The export's
 * status alone decides whether the wizard closes.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ece.ui.UIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Export wizard of an ETP project: builds the .ear/.war with ArchiveExportOperation and, when the
 * page's cloud option is chosen, deploys the war to the selected cloud instance.
 */
public class ETPArchiveExportWizard extends Wizard implements IExportWizard
{
    /**
     * Name of the section in the plug-in's dialog settings that this wizard reuses across runs;
     * the constructor creates it on first use.
     */
    private static final String DIALOG_SETTINGS = "ETPArchiveExportWizard"; //$NON-NLS-1$
    private static final String ETP_NATURE = "com.welbenex.ece.core.etpnature"; //$NON-NLS-1$

    /**
     * Shared by the page and both operations: the page fills it in finish(), and the operations
     * read it.
     */
    private final ArchivePackage fArchivePackage = new ArchivePackage();
    private IStructuredSelection fSelection;
    private WizardETPExportPage fPage;

    public ETPArchiveExportWizard()
    {
        IDialogSettings section = UIPlugin.getDefault().getDialogSettings().getSection(DIALOG_SETTINGS);
        if (section == null)
            section = UIPlugin.getDefault().getDialogSettings().addNewSection(DIALOG_SETTINGS);
        setDialogSettings(section);
        // Lets getContainer().run show progress for the forked operations below.
        setNeedsProgressMonitor(true);
    }

    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
        fSelection = selection;
        setWindowTitle(UIPlugin.getResourceString("ETPArchiveExportWizard.title")); //$NON-NLS-1$
    }

    public void addPages()
    {
        fPage = new WizardETPExportPage(fArchivePackage, fSelection);
        addPage(fPage);
    }

    public boolean performFinish()
    {
        // Must come first, because the page copies its fields into fArchivePackage and every step
        // below reads them.
        fPage.finish();
        IProject project = fArchivePackage.getArchiveETPProject();
        // A cloud deploy with no war chosen defaults to a war named after the project in its
        // folder; for example, project "shop" at /ws/shop gives /ws/shop/shop.war.
        if (fArchivePackage.cloudDeploy && fArchivePackage.cloudDeployWarLocation == null && project != null)
            fArchivePackage.cloudDeployWarLocation = project.getLocation().toString() + "/" + project.getName() + ".war";

        ArchiveExportOperation op = new ArchiveExportOperation(fArchivePackage, getShell());
        try
        {
            // Both run calls are forked and cancelable; the deploy is skipped when the export
            // ended in error.
            getContainer().run(true, true, op);
            if (fArchivePackage.cloudDeploy && op.getStatus().getSeverity() != IStatus.ERROR)
                getContainer().run(true, true, new CloudETPDeployOperation(fArchivePackage, ETP_NATURE));
        }
        catch (InterruptedException e)
        {
            // A cancel returns false, which keeps the wizard open.
            return false;
        }
        catch (InvocationTargetException e)
        {
            // The wrapped exception is logged when there is one, otherwise the wrapper itself.
            UIPlugin.log(e.getTargetException() == null ? e : e.getTargetException());
            return false;
        }
        IStatus status = op.getStatus();
        if (!status.isOK())
        {
            ErrorDialog.openError(getShell(), getWindowTitle(), null, status);
            // Warnings and infos are shown but still close the wizard; only an error keeps it
            // open.
            return status.getSeverity() != IStatus.ERROR;
        }
        return true;
    }
}
