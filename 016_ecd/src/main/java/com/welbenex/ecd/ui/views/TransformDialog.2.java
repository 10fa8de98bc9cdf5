package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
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

public class TransformDialog extends Dialog implements ICobolRuntime {
    public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";
    String activeConnInfo = "";
    RecordEditorView.DCBTYPE outDcbType;
    Text inputDcbText;
    Text outDcbLoc;
    Label readLabel;
    Label writeLabel;
    Label lblDupslabel;
    Label lblDupsfailed;
    Button ebcBinaryCol;
    Button exitBttn;
    Button startBttn;
    Button btnProf;
    Button btnProfLoad;
    Button appendBttn;
    Button mainframeGdgProtocolBttn;
    private Button logBttn;
    private Text activeConnText;
    private Text logText;
    private Button logBrowseBttn;
    RecordEditorView editorView;
    private Button connBttn;
    private Button rangeRadioBttn;
    private Button countRadioBttn;
    private Button allRadioBttn;
    private Button btnStop;
    private Button btnDataBroswe;
    private Text datalocText;
    private String datanameText;
    private Text countText;
    private Text fromText;
    private Text toText;
    private Label datalocLabel;
    /**
     * These Text fields are static, so the widgets of the most recently built dialog replace those
     * of any earlier one.
     */
    private static Text recMin;
    private static Text recMax;
    private static Text recAvg;
    private Text lenText;
    private Combo orientationCmb;
    private Combo eolPreserveCombo;
    private Combo recFormatCmb;
    private Combo charsetCombo;
    private Combo protocolCombo;
    private Text editorText;
    private Text tblNameText;
    private Label lblTblName;
    int xcursor = 0;
    int ycursor = 0;
    TreeItem primaryItem;
    TreeItem alternateItem;
    Tree keyTree;
    Tree inputKeyTree;
    int mouseButton = 0;
    private Point[] dcbEditSize;
    String inDsnPath;
    String profFileLoc;
    String outDsnName;
    String outDsnPath;
    boolean ignoreEvent;

    private static final String[] ORIENTATION_VALUES = {"INDEXED", "NONINDEXED", "LINEAR", "NUMBERED", "LINESEQUENTIAL"};
    private static final String[] RECFORMAT_VALUES = {"F - Fixed", "FS - Fixed Spanned",
            "V - Variable", "U - Unknown", "FB - Fixed block",
            "VB - Variable block", "FBS - Fixed Block Spanned",
            "VBS - Variable Block Spanned", "FBA - Fixed Block ASA",
            "VBA - Variable Block ASA"};
    static String TRANSFORM_TITLE = "Record Editor Transform";
    static String ASCII_CHARSET = "ISO-8859-1";
    static String IBM_CHARSET = "Cp1047";
    Shell dcbShell;
    Class<?> dcbClass = null;
    Class<?> dcbFactoryClass;
    Object _DCBObject;
    Method _DCB_setupDCBDB;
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
    Method _DCB_getBlksize;
    Method _DCB_getLimit;
    Method _DCB_getLabel;
    Method _DCB_getExpdt;
    Method _DCB_getPath;
    Method _DCB_getReuse;
    Method _DCB_getRelate;
    Method _DCB_getAssociates;
    Method _DCB_deleteDCB;
    Method _DCB_saveDCB;
    Method _DCB_getOrientation;
    Method _DCB_getOrganization;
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
    Method _DCB_setDatasetName;
    Method _DCB_setDatasetNamePath;
    Method _DCB_setRelate;
    Method _DCB_setPath;
    Method _DCB_getDcbPath;
    Method _DCB_addAssocName;

    URLClassLoader editorClassLoader;
    Shell thisShell;
    boolean killTransform = false;

    public TransformDialog(Shell parent, int style, Class<?> dcbClazz, URLClassLoader classLoader, Class<?> dcbFactoryClazz) {
        super(parent, style);

        thisShell = parent;
        editorClassLoader = classLoader;
        dcbClass = dcbClazz;
        dcbFactoryClass = dcbFactoryClazz;

        try {
            // The DCB classes come from a separate class loader, so every call to them goes
            // through these Method handles. If any method is missing, the constructor stops here.
            _DCB_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");
            _DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
            _DCB_getDatasetName = dcbClass.getMethod("getDatasetName");
            _DCB_exists = dcbClass.getMethod("exists", String.class, String.class);
            _DCB_toStringArray = dcbClass.getMethod("toStringArray");
            _DCB_getAltKeyOffsets = dcbClass.getMethod("getAltKeyOffsets");
            _DCB_getAltKeyLengths = dcbClass.getMethod("getAltKeyLengths");
            _DCB_getAltKeyDuplicates = dcbClass.getMethod("getAltKeyDuplicates");
            _DCB_getAltKeyGroups = dcbClass.getMethod("getAltKeyGroups");
            _DCB_getCharset = dcbClass.getMethod("getCharset");
            _DCB_isIndexed = dcbClass.getMethod("isIndexed");
            _DCB_isNumbered = dcbClass.getMethod("isNumbered");
            _DCB_isCharset = dcbClass.getMethod("isCharset", String.class);
            _DCB_getKeyOffset = dcbClass.getMethod("getKeyOffset");
            _DCB_getKeyLength = dcbClass.getMethod("getKeyLength");
            _DCB_getLrecl = dcbClass.getMethod("getLrecl");
            _DCB_getBlksize = dcbClass.getMethod("getBlksize");
            _DCB_getLimit = dcbClass.getMethod("getLimit");
            _DCB_getLabel = dcbClass.getMethod("getLabel");
            _DCB_getExpdt = dcbClass.getMethod("getExpdt");
            _DCB_getPath = dcbClass.getMethod("getPath");
            _DCB_getReuse = dcbClass.getMethod("getReuse");
            _DCB_getRelate = dcbClass.getMethod("getRelate");
            _DCB_getAssociates = dcbClass.getMethod("getAssociates");
            _DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
            _DCB_saveDCB = dcbClass.getMethod("saveDCB");
            _DCB_getOrientation = dcbClass.getMethod("getOrientation");
            _DCB_getOrganization = dcbClass.getMethod("getOrganization");
            _DCB_getRecordMinimum = dcbClass.getMethod("getRecordMinimum");
            _DCB_getRecordMaximum = dcbClass.getMethod("getRecordMaximum");
            _DCB_getRecordAverage = dcbClass.getMethod("getRecordAverage");
            _DCB_getRecordFormat = dcbClass.getMethod("getRecordFormat");
            _DCB_getProtocol = dcbClass.getMethod("getProtocol");
            _DCB_setOrientation = dcbClass.getMethod("setOrientation", String.class);
            _DCB_setRecordFormat = dcbClass.getMethod("setRecordFormat", String.class);
            _DCB_setKeyOffset = dcbClass.getMethod("setKeyOffset", Integer[].class);
            _DCB_setKeyLength = dcbClass.getMethod("setKeyLength", Integer[].class);
            _DCB_setAltKeyOffsets = dcbClass.getMethod("setAltKeyOffsets", Integer[].class);
            _DCB_setAltKeyLengths = dcbClass.getMethod("setAltKeyLengths", Integer[].class);
            _DCB_setAltKeyDuplicates = dcbClass.getMethod("setAltKeyDuplicates", Boolean[].class);
            _DCB_setAltKeyGroups = dcbClass.getMethod("setAltKeyGroups", Integer[].class);
            _DCB_setRecordMinimum = dcbClass.getMethod("setRecordMinimum", Integer.class);
            _DCB_setRecordMaximum = dcbClass.getMethod("setRecordMaximum", Integer.class);
            _DCB_setRecordAverage = dcbClass.getMethod("setRecordAverage", Integer.class);
            _DCB_removeProtocol = dcbClass.getMethod("removeProtocol", String.class);
            _DCB_addProtocol = dcbClass.getMethod("addProtocol", String.class);
            _DCB_setProtocol = dcbClass.getMethod("setProtocol", String.class);
            _DCB_setCharset = dcbClass.getMethod("setCharset", String.class);
            _DCB_setDatasetName = dcbClass.getMethod("setDatasetName", String.class);
            _DCB_setDatasetNamePath = dcbClass.getMethod("setDatasetNamePath", String.class);
            _DCB_setReuse = dcbClass.getMethod("setReuse", Boolean.class);
            _DCB_setRelate = dcbClass.getMethod("setRelate", String.class);
            _DCB_setPath = dcbClass.getMethod("setPath", String.class);
            _DCB_getDcbPath = dcbClass.getMethod("getDcbPath");
            _DCB_addAssocName = dcbClass.getMethod("addAssociate", String.class);
        } catch (Exception e) {
            ECErrorDialog.openError(TRANSFORM_TITLE, "Initialization Failure:", e);
            // After an initialization failure the constructor returns before dcbShell is created,
            // so the dialog has no window.
            return;
        }

        // The active shell may be null. In that case the window is centered on the whole display
        // instead.
        Shell shell = Display.getCurrent().getActiveShell();
        dcbShell = new Shell(shell, SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        Rectangle parentSize = shell != null ? shell.getBounds() : Display.getCurrent().getBounds();
        dcbShell.setSize(900, parentSize.height);
        Rectangle shellBounds = dcbShell.getBounds();
        // This centers the window on its parent. For example, a parent at x=100 and 1200 wide with
        // a 900-wide window gives x = 100 + (1200 - 900) / 2 = 250.
        int x = parentSize.x + (parentSize.width - shellBounds.width) / 2;
        int y = parentSize.y + (parentSize.height - shellBounds.height) / 2;
        dcbShell.setLocation(new Point(x, y));
        dcbShell.setLayout(new FillLayout());
        dcbShell.setText("Transform Data");

        final ScrolledComposite scrolledComposite = new ScrolledComposite(dcbShell, SWT.BORDER | SWT.V_SCROLL);
        final Composite composite = new Composite(scrolledComposite, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        {
            Group group = new Group(composite, SWT.NONE);
            group.setLayout(new GridLayout(4, false));
            GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            gd_group.widthHint = 800;
            gd_group.heightHint = 120;
            group.setLayoutData(gd_group);
            group.setText("Input Data Control Block");
            group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
            inputDcbText = new Text(group, SWT.MULTI | SWT.READ_ONLY);
            inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
            inputDcbText.setEnabled(false);
            inputKeyTree = new Tree(group, SWT.BORDER | SWT.FULL_SELECTION);
            inputKeyTree.setLinesVisible(true);
            inputKeyTree.setHeaderVisible(true);
            gd_group = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
            gd_group.widthHint = 300;
            inputKeyTree.setLayoutData(gd_group);
            inputKeyTree.setVisible(false);
            TreeColumn trclmn_Name = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_Name.setWidth(130);
            trclmn_Name.setText("Key");
            TreeColumn trclmn_Offset = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_Offset.setWidth(50);
            trclmn_Offset.setText("Offset");
            TreeColumn trclmn_Len = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_Len.setWidth(53);
            trclmn_Len.setText("Length");
            TreeColumn trclmn_Dup = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_Dup.setWidth(60);
            trclmn_Dup.setText("Duplicates");
            TreeColumn trclmn_IdxName = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_IdxName.setWidth(150);
            trclmn_IdxName.setText("Index Name");
            trclmn_IdxName.setResizable(false);
            // A width of 0 with resizing turned off hides the column. The same pattern hides the
            // output name columns unless the protocol is VDB or VSQL.
            trclmn_IdxName.setWidth(0);
        }
        Group group = new Group(composite, SWT.NONE);
        group.setLayout(new GridLayout(4, false));
        GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gd_group.widthHint = 800;
        gd_group.heightHint = 400;
        group.setLayoutData(gd_group);
        group.setText("Output Data Control Block");
        group.setFont(SWTResourceManager.getFont("Segoe UI", 9, SWT.BOLD));
        Composite compComposite = new Composite(group, SWT.NONE);
        compComposite.setLayout(new GridLayout(4, false));
        compComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        Label label_OrientCap = new Label(compComposite, SWT.NONE);
        label_OrientCap.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        label_OrientCap.setText("Orientation:");
        orientationCmb = new Combo(compComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        gd_group = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1);
        gd_group.heightHint = 15;
        gd_group.widthHint = 158;
        orientationCmb.setLayoutData(gd_group);
        orientationCmb.setItems(ORIENTATION_VALUES);
        // A typed or pasted insertion is rejected as a whole if any character is not a digit. For
        // example "12a" inserts nothing. Deletions carry empty text and always pass.
        Listener verifyValueListener = new Listener() {
            public void handleEvent(Event e) {
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
                    if (!('0' <= chars[i] && chars[i] <= '9')) {
                        e.doit = false;
                        return;
                    }
                }
            }
        };
        Listener verifyYesNoListener = new Listener() {
            public void handleEvent(Event e) {
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
                    // This works like the digit filter but accepts only y, Y, n and N. The
                    // single-character limit is set separately where the listener is used.
                    if (!(chars[i] == 'y' || chars[i] == 'Y' || chars[i] == 'n' || chars[i] == 'N')) {
                        e.doit = false;
                        return;
                    }
                }
            }
        };
        Label lblKeyinfo = new Label(group, SWT.NONE);
        lblKeyinfo.setText("Key Info:");
        Button findDCBBttn = new Button(group, SWT.NONE);
        findDCBBttn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        Composite compFormatComposite = new Composite(group, SWT.NONE);
        compFormatComposite.setLayout(new GridLayout(4, false));
        compFormatComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        Label label_RecFormatCap = new Label(compFormatComposite, SWT.NONE);
        label_RecFormatCap.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        label_RecFormatCap.setText("Record Format:");
        recFormatCmb = new Combo(compFormatComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        recFormatCmb.setItems(RECFORMAT_VALUES);
        keyTree = new Tree(group, SWT.BORDER | SWT.FULL_SELECTION);
        keyTree.setLinesVisible(true);
        keyTree.setHeaderVisible(true);
        gd_group = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 9);
        gd_group.widthHint = 500;
        keyTree.setLayoutData(gd_group);
        primaryItem = new TreeItem(keyTree, SWT.NONE);
        primaryItem.setText("Primary");
        alternateItem = new TreeItem(keyTree, SWT.NONE);
        alternateItem.setText("Alternate");
        Menu keyTreeListMenu = new Menu(keyTree);
        keyTree.setMenu(keyTreeListMenu);
        MenuItem addKey = new MenuItem(keyTreeListMenu, SWT.NONE);
        addKey.setText("Add...");
        MenuItem deleteKey = new MenuItem(keyTreeListMenu, SWT.NONE);
        deleteKey.setText("Delete");
        MenuItem addCompKey = new MenuItem(keyTreeListMenu, SWT.NONE);
        addCompKey.setText("Add Composite...");
        MenuItem expAll = new MenuItem(keyTreeListMenu, SWT.NONE);
        expAll.setText("Expand All");
        MenuItem colAll = new MenuItem(keyTreeListMenu, SWT.NONE);
        colAll.setText("Collapse All");
        TreeColumn trclmnNewColumn = new TreeColumn(keyTree, SWT.NONE);
        trclmnNewColumn.setWidth(90);
        trclmnNewColumn.setText("Key");
        TreeColumn trclmnNewColumn_1 = new TreeColumn(keyTree, SWT.NONE);
        trclmnNewColumn_1.setWidth(50);
        trclmnNewColumn_1.setText("Offset");
        TreeColumn trclmnNewColumn_2 = new TreeColumn(keyTree, SWT.NONE);
        trclmnNewColumn_2.setWidth(53);
        trclmnNewColumn_2.setText("Length");
        TreeColumn trclmnDuplicates = new TreeColumn(keyTree, SWT.NONE);
        trclmnDuplicates.setWidth(80);
        trclmnDuplicates.setText("Duplicates");
        TreeColumn trclmnDataIdxName = new TreeColumn(keyTree, SWT.NONE);
        trclmnDataIdxName.setWidth(130);
        trclmnDataIdxName.setText("Data/Index Name");
        trclmnDataIdxName.setResizable(false);
        trclmnDataIdxName.setWidth(0);
        TreeColumn trclmnPathName = new TreeColumn(keyTree, SWT.NONE);
        trclmnPathName.setWidth(130);
        trclmnPathName.setText("Path Name");
        trclmnPathName.setResizable(false);
        trclmnPathName.setWidth(0);
        keyTreeListMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent arg0) {
                deleteKey.setEnabled(false);
                addCompKey.setEnabled(false);
                if (keyTree.getSelection().length > 0) {
                    TreeItem sel = keyTree.getSelection()[0];
                    // The two fixed group rows, Primary and Alternate, can never be deleted.
                    if (sel != primaryItem && sel != alternateItem) {
                        deleteKey.setEnabled(true);
                    }
                    // Composite keys only exist under Alternate, so Add Composite is enabled only
                    // on that row or on one of its direct children.
                    if (sel == alternateItem || sel.getParentItem() == alternateItem) {
                        addCompKey.setEnabled(true);
                    }
                }
            }
        });
        addKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                // This uses the first selected row and assumes a row is selected. The menu leaves
                // Add enabled even when the tree has no selection.
                TreeItem sel = keyTree.getSelection()[0];
                int index = 0;
                TreeItem parent = null;

                if (sel == primaryItem) {
                    parent = primaryItem;
                    index = primaryItem.getItemCount();
                } else if (sel.getParentItem() == primaryItem) {
                    parent = primaryItem;
                    // Inserting at indexOf(sel) + 1 puts the new keys right after the selected
                    // key. Selecting the group row appends them at the end instead.
                    index = parent.indexOf(sel) + 1;
                } else if (sel == alternateItem) {
                    parent = alternateItem;
                    index = alternateItem.getItemCount();
                } else {
                    if (sel.getParentItem() == alternateItem) {
                        parent = alternateItem;
                        index = parent.indexOf(sel) + 1;
                    } else {
                        // A selection inside a composite adds the keys as extra parts of that
                        // composite, after the selected part.
                        parent = sel.getParentItem();
                        index = parent.indexOf(sel) + 1;
                    }
                }

                KeyBuilder builder = new KeyBuilder(editorView, parent == primaryItem, false);
                if (!builder.OpenDialog()) {
                    return;
                }

                TreeItem item = null;
                for (String keyItem : builder.getSelection()) {
                    item = new TreeItem(parent, SWT.NONE, index++);
                    // The split breaks a key selection on '[', ':' and ']'. For example "N[10:5]"
                    // gives {"N","10","5"}: duplicates flag, offset and length. The row then shows
                    // "[10,5,N]", with offset 10 in column 1, length 5 in column 2 and N in column
                    // 3.
                    String[] itemString = keyItem.split("[\\[:\\]]");

                    if (parent == alternateItem) {
                        if (protocolCombo.getText().equals("VDB")) {
                            // Under VDB an alternate key also gets a default index name in column
                            // 4, the table name followed by ".IDX".
                            item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "," + itemString[0] + "]", itemString[1], itemString[2], itemString[0], tblNameText.getText() + ".IDX"});
                        } else {
                            item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "," + itemString[0] + "]", itemString[1], itemString[2], itemString[0]});
                        }
                    } else {
                        // Primary keys show only offset and length. Column 3 (duplicates) stays
                        // blank.
                        item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "]", itemString[1], itemString[2]});
                    }
                }
                keyTree.showItem(item);
            }
        });
        addCompKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeItem sel = keyTree.getSelection()[0];
                TreeItem parent = null;
                int index = 0;

                // The menu enablement above guarantees that sel is Alternate or a direct child of
                // it, so parent is never left null here.
                if (sel == alternateItem) {
                    parent = alternateItem;
                    index = alternateItem.getItemCount();
                } else {
                    if (sel.getParentItem() == alternateItem) {
                        parent = alternateItem;
                        index = parent.indexOf(sel) + 1;
                    }
                }

                KeyBuilder builder = new KeyBuilder(editorView, false, true);
                if (!builder.OpenDialog()) {
                    return;
                }

                TreeItem item = null;
                // The composite row carries the duplicates flag, and under VDB the index name. Its
                // children carry only offset and length.
                TreeItem compositeItem = new TreeItem(parent, SWT.NONE, index++);
                compositeItem.setText("Composite");
                compositeItem.setText(3, builder.getDupsAllowed());

                if (protocolCombo.getText().equals("VDB")) {
                    compositeItem.setText(4, tblNameText.getText() + ".IDX");
                }

                for (String keyItem : builder.getSelection()) {
                    String[] kItem = keyItem.split("[\\[:\\]]");

                    item = new TreeItem(compositeItem, SWT.NONE);
                    item.setText(new String[]{"[" + kItem[1] + "," + kItem[2] + "]", kItem[1], kItem[2]});
                }
                // This scrolls to the last part added to the composite.
                keyTree.showItem(item);
            }
        });
        deleteKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeItem sel = keyTree.getSelection()[0];

                TreeItem parent = sel.getParentItem();
                // Inside a composite, deleting its only remaining part removes the composite row
                // too, so no empty composite is left behind.
                if (parent != primaryItem && parent != alternateItem) {
                    if (parent.getItemCount() == 1) {
                        parent.dispose();
                    } else {
                        sel.dispose();
                    }
                } else {
                    sel.dispose();
                }
            }
        });
        {
            expAll.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    TreeItem[] items = keyTree.getItems();
                    for (TreeItem item : items) {
                        if (item.getItemCount() > 0) {
                            setTreeState(item, true);
                        }
                    }
                }
            });
            colAll.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event e) {
                    TreeItem[] items = keyTree.getItems();
                    for (TreeItem item : items) {
                        if (item.getItemCount() > 0) {
                            setTreeState(item, false);
                        }
                    }
                }
            });
        }

        {
            final TreeEditor keyTreeEditor = new TreeEditor(keyTree);
            keyTreeEditor.horizontalAlignment = SWT.LEFT;
            keyTreeEditor.grabHorizontal = true;

            // The Selection event does not carry the click position, so mouseDown records the
            // position and button for the Selection listener to test.
            keyTree.addMouseListener(new MouseListener() {
                public void mouseDoubleClick(MouseEvent e) {
                }

                public void mouseDown(MouseEvent e) {
                    TransformDialog.this.xcursor = e.x;
                    TransformDialog.this.ycursor = e.y;
                    TransformDialog.this.mouseButton = e.button;
                }

                public void mouseUp(MouseEvent e) {
                }
            });

            keyTree.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // Only a left-button click starts a cell editor. A right-click opens the
                    // context menu instead.
                    if (mouseButton != 1) {
                        return;
                    }
                    final TreeItem item = (TreeItem) event.item;
                    if (item != null) {
                        // Column 0 is the key label and cannot be edited. It is rebuilt from the
                        // other columns when an edit ends.
                        if (item.getBounds(0).contains(xcursor, ycursor)) {
                            return;
                        }
                        // The Duplicates column can be edited only on direct children of
                        // Alternate.
                        if (item.getBounds(3).contains(xcursor, ycursor)) {
                            if (item.getParentItem() != alternateItem) {
                                return;
                            }
                        }
                        if (item == alternateItem) {
                            return;
                        }
                        // On the Primary row only a VDB click in column 4 gets past this check.
                        // The column 4/5 rule below then rejects it, because Primary has no parent
                        // item.
                        if (item == primaryItem) {
                            if (!protocolCombo.getText().startsWith("VDB") || !item.getBounds(4).contains(xcursor, ycursor)) {
                                return;
                            }
                        }
                        // find the clicked column; clicks outside columns 1..5 are ignored
                        int column;
                        if (item.getBounds(1).contains(xcursor, ycursor)) {
                            column = 1;
                        } else if (item.getBounds(2).contains(xcursor, ycursor)) {
                            column = 2;
                        } else if (item.getBounds(3).contains(xcursor, ycursor)) {
                            column = 3;
                        } else if (item.getBounds(4).contains(xcursor, ycursor)) {
                            column = 4;
                        } else if (item.getBounds(5).contains(xcursor, ycursor)) {
                            column = 5;
                        } else {
                            return;
                        }
                        // The index name and path columns can be edited only under VDB, and only
                        // on direct children of Alternate.
                        if (column == 4 || column == 5) {
                            if (!protocolCombo.getText().startsWith("VDB")) {
                                return;
                            } else if (item.getParentItem() != alternateItem) {
                                return;
                            }
                        }
                        // On a composite row under Alternate, only the duplicates flag and the VDB
                        // name columns can be edited. Its offset and length come from its parts.
                        if (item.getItemCount() > 0) {
                            if (item.getParentItem() == alternateItem) {
                                if (column != 3 && !(protocolCombo.getText().startsWith("VDB") && (column == 4 || column == 5)))
                                    return;
                            }
                        }
                        // A new Text is created for every edit. Every exit path below disposes of
                        // it.
                        editorText = new Text(keyTree, SWT.NONE);
                        final int col = column;
                        Listener textListener = new Listener() {
                            public void handleEvent(final Event e) {
                                switch (e.type) {
                                    case SWT.FocusOut:
                                        // An empty entry or "0" falls back to a default: offset 0,
                                        // length 1, duplicates N. Name columns 4 and 5 keep
                                        // whatever was typed.
                                        if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
                                            if (col == 1)
                                                item.setText(col, "0");
                                            else if (col == 2)
                                                item.setText(col, "1");
                                            else if (col == 3)
                                                item.setText(col, "N");
                                        } else {
                                            if (col == 4 || col == 5) {
                                                item.setText(col, editorText.getText());
                                            } else {
                                                // Values are stored in upper case, so a typed "y" is
                                                // saved as "Y".
                                                item.setText(col, editorText.getText().toUpperCase());
                                            }
                                        }
                                        editorText.dispose();
                                        if (col != 4 && col != 5) {
                                            // The bracket label is rebuilt from columns 1 to 3 for
                                            // alternate keys and from columns 1 to 2 for all
                                            // others. Composite rows keep their "Composite" label.
                                            if (item.getParentItem() == alternateItem) {
                                                if (item.getItemCount() == 0) {
                                                    item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
                                                }
                                            } else {
                                                item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
                                            }
                                        }
                                        break;
                                    case SWT.Traverse:
                                        switch (e.detail) {
                                            case SWT.TRAVERSE_ESCAPE:
                                                // Escape skips storing the typed text. The
                                                // defaulting and disposal below still run.
                                                break;
                                            case SWT.TRAVERSE_RETURN:
                                            case SWT.TRAVERSE_TAB_PREVIOUS:
                                            case SWT.TRAVERSE_TAB_NEXT:
                                                if (col == 4 || col == 5) {
                                                    item.setText(col, editorText.getText());
                                                } else {
                                                    item.setText(col, editorText.getText().toUpperCase());
                                                }
                                                break;
                                            default:
                                                // Any other traversal leaves the editor open and
                                                // does nothing.
                                                return;
                                        }
                                        if (editorText.getText().isEmpty() || editorText.getText().equals("0")) {
                                            if (col == 1)
                                                item.setText(col, "0");
                                            else if (col == 2)
                                                item.setText(col, "1");
                                            else if (col == 3)
                                                item.setText(col, "N");
                                        }
                                        editorText.dispose();
                                        // Setting doit to false keeps Tab and Return from also
                                        // moving focus away from the tree.
                                        e.doit = false;
                                        if (col != 4 && col != 5) {
                                            if (item.getParentItem() == alternateItem) {
                                                if (item.getItemCount() == 0) {
                                                    item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
                                                }
                                            } else {
                                                item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
                                            }
                                        }
                                        // Tab moves straight on to editing the next or previous
                                        // column of the same row.
                                        if (e.detail == SWT.TRAVERSE_TAB_NEXT) {
                                            setNextTreeEditCol(item, col);
                                        } else if (e.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
                                            setPrevTreeEditCol(item, col);
                                        }
                                        break;
                                }
                            }
                        };
                        editorText.addListener(SWT.FocusOut, textListener);
                        editorText.addListener(SWT.Traverse, textListener);

                        // Offset and length take digits only. Duplicates takes one character, Y or
                        // N in either case.
                        if (column < 3) {
                            editorText.addListener(SWT.Verify, verifyValueListener);
                        } else if (column == 3) {
                            editorText.setTextLimit(1);
                            editorText.addListener(SWT.Verify, verifyYesNoListener);
                        }

                        keyTreeEditor.setEditor(editorText, item, column);
                        editorText.setText(item.getText(column));
                        editorText.selectAll();
                        editorText.setFocus();
                    }
                }
            });
        }

        Composite composite_rec = new Composite(group, SWT.NONE);
        composite_rec.setLayout(new GridLayout(6, false));
        composite_rec.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        Label lblRecmin = new Label(composite_rec, SWT.NONE);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 17;
        lblRecmin.setLayoutData(gd_group);
        lblRecmin.setText("Rec Min:");
        recMin = new Text(composite_rec, SWT.BORDER);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 13;
        gd_group.widthHint = 46;
        recMin.setLayoutData(gd_group);
        recMin.addListener(SWT.Verify, verifyValueListener);
        Label lblRecmax = new Label(composite_rec, SWT.NONE);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 13;
        lblRecmax.setLayoutData(gd_group);
        lblRecmax.setText("Rec Max:");
        recMax = new Text(composite_rec, SWT.BORDER);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.widthHint = 46;
        gd_group.heightHint = 13;
        recMax.setLayoutData(gd_group);
        Label lblRecavg = new Label(composite_rec, SWT.NONE);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.heightHint = 15;
        lblRecavg.setLayoutData(gd_group);
        lblRecavg.setText("Rec Avg:");
        recAvg = new Text(composite_rec, SWT.BORDER);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.widthHint = 46;
        gd_group.heightHint = 13;
        recAvg.setLayoutData(gd_group);

        Label lblKeyLen = new Label(compComposite, SWT.NONE);
        lblKeyLen.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblKeyLen.setText("Key Len:");
        lenText = new Text(compComposite, SWT.BORDER);
        gd_group = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd_group.widthHint = 40;
        lenText.setLayoutData(gd_group);
        lenText.addListener(SWT.Verify, verifyValueListener);

        Label charSetLabel = new Label(group, SWT.NONE);
        charSetLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        charSetLabel.setText("Charset/Codepage:");
        Composite composite_safe = new Composite(group, SWT.NONE);
        composite_safe.setLayout(new RowLayout(SWT.HORIZONTAL));
        composite_safe.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        charsetCombo = new Combo(composite_safe, SWT.NONE);
        charsetCombo.setItems(new String[]{ASCII_CHARSET, IBM_CHARSET});
        charsetCombo.setText(ASCII_CHARSET);

        RowData rd_charsetCombo = new RowData();
        rd_charsetCombo.width = 110;
        charsetCombo.setLayoutData(rd_charsetCombo);

        Button charsetSelectBttn = new Button(composite_safe, SWT.NONE);
        charsetSelectBttn.setToolTipText("Codepage/Charset selection");
        charsetSelectBttn.setText("...");
        charsetSelectBttn.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                JavaCodepgSelector dbFileSelector = new JavaCodepgSelector();
                if (dbFileSelector.OpenDialog()) {
                    charsetCombo.setText(dbFileSelector.returnCp());
                }
            }
        });

        Composite protocolComposite = new Composite(group, SWT.NONE);
        protocolComposite.setLayout(new GridLayout(2, false));
        protocolComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        Label protocolLabel = new Label(protocolComposite, SWT.NONE);
        protocolLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        protocolLabel.setText("Protocol:");
        protocolCombo = new Combo(protocolComposite, SWT.READ_ONLY);
        protocolCombo.setItems(new String[]{"", "EC", "MF", "MF3", "MF8", "CISAM", "DISAM", "EISAM", "AS400", "ACU", "IBM", "IBMV", "IBMVB", "SYNC", "VSQL", "VDB"});
        protocolCombo.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false, 1, 1));

        new Label(group, SWT.NONE).setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 2, 3));

        Composite recComp = new Composite(group, SWT.NONE);
        recComp.setLayout(new GridLayout(2, false));
        recComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        lblTblName = new Label(recComp, SWT.NONE);
        lblTblName.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblTblName.setText("DSN Name:");
        tblNameText = new Text(recComp, SWT.BORDER);
        gd_group = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_group.widthHint = 150;
        tblNameText.setLayoutData(gd_group);
        tblNameText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                // Upper-casing is applied to the text as it is inserted, so the table name is
                // always stored in upper case.
                e.text = e.text.toUpperCase();
            }
        });
        tblNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The two location fields update each other. ignoreEvent stops the update from
                // bouncing back and forth.
                if (!ignoreEvent) {
                    String dataname = tblNameText.getText();
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        dataname = tblNameText.getText();
                    }
                    // '/' is searched first, and '\\' only if no '/' is found.
                    int idx = datalocText.getText().lastIndexOf('/');
                    if (idx == -1) {
                        idx = datalocText.getText().lastIndexOf('\\');
                    }
                    if (idx == -1) {
                        // With no separator the whole location becomes the name. ignoreEvent is
                        // not set here, so the location listener runs. It guards its own write
                        // back to this field.
                        datalocText.setText(dataname);
                    } else {
                        ignoreEvent = true;
                        // Only the last path segment is replaced. For example "C:\data\OLD" with
                        // name "NEW" becomes "C:\data\NEW".
                        datalocText.setText(datalocText.getText().substring(0, idx + 1) + dataname);
                        ignoreEvent = false;
                    }
                }
            }
        });

        ebcBinaryCol = new Button(group, SWT.CHECK);
        ebcBinaryCol.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        ebcBinaryCol.setText("Use EBCDIC Binary Columns");

        findDCBBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DCBLookUpDialog dcbLookUpDialog = new DCBLookUpDialog(4, false);
                dcbLookUpDialog.setCreateClassLoader(editorClassLoader);
                try {
                    // Any held DCB is unlocked before the lookup and again after it is confirmed.
                    // Only then is a new DCB object created.
                    if (_DCBObject != null) {
                        _DCB_unlockDCB.invoke(_DCBObject);
                    }

                    if (dcbLookUpDialog.OpenDialog()) {
                        if (_DCBObject != null) {
                            _DCB_unlockDCB.invoke(_DCBObject);
                        }

                        if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                            // The DCB class is swapped to match the current mode: DCBDB in DB
                            // mode, DCB otherwise. The swap happens only when the loaded class is
                            // the other one.
                            if (!dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB")) {
                                URLClassLoader classLoader = URLClassLoader.newInstance(
                                        new URL[]{},
                                        editorClassLoader);
                                dcbClass = classLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
                            }
                            _DCB_setupDCBDB.invoke(null);
                        } else {
                            if (!dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCB")) {
                                URLClassLoader classLoader = URLClassLoader.newInstance(
                                        new URL[]{},
                                        editorClassLoader);
                                dcbClass = classLoader.loadClass("com.welbenex.ecs.isamsql.DCB");
                            }
                        }

                        final Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class,
                                Boolean.TYPE);

                        if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                            // In DB mode the lookup path is not used. A fixed path string is
                            // passed instead.
                            _DCBObject = dcbConstructor.newInstance(dcbLookUpDialog.dsnName, "/filler_4_vdb_path",
                                    true);
                        } else {
                            _DCBObject = dcbConstructor.newInstance(dcbLookUpDialog.dsnName, dcbLookUpDialog.dsnPath,
                                    true);
                        }
                        datanameText = dcbLookUpDialog.dsnName;
                        // A null lookup path leaves the current output location unchanged.
                        if (dcbLookUpDialog.dsnPath != null) {
                            datalocText.setText(dcbLookUpDialog.dsnPath);
                        }
                        loadDCBToUI(false);
                    }
                } catch (InvocationTargetException ive) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ive
                            .getTargetException());
                } catch (Exception ex) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Load DCB:", ex);
                }
                dcbLookUpDialog = null;
            }
        });
        findDCBBttn.setText("Import DCB Info...");
        findDCBBttn.setToolTipText("Import DCB attributes from external source");

        Composite composite_1a = new Composite(group, SWT.NONE);
        composite_1a.setLayout(new GridLayout(3, false));
        composite_1a.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

        Label label_outputDataLocCap = new Label(composite_1a, SWT.NONE);
        label_outputDataLocCap.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        label_outputDataLocCap.setText("Output DCB Location:");

        outDcbLoc = new Text(composite_1a, SWT.BORDER | SWT.READ_ONLY);
        outDcbLoc.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        Button btnOutdcbBrowse = new Button(composite_1a, SWT.NONE);
        btnOutdcbBrowse.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        btnOutdcbBrowse.setText("...");
        btnOutdcbBrowse.setToolTipText("Select Table DCB location");
        btnOutdcbBrowse.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                DCBTableDialog dcbTblDialog = new DCBTableDialog(dcbShell, SWT.NONE);
                dcbTblDialog.open2(outDcbLoc.getText());
                Object result = dcbTblDialog.getReturnVal();
                if (result != null) {
                    // The result is kept as Arrays.toString text, which Start later splits back
                    // into parts. It also switches the output to a table DCB.
                    outDcbLoc.setText(Arrays.toString((String[]) result));
                    outDcbType = RecordEditorView.DCBTYPE.TABLE_DCB_TYPE;
                }
            }
        });

        final Composite composite_1 = new Composite(composite, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        composite_1.setLayout(gridLayout);
        GridData gd_composite_1 = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
        gd_composite_1.widthHint = 428;
        composite_1.setLayoutData(gd_composite_1);

        final Composite composite_2 = new Composite(composite_1, SWT.NONE);
        composite_2.setLayout(new GridLayout(6, false));
        composite_2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true, 1, 1));
        Label label = new Label(composite_2, SWT.NONE);

        datalocLabel = new Label(composite_2, SWT.NONE);
        datalocLabel.setText("Output Datafile Location:");
        datalocText = new Text(composite_2, SWT.BORDER);
        datalocText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        datalocText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvent) {
                    int idx = datalocText.getText().lastIndexOf('/');
                    if (idx == -1) {
                        idx = datalocText.getText().lastIndexOf('\\');
                    }
                    if (idx == -1) {
                        // With no separator, the whole location in upper case becomes the dataset
                        // name.
                        datanameText = datalocText.getText().toUpperCase();
                        if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
                            outDcbLoc.setText(".dcb");
                    } else {
                        if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
                            outDcbLoc.setText(datalocText.getText().substring(0, idx) + "\\.dcb");
                        datanameText = datalocText.getText().substring(idx + 1).toUpperCase();
                    }
                    ignoreEvent = true;
                    // In DB mode the table name is left as it is rather than copied from the file
                    // name.
                    if (!"true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        tblNameText.setText(datanameText);
                    }
                    ignoreEvent = false;
                    // A trailing generation suffix such as "(+1)", "(0)" or "(-2)" shows the GDG
                    // checkbox. Any other ending hides it.
                    boolean hasGdg = datalocText.getText().matches(".*\\([+-]?\\d+\\)$");
                    mainframeGdgProtocolBttn.setVisible(hasGdg);
                }
            }
        });
        btnDataBroswe = new Button(composite_2, SWT.NONE);
        btnDataBroswe.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnDataBroswe.setText("...");
        btnDataBroswe.setToolTipText("Select output data file location");
        btnDataBroswe.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                dialog.setText("Select Data File");
                dialog.setFilterPath(null);
                dialog.setFilterExtensions(new String[]{"*"});
                dialog.setFileName(datalocText.getText());
                String filename = dialog.open();
                if (filename != null && !filename.isEmpty()) {
                    datalocText.setText(filename);
                }
            }
        });
        new Label(composite_2, SWT.NONE);
        Label lblRecordsConverted = new Label(composite_2, SWT.NONE);
        lblRecordsConverted.setText("Active VDB/VSQL Conn:");
        activeConnText = new Text(composite_2, SWT.BORDER | SWT.READ_ONLY);
        GridData gd_activeConnText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        activeConnText.setLayoutData(gd_activeConnText);
        activeConnText.setText(activeConnInfo);

        connBttn = new Button(composite_2, SWT.NONE);
        connBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        connBttn.setText("...");
        connBttn.setToolTipText("Set active  VDB/VSQL Connection");
        // After the connection dialog closes, the active connection text is refreshed whether or
        // not anything changed.
        connBttn.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                SqlConnDialog sqlConnDialog = new SqlConnDialog(editorClassLoader, true, editorView.isFileOpen());
                sqlConnDialog.OpenDialog(editorView._VDB_getGlobalSqlConnections, editorView._SqlConnections_addConnection, editorView._SqlConnections_removeConnection);
                setSqlConn();
            }
        });

        new Label(composite_2, SWT.NONE);
        Label lblRecordsToConvert = new Label(composite_2, SWT.NONE);
        lblRecordsToConvert.setText("Records to Convert:");
        Composite composite_3 = new Composite(composite_2, SWT.NONE);
        composite_3.setLayout(new GridLayout(10, false));
        composite_3.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        allRadioBttn = new Button(composite_3, SWT.RADIO);
        allRadioBttn.setText("All");
        allRadioBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                countText.setEnabled(false);
                fromText.setEnabled(false);
                toText.setEnabled(false);
            }
        });
        allRadioBttn.setText("All");
        Label label_2 = new Label(composite_3, SWT.NONE);
        label_2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        new Label(composite_3, SWT.NONE);

        countRadioBttn = new Button(composite_3, SWT.RADIO);
        countRadioBttn.setText("Count");
        countRadioBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                countText.setEnabled(true);
                fromText.setEnabled(false);
                toText.setEnabled(false);
            }
        });
        countText = new Text(composite_3, SWT.BORDER);
        countText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        countText.setEnabled(false);

        new Label(composite_3, SWT.NONE);
        rangeRadioBttn = new Button(composite_3, SWT.RADIO);
        rangeRadioBttn.setText("Range");
        rangeRadioBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                countText.setEnabled(false);
                fromText.setEnabled(true);
                toText.setEnabled(true);
            }
        });
        fromText = new Text(composite_3, SWT.BORDER);
        fromText.setEnabled(false);
        Label label_3 = new Label(composite_3, SWT.NONE);
        label_3.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        label_3.setText("-");
        toText = new Text(composite_3, SWT.BORDER);
        toText.setEnabled(false);

        GridData gd_label = new GridData(SWT.LEFT, SWT.CENTER, false, false, 6, 1);
        new Label(composite_2, SWT.NONE).setLayoutData(gd_label);
        new Label(composite_2, SWT.NONE);
        appendBttn = new Button(composite_2, SWT.CHECK);
        appendBttn.setText("Append Records");

        Composite eolComposite = new Composite(composite_2, SWT.NONE);
        eolComposite.setLayout(new GridLayout(2, false));
        eolComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        Label elopreserveLabel = new Label(eolComposite, SWT.NONE);
        elopreserveLabel.setText("EOL-PRESERVE:");
        eolPreserveCombo = new Combo(eolComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        eolPreserveCombo.setItems(new String[]{"N/A", "CRLF", "CR", "LF"});
        eolPreserveCombo.select(0);

        mainframeGdgProtocolBttn = new Button(composite_2, SWT.CHECK);
        mainframeGdgProtocolBttn.setText("Mainframe GDG Protocol");
        // The GDG option starts selected but hidden. It appears only when the location ends in a
        // generation suffix.
        mainframeGdgProtocolBttn.setSelection(true);
        mainframeGdgProtocolBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        mainframeGdgProtocolBttn.setToolTipText("true enforces GDG base must exist before generation creation");
        // Set visibility
        mainframeGdgProtocolBttn.setVisible(false);
        new Label(composite_2, SWT.NONE);

        Label recordsReadCaptionLabel = new Label(composite_2, SWT.NONE);
        recordsReadCaptionLabel.setText("Records read:");

        readLabel = new Label(composite_2, 0);
        readLabel.setText("0");
        GridData gd_readLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_readLabel.widthHint = 150;
        readLabel.setLayoutData(gd_readLabel);
        Label recordsWriteCaptionLabel = new Label(composite_2, SWT.NONE);
        recordsWriteCaptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        recordsWriteCaptionLabel.setText("Records written:");
        recordsWriteCaptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        writeLabel = new Label(composite_2, 0);
        writeLabel.setText("0");
        GridData gd_writeLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        gd_writeLabel.widthHint = 150;
        writeLabel.setLayoutData(gd_writeLabel);

        new Label(composite_2, 0);
        Label duplicatesWrittenCaptionLabel = new Label(composite_2, SWT.NONE);
        duplicatesWrittenCaptionLabel.setText("Duplicates written:");
        lblDupslabel = new Label(composite_2, 0);
        lblDupslabel.setText("0");
        GridData gd_lblDupswritten = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
        gd_lblDupswritten.widthHint = 150;
        lblDupslabel.setLayoutData(gd_lblDupswritten);

        Label duplicatesFailedCaptionLabel = new Label(composite_2, SWT.NONE);
        duplicatesFailedCaptionLabel.setText("Duplicates Failed:");
        duplicatesFailedCaptionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        lblDupsfailed = new Label(composite_2, 0);
        lblDupsfailed.setText("0");
        GridData gd_lblDupsfailed = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        gd_lblDupsfailed.widthHint = 150;
        lblDupsfailed.setLayoutData(gd_lblDupsfailed);

        new Label(composite_2, SWT.NONE);
        logBttn = new Button(composite_2, SWT.CHECK);
        logBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (logBttn.getSelection()) {
                    logText.setVisible(true);
                    logBrowseBttn.setVisible(true);
                } else {
                    logText.setVisible(false);
                    logBrowseBttn.setVisible(false);
                }
            }
        });
        logBttn.setText("Log file:");
        logText = new Text(composite_2, SWT.BORDER | SWT.READ_ONLY);
        logText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        logText.setVisible(false);
        logBrowseBttn = new Button(composite_2, SWT.NONE);
        logBrowseBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                dialog.setText("Select log File");
                dialog.setFilterPath(null);
                dialog.setFilterExtensions(new String[]{"*"});
                // The suggested log name is the dataset name plus "_logfile".
                dialog.setFileName(datanameText + "_logfile");
                String filename = dialog.open();
                if (filename != null && !filename.isEmpty()) {
                    logText.setText(filename);
                }
            }
        });
        logBrowseBttn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        logBrowseBttn.setText("...");
        logBrowseBttn.setVisible(false);

        Composite btnComposite = new Composite(composite_2, SWT.NONE);
        RowLayout rl_btnComposite = new RowLayout(SWT.HORIZONTAL);
        rl_btnComposite.marginRight = 0;
        rl_btnComposite.marginLeft = 0;
        rl_btnComposite.spacing = 10;
        btnComposite.setLayout(rl_btnComposite);
        GridData gd_btnComposite = new GridData(SWT.FILL, SWT.CENTER, false, false, 5, 1);
        btnComposite.setLayoutData(gd_btnComposite);

        startBttn = new Button(btnComposite, SWT.NONE);
        startBttn.setText("Start");
        startBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Input validation and the editor's record save must both succeed. Only then does
                // the dialog touch its buttons or the DCB.
                if (!validateInput(false)) {
                    return;
                }

                if (!editorView.doSaveRecord()) {
                    return;
                }

                try {
                    btnStop.setEnabled(true);
                    startBttn.setEnabled(false);
                    exitBttn.setEnabled(false);
                    // outDcbLoc holds [url, user, pass, table, driver, driverjar]
                    if (outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {
                        // outDcbLoc holds the text Arrays.toString made at line 921, so the outer
                        // brackets are cut off and the rest is split on ", ". For example "[u, us,
                        // pw, T1, d, j.jar]" gives six parts, read by index 0 to 5 below. With
                        // fewer than six parts the indexing throws, and the catch below reports it
                        // and turns Start and Exit back on.
                        String[] outDcbLocParms = outDcbLoc.getText().substring(1, outDcbLoc.getText().length() - 1).split(", ");
                        // This property stays set after the transform. Later checks on dcb.mode.db
                        // also see DB mode: the DCB import, the name fields and the protocol
                        // switch.
                        System.setProperty("dcb.mode.db", "true");  // Direct to DCBDB
                        System.setProperty("dcb.db.url", outDcbLocParms[0]);
                        System.setProperty("dcb.db.user", outDcbLocParms[1]);
                        System.setProperty("dcb.db.pass", outDcbLocParms[2]);
                        System.setProperty("dcb.db.table", outDcbLocParms[3]);
                        System.setProperty("dcb.db.driver", outDcbLocParms[4]);
                        System.setProperty("dcb.db.driverjar", outDcbLocParms[5]);

                        // The DCBDB class is loaded through a new URLClassLoader that has no URLs
                        // of its own. Lookup therefore goes to editorClassLoader, which keeps the
                        // class in the same loader family as the rest of the runtime.
                        if (!dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB")) {
                            URLClassLoader classLoader = URLClassLoader.newInstance(
                                    new URL[]{},
                                    editorClassLoader);
                            dcbClass = classLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
                        }

                        // setupDCBDB is called as a static method, which is why the target is
                        // null. It runs after the dcb.db.* properties above are set, so it sees
                        // this table's settings.
                        _DCB_setupDCBDB.invoke(null);
                    }

                    // Any DCB this dialog already holds is unlocked before the field is replaced,
                    // so its lock is not left behind.
                    if (_DCBObject != null) {
                        _DCB_unlockDCB.invoke(_DCBObject);
                    }
                    final Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class,
                            Boolean.TYPE);
                    // The output DCB is built from outDsnName and outDsnPath, which this code
                    // never assigns. The name and path are then set again explicitly.
                    _DCBObject = dcbConstructor.newInstance(outDsnName, outDsnPath, true);
                    _DCB_setDatasetName.invoke(_DCBObject, outDsnName);
                    _DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);

                    saveUIToDCB(false);

                    if (protocolCombo.getText().equals("VDB")) {
                        // Wrapping null in an Object[] passes one null argument to addAssociate. A
                        // bare null would be taken as the whole argument array, meaning no
                        // arguments. Here the null entry goes in before any index names.
                        _DCB_addAssocName.invoke(_DCBObject, new Object[]{null});
                        for (TreeItem altItem : alternateItem.getItems()) {
                            if (!altItem.getText(4).trim().isEmpty()) {
                                _DCB_addAssocName.invoke(_DCBObject, altItem.getText(4).trim());
                            }
                            if (!altItem.getText(5).trim().isEmpty()) {
                                _DCB_addAssocName.invoke(_DCBObject, altItem.getText(5).trim());
                            }
                        }
                    }

                    // The DCB is saved and unlocked before the index entries are created and
                    // before the transform thread starts.
                    _DCB_saveDCB.invoke(_DCBObject);
                    _DCB_unlockDCB.invoke(_DCBObject);

                    List<String> altNameList = new ArrayList<String>();
                    if (protocolCombo.getText().equals("VDB")) {
                        for (TreeItem altItem : alternateItem.getItems()) {
                            altNameList.add(altItem.getText(4).trim());
                            if (!altItem.getText(5).trim().isEmpty()) {
                                altNameList.add(altItem.getText(5).trim());
                            }
                            // Each alternate key gets two index DCB entries, one with false and
                            // one with true.
                            createIndexDCBEntry(dcbConstructor, false, altItem);
                            createIndexDCBEntry(dcbConstructor, true, altItem);
                        }
                    }

                    Runnable t = new Runnable() {
                        public void run() {
                            doTransform();
                        }
                    };
                    // The transform runs on its own thread so the dialog keeps handling events,
                    // including Stop. Start and Exit stay disabled from here on, and nothing in
                    // this method turns them back on once the thread has started.
                    new Thread(t).start();
                } catch (InvocationTargetException ive) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", ive
                            .getTargetException());
                    startBttn.setEnabled(true);
                    exitBttn.setEnabled(true);
                } catch (Exception ex) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Start Transform:", ex);
                    startBttn.setEnabled(true);
                    exitBttn.setEnabled(true);
                }
            }
        });
        btnStop = new Button(btnComposite, SWT.NONE);
        btnStop.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Stop only raises the two stop flags. It does not end the thread itself.
                killTransform = true;
                editorView.stopConversionJob = true;
            }
        });
        btnStop.setText("Stop");
        btnStop.setEnabled(false);
        btnProf = new Button(btnComposite, SWT.NONE);
        btnProf.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
                dialog.setText("Select profile file location");
                dialog.setFilterPath(null);
                dialog.setFilterExtensions(new String[]{"*.prof"});

                IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
                // The start folder comes from the last profile path. Failing that, it uses the DCB
                // lookup folder, then the create-datafile folder.
                profFileLoc = store.getString(HEIRLOOM_TRANSFORM_PROFILE_DIR);
                if (profFileLoc.isEmpty()) {
                    profFileLoc = store.getString(DCBLookUpDialog.STORE_DCB_LOOKUP);
                    if (profFileLoc.isEmpty()) {
                        profFileLoc = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
                    }
                    if (!profFileLoc.isEmpty()) {
                        profFileLoc = new org.eclipse.core.runtime.Path(profFileLoc).removeLastSegments(1).append("*").toOSString();
                    }
                }

                dialog.setFileName(profFileLoc);
                profFileLoc = dialog.open();
                if (profFileLoc != null && !profFileLoc.isEmpty()) {
                    // The chosen file is remembered, so the next Save or Load starts from it.
                    store.putValue(HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
                    saveToProfile(true);
                }
            }
        });
        btnProf.setText("Save Profile...");
        btnProf.setToolTipText("Save Transform profile");
        btnProfLoad = new Button(btnComposite, SWT.NONE);
        btnProfLoad.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.OPEN);
                dialog.setText("Select profile file location");
                dialog.setFilterPath(null);
                dialog.setFilterExtensions(new String[]{"*.prof"});

                IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
                profFileLoc = store.getString(HEIRLOOM_TRANSFORM_PROFILE_DIR);
                if (profFileLoc.isEmpty()) {
                    profFileLoc = store.getString(DCBLookUpDialog.STORE_DCB_LOOKUP);
                    if (profFileLoc.isEmpty()) {
                        profFileLoc = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
                    }
                    if (!profFileLoc.isEmpty()) {
                        profFileLoc = new org.eclipse.core.runtime.Path(profFileLoc).removeLastSegments(1).append("*").toOSString();
                    }
                }

                dialog.setFileName(profFileLoc);
                profFileLoc = dialog.open();
                if (profFileLoc != null && !profFileLoc.isEmpty()) {
                    store.putValue(HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
                    loadProfile(profFileLoc);
                }
            }
        });
        btnProfLoad.setText("Load Profile...");
        btnProfLoad.setToolTipText("Load Transform profile");
        exitBttn = new Button(composite_2, SWT.NONE);
        GridData gd_btnExit = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 1, 1);
        gd_btnExit.widthHint = 50;
        exitBttn.setLayoutData(gd_btnExit);
        exitBttn.setText("Exit");
        {
            // These digit filters are attached only after all the fields exist. Rec Min gets its
            // filter where it is created.
            countText.addListener(SWT.Verify, verifyValueListener);
            fromText.addListener(SWT.Verify, verifyValueListener);
            toText.addListener(SWT.Verify, verifyValueListener);
            recMax.addListener(SWT.Verify, verifyValueListener);
            recAvg.addListener(SWT.Verify, verifyValueListener);
        }
        exitBttn.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                // The window size is written back into the caller's array, if one was given,
                // before closing.
                if (dcbEditSize != null) {
                    dcbEditSize[0] = dcbShell.getSize();
                }
                try {
                    _DCB_unlockDCB.invoke(_DCBObject);
                } catch (final Exception e) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", e);
                }
                // Closing the shell also fires shellClosed below, which invokes unlock a second
                // time.
                dcbShell.close();
            }
        });
        dcbShell.addShellListener(new ShellAdapter() {
            public void shellClosed(ShellEvent e) {
                if (dcbEditSize != null) {
                    dcbEditSize[0] = dcbShell.getSize();
                }
                try {
                    _DCB_unlockDCB.invoke(_DCBObject);
                } catch (final Exception f) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", f);
                }
            }
        });
        protocolCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // VDB and VSQL show the index and path name columns and the table name field. The
                // other protocols hide them again.
                if (protocolCombo.getText().startsWith("VDB") || protocolCombo.getText().startsWith("VSQL")) {
                    trclmnDataIdxName.setResizable(true);
                    trclmnDataIdxName.setWidth(130);
                    trclmnPathName.setResizable(true);
                    trclmnPathName.setWidth(130);
                    if (tblNameText.getText().isEmpty()) {
                        tblNameText.setText(datanameText);
                    }
                    // In DB mode the data location is locked to the dataset name and cannot be
                    // browsed.
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        datalocText.setEnabled(false);
                        datalocText.setText(datanameText);
                        btnDataBroswe.setEnabled(false);
                    }
                    for (int i = 0; i < alternateItem.getItemCount(); i++) {
                        if (alternateItem.getItem(i).getText(4).isEmpty()) {
                            // Alternate keys without an index name get the dataset name plus their
                            // position. For example the third key of "CUST" gets "CUST_2".
                            alternateItem.getItem(i).setText(4, datanameText + "_" + i);
                        }
                    }
                    tblNameText.setVisible(true);
                    lblTblName.setVisible(true);
                    ebcBinaryCol.setVisible(true);
                } else {
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        btnDataBroswe.setEnabled(true);
                        datalocText.setEnabled(true);
                        if (datalocText.getText().isEmpty()) {
                            // When leaving VDB or VSQL in DB mode, an empty location defaults to
                            // the input path plus "_1".
                            datalocText.setText(inDsnPath + "_1");
                        }
                    }
                    trclmnDataIdxName.setResizable(false);
                    trclmnDataIdxName.setWidth(0);
                    trclmnPathName.setResizable(false);
                    trclmnPathName.setWidth(0);
                    tblNameText.setVisible(false);
                    lblTblName.setVisible(false);
                    ebcBinaryCol.setVisible(false);
                    datalocLabel.setText("Output Datafile Location:");
                }
            }
        });
        recFormatCmb.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The record format is matched on its first letter. F enables only Rec Max, V
                // enables Min and Max, and U disables all three fields.
                if (recFormatCmb.getText().startsWith("F")) {
                    recMin.setEnabled(false);
                    recMax.setEnabled(true);
                    recAvg.setEnabled(false);
                } else if (recFormatCmb.getText().startsWith("V")) {
                    recMin.setEnabled(true);
                    recMax.setEnabled(true);
                    // For variable formats, Rec Avg is enabled only for INDEXED or NUMBERED. It is
                    // never turned off here.
                    if (orientationCmb.getText().equals("INDEXED") || orientationCmb.getText().equals("NUMBERED")) {
                        recAvg.setEnabled(true);
                    }
                } else if (recFormatCmb.getText().startsWith("U")) {
                    recMin.setEnabled(false);
                    recMax.setEnabled(false);
                    recAvg.setEnabled(false);
                }
            }
        });
        orientationCmb.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (orientationCmb.getText().equals("INDEXED")) {
                    lblKeyinfo.setVisible(true);
                    keyTree.setVisible(true);
                    lblKeyLen.setVisible(false);
                    lenText.setVisible(false);
                    if (recFormatCmb.getText().startsWith("V")) {
                        recAvg.setEnabled(true);
                    }
                } else if (orientationCmb.getText().equals("NUMBERED")) {
                    lblKeyinfo.setVisible(false);
                    keyTree.setVisible(false);
                    lblKeyLen.setVisible(true);
                    lenText.setVisible(true);
                    // Switching to NUMBERED always resets the key length to 1, replacing any
                    // earlier value.
                    lenText.setText("1");       // default to 1
                    if (recFormatCmb.getText().startsWith("V")) {
                        recAvg.setEnabled(true);
                    }
                } else {
                    lblKeyinfo.setVisible(false);
                    keyTree.setVisible(false);
                    lblKeyLen.setVisible(false);
                    lenText.setVisible(false);
                    // Orientations other than INDEXED and NUMBERED hide the key widgets and always
                    // enable Rec Avg.
                    recAvg.setEnabled(true);
                }
            }
        });
        // All is the default range, which is why the count and range fields start disabled.
        allRadioBttn.setSelection(true);
        scrolledComposite.setContent(composite);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        // The minimum size is computed after every child exists, so the scroll range covers the
        // whole form.
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

}
