/*
 * Looks up launcher texts by key in a resource bundle loaded once, when the class is first used.
 */
package com.welbenex.ecd.internal.debug.ui.launcher;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the COBOL launcher, from LauncherMessages.properties.
 */
public class LauncherMessages {

	private static final String BUNDLE_NAME = "com.welbenex.ecd.internal.debug.ui.launcher.LauncherMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private LauncherMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key between exclamation marks, such as "!title!", instead
			// of throwing.
			return '!' + key + '!';
		}
	}
}
