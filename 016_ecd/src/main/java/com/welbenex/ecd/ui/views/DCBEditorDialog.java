/*
 * Edits one dataset's data control block (DCB) in a modal SWT dialog, calling the runtime DCB and
 * COBOL file classes only through reflection. The constructor resolves the Method handles and
 * builds the widgets and listeners. OpenDialog then creates the DCB object, and loadDCBToUI copies
 * its values into the combos, text fields and key tree. The Save button checks the input, copies
 * the widgets back with saveUIToDCB and saves the entry. For an indexed VDB file, Save also writes
 * one extra entry per alternate key through writeOutAixPathEntries. Key cells are edited in place:
 * a selection listener hit-tests the last mouse position, and Tab navigation sets that position
 * and fires a selection event itself.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * One instance owns one shell; OpenDialog must be called after a constructor that returned
 * normally, because a failed constructor returns before dcbShell is created.
 */
public class DCBEditorDialog implements ICobolRuntime {
    /**
     * Set by OpenDialog; Save, Delete and saveUIToDCB use it to close the loaded file, reset its
     * DCB type and push the chosen charset back to the view.
     */
    RecordEditorView _view;
	/**
	 * True when exists reported no entry for the dataset; loadDCBToUI then presets orientation
	 * NONINDEXED and format F on the new object.
	 */
	boolean isNewDCB = false;
	Label lblDcbFiles;
	Label lblDcbFiles2;
	/**
	 * Names of existing DCB entries whose line ends in -relate= followed by the primary data/index
	 * name, read by loadDCBToUI. Save removes each name it rewrites, then deletes the entries
	 * still listed; Delete deletes all of them.
	 */
	ArrayList<String> altIdx;
	/**
	 * Maps an entry name to the text after -associates= on its line, for lines of entries other
	 * than the main dataset; used to put the path name into column 5.
	 */
	HashMap<String, String> altIdxPath;
	private String _dsnName;
	private String _dsnNamePath;
	private String _dsnNamePathIdx;
	/**
	 * Protocol found by loadDCBToUI, or an empty string; saveUIToDCB calls setProtocol only when
	 * the combo differs from it, ignoring case.
	 */
	private String lastProtocol = null;
	/**
	 * These three are static, so every instance of the dialog shares the same references, and each
	 * construction replaces them with its own widgets.
	 */
	private static Text recMin;
	private static Text recMax;
	private static Text recAvg;
    private Text lenText;  
	private Combo orientationCmb;
	private Combo recFormatCmb;
	private Button saveDCB;
	private Combo charsetCombo;
	private Combo protocolCombo;
	private Text editorText;
	/**
	 * Loader for the runtime classes; revertSettings loads the replacement DCB class from it, and
	 * the Delete Multiple dialog receives it.
	 */
	URLClassLoader cl;
	/**
	 * Handed to the Delete Multiple dialog; stays null unless setCreateClassLoader was called
	 * first.
	 */
	URLClassLoader _createLoader;
	IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
	/**
	 * Point of the last mouse press in the key tree, which the selection listener hit-tests
	 * against cell bounds to choose a column; Tab navigation writes a point one pixel inside the
	 * target cell.
	 */
	int xcursor = 0;
	int ycursor = 0;
	/**
	 * The two fixed root rows of the key tree; their children are key rows, and an alternate child
	 * may itself be a Composite row holding the parts of one key.
	 */
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	/**
	 * Button of the last press; the selection listener opens an editor only for button 1, and
	 * navigation sets it to 1 before firing its own event.
	 */
	int mouseButton=0;
	/**
	 * Caller's one-element array; index 0 receives the shell size whenever the dialog closes
	 * through a button or the shell listener, and OpenDialog restores it on the next open.
	 */
	private Point[] dcbEditSize;

    /**
     * Fed to a read-only combo; saveUIToDCB sends the text as it stands, and the modify listener
     * compares the exact strings INDEXED and NUMBERED.
     */
    private static final String[] ORIENTATION_VALUES = {"INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL"};
    /**
     * The code before the first space is what saveUIToDCB sends to setRecordFormat; loadDCBToUI
     * finds an entry by the stored code plus a space.
     */
    private static final String[] RECFORMAT_VALUES = {"F - Fixed", "FS - Fixed Spanned", "V - Variable", "U - Unknown", "FB - Fixed block", "VB - Variable block", "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned", "FBA - Fixed Block ASA", "VBA - Variable Block ASA"};
    static String DCB_TITLE = "Data Control Block";
    static String METHOD_INVOKE_ERR = "Error invoking method call\n";
    /**
     * Default charset in the combo; both names are also tested at save time by building a String
     * with them.
     */
    static String ASCII_CHARSET = "ISO-8859-1";
    static String IBM_CHARSET = "Cp1047";

    Shell dcbShell;
	/**
	 * Replaced by revertSettings when the DCB lookup mode changes, after which loadDCBMethods
	 * rebinds every handle to the new class.
	 */
	Class<?> dcbClass = null;
	Class<?> cobolfileClass = null;
	Class<?> dcbFactoryClass;

	/**
	 * The DCB instance all handles are invoked on; the VDB branches of Save and Delete and the end
	 * of loadDCBToUI replace it with new instances.
	 */
	Object _DCBObject;
	// DCB method calls
	Method _DCB_unlockDCB;
	Method _DCB_getDatasetName;
	Method _DCB_exists;
	Method _DCB_toStringArray;
	Method _DCB_getAltKeyOffsets;
	Method _DCB_getAltKeyLengths;
	Method _DCB_getAltKeyDuplicates;
	Method _DCB_getAltKeyGroups;
	Method _DCB_getCharset;
	Method _DCB_isIndexed;
	Method _DCB_isNumbered;
	Method _DCB_isCharset;
	Method _DCB_getKeyOffset;
	Method _DCB_getKeyLength;
	Method _DCB_getLrecl;
	Method _DCB_deleteDCB;
	Method _DCB_saveDCB;
	Method _DCB_getOrientation;
	Method _DCB_getRecordMinimum;
	Method _DCB_getRecordMaximum;
	Method _DCB_getRecordAverage;
	Method _DCB_getRecordFormat;
	Method _DCB_getProtocol;
	Method _DCB_setOrientation;
	Method _DCB_setRecordFormat;
	Method _DCB_setKeyOffset;
	Method _DCB_setKeyLength;
	Method _DCB_setAltKeyOffsets;
	Method _DCB_setAltKeyLengths;
	Method _DCB_setAltKeyDuplicates;
	Method _DCB_setAltKeyGroups;
	Method _DCB_setRecordMinimum;
	Method _DCB_setRecordMaximum;
	Method _DCB_setRecordAverage;
	Method _DCB_removeProtocol;
	Method _DCB_addProtocol;
	Method _DCB_setProtocol;
	Method _DCB_setCharset;
	Method _DCB_setReuse;
	Method _DCB_getDcbPath;
	// AIX / path methods
	Method _DCB_setDatasetName;
	Method _DCB_setDatasetNamePath;
	Method _DCB_setRelate;
	Method _DCB_setAssociates;
	Method _DCB_addAssocName;

	// COBOLFile method calls
	Method _COBOLFile_delete;
	Method _COBOLFile_close;
	Method _COBOLFile_open;
	Method _COBOLFile_isOpen;
	Method _DCB_setupDCBDB;
	
	/**
	 * Looks up each public method by name and exact parameter types, so a changed signature, such
	 * as int[] instead of Integer[], raises NoSuchMethodException and aborts the whole load. It
	 * runs from the constructor and again after revertSettings swaps dcbClass.
	 */
	private void loadDCBMethods() throws Exception {
    	_DCB_unlockDCB=dcbClass.getMethod("unlockDCB");
    	_DCB_getDatasetName=dcbClass.getMethod("getDatasetName");
    	// Invoked with a null receiver in OpenDialog, so it must be a static method taking dataset
    	// name and path.
    	_DCB_exists = dcbClass.getMethod("exists", new Class[]{String.class, String.class});
    	_DCB_toStringArray=dcbClass.getMethod("toStringArray");
    	_DCB_getAltKeyOffsets=dcbClass.getMethod("getAltKeyOffsets");
    	_DCB_getAltKeyLengths=dcbClass.getMethod("getAltKeyLengths");
    	_DCB_getAltKeyDuplicates = dcbClass.getMethod("getAltKeyDuplicates");
    	_DCB_getAltKeyGroups = dcbClass.getMethod("getAltKeyGroups");
    	_DCB_getCharset = dcbClass.getMethod("getCharset");
    	_DCB_isIndexed = dcbClass.getMethod("isIndexed");
    	_DCB_isNumbered = dcbClass.getMethod("isNumbered");
    	_DCB_isCharset = dcbClass.getMethod("isCharset", new Class[]{String.class});
    	_DCB_getKeyOffset = dcbClass.getMethod("getKeyOffset");
    	_DCB_getKeyLength = dcbClass.getMethod("getKeyLength");
    	_DCB_getLrecl = dcbClass.getMethod("getLrecl");
    	_DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
    	_DCB_saveDCB = dcbClass.getMethod("saveDCB");
    	_DCB_getOrientation = dcbClass.getMethod("getOrientation");
    	_DCB_getRecordMinimum = dcbClass.getMethod("getRecordMinimum");
    	_DCB_getRecordMaximum = dcbClass.getMethod("getRecordMaximum");
    	_DCB_getRecordAverage = dcbClass.getMethod("getRecordAverage");
    	_DCB_getRecordFormat = dcbClass.getMethod("getRecordFormat");
    	_DCB_getProtocol = dcbClass.getMethod("getProtocol");
    	_DCB_setOrientation = dcbClass.getMethod("setOrientation", new Class[]{String.class});
    	_DCB_setRecordFormat = dcbClass.getMethod("setRecordFormat",new Class[]{String.class});
    	// The array setters take Integer[] or Boolean[]; callers wrap the array in Object[] so
    	// invoke passes it as one argument instead of spreading its elements.
    	_DCB_setKeyOffset = dcbClass.getMethod("setKeyOffset", new Class[]{Integer[].class});
    	_DCB_setKeyLength = dcbClass.getMethod("setKeyLength", new Class[]{Integer[].class});
    	_DCB_setAltKeyOffsets = dcbClass.getMethod("setAltKeyOffsets", new Class[]{Integer[].class});
    	_DCB_setAltKeyLengths = dcbClass.getMethod("setAltKeyLengths", new Class[]{Integer[].class});
    	_DCB_setAltKeyDuplicates = dcbClass.getMethod("setAltKeyDuplicates", new Class[]{Boolean[].class});
    	_DCB_setAltKeyGroups = dcbClass.getMethod("setAltKeyGroups", new Class[]{Integer[].class});
    	_DCB_setRecordMinimum = dcbClass.getMethod("setRecordMinimum", new Class[]{Integer.class});
    	_DCB_setRecordMaximum = dcbClass.getMethod("setRecordMaximum", new Class[]{Integer.class});
    	_DCB_setRecordAverage = dcbClass.getMethod("setRecordAverage", new Class[]{Integer.class});
    	_DCB_removeProtocol = dcbClass.getMethod("removeProtocol", new Class[]{String.class});
    	_DCB_addProtocol = dcbClass.getMethod("addProtocol", new Class[]{String.class});
    	_DCB_setProtocol = dcbClass.getMethod("setProtocol", new Class[]{String.class});
    	_DCB_setCharset = dcbClass.getMethod("setCharset", new Class[]{String.class});
    	_DCB_setReuse = dcbClass.getMethod("setReuse", new Class[]{Boolean.class});
    	_DCB_getDcbPath = dcbClass.getMethod("getDcbPath");
    	_DCB_setDatasetName = dcbClass.getMethod("setDatasetName", new Class[]{String.class});
    	_DCB_setDatasetNamePath = dcbClass.getMethod("setDatasetNamePath", new Class[]{String.class});
    	_DCB_setRelate = dcbClass.getMethod("setRelate", new Class[]{String.class});
    	_DCB_setAssociates = dcbClass.getMethod("setAssociates", new Class[]{String[].class});
    	_DCB_addAssocName = dcbClass.getMethod("addAssociate", new Class[]{String.class});
	}

	/**
	 * Resolves the factory, DCB and COBOL file handles first and builds the UI only if all of them
	 * resolve. Every listener is wired here and reads the dialog's fields, so state set later by
	 * OpenDialog is visible to them.
	 */
	public DCBEditorDialog(URLClassLoader cl,
			Class<?> dcbClass, Class<?> cobolfileClass, boolean fileLoaded) {
		// Constructor
		this.cl = cl;
		this.dcbClass = dcbClass;
		this.cobolfileClass = cobolfileClass;
		try {
			// The factory is loaded by name from the same loader; only its static setupDCBDB is
			// kept, for revertSettings when switching to database mode.
			dcbFactoryClass = this.cl.loadClass("com.welbenex.ecs.isamsql.DCBFactory");
			_DCB_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");

			loadDCBMethods();

			_COBOLFile_delete = this.cobolfileClass.getMethod("deleteFile");
			_COBOLFile_close = this.cobolfileClass.getMethod("close");
			_COBOLFile_open = this.cobolfileClass.getMethod("open", new Class[]{String.class, Boolean.class});
			_COBOLFile_isOpen = this.cobolfileClass.getMethod("isOpen");
		} catch (Exception e) {
			  // Returning here leaves dcbShell and every widget null.
			  ECErrorDialog.openError(DCB_TITLE, "Initialization Failure", e);
			  return;
		}
		
		// Display.getCurrent is only non-null on the UI thread, so the dialog must be constructed
		// there; it is modal over the active shell.
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		dcbShell.setLayout(new FillLayout());
		dcbShell.setText("Data Control Block");

		Composite composite = new Composite(dcbShell, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		Group group = new Group(composite, SWT.NONE);
		GridLayout groupLayout = new GridLayout(4, false);
		groupLayout.verticalSpacing = 10;
		group.setLayout(groupLayout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		group.setText("Data Control Block");

		// Empty label as a vertical spacer between the group and the two file labels.
		new Label(composite, SWT.NONE);
		GridData dcbFilesGD = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		// Both file labels use one GridData instance, and both wrap so long paths stay inside the
		// dialog width.
		lblDcbFiles = new Label(composite, SWT.WRAP);
		lblDcbFiles.setLayoutData(dcbFilesGD);
		lblDcbFiles2 = new Label(composite, SWT.WRAP);
		lblDcbFiles2.setLayoutData(dcbFilesGD);

		Label lblNewLabel_2 = new Label(group, SWT.NONE);
		lblNewLabel_2.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_2.setText("Orientation:");

		// Read-only, so only ORIENTATION_VALUES can be chosen; its modify listener decides whether
		// the key tree or the key length field is shown.
		orientationCmb = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_orientationCmb = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_orientationCmb.widthHint = 158;
		orientationCmb.setLayoutData(gd_orientationCmb);
		orientationCmb.setItems(ORIENTATION_VALUES);

        
        // Rejects a whole insertion if any character is not a digit; deletions carry empty text
        // and always pass. Pasting 12a into Rec Min is refused entirely, while 120 is accepted.
        Listener numbersVerifyListener = new Listener () {
            public void handleEvent (Event e) {
                String string = e.text;
                char [] chars = new char [string.length()];
                string.getChars (0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
                    if (!('0' <= chars [i] && chars [i] <= '9')) {
                        e.doit = false;
                        return;
                    }
                }
            }
        };
        
        // Same check for the duplicates cell: only y, Y, n or N may be typed, and the cell editor
        // also limits it to one character.
        Listener yesnoVerifyListener = new Listener () {
            public void handleEvent (Event e) {
                String string = e.text;
                char [] chars = new char [string.length()];
                string.getChars (0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
                    if (chars [i] != 'y' && chars [i] != 'Y' &&
                        chars [i] != 'n' && chars [i] != 'N') {
                        e.doit = false;
                        return;
                    }
                }
            }
       };

// Setup Key Info definition.
		Label lblKeyInfo = new Label(group, SWT.NONE);
		// Only shown for INDEXED orientation, by the orientation listener.
		lblKeyInfo.setText("Key Info:");
		lblKeyInfo.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		
// Place-holder for consistent GUI file layout.
		new Label(group, SWT.NONE);

// Record Format definition.
		Label lblNewLabel_8 = new Label(group, SWT.NONE);
		lblNewLabel_8.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNewLabel_8.setText("Record Format:");

		recFormatCmb = new Combo(group, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gd_recFormatCmb = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_recFormatCmb.widthHint = 158;
		recFormatCmb.setLayoutData(gd_recFormatCmb);
		recFormatCmb.setItems(RECFORMAT_VALUES);

// Table of record key values.
		keyTree = new Tree(group, SWT.BORDER | SWT.FULL_SELECTION);
		// Spans two grid columns and seven rows so it sits beside the labels and fields of the
		// right half.
		keyTree.setLinesVisible(true);
		keyTree.setHeaderVisible(true);
		GridData gridDataKeyTree = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 7);
		gridDataKeyTree.widthHint = 300;
		keyTree.setLayoutData(gridDataKeyTree);

		// Created once; loadDCBToUI clears their children but never the roots, so primaryItem
		// keeps its column 4 text between loads.
		primaryItem = new TreeItem(keyTree, SWT.NONE);
		primaryItem.setText("Primary");

		alternateItem = new TreeItem(keyTree, SWT.NONE);
		alternateItem.setText("Alternate");

		// Context menu on the tree; the menuShown listener below re-enables its items for each
		// popup.
		Menu treeMenu = new Menu(keyTree);
		keyTree.setMenu(treeMenu);

		MenuItem addMenuItem = new MenuItem(treeMenu, SWT.NONE);
		addMenuItem.setText("Add");

		MenuItem deleteMenuItem = new MenuItem(treeMenu, SWT.NONE);
		deleteMenuItem.setText("Delete");
		
		MenuItem addCompMenuItem = new MenuItem(treeMenu, SWT.NONE);
		addCompMenuItem.setText("Add Composite");
		
		MenuItem expandAllMenuItem = new MenuItem(treeMenu, SWT.NONE);
		expandAllMenuItem.setText("Expand All");
		
		MenuItem collapseAllMenuItem = new MenuItem(treeMenu, SWT.NONE);
		collapseAllMenuItem.setText("Collapse All");

		TreeColumn trclmnKey = new TreeColumn(keyTree, SWT.NONE);
		trclmnKey.setWidth(130);
		trclmnKey.setText("Key");

		TreeColumn trclmnOffset = new TreeColumn(keyTree, SWT.NONE);
		trclmnOffset.setWidth(50);
		trclmnOffset.setText("Offset");

		TreeColumn trclmnLength = new TreeColumn(keyTree, SWT.NONE);
		trclmnLength.setWidth(53);
		trclmnLength.setText("Length");

		TreeColumn trclmnDuplicates = new TreeColumn(keyTree, SWT.NONE);
		trclmnDuplicates.setWidth(60);
		trclmnDuplicates.setText("Duplicates");
		
		// Data/Index Name and Path Name columns start at width 0 and not resizable, so they stay
		// hidden until the protocol listener shows them for VDB.
		TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
		trclmnDataIdxName.setWidth(150);
		trclmnDataIdxName.setText("Data/Index Name");
		trclmnDataIdxName.setResizable(false);
		trclmnDataIdxName.setWidth(0);
		
		TreeColumn trclmnPathName = new TreeColumn(keyTree, SWT.NONE);
		trclmnPathName.setWidth(130);
		trclmnPathName.setText("Path Name");
		trclmnPathName.setResizable(false);
		trclmnPathName.setWidth(0);
		
		// Runs before each popup: Delete is only for non-root rows, and Add Composite only for the
		// Alternate root or its direct children. Add stays enabled.
		treeMenu.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				deleteMenuItem.setEnabled(false);
				addCompMenuItem.setEnabled(false);
				if (keyTree.getSelection().length > 0) {
					TreeItem currentSelection = keyTree.getSelection()[0];
					if(currentSelection != primaryItem && currentSelection != alternateItem) {
						deleteMenuItem.setEnabled(true);
					}
					if(currentSelection == alternateItem || currentSelection.getParentItem() == alternateItem) {
						addCompMenuItem.setEnabled(true);
					}
				}
			}
		});                       
		// Inserts a new key beside the selected row, or at the end when a root is selected.
		// Selecting the second primary key, at index 1, inserts at index 2. Inside a Composite the
		// new row joins that composite with the two-value label.
		addMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem currentSelection = keyTree.getSelection()[0];
				TreeItem newParent = null;
				int insertItem = 0;
				if (currentSelection == primaryItem) {
					newParent = primaryItem;
					insertItem = primaryItem.getItemCount();
				}else if (currentSelection.getParentItem() == primaryItem){
					newParent = primaryItem;
					insertItem = primaryItem.indexOf(currentSelection)+1;
				}else if (currentSelection == alternateItem){
					newParent = alternateItem;
					insertItem = alternateItem.getItemCount();
				}else if (currentSelection.getParentItem() == alternateItem){
					newParent = alternateItem;
					insertItem = newParent.indexOf(currentSelection)+1;
				}else {
					newParent = currentSelection.getParentItem();
					insertItem = newParent.indexOf(currentSelection)+1;
				}
				TreeItem newItem = new TreeItem(newParent, SWT.NONE, insertItem);
				// Alternate keys carry a duplicates flag, so they get three values; under VDB the
				// data/index name defaults to the primary name plus .IDX.
				if (newParent == alternateItem) {
                    if(protocolCombo.getText().equals("VDB")) {
					newItem.setText(new String[] { "[0,1,N]", "0", "1", "N", primaryItem.getText(4)+".IDX" });
                    }else {
    					newItem.setText(new String[] { "[0,1,N]", "0", "1", "N" });
                    }
				}else {
					newItem.setText(new String[] { "[0,1]", "0", "1" });
				}
				keyTree.showItem(newItem);
			}
		});
		// Creates a Composite row with duplicates N and one part [0,1], placed after the selected
		// alternate child or at the end of the Alternate root. Under VDB the composite takes the
		// primary name plus .IDX.
		addCompMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem currentSelection = keyTree.getSelection()[0];
				TreeItem newParent = null;
				int insertItem = 0;
				if (currentSelection == alternateItem){
					newParent = alternateItem;
					insertItem = alternateItem.getItemCount();
				}else if (currentSelection.getParentItem() == alternateItem){
					newParent = alternateItem;
					insertItem = newParent.indexOf(currentSelection)+1;
				}
				TreeItem parentItem = new TreeItem(newParent, SWT.NONE, insertItem);
				parentItem.setText("Composite");
				parentItem.setText(3, "N");
                if(protocolCombo.getText().equals("VDB")) {
                	parentItem.setText(4, primaryItem.getText(4)+".IDX");
                }
				TreeItem keyItem = new TreeItem(parentItem, SWT.NONE);
				keyItem.setText(new String[] {"[0,1]", "0", "1" });
				keyTree.showItem(keyItem);
			}
		});
		// Removes the selected key, but when it is the last part of a composite the whole
		// composite row goes, so no empty composite remains. Roots cannot reach here, since Delete
		// is disabled for them.
		deleteMenuItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				TreeItem currentSelection = keyTree.getSelection()[0];
				TreeItem parent = currentSelection.getParentItem();
				if(parent == primaryItem || parent == alternateItem || parent.getItemCount() > 1) {
					currentSelection.dispose();
				}else {
					parent.dispose();
				}
			}
		});
		// Expands every root that has children, with all its nested rows; Collapse All below does
		// the reverse.
		expandAllMenuItem.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				for (TreeItem tiBranch : keyTree.getItems()){
					if(tiBranch.getItemCount() > 0){
						setTreeState(tiBranch, true);
					}
				}
			}	
		});
		collapseAllMenuItem.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event e) {
				for (TreeItem tiBranch : keyTree.getItems()){
					if(tiBranch.getItemCount() > 0){
						setTreeState(tiBranch, false);
					}
				}
			}	
		});

		// Table editor.
		final TreeEditor editor = new TreeEditor(keyTree);
		// The editor fills the cell width so the Text covers the whole cell being edited.
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// Mouse down arrives before the Selection event, so the point and button saved here are
		// what the selection listener tests.
		keyTree.addMouseListener(new MouseListener(){
			public void mouseDoubleClick(MouseEvent e) {}
			public void mouseDown(MouseEvent e) {
			    xcursor = e.x; ycursor=e.y;  
			    mouseButton = e.button;
			}
			public void mouseUp(MouseEvent e) {}
		    
		});
		// Opens an in-place Text over one cell of the clicked row. The column comes from
		// hit-testing xcursor/ycursor against cell bounds, after rules that refuse some columns
		// for some rows.
		keyTree.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e) {
			    // Right-click pops up context-menu; make sure we don't also
			    //  trigger the editor.
			    if (mouseButton != 1) {
			    	// Also blocks the Selection event that the tree fires when a right-click
			    	// selects a row.
			    	return;
			    }
			    TreeItem item = (TreeItem)e.item;
			    if(item == null) {
			    	return; // no item was selected - the editor can't be opened without an item.
			    }
			    
			    // test for invalid columns otherwise what was the user interested in editing?
			    // column: Key - User is not allowed to edit or type because the data is auto-generated
			    if(item.getBounds(0).contains(xcursor,ycursor)) {
			    	// The key label in column 0 is rebuilt from the other cells after each edit,
			    	// so it is never edited directly.
			    	return;
			    }
			    // column: Dup - User is not allowed to edit this field for primary items
			    //         Dup - User is allowed to edit this field for composite Alternate items
			    if ((item.getBounds(3).contains(xcursor,ycursor)) && (item.getParentItem() != alternateItem)) {
			    	// Duplicates belong only to alternate rows directly under the Alternate root,
			    	// standalone keys or composites; primary keys and composite parts never get
			    	// one.
			    	return;
			    }
			    // The Alternate root node cannot be edited.
			    if (item == alternateItem) {
			      	// Rejects the Alternate root itself, since it has no editable cell.
			      	return;
			    }
			    // Primary item: only the VDB Data/Index Name column is considered.
			    if (item == primaryItem && (!protocolCombo.getText().startsWith("VDB") || (!item.getBounds(4).contains(xcursor,ycursor)))) 
			    	return;

			    // The Primary root passes here only for its VDB Data/Index Name cell; other rows
			    // go on to the per-column checks below.
			    int column = 0;
			    // Identify the selected column where the user wants to make updates.
			    if(item.getBounds(1).contains(xcursor,ycursor)) {
			      column = 1;
			    }else if(item.getBounds(2).contains(xcursor,ycursor)) {
			      column = 2;
			    }else if(item.getBounds(3).contains(xcursor,ycursor)) {
			      column = 3;
			    }else if(item.getBounds(4).contains(xcursor,ycursor)) {
			      // Must be a VDB protocol and alternate item
				  if (!protocolCombo.getText().startsWith("VDB")) {
					// Data/Index Name and Path Name exist only under VDB and only for direct
					// alternate children.
					return;
				  }
				  if (item.getParentItem() != alternateItem) {
				   	 return;
				  }
			      column = 4;
			    }else if(item.getBounds(5).contains(xcursor,ycursor)) {
				      // Must be a VDB protocol and alternate item
					  if (!protocolCombo.getText().startsWith("VDB")) {
						return;
					  }
					  if (item.getParentItem() != alternateItem) {
					   	 return;
					  }
			    	  column = 5;
			    } else {
			      return;
			    }
			    
			    // if VDB, path names and Composites are allowed to be edited, otherwise, return without editing the columns.
			    if((item.getItemCount() > 0) && (item.getParentItem() == alternateItem)){
			    	// A Composite row has no offset or length of its own; only its duplicates flag
			    	// and, under VDB, its name and path can be edited.
			    	if ((column != 3) && (!protocolCombo.getText().startsWith("VDB") || (column != 4 && column != 5))) {
			    		return;
			    	}
			    }
			    
			    // A new Text is made for each edit and disposed when the edit ends through focus
			    // loss or traversal.
			    editorText = new Text(keyTree, SWT.NONE);
			    final int col = column;
			    // Commits on focus loss or Tab/Return and cancels on Escape. Empty text or 0
			    // restores a default: offset 0, length 1, duplicates N, name _dsnName. An offset
			    // typed as 0 stays 0, while a length typed as 0 becomes 1.
			    final Listener textEditor = new Listener() {
			    public void handleEvent(final Event e) {
			        switch(e.type) {
			        case SWT.FocusOut:
			          if(!editorText.getText().isEmpty() && !editorText.getText().equals("0")) {
					    	// Names and paths keep their case; the other columns are uppercased so
					    	// a typed y is stored as Y.
					    	if (col == 4 || col == 5) {
					   		  item.setText(col, editorText.getText());
					    	}else {
			            	  item.setText(col, editorText.getText().toUpperCase());
					    	}
			          }else {
					      // Column 5 has no default here, so an emptied path cell keeps the text
					      // it had before.
					      if (col == 1) {
					        item.setText(col, "0");
					      }else if (col == 2) {
					        item.setText(col, "1");
					      }else if (col == 3) {
					        item.setText(col, "N");
					      }else if (col == 4) {
						    item.setText(col, _dsnName);
					      }
					      
			          }
			          editorText.dispose();
			          // Rebuilds the label in column 0: a standalone alternate becomes
			          // [offset,length,dup], a primary key or composite part becomes
			          // [offset,length], and a Composite row keeps its label. Offset 12, length 4,
			          // dup Y gives [12,4,Y].
			          if (col != 4 && col != 5) {
					      if(item.getParentItem() == alternateItem) {
					        if(item.getItemCount() == 0) {
					          item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
					        }
					      }else {
					        item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
					      }
			          }
			          break;
			        // Tab and Return write the typed text and then fall through, so they share the
			        // default, dispose and label steps with Escape. Escape alone does not copy the
			        // typed text into the cell.
			        case SWT.Traverse:
			          switch(e.detail) {
			            case SWT.TRAVERSE_TAB_NEXT:
			            case SWT.TRAVERSE_TAB_PREVIOUS:
			            case SWT.TRAVERSE_RETURN:
			            	if (col == 4 || col == 5) {
			            	  item.setText(col, editorText.getText());
			            	}else {
			                  item.setText(col, editorText.getText().toUpperCase());
			            	}
			            //FALL THROUGH
			            case SWT.TRAVERSE_ESCAPE:
				          if(editorText.getText().isEmpty() || editorText.getText().equals("0")) {
						      if (col == 1) {
						        item.setText(col, "0");
						      }else if (col == 2) {
						        item.setText(col, "1");
						      }else if (col == 3) {
						        item.setText(col, "N");
						      }else if (col == 4) {
						        item.setText(col, _dsnName);
						      }
				          }
			              editorText.dispose(); 
			              // Stops the tree from also acting on the Tab or Return key.
			              e.doit = false; // treat the tab keypress as handled.
			              if (col != 4 && col != 5) {
					          if(item.getParentItem() == alternateItem) {
					            if(item.getItemCount() == 0) {
					              item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
					            }
					          }else {
					            item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
					          }
			              }
			              // Tab and Shift+Tab move straight to the next or previous editable cell,
			              // which re-enters this listener.
			              if (e.detail == SWT.TRAVERSE_TAB_NEXT){
			            	  setNextTreeEditCol(item, col);
			              }else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
			            	  setPrevTreeEditCol(item, col); 
			              }
			              break;
			          }
			          break;
			        }
			      }
			    };

			    editorText.addListener(SWT.FocusOut, textEditor);
			    editorText.addListener(SWT.Traverse, textEditor);

				// Offset and length take digits only, duplicates one Y or N character; names and
				// paths are free text.
				if (column < 3) {
				    editorText.addListener (SWT.Verify, numbersVerifyListener);
				}else if (column == 3) {
					editorText.setTextLimit(1);
				    editorText.addListener (SWT.Verify, yesnoVerifyListener);
				}
			    editor.setEditor(editorText, item, column);
			    // Text is set after setEditor, and selectAll follows, so typing replaces the old
			    // value.
			    editorText.setText(item.getText(column));
			    editorText.selectAll();
			    editorText.setFocus();          
			}

		});

		Label lblNewLabel_4 = new Label(group, SWT.NONE);
		GridData boxrecmin = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		boxrecmin.heightHint = 17;
		lblNewLabel_4.setLayoutData(boxrecmin);
		lblNewLabel_4.setText("Rec Min:");

		recMin = new Text(group, SWT.BORDER);
		GridData boxrecmax = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		boxrecmax.heightHint = 13;
		boxrecmax.widthHint = 46;
		recMin.setLayoutData(boxrecmax);
		recMin.addListener (SWT.Verify, numbersVerifyListener);

		Label lblNewLabel_5 = new Label(group, SWT.NONE);
		GridData boxrecav = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		boxrecav.heightHint = 13;
		lblNewLabel_5.setLayoutData(boxrecav);
		lblNewLabel_5.setText("Rec Max:");

		recMax = new Text(group, SWT.BORDER);
		GridData recMaxData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		recMaxData.widthHint = 46;
		recMaxData.heightHint = 13;
		recMax.setLayoutData(recMaxData);

		Label lblNewLabel_6 = new Label(group, SWT.NONE);
		GridData boxreckey = new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1);
		boxreckey.heightHint = 15;
		lblNewLabel_6.setLayoutData(boxreckey);
		lblNewLabel_6.setText("Rec Avg:");

		recAvg = new Text(group, SWT.BORDER);
		GridData recKeyVal = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
		recKeyVal.widthHint = 46;
		recKeyVal.heightHint = 13;
		recAvg.setLayoutData(recKeyVal);

		Label lblNewLabel_7 = new Label(group, SWT.NONE);
		lblNewLabel_7.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblNewLabel_7.setText("Key Len:");

		lenText = new Text(group, SWT.BORDER);
		GridData gd_lenText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lenText.widthHint = 46;
		lenText.setLayoutData(gd_lenText);
		lenText.addListener (SWT.Verify, numbersVerifyListener);

		Label lblCharsetcodepage = new Label(group, SWT.NONE);
		lblCharsetcodepage.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblCharsetcodepage.setText("Charset/Codepage:");

		// Combo box containing supported charset and codepage values.
		Composite composite1 = new Composite(group, SWT.NONE);
		composite1.setLayout(new RowLayout(SWT.HORIZONTAL));
		GridData composite1Gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		composite1.setLayoutData(composite1Gd);

		// Editable combo, so any charset name can be typed; Save checks that Java accepts the
		// name.
		charsetCombo = new Combo(composite1, SWT.NONE);
		charsetCombo.setItems(new String[] { ASCII_CHARSET, IBM_CHARSET });
		RowData charsetGd = new RowData();
		charsetGd.width = 110;
		charsetCombo.setLayoutData(charsetGd);
		charsetCombo.setText(ASCII_CHARSET);

		Button btnNewButton = new Button(composite1, SWT.NONE);
		btnNewButton.setToolTipText("Codepage/Charset selection");
		btnNewButton.setText("...");
		// The charset field changes only when the selector dialog reports a confirmed choice.
		btnNewButton.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				JavaCodepgSelector cp = new JavaCodepgSelector();
				if (cp.OpenDialog()) {
					charsetCombo.setText(cp.returnCp());
				}
			}
		});


		Label lblNewLabel_9 = new Label(group, SWT.NONE);
		lblNewLabel_9.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblNewLabel_9.setText("Protocol:");

		// The empty first item means no protocol; choosing it makes saveUIToDCB send null to
		// setProtocol.
		protocolCombo = new Combo(group, SWT.READ_ONLY);
		protocolCombo.setItems(new String[] { "", "EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB" });
		protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));

		Composite composite_1 = new Composite(composite, SWT.NONE);
		composite_1.setLayout(new GridLayout(7, false));
		GridData gd_composite_1 = new GridData(SWT.FILL, SWT.BOTTOM, false, false, 1, 1);
		gd_composite_1.widthHint = 221;
		composite_1.setLayoutData(gd_composite_1);

		saveDCB = new Button(composite_1, SWT.NONE);
		saveDCB.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1));
		saveDCB.setText("Save");
		saveDCB.setToolTipText("Save DCB entry and Exit");

		new Label(composite_1, SWT.NONE);

		Button deleteDcb = new Button(composite_1, SWT.NONE);
		deleteDcb.setToolTipText("Delete DCB entry and Exit");
		deleteDcb.setText("Delete");

		new Label(composite_1, SWT.NONE);

		Button btnDeleteMultiple = new Button(composite_1, SWT.NONE);
		btnDeleteMultiple.setToolTipText("Delete Multiple DCB entries");
		btnDeleteMultiple.setText("Delete Multiple...");
		// Refused while a file is loaded in the view. The current DCB is unlocked first, and the
		// DCB lookup setting is saved before the deletion dialog and restored afterwards by
		// revertSettings.
		btnDeleteMultiple.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event e) {
			    // Unlocks the current DCB and opens the dialog for deleting multiple DCB entries.
				if (fileLoaded) {
				  MessageDialog.openInformation(dcbShell, DCB_TITLE,CobolPlugin.getResourceString("RecordEditorView.disableActionMsg2"));
		          return;
				}

				// dcbEditSize is null until OpenDialog has run, hence the guard on every close
				// path.
				if (dcbEditSize!= null){
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e2) {
					ECErrorDialog.openError(DCB_TITLE, "Unlock DCB", e2);
				}
				String prevLookup = store.getString(DCBTableDialog.STORE_DCB_LOOKUP);
				DCBDeletionDialog dcbDeletion = new DCBDeletionDialog(cl,dcbClass,cobolfileClass);
				dcbDeletion.setCreateClassLoader(_createLoader);
				dcbDeletion.OpenDialog();
				revertSettings(prevLookup);
			}
		});
		
		new Label(composite_1, SWT.NONE);

		Button btnQuit = new Button(composite_1, SWT.NONE);
		btnQuit.setToolTipText("Quit");
		btnQuit.setText("Close");

		// Rec Max and Rec Avg get the digit filter here, after the buttons; Rec Min got it when
		// created.
		recMax.addListener (SWT.Verify, numbersVerifyListener);
		recAvg.addListener (SWT.Verify, numbersVerifyListener);

		// Delete button: delete the DCB entry and optionally its data files.
		deleteDcb.addListener(SWT.MouseDown, new Listener() {
			// Deletes the DCB entry, and optionally the data files, then closes the dialog whether
			// or not an error was reported; blocked while a file is loaded.
			public void handleEvent(Event e) {
				if (fileLoaded) {
				  MessageDialog.openInformation(dcbShell, DCB_TITLE,CobolPlugin.getResourceString("RecordEditorView.disableActionMsg2"));
		          return;
				}
				try {
					if (dcbEditSize != null) {
						dcbEditSize[0] = dcbShell.getSize();
					}
					// Ask option for deleting Data Files.
					if (MessageDialog.openQuestion(dcbShell, DCB_TITLE, "Delete Datafiles ?")) {
						// The COBOL file is built from the current DCB and opened for READ, with a
						// single null Boolean as the second argument. Its files are deleted only
						// if it actually opened.
						Object _cobolFileObj = cobolfileClass.getConstructor(new Class[] {dcbClass}).newInstance(new Object[] { _DCBObject });
						_COBOLFile_open.invoke(_cobolFileObj, "READ", null);
						// Under VDB the file is not closed before deleteFile; other protocols
						// close it first.
						if ((Boolean) _COBOLFile_isOpen.invoke(_cobolFileObj)) {
						    if (!protocolCombo.getText().equals("VDB")) {
							    _COBOLFile_close.invoke(_cobolFileObj);
						    }
							_COBOLFile_delete.invoke(_cobolFileObj);
						}
					}
					// Unlock comes before deleteDCB, using the lock held since OpenDialog created
					// the object.
					_DCB_unlockDCB.invoke(_DCBObject);
					_DCB_deleteDCB.invoke(_DCBObject);

                    // For an indexed VDB file, also delete the DCB entries of all AIX files.
                    if(protocolCombo.getText().equals("VDB")) {
                        if (orientationCmb.getText().equals("INDEXED")) {
                        	// pos+1 keeps the separator, so AIX paths sit in the data file's
                        	// directory: /data/CUST.DAT gives /data/ plus the AIX name. With no
                        	// separator, pos+1 is 0 and the prefix is empty.
                        	int pos = _dsnNamePath.lastIndexOf(File.separatorChar);
                            for (String nameStr : altIdx) {
                            	Constructor dcbConstruct = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
                            	// Each AIX entry replaces _DCBObject, so after the loop it holds
                            	// the last AIX entry, which the close listener then unlocks.
                            	_DCBObject = dcbConstruct.newInstance(new Object[] {nameStr, _dsnNamePath.substring(0,pos+1)+nameStr, true});
                            	_DCB_unlockDCB.invoke(_DCBObject);
                        		_DCB_deleteDCB.invoke(_DCBObject);
                            }
                        }
                    }
                    // Resets the view's record of the DCB type after the entry is removed.
                    _view.dcbtype = RecordEditorView.DCBTYPE.UNKNOWN_DCB_TYPE;
				} catch (Exception e2) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", e2);
				}
				dcbShell.close();
			}
		});
		
		// Close button.
		btnQuit.addListener(SWT.MouseDown, new Listener() {
			// Unlocks and closes without saving; the shell listener unlocks again on close.
			public void handleEvent(Event e) {
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e2) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", e2);
				}
				dcbShell.close();
			}
		});

		// Unlock the DCB when the dialog is closed.
		dcbShell.addShellListener(new ShellAdapter() {
			// Fires for every close, including the title-bar button, so the DCB is unlocked even
			// when no button was used; after Save, Delete or Close it is unlocked a second time
			// here.
			public void shellClosed(ShellEvent e) {
				if (dcbEditSize != null) {
					dcbEditSize[0] = dcbShell.getSize();
				}
				try {
					_DCB_unlockDCB.invoke(_DCBObject);
				} catch (Exception e1) {
					ECErrorDialog.openError(DCB_TITLE, "Close:", e1);
				}
			}
		});
		
		// Save button.
		saveDCB.addListener(SWT.MouseDown, new Listener() {
			// Checks run in order and the first failure shows a message and returns with nothing
			// written. Only after all pass are the widgets copied to the DCB and saved.
			public void handleEvent(Event e) {
                  // With a file open in the view, saving first asks for confirmation and then
                  // closes that file.
                  if (fileLoaded) {
                	  if (!MessageDialog.openQuestion(dcbShell, DCB_TITLE,CobolPlugin.getResourceString("RecordEditorView.disableActionMsg"))){
                          return;
                	  }
                      _view.closeFile();
                  }
				// Orientation and record format are required; the protocol may stay empty.
				if (orientationCmb.getText().isEmpty() || recFormatCmb.getText().isEmpty()) {
					MessageDialog.openError(dcbShell, DCB_TITLE, "Select Orientation/Format/Protocol");
					return;
				}
				// The key tree is visible only for INDEXED orientation, which needs at least one
				// primary key.
				if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
					MessageDialog.openError(dcbShell, DCB_TITLE, "Primary key not specified");
					return;
				}
				
				// For NUMBERED orientation the key length field must hold a non-zero number; the
				// digit filter keeps its text numeric.
				if (lenText.isVisible() && (lenText.getText().isEmpty() || Integer.parseInt(lenText.getText()) == 0)) {
					MessageDialog.openError(dcbShell, DCB_TITLE, "Relative key value not specified");
					return;
				}

				// A disabled Rec Min, as for fixed formats, is not required, since saveUIToDCB
				// uses Rec Max instead.
				if (recMin.isVisible() && recMin.isEnabled() && recMin.getText().isEmpty()) {
					MessageDialog.openError(dcbShell, DCB_TITLE, "Minimum record length not specified");
					return;
				}

				if (recMax.isVisible() && recMax.isEnabled() && recMax.getText().isEmpty()) {
					MessageDialog.openError(dcbShell, DCB_TITLE, "Maximum record length not specified");
					return;
				}
				
				// A hidden or disabled average is cleared so saveUIToDCB stores the maximum as the
				// average.
				if (! recAvg.isVisible() || ! recAvg.isEnabled()) {
					recAvg.setText("");
				}

                // An empty average takes the maximum; an average above the maximum is refused. Avg
                // 120 with Max 100 stops the save, while an empty Avg with Max 100 stores 100.
                if (recAvg.isVisible() && recAvg.isEnabled()) {
                    if (recAvg.getText().isEmpty()) {
                    	recAvg.setText(recMax.getText());
                    } else if(Integer.parseInt(recAvg.getText()) > Integer.parseInt(recMax.getText())) {
                   	  MessageDialog.openInformation(dcbShell, DCB_TITLE,CobolPlugin.getResourceString("DCBEditorDialog.avg_greater_max"));
                   	  return;
                    }
                }

				// Check charset value.
				if (charsetCombo.getText().trim().isEmpty()) {
					// A blank or whitespace-only charset name is refused.
					MessageDialog.openError(dcbShell, DCB_TITLE, "Charset needs to be specified");
					return;
				}
				
				// Check Java charset value.

				try {
					// Builds a String from a fixed byte array in the named charset only to see
					// whether Java knows the name; UnsupportedEncodingException means it does not.
					// The name is trimmed and uppercased as it will be stored.
					new String(new byte[] {0x42, (byte)0x43, 0x44, 0x45, 0x46, 49, 50, 51, 52},charsetCombo.getText().trim().toUpperCase());
				} catch (UnsupportedEncodingException e1) {
					MessageDialog.openWarning(dcbShell, DCB_TITLE, "UnsupportedEncodingException Exception: "+e1.getMessage()+"\n Java does not support the charset/codepage.");
					charsetCombo.setFocus();
					return;
				}

				try {
					if (dcbEditSize != null) {
						dcbEditSize[0] = dcbShell.getSize();
					}
					
					// false means a full save: primary keys, alternate keys and the shared
					// settings all come from the widgets.
					saveUIToDCB(false);

					// Save then unlock; the VDB steps below reuse this same object for the AIX
					// entries.
					_DCB_saveDCB.invoke(_DCBObject);
					_DCB_unlockDCB.invoke(_DCBObject);

					// For DCB in VDB protocol.
					// Write out an AIX DCB entry for each alternate item, plus one for its path name if supplied.
					Object array = null;
                    // array is a null Object, so passing it to invoke gives the method one null
                    // argument.
                    if(protocolCombo.getText().equals("VDB")) {
                        
                        // For each alternate row, an AIX entry is written under its data/index
                        // name in the data file's directory, plus a second entry for its path name
                        // when column 5 is not blank. Every written name is collected as an
                        // associate of the main entry.
                        if (orientationCmb.getText().equals("INDEXED")) {
                            ArrayList<String> assocArray = new ArrayList<String>();
                        	int pos = _dsnNamePath.lastIndexOf(File.separatorChar);
                            for (TreeItem tiBranch : alternateItem.getItems()){
                            	// create alternate index path entry
                            	String pathStr = _dsnNamePath.substring(0,pos+1)+tiBranch.getText(4);
             					// Renames and saves _DCBObject as the AIX entry, and removes the
             					// name from altIdx so the cleanup loop below keeps it.
             					writeOutAixPathEntries(true, tiBranch, tiBranch.getText(4), pathStr);
                            	assocArray.add(tiBranch.getText(4));
                                if(!tiBranch.getText(5).trim().isEmpty()){
                                	// create alternate index path entry
                                	pathStr = _dsnNamePath.substring(0,pos+1)+tiBranch.getText(5);
                 					writeOutAixPathEntries(false, tiBranch, tiBranch.getText(5), pathStr);
                                	assocArray.add(tiBranch.getText(5));
                                }
                            }
                            // Names left in altIdx are entries whose rows were not written in this
                            // save, so their DCB entries are deleted.
                            for (String nameStr : altIdx) {
                            	Constructor dcbConstruct = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
                            	_DCBObject = dcbConstruct.newInstance(new Object[] {nameStr, _dsnNamePath.substring(0,pos+1)+nameStr, true});
                            	_DCB_unlockDCB.invoke(_DCBObject);
                        		_DCB_deleteDCB.invoke(_DCBObject);
                            }
                            // A new object for the main dataset records the associate names; with
                            // no alternates its associate list is set to null.
                            Constructor dcbConstruct = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
                        	_DCBObject = dcbConstruct.newInstance(new Object[] {_dsnName, _dsnNamePath, true});
                			if(assocArray.isEmpty()) {
                			  _DCB_setAssociates.invoke(_DCBObject,array);
                			}else {
                			  _DCB_setAssociates.invoke(_DCBObject,new Object[] {assocArray.toArray(new String[assocArray.size()])});
                			}
                			_DCB_saveDCB.invoke(_DCBObject);
                			_DCB_unlockDCB.invoke(_DCBObject);
    					}
                    }
                    
				} catch (Exception e1) {
					ECErrorDialog.openError(DCB_TITLE, "MouseDown:", e1);
				}
				// Closes even after an error was reported, so the close listener still unlocks.
				dcbShell.close();
			}
		});
		
		// Under VDB, shows the name and path columns and fills blank names: the primary gets
		// _dsnName, and alternate row i gets _dsnName_i, so row 1 of CUST becomes CUST_1. Other
		// protocols hide both columns again.
		protocolCombo.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
                if(protocolCombo.getText().startsWith("VDB")) {
                	trclmnDataIdxName.setResizable(true);
                	trclmnDataIdxName.setWidth(150);
                	trclmnPathName.setResizable(true);
                	trclmnPathName.setWidth(130);
                	if (primaryItem.getText(4).isEmpty()) {
                		primaryItem.setText(4,_dsnName);
                	}
                	for (int i=0; i < alternateItem.getItemCount(); i++) {
                		if (alternateItem.getItem(i).getText(4).isEmpty()) {
                			alternateItem.getItem(i).setText(4,_dsnName+"_"+i);
                		}
                	}
                }else {
                	trclmnDataIdxName.setResizable(false);
                	trclmnDataIdxName.setWidth(0);
                	trclmnPathName.setResizable(false);
                	trclmnPathName.setWidth(0);
                }
			}
		});

// Options for recFormat:
//	(F=Fixed, FS=Fixed Spanned, V=Variable, U=Unknown, 
//   FB=Fixed Block, VB=Variable Block, FBS=Fixed Block Spanned, VBS=Variable Block Spanned, 
//   FBA=Fixed Block ASA, VBA=Variable Block ASA)
		recFormatCmb.addModifyListener(new ModifyListener() {
			// F formats need only a maximum; V formats enable minimum and maximum, and enable the
			// average for INDEXED or NUMBERED orientation, otherwise leave it as it was; U
			// disables all three. The field text itself is not cleared.
			public void modifyText(ModifyEvent event) {
                if(recFormatCmb.getText().startsWith("F")) {
                	recMin.setEnabled(false);
                	recMax.setEnabled(true);
                	recAvg.setEnabled(false);
                }else if(recFormatCmb.getText().startsWith("V")) {
                	recMin.setEnabled(true);
                	recMax.setEnabled(true);
                	if(orientationCmb.getText().equals("INDEXED") || orientationCmb.getText().equals("NUMBERED")) {
                		recAvg.setEnabled(true);
                	}
                }else if(recFormatCmb.getText().startsWith("U")) {
                	recMin.setEnabled(false);
                	recMax.setEnabled(false);
                	recAvg.setEnabled(false);
                }
			}
		});

// Options for orientation:
// (INDEXED=Indexed, NONINDEXED=Non-indexed, LINEAR=linear, NUMBERED=Relative, LINESEQUENTIAL=Line sequential)
		orientationCmb.addModifyListener(new ModifyListener() {
			// INDEXED shows the key tree, NUMBERED shows the key length field, and any other
			// orientation hides both and disables the average.
			public void modifyText(ModifyEvent event) {
                if(orientationCmb.getText().equals("INDEXED")) {
                	lblKeyInfo.setVisible(true);
                	keyTree.setVisible(true);
                	lblNewLabel_7.setVisible(false);
                	lenText.setVisible(false);
                	if(recFormatCmb.getText().startsWith("V")) {
                		recAvg.setEnabled(true);
                	}
                }else if(orientationCmb.getText().equals("NUMBERED")) {
                	lblKeyInfo.setVisible(false);
                	keyTree.setVisible(false);
                	lblNewLabel_7.setVisible(true);
                	lenText.setVisible(true);
                	// Resets the key length to 1 on each switch to NUMBERED; loadDCBToUI sets the
                	// orientation before reading the key length, so a stored length replaces this.
                	lenText.setText("1");
                	if(recFormatCmb.getText().startsWith("V")) {
                		recAvg.setEnabled(true);
                	}
                }else {
                	lblKeyInfo.setVisible(false);
                	keyTree.setVisible(false);
                	lblNewLabel_7.setVisible(false);
                	lenText.setVisible(false);
                	recAvg.setEnabled(false);
                }
			}
		});

		// Sizes the shell to its content, then sets a minimum of 755 by 500 pixels so the tree and
		// fields keep room when resized.
		dcbShell.pack();
		dcbShell.setMinimumSize(755,500);
	}
	
	/**
	 * Turns _DCBObject into one AIX entry: it renames the object, makes the alternate key its
	 * primary key and clears the alternate arrays. Shared settings are then reapplied with aix
	 * set, which also relates the entry to the primary name; the entry is saved, unlocked and
	 * removed from altIdx.
	 */
	private void writeOutAixPathEntries(boolean index,TreeItem tiBranch, String name, String pathStr) throws Exception {
        Object array = null;
    	_DCB_setDatasetName.invoke(_DCBObject, name);
		_DCB_setDatasetNamePath.invoke(_DCBObject, pathStr);
    	// A composite gives one primary key part per child: parts [4,6] and [20,3] give offsets
    	// {4,20} and lengths {6,3}.
    	if(tiBranch.getText(0).equals("Composite")) {
      	    Integer keyOffset[] = new Integer[tiBranch.getItemCount()];
      	    Integer keyLength[] = new Integer[tiBranch.getItemCount()];
            int i=0;
            for (TreeItem tiLeaf : tiBranch.getItems()){
      	    	keyOffset[i] = Integer.valueOf(tiLeaf.getText(1));
      	    	keyLength[i] = Integer.valueOf(tiLeaf.getText(2));
      	    	i++;
            }
			_DCB_setKeyOffset.invoke(_DCBObject, new Object[]{keyOffset});
        	_DCB_setKeyLength.invoke(_DCBObject, new Object[]{keyLength});
    	}else {
			_DCB_setKeyOffset.invoke(_DCBObject, new Object[]{new Integer[] {Integer.valueOf(tiBranch.getText(1))}});
			_DCB_setKeyLength.invoke(_DCBObject, new Object[]{new Integer[] {Integer.valueOf(tiBranch.getText(2))}});
    	}
		// The AIX entry has no alternate keys of its own; each setter gets one null argument.
		_DCB_setAltKeyOffsets.invoke(_DCBObject, array);
		_DCB_setAltKeyLengths.invoke(_DCBObject, array);
		_DCB_setAltKeyDuplicates.invoke(_DCBObject, array);
		_DCB_setAltKeyGroups.invoke(_DCBObject, array);
		// need to reset these values
		saveUIToDCB(true);
		// Each entry first gets addAssociate with a null argument. An index entry, index true,
		// then gets its trimmed path name when column 5 is filled; a path entry gets only the
		// null.
		if (index) {
			if(tiBranch.getText(5).trim().isEmpty()){
				_DCB_addAssocName.invoke(_DCBObject, array);
			} else {
				_DCB_addAssocName.invoke(_DCBObject, array);
				_DCB_addAssocName.invoke(_DCBObject, tiBranch.getText(5).trim());
			}
		}else {
			_DCB_addAssocName.invoke(_DCBObject, array);
		}
		_DCB_saveDCB.invoke(_DCBObject);
		_DCB_unlockDCB.invoke(_DCBObject);
		altIdx.remove(name);
	}
	
	/**
	 * Moves the editor one cell left in the same row when that cell can be edited: 2 to 1, 3 to 2
	 * for standalone alternates, 4 to 3 for rows other than the Primary root. Otherwise it moves
	 * to the last editable cell of the previous row by firing a synthetic Selection at that cell.
	 */
	private void setPrevTreeEditCol(TreeItem item, int column) {
		int whichCol = -1;
		if (column == 2) {
			whichCol = 1;
		}
		if (column == 3 && item.getParentItem().equals(alternateItem) && ! item.getText(0).equals("Composite") ) {
			whichCol = 2;
		}
 		if (column == 4) {
			if (item.equals(primaryItem)) {
				return;
			}
			whichCol = 3;
		}
 		// Setting mouseButton to 1 and the cursor one pixel inside the target cell makes the
 		// selection listener open the editor there, as if it had been clicked.
 		if (whichCol != -1) {
            mouseButton=1;
  	        xcursor = item.getBounds(whichCol).x+1; ycursor=item.getBounds(whichCol).y+1;
            Event anEvent = new Event();
            anEvent.detail = SWT.Selection;
            anEvent.item = item;
            keyTree.notifyListeners(SWT.Selection, anEvent );
			return;
		}else {
			// Target column of the previous row: under VDB the Primary root and alternate rows use
			// 4; other alternate rows use 3; primary keys and composite parts use 2. When there is
			// no previous row the editor simply stays closed.
			item = getPrevCursorItem(item);
			if (item != null) {
	            keyTree.setSelection(item);
	            mouseButton=1;
				if (item.equals(primaryItem) && protocolCombo.getText().equals("VDB")) {
		            xcursor = item.getBounds(4).x+1; ycursor=item.getBounds(4).y+1;
				}else {
					if (item.getParentItem().equals(alternateItem)) {
						if(protocolCombo.getText().equals("VDB")) {
				            xcursor = item.getBounds(4).x+1; ycursor=item.getBounds(4).y+1;
						}else {
				            xcursor = item.getBounds(3).x+1; ycursor=item.getBounds(3).y+1;
						}
					}else if (item.getParentItem().equals(primaryItem)) {
			            xcursor = item.getBounds(2).x+1; ycursor=item.getBounds(2).y+1;
					}else {
			            xcursor = item.getBounds(2).x+1; ycursor=item.getBounds(2).y+1;
					}
				}
	            Event anEvent = new Event();
	            anEvent.detail = SWT.Selection;
	            anEvent.item = item;
	            keyTree.notifyListeners(SWT.Selection, anEvent);
	            return;
			}
		}
	}
	
	/**
	 * Moves right within the row: 1 to 2, 2 to 3 for standalone alternates, 3 to 4 under VDB.
	 * Otherwise it moves to the next row, starting at column 3 on a Composite row and column 1
	 * elsewhere. Column 4 of the Primary root and column 5 always move to the next row.
	 */
	private void setNextTreeEditCol(TreeItem item, int column) {
		int whichCol = -1;
		if (column == 1) {
			whichCol = 2;
		}else if (column == 2 && item.getParentItem().equals(alternateItem) && ! item.getText(0).equals("Composite") ) {
			whichCol = 3;
		}else if (column == 3 && protocolCombo.getText().equals("VDB")) {
			whichCol = 4;
		}
 		if (whichCol != -1) {
            mouseButton=1;
  	        xcursor = item.getBounds(whichCol).x+1; ycursor=item.getBounds(whichCol).y+1;
            Event anEvent = new Event();
            anEvent.detail = SWT.Selection;
            anEvent.item = item;
            keyTree.notifyListeners(SWT.Selection, anEvent );
			return;
		}else {
			// Returns null after the last row, so Tab from the final cell just ends the edit.
			item = getNextCursorItem(item);
			if (item != null) {
	            keyTree.setSelection(item);
	            mouseButton=1;
	            int whichColumn;
				if (item.getText(0).equals("Composite")) {
					whichColumn = 3;
				} else {
					whichColumn = 1;
				}
	            xcursor = item.getBounds(whichColumn).x+1; ycursor=item.getBounds(whichColumn).y+1;
	            Event anEvent = new Event();
	            anEvent.detail = SWT.Selection;
	            anEvent.item = item;
	            keyTree.notifyListeners(SWT.Selection, anEvent);
	            return;
			}
		}
	}
	
	/**
	 * Walks the rows in reverse reading order: the previous sibling, the last part of a previous
	 * composite, the last primary key before the first alternate, and the Primary root only under
	 * VDB. Every branch returns, so the loop body runs once for any row the tree can hold.
	 */
	private TreeItem getPrevCursorItem(TreeItem item) {
		int row = -1;
		do {
			if (item.equals(primaryItem)) {
				return null;
			}else if (item.getParentItem().equals(primaryItem)) {
				// For the first primary key sz is -1, so the result is the Primary root under VDB,
				// where its name cell is editable, and null otherwise.
				int sz = primaryItem.indexOf(item) - 1;
				if (sz >= 0) {
					return primaryItem.getItem(sz);
				}else if (protocolCombo.getText().equals("VDB")) {
					return primaryItem;
				}else {
					return null;
				}
			}else if (item.getParentItem().equals(alternateItem)) {
				// Stepping back onto an alternate composite lands on its last part; a standalone
				// alternate is returned as it is.
				int sz = alternateItem.indexOf(item) - 1;
				if (sz >= 0) {
					if(alternateItem.getItem(sz).getItemCount() > 0) {
						int last = alternateItem.getItem(sz).getItemCount() - 1;
						return alternateItem.getItem(sz).getItem(last);
					}else {	
						return alternateItem.getItem(sz);
					}
				}else if (primaryItem.getItemCount() > 0) {
					sz = primaryItem.getItemCount() - 1;
					return primaryItem.getItem(sz);
				}else if (protocolCombo.getText().equals("VDB")) {
					return primaryItem;
				}else {
					return null;
				}
			}else if (item.getParentItem().getText(0).equals("Composite")) {
				// From the first part of a composite the previous row is the Composite row itself,
				// whose duplicates cell is editable.
				row = item.getParentItem().indexOf(item) - 1;
				if (row >= 0) {
					return item.getParentItem().getItem(row);
				}else {
					return item.getParentItem();
				}
			}
		} while(true);
	}
	
	/**
	 * Walks the rows in reading order. The loop repeats only when an empty Primary root or its
	 * last key moves the search to the Alternate root, whose first child is then returned or null.
	 */
	private TreeItem getNextCursorItem(TreeItem item) {
		int row;
		do{
			if (item.equals(primaryItem)) {
				if (item.getItemCount() > 0) {
					return item.getItem(0);
				}else {
					item = alternateItem;
				}
			}else if (item.equals(alternateItem)) {
				if (item.getItemCount() > 0) {
					return item.getItem(0);
				}else {
					return null;
				}
			}else if (item.getText(0).equals("Composite")) {
				if (item.getItemCount() > 0) {
					return item.getItem(0);
				}else {
					return null;
				}
			}else {
				// After the last part of a composite the search steps up and returns the
				// composite's next sibling under the Alternate root, or null at the end.
				row = item.getParentItem().indexOf(item) + 1;
				if (item.getParentItem().equals(primaryItem)) {
					if (row < primaryItem.getItemCount()) {
						return primaryItem.getItem(row);
					}else {
						item = alternateItem;
					}
				}else if (item.getParentItem().equals(alternateItem)) {
					if (row < alternateItem.getItemCount()) {
						return alternateItem.getItem(row);
					}else {
						return null;
					}
				}else {
					if (row < item.getParentItem().getItemCount()) {
					   return item.getParentItem().getItem(row);
					}else {
						TreeItem tItem = item.getParentItem();
						row = tItem.getParentItem().indexOf(tItem) + 1;
						if (row < tItem.getParentItem().getItemCount()) {
							return tItem.getParentItem().getItem(row);
						}else {
							return null;
						}
					}
				}
			}
		} while(true);
	}

	/**
	 * Recurses into every child that has children before setting the row itself, so nested
	 * composites open or close too.
	 */
	private void setTreeState(TreeItem tiBranch, boolean state){
		for (TreeItem _tiBranch : tiBranch.getItems()){
			if(_tiBranch.getItemCount() > 0){
				setTreeState(_tiBranch, state);
			}
		}
		tiBranch.setExpanded(state);
	}

	// Exposed method to load DCB configuration dialog.
	public boolean OpenDialog(RecordEditorView v, String dsnName, String dsnNamePath, Point[] dcbEditSize) {
		// Always returns false. An empty dataset name becomes null before exists and the DCB
		// constructor see it.
		_view = v;
		isNewDCB = false;
		if (dsnName.isEmpty()) {
			dsnName = null;
		}
		dcbShell.open();

		// The array must be non-null with at least one element; index 0, if set, restores the size
		// saved when the dialog last closed.
		if (dcbEditSize[0] != null) {
		    dcbShell.setSize(dcbEditSize[0]);
		}
	    this.dcbEditSize = dcbEditSize;

		try {
			// Mark the DCB as new if no entry exists for the datafile.
			if ( ! (Boolean) _DCB_exists.invoke(null, dsnName, dsnNamePath)) {
				// When no entry exists for this name and path, loadDCBToUI presets defaults on the
				// new object.
				isNewDCB=true;
			}

			Constructor dcbConstruct = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
        	// The constructor takes name, path and true; the dataset name is then read back from
        	// the object, so a null argument can still yield a name.
        	_DCBObject = dcbConstruct.newInstance(new Object[] {dsnName, dsnNamePath, true});
			_dsnName = (String) _DCB_getDatasetName.invoke(_DCBObject);
			_dsnNamePath = dsnNamePath;

			// Show the data file and any matching .idx/.vix index file beside it.
			File dataFile = new File(_dsnNamePath);
			// Shows the data file only if it exists and is not a directory, then looks in its
			// directory for an index file with the same base name.
			if (!(dataFile).isDirectory() && dataFile.exists()) {
				lblDcbFiles.setText("DataFile:  " + _dsnNamePath);
				String[] items;
				// With no dot in the path no index file is looked for.
				int pos = _dsnNamePath.lastIndexOf(".");
				if (pos != -1 ) {
					items = dataFile.getParentFile().list();
			        String idxExtl = _dsnNamePath.substring(0,pos)+".idx";
			        String vixExtl = _dsnNamePath.substring(0,pos)+".vix";
			        if (items != null) {
						for (String item : items) {
							String itemStr = dataFile.getParentFile().getAbsolutePath() + File.separatorChar + item;
			    			// Sibling paths are compared to base.idx and base.vix ignoring case,
			    			// so /data/CUST.DAT matches /data/cust.IDX; the first match wins.
			    			if (itemStr.equalsIgnoreCase(idxExtl) || itemStr.equalsIgnoreCase(vixExtl)) {
			    				_dsnNamePathIdx = itemStr;
			    				lblDcbFiles2.setText("           " + _dsnNamePathIdx);
								break;
							}
						}
					}
				}
			}
			loadDCBToUI();
		} catch (Exception e1) {
			ECErrorDialog.openError(DCB_TITLE, "OpenDialog:", e1);
		}
		return false;
	}
	
	/**
	 * Refills every widget from _DCBObject, starting from empty key lists. Setting a combo's text
	 * fires its modify listener, so protocol, orientation and format are set in an order where
	 * later values can override earlier enable and visible states.
	 */
	private void loadDCBToUI() throws Exception {
        primaryItem.removeAll();
        alternateItem.removeAll();
        altIdx = new ArrayList<String> ();

        // The presets go onto the object and then reach the widgets through the getters below like
        // stored values.
        if(isNewDCB) {
			_DCB_setOrientation.invoke(_DCBObject,"NONINDEXED");
			_DCB_setRecordFormat.invoke(_DCBObject,"F");
        }

        // The protocol string is searched for each combo item followed by a colon, in combo order,
        // and the first hit is chosen. A string with IBMV: matches IBMV, not IBM, because IBM:
        // does not occur in it.
        String protocols = (String) _DCB_getProtocol.invoke(_DCBObject);
        lastProtocol="";
        if(protocols == null || protocols.isEmpty()) {
        	protocolCombo.setText(lastProtocol);
        }else {
        	for (String proto:protocolCombo.getItems()) {
        		if (!proto.isEmpty() && protocols.contains(proto+":")) {
        			lastProtocol = proto;
                	protocolCombo.setText(proto);
        			break;
        		}
        	}
        }

        // Setting the orientation shows or hides the key tree and key length field through the
        // orientation listener.
        if (_DCB_getOrientation.invoke(_DCBObject) != null) {
        	orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
        }

        // Primary rows pair offsets and lengths by index, so both arrays need the same length;
        // offset 0 and length 8 give [0,8].
        if((Boolean) _DCB_isIndexed.invoke(_DCBObject)) {
            Object dcbKeyOff = _DCB_getKeyOffset.invoke(_DCBObject);
            Object dcbKeyLen = _DCB_getKeyLength.invoke(_DCBObject);

            
            if (dcbKeyOff != null && dcbKeyLen != null) {
                Integer[] kO = (Integer[])dcbKeyOff;
                Integer[] kL = (Integer[])dcbKeyLen;
                for (int i=0; i < kO.length ; i++){
                    TreeItem tItem = new TreeItem(primaryItem, SWT.NONE);
                    tItem.setText(new String[] { "[" + kO[i] + "," + kL[i] + "]", kO[i].toString(), kL[i].toString() });
                }
            }

            // Group -1 marks a standalone alternate; consecutive equal group numbers form one
            // composite, whose duplicates flag comes from its first part. Groups {-1,0,0,1} give
            // one standalone key, a composite of two parts and a composite of one.
            Object dcbAltOff=_DCB_getAltKeyOffsets.invoke(_DCBObject);
            Integer[] kAO=null;
            if (dcbAltOff!=null){kAO = (Integer[]) dcbAltOff;}
            if(dcbAltOff != null && kAO.length > 0) {
                Integer[] kAL = (Integer[]) _DCB_getAltKeyLengths.invoke(_DCBObject);
                Boolean[] kAD = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(_DCBObject);
                Integer[] kAG = (Integer[]) _DCB_getAltKeyGroups.invoke(_DCBObject);
                TreeItem tParent = alternateItem;
                int oldG = -1;
                for (int i=0; i < kAO.length; i++) {
                    if(kAG[i] != oldG || kAG[i] == -1) {
                        if(kAG[i] == -1) {
                            tParent = alternateItem;
                        }else {
                            tParent = new TreeItem(alternateItem, SWT.NONE);
                            tParent.setText("Composite");
                            tParent.setText(3, (kAD[i])?"Y":"N");
                        }
                        oldG = kAG[i];
                    }
                    TreeItem tChild = new TreeItem(tParent, SWT.NONE);
                    if(tParent == alternateItem) {
                        tChild.setText(new String[] { "[" + kAO[i] + "," + kAL[i] + "," + ((kAD[i])?"Y":"N") + "]", kAO[i].toString(), kAL[i].toString(), (kAD[i])?"Y":"N" });
                    }else {
                        tChild.setText(new String[] { "[" + kAO[i] + "," + kAL[i] + "]", kAO[i].toString(), kAL[i].toString() });
                    }
                }
            }
            // Expands all key rows after loading so every stored key is visible.
            for (TreeItem tiBranch : keyTree.getItems()){
            	if(tiBranch.getItemCount() > 0){
            		setTreeState(tiBranch, true);
                }
            }
        }else if((Boolean) _DCB_isNumbered.invoke(_DCBObject)) {
            // For a relative file only the first key length is shown.
            Object dcbKeyLen = _DCB_getKeyLength.invoke(_DCBObject);
            if (dcbKeyLen != null) {
            	lenText.setText(((Integer[])dcbKeyLen)[0].toString());
            }
        }

        // With no stored minimum the field is disabled; setting the record format below may enable
        // it again, since its listener runs afterwards.
        if (_DCB_getRecordMinimum.invoke(_DCBObject) != null){
        	recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
        }
        else{
        	recMin.setEnabled(false);
        }
        if (_DCB_getRecordMaximum.invoke(_DCBObject)!=null){
        	recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
        }
        if (_DCB_getRecordAverage.invoke(_DCBObject)!= null){
        	recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
        }
        
        // Only warns about an average above the maximum; non-numeric stored text is ignored here.
        if (! recAvg.getText().trim().isEmpty() && ! recMax.getText().trim().isEmpty()) {
            try{
              if(Integer.parseInt(recAvg.getText()) > Integer.parseInt(recMax.getText())) {
            	    MessageDialog.openInformation(dcbShell, DCB_TITLE,CobolPlugin.getResourceString("DCBEditorDialog.avg_greater_max"));
              }
            }catch(NumberFormatException  e) {}
        }

        Object recFormat = null;
        if (_DCB_getRecordFormat.invoke(_DCBObject) != null){
            // A trailing space makes the prefix match exact: FB becomes FB and a space, which
            // matches FB - Fixed block but not F - Fixed or FBS.
            recFormat=_DCB_getRecordFormat.invoke(_DCBObject).toString()+" ";
            for (String rF:RECFORMAT_VALUES) {
              if (rF.startsWith(recFormat.toString())) {
            	  recFormatCmb.setText(rF);
            	  break;
              }
            }
        }

        String charset = (String) _DCB_getCharset.invoke(_DCBObject);
        // Requires getCharset to return a name; it is trimmed and uppercased before display.
        charsetCombo.setText(charset.trim().toUpperCase());
        // For an indexed VDB file, reads the DCB text file line by line to find existing AIX
        // entries and fill the name and path cells of each alternate row. The object is unlocked
        // first and re-created afterwards.
        if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED")) {
        	_DCB_unlockDCB.invoke(_DCBObject);
        	String search = "-relate="+primaryItem.getText(4);
        	altIdx = new ArrayList<String> ();
        	altIdxPath = new HashMap<String,String> ();
        	ArrayList<String> altList = new ArrayList<String>();
    		String dcbPath = (String) _DCB_getDcbPath.invoke(_DCBObject);
    		if (dcbPath != null && !dcbPath.isBlank()) {
    			// The reader is closed by try-with-resources; a missing or blank DCB path skips
    			// the read.
    			try (BufferedReader dcbReader = new BufferedReader(new FileReader(dcbPath))) { 
    				String nextLine;
    				while ( (nextLine = dcbReader.readLine()) != null) {
    					// Lines relating to the primary name give AIX names; other lines for other
    					// datasets go to altList when they hold key settings, or to altIdxPath
    					// when they hold associates.
    					if(nextLine.endsWith(search)) {
    						altIdx.add(nextLine.split("-relate=")[0]);
    					}else if(!nextLine.startsWith(_dsnName+"-associates=") && (nextLine.contains("-keylen=") || nextLine.contains("-keyoff="))) {
    						altList.add(nextLine);
    					}else if(!nextLine.startsWith(_dsnName+"-associates=") && nextLine.contains("-associates=")) {
    						String[] token = nextLine.split("-associates=",2);
    						altIdxPath.put(token[0],token[1]);
    					}
    				}
    			}
    		}
            // Rebuilds each alternate row's settings as text to compare with the stored lines.
            // Offsets 4 and 20 give -keyoff=4,20, and name ALT1 needs ALT1-keyoff=4,20 and
            // ALT1-keylen=6,3 lines.
            for (TreeItem tiBranch : alternateItem.getItems()){
            	String keyoff="";
            	String keylen="";
               	if( tiBranch.getText(0).equals("Composite")) {
               		for (TreeItem tiLeaf : tiBranch.getItems()){
               			keyoff += (keyoff.isEmpty())? "-keyoff="+tiLeaf.getText(1):","+tiLeaf.getText(1);
                   		keylen += (keylen.isEmpty())? "-keylen="+tiLeaf.getText(2):","+tiLeaf.getText(2);
               		}
               	}else {
           			keyoff = "-keyoff="+tiBranch.getText(1);
               		keylen = "-keylen="+tiBranch.getText(2);
               	}
               	for(String fname : altIdx) {
               		// Names that appear as another entry's associates value are path entries and
               		// are skipped; the first remaining name whose key lines match fills column 4,
               		// and its associates value, if any, fills column 5.
               		if(!altIdxPath.containsValue(fname) && altList.contains(fname+keyoff) && altList.contains(fname+keylen)) {
    					tiBranch.setText(4, fname);
    					if(altIdxPath.containsKey(fname)) {
    						tiBranch.setText(5, altIdxPath.get(fname));
    					}
    					break;
               		}
               	}
            }
            
			// Re-creates _DCBObject for the main dataset after it was unlocked above.
			Constructor dcbConstruct = dcbClass.getConstructor(new Class[] {String.class, String.class, boolean.class});
        	_DCBObject = dcbConstruct.newInstance(new Object[] {_dsnName, _dsnNamePath, true});
        }
	}

	/**
	 * Copies the widgets to _DCBObject. With aix true the key arrays are left to the caller, but
	 * record lengths, protocol, charset and the VDB relate name are still set; the charset is also
	 * pushed to the view.
	 */
	private void saveUIToDCB(boolean aix) throws Exception {
        Object array = null;

		// Only the code before the first space is stored, so FB - Fixed block becomes FB.
		_DCB_setOrientation.invoke(_DCBObject,orientationCmb.getText().split(" ")[0]);
		_DCB_setRecordFormat.invoke(_DCBObject,recFormatCmb.getText().split(" ")[0]);
		if (!aix) {
            // Which keys are written follows visibility: the tree for INDEXED, the length field
            // for NUMBERED, otherwise both are null.
            if (keyTree.isVisible()){
                Integer keyOffset[] = new Integer[primaryItem.getItemCount()];
                Integer keyLength[] = new Integer[primaryItem.getItemCount()];
                int i=0;
                for (TreeItem tiBranch : primaryItem.getItems()){
              	    keyOffset[i] = Integer.parseInt(tiBranch.getText(1));
              	    keyLength[i] = Integer.parseInt(tiBranch.getText(2));
              	    i++;	
                }

    			_DCB_setKeyOffset.invoke(_DCBObject,new Object[]{keyOffset});
            	_DCB_setKeyLength.invoke(_DCBObject,new Object[]{keyLength});
            }else if(lenText.isVisible()) {
    			// A relative file stores no offset and one key length taken from the field.
    			_DCB_setKeyOffset.invoke(_DCBObject,array);
    			_DCB_setKeyLength.invoke(_DCBObject,new Object[]{new Integer[] {Integer.valueOf(lenText.getText())}});
            } else {
    			_DCB_setKeyOffset.invoke(_DCBObject,array);
    			_DCB_setKeyLength.invoke(_DCBObject,array);
            }

            // Flattens the alternate rows into four parallel arrays, one element per standalone
            // key or composite part. A standalone [5,2,Y] and a composite N with parts [0,3] and
            // [8,4] give offsets {5,0,8}, lengths {2,3,4}, dups {true,false,false} and groups
            // {-1,0,0}.
            if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
                int arraySize =0;
                for (TreeItem tiBranch : alternateItem.getItems()){
                	if(tiBranch.getItemCount() > 0) {
                		arraySize += tiBranch.getItemCount();
                	}else {
                		arraySize++;
                	}
                }

    			int index=0;
                int prev=-1;

                Integer keyOffset[] = new Integer[arraySize];
                Integer keyLength[] = new Integer[arraySize];
                Boolean dup[] = new Boolean[arraySize];
                Integer grp[] = new Integer[arraySize];

                for (TreeItem tiBranch : alternateItem.getItems()){
                    if(tiBranch.getItemCount()==0) {
                  	    keyOffset[index] = Integer.parseInt(tiBranch.getText(1));
                  	    keyLength[index] = Integer.parseInt(tiBranch.getText(2));
                        dup[index]=tiBranch.getText(3).equals("Y");
                        grp[index]=-1;
                  	    index++;
                    }else {
                        boolean isDup=tiBranch.getText(3).equals("Y");
                        // Composites get group numbers 0, 1, 2 in tree order, and each part takes
                        // its composite's duplicates flag; loadDCBToUI rebuilds composites from
                        // the same numbering.
                        prev++;
                        for (TreeItem tiLeaf : tiBranch.getItems()){
                      	    keyOffset[index] = Integer.parseInt(tiLeaf.getText(1));
                      	    keyLength[index] = Integer.parseInt(tiLeaf.getText(2));
                            dup[index]=isDup;
                            grp[index]=prev;
                      	    index++;
                        }
                    }
                }

    			_DCB_setAltKeyOffsets.invoke(_DCBObject,new Object[]{keyOffset});
            	_DCB_setAltKeyLengths.invoke(_DCBObject,new Object[]{keyLength});
                _DCB_setAltKeyDuplicates.invoke(_DCBObject,new Object[]{dup});
                _DCB_setAltKeyGroups.invoke(_DCBObject,new Object[]{grp});
            }else {
    			_DCB_setAltKeyOffsets.invoke(_DCBObject,array);
    			_DCB_setAltKeyLengths.invoke(_DCBObject,array);
                _DCB_setAltKeyDuplicates.invoke(_DCBObject,array);
                _DCB_setAltKeyGroups.invoke(_DCBObject,array);
            }
		}

    	// An enabled minimum is stored as typed; a fixed format stores the maximum as the minimum,
    	// so F with Max 80 stores 80; otherwise null.
    	if(recMin.isEnabled()) {
			_DCB_setRecordMinimum.invoke(_DCBObject,Integer.valueOf(recMin.getText()));
    	}else if (recFormatCmb.getText().startsWith("F")) {
			_DCB_setRecordMinimum.invoke(_DCBObject,Integer.valueOf(recMax.getText()));
		}else {
			_DCB_setRecordMinimum.invoke(_DCBObject,array);
		}
		// An empty maximum is stored as null; an empty average takes the maximum, or null when
		// that is empty too.
		_DCB_setRecordMaximum.invoke(_DCBObject,recMax.getText().isEmpty() ? array : Integer.valueOf(recMax.getText()));

		if(recAvg.getText().isEmpty() ) {
			_DCB_setRecordAverage.invoke(_DCBObject,recMax.getText().isEmpty() ? array : Integer.valueOf(recMax.getText()));
		}else {
			_DCB_setRecordAverage.invoke(_DCBObject,Integer.valueOf(recAvg.getText()));
		}
    	
    	// The protocol is sent only when it differs from the loaded one, and an empty choice sends
    	// null.
    	if(!lastProtocol.equalsIgnoreCase(protocolCombo.getText())) {
    		if(! protocolCombo.getText().isEmpty()){
    			_DCB_setProtocol.invoke(_DCBObject,protocolCombo.getText());
    		}else {
    			_DCB_setProtocol.invoke(_DCBObject,array);
    		}
    	}

              // The charset goes to the DCB trimmed and uppercased, and to the view as typed.
              _DCB_setCharset.invoke(_DCBObject,charsetCombo.getText().trim().toUpperCase());
              _view.loadFileCharset = charsetCombo.getText();
              // Removes the first IBM-, IBM or CP from the uppercased name and looks for it
              // between a space and a comma in the view's list: Cp1047 becomes 1047, searched as "
              // 1047,".
              _view.isLoadFileEBCIDIC = RecordEditorView.ebcidicCodeSets.contains(" " + _view.loadFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "") + ",");
              _view.validateDcbToXfdCharset();

        if(protocolCombo.getText().equals("VDB")) {
        	// VDB entries are saved with reuse false, and AIX entries also relate to the primary
        	// data/index name.
        	_DCB_setReuse.invoke(_DCBObject,false);
        	if(aix) {
        		_DCB_setRelate.invoke(_DCBObject,primaryItem.getText(4));
        	}
        }
	}
	/**
	 * Puts the DCB lookup setting back to prevLookup when the deletion dialog changed it,
	 * switching the system properties and the DCB class to match. A failed reload is logged and
	 * reported, leaving the handles as they were.
	 */
	private void revertSettings(String prevLookup){
		// Comparison ignores case; if the setting is unchanged nothing is reloaded.
		if(!store.getString(DCBTableDialog.STORE_DCB_LOOKUP).equalsIgnoreCase(prevLookup)){
			try {
				store.putValue(DCBTableDialog.STORE_DCB_LOOKUP,prevLookup);
				// A value in square brackets means database mode: the brackets are stripped and
				// the text split on comma-space into at most seven parts, of which the first six
				// become dcb.db properties.
				if (prevLookup.startsWith("[")) {
					System.setProperty("dcb.mode.db", "true");
					String[] settings = prevLookup.substring(1,prevLookup.length()-1).split(", ", 7);
					System.setProperty("dcb.db.url",settings[0]);
					System.setProperty("dcb.db.user",settings[1]);
					System.setProperty("dcb.db.pass",settings[2]);
					System.setProperty("dcb.db.table",settings[3]);
					System.setProperty("dcb.db.driver",settings[4]);
					System.setProperty("dcb.db.driverjar",settings[5]);
					// Loads the database-backed DCB class and runs the factory's static setup
					// before the handles are rebound below.
					dcbClass = cl.loadClass("com.welbenex.ecs.isamsql.DCBDB");
					_DCB_setupDCBDB.invoke(null);
				}else {
					System.setProperty("dcb.mode.db", "false");
                    dcbClass = cl.loadClass("com.welbenex.ecs.isamsql.DCB");
				}
				// Rebinds every DCB handle to the class just loaded; the COBOL file handles are
				// not rebound.
				loadDCBMethods();
			} catch (Exception e) {
				CobolPlugin.log(e);
				MessageDialog.openError(null, "DCB Editor",
						"Failed to load DCB runtime class - the editor will not function correctly");
				return;
			}
		}		
	}

	/**
	 * Must be called before the user clicks Delete Multiple, or that dialog receives a null
	 * loader.
	 */
	public void setCreateClassLoader(URLClassLoader createLoader) {
		_createLoader = createLoader;
	}
	
}
