package com.welbenex.ecd.ui.outline;

import java.io.File;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

/**
 * Outline page of the COBOL editor: the structure of the edited source from its
 * <code>.omap</code> file; selecting an element reveals its line in the editor.
 */
public class CobolOutlineViewPage extends ContentOutlinePage {

	private final CobolEditor editor;
	private File input;

	public CobolOutlineViewPage(CobolEditor editor) {
		this.editor = editor;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new CobolOutlineContentProvider(true));
		viewer.setLabelProvider(new CobolOutlineLabelProvider());
		// setInput may have run before the control existed. Its file is applied here, once the
		// tree has been created.
		if (input != null) {
			viewer.setInput(input);
			viewer.expandToLevel(3);
		}
	}

	/** Shows the outline of a source file. */
	public void setInput(File file) {
		// Giving the same file again leaves the tree and its expansion untouched.
		if (file.equals(input)) {
			return;
		}
		input = file;
		TreeViewer viewer = getTreeViewer();
		// Before createControl the viewer is null, so only the field is kept. createControl shows
		// the file later.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.setInput(file);
			viewer.expandToLevel(3);
		}
	}
}
