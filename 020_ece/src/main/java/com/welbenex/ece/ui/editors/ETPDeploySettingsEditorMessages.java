/*
 * Looks up the deploy settings editor's texts in a bundle loaded when the class initializes; a
 * missing key comes back as "!key!", so it stands out in the UI.
 */
package com.welbenex.ece.ui.editors;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the deploy settings editor.
 */
public class ETPDeploySettingsEditorMessages {

	private static final String BUNDLE_NAME = "com.welbenex.ece.ui.editors.ETPDeploySettingsEditorMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ETPDeploySettingsEditorMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
