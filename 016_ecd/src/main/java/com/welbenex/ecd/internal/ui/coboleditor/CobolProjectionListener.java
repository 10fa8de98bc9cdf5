package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;

/**
 * Listener of the projection annotation model of the COBOL editor, told of each added, changed
 * or removed folding annotation.
 */
public interface CobolProjectionListener extends IAnnotationModelListener, IAnnotationModelListenerExtension {
}
