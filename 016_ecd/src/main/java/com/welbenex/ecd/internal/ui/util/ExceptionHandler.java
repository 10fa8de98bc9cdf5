/*
 * Shows a CoreException's own status in an error dialog, under the given title and message.
 */
package com.welbenex.ecd.internal.ui.util;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows a failed operation's status to the user.
 */
public class ExceptionHandler {

	private ExceptionHandler() {
	}

	public static void handleException(CoreException e, Shell shell, String title, String message) {
		// Unlike ECErrorDialog.openError, nothing is logged here.
		ErrorDialog.openError(shell, title, message, e.getStatus());
	}
}
