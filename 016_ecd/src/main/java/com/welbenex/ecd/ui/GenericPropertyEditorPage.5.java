package com.welbenex.ecd.ui;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A generic editor for a property that can be either displayed to the right with a label or vertically that will edit
 * the value for that property.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
    private ToolTipHandler toolTipHandler;
	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;
	Text sqlDriverTxt;
	Text rgbMapText;
	Combo fixedFontCombo;
	Combo smallFontCombo;
	Combo mediumFontCombo;
	Combo largeFontCombo;

	/**
	 * An editor bound to a property element that can reload its contents.
	 */
	interface GenericPropertyEditor {
		Element getProperty();

		void refresh();
	}
	
    /**
     * Builds one property's widget from its element's attributes: a Combo when choices exist and
     * the layout is horizontal, a Text when horizontal without choices, and a List or checkbox
     * table when vertical. A non-empty "preferenceName" also gets a field editor bound to the
     * widget.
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
        // The three kinds are exclusive: vertical layout always yields a list, even with no
        // choices, and only horizontal layout with choices yields a combo.
        isCombo = (!prefersVerticalLayout && choices != null);
        isText = !(isCombo) && !prefersVerticalLayout;
        isList = prefersVerticalLayout;
        boolean multi = getBooleanAttribute(property, "multi", false);

        textWidth = getIntegerAttribute(property, "textWidth", -1);
        // Edit buttons are only considered for editable text fields and lists, and only when the
        // property names an add-dialog element.
        if(editable && (isText || isList)) {
            Element addProp = getAddDialogProperty(property);
            if(addProp != null) {
            	needEditButton = true;
            }
        }
        labelText = getAttribute(property, "label");
        if(labelText != null) {
            // Vertical layout always places the label on top; labelPos is consulted only for
            // horizontal layout.
            String labelPos = prefersVerticalLayout ? "top" : getAttribute(property, "labelPos");
            // A missing labelPos counts as "left"; any value other than "left" or "top" creates no
            // label at all.
            if(((labelPos == null) || "left".equals(labelPos))) {
            	groupStyle = 0;
	            // The "border" attribute is read as a boolean here, but as a shadow name in the
	            // "top" branch below.
	            boolean lineWrap = getBooleanAttribute(property, "border", false);
	            if(lineWrap) {
	            	groupStyle |= SWT.BORDER;
	            }
                Composite horizontalPanel = new Composite(parent, groupStyle);
                gridData = new GridData(SWT.LEFT, SWT.CENTER, true, true);
                horizontalPanel.setLayoutData(gridData);
                labelTextWidth = getIntegerAttribute(property, "textLabelWidth", -1);
                GridLayout labelAndTextLayout = new GridLayout();
                if(needEditButton) {
                	// A third column holds the edit button beside the label and the text.
                	labelAndTextLayout.numColumns = 3;
                } else {
                	labelAndTextLayout.numColumns = 2;
                }
                labelAndTextLayout.marginHeight = 1;
                labelAndTextLayout.marginWidth = 1;
                // Columns are equal width only when neither the label width nor the text width is
                // set; either hint switches this off.
                labelAndTextLayout.makeColumnsEqualWidth = labelTextWidth < 0 && textWidth < 0;
                horizontalPanel.setLayout(labelAndTextLayout);
                String align = null;
                if(multi && foreground != null) {
                    horizontalPanel.setForeground(foreground);
                }
                align = getAttribute(property, "align");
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
                // From here on the control is created inside the label's panel or group, not in
                // the caller's composite.
                parent = horizontalPanel;
            } else if("top".equals(labelPos)) {
            	labelOnTop = true;
	            // Etched-in is the default shadow; an unrecognised "border" value also leaves it
	            // in place.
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
                // Lists and multi-line fields fill the group in both directions; single-line
                // fields only fill horizontally.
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
        	// Scroll bars are only applied to multi-line text.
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
        	// A single-select combo drops down; a multi combo uses the SIMPLE style, which shows
        	// its list permanently.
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
	        // Lists are never made read-only, even when not editable; non-editable combos are.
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
		   // A checkbox table is used only for a multi-select, non-editable vertical list that has
		   // choices; every other vertical case gets a plain List wrapped in a ListViewer.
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
	        if(getIntegerAttribute(property, "grabExcessHoriz", -1) == 1) {
	            gridData.grabExcessHorizontalSpace = true;
	        }
	        if(textWidth > 0) {
	            gridData.widthHint = textWidth;
	            // With textWidth 200 the control prefers 200 pixels but may shrink to 50. A
	            // textWidth of 0 instead means take all spare width.
	            gridData.minimumWidth = textWidth / 4;
	        } else if(textWidth == 0) {
	            gridData.grabExcessHorizontalSpace = true;
	        }
        }
        if(isList || multi) {
            int rows = getIntegerAttribute(property, "rows", -1);
            if(rows > 0) {
                gridData.verticalAlignment = SWT.BEGINNING;
                if(isCombo) {
                	// The combo's height covers the requested rows plus its text field: with an
                	// item height of 15, 4 rows and a text height of 18, that gives 15*4+18+2 =
                	// 80.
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
                // Without a row count, a top-labelled list or multi field asks for the group's
                // current client height minus 5 and grabs spare vertical space.
                gridData.heightHint = parent.getClientArea().height - 5;
                gridData.grabExcessVerticalSpace = true;
            	}
            }
        }
        control.setLayoutData(gridData);
        // The property element is stored on the control so other code can find it from the widget.
        control.setData(property);
        if(isText) {
            int textLimit;
            String id = getAttribute(property, "id");
            // These ids bind particular text fields to page fields so other handlers can reach
            // them.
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

            // A character value of 0 means no echo character was configured.
            char echoChar = getCharacterAttribute(property, "echoChar", (char) 0);
            if(echoChar != 0) {
                myText.setEchoChar(echoChar);
            }
            // A limit is only set when the attribute differs from the default Text.LIMIT.
            textLimit = getIntegerAttribute(property, "textLimit", Text.LIMIT);
            if(textLimit != Text.LIMIT) {
                myText.setTextLimit(textLimit);
            }
            myText.setEditable(editable);
            if(needEditButton) {
            	addEditButtons(parent, property, myText, false, false, false);
            }
            String contextMenu = getAttribute(property, "contextMenu");
            // The SQL context menu fills both this text and sqlDriverTxt, so the "sqlDriverText"
            // field must be created before any menu item is chosen.
            if ((contextMenu != null) && contextMenu.equals("SQLDBMenu")) {
				Menu sqlMenu;
				SelectionListener sqlListener = new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						String menuName = ((MenuItem) e.getSource()).getText();
						// The case labels must match the menu item texts set below exactly; a text
						// with no matching case does nothing.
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
        	// getLabels may return null, and then the combo keeps no items.
        	String[] items = getLabels(choices);
            if(items != null) {
            	comboControl.setItems(items);
            }
        	if(!editable) {
        		// type-ahead: keys pressed within a second of each other select the first item with that prefix
        	    comboControl.addKeyListener(new KeyAdapter() {
        	    	long lastkey = 0;
        	    	String keyBuffer = "";
            		public void keyPressed(KeyEvent e) {
            			// Masked to an unsigned value because SWT event times are 32-bit and can
            			// wrap negative.
            			long time = e.time & 0xFFFFFFFFL;
            			long diff = time - lastkey;
            			lastkey = time;
            			if(diff < 1000) {
            				keyBuffer = keyBuffer + e.character;
            				comboControl.indexOf(keyBuffer);
            				int i = 0;
            				// The match is case-sensitive and selects the first item in display
            				// order.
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
            if(multi) {
	        	comboControl.pack();
    	        comboControl.redraw();
            }
        } else {
            if(choices != null) {
            	String[] items = getLabels(choices);
                if(items != null) {
                    boolean sorted = getBooleanAttribute(property, "sorted", false);
                    // fixedFontViewer is null exactly when the checkbox table was created, so one
                    // of the two viewers is always present here.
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
            if(editable) {
            	// This is the list variant of addEditButtons; text fields use the six-argument
            	// variant above.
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

        // Select actions run only when a checkbox is checked and the value changes. Deselect
        // actions run on every uncheck.
        final List selectActions = getSelectActions(property);
        final List deselectActions = getDeselectActions(property);
	    final Control fieldEditorControl = control;
	    final boolean fieldEditorEditable = editable;
	    final boolean fieldEditorIsMulti = multi;
	    final List<Node> fieldEditorChoices = choices;
		String preferenceName = getAttribute(property, "preferenceName");
		// Field editors are only created for a non-empty preference name; otherwise the widget is
		// display-only.
		if((preferenceName != null) && (preferenceName.length() > 0)) {
			// This is a preference -- dynamically create a field editor for it.
			FieldEditor fieldEditor = null;
	        // Wraps a control that already exists in a FieldEditor, so the page's load, default
	        // and store cycle drives it. createControl and the grid methods are empty because the
	        // widget is laid out above.
	        class TextFieldEditor extends FieldEditor implements GenericPropertyEditor {
	        	/**
	        	 * oldValue holds the last value reported, so VALUE events only fire on a real
	        	 * change.
	        	 */
	        	private String oldValue = "";
	        	private boolean isValid = true;
	        	private List<Node> choices = fieldEditorChoices;
	        	
	        	public TextFieldEditor() {
	        		super();
	        		if(isText) {
	        			final Text textField = (Text) fieldEditorControl;
	        			final ModifyListener myModifyListener;
	        			textField.addModifyListener(myModifyListener = new ModifyListener() {
							@Override
							public void modifyText(ModifyEvent e) {
								setPresentsDefaultValue(false);
								boolean oldState = isValid;
								refreshValidState();
								if(isValid != oldState) {
									fireStateChanged(IS_VALID, oldState, isValid);
								}
								// The reported value is the transformed text, not the raw widget
								// text.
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
	        			// Only editable combos can be typed into, so only they need a modify
	        			// listener; selection covers the rest.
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
	        			// A non-editable list reports its selection or checked items as a
	        			// comma-separated string.
	        			if (fixedFontViewer != null){
		        			final ISelectionChangedListener mySelectionChangedListener;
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
	        				smallFontViewer.addCheckStateListener(myCheckStateListener = new ICheckStateListener() {

								@Override
								public void checkStateChanged(CheckStateChangedEvent event) {
	        						// Deselect actions run before the new value is computed, even
	        						// if the value ends up unchanged.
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
											// Table elements are the label strings added through
											// add(items), so the cast holds.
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
	        			// An editable vertical list stores all of its items, not its selection.
	        			// Changes are caught through an SWT.Modify listener.
	        			final org.eclipse.swt.widgets.List list;
	        			final Listener myListener;
	        			list = fixedFontViewer.getList();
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
					// The editor starts with a valid state computed from the widget's initial
					// content.
					refreshValidState();
	        	}

				@Override
				public Element getProperty() {
					return property;
				}

				public void refresh() {
					// Clearing oldValue makes the next edit report a change even if the text
					// matches the previous value.
					oldValue = "";
	        		choices = getChoices(property);
	        		if(choices == null) {
	        			// With no choices the existing items are left as they are.
	        			return;
	        		}
	                if(isCombo) {
	                    Combo combo = (Combo) fieldEditorControl;
	                	String[] items = getLabels(choices);
	                    if(items != null) {
	                    	// The selection is restored by index, so it may point at a different
	                    	// item if the new list has a different order.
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
		    	        		// The selection is restored by element; labels no longer present
		    	        		// simply drop out.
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

				public void refreshValidState() {
					isValid = true;
					if(isCombo || isText) {
						// Only combos and text fields can be "required"; an empty or blank value
						// marks the editor invalid.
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
					// Load, load-default and store can arrive after the page's widgets are gone,
					// and touching a disposed control would throw.
					if(fieldEditorControl.isDisposed()) {
						// panel already disposed -- ignore this request
						return;
					}
					setPresentsDefaultValue(false);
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
					// A null value is stored as an empty string, because the store keeps strings.
					getPreferenceStore().setValue(getPreferenceName(), value);
				}

				private void setValue(String value) {
					if(isCombo) {
	            		Combo combo = (Combo) fieldEditorControl;
	            		// Stored values are mapped to labels for display. An editable combo shows
	            		// an unmapped value as-is; a non-editable one shows empty text.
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
	        			// Values with no matching choice are dropped, and oldValue holds the
	        			// labels actually shown.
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
	        			controlList.removeAll();
	        			// A blank stored value empties the list.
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

		        private String getValue() { 
		        	String value = null;
		        	if(isCombo) {
		        		String newValue = ((Combo) fieldEditorControl).getText();
		        		// The reverse of setValue: the label is mapped back to its value, and a
		        		// blank result becomes null.
		        		value = getValueFromLabel(choices, newValue);
		        		if((value == null) && fieldEditorEditable) {
		        			value = newValue;
		        		}
		        		if((value != null) && (value.trim().length() == 0)) {
		        			value = null;
		        		}
		        	} else if(isText) {
	                    value = transform(property, ((Text) fieldEditorControl).getText());
	                    // Unlike the combo branch, this assumes transform does not return null.
	                    if(value.trim().length() == 0) {
	                    	value = null;
	                    }
	                } else if(!fieldEditorEditable) {
	                	String arrayOfValues[] = null;
	        			if (fixedFontViewer != null){
	        				List list;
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
	        			// Unmatched labels are skipped, so a selection with no known values is
	        			// stored as null, which doStore turns into "".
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
			// The default is resolved and localized before registration; a null result leaves the
			// store's existing default unchanged.
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
		    if(defaultValue != null) {
		    	getPreferenceStore().setDefault(preferenceName, defaultValue);
		    }
			// Registering with the page makes its load and store cycle include this editor.
			addField(fieldEditor);
		}		
    }
  
}
