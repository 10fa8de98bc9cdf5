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
	private final static String PGM = "GenericPropertyEditorPage"; //$NON-NLS-1$

	// Keys for retrieving text from resource bundle.
	private static final String DESCRIPTION_TEXT = "GenericPropertyEditorPage.description"; //$NON-NLS-1$
	private static final String CATEGORIES_TEXT = "GenericPropertyEditorPage.categories"; //$NON-NLS-1$
	private static final String PROPERTIES_TEXT = "GenericPropertyEditorPage.properties"; //$NON-NLS-1$

	private static final String VAR_PROJECTS = "${PROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_PROJECTS = "${OTHER_PROJECTS}"; //$NON-NLS-1$
	private static final String VAR_JAVAPROJECTS = "${JAVAPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_JAVAPROJECTS = "${OTHER_JAVAPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_COBOLPROJECTS = "${COBOLPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_OTHER_COBOLPROJECTS = "${OTHER_COBOLPROJECTS}"; //$NON-NLS-1$
	private static final String VAR_LISTING_DIR = "${LISTDIR}"; //$NON-NLS-1$
	private static final String VAR_COPYLIB_DIR = "${COPYLIB}"; //$NON-NLS-1$
	private static final String VAR_RESOURCES_DIR = "${RESRC}"; //$NON-NLS-1$
	private static final String VAR_CBLSRC_DIR = "${CBLSRC}"; //$NON-NLS-1$
	private static final String VAR_JAVASRC_DIR = "${JAVASRC}"; //$NON-NLS-1$
	private static final String VAR_INTERMEDIATE_DIR = "${INTR}"; //$NON-NLS-1$
	private static final String VAR_PROJECT_DIR = "${PROJ}"; //$NON-NLS-1$
	private static final String VAR_WORK_DIR = "${WRKDIR}"; //$NON-NLS-1$
	private static final String VAR_COPYLIB_DIRS = "${COPYLIBS}"; //$NON-NLS-1$
	private static final String VAR_RESOURCES_DIRS = "${RESRCS}"; //$NON-NLS-1$
	private static final String VAR_PATH_PREFIX = "${PATH:"; //$NON-NLS-1$
	private static final String VAR_CHOICES_PREFIX = "${CHOICES:"; //$NON-NLS-1$
	private static final String VAR_COLUMN_PREFIX = "${COLUMN:"; //$NON-NLS-1$
	private static final String VAR_VALUE_PREFIX = "${VALUE:"; //$NON-NLS-1$
	private static final String VAR_COBOLPGMS_PREFIX = "${COBOLPGMS:"; //$NON-NLS-1$
	private static final String VAR_COBOLPGMSNOCLASS_PREFIX = "${COBOLPGMSNOCLASS:"; //$NON-NLS-1$

	private GenericPropertyEditorPage parentGenericPropertyEditorPage;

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

	ArrayList<String> uniquePrefNameAttrs = new ArrayList<String>();
	ArrayList<String> programsTableList = new ArrayList<String>();
	boolean programsTableIsDirty = false;
	Element currentCatg = null;
	Button myButton = null;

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

	Label errLabel;
	static Color colorRed = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

	private static final List<String> colorList = Arrays
			.asList(new String[] { "black", "white", "blue", "cyan", "gray",
					"grey", "green", "magenta", "red", "yellow", "darkBlue",
					"darkCyan", "darkGray", "darkGrey", "darkGreen",
					"darkMagenta", "darkRed", "darkYellow" });

	/**
	 * Entries line up one-to-one with colorList, so both lists must keep the same order and
	 * length. Each spelling of "gray"/"grey" maps to the same SWT constant.
	 */
	private static final int[] colors = new int[] { SWT.COLOR_BLACK,
			SWT.COLOR_WHITE, SWT.COLOR_BLUE, SWT.COLOR_CYAN, SWT.COLOR_GRAY,
			SWT.COLOR_GRAY, SWT.COLOR_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_RED,
			SWT.COLOR_YELLOW, SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_CYAN,
			SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GREEN,
			SWT.COLOR_DARK_MAGENTA, SWT.COLOR_DARK_RED, SWT.COLOR_DARK_YELLOW };

	TreeViewer categoryTreeViewer;
	int color = SWT.COLOR_DARK_RED;
	int ycursor = 0;
	int xcursor = 0;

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
		super(FLAT);

		this.project = project;
		this.resourceBundle = resourceBundle;
		this.imageFiles = imageFiles == null ? new ArrayList<File>() : Arrays.asList(imageFiles);

		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// The XML parser factory is looked up through the context class loader, so this plugin's
		// loader is swapped in for the parse and the caller's loader is put back in the finally
		// block.
		thread.setContextClassLoader(this.getClass().getClassLoader());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setValidating(false);
			factory.setIgnoringElementContentWhitespace(true);
			try {
				// These parser-specific attributes are not known to every JAXP implementation. A
				// failure is ignored so that parsing still goes ahead with the parser's defaults.
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd",
						false);

			} catch (Exception e) {
				// no NonValidatingConfiguration
			}
			try {
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar",
						false);

			} catch (Exception e) {
				// no NonValidatingConfiguration
			}
			// Both features are set in one try block, so if the first is refused the second is
			// never attempted.
			try {
				// Do not resolve external entities.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				// features not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			org.w3c.dom.Document d = builder.parse(stream);

			this.document = d.getDocumentElement();
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage());
		} catch (SAXParseException ex) {
			// Line and column numbers are put at the start of the message because IOException
			// carries no position of its own.
			String eol = System.getProperty("line.separator", "\n");
			String errorMessage = "SAXParseException:  line=" + ex.getLineNumber() + ", column=" + ex.getColumnNumber() + eol;
			errorMessage += ex.toString();
			throw new IOException(errorMessage);
		} catch (Exception e) {
			// Every other failure, including I/O errors from the stream, is also rethrown as
			// IOException, so callers only ever see that one checked type.
			throw new IOException(e.toString());
		} finally {
			thread.setContextClassLoader(loader);
			// The stream is always closed here, even when parsing fails, so callers must not reuse
			// it after construction.
			stream.close();
		}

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
		// This constructor reuses an element that has already been parsed and the caller's image
		// list, without copying either. The stream constructor instead wraps a null image array as
		// an empty list.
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

	private static final Element[] EMPTY_ELEMENT_ARRAY = new Element[0];
	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * @return an array of the categories nested in the given container.
	 */
	private Element[] getCategories(Element container) {
		// A null container, or one without a "categories" child, gives an empty array rather than
		// null. The tree viewer's hasChildren relies on that.
		if (container == null) {
			return EMPTY_ELEMENT_ARRAY;
		}

		Node n = null;
		Element e = null;
		// The container may be either the "categories" element itself or an element that holds
		// one. This lets the same method serve the document root and nested categories.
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

			// Only direct children named "category" are kept, so text nodes and other elements
			// inside "categories" are skipped.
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
		// A category counts as nested only when it sits directly inside "categories", which in
		// turn sits directly inside a "category". Any other parent chain gives null, which makes
		// it a top-level node in the tree.
		if (category == null) {
			return null;
		}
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
		String label = getAttribute(categoryNode, "label");
		// The label passes through localization before the null check, so a missing label, or one
		// that localizes to null, is shown as an empty string.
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
		// Setting the current selection again fires the selection listener, which redraws the
		// properties panel for the chosen category.
		ITreeSelection structuredSelection = categoryTreeViewer.getStructuredSelection();
		categoryTreeViewer.setSelection(structuredSelection);
	}

	/**
	 * Constructs the main control for this <code>GenericPropertyEditorPage</code>.
	 */
	protected Control createContents(Composite parent) {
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

		// Without any top-level categories, the page leaves out the tree and its group. It then
		// shows the document's properties directly in a panel that spans all four columns.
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
			// The categories group takes 1 of the 4 layout columns and the properties group takes
			// the other 3.
			data.horizontalSpan = 1;

			categoriesPanel.setLayoutData(data);

			Tree categoryTree = new Tree(categoriesPanel, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
			categoryTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

			categoryTreeViewer = new TreeViewer(categoryTree);
			categoryTreeViewer.setContentProvider(new ITreeContentProvider() {
				public Object[] getElements(Object input) {
					return getChildren(input);
				}

				public Object[] getChildren(Object parent) {
					return getCategories((Element) parent);
				}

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

			categoryTreeViewer.setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					return element == null ? "" : getCategoryLabel((Element) element); //$NON-NLS-1$
				}
			});

			// The input is the root document element. The content provider's getElements therefore
			// gives the root's top-level categories.
			categoryTreeViewer.setInput(document);

			// An empty ViewerSorter subclass sorts the tree items by their label text.
			categoryTreeViewer.setComparator(new ViewerSorter() {
			});

			// Set up hover help for category tree of properties.
			treeToolTipHandler = new ToolTipHandler(categoryTree.getShell(), 300, 400);
			treeToolTipHandler.setLabelProvider(new LabelProvider() {
				public String getText(Object object) {
					if (object instanceof TreeItem) {
						Element data = (Element) ((TreeItem) object).getData();
						if (data == null)
							return null;
						// The hover text falls back to the label when there is no "tooltip"
						// attribute, and either one is localized before it is shown.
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
			// The tree viewer is set to null here so the listener setup and refreshCategoryInput
			// can tell that there is no tree.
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

		final Composite propertyPanel = new Composite(panelParent, SWT.NONE);
		// The property panel is created once and kept for the life of the page. Each category
		// selection redraws its contents instead of replacing the panel.
		propertyPanel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		GridLayout entryLayout = new GridLayout();
		entryLayout.verticalSpacing = 0;
		entryLayout.horizontalSpacing = 0;
		entryLayout.marginHeight = 0;
		entryLayout.marginWidth = 0;
		propertyPanel.setLayout(entryLayout);

		if (categoryTreeViewer != null) {
			categoryTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(SelectionChangedEvent event) {
					if (event.getSelection().isEmpty()) {
						return;
					}
					if (event.getSelection() instanceof IStructuredSelection) {
						for (Iterator<?> it = ((IStructuredSelection) event.getSelection()).iterator(); it.hasNext();) {
							Element categoryElement = (Element) it.next();
							// Selecting the root document shows nothing, and the panel keeps
							// whatever it showed before.
							if (document.equals(categoryElement)) {
								return;
							}
							// Descend to the first leaf category.
							Element child = categoryElement;
							int length;
							// Selecting a category that has subcategories shows the properties of
							// its first leaf, following the first child at each level. For
							// example, picking A with children A1 and A2, where A1 has child A1a,
							// shows A1a. The loop ends when getCategories returns an empty array.
							do {
								categoryElement = child;
								Element[] children = getCategories(categoryElement);
								length = children.length;
								if (length > 0) {
									child = children[0];
								}
							} while (length != 0);
							showPropertiesForCategory(propertyPanel, categoryElement);
							// currentCatg records the leaf that is actually shown, which can
							// differ from the item the user clicked.
							currentCatg = categoryElement;
						}
					}
				}
			});

			// This selects the first top-level category and reveals it, which fires the listener
			// above and fills the panel at startup. The array is known to be non-empty because
			// this branch only runs when the tree exists.
			categoryTreeViewer.setSelection(new StructuredSelection(getCategories(document)[0]), true);

		} else {
			showPropertiesForCategory(propertyPanel, document);
		}

		// Fonts and images made by this page are SWT resources and must be disposed explicitly.
		// Clearing the fields afterwards releases the DOM and the panel along with the widget
		// tree.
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
		// This returns null until a properties panel has been assigned, so field editors can only
		// be created once the panel exists.
		return propertiesPanel;
	}

	/**
	 * Keeps track of the FontData/Font allocations that we are allocating. We need
	 * to be able to dispose them when we're thru.
	 */
	private void addToFontList(FontData fontData, Font font) {
		// fontDataList and fontList are always created together and added to together. An index
		// into one is therefore valid for the other, which getFontAttribute relies on.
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
		// A resource name registered again replaces its image at the same index instead of adding
		// a duplicate entry. The replaced image is not disposed here.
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
		if (fontList != null) {
			int size = fontList.size();
			for (int i = 0; i < size; i++) {
				Font theFont = fontList.get(i);
				// A font may already have been disposed elsewhere, and disposing it twice is
				// avoided by checking isDisposed first.
				if (theFont != null && theFont.isDisposed() == false) {
					theFont.dispose();
				}
			}
			// Only the resource lists are cleared here. The fontDataList and imageDataList keys
			// are left in place, and the dispose listener sets them to null afterwards.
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
		String value = element.getAttribute(name);
		// Blank or whitespace-only attributes are treated the same as missing ones. The DOM
		// returns an empty string, not null, for an attribute that is absent.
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
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return defaultValue;
		try {
			// Boolean.valueOf never throws. Any text other than "true" in any case gives false
			// rather than the default value.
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
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return defaultValue;
		try {
			// The result is the first character only. For example, "xyz" gives 'x', and an
			// all-blank value has already become null, so the default is used.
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
		String svalue = getAttribute(element, name);
		if (svalue == null)
			return color;
		// Color names must match exactly, including case. For example, "darkRed" gives
		// SWT.COLOR_DARK_RED, while "DarkRed" falls back to the default color.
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
		String f = getAttribute(element, "font");
		if (f == null)
			return defaultFont;

		// The second argument asks for scalable fonts. A face that has none can give no match, and
		// then the default font is returned.
		FontData[] fontList = Display.getCurrent().getFontList(f, true);
		if (fontList == null)
			return defaultFont;
		
		// Note: it is not an error when no font size attribute is specified.
		// In that case we use the current font size from the defaultFont if it is
		// set, or use the system font size otherwise.
		
		int fontSize = getIntegerAttribute(element, "fontSize", -1);
		// A fontSize below zero, or one that is missing or not a number, takes the size of the
		// first FontData of the default font, or of the system font when the default is null.
		if (fontSize < 0) {
			// Use size from defaultFont or system font if default was null
			if (defaultFont != null) {
				fontSize = defaultFont.getFontData()[0].getHeight();
			} else {
				fontSize = Display.getCurrent().getSystemFont().getFontData()[0].getHeight();
			}
		}

		String s = getAttribute(element, "fontStyle");
		int fontStyle = SWT.NORMAL;
		if (s != null) {
			// Style names must match exactly. An unknown fontStyle value silently becomes
			// SWT.NORMAL.
			if ("bold".equals(s)) {
				fontStyle = SWT.BOLD;
			} else if ("boldItalic".equals(s)) {
				fontStyle = SWT.BOLD | SWT.ITALIC;
			} else if ("italic".equals(s)) {
				fontStyle = SWT.ITALIC;
			}
		}
		// A font is used only when both style and height match exactly. Otherwise the loop ends
		// without a match and the default font is returned.
		for (FontData fontData : fontList) {
			if (fontData.getStyle() == fontStyle
					&& fontData.getHeight() == fontSize) {
				if (fontDataList != null) {
					// Fonts are reused by FontData equality, so repeated requests with the same
					// face, size and style share one Font and never leak extra handles.
					int index = fontDataList.indexOf(fontData);
					if (index >= 0) {
						return this.fontList.get(index);
					}					
				}
				Font font = new Font(Display.getCurrent(), fontData);
				addToFontList(fontData, font);
				return font;
			}
		}
		// Use default if we can't match specified attributes
		return defaultFont;
	}


}
