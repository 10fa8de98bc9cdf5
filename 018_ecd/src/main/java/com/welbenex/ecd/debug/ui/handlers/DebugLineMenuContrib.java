/*
 * Builds a dynamic menu with one item for each suspended thread of each CDIDebugTarget whose top
 * frame is a CDIStackFrame. Choosing an item opens the Debug view and selects that frame. fill
 * stores the frame on each item under the key "Stack", and the single shared listener reads it
 * back. Because isDynamic returns true, fill runs again each time the menu is shown, so the items
 * match the threads suspended at that moment.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIThread;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Dynamically creates menu items for every running thread so the user can display the DebugView and jump directly to a suspended thread
 *
 */
public class DebugLineMenuContrib extends ContributionItem {

	/**
	 * One listener serves every item; it relies on fill having attached the frame under "Stack".
	 */
	static SelectionAdapter menuSelectListener = new SelectionAdapter()
	{
	    public void widgetSelected(SelectionEvent event) {
	        Object stackitem = null;
	        IViewPart debugPart;

	        // Opens the Debug view in the active page if it is not already open.
	        try {
	            // showView returns the Debug view, opening it if needed; if that fails, the click
	            // does nothing beyond logging.
	            debugPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(IDebugUIConstants.ID_DEBUG_VIEW);
	        } catch (PartInitException e) {
	            CDIDebugUIPlugin.log(e);
	            return;
	        }
	        stackitem = ((MenuItem)event.widget).getData("Stack"); //$NON-NLS-1$


	        AbstractDebugView debugView = debugPart.getAdapter(AbstractDebugView.class);
	        Tree debugViewTree = (Tree) debugView.getViewer().getControl();

	        // Clears any old selection so that only the chosen frame ends up selected.
	        debugViewTree.deselectAll();
	        debugPart.getViewSite().getSelectionProvider().setSelection(new StructuredSelection(stackitem));
	    }
	};

	@Override
	public void fill(Menu menu, int index) {
		// Targets from every launch are checked, and those of other debug models are skipped.
		IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
		
		for(int i = 0; i < targets.length; i++) {
			IDebugTarget next_target = targets[i];
			if (next_target instanceof CDIDebugTarget) {
				CDIDebugTarget target = (CDIDebugTarget) next_target;
				IThread[] threads = target.getThreads();
				for(int j = 0; j < threads.length; j++) {
					IThread next_thread = threads[j];
					// Running threads and threads of other types get no item.
					if (next_thread instanceof CDIThread && next_thread.isSuspended()) {
						CDIThread thread = (CDIThread) next_thread;
						
						try {
							IStackFrame stackFrame = thread.getTopStackFrame();
							if (stackFrame instanceof CDIStackFrame) {
								// Every item is inserted at the same index, which pushes earlier
								// ones down, so items appear in reverse order of discovery.
								MenuItem item = new MenuItem(menu, SWT.NONE, index);
								// Label format is [target] {thread} frame[line], for example
								// "[prog] {main} PARA-1[42]".
								item.setText("[" + target.getName() + "] {" + thread.getName() + "} " + stackFrame.getName() + "[" + stackFrame.getLineNumber() + "]");  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$

								item.setData("Stack", stackFrame); //$NON-NLS-1$

								item.addSelectionListener(menuSelectListener);
							}
						} catch (DebugException e) {
							// If the frame, its name or its line cannot be read, that thread gets
							// no item and the loop goes on.
							CDIDebugUIPlugin.log(e);
						}
					}
				}
				
				
			}
		}
	
	}

	@Override
	public boolean isDynamic() {
		// Makes the menu manager call fill anew each time the menu is shown.
		return true;
	}


}
