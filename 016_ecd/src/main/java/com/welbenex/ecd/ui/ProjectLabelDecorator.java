/*
 * Marks open projects that have the COBOL nature but lack the COBOL builder, the Java builder or
 * both in their build spec, adding an overlay image and a text suffix. The listener methods do
 * nothing and isLabelProperty answers false, so the decoration is not recomputed on label property
 * changes.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPluginImages;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

/**
 * 
 * This ProjectLabelDecorator is for the project explore view
 * to show project features.  For now it is to show the project
 * that does not have both the COBOL and the Java builder
 *
 */
public class ProjectLabelDecorator implements ILightweightLabelDecorator 
{

	@Override
	public void addListener(ILabelProviderListener listener) 
	{
	}

	@Override
	public void dispose() 
	{
		
	}

	@Override
	public boolean isLabelProperty(Object element, String property) 
	{
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) 
	{
		
	}

	@Override
	public void decorate(Object element, IDecoration decoration)
	{
		
		if (!(element instanceof IProject))
			return;
		IProject project = (IProject)element;
		// Closed projects are skipped because their nature and description cannot be read.
		if (!project.isOpen())
			return;
		
		try
		{
			if (project.hasNature("com.welbenex.ecd.core.cobolnature"))
			{
				ICommand[] builders = project.getDescription().getBuildSpec();
				boolean cobolBuild = false;
				boolean javaBuild = false;
				for (ICommand c : builders)
				{
					if (c.getBuilderName().equals("com.welbenex.ecd.core.cobolbuilder"))
						cobolBuild = true;
					else if(c.getBuilderName().equals("org.eclipse.jdt.core.javabuilder"))
						javaBuild = true;
				}
				// Either builder missing is enough. For example, a build spec holding only the
				// COBOL builder leaves javaBuild false, so the project is decorated.
				if (!cobolBuild || !javaBuild)
				{
					decoration.addOverlay(CobolPluginImages.DESC_NO_BUILD);
					decoration.addSuffix(" [Build Disabled]");
				}
			}
		}
		catch (CoreException ex)
		{
			// A failed nature or description read is logged as a warning, and the project stays
			// undecorated.
			CobolCore.getPlugin().getLog().log(new Status(IStatus.WARNING, CobolCore.getPluginId(), "ProjectLabelDecorator: error reading project description", ex));
		}
	}

}
