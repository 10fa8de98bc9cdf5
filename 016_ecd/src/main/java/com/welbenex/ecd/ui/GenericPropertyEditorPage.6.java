package com.welbenex.ecd.ui;

import java.util.List;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Preference page whose select and deselect actions come from XML elements; both action methods
 * share one body and write to the same preference store.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/*
	 * Applies the "namevalue" actions in the list to the preference store:
	 * a null localized value restores the default, anything else is stored.
	 */
	private void performDeselectActions(Element elem, List<Node> actions) {
		if (actions == null) {
			return;
		}

		// Every entry is cast to Element, so the list must hold only element nodes or the cast
		// throws.
		for (int i = 0, n = actions.size(); i < n; i++) {
			Element e = (Element) actions.get(i);
			if (!"namevalue".equals(getAttribute(e, "type"))) {
				continue;
			}

			String name = getResolvedString(getAttribute(e, "name"), elem);
			// An empty or unresolved name skips the action rather than touching the store.
			if (name == null || name.length() <= 0) {
				continue;
			}

			String[] names = getArrayFromCommaSeparatedList(name);
			if (names != null) {
				String value = getResolvedString(getAttribute(e, "value"), elem);
				String[] values = getArrayFromCommaSeparatedList(value);
				// A null value list counts as zero entries, so every name falls back to the whole
				// value.
				int vLen = values != null ? values.length : 0;
				for (int j = 0, m = names.length; j < m; j++) {
					// names without a matching list entry get the whole value
					String s;
					// Values pair with names by position: names "a,b,c" and values "1,2" store
					// a=1, b=2, and c gets the unsplit "1,2".
					if (j < vLen) {
						s = toLocalizedString(values[j]);
					} else {
						s = toLocalizedString(value);
					}
					// Null clears the key back to its default instead of storing an empty value.
					if (s == null) {
						getPreferenceStore().setToDefault(names[j]);
					} else {
						getPreferenceStore().setValue(names[j], s);
					}
				}
			} else {
				// With no list form for the name, the full resolved name is used as a single key.
				String s = toLocalizedString(getResolvedString(getAttribute(e, "value"), elem));
				if (s == null) {
					getPreferenceStore().setToDefault(name);
				} else {
					getPreferenceStore().setValue(name, s);
				}
			}
		}
	}

	/*
	 * Applies the "namevalue" actions in the list to the preference store:
	 * a null localized value restores the default, anything else is stored.
	 */
	private void performSelectActions(Element elem, List<Node> actions) {
		if (actions == null) {
			return;
		}

		for (int i = 0, n = actions.size(); i < n; i++) {
			Element e = (Element) actions.get(i);
			if (!"namevalue".equals(getAttribute(e, "type"))) {
				continue;
			}

			// Same rules as the deselect actions: unnamed actions are skipped.
			String name = getResolvedString(getAttribute(e, "name"), elem);
			if (name == null || name.length() <= 0) {
				continue;
			}

			String[] names = getArrayFromCommaSeparatedList(name);
			if (names != null) {
				String value = getResolvedString(getAttribute(e, "value"), elem);
				String[] values = getArrayFromCommaSeparatedList(value);
				int vLen = values != null ? values.length : 0;
				for (int j = 0, m = names.length; j < m; j++) {
					// names without a matching list entry get the whole value
					String s;
					if (j < vLen) {
						s = toLocalizedString(values[j]);
					} else {
						s = toLocalizedString(value);
					}
					if (s == null) {
						getPreferenceStore().setToDefault(names[j]);
					} else {
						getPreferenceStore().setValue(names[j], s);
					}
				}
			} else {
				String s = toLocalizedString(getResolvedString(getAttribute(e, "value"), elem));
				if (s == null) {
					getPreferenceStore().setToDefault(name);
				} else {
					getPreferenceStore().setValue(name, s);
				}
			}
		}
	}
}
