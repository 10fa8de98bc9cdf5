/*
 * Lets the user edit the hit count of a COBOL breakpoint picked from the current selection.
 * isEnabled scans the workbench selection, stores the first ICobolBreakpoint it finds in breakpt,
 * and sets the menu icon by whether that breakpoint's hit count is positive. execute then works on
 * that stored breakpoint, so it depends on isEnabled having found one first. It opens a modal
 * EditHitCountDialog pre-filled with the current count, or with 1, and on OK stores either the
 * typed number or 0 when the check box is cleared.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.debug.ui.CobolDebugImages;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/*
 *
 * Modifies the existing hit count for a breakpoint
 *
 */
public class CobolBreakpointHitCountHandler extends AbstractHandler implements IElementUpdater {

	/**
	 * Set by isEnabled to the first selected breakpoint and read by execute, so a successful
	 * isEnabled must come before execute.
	 */
	private ICobolBreakpoint breakpt;
	private UIElement uiElement;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Rejects anything but an integer of at least 1: " 7 " parses to 7 and is accepted, while
		// "0", "-3" and "abc" (parsed as -1) all return the error text, which keeps the dialog's
		// OK button disabled.
		IInputValidator validator = new IInputValidator() {
			int hitCount = -1;
			
			public String isValid(String newText) {
				try {
					hitCount = Integer.valueOf(newText.trim());
				} catch (NumberFormatException e) {
					hitCount = -1;
				}
				if (hitCount < 1) {
					return LocaleMessages.CobolBreakpointHitCountHandler_IntegerNeeded;
				}
				return null;
			}
		};
		
		try {
			// The field starts at the current count if it is positive, otherwise at 1, so a
			// breakpoint with count 0 opens showing "1".
			EditHitCountDialog dialog = new EditHitCountDialog(CDIDebugUIPlugin.getActiveWorkbenchShell(), LocaleMessages.CobolBreakpointHitCountHandler_HitCountTitle, LocaleMessages.CobolBreakpointHitCountHandler_NewHitCount,
						      String.valueOf(breakpt.getHitCount() > 0 ? breakpt.getHitCount() : 1), validator);
			
			// Blocking makes open return only after the dialog closes, so the return code read
			// next is final.
			dialog.setBlockOnOpen(true);
			dialog.open();
			
			if (dialog.getReturnCode() == Window.OK) {
					// OK is only possible while the validator accepts the text, so the parse below
					// sees a positive integer; a cleared check box stores 0 instead, which
					// isEnabled later shows with the disabled icon.
					if (dialog.getEnabled()) {
						breakpt.setHitCount(Integer.valueOf(dialog.getValue().trim()));
					} else {
						breakpt.setHitCount(0);
					}
			}
		} catch (CoreException e) {
			// A CoreException from reading or writing the hit count is only logged; nothing is
			// shown to the user.
			CDIDebugUIPlugin.log(e);
		}
		
		return null;
	}
	
	 /**
	  * Returns true for the first ICobolBreakpoint in a structured selection; otherwise it returns
	  * false and leaves breakpt as it was.
	  */
	 public boolean isEnabled() {
		 ISelectionService service = CobolPlugin.getActiveWorkbenchWindow().getSelectionService();
		 ISelection select = service.getSelection();
		 
		 if (select instanceof IStructuredSelection) {
			 IStructuredSelection ss = (IStructuredSelection)select;
			 Object[] selected_objects = ss.toArray();
			 for(Object future_break : selected_objects) {
				 if (future_break instanceof ICobolBreakpoint) {
					 breakpt = (ICobolBreakpoint) future_break;

					 try {
						 if (uiElement == null) {
							 // updateElement has not supplied the element yet
						 } else if (breakpt.getHitCount() <= 0) {
							 uiElement.setIcon(CobolDebugImages.SET_HITCOUNT_DISABLED);
						 } else {
							 uiElement.setIcon(CobolDebugImages.SET_HITCOUNT_ENABLED);
						 }
					 } catch (CoreException e) {
						 CDIDebugUIPlugin.log(e);
					 }
					 
					 return true;
				 }
			 }
		 }
		 return false;
	 }

	 /**
	  * Stored so that isEnabled can change this element's icon.
	  */
	 public void updateElement(UIElement element, Map parameters) {
		 // Until this has run, isEnabled leaves the icon alone.
		 this.uiElement = element;
	 }
	 
	 /**
	  * An input dialog with an extra check box to enable or disable the hit count.
	  *
	  */
	 public class EditHitCountDialog extends InputDialog {

		 /**
		  * Mirrors the check box; createDialogArea sets it to true along with the box, and both
		  * listeners keep it in step with the box.
		  */
		 boolean isEnabled;
		 
		 public EditHitCountDialog(Shell paramShell, String paramString1,
				 String paramString2, String paramString3,
				 IInputValidator paramIInputValidator) {
		      super(paramShell, paramString1, paramString2, paramString3, paramIInputValidator);
		 }
		 
		 @Override
		 protected Control createDialogArea(Composite parent) {
			 // The superclass builds the message label and text field, so the check box is added
			 // below them.
			 Composite composite = (Composite) super.createDialogArea(parent);
			 
			 final Button enableButton = new Button(composite, SWT.CHECK);
			 GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			 // Gives the check box the same minimum width as the dialog's message area.
			 gd.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			 enableButton.setLayoutData(gd);
			 enableButton.setFont(parent.getFont());
			 enableButton.setText(LocaleMessages.CobolBreakpointHitCountHandler_EnableHitCount);
			 // The box starts checked, so pressing OK without touching it keeps the hit count
			 // active.
			 enableButton.setSelection(true);
			 isEnabled = true;
			 enableButton.addSelectionListener(new SelectionListener() {

				public void widgetSelected(SelectionEvent arg0) {
					isEnabled = enableButton.getSelection();
				}

				public void widgetDefaultSelected(SelectionEvent arg0) {
					isEnabled = enableButton.getSelection();
				}
			 });
			
			 return composite;
		 }
		 
		 /**
		  * Read by execute after the dialog closes to choose between storing the typed value and
		  * storing 0.
		  */
		 protected boolean getEnabled() {
			 return isEnabled;
		 }	 
	 }
}
