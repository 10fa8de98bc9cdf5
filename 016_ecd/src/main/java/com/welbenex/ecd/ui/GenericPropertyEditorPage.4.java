package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import com.welbenex.ecd.ui.views.DCBLookUpDialog;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage
implements IWorkbenchPreferencePage {


    interface GenericPropertyEditor {

        public Element getProperty();
        public void refresh();
    }

    private ToolTipHandler toolTipHandler;
    Element currentCatg = null;
    Text   destNameTxt;
    Text srcNameTxt;
    Text updateDestNameTxt;
    Table  fileMappingTable;
    Table  propertiesTable;
    Text   rgbMapText;
    Button myButton = null;
    Combo  fixedFontCombo;
    Combo  smallFontCombo;
    Combo  mediumFontCombo;
    Combo  largeFontCombo;
    TreeViewer categoryTreeViewer;
    private void showButtonProperty(   Composite    parent,
                                       final Element        property,
                                       int                  vspan,
                                       int                  hspan ) {
        boolean enabled = getBooleanAttribute(property, "enabled", true);
        boolean visible = getBooleanAttribute(property, "visible", true);
        Color   fgColor = getColorAttribute(property, "fgColor", null);
        Font    font    = getFontAttribute(property, null);

        final List<Node> choices  = getChoices(property);
        // Only a property with choices can become a group. "radio" keeps the group but turns off
        // list mode, so exactly one value is held; "check" and "toggle" keep list mode and hold a
        // comma-separated set.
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
                // Arrow buttons and unknown or missing behaviors never form a group, even when
                // choices exist; they get a single button instead.
                isGroup  = false;
                style    = SWT.ARROW;
                isArrow  = true;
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

        // Alignment bits are added only for non-arrow buttons, since SWT.LEFT and SWT.RIGHT
        // already carry the arrow direction.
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

        if ( getBooleanAttribute(property, "flat", false) )
            style |= SWT.FLAT;

        Group  groupButton = null;
        if ( isGroup ) {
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

            groupButton.setData(property);
            groupButton.setLayout(new GridLayout());

            if ( ! enabled ) groupButton.setEnabled(false);
            if ( ! visible ) groupButton.setVisible(false);
            if ( fgColor != null ) groupButton.setForeground(fgColor);

            // One button is made per choice and stored as the Group's child. The field editor
            // later casts every child to Button, so nothing else may be added to this Group.
            Composite gridParent = groupButton;
            int count = (choices != null) ? choices.size()  : 0;
            for ( int i=0; i<count; i++ ) {
                Element choice = (Element)choices.get(i);
                // myButton ends up holding the last choice's button. The id-specific listener
                // below is attached only to that button.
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
            myButton = new Button(parent, style);
            GridData gd1 = new GridData(SWT.LEFT, SWT.CENTER, true, true, hspan, vspan);

            gd1.horizontalSpan = hspan;
            gd1.verticalSpan   = vspan;
            myButton.setLayoutData(gd1);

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

        final String id = getAttribute(property, "id");

        // Only these ids get the page-level action listener. Any other id gets only preference
        // handling, and then only when preferenceName is set.
        if ( id!= null && (id.equals("importDCB") || id.equals("refreshPrograms") ||
        		           id.equals("browseDCB") || id.equals("updateDest") || id.equals("rgbMapBrowse") || id.equals("FixedFontBttn")||
        		           id.equals("SmallFontBttn")|| id.equals("MediumFontBttn") || id.equals("LargeFontBttn")) ){

            final SelectionAdapter myButtonListener = new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e){
                	if ( id.equals("refreshPrograms") ){
                		// Selecting the current category again, with reveal, rebuilds the page for
                		// it so the program list is refreshed.
                		categoryTreeViewer.setSelection(new StructuredSelection(currentCatg), true);

                	}
                	// import the properties of the selected DCBs into the properties table
                	else if ( id.equals("importDCB") ){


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
		        		     // Only keys starting with "<dcbName>-" belong to this DCB. Any other
		        		     // key in the returned properties is skipped for this name.
		        		     if (!typedKey.startsWith(dcbPrefix)) continue;
		        		     //if already present in the preference Store
		        		     if(getPreferenceStore().contains(typedKey))  {
		        		      for (TableItem ti: propertiesTable.getItems()) {
		        		       if (ti.getText(0).equals(typedKey)) {
		        		        if (typedValue.isEmpty()) {
		        		         // Removing while looping is safe here because getItems returns an
		        		         // array taken before the loop starts.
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
                		if (updateDestNameTxt.getText().isEmpty() == false) {
                		    for (TableItem ti : fileMappingTable.getItems()) {

                		        String oldValue = ti.getText(1);


               		         // Picks whichever separator the old path uses: backslash if one is
               		         // present anywhere, otherwise forward slash. With no separator of
               		         // either kind the row is left unchanged.
               		         char srcSlash = oldValue.lastIndexOf('\\') == -1 ? '/' : '\\';
               		         int srcSlashIdx = oldValue.lastIndexOf(srcSlash);
               		         if (srcSlashIdx != -1) {

               		             // hostn:sourcepath/filen
               		             // hostn:winsourcepath\filen
               		             // hostn:destfolder/filen
               		             //if dest name ends with / or \ dont add extra char
               		             String destName = updateDestNameTxt.getText();
               		         	 // Same separator test for the new destination. A destination with
               		         	 // no slash or backslash at all is ignored, so typing a bare name
               		         	 // changes no rows.
               		         	 char destSlash = destName.lastIndexOf('\\') == -1 ? '/' : '\\';
               		         	 int destSlashIdx = destName.lastIndexOf(destSlash);
               		         	 if (destSlashIdx != -1) {

               		         		 // Keeps everything up to and including the first colon as the
               		         		 // host prefix; with no colon, indexOf gives -1 and the prefix
               		         		 // is empty. Example: "hostn:/src/a.cbl" with destination
               		         		 // "/dest" becomes "hostn:/dest/a.cbl", and with "/dest/" no
               		         		 // second slash is added.
               		         		 String hostAndSrcPath = oldValue.substring(0,
               		                         oldValue.indexOf(":") + 1);
               		             	String noBackSlashChar =  hostAndSrcPath + destName +
               		        		 ((destSlashIdx==destName.length()-1)? "" : destSlash) + oldValue.substring(srcSlashIdx+1);

               		                ti.setText(1, noBackSlashChar);
               		         	 }
               		         }
                		    }
                		    // Edits made through setText raise no Modify event of their own, so
                		    // one is sent by hand to let listeners see the new mappings; an empty
                		    // table sends nothing.
                		    if(fileMappingTable.getItemCount() > 0)
                		    	fileMappingTable.notifyListeners(SWT.Modify, new Event());

                		}
                	}
                	else if(id.equals("rgbMapBrowse")){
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
    			        FontDialog fd = new FontDialog(myButton.getShell());
    			        FontData fontData = fd.open();
    			        // The listener returns here when the font dialog is cancelled, leaving the
    			        // combo unchanged.
    			        if (fontData == null) return;
    			         String fontName = fontData.getName();
    			          if (fontName != null && fontName.trim().length() > 0) {
    			           int style = fontData.getStyle();
    			           int fontSize = fontData.getHeight();
    			           String fontNamePlusSty  = null;

    			           // Builds a name such as "Courier-bolditalic-10": the style part is
    			           // "bold", "italic" or both with no separator, followed by the point
    			           // height.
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

            // Detaches the action listener when the button goes away, unless the button has
            // already been disposed.
            myButton.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    if ( ! myButton.isDisposed() )
                        myButton.removeSelectionListener(myButtonListener);
                }
            });
        }

    	         // The field editor works on the Group in group mode and on the single button
    	         // otherwise, so every later cast depends on fieldEditorIsGroup.
    	         final Control  fieldEditorControl = isGroup ? groupButton : myButton;

    	         toolTipHandler.activateHoverHelp(fieldEditorControl);

         final boolean  fieldEditorIsGroup     = isGroup;
         final boolean  fieldEditorIsListTypeGroup = isListType;

        String preferenceName = getAttribute(property, "preferenceName");
        if (preferenceName != null && preferenceName.length() > 0) {

        	// Wraps the SWT controls built above as a FieldEditor. It creates no controls of its
        	// own, so createControl, doFillIntoGrid and adjustForNumColumns do nothing.
        	class ButtonFieldEditor extends FieldEditor implements GenericPropertyEditor {
        		private String oldValue = "";

            // Constructor to add listener
            public ButtonFieldEditor() {
                // Listeners are added in the constructor because the controls already exist before
                // the editor is built.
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
                        	// A single button stores "true" or "false". An event fires only when
                        	// this differs from the last value, so repeated clicks that leave the
                        	// state the same send nothing.
                        	String newValue = "" + button.getSelection();
                        	if ( ! newValue.equals(oldValue) ) {
                            	setPresentsDefaultValue(false);
                            	fireValueChanged(VALUE, oldValue, newValue);
                            	oldValue = newValue;
                        	}
                    	}
                    	// radio
                    	else if ( ! fieldEditorIsListTypeGroup ) {
                        	// Radio buttons raise events on both the button losing selection and
                        	// the one gaining it; only the one being selected reports a change.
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

                        	// The new value joins the selected labels with commas, in child order.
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
    		 * Setting a value updates oldValue so that programmatic loads do not later look like
    		 * user changes.
    		 */
    		private void setValue(String newValue) {
                if ( ! fieldEditorIsGroup ) {
                	((Button)fieldEditorControl).setSelection((new Boolean(newValue)).booleanValue());
                	oldValue = newValue;
                } else if ( ! fieldEditorIsListTypeGroup ) {
                	Group  group    = (Group)fieldEditorControl;

                    // In radio mode the stored value is turned into a label. If no child's text
                    // matches that label, every button is cleared and oldValue keeps its previous
                    // value.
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

                    // In list mode each button is selected when its choice value is in the stored
                    // comma list. oldValue keeps the labels, which matches what widgetSelected
                    // later compares against.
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

    		private String getValue() {
                if ( ! fieldEditorIsGroup  ) {
                	return "" + ((Button)fieldEditorControl).getSelection();
                }

            	// Radio mode returns the value of the first selected button, or null when none is
            	// selected; doStore then writes that null as "".
            	if ( ! fieldEditorIsListTypeGroup ) {

                	Control[] children = ((Group)fieldEditorControl).getChildren();
                	int count = (children != null) ? children.length : 0;
                	for ( int i=0; i<count; i++ ) {
                    	Button btn = (Button)children[i];
                    	if ( btn.getSelection() ) {
                        	String text = btn.getText();
                        	String value = getValueFromLabel(choices, text);
                        	return value;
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
                        	// A selected label with no matching choice adds an empty entry, so a
                        	// result like "a,,b" can occur. A result made only of blanks becomes
                        	// null.
                        	String str = getValueFromLabel(choices, label);

                        	if ( str == null ) str = "";
                        	if ( value.length() == 0 )
                            	value = str;
                        	else
                            	value += ',' + str;
                    	}
                	}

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
     * Returns null for null input. Any transform attribute other than lowercase or uppercase,
     * ignoring case, leaves the value as it is.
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

}
