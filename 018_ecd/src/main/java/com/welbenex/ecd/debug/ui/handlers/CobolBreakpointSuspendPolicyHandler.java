/*
 * Switches the suspend policy of the selected COBOL breakpoint between the values 1 and 2, and
 * labels the menu item with the current policy. isEnabled stores the first ICobolBreakpoint in the
 * selection and, once updateElement has supplied the element, sets its text. execute flips the
 * stored breakpoint, so it depends on isEnabled having run first. Errors from the flip are shown
 * through ExceptionHandler, while errors during the label update are only logged.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.ICobolBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ExceptionHandler;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;

/*
 * 
 * Modifies the suspend policy of the selected breakpoint
 * 
 */
public class CobolBreakpointSuspendPolicyHandler extends AbstractHandler implements IElementUpdater {
	/**
	 * Filled by isEnabled from the selection; execute acts on whatever breakpoint was stored last.
	 */
	private ICobolBreakpoint breakpt;
	private UIElement uiElement;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			// 1 = suspend thread, 2 = suspend VM
			if (breakpt.getSuspendPolicy() == 1) {
				// Only 1 becomes 2; any other value, such as 2 or 0, becomes 1.
				breakpt.setSuspendPolicy(2);
			} else {
				breakpt.setSuspendPolicy(1);
			}
		} catch (CoreException e) {
			// Unlike isEnabled, which only logs, a failure here is reported to the user in a
			// dialog.
			ExceptionHandler.handleException(e, CDIDebugUIPlugin.getActiveWorkbenchShell(), LocaleMessages.CobolBreakpointSuspendPolicyHandler_BreakpointConfig, LocaleMessages.CobolBreakpointSuspendPolicyHandler_BreakpointExceptions);
		}

		return null;
	}
	
	/**
	 * Returns true for the first ICobolBreakpoint in a structured selection and false when there
	 * is none, leaving breakpt unchanged.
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
						} else if (breakpt.getSuspendPolicy() == 1) {
							// The label names the policy now in force, not the one execute would
							// switch to.
							uiElement.setText(LocaleMessages.CobolBreakpointSuspendPolicyHandler_SuspendThread);
						} else {
							uiElement.setText(LocaleMessages.CobolBreakpointSuspendPolicyHandler_SuspendVM);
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
	
	public void updateElement(UIElement element, Map parameters) {
		// Stored for isEnabled, which calls setText on it once it has been set.
		this.uiElement = element;
	}
}
