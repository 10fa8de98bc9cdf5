package com.welbenex.ecd.ui.views;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Builds keys for a DCB from offsets and lengths, typed or taken from the fields of the record
 * editor's XFD layout.
 * <p>
 * {@link #getSelection()} gives one entry per key (or per part of a composite key) in the form
 * {@code D[offset:length]}, D being the duplicates flag Y or N (always N for a primary key);
 * {@link #getDupsAllowed()} gives the flag chosen for a composite key.
 */
public class KeyBuilder {

	static final String TITLE = "Key Builder";

	private final RecordEditorView view;
	private final boolean primary;
	private final boolean composite;
	private final java.util.List<String> selection = new ArrayList<String>();
	private String dupsAllowed = "N";

	public KeyBuilder(RecordEditorView view, boolean primary, boolean composite) {
		this.view = view;
		this.primary = primary;
		this.composite = composite;
	}

	/** Shows the dialog; true when at least one key was built. */
	public boolean OpenDialog() {
		// Without a view, lrecl is 0, so validate skips the record-end check, and the field list
		// is empty, so no Field combo is built.
		final int lrecl = view == null ? 0 : view.lrecl;
		final java.util.List<String[]> fields = view == null ? new ArrayList<String[]>() : view.xfdFields;
		Shell parent = Display.getDefault().getActiveShell();
		Dialog dialog = new Dialog(parent) {
			Text offsetText;
			Text lengthText;
			Button dupsCheck;
			List keyList;

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText(composite ? TITLE + " (composite key)" : TITLE);
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				area.setLayout(new GridLayout(4, false));
				// The Field combo exists only when a layout has given fields.
				if (!fields.isEmpty()) {
					new Label(area, SWT.NONE).setText("Field:");
					final org.eclipse.swt.widgets.Combo fieldCombo = new org.eclipse.swt.widgets.Combo(area,
							SWT.READ_ONLY);
					fieldCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
					for (String[] f : fields) {
						fieldCombo.add(f[0] + "  [" + f[1] + ":" + f[2] + "]");
					}
					fieldCombo.addListener(SWT.Selection, e -> {
						// Combo items are added in the order of fields, so the selection index is
						// the index into fields. Picking a field only fills offset and length; Add
						// still builds the key.
						String[] f = fields.get(fieldCombo.getSelectionIndex());
						offsetText.setText(f[1]);
						lengthText.setText(f[2]);
					});
				}
				new Label(area, SWT.NONE).setText("Offset:");
				offsetText = new Text(area, SWT.BORDER);
				offsetText.setLayoutData(new GridData(60, SWT.DEFAULT));
				new Label(area, SWT.NONE).setText("Length:");
				lengthText = new Text(area, SWT.BORDER);
				lengthText.setLayoutData(new GridData(60, SWT.DEFAULT));
				dupsCheck = new Button(area, SWT.CHECK);
				dupsCheck.setText("Duplicates allowed");
				// A primary key never allows duplicates.
				dupsCheck.setEnabled(!primary);
				dupsCheck.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
				Button add = new Button(area, SWT.PUSH);
				add.setText(composite ? "Add part" : "Add key");
				keyList = new List(area, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI);
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
				gd.heightHint = 120;
				gd.widthHint = 220;
				keyList.setLayoutData(gd);
				Button remove = new Button(area, SWT.PUSH);
				remove.setText("Remove");
				remove.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
				add.addListener(SWT.Selection, e -> {
					// Parts of a composite key always carry N; the composite's own flag is read at
					// OK into dupsAllowed. A single key carries the box's state when it is added.
					String dups = primary || composite ? "N" : dupsCheck.getSelection() ? "Y" : "N";
					// The offset and length are validated first, so the parseInt calls below
					// cannot throw.
					String error = validate(offsetText.getText(), lengthText.getText(), lrecl);
					if (error != null) {
						MessageDialog.openWarning(getShell(), TITLE, error);
						return;
					}
					keyList.add(keyPart(dups, Integer.parseInt(offsetText.getText().trim()),
							Integer.parseInt(lengthText.getText().trim())));
				});
				// The list allows several selections, so every selected entry is removed at once.
				remove.addListener(SWT.Selection, e -> keyList.remove(keyList.getSelectionIndices()));
				return area;
			}

			@Override
			protected void okPressed() {
				// The selection is rebuilt from the list on each OK, in list order, which is the
				// order of the keys or parts.
				selection.clear();
				for (String k : keyList.getItems()) {
					selection.add(k);
				}
				// The flag is read from the box whatever kind of key was built; it is always N for
				// a primary key.
				dupsAllowed = dupsCheck.getSelection() && !primary ? "Y" : "N";
				super.okPressed();
			}
		};
		return dialog.open() == Dialog.OK && !selection.isEmpty();
	}

	public java.util.List<String> getSelection() {
		return selection;
	}

	public String getDupsAllowed() {
		return dupsAllowed;
	}

	/** One key entry: {@code D[offset:length]}. */
	static String keyPart(String dups, int offset, int length) {
		// For example, keyPart("N", 10, 8) gives "N[10:8]".
		return dups + "[" + offset + ":" + length + "]";
	}

	/**
	 * Checks an offset and a length typed for a key: whole numbers, offset 0 or more, length 1 or
	 * more, and (when the record length is known) inside the record. Answers the problem, or null.
	 */
	static String validate(String offset, String length, int lrecl) {
		int off;
		int len;
		try {
			off = Integer.parseInt(offset.trim());
			len = Integer.parseInt(length.trim());
		} catch (NumberFormatException e) {
			return "Offset and length must be whole numbers";
		}
		// A zero length is rejected, so every key covers at least one byte.
		if (off < 0 || len < 1) {
			return "The offset must be 0 or more and the length 1 or more";
		}
		// Offsets count from 0, so a key may end exactly at lrecl. With lrecl 80, offset 72 and
		// length 8 end at 80 and pass; offset 75 and length 8 end at 83 and fail.
		if (lrecl > 0 && off + len > lrecl) {
			return "The key ends at " + (off + len) + ", beyond the record length " + lrecl;
		}
		return null;
	}
}
