package com.welbenex.ecd.core;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.swt.widgets.Shell;

/**
 * A yes/no question with a "do not show again" check box.
 * <p>
 * {@link #open(Object[])} takes the title and the message and answers a {@code boolean[]}:
 * [0] the answer (Yes = true), [1] whether the check box was ticked.
 */
public class CustomDialog {

	/** Kind of dialog asked for; 1 is the question with a "do not show again" check box. */
	public static final int QUESTION_WITH_TOGGLE = 1;

	private final Shell shell;
	private final int kind;

	public CustomDialog(Shell shell, int kind) {
		this.shell = shell;
		this.kind = kind;
	}

	/**
	 * Shows the dialog and waits for the answer.
	 *
	 * @param args {title, message}
	 * @return a {@code boolean[]} {answer, do not show again}
	 */
	public Object open(Object[] args) {
		// args needs at least two entries; a null title or message becomes the text "null".
		String title = String.valueOf(args[0]);
		String message = String.valueOf(args[1]);
		MessageDialogWithToggle dialog;
		// Any other kind shows an information dialog with an OK button. Its answer is true only
		// when OK is pressed.
		if (kind == QUESTION_WITH_TOGGLE) {
			dialog = MessageDialogWithToggle.openYesNoQuestion(shell, title, message, "Do not show this again", false,
					null, null);
			// Closing the dialog without pressing Yes answers false.
			return new boolean[] { dialog.getReturnCode() == IDialogConstants.YES_ID, dialog.getToggleState() };
		}
		dialog = MessageDialogWithToggle.openInformation(shell, title, message, "Do not show this again", false, null,
				null);
		return new boolean[] { dialog.getReturnCode() == IDialogConstants.OK_ID, dialog.getToggleState() };
	}
}
