package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.resources.IProject;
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
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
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
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	

	private static final Object[] EMPTY_ARRAY = new Object[0];
	private IProject project;

	private ToolTipHandler toolTipHandler;
	private ViewerFilter myFilter;

	interface GenericPropertyEditor {
		Element getProperty();
		void refresh();
	}

	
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
		// A missing or non-positive width falls back to 100 pixels.
		if (width <= 0) {
			width = 100;
		}
		tc.setWidth(width);
		
		boolean resizable = getBooleanAttribute(property, "resizable", true);
		tc.setResizable(resizable);
	}
	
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
		
		// Grayed and checked are set only when the attribute is present, leaving the row's current
		// state otherwise.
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
			// Each nested choice fills the next column in order, so the first cell overwrites
			// column 0 set from the row itself.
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
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			gdata.verticalAlignment = SWT.BEGINNING;
			// With a row count the tree is sized to fit exactly that many items, for example 5
			// rows of 18 pixels give a height of 90.
			gdata.heightHint = ctrlTree.getItemHeight() * rows;
		} else {
			// Without a row count the tree takes the group's current client height less a small
			// margin and grows to fill the extra space.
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
					if (element instanceof ICompilationUnit) {
						// Shows a compilation unit by its name without the extension, the last
						// dot-separated part being dropped as a qualifier.
						return Signature.getQualifier(((ICompilationUnit)element).getElementName());
					}
					if (element instanceof IPackageFragmentRoot) {
						IPackageFragmentRoot fcr = (IPackageFragmentRoot) element;
						IProject p = fcr.getJavaProject().getProject();
						// The build intermediate folder of a COBOL project is given a fixed label
						// in place of its path.
						if (CobolCore.isCobolProject(p) && CobolCore.getBuildIntermediateFolder(p).equals(fcr.getPath().toString())) {
							return "Elastic COBOL Executables";
						}
					}
					return super.getText(element);
				}
			});
		
			boolean sorted = getBooleanAttribute(property, "sorted", true);
			if (sorted) {
				treeViewer.setComparator(new JavaElementComparator());
			}
			refreshClassChooserFilter(treeViewer, rootNodeChoices);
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
							// The class chooser records the primary type of each selected
							// compilation unit as a comma-separated list of fully qualified names;
							// other selections, such as packages, are skipped.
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
								// For plain choice trees the event value is built from labels,
								// while doStore saves "value" attributes.
								String[] projects = getLabels(items);
								text = getCommaSeparatedListFromArray(projects);
							}
							if (text == null) {
								text = "";
							}
							// A value change fires only when the text differs from the last one
							// sent, so reselecting the same items stays quiet.
							if (!text.equals(oldValue)) {
								fireValueChanged(VALUE, oldValue, text);
								oldValue = text;
							}
						}
					};
					treeViewer.addSelectionChangedListener(mySelectionChangedListener);
					// The viewer outlives nothing but the tree, so the listener is dropped when
					// the tree is disposed.
					treeViewer.getTree().addDisposeListener(new DisposeListener() {

						@Override
						public void widgetDisposed(DisposeEvent e) {
							if (mySelectionChangedListener != null) {
								treeViewer.removeSelectionChangedListener(mySelectionChangedListener);
							}
						}
					});
					// Sets the initial valid state before any value is loaded, so a required tree
					// starts invalid until something is selected.
					refreshValidState();
				}
				public boolean isValid() {
					return isValid;
				}
				public void refreshValidState() {
					boolean required = getBooleanAttribute(property, "required", false);
					if (required) {
						@SuppressWarnings("rawtypes")
						List items = ((IStructuredSelection)treeViewer.getSelection()).toList();
						if (items == null || items.size() == 0) {
							isValid = false;
							return;
						}
						// A required class chooser needs at least one compilation unit among the
						// selected items; selecting only projects or packages does not satisfy it.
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
					// Load, store and enable return early once the tree is gone, as the page can
					// outlive its controls.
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
				
				private void setValue(String value) {
					// A null array means nothing is stored, and the tree is cleared rather than
					// left with its previous selection.
					String[] items = getArrayFromCommaSeparatedList(value);
					if (items == null) {
						treeViewer.setSelection(StructuredSelection.EMPTY);
						return;
					}
					int n = items.length;
					if (isClassChooser) {
						String[] projects = getLabels(rootNodeChoices);
						int nProjects = projects.length;
						IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
						List<IJavaElement> selection = new ArrayList<IJavaElement>();
						String text = "";
						for (int i = 0; i < n; ++i) {
							String name = items[i];
							// Tries the name in every listed project in turn, so a class found in
							// two projects is added to the selection twice and its name appears
							// twice in the rebuilt text.
							for (int j = 0; j < nProjects; ++j) {
								IJavaProject jp = model.getJavaProject(projects[j]);
								if (jp != null) {
									try {
										IType type = jp.findType(name);
										if (type != null) {
											// Selects the class file of the found type, while
											// getValue and the selection listener only read
											// compilation units; a type restored this way is not
											// written back by doStore unless it is reselected.
											selection.add(type.getClassFile());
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
						// The rebuilt text is kept as the last value so the selection events
						// caused by restoring the stored value do not fire a value change.
						oldValue = text;
					} else {
						List<Element> selection = new ArrayList<Element>();
						String text = "";
						for (int i = 0; i < n; ++i) {
							String name = items[i];
							Element choice = getChoiceElementFromValue(rootNodeChoices, name);
							if (choice != null) {
								String label = getAttribute(choice, "label");
								// A choice without a label is left out of the selection, even if
								// it carries a value.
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
						// oldValue holds choice labels here, while getValue stores choice "value"
						// attributes; they only match when a choice's label equals its value.
						oldValue = text;
					}
				}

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
						// An empty selection yields null, which doStore turns into an empty
						// string.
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
			
			// The default is stored only when the attribute resolves to a value, so a missing
			// default leaves the store's own default in place.
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if (defaultValue != null) {
				getPreferenceStore().setDefault(preferenceName, defaultValue);
			}
			addField(editor);
		}
	}

	private void refreshClassChooserFilter(final TreeViewer treeViewer, final List<Node> rootNodeChoices) {
		// The previous filter is removed first so refreshing again does not stack filters on the
		// viewer.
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

		// The new filter is kept in the field so the next refresh can remove it; the field is
		// shared by the whole page, so a second class chooser on the same page replaces the
		// first's filter reference.
		treeViewer.addFilter(myFilter = new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IJavaProject) {
					if (projectsList == null) {
						// With no root choices no project passes, so the class chooser tree is
						// empty.
						return false;
					}
					// Projects are matched by exact name against the choice labels.
					return projectsList.contains(((IJavaProject)element).getElementName());
				}
				if (element instanceof IPackageFragmentRoot) {
					try {
						IPackageFragmentRoot frag = (IPackageFragmentRoot) element;
						if (!frag.isArchive() && frag.getKind() == IPackageFragmentRoot.K_SOURCE) {
							IJavaElement[] children = frag.getChildren();
							int n = children != null ? children.length : 0;
							for (int i = 0; i < n; ++i) {
								// A source folder is shown only if at least one package in it
								// passes the filter, so empty folders are hidden; archives and
								// binary roots are always hidden.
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
				// Anything not handled above is shown only when it is the model, a project, a
				// root, a package or a compilation unit, which hides types and members below the
				// compilation units.
				for (int i= 0; i < fAcceptedTypes.length; i++) {
					if (fAcceptedTypes[i].isInstance(element)) {
						return true;
					}
				}
				return false;
			}
		});
	}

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
				// The sentinel input string stands for the invisible root; every other element is
				// a choice Element whose nested choices are its children.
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
				// Choice elements sit one wrapper element below their parent choice, so the parent
				// is two DOM levels up.
				return (Element)((Element)element).getParentNode().getParentNode();
			}

			public boolean hasChildren(Object element) {
				if (parent.equals(element)) {
					return true;
				}
				Element e = (Element)element;
				// Any child node counts, whitespace text included, so a leaf choice may still show
				// an expand arrow that opens to nothing.
				return e.hasChildNodes();
			}
		};		
	}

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

	private void addEditButtons(Composite parent, Element property, Control control) {
		addEditButtons(parent, property, control, true, true, true);
	}

	private void performImportSelectedItems(Control control) {
		Table table = (Table) control;
		FileDialog fileDialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
		fileDialog.setText("Select file to import Sql Connection Settings: ");
		fileDialog.setFilterPath(null);
		String[] filterExt = { "*" };
		fileDialog.setFilterExtensions(filterExt);
		String selected = fileDialog.open();
		// Nothing is imported when the dialog is cancelled or returns an empty path.
		if(selected != null && !selected.isEmpty()) {
			loadProperties(selected, table);
		}
	}

}
