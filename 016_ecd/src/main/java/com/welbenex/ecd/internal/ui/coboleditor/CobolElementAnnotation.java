package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 * Folding annotation of a COBOL structure (division, section, paragraph) read from the compiler's
 * <code>.omap</code> file; its collapsed state is remembered between sessions.
 */
public class CobolElementAnnotation extends ProjectionAnnotation {
}
