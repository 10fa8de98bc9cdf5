/*
 * Builds an Eclipse preference page from an XML description. The constructor parses the stream
 * into a DOM. createContents then shows a tree of categories and, for the selected leaf category,
 * a grid of property widgets, each bound to a FieldEditor that loads from and stores to the page's
 * preference store. Choices, dialogs, columns and default values are read from nested container
 * elements, and a container with a link attribute draws its entries from another element or from a
 * ${...} variable resolved against the workspace and this project. Table properties map many
 * preference names onto rows through nameValueTemplate patterns with ${COLUMN:n} placeholders,
 * which are read in both directions. Mutex properties and add/edit dialogs nest further instances
 * of this class that point back to their parent page, while groups and tab pages lay out their
 * sub-properties inside the same page; fonts and images are cached and disposed with the page
 * content.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;
import java.util.Collections;
import java.util.Comparator;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import com.welbenex.ecd.ui.views.DCBLookUpDialog;
import java.util.Map;
import java.util.Properties;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.StandardJavaElementContentProvider;
import org.eclipse.swt.widgets.TableColumn;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.FileInputStream;
import java.util.StringTokenizer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.preference.IPreferenceStore;
import org.w3c.dom.Document;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Point;

/**
 * A <code>GenericPropertyEditorPage</code> interprets an XML input stream to
 * provide for the display and modification of editable properties contained
 * therein.
 * <p>
 * The <code>GenericPropertyEditorPage</code> uses a categorized properties
 * editor style panel. The <b>categories</b> are shown on the left hand side of
 * the panel. Categories are nested. The <b>properties</b> belonging to the
 * selected category are shown in the properties panel on the right hand side.
 * </p>
 * <p>
 * A property editor XML file may contain a <b>categories</b> element, followed
 * by a <b>properties</b> element.
 * </p>
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private final static String PREF_NAME = "GenericPropertyEditorPage"; //$NON-NLS-1$
	/**
	 * Prefix for the debug line that createContents writes when CobolCore debug mode is on.
	 */
	private final static String PGM = "GenericPropertyEditorPage"; //$NON-NLS-1$

	// Keys for retrieving text from resource bundle.
	private static final String DESCRIPTION_TEXT = "GenericPropertyEditorPage.description"; //$NON-NLS-1$
	/**
	 * Keys looked up in CobolPlugin's resource strings for the titles of the categories group and
	 * the properties group.
	 */
	private static final String CATEGORIES_TEXT = "GenericPropertyEditorPage.categories"; //$NON-NLS-1$
	private static final String PROPERTIES_TEXT = "GenericPropertyEditorPage.properties"; //$NON-NLS-1$

	/**
	 * Variable tokens that getResolvedVariable recognizes; it compares against literal strings of
	 * the same text, so a change here must be matched there.
	 */
	private static final String VAR_PROJECTS = "${PROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_PROJECTS = "${OTHER_PROJECTS}"; //$NON-NLS-1$
	private static final String VAR_JAVAPROJECTS = "${JAVAPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_JAVAPROJECTS = "${OTHER_JAVAPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_COBOLPROJECTS = "${COBOLPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_COBOLPROJECTS = "${OTHER_COBOLPROJECTS}"; //$NON-NLS-1$
	/**
	 * Folder variables: each resolves to the file-system path of one of this project's folders, or
	 * to null when that folder is missing.
	 */
	private static final String VAR_LISTING_DIR = "${LISTDIR}"; //$NON-NLS-1$
	private static final String VAR_COPYLIB_DIR = "${COPYLIB}"; //$NON-NLS-1$
	private static final String VAR_RESOURCES_DIR = "${RESRC}"; //$NON-NLS-1$
	private static final String VAR_CBLSRC_DIR = "${CBLSRC}"; //$NON-NLS-1$
	private static final String VAR_JAVASRC_DIR = "${JAVASRC}"; //$NON-NLS-1$
	private static final String VAR_INTERMEDIATE_DIR = "${INTR}"; //$NON-NLS-1$
	private static final String VAR_PROJECT_DIR = "${PROJ}"; //$NON-NLS-1$
	private static final String VAR_WORK_DIR = "${WRKDIR}"; //$NON-NLS-1$
	/**
	 * List variables that join this project's folder with the same folder of each referenced COBOL
	 * project, using the platform path separator.
	 */
	private static final String VAR_COPYLIB_DIRS = "${COPYLIBS}"; //$NON-NLS-1$
	private static final String VAR_RESOURCES_DIRS = "${RESRCS}"; //$NON-NLS-1$
	/**
	 * Prefixes of variables that take an argument running from the colon to the closing brace, for
	 * example ${PATH:a/b}, ${VALUE:id;COLUMN:1} or ${COBOLPGMS:${PROJECTS}}.
	 */
	private static final String VAR_PATH_PREFIX = "${PATH:"; //$NON-NLS-1$
	private static final String VAR_CHOICES_PREFIX = "${CHOICES:"; //$NON-NLS-1$
	private static final String VAR_COLUMN_PREFIX = "${COLUMN:"; //$NON-NLS-1$
	private static final String VAR_VALUE_PREFIX = "${VALUE:"; //$NON-NLS-1$
	private static final String VAR_COBOLPGMS_PREFIX = "${COBOLPGMS:"; //$NON-NLS-1$
	private static final String VAR_COBOLPGMSNOCLASS_PREFIX = "${COBOLPGMSNOCLASS:"; //$NON-NLS-1$

	/**
	 * Page that created this page as a mutex sub page or a dialog page; null for a top-level page.
	 * ${VALUE:...} resolution climbs this chain to find a preference store that holds the
	 * referenced value.
	 */
	private GenericPropertyEditorPage parentGenericPropertyEditorPage;

	/**
	 * Project used to resolve folder variables such as ${LISTDIR} and ${PROJ}, and left out by
	 * getProjectNames when only the other projects are wanted.
	 */
	private IProject project;

	/**
	 * Composite that holds this category's properties.
	 */
	private Composite propertiesPanel;

	/**
	 * Handler for tooltips in properties list.
	 */
	private ToolTipHandler toolTipHandler;

	/**
	 * The top-level XML element.
	 */
	private Element document;

	/**
	 * A resource bundle for substituting localized strings.
	 */
	private ResourceBundle resourceBundle;

	/**
	 * Files that image attributes name by their simple file name. The public constructors put an
	 * empty list in place of null; the private constructor takes the list exactly as the parent
	 * page passes it.
	 */
	private List<File> imageFiles;

	/**
	 * Keeps track of fonts that need to be disposed. It is only initiated as
	 * needed.
	 */
	private List<FontData> fontDataList;

	/**
	 * Keeps track of images that need to be disposed. It is only initiated as
	 * needed.
	 */
	private List<String> imageDataList;

	/**
	 * Maintains a list of Font objects that have been allocated. They must be
	 * disposed of when the GenericPropertyEditorPage is disposed. It is only
	 * initiated as needed.
	 */
	private List<Font> fontList;

	/**
	 * Maintains a list of Images that have been allocated. They must be disposed
	 * of when the GenericPropertyEditorPage is disposed. It is only initiated as
	 * needed.
	 */
	private List<Image> imageList;

	/**
	 * All participating field editors.
	 */
	@SuppressWarnings("rawtypes")
	private List<FieldEditor> fields;

	/**
	 * The field editor that is invalid, or <code>null</code> if there are no
	 * invalid field editors.
	 */
	private FieldEditor invalidFieldEditor = null;

	/**
	 * A mapping from a XML property element to a list of XML property elements.
	 */
	private HashMap<Element, List<Element>> links = new HashMap<Element, List<Element>>();

	/**
	 * Array containing the top-level categories.
	 */
	private Element[] _categories;

	/**
	 * Every distinct preferenceName attribute found anywhere under the top-level categories,
	 * gathered by extractpreferenceNames in createContents. isUndefinedKey counts a store key as
	 * undefined only when it is missing from this list and no table template matches it.
	 */
	ArrayList<String> uniquePrefNameAttrs = new ArrayList<String>();
	/**
	 * Keys of the form program.<name> that the programs table is expected to hold, rebuilt each
	 * time the table's keys are resolved; names still in the list after matching the store are
	 * added as new rows.
	 */
	ArrayList<String> programsTableList = new ArrayList<String>();
	/**
	 * Set when the programs table's stored keys differ from the current COBOL program list, either
	 * stale or missing entries; setValues then fires a value change so the rows get stored, and
	 * clears the flag.
	 */
	boolean programsTableIsDirty = false;
	/**
	 * Leaf category whose properties are on show. The refreshPrograms button reselects it to
	 * rebuild the panel, and performDefaults does nothing while it is the category labelled
	 * Properties.
	 */
	Element currentCatg = null;
	/**
	 * Last button created by showButtonProperty; for a choice group it is the last choice button.
	 * The id-specific listener uses it as the owner shell for its dialogs.
	 */
	Button myButton = null;

	/**
	 * Widgets captured by their XML id attribute so that listeners of other properties, such as
	 * the browse and update buttons, can read and write them. Each stays null until a property
	 * with the matching id has been shown, so both properties must be on the same panel.
	 */
	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;
	Table fileMappingTable;
	Table propertiesTable;
	Text sqlDriverTxt;
	Text rgbMapText;
	Combo fixedFontCombo;
	Combo smallFontCombo;
	Combo mediumFontCombo;
	Combo largeFontCombo;

	/**
	 * Label shown with style error. The undefined-keys table writes its validation messages here
	 * and refuses to open another cell editor while the text is non-empty.
	 */
	Label errLabel;
	/**
	 * Read from the current display when the class is loaded, so the class must first be loaded on
	 * the UI thread.
	 */
	static Color colorRed = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

	/**
	 * Names accepted by fgColor attributes, matched case-sensitively. The index of a name selects
	 * the SWT constant at the same index in colors, so both arrays must keep the same order and
	 * length; gray and grey, and darkGray and darkGrey, give the same color.
	 */
	private static final List<String> colorList = Arrays
			.asList(new String[] { "black", "white", "blue", "cyan", "gray",
					"grey", "green", "magenta", "red", "yellow", "darkBlue",
					"darkCyan", "darkGray", "darkGrey", "darkGreen",
					"darkMagenta", "darkRed", "darkYellow" });

	/**
	 * Parallel to colorList: entry i is the system color used for name i.
	 */
	private static final int[] colors = new int[] { SWT.COLOR_BLACK,
			SWT.COLOR_WHITE, SWT.COLOR_BLUE, SWT.COLOR_CYAN, SWT.COLOR_GRAY,
			SWT.COLOR_GRAY, SWT.COLOR_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_RED,
			SWT.COLOR_YELLOW, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_CYAN,
			SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GREEN,
			SWT.COLOR_DARK_MAGENTA, SWT.COLOR_DARK_RED, SWT.COLOR_DARK_YELLOW };

	/**
	 * Null when the document has no categories; refreshCategoryInput and the refreshPrograms
	 * button rely on it being set.
	 */
	TreeViewer categoryTreeViewer;
	int color = SWT.COLOR_DARK_RED;
	/**
	 * Point of the last plain left mouse press in the undefined-keys table. The table's selection
	 * listener opens a cell editor only in the column under this point and then resets it to 0,0;
	 * keyboard traversal and Add property set it just inside the target cell before firing a
	 * synthetic selection.
	 */
	int ycursor = 0;
	int xcursor = 0;

	/**
	 * Filter last installed by refreshClassChooserFilter; it is removed before a new one is added
	 * so filters do not pile up on the viewer.
	 */
	private ViewerFilter myFilter;

	ArrayList<String> prefNames = new ArrayList<String>();

	/**
	 * Constructor for <code>GenericPropertyEditorPage</code>.
	 * <p>
	 * The XML data must be organized into a tree, where the root is referred to
	 * here as the top-level XML <code>Element</code>.
	 * </p>
	 * 
	 * @param stream an input stream containing the XML data
	 * @throws IOException
	 * @see #init
	 */
	public GenericPropertyEditorPage(final IProject project,	InputStream stream) throws IOException {
		// Delegates with no resource bundle, so ${key} labels stay as written, and with no image
		// files.
		this(project, stream, null, null);
	}

	/**
	 * Constructor for <code>GenericPropertyEditorPage</code>.
	 * 
	 * The XML data must be organized into a tree, where the root is referred to
	 * here as the top-level XML <code>Element</code>.
	 * 
	 * @param stream         an input stream containing the XML data
	 * @param resourceBundle a resource bundle used to substitute localized strings
	 * @throws IOException
	 */	
	public GenericPropertyEditorPage(final IProject project, InputStream stream, ResourceBundle resourceBundle) throws IOException {
		// Delegates with no image files, so image attributes fall back to their defaults.
		this(project, stream, resourceBundle, null);
	}

	/**
	 * Constructor for <code>GenericPropertyEditorPage</code>.
	 * 
	 * The XML data must be organized into a tree, where the root is referred to
	 * here as the top-level XML <code>Element</code>.
	 * 
	 * @param stream         an input stream containing the XML data
	 * @param resourceBundle a resource bundle used to substitute localized strings
	 * @param imageFiles	 local image files, or <code>null</code> for none
	 * @throws IOException
	 */	
	public GenericPropertyEditorPage(final IProject project, InputStream stream, ResourceBundle resourceBundle, File[] imageFiles) throws IOException {
		// FLAT is handed to the superclass; the actual layout is built by createContents and the
		// show methods of this class.
		super(FLAT);

		this.project = project;
		this.resourceBundle = resourceBundle;
		// Arrays.asList gives a fixed-size list backed by the array; getImageAttribute only reads
		// it.
		this.imageFiles = imageFiles == null ? new ArrayList<File>() : Arrays.asList(imageFiles);

		// The XML parser factory is located through the context class loader, so it is swapped for
		// this plugin's loader during parsing and restored in finally.
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(this.getClass().getClassLoader());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Comments are dropped from the tree; all child scans in this class match on node
			// names, so any whitespace text nodes that remain are passed over there.
			factory.setIgnoringComments(true);
			factory.setValidating(false);
			factory.setIgnoringElementContentWhitespace(true);
			try {
				// Stops the parser from fetching an external DTD or loading its grammar; a parser
				// that does not know the attribute throws, and the exception is swallowed so
				// parsing still goes ahead.
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);

			} catch (Exception e) {
				// no NonValidatingConfiguration
			}
			// Same treatment for DTD grammar loading: unsupported attributes are ignored rather
			// than failing construction.
			try {
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
						false);

			} catch (Exception e) {
				// no NonValidatingConfiguration
			}
			// Disables resolution of external general and parameter entities, so entity references
			// in the file cannot pull in other resources; parsers without these features simply
			// keep their defaults.
			try {
				// Do not resolve external entities.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// features not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Parses the whole stream; its root element becomes document, the element every lookup
			// on this page starts from.
			org.w3c.dom.Document d = builder.parse(stream);

			this.document = d.getDocumentElement();
		} catch (ParserConfigurationException e) {
			// Every parse failure reaches the caller as an IOException, so callers handle one
			// exception type; a SAX parse error keeps its line and column in the message.
			throw new IOException(e.getMessage());
		} catch (SAXParseException ex) {
			String eol = System.getProperty("line.separator", "\n");
			String errorMessage = "SAXParseException:  line=" + ex.getLineNumber() + ", column=" + ex.getColumnNumber() + eol;
			errorMessage += ex.toString();
			throw new IOException(errorMessage);
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			// Runs even when parsing fails: the caller's class loader is restored and the stream
			// is closed, so the caller must not use the stream afterwards.
			thread.setContextClassLoader(loader);
			stream.close();
		}

		// The page description comes from the plugin's resource strings, not from the XML or the
		// supplied bundle.
		String text = CobolPlugin.getResourceString(DESCRIPTION_TEXT);
		if (text != null) {
			setDescription(text);
		}
	}

	/**
	 * Private constructor for <code>GenericPropertyEditorPage</code>.
	 * <p>
	 * The XML data must be organized into a tree, where the root is referred to as
	 * the top-level XML <code>Element</code>.
	 * </p>
	 * 
	 * @param document       the top level XML <code>Element</code>
	 * @param resourceBundle a resource bundle used to substitute localized strings
	 */
	private GenericPropertyEditorPage(final IProject project, Element document, ResourceBundle resourceBundle, List<File> imageFiles) {
		// Used for nested pages (mutex sub pages and dialog pages) that share an already parsed
		// element, the parent's bundle and its image list, so nothing is parsed again.
		super(FLAT);
		this.project = project;

		this.resourceBundle = resourceBundle;
		this.imageFiles = imageFiles;
		this.document = document;

		String text = CobolPlugin.getResourceString(DESCRIPTION_TEXT);
		if (text != null) {
			setDescription(text);
		}
	}

	/**
	 * Initializes this <code>GenericPropertyEditorPage</code>. Nothing is done
	 * here.
	 * 
	 * @param workbench the workbench
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	/**
	 * Shared empty results so content providers and getCategories return an empty array instead of
	 * null.
	 */
	private static final Element[] EMPTY_ELEMENT_ARRAY = new Element[0];
	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * @return an array of the categories nested in the given container.
	 */
	private Element[] getCategories(Element container) {
		// Accepts either a categories element or an element whose direct child is categories. Only
		// direct category children are returned, so deeper levels are reached through each
		// category's own categories child. Example: root > categories > A > categories > B gives
		// [A] for root and [B] for A; an element with no categories child gives an empty array.
		if (container == null) {
			return EMPTY_ELEMENT_ARRAY;
		}

		Node n = null;
		Element e = null;
		if ("categories".equals(container.getNodeName())) {
			e = container;
		} else {
			e = getElementByTagName(container, "categories");
			if (e == null) {
				return EMPTY_ELEMENT_ARRAY;
			}
		}

		NodeList categories = e.getChildNodes();

		if (categories == null || categories.getLength() == 0) {
			return EMPTY_ELEMENT_ARRAY;
		}
		int length = categories.getLength();

		ArrayList<Node> result = new ArrayList<Node>();

		for (int i = 0; i < length; i++) {
			n = categories.item(i);

			// Text and comment nodes between the category elements are skipped by their node
			// names.
			if ("category".equals(n.getNodeName())) {
				result.add(n);
			}
		}

		Element[] elements = new Element[result.size()];
		result.toArray(elements);

		return elements;
	}

	/**
	 * If the given Element is a category, returns its parent category, or null if
	 * it has no parent category.
	 */
	public Element getParentCategory(Element category) {
		if (category == null) {
			return null;
		}
		// Walks category to categories to category. Any other shape, such as a top-level category
		// whose grandparent is the root element, gives null, which the tree viewer takes to mean a
		// root item.
		Node categories = category.getParentNode();
		if (categories == null) {
			return null;
		}
		if (!"categories".equals(categories.getNodeName())) {
			return null;
		}
		Node parent = categories.getParentNode();
		if (parent == null) {
			return null;
		}
		if (!"category".equals(parent.getNodeName())) {
			return null;
		}
		return (Element) parent;
	}

	/**
	 * Returns the label for the given category.
	 */
	private String getCategoryLabel(Element categoryNode) {
		if (categoryNode == null) {
			return ""; //$NON-NLS-1$
		}
		// The label may be a ${key} reference into the resource bundle; a missing label shows as
		// empty text.
		String label = getAttribute(categoryNode, "label");
		label = toLocalizedString(label);
		if (label == null) {
			label = ""; //$NON-NLS-1$
		}
		return label;
	}

	/**
	 * Refresh the Eclipse Preference Categories, based on the current selection
	 */
	public void refreshCategoryInput() {
		// Setting the same selection again fires the selection listener, which rebuilds the
		// properties panel for the selected category and reloads its fields from the store.
		ITreeSelection structuredSelection = categoryTreeViewer.getStructuredSelection();
		categoryTreeViewer.setSelection(structuredSelection);
	}

	/**
	 * Constructs the main control for this <code>GenericPropertyEditorPage</code>.
	 */
	protected Control createContents(Composite parent) {
		// The content uses a four-column grid: with categories, the tree group takes one column
		// and the properties group spans the other three; without them a single borderless
		// container spans all four.
		Composite content = new Composite(parent, SWT.NONE);
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		content.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		GridLayout contentLayout = new GridLayout();
		contentLayout.numColumns = 4;
		contentLayout.makeColumnsEqualWidth = false;

		// Some projects don't have any categories of properties.
		_categories = getCategories(document);

		for (Element cat : _categories)
			extractpreferenceNames(cat);

		// A document with no categories child, or one without category elements, is shown as a
		// single flat panel.
		boolean hasCategoryTree = _categories.length != 0;

		if (CobolCore.debugMode)
			CobolCore.debug(PGM + ".createContents(): hasCategoryTree=" + hasCategoryTree + ". "); //$NON-NLS-1$

		Composite panelParent;
		final ToolTipHandler treeToolTipHandler;
		if (hasCategoryTree) {
			contentLayout.marginWidth = 8;
			contentLayout.marginHeight = 4;
			content.setLayout(contentLayout);
			Group categoriesPanel = new Group(content, SWT.NONE);
			categoriesPanel.setText(CobolPlugin.getResourceString(CATEGORIES_TEXT));
			GridLayout categoriesLayout = new GridLayout();
			categoriesLayout.verticalSpacing = 0;
			categoriesLayout.horizontalSpacing = 0;
			categoriesLayout.marginHeight = 8;
			categoriesLayout.marginWidth = 8;
			categoriesPanel.setLayout(categoriesLayout);
			GridData data = new GridData();
			data.grabExcessHorizontalSpace = false;
			data.grabExcessVerticalSpace = true;
			data.verticalAlignment = GridData.FILL;
			data.horizontalAlignment = GridData.FILL;
			data.horizontalSpan = 1;

			categoriesPanel.setLayoutData(data);

			Tree categoryTree = new Tree(categoriesPanel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			categoryTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			categoryTreeViewer = new TreeViewer(categoryTree);
			// The tree's input is the root element and the children of any element come from
			// getCategories, so the tree mirrors the nesting of categories elements.
			categoryTreeViewer.setContentProvider(new ITreeContentProvider() {
				public Object[] getElements(Object input) {
					return getChildren(input);
				}

				public Object[] getChildren(Object parent) {
					return getCategories((Element) parent);
				}

				// getParentCategory gives null for top-level categories, which the viewer treats
				// as root items.
				public Object getParent(Object element) {
					return getParentCategory((Element) element);
				}

				public boolean hasChildren(Object element) {
					return getChildren(element).length > 0;
				}

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				}

				public void dispose() {
				}
			});

			// Items are labelled with the localized label attribute of their category element.
			categoryTreeViewer.setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					return element == null ? "" : getCategoryLabel((Element) element); //$NON-NLS-1$
				}
			});

			categoryTreeViewer.setInput(document);

			// Sorts sibling categories by their label text rather than by document order.
			categoryTreeViewer.setComparator(new ViewerSorter() {
			});

			// Set up hover help for category tree of properties.
			treeToolTipHandler = new ToolTipHandler(categoryTree.getShell(), 300, 400);
			// Hover help shows a category's tooltip attribute, falling back to its label, both
			// localized through the bundle; items without a category element show no tooltip.
			treeToolTipHandler.setLabelProvider(new LabelProvider() {
				public String getText(Object object) {
					if (object instanceof TreeItem) {
						Element data = (Element) ((TreeItem) object).getData();
						if (data == null)
							return null;
						String tooltip = getAttribute(data, "tooltip");
						if (tooltip == null) {
							tooltip = getAttribute(data, "label");
						}
						tooltip = toLocalizedString(tooltip);
						return tooltip;
					}
					return null;
				}
			});

			treeToolTipHandler.activateHoverHelp(categoryTree);

			// Right-hand group that holds the properties of the selected category, spanning the
			// remaining three columns.
			panelParent = new Group(content, SWT.NONE);
			((Group) panelParent).setText(CobolPlugin.getResourceString(PROPERTIES_TEXT));
			GridLayout borderLayout = new GridLayout();
			borderLayout.verticalSpacing = 0;
			borderLayout.horizontalSpacing = 0;
			borderLayout.marginHeight = 8;
			borderLayout.marginWidth = 8;
			panelParent.setLayout(borderLayout);
			GridData data1 = new GridData();
			data1.grabExcessHorizontalSpace = true;
			data1.horizontalSpan = 3;
			data1.grabExcessVerticalSpace = true;
			data1.verticalAlignment = GridData.FILL;
			data1.horizontalAlignment = GridData.FILL;
			panelParent.setLayoutData(data1);
		} else {
			contentLayout.marginWidth = 0;
			contentLayout.marginHeight = 0;
			content.setLayout(contentLayout);
			// Null marks single-panel mode; later code tests this field rather than
			// hasCategoryTree.
			categoryTreeViewer = null;
			treeToolTipHandler = null;

			Composite borderContainer = new Composite(content, SWT.NONE);

			GridLayout containerLayout = new GridLayout();
			containerLayout.verticalSpacing = 0;
			containerLayout.horizontalSpacing = 0;
			containerLayout.marginHeight = 0;
			containerLayout.marginWidth = 0;

			borderContainer.setLayout(containerLayout);

			GridData data = new GridData();
			data.grabExcessHorizontalSpace = true;
			data.horizontalSpan = 4;
			data.grabExcessVerticalSpace = true;
			data.verticalAlignment = GridData.FILL;
			data.horizontalAlignment = GridData.FILL;

			borderContainer.setLayoutData(data);
			panelParent = borderContainer;
		}

		// Stable parent for propertiesPanel, which is disposed and recreated inside it each time
		// the category changes.
		final Composite propertyPanel = new Composite(panelParent, SWT.NONE);
		propertyPanel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		GridLayout entryLayout = new GridLayout();
		entryLayout.verticalSpacing = 0;
		entryLayout.horizontalSpacing = 0;
		entryLayout.marginHeight = 0;
		entryLayout.marginWidth = 0;
		propertyPanel.setLayout(entryLayout);

		if (categoryTreeViewer != null) {
			// Selecting any category descends through first children to a leaf, so a parent
			// category shows the properties of its first leaf; for example, selecting A whose
			// child categories are B then C shows B's properties. The root element and empty
			// selections are ignored.
			categoryTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection().isEmpty()) {
						return;
					}
					if (event.getSelection() instanceof IStructuredSelection) {
						for (Iterator<?> it = ((IStructuredSelection) event.getSelection()).iterator(); it.hasNext();) {
							Element categoryElement = (Element) it.next();
							if (document.equals(categoryElement)) {
								return;
							}
							// Descend to the first leaf category.
							Element child = categoryElement;
							int length;
							do {
								categoryElement = child;
								Element[] children = getCategories(categoryElement);
								length = children.length;
								if (length > 0) {
									child = children[0];
								}
							} while (length != 0);
							showPropertiesForCategory(propertyPanel, categoryElement);
							// currentCatg records the leaf actually shown, not the item the user
							// clicked.
							currentCatg = categoryElement;
						}
					}
				}
			});

			// Selecting the first top-level category builds the initial panel through the listener
			// above, and the reveal flag expands the tree down to it.
			categoryTreeViewer.setSelection(new StructuredSelection(getCategories(document)[0]), true);

		} else {
			// Without categories the whole document is treated as one category.
			showPropertiesForCategory(propertyPanel, document);
		}

		// When the page content is disposed, both tooltip handlers and all cached fonts and images
		// are released, and the references to the DOM and the panel are dropped.
		content.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (treeToolTipHandler != null)
					treeToolTipHandler.dispose();
				if (toolTipHandler != null)
					toolTipHandler.dispose();
				disposeOfImagesAndFonts();
				imageDataList = null;
				fontDataList = null;
				propertiesPanel = null;
				document = null;
			}
		});

		return content;
	}

	/**
	 * Initializes the field editors for this preference page.
	 * 
	 * This method has no implementation when this
	 * <code>GenericPropertyEditorPage</code> is used in a stand alone manner. In
	 * subclasses, this method should create field editors using the protected
	 * <code>addField</code> methods and assign each field editor to an instance
	 * variable.
	 * 
	 * @see #addField(FieldEditor)
	 */
	@Override
	protected void createFieldEditors() {
	}

	/**
	 * Returns the control to use as a parent for field editors.
	 * 
	 * @return the control to use as a parent for field editors.
	 */
	@Override
	protected Composite getFieldEditorParent() {
		// Returns the current category panel, which is null before the first category is shown and
		// is replaced on every category change.
		return propertiesPanel;
	}

	/**
	 * Keeps track of the FontData/Font allocations that we are allocating. We need
	 * to be able to dispose them when we're thru.
	 */
	private void addToFontList(FontData fontData, Font font) {
		// fontDataList and fontList are parallel lists created together on first use: entry i of
		// one belongs to entry i of the other, which getFontAttribute relies on when it reuses a
		// font.
		if (fontDataList == null) {
			this.fontDataList = new ArrayList<FontData>();
			this.fontList = new ArrayList<Font>();
		}
		this.fontDataList.add(fontData);
		this.fontList.add(font);
	}

	/**
	 * Keeps track of the Image allocations that we are allocating. We need to
	 * be able to dispose them when we're thru.
	 */
	private void addToImageList(String resourceName, Image image) {
		if (imageDataList == null) {
			this.imageDataList = new ArrayList<String>();
			this.imageList = new ArrayList<Image>();
		}
		// Keyed by the image attribute value. Adding a name already present, for example after
		// scaling to a new size, replaces the entry at the same index so the name list and the
		// image list stay aligned.
		int i = imageDataList.indexOf(resourceName);
		if (i >= 0) {
			imageList.set(i, image);
		} else {
			imageDataList.add(resourceName);
			imageList.add(image);
		}
	}

	/**
	 * Disposes of all of the images and fonts that we've allocated here.
	 */
	private void disposeOfImagesAndFonts() {
		// Fonts and images already disposed are skipped. The lists are emptied here, while the
		// dispose listener in createContents also drops the font data and image name lists.
		if (fontList != null) {
			int size = fontList.size();
			for (int i = 0; i < size; i++) {
				Font theFont = fontList.get(i);
				if (theFont != null && theFont.isDisposed() == false) {
					theFont.dispose();
				}
			}
			fontList.clear();
		}
		if (imageList != null) {
			int size = imageList.size();
			for (int i = 0; i < size; i++) {
				Image theImage = imageList.get(i);
				if (theImage != null && theImage.isDisposed() == false) {
					theImage.dispose();
				}
			}
			imageList.clear();
		}
	}

	/**
	 * @param element
	 * @param name    the attribute to look for.
	 * @return the attribute value, or <code>null</code> if it is missing, empty
	 *         or blank.
	 */
	private String getAttribute(Element element, String name) {
		// The DOM returns an empty string for a missing attribute; blank values are folded into
		// null as well, so callers test only for null. Example: label="  " gives null, while
		// label=" a" is returned as " a", untrimmed.
		String value = element.getAttribute(name);
		if (value == null || value.trim().length() == 0) value = null;
		return value;
	}

	/**
	 * Gets a boolean attribute.
	 * 
	 * @param element
	 * @param name         the attribute to look for.
	 * @param defaultValue the default value.
	 * @return the returned value is from the XML or the default value.
	 */
	private boolean getBooleanAttribute(Element element, String name, boolean defaultValue) {
		// Boolean.valueOf is true only for a case-insensitive true; any other non-blank text, such
		// as yes, gives false rather than the default.
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return defaultValue;
		try {
			return Boolean.valueOf(svalue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets a character attribute.
	 * 
	 * @param element
	 * @param name         the attribute to look for.
	 * @param defaultValue the default value.
	 * @return the returned value is from the XML or the default value.
	 */
	private char getCharacterAttribute(Element element, String name, char defaultValue) {
		// Only the first character is used; for example echoChar="*x" gives '*'.
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return defaultValue;
		try {
			return svalue.charAt(0);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Gets an integer attribute.
	 * 
	 * @param element
	 * @param name         the attribute to look for.
	 * @param defaultValue the default value.
	 * @return the returned value is from the XML or the default value.
	 */
	private int getIntegerAttribute(Element element, String name, int defaultValue) {
		// Text that is not a plain integer, including text with surrounding spaces, falls back to
		// the default. Example: width="3" gives 3, width="three" gives the default.
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return defaultValue;
		try {
			return Integer.parseInt(svalue);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Get an color attribute.
	 * 
	 * @param element
	 * @param name  the attribute to look for.
	 * @param color an optional color to return if the attribute is in error.
	 * @return the returned value is from the XML
	 */
	private Color getColorAttribute(Element element, String name, Color color) {
		// Names are matched case-sensitively against colorList, so darkRed works while darkred
		// returns the fallback. System colors belong to the display and are not added to the
		// disposal lists.
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return color;
		int i = colorList.indexOf(svalue);
		if (i < 0)
			return color;
		return Display.getCurrent().getSystemColor(colors[i]);
	}

	/**
	 * Gets a font attribute. A font already allocated for the same font data is
	 * reused instead of allocating a new one.
	 * 
	 * @param element
	 * @param defaultFont the default font.
	 * @return the returned font
	 */
	private Font getFontAttribute(Element element, Font defaultFont) {
		// Asks the display for scalable fonts of the named face, then takes the first font data
		// whose style and height both match the requested ones; when none matches, the default
		// font is returned.
		String f = getAttribute(element, "font");
		if (f == null)
			return defaultFont;

		FontData[] fontList = Display.getCurrent().getFontList(f, true);
		if (fontList == null)
			return defaultFont;
		
		// Note: it is not an error when no font size attribute is specified.
		// In that case we use the current font size from the defaultFont if it is
		// set, or use the system font size otherwise.
		
		int fontSize = getIntegerAttribute(element, "fontSize", -1);
		// Example: with no fontSize and a null defaultFont, the height of the system font is used.
		if (fontSize < 0) {
			// Use size from defaultFont or system font if default was null
			if (defaultFont != null) {
				fontSize = defaultFont.getFontData()[0].getHeight();
			} else {
				fontSize = Display.getCurrent().getSystemFont().getFontData()[0].getHeight();
			}
		}

		// Any fontStyle other than bold, boldItalic or italic leaves the style normal.
		String s = getAttribute(element, "fontStyle");
		int fontStyle = SWT.NORMAL;
		if (s != null) {
			if ("bold".equals(s)) {
				fontStyle = SWT.BOLD;
			} else if ("boldItalic".equals(s)) {
				fontStyle = SWT.BOLD | SWT.ITALIC;
			} else if ("italic".equals(s)) {
				fontStyle = SWT.ITALIC;
			}
		}
		for (FontData fontData : fontList) {
			if (fontData.getStyle() == fontStyle
					&& fontData.getHeight() == fontSize) {
				// A font already created for equal font data is returned instead of allocating a
				// second font for it.
				if (fontDataList != null) {
					int index = fontDataList.indexOf(fontData);
					if (index >= 0) {
						return this.fontList.get(index);
					}					
				}
				// New fonts are recorded so they are disposed with the page content.
				Font font = new Font(Display.getCurrent(), fontData);
				addToFontList(fontData, font);
				return font;
			}
		}
		// Use default if we can't match specified attributes
		return defaultFont;
	}
	
	/**
	 * The image attribute names one of imageFiles by its simple file name. Optional imageWidth and
	 * imageHeight scale the image, and a missing dimension is taken from the image itself.
	 * Example: a 64x32 file with imageWidth=32 is scaled to 32x32. The default image is returned
	 * when no file matches or reading fails.
	 */
	private Image getImageAttribute(Element propertiesNode, Image defaultImage){
		if(imageFiles == null){
			return defaultImage;
		}

		String tempStr = getAttribute(propertiesNode, "image");
		
		if(tempStr == null){
			return defaultImage;
		}

		java.io.File imageFile = null;
		
		for(java.io.File currentFile : imageFiles){
			if(tempStr.equals(currentFile.getName())){
				imageFile = currentFile;
				break;
			}
		}
		
		if(imageFile == null){
			return defaultImage;
		}
		
		try{
			//if the image and its data is already loaded, no need to go out to disk
			Image image = null;
			ImageData imageData = null;
			
			// A cached image for the same name supplies its pixel data, avoiding a disk read; it
			// is returned as is only when no rescale is needed.
			if (imageDataList != null) {
				int index = imageDataList.indexOf(tempStr);
				if (index >= 0) {
					image = imageList.get(index);
					imageData = image.getImageData();
				}
			} 
			
			if (imageData == null) {
				imageData = new ImageData(imageFile.getCanonicalPath());
			}

			int imageWidth = getIntegerAttribute(propertiesNode, "imageWidth", -1);
			int imageHeight = getIntegerAttribute(propertiesNode, "imageHeight", -1);
			
			// Scaling happens only when at least one dimension is given and the result differs
			// from the current size.
			if(imageWidth >= 0 || imageHeight >= 0){
				if(imageWidth < 0){
					imageWidth = imageData.width;
				}
				
				if(imageHeight < 0){
					imageHeight = imageData.height;
				}

				if((imageData == null) || (imageData.width != imageWidth) || (imageData.height != imageHeight)){
					imageData = imageData.scaledTo(imageWidth, imageHeight);
					// A scaled copy is a new image, so the cached one is not reused; the new image
					// replaces it in the cache under the same name.
					image = null;
				}
			}
			
			if (null != image) {
				return image;
			} else {
				image = new Image(Display.getCurrent(), imageData);
				addToImageList(tempStr, image); // this caches the image and its data for future use
				return image;
			}
			
		}catch(java.io.IOException ioe){
		}
		
		return defaultImage;		
	}

	/**
	 * Only text that starts with ${ is looked up, using everything between those two characters
	 * and the last character as the key; for example ${app.title} looks up app.title. Without a
	 * bundle, or when the key is missing, the text is returned unchanged.
	 */
	private String toLocalizedString(String tempStr){
		if(resourceBundle == null){
			return tempStr;
		}else if(tempStr != null && tempStr.startsWith("${")){
			String messageKey = tempStr.substring(2, tempStr.length() - 1);
			try{
				String localized = resourceBundle.getString(messageKey);

				if(localized != null){
					return localized;
				}
			}catch(Exception ex){
			}
		}

		return tempStr;
	}

	private void showPropertiesForCategory(Composite parent, Element document){
		// Field editors of the previous category are detached without storing, then the panel is
		// rebuilt from scratch for the new category.
		if( (propertiesPanel != null) && !propertiesPanel.isDisposed()){
			disposeFields();
			propertiesPanel.dispose();
		}
		
		propertiesPanel = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		propertiesPanel.setLayoutData(gridData);
		
		  // The properties tooltip handler is recreated for the new panel's shell.
		  if (null != toolTipHandler) {
		   toolTipHandler.dispose();
		  }
		  toolTipHandler = new com.welbenex.ecd.internal.ui.util.ToolTipHandler(propertiesPanel.getShell(), 300,400);
		  // For table items the tooltip comes from the item's own property element, or from the
		  // table's when the item holds none; other widgets carry their property element as data.
		  // The tooltip attribute wins over the label.
		  toolTipHandler.setLabelProvider(new LabelProvider(){
		   @Override
		public String getText(Object element) {
		    Object data = null;

		    if (element instanceof TableItem) {
		     data = ((TableItem) element).getData();
		     if (!(data instanceof Element)) {
		      data = ((TableItem) element).getParent().getData();
		     }
		    } else {
		     data = ((Widget) element).getData();
		    }

		    if (null == data) {
		     return null;
		    }

		    Element tmpPropertyNode;

		    if (data instanceof Element) {
		     tmpPropertyNode = (Element) data;
		    } else {
		     return null;
		    }

		    String tooltip = getAttribute(tmpPropertyNode, "tooltip");
		    if (null == tooltip) {
		     tooltip = getAttribute(tmpPropertyNode, "label");
		    }

		    return toLocalizedString(tooltip);
		   }
		  });
		
		java.util.List<org.w3c.dom.Node> fieldTypeList = new java.util.ArrayList<>();
		// type children of an optional types element are collected and passed to showProperty for
		// the top-level panel.
		Element fieldTypeNode = getElementByTagName(document, "types");
		
		if(fieldTypeNode != null){
			NodeList nodeList = fieldTypeNode.getChildNodes();
			
			if(nodeList != null){
				for(int i = 0, n = nodeList.getLength(); i < n; ++i){
					org.w3c.dom.Node currentNode = nodeList.item(i);

					if("type".equals(currentNode.getNodeName())){
						fieldTypeList.add(currentNode);
					}
				}
			}
		}

		// The properties element is found as a direct child; a category without one shows an empty
		// panel, unless the element itself is named properties.
		Element topNode = getElementByTagName(document, "properties");
		 
		if(topNode == null){
			if("properties".equals(document.getNodeName())){
				topNode = document;
			}else{
				return;
			}
		}

		// The width and height attributes of the properties element give the grid's column and row
		// counts, both defaulting to 1; for example width=2 height=3 gives a grid of 2 columns and
		// 3 rows.
		int columns = getIntegerAttribute(topNode, "width", 1);
		int rows = getIntegerAttribute(topNode, "height", 1);

		// Panel-wide color and font; individual properties may set their own.
		Color fgColor = getColorAttribute(topNode, "fgColor", null);
		Font font = getFontAttribute(topNode, null);
		
		if(fgColor != null){
			propertiesPanel.setForeground(fgColor);
		}
		
		if(font != null){
			propertiesPanel.setFont(font);
		}
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = columns;
		// Equal-width columns keep the cell positions that the y and x attributes describe.
		gridLayout.makeColumnsEqualWidth = true;
		propertiesPanel.setLayout(gridLayout);

		NodeList nodeList = topNode.getChildNodes();
		
		if(nodeList == null){
			return;
		}
		
		int len = nodeList.getLength();
		java.util.List<org.w3c.dom.Node> classList = new java.util.ArrayList<>();
		
		for(int i = 0; i < len; ++i){
			org.w3c.dom.Node currentNode = nodeList.item(i);
			
			if("property".equals(currentNode.getNodeName())){
				classList.add(currentNode);
			}
		}

		// Properties are placed in row-major order of their y then x attributes. Missing
		// coordinates count as -1 in the sort, so they come first, and Collections.sort is stable,
		// so equal coordinates keep document order.
		classList = sortByScreenOrder(classList, columns, rows);
		int propCount = classList.size();
		int prevY = 0; 
		int prevX = 0;
		// Marks the cells already covered by a placed property or a placeholder, so cells spanned
		// from earlier rows are not padded twice.
		boolean[][] locationFlags = new boolean[rows][columns];
		java.util.List<Composite> newCompList = new java.util.ArrayList<>();
		
		// One pass per property plus one extra pass (i == propCount), which pads the remaining
		// rows with placeholders so GridLayout keeps the declared structure.
		for(int i = 0; i <= propCount; ++i)
		{
			Element propertyNode = null;
			if (i < propCount)
			{
				propertyNode = (Element)classList.get(i);
			}

			// A row is full once prevX reaches the column count; placement continues at the start
			// of the next row.
			if (prevX >= columns)
			{
				prevX = 0;
				++prevY;
			}
			
			// Rows beyond the grid height end placement; properties left over are not shown.
			if(prevY >= rows){
				break;
			}
			
			int currentY;
			
			if (i < propCount)
			{
				// y is 1-based, and a missing y defaults to the current row, so properties without
				// coordinates flow left to right. Example: in a 2x2 grid a single property at
				// x=2,y=2 first gets a placeholder spanning the whole first row, then a one-cell
				// placeholder before it in the second row.
				currentY = getIntegerAttribute(propertyNode, "y", (prevY + 1)) - 1;
				
				if(currentY >= rows){
					break;
				}
			}
			else
			{
				// The padding pass aims at the last row and, further down, at its last column.
				currentY = rows - 1;
			}
			
			if(currentY >= prevY)
			{
				// GridLayout places children in creation order, so every free cell before the
				// target row must be filled for the next property to land in its declared cell.
				if (currentY > prevY)
				{
					// fill the free cells of the skipped rows with empty placeholders
					for (int y = prevY; y < currentY; ++y)
					{
						// nonEmptyStart..nonEmptyEnd is the run of free cells being collected, and
						// an empty run has nonEmptyEnd below nonEmptyStart. A flagged cell closes
						// the run with one placeholder spanning it; reaching the last column
						// closes the final run.
						for(int x = prevX, nonEmptyStart = prevX, nonEmptyEnd = nonEmptyStart - 1; x < columns; ++x)
						{
							if (locationFlags[y][x])
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
									nonEmptyStart = nonEmptyEnd + 1;
								}
								else
								{
									nonEmptyStart = x + 1;
								}
							}
							else
							{
								nonEmptyEnd = x;
							}
							
							if (x == columns - 1)
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
								}
							}
						}
						
						// Only the first skipped row starts at prevX; later rows are padded from
						// column 0.
						prevX = 0;
					}
					
					prevY = currentY;
					currentY += 1;
				}				
			}
			else
			{
				++currentY;
			}
			
			int currentX;
			if (i < propCount)
			{
				// x is 1-based as well and defaults to the next free column. A coordinate beyond
				// the grid ends placement, dropping this property and every later one.
				currentX = getIntegerAttribute(propertyNode, "x", (prevX + 1)) - 1;
				
				if(currentX >= columns){
					break;
				}
			}
			else
			{
				currentX = columns - 1;
			}
			
			// Free cells left of the property in its row are padded the same way. A property whose
			// x lies left of the current column is simply placed at the current column.
			if(currentX > prevX)
			{
				// fill the free cells before the property in the current row
				for (int x = prevX, nonEmptyStart = x, nonEmptyEnd = nonEmptyStart - 1; x < currentX; ++x)
				{
					if (locationFlags[prevY][x])
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
							nonEmptyStart = nonEmptyEnd + 1;
						}
						else
						{
							nonEmptyStart = x + 1;
						}
					}
					else
					{
						nonEmptyEnd = x;
					}
					
					if (x == currentX - 1)
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(propertiesPanel, 1, nonEmptyEnd - nonEmptyStart + 1);
						}
					}
				}
				
				prevX = currentX;
			}		
			
			// The extra pass only pads; it places no property.
			if (i == propCount)
			{
				break;
			}
	
			// height and width are in cells and are clipped at the grid's bottom and right edges;
			// for example width=3 starting in the second column of a 3-column grid becomes width
			// 2.
			int propertyHeight = getIntegerAttribute(propertyNode, "height", 1);
			int endY = prevY + propertyHeight;
			
			if (endY > rows)
			{
				endY = rows;
				propertyHeight = endY - prevY;
			}
		
			int propertyWidth = getIntegerAttribute(propertyNode, "width", 1);
			int endX = prevX + propertyWidth;
			
			if (endX > columns)
			{
				endX = columns;
				propertyWidth = endX - prevX;
			}
			
			// All covered cells are flagged so later rows skip cells this property spans
			// vertically.
			for (int y = prevY; y < endY; ++y)
			{
				for (int x = prevX; x < endX; ++x)
				{
					locationFlags[y][x] = true;
				}
			}
			
			// Cell composite for the property; its spans are read back when the property's
			// controls are created.
			Composite newComp = addComposite(propertiesPanel, propertyHeight, propertyWidth, true);
			newCompList.add(newComp);
			prevX += propertyWidth;
		}
			
		// Controls are created only after every cell composite exists, so the composites occupy
		// grid order first. Composite i belongs to classList entry i because placement stops at
		// the first property that does not fit.
		int lastItem = newCompList.size();
		
		for (int i = 0; i < lastItem; ++i)
		{
			Composite currentComp = newCompList.get(i);
			int verticalSpan = ((GridData)currentComp.getLayoutData()).verticalSpan;
			int horizontalSpan = ((GridData)currentComp.getLayoutData()).horizontalSpan;
			showProperty(currentComp, (Element) classList.get(i), verticalSpan, horizontalSpan, fieldTypeList);
		}
		
		// Lays out the new panel, then binds every field editor to the store, loads its value and
		// computes the page's validity.
		parent.layout();
		
		initialize(); // initializes the UI widgets, from the model
		checkState();
	}
	
	/**
	 * Lays out a group's or tab page's sub-properties in the given composite, with a grid size
	 * passed in from the enclosing spans and no types list. Fields added here are loaded by the
	 * initialize call at the end of showPropertiesForCategory.
	 */
	private void showPropertiesForSubPage(Composite parent, Element document, int columns, int rows){
		// The properties child must exist; the caller passes a group or tabpage property element.
		Element topNode = getElementByTagName(document, "properties");
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = columns;
		gridLayout.makeColumnsEqualWidth = true;
		parent.setLayout(gridLayout);

		NodeList nodeList = topNode.getChildNodes();
		
		if(nodeList == null){
			return;
		}
		
		int len = nodeList.getLength();
		java.util.List<org.w3c.dom.Node> classList = new java.util.ArrayList<>();
		
		for(int i = 0; i < len; ++i){
			org.w3c.dom.Node currentNode = nodeList.item(i);
			
			if("property".equals(currentNode.getNodeName())){
				classList.add(currentNode);
			}
		}

		// Sub-page properties are placed with the same row-major rules and placeholder padding as
		// the category panel, within the grid passed in.
		classList = sortByScreenOrder(classList, columns, rows);
		int propCount = classList.size();
		int prevY = 0; 
		int prevX = 0;
		boolean[][] locationFlags = new boolean[rows][columns];
		java.util.List<Composite> newCompList = new java.util.ArrayList<>();
		
		for(int i = 0; i <= propCount; ++i)
		{
			Element propertyNode = null;
			if (i < propCount)
			{
				propertyNode = (Element)classList.get(i);
			}

			if (prevX >= columns)
			{
				prevX = 0;
				++prevY;
			}
			
			if(prevY >= rows){
				break;
			}
			
			int currentY;
			
			if (i < propCount)
			{
				currentY = getIntegerAttribute(propertyNode, "y", (prevY + 1)) - 1;
				
				if(currentY >= rows){
					break;
				}
			}
			else
			{
				currentY = rows - 1;
			}
			
			if(currentY >= prevY)
			{
				if (currentY > prevY)
				{
					// fill the free cells of the skipped rows with empty placeholders
					for (int y = prevY; y < currentY; ++y)
					{
						for(int x = prevX, nonEmptyStart = prevX, nonEmptyEnd = nonEmptyStart - 1; x < columns; ++x)
						{
							if (locationFlags[y][x])
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
									nonEmptyStart = nonEmptyEnd + 1;
								}
								else
								{
									nonEmptyStart = x + 1;
								}
							}
							else
							{
								nonEmptyEnd = x;
							}
							
							if (x == columns - 1)
							{
								if (nonEmptyEnd >= nonEmptyStart)
								{
									for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
									{
										locationFlags[y][k] = true;
									}
									
									Composite placeHolder = addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
								}
							}
						}
						
						prevX = 0;
					}
					
					prevY = currentY;
					currentY += 1;
				}				
			}
			else
			{
				++currentY;
			}
			
			int currentX;
			if (i < propCount)
			{
				currentX = getIntegerAttribute(propertyNode, "x", (prevX + 1)) - 1;
				
				if(currentX >= columns){
					break;
				}
			}
			else
			{
				currentX = columns - 1;
			}
			
			if(currentX > prevX)
			{
				// fill the free cells before the property in the current row
				for (int x = prevX, nonEmptyStart = x, nonEmptyEnd = nonEmptyStart - 1; x < currentX; ++x)
				{
					if (locationFlags[prevY][x])
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
							nonEmptyStart = nonEmptyEnd + 1;
						}
						else
						{
							nonEmptyStart = x + 1;
						}
					}
					else
					{
						nonEmptyEnd = x;
					}
					
					if (x == currentX - 1)
					{
						if (nonEmptyEnd >= nonEmptyStart)
						{
							for (int k = nonEmptyStart; k <= nonEmptyEnd; ++k)
							{
								locationFlags[prevY][k] = true;
							}
							
							addComposite(parent, 1, nonEmptyEnd - nonEmptyStart + 1);
						}
					}
				}
				
				prevX = currentX;
			}		
			
			if (i == propCount)
			{
				break;
			}
	
			int propertyHeight = getIntegerAttribute(propertyNode, "height", 1);
			int endY = prevY + propertyHeight;
			
			if (endY > rows)
			{
				endY = rows;
				propertyHeight = endY - prevY;
			}
		
			int propertyWidth = getIntegerAttribute(propertyNode, "width", 1);
			int endX = prevX + propertyWidth;
			
			if (endX > columns)
			{
				endX = columns;
				propertyWidth = endX - prevX;
			}
			
			for (int y = prevY; y < endY; ++y)
			{
				for (int x = prevX; x < endX; ++x)
				{
					locationFlags[y][x] = true;
				}
			}
			
			Composite newComp = addComposite(parent, propertyHeight, propertyWidth, true);
			newCompList.add(newComp);
			prevX += propertyWidth;
		}
			
		int lastItem = newCompList.size();
		
		for (int i = 0; i < lastItem; ++i)
		{
			Composite currentComp = newCompList.get(i);
			int verticalSpan = ((GridData)currentComp.getLayoutData()).verticalSpan;
			int horizontalSpan = ((GridData)currentComp.getLayoutData()).horizontalSpan;
			// Sub-page properties get no types list.
			showProperty(currentComp, (Element)classList.get(i), verticalSpan, horizontalSpan, null);
		}
		
		// Lays out the enclosing composite's parent so the new grid takes effect.
		parent.getParent().layout();
	}
	
	/**
	 * Used for placeholder cells.
	 */
	private Composite addComposite( Composite parent, int verticalSpan, int horizontalSpan ){
		return addComposite( parent, verticalSpan, horizontalSpan, false);
	}

	private Composite addComposite( Composite parent, int verticalSpan, int horizontalSpan, boolean addInSamePos ){
		Composite newComp = null;

		if (addInSamePos) {
			newComp = new Composite(parent, SWT.NONE);
		} else {
			newComp = new Composite(parent, SWT.NONE);
		}
		
		// Every cell grabs and fills both directions so columns stay equal; the spans tell
		// GridLayout how many cells it covers.
		GridData gridData = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.FILL_BOTH);
		gridData.horizontalSpan = horizontalSpan;
		gridData.verticalSpan = verticalSpan;
		newComp.setLayoutData(gridData);		

		return newComp;
	}
	
	/**
	 * Sorts in place by y, then by x, and returns the same list.
	 */
	private java.util.List<Node> sortByScreenOrder( java.util.List<Node> nodeList, int columns, int rows ){	
		Collections.sort(nodeList, new Comparator(){
			public int compare(Object o1, Object o2){
				Element node1 = (Element)o1;
				Element node2 = (Element)o2;
				int y1 = getIntegerAttribute(node1, "y", -1);
				int y2 = getIntegerAttribute(node2, "y", -1);

				if(y1 == y2){
					int x1 = getIntegerAttribute(node1, "x", -1);
					int x2 = getIntegerAttribute(node2, "x", -1);
					
					if(x1 == x2){
						return 0;
					}else{
						return x1 < x2 ? -1 : 1;
					}
				}else{
					return y1 < y2 ? -1 : 1;
				}
			}
		});

		return nodeList;
	}
	
	/**
	 * Dispatches on the type attribute; a missing type leaves the cell empty and unknown types are
	 * ignored. list is a text property laid out vertically, and classchooser is drawn by
	 * showTreeProperty.
	 */
	private void showProperty(Composite parent, Element propertyNode, int verticalSpan, int horizontalSpan, java.util.List<Node> fieldTypeList) {
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.horizontalSpacing = 0;
		// Each cell hosts one property's controls in a single-column grid with no margins.
		parent.setLayout(gridLayout);
		
		String tempStr = getAttribute(propertyNode, "type");
		
		if(tempStr == null){
			return;
		}
		
		if(tempStr.equals("label")){
			showLabelProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("group")){
			showGroupProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("button")){
			showButtonProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("text")){
			showTextProperty( parent, propertyNode, verticalSpan, horizontalSpan, false );
		}else if(tempStr.equals("list")){
			showTextProperty( parent, propertyNode, verticalSpan, horizontalSpan, true );
		}else if(tempStr.equals("table")){
			showTableProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("classchooser")){
			showTreeProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("mutex")){
			showMutexProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("tab")){
			showTabProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}else if(tempStr.equals("tabpage")){
			showTabPageProperty( parent, propertyNode, verticalSpan, horizontalSpan );
		}
	}

  //
  // A field editor that is backed by a property element and can rebuild itself.
  //
  interface GenericPropertyEditor {

    /**
     * The property element the editor was built from; getFieldWithElement matches editors by it.
     */
    Element getProperty();
    /**
     * Rebuilds the editor's content after a property it depends on changed; refreshLinkedListeners
     * calls it and then reloads the editor.
     */
    void refresh();

  }


  //
  // Shows a sub page whose content is chosen by the value of the controlling property.
  //
  private void showMutexProperty (Composite parent, final Element property, int gridVerticalSpan, int gridHorizontalSpan) {

    //
    // First, pull down the control element.
    //
    final Element controller = getPropertyById(getAttribute(property,"controllerId"));

    //
    // Preference name of the controlling property.
    //
    final String controllerPreferenceName = getAttribute(controller,"preferenceName");

    // The mutex sub page keeps its own values in this in-memory store, apart from the page's
    // store, with the shown value under the key value. The controller is the property whose id
    // equals controllerId; its stored value, or default, names the child properties element to
    // show, falling back to the one with id custom.
    final PreferenceStore store = new PreferenceStore();

    //
    // Set up the composite holding the field editor.
    //
    FieldEditor fieldEditor;

    // Holds the sub page's control and spans the cell's full area.
    Composite _fieldEditorControl = new Composite(parent,SWT.NONE);
    GridLayout gridLayout = new GridLayout();
    gridLayout.marginWidth        = 0;
    gridLayout.marginHeight       = 0;
    _fieldEditorControl.setLayout(gridLayout);

    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.horizontalSpan = gridHorizontalSpan;
    gridData.verticalSpan   = gridVerticalSpan;
    _fieldEditorControl.setLayoutData(gridData);

    final Composite fieldEditorControl = _fieldEditorControl;


    // Registers this property as dependent on the controller, so storing the controller refreshes
    // this editor and rebuilds the sub page.
    link(property, controller);

    //
    // Get the preference name, we need it to store the input value.
    //
    String propertyPreferenceName = getAttribute(property, "preferenceName");
    // Without a preferenceName no editor is created, and so the sub page is never built.
    if ((propertyPreferenceName != null) && (propertyPreferenceName.length() > 0)) {

      // Field editor whose single value is the sub page's value entry; it also acts as the sub
      // page's container, so the sub page's validity changes reach updateButtons.
      class MutexFieldEditor extends FieldEditor implements GenericPropertyEditor, IPreferencePageContainer {

        private boolean             isValid = true;

        private GenericPropertyEditorPage genericPropertyEditorPage;

        /**
         * Builds the sub page at once; the preference name is still null here, so the first load
         * happens later through initialize.
         */
        public MutexFieldEditor () {
          refresh();
        }

        public boolean isValid () { return isValid; }

        public Element getProperty () {
          return property;
        }

        public void refresh () {

          // The old sub page and its control are disposed before a new one is built for the
          // controller's current value.
          if (genericPropertyEditorPage != null) {
            //
            // Give the page a chance to clean up after itself...
            //
            genericPropertyEditorPage.dispose();

            //
            // Just kill this...
            //
            genericPropertyEditorPage.getControl().dispose();
          }


          //
          // Use the controller's value, or its default when no value is set.
          //
          String value = GenericPropertyEditorPage.this.getPreferenceStore().getString(controllerPreferenceName);

          // Uses the controller's default when it has no stored value yet.
          if (value == null || value.length() == 0) value = GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(controllerPreferenceName);
          // Searches all descendant properties elements of this mutex for one whose id equals the
          // controller value.
          Element displayProperty = getElement(property, "properties", value);

          //
          // If it didn't resolve that time something is wrong.
          //
          if (displayProperty == null) {
            //
            // Fall through to the custom page type.
            //
            displayProperty = getElement(property, "properties", "custom");
          }

          // Sub page without a description label or Default/Apply buttons. Each change is stored
          // at once into the sub page store and passed on as a value change of the mutex editor,
          // so the outer page sees it.
          genericPropertyEditorPage = new GenericPropertyEditorPage(project, displayProperty, resourceBundle, imageFiles) {

            @Override
            protected Label createDescriptionLabel (Composite parent) {
              return null;
            }

            @Override
            public void createControl (Composite parent) {

              noDefaultAndApplyButton();

              super.createControl(parent);
            }

            @Override
            public void propertyChange (PropertyChangeEvent event) {
              super.propertyChange(event);
              super.performOkAfterPropertyChangeEvent(event);
              setPresentsDefaultValue(false);                                               //override if present in subpage
              fireValueChanged(event.getProperty(),event.getOldValue(),event.getNewValue());  //passthru to field editor listeners
            }

          };

          // Container, store and parent must be set before createControl, because createContents
          // loads fields from the store and ${VALUE:...} resolution climbs to the parent.
          genericPropertyEditorPage.setContainer(this);
          genericPropertyEditorPage.setPreferenceStore(store);
          genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
          genericPropertyEditorPage.createControl(fieldEditorControl);
          genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

          fieldEditorControl.layout();

          //
          // Manually fire some settings.
          //
          if (getPreferenceName() != null) {
            doLoad();
            doStore();
          }

          updateButtons ();
        }

        /**
         * Called by the sub page as its container; IS_VALID is fired only on a change, so the
         * outer page's validity follows the sub page.
         */
        public void updateButtons () {
          boolean oldState = isValid;
          isValid = genericPropertyEditorPage.isValid();
          if (oldState != isValid) {
            fireStateChanged(IS_VALID, oldState, isValid);
          }
        }

        public void updateMessage () { }

        public void updateTitle () { }

        public int getNumberOfControls() { return 1; }

        protected void adjustForNumColumns(int numColumns) { }

        protected void doFillIntoGrid(Composite parent, int numColumns) { }

        @Override
        public void setEnabled(boolean enabled, Composite parent) {
          // The sub page control may already be gone after a rebuild or disposal.
          if (fieldEditorControl.isDisposed()) return;

          //
          // Disable the contained composite.
          //
          fieldEditorControl.setEnabled(enabled);
        }

        @Override
        protected void createControl (Composite parent) { }

        @Override
        protected void doLoad () {
          if (fieldEditorControl.isDisposed()) return;
          // An empty stored string falls back to the default value.
          setPresentsDefaultValue(false);
          String preferenceName = this.getPreferenceName();
          if(preferenceName!=null) {
            if(GenericPropertyEditorPage.this.getPreferenceStore().getString(preferenceName).isEmpty())
              doLoadDefault();
            else
              this.setValue(GenericPropertyEditorPage.this.getPreferenceStore().getString(preferenceName));
          }
        }

        @Override
        protected void doLoadDefault () {
          if (fieldEditorControl.isDisposed()) return;
          setPresentsDefaultValue(true);
          String preferenceName = this.getPreferenceName();
          if(preferenceName!=null) {
            this.setValue(GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(preferenceName));
          }
        }

        @Override
        protected void doStore () {
          // Copies the sub page's value entry into the outer store under this editor's preference
          // name; a missing value is stored as an empty string.
          if (fieldEditorControl.isDisposed()) return;
          String value = this.getValue();
          if (value == null) value = "";                                                          //$NON-NLS-1$
          String preferenceName = this.getPreferenceName();
          if (preferenceName != null) GenericPropertyEditorPage.this.getPreferenceStore().setValue(preferenceName,value);
        }

        /**
         * The sub page's fields are bound to the preference name value, so setting it and
         * reinitializing shows the outer value inside the sub page.
         */
        private void setValue (String s) {
          //
          // This is a little weird. The property editor uses the "value" preference name.
          //
          genericPropertyEditorPage.getPreferenceStore().setValue("value",s);                     //$NON-NLS-1$
          genericPropertyEditorPage.initialize();
        }

        private String getValue () {
          //
          // This is a little weird. The property editor uses the "value" preference name.
          //
          return genericPropertyEditorPage.getPreferenceStore().getString("value");               //$NON-NLS-1$
        }

      };

      fieldEditor = new MutexFieldEditor();
      fieldEditor.setPreferenceName(propertyPreferenceName);

      // The default is resolved for ${...} variables and localized before it is registered in the
      // page store.
      String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
      if(defaultValue!=null) getPreferenceStore().setDefault(propertyPreferenceName,defaultValue);

      addField(fieldEditor);
    }
  }

  //
  //
  //                          ******************** TabPage  ********************
  //
  //
  //  Only tabpage properties are shown inside the tab folder.
  //
  @SuppressWarnings("unchecked")
  private void showTabProperty (Composite parent, Element property, int gridVerticalSpan, final int gridHorizontalSpan) {

    // The tab folder fills the cell; its own spans are handed to each tab page, which lays out its
    // sub-properties in a grid of that many columns and rows.
    TabFolder tabFolder = new TabFolder(parent,SWT.NONE);
    final GridLayout gridLayout = new GridLayout(gridHorizontalSpan,false);
    tabFolder.setLayout(gridLayout);

    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, gridHorizontalSpan, gridVerticalSpan);
    tabFolder.setLayoutData(gridData);

    // Only children of type tabpage become tabs, compared without case; other children, and
    // children with no type attribute, are skipped.
    List elements =  getProperties(property);
    if(elements!=null) {

      //
      // Tab pages use the spans of the tab folder.
      //
      final int tabVerticalSpan   = ((GridData)tabFolder.getLayoutData()).verticalSpan;
      final int tabHorizontalSpan = ((GridData)tabFolder.getLayoutData()).horizontalSpan;
      for(Element element : (List<Element>) elements) {
        String type = element.getAttribute("type");
        if(type.equalsIgnoreCase("tabpage")) {
          showProperty(tabFolder, element, tabVerticalSpan, tabHorizontalSpan, null);
        }
      }
    }

  }

  /**
   * parent must be the TabFolder created by showTabProperty; rows and cols arrive as the folder's
   * vertical and horizontal spans and size the page's grid.
   */
  private void showTabPageProperty (Composite parent, Element property, int rows, int cols) {

    TabFolder tabFolder = (TabFolder)parent;
    TabItem tabItem = new TabItem(tabFolder,SWT.NONE);
    tabItem.setText(getAttribute(property, "label"));

    Composite composite = new Composite(tabFolder, SWT.NONE);
    final GridLayout gridLayout = new GridLayout(cols,false);
    composite.setLayout(gridLayout);

    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, cols, rows);
    composite.setLayoutData(gridData);

    // The composite becomes the tab's content and hosts the sub-property grid.
    tabItem.setControl(composite);

    showPropertiesForSubPage(composite,property,cols,rows);
  }

  /**
   * A titled group whose interior is a grid of cols by rows cells, filled from the group
   * property's own properties child.
   */
  private void showGroupProperty (Composite parent, Element property, int rows, int cols) {

    String label = getAttribute(property, "label");

    Group group = new Group(parent, SWT.NONE);
    group.setText(label);

    final GridLayout gridLayout = new GridLayout(cols,false);
    group.setLayout(gridLayout);

    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, cols, rows);
    group.setLayoutData(gridData);

    showPropertiesForSubPage(group,property,cols,rows);
  }

  /**
   * Reads the common appearance attributes; enabled and visible default to true, and a missing
   * color or font keeps the widget's inherited one.
   */
  private void showLabelProperty (Composite parent, Element property, int gridVerticalSpan, int gridHorizontalSpan) {

    boolean enabled               = getBooleanAttribute(property,"enabled",true);
    boolean visible               = getBooleanAttribute(property,"visible",true);
    Color fgColor                 = getColorAttribute(property,"fgColor",null);
    Font  font                    = getFontAttribute(property,null);

    //
    // Left-justified unless requested otherwise.
    //
    int   style = SWT.LEFT;
    // justify center or right aligns the text; anything else keeps it left.
    String justify = getAttribute(property,"justify");
    if (justify != null) {
      if ("center".equals(justify)) {                                                     //$NON-NLS-1$
        style = SWT.CENTER;
      } else if ("right".equals(justify)) {                                               //$NON-NLS-1$
        style = SWT.RIGHT;
      }
    }

    // border in and out select a shadow, and true draws a plain border.
    String border = getAttribute(property,"border");
    if (border != null) {
      if ("in".equals(border)) {                                                          //$NON-NLS-1$
        style |= SWT.SHADOW_IN;
      } else if ("out".equals(border)) {                                                  //$NON-NLS-1$
        style |= SWT.SHADOW_OUT;
      } else if ("true".equals(border)) {                                                 //$NON-NLS-1$
        style |= SWT.BORDER;
      }
    }

    boolean wrap = getBooleanAttribute(property,"wrap",false);
    if (wrap) {
      style |= SWT.WRAP;
    }

    String label = getAttribute(property,"label");
    if (label != null) {
      // The labels - and | become horizontal and vertical separators with no text.
      if ("-".equals(label)) {                                                 //$NON-NLS-1$
        style |= SWT.SEPARATOR | SWT.HORIZONTAL;
        label = null;
      } else if ("|".equals(label)) {                                               //$NON-NLS-1$
        style |= SWT.SEPARATOR | SWT.VERTICAL;
        label = null;
      }
    }

    boolean multi = getBooleanAttribute(property,"multi",false);

    Label widget = new Label(parent,style);


    // multi labels fill their cell; single labels fill horizontally and are centered vertically.
    GridData gridData = new GridData(multi ? GridData.FILL_BOTH
                                           : (GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER));
    gridData.horizontalSpan = gridHorizontalSpan;
    gridData.verticalSpan   = gridVerticalSpan;

    widget.setLayoutData(gridData);

    //
    // Check to see if the use requested an error style.
    //
    if (font != null) {
      widget.setFont(font);
    }
    // style=error shows red text and makes this label the page's errLabel; an fgColor attribute,
    // applied after, overrides the red.
    String styleName=getAttribute(property,"style");
    if(styleName!=null && styleName.equalsIgnoreCase("error")) {
      widget.setForeground(colorRed);
      errLabel = widget;
    }
    if (fgColor != null) {
      widget.setForeground(fgColor);
    }



    //
    // We may have an image instead of a label.
    //
    Image image = getImageAttribute(property,null);
    if (image != null) {
      widget.setImage(image);
    }
    if(label != null) {
      widget.setText(toLocalizedString(label));
    }

    //
    // Set the data to the property.
    //
    widget.setData(property);

    if (!enabled) {
      widget.setEnabled(false);
    }

    if (!visible) {
      widget.setVisible(false);
    }

    toolTipHandler.activateHoverHelp(widget);

  }
    private void showButtonProperty(   Composite    parent,
                                       final Element        property,
                                       int                  vspan,
                                       int                  hspan ) {
        // A push, check, toggle, radio or arrow button; check, toggle and radio with a choices
        // child become a group with one button per choice. A missing or unknown behavior gives a
        // plain push button with no group.
        boolean enabled = getBooleanAttribute(property, "enabled", true);
        boolean visible = getBooleanAttribute(property, "visible", true);
        Color   fgColor = getColorAttribute(property, "fgColor", null);
        Font    font    = getFontAttribute(property, null);

        final List<Node> choices  = getChoices(property);
        // isGroup starts true whenever choices exist and is cleared for push and arrow buttons.
        // isListType stays true only for check and toggle groups, whose value is a comma list,
        // while a radio group holds a single value.
        boolean    isGroup  = (choices != null);
        boolean isListType = isGroup;


        int        style    = SWT.PUSH;
        boolean    isArrow  = false;  // extra flag for arrow
        String     value;

        value = getAttribute(property, "behavior");
        if ( value != null ) {
            if ( "check".equals(value) )
                style = SWT.CHECK;

            else if ( "toggle".equals(value) )
                style = SWT.TOGGLE;

            else if ( "radio".equals(value) ) {
                style = SWT.RADIO;
                isListType = false;  // need to enforce single selection
            }
            else if ( "arrow".equals(value) ) {
                isGroup  = false;
                style    = SWT.ARROW;
                isArrow  = true;
                // direction picks the arrow's direction; any other value leaves it to the
                // platform.
                value = getAttribute(property, "direction");
                if ( value != null ) {
                    if ( "up".equals(value) )
                        style |= SWT.UP;
                    else if ( "down".equals(value) )
                        style |= SWT.DOWN;
                    else if ( "left".equals(value) )
                        style |= SWT.LEFT;
                    else if ( "right".equals(value) )
                        style |= SWT.RIGHT;
                }
            } else {
                isGroup  = false;
                style = SWT.PUSH;
            }
        } else {
            isGroup  = false;
            style = SWT.PUSH;
        }

        // Arrow buttons take no alignment style.
        if ( ! isArrow ) {

            // arrow doesn't take alignment style
            value = getAttribute(property, "justify");
            if ( value != null ) {
                if ( "center".equals(value) )
                    style |= SWT.CENTER;
                else if ( "right".equals(value) )
                    style |= SWT.RIGHT;
                else if ( "left".equals(value) )
                    style |= SWT.LEFT;
            }
        }

        // flat=true draws the button without a raised border.
        if ( getBooleanAttribute(property, "flat", false) )
            style |= SWT.FLAT;

        Group  groupButton = null;
        if ( isGroup ) {
            // Choice groups get an etched border unless border asks for none, in, out or
            // etchedOut.
            int groupStyle = SWT.SHADOW_ETCHED_IN;

            value = getAttribute(property, "border");
            if ( value != null ) {
                if ( "none".equals(value) )
                    groupStyle = SWT.SHADOW_NONE;
                else if ( "in".equals(value) )
                    groupStyle = SWT.SHADOW_IN;
                else if ( "out".equals(value) )
                    groupStyle = SWT.SHADOW_OUT;
                else if ( "etchedOut".equals(value) )
                    groupStyle = SWT.SHADOW_ETCHED_OUT;
            }
            groupButton = new Group(parent, groupStyle);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.horizontalSpan = hspan;
            gd.verticalSpan   = vspan;
            groupButton.setLayoutData(gd);

            value = getAttribute(property, "label");
            if ( value != null )
                groupButton.setText(toLocalizedString(value));

            // The group carries the property element so hover help shows the property's tooltip.
            groupButton.setData(property);
            groupButton.setLayout(new GridLayout());

            if ( ! enabled ) groupButton.setEnabled(false);
            if ( ! visible ) groupButton.setVisible(false);
            if ( fgColor != null ) groupButton.setForeground(fgColor);

            Composite gridParent = groupButton;
            int count = (choices != null) ? choices.size()  : 0;
            // Each choice's label is the button text and is mapped back to the choice value when
            // storing; the choice element is the button's data for its tooltip.
            for ( int i=0; i<count; i++ ) {
                Element choice = (Element)choices.get(i);
                myButton = new Button(gridParent, style);

                GridData gd2 = new GridData(GridData.FILL_HORIZONTAL
                                     | GridData.VERTICAL_ALIGN_CENTER);
                myButton.setLayoutData(gd2);

                if ( font != null )
                    myButton.setFont(font);

                Image image = getImageAttribute(choice, null);
                if ( image != null )
                    myButton.setImage(image);

                value = getAttribute(choice, "label");
                if ( value != null )
                    myButton.setText(toLocalizedString(value));

                myButton.setData(choice);

                if ( fgColor != null ) myButton.setForeground(fgColor);

                if ( ! enabled ) myButton.setEnabled(false);
                if ( ! visible ) myButton.setVisible(false);

                toolTipHandler.activateHoverHelp(myButton);
            }

        } else {
            // A single button sits left aligned in its cell.
            myButton = new Button(parent, style);
            GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, true, true, hspan, vspan);

            gd1.horizontalSpan = hspan;
            gd1.verticalSpan   = vspan;
            myButton.setLayoutData(gd1);

            // Arrow buttons skip font, image and text.
            if ( ! isArrow ) {  // arrow buttons skip font, image and text

                if ( font != null )
                    myButton.setFont(font);

                Image image = getImageAttribute(property, null);
                if ( image != null )
                    myButton.setImage(image);

                value = getAttribute(property, "label");
                if ( value != null ) {
                    myButton.setText(toLocalizedString(value));
                }
            }

            myButton.setData(property);


            if ( fgColor != null ) myButton.setForeground(fgColor);

            if ( ! enabled ) myButton.setEnabled(false);
            if ( ! visible ) myButton.setVisible(false);
        }

        // Buttons with these ids get built-in actions that read and write widgets captured by id
        // from other properties, so those properties must be on the same panel.
        final String id = getAttribute(property, "id");

        if ( id!= null && (id.equals("importDCB") || id.equals("refreshPrograms") ||
        		           id.equals("browseDCB") || id.equals("updateDest") || id.equals("rgbMapBrowse") || id.equals("FixedFontBttn")||
        		           id.equals("SmallFontBttn")|| id.equals("MediumFontBttn") || id.equals("LargeFontBttn")) ){

            final SelectionAdapter myButtonListener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e){
                	// Reselecting the current category rebuilds the panel, which reads the COBOL
                	// program list again for the programs table.
                	if ( id.equals("refreshPrograms") ){
                		categoryTreeViewer.setSelection(new StructuredSelection(currentCatg), true);

                	}
                	// import the properties of the selected DCBs into the properties table
                	else if ( id.equals("importDCB") ){


                	     // Each property from the dialog whose key starts with a selected name
                	     // followed by a dash is merged into the properties table and the store:
                	     // an existing key is updated, or removed and reset when its new value is
                	     // empty; a new key is added only when its value is non-empty. Example:
                	     // selecting X imports X-a=1 as the row X-a, 1.
                	     DCBLookUpDialog  myDcbBrowserWindow = new DCBLookUpDialog(2, true);
                	     if (myDcbBrowserWindow.OpenDialog()){

                	       Properties prop = myDcbBrowserWindow.getDCBProperties();
		        		   // for each selected DCB, take the properties prefixed with its name:
		        		   // update or remove rows already in the preference store,
		        		   // add new non-empty ones to the table and the store
		        		   for (String dcbName : myDcbBrowserWindow.getSelectedFiles()) {
		        		    String dcbPrefix = dcbName + "-";

		        		    for (Map.Entry<Object, Object>  entry :  prop.entrySet()) {
		        		     String typedKey = (String) entry.getKey();
		        		     String typedValue = (String) entry.getValue();
		        		     if (!typedKey.startsWith(dcbPrefix)) continue;
		        		     //if already present in the preference Store
		        		     if(getPreferenceStore().contains(typedKey))  {
		        		      for (TableItem ti: propertiesTable.getItems()) {
		        		       if (ti.getText(0).equals(typedKey)) {
		        		        if (typedValue.isEmpty()) {
		        		         propertiesTable.remove(propertiesTable.indexOf(ti));
		        		        } else {
		        		         ti.setText(1, typedValue);
		        		        }
		        		       }
		        		      }
		        		      if (typedValue.isEmpty()) {
		        		       getPreferenceStore().setToDefault(typedKey);
		        		      } else {
		        		       getPreferenceStore().setValue(typedKey, typedValue);
		        		      }
		        		     } else if (!typedValue.isEmpty()) {
		        		      TableItem item = new TableItem(propertiesTable, SWT.NONE);
		        		      item.setText(new String[] {typedKey, typedValue});
		        		      getPreferenceStore().setToDefault(typedKey);
		        		      getPreferenceStore().setValue(typedKey, typedValue);
		        		     }

   		                   }
   		                  }
		        		     prop = null;
                	}

                	}
                	else if (id.equals("browseDCB")){
                		// A dotted name with fewer than three parts goes into the source field
                		// whole, otherwise only its last part; the destination field always gets
                		// the full name. Example: A.B.C gives source C and destination A.B.C,
                		// while A.B gives A.B for both.
                		DCBLookUpDialog  myDcbBrowserWindow = new DCBLookUpDialog(4, false);

               			if (myDcbBrowserWindow.OpenDialog()){
               				//if the DSN name has fewer than three qualifiers it is the source file name, else take the last qualifier
               				if(myDcbBrowserWindow.getDsnName().split("\\.").length<3)
               				{
               					srcNameTxt.setText(myDcbBrowserWindow.getDsnName());
               				}
               				else{
               				 int dotLastIdx = myDcbBrowserWindow.getDsnName().lastIndexOf('.');
               				 String mySrcName = myDcbBrowserWindow.getDsnName().substring(dotLastIdx+1);
               				 srcNameTxt.setText(mySrcName);
               				}
               				//setting to destination source file path
    	   		        	destNameTxt.setText(myDcbBrowserWindow.getDsnName());

               			}

    		        }
                	else if(id.equals("updateDest")) {
                		// Rewrites column 1 of every file-mapping row as the text up to and
                		// including the first colon, then the new destination, then the old file
                		// name. Example: h:/src/f.cbl with destination /dst becomes h:/dst/f.cbl;
                		// a destination already ending in a slash gets no extra separator. An
                		// empty destination field changes nothing.
                		if (updateDestNameTxt.getText().isEmpty() == false) {
                		    for (TableItem ti : fileMappingTable.getItems()) {

                		        String oldValue = ti.getText(1);


               		         // A backslash anywhere in the old value makes it the separator;
               		         // otherwise a forward slash. Values with neither are left unchanged.
               		         char srcSlash = oldValue.lastIndexOf('\\') == -1 ? '/' : '\\';
               		         int srcSlashIdx = oldValue.lastIndexOf(srcSlash);
               		         if (srcSlashIdx != -1) {

               		             // hostn:sourcepath/filen
               		             // hostn:winsourcepath\filen
               		             // hostn:destfolder/filen
               		             //if dest name ends with / or \ dont add extra char
               		             String destName = updateDestNameTxt.getText();
               		         	 // The destination's separator is chosen the same way and must
               		         	 // occur in it, or the row is left unchanged.
               		         	 char destSlash = destName.lastIndexOf('\\') == -1 ? '/' : '\\';
               		         	 int destSlashIdx = destName.lastIndexOf(destSlash);
               		         	 if (destSlashIdx != -1) {

               		         		 String hostAndSrcPath = oldValue.substring(0,
               		                         oldValue.indexOf(":") + 1);
               		             	String noBackSlashChar =  hostAndSrcPath + destName +
               		        		 ((destSlashIdx==destName.length()-1)? "" : destSlash) + oldValue.substring(srcSlashIdx+1);

               		                ti.setText(1, noBackSlashChar);
               		         	 }
               		         }
                		    }
                		    // A synthetic Modify event makes the table's field editor report the
                		    // change.
                		    if(fileMappingTable.getItemCount() > 0)
                		    	fileMappingTable.notifyListeners(SWT.Modify, new Event());

                		}
                	}
                	else if(id.equals("rgbMapBrowse")){
                		// Lets the user pick a file and puts its path into the field captured by
                		// id rgbMapText; cancelling changes nothing.
                		FileDialog dialog = new FileDialog ( myButton.getShell(), SWT.OPEN );
                		dialog.setText("Browse for file or directory");
                		dialog.setFilterPath(null);
                		dialog.setFilterExtensions(new String [] { "*.*" });
                		String selectedFile = dialog.open ();
                		if ( selectedFile != null ) {
                			rgbMapText.setText(selectedFile);
                		}

                	}
                	else{
    			        // The remaining ids are the font buttons. The chosen font is written as
    			        // its name, an optional style (bold, italic or bolditalic) and its size,
    			        // joined by dashes, into the combo matching the button id; for example a
    			        // bold 10-point font named Mono gives Mono-bold-10.
    			        FontDialog fd = new FontDialog(myButton.getShell());
    			        FontData fontData = fd.open();
    			        if (fontData == null) return;
    			         String fontName = fontData.getName();
    			          if (fontName != null && fontName.trim().length() > 0) {
    			           int style = fontData.getStyle();
    			           int fontSize = fontData.getHeight();
    			           String fontNamePlusSty  = null;

    			           if ( ( style & SWT.BOLD ) == SWT.BOLD ) {
    			            fontNamePlusSty = "bold";
    			           }
    			           if ( ( style & SWT.ITALIC ) == SWT.ITALIC ) {
    			            if ( fontNamePlusSty == null ) {
    			             fontNamePlusSty = "italic";
    			            } else {
    			             fontNamePlusSty += "italic";
    			            }
    			           }

    			           if ( fontNamePlusSty != null ) {
    			            fontName = fontName + "-" + fontNamePlusSty;
    			           }

    			           String fontNamePlusSizeStr = fontName + "-" + fontSize;

    			           if ( fontNamePlusSizeStr != null
    			             && fontNamePlusSizeStr.trim().length() > 0 ) {
    			               if (id.equals("FixedFontBttn")){
    			            	   fixedFontCombo.setText(fontNamePlusSizeStr);
    			               }
    			               else if (id.equals("SmallFontBttn")){
    			            	   smallFontCombo.setText(fontNamePlusSizeStr);
    			               }
    			               else if (id.equals("MediumFontBttn")){
 			            	   mediumFontCombo.setText(fontNamePlusSizeStr);
    			               }
    			               else if (id.equals("LargeFontBttn")){
    			            	   largeFontCombo.setText(fontNamePlusSizeStr);
    			               }
    			          }

	   		        }
                	}
                }		// End widgetSelected ---

            };
            // END myButtonListener ---


            myButton.addSelectionListener(myButtonListener);

            // Removes the action listener when the button is disposed.
            myButton.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    if ( ! myButton.isDisposed() )
                        myButton.removeSelectionListener(myButtonListener);
                }
            });
        }

    	         // Hover help and the field editor work on the group for choice buttons, otherwise
    	         // on the single button.
    	         final Control  fieldEditorControl = isGroup ? groupButton : myButton;

    	         toolTipHandler.activateHoverHelp(fieldEditorControl);

         final boolean  fieldEditorIsGroup     = isGroup;
         final boolean  fieldEditorIsListTypeGroup = isListType;

        String preferenceName = getAttribute(property, "preferenceName");
        if (preferenceName != null && preferenceName.length() > 0) {

        	// Value forms: a single button stores true or false; a radio group stores the selected
        	// choice's value; a check or toggle group stores the checked choices' values joined by
        	// commas.
        	class ButtonFieldEditor extends FieldEditor implements GenericPropertyEditor {
        		private String oldValue = "";

            // Constructor to add listener
            public ButtonFieldEditor() {
                // Hooks every button so that each user change is reported as a value change.
                if ( ! fieldEditorIsGroup ) {
                    addListeners((Button)fieldEditorControl);
                } else {
                    Control[] children = ((Group)fieldEditorControl).getChildren();
                    int count = (children != null) ? children.length  : 0;
                    for ( int i=0; i<count; i++ ) {
                        Button btn = (Button)children[i];
                        addListeners(btn);
                    }
                }
            }

            @Override
            public Element getProperty() {
    			return property;
    		}

    		@Override
    		public void refresh() {
    		}

    		private void addListeners(final Button button) {
    		    final SelectionAdapter mySelectionListener;

    			button.addSelectionListener(mySelectionListener = new SelectionAdapter() {
    				public void widgetSelected(SelectionEvent e){
    					if ( ! fieldEditorIsGroup ) {
                        	// Value changes are fired only when the text differs; for groups
                        	// oldValue holds labels, while the store holds choice values.
                        	String newValue = "" + button.getSelection();
                        	if ( ! newValue.equals(oldValue) ) {
                            	setPresentsDefaultValue(false);
                            	fireValueChanged(VALUE, oldValue, newValue);
                            	oldValue = newValue;
                        	}
                    	}
                    	// radio
                    	else if ( ! fieldEditorIsListTypeGroup ) {
                        	// Deselecting a radio button also fires a selection event; only the
                        	// newly selected button reports.
                        	if ( ! button.getSelection() )
                            return;

                        	String newValue = button.getText();
                        	if ( ! newValue.equals(oldValue) ) {
                            	setPresentsDefaultValue(false);
                            	fireValueChanged(VALUE, oldValue, newValue);
                            	oldValue = newValue;
                        	}
                    	}
                    	// check group
                    	else {
                        	Group group = (Group)fieldEditorControl;
                        	Control[] children = group.getChildren();
                        	int count = (children != null) ? children.length  : 0;

                        	// Builds the comma list of checked labels in button order.
                        	String newValue = "";
                        	for ( int i=0; i<count; i++ ) {
                            	Button btn = (Button)children[i];
                            	if ( btn.getSelection() ) {
                                	String text = btn.getText();
                                	if ( newValue.length() != 0 )
                                    newValue += ',' + text;
                                	else
                                    newValue = text;
                            	}
                        	}

                        	if ( ! newValue.equals(oldValue) ) {
                            	setPresentsDefaultValue(false);
                            	fireValueChanged(VALUE, oldValue, newValue);
                            	oldValue = newValue;
                        	}
                    	}
					}
    			});

        		// Removes the listener when its button is disposed.
        		button.addDisposeListener(new DisposeListener() {
        			public void widgetDisposed(DisposeEvent e) {
            			if ( mySelectionListener != null ) {
                            button.removeSelectionListener(mySelectionListener);
            			}
        			}
        		});
    		}

            @Override
            public void setEnabled(boolean enabled, Composite parent) {
                if ( fieldEditorControl.isDisposed() ) return;

                fieldEditorControl.setEnabled(enabled);
                if ( fieldEditorIsGroup ) {
                    Control[] children = ((Group)fieldEditorControl).getChildren();
                    int count = (children != null) ? children.length  : 0;
                    for ( int i=0; i<count; i++ ) {
                        children[i].setEnabled(enabled);
                    }
                }
            }


    		@Override
    		public int getNumberOfControls() {
    			return 1;
    		}

    		@Override
    		protected void adjustForNumColumns(int numColumns) {
    		}

    		@Override
    		protected void doFillIntoGrid(Composite parent, int numColumns) {
    		}

    		@Override
    		protected void createControl(Composite parent) {
    			return;
    		}

    		@Override
    		protected void doLoad() {
    		    // Panels already disposed ignore load and store requests.
    		    if ( fieldEditorControl.isDisposed() ) return;

    			setPresentsDefaultValue(false);
    			setValue(getPreferenceStore().getString(getPreferenceName()));
    		}

    		@Override
    		protected void doLoadDefault() {
    		    if ( fieldEditorControl.isDisposed() ) return;

                setPresentsDefaultValue(true);
                setValue(getPreferenceStore().getDefaultString(getPreferenceName()));
    		}

    		@Override
    		protected void doStore() {
    		    if ( fieldEditorControl.isDisposed() ) return;

    			String value = getValue();
    			if ( value == null ) value = "";
    			getPreferenceStore().setValue(getPreferenceName(), value);
    		}

    		/**
    		 * Single buttons are checked only for the text true, in any case. Groups map stored
    		 * choice values back to labels to select buttons; for example stored a,c with choices
    		 * a/A, b/B, c/C checks A and C and sets oldValue to A,C.
    		 */
    		private void setValue(String newValue) {
                if ( ! fieldEditorIsGroup ) {
                	((Button)fieldEditorControl).setSelection((new Boolean(newValue)).booleanValue());
                	oldValue = newValue;
                } else if ( ! fieldEditorIsListTypeGroup ) {
                	Group  group    = (Group)fieldEditorControl;

                    // A radio value without a matching choice clears every button.
                    String value = getLabelFromValue(choices, newValue);
                    if ( value == null ) value = "";

                    Control[] children = group.getChildren();
                    int count = (children != null) ? children.length
                                                   : 0;
                    for ( int i=0; i<count; i++ ) {
                        Button btn = (Button)children[i];
                        if ( value.equals(btn.getText()) ) {
                        	btn.setSelection(true);
                        	oldValue = value;
                		} else {
                        	btn.setSelection(false);
                		}
                    }
                } else {
                	Group  group    = (Group)fieldEditorControl;

                    List<String> selectedValues = Arrays.asList(getArrayFromCommaSeparatedList(newValue));

                    String label = "";
                    Control[] children = group.getChildren();
                    int count = (children != null) ? children.length  : 0;

                    for ( int i=0; i<count; i++ ) {
                        Button btn = (Button)children[i];
                        String text = btn.getText();

                        String value = getValueFromLabel(choices, text);
                        if ( selectedValues.contains(value) ) {
                            btn.setSelection(true);
                            if ( label.length() == 0 )
                                label = text;
                            else
                                label += ',' + text;
                        } else {
                            btn.setSelection(false);
                        }
                    }

                    oldValue = label;
                }
    		}

    		/**
    		 * Reads the controls back into the stored form.
    		 */
    		private String getValue() {
                if ( ! fieldEditorIsGroup  ) {
                	return "" + ((Button)fieldEditorControl).getSelection();
                }

            	if ( ! fieldEditorIsListTypeGroup ) {

                	Control[] children = ((Group)fieldEditorControl).getChildren();
                	int count = (children != null) ? children.length : 0;
                	for ( int i=0; i<count; i++ ) {
                    	Button btn = (Button)children[i];
                    	// The first selected radio button gives the value, mapped from its label.
                    	if ( btn.getSelection() ) {
                        	String text = btn.getText();
                        	return getValueFromLabel(choices, text);
                    	}
                	}
                	return null;
            	}
            	else {
                	Group group = (Group)fieldEditorControl;

                	Control[] children = group.getChildren();
                	int count = (children != null) ? children.length
                                               : 0;
                	if ( count == 0 ) return null;

                	String value = "";
                	for ( int i=0; i<count; i++ ) {
                    	Button btn = (Button)children[i];
                    	String label = (btn.getSelection())? btn.getText() : null;
                    	if ( label != null ) {
                        	String str = getValueFromLabel(choices, label);

                        	if ( str == null ) str = "";
                        	if ( value.length() == 0 )
                            	value = str;
                        	else
                            	value += ',' + str;
                    	}
                	}

                	// No checked buttons gives null, which doStore writes as an empty string.
                	if ( value.trim().length() == 0 ) value = null;
                	return value;
            	}
    		}

        } // END ButtonFieldEditor

            ButtonFieldEditor fieldEditor = new ButtonFieldEditor();
            fieldEditor.setPreferenceName(preferenceName);

            // set defaultValue into local preference store
            String defaultValue = getResolvedString(getAttribute(property, "defaultValue"), property);
            defaultValue = toLocalizedString(defaultValue);
            if ( defaultValue != null )
                getPreferenceStore().setDefault(preferenceName, defaultValue);

            addField(fieldEditor);
        }
    }    // END showButtonProperty


    /**
     * Applies the optional transform attribute, lowercase or uppercase in any case; any other
     * value leaves the text unchanged, and null stays null.
     */
    private String transform(Element node, String value) {
        if ( value == null ) return null;

        String type = getAttribute(node, "transform");
        if ( "lowercase".equalsIgnoreCase(type) ) {
            return value.toLowerCase();
        }
        else if ( "uppercase".equalsIgnoreCase(type) ) {
            return value.toUpperCase();
        }

        return value;
    }
	
    /**
     * Draws a Text (no choices, horizontal), a Combo (choices, horizontal) or, for type list, a
     * List or, when read-only and multi with choices, a check-box table. The label goes left in a
     * small two-column panel or on top as a group title; lists always take the top form.
     */
    private void showTextProperty(Composite parent, final Element property, int verticalSpan, int horizontalSpan, final boolean prefersVerticalLayout) {
        String labelText = null;
        final boolean isText;
        final boolean isCombo;
        boolean isList;
        int labelTextWidth, textWidth;
        boolean editable = getBooleanAttribute(property, "editable", true);
        boolean needEditButton = false;
        int groupStyle = 0;
        Label label = null;
        Font font = null;
        boolean labelOnTop = false;
        GridData gridData;

        boolean enabled = getBooleanAttribute(property, "enabled", true);
        boolean visible = getBooleanAttribute(property, "visible", true);
        Color foreground = getColorAttribute(property, "fgColor", null);
        font = getFontAttribute(property, font);
        List<Node> choices = getChoices(property);
        isCombo = (!prefersVerticalLayout && choices != null);
        isText = !(isCombo) && !prefersVerticalLayout;
        isList = prefersVerticalLayout;
        boolean multi = getBooleanAttribute(property, "multi", false);

        textWidth = getIntegerAttribute(property, "textWidth", -1);
        // An add dialog under an editable text or list adds edit buttons beside the control.
        if(editable && (isText || isList)) {
            Element addProp = getAddDialogProperty(property);
            if(addProp != null) {
            	needEditButton = true;
            }
        }
        labelText = getAttribute(property, "label");
        if(labelText != null) {
            // A missing labelPos, or left, puts the label beside the control; top uses a group
            // title; any other value shows no label.
            String labelPos = prefersVerticalLayout ? "top" : getAttribute(property, "labelPos");
            if(((labelPos == null) || "left".equals(labelPos))) {
            	groupStyle = 0;
	            // In the side layout a true border attribute frames label and control; in the top
	            // layout border picks the group shadow instead.
	            boolean lineWrap = getBooleanAttribute(property, "border", false);
	            if(lineWrap) {
	            	groupStyle |= SWT.BORDER;
	            }
                Composite horizontalPanel = new Composite(parent, groupStyle);
                gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
                horizontalPanel.setLayoutData(gridData);
                labelTextWidth = getIntegerAttribute(property, "textLabelWidth", -1);
                GridLayout labelAndTextLayout = new GridLayout();
                // A third column is needed for the edit buttons.
                if(needEditButton) {
                	labelAndTextLayout.numColumns = 3;
                } else {
                	labelAndTextLayout.numColumns = 2;
                }
                labelAndTextLayout.marginHeight = 1;
                labelAndTextLayout.marginWidth = 1;
                // Columns are equal width only when neither width hint is given.
                labelAndTextLayout.makeColumnsEqualWidth = labelTextWidth < 0 && textWidth < 0;
                horizontalPanel.setLayout(labelAndTextLayout);
                String align = null;
                if(multi && foreground != null) {
                    horizontalPanel.setForeground(foreground);
                }
                align = getAttribute(property, "align");
                // Labels are right aligned unless align names something other than right.
                if((align == null) || align.equals("right")) {
                	label = new Label(horizontalPanel, SWT.RIGHT);
                } else {
                	label = new Label(horizontalPanel, SWT.LEFT);
                }
                if(font != null) {
                    label.setFont(font);
                }
                label.setText(toLocalizedString(labelText));
                label.setData(property);
	            if(multi) {
	                gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
	            } else {
	                gridData = new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1);
	            }
                if(labelTextWidth > 0) {
                    gridData.widthHint = labelTextWidth;
                    gridData.minimumWidth = labelTextWidth;
                }
                label.setLayoutData(gridData);
                if(foreground != null) {
                    label.setForeground(foreground);
                }
                if(!enabled) {
                    label.setEnabled(false);
                }
                if(!visible) {
                    label.setVisible(false);
                }
                // Later widgets go into the panel or group created here.
                parent = horizontalPanel;
            } else if("top".equals(labelPos)) {
            	labelOnTop = true;
	            groupStyle = SWT.SHADOW_ETCHED_IN;
	            String border = getAttribute(property, "border");
	            if(border != null) {
	            	if("none".equals(border)) {
	            		groupStyle = SWT.SHADOW_NONE;
	            	} else if("in".equals(border)) {
	            		groupStyle = SWT.SHADOW_IN;
	            	} else if("out".equals(border)) {
	            		groupStyle = SWT.SHADOW_OUT;
	            	} else if("etchedOut".equals(border)) {
	            		groupStyle = SWT.SHADOW_ETCHED_OUT;
	            	}
	            }
                Group group = new Group(parent, groupStyle);
                // Lists and multi-line controls let the group fill both directions; others fill
                // horizontally and center vertically.
                gridData = new GridData((isList || multi) ? GridData.FILL_BOTH
                		: GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
                gridData.horizontalSpan = horizontalSpan;
                gridData.verticalSpan = verticalSpan;
                group.setLayoutData(gridData);
                if(font != null) {
                    group.setFont(font);
                }
                group.setText(toLocalizedString(labelText));
                GridLayout layout = new GridLayout();
                // The group needs a second column only for the edit buttons.
                if(needEditButton) {
                	layout.numColumns = 2;
                }
                group.setLayout(layout);
                if(!enabled) {
                	group.setEnabled(false);
                }
                if(!visible) {
                	group.setVisible(false);
                }
                if(foreground != null) {
                	group.setForeground(foreground);
                }
                parent = group;
            }
        }
        int style = SWT.NONE;
        if(isText) {
        	// Text fields are single-line unless multi, with scroll bars available only for
        	// multi-line text.
        	style |= (multi ? SWT.MULTI : SWT.SINGLE) | SWT.BORDER;
        	if(multi) {
        		boolean doing = getBooleanAttribute(property, "vScroll", false);
        		if(doing) {
        			style |= SWT.V_SCROLL;
        		}
        		doing = getBooleanAttribute(property, "hScroll", false);
        		if(doing) {
        			style |= SWT.H_SCROLL;
        		}
        	}
        	String justify = getAttribute(property, "justify");
        	if(justify != null) {
        		if("center".equals(justify)) {
        			style |= SWT.CENTER;
        		} else if("right".equals(justify)) {
        			style |= SWT.RIGHT;
        		} else {
        			style |= SWT.LEFT;
        		}
        	}
        	boolean wrap = getBooleanAttribute(property, "wrap", false);
        	if(wrap) {
        		style |= SWT.WRAP;
        	}
        	if(!editable) {
        		style |= SWT.READ_ONLY;
        	}
        } else {
        	style |= SWT.BORDER;
        	// Single-selection combos drop down; multi combos appear as a simple always-open list.
        	if(isCombo && !multi) {
        		style |= SWT.DROP_DOWN;
        	} else {
        		if(isCombo) {
        			style |= SWT.SIMPLE;
        		} else if(multi) {
            		style |= SWT.MULTI;
	        	} else {
	        		style |= SWT.SINGLE;
	        	}
            	boolean doing = getBooleanAttribute(property, "vScroll", false);
            	if(doing) {
            		style |= SWT.V_SCROLL;
            	}
            	doing = getBooleanAttribute(property, "hScroll", false);
            	if(doing) {
            		style |= SWT.H_SCROLL;
            	}
	        }
	        // Only non-editable combos become read-only, so users can only pick listed items; the
	        // flag never applies to lists.
	        if(!(isList || editable)) {
	        	style |= SWT.READ_ONLY;
	        }
        }
        Control control;
        ListViewer fixedFontViewer;
		CheckboxTableViewer smallFontViewer;
        if(isCombo) {
            control = new Combo(parent, style);
            fixedFontViewer = null;
            smallFontViewer = null;
        } else if(isList) {
		   // A read-only multi list with choices becomes a check-box table; otherwise a plain List
		   // with a ListViewer holds either the choice labels or, when editable, the entries added
		   // through the buttons.
		   if(multi && !editable && choices != null) {
			   smallFontViewer = CheckboxTableViewer.newCheckList(parent, style);
			    control = smallFontViewer.getTable();
			    fixedFontViewer = null;
		   } else {
                control = new org.eclipse.swt.widgets.List(parent, style);
    			fixedFontViewer = new ListViewer((org.eclipse.swt.widgets.List) control);
    			smallFontViewer = null;
		   }
        } else {
            control = new Text(parent, style);
            fixedFontViewer = null;
            smallFontViewer = null;
        }
        if(font != null) {
            control.setFont(font);
        }
        if(isList || multi) {
            gridData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, verticalSpan);
        } else {
	        gridData = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, verticalSpan);
        }
        if(labelOnTop) {
        	gridData.grabExcessHorizontalSpace = true;
        } else {
	        // grabExcessHoriz=1 lets the control widen; textWidth gives a width hint with a
	        // quarter of it as the minimum, and textWidth=0 grabs all spare width.
	        if(getIntegerAttribute(property, "grabExcessHoriz", -1) == 1) {
	            gridData.grabExcessHorizontalSpace = true;
	        }
	        if(textWidth > 0) {
	            gridData.widthHint = textWidth;
	            gridData.minimumWidth = textWidth / 4;
	        } else if(textWidth == 0) {
	            gridData.grabExcessHorizontalSpace = true;
	        }
        }
        if(isList || multi) {
            // rows sets a height hint of that many items or lines; for example rows=5 on a list
            // with 16-pixel items asks for 80 pixels.
            int rows = getIntegerAttribute(property, "rows", -1);
            if(rows > 0) {
                gridData.verticalAlignment = SWT.BEGINNING;
                if(isCombo) {
                	gridData.heightHint = ((Combo) control).getItemHeight() * rows + ((Combo) control).getTextHeight() + 2;
                } else if(isList) {
                	if(smallFontViewer != null) {
                	    gridData.heightHint = ((Table) control).getItemHeight() * rows;
                	} else {
                	    gridData.heightHint = ((org.eclipse.swt.widgets.List) control).getItemHeight() * rows;
                	}
                } else {
                	gridData.heightHint = ((Text) control).getLineHeight() * rows;
                }
            } else {
            	if(labelOnTop) {
                // Without rows, a control under a top label takes the group's current client
                // height minus 5 pixels.
                gridData.heightHint = parent.getClientArea().height - 5;
                gridData.grabExcessVerticalSpace = true;
            	}
            }
        }
        control.setLayoutData(gridData);
        control.setData(property);
        if(isText) {
            int textLimit;
            // Text fields with these ids are captured for the button and menu actions of other
            // properties.
            String id = getAttribute(property, "id");
            if(id != null) {
                if (id.equals("sourceNameFCT")){
                   	srcNameTxt = (Text) control;
                }
                else if (id.equals("destNameFCT")){
                	destNameTxt = (Text) control;
                }
                else if (id.equals("updateDestName")){
                	updateDestNameTxt = (Text) control;
                }
                else if (id.equals("sqlDriverText")){
                	sqlDriverTxt = (Text) control;
                }
                else if (id.equals("rgbMapText")){
                	rgbMapText = (Text) control;
                }
            }            	
            Text myText = (Text) control;

            // A non-zero echoChar masks the typed characters.
            char echoChar = getCharacterAttribute(property, "echoChar", (char) 0);
            if(echoChar != 0) {
                myText.setEchoChar(echoChar);
            }
            // textLimit defaults to Text.LIMIT, the widget's maximum, so only a lower limit is
            // applied.
            textLimit = getIntegerAttribute(property, "textLimit", Text.LIMIT);
            if(textLimit != Text.LIMIT) {
                myText.setTextLimit(textLimit);
            }
            myText.setEditable(editable);
            if(needEditButton) {
            	addEditButtons(parent, property, myText, false, false, false);
            }
            // contextMenu=SQLDBMenu adds a submenu whose items fill this field with a sample
            // connection URL and the field captured by id sqlDriverText with the matching driver
            // class, so that field must be on the same panel.
            String contextMenu = getAttribute(property, "contextMenu");
            if ((contextMenu != null) && contextMenu.equals("SQLDBMenu")) {
				Menu sqlMenu;
				SelectionListener sqlListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						String menuName = ((MenuItem) e.getSource()).getText();
						switch(menuName){
						case "DB2":
							myText.setText("jdbc:db2://localhost:50000/SAMPLE:currentSchema=XXXXXX");
							sqlDriverTxt.setText("com.ibm.db2.jcc.DB2Driver");
							break;
						case "H2":
							myText.setText("jdbc:h2:~/myDB");
							sqlDriverTxt.setText("org.h2.Driver");
							break;
						case "Oracle":
							myText.setText("jdbc:oracle:thin:@localhost:1521:xe");
							sqlDriverTxt.setText("oracle.jdbc.OracleDriver");
							break;
						case "PostgreSQL":
							myText.setText("jdbc:postgresql://localhost/dbname");
							sqlDriverTxt.setText("org.postgresql.Driver");
							break;
						case "MariaDB":
							myText.setText("jdbc:mariadb://localhost/dbname");
							sqlDriverTxt.setText("org.mariadb.jdbc.Driver");
							break;
						case "MySQL":
							myText.setText("jdbc:mysql:localhost:3306/dbname");
							sqlDriverTxt.setText("com.mysql.jdbc.Driver");
							break;
						case "SQLServer":
							myText.setText("jdbc:sqlserver://localhost;databaseName=xxxxxxx");
							sqlDriverTxt.setText("com.microsoft.sqlserver.jdbc.SQLServerDriver");
							break;
						}
					}
				};
				sqlMenu = new Menu(myText);
				myText.setMenu(sqlMenu);
				MenuItem sqlMenuItem = new MenuItem(sqlMenu, SWT.CASCADE);
				sqlMenuItem.setText("Insert connection url/driver for");

				Menu db2SubMenu = new Menu(sqlMenuItem);
				sqlMenuItem.setMenu(db2SubMenu);

				MenuItem db2MenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				db2MenuItem.addSelectionListener(sqlListener);
				db2MenuItem.setText("DB2");

				MenuItem h2MenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				h2MenuItem.addSelectionListener(sqlListener);
				h2MenuItem.setText("H2");

				MenuItem oracleMenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				oracleMenuItem.addSelectionListener(sqlListener);
				oracleMenuItem.setText("Oracle");

				MenuItem postgresSQLMenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				postgresSQLMenuItem.addSelectionListener(sqlListener);
				postgresSQLMenuItem.setText("PostgreSQL");

				MenuItem mariadbMenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				mariadbMenuItem.addSelectionListener(sqlListener);
				mariadbMenuItem.setText("MariaDB");

				MenuItem mysqlMenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				mysqlMenuItem.addSelectionListener(sqlListener);
				mysqlMenuItem.setText("MySQL");

				MenuItem sqlServerMenuItem = new MenuItem(db2SubMenu, SWT.NONE);
				sqlServerMenuItem.addSelectionListener(sqlListener);
				sqlServerMenuItem.setText("SQLServer");
			}
        } else if(isCombo) {
            final Combo comboControl = (Combo) control;
            int textLimit;
            // Combos with these ids are captured for the font buttons.
            String id = getAttribute(property, "id");
            if(id != null) {
                if (id.equals("FixedFont")){
                   	fixedFontCombo = (Combo) control;
                }
                else if (id.equals("SmallFont")){
                	smallFontCombo = (Combo) control;
                }
                else if (id.equals("MediumFont")){
                	mediumFontCombo = (Combo) control;
                }
                else if (id.equals("LargeFont")){
                	largeFontCombo = (Combo) control;
                }
            }            	
            textLimit = getIntegerAttribute(property, "textLimit", Text.LIMIT);
            if(textLimit != Text.LIMIT) {
                comboControl.setTextLimit(textLimit);
            }
        	// Combo items are the localized labels of the choices.
        	String[] items = getLabels(choices);
            if(items != null) {
            	comboControl.setItems(items);
            }
        	// In a read-only combo, keys typed less than a second apart build a prefix and select
        	// the first item starting with it; a longer pause starts a new prefix from that key.
        	// Example: typing a then b quickly selects the first item starting with ab.
        	if(!editable) {
        		// type-ahead: keys pressed within a second of each other select the first item with that prefix
        	    comboControl.addKeyListener(new KeyAdapter() {
        	    	long lastkey = 0;
        	    	String keyBuffer = "";
            		public void keyPressed(KeyEvent e) {
            			// The event time is an unsigned 32-bit millisecond count, masked into a
            			// long before subtracting.
            			long time = e.time & 0xFFFFFFFFL;
            			long diff = time - lastkey;
            			lastkey = time;
            			if(diff < 1000) {
            				keyBuffer = keyBuffer + e.character;
            				comboControl.indexOf(keyBuffer);
            				int i = 0;
            				for(String item : items) {
            					if(item.startsWith(keyBuffer)) {
            						comboControl.select(i);
            						break;
            					}
            					i++;
            				}
            			} else {
            				keyBuffer = "" + e.character;
            			}
            		}
        	    });				
        	}
            // multi combos are packed so the open list shows all items.
            if(multi) {
	        	comboControl.pack();
    	        comboControl.redraw();
            }
        } else {
            // Read-only lists show the choice labels, sorted when sorted=true.
            if(choices != null) {
            	String[] items = getLabels(choices);
                if(items != null) {
                    boolean sorted = getBooleanAttribute(property, "sorted", false);
                    if (fixedFontViewer != null){
    	                if(sorted) {
    	                	fixedFontViewer.setComparator(new ViewerSorter() {
    	                	});
    	                }
                		fixedFontViewer.add(items);
                    } else {
    	                if(sorted) {
    	                	smallFontViewer.setComparator(new ViewerSorter() {
    	                	});
    	                }
                		smallFontViewer.add(items);                	
                    }
                }
            }
            // Editable lists get Add, Edit, Remove and Up/Down buttons.
            if(editable) {
            	addEditButtons(parent, property, control);
            }
        }
        if(foreground != null) {
            control.setForeground(foreground);
        }
        if(!enabled) {
            control.setEnabled(false);
        }
        if(!visible) {
            control.setVisible(false);
        }
        toolTipHandler.activateHoverHelp(control);

        // Actions run when an item of a check-box table is checked or unchecked.
        final List selectActions = getSelectActions(property);
        final List deselectActions = getDeselectActions(property);
	    final Control fieldEditorControl = control;
	    final boolean fieldEditorEditable = editable;
	    final boolean fieldEditorIsMulti = multi;
	    final List<Node> fieldEditorChoices = choices;
		String preferenceName = getAttribute(property, "preferenceName");
		if((preferenceName != null) && (preferenceName.length() > 0)) {
			// This is a preference -- dynamically create a field editor for it.
			FieldEditor fieldEditor = null;
	        // Value forms: text stores the transformed text; a combo stores the selected choice's
	        // value, or the typed text when editable; a read-only list or check table stores the
	        // selected choices' values joined by commas; an editable list stores all its items
	        // joined by commas.
	        class TextFieldEditor extends FieldEditor implements GenericPropertyEditor {
	        	private String oldValue = "";
	        	private boolean isValid = true;
	        	private List<Node> choices = fieldEditorChoices;
	        	
	        	public TextFieldEditor() {
	        		super();
	        		if(isText) {
	        			final Text textField = (Text) fieldEditorControl;
	        			final ModifyListener myModifyListener;
	        			// Every keystroke revalidates, as required fields must be non-blank, and
	        			// reports the transformed text as the new value.
	        			textField.addModifyListener(myModifyListener = new ModifyListener() {
							@Override
							public void modifyText(ModifyEvent e) {
								setPresentsDefaultValue(false);
								boolean oldState = isValid;
								refreshValidState();
								if(isValid != oldState) {
									fireStateChanged(IS_VALID, oldState, isValid);
								}
								String newValue = transform(property, textField.getText());
								if(newValue == null) {
									newValue = "";
								}
								if(!newValue.equals(oldValue)) {
									fireValueChanged(VALUE, oldValue, newValue);
									oldValue = newValue;
								}
							}
	        			});
	        			textField.addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(DisposeEvent e) {
								if(myModifyListener != null) {
									textField.removeModifyListener(myModifyListener);
								}
							}
	        			});
	        		} else if(isCombo) {
	        			final Combo combo = (Combo) fieldEditorControl;
	        			final ModifyListener comboModifyListener;
	        			// Read-only combos change only through selection, so only editable ones
	        			// listen for typing.
	        			if(fieldEditorEditable) {
	        				combo.addModifyListener(comboModifyListener = new ModifyListener() {
								@Override
								public void modifyText(ModifyEvent e) {
									setPresentsDefaultValue(false);
									boolean oldState = isValid;
									refreshValidState();
									if(isValid != oldState) {
										fireStateChanged(IS_VALID, oldState, isValid);
									}
									String newValue = combo.getText();
									if(newValue == null) {
										newValue = "";
									}
									if(!newValue.equals(oldValue)) {
										fireValueChanged(VALUE, oldValue, newValue);
										oldValue = newValue;
									}
								}
	        				});
	        			} else {
	        				comboModifyListener = null;
	        			}
	        			final SelectionListener mySelectionListener;
	        			combo.addSelectionListener(mySelectionListener = new SelectionAdapter() {
							@Override
							public void widgetSelected(SelectionEvent e) {
								setPresentsDefaultValue(false);
								boolean oldState = isValid;
								refreshValidState();
								if(isValid != oldState) {
									fireStateChanged(IS_VALID, oldState, isValid);
								}
								String newValue = combo.getText();
								if(!newValue.equals(oldValue)) {
									fireValueChanged(VALUE, oldValue, newValue);
									oldValue = newValue;
								}
							}
	        			});
	        			combo.addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(DisposeEvent e) {
								if(comboModifyListener != null) {
									combo.removeModifyListener(comboModifyListener);
								}
								if(mySelectionListener != null) {
									combo.removeSelectionListener(mySelectionListener);
								}
							}
	        			});
	        		} else if(!fieldEditorEditable) {
	        			if (fixedFontViewer != null){
		        			final ISelectionChangedListener mySelectionChangedListener;
		        			// Reports the selected labels as a comma list whenever they change.
		        			fixedFontViewer.addSelectionChangedListener(mySelectionChangedListener = new ISelectionChangedListener() {
								@Override
								public void selectionChanged(SelectionChangedEvent event) {
									String[] selectedLabels;
									List list = ((IStructuredSelection) fixedFontViewer.getSelection()).toList();
									selectedLabels = new String[list.size()];
									list.toArray(selectedLabels);
									String newValue = getCommaSeparatedListFromArray(selectedLabels);
									if(newValue == null) {
										newValue = "";
									}
									if(!newValue.equals(oldValue)) {
										setPresentsDefaultValue(false);
										fireValueChanged(VALUE, oldValue, newValue);
										oldValue = newValue;
									}
								}
		        			});
		        			fixedFontViewer.getControl().addDisposeListener(new DisposeListener() {
								@Override
								public void widgetDisposed(DisposeEvent e) {
									if(mySelectionChangedListener != null) {
										fixedFontViewer.removeSelectionChangedListener(mySelectionChangedListener);
									}
								}
		        			});
	        			} else {
	        				final ICheckStateListener myCheckStateListener;
	        				// Unchecking runs the property's deselect actions first; the checked
	        				// labels are then reported as a comma list, and select actions run
	        				// only after a check that changed the value.
	        				smallFontViewer.addCheckStateListener(myCheckStateListener = new ICheckStateListener() {

								@Override
								public void checkStateChanged(CheckStateChangedEvent event) {
	        						if(deselectActions != null) {
	        							if(!event.getChecked()) {
		        							performDeselectActions(property, deselectActions);
	        							}
	        						}

									String[] checkedLabels;
									Object[] checked = smallFontViewer.getCheckedElements();
									if(checked == null) {
										checkedLabels = null;
									} else {
										int length = checked.length;
										checkedLabels = new String[length];
										for(int i = 0; i < length; i++) {
											String strobj = (String) checked[i];
											checkedLabels[i] = strobj;
										}
									}
									String newValue = getCommaSeparatedListFromArray(checkedLabels);
									if(newValue == null) {
										newValue = "";
									}
									if(!newValue.equals(oldValue)) {
										setPresentsDefaultValue(false);
										fireValueChanged(VALUE, oldValue, newValue);
										oldValue = newValue;
										if(selectActions != null) {
		        							if(event.getChecked()) {
			        							performSelectActions(property, selectActions);
		        							}
										}
									}
								}
	        				});
		        			smallFontViewer.getTable().addDisposeListener(new DisposeListener() {
								@Override
								public void widgetDisposed(DisposeEvent e) {
									if(myCheckStateListener != null) {
										smallFontViewer.removeCheckStateListener(myCheckStateListener);
									}
								}
		        			});	        				
	        			}
	        		} else {
	        			final org.eclipse.swt.widgets.List list;
	        			final Listener myListener;
	        			list = fixedFontViewer.getList();
	        			// Editable lists report through synthetic Modify events sent by the edit
	        			// buttons; the value is all items.
	        			list.addListener(SWT.Modify, myListener = new Listener() {

							@Override
							public void handleEvent(Event event) {
								String ihaveselected[] = list.getItems();
								String newValue = getCommaSeparatedListFromArray(ihaveselected);
								if(newValue == null) {
									newValue = "";
								}
								if(!newValue.equals(oldValue)) {
									setPresentsDefaultValue(false);
									fireValueChanged(VALUE, oldValue, newValue);
									oldValue = newValue;
								}
							}
	        			});
	        			list.addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(DisposeEvent e) {
								if(myListener != null) {
									list.removeListener(SWT.Modify, myListener);
								}
							}
	        			});
	        		}
					// Sets the initial validity from the control's current content.
					refreshValidState();
	        	}

				@Override
				public Element getProperty() {
					return property;
				}

				/**
				 * Re-reads the choices, which may come from a linked element or variable, and
				 * refills the control while keeping the current selection; oldValue is cleared so
				 * the next load reports a change.
				 */
				public void refresh() {
					oldValue = "";
	        		choices = getChoices(property);
	        		if(choices == null) {
	        			return;
	        		}
	                if(isCombo) {
	                    Combo combo = (Combo) fieldEditorControl;
	                	String[] items = getLabels(choices);
	                    if(items != null) {
	                    	int selection = combo.getSelectionIndex();
	                        combo.setItems(items);
	                    	if(fieldEditorIsMulti) {
	                    		combo.pack();
	                        	combo.redraw();
	                    	}
	                        combo.select(selection);
	                    } else {
	                        combo.removeAll();
	                    }
	                } else {
	                	String[] items = getLabels(choices);
	                    if(items != null) {
		                    if (fixedFontViewer != null){
		    	        		ISelection selection = fixedFontViewer.getSelection();
		    	        		fixedFontViewer.getList().removeAll();
		                    	fixedFontViewer.add(items);
		        	            fixedFontViewer.setSelection(selection, true);
		                    } else if (smallFontViewer != null){
		                    	ISelection selection = smallFontViewer.getSelection();
		        	    		smallFontViewer.getTable().removeAll();
		                    	smallFontViewer.add(items);
		        	            smallFontViewer.setSelection(selection, true);	
		                    }
	                    }
	                }
				}

				/**
				 * Only required text and combo fields can be invalid, and only while blank.
				 */
				public void refreshValidState() {
					isValid = true;
					if(isCombo || isText) {
						if(getBooleanAttribute(property, "required", false)) {
							String newValue = null;
							if(isCombo) {
								newValue = ((Combo) fieldEditorControl).getText();
							} else {
								newValue = transform(property, ((Text) fieldEditorControl).getText());
							}
							if((newValue == null) || (newValue.trim().length() == 0)) {
								isValid = false;
							}
						}
					}
				}

				@Override
				public boolean isValid() {
					return isValid;
				}
	    		
				@Override
				public void setEnabled(boolean enabled, Composite parent) {
					fieldEditorControl.setEnabled(enabled);
				}

				@Override
				public int getNumberOfControls() {
					return 1;
				}

				@Override
				protected void adjustForNumColumns(int numColumns) {
				}

				@Override
				protected void doFillIntoGrid(Composite parent, int numColumns) {
				}

				@Override
				protected void createControl(Composite parent) {
					// intentionally do nothing
				}

				@Override
				protected void doLoad() {
					if(fieldEditorControl.isDisposed()) {
						// panel already disposed -- ignore this request
						return;
					}
					setPresentsDefaultValue(false);
					// A missing preference reads as an empty string.
					String value = getPreferenceStore().getString(getPreferenceName());
					setValue(value);
				}

				@Override
				protected void doLoadDefault() {
					if(fieldEditorControl.isDisposed()) {
						// panel already disposed -- ignore this request
						return;
					}
					setPresentsDefaultValue(true);
					String value = getPreferenceStore().getDefaultString(getPreferenceName());
					setValue(value);
				}

				@Override
				protected void doStore() {
					if(fieldEditorControl.isDisposed()) {
						// panel already disposed -- ignore this request
						return;
					}
		    		String value = getValue();
		    		if(value == null) {
		    			value = "";
		    		}
					getPreferenceStore().setValue(getPreferenceName(), value);
				}

				/**
				 * Puts a stored value into the control. Combos show the label of the matching
				 * choice, or the raw value when editable.
				 */
				private void setValue(String value) {
					if(isCombo) {
	            		Combo combo = (Combo) fieldEditorControl;
	            		String newValue = getLabelFromValue(choices, value);
	            		if((newValue == null) && fieldEditorEditable) {
	            			newValue = value;
	            		}
	            		if(newValue == null) {
	            			newValue = "";
	            		}
	                    combo.setText(newValue);
	                    oldValue = newValue;
	        		} else if(isText) {
	        			if(value == null) {
	        				value = "";
	        			}
	                    ((Text) fieldEditorControl).setText(value);
	                    oldValue = value;
	        		} else if(!fieldEditorEditable) {
	        			String[] selectedValues = getArrayFromCommaSeparatedList(value);
	        			if(selectedValues == null) {
	        		    	if (fixedFontViewer != null){
	        		    		fixedFontViewer.setSelection(StructuredSelection.EMPTY);
	        		    	} else {
	        		    		smallFontViewer.setAllChecked(false);
	        		    	}
	        		    	return;
	        			}
	        			int length = selectedValues.length;
	        			List<String> selectedLabelList = new ArrayList<String>();
	        			String newValue = "";
	        			for(int i = 0; i < length; i++) {
	        				String newLabel = getLabelFromValue(choices, selectedValues[i]);
	        				if(newLabel != null) {
	        					selectedLabelList.add(newLabel);
	        					if(newValue.length() == 0) {
	        						newValue = newLabel;
	        					} else {
	        						newValue += "," + newLabel;
	        					}
	        				}
	        			}
						String[] selectedLabels = new String[selectedLabelList.size()];
						selectedLabelList.toArray(selectedLabels);
						if (fixedFontViewer != null){
							fixedFontViewer.setSelection(new StructuredSelection(selectedLabels), true);
						} else {
							smallFontViewer.setCheckedElements(selectedLabels);
						}
	        			oldValue = newValue;
	        		} else {
	        			// ---------------- vertical multi-edit field below
	        			org.eclipse.swt.widgets.List controlList = fixedFontViewer.getList();
	        			// The editable list is rebuilt from the stored comma list, one entry per
	        			// item.
	        			controlList.removeAll();
	        			if(value == null || value.trim().length() == 0) {
	        				oldValue = "";
	        				return;
	        			}
	        			String[] selectedValues = getArrayFromCommaSeparatedList(value);
	        			if((selectedValues == null) || (selectedValues.length == 0)) {
	        				oldValue = "";
	        				return;
	        			}
	        			String newValue = getCommaSeparatedListFromArray(selectedValues);
	        			fixedFontViewer.add(selectedValues);
	        			oldValue = newValue;
	        		}
				}

		        /**
		         * Reads the control back into its stored form; blank results become null, which
		         * doStore writes as an empty string.
		         */
		        private String getValue() { 
		        	String value = null;
		        	if(isCombo) {
		        		String newValue = ((Combo) fieldEditorControl).getText();
		        		// A combo label is mapped back to its choice value; typed text is kept as
		        		// is only when editable.
		        		value = getValueFromLabel(choices, newValue);
		        		if((value == null) && fieldEditorEditable) {
		        			value = newValue;
		        		}
		        		if((value != null) && (value.trim().length() == 0)) {
		        			value = null;
		        		}
		        	} else if(isText) {
	                    value = transform(property, ((Text) fieldEditorControl).getText());
	                    if(value.trim().length() == 0) {
	                    	value = null;
	                    }
	                } else if(!fieldEditorEditable) {
	                	String arrayOfValues[] = null;
	        			if (fixedFontViewer != null){
	        				List list;
	        				// The selected labels are mapped back to choice values in selection
	        				// order.
	        				list = ((IStructuredSelection) fixedFontViewer.getSelection()).toList();
	        				if(list == null) {
	        					arrayOfValues = new String[0];
	        				} else {
	        					arrayOfValues = new String[list.size()];
	        					list.toArray(arrayOfValues);
	        				}
	        			} else {
	                		Object checked[] = smallFontViewer.getCheckedElements();
							if(checked == null) {
								arrayOfValues = null;
							} else {
								int length = checked.length;
								arrayOfValues = new String[length];
								for(int i = 0; i < length; i++) {
									String strobj = (String) checked[i];
									arrayOfValues[i] = strobj;
								}
							}
	        			}
	        			if(arrayOfValues == null) {
	        				return null;
	        			}
	        			int length = arrayOfValues.length;
	        			String selectedValue = "";
	        			for(int i = 0; i < length; i++) {
	        				String newValue = getValueFromLabel(choices, arrayOfValues[i]);
	        				if(newValue != null) {
		    					if(selectedValue.length() == 0) {
		    						selectedValue = newValue;
		    					} else {
		    						selectedValue += "," + newValue;
		    					}     					                	
	        				}
	        			}
	        			if(selectedValue.trim().length() == 0) {
	        				value = null;
	        			} else {
	        				value = selectedValue;
	        			}
	                } else { // vertical editing list
	        			String items[] = fixedFontViewer.getList().getItems();
	        			if((items == null) || (items.length == 0)) {
	        				value = null;
	        			} else {
	        				value = getCommaSeparatedListFromArray(items);
	        			}
	        		}
	        		return value;
		        }
	        };
	        fieldEditor = new TextFieldEditor();
			fieldEditor.setPreferenceName(preferenceName);
			// The default is resolved for variables and localized before it is registered in the
			// page store.
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
		    if(defaultValue != null) {
		    	getPreferenceStore().setDefault(preferenceName, defaultValue);
		    }
			addField(fieldEditor);
		}		
    }

	/*
	 * Applies the "namevalue" actions in the list to the preference store:
	 * a null localized value restores the default, anything else is stored.
	 */
	private void performDeselectActions(Element elem, List<Node> actions) {
		// Names and values may contain ${...} variables resolved against the property. Example:
		// name=p,q value=1 sets p and q to 1, since a single value is reused for names without
		// their own list entry; name=p,q value=1,2 sets p=1 and q=2.
		if (actions == null) {
			return;
		}

		for (int i = 0, n = actions.size(); i < n; i++) {
			Element e = (Element) actions.get(i);
			if (!"namevalue".equals(getAttribute(e, "type"))) {
				continue;
			}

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
					// A null value, such as a missing value attribute, resets the named preference
					// to its default.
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

	/*
	 * Applies the "namevalue" actions in the list to the preference store:
	 * a null localized value restores the default, anything else is stored.
	 */
	private void performSelectActions(Element elem, List<Node> actions) {
		// Runs when an item of a check-box table is checked; the mapping from names to values is
		// the same as for deselect actions.
		if (actions == null) {
			return;
		}

		for (int i = 0, n = actions.size(); i < n; i++) {
			Element e = (Element) actions.get(i);
			if (!"namevalue".equals(getAttribute(e, "type"))) {
				continue;
			}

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

	/**
	 * A table in a titled group. With choices, rows are fixed and carry check boxes, and each
	 * checked row writes the names and values its templates resolve to; without choices, rows are
	 * editable and get edit buttons when an add dialog exists. The undefineTable id adds in-place
	 * cell editing and a popup menu.
	 */
	@SuppressWarnings("unchecked")
	private void showTableProperty(Composite parent, final Element property, int nRowSpan, int nColSpan) {

		boolean bEnabled = getBooleanAttribute(property, "enabled", true);
		boolean bShow = getBooleanAttribute(property, "visible", true);
		final Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		boolean multiSelect = getBooleanAttribute(property, "multi", false);
		final List<Element> choices = (List<Element>) (List<?>) getChoices(property);
		int addButtons = 0;

		// A table is editable exactly when it has no choices.
		boolean editable = choices == null;

		if (editable) {
			Element addlProperty = getAddDialogProperty(property);
			if (addlProperty != null) {
				addButtons = 1;
			}
		}

		Group comp = null;
		String sText = getAttribute(property, "label");
		if (sText == null) {
			sText = "";
		}

		int groupBorder = SWT.SHADOW_ETCHED_IN;
		String value = getAttribute(property, "border");
		if (value != null) {
			if ("none".equals(value)) {
				groupBorder = SWT.SHADOW_NONE;
			} else if ("in".equals(value)) {
				groupBorder = SWT.SHADOW_IN;
			} else if ("out".equals(value)) {
				groupBorder = SWT.SHADOW_OUT;
			} else if ("etchedOut".equals(value)) {
				groupBorder = SWT.SHADOW_ETCHED_OUT;
			}
		}
		Composite c = parent;
		comp = new Group(c, groupBorder);
		if (font != null) {
			comp.setFont(font);
		}
		comp.setText(toLocalizedString(sText));

		GridLayout mainLayout = new GridLayout();
		if (addButtons != 0) {
			mainLayout.numColumns = 2;
		}
		comp.setLayout(mainLayout);
		GridData data2 = new GridData(GridData.FILL_BOTH);
		data2.horizontalSpan = nColSpan;
		data2.verticalSpan = nRowSpan;
		comp.setLayoutData(data2);
		if (!bEnabled) {
			comp.setEnabled(false);
		}
		if (!bShow) {
			comp.setVisible(false);
		}
		if (fgColor != null) {
			comp.setForeground(fgColor);
		}
		parent = comp;

		// Multi-selection applies only to editable tables; choice tables use check boxes without a
		// visible selection.
		int style = SWT.SINGLE;
		if (multiSelect && editable) {
			style = SWT.MULTI;
		}
		style |= SWT.BORDER;
		if (!editable) {
			style |= SWT.CHECK | SWT.HIDE_SELECTION;
		} else {
			style |= SWT.FULL_SELECTION;
		}
		boolean vScroll = getBooleanAttribute(property, "vScroll", false);
		if (vScroll) {
			style |= SWT.V_SCROLL;
		}
		boolean hScroll = getBooleanAttribute(property, "hScroll", false);
		if (hScroll) {
			style |= SWT.H_SCROLL;
		}

		Table table = new Table(parent, style);
		String id = getAttribute(property, "id");
		if (id != null) {
			 // The file-mapping table is captured for the updateDest button.
			 if (id.equals("fileMappingTable")) {
				 fileMappingTable = table;
			 } 
		}		
		if (font != null) {
			table.setFont(font);
		}

		GridData data4 = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		// rows fixes the height to that many items; otherwise the table fills the group's current
		// client height minus 5 pixels.
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			data4.verticalAlignment = SWT.BEGINNING;
			data4.heightHint = rows * table.getItemHeight();
		} else {
			data4.heightHint = parent.getClientArea().height - 5;
			data4.grabExcessVerticalSpace = true;
		}

		table.setLayoutData(data4);
		table.setData(property);

		table.setLinesVisible(getBooleanAttribute(property, "linesVisible", true));
		table.setHeaderVisible(getBooleanAttribute(property, "headerVisible", true));
		if (fgColor != null) {
			table.setForeground(fgColor);
		}

		// Columns come from the table's properties child, one column per property element.
		List<Element> columnProperties = (List<Element>) (List<?>) getProperties(property);
		if (columnProperties != null) {
			for (Element columnProperty : columnProperties) {
				showTableColumnProperty(table, columnProperty);
			}
		}

		// Choice tables get one row per choice; editable tables start empty and are filled when
		// the field loads.
		if (choices != null) {
			for (Element choice : choices) {
				TableItem item = new TableItem(table, SWT.NONE);
				showTableItemChoice(item, choice);
			}
		} else {
			if (addButtons != 0) {
				addEditButtons(parent, property, table);
			}
		}

		if (!bEnabled) {
			table.setEnabled(false);
		}
		if (!bShow) {
			table.setVisible(false);
		}
		toolTipHandler.activateHoverHelp(table);

		final Control tableControl = table;
		// Its value is the list of table items. Loading rebuilds rows from store keys that match
		// the table's templates; storing writes each row's resolved names and values back and
		// resets names no longer produced by any row.
		class TableFieldEditor extends FieldEditor implements GenericPropertyEditor {

			private List<TableItem> oldValues = new ArrayList<TableItem>();

			public TableFieldEditor() {
				if (!editable) {
					final Listener listener;
					// Reports check changes of choice rows as value changes carrying the item
					// lists.
					table.addListener(SWT.Selection, listener = new Listener() {
						@Override
						public void handleEvent(Event event) {
							if (event.detail != SWT.CHECK)
								return;
							TableItem item = (TableItem) event.item;
							List<TableItem> values = new ArrayList<TableItem>();
							Collections.copy(oldValues, values);
							if (item.getChecked()) {
								if (values.contains(item)) {
									values.remove(item);
								}
							} else {
								if (!values.contains(item)) {
									values.add(item);
								}
							}

							setPresentsDefaultValue(false);
							fireValueChanged(VALUE, oldValues, values);
							oldValues = values;
						}
					});
					table.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (listener != null) {
								table.removeListener(SWT.Selection, listener);
							}
						}
					});

				} else {
					final Listener itemsListener;
					// Editable tables report through synthetic Modify events sent by the edit
					// buttons and actions.
					table.addListener(SWT.Modify, itemsListener = new Listener() {
						@Override
						public void handleEvent(Event e) {
							TableItem[] items = table.getItems();
							if (items == null)
								return;
							List<TableItem> values = Arrays.asList(items);
							setPresentsDefaultValue(false);
							fireValueChanged(VALUE, oldValues, values);
							oldValues = values;
						}
					});

					table.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (itemsListener != null) {
								table.removeListener(SWT.Modify, itemsListener);
							}
						}
					});
				}
			}

			@Override
			public Element getProperty() {
				return property;
			}

			@Override
			public void refresh() {
				// Nothing to do
			}

			@Override
			protected void createControl(Composite parent) {

			}

			public void setEnabled(boolean bEnable, Composite parent) {
				if (tableControl.isDisposed())
					return;

				tableControl.setEnabled(bEnable);
			}

			@Override
			public int getNumberOfControls() {
				return 1;
			}

			@Override
			protected void doFillIntoGrid(Composite parent, int numColumns) {

			}

			@Override
			protected void adjustForNumColumns(int numColumns) {

			}

			@Override
			protected void doLoad() {
				// Panels already disposed ignore load and store requests.
				if (tableControl.isDisposed())
					return;

				setValues(false);
			}

			@Override
			protected void doLoadDefault() {
				if (tableControl.isDisposed())
					return;

				setValues(true);
			}

			@Override
			protected void doStore() {
				if (tableControl.isDisposed())
					return;

				Vector<String> previousNamesVector = null;
				// Every store key that matched a template before storing is collected first; keys
				// still produced by a row are rewritten and the rest are reset, so removed rows
				// vanish from the store. Unchecked choice rows produce a null value, written as an
				// empty string.
				String[] previousNames = getResolvedPreferenceNames(property);
				if (previousNames == null) {
					previousNamesVector = new Vector<String>();
				} else {
					previousNamesVector = new Vector<String>(Arrays.asList(previousNames));
				}

				String[][] preferenceNamesAndValues = getPreferenceNamesAndValues();
				if (preferenceNamesAndValues != null) {
					for (int x = 0; x < preferenceNamesAndValues.length; x++) {
						String name = preferenceNamesAndValues[x][0];
						String value = preferenceNamesAndValues[x][1];
						if (value == null) {
							value = "";
						}
						getPreferenceStore().setValue(name, value);
						previousNamesVector.remove(name);
					}
				}

				Enumeration<String> names = previousNamesVector.elements();
				while (names.hasMoreElements()) {
					String name = names.nextElement();
					getPreferenceStore().setToDefault(name);
				}
			}

			/**
			 * Fires a synthetic check selection for each item it changes, so the check listener
			 * sees programmatic changes too.
			 */
			private void setAllChecked(Table table, boolean state) {
				TableItem[] items = table.getItems();
				if (items == null) {
					return;
				}
				int len = items.length;
				for (int i = 0; i < len; i++) {
					if (items[i].getChecked() != state) {
						items[i].setChecked(state);
						// notify listeners
						Event e = new Event();
						e.detail = SWT.CHECK;
						e.item = items[i];
						table.notifyListeners(SWT.Selection, e);
					}
				}
			}

			@SuppressWarnings("unused")
			private TableItem[] getCheckedElements(Table table) {
				TableItem[] items = table.getItems();
				if (items == null) {
					return null;
				}
				ArrayList<TableItem> list = new ArrayList<TableItem>();
				for (TableItem item : items) {
					if (item.getChecked()) {
						list.add(item);
					}
				}
				int len = list.size();
				if (len == 0) {
					return null;
				}
				TableItem[] newItems = new TableItem[len];
				list.toArray(newItems);
				return newItems;
			}

			/**
			 * Checks the given items, sending the same synthetic event for each one it changes.
			 */
			private void setCheckedElements(Table table, TableItem[] items) {
				int len = items.length;
				for (int i = 0; i < len; i++) {
					if (!items[i].getChecked()) {
						items[i].setChecked(true);
						// notify listeners
						Event e = new Event();
						e.detail = SWT.CHECK;
						e.item = items[i];
						table.notifyListeners(SWT.Selection, e);
					}
				}
			}

			@SuppressWarnings("unchecked")
			private void setValues(boolean setDefault) {

				// Groups the matching store keys by the column values they produce, then sorts the
				// groups by that key. Choice tables check each choice row whose cells match a
				// stored value; editable tables are rebuilt with one row per group.
				HashMap<String, List<String>> map = getResolvedPreferenceNamesWithKeys(property);
				if (map == null)
					return;

				Set<String> keySet = map.keySet();
				int size = map.size();
				String[] keyList = new String[size];
				keySet.toArray(keyList);
				// Group keys are each column index followed by its text, for example 0MAIN1x for
				// column 0=MAIN and column 1=x, so rows come out sorted by their first column's
				// text.
				Arrays.sort(keyList);

				Table table = (Table) tableControl;
				int count = table.getItemCount();

				if (!editable) {
					List<TableItem> values = new ArrayList<TableItem>();
					List<TableItem> checked = new ArrayList<TableItem>();
					int len;
					// All rows are unchecked first, so only stored values end up checked.
					setAllChecked(table, false);
					for (int j = 0; j < size; j++) {
						List<String> keys = map.get(keyList[j]);
						len = keys.size();
						for (int i = 0; i < len; i++) {
							String key = keys.get(i);
							String defaultValue = setDefault ? getPreferenceStore().getDefaultString(key)
									: getPreferenceStore().getString(key);
							// A stored comma list can check several rows.
							String[] valueList = getArrayFromCommaSeparatedList(defaultValue);
							if (valueList == null) {
								continue;
							}
							int len2 = valueList.length;
							for (int v = 0; v < len2; v++) {
									String value = valueList[v];
									// The first choice row whose cell values match the columns
									// extracted from the key and value is checked.
									int match = getChoiceRowThatMatchesPreferenceNameAndValue(property, key, value, count);
									if (match >= 0) {
										TableItem item = table.getItem(match);
										if (item != null && !checked.contains(item)) {
											checked.add(item);
											values.add(item);
										}
									}
							}
						}
					}
					int len2 = checked.size();
					if (len2 == 0) {
						oldValues.clear();
						return;
					}
					TableItem[] checkedItems = new TableItem[len2];
					checked.toArray(checkedItems);
					// set checked and notify listeners
					setCheckedElements(table, checkedItems);
					oldValues = values;
				} else {
					List<TableItem> values = new ArrayList<TableItem>();
					table.removeAll();
					for (int j = 0; j < size; j++) {
						List<String> keys = map.get(keyList[j]);
						int len = keys.size();

						TableItem item;
						// A new row is appended per group; each key in the group writes the
						// columns its template extracts into that same row, so a name key and a
						// value key can fill different columns of one row.
						new TableItem(table, SWT.NONE);
						int rowIndex = table.getItemCount() - 1;
						for (int i = 0; i < len; i++) {
							String key = keys.get(i);
							String defaultValue = setDefault ? getPreferenceStore().getDefaultString(key)
									: getPreferenceStore().getString(key);
							// Values are not split for editable tables; the whole stored string is
							// matched against the value template.
							String[] valueList = { defaultValue };
							int len2 = valueList.length;
							item = table.getItem(rowIndex);

							int index = rowIndex;
							for (int v = 0; v < len2; v++) {
								if (v > 0) {
									index++;
									if (index == table.getItemCount()) {
										item = new TableItem(table, SWT.NONE);
									} else {
										item = table.getItem(index);
									}
								}

								String value = valueList[v];
								// Column values come back as index and text pairs.
								for (Object[] columnValue : getTableColumnValues(property, key, value)) {
									item.setText(((Integer) columnValue[0]).intValue(), (String) columnValue[1]);
								}
								values.add(item);
							}
						}
					}
					oldValues = values;
					// Report a value change when the programs table was marked dirty
					if (property.getAttribute("id").equals("programsTable") && programsTableIsDirty) {
						fireValueChanged(VALUE, oldValues, oldValues);
						programsTableIsDirty = false;
					}
				}

			}

			private String[][] getPreferenceNamesAndValues() {
				Table table = (Table) tableControl;
				TableItem[] items = table.getItems();
				if (items == null) {
					return null;
				}
				int len = items.length;
				List<String[]> list = new ArrayList<String[]>();
				for (int row = 0; row < len; row++) {
					TableItem item = items[row];
					// Each row's cell texts are resolved through the templates into name and value
					// pairs.
					int index = table.indexOf(item);
					String[][] entries = getResolvedValues(table, property, index);
					if (entries == null) {
						continue;
					}

					for (int i = 0; i < entries.length; i++) {
						String[] data = entries[i];
						// Unchecked choice rows keep their names but lose their value.
						if (!editable) {
							if (!item.getChecked()) {
								data[1] = null;
							}
						}
						list.add(data);
					}
				}
				len = list.size();
				if (len == 0) {
					return null;
				}
				String[][] values = new String[len][];
				list.toArray(values);
				return values;
			}

			/**
			 * Cell texts are keyed by their column index as a string ("0", "1", ...) so the
			 * templates' ${COLUMN:n} placeholders find them.
			 */
			private String[][] getResolvedValues(Table table, Element property, int index) {
				TableItem item = table.getItem(index);
				HashMap<String, String> map = new HashMap<String, String>();
				int nCols = table.getColumnCount();
				for (int i = 0; i < nCols; i++) {
					String value = item.getText(i);
					map.put(String.valueOf(i), value);
				}
				return GenericPropertyEditorPage.this.getResolvedValues(property, map);
			}
		}
		TableFieldEditor editor = new TableFieldEditor();

		// Set all default values now
		String[][] arrayOfNamesAndValues = getDefaultPreferenceNamesAndValues(property);
		if (arrayOfNamesAndValues != null && arrayOfNamesAndValues.length > 0) {
			int len2 = arrayOfNamesAndValues.length;

			for (int idx = 0; idx < len2; idx++) {
				String key = arrayOfNamesAndValues[idx][0];
				value = getResolvedString(arrayOfNamesAndValues[idx][1], property);
				if (key != null && value != null) {
					getPreferenceStore().setDefault(key, value);
				}
			}
		}
		addField(editor);
		
		// Extra editing for the table of undeclared keys: a plain left press records where the
		// user clicked, and the following selection opens an in-place editor in column 0 (the key)
		// or column 1 (the value) under that point.
		if (property.getAttribute("id").equals("undefineTable")) {
			propertiesTable = table;
			table.addMouseListener(new MouseListener() {

				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
					// Presses with a modifier key or another button clear the point, so they only
					// change the selection.
					if (e.button == 1 && (e.stateMask & SWT.CONTROL) == 0 && (e.stateMask & SWT.SHIFT) == 0) {
						xcursor = e.x;
						ycursor = e.y;
					} else {
						ycursor = 0;
						xcursor = 0;
					}
				}

				public void mouseUp(MouseEvent e) {
				}
			});;
			
		table.addSelectionListener(new SelectionListener() {
			int editCol = 0;
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// While an error message is on show, selection opens no editor until the error is
				// fixed.
				if (!errLabel.getText().isEmpty()) {
					e.doit = false;
					return;
					
				}
				// A fresh TableEditor is made per selection; the new text field is placed over the
				// cell at the end.
				final TableEditor tedit = new TableEditor(table);
				tedit.horizontalAlignment = SWT.LEFT;
				tedit.grabHorizontal = true;
				tedit.minimumWidth = 50;
				Control oldEditor = tedit.getEditor();
				if (oldEditor != null)
					oldEditor.dispose();

				final TableItem item = (TableItem)e.item;
				if (item == null) return;
				
				// A point outside both cells opens no editor.
				if (item.getBounds(0).contains(xcursor, ycursor)) {
					editCol = 0;
				} else if (item.getBounds(1).contains(xcursor, ycursor)) {
					editCol = 1;
				} else {
					return;
				}
				ycursor = 0;
				xcursor = 0;
				final String oldValue = item.getText(editCol).trim();
				
				// The editor starts with the cell's trimmed text, fully selected.
				final Text newEditor = new Text(table, SWT.NONE);
				newEditor.setText(oldValue);
				Listener textListener = new Listener() {

					@Override
					public void handleEvent(Event e) {
						
						String value = newEditor.getText().trim();
						boolean update = false;
						int direction = 0;
						// Focus loss, Return and Tab commit; Tab and Shift-Tab also move on. Tab
						// from the key goes to the value, Tab from the value goes to the next
						// row's key (wrapping to the first row), and Shift-Tab moves back. Escape
						// cancels, except on a cell that was empty, where it commits so the blank
						// check runs.
						switch (e.type) {
						case SWT.FocusOut:
							update = true;
							break;
						case SWT.Traverse:
							switch (e.detail) {
							case SWT.TRAVERSE_RETURN:
								update = true;
								break;
							case SWT.TRAVERSE_TAB_PREVIOUS:
								// going backwards
								direction = 2;
								update = true;
								break;
							case SWT.TRAVERSE_TAB_NEXT:
								// going forwards
								direction = 1;
								update = true;
								break;
								
							case SWT.TRAVERSE_ESCAPE:
								if (oldValue.isEmpty()) {
									update = true;
								} else {
									newEditor.dispose();
									return;
								}
								break;
							}
							break;
						}
						if (update) {
							// Blank entries are refused; the message is set later on the UI
							// thread, and focus returns to the editor.
							if (value.isEmpty()) {
								Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										errLabel.setText("Property Name/Value cannot be blank");
										newEditor.setFocus();
									}
								});
								return;
							}
							// A new key may not be one the store already contains.
							if (editCol ==0 && !value.equals(oldValue) && getPreferenceStore().contains(value)) {
								Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										errLabel.setText("Duplicate Property Name");
										newEditor.setFocus();
									}
								});
								return;							
							}
							// Renaming a key resets the old and new keys, then stores the row's
							// value under the new key; editing a value stores it under the row's
							// key.
							if (editCol == 0) {
								getPreferenceStore().setToDefault(oldValue);
								getPreferenceStore().setToDefault(value);
								getPreferenceStore().setValue(value, item.getText(1));
							} else {
								getPreferenceStore().setValue(item.getText(0), value);
							}
							item.setText(editCol, value);
							newEditor.dispose();
							errLabel.setText("");
							if (direction > 0) {
								TableItem traverse = null;
								int selected = -1; 
								if (editCol == 0) {
									if (direction == 1) {
										traverse = item;
										selected = 1;
									} else {
										// Shift-Tab on the key of the first row stays put.
										if (table.getSelectionIndex() ==  0) return;
										selected = 1; //we always go to col 1, since we are selecting a new row
										int selectedRow = table.getSelectionIndex() - 1;
										table.setSelection(selectedRow);
										traverse = table.getItem(selectedRow);
									}
								} else {
									if (direction == 1) {
										//new selection
										selected = 0;
										int selRow = -1;
										// Tab from the value of the last row wraps to the first
										// row.
										if (table.getSelectionIndex() == table.getItemCount() -1) {
											selRow = 0;
										} else {
											selRow = table.getSelectionIndex() + 1;
										}
										table.setSelection(selRow);
										traverse = table.getItem(selRow);
									} else {
										traverse = item;
										selected = 0;
									}
								}
								// Moves the stored click point just inside the target cell and
								// fires a synthetic selection, which opens the editor there.
								xcursor = traverse.getBounds(selected).x+1;
								ycursor = traverse.getBounds(selected).y+1;
								Event ne = new Event();
								ne.item = traverse;
								table.notifyListeners(SWT.Selection, ne);
								
							}
						}
					
					}
				};
				newEditor.addListener(SWT.Traverse, textListener);
				newEditor.addListener(SWT.FocusOut, textListener);
				newEditor.selectAll();
				newEditor.setFocus();
				tedit.setEditor(newEditor, item, editCol);		
				
			}
			
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		
		// Popup menu for adding and deleting undeclared properties.
		Menu popupMenu = new Menu(table);
		table.setMenu(popupMenu);
		
		MenuItem addProp = new MenuItem(popupMenu,SWT.NONE);
		addProp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				// Adds a row with an empty key and placeholder value text and opens the key editor
				// on it; the store is updated once a key is committed.
				TableItem newItem = new TableItem(table, SWT.NONE);
				newItem.setText(new String[] {"", "Value"});
				table.setSelection(table.getItemCount()-1);
				xcursor = newItem.getBounds(0).x+1;
				ycursor = newItem.getBounds(0).y+1;
				Event addEvent = new Event();
				addEvent.item = newItem;
				table.notifyListeners(SWT.Selection, addEvent);
				
			}
		});
		addProp.setText("Add property");
		
		final MenuItem delProp = new MenuItem(popupMenu, SWT.NONE);
		delProp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Resets each selected key in the store, then removes the rows; items are gathered
				// first because removing by index would shift the later indices.
				ArrayList<TableItem> items = new ArrayList<TableItem>();
				int[] selectionIndices = table.getSelectionIndices();
				for (int index: selectionIndices) {
					items.add(table.getItem(index));
					getPreferenceStore().setToDefault(table.getItem(index).getText(0));
				}
				for (TableItem item: items) {
					table.remove(table.indexOf(item));
				}
			}
		});
		delProp.setText("Delete property");
		popupMenu.addMenuListener(new MenuListener() {

			@Override
			public void menuHidden(MenuEvent e) {
			}

			@Override
			public void menuShown(MenuEvent e) {
				// Delete property is enabled only while a row is selected.
				if (table.getSelectionIndex() == -1) {
					delProp.setEnabled(false);
				} else {
					delProp.setEnabled(true);
				}
			}
		});
	}
	}

	
	/**
	 * Column alignment follows justify, the label text is not localized, and the width defaults to
	 * 100 pixels when missing or not positive.
	 */
	private void showTableColumnProperty(Table parent, Element property) {
		int style = SWT.LEFT;
		String justify = getAttribute(property, "justify");
		if (justify != null) {
			if ("center".equals(justify)) {
				style = SWT.CENTER;
			} else if ("right".equals(justify)) {
				style = SWT.RIGHT;
			}
		}
		TableColumn tc = new TableColumn(parent, style);
		
		String label = getAttribute(property, "label");
		if (label != null) {
			tc.setText(label);
		}
		
		Image icon = getImageAttribute(property, null);
		if (icon != null) {
			tc.setImage(icon);
		}
		
		int width = getIntegerAttribute(property, "width", -1);
		if (width <= 0) {
			width = 100;
		}
		tc.setWidth(width);
		
		// Columns are resizable unless resizable=false.
		boolean resizable = getBooleanAttribute(property, "resizable", true);
		tc.setResizable(resizable);
	}
	
	/**
	 * The choice's own label and image go to column 0; nested choice children set columns 0, 1,
	 * ... in order and override them. grayed and checked apply only when present.
	 */
	private void showTableItemChoice(TableItem row, Element choice) {
		Image icon = getImageAttribute(choice, null);
		if (icon != null) {
			row.setImage(icon);
		}
		
		String label = getAttribute(choice, "label");
		if (label != null) {
			row.setText(label);
		}
		
		Color fgColor = getColorAttribute(choice, "fgColor", null);
		if (fgColor != null) {
			row.setForeground(fgColor);
		}
		
		if (getAttribute(choice, "grayed") != null) {
			boolean grayed = getBooleanAttribute(choice, "grayed", false);
			row.setGrayed(grayed);
		}
		
		if (getAttribute(choice, "checked") != null) {
			boolean checked = getBooleanAttribute(choice, "checked", false);
			row.setChecked(checked);
		}
		
		// Process cells in case the content contains images or labels
		@SuppressWarnings({ "rawtypes", "unchecked" })
		List<Element> children = (List) getChoices(choice);
		if (children != null) {
			int i = 0;
			for (Element cell : children) {
				icon = getImageAttribute(cell, null);
				if (icon != null) {
					row.setImage(i, icon);
				}
				
				label = getAttribute(cell, "label");
				if (label != null) {
					row.setText(i, label);
				}
				++i;
			}
		}
	}
	
	/**
	 * A tree in a titled group. For classchooser the tree shows the workspace's Java model
	 * filtered to the projects named by choices, and the value is the fully qualified names of
	 * selected types; otherwise the tree shows nested choices and the value is their values.
	 */
	private void showTreeProperty(Composite parent, final Element property, int vspan, int hspan) {
		boolean enabled = getBooleanAttribute(property, "enabled", true);
		boolean visible = getBooleanAttribute(property, "visible", true);
		Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		
		final List<Node> rootNodeChoices = getChoices(property);
		boolean isClassChooser = "classchooser".equalsIgnoreCase(getAttribute(property, "type"));
		boolean multi = getBooleanAttribute(property, "multi", false);
		
		String label = getAttribute(property, "label");
		if (label == null) label = "";
		
		int borderStyle = SWT.SHADOW_ETCHED_IN;
		String border = getAttribute(property, "border");
		if (border != null) {
			if ("none".equals(border)) {
				borderStyle = SWT.SHADOW_NONE;
			} else if ("in".equals(border)) {
				borderStyle = SWT.SHADOW_IN;
			} else if ("out".equals(border)) {
				borderStyle = SWT.SHADOW_OUT;
			} else if ("etchedOut".equals(border)) {
				borderStyle = SWT.SHADOW_ETCHED_OUT;
			}
		}
		final Group ctrl = new Group(parent, borderStyle);
		if (font != null) {
			ctrl.setFont(font);
		}
		ctrl.setText(toLocalizedString(label));
		ctrl.setLayout(new GridLayout());
		GridData gdata = new GridData(GridData.FILL_BOTH);
		gdata.horizontalSpan = hspan;
		gdata.verticalSpan = vspan;
		ctrl.setLayoutData(gdata);
		if (!enabled) ctrl.setEnabled(enabled);
		if (!visible) ctrl.setVisible(visible);
		if (fgColor != null) {
			ctrl.setForeground(fgColor);
			
		}		

		// Multi-selection is allowed only with multi=true.
		int style = SWT.BORDER;
		if (multi) {
			style |= SWT.MULTI;
		} else {
			style |= SWT.SINGLE;
		}
		if (getBooleanAttribute(property, "vScroll", false)) {
			style |= SWT.V_SCROLL;
		}
		if (getBooleanAttribute(property, "hScroll", false)) {
			style |= SWT.H_SCROLL;
		}
		final Tree ctrlTree = new Tree(ctrl, style);
		final TreeViewer treeViewer = new TreeViewer(ctrlTree);
		if (font != null) {
			ctrlTree.setFont(font);
		}
		gdata = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		// rows fixes the tree's height to that many items; otherwise it fills the group's current
		// client height minus 5 pixels.
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			gdata.verticalAlignment = SWT.BEGINNING;
			gdata.heightHint = ctrlTree.getItemHeight() * rows;
		} else {
			gdata.heightHint = ctrl.getClientArea().height - 5;
			gdata.grabExcessVerticalSpace = true;
		}
		ctrlTree.setLayoutData(gdata);	
		ctrlTree.setData(property);
		if (fgColor != null) {
			ctrlTree.setForeground(fgColor);
		}
		
		if (isClassChooser) {
			treeViewer.setContentProvider(new StandardJavaElementContentProvider());
			treeViewer.setLabelProvider(new JavaElementLabelProvider(1042) {

				@Override
				public String getText(Object element) {
					// Compilation units show their name without the extension, since
					// Signature.getQualifier cuts at the last dot, and a COBOL project's build
					// intermediate folder gets a fixed caption.
					if (element instanceof ICompilationUnit) {
						return Signature.getQualifier(((ICompilationUnit)element).getElementName());
					}
					if (element instanceof IPackageFragmentRoot) {
						IPackageFragmentRoot fcr = (IPackageFragmentRoot) element;
						IProject p = fcr.getJavaProject().getProject();
						if (CobolCore.isCobolProject(p) && CobolCore.getBuildIntermediateFolder(p).equals(fcr.getPath().toString())) {
							return "Elastic COBOL Executables";
						}
					}
					return super.getText(element);
				}
			});
		
			// Class choosers are sorted by default; choice trees only when sorted=true.
			boolean sorted = getBooleanAttribute(property, "sorted", true);
			if (sorted) {
				treeViewer.setComparator(new JavaElementComparator());
			}
			refreshClassChooserFilter(treeViewer, rootNodeChoices);
			// The input is the whole Java model; the filter narrows it to the chosen projects.
			treeViewer.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));
		} else if (rootNodeChoices != null) {
			treeViewer.setContentProvider(getTreeChoicesContentProvider("__root__", rootNodeChoices));
			treeViewer.setLabelProvider(getTreeChoicesLabelProvider());
			
			boolean sorted = getBooleanAttribute(property, "sorted", false);
			if (sorted) {
				treeViewer.setComparator(new ViewerSorter() {
					/* Use default comparator*/
				});
			}
			// __root__ is a sentinel input that the choices content provider recognizes as the top
			// of the tree.
			treeViewer.setInput("__root__");
		}
		if (!enabled) {
			ctrlTree.setEnabled(enabled);
		}
		if (!visible) {
			ctrlTree.setVisible(visible);
		}
		
		toolTipHandler.activateHoverHelp(ctrlTree);
		
		final Tree fieldEditorControl = ctrlTree;
		String preferenceName = getAttribute(property, "preferenceName");
		if (preferenceName != null && preferenceName.length() > 0) {
			
			// Tracks the tree selection as a comma list; only required trees can be invalid.
			class TreeFieldEditor extends FieldEditor implements GenericPropertyEditor {
				private String oldValue = "";
				private boolean isValid = true;

				public TreeFieldEditor() {
					final ISelectionChangedListener mySelectionChangedListener = new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							setPresentsDefaultValue(false);
							boolean oldState = isValid;
							refreshValidState();
							if (isValid != oldState) {
								fireStateChanged(IS_VALID, oldState, isValid);
							}
							String text = null;
							// Only compilation units count, each contributing its primary type's
							// fully qualified name.
							if (isClassChooser) {
								List<?> items = ((IStructuredSelection)treeViewer.getSelection()).toList();
								if (items != null) {
									int n = items.size();
									for (int i = 0; i < n; ++i) {
										IJavaElement e = (IJavaElement)items.get(i);
										if (e.getElementType() == IJavaElement.COMPILATION_UNIT) {
											IType type = ((ICompilationUnit)e).findPrimaryType();
											if (type != null) {
												if (text == null) {
													text = type.getFullyQualifiedName();
												} else {
													text += "," + type.getFullyQualifiedName();
												}
											}
										}
									}									
								}
							} else {
								@SuppressWarnings({ "rawtypes", "unchecked" })
								List items = ((IStructuredSelection)treeViewer.getSelection()).toList();
								// Choice trees report the labels of the selected choices.
								String[] projects = getLabels(items);
								text = getCommaSeparatedListFromArray(projects);
							}
							if (text == null) {
								text = "";
							}
							if (!text.equals(oldValue)) {
								fireValueChanged(VALUE, oldValue, text);
								oldValue = text;
							}
						}
					};
					treeViewer.addSelectionChangedListener(mySelectionChangedListener);
					treeViewer.getTree().addDisposeListener(new DisposeListener() {

						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (mySelectionChangedListener != null) {
								treeViewer.removeSelectionChangedListener(mySelectionChangedListener);
							}
						}
					});
					refreshValidState();
				}
				public boolean isValid() {
					return isValid;
				}
				/**
				 * A required tree needs a selection, and a required class chooser needs at least
				 * one compilation unit in it.
				 */
				public void refreshValidState() {
					boolean required = getBooleanAttribute(property, "required", false);
					if (required) {
						@SuppressWarnings("rawtypes")
						List items = ((IStructuredSelection)treeViewer.getSelection()).toList();
						if (items == null || items.size() == 0) {
							isValid = false;
							return;
						}
						if (isClassChooser) {
							int n = items.size();
							for (int i = 0; i < n; ++i) {
								if (items.get(i) instanceof ICompilationUnit) {
									isValid = true;
									return;
								}
							} 
							isValid = false;
							return;
						}
					}
					isValid = true;
				}
				public Element getProperty() {
					return property;
				}
				public void refresh() {
				}
				@Override
				protected void adjustForNumColumns(int numColumns) {
				}
				public void setEnabled(boolean enabled, Composite parent) {
					if (fieldEditorControl.isDisposed()) return;
					fieldEditorControl.setEnabled(enabled);
				}

				@Override
				public int getNumberOfControls() {
					return 1;
				}

				@Override
				protected void doLoad() {
					if (fieldEditorControl.isDisposed()) return;
					setPresentsDefaultValue(false);
					String value = getPreferenceStore().getString(getPreferenceName());
					setValue(value);
				}
				@Override
				protected void doLoadDefault() {
					if (fieldEditorControl.isDisposed()) return;
					setPresentsDefaultValue(true);
					String value = getPreferenceStore().getDefaultString(getPreferenceName());
					setValue(value);
				}
				@Override
				protected void doFillIntoGrid(Composite parent, int numColumns) {
				}
				@Override
				protected void doStore() {
					if (fieldEditorControl.isDisposed()) return;
					String text = getValue();
					if (text == null) { text = ""; }
					getPreferenceStore().setValue(getPreferenceName(), text);
				}
				@Override
				protected void createControl(Composite parent) {
				}
				
				/**
				 * A blank stored value clears the selection.
				 */
				private void setValue(String value) {
					String[] items = getArrayFromCommaSeparatedList(value);
					if (items == null) {
						treeViewer.setSelection(StructuredSelection.EMPTY);
						return;
					}
					int n = items.length;
					if (isClassChooser) {
						// Each stored name is looked up in every project named by the choices, so
						// a type found in two projects is selected twice.
						String[] projects = getLabels(rootNodeChoices);
						int nProjects = projects.length;
						IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
						List<IJavaElement> selection = new ArrayList<IJavaElement>();
						String text = "";
						for (int i = 0; i < n; ++i) {
							String name = items[i];
							for (int j = 0; j < nProjects; ++j) {
								IJavaProject jp = model.getJavaProject(projects[j]);
								if (jp != null) {
									try {
										IType type = jp.findType(name);
										if (type != null) {
											// Selects the compilation unit of a source type, or the
											// class file of a binary type; getValue and the
											// selection listener only read compilation units.
											ICompilationUnit cu = type.getCompilationUnit();
											selection.add(cu != null ? cu : type.getClassFile());
											if (text.length() == 0) {
												text = name;
											} else {
												text += "," + name;
											}
										}
									} catch (JavaModelException e) {
									}
								}
							}
						}
						IJavaElement[] selectedItems = new IJavaElement[selection.size()];
						selection.toArray(selectedItems);
						treeViewer.setSelection(new StructuredSelection(selectedItems), true);
						oldValue = text;
					} else {
						// Stored values map to choices anywhere in the nested choice tree; choices
						// without a label are skipped, and oldValue holds the labels.
						List<Element> selection = new ArrayList<Element>();
						String text = "";
						for (int i = 0; i < n; ++i) {
							String name = items[i];
							Element choice = getChoiceElementFromValue(rootNodeChoices, name);
							if (choice != null) {
								String label = getAttribute(choice, "label");
								if (label == null) {
									continue;
								}
								selection.add(choice);
								if (text.length() == 0) {
									text = label;
								} else {
									text += "," + label;
								}
							}
						}
						Element[] selectedItems = new Element[selection.size()];
						selection.toArray(selectedItems);
						treeViewer.setSelection(new StructuredSelection(selectedItems), true);
						oldValue = text;
					}
				}

				/**
				 * Reads the selection back as a comma list of type names or choice values; an
				 * empty selection gives null.
				 */
				private String getValue() {
					if (isClassChooser) {
						@SuppressWarnings("rawtypes")
						List items = ((IStructuredSelection)treeViewer.getSelection()).toList();
						int n = items.size();
						String value = "";
						for (int i = 0; i < n; ++i) {
							IJavaElement e = (IJavaElement)items.get(i);
							if (e.getElementType() == IJavaElement.COMPILATION_UNIT) {
								IType type = ((ICompilationUnit)e).findPrimaryType();
								if (type != null) {
									String fullyQualifiedName = type.getFullyQualifiedName();
									if (value.length() == 0) {
										value = fullyQualifiedName;
									} else {
										value += "," + fullyQualifiedName;
									}
								}
							}
						}
						if (value.trim().length() == 0) {
							value = null;
						}
						return value;
					} else {
						@SuppressWarnings("rawtypes")
						List items = ((IStructuredSelection)treeViewer.getSelection()).toList();
						int n = items.size();
						String value = "";
						for (int i = 0; i < n; ++i) {
							Element choice = (Element)items.get(i);
							String choiceValue = getAttribute(choice, "value");
							if (choiceValue != null) {
								if (value.length() == 0) {
									value = choiceValue;
								} else {
									value += "," + choiceValue;
								}
							}
						}
						if (value.trim().length() == 0) {
							value = null;
						}
						return value;
					}
				}
			}
			
			TreeFieldEditor editor = new TreeFieldEditor();
			editor.setPreferenceName(preferenceName);
			
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if (defaultValue != null) {
				getPreferenceStore().setDefault(preferenceName, defaultValue);
			}
			addField(editor);
		}
	}

	/**
	 * Shows only the projects named in the choices, source folders containing at least one visible
	 * package, packages holding Java resources, and elements of the accepted types; with no
	 * choices no project passes.
	 */
	private void refreshClassChooserFilter(final TreeViewer treeViewer, final List<Node> rootNodeChoices) {
		if (myFilter != null) treeViewer.removeFilter(myFilter);

		final List<String> projectsList;
		if (rootNodeChoices != null) {
			projectsList = Arrays.asList(getLabels(rootNodeChoices));
		} else {
			projectsList = null;
		}
		final Class<?>[] fAcceptedTypes = new Class[] {
			IJavaModel.class,
			IJavaProject.class,
			IPackageFragmentRoot.class,
			IPackageFragment.class,
			ICompilationUnit.class };

		treeViewer.addFilter(myFilter = new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IJavaProject) {
					if (projectsList == null) {
						return false;
					}
					return projectsList.contains(((IJavaProject)element).getElementName());
				}
				if (element instanceof IPackageFragmentRoot) {
					try {
						IPackageFragmentRoot frag = (IPackageFragmentRoot) element;
						// Archives and binary folders are hidden; a source folder stays only if
						// one of its packages passes this filter.
						if (!frag.isArchive() && frag.getKind() == IPackageFragmentRoot.K_SOURCE) {
							IJavaElement[] children = frag.getChildren();
							int n = children != null ? children.length : 0;
							for (int i = 0; i < n; ++i) {
								if (select(viewer, frag, children[i])) {
									return true;
								}
							}
							return false;
						} else {
							return false;
						}
					} catch (JavaModelException e) {
						CobolPlugin.log(e.getStatus());
						return false;
					}
				}
				if (element instanceof IPackageFragment) {
					try {
						return ((IPackageFragment)element).containsJavaResources();
					} catch (JavaModelException e) {
						CobolPlugin.log(e.getStatus());
						return false;
					}
				}
				for (int i= 0; i < fAcceptedTypes.length; i++) {
					if (fAcceptedTypes[i].isInstance(element)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * The sentinel parent yields the root choices; any other element's children are the choice
	 * children of its own choices element.
	 */
	private ITreeContentProvider getTreeChoicesContentProvider(final Object parent, final List<Node> rootNodeChoices) {
		return new ITreeContentProvider() {

			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getElements(Object inputElement) {
				return getChildren(inputElement);
			}

			public Object[] getChildren(Object parentElement) {
				if (parent.equals(parentElement)) {
	 				return rootNodeChoices.toArray();
				}
				Element e = (Element)parentElement;
				List<Node> children = getChoices(e);
				if (children == null) {
					return EMPTY_ARRAY;
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				if (parent.equals(element)) {
					return null;
				}
				// Climbs from a choice through its choices container to the owning element.
				return (Element)((Element)element).getParentNode().getParentNode();
			}

			public boolean hasChildren(Object element) {
				if (parent.equals(element)) {
					return true;
				}
				Element e = (Element)element;
				return e.hasChildNodes();
			}
		};		
	}

	/**
	 * Shows the raw label attribute, without localization, or empty text.
	 */
	private LabelProvider getTreeChoicesLabelProvider() {
		return new LabelProvider() {

			@Override
			public String getText(Object element) {
				if (element == null) return "";
				String label = getAttribute((Element)element, "label");
				return label == null ? "" : label;
			}
			
		};
	}

	/**
	 * Gives editable lists and tables Add, Edit, Remove and Up/Down buttons.
	 */
	private void addEditButtons(Composite parent, Element property, Control control) {
		addEditButtons(parent, property, control, true, true, true);
	}

	/**
	 * Lets the user pick a file of connection settings and loads it into the table; cancelling
	 * does nothing.
	 */
	private void performImportSelectedItems(Control control) {
		Table table = (Table) control;
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		fileDialog.setText("Select file to import Sql Connection Settings: ");
		fileDialog.setFilterPath(null);
		String[] filterExt = { "*" };
		fileDialog.setFilterExtensions(filterExt);
		String selected = fileDialog.open();
		if(selected != null && !selected.isEmpty()) {
			loadProperties(selected, table);
		}
	}

	/**
	 * Keys are sorted and split on dots. Keys of two or three parts group by their next-to-last
	 * part, which becomes column 0, and the last part picks a column from 1 to 9. Example:
	 * db.user=u and db.url=v give one row db with u in column 2 and v in column 4.
	 */
	private void loadProperties(String inFilename, Table inModifiedTable) {
		Properties props = new Properties();

		int curRowCount = 0;
		try {
			FileInputStream fin = new FileInputStream(inFilename);
			props.load(fin);
			fin.close();
			Enumeration<Object> en;
			if ((en = props.keys()).hasMoreElements()) {
				List<String> list = (List<String>) (List<?>) Collections.list(en);
				Collections.sort(list);

				String[] lastNameElement = { "" };

				String[] newRow = null;
				boolean newRowValid = false;
				for (String curItem : list) {
					String itemParts[] = curItem.split("\\.");
					int nameIdx = itemParts.length - 1;
					if (nameIdx >= 1 && nameIdx <= 2) {
						if (!lastNameElement[0].equals(itemParts[nameIdx - 1])) {
							// A group's row is added once the group name changes, and only if at
							// least one known field was seen.
							if (newRow != null && newRowValid) {
								TableItem item = new TableItem(inModifiedTable, 0);
								item.setText(newRow);
								curRowCount++;
							}
							lastNameElement[0] = itemParts[nameIdx - 1];
							// Each row has ten columns: the group name and the nine known fields.
							newRow = new String[10];
							newRow[0] = itemParts[nameIdx - 1];
							newRowValid = false;
						}

						// iterate through list element by element,
						// check for valid items & insert into db-specific arrays &
						// update newRowValid variable

						int columnIdx;
						if (itemParts[nameIdx].equalsIgnoreCase("datasource"))
							columnIdx = 1;
						else if (itemParts[nameIdx].equalsIgnoreCase("user"))
							columnIdx = 2;
						else if (itemParts[nameIdx].equalsIgnoreCase("password"))
							columnIdx = 3;
						else if (itemParts[nameIdx].equalsIgnoreCase("url"))
							columnIdx = 4;
						else if (itemParts[nameIdx].equalsIgnoreCase("driver"))
							columnIdx = 5;
						else if (itemParts[nameIdx].equalsIgnoreCase("autocommit"))
							columnIdx = 6;
						else if (itemParts[nameIdx].equalsIgnoreCase("isolation"))
							columnIdx = 7;
						else if (itemParts[nameIdx].equalsIgnoreCase("catalog"))
							columnIdx = 8;
						else if (itemParts[nameIdx].equalsIgnoreCase("readonly"))
							columnIdx = 9;
						else
							continue;
						String newValue = newRow[columnIdx] = props.getProperty(curItem);
						// Isolation text is turned into a display name by substring; uncommitted
						// is tested before committed because the one contains the other.
						if (columnIdx == 7) {
							if (newValue.contains("repeatable"))
								newValue = "Repeatable Read";
							else if (newValue.contains("uncommitted"))
								newValue = "Read Uncommitted";
							else if (newValue.contains("committed"))
								newValue = "Read Committed";
							else if (newValue.contains("serializable"))
								newValue = "Serializable";
						}
						newRow[columnIdx] = newValue;
						newRowValid = true;
					}
				}
				if (newRowValid && newRow != null) {
					TableItem item = new TableItem(inModifiedTable, 0);
					item.setText(newRow);
					curRowCount++;
				}
				// A synthetic Modify event stores the new rows; when none were found the user is
				// told instead.
				if (curRowCount > 0)
					inModifiedTable.notifyListeners(SWT.Modify, new Event());
				else
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "GenericPropertyEditorPage",
							"Connection Info not found");
			}
		} catch (IOException e) {
			ECErrorDialog.openError("GenericPropertyEditorPage", "Load Properties:", e);
		}
	}

	/**
	 * A column of buttons beside the control. All buttons share one listener that dispatches on
	 * the string stored as each button's data. settings supplies the button labels, the import
	 * flag and the dialog elements.
	 */
	private void addEditButtons(Composite parentComposite, Element settings, final Control control,
			boolean editAllowed, boolean removeAllowed, boolean moveAllowed) {

		if (settings == null)
			return;

		// single-line text controls get their buttons centered vertically
		boolean singleLine = control instanceof Text
				&& (((Text) control).getStyle() & SWT.MULTI) != SWT.MULTI;

		// import=true adds an Import button that reads connection settings from a file.
		boolean importAllowed = getBooleanAttribute(settings, "import", false);

		String addButtonLabel = toLocalizedString(getAttribute(settings, "addButtonLabel"));
		if (addButtonLabel == null)
			addButtonLabel = "Add...";

		String editButtonLabel = toLocalizedString(getAttribute(settings, "editButtonLabel"));
		if (editButtonLabel == null)
			editButtonLabel = "Edit...";

		String removeButtonLabel = toLocalizedString(getAttribute(settings, "removeButtonLabel"));
		if (removeButtonLabel == null)
			removeButtonLabel = "Remove";

		Composite buttonGroup = new Composite(parentComposite, SWT.NONE);
		GridLayout layout0 = new GridLayout();
		layout0.marginWidth = 1;
		layout0.marginHeight = 1;
		layout0.verticalSpacing = 2;

		buttonGroup.setLayout(layout0);
		if (singleLine)
			buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_CENTER));
		else
			buttonGroup.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
					| GridData.VERTICAL_ALIGN_FILL));

		final Button addButton = new Button(buttonGroup, SWT.PUSH);
		addButton.setText(addButtonLabel);
		if (singleLine)
			addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_CENTER));
		else
			addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
		addButton.setData("Add");
		// Element describing the add dialog's page.
		final Element addDialogProperty = getAddDialogProperty(settings);

		final Button editButton;
		if (editAllowed) {
			editButton = new Button(buttonGroup, SWT.PUSH);
			editButton.setText(editButtonLabel);
			editButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
			editButton.setData("Edit");
		} else
			editButton = null;
		final Element editDialogProperty = getEditDialogProperty(settings);

		final SelectionAdapter listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e0) {
				String operation = (String) e0.widget.getData();
				// Each dialog returns its own store of entered values, or null when cancelled.
				if ("Add".equals(operation)) {
					PreferenceStore addDialogPreferenceStore = 
							showAddDialog(addButton.getShell(), addDialogProperty);
					if (addDialogPreferenceStore != null)
						performEditAddItem(control, addDialogPreferenceStore);
				} else if ("Edit".equals(operation)) {
					PreferenceStore editDialogPreferenceStore = 
							showEditDialog(editButton.getShell(), editDialogProperty, control);
					if (editDialogPreferenceStore != null)
						performEditReplaceSelectedItems(control, editDialogPreferenceStore);
				} else if ("Remove".equals(operation))
					performEditRemoveSelectedItems(control);
				else if ("Import".equals(operation))
					performImportSelectedItems(control);
				else if ("Up".equals(operation))
					performEditMoveSelectedItems(control, true);
				else if ("Down".equals(operation))
					performEditMoveSelectedItems(control, false);
			}
		};
		addButton.addSelectionListener(listener);
		addButton.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e1) {
				if (!addButton.isDisposed())
					addButton.removeSelectionListener(listener);
			}
		});
		if (editButton != null) {
			editButton.addSelectionListener(listener);
			editButton.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e1) {
					if (!editButton.isDisposed())
						editButton.removeSelectionListener(listener);
				}
			});
		}
		if (removeAllowed) {
			final Button removeButton = new Button(buttonGroup, SWT.PUSH);
			removeButton.setText(removeButtonLabel);
			removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
			removeButton.setData("Remove");
			removeButton.addSelectionListener(listener);
			removeButton.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e1) {
					if (!removeButton.isDisposed())
						removeButton.removeSelectionListener(listener);
				}
			});
		}
		if (importAllowed) {
			final Button importButton = new Button(buttonGroup, SWT.PUSH);
			String importButtonLabel = toLocalizedString(getAttribute(settings, "importButtonLabel"));
			if (importButtonLabel == null)
				importButtonLabel = "Import...";
			importButton.setText(importButtonLabel);
			importButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
			importButton.setData("Import");
			importButton.addSelectionListener(listener);
			importButton.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e1) {
					if (!importButton.isDisposed())
						importButton.removeSelectionListener(listener);
				}
			});
		}
		if (moveAllowed) {
			// The arrow buttons sit in a nested composite below the others.
			Composite buttonGroup2 = new Composite(buttonGroup, SWT.NONE);
			GridLayout layout1 = new GridLayout();
			layout1.marginWidth = 0;
			layout1.marginHeight = 7;
			layout1.verticalSpacing = 1;
			buttonGroup2.setLayout(layout1);
			buttonGroup2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));

			final Button arrowUpButton = new Button(buttonGroup2, SWT.ARROW | SWT.UP);
			arrowUpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
			arrowUpButton.setData("Up");
			arrowUpButton.addSelectionListener(listener);
			final Button arrowDownButton = new Button(buttonGroup2, SWT.ARROW | SWT.DOWN);
			arrowDownButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL
					| GridData.VERTICAL_ALIGN_BEGINNING));
			arrowDownButton.setData("Down");
			arrowDownButton.addSelectionListener(listener);
			buttonGroup2.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					if (!arrowUpButton.isDisposed())
						arrowUpButton.removeSelectionListener(listener);
					if (!arrowDownButton.isDisposed())
						arrowDownButton.removeSelectionListener(listener);
				}
			});
		}
	}

	/**
	 * Set before createControl so ${VALUE:...} lookups can climb to the parent page.
	 */
	private void setParentGenericPropertyEditorPage(GenericPropertyEditorPage parentGenericPropertyEditorPage) {
		this.parentGenericPropertyEditorPage = parentGenericPropertyEditorPage;
	}

	/**
	 * Opens a modal dialog whose page is built from the dialog element, sized by its width and
	 * height (defaults 400 by 300). Returns the dialog's store with value or column.N.value
	 * entries, or null on cancel.
	 */
	private PreferenceStore showAddDialog(Shell shell, Element addDialogProperty) {
		PreferenceStore dialogPreferenceStore = new PreferenceStore();
		String message;

		x1: {
			int width = getIntegerAttribute(addDialogProperty, "width", 400);
			int height = getIntegerAttribute(addDialogProperty, "height", 300);
			final GenericPreferenceDialog dialog = 
					new GenericPreferenceDialog(shell, dialogPreferenceStore, this,
					addDialogProperty, width, height);
			dialog.setBlockOnOpen(true);
			message = getAttribute(addDialogProperty, "title");
			if (message == null) {
				message = "Add dialog";
			}
			dialog.setTitle(message);

			dialog.open();
			if (dialog.getReturnCode() == IDialogConstants.CANCEL_ID) {
				// perform nothing
				dialogPreferenceStore = null;
				break x1;
			}
		}

		return dialogPreferenceStore;
	}

	private PreferenceStore showEditDialog(Shell shell, Element editDialogProperty,
			Control control) {
		PreferenceStore dialogPreferenceStore = new PreferenceStore();
		String message;

		// Pre-fills the dialog store from the first selected list item (key value) or table row
		// (keys column.0.value, column.1.value, ...); with nothing selected no dialog opens and
		// null is returned.
		x1: {
			// setup dialog preference store
			if (control instanceof org.eclipse.swt.widgets.List) {
				// get current value, set it and open dialog
				int[] selection = ((org.eclipse.swt.widgets.List) control)
						.getSelectionIndices();
				if (selection == null || selection.length == 0) {
					dialogPreferenceStore = null;
					break x1;
				}
				String value = ((org.eclipse.swt.widgets.List) control).getItem(selection[0]);
				dialogPreferenceStore.setValue("value", value);
			} else if (control instanceof Table) {
				// get current value, set it and open dialog
				int[] selection = ((Table) control).getSelectionIndices();
				if (selection == null || selection.length == 0) {
					dialogPreferenceStore = null;
					break x1;
				}
				TableItem selectedRow = ((Table) control).getItem(selection[0]);
				int countCols = ((Table) control).getColumnCount();
				for (int i = 0; i < countCols; i++)
					dialogPreferenceStore.setValue("column." + i + ".value",
							selectedRow.getText(i));
			}

			int width = getIntegerAttribute(editDialogProperty, "width", 400);
			int height = getIntegerAttribute(editDialogProperty, "height", 300);
			final GenericPreferenceDialog dialog = 
					new GenericPreferenceDialog(shell, dialogPreferenceStore, this,
					editDialogProperty, width, height);
			dialog.setBlockOnOpen(true);
			message = getAttribute(editDialogProperty, "title");
			if (message == null)
				message = "Edit dialog";
			dialog.setTitle(message);

			dialog.open();
			if (dialog.getReturnCode() == IDialogConstants.CANCEL_ID) {
				// perform nothing
				dialogPreferenceStore = null;
				break x1;
			}
		}

		return dialogPreferenceStore;
	}

	/**
	 * A comma list from the dialog adds one list entry per part. Text and combo controls take the
	 * value as their text. Tables get one row of column values, or several rows when column 0
	 * holds a comma list.
	 */
	private void performEditAddItem(Control control, PreferenceStore addDialogPreferenceStore) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			// retrieve value and refresh list
			String value = addDialogPreferenceStore.getString("value");
			String []valueParts = getArrayFromCommaSeparatedList(value);
			if (valueParts == null || valueParts.length <= 1) {
				((org.eclipse.swt.widgets.List) control).add(value);
				((org.eclipse.swt.widgets.List) control).notifyListeners(SWT.Modify, new Event());
			} else {
				// one list entry for each part
				for (String part: valueParts) {
					((org.eclipse.swt.widgets.List) control).add(part);
				}
				((org.eclipse.swt.widgets.List) control).notifyListeners(SWT.Modify, new Event());
			}
		} else if (control instanceof Text) {
			((Text) control).setText(addDialogPreferenceStore
					.getString("value"));
		} else if (control instanceof Combo) {
			((Combo) control).setText((addDialogPreferenceStore
					.getString("value")));
		} else if (control instanceof Table) {
			// add new row in the table
			int countCols = ((Table) control).getColumnCount();
			if (countCols > 0) {
				String []columnValues = new String[countCols];
				for (int col = 0; col < countCols; col++)
					columnValues[col] = addDialogPreferenceStore.getString("column."
							+ col + ".value");
				int col = 0;
				String []valueParts = getArrayFromCommaSeparatedList(columnValues[col]);
				if (valueParts != null && valueParts.length > 1) {
					int countRows = valueParts.length;
					// one array of column values for each row
					String [][]rowValues = new String[countRows][];
					while (col < countCols) {
						for (int row = 0; row < countRows; row++) {
							if (col == 0)
								rowValues[row] = new String[countCols];

							for (int c = 0; c < countCols; c++) {
								if (valueParts != null && c < valueParts.length)
									rowValues[row][c] = valueParts[c];
								else
									rowValues[row][c] = "";
							}
						}
						if (++col < countCols)
							valueParts = getArrayFromCommaSeparatedList(columnValues[col]);
					}
					for (int row = 0; row < countRows; row++) {
						TableItem item2 = new TableItem((Table) control, 0);
						item2.setText(rowValues[row]);
					}
				} else {
					TableItem item2 = new TableItem((Table) control, 0);
					item2.setText(columnValues);
				}
				((Table) control).notifyListeners(SWT.Modify, new Event());
			}
		}
	}

	/**
	 * Replaces only the first selected list item or table row with the dialog's values.
	 */
	private void performEditReplaceSelectedItems(Control control,
			PreferenceStore editDialogPreferenceStore) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			// retrieve value and refresh list
			int[] selection = ((org.eclipse.swt.widgets.List) control)
					.getSelectionIndices();
			if (selection != null && selection.length > 0) {
				((org.eclipse.swt.widgets.List) control).setItem(selection[0],
						(editDialogPreferenceStore.getString("value")));
				((org.eclipse.swt.widgets.List) control).notifyListeners(SWT.Modify, new Event());
			}
		} else if (control instanceof Table) {
			// retrieve value and refresh list
			int[] selection = ((Table) control).getSelectionIndices();
			if (selection != null && selection.length > 0) {
				// replace selected item content (all text items) with new ones
				TableItem selectedRow = ((Table) control).getItem(selection[0]);
				int countCols = ((Table) control).getColumnCount();
				String []columnValues = new String[countCols];
				for (int i = 0; i < countCols; i++)
					columnValues[i] = editDialogPreferenceStore.getString("column."
							+ i + ".value");
				selectedRow.setText(columnValues);
				((Table) control).notifyListeners(SWT.Modify, new Event());
			}
		}
	}

	/**
	 * After removal the selection moves to the last removed index, or to the new last item when
	 * that index is past the end. Example: removing indices 1 and 3 from five rows leaves three,
	 * so index 2 is selected.
	 */
	private void performEditRemoveSelectedItems(Control control) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			// retrieve selected item and remove it
			int[] selection = ((org.eclipse.swt.widgets.List) control)
					.getSelectionIndices();
			if (selection != null && selection.length > 0) {
				int pos = selection[selection.length - 1];
				((org.eclipse.swt.widgets.List) control).remove(selection);
				((org.eclipse.swt.widgets.List) control).notifyListeners(SWT.Modify, new Event());
				if (pos >= ((org.eclipse.swt.widgets.List) control).getItemCount())
					pos--;
				if (pos >= 0)
					((org.eclipse.swt.widgets.List) control).setSelection(pos);
			}
		} else if (control instanceof Table) {
			// retrieve selected row and delete it from table
			int[] selection = ((Table) control).getSelectionIndices();
			if (selection != null && selection.length > 0) {
				int pos = selection[selection.length - 1];
				((Table) control).remove(selection);
				((Table) control).notifyListeners(SWT.Modify, new Event());
				if (pos >= ((Table) control).getItemCount())
					pos--;
				if (pos >= 0)
					((Table) control).setSelection(pos);
			}
		}
	}

	/**
	 * Moves each selected entry one place, held at the ends. Table rows are moved by inserting a
	 * copy of the row's texts, images, colors, check state and data at the new position and
	 * removing the original, so the selection array is updated with the copies.
	 */
	private void performEditMoveSelectedItems(Control control, boolean isUp) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			String[] selectedList = ((org.eclipse.swt.widgets.List) control).getSelection();
			if (selectedList == null)
				return;

			int selectedListLength = selectedList.length;
			int listLength = ((org.eclipse.swt.widgets.List) control).getItemCount();
			// Up is -1 and down is +1. Moving up inserts before the original, which shifts the
			// original one place down, so it is removed at pos + 1.
			int indexTranslator = isUp ? -1 : 1;
			for (int i = 0; i < selectedListLength; i++) {
				String selectedItem = selectedList[i];
				int pos = ((org.eclipse.swt.widgets.List) control).indexOf(selectedItem);
				int newPos = pos + indexTranslator;
				if (newPos < 0)
					newPos = 0;
				else if (newPos >= listLength)
					newPos = listLength - 1;
				if (newPos != pos) {
					if (isUp) {
						((org.eclipse.swt.widgets.List) control).add(selectedItem, newPos);
						((org.eclipse.swt.widgets.List) control).remove(pos - indexTranslator);
					} else {
						((org.eclipse.swt.widgets.List) control).remove(pos);
						((org.eclipse.swt.widgets.List) control).add(selectedItem, newPos);
					}
				}
			}
			((org.eclipse.swt.widgets.List) control).setSelection(selectedList);
			((org.eclipse.swt.widgets.List) control).notifyListeners(SWT.Modify, new Event());
		} else if (control instanceof Table) {
			TableItem[] selectedItems = ((Table) control).getSelection();
			if (selectedItems == null)
				return;

			int selectedItemsLength = selectedItems.length;
			int itemCount = ((Table) control).getItemCount();
			int columnCount = ((Table) control).getColumnCount();
			int indexTranslator = isUp ? -1 : 1;
			for (int i = 0; i < selectedItemsLength; i++) {
				TableItem selectedItem1 = selectedItems[i];
				int pos = ((Table) control).indexOf(selectedItem1);
				int newPos = pos + indexTranslator;
				if (newPos < 0)
					newPos = 0;
				else if (newPos >= itemCount)
					newPos = itemCount - 1;
				if (newPos != pos) {
					if (isUp) {
						TableItem item1 = new TableItem((Table) control, SWT.NONE, newPos);
						for (int col = 0; col < columnCount; col++) {
							item1.setText(col, selectedItem1.getText(col));
							item1.setImage(col, selectedItem1.getImage(col));
						}
						item1.setBackground(selectedItem1.getBackground());
						item1.setForeground(selectedItem1.getForeground());
						item1.setChecked(selectedItem1.getChecked());
						item1.setData(selectedItem1.getData());
						item1.setGrayed(selectedItem1.getGrayed());
						
						selectedItems[i] = item1;
						((Table) control).remove(pos - indexTranslator);
					} else {
						TableItem item1 = new TableItem((Table) control, SWT.NONE, newPos + 1);
						for (int col = 0; col < columnCount; col++) {
							item1.setText(col, selectedItem1.getText(col));
							item1.setImage(col, selectedItem1.getImage(col));
						}
						item1.setBackground(selectedItem1.getBackground());
						item1.setForeground(selectedItem1.getForeground());
						item1.setChecked(selectedItem1.getChecked());
						item1.setData(selectedItem1.getData());
						item1.setGrayed(selectedItem1.getGrayed());

						selectedItems[i] = item1;
						((Table) control).remove(pos);
					}
				}
			}
			((Table) control).setSelection(selectedItems);
			((Table) control).notifyListeners(SWT.Modify, new Event());
		}
	}

	/**
	 * Blank and null entries are skipped. A null or empty array gives null, but an array whose
	 * entries are all blank gives an empty string. Example: [a, " ", b] gives a,b.
	 */
	private String getCommaSeparatedListFromArray(String[] items) {
		String result = null;

		if (items != null && items.length != 0) {
			result = "";
			for (String item: items) {
				if (item != null && item.trim().length() != 0) {
					if (result.length() == 0)
						result = item;
					else
						result += "," + item;
				}
			}
		}
		return result;
	}

	/**
	 * Splits on commas. StringTokenizer drops empty tokens, so a,,b gives [a, b], and entries are
	 * not trimmed, so a, b gives [a, " b"]. Null or blank input gives null.
	 */
	private String[] getArrayFromCommaSeparatedList(String item) {
		String []result = null;

		if (item != null && item.trim().length() != 0) {
			StringTokenizer tokens = new StringTokenizer(item, ",");
			List<String> dataList = new ArrayList<String>();
			while (tokens.hasMoreElements())
				dataList.add((String) tokens.nextElement());
			int countDataTokens = dataList.size();
			if (countDataTokens == 0) {
				// no tokens were found, e.g. the item holds only commas
				result = new String[1];
				result[0] = item;
			} else {
				// an array of tokens was found
				result = new String[countDataTokens];
				dataList.toArray(result);
			}
		}
		return result;
	}

	/**
	 * Depth-first through nested choices: a choice is tested before its own sub-choices, then the
	 * later siblings, so the earliest match in document order wins.
	 */
	private Element getChoiceElementFromValue(List<Node> choices, String value) {
		if (choices == null)
			return null;

		for (Element choiceElement : (List<Element>) (List<?>) choices) {
			String choiceValue = getAttribute(choiceElement, "value");
			if (choiceValue == null ? value == null : choiceValue.equals(value))
				return choiceElement;
			List<Node> subChoices = getChoices(choiceElement);
			Element result = getChoiceElementFromValue(subChoices, value);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * The label is localized; null when no choice has the value.
	 */
	private String getLabelFromValue(List<Node> choices, String value) {
		Element choice = getChoiceElementFromValue(choices, value);
		if (choice == null)
			return null;
		return toLocalizedString(getAttribute(choice, "label"));
	}

	@SuppressWarnings("unused")
	private String getValueFromLabel(List<Node> choices, String label) {
		if (choices == null)
			return null;

		for (Element choiceElement: (List<Element>) (List<?>) choices) {
			String choiceLabel = toLocalizedString(getAttribute(choiceElement, "label")); 
			if (choiceLabel == null ? label == null : choiceLabel.equals(label))
				return getAttribute(choiceElement, "value");
		}
		return null;
	}

	/**
	 * Choices without a label are left out, so a label's index need not equal its choice's index.
	 */
	private String[] getLabels(List<Node> choices) {
		if (choices == null)
			return null;

		List<String> labelList = new ArrayList<String>();
		for (Element choiceElement: (List<Element>) (List<?>) choices) {
			String label = toLocalizedString(getAttribute(choiceElement, "label")); 
			if (label != null)
				labelList.add(label);
		}
		String []labelArray = new String[labelList.size()];
		labelList.toArray(labelArray);

		return labelArray;
	}

	/**
	 * Each of these helpers returns the named child elements of the named container child, or null
	 * when the container is missing or empty; a container with a link attribute draws them from
	 * elsewhere.
	 */
	private List<Node> getChoices(Element element) {
		return getSubNodes(element, "choices", "choice");
	}

	private List<Node> getProperties(Element element) {
		return getSubNodes(element, "properties", "property");
	}

	private List<Node> getDefaultValues(Element element) {
		return getSubNodes(element, "defaultValues", "defaultValue");
	}

	private List<Node> getSelectActions(Element element) {
		return getSubNodes(element, "selectActions", "selectAction");
	}

	private List<Node> getDeselectActions(Element element) {
		return getSubNodes(element, "deselectActions", "deselectAction");
	}

	/**
	 * Returns the first dialog of type add among the dialogs children.
	 */
	private Element getAddDialogProperty(Element element) {
		List<Node> dialogs = getSubNodes(element, "dialogs", "dialog");
		if (dialogs == null)
			return null;

		for (Element dialogElement: (List<Element>) (List<?>) dialogs) {
			if ("add".equals(getAttribute(dialogElement, "type")))
				return dialogElement;
		}
		return null;
	}

    @SuppressWarnings("unchecked")
    // get the edit dialog, if there is one (not all tables have one)
    private Element getEditDialogProperty(Element property)
    {
        List<Node> dialogs = getSubNodes(property, "dialogs", "dialog");

        if (dialogs == null) {
            return null;
        }

        for (Node dialog : dialogs) {
            if ("add".equals(getAttribute((Element)dialog, "type"))) {
                return (Element)dialog;
            }
        }

        return null;
    }

    /**
     * Matches when every column the templates extract from the name and value equals the value
     * attribute of the cell choice at that column in this row; a name the templates do not match
     * gives false.
     */
    private boolean isChoiceRowMatchesPreferenceNameAndValue(Element property, String prefName, String prefValue, int choiceRowNum)
    {
        List<Object[]> colInstances = getTableColumnValues(property, prefName, prefValue);
        if (colInstances == null) {
            return false;
        }
        int numInstances = colInstances.size();
        Element choice = null;
        // Row number choiceRowNum of the table's choices, counting choice elements only.
        Node col = getSubNode(property, "choices", "choice", choiceRowNum);
        for (int i = 0; i < numInstances; i++) {
            Object[] colInstance = colInstances.get(i);
            int colNum = ((Integer)colInstance[0]).intValue();
            String matchValue = (String)colInstance[1];
            String colValue = getResolvedString(getAttribute((Element)getSubNode(col, "choices", "choice", colNum), "value"));
            if (matchValue == null ? colValue != null : !matchValue.equals(colValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Linear search over the first numRows choice rows; -1 when none matches.
     */
    private int getChoiceRowThatMatchesPreferenceNameAndValue(Element property, String prefName, String prefValue, int numRows)
    {
        for (int i = 0; i < numRows; i++) {
            if (isChoiceRowMatchesPreferenceNameAndValue(property, prefName, prefValue, i)) {
                return i;
            }
        }
        return -1;
    }

    private Element getChoiceAt(Element property, int i1, int i2)
    {
        return (Element)getSubNode(getSubNode(property, "choices", "choice", i1), "choices", "choice", i2);
    }

    /**
     * defaultValue elements, in order, become columns 0, 1, ... and are run through the templates
     * like a table row. Example: template name p.${COLUMN:0} and value ${COLUMN:1} with defaults a
     * and b gives p.a = b.
     */
    private String[][] getResolvedDefaultValues(Element property, Element defaults)
    {
        Element defaultNode = (Element)getSubNode(defaults, "defaultValues", "defaultValue", 0);
        int id = 0;
        HashMap<String, String> ht = new HashMap<String, String>();
        while (defaultNode != null) {
            String value = getAttribute(defaultNode, "value");
            ht.put(String.valueOf(id), value);
            // Text and other non-element nodes between defaultValue elements are skipped.
            Node next = defaultNode.getNextSibling();
            while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
                next = next.getNextSibling();
            }
            defaultNode = (Element)next;
            id++;
        }
        return getResolvedValues(property, ht);
    }

    /**
     * Gathers the pairs of every defaultValues element; null when none resolve.
     */
    private String[][] getDefaultPreferenceNamesAndValues(Element property)
    {
        List<String[]> resolvedNamesAndValues = new ArrayList<String[]>();

        List<Node> defaults = getDefaultValues(property);

        // this for loop goes through each default values element of the current property
        if (defaults != null) {
            for (Node defs : defaults) {
                // get the resolved default values for the property
                String[][] defaultNamesAndValues = getResolvedDefaultValues(property, (Element)defs);

                if (defaultNamesAndValues != null) {
                    // add the default values to the resolvedNamesAndValues collection
                    for (String[] nameAndValue : defaultNamesAndValues) {
                        resolvedNamesAndValues.add(nameAndValue);
                    }
                }
            }
        }

        int entries = resolvedNamesAndValues.size();
        if (entries == 0) {
            return null;
        }

        String[][] defaultNamesAndValues = new String[entries][];
        resolvedNamesAndValues.toArray(defaultNamesAndValues);
        return defaultNamesAndValues;
    }

    // transform the preference names and values using the information in the nameValueTemplate
    @SuppressWarnings("unchecked")
    private String[][] getResolvedValues(Element property, HashMap<String, String> ht) {

        // getElementsByTagName searches all descendants, so templates anywhere under the property
        // count. A template missing its name or value, or one that fails to resolve, contributes
        // nothing.
        NodeList nvtElems = property.getElementsByTagName("nameValueTemplate");
        if (nvtElems == null)
            return null;

        List<String[]> resolvedNamesAndValues = new ArrayList<String[]>();
        int numTemplates = nvtElems.getLength();
        for (int i = 0; i < numTemplates; i++) {
            Element nvte = (Element)nvtElems.item(i);
            String nameTpl = getAttribute(nvte, "name");
            if (nameTpl != null) {
                String valueTpl = getAttribute(nvte, "value");
                if (valueTpl != null) {
                    String name = getResolvedValue(property, ht, nameTpl);
                    if (name != null) {
                        String value = getResolvedValue(property, ht, valueTpl);
                        if (value != null) {
                            String[] arr = new String[2];
                            arr[0] = name;
                            arr[1] = value;
                            resolvedNamesAndValues.add(arr);
                        }
                    }
                }
            }
        }

        int numResolvedNamesAndValues = resolvedNamesAndValues.size();
        if (numResolvedNamesAndValues == 0) {
            return null;
        }
        String[][] arr = new String[numResolvedNamesAndValues][];
        resolvedNamesAndValues.toArray(arr);

        return arr;
    }

    // resolve a template name and or value given a list of what to substitute in the template
    private String getResolvedValue(Element property, HashMap<String, String> ht, String tpl)
    {
        // Fills ${COLUMN:n} from ht. Square brackets mark an optional part: a blank value inside
        // drops everything since the opening bracket and skips the rest of it. Example:
        // p[.${COLUMN:1}] gives p when column 1 is empty and p.x when it is x. Brackets are never
        // output, and a malformed placeholder gives null.
        String keyword = "${COLUMN:";
        int keyLength = keyword.length();
        int tplLen = tpl.length();
        int j = 0;
        StringBuffer optionVal = new StringBuffer();
        int begindex = -1;
        int depth = 0;
        boolean inNonMatch = false;
        int nonMatchDepth = 0;
        while (j < tplLen) {
            char ch = tpl.charAt(j);
            switch (ch) {

                case '[':
                    depth++;
                    j++;
                    if (inNonMatch) {
                        break;
                    }
                    // begindex marks the output length at the latest opening bracket, where a
                    // later blank value truncates back to.
                    begindex = optionVal.length();
                    break;

                case ']':
                    depth--;
                    j++;
                    if (inNonMatch) {
                        if (depth == nonMatchDepth) {
                            inNonMatch = false;
                        }
                    }
                    break;

                case '$':
                    if (tpl.indexOf(keyword, j) == j) {
                        j += keyLength;
                        int k = tpl.indexOf('}', j);
                        if (k < 0)
                            return null;
                        if (inNonMatch) {
                            j = k + 1;
                            break;
                        }
                        int col = -1;
                        try {
                            col = Integer.parseInt(tpl.substring(j, k));
                        } catch (Exception e) {
                            ;
                        }
                        if (col < 0)
                            return null;

                        String val = ht.get(String.valueOf(col));
                        if (val == null || val.trim().length() == 0) {
                            if (begindex >= 0) {
                                // drop the optional section; the rest of the reference is skipped as non-matching text
                                optionVal.setLength(begindex);
                                nonMatchDepth = depth - 1;
                                inNonMatch = true;
                                break;
                            } else {
                                // Outside brackets a blank value simply contributes nothing.
                                val = "";
                            }
                        }
                        if (val != null) {
                            optionVal.append(val);
                        }
                        j  = k + 1;
                        break;
                    }
                    // fall through to get default processing

                default:
                    if (inNonMatch) {
                        j++;
                        break;
                    }
                    optionVal.append(ch);
                    j++;
                    break;
            } // end switch
        }

        return optionVal.toString();
    }

    // match a preference name and value against the nameValueTemplate elements and collect the column values
    @SuppressWarnings("unchecked")
    private List<Object[]> getTableColumnValues(Element property, String fullPrefName, String prefValue)
    {
        // iterate through the nameValueTemplate elements to see if one of them is a match
        if (property.getAttribute("id").equals("undefineTable")) {
            // The undefined-keys table maps the key straight to column 0 and the value to column
            // 1, without templates.
            List<Object[]> colValues = new ArrayList<Object[]>();
            Object[] colValue = new Object[2];
            colValue[0] = Integer.valueOf(0);
            colValue[1] = fullPrefName;
            colValues.add(colValue);
            colValue = new Object[2];
            colValue[0] = Integer.valueOf(1);
            colValue[1] = prefValue;
            colValues.add(colValue);
            return colValues;
        }
        // Other tables use their templates: each one whose name pattern matches contributes its
        // columns, plus those its value pattern extracts when a value is given. Example: name
        // p.${COLUMN:0}, value ${COLUMN:1}, key p.a, value b gives column 0=a and column 1=b; null
        // means nothing matched.
        NodeList nvtElems = property.getElementsByTagName("nameValueTemplate");
        if (nvtElems == null)
            return null;

        List<Object[]> colValues = new ArrayList<Object[]>();
        int numTemplates = nvtElems.getLength();
        for (int i = 0; i < numTemplates; i++) {
            Element nvte = (Element)nvtElems.item(i);
            String nameTpl = getAttribute(nvte, "name");
            if (nameTpl != null) {
                String valueTpl = getAttribute(nvte, "value");
                if (valueTpl != null) {
                    List<Object[]> nameValues = getTableColumnValuesFromResolvedValue(property, fullPrefName, nameTpl);
                    if (nameValues != null) {
                        colValues.addAll(nameValues);
                        List<Object[]> valueValues = null;
                        if (prefValue != null) {
                            valueValues = getTableColumnValuesFromResolvedValue(property, prefValue, valueTpl, true);
                            if (valueValues != null) {
                                colValues.addAll(valueValues);
                            }
                        }
                    }
                }
            }
        }
        
        if (colValues.size() == 0) {
            return null;
        }
        return colValues;
    }

    @SuppressWarnings("unused")
    private List<Object[]> getTableColumnValuesFromResolvedValue(Element property, String fullPrefName, String tpl)
    {
        // Matches a preference name rather than a value.
        return getTableColumnValuesFromResolvedValue(property, fullPrefName, tpl, false);
    }

    // resolve a template name and or value given a list of what to substitute in the template
    private List<Object[]> getTableColumnValuesFromResolvedValue(Element property, String prefText, String tpl, boolean isvalue)
    {
        // Reverse of getResolvedValue: walks the template and the text together. Literal
        // characters must match, and each ${COLUMN:n} captures text up to the template's next
        // literal character or to the end. Example: template p.${COLUMN:0}.x and text p.abc.x give
        // column 0 = abc, while text q.abc gives null.
        String keyword = "${COLUMN:";
        int keyLength = keyword.length();
        List<Object[]> colValues = new ArrayList<Object[]>();
        int tplLen = tpl.length();
        int prefTextLen = prefText.length();
        int j = 0, k = 0;
        int begindex = -1;
        int begindex2 = -1;
        Object[] colValue = null;
        int depth = 0;
        boolean inNonMatch = false;
        int nonMatchDepth = 0;
        scan:
        while (j < tplLen) {
            char ch = tpl.charAt(j);
            switch (ch) {

                case '[':
                    depth++;
                    j++;
                    if (inNonMatch) {
                        break;
                    }
                    // begindex remembers the text position at the latest opening bracket, where
                    // matching resumes after a mismatch.
                    begindex = k;
                    break;

                case ']':
                    depth--;
                    j++;
                    if (inNonMatch) {
                        if (depth == nonMatchDepth) {
                            inNonMatch = false;
                        }
                    }
                    break;

                case '$':
                    if (tpl.indexOf(keyword, j) == j) {
                        j += keyLength;
                        int e = tpl.indexOf('}', j);
                        if (e < 0)
                            return null;
                        if (inNonMatch) {
                            j = e + 1;
                            break;
                        }
                        int col = -1;
                        try {
                            col = Integer.parseInt(tpl.substring(j, e));
                        } catch (Exception ex) {
                            ;
                        }
                        if (col < 0)
                            return null;
                        begindex2 = k;
                        colValue = new Object[2];
                        colValue[0] = Integer.valueOf(col);
                        colValues.add(colValue);
                        j = e + 1;
                        break;
                    }
                    // fall through to get default processing

                default:
                    if (inNonMatch) {
                        j++;
                        break;
                    }
                    // After a placeholder, the next literal character ends the capture; the text
                    // between is the column value.
                    if (begindex2 >= 0) {
                        k = prefText.indexOf(ch, k);
                        if (k < 0) {
                            if (begindex >= 0) {
                                k = begindex;
                                nonMatchDepth = depth - 1;
                                inNonMatch = true;
                                break;
                            }
                            return null;
                        }
                        colValue[1] = prefText.substring(begindex2, k);
                        begindex2 = -1;
                    }
                    else if (k >= prefTextLen || ch != prefText.charAt(k)) {
                        if (begindex >= 0) {
                            k = begindex;
                            // mismatch inside an optional section: stop scanning the template
                            break scan;
                        }
                        return null;
                    }
                    k++;
                    j++;
                    break;
            } // end switch
        }

        // A placeholder at the end of the template takes the rest of the text. For names, a dot in
        // the rest rejects the match, so p.${COLUMN:0} does not match p.a.b, except for the
        // programs table, which keeps only the part after the last dot.
        if (begindex2 >= 0) {
            if ((!isvalue) && prefText.indexOf('.', k) >= 0 ) {
                if (property.getAttribute("id").equals("programsTable")) {
                    begindex2 = prefText.lastIndexOf('.') + 1;
                }
                else {
                    return null;
                }
            }
            k = prefTextLen;
            colValue[1] = prefText.substring(begindex2);
        }

        // Leftover text after the template ends means no match.
        if (j >= tplLen && k < prefTextLen) {
            return null;
        }

        return colValues;
    }

    // collect the preferenceName attributes of the element and of all its descendant elements
    private void extractpreferenceNames(Element property)
    {
        // An empty attribute means none was declared on this element.
        String val = property.getAttribute("preferenceName");
        if (!val.isEmpty()) {
            if (!uniquePrefNameAttrs.contains(val)) {
                uniquePrefNameAttrs.add(val);
            }
        }

        NodeList childNodes = property.getChildNodes();
        int numChildren = childNodes.getLength();
        for (int i = 0; i < numChildren; i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                extractpreferenceNames((Element)node);
            }
        }
    }

    /**
     * A key counts as undefined when no property declares it and no table template in the
     * top-level categories matches it; categories labelled Properties are left out of that check.
     */
    private boolean isUndefinedKey(String key)
    {
        if (uniquePrefNameAttrs.contains(key)) {
            return false;
        }
        for (int i = 0; i < _categories.length; i++) {
            Element category = _categories[i];
            String label = category.getAttribute("label");
            if (!label.equals("Properties") && getTableColumnValues(category, key, null) != null) {
                return false;
            }
        }
        return true;
    }

    // build a map from the column values of each matching preference name to the preference names having them
    private HashMap<String, List<String>> getResolvedPreferenceNamesWithKeys(Element property)
    {
        // Lists every key by casting the page's store to PreferenceStore, so the store must be of
        // that class.
        String[] preferenceNames = ((PreferenceStore)getPreferenceStore()).preferenceNames();
        if (preferenceNames == null) {       
            return null;
        }

        HashMap<String, List<String>> listmap = new HashMap<String, List<String>>();
        StringBuffer sb = new StringBuffer();
        int len = preferenceNames.length;
        // For the programs table the expected keys are program.<name> for each COBOL program found
        // in the projects named by the _projects preference.
        if (property.getAttribute("id").equals("programsTable")) {
            programsTableIsDirty = false;
            programsTableList.clear();
            String value = getPreferenceStore().getString("_projects");
            if (!value.trim().isEmpty()) {
                String[] projectNames = value.split(",");
                String[] preferenceNames2 = getCobolProgramNames(projectNames, true);
                if (preferenceNames2 != null) {
                    for (String preferenceName2 : preferenceNames2) {
                        programsTableList.add("program." + preferenceName2);
                    }
                }
            }
        }
        int numProgs = programsTableList.size(), numProgsFound = 0;
        for (int i = 0; i < len;) {
            String key = preferenceNames[i++];
            List<Object[]> colValues = null;
            // The undefined-keys table takes every undeclared key as a one-column row; other
            // tables match keys against their templates.
            if (property.getAttribute("id").equals("undefineTable")) {
                if (isUndefinedKey(key)) {
                    colValues = new ArrayList<Object[]>();
                    Object[] colValue = new Object[2];
                    colValue[0] = Integer.valueOf(0);
                    colValue[1] = key;
                    colValues.add(colValue);
                }
            }
            else {
                colValues = getTableColumnValues(property, key, null);
            }
            if (colValues != null) {
                // Keys for programs that are no longer found are skipped and mark the table dirty.
                if (property.getAttribute("id").equals("programsTable")) {
                    if (!programsTableList.contains(key)) {
                        programsTableIsDirty = true;
                        continue;
                    }
                    programsTableList.remove(key);
                    numProgsFound++;
                }
                int numValues = colValues.size();
                sb.setLength(0);
                for (int j = 0; j < numValues; j++) {
                    Object[] colValue = colValues.get(j);
                    sb.append(String.valueOf(((Integer)colValue[0]).intValue()));
                    sb.append((String)colValue[1]);
                }
                // Keys producing the same column values share one group, so they fill one row.
                key = sb.toString();
                List<String> keyList = listmap.get(key);
                if (keyList == null) {
                    keyList = new ArrayList<String>();
                    listmap.put(key, keyList);
                }
                keyList.add(preferenceNames[i-1]);
            }
        }
        // Programs with no stored key get a new group, keyed like a column-0 value, and a stored
        // value equal to the program name.
        if (property.getAttribute("id").equals("programsTable")) {
            for (String name : programsTableList) {
                ArrayList<String> list = new ArrayList<String>();
                listmap.put("0" + name.substring(name.indexOf('.') + 1), list);
                list.add(name);
                getPreferenceStore().setValue(name, name.substring(name.indexOf('.')+1));
            }
            // A count mismatch means some expected programs were missing, so the rows must be
            // stored.
            if (numProgs != numProgsFound) {
                programsTableIsDirty = true;
            }
        }
        if (listmap.size() == 0) {
            return null;
        }
        return listmap;
    }

    // get the preference names that match the table column values
    private String[] getResolvedPreferenceNames(Element property)
    {
        // Returns the sorted store keys that match any of the property's templates, or every key
        // for the undefined-keys table; null when none match.
        String[] preferenceNames = ((PreferenceStore)getPreferenceStore()).preferenceNames();
        if (preferenceNames == null) {
            return null;
        }
        Arrays.sort(preferenceNames);
        List<String> preferenceList = new ArrayList<String>();
        for (String key : preferenceNames) {
            List<Object[]> a = getTableColumnValues(property, key, null);
            if (a != null) {
                preferenceList.add(key);
            }
        }
        int entries = preferenceList.size();
        if (entries == 0) {
            return null;
        }
        String[] preferences = new String[entries];
        preferenceList.toArray(preferences);
        return preferences;
    }

    // convert a path that may contain slashes and separators to an OS compliant path
    private String getOSPath(String path)
    {
        // Turns a colon-separated list of slash-separated paths into the platform's form: slashes
        // become the file separator and colons the path separator. On Windows a colon two
        // characters after the previous separator is kept as a drive colon. When spaces are
        // allowed each entry is double-quoted. Example on Windows without quotes: c:/a:d:/b
        // becomes c:\a;d:\b.
        boolean quoted = CobolCore.spacesAllowedInPath();
        int i = -1;
        boolean colonEndMarker = false;
        path = path.trim();
        StringBuffer sb = new StringBuffer();
        char[] pathChars = path.toCharArray();
        int len = pathChars.length;
        // The path separator being a semicolon identifies Windows, where drive letters occur.
        boolean isDevice = (';' == File.pathSeparatorChar);  // WINDOWS
        if (quoted) {
            sb.append('\"');
        }
        for (int j = 0; j < len; j++) {
            char ch = pathChars[j];
            switch (ch) {
                case '/':
                    sb.append(File.separator);
                    break;
                case ':':
                    if (isDevice && i == j - 2) { // the colon must be part of a drive spec
                        sb.append(ch);
                        break;
                    }
                    // a quote to end a start quote on the previous path
                    if (quoted) {
                        sb.append('\"');
                    }
                    sb.append(File.pathSeparator);
                    i = j;
                    // a quote to start a quote on the next path
                    if (quoted) {
                        // A trailing colon leaves a separator with no quote opened after it.
                        if (j == len - 1) { // if the end of the list has a colon, pass that information forward
                            colonEndMarker = true;
                        }
                        else {
                            sb.append('\"');
                        }
                    }
                    break;
                default:
                    sb.append(ch);
                    break;
            }
        }
        if (quoted) {
            if (colonEndMarker) {
                // do nothing
            }
            else {
                sb.append('\"');
            }
        }
        return sb.toString();
    }

    private String getResolvedString(String item)
    {
        // Resolves without a property context, so ${VALUE:...} links are recorded without a
        // dependent property.
        return getResolvedString(item, null);
    }

    // resolve the ${...} variables of a string; a variable whose value is a comma separated list
    // repeats the surrounding text for each list item
    private String getResolvedString(String item, Element property)
    {
        // Resolves the last ${...} first and recurses on the result, so values that contain
        // variables are expanded too. An unknown token is kept as written and only the text before
        // it is resolved further. A comma-list value with text around it is spread over its items:
        // ${PROJECTS} = a,b in -I${PROJECTS}/x gives -Ia/x,-Ib/x.
        if (item == null) {
            return null;
        }
        int end = -1;
        int beg = item.lastIndexOf("${");
        if (beg >= 0) {
            end = item.indexOf("}", beg+2);
            // A token without a closing brace makes the whole string unresolvable.
            if (end < 0) {
                return null;
            }
            end++;
            String first = item.substring(0, beg);
            String token = item.substring(beg, end);
            String var = getResolvedVariable(token);
            if (token.equals(var)) {
                String resolvedFirst = getResolvedString(first, property);
                return (resolvedFirst == null ? first : resolvedFirst) + var + item.substring(end);
            }
            // A variable resolving to null, such as a missing folder, is replaced by nothing.
            if (var == null) {
                var = "";
            }
            String last = item.substring(end);
            String s = first + var + last;
            if (s != null && s.indexOf('$') < 0 && var.indexOf(',') > 0 && (beg > 0 || (last != null && last.length() > 0))) {
                String[] items = getArrayFromCommaSeparatedList(var);
                if (items != null && items.length > 1) {
                    int len = items.length;
                    String[] a2 = new String[len];
                    for (int i = 0; i < len; i++) {
                        a2[i] = first + items[i] + last;
                    }
                    return getCommaSeparatedListFromArray(a2);
                }
            }
            return getResolvedString(s, property);
        }
        return item;
    }

    // get the element in the "property" list having the associated id
    private Element getPropertyById(String id)
    {
        // Searches the whole owning document, not only this page's element, so nested pages can
        // refer to properties anywhere.
        return getElement(document.getOwnerDocument().getDocumentElement(), "property", id);
    }

    // get the descendant element with the given tag name having the associated id
    private Element getElement(Element elem, String name, String id)
    {
        // Returns the first descendant with that tag, in document order, whose id attribute equals
        // id.
        NodeList nvtElems = elem.getElementsByTagName(name);
        int len = nvtElems.getLength();
        for (int i = 0; i < len; i++) {
            Element child = (Element)nvtElems.item(i);
            if (child.hasAttribute("id") && child.getAttribute("id").equals(id)) {
                return child;
            }
        }
        return null;
    }

    private String getResolvedVariable(String var) {
        return getResolvedVariable(var, null);
    }

    /**
     * Recursively collects class files whose base name has no dot or dollar sign; dollar signs
     * mark nested classes, which are left out. Qualified names are the path below the output
     * folder with separators turned into dots; for example pkg/PROG1.class gives pkg.PROG1 when
     * qualified and PROG1 otherwise.
     */
    private List<String> getPackagedCobolProgramNames(IWorkspaceRoot workspaceRoot, IFolder outputDir, IFolder folder, Boolean qualified, List<String> progNames) {
        try {
            IResource[] members = folder.members();
            if (members == null) {
                return progNames;
            }
            for (IResource resource : members) {
                if (resource.getType() == IResource.FOLDER) {
                    System.out.println(resource.getFullPath());
                    progNames = getPackagedCobolProgramNames(workspaceRoot, outputDir, workspaceRoot.getFolder(resource.getFullPath()), qualified, progNames);
                }
                if (resource.getType() == IResource.FILE && "class".equals(resource.getFileExtension())) {
                    String filename = resource.getName();
                    if (filename != null) {
                        // Drops the six characters of the .class suffix.
                        String progName = filename.substring(0, filename.length()-6);
                        if (progName.indexOf('.') < 0 && progName.indexOf('$') < 0 && progName.length() < 9) { // names of at most 8 characters
                            String pathName;
                            if (qualified) {
                                String projectLocation = resource.getFullPath().toOSString();
                                projectLocation = projectLocation.replaceAll("\\\\", "/");
                                if (resource.getProject().hasNature("com.welbenex.ecd.core.cobolnature")) {
                                    String outputPath = CobolCore.getBuildOutputFolder(resource.getProject());
                                    projectLocation = projectLocation.replaceFirst(outputPath, "");
                                }
                                pathName = projectLocation.substring(0, projectLocation.lastIndexOf(resource.getFileExtension())-1);
                                pathName = pathName.replace(outputDir.toString().replaceFirst("F", ""), "");

                                pathName = pathName.replace("/", ".");
                                pathName = pathName.replace("\\", ".");
                                if (pathName.startsWith(".")) {
                                    pathName = pathName.substring(1, pathName.length());
                                }
                            }
                            else {
                                pathName = progName;
                            }

                            progNames.add(pathName);
                        }
                    }
                }
            }
        }
        catch (CoreException e) {
            CobolPlugin.log(e);
            // A failure is logged and reported to the user; the names found so far are still
            // returned.
            MessageDialog.openError(null, "COBOL IDE", "Failed to load COBOL program list - see Error Log");
        }
        return progNames;
    }

    // get the list of COBOL program names in a project
    private String[] getCobolProgramNames(String[] projectNames, Boolean qualified)
    {
        // Top-level class files in each open project's Java output folder give unqualified names,
        // and subfolders are searched through getPackagedCobolProgramNames. Closed or missing
        // projects are skipped; null when nothing is found.
        if (projectNames == null || projectNames.length == 0) {
            return null;
        }

        List<String> progNames = new ArrayList<String>();
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        for (String projectName : projectNames) {
            IProject project = workspaceRoot.getProject(projectName);
            if (project != null && project.isOpen()) {
                try {
                    IJavaProject javaProject = JavaCore.create(project);
                    IFolder outputDir = workspaceRoot.getFolder(javaProject.getOutputLocation());
                    IResource[] members = outputDir.members();
                    if (members != null) {        
                        for (IResource resource : members) {
                            if (resource.getType() == IResource.FOLDER) {
                                System.out.println(resource.getFullPath());
                                progNames = getPackagedCobolProgramNames(
                                        workspaceRoot,
                                        workspaceRoot.getFolder(javaProject.getOutputLocation()),
                                        workspaceRoot.getFolder(resource.getFullPath()),
                                        qualified, progNames);
                            }
                            if (resource.getType() == IResource.FILE && "class".equals(resource.getFileExtension())) {
                                String filename = resource.getName();
                                if (filename != null) {
                                    String progName = filename.substring(0, filename.length()-6);
                                    if (progName.indexOf('.') < 0 && progName.indexOf('$') < 0 && progName.length() < 9) { // names of at most 8 characters
                                        progNames.add(progName);
                                    }
                                }
                            }
                        }
                    }
                } catch (JavaModelException e) {
                    CobolPlugin.log(e);
                } catch (CoreException e) {
                    CobolPlugin.log(e);
                }
            }
        }
        int entries = progNames.size();
        if (entries == 0) {
            return null;
        }
        String[] programNames = new String[entries];
        progNames.toArray(programNames);
        return programNames;
    }

    // get the names of the open projects having the given nature
    private String[] getProjectNames(String nature, boolean excludeThis)
    {
        // Returns the open projects with the given nature, or all open projects when the nature is
        // null, optionally leaving out this page's project; null when none qualify.
        IProject[] projects = project.getWorkspace().getRoot().getProjects();
        if (projects == null) {
            return null;
        }
        int len = projects.length;
        List<String> projLst = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            IProject project2 = projects[i];
            if (excludeThis && project2.equals(project)) {
                continue;
            }
            if (!project2.isOpen()) {
                continue;
            }
            try {
                // Projects whose nature cannot be read are skipped.
                if (nature == null || project2.hasNature(nature)) {
                    projLst.add(projects[i].getName());
                }
            } catch (CoreException e) {
                ;
            }
        }

        int entries = projLst.size();
        if (entries == 0) {
            return null;
        }
        String[] projNames = new String[entries];
        projLst.toArray(projNames);

        return projNames;
    }

	/**
	 * Project-list variables resolve to comma lists, empty when no project qualifies; folder
	 * variables resolve to the folder's file-system path or null when the folder is missing; text
	 * not recognized here is returned unchanged, which getResolvedString keeps as written.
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
		// Joins this project's copylib folder with those of its referenced COBOL projects using
		// the platform path separator; with no references only this project's folder is returned.
		if ("${COPYLIBS}".equals(var)) {
			String copylibPaths = "";
			IProject[] referenced = null;
			try {
				referenced = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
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
					int n = referenced.length;
					for (int i = 0; i < n; i++) {
						IProject p = referenced[i];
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
			String path = getResolvedString(var.substring("${PATH:".length(),
					var.length() - 1));
			return getOSPath(path);
		} else if (var.startsWith("${VALUE:")) {
			String value = getResolvedString(var.substring("${VALUE:"
					.length(), var.length() - 1), property);
			int p = value.indexOf(";");
			int column = -1;
			if (p > 0) {
				String options = value.substring(p + 1).trim();
				if (options.startsWith("COLUMN:")) {
					options = options.substring("COLUMN:".length()).trim();
					try {
						column = Integer.parseInt(options);
					} catch (Exception e) {}
				}
				value = value.substring(0, p).trim();
			}
			Element e = getPropertyById(value);
			if (e != null) {
				link(property, e);
				String type = e.getAttribute("type");
				if ("table".equalsIgnoreCase(type)) {
					// property type is of table
					String columnValues[] = null;
					IPreferenceStore store = null;
					// Climbs from this page through its parent pages until one store has keys
					// matching the table.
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
						// A non-table value comes from the nearest page whose store contains the
						// preference name; null when none does.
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
			// The argument, resolved first, names the projects whose program names are listed
			// qualified; ${COBOLPGMSNOCLASS:...} lists them unqualified.
			String s = getResolvedString(var.substring("${COBOLPGMS:".length(),
					var.length() - 1), property);
			String[] a = getArrayFromCommaSeparatedList(s);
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
		return var;
	}

	/**
	 * Records that fromProperty depends on toProperty; adding the same pair twice has no effect.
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
	 * Rebuilds and reloads every editor of a property that depends on toProperty; properties
	 * without an editor on this page are skipped.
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
	 * Editors that do not implement GenericPropertyEditor fail the cast and are skipped.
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
	 * ${CHOICES:id} reuses the children of the container holding the element with that id, found
	 * by getElementById, which needs the attribute declared as an ID. Any other ${...} variable
	 * yields one new element per comma-list item, with that item as both label and value; for
	 * example a,b gives choices a and b.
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
			// Climbs from the referenced element to its nearest ancestor with the container's
			// name, then to that container's owning element.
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
	 * Returns the column-th child named name inside the first child named parentName; with a link,
	 * the column-th referenced element instead. A null name returns the container itself.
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

	/**
	 * Searches direct children only, unlike the DOM method of the same name.
	 */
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

	/**
	 * Returns the first direct child with that name, or null.
	 */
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
	 * context is the element whose variables resolve a link; for nested lookups it stays the
	 * original property.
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

	/**
	 * Keeps editors in this class's own list, which initialize, performOk and the validity checks
	 * walk.
	 */
	protected void addField(FieldEditor editor) {
		if (fields == null)
			fields = new ArrayList<FieldEditor>();
		fields.add(editor);
	}

	/**
	 * Left empty because this class lays out its own controls in createContents.
	 */
	protected void applyFont() {
	}

	protected void adjustGridLayout() {
	}

	/**
	 * Largest control count of any field, or 0 with no fields.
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
	 * Stops at the first invalid editor and remembers it so setVisible can focus it.
	 */
	protected void checkState() {
		boolean valid = true;
		invalidFieldEditor = null;

		if (fields != null) {
			for (int i = 0, n = fields.size(); i < n; i++) {
				FieldEditor fieldEditor = fields.get(i);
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
	 * Detaches editors from the page, the listener and the store before dropping them, so late
	 * events from disposed widgets do not reach the page.
	 */
	private void disposeFields() {
		if (fields != null) {
			for (FieldEditor f : fields) {
				f.setPage(null);
				f.setPropertyChangeListener(null);
				f.setPreferenceStore(null);
			}
			fields.clear();
		}
	}

	public void dispose() {
		super.dispose();
		disposeFields();
		// Clears the dependency links along with the fields.
		links.clear();
	}

	/**
	 * Binds each editor to this page as its listener and to the page store, then loads its value;
	 * the store must be set before this runs.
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

	/**
	 * The category labelled Properties is left untouched; elsewhere every field reloads its
	 * default and validity is recomputed.
	 */
	protected void performDefaults() {
		if(currentCatg != null && currentCatg.getAttribute("label").equals("Properties")) {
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
	 * Stores every field except table editors, which are recognized by the binary class name of
	 * the local TableFieldEditor class; renaming or moving that class changes which editors are
	 * skipped.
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
	 * On a value change from a generic editor, stores every field and refreshes the properties
	 * linked to the editor that changed; other events fall back to the superclass's performOk.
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

	/**
	 * Handles validity events only: becoming valid rechecks every field, becoming invalid marks
	 * this editor and the page invalid at once.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		FieldEditor editor = (FieldEditor) event.getSource();
		if ("field_editor_is_valid".equals(event.getProperty())) {
			boolean newValue = ((Boolean) event.getNewValue())
					.booleanValue();
			if (newValue) {
				checkState();
			} else {
				invalidFieldEditor = editor;
				setValid(newValue);
			}
		}
	}

	/**
	 * Showing the page moves focus to the invalid field, if any.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && invalidFieldEditor != null) {
			invalidFieldEditor.setFocus();
		}
	}

    //Preference dialog that hosts a generic property editor page and keeps its OK button
    //in step with the page's validity.
    class GenericPreferenceDialog extends Dialog
            implements IPreferencePageContainer {

        /**
         * Page shown in the dialog area, built from rootNode and writing into preferenceStore.
         */
        private GenericPropertyEditorPage genericPropertyEditorPage;

        private PreferenceStore preferenceStore;

        private Element rootNode;

        private String title;

        private Point initialSize;

        protected boolean isResizable() {
            return true;
        }

        /**
         * The dialog page's parent is the enclosing page instance; the size is given as the
         * dialog's initial size.
         */
        public GenericPreferenceDialog(Shell parentShell, PreferenceStore preferenceStore, GenericPropertyEditorPage parentGenericPropertyEditorPage, Element rootNode, int width, int height) {
            super(parentShell);
            this.preferenceStore = preferenceStore;
            this.rootNode = rootNode;
            this.initialSize = new Point(width, height);
        }

        @Override
        protected void okPressed() {
            // The dialog closes only when the page accepts OK.
            if (!genericPropertyEditorPage.performOk())
                return;

            super.okPressed();
        }

        protected Point getInitialSize() {
            return initialSize;
        }

        protected Control createDialogArea(Composite parent) {
            Composite composite = parent;
            // The dialog page stores each change at once into the dialog's own store, so on OK the
            // caller reads the entered values from that store.
            genericPropertyEditorPage = new GenericPropertyEditorPage(project, rootNode, resourceBundle, imageFiles) {

                @Override
                public void createControl(Composite parent) {
                    noDefaultAndApplyButton();
                    super.createControl(parent);
                }

                @Override
                public void propertyChange(PropertyChangeEvent event) {
                    super.propertyChange(event);
                    super.performOkAfterPropertyChangeEvent(event);
                }

            };
            // Container and store are set before createControl, which loads the fields.
            genericPropertyEditorPage.setContainer(this);
            genericPropertyEditorPage.setPreferenceStore(getPreferenceStore());
            genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
            genericPropertyEditorPage.createControl(composite);

            Control pageControl = genericPropertyEditorPage.getControl();
            GridData data = new GridData(GridData.FILL_BOTH);
            pageControl.setLayoutData(data);

            // The title is applied to the shell when the dialog area is built, so setTitle must
            // come before open.
            if (title != null) {
                Shell shell = getShell();
                if (shell != null) {
                    shell.setText(title);
                }
            }

            return composite;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        protected Control createButtonBar(Composite parent) {
            // OK starts enabled only if the page is valid; the page calls updateButtons as its
            // container whenever its validity changes.
            Control control = super.createButtonBar(parent);
            updateButtons();
            return control;
        }

        public void updateTitle() {
        }

        public void updateMessage() {
        }

        public void updateButtons() {
            Button okButton = getButton(IDialogConstants.OK_ID);
            if (okButton != null) {
                okButton.setEnabled(genericPropertyEditorPage.isValid());
            }
        }

        /**
         * The store handed to the page and read back by the caller after the dialog closes.
         */
        @Override
        public IPreferenceStore getPreferenceStore() {
            return preferenceStore;
        }
    }
}
