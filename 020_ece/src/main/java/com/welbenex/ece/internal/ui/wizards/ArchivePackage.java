/*
 * Holds the settings of one archive export as plain fields with getters and setters; nothing here
 * validates them or writes files. The archive kind is derived from the extension of the archive
 * location, the three logging switches are fixed on, and queryDialog lets a caller on any thread
 * ask the user a yes/no question.
 */
package com.welbenex.ece.internal.ui.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * What the ETP archive export writes (settings of the export page): the ETP project, the .ear/.war
 * location, the archive options, where deploy.properties goes, the deploy licence and the cloud
 * deploy target.
 */
public class ArchivePackage
{
    /**
     * The cloud target is kept in public fields that callers read and write directly.
     */
    public boolean cloudDeploy = false;
    public String cloudDeployDNS;
    public String cloudDeployPort;
    public String cloudDeployWarLocation;
    /**
     * Starts as an empty path rather than null.
     */
    public IPath licenseLocation = new Path("");

    private IProject archiveETPProject;
    private IPath archiveLocation;
    private String directoryName;
    /**
     * Archives are compressed unless turned off; overwriting without warning and including SMAP
     * files are off by default.
     */
    private boolean compressArchive = true;
    private boolean overwriteWithoutWarning = false;
    private boolean includeSmap = false;

    // deploy.properties: 0 inside the war, 1 outside it (server location), 2 at a cloud URL
    private int deployLocation = 0;
    /**
     * Only the server name has an empty default; the other deploy.properties strings stay null
     * until set.
     */
    private String deployPropServer = "";
    private String deployPropLoc;
    private String deployPropWildFly;
    private String deployPropAppName;
    private boolean copyDeployProp = false;
    private boolean createWildFlyModuleXml = false;

    public IProject getArchiveETPProject() { return archiveETPProject; }
    public void setArchiveETPProject(IProject project) { archiveETPProject = project; }

    public IPath getArchiveLocation() { return archiveLocation; }
    public void setArchiveLocation(IPath location) { archiveLocation = location; }

    public String getDirectoryName() { return directoryName; }
    public void setDirectoryName(String name) { directoryName = name; }

    public boolean isCompressed() { return compressArchive; }
    public void setCompressArchive(boolean compress) { compressArchive = compress; }

    public boolean allowOverwrite() { return overwriteWithoutWarning; }
    public void setOverwriteExistingArchiveWithoutWarning(boolean overwrite) { overwriteWithoutWarning = overwrite; }

    public boolean getIncludeSmap() { return includeSmap; }
    public void setIncludeSmap(boolean include) { includeSmap = include; }

    public IPath getLicenseLocation() { return licenseLocation; }

    /** The archive kind follows the extension of the archive location. */
    public boolean generateEAR() { return hasExtension("ear"); }
    /**
     * Matching ignores case: "/out/shop.WAR" makes generateWAR true; a null location or any other
     * extension makes both false.
     */
    public boolean generateWAR() { return hasExtension("war"); }

    private boolean hasExtension(String ext)
    {
        return archiveLocation != null && ext.equalsIgnoreCase(archiveLocation.getFileExtension());
    }

    /**
     * Returns the numeric location mode (0, 1 or 2), unlike getDeployPropLoc, which returns the
     * location text.
     */
    public int deployPropLoc() { return deployLocation; }
    public void setDeployLocation(int location) { deployLocation = location; }

    public String getDeployPropServer() { return deployPropServer; }
    public void setDeployPropServer(String server) { deployPropServer = server; }

    public String getDeployPropLoc() { return deployPropLoc; }
    public void setDeployPropLoc(String location) { deployPropLoc = location; }

    public String getDeployPropWildFly() { return deployPropWildFly; }
    public void setDeployPropWildFly(String wildFlyHome) { deployPropWildFly = wildFlyHome; }

    public String getDeployPropAppName() { return deployPropAppName; }
    public void setDeployPropAppName(String appName) { deployPropAppName = appName; }

    public boolean getCopyDeployProp() { return copyDeployProp; }
    /**
     * Takes a Boolean object and stores its primitive value, so the argument must not be null;
     * setCreateWildFlyModuleXml works the same way.
     */
    public void setCopyDeployProp(Boolean copy) { copyDeployProp = copy.booleanValue(); }

    public boolean createWildFlyModuleXml() { return createWildFlyModuleXml; }
    public void setCreateWildFlyModuleXml(Boolean create) { createWildFlyModuleXml = create.booleanValue(); }

    /**
     * Errors, warnings and information are always logged; no setters exist for them.
     */
    public boolean getLogErrors() { return true; }
    public boolean getLogWarnings() { return true; }
    public boolean getLogInfo() { return true; }

    /** Asks a yes/no question on the display thread. */
    public boolean queryDialog(final Shell parent, final String title, final String message)
    {
        // A one-element array carries the answer out of the lambda, which cannot assign a local
        // variable.
        final boolean[] answer = new boolean[1];
        // syncExec blocks until the question is answered, so the result is ready on return even
        // from a worker thread.
        Display.getDefault().syncExec(() -> answer[0] = MessageDialog.openQuestion(parent, title, message));
        return answer[0];
    }
}
