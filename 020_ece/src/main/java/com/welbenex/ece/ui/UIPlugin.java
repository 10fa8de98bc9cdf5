/*
 * Bundle activator whose constructor stores the single instance that every static helper reads, so
 * those helpers need the plug-in to have been created first. The helpers look up texts in an
 * optional resource bundle, collect the dirty editors of all workbench windows, and log errors
 * into the plug-in log.
 */
package com.welbenex.ece.ui;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Activator of the com.welbenex.ece.ui bundle: the deploy settings editor and the archive export.
 */
public class UIPlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.welbenex.ece.ui"; //$NON-NLS-1$

	private static UIPlugin plugin;
	private ResourceBundle resourceBundle;

	public UIPlugin() {
		plugin = this;
		try {
			// A missing bundle is not an error: resourceBundle stays null and every lookup then
			// returns the key itself.
			resourceBundle = ResourceBundle.getBundle("com.welbenex.ece.ui.UIPluginResources"); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			resourceBundle = null;
		}
	}

	public static UIPlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	/** The text of a key, or the key itself when there is none. */
	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault().resourceBundle;
		try {
			// A key absent from an existing bundle also comes back unchanged.
			return bundle == null ? key : bundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getFormattedResourceString(String key, String arg) {
		// For example, text "Replace {0}?" with arg "/tmp/a.ear" gives "Replace /tmp/a.ear?"; a
		// missing key is itself used as the pattern.
		return MessageFormat.format(getResourceString(key), arg);
	}

	/** The dirty editors of all workbench windows, each input once. */
	public static IEditorPart[] getDirtyEditors() {
		Set<IEditorInput> inputs = new HashSet<IEditorInput>();
		List<IEditorPart> result = new ArrayList<IEditorPart>();
		for (IWorkbenchWindow window : getDefault().getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorPart editor : page.getDirtyEditors()) {
					// The same input open in several windows or pages counts once, and the first
					// editor found for it is kept.
					if (inputs.add(editor.getEditorInput())) {
						result.add(editor);
					}
				}
			}
		}
		return result.toArray(new IEditorPart[result.size()]);
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(Throwable t) {
		// Severity and code are both ERROR, with a fixed message and the throwable attached.
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.ERROR, "Internal error in the deploy plug-in", t)); //$NON-NLS-1$
	}
}
