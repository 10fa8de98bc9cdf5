package com.welbenex.ecd.internal.ui;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Image descriptors of the COBOL UI plug-in, read from its <code>icons</code> folder.
 */
public class CobolPluginImages {

	/**
	 * Built once, when the class loads; an icon not found then stays the missing-image descriptor.
	 */
	public static final ImageDescriptor ADD_9X9 = create("add_9x9.png"); //$NON-NLS-1$
	public static final ImageDescriptor DEL_9X9 = create("del_9x9.png"); //$NON-NLS-1$
	public static final ImageDescriptor DEL_ALL_9X9 = create("delall_9x9.png"); //$NON-NLS-1$
	public static final ImageDescriptor HELP_9X9 = create("help_9x9.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NEWJCL_WIZ = create("newjcl_wiz.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_NO_BUILD = create("no_build_ovr.png"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_ACTIVE = create("sqlconn_active.png"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_DEL = create("sqlconn_del.png"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_DELALL = create("sqlconn_delall.png"); //$NON-NLS-1$
	public static final ImageDescriptor SQLCONN_SELECT = create("sqlconn_select.png"); //$NON-NLS-1$

	private CobolPluginImages() {
	}

	/** The icon of that name in the bundle, or the "missing image" descriptor outside OSGi. */
	private static ImageDescriptor create(String name) {
		// Platform calls can throw when no OSGi framework runs; caught so class initialisation
		// still succeeds and every field gets a descriptor.
		try {
			Bundle bundle = Platform.getBundle(CobolPlugin.PLUGIN_ID);
			if (bundle != null) {
				URL url = FileLocator.find(bundle, new Path("icons/" + name), null); //$NON-NLS-1$
				if (url != null) {
					return ImageDescriptor.createFromURL(url);
				}
			}
		} catch (RuntimeException e) {
			// no running platform
		}
		// Also reached when the bundle or the file under icons/ is not found, so callers never get
		// null.
		return ImageDescriptor.getMissingImageDescriptor();
	}
}
