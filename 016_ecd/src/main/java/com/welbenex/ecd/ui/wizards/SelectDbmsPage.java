/*
 * Builds a wizard page where the user checks one DBMS from a list and sets generation options, and
 * each choice is passed on to the handler. With a GenerateVDBViewHandler, the page reads the input
 * XFD XML twice to build a tree of layouts, redefines and WHEN descriptors. On request it writes
 * each checked layout to a temporary XML file, runs XfdUtils.generateView on it and appends the
 * SQL to a preview. With a GenerateDDLHandler, a key-columns check box decides whether the next
 * page is needed. The attr_* fields are filled by loadXmlAttributes and read straight after by
 * loadWhenAttr and the tree-building code. viewWhereConds is filled by processLayout and handed to
 * generateView.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.core.XfdUtils;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.handlers.GenerateVDBViewHandler;
import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.UUID;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Several widgets exist only for one handler type: the tree, preview, generate, append and
 * materialized-view controls for the view handler, and the key-columns box for the DDL handler.
 * Code that touches them relies on the matching instanceof check.
 */
public class SelectDbmsPage extends WizardPage {
	private CheckboxTableViewer checkboxTableViewer;
	private Button keyButton;
	private Button matButton;
	private boolean enableNext;
	/**
	 * Stored and returned through the accessors only; nothing on this page reads it.
	 */
	private List<String> selected;
	private Table ckbTable;
	/**
	 * DBMS labels shown as rows of the check list; a checked label is passed as-is to
	 * handler.setDbms and, for views, to XfdUtils.Database.valueOf.
	 */
	private List<String> content;
	/**
	 * At most one row is checked at a time, and this field holds it. It is null when the user
	 * unchecks the current row, which blocks view generation.
	 */
	private TableItem checkedItem = null;
	/**
	 * Receives every option change made on the page; its concrete type decides which controls
	 * createControl builds.
	 */
	private IGenerateHandler handler;
	private Text txtTblNameTextbox;
	/**
	 * Holds one top-level item per layout; nested items are redefine groups or fields, with column
	 * 1 holding the When descriptor.
	 */
	private Tree ViewsTree;
	private Button appendButton;
	private Button genButton;
	private Text previewText;
	private Button varcharButton;
	/**
	 * Upper-cased dataset name read from the XFD, used to refill the table-name box when the user
	 * clears it.
	 */
	private String tableName;
	// fields set by XML parser
	String attr_colName=null;
	String attr_sqlSize=null;
	String attr_len=null;
	String attr_piclen=null;
	String attr_offset=null;
	String attr_place=null;
	String attr_sqltype=null;
	String attr_usage=null;
	String attr_table=null;
	String attr_xfdop=null;
	String attr_xfdarg1=null;
	String attr_xfdarg2=null;
	String attr_xfdvar=null;
	/**
	 * Hex WHEN conditions of the checked items of a single layout, rebuilt for each layout in
	 * generateViewSql and passed to generateView.
	 */
	ArrayList<String>viewWhereConds=new ArrayList<>();

	/**
	 * The content list must hold at least one label, because createControl checks the first row
	 * unconditionally.
	 */
	public SelectDbmsPage(String pageTitle, IGenerateHandler handler, List<String> content) {
		super(pageTitle);
		setTitle(pageTitle);
		setHandler(handler);
		setContent(content);
	}

	/**
	 * Lays out a 6-column grid, then adds controls row by row depending on the handler type.
	 * Column spans are chosen so each row adds up to six cells; changing one span or the order of
	 * creation shifts every later control. For the view handler the tree must exist before
	 * loadXFDTree runs, and the table-name box must exist too, since the parser writes the dataset
	 * name into it.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(6, false));
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		Label label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label.setText("DBMS");

		label = new Label(container, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));
		if (handler instanceof GenerateVDBViewHandler) {
			label.setText("Input XFD record layouts:");
		}

		Composite composite_1 = new Composite(container, SWT.NONE);
		composite_1.setLayout(new GridLayout(1, false));

		// The DBMS list spans the full row for DDL, but only one column for views so the tree can
		// take the other five.
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, true, 6, 1);
		if (handler instanceof GenerateVDBViewHandler)
			gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		composite_1.setLayoutData(gd_composite_1);

		checkboxTableViewer = CheckboxTableViewer.newCheckList(composite_1, SWT.BORDER | SWT.FULL_SELECTION);
		checkboxTableViewer.getTable().setLinesVisible(true);
		setCkbTable(checkboxTableViewer.getTable());
		checkboxTableViewer.setContentProvider(new ArrayContentProvider());
		checkboxTableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {
			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {
			}

			@Override
			public void addListener(ILabelProviderListener listener) {
			}

			@Override
			public String getColumnText(Object element, int columnIndex) {
				return element.toString();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}
		});
		checkboxTableViewer.setInput(getContent().toArray());
		// Starts with the first row checked and tells the handler, so a DBMS is always set before
		// the user changes anything.
		checkedItem = checkboxTableViewer.getTable().getItem(0);
		checkedItem.setChecked(true);
		handler.setDbms(checkedItem.getText());

		// Makes the check list act like radio buttons. If A is checked and the user checks B, A is
		// unchecked and B is stored and sent to the handler. If the user then unchecks B,
		// checkedItem becomes null and the handler keeps B.
		getCkbTable().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					if (checkedItem != null) {
						checkedItem.setChecked(false);
					}
					// Clicking the checked row again only clears the selection; no other row is
					// checked in its place.
					if (checkedItem == (TableItem) event.item) {
						checkedItem = null;
					} else {
						checkedItem = (TableItem) event.item;
						handler.setDbms(checkedItem.getText());
						if (checkedItem.getText().equalsIgnoreCase("MySQL")
								|| checkedItem.getText().equalsIgnoreCase("mssql_server")) {
							// matButton is created only for the view handler, so it is null with
							// the DDL handler; MySQL and mssql_server get the materialized option
							// disabled.
							if (matButton != null)
								matButton.setEnabled(false);
						} else {
							if (matButton != null)
								matButton.setEnabled(true);
						}

					}

				}
			}
		});

		// Created here so the tree takes the five cells to the right of the DBMS list in the same
		// grid row.
		if (handler instanceof GenerateVDBViewHandler) {
			createViewTree(container);
		}
		varcharButton = new Button(container, SWT.CHECK);
		varcharButton.setText("Use VARCHAR for CHAR(PIC X)");
		GridData gdVarchar = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
		varcharButton.setLayoutData(gdVarchar);
		varcharButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent event) {
				// On mouse-down the check box still shows its state before the click, so the
				// inverse is the value the click is about to set.
				if (varcharButton.getSelection()) {
					handler.setUseVarchar(false);
				} else {
					handler.setUseVarchar(true);
				}
			}
		});
		Label emptyLabel;
		if (handler instanceof GenerateVDBViewHandler) {
			Label tblNameLbl = new Label(container, SWT.NONE);
			tblNameLbl.setText("Table Name: ");
			tblNameLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));

			txtTblNameTextbox = new Text(container, SWT.BORDER | SWT.SINGLE);
			txtTblNameTextbox.setToolTipText("Key in table name to use instead of name taken from $XFD");

			GridData gd_txtTblNameTextbox = new GridData(SWT.FILL, SWT.FILL, true, false);
			gd_txtTblNameTextbox.horizontalSpan=2;
			txtTblNameTextbox.setLayoutData(gd_txtTblNameTextbox);
			txtTblNameTextbox.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent arg0) {
					// A cleared box is refilled with the name from the XFD. That setText fires
					// this listener again, but then the text is no longer blank, so the handler
					// gets the fallback name.
					if (txtTblNameTextbox.getText().trim().isEmpty()) {
						txtTblNameTextbox.setText(tableName);
					}
					((GenerateVDBViewHandler) handler).setTableName(txtTblNameTextbox.getText().trim());
				}
			});
			emptyLabel = new Label(container, SWT.NONE);
			emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
			// Runs only after txtTblNameTextbox exists, because parsing the dataset element writes
			// tableName into it.
			loadXFDTree();

		}
		else
		{
			emptyLabel = new Label(container, SWT.NONE);
			emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));
		}

		if (handler instanceof GenerateVDBViewHandler) {
			matButton = new Button(container, SWT.CHECK);
			matButton.setText("Generate materialized view");
			GridData gdMatButton = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			matButton.setLayoutData(gdMatButton);
			emptyLabel = new Label(container, SWT.NONE);
			emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1));
			matButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent event) {
					// Same pre-click inversion as the VARCHAR box: the handler gets the state the
					// click will produce.
					if (matButton.getSelection()) {
						((GenerateVDBViewHandler) handler).setGenerateMaterialized(false);
					} else {
						((GenerateVDBViewHandler) handler).setGenerateMaterialized(true);
					}
				}
			});
		}
		if (handler instanceof GenerateDDLHandler) {
			keyButton = new Button(container, SWT.CHECK);
			keyButton.setText("Select key columns");
			GridData gdKeyButton = new GridData(SWT.FILL, SWT.FILL, true, false);
			gdKeyButton.horizontalSpan=6;
			keyButton.setLayoutData(gdKeyButton);
			keyButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent event) {
					// Checking the box turns on key-column selection. enableNext lets the wizard
					// move on, and isPageComplete then waits for page two; unchecking lets the
					// wizard finish from this page.
					if (keyButton.getSelection()) {
						((GenerateDDLHandler) handler).setSelectingKeyColumns(false);
						enableNext = false;
						setPageComplete(true);
						getWizard().getContainer().updateButtons();
					} else {
						((GenerateDDLHandler) handler).setSelectingKeyColumns(true);
						enableNext = true;
						setPageComplete(false);
						getWizard().getContainer().updateButtons();
					}
				}
			});
		}

		if (handler instanceof GenerateVDBViewHandler) {
			// The view page starts incomplete and becomes complete only when the preview holds
			// non-blank SQL, through the modify listener below.
			setPageComplete(false);

			Label viewLbl = new Label(container, SWT.NONE);
			viewLbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));
			viewLbl.setText("Create View SQL statements:");

			previewText = new Text(container, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
				
			final GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
			gridData_1.minimumHeight = 150;
			previewText.setLayoutData(gridData_1);

			Menu menu1 = new Menu(previewText);
			previewText.setMenu(menu1);
			MenuItem menuItem = new MenuItem(menu1, SWT.NONE);
			menuItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					previewText.setText("");

				}
			});
			menuItem.setText("Clear All");

			previewText.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(ModifyEvent arg0) {
					// Runs for both generation and Clear All, so clearing the preview turns the
					// page incomplete again.
					if (previewText.getText().trim().isEmpty()) {
						setPageComplete(false);
					} else {
						setPageComplete(true);
					}

				}
			});
			Label emptyLabelgen = new Label(container, SWT.NONE);
			emptyLabelgen.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			genButton = new Button(container, SWT.NONE);
			genButton.setText("Generate View SQL");
			genButton.setToolTipText("Select Layout Fields and click to generate View SQL");
			final GridData gridData_2 = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			genButton.setLayoutData(gridData_2);
			genButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent arg0) {
					// View generation needs a checked DBMS, because generateViewSql converts its
					// label into a database enum.
					if (checkedItem == null) {
						MessageDialog.openInformation(getShell(), "Select DBMS", "DBMS not selected");
					}

					else {
						generateViewSql();

					}

				}
			});
			final Label emptyLabelgen1 = new Label(container, SWT.NONE);
			emptyLabelgen1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			// Its state is read only in generateViewSql: unchecked means the preview is cleared
			// before new SQL is added.
			appendButton = new Button(container, SWT.CHECK);
			appendButton.setText("Append");
			final GridData gridData = new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1);
			appendButton.setLayoutData(gridData);
			appendButton.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(final MouseEvent arg0) {
				}
			});

			Label emptyLabelgen2 = new Label(container, SWT.NONE);
			emptyLabelgen2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		}
		if (handler instanceof GenerateDDLHandler) {
			Label overrideTableNameLabel = new Label(container, SWT.NONE);
			overrideTableNameLabel.setText("Override XFD Table Name: ");
			txtTblNameTextbox = new Text(container, SWT.BORDER | SWT.SINGLE);
			txtTblNameTextbox.setToolTipText("Key in table name to use instead of name taken from $XFD");
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			gd.horizontalSpan = 5;
			txtTblNameTextbox.setLayoutData(gd);
		}

		setControl(container);
	}

	/**
	 * Refreshes the field-to-column mapping, then turns each checked top-level layout into its own
	 * temporary XFD. It runs generateView on it and appends the SQL it reads back to the preview.
	 * After each layout, the whole preview text is passed to the handler, so the handler always
	 * holds everything shown.
	 */
	private void generateViewSql() {
		// Runs once per click, before any layout is processed, using the handler's current VARCHAR
		// flag, table name and DBMS.
		XfdUtils.generateField2ColumnMapping(
				URIUtil.toPath(handler.getInputXmlFile().getLocationURI()).toPortableString(), handler.isUseVarchar(),
				handler.getTableName(), handler.getDbms());
		// Without Append, earlier output is discarded; the modify listener then marks the page
		// incomplete until new SQL arrives.
		if (!appendButton.getSelection()) {
			previewText.setText("");

		}
		TreeItem[] viewItems = ViewsTree.getItems();
		for (TreeItem viewItem : viewItems) {
			if (viewItem.getChecked()) {

				// Conditions are collected per layout, so each view gets only the WHEN clauses of
				// its own checked items.
				viewWhereConds.clear();
				// Random UUIDs keep input and output names distinct across layouts and across
				// repeated clicks.
				String tempFile = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd"
						+ UUID.randomUUID() + ".xml";
				String tempOutputSqlFile = System.getProperty("java.io.tmpdir") + File.separator + "tempInputXfd"
						+ UUID.randomUUID() + ".sql";
				File f2 = new File(tempFile);
				FileOutputStream fop = null;
				BufferedWriter writer;
				try {
					fop = new FileOutputStream(f2);
					writer = new BufferedWriter(new OutputStreamWriter(fop));
					writer.write("<?xml version=\"1.0\" standalone=\"yes\"?>\n");
					// The tree label, which the user may have renamed inline, becomes both the
					// dataset name and the group name.
					writer.write("<dataset name=\"" + viewItem.getText() + "\" charset=\"\">\n");
					writer.write("<group name=\"" + viewItem.getText() + "\" >\n");
					processLayout(viewItem, writer);

					writer.write("</group>\n");
					writer.write("</dataset>\n");
					writer.close();
					fop.close();

					// valueOf needs the checked label to match a Database constant name exactly,
					// case included. The table name passed is the raw box text, which may be blank
					// for a layout without a dataset name.
					XfdUtils.generateView(tempFile, tempOutputSqlFile, XfdUtils.Database.valueOf(checkedItem.getText()),
							varcharButton.getSelection(), matButton.getSelection(), txtTblNameTextbox.getText().trim(),
							viewWhereConds);
					// Decoded with the platform default charset; each view is followed by a blank
					// line so several views stay apart.
					String sql = new String(Files.readAllBytes(Paths.get(tempOutputSqlFile)));
					previewText.setRedraw(false);
					previewText.append(sql);
					previewText.append("\n\n");
					previewText.setRedraw(true);

					f2.delete();
					new File(tempOutputSqlFile).delete();

				} catch (IOException e) {
					MessageDialog.openError(Display.getDefault().getActiveShell(), "Generate View SQL", e.getMessage());
				}

				((GenerateVDBViewHandler) handler).setCreateViewSql(previewText.getText());

			} // if
		}

	}

	/**
	 * Walks a checked item depth-first and writes one column element per checked leaf. An
	 * unchecked item skips its whole subtree, even checked children. Checked items that carry a
	 * When descriptor add their hex condition to viewWhereConds.
	 */
	private void processLayout(TreeItem item, BufferedWriter writer) throws IOException {
		if (item.getChecked()) {
			// Column 1 is non-empty only where loadWhenAttr set a descriptor, and then the "WHEN"
			// data holds its hex form.
			if (!item.getText(1).isEmpty())

				viewWhereConds.add((String) item.getData("WHEN"));
			if (item.getItemCount() > 0) {
				TreeItem[] items = item.getItems();
				for (TreeItem childItem : items) {
					processLayout(childItem, writer);
				}
			} else {
				// The array order is sqltype, length, piclen, place, offset, as stored by
				// loadXFDTree; place is written only when the XFD gave one.
				String[] data = (String[]) item.getData();
				// Redefining items are labelled "X redefines Y", so only X is used as the column
				// name.
				String colName = item.getData("redefines") != null ? item.getText().split(" redefines ")[0] : item.getText();
				writer.write("<column name=\"" + colName + "\" offset=\"" + data[4] + "\" length=\"" + data[1]
						+ "\" piclen=\"" + data[2] + "\" sqltype=\"" + data[0]);
				if (data[3] != null)
					writer.write("\" place=\"" + data[3] + "\"/>\n");
				else
					writer.write("\"/>\n");

			}
		}

	}

	/**
	 * Creates the check tree with three behaviours. Redefine siblings act like radio buttons.
	 * Top-level layout names can be renamed inline. A context menu bulk-checks layouts or fields,
	 * and its field actions are enabled only when a top-level layout is selected.
	 */
	private void createViewTree(Composite container) {
		setMessage("Generate SQL to create Views");
		ViewsTree = new Tree(container, SWT.BORDER | SWT.CHECK | SWT.SINGLE);
		ViewsTree.setHeaderVisible(true);
		ViewsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1));
		ViewsTree.setToolTipText("Select layout/s and redefines if applicable, then click [Generate View SQL]");
		ViewsTree.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Only items with "redefines" data are affected: the base field, whose data is its
				// own name, and every field that redefines it. Example: A, B redefines A and C
				// redefines A all carry "A". Checking C unchecks A and B, and unchecking C is
				// undone, so exactly one of the three stays checked.
				if (event.detail == SWT.CHECK) {
					TreeItem chkitem = (TreeItem) event.item;
					Object redef = chkitem.getData("redefines");

					if (redef != null) {
						String redefName = (String) redef;
						TreeItem chkparentitem = ((TreeItem) event.item).getParentItem();
						if (((TreeItem) event.item).getChecked()) {
							TreeItem[] chkparentitems = chkparentitem.getItems();
							for (TreeItem chkchild : chkparentitems) {
								if (chkchild != ((TreeItem) event.item)) {
									Object data = chkchild.getData("redefines");
									if (data != null && redefName.equals((String) data)) {
										chkchild.setChecked(false);
									}
								}
							}
						}
						if (!((TreeItem) event.item).getChecked()) {
							((TreeItem) event.item).setChecked(true);
						}
					} // redefs
				}

			}
		});

		// Create a TreeEditor for field name change
		final TreeEditor editor = new TreeEditor(ViewsTree);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Treelistener
		ViewsTree.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				// Inline editing starts only on a left click with a current selection.
				if (ViewsTree.getSelectionCount() == 0 || event.button!=1)
					return;
				// Identify the selected row

				final TreeItem item = ViewsTree.getSelection()[0];
				// Only top-level layout items can be renamed; fields and redefines keep the names
				// from the XFD.
				if (item.getParentItem() != null)
					return;
				if (item != null) {
					final String origText = item.getText();
					// The control that will be the editor must be a child of the Tree
					final Text text = new Text(ViewsTree, SWT.NONE);

					// FocusOut keeps the typed name, or restores the original if it is blank.
					// Return and Tab do the same, then fall through to the Escape path, which
					// disposes the editor and stops the key from moving focus. Escape alone leaves
					// the item text as it was.
					Listener textListener = new Listener() {
						public void handleEvent(final Event e) {
							switch (e.type) {
							case SWT.FocusOut:
								if (text.getText().trim().isEmpty()) {
									item.setText(origText);
								} else
									item.setText(text.getText());
								text.dispose();
								break;
							case SWT.Traverse:
								switch (e.detail) {
								case SWT.TRAVERSE_RETURN:
								case SWT.TRAVERSE_TAB_PREVIOUS:
								case SWT.TRAVERSE_TAB_NEXT:
									item.setText(text.getText());
									//$FALL-THROUGH$
								case SWT.TRAVERSE_ESCAPE:
									if (text.getText().trim().isEmpty()) {
										item.setText(origText);
									}
									text.dispose();
									e.doit = false;
								}
								break;
							}
						}
					};
					text.addListener(SWT.FocusOut, textListener);
					text.addListener(SWT.Traverse, textListener);
					// The Text editor must be a child of the tree so TreeEditor can place it over
					// the item's cell.
					editor.setEditor(text, item);
					text.setText(item.getText());
					text.selectAll();
					text.setFocus();
				}
			}
		});

		Menu menu = new Menu(ViewsTree);
		ViewsTree.setMenu(menu);
		MenuItem menuItem = new MenuItem(menu, SWT.NONE);
		menuItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Touches only the top-level layout items; the check states of nested fields are
				// left as they are.
				TreeItem[] mitems = ViewsTree.getItems();
				for (TreeItem item : mitems)
					item.setChecked(true);

			}
		});
		menuItem.setToolTipText("Select all layouts for this XFD");
		menuItem.setText("Select All Layouts");

		MenuItem menuItem1 = new MenuItem(menu, SWT.NONE);
		menuItem1.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				TreeItem[] mitems = ViewsTree.getItems();
				for (TreeItem item : mitems)
					item.setChecked(false);

			}
		});
		menuItem1.setToolTipText("UnSelect all layouts for this XFD");
		menuItem1.setText("UnSelect All Layouts");

		MenuItem selAllFields = new MenuItem(menu, SWT.NONE);
		selAllFields.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				// Safe to index only because menuShown disables this item unless a top-level item
				// is selected.
				toggleAllFields(ViewsTree.getSelection()[0], true);

			}
		});
		selAllFields.setToolTipText("Select all fields in this layout. Redefined fields will be selected. ");
		selAllFields.setText("Select All Fields");
		final MenuItem unselAllFields = new MenuItem(menu, SWT.NONE);
		unselAllFields.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				toggleAllFields(ViewsTree.getSelection()[0], false);
			}
		});
		unselAllFields.setToolTipText("Unselect all fields in this layout. Redefined fields will be selected. ");
		unselAllFields.setText("UnSelect All Fields");
		final MenuItem selAllRedefined = new MenuItem(menu, SWT.NONE);
		selAllRedefined.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				selectAllRedefinedFields(ViewsTree.getSelection()[0]);
			}
		});
		selAllRedefined.setToolTipText("For all redefines within this layout ,select the redefined field");
		selAllRedefined.setText("Select All Redefined Fields");
		menu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				// The field actions need a selected top-level layout; when nothing or a nested
				// item is selected they are greyed out.
				if (ViewsTree.getSelectionCount() > 0 && ViewsTree.getSelection()[0].getParentItem() == null) {
					selAllFields.setEnabled(true);
					unselAllFields.setEnabled(true);
					selAllRedefined.setEnabled(true);
				} else {
					selAllFields.setEnabled(false);
					unselAllFields.setEnabled(false);
					selAllRedefined.setEnabled(false);
				}

			}
		});
	}

	/**
	 * Parses the input XFD twice. The first pass records one entry {level, name, kind, target} for
	 * each group or column in document order; kind 0 is plain, 1 is redefined and 2 is redefining.
	 * The second pass walks the same elements in the same order, using j1 to pick up each entry,
	 * and builds tree items. Nested groups that are not part of a redefine get no tree item, so
	 * their columns attach to the nearest ancestor that has one.
	 */
	private void loadXFDTree() {
		final TreeColumn column1 = new TreeColumn(ViewsTree, SWT.NONE);
		column1.setWidth(350);
		column1.setText("Fields");
		final TreeColumn column2 = new TreeColumn(ViewsTree, SWT.NONE);
		column2.setWidth(150);
		column2.setResizable(true);
		column2.setText("When Descriptor");
		String inputFile = URIUtil.toPath(handler.getInputXmlFile().getLocationURI()).toPortableString();

		int level = 0;
		try {

			// First pass: determine which nodes are redefined or redefining and
			// are to be built in tree.
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities in the XFD are not resolved.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader streamReader;

			streamReader = factory.createXMLStreamReader(new BufferedReader(new FileReader(inputFile)));
			ArrayList<Object[]> streamReaderList = new ArrayList<Object[]>();
			String name = null;
			String redefines;
			boolean multiple_xfdop = false;

			// level counts open group elements only; columns never change it.
			while (streamReader.hasNext()) {
				int event = streamReader.next();
				if (event == XMLStreamReader.START_ELEMENT) {
					name = null;
					redefines = null;

					if (streamReader.getLocalName().equals("dataset")) {
						for (int count1 = 0; count1 < streamReader.getAttributeCount(); count1++) {
							if (streamReader.getAttributeLocalName(count1).equals("name")) {
								// The dataset name, upper-cased, becomes tableName and the default
								// text of the table-name box.
								tableName = streamReader.getAttributeValue(count1).toUpperCase();
								txtTblNameTextbox.setText(tableName);
								break;
							}
						}
					}
					// name and redefines are reset for each start element, so each entry describes
					// only its own element.
					if (streamReader.getLocalName().equals("group") || streamReader.getLocalName().equals("column")) {
						boolean redef = false;
						for (int count1 = 0; count1 < streamReader.getAttributeCount(); count1++) {
							String attr = streamReader.getAttributeLocalName(count1);
							if (attr.equals("name")) {
								name = streamReader.getAttributeValue(count1);
							} else if (attr.equals("redefines")) {
								redef = true;
								redefines = streamReader.getAttributeValue(count1);
								if (name != null) {
									break;
								}
							}
						} // for
						// Searches backwards for the same-level entry named as the target.
						// Example: A, then B redefines A, then C redefines B gives A(1,"A"),
						// B(2,"A"), C(2,"A"). When C finds B is itself kind 2, it takes B's
						// target, so the whole chain groups under A.
						if (redef) {
							// Check in list for first field to be redefined in case this is 3rd redefine.
							for (int t = streamReaderList.size() - 1; t >= 0; t--) {
								Object[] arr = streamReaderList.get(t);
								// A matching plain entry is turned into kind 1, with itself as the
								// target; siblings use that target to find each other.
								if (((Integer) arr[0]).intValue() == level && ((String) arr[1]).equals(redefines)) {
									if (((Integer) arr[2]).intValue() == 2) {
										// If there is chained redefine, set redefines to actual field being redefined
										redefines = (String) arr[3];
									} else
										streamReaderList.set(t, new Object[] { level, redefines, 1, redefines });
									break;
								}
							}
							// Every group and column gets exactly one entry, so the second pass
							// can stay in step with j1.
							streamReaderList.add(new Object[] { level, name, 2, redefines });
						} else {
							streamReaderList.add(new Object[] { level, name, 0, redefines });
						}
						if (streamReader.getLocalName().equals("group"))
							level++;
					}
				}

				// Decrementing on group end keeps level equal to the nesting depth of the next
				// element.
				if (event == XMLStreamReader.END_ELEMENT) {
					if (streamReader.getLocalName().equals("group"))
						level--;
				}
			} // while
			streamReader.close();
			int redef_cnt = 0;
			int j;
			for (j = 0; j < streamReaderList.size(); j++) {
				if (((Integer) streamReaderList.get(j)[2]).intValue() == 1) {
					if (++redef_cnt > 1) {
						multiple_xfdop = true;
						break;
					}
				}
			}
			// Reset vars
			level = 0;

			// item is the tree item that new children attach to; it moves down when a redefine
			// group opens and back up when that group closes.
			TreeItem item = null;
			/*** PARSE XML AND CREATE DATA NODE ***/
			streamReader = factory.createXMLStreamReader(new BufferedReader(new FileReader(inputFile)));
			// Each entry holds the list entry of an open redefine group or column, so closing tags
			// know whether to pop and whether to climb back to the parent item.
			Stack<Object[]> redefStack = new Stack<Object[]>();
			// Indexes streamReaderList; it must advance on every group and column start, including
			// top-level ones, or entries fall out of step.
			int j1 = 0;
			while (streamReader.hasNext()) {
				int event = streamReader.next();

				if (event == XMLStreamReader.END_ELEMENT) {
					if (streamReader.getLocalName().equals("group")) {

						// If top of stack has same level as current node ,then we are re-entering a top
						// level node, pop and go back 1 level.
						if (redefStack.size() > 0 && ((Integer) redefStack.lastElement()[0]).intValue() == level - 1) {
							// Because level was raised when the group opened, level - 1 is the
							// group's own level; a match means this group pushed onto the stack
							// and added a tree item.
							redefStack.pop();
							if (streamReader.getLocalName().equals("group"))
								item = item.getParentItem();
						}
						if (streamReader.getLocalName().equals("group"))
							level--;
					} else if (streamReader.getLocalName().equals("column")) {
						// A column pushed at its own level is popped at its end tag; columns do
						// not change level.
						if (redefStack.size() > 0 && ((Integer) redefStack.lastElement()[0]).intValue() == level) {
							redefStack.pop();
						}
					}
				} // if end
				if (event == XMLStreamReader.START_ELEMENT) {
					// vars set by XML parser
					attr_colName = null;
					attr_sqlSize = null;
					attr_len = null;
					attr_piclen = null;
					attr_offset = null;
					attr_place = null;
					attr_sqltype = null;
					attr_usage = null;
					attr_table = null;
					attr_xfdop = null;
					attr_xfdarg1 = null;
					attr_xfdarg2 = null;
					attr_xfdvar = null;

					if (streamReader.getLocalName().equals("group")) {
						/** ROOT */
						if (level == 0) {
							redefStack.clear(); // Clear all pending items
							// Top-level groups with no name attribute are labelled "???".
							attr_colName = "???";

							loadXmlAttributes(streamReader); // attr_colName will be set

							item = new TreeItem(ViewsTree, SWT.NONE);
							item.setChecked(true);
							item.setText(attr_colName);

							loadWhenAttr(item);

						}

						else {
							loadXmlAttributes(streamReader); // attr_colName will be set

							// Non-redefine nested groups still consume their entry and raise
							// level, but add no tree item.
							Object[] arr = streamReaderList.get(j1);
							// if current field is not part of a redefine, do not add it to tree.
							if (((Integer) arr[2]).intValue() > 0) {
								redefStack.push(arr);

								if (((Integer) arr[2]).intValue() == 1) {
									// A redefined base starts checked and is marked "redefined";
									// its redefining siblings start unchecked, so one member of
									// each set is checked after loading.
									item = new TreeItem(item, SWT.NONE);

									item.setChecked(true);
									item.setText((String) arr[1]);
									item.setData("redefined", 1);
								} else {
									item = new TreeItem(item, SWT.NONE);

									item.setChecked(false);
									item.setText((String) arr[1] + " redefines " + arr[3]);
								}
								// attach the redefines into data
								item.setData("redefines", arr[3]);
								loadWhenAttr(item);

							}

						}
						// Raised for every group, whether or not it got a tree item, to match the
						// first pass.
						level++;

						j1++;
					} else if (streamReader.getLocalName().equals("column")) {

						loadXmlAttributes(streamReader); // attr_colName will be set
						if (level == 0) {
							redefStack.clear(); // Clear all pending items
							// A column directly under the dataset becomes its own single-field
							// layout and carries column data for processLayout.
							item = new TreeItem(ViewsTree, SWT.NONE);
							item.setChecked(true);
							item.setText(attr_colName);

							loadWhenAttr(item);

							item.setData(new String[] { attr_sqltype, attr_len, attr_piclen, attr_place, attr_offset });
						}

						else {
							/// COLUMN UNDER GROUP
							TreeItem childItem = new TreeItem(item, SWT.NONE);
							// Plain columns use their name attribute and start checked; redefine
							// members take the name and checked state from the list entry.
							Object[] arr = streamReaderList.get(j1);
							if (((Integer) arr[2]).intValue() > 0) {
								redefStack.push(arr);

								if (((Integer) arr[2]).intValue() == 1) {
									childItem.setChecked(true);
									childItem.setText((String) arr[1]);
									childItem.setData("redefined", 1);
								} else {
									childItem.setChecked(false);
									childItem.setText((String) arr[1] + " redefines " + arr[3]);
								}

								// attach the redefines into data
								childItem.setData("redefines", arr[3]);

							}
							else {
								childItem.setChecked(true);
								childItem.setText(attr_colName);
							}

							loadWhenAttr(childItem);

							childItem.setData(new String[] { attr_sqltype, attr_len, attr_piclen, attr_place, attr_offset });
						}
						// Keeps j1 in step for columns, as for groups above.
						j1++;
					}
				} // if end

			} // while
			streamReader.close();

		} catch (FactoryConfigurationError e) {
			// Parse and I/O errors are reported, and the page keeps whatever tree items were built
			// before the failure.
			System.err.println("FactoryConfigurationError" + e.getMessage());
		} catch (XMLStreamException e) {
			System.err.println("XMLStreamException" + e.getMessage());
		} catch (IOException e) {
			CobolPlugin.log(e);
			System.err.println("IOException" + e.getMessage());
			MessageDialog.openError(getShell(), "COBOL IDE",
					"Failed to load DBMS configuration - wizard page may be incomplete");
		} catch (Exception e) {
			CobolPlugin.log(e);
			MessageDialog.openError(getShell(), "COBOL IDE",
					"Failed to load DBMS configuration - wizard page may be incomplete");
		}

	}

	/**
	 * Builds the When descriptor from the current attr_* fields, but only when xfdop is present,
	 * which also requires xfdarg1. The variable is xfdvar if given, otherwise the element name.
	 * Column 1 shows the arguments in brackets, while the "WHEN" data holds them as hex literals.
	 * Example: name REC-TYPE, xfdop EQ, xfdarg1 "A" gives "REC-TYPE  =  [A]" and "REC-TYPE  =
	 * 0x41".
	 */
	private void loadWhenAttr(TreeItem item) {
		if (attr_xfdop != null) {
			String whenVar = "";

			if (attr_xfdvar != null) {
				whenVar += attr_xfdvar;
			} else {
				whenVar += attr_colName;
			}
			
			// Map the XFD operator to its SQL form; unknown operators are kept as they are
			String xfdOp = attr_xfdop;
			// Negated forms map to the complementary comparison, such as !LT to >=; an operator
			// not listed here is copied as written.
			if (xfdOp.equalsIgnoreCase("LTEQ")) {
				xfdOp = " <= ";
			} else if (xfdOp.equalsIgnoreCase("LT")) {
				xfdOp = " < ";
			} else if (xfdOp.equalsIgnoreCase("EQ")) {
				xfdOp = " = ";
			} else if (xfdOp.equalsIgnoreCase("GTEQ")) {
				xfdOp = " >= ";
			} else if (xfdOp.equalsIgnoreCase("GT")) {
				xfdOp = " > ";
			} else if (xfdOp.equalsIgnoreCase("BET")) {
				xfdOp = " BETWEEN ";
			} else if (xfdOp.equalsIgnoreCase("!LTEQ")) {
				xfdOp = " > ";
			} else if (xfdOp.equalsIgnoreCase("!LT")) {
				xfdOp = " >= ";
			} else if (xfdOp.equalsIgnoreCase("!EQ")) {
				xfdOp = " != ";
			} else if (xfdOp.equalsIgnoreCase("!GTEQ")) {
				xfdOp = " < ";
			} else if (xfdOp.equalsIgnoreCase("!GT")) {
				xfdOp = " <= ";
			} else if (xfdOp.equalsIgnoreCase("!BET")) {
				xfdOp = " NOT BETWEEN ";
			}

			// Shared prefix of the display text and the condition; the argument parts differ
			// below.
			whenVar += " " + xfdOp;
			String s = (whenVar + " 0x" + convertToHex(attr_xfdarg1));
			whenVar += " [" + attr_xfdarg1 + "]";
			// With a second argument, as for BETWEEN, both forms gain an AND clause, such as "...
			// BETWEEN 0x31 AND 0x39".
			if (attr_xfdarg2 != null) {
				s += " AND 0x" + convertToHex(attr_xfdarg2);
				whenVar += " AND [" + attr_xfdarg2 + "]";
			}

			// Column 1 is what processLayout checks to decide whether to collect the "WHEN"
			// condition.
			item.setText(1, whenVar);
			item.setData("WHEN", s);

		}

	}

	/**
	 * Encodes the string's bytes in the platform default charset as two lowercase hex digits each.
	 * A negative byte formats as its unsigned value, so "é" in a single-byte charset gives "e9".
	 * The argument must not be null.
	 */
	private static String convertToHex(String data) {
		byte[] ascii = data.getBytes();
		StringBuilder hex = new StringBuilder();
		for (byte b : ascii) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Copies each recognised attribute of the current element into its attr_* field. Unknown
	 * attributes are ignored, and fields for missing attributes keep whatever the caller left in
	 * them.
	 */
	private void loadXmlAttributes(XMLStreamReader streamReader) {
		String attr;
		for (int count1 = 0; count1 < streamReader.getAttributeCount(); count1++) {
			attr = streamReader.getAttributeLocalName(count1);

			if (attr.equals("name")) {
				attr_colName = streamReader.getAttributeValue(count1);
			} else if (attr.equals("sqltype")) {
				attr_sqltype = streamReader.getAttributeValue(count1);
			} else if (attr.equals("length")) {
				attr_len = streamReader.getAttributeValue(count1);
			} else if (attr.equals("piclen")) {
				attr_piclen = streamReader.getAttributeValue(count1);
			} else if (attr.equals("place")) {
				attr_place = streamReader.getAttributeValue(count1);
			} else if (attr.equals("offset")) {
				attr_offset = streamReader.getAttributeValue(count1);
			} else if (attr.equals("usage")) {
				attr_usage = streamReader.getAttributeValue(count1);
			} else if (attr.equals("table")) {
				attr_table = streamReader.getAttributeValue(count1);
			} else if (attr.equals("xfdop")) {
				attr_xfdop = streamReader.getAttributeValue(count1);
			} else if (attr.equals("xfdarg1")) {
				attr_xfdarg1 = streamReader.getAttributeValue(count1);
			} else if (attr.equals("xfdarg2")) {
				attr_xfdarg2 = streamReader.getAttributeValue(count1);
			} else if (attr.equals("xfdvar")) {
				attr_xfdvar = streamReader.getAttributeValue(count1);
			}
		}

	}

	/**
	 * Sets check states post-order. Redefined bases are always checked and redefining fields
	 * always unchecked, whatever select says; every other item, including the layout root itself,
	 * takes select. So "UnSelect All Fields" also unchecks the layout, which processLayout then
	 * skips entirely.
	 */
	private void toggleAllFields(TreeItem rootItem, boolean select) {
		TreeItem[] titems = rootItem.getItems();
		for (TreeItem item : titems) {
			toggleAllFields(item, select);
		}

		if (rootItem.getData("redefined") != null) {
			rootItem.setChecked(true);
		} else if (rootItem.getData("redefines") != null) {
			rootItem.setChecked(false);
		} else {
			rootItem.setChecked(select);
		}

	}

	/**
	 * Resets each redefine set in the subtree to its base field and leaves plain fields and the
	 * root as they are.
	 */
	private void selectAllRedefinedFields(TreeItem rootItem) {
		TreeItem[] titems = rootItem.getItems();
		for (TreeItem item : titems) {
			selectAllRedefinedFields(item);
		}

		if (rootItem.getData("redefined") != null) {
			rootItem.setChecked(true);
		} else if (rootItem.getData("redefines") != null) {
			rootItem.setChecked(false);
		}

	}

	/**
	 * Assumes the wizard has at least two pages and always goes to the second.
	 */
	@Override
	public IWizardPage getNextPage() {
		return getWizard().getPages()[1];
	}

	/**
	 * True only while the DDL key-columns box is checked.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return enableNext;
	}

	/**
	 * Views rely on the stored flag driven by the preview text. Otherwise the page is complete
	 * when key columns are not being selected, or when page two is complete.
	 */
	@Override
	public boolean isPageComplete() {
		if (handler instanceof GenerateVDBViewHandler) {
			return super.isPageComplete();
		}
		IWizardPage[] pages = getWizard().getPages();
		if (!enableNext) {
			return true;
		} else if (enableNext && pages[1].isPageComplete()) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public TableItem getCheckedItem() {
		return checkedItem;
	}

	private Table getCkbTable() {
		return ckbTable;
	}

	private void setCkbTable(Table ckbTable) {
		this.ckbTable = ckbTable;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}

	public List<String> getSelected() {
		return selected;
	}

	public void setSelected(List<String> selected) {
		this.selected = selected;
	}

	private Text getTxtTblNameTextbox() {
		return txtTblNameTextbox;
	}

	private void setTxtTblNameTextbox(Text txtTblNameTextbox) {
		this.txtTblNameTextbox = txtTblNameTextbox;
	}

	/**
	 * Returns the trimmed box text, or null when there is no box or it is blank; the DDL
	 * table-name box has no listener, so its value is read only here.
	 */
	public String getTableName() {
		if (getTxtTblNameTextbox() != null) {
			String tableName = getTxtTblNameTextbox().getText().trim();
			if (tableName.length() > 0)
				return tableName;

		}
		return null;
	}
}
