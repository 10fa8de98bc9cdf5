package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 * Folding annotation of a single statement, collapsed on request
 * ({@link CobolEditor#collapseCobolStatement}); it is not restored in later sessions.
 */
public class CobolStatementAnnotation extends ProjectionAnnotation {

	public CobolStatementAnnotation() {
		// true is ProjectionAnnotation's collapsed flag, so the annotation starts folded.
		super(true);
	}
}
