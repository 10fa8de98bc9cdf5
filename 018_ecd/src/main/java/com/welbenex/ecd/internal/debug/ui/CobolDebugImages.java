/*
 * Holds the hit-count icons of this plug-in's icons folder as shared descriptors, created when the
 * class is first used.
 */
package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Icons of the COBOL debug UI bundle (icons/ of com.welbenex.ecd.debug.ui).
 */
public class CobolDebugImages {

	public static final ImageDescriptor SET_HITCOUNT_ENABLED = create("icons/hitcount_enabled.png"); //$NON-NLS-1$
	public static final ImageDescriptor SET_HITCOUNT_DISABLED = create("icons/hitcount_disabled.png"); //$NON-NLS-1$

	private CobolDebugImages() {
	}

	private static ImageDescriptor create(String path) {
		ImageDescriptor d = AbstractUIPlugin.imageDescriptorFromPlugin(CDIDebugUIPlugin.getPluginId(), path);
		// Falls back to the missing-image descriptor, so the constants are never null.
		return d != null ? d : ImageDescriptor.getMissingImageDescriptor();
	}
}
