/*
 * Checks the product license when the command runs and reports the outcome in small modal SWT
 * windows. execute calls doInitialLicenseCheck, which first tests the default JVM's major version
 * and then asks HCILicensing for a license check. When the result carries the code HCI103E, it
 * opens the credential dialog and checks again once the credentials are accepted. Each window runs
 * its own event loop and returns only when its shell is disposed, so every call waits until the
 * user closes it. The credential dialog's button listeners pass their outcome back through the
 * gLicenseReturn field.
 */
package com.welbenex.ecd.ui.handlers;

import com.welbenex.ecc.HCILicensing;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CheckLicenseHandler extends AbstractHandler {

	static int viewcntr = 0;
	/**
	 * Outcome of the credential dialog, written by its OK and Cancel listeners and read after the
	 * event loop ends; it keeps its value between calls on the same handler.
	 */
	boolean gLicenseReturn = false;
	/**
	 * Raw result of the latest LicenseCheck call; it stays null when the credential prompt returns
	 * false.
	 */
	String licenseCheckResult;
	/**
	 * Message and title shown by the final status window; also filled when the JDK version is
	 * rejected.
	 */
	String htmlResult = "";
	String strHeading = "";

	@SuppressWarnings("restriction")
	public final boolean getLoginCredentialsAndWriteLicenseFile() {
		Display display = Display.getDefault();

		// Application-modal, so other windows of the application take no input while the
		// credential prompt is open.
		final Shell shlLicenseNotFound = new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shlLicenseNotFound.setSize(360, 240);
		shlLicenseNotFound.setText("Heirloom License Not Found");
		final GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		shlLicenseNotFound.setLayout(mainLayout);

		Rectangle monitorBounds = display.getPrimaryMonitor().getBounds();
		// Centers on the primary monitor: a 1920 by 1080 monitor puts the 360 by 240 window at
		// (780, 420).
		shlLicenseNotFound.setLocation((monitorBounds.width - shlLicenseNotFound.getBounds().width) / 2,
				(monitorBounds.height - shlLicenseNotFound.getBounds().height) / 2);

		Label infoLabel = new Label(shlLicenseNotFound, SWT.WRAP);
		infoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		((GridData) infoLabel.getLayoutData()).heightHint = 90;
		infoLabel.setText("\nEnter the email address and password that you registered with\n" + "and we will download it for you.");

		Label emailLabel = new Label(shlLicenseNotFound, SWT.NONE);
		emailLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		emailLabel.setText("Email:");
		final Text loginText = new Text(shlLicenseNotFound, SWT.BORDER);
		loginText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		((GridData) loginText.getLayoutData()).widthHint = 200;

		Label passwordLabel = new Label(shlLicenseNotFound, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		passwordLabel.setText("Password:");
		final Text passText = new Text(shlLicenseNotFound, SWT.BORDER | SWT.PASSWORD);
		passText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
		((GridData) passText.getLayoutData()).widthHint = 200;

		// In the two-column grid the info label spans both columns and each field gets a label
		// cell and a text cell. Two blank labels fill an empty row, and one more blank label
		// pushes the button composite into the right-hand column.
		new Label(shlLicenseNotFound, SWT.NONE);
		new Label(shlLicenseNotFound, SWT.NONE);

		new Label(shlLicenseNotFound, SWT.NONE);
		Composite compositeB = new Composite(shlLicenseNotFound, SWT.NONE);
		GridLayout gridB = new GridLayout();
		gridB.numColumns = 2;
		compositeB.setLayout(gridB);
		compositeB.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		((GridData) compositeB.getLayoutData()).heightHint = 38;
		Button okButton = new Button(compositeB, 0);
		okButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both fields must be non-empty before getLicense is called. Its array's first
				// element is parsed as a boolean, and its second is the message shown when that is
				// false; the dialog then stays open for another try.
				if (!loginText.getText().isEmpty() && !passText.getText().isEmpty()) {
					String[] strArray = com.welbenex.ecc.HCILicensing.getLicense(loginText.getText(), passText.getText());
					boolean flag = Boolean.parseBoolean(strArray[0]);
					if (!flag) {
						showLicenseErrorMessageBox(strArray[1], "Invalid Credentials");
					} else {
						// Success records true and disposes the shell, which ends the event loop
						// below.
						gLicenseReturn = flag;
						shlLicenseNotFound.dispose();
					}
				} else {
					MessageDialog.openInformation(null, "Blank Input", "Email and/or password cannot be blank.");
				}
			}
		});
		okButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		okButton.setText("OK");
		Button cancelButton = new Button(compositeB, 0);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void widgetSelected(SelectionEvent e) {
				gLicenseReturn = false;
				shlLicenseNotFound.dispose();
			}
		});
		cancelButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		cancelButton.setText("Cancel");
		shlLicenseNotFound.setDefaultButton(okButton);

		shlLicenseNotFound.open();
		shlLicenseNotFound.layout();

		@SuppressWarnings("unused")
		Object doesntMatter = shlLicenseNotFound.getData();

		try {
			// Nested event loop: processes UI events until a button or the window trim disposes
			// the shell; an exception here prints its message and the method reports false.
			while (!shlLicenseNotFound.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e3) {
			System.out.println(e3.getMessage());
			return false;
		}

		// Closing the window by its title-bar trim disposes it without writing the field, so the
		// value it already held is returned.
		return gLicenseReturn;
	}

	private void doInitialLicenseCheck() {
		// Starts from the running VM's specification version, then prefers the workspace's default
		// JVM when it reports a full version: "17.0.2" is cut at the first dot to "17" and parsed
		// as 17.0 for isJDKSupported.
		String jdkVer = System.getProperty("java.specification.version");
		if (JavaRuntime.getDefaultVMInstall() instanceof IVMInstall2) {
			IVMInstall2 vm = (IVMInstall2) JavaRuntime.getDefaultVMInstall();
			String strVersion = vm.getJavaVersion();
			int dot = strVersion.indexOf('.');
			jdkVer = dot < 0 ? strVersion : strVersion.substring(0, dot);
		}
		double jdkDbl = Double.parseDouble(jdkVer);
		if (!com.welbenex.ecc.HCILicensing.isJDKSupported(jdkDbl)) {
			htmlResult = "Java version " + jdkDbl + " is not supported. This plugin currently supports Java version 17.0 only!";
			strHeading = "Heirloom Elastic COBOL";
			showLicenseErrorMessageBox(htmlResult, strHeading);
			// An unsupported JDK ends the check after the message, with no license lookup.
			return;
		}
		licenseCheckResult = com.welbenex.ecc.HCILicensing.LicenseCheck("hpaas-cbl-sdk", 0, true);
		String lastMessage = com.welbenex.ecc.HCILicensing.LastLicenseMessage();
		String lastTitle = com.welbenex.ecc.HCILicensing.LastLicenseMessageTitle();
		// Credentials are requested only when the result contains HCI103E. The check is repeated
		// only if the dialog returns true; otherwise the result stays null and the method ends
		// without a status window.
		if (licenseCheckResult.indexOf("HCI103E") != -1) {
			licenseCheckResult = null;
			if (this.getLoginCredentialsAndWriteLicenseFile()) {
				licenseCheckResult = com.welbenex.ecc.HCILicensing.LicenseCheck("hpaas-cbl-sdk", 0, true);
			}
			// Message and title are read again so they describe the latest check rather than the
			// first one.
			lastMessage = com.welbenex.ecc.HCILicensing.LastLicenseMessage();
			lastTitle = com.welbenex.ecc.HCILicensing.LastLicenseMessageTitle();
			if (licenseCheckResult == null)
				return;
		}
		// A non-empty result is shown as a warning. An empty one falls back to the library's last
		// message and title, and then to defaults: an empty result with empty message and title
		// shows "License Status" with "License is good".
		if (licenseCheckResult.compareTo("") != 0) {
			htmlResult = licenseCheckResult;
			strHeading = "License Warning";
		} else {
			htmlResult = lastMessage;
			strHeading = lastTitle;
		}
		if (strHeading.compareTo("") == 0)
			strHeading = "License Status";
		if (htmlResult.compareTo("") == 0)
			htmlResult = "License is good";		
		showLicenseErrorMessageBox(htmlResult, strHeading);
	}

	private void showLicenseErrorMessageBox(String message, String strHeading) {
		Display devDisplay = Display.getDefault();
		// Window for one message plus an OK button; the message goes into a Link, so anchor tags
		// in it become clickable.
		Shell shell = new Shell(devDisplay, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(strHeading);

		// Three columns: three blank labels fill the first row, the link and two blanks make the
		// second, three blanks the third, and the button starts the fourth row.
		GridLayout layoutShell = new GridLayout(3, false);
		shell.setLayout(layoutShell);

		{ // Frame Setup
			int height = 300;
			int width = 400;
			shell.setSize(width, height);
		}

		{ // Center Window
			Rectangle monitorBounds = devDisplay.getPrimaryMonitor().getBounds();
			shell.setLocation((monitorBounds.width - shell.getBounds().width) / 2, (monitorBounds.height - shell.getBounds().height) / 2);
		}

		{ // Blank Labels
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
		}

		{ // Link
			Link link = new Link(shell, SWT.NONE);
			link.setText(message);
			Rectangle clientArea = shell.getClientArea();
			link.setBounds(clientArea.x, clientArea.y, 400, 300);
			link.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						// Selecting a link hands its href text to the desktop's default handler
						// through Program.launch.
						Program.launch(event.text);
					}
				});
		}

		{ // Blank Labels
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
			new Label(shell, SWT.NONE);
		}

		Button button = new Button(shell, SWT.PUSH);
		button.setText("OK");
		GridData gdOkButton = new GridData(GridData.FILL_HORIZONTAL);
		button.setLayoutData(gdOkButton);

		{ // Okay Button -> Close
			button.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						shell.dispose();
					}
				});

			button.setFocus();
			shell.setDefaultButton(button);
		}

		// pack sizes the shell to its contents, replacing the 400 by 300 size set above.
		shell.pack();
		shell.open();
		shell.layout(); // Lay out the widgets

		// Waits until OK or the window trim disposes the shell.
		while (!shell.isDisposed()) {
			if (!devDisplay.readAndDispatch()) {
				devDisplay.sleep();
			}
		}
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// All exceptions from the check and its windows are caught here, so the command
			// returns null to the framework in every case.
			doInitialLicenseCheck();

			if (com.welbenex.ecc.HCILicensing.LastLicenseCheck() == 1) {
				// License is Good
			} else {
				// License is Bad
			}
		} catch (Exception e) {
		
		}

		return null;
	}
}
