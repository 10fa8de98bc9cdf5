package com.welbenex.ece.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of an ETP project (ETPCore.NATURE_ID): its deploy.properties is edited with the ETP
 * deploy settings and the project exports as an ETP archive. It adds no builder.
 */
public class ETPNature implements IProjectNature
{
    private IProject project;

    /**
     * Nothing to add or remove; the nature installs no builder.
     */
    public void configure()
    {
    }

    public void deconfigure()
    {
    }

    public IProject getProject()
    {
        return project;
    }

    public void setProject(IProject project)
    {
        // Set by the platform when the nature is created for a project.
        this.project = project;
    }
}
