package com.welbenex.ecd.internal.ui.coboleditor;

/**
 * Document provider of the COBOL editor for files outside the workspace (opened by location);
 * a separate instance so that its documents are kept apart from the workspace ones.
 */
public class CobolDocumentProviderExt extends CobolDocumentProvider {
}
