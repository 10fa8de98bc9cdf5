/*
 * Shows a modal dialog that lists the charset names the running Java reports, with a filter box
 * above the list. The name confirmed with OK or a double-click is stored in codepage, which
 * returnCp hands back after OpenDialog returns.
 */
package com.welbenex.ecd.ui.views;

import java.nio.charset.Charset;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user pick one of the code pages (charsets) this Java runtime supports.
 * {@link #OpenDialog()} answers true when one was chosen; {@link #returnCp()} gives its name.
 */
public class JavaCodepgSelector {

	private String codepage = "";

	public boolean OpenDialog() {
		Shell parent = Display.getDefault().getActiveShell();
		// availableCharsets returns a sorted map keyed by canonical names, so the list shows each
		// charset once, in that order, and no aliases.
		final String[] names = Charset.availableCharsets().keySet().toArray(new String[0]);
		Dialog dialog = new Dialog(parent) {
			List list;

			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText("Codepage/Charset selection");
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Composite area = (Composite) super.createDialogArea(parent);
				final Text filter = new Text(area, SWT.BORDER | SWT.SEARCH);
				filter.setMessage("filter");
				filter.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				list = new List(area, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
				GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
				gd.heightHint = 300;
				gd.widthHint = 250;
				list.setLayoutData(gd);
				list.setItems(names);
				// The filter matches any part of a name without regard to case: typing "utf" keeps
				// "UTF-8" and "UTF-16" and drops "US-ASCII". Clearing the box brings every name
				// back.
				filter.addModifyListener(e -> {
					String f = filter.getText().toUpperCase();
					list.removeAll();
					for (String n : names) {
						if (n.toUpperCase().contains(f)) {
							list.add(n);
						}
					}
				});
				// A double-click or Enter on an item runs the same path as the OK button.
				list.addListener(SWT.DefaultSelection, e -> okPressed());
				return area;
			}

			@Override
			protected void okPressed() {
				// codepage changes only when exactly one item is selected; OK with nothing
				// selected keeps the earlier value, which starts empty.
				if (list.getSelectionCount() == 1) {
					codepage = list.getSelection()[0];
				}
				super.okPressed();
			}
		};
		// Cancel, or OK while codepage is still empty, answers false.
		return dialog.open() == Dialog.OK && !codepage.isEmpty();
	}

	public String returnCp() {
		return codepage;
	}
}
