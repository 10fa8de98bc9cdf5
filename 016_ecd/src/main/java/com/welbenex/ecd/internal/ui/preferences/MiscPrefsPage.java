package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Miscellaneous COBOL IDE settings: notices and prompts that can be switched off.
 */
public class MiscPrefsPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/** Tell when the outline of a folder with many COBOL files is not expanded. */
	public static final String OUTLINE_EXPAND_NOTICE = "PRJEXPLORER_OUTLINE_EXPAND"; //$NON-NLS-1$
	/** Ask about the active SQL connection settings in the record editor. */
	public static final String SQLCONN_PROMPT = "SQLCONN_ACTIVE_SETTINGS_PROMPT"; //$NON-NLS-1$

	public MiscPrefsPage() {
		super(GRID);
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// The key string is what gets stored; renaming it loses the user's saved choice.
		addField(new BooleanFieldEditor(OUTLINE_EXPAND_NOTICE,
				"&Tell when the COBOL structure of a large folder is not shown", getFieldEditorParent())); //$NON-NLS-1$
		addField(new BooleanFieldEditor(SQLCONN_PROMPT,
				"&Ask for the active SQL connection settings in the record editor", getFieldEditorParent())); //$NON-NLS-1$
	}

	public static void initDefaults(IPreferenceStore store) {
		// Both on by default, so the notice and the prompt appear until the user turns them off.
		store.setDefault(OUTLINE_EXPAND_NOTICE, true);
		store.setDefault(SQLCONN_PROMPT, true);
	}
}
