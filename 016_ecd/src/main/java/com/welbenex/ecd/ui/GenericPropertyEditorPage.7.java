package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	interface GenericPropertyEditor {
		public Element getProperty();

		public void refresh();
	}

	private ToolTipHandler toolTipHandler;
	boolean programsTableIsDirty = false;

	Table fileMappingTable;

	Table propertiesTable;

	Label errLabel;

	int ycursor = 0;
	int xcursor = 0;

	@SuppressWarnings("unchecked")
	private void showTableProperty(Composite parent, final Element property, int nRowSpan, int nColSpan) {

		boolean bEnabled = getBooleanAttribute(property, "enabled", true);
		boolean bShow = getBooleanAttribute(property, "visible", true);
		final Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		boolean multiSelect = getBooleanAttribute(property, "multi", false);
		final List<Element> choices = getChoices(property);
		int addButtons = 0;

		// A table with a fixed list of choices becomes a checkbox list. Only a table without
		// choices holds free rows and can get edit buttons.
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

		int style = SWT.SINGLE;
		// Multi-selection applies only to editable tables. Checkbox tables always stay
		// single-select.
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
			 if (id.equals("fileMappingTable")) {
				 fileMappingTable = table;
			 } 
		}		
		if (font != null) {
			table.setFont(font);
		}

		GridData data4 = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			data4.verticalAlignment = SWT.BEGINNING;
			data4.heightHint = rows * table.getItemHeight();
		} else {
			// With no "rows" count, the height follows the group's current client area minus 5
			// pixels, and the table grabs any extra vertical space.
			data4.heightHint = parent.getClientArea().height - 5;
			data4.grabExcessVerticalSpace = true;
		}

		table.setLayoutData(data4);
		// The defining element is attached to the widget so code holding only the table can reach
		// the property.
		table.setData(property);

		table.setLinesVisible(getBooleanAttribute(property, "linesVisible", true));
		table.setHeaderVisible(getBooleanAttribute(property, "headerVisible", true));
		if (fgColor != null) {
			table.setForeground(fgColor);
		}

		List<Element> columnProperties = getProperties(property);
		if (columnProperties != null) {
			for (Element columnProperty : columnProperties) {
				showTableColumnProperty(table, columnProperty);
			}
		}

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
		class TableFieldEditor extends FieldEditor implements GenericPropertyEditor {

			private List<TableItem> oldValues = new ArrayList<TableItem>();

			public TableFieldEditor() {
				if (!editable) {
					final Listener listener;
					table.addListener(SWT.Selection, listener = new Listener() {
						@Override
						public void handleEvent(Event event) {
							// Only check-box toggles count as value changes. A plain row selection
							// is ignored.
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

							// A toggle marks the field as no longer showing its default and
							// reports the old and new row lists under VALUE.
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
				// The page can outlive the table, so every load, store and enable call does
				// nothing once the widget is disposed.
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

				// Names resolved before this store start as candidates for reset. Any name written
				// again below is removed from the list. Whatever is left is set back to default,
				// so deleted rows do not leave stale preferences.
				Vector<String> previousNamesVector = null;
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
						// A null value is stored as an empty string. Unchecked choice rows reach
						// this point with a null value, so they are written as "".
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
			 * Each changed item raises a synthetic SWT.CHECK selection, so the toggle listener
			 * reports the change just as it would for a user click.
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
				// Returns null rather than an empty array when nothing is checked.
				if (len == 0) {
					return null;
				}
				TableItem[] newItems = new TableItem[len];
				list.toArray(newItems);
				return newItems;
			}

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

				// Keys are sorted so rows are built, and choices matched, in the same order on
				// every load.
				HashMap<String, List<String>> map = getResolvedPreferenceNamesWithKeys(property);
				if (map == null)
					return;

				Set<String> keySet = map.keySet();
				int size = map.size();
				String[] keyList = new String[size];
				keySet.toArray(keyList);
				Arrays.sort(keyList);

				Table table = (Table) tableControl;
				int count = table.getItemCount();

				if (!editable) {
					List<TableItem> values = new ArrayList<TableItem>();
					List<TableItem> checked = new ArrayList<TableItem>();
					int len;
					// All checks are cleared first, so a reload shows only what the store now
					// holds.
					setAllChecked(table, false);
					for (int j = 0; j < size; j++) {
						List<String> keys = map.get(keyList[j]);
						len = keys.size();
						for (int i = 0; i < len; i++) {
							String key = keys.get(i);
							// Loading defaults reads the store's default strings. A normal load
							// reads the current values.
							String defaultValue = setDefault ? getPreferenceStore().getDefaultString(key)
									: getPreferenceStore().getString(key);
							String[] valueList = getArrayFromCommaSeparatedList(defaultValue);
							if (valueList == null) {
								continue;
							}
							int len2 = valueList.length;
							for (int v = 0; v < len2; v++) {
									String value = valueList[v];
									int match = getChoiceRowThatMatchesPreferenceNameAndValue(property, key, value, count);
									if (match >= 0) {
										TableItem item = table.getItem(match);
										// Several keys or list entries can resolve to the same
										// choice row. The contains test keeps each row once.
										if (item != null && !checked.contains(item)) {
											checked.add(item);
											values.add(item);
										}
									}
							}
						}
					}
					int len2 = checked.size();
					// With nothing checked, the remembered list is emptied so the next toggle
					// compares against no prior selection.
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
					// Editable tables are rebuilt from scratch. Each sorted key group produces one
					// new row, and its keys fill that row's columns.
					table.removeAll();
					for (int j = 0; j < size; j++) {
						List<String> keys = map.get(keyList[j]);
						int len = keys.size();

						TableItem item;
						new TableItem(table, SWT.NONE);
						// This is the index of the row just appended for the current key group.
						int rowIndex = table.getItemCount() - 1;
						for (int i = 0; i < len; i++) {
							String key = keys.get(i);
							String defaultValue = setDefault ? getPreferenceStore().getDefaultString(key)
									: getPreferenceStore().getString(key);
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
								for (Object[] columnValue : getTableColumnValues(property, key, value)) {
									// Each entry pairs a column index (Integer) with the text for
									// that column.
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
					int index = table.indexOf(item);
					String[][] entries = getResolvedValues(table, property, index);
					if (entries == null) {
						continue;
					}

					for (int i = 0; i < entries.length; i++) {
						String[] data = entries[i];
						if (!editable) {
							if (!item.getChecked()) {
								// For checkbox tables an unchecked row keeps its name but loses
								// its value, and doStore then writes it as "".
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

			private String[][] getResolvedValues(Table table, Element property, int index) {
				TableItem item = table.getItem(index);
				HashMap<String, String> map = new HashMap<String, String>();
				int nCols = table.getColumnCount();
				for (int i = 0; i < nCols; i++) {
					String value = item.getText(i);
					// Cell texts are keyed by column index as a string, for example "0" and "1"
					// for a two-column table.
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
		
		// Only the table with id "undefineTable" gets in-place cell editing and the add/delete
		// popup menu.
		if (property.getAttribute("id").equals("undefineTable")) {
			propertiesTable = table;
			table.addMouseListener(new MouseListener() {

				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
					// Only a plain left click records where the mouse went down. Any other click
					// clears the position, so the selection handler will not match a cell and no
					// editor opens.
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
				// While an error message is shown, further selections are refused so the user
				// stays on the invalid cell.
				if (!errLabel.getText().isEmpty()) {
					e.doit = false;
					return;
					
				}
				final TableEditor tedit = new TableEditor(table);
				tedit.horizontalAlignment = SWT.LEFT;
				tedit.grabHorizontal = true;
				tedit.minimumWidth = 50;
				Control oldEditor = tedit.getEditor();
				if (oldEditor != null)
					oldEditor.dispose();

				final TableItem item = (TableItem)e.item;
				if (item == null) return;
				
				// The stored click point decides which of the two columns is edited. A point
				// inside neither cell opens no editor.
				if (item.getBounds(0).contains(xcursor, ycursor)) {
					editCol = 0;
				} else if (item.getBounds(1).contains(xcursor, ycursor)) {
					editCol = 1;
				} else {
					return;
				}
				// The click point is consumed here so a later keyboard selection does not reopen
				// an editor at the old spot.
				ycursor = 0;
				xcursor = 0;
				final String oldValue = item.getText(editCol).trim();
				
				final Text newEditor = new Text(table, SWT.NONE);
				newEditor.setText(oldValue);
				Listener textListener = new Listener() {

					@Override
					public void handleEvent(Event e) {
						
						String value = newEditor.getText().trim();
						boolean update = false;
						int direction = 0;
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
								// Escape on a cell that was empty, such as a freshly added row, is
								// treated as a commit. The blank check below then reports the
								// error instead of leaving a nameless row. Escape on a filled cell
								// discards the edit.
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
							if (value.isEmpty()) {
								// The message and refocus run after the current focus or traverse
								// event finishes. The editor stays open until a non-blank value is
								// entered.
								Display.getDefault().asyncExec(new Runnable() {
									
									@Override
									public void run() {
										errLabel.setText("Property Name/Value cannot be blank");
										newEditor.setFocus();
									}
								});
								return;
							}
							// The duplicate test applies only to the name column and only when the
							// name actually changed.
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
							if (editCol == 0) {
								// On a rename, the old key is reset, then the new key, and then
								// the new key gets the value from column 1. The old name leaves
								// the store and the value moves to the new name.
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
										// Shift+Tab from the name column of the first row goes
										// nowhere.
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
										// Tab from the value column of the last row wraps around
										// to the first row.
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
								// The synthetic click point is placed 1 pixel inside the target
								// cell. The selection event sent below then opens the editor on
								// exactly that cell.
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
		
		Menu popupMenu = new Menu(table);
		table.setMenu(popupMenu);
		
		MenuItem addProp = new MenuItem(popupMenu,SWT.NONE);
		addProp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				
				TableItem newItem = new TableItem(table, SWT.NONE);
				// A new row starts with an empty name and a placeholder value. The editor opens on
				// the name cell at once, and that cell must be filled before the row is accepted.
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
				// Items are collected first and removed afterwards, because removing by index
				// would shift the indices still to be visited. Each removed name is also reset in
				// the store.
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
				// Delete is offered only when a row is selected.
				if (table.getSelectionIndex() == -1) {
					delProp.setEnabled(false);
				} else {
					delProp.setEnabled(true);
				}
			}
		});
	}
	}
}
