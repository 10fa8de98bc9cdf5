package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage
		implements IWorkbenchPreferencePage {

	private GenericPropertyEditorPage parentGenericPropertyEditorPage;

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
				// Sorting the keys puts every key of one row name next to the others, which the
				// row-change test below relies on; without it a name could start several partial
				// rows.
				Collections.sort(list);

				String[] lastNameElement = { "" };

				String[] newRow = null;
				boolean newRowValid = false;
				for (String curItem : list) {
					// Keys are split on dots and only two- or three-part keys are used: the
					// second-to-last part names the row and the last part picks the column, so
					// "db.user" and "a.db.user" both fill column 2 of row "db". Keys with one part
					// or four or more parts are skipped.
					String itemParts[] = curItem.split("\\.");
					int nameIdx = itemParts.length - 1;
					if (nameIdx >= 1 && nameIdx <= 2) {
						// A new row starts whenever the row-name part differs from the one before;
						// the row just finished is added to the table only if at least one of its
						// keys matched a known column.
						if (!lastNameElement[0].equals(itemParts[nameIdx - 1])) {
							if (newRow != null && newRowValid) {
								TableItem item = new TableItem(inModifiedTable, 0);
								item.setText(newRow);
								curRowCount++;
							}
							lastNameElement[0] = itemParts[nameIdx - 1];
							// Ten slots: column 0 holds the row name and columns 1 to 9 hold the
							// recognised keys; slots for keys that never appear stay null.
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
						// The raw property value is stored first; for the isolation column it is
						// then replaced with a display label.
						String newValue = newRow[columnIdx] = props.getProperty(curItem);
						// The check for "uncommitted" must come before "committed", because every
						// value that contains "uncommitted" also contains "committed". The match
						// is case-sensitive, and a value matching none of the four words is kept
						// unchanged.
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
				// The last row never meets a name change inside the loop, so it is added here.
				if (newRowValid && newRow != null) {
					TableItem item = new TableItem(inModifiedTable, 0);
					item.setText(newRow);
					curRowCount++;
				}
				// A Modify event is sent only when rows were added; if the file has keys but no
				// usable ones, an information dialog appears instead. A file with no keys at all
				// gets neither.
				if (curRowCount > 0)
					inModifiedTable.notifyListeners(SWT.Modify, new Event());
				else
					MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "GenericPropertyEditorPage",
							"Connection Info not found");
			}
		} catch (IOException e) {
			// This also catches a missing or unreadable file. In that case the stream is never
			// closed if load throws after the file was opened.
			ECErrorDialog.openError("GenericPropertyEditorPage", "Load Properties:", e);
		}
	}

	/**
	 * Builds the button column beside an editable control. Every button shares one listener and is
	 * told apart by the string stored with setData, so the setData values must match the operation
	 * names tested in widgetSelected. Nothing is built when settings is null.
	 */
	private void addEditButtons(Composite parentComposite, Element settings, final Control control,
			boolean editAllowed, boolean removeAllowed, boolean moveAllowed) {

		if (settings == null)
			return;

		// single-line text controls get their buttons centered vertically
		boolean singleLine = control instanceof Text
				&& (((Text) control).getStyle() & SWT.MULTI) != SWT.MULTI;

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
		// This string selects the "Add" branch in the shared listener below.
		addButton.setData("Add");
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
		// The edit-dialog element is looked up even when no Edit button is created, so editButton
		// can be null here; the listener only reaches it through an "Edit" event, which can come
		// only from that button.
		final Element editDialogProperty = getEditDialogProperty(settings);

		final SelectionAdapter listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e0) {
				String operation = (String) e0.widget.getData();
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
		// Each button unhooks the shared listener when it is disposed. The arrow buttons below are
		// unhooked together when their enclosing composite is disposed.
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
			// The arrow buttons sit in a nested composite whose seven-pixel top and bottom margins
			// set them apart from the push buttons.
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

	private void setParentGenericPropertyEditorPage(GenericPropertyEditorPage parentGenericPropertyEditorPage) {
		this.parentGenericPropertyEditorPage = parentGenericPropertyEditorPage;
	}

	/**
	 * Returns the store filled in by the dialog, or null if the user cancelled. The dialog
	 * defaults to 400x300 when the add element sets no width or height.
	 */
	private PreferenceStore showAddDialog(Shell shell, Element addDialogProperty) {
		PreferenceStore dialogPreferenceStore = new PreferenceStore();
		String message;

		// The labelled block lets a cancel exit early to the single return.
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

	/**
	 * Seeds the store from the first selected entry, as "value" for a List or "column.<i>.value"
	 * for each Table column, before the dialog opens. It returns null, without opening a dialog,
	 * when nothing is selected, and null when the user cancels.
	 */
	private PreferenceStore showEditDialog(Shell shell, Element editDialogProperty,
			Control control) {
		PreferenceStore dialogPreferenceStore = new PreferenceStore();
		String message;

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

	private void performEditAddItem(Control control, PreferenceStore addDialogPreferenceStore) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			// retrieve value and refresh list
			String value = addDialogPreferenceStore.getString("value");
			// A comma-separated value is split into one list entry per part; a value with one part
			// or none is added unchanged as a single entry.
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
				// Only column 0 decides whether to add several rows. When its value has more than
				// one comma-separated part, that part count is the number of rows.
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

							// Each row is filled from the current valueParts by column index c,
							// and rows are rebuilt on every pass of the outer loop, so the last
							// column's parts win. For example, with 2 columns "a,b" and "x,y",
							// every row becomes ["x","y"].
							for (int c = 0; c < countCols; c++) {
								if (valueParts != null && c < valueParts.length)
									rowValues[row][c] = valueParts[c];
								else
									rowValues[row][c] = "";
							}
						}
						// Advancing col here both moves to the next column and ends the while
						// loop.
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
	 * Only the first selected entry is replaced, even when several are selected.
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

	private void performEditRemoveSelectedItems(Control control) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			// retrieve selected item and remove it
			int[] selection = ((org.eclipse.swt.widgets.List) control)
					.getSelectionIndices();
			if (selection != null && selection.length > 0) {
				// Remembers the last selected index so that, after removal, the selection lands on
				// the item that moved into that place, or on the new last item when the removal
				// reached the end.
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

	private void performEditMoveSelectedItems(Control control, boolean isUp) {
		if (control instanceof org.eclipse.swt.widgets.List) {
			String[] selectedList = ((org.eclipse.swt.widgets.List) control).getSelection();
			if (selectedList == null)
				return;

			int selectedListLength = selectedList.length;
			int listLength = ((org.eclipse.swt.widgets.List) control).getItemCount();
			int indexTranslator = isUp ? -1 : 1;
			for (int i = 0; i < selectedListLength; i++) {
				String selectedItem = selectedList[i];
				// indexOf returns the first matching string, so if the list holds duplicate
				// entries, a different copy than the one selected may move.
				int pos = ((org.eclipse.swt.widgets.List) control).indexOf(selectedItem);
				int newPos = pos + indexTranslator;
				// Moves are clamped to the list bounds, so a selected item already at the top or
				// bottom stays where it is.
				if (newPos < 0)
					newPos = 0;
				else if (newPos >= listLength)
					newPos = listLength - 1;
				if (newPos != pos) {
					// Moving up inserts before the old position, which shifts the original item
					// one place down to pos + 1; since indexTranslator is -1, pos -
					// indexTranslator removes exactly that index.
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
				// The table version copies the row into a new TableItem and then removes the
				// original, because SWT cannot move an item in place. The copy then replaces the
				// original in selectedItems so the selection can be restored afterwards.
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
						// Moving down inserts after the next row (newPos + 1). The original row
						// stays at pos, because the new row is inserted above it, and it is
						// removed there.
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
	 * Returns null for a null or empty array. Null and blank entries are skipped, so an array of
	 * only blank items gives "" rather than null.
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
	 * Returns null for null or blank input. StringTokenizer drops empty tokens, so "a,,b" gives
	 * ["a","b"], and input made only of commas gives a one-element array holding the input itself.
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
	 * Depth-first search: each choice is checked before its nested choices, and the first match in
	 * document order is returned. Values are compared as raw attributes and are not localised.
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

	private String getLabelFromValue(List<Node> choices, String value) {
		Element choice = getChoiceElementFromValue(choices, value);
		if (choice == null)
			return null;
		return getAttribute(choice, "label");
	}

	/**
	 * Compares against the localised label, so the caller must pass the label exactly as it is
	 * shown. Unlike the value lookup, nested choices are not searched.
	 */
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
	 * Choices without a label are left out, so the index of a label may differ from the index of
	 * its choice.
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
	 * Returns the first dialog whose type is exactly "add", or null if there is none.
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
}
