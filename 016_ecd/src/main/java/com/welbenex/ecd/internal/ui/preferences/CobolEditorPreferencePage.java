/*
 * Preference page with a single radio group that stores the COBOL editor's default source format.
 * The value is one of CobolEditor's FORMAT constants, kept in the plug-in's preference store.
 * initDefaults seeds it with FORMAT_DEFAULT.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * COBOL editor preferences: the source format a new editor assumes.
 */
public class CobolEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The radio group stores the constant as decimal text, which getInt reads back as the number.
	 */
	public static final String DEFAULT_EDITOR_FORMAT = "CobolEditorPreferencePage.defaultEditorFormat"; //$NON-NLS-1$

	public CobolEditorPreferencePage() {
		super(GRID);
		// Needs the plug-in to be active; getDefault must not be null here.
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
		setDescription("Settings of the COBOL editor. A new format applies to editors opened afterwards."); //$NON-NLS-1$
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	protected void createFieldEditors() {
		// One column of four choices; each value is a format constant turned to a string, and the
		// last argument puts a group box around them.
		addField(new RadioGroupFieldEditor(DEFAULT_EDITOR_FORMAT, "Source format", 1, new String[][] { //$NON-NLS-1$
				{"&Automatic (fixed unless the source declares free format)", String.valueOf(CobolEditor.FORMAT_AUTO)}, //$NON-NLS-1$
				{"F&ixed (sequence area in columns 1-6, text to column 72)", String.valueOf(CobolEditor.FORMAT_FIXED)}, //$NON-NLS-1$
				{"F&ree", String.valueOf(CobolEditor.FORMAT_FREE)}, //$NON-NLS-1$
				{"&Variable (sequence area in columns 1-6, text to the end of the line)", String.valueOf(CobolEditor.FORMAT_VARIABLE)}}, //$NON-NLS-1$
				getFieldEditorParent(), true));
	}

	public static void initDefaults(IPreferenceStore store) {
		// Sets an integer default, whose text form the radio group matches against its string
		// values.
		store.setDefault(DEFAULT_EDITOR_FORMAT, CobolEditor.FORMAT_DEFAULT);
	}
}
