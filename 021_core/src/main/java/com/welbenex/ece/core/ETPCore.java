package com.welbenex.ece.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Plugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class ETPCore extends Plugin
{
    /**
     * Plugin identifier; the project nature identifier below is derived from it by appending a
     * suffix.
     */
    public static final String PLUGIN_ID = "com.welbenex.ece.core";
    public static final String NATURE_ID = PLUGIN_ID + ".etpnature";

    //The shared instance.
    private static ETPCore plugin;
    //Resource bundle.
    private ResourceBundle resourceBundle;

    /**
     * The constructor.
     */
    public ETPCore()
    {
        super();
        // The shared instance is the most recently constructed plugin, so getDefault returns null
        // until the platform builds one.
        plugin = this;
        try
        {
            resourceBundle = ResourceBundle.getBundle(
                "com.welbenex.ece.core.ETPCoreResources");
        }
        catch (MissingResourceException x)
        {
            // A missing bundle leaves this null, so getResourceString then fails on the null
            // bundle rather than returning the key.
            resourceBundle = null;
        }
    }

    /**
     * Returns the shared instance.
     */
    public static ETPCore getDefault()
    {
        return plugin;
    }

    /**
     * Returns the workspace instance.
     */
    public static IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

    /**
     * Returns the string from the plugin's resource bundle,
     * or 'key' if not found.
     */
    public static String getResourceString(String key)
    {
        // Requires the plugin to be constructed; getDefault is null before that.
        ResourceBundle bundle= ETPCore.getDefault().getResourceBundle();
        try
        {
            return bundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // An absent key is returned unchanged, so callers always get a displayable string.
            return key;
        }
    }

    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle()
    {
        return resourceBundle;
    }
}
