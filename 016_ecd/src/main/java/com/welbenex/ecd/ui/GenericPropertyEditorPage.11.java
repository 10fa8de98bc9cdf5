package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {
	private IProject project;
	private List<FieldEditor> fields;
	private FieldEditor invalidFieldEditor = null;
	private Element document;
	private HashMap<Element,List<Element>> links = new HashMap<Element,List<Element>>();
	private GenericPropertyEditorPage parentGenericPropertyEditorPage;

	interface GenericPropertyEditor {
		void refresh();
		Element getProperty();
	}

	/**
	 * Resolves one "${...}" token to its text; project lists are comma separated, folder variables
	 * give an absolute OS path, and an unresolved folder gives null.
	 */
	private String getResolvedVariable(String var, Element property) {
		if ("${PROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames(null, false);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${JAVAPROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", false);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${COBOLPROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature",
					false);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${OTHER_PROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames(null, true);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${OTHER_JAVAPROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", true);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${OTHER_COBOLPROJECTS}".equals(var)) {
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature",
					true);
			if (projectNames == null)
				return "";
			return getCommaSeparatedListFromArray(projectNames);
		}
		if ("${LISTDIR}".equals(var)) {
			IResource folder = CobolCore
					.getFolderResource(project, CobolCore.getListingFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${COPYLIB}".equals(var)) {
			IResource folder = CobolCore
					.getFolderResource(project, CobolCore.getCopylibFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${RESRC}".equals(var)) {
			IResource folder = CobolCore
					.getFolderResource(project, CobolCore.getResourcesFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${WRKDIR}".equals(var)) {
			IResource folder = CobolCore
					.getFolderResource(project, CobolCore.getWorkingDirFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${PROJ}".equals(var)) {
			IResource res = project;
			return res != null ? URIUtil.toPath(res.getLocationURI())
					.toOSString() : null;
		}
		if ("${CBLSRC}".equals(var)) {
			IResource folder = CobolCore.getFolderResource(project,
					CobolCore.getCobolSourceFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${JAVASRC}".equals(var)) {
			IResource folder = CobolCore.getFolderResource(project,
					CobolCore.getJavaSourceFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${INTR}".equals(var)) {
			IResource folder = CobolCore.getFolderResource(project,
					CobolCore.getBuildIntermediateFolder(project));
			return folder != null ? URIUtil.toPath(folder.getLocationURI()).toOSString()
					: null;
		}
		if ("${COPYLIBS}".equals(var)) {
			String copylibPaths = "";
			IProject[] referenced = null;
			try {
				referenced = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
			// With no references, or when they cannot be read, only the project's own folder is
			// returned.
			if (referenced == null || referenced.length == 0) {
				IResource folder = CobolCore.getFolderResource(project,
						CobolCore.getCopylibFolder(project));
				if (folder != null) {
					return URIUtil.toPath(folder.getLocationURI()).toOSString();
				}
			} else {
				IResource folder = CobolCore.getFolderResource(project,
						CobolCore.getCopylibFolder(project));
				if (folder != null) {
					copylibPaths += URIUtil.toPath(folder.getLocationURI()).toOSString();
					// The project's own copylib folder comes first, then those of referenced COBOL
					// projects, joined with the platform path separator, e.g. "/p/copy:/q/copy" on
					// Unix.
					int n = referenced.length;
					for (int i = 0; i < n; i++) {
						IProject p = referenced[i];
						// Skips the project itself in case it appears among its own references.
						if (p != project && CobolCore.isCobolProject(p)) {
							folder = CobolCore.getFolderResource(p,
									CobolCore.getCopylibFolder(p));
							copylibPaths += File.pathSeparatorChar
									+ URIUtil.toPath(folder.getLocationURI()).toOSString();
						}
					}
					return copylibPaths;
				}
			}
		} else if ("${RESRCS}".equals(var)) {
			String resrcPaths = "";
			IProject[] referenced = null;
			try {
				referenced = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
			if (referenced == null || referenced.length == 0) {
				IResource folder = CobolCore.getFolderResource(project,
						CobolCore.getResourcesFolder(project));
				if (folder != null) {
					return URIUtil.toPath(folder.getLocationURI()).toOSString();
				}
			} else {
				IResource folder = CobolCore.getFolderResource(project,
						CobolCore.getResourcesFolder(project));
				if (folder != null) {
					resrcPaths += URIUtil.toPath(folder.getLocationURI()).toOSString();
					int n = referenced.length;
					for (int i = 0; i < n; i++) {
						IProject p = referenced[i];
						if (p != project && CobolCore.isCobolProject(p)) {
							folder = CobolCore.getFolderResource(p,
									CobolCore.getResourcesFolder(p));
							resrcPaths += File.pathSeparatorChar
									+ URIUtil.toPath(folder.getLocationURI()).toOSString();
						}
					}
					return resrcPaths;
				}
			}
		} else if (var.startsWith("${PATH:")) {
			// Strips the prefix and the closing '}' and resolves any variables inside before
			// converting to an OS path.
			String path = getResolvedString(var.substring("${PATH:".length(),
					var.length() - 1));
			return getOSPath(path);
		} else if (var.startsWith("${VALUE:")) {
			String value = getResolvedString(var.substring("${VALUE:"
					.length(), var.length() - 1), property);
			// Only a ';' after the first character starts an options part, e.g. "size;COLUMN:2"
			// gives the id "size" and column 2; a value beginning with ';' keeps its options text.
			int p = value.indexOf(";");
			int column = -1;
			if (p > 0) {
				String options = value.substring(p + 1).trim();
				if (options.startsWith("COLUMN:")) {
					options = options.substring("COLUMN:".length()).trim();
					try {
						// A column that is not a number leaves column at -1, so every row then
						// contributes an empty entry to the result.
						column = Integer.parseInt(options);
					} catch (Exception e) {}
				}
				value = value.substring(0, p).trim();
			}
			Element e = getPropertyById(value);
			if (e != null) {
				// Records that this property depends on the referenced one, so a change to the
				// referenced field can reload this editor through refreshLinkedListeners.
				link(property, e);
				String type = e.getAttribute("type");
				if ("table".equalsIgnoreCase(type)) {
					// property type is of table
					String columnValues[] = null;
					IPreferenceStore store = null;
					// Walks up the chain of parent pages until one of them resolves the table's
					// preference names; the store used afterwards is the one from the page that
					// answered, so the names and the values always come from the same page.
					for (GenericPropertyEditorPage ancestor = this; columnValues == null &&
							ancestor != null; ancestor = ancestor.parentGenericPropertyEditorPage) {
						columnValues = ancestor.getResolvedPreferenceNames(e);
						store = ancestor.getPreferenceStore();
					}
					if (columnValues == null)
						return "";
					value = "";
					for (String id : columnValues) {
						String val = store.getString(id);
						String columnValue = null;
						// For each row the cell whose column index matches is taken; rows without
						// that column add an empty string, so the result keeps one comma-separated
						// entry per row, e.g. three rows give "a,,c".
						if (column >= 0) {
							List<Object[]> cols = getTableColumnValues(e, id, val);
							if (cols != null) {
								for (Object[] col : cols) {
									if (((Integer)col[0]).intValue() == column) {
										columnValue = (String) col[1];
										break;
									}
								}
							}
						}
						if (columnValue == null) columnValue = "";
						if (value.length() == 0) value = columnValue;
						else value += "," + columnValue;
					}
					return value;
				} else {
					String preferenceName = e.getAttribute("preferenceName");
					if (preferenceName != null) {
						String propVal = null;
						// The nearest page whose store holds the preference wins; if no page has
						// it the result is null rather than the store default.
						for (GenericPropertyEditorPage ancestor = this; 
								ancestor != null; ancestor = ancestor.parentGenericPropertyEditorPage) {
							if (ancestor.getPreferenceStore().contains(preferenceName)) {
								propVal = ancestor.getPreferenceStore().getString(preferenceName);
								break;
							}
						}
						return propVal;
					}
				}
			}
		} else if (var.startsWith("${COBOLPGMS:")) {
			String s = getResolvedString(var.substring("${COBOLPGMS:".length(),
					var.length() - 1), property);
			String[] a = getArrayFromCommaSeparatedList(s);
			// A value that cannot be split is treated as a single entry.
			if (a == null)
				a = new String[] { s };
			a = getCobolProgramNames(a, true);
			return getCommaSeparatedListFromArray(a);
		} else if (var.startsWith("${COBOLPGMSNOCLASS:")) {
			String s = getResolvedString(var.substring(
					"${COBOLPGMSNOCLASS:".length(), var.length() - 1), property);
			String[] a = getArrayFromCommaSeparatedList(s);
			if (a == null)
				a = new String[] { s };
			a = getCobolProgramNames(a, false);
			return getCommaSeparatedListFromArray(a);
		}
		// Names that match no known variable are returned unchanged, as are COPYLIBS, RESRCS and
		// VALUE forms that could not be resolved past their checks.
		return var;
	}

	/**
	 * Keyed by the referenced property; each dependent is stored once however often the variable
	 * is resolved.
	 */
	private void link(Element fromProperty, Element toProperty) {
		List<Element> list = links.get(toProperty);
		if (list == null) {
			list = new ArrayList<Element>();
			links.put(toProperty, list);
		}
		if (!list.contains(fromProperty)) list.add(fromProperty);
	}

	/**
	 * Each dependent editor recomputes its content before reloading its value from the store, so
	 * choices derived from the changed property are current when the value is shown.
	 */
	private void refreshLinkedListeners(Element toProperty) {
		List<Element> list = links.get(toProperty);
		if (list == null) return;
		for (Element fromProperty : list) {
			GenericPropertyEditor editor = getFieldWithElement(fromProperty);
			if (editor == null) continue;
			editor.refresh();
			((FieldEditor) editor).load();
		}
	}

	/**
	 * Fields that are not GenericPropertyEditor instances are skipped through the swallowed cast
	 * failure.
	 */
	private GenericPropertyEditor getFieldWithElement(Element element) {
		GenericPropertyEditor editor;
		if (fields != null) {
			for (Iterator it = fields.iterator(); it.hasNext();) {
				try {
					editor = (GenericPropertyEditor) it.next();
					if (element.equals(editor.getProperty()))
						return editor;
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * A "${CHOICES:id}" link borrows the choice children of the element holding that id; any other
	 * "${...}" link builds one synthetic element per list entry, with label and value both set to
	 * the entry.
	 */
	private List<Node> getReferencedSubNodes(Element parent, String parentName,
			String name, String link, Element context) {
		link = link.trim();
		if (link.startsWith("${CHOICES:")) {
			link = getResolvedString(link.substring("${CHOICES:".length(),
					link.length() - 1), context);
			Node refElement = document.getOwnerDocument().getElementById(link);
			if (refElement == null)
				return null;
			Node refP = refElement.getParentNode();
			// Climbs from the referenced element to the enclosing node named parentName, then to
			// the nearest element above it, which is the container getSubNodes searches.
			while (!parentName.equals(refP.getNodeName()))
				refP = refP.getParentNode();
			refP = refP.getParentNode();
			while (refP.getNodeType() != Node.ELEMENT_NODE)
				refP = refP.getParentNode();
			return getSubNodes((Element) refP, parentName, name, context);
		} else if (link.startsWith("${")) {
			String varval = getResolvedVariable(link, context);
			String[] a = getArrayFromCommaSeparatedList(varval);
			if (a == null)
				return null;
			Document ownerDocument = document.getOwnerDocument();
			int n = a.length;
			List<Node> list = new ArrayList<Node>();
			for (int i = 0; i < n; i++) {
				String s = a[i];
				Element e = ownerDocument.createElement(name);
				e.setAttribute("label", s);
				e.setAttribute("value", s);
				list.add(e);
			}
			return list;
		}
		return null; // Referenced source not found
	}

	/**
	 * Returns the column-th child named name under the first child named parentName; a linked
	 * child takes the entry at that index from the referenced list instead.
	 */
	private Node getSubNode(Node parent, String parentName, String name,
			int column) {
		Node otherParent = null;
		NodeList childNodes = parent.getChildNodes();
		if (childNodes == null)
			return null;
		int n = childNodes.getLength();
		for (int i = 0; i < n; i++) {
			otherParent = childNodes.item(i);
			if (parentName.equals(otherParent.getNodeName()))
				break;
			else
				otherParent = null;
		}
		if (otherParent == null)
			return null;
		if (otherParent instanceof Element) {
			String link = getAttribute((Element) otherParent, "link");
			if (link != null && link.length() != 0) {
				List<Node> children = getReferencedSubNodes(
						(Element) otherParent, parentName, otherParent
								.getNodeName(), link, (Element) parent);
				if (children == null)
					return null;
				return (Element) children.get(column);
			}
		}
		if (name == null)
			return otherParent;
		childNodes = otherParent.getChildNodes();
		if (childNodes == null)
			return null;
		n = childNodes.getLength();
		// Counts only children with the wanted name, so text and other nodes between them do not
		// shift the index.
		int j = 0;
		for (int i = 0; i < n; i++) {
			otherParent = childNodes.item(i);
			if (name.equals(otherParent.getNodeName())) {
				if (j == column)
					return (Element) otherParent;
				j++;
			}
		}
		return null;
	}

	private List<Node> getElementsByTagName(Element parent, String name) {
		NodeList childNodes = parent.getChildNodes();
		if (childNodes == null)
			return null;
		int n = childNodes.getLength();
		ArrayList<Node> list = new ArrayList<Node>();
		for (int i = 0; i < n; i++) {
			Node item = childNodes.item(i);
			if (name.equals(item.getNodeName())) {
				list.add(item);
			}
		}
		return list;
	}

	private Element getElementByTagName(Element parent, String name) {
		NodeList childNodes = parent.getChildNodes();
		if (childNodes == null)
			return null;
		int n = childNodes.getLength();
		for (int i = 0; i < n; i++) {
			Node item = childNodes.item(i);
			if (name.equals(item.getNodeName())) {
				return (Element) item;
			}
		}
		return null;
	}

	private List<Node> getSubNodes(Element parent, String name, String withSubName) {
		return getSubNodes(parent, name, withSubName, parent);
	}

	/**
	 * Returns null rather than an empty list when nothing matches.
	 */
	private List<Node> getSubNodes(Element parent, String name, String withSubName, Element context) {
		Element node = getElementByTagName(parent, name);
		if (node == null)
			return null;
		String link = getAttribute(node, "link");
		if (link != null && link.length() != 0) {
			return getReferencedSubNodes(node, name, withSubName, link, context);
		}
		NodeList childNodes = node.getChildNodes();
		if (childNodes == null)
			return null;
		int n = childNodes.getLength();
		List<Node> list = new ArrayList<Node>();
		Element choice = null;
		for (int i = 0; i < n; i++) {
			Node item = childNodes.item(i);
			if (withSubName.equals(item.getNodeName())) {
				list.add(item);
			}
		}
		if (list.size() == 0)
			return null;
		return list;
	}

	protected void addField(FieldEditor editor) {
		if (fields == null)
			fields = new ArrayList<FieldEditor>();
		fields.add(editor);
	}

	protected void applyFont() {
	}

	protected void adjustGridLayout() {
	}

	/**
	 * The page's column count is the widest field editor's control count, 0 when there are no
	 * fields.
	 */
	private int calcNumberOfColumns() {
		int numColumns = 0;
		if (fields != null) {
			for (FieldEditor f : fields)
				numColumns = Math.max(numColumns, f.getNumberOfControls());
		}
		return numColumns;
	}

	/**
	 * Stops at the first invalid editor and remembers it, so setVisible can move focus there.
	 */
	protected void checkState() {
		boolean valid = true;
		invalidFieldEditor = null;

		if (fields != null) {
			for (int i = 0, n = fields.size(); i < n; i++) {
				FieldEditor fieldEditor = (FieldEditor) fields.get(i);
				valid = valid && fieldEditor.isValid();
				if (!valid) {
					invalidFieldEditor = fieldEditor;
					break;
				}
			}
		}
		setValid(valid);
	}

	/**
	 * Detaching page, listener and store before clearing stops disposed editors from calling back
	 * into this page.
	 */
	private void disposeFields() {
		if (fields != null) {
			for (FieldEditor f : fields) {
				((FieldEditor) f).setPage(null);
				((FieldEditor) f).setPropertyChangeListener(null);
				((FieldEditor) f).setPreferenceStore(null);
			}
			fields.clear();
		}
	}

	public void dispose() {
		// The parent disposes the controls first; the editors and link map are released
		// afterwards.
		super.dispose();
		disposeFields();
		links.clear();
	}

	/**
	 * Each editor gets this page as listener and the page store before load, since load reads from
	 * that store.
	 */
	protected void initialize() {
		if (fields != null) {
			for (FieldEditor f : fields) {
				f.setPage(this);
				f.setPropertyChangeListener(this);
				f.setPreferenceStore(getPreferenceStore());
				f.load();
			}
		}
	}

	Element currentCatg = null;

	protected void performDefaults() {
		// The category labelled "Properties" keeps its values when defaults are requested.
		if(currentCatg.getAttribute("label").equals("Properties")) {
			return;
		}
		if (fields != null) {
			for (FieldEditor f : fields) {
				f.loadDefault();
			}
		}

		checkState();
		super.performDefaults();
	}

	/**
	 * Table field editors are recognised by class name and skipped here; every other editor writes
	 * to the store.
	 */
	public boolean performOk() {
		if (fields != null) {
			for (FieldEditor f : fields) {
				// table field editors are not stored here
				if(!(f.getClass().getName().equals("com.welbenex.ecd.ui.GenericPropertyEditorPage$1TableFieldEditor")))
					f.store();
			}
		}
		return true;
	}

	// Stores the field editors and refreshes the fields linked to them
	public boolean performOkAfterPerformDefaults() {
		if (fields != null) {
			for (FieldEditor f : fields) {
				// table field editors are not stored here
				if(!(f.getClass().getName().equals("com.welbenex.ecd.ui.GenericPropertyEditorPage$1TableFieldEditor")))
				f.store();
				if (f instanceof GenericPropertyEditor) {
					refreshLinkedListeners(((GenericPropertyEditor) f).getProperty());
				}
			}
		}
		return true;
	}

	/**
	 * A value change stores all fields and then refreshes only the dependents of the edited field;
	 * other events fall back to the normal OK handling.
	 */
	public boolean performOkAfterPropertyChangeEvent(PropertyChangeEvent event) {
		FieldEditor editor = (FieldEditor) event.getSource();
		if ("field_editor_value".equals(event.getProperty()) && (editor instanceof GenericPropertyEditor)) {
			if (fields != null) {
				for (FieldEditor f : fields) {
					f.store();
					if (f == editor) {
						refreshLinkedListeners(((GenericPropertyEditor) f).getProperty());
					}
				}
			}
			return true;
		}
		return super.performOk();
	}

	public void propertyChange(PropertyChangeEvent event) {
		FieldEditor editor = (FieldEditor) event.getSource();
		if ("field_editor_is_valid".equals(event.getProperty())) {
			boolean newValue = ((Boolean) event.getNewValue())
					.booleanValue();
			// Becoming valid needs a full recheck since another editor may still be invalid;
			// becoming invalid is enough to mark the whole page invalid at once.
			if (newValue) {
				checkState();
			} else {
				invalidFieldEditor = editor;
				setValid(newValue);
			}
		}
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Showing the page moves focus to the editor that last made it invalid.
		if (visible && invalidFieldEditor != null) {
			invalidFieldEditor.setFocus();
		}
	}
}
