package com.welbenex.ecd.ui.handlers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lets the user check the programs of an abend session to load for the replay.
 */
public class AbendProgsSelectionDlg extends Dialog {

	private final ArrayList<String> programs;
	private final String message;
	private List<String> result;

	/**
	 * @param programs the programs of the session, in call order (all checked at first)
	 * @param message the prompt
	 */
	public AbendProgsSelectionDlg(Shell parent, ArrayList<String> programs, String message) {
		super(parent, SWT.APPLICATION_MODAL);
		this.programs = programs;
		this.message = message;
		setText("Abend Analyser"); //$NON-NLS-1$
	}

	/**
	 * Opens the dialog and waits until it is closed.
	 *
	 * @return the checked programs in session order, or null if cancelled
	 */
	public Object open() {
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		new Label(shell, SWT.NONE).setText(message);
		final Table table = new Table(shell, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 200;
		gd.widthHint = 350;
		table.setLayoutData(gd);
		for (String p : programs) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(p);
			item.setChecked(true);
		}
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK"); //$NON-NLS-1$
		ok.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel"); //$NON-NLS-1$
		cancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		result = null;
		ok.addListener(SWT.Selection, e -> {
			List<String> checked = new ArrayList<String>();
			for (TableItem item : table.getItems()) {
				if (item.getChecked()) {
					checked.add(item.getText());
				}
			}
			result = checked;
			shell.dispose();
		});
		cancel.addListener(SWT.Selection, e -> shell.dispose());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
}
