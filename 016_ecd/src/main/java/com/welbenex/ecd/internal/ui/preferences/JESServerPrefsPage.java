/*
 * Preference page holding the host and port of the batch server in the plug-in's preference store.
 * initDefaults supplies localhost and 8080 when nothing has been set.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Location of the batch (JES) server the IDE talks to.
 */
public class JESServerPrefsPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String HOST = "JESServerPrefsPage.host"; //$NON-NLS-1$
	public static final String PORT = "JESServerPrefsPage.port"; //$NON-NLS-1$

	public JESServerPrefsPage() {
		super(GRID);
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
		// JES_CONSOLE only appears in the description text.
		setDescription("Batch server (" + CobolPlugin.JES_CONSOLE + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		addField(new StringFieldEditor(HOST, "&Host:", getFieldEditorParent())); //$NON-NLS-1$
		IntegerFieldEditor port = new IntegerFieldEditor(PORT, "&Port:", getFieldEditorParent()); //$NON-NLS-1$
		// A port outside 1-65535, the TCP port range, marks the page invalid and blocks saving.
		port.setValidRange(1, 65535);
		addField(port);
	}

	public static void initDefaults(IPreferenceStore store) {
		store.setDefault(HOST, "localhost"); //$NON-NLS-1$
		store.setDefault(PORT, 8080);
	}
}
