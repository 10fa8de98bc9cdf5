package com.welbenex.ecd.ui.text;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

/**
 * Result of a COBOL reference search: the {@link CobolReferenceMatch}es, grouped by line.
 */
public class CobolReferenceResults extends AbstractTextSearchResult implements ISearchResult {

	private final CobolReferenceQuery query;
	/** Set when the last run was cancelled before it finished. */
	public boolean isCancelled;

	public CobolReferenceResults(CobolReferenceQuery query) {
		this.query = query;
	}

	public String getLabel() {
		// Example label: "'WS-ITEM' - 4 references in 2 programs", with " (cancelled)" added after
		// a cancelled run.
		String label = "'" + query.referenceWord + "' - " + getMatchCount() + " references in " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ query.getScannedPrograms() + " programs"; //$NON-NLS-1$
		return isCancelled ? label + " (cancelled)" : label; //$NON-NLS-1$
	}

	public String getTooltip() {
		return getLabel();
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public ISearchQuery getQuery() {
		return query;
	}

	@Override
	public IEditorMatchAdapter getEditorMatchAdapter() {
		// There is no editor adapter, so matches are not mapped to open editors.
		return null;
	}

	@Override
	public IFileMatchAdapter getFileMatchAdapter() {
		// There is no file adapter either, since matches belong to line elements, not workspace
		// files.
		return null;
	}
}
