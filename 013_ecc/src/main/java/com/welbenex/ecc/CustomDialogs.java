/*
 * Shows the outcome of a cloud deploy, or a general error, in a JFace dialog with a single OK
 * button. The caller sets the public message and URL fields after construction and before opening,
 * because createDialogArea reads them only when the contents are built. The message type decides
 * which extra label and links appear.
 */
package com.welbenex.ecc;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Result dialog of a cloud deploy: the message lines, and links to the launched application and
 * to the server log.
 */
public class CustomDialogs extends Dialog {

	public enum messageType {
		CloudDeployPass, CloudDeployFail, GeneralError
	}

	public String message = "";
	public String message2 = "";
	/**
	 * These stay null until set, and a null URL leaves its link out.
	 */
	public String launchURL;
	public String logURL;
	public String generalErrmsg;

	private final String title;
	private final messageType type;

	public CustomDialogs(String title, messageType type) {
		// Parents the dialog on whichever shell is active at construction, not at opening.
		super(Display.getDefault().getActiveShell());
		this.title = title;
		this.type = type;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		addLabel(area, message);
		if (message2 != null && !message2.isEmpty()) {
			addLabel(area, message2);
		}
		if (type == messageType.GeneralError) {
			addLabel(area, generalErrmsg);
		}
		// The launch link appears only for a passed deploy; the log link appears for both deploy
		// outcomes but never for a general error.
		if (type == messageType.CloudDeployPass && launchURL != null) {
			addLink(area, "Launch the application: ", launchURL);
		}
		if (type != messageType.GeneralError && logURL != null) {
			addLink(area, "Server log: ", logURL);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and the default one, since the dialog only reports.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	private void addLabel(Composite parent, String text) {
		Label label = new Label(parent, SWT.WRAP);
		label.setText(text == null ? "" : text);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	private void addLink(Composite parent, String text, final String url) {
		Link link = new Link(parent, SWT.NONE);
		// Only the URL sits inside the anchor, and selecting it opens that URL with the system's
		// default program.
		link.setText(text + "<a>" + url + "</a>");
		link.addListener(SWT.Selection, e -> Program.launch(url));
	}
}
