package com.welbenex.ecd.internal.ui;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Error dialog of the COBOL tools: logs the exception to the plug-in log and shows it, with its
 * stack trace as details, in an error dialog on the UI thread.
 */
public class ECErrorDialog {

	private ECErrorDialog() {
	}

	/**
	 * Logs and shows an error.
	 *
	 * @param title dialog title
	 * @param message what failed
	 * @param e the cause
	 */
	public static void openError(String title, String message, Throwable e) {
		final IStatus status = toStatus(message, e);
		// Without a running plug-in there is no log, but the dialog still opens.
		if (CobolPlugin.getDefault() != null) {
			CobolPlugin.log(status);
		}
		// Uses the calling thread's display if it has one, else the default display.
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		// syncExec makes this callable from any thread; the caller waits until the dialog closes.
		display.syncExec(() -> {
			Shell shell = display.getActiveShell();
			ErrorDialog.openError(shell, title, message, status);
		});
	}

	/** A multi-status with the exception's message and one child per stack trace line. */
	static IStatus toStatus(String message, Throwable e) {
		String pluginId = CobolPlugin.PLUGIN_ID;
		// With an exception the multi-status text is e.toString(); the given message still appears
		// as the dialog message.
		if (e == null) {
			return new Status(IStatus.ERROR, pluginId, message);
		}
		org.eclipse.core.runtime.MultiStatus ms = new org.eclipse.core.runtime.MultiStatus(pluginId, IStatus.ERROR,
				e.toString(), e);
		for (StackTraceElement ste : e.getStackTrace()) {
			ms.add(new Status(IStatus.ERROR, pluginId, "  at " + ste)); //$NON-NLS-1$
		}
		return ms;
	}
}
