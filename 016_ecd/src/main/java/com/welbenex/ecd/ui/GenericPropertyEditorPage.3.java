package com.welbenex.ecd.ui;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;

import java.io.File;
import java.util.List;
import java.util.ResourceBundle;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;

/**
 * This is a preference editor page generator. It is designed to take
 * a preference XML element and build an editor for the values of that
 * element and its children.
 */
@SuppressWarnings("restriction")
public class GenericPropertyEditorPage
  extends FieldEditorPreferencePage
  implements IWorkbenchPreferencePage
{

  private IProject project;
  private ToolTipHandler toolTipHandler;
  private ResourceBundle resourceBundle;

  private List<File> imageFiles;

  Label errLabel;

  //
  // A field editor that is backed by a property element and can rebuild itself.
  //
  interface GenericPropertyEditor {

    Element getProperty();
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

    // One store is shared by every sub page this editor rebuilds, so the "value" entry persists
    // across refreshes.
    final PreferenceStore store = new PreferenceStore();

    //
    // Set up the composite holding the field editor.
    //
    FieldEditor fieldEditor;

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


    // link ties the controller property to this mutex property.
    link(property, controller);

    //
    // Get the preference name, we need it to store the input value.
    //
    String propertyPreferenceName = getAttribute(property, "preferenceName");
    if ((propertyPreferenceName != null) && (propertyPreferenceName.length() > 0)) {

      class MutexFieldEditor extends FieldEditor implements GenericPropertyEditor, IPreferencePageContainer {

        private boolean             isValid = true;

        private GenericPropertyEditorPage genericPropertyEditorPage;

        public MutexFieldEditor () {
          refresh();
        }

        public boolean isValid () { return isValid; }

        public Element getProperty () {
          return property;
        }

        public void refresh () {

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

          // An empty string counts as unset, so the controller's default decides which sub page is
          // shown when nothing has been chosen.
          if (value == null || value.length() == 0) value = GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(controllerPreferenceName);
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

          // The sub page is rebuilt on every refresh from the element matching the controller
          // value. The previous page is disposed first so that only one sub page ever occupies
          // fieldEditorControl.
          genericPropertyEditorPage = new GenericPropertyEditorPage(project, displayProperty, resourceBundle, imageFiles) {

            @Override
            protected Label createDescriptionLabel (Composite parent) {
              // Returning null suppresses the description label, so the embedded sub page shows
              // only its fields inside this editor's composite.
              return null;
            }

            @Override
            public void createControl (Composite parent) {

              // This must run before super.createControl, which decides whether to build the
              // Default and Apply buttons. The enclosing page keeps those buttons, so the sub page
              // does without them.
              noDefaultAndApplyButton();

              super.createControl(parent);
            }

            @Override
            public void propertyChange (PropertyChangeEvent event) {
              super.propertyChange(event);
              // Sub page edits are pushed into its private store as they happen, so getValue reads
              // the current "value" entry without waiting for OK.
              super.performOkAfterPropertyChangeEvent(event);
              // Any change made in the sub page means this editor no longer presents the default,
              // even if the sub page itself still does.
              setPresentsDefaultValue(false);                                               //override if present in subpage
              fireValueChanged(event.getProperty(),event.getOldValue(),event.getNewValue());  //passthru to field editor listeners
            }

          };

          // The editor acts as the sub page's container, so the sub page's validity changes reach
          // updateButtons and feed this editor's isValid state.
          genericPropertyEditorPage.setContainer(this);
          // The sub page writes to its own in-memory store, not the workbench store. doLoad and
          // doStore copy its single "value" entry to and from the outer store under this editor's
          // preference name.
          genericPropertyEditorPage.setPreferenceStore(store);
          genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
          genericPropertyEditorPage.createControl(fieldEditorControl);
          genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

          fieldEditorControl.layout();

          //
          // Manually fire some settings.
          //
          if (getPreferenceName() != null) {
            // The preference name is still null when the constructor first calls refresh, because
            // it is set only after construction. The first build therefore skips this load and
            // store. Later refreshes carry the saved value into the new sub page and write it
            // straight back.
            doLoad();
            doStore();
          }

          updateButtons ();
        }

        public void updateButtons () {
          boolean oldState = isValid;
          // Validity comes from the current sub page. State-change listeners fire only on a real
          // transition, so a refresh that keeps the same validity stays quiet.
          isValid = genericPropertyEditorPage.isValid();
          if (oldState != isValid) {
            fireStateChanged(IS_VALID, oldState, isValid);
          }
        }

        public void updateMessage () { }

        public void updateTitle () { }

        /**
         * The editor reports one control and fills no grid cells, because its widgets are laid out
         * by the composite built in showMutexProperty, not by the page's field grid.
         */
        public int getNumberOfControls() { return 1; }

        protected void adjustForNumColumns(int numColumns) { }

        protected void doFillIntoGrid(Composite parent, int numColumns) { }

        @Override
        public void setEnabled(boolean enabled, Composite parent) {
          // refresh and page disposal can run after the composite is gone. Each entry point
          // returns early on a disposed composite rather than touching dead widgets.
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
          setPresentsDefaultValue(false);
          String preferenceName = this.getPreferenceName();
          if(preferenceName!=null) {
            // An empty stored string is treated as unset here as well, so the default is loaded
            // instead of an empty sub page value.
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
          if (fieldEditorControl.isDisposed()) return;
          String value = this.getValue();
          // A null value is stored as an empty string, which the loading code then reads back as
          // unset.
          if (value == null) value = "";                                                          //$NON-NLS-1$
          String preferenceName = this.getPreferenceName();
          if (preferenceName != null) GenericPropertyEditorPage.this.getPreferenceStore().setValue(preferenceName,value);
        }

        private void setValue (String s) {
          //
          // This is a little weird. The property editor uses the "value" preference name.
          //
          genericPropertyEditorPage.getPreferenceStore().setValue("value",s);                     //$NON-NLS-1$
          // initialize reloads the sub page's field editors from its store, so the new value
          // becomes visible.
          genericPropertyEditorPage.initialize();
        }

        private String getValue () {
          //
          // This is a little weird. The property editor uses the "value" preference name.
          //
          return genericPropertyEditorPage.getPreferenceStore().getString("value");               //$NON-NLS-1$
        }

      };

      // The constructor calls refresh, so the first sub page is built here, before the preference
      // name and default are set.
      fieldEditor = new MutexFieldEditor();
      fieldEditor.setPreferenceName(propertyPreferenceName);

      String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
      // The default is registered only after the editor exists. Later loads can still fall back to
      // it through doLoadDefault.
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

    TabFolder tabFolder = new TabFolder(parent,SWT.NONE);
    final GridLayout gridLayout = new GridLayout(gridHorizontalSpan,false);
    tabFolder.setLayout(gridLayout);

    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, gridHorizontalSpan, gridVerticalSpan);
    tabFolder.setLayoutData(gridData);

    List elements =  getProperties(property);
    if(elements!=null) {

      //
      // Tab pages use the spans of the tab folder.
      //
      final int tabVerticalSpan   = ((GridData)tabFolder.getLayoutData()).verticalSpan;
      final int tabHorizontalSpan = ((GridData)tabFolder.getLayoutData()).horizontalSpan;
      for(Element element : (List<Element>) elements) {
        String type = element.getAttribute("type");
        // Children of other types are skipped, since only tab pages can become TabItems. A child
        // with no type attribute gives an empty string from Element.getAttribute and is also
        // skipped.
        if(type.equalsIgnoreCase("tabpage")) {
          showProperty(tabFolder, element, tabVerticalSpan, tabHorizontalSpan, null);
        }
      }
    }

  }

  private void showTabPageProperty (Composite parent, Element property, int rows, int cols) {

    // The parent must be the TabFolder passed by showTabProperty. Any other parent fails this
    // cast.
    TabFolder tabFolder = (TabFolder)parent;
    TabItem tabItem = new TabItem(tabFolder,SWT.NONE);
    tabItem.setText(getAttribute(property, "label"));

    Composite composite = new Composite(tabFolder, SWT.NONE);
    final GridLayout gridLayout = new GridLayout(cols,false);
    composite.setLayout(gridLayout);

    final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, cols, rows);
    composite.setLayoutData(gridData);

    tabItem.setControl(composite);

    // The argument order is columns then rows here, the reverse of this method's own parameters.
    showPropertiesForSubPage(composite,property,cols,rows);
  }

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

  private void showLabelProperty (Composite parent, Element property, int gridVerticalSpan, int gridHorizontalSpan) {

    boolean enabled               = getBooleanAttribute(property,"enabled",true);
    boolean visible               = getBooleanAttribute(property,"visible",true);
    Color fgColor                 = getColorAttribute(property,"fgColor",null);
    Font  font                    = getFontAttribute(property,null);

    //
    // Left-justified unless requested otherwise.
    //
    int   style = SWT.LEFT;
    String justify = getAttribute(property,"justify");
    if (justify != null) {
      if ("center".equals(justify)) {                                                     //$NON-NLS-1$
        style = SWT.CENTER;
      } else if ("right".equals(justify)) {                                               //$NON-NLS-1$
        style = SWT.RIGHT;
      }
    }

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
      // The label text "-" or "|" becomes a horizontal or vertical separator and is never shown as
      // text.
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


    // A multi label fills both directions. Otherwise it fills horizontally and centres vertically
    // in its cell.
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
    String styleName=getAttribute(property,"style");
    if(styleName!=null && styleName.equalsIgnoreCase("error")) {
      widget.setForeground(colorRed);
      // The last label styled "error" is kept as errLabel. Each later one replaces the previous.
      errLabel = widget;
    }
    // An explicit fgColor is applied after the error style, so it wins over the red.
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

  /**
   * Display.getCurrent() returns null off the UI thread, so this class must be first loaded on the
   * SWT display thread.
   */
  static Color colorRed     = Display.getCurrent().getSystemColor(SWT.COLOR_RED);

}
