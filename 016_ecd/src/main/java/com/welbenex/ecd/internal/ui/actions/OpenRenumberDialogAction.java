/*
 * Adds a Renumber... action to the COBOL editor. It is enabled only when the editor adapts to an
 * IRenumberTarget that can renumber and the editor is editable. When run, it asks RenumberDialog
 * for a first number and an increment and passes them to the target. The target is looked up again
 * in run, because enablement is computed only at construction. Range errors and bad document
 * locations from the target end in an error box instead of escaping the action.
 */
package com.welbenex.ecd.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.internal.ui.coboleditor.IRenumberTarget;

/**
 * Editor context menu action "Renumber...": asks for the first sequence number and the increment,
 * then renumbers columns 1-6 of the source in the editor.
 */
public class OpenRenumberDialogAction extends Action {

	private final CobolEditor editor;

	public OpenRenumberDialogAction(CobolEditor editor) {
		super("Renumber..."); //$NON-NLS-1$
		this.editor = editor;
		IRenumberTarget target = getTarget();
		// Computed once, so later changes of format or editability do not update it.
		setEnabled(target != null && target.canRenumber() && editor.isEditable());
	}

	IRenumberTarget getTarget() {
		return (IRenumberTarget) editor.getAdapter(IRenumberTarget.class);
	}

	@Override
	public void run() {
		IRenumberTarget target = getTarget();
		if (target == null) {
			return;
		}
		Shell shell = editor.getSite().getShell();
		RenumberDialog dialog = new RenumberDialog(shell);
		// Cancel, or closing the dialog, leaves the document untouched.
		if (dialog.open() != Dialog.OK) {
			return;
		}
		try {
			// These fields hold the spinner values copied in okPressed, so they stay readable
			// after the dialog's widgets are gone.
			target.renumber(dialog.start, dialog.increment);
		} catch (IllegalArgumentException | BadLocationException e) {
			// renumberLines throws IllegalArgumentException when start + increment * (lines - 1)
			// exceeds 999999. For example, start 100 and increment 100 over 10,000 lines gives 100
			// + 100 * 9999 = 1,000,000.
			MessageDialog.openError(shell, "Renumber", e.getMessage()); //$NON-NLS-1$
		}
	}

	/** Asks for the first number and the increment. */
	static class RenumberDialog extends Dialog {
		int start = 100;
		int increment = 100;
		private Spinner startSpinner;
		private Spinner incrementSpinner;

		RenumberDialog(Shell shell) {
			super(shell);
		}

		@Override
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText("Renumber Sequence Area"); //$NON-NLS-1$
		}

		@Override
		protected Control createDialogArea(Composite parent) {
			Composite area = (Composite) super.createDialogArea(parent);
			area.setLayout(new GridLayout(2, false));
			startSpinner = spinner(area, "First number:", start); //$NON-NLS-1$
			incrementSpinner = spinner(area, "Increment:", increment); //$NON-NLS-1$
			// renumberLines rejects an increment of 0, so this spinner's minimum is raised from
			// the 0 that spinner() sets.
			incrementSpinner.setMinimum(1);
			return area;
		}

		private Spinner spinner(Composite parent, String label, int value) {
			new Label(parent, SWT.NONE).setText(label);
			Spinner spinner = new Spinner(parent, SWT.BORDER);
			// Sets the selection, minimum 0, maximum 999999, no decimal digits, a step of 1 and a
			// page step of 100.
			spinner.setValues(value, 0, IRenumberTarget.MAX_SEQUENCE_NUMBER, 0, 1, 100);
			spinner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return spinner;
		}

		@Override
		protected void okPressed() {
			// Read before super.okPressed closes the dialog and disposes the spinners.
			start = startSpinner.getSelection();
			increment = incrementSpinner.getSelection();
			super.okPressed();
		}
	}
}
