/*
 * Offers the workspace projects in a single-selection list that open() rebuilds each time, so the
 * three flags must be set before it is called. The flags are only COBOL-nature projects, only
 * ETP-nature projects, and whether closed projects appear. Elements are full-path strings, so the
 * initial project is preselected only when its path survived the filters.
 */
package com.welbenex.ece.internal.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Lets the user pick one workspace project; the result is the project's full path ("/name").
 */
public class ProjectSelectionDialog extends ElementListSelectionDialog
{
    private static final String COBOL_NATURE = "com.welbenex.ecd.core.cobolnature"; //$NON-NLS-1$
    private static final String ETP_NATURE = "com.welbenex.ece.core.etpnature"; //$NON-NLS-1$

    private final IProject fInitialProject;
    private boolean fOnlyCobol = false;
    private boolean fOnlyETP = false;
    /**
     * Closed projects are listed by default, but only while neither nature filter is on.
     */
    private boolean fClosed = true;

    public ProjectSelectionDialog(Shell parent, IProject initialProject, String title)
    {
        super(parent, new LabelProvider());
        fInitialProject = initialProject;
        setTitle(title);
        setMessage(title);
        setMultipleSelection(false);
    }

    public void showOnlyCobolProjects(boolean only) { fOnlyCobol = only; }
    public void showOnlyETPProjects(boolean only) { fOnlyETP = only; }
    public void showClosedProjects(boolean show) { fClosed = show; }

    public int open()
    {
        List<String> names = new ArrayList<String>();
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
        {
            if (!project.isOpen())
            {
                // the nature of a closed project cannot be read
                if (fClosed && !fOnlyCobol && !fOnlyETP)
                    names.add(project.getFullPath().toString());
                continue;
            }
            // A project whose nature cannot be read is left out, rather than listed unchecked.
            try
            {
                if (fOnlyCobol && !project.hasNature(COBOL_NATURE)) continue;
                if (fOnlyETP && !project.hasNature(ETP_NATURE)) continue;
            }
            catch (CoreException e)
            {
                continue;
            }
            names.add(project.getFullPath().toString());
        }
        setElements(names.toArray());
        // The contains check avoids preselecting a project that the filters removed.
        if (fInitialProject != null && names.contains(fInitialProject.getFullPath().toString()))
            setInitialSelections(fInitialProject.getFullPath().toString());
        // Because the elements are rebuilt here, flags changed between two opens take effect on
        // the next one.
        return super.open();
    }
}
