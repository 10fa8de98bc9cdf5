package com.welbenex.ecd.ui.views;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Chooses where the DCBs are kept: a {@code .dcb} properties file, or a DCB database table.
 * <p>
 * {@link #getReturnVal()} answers null on cancel, the {@code .dcb} file path as a String, or for a
 * table the String[] {url, user, password, table, driver, driver jar, [data folders]}. Callers store a
 * table as its {@code Arrays.toString} text ("[url, user, ...]") under {@link #STORE_DCB_LOOKUP} and
 * split it again on ", ".
 */
public class DCBTableDialog extends Dialog {

	/** Preference key of the current DCB look-up (the same key the look-up dialog uses). */
	public static String STORE_DCB_LOOKUP = DCBLookUpDialog.STORE_DCB_LOOKUP;

	static final String TITLE = "DCB Location";
	/**
	 * Index order is fixed: 2 is the masked password, 5 the jar with its browse button, 6 the data
	 * folders. The returned table uses the same indices.
	 */
	static final String[] TABLE_LABELS = { "JDBC URL:", "User:", "Password:", "DCB table:", "Driver class:",
			"Driver jar:", "Data folders:" };

	private Object returnVal;
	private Shell shell;
	private Button fileRadio;
	private Button tableRadio;
	private Text fileText;
	private final Text[] tableTexts = new Text[TABLE_LABELS.length];

	public DCBTableDialog(Shell parent, int style) {
		super(parent, style);
	}

	/** Asks for a {@code .dcb} file or a DCB table; {@code current} is the stored look-up. */
	public void open(String current) {
		open(current, true);
	}

	/** Asks for a DCB table only (the output of a transform). */
	public void open2(String current) {
		open(current, false);
	}

	public Object getReturnVal() {
		return returnVal;
	}

	private void open(String current, boolean fileAllowed) {
		// This is reset on each open, so a cancel or a closed window answers null.
		returnVal = null;
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(TITLE);
		shell.setLayout(new GridLayout(3, false));

		// The parsed form is read once. It decides which radio starts selected and fills the table
		// fields.
		String[] table = parseTable(current);
		if (fileAllowed) {
			fileRadio = new Button(shell, SWT.RADIO);
			fileRadio.setText("DCB file");
			fileRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			new Label(shell, SWT.NONE).setText("File:");
			fileText = new Text(shell, SWT.BORDER);
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
			gd.widthHint = 360;
			fileText.setLayoutData(gd);
			Button browse = new Button(shell, SWT.PUSH);
			browse.setText("...");
			browse.addListener(SWT.Selection, e -> {
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setFilterExtensions(new String[] { "*.dcb", "*" });
				String f = fd.open();
				if (f != null) {
					fileText.setText(f);
					fileRadio.setSelection(true);
					// tableRadio is assigned further down, before the dialog opens. The listener
					// can only run after that.
					tableRadio.setSelection(false);
				}
			});
			tableRadio = new Button(shell, SWT.RADIO);
			tableRadio.setText("DCB database table");
			tableRadio.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
			// A stored look-up without brackets is taken as the file path.
			if (table == null && current != null) {
				fileText.setText(current);
			}
			fileRadio.setSelection(table == null);
			tableRadio.setSelection(table != null);
		}
		for (int i = 0; i < TABLE_LABELS.length; i++) {
			new Label(shell, SWT.NONE).setText(TABLE_LABELS[i]);
			tableTexts[i] = new Text(shell, SWT.BORDER | (i == 2 ? SWT.PASSWORD : SWT.NONE));
			// The grid has 3 columns: the jar field spans one, leaving room for its browse button,
			// and the other fields span two.
			tableTexts[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, i == 5 ? 1 : 2, 1));
			if (i == 5) {
				Button browse = new Button(shell, SWT.PUSH);
				browse.setText("...");
				browse.addListener(SWT.Selection, e -> {
					FileDialog fd = new FileDialog(shell, SWT.OPEN);
					fd.setFilterExtensions(new String[] { "*.jar", "*" });
					String f = fd.open();
					if (f != null) {
						tableTexts[5].setText(f);
					}
				});
			}
		}
		tableTexts[6].setToolTipText("Folders of the data files, separated by " + File.pathSeparator);
		if (table != null) {
			// The first six fields get the stored strings as they are. Example: a folder element
			// "[/d1, /d2]" shows as "/d1:/d2" where the path separator is ':'.
			for (int i = 0; i < 6; i++) {
				tableTexts[i].setText(table[i]);
			}
			tableTexts[6].setText(String.join(File.pathSeparator, folders(table[6])));
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 3, 1));
		buttons.setLayout(new GridLayout(2, true));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Cancel disposes the shell without setting returnVal, so the answer stays null.
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		ok.addListener(SWT.Selection, e -> {
			// fileRadio is null when only a table may be chosen (open2), so OK always takes the
			// table branch.
			if (fileRadio != null && fileRadio.getSelection()) {
				String f = fileText.getText().trim();
				if (f.isEmpty()) {
					MessageDialog.openWarning(shell, TITLE, "Enter the DCB file");
					return;
				}
				returnVal = f;
			} else {
				String[] values = new String[6];
				for (int i = 0; i < 6; i++) {
					values[i] = tableTexts[i].getText().trim();
				}
				// The URL, the table and the driver class are required. The user, password and jar
				// may be empty.
				if (values[0].isEmpty() || values[3].isEmpty() || values[4].isEmpty()) {
					MessageDialog.openWarning(shell, TITLE, "Enter the JDBC URL, the DCB table and the driver class");
					return;
				}
				returnVal = toTable(values, tableTexts[6].getText().trim());
			}
			shell.dispose();
		});
		shell.setDefaultButton(ok);
		CobolPlugin.disableCSS(shell);
		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// open blocks here until the shell is disposed. Callers read getReturnVal after it
		// returns.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/**
	 * The table form of a stored look-up ("[url, user, password, table, driver, driver jar, [folders]]"),
	 * or null when it names a {@code .dcb} file.
	 */
	static String[] parseTable(String lookup) {
		if (lookup == null || !lookup.startsWith("[") || !lookup.endsWith("]")) {
			return null;
		}
		// The limit of 7 keeps the folder element's own ", " separators in the seventh part.
		// copyOf pads missing parts with null, and the loop fills them in.
		String[] parts = Arrays.copyOf(lookup.substring(1, lookup.length() - 1).split(", ", 7), 7);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] == null) {
				// A missing folder element becomes "[]", which folders() reads as no folders.
				parts[i] = i == 6 ? "[]" : "";
			}
		}
		return parts;
	}

	/** The answer for a table: the six settings and the data folders (separated by the path separator). */
	static String[] toTable(String[] settings, String folderList) {
		List<String> folders = new ArrayList<String>();
		// Entries are trimmed and blank ones dropped. Example: "a; ;b" with ';' as separator gives
		// [a, b].
		for (String f : folderList.split(File.pathSeparator)) {
			if (!f.trim().isEmpty()) {
				folders.add(f.trim());
			}
		}
		String[] table = Arrays.copyOf(settings, 7);
		// List.toString writes "[a, b]", the form that folders() and parseTable read back.
		table[6] = folders.toString();
		return table;
	}

	/** The folders of the "[f1, f2]" element of a table. */
	static String[] folders(String element) {
		String inner = element.trim();
		if (inner.startsWith("[") && inner.endsWith("]")) {
			inner = inner.substring(1, inner.length() - 1);
		}
		// Empty input gives an empty array, not one empty folder.
		return inner.isEmpty() ? new String[0] : inner.split(", ");
	}
}
