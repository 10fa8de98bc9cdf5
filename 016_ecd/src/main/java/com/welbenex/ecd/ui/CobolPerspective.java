package com.welbenex.ecd.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * The COBOL perspective (com.welbenex.ecd.ui.CobolPerspective): the editor area, the Project
 * Explorer, the outline of the COBOL editor, the compiler's problems and the build console; the
 * record editor views that its command opens go beside them.
 */
public class CobolPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		// The explorer takes the left quarter of the editor area's space.
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, editorArea);
		// 0.75 leaves the editor three quarters of the remaining width, with the outline on the
		// right.
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, editorArea);
		// The folder takes the bottom 30%, leaving 70% to the editor and side views.
		IFolderLayout bottom = layout.createFolder("com.welbenex.ecd.ui.CobolPerspective.bottom", IPageLayout.BOTTOM, 0.7f, editorArea);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		bottom.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		// The ":*" secondary-id wildcard puts every instance of the record editor view into this
		// folder.
		bottom.addPlaceholder("com.welbenex.ecd.ui.views.RecordEditorView:*");
	}
}
