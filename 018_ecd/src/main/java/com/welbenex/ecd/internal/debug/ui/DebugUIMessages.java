package com.welbenex.ecd.internal.debug.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the COBOL debug views, presentation and preference page, from DebugUIMessages.properties.
 */
public class DebugUIMessages {

	private static final String BUNDLE_NAME = "com.welbenex.ecd.internal.debug.ui.DebugUIMessages"; //$NON-NLS-1$

	/**
	 * Loaded at class initialization. A missing properties file makes the class fail to
	 * initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DebugUIMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as "!key!" instead of throwing, so the gap is visible in the UI.
			return '!' + key + '!';
		}
	}
}
