package com.welbenex.ecd.internal.debug.ui.actions;

import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.core.ICobolLineBreakpoint;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Handler of com.welbenex.ecd.debug.ui.commands.ManageBreakpoint, run by the COBOL editor on a
 * double click in its ruler: removes the COBOL line breakpoints on the clicked line (a copybook
 * line has one for each program copying it), or sets them there through the generated Java.
 */
public class ManageBreakpointHandler extends AbstractHandler {

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		IVerticalRulerInfo ruler = editor == null ? null : editor.getAdapter(IVerticalRulerInfo.class);
		IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
		if (ruler == null || resource == null || ruler.getLineOfLastMouseButtonActivity() < 0) {
			return null;
		}
		int line = ruler.getLineOfLastMouseButtonActivity() + 1;
		try {
			IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
			boolean removed = false;
			for (IBreakpoint b : manager.getBreakpoints(CDIDebugModel.getPluginIdentifier())) {
				if (b instanceof ICobolLineBreakpoint && resource.equals(b.getMarker().getResource())
						&& ((ICobolLineBreakpoint) b).getLineNumber() == line) {
					manager.removeBreakpoint(b, true);
					removed = true;
				}
			}
			if (!removed && !CDIDebugUIPlugin.getDefault().addLineBreakpoint(resource, line, null)) {
				editor.getEditorSite().getActionBars().getStatusLineManager()
						.setErrorMessage("No executable code at line " + line + " of the generated program"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			CDIDebugUIPlugin.errorDialog("Could not set or remove the breakpoint", e); //$NON-NLS-1$
		}
		return null;
	}
}
