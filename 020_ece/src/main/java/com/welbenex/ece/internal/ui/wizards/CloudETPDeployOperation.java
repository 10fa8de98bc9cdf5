/*
 * Deploys an exported war to a cloud instance as a runnable that reports progress. It looks up the
 * project's deploy settings file, preferring deploy.properties and falling back to
 * project.etp_deploy_settings, and loads it into a Properties object. If anything was loaded, it
 * copies that file into the war as WEB-INF/classes/deploy.properties. It then hands the war
 * location, host and port to Services.deployToInstance and deletes the temporary war. Read
 * failures are logged and shown in an error dialog, but the deploy still goes ahead.
 */
package com.welbenex.ece.internal.ui.wizards;

import com.welbenex.ecc.Services;
import com.welbenex.ece.ui.UIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;

public class CloudETPDeployOperation  implements IRunnableWithProgress {
	private ArchivePackage archivePackage;
	/**
	 * Keeps the package, whose cloudDeploy fields supply the war path, host and port that run
	 * uses.
	 */
	public CloudETPDeployOperation(ArchivePackage archivePackage, String projNature) {
		this.archivePackage = archivePackage;
	}

	public void run(IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException {
		File tempWar = new File(archivePackage.cloudDeployWarLocation);

		// The monitor may be null, so every use of it is guarded.
		if (progressMonitor != null)
			progressMonitor.beginTask("Deploying to Cloud", 100);    
	    IProject archiveProject = archivePackage.getArchiveETPProject();
	    IResource deploySettingsFileRes = archiveProject.findMember("deploy.properties");
	    if (deploySettingsFileRes == null) {
	    	deploySettingsFileRes = archiveProject.findMember("project.etp_deploy_settings");
	    }

	    Properties deploySettingsProp = new Properties();
	    FileInputStream fis = null;
	    try {
			if (deploySettingsFileRes == null) {
				// Throwing here sends a missing settings file through the same logging and dialog
				// path as a file that cannot be opened.
				throw new FileNotFoundException("deploy.properties / project.etp_deploy_settings");
			}
			fis = new FileInputStream(deploySettingsFileRes.getLocation().toFile());
			deploySettingsProp.load(fis);
		} catch (FileNotFoundException e) {
			UIPlugin.log(e);
			// The dialog is queued on the display thread because run may execute off the UI
			// thread, so the deploy continues without waiting for the user.
			Display.getDefault().asyncExec(() -> MessageDialog.openError(null, "Cloud Deploy", "Deploy settings file not found - deploy may use incorrect configuration"));
		} catch (IOException e) {
			UIPlugin.log(e);
			Display.getDefault().asyncExec(() -> MessageDialog.openError(null, "Cloud Deploy", "Failed to read deploy settings - deploy may use incorrect configuration"));
		}
	    try {
	    	// The stream is closed outside the loading try, so it is also closed when load fails
	    	// partway.
	    	if (fis != null) {
	    		fis.close();
	    	}
	    } catch (IOException e) {
	    	UIPlugin.log(e);
	    }
	    // the export leaves deploy.properties out of a cloud war: the loaded settings go in where the
	    // internal option puts them
	    if (!deploySettingsProp.isEmpty()) {
	    	// The war is opened as a zip file system, and its changes are written back when
	    	// try-with-resources closes it.
	    	try (FileSystem war = FileSystems.newFileSystem(tempWar.toPath())) {
	    		// createDirectories lets the copy succeed when the war has no WEB-INF/classes yet,
	    		// and REPLACE_EXISTING overwrites any deploy.properties already there.
	    		Files.copy(deploySettingsFileRes.getLocation().toFile().toPath(), Files.createDirectories(war.getPath("WEB-INF", "classes")).resolve("deploy.properties"), StandardCopyOption.REPLACE_EXISTING);
	    	} catch (IOException e) {
	    		UIPlugin.log(e);
	    	}
	    }

	    Services.deployToInstance(archivePackage.cloudDeployDNS, archivePackage.cloudDeployPort, archivePackage.cloudDeployWarLocation, progressMonitor); 
	    tempWar.delete();
	  
	    if (progressMonitor != null)
	      progressMonitor.done(); 
	}
}
