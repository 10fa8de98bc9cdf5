/*
 * Lets the user pick a font for each of several views and record-editor tables, keeping each
 * choice as a "name::height::style" string in the plugin's preference store. createContents builds
 * a tree with two parent nodes whose leaves carry those strings as item data, filled by
 * loadFontsTable from either current or default values. Selecting a leaf parses its string into
 * the shared fontInfo field and updates the description and preview; the Edit button opens a font
 * dialog seeded from fontInfo, writes the result back into the leaf and re-fires the selection.
 * Nothing reaches the store until performOk copies every leaf's string, while initDefaults
 * supplies the per-platform defaults that loadFontsTable reads when restoring.
 */
package com.welbenex.ecd.internal.ui.preferences;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Font choices live only in the tree items' data until performOk, so Cancel discards every edit,
 * including a Restore Defaults.
 */
public class CobolIDEFontsPrefPage extends PreferencePage implements IWorkbenchPreferencePage {
	/*
	 * ******************************************************************************************
	 * * Constants
	 * ****************************************************************************************
	 */
	public static final String PREF_NAME = "CobolIDEFontsPrefPage";
	/* Preferences constants */
	public static final String MONITORVIEW_PREFERENCE    = "CobolIDEFontsPrefPage.MonitorViewFont";
	public static final String CONTEXTVIEW_PREFERENCE    = "CobolIDEFontsPrefPage.ContextViewFont";
	public static final String VARIABLEVIEW_PREFERENCE   = "CobolIDEFontsPrefPage.VariableViewFont";
	public static final String RECEDITOR_MAIN_PREFERENCE = "CobolIDEFontsPrefPage.RecEditorMainFont";
	public static final String RECEDITOR_HEX_PREFERENCE  = "CobolIDEFontsPrefPage.RecEditorHexFont";
	public static final String RECEDITOR_DEC_PREFERENCE  = "CobolIDEFontsPrefPage.RecEditorDecFont";
	public static final String RECEDITOR_CHARSET_PREFERENCE  = "CobolIDEFontsPrefPage.RecEditorCharSetFont";
	/**
	 * initDefaults gives this key a default, but the tree has no node for it, so this page neither
	 * shows nor saves it.
	 */
	public static final String RECEDITOR_LOOKUP_PREFERENCE  = "CobolIDEFontsPrefPage.RecEditorLookupFont";
	public static final String EBPVIEW_PREFERENCE = "CobolIDEFontsPrefPage.EBPViewFont";
	public static final String EBPVIEWCOLS_PREFERENCE = "CobolIDEFontsPrefPage.EBPViewCols";
	
	/**
	 * Each value splits on "::" into name, height and SWT style bits; "Courier::12::0" becomes
	 * Courier, 12 points, style 0 (no bold or italic).
	 */
	public static final String CobolDefaultFontCourier12 = "Courier::12::0";
	public static final String CobolDefaultFontCourier10 = "Courier::10::0";
	public static final String CobolDefaultFontCourier8 = "Courier::8::0";
	public static final String CobolDefaultFontMonoSpace10 = "MonoSpace::10::0";

	/* Used as captions */	
	private static String variableView = "COBOL Variable View";
	/**
	 * Captions double as keys: performOk and the selection listener identify a leaf only by
	 * comparing its text with these strings, so each must stay unique and distinct from the parent
	 * node texts.
	 */
	private static String contextView = "COBOL Context View";
	private static String monitorView = "COBOL Monitor View";
	private static String ebpView = "EBP Server View";
	private static String recEditorMainTbl = "Main Table";
	private static String recEditorHexTbl  = "Hex Table";
	private static String recEditorDecTbl  = "Decimal Table";
	private static String recEditorCharTbl = "Charset Table";
	
	/**
	 * Sample sentence shown in the preview label in the selected leaf's font.
	 */
	private static String cowOnFox = "The slow fat cow sat on the quick brown fox";

	
	/* Widgets */
	Label     previewLabel;
	Label     descLabel; 
	Button    editBttn;
	Tree      fontsTree;
	TreeItem  _viewItem;
	/**
	 * Parent nodes are rebuilt on every loadFontsTable call; performOk walks their children, so it
	 * needs createContents to have run first.
	 */
	TreeItem  _recItem;
	
	/* Temps */
	String[] fontInfo;

	/*
	 * ******************************************************************************************
	 * * Constructor
	 * ****************************************************************************************
	 */
	public CobolIDEFontsPrefPage() {
		super();
		// Every read and write on this page goes through the plugin's store set here, including
		// the defaults registered by initDefaults.
		setPreferenceStore(CobolPlugin.getDefault().getPreferenceStore());
	}

	/*
	 * ******************************************************************************************
	 * * overridden Methods
	 * ****************************************************************************************
	 */
	public void init(IWorkbench workbench) {
	}

	/**
	 * Only the tree is reset to default strings here; the store keeps its values until performOk
	 * writes the tree back.
	 */
	@Override
	protected void performDefaults() {
		/* Restore the defaults */
		super.performDefaults();
		
		/* Load the container widgets */
		loadFontsTable(true);
	}
	
	/**
	 * Each child is tested against all four captions with independent ifs; only the matching one
	 * writes, storing whatever string the leaf holds, whether loaded, defaulted or picked in the
	 * dialog.
	 */
	@Override
	public boolean performOk() {
		/* Get preference store to store the preferences */
		IPreferenceStore store = getPreferenceStore();
		for (TreeItem item2 : _viewItem.getItems()) {
			if (item2.getText().equals(variableView))
			   store.setValue(VARIABLEVIEW_PREFERENCE, (String)item2.getData());
			
			if (item2.getText().equals(contextView))
			   store.setValue(CONTEXTVIEW_PREFERENCE, (String)item2.getData());
	   
			if (item2.getText().equals(monitorView))
			   store.setValue(MONITORVIEW_PREFERENCE, (String)item2.getData());
			
			if (item2.getText().equals(ebpView))
			   store.setValue(EBPVIEW_PREFERENCE, (String)item2.getData());
		}

		// Same caption-to-key mapping for the record editor tables under the second parent node.
		for (TreeItem item3 : _recItem.getItems()) {
			if (item3.getText().equals(recEditorMainTbl))
			   store.setValue(RECEDITOR_MAIN_PREFERENCE, (String)item3.getData());
			
			if (item3.getText().equals(recEditorHexTbl))
			   store.setValue(RECEDITOR_HEX_PREFERENCE, (String)item3.getData());
				
			if (item3.getText().equals(recEditorDecTbl))
			   store.setValue(RECEDITOR_DEC_PREFERENCE, (String)item3.getData());
							
			if (item3.getText().equals(recEditorCharTbl))
			   store.setValue(RECEDITOR_CHARSET_PREFERENCE, (String)item3.getData());
		}
		
		// Returning true lets the preference dialog accept and close.
		return true;
	}

	/*
	 * ******************************************************************************************
	 * * static Methods
	 * ****************************************************************************************
	 */
	static public void initDefaults(IPreferenceStore store) {
        /* Determine, who are we working for */
        if (System.getProperty("os.name").toLowerCase().startsWith("mac")) {
    		/* Set default fonts on mac */
    		store.setDefault(MONITORVIEW_PREFERENCE, CobolDefaultFontCourier10);
    		// On Mac the view fonts default to Courier 10 and the main record table to Courier 12;
    		// the other branch uses 8 and 10, while the lookup font is MonoSpace 10 on both.
    		store.setDefault(CONTEXTVIEW_PREFERENCE, CobolDefaultFontCourier10);
    		store.setDefault(VARIABLEVIEW_PREFERENCE, CobolDefaultFontCourier10);
    		store.setDefault(EBPVIEW_PREFERENCE, CobolDefaultFontCourier10);
    		
    		store.setDefault(RECEDITOR_MAIN_PREFERENCE, CobolDefaultFontCourier12);
    		store.setDefault(RECEDITOR_HEX_PREFERENCE, CobolDefaultFontCourier10);
    		store.setDefault(RECEDITOR_DEC_PREFERENCE, CobolDefaultFontCourier10);	
    		store.setDefault(RECEDITOR_CHARSET_PREFERENCE, CobolDefaultFontCourier10);	
    		store.setDefault(RECEDITOR_LOOKUP_PREFERENCE, CobolDefaultFontMonoSpace10);	
        }
        else {
        	/* Non-Mac platforms */
    		store.setDefault(MONITORVIEW_PREFERENCE, CobolDefaultFontCourier8);
    		store.setDefault(CONTEXTVIEW_PREFERENCE, CobolDefaultFontCourier8);
    		store.setDefault(VARIABLEVIEW_PREFERENCE, CobolDefaultFontCourier8);
    		store.setDefault(EBPVIEW_PREFERENCE, CobolDefaultFontCourier8);
    		
    		store.setDefault(RECEDITOR_MAIN_PREFERENCE, CobolDefaultFontCourier10);
    		store.setDefault(RECEDITOR_HEX_PREFERENCE, CobolDefaultFontCourier8);
    		store.setDefault(RECEDITOR_DEC_PREFERENCE, CobolDefaultFontCourier8);	
    		store.setDefault(RECEDITOR_CHARSET_PREFERENCE, CobolDefaultFontCourier8);	
    		store.setDefault(RECEDITOR_LOOKUP_PREFERENCE, CobolDefaultFontMonoSpace10);	
        }
	}
	
	/*
	 * ******************************************************************************************
	 * * Creation of various widgets
	 * ****************************************************************************************
	 */

	protected Control createContents(Composite parent) {

		// One-column grid stacks three groups top to bottom: font tree, description, preview.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		
		Group fontsGroup = new Group(composite, SWT.NONE);
		fontsGroup.setText("Fonts:");
		// Two columns put the tree on the left and the Edit button beside it, aligned to the top.
		fontsGroup.setLayout(new GridLayout(2, false));
		GridData gd_fontsGroup = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_fontsGroup.heightHint = 263;
		gd_fontsGroup.widthHint = 436;
		fontsGroup.setLayoutData(gd_fontsGroup);
		
		fontsTree = new Tree(fontsGroup, SWT.BORDER | SWT.FULL_SELECTION);
		fontsTree.setLinesVisible(true);
		fontsTree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		TreeColumn colA = new TreeColumn(fontsTree, SWT.NONE);
		// The tree has a single column that shows only the item text; the font strings stay hidden
		// in item data.
		colA.setWidth(376);
		
		editBttn = new Button(fontsGroup, SWT.NONE);
		editBttn.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		editBttn.setText("Edit...");
		
		Group descGroup = new Group(composite, SWT.NONE);
		descGroup.setLayout(new GridLayout(1, false));
		GridData gd_descGroup = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_descGroup.widthHint = 418;
		gd_descGroup.heightHint = 79;
		descGroup.setLayoutData(gd_descGroup);
		descGroup.setText("Description:");
		
		// SWT.WRAP lets the description and its bracketed font summary break across lines within
		// the width hint.
		descLabel = new Label(descGroup, SWT.WRAP);
		GridData gd_descLabel = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		gd_descLabel.heightHint = 32;
		gd_descLabel.widthHint = 412;
		descLabel.setLayoutData(gd_descLabel);
	
		Group previewGroup = new Group(composite, SWT.NONE);
		previewGroup.setLayout(new GridLayout(1, false));
		GridData gd_previewGroup = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
		gd_previewGroup.widthHint = 418;
		gd_previewGroup.heightHint = 66;
		previewGroup.setLayoutData(gd_previewGroup);
		previewGroup.setText("Preview:");
	
		previewLabel = new Label(previewGroup, SWT.WRAP);
		previewLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		previewLabel.setText(cowOnFox);
	
		/* Load the trees */
		loadFontsTable(false);
		
		// Handles both real clicks and the synthetic selection the Edit handler fires after a
		// change, so all label refreshes go through this code.
		fontsTree.addSelectionListener(new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				/* Clear up labels */
				descLabel.setText("");
				// Cleared first, so selecting a parent node leaves both labels empty.
				previewLabel.setText("");
				
				/* Editbutton is enabled only for  leaf node */
				editBttn.setEnabled(true);
				
				// The item comes from the event rather than the tree's selection, which is why the
				// Edit handler sets e.item on its synthetic event.
				String itemName = ((TreeItem)e.item).getText();
				String descStr = "";
				// The description is picked by caption; text matching none of them means a parent
				// node, which returns early below with Edit disabled.
				if (itemName.equals(variableView))
				   descStr = "Text font used when displaying text in the COBOL variables view ";
				else if (itemName.equals(contextView))
			   	   descStr = "Text font used when displaying text in the COBOL context view ";
				else if (itemName.equals(monitorView))
			       descStr = "Text font used when displaying text in the COBOL monitor view ";
				else if (itemName.equals(ebpView))
				   descStr = "Text font used when displaying text in the EBP Server view ";
				else if (itemName.equals(recEditorMainTbl))
				   descStr = "Text font used when displaying text in the main table of the COBOL record editor";
				else if (itemName.equals(recEditorHexTbl))
				   descStr = "Text font used when displaying text in the hex table of the COBOL record editor";					
				else if (itemName.equals(recEditorDecTbl))
				   descStr = "Text font used when displaying text in the decimal table of the COBOL record editor";
				else if (itemName.equals(recEditorCharTbl))
				   descStr = "Text font used when displaying text in the charset table of the COBOL record editor";					
				else  {
					/* Its a parent node */
					editBttn.setEnabled(false);
					// fontInfo is not reset here, so it still holds the last leaf that was parsed.
					return;
				}
				/* Get ItemData */
				if (((TreeItem)e.item).getData() == null)
					return;
				// A leaf with no data ends after the labels are cleared, so the preview stays
				// blank.
				String itemData = (String)((TreeItem)e.item).getData();
				
				// fontInfo is shared with the Edit handler; "Courier::10::1" gives {"Courier",
				// "10", "1"}, and a height or style that isn't numeric makes Integer.valueOf
				// throw.
				fontInfo = itemData.split("::");
				// A new Font is built from the parsed name, height and style on each leaf
				// selection.
				Font font = new Font(Display.getCurrent(), fontInfo[0], Integer.valueOf(fontInfo[1]), Integer.valueOf(fontInfo[2]));				
				previewLabel.setText(cowOnFox);
				previewLabel.setFont(font);
				
				String tmp = "None";
				// Style codes 1, 2 and 3 map to Bold, Italic and both; any other value keeps
				// "None".
				if (fontInfo[2].equals("1"))
					tmp = "Bold";
				if (fontInfo[2].equals("2"))
					tmp = "Italic";
				if (fontInfo[2].equals("3"))
					tmp = "Bold, Italic";
				// For "Courier::10::1" this appends "\n[Courier, Height=10, Style=Bold] " under
				// the description.
				descStr += "\n[" + fontInfo[0] + ", Height=" + fontInfo[1] + ", Style=" + tmp + "] ";
				descLabel.setText(descStr);
			}
			
		});
	
		// Listens for MouseDown rather than Selection, so the dialog opens when the button is
		// pressed.
		editBttn.addListener(SWT.MouseDown, new Listener(){
			@Override
			public void handleEvent(Event event) {
				FontDialog fD = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
				fD.setText("Font Selection:- [Color Selection Ignored]");
				// The dialog's colour is fixed to black, and the title tells the user colour is
				// ignored; only name, height and style are kept.
				fD.setRGB(new RGB(0,0,0));
				
				FontData fDat = null;
				// Seeds the dialog with the most recently parsed font, which is that of the
				// current leaf because Edit is enabled only by selecting a leaf.
				if (fontInfo != null) {
					fDat = new FontData(fontInfo[0], Integer.valueOf(fontInfo[1]), Integer.valueOf(fontInfo[2]));
					fD.setFontList(new FontData[] { fDat });
				}
				/* Update the value */
				fDat = fD.open();
				// A null result means the dialog was cancelled, so the leaf keeps its string.
				if (fDat == null)
					return;

				// Relies on a selected leaf; loadFontsTable clears the selection and disables
				// Edit, and only a leaf selection enables it again.
				TreeItem item = fontsTree.getSelection()[0];
				// Serialised back in the same format, so an 11-point bold Arial becomes
				// "Arial::11::1".
				item.setData(fDat.getName() + "::" + fDat.getHeight() + "::" + fDat.getStyle());
				
				/* Simulate a selection event, so that descriptions are updated */
				fontsTree.deselectAll();
				fontsTree.select(item);
				Event e = new Event();
				e.item = item;
				fontsTree.notifyListeners(SWT.Selection, e);
			}
		});
		
		return null;
	}
	
	/*
	 * ******************************************************************************************
	 * * Helper Methods
	 * ****************************************************************************************
	 */
	
	/* Function to load the font table */
	private void loadFontsTable(boolean useDefaults) {

		/* No repaints */
		fontsTree.setRedraw(false);
		
		/* Get the current preference */
		IPreferenceStore pStore = getPreferenceStore();
		
		/* Delete current contents and restore failsafe values */
		fontsTree.deselectAll();
		// Old items are removed and replaced by new parent nodes below, so performOk always sees
		// the freshly built tree.
		fontsTree.removeAll();
		descLabel.setText("");
		previewLabel.setText("");
		// Edit stays disabled until a leaf is selected, because fontInfo and the selection may be
		// stale after a reload.
		editBttn.setEnabled(false);
		
		/* Populate Views tree */		
		_viewItem = new TreeItem(fontsTree, SWT.NONE);
		_viewItem.setText("Views");
		
		/* Create node for Variable View */
		TreeItem item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(variableView);
		// useDefaults picks the registered default for each key instead of the current value; the
		// same choice repeats for every leaf.
		if (useDefaults)
			item.setData(pStore.getDefaultString(VARIABLEVIEW_PREFERENCE));
		else
			item.setData(pStore.getString(VARIABLEVIEW_PREFERENCE));

		/* Create node for Context View */
		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(contextView);
		if (useDefaults)
			item.setData(pStore.getDefaultString(CONTEXTVIEW_PREFERENCE));
		else
			item.setData(pStore.getString(CONTEXTVIEW_PREFERENCE));
		
		/* Create node for Monitor View */
		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(monitorView);
		if (useDefaults)
			item.setData(pStore.getDefaultString(MONITORVIEW_PREFERENCE));
		else
			item.setData(pStore.getString(MONITORVIEW_PREFERENCE));
		
		/* Create node for EBP Server View */
		item = new TreeItem(_viewItem, SWT.NONE);
		item.setText(ebpView);
		if (useDefaults)
			item.setData(pStore.getDefaultString(EBPVIEW_PREFERENCE));
		else
			item.setData(pStore.getString(EBPVIEW_PREFERENCE));
		
		// Second top-level node groups the record editor tables; its captions feed the second loop
		// in performOk.
		_recItem = new TreeItem(fontsTree, SWT.NONE);
		_recItem.setText("Common Record Editor");
		
		/* Create node for main table */
		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorMainTbl);		
		if (useDefaults)
			item.setData(pStore.getDefaultString(RECEDITOR_MAIN_PREFERENCE));
		else
			item.setData(pStore.getString(RECEDITOR_MAIN_PREFERENCE));

		/* Create node for hex table */
		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorHexTbl);		
		if (useDefaults)
			item.setData(pStore.getDefaultString(RECEDITOR_HEX_PREFERENCE));
		else
			item.setData(pStore.getString(RECEDITOR_HEX_PREFERENCE));
		
		/* Create node for dec table */
		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorDecTbl);		
		if (useDefaults)
			item.setData(pStore.getDefaultString(RECEDITOR_DEC_PREFERENCE));
		else
			item.setData(pStore.getString(RECEDITOR_DEC_PREFERENCE));
		
		/* Create node for charset table */
		item = new TreeItem(_recItem, SWT.NONE);
		item.setText(recEditorCharTbl);		
		if (useDefaults)
			item.setData(pStore.getDefaultString(RECEDITOR_CHARSET_PREFERENCE));
		else
			item.setData(pStore.getString(RECEDITOR_CHARSET_PREFERENCE));
		
		// Both parents are expanded so every editable leaf is visible without clicking.
		_viewItem.setExpanded(true);
		_recItem.setExpanded(true);
		
		/* Allow repaints */
		fontsTree.setRedraw(true);
	}
}
