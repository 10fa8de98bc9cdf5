package com.welbenex.ecd.ui.outline;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Labels of the COBOL outline: the element name with its line; elements that come from an
 * expanded copy file are shown in gray.
 */
public class CobolOutlineLabelProvider extends LabelProvider implements IColorProvider {

	private final Set<CobolOutlineElement> copyElements = new HashSet<CobolOutlineElement>();

	/** Marks the elements of an expanded copy file (the tree below the given root). */
	public void addCopyElements(CobolOutlineElement root) {
		for (CobolOutlineElement child : root.getChildren()) {
			copyElements.add(child);
			addCopyElements(child);
		}
	}

	public void clearCopyElements() {
		copyElements.clear();
	}

	@Override
	public String getText(Object element) {
		if (element instanceof CobolOutlineElement) {
			CobolOutlineElement e = (CobolOutlineElement) element;
			String name = e.getName() == null || e.getName().isEmpty() ? e.getType() : e.getName();
			return e.getLine() > 0 ? name + " : " + e.getLine() : name; //$NON-NLS-1$
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (element instanceof CobolOutlineElement && PlatformUI.isWorkbenchRunning()) {
			CobolOutlineElement e = (CobolOutlineElement) element;
			String key = CobolOutlineModel.FILE.equals(e.getType()) ? ISharedImages.IMG_OBJ_FILE
					: e.hasChildren() || "CP".equals(e.getType()) ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_ELEMENT; //$NON-NLS-1$
			return PlatformUI.getWorkbench().getSharedImages().getImage(key);
		}
		return null;
	}

	public Color getForeground(Object element) {
		return copyElements.contains(element) ? Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
	}

	public Color getBackground(Object element) {
		return null;
	}
}
