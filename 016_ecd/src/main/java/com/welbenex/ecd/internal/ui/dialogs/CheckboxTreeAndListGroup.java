package com.welbenex.ecd.internal.ui.dialogs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * The checkbox tree of categories beside the checkbox table of their elements, as JDT's JAR
 * packager shows it; adds the checked table elements as a list of their names.
 */
@SuppressWarnings("restriction")
public class CheckboxTreeAndListGroup extends org.eclipse.jdt.internal.ui.jarpackager.CheckboxTreeAndListGroup {

	public CheckboxTreeAndListGroup(Composite parent, String rootObject, ITreeContentProvider treeContentProvider,
			ILabelProvider treeLabelProvider, ITreeContentProvider listContentProvider, ILabelProvider listLabelProvider,
			int style, int width, int height) {
		super(parent, rootObject, treeContentProvider, treeLabelProvider, listContentProvider, listLabelProvider, style,
				width, height);
	}

	/** The checked table elements (names) of all categories. */
	public List<String> getAllCheckedListItemsAsList() {
		// A new list on each call; changing it checks or unchecks nothing.
		List<String> items = new ArrayList<String>();
		for (Iterator<Object> it = getAllCheckedListItems(); it.hasNext();) {
			// This cast holds only while the list content provider yields String elements; any
			// other element type throws ClassCastException here.
			items.add((String) it.next());
		}
		return items;
	}
}
