/*
 * Offers one detail pane type, the COBOL line breakpoint pane, and only when the selection holds
 * exactly one COBOL line breakpoint; every other pane ID gets null.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;

import java.util.Collections;
import java.util.Set;

import org.eclipse.debug.ui.IDetailPane;
import org.eclipse.debug.ui.IDetailPaneFactory;
import org.eclipse.jface.viewers.IStructuredSelection;

/** Offers the COBOL line breakpoint detail pane for a selected COBOL line breakpoint. */
public class CobolDetailPaneFactory implements IDetailPaneFactory {

	@Override
	public Set<String> getDetailPaneTypes(IStructuredSelection selection) {
		// An empty, multi-element or non-breakpoint selection yields an empty set, so no COBOL
		// pane is offered.
		return isCobolBreakpoint(selection) ? Collections.singleton(CobolLineBreakpointDetailPane.ID) : Collections.emptySet();
	}

	@Override
	public String getDefaultDetailPane(IStructuredSelection selection) {
		return isCobolBreakpoint(selection) ? CobolLineBreakpointDetailPane.ID : null;
	}

	@Override
	public IDetailPane createDetailPane(String paneID) {
		// Unknown IDs give null here, as they do in the name and description lookups below.
		return CobolLineBreakpointDetailPane.ID.equals(paneID) ? new CobolLineBreakpointDetailPane() : null;
	}

	@Override
	public String getDetailPaneName(String paneID) {
		return CobolLineBreakpointDetailPane.ID.equals(paneID) ? CobolLineBreakpointDetailPane.NAME : null;
	}

	@Override
	public String getDetailPaneDescription(String paneID) {
		return CobolLineBreakpointDetailPane.ID.equals(paneID) ? CobolLineBreakpointDetailPane.DESCRIPTION : null;
	}

	private static boolean isCobolBreakpoint(IStructuredSelection selection) {
		// The size test comes first: two selected breakpoints give false even when the first is a
		// COBOL one.
		return selection != null && selection.size() == 1 && selection.getFirstElement() instanceof CobolLineBreakpoint;
	}
}
