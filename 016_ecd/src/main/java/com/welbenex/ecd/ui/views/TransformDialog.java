/*
 * Builds a modal SWT window that converts an input dataset into an output dataset by running a
 * separate Java transform process, driven by a generated properties profile. All DCB access goes
 * through reflective Method handles, resolved once in the constructor from the DCB class the
 * caller supplies. The input DCB fills a read-only summary and key tree and also seeds the
 * editable output widgets. On Start, the output widgets are validated and written into a new DCB
 * (plus index DCBs for VDB alternate keys); then a background thread writes a scratch profile,
 * runs a child JVM and turns its output lines into counters on the UI thread. The same widget
 * state can be saved to or loaded from a profile, and the active SQL connection is read from and
 * written back to the plugin preference store.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.nio.file.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import com.welbenex.ecd.internal.ui.util.SWTResourceManager;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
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
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeColumn;
import com.welbenex.ecd.core.CobolCore;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;
import org.eclipse.jface.dialogs.MessageDialog;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.io.FileNotFoundException;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * The constructor builds the whole widget tree into its own dcbShell. The Dialog base class
 * contributes only its parent, whose Display drives the event loops in openDialog and openDialog2.
 */
public class TransformDialog extends Dialog implements ICobolRuntime {
	
	// Transform profile version
	public static String CURR_PROF_VERSION = "1";
	// Name of the environment variable defining the location of transform profiles
	public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";

	/**
	 * Protocol found in the DCB by the last loadDCBToUI call, or empty when none matched;
	 * saveToProfile reads it to decide whether INFILE-DSNPATH may be written relative to the
	 * profile.
	 */
	private String lastProtocol = null;
	/**
	 * Comma-joined summary of the active SQL connection shown in activeConnText; setSqlConn
	 * rebuilds it, and loadProfile replaces it when a profile carries sql.* keys.
	 */
	String activeConnInfo = "";
	/**
	 * Input DCB created by openDialog and kept apart from _DCBObject, which later methods replace;
	 * saveInputDCBToProfile reads only this object.
	 */
	Object inputDCBObject = null;
	/**
	 * Copied from the editor view on open and switched to TABLE_DCB_TYPE by the table browse
	 * button. The table type makes Start, the GDG lookup and saveToProfile parse outDcbLoc as a
	 * bracketed list of six values.
	 */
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
	Button batchInsertBttn;

	private Button logBttn;
	private Text activeConnText;
	private Text logText;
	private Button logBrowseBttn;
	
	RecordEditorView editorView;

	private Button connBttn;
	private Button rangeRadioBttn;  // Convert a record number range
	private Button countRadioBttn;  // Convert a record count
	private Button allRadioBttn;    // Convert all records
	private Button btnStop;

	private Button btnDataBroswe;
	private Text datalocText;
	private String datanameText;
	private Text countText;
	private Text fromText;
	private Text toText;
	private Label datalocLabel;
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
	private boolean isPathsRelative;
	private Path profilePath = null;	// Full path of transform profile (if specified)

	/**
	 * Last mouse-down position in keyTree, recorded by the mouse listener and read by the
	 * selection listener to find the clicked column. The tab helpers overwrite these to simulate a
	 * click on another cell.
	 */
	int xcursor = 0;
	int ycursor = 0;
	/**
	 * Fixed root rows of keyTree. Primary keys are direct children of primaryItem. Single
	 * alternate keys and Composite rows are children of alternateItem, and composite components
	 * are grandchildren of alternateItem.
	 */
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	Tree inputKeyTree;
	int mouseButton = 0;
	/**
	 * Array owned by the caller; element 0 receives the shell size when the window is exited or
	 * closed, so the caller can reuse it next time.
	 */
	private Point[] dcbEditSize;
	String[] sqlconnValues;
	String driverInfo = "";
	Label vdbvsqldesc;
	/**
	 * Filled by validateInput. Count mode stores the count in recFrom and leaves recTo at 0; range
	 * mode stores both ends. saveToProfile writes them as CONVERTCOUNT or CONVERTRANGE.
	 */
	int recFrom;
	int recTo;
	/**
	 * Input dataset name and path given to openDialog, where both must be non-empty. validateInput
	 * also compares inDsnPath with the output location to stop input and output from being the
	 * same file.
	 */
	String inDsnName;
	String inDsnPath;
	/**
	 * Path of the profile being saved or loaded. It is shared by the two profile buttons,
	 * openDialog, doTransform and saveToProfile; doTransform points it at a scratch file in the
	 * temp directory.
	 */
	String profFileLoc;
	/**
	 * Folder of the loaded profile; loadProfile resolves relative LOGFILE and OUTFILE-DSNPATH
	 * values against it.
	 */
	String profDirLoc;
	/**
	 * Writer opened by saveToProfile and shared with saveOutputDCBToProfile and
	 * saveInputDCBToProfile, which must run while it is still open.
	 */
	PrintWriter profFile;
	/**
	 * Output dataset name and path computed by validateInput after the GDG generation and VDB
	 * table-name rules are applied; Start builds the output DCB from these two values.
	 */
	String outDsnName;
	String outDsnPath;
	/**
	 * Raised around programmatic setText calls between tblNameText and datalocText, so that each
	 * one's modify listener does not feed back into the other.
	 */
	boolean ignoreEvent;

	// SQL connection settings
	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	/**
	 * setSqlConn and loadProfile restore these defaults before reading a connection. The values
	 * are passed by position to the addConnection handle and written to profiles as sql.<name>.*
	 * lines.
	 */
	String autocommit = "FALSE";
	String catalog = "";
	String isolation = "uncommitted";
	String readonly = "FALSE";
	String sqlusebatch = "TRUE";
	String sqlbatchsize = "1000";

	// Predefined selections for dcb description
	private static final String[] ORIENTATION_VALUES = new String[] {"INDEXED", "NONINDEXED",
			"LINEAR", "NUMBERED", "LINESEQUENTIAL" };
	/**
	 * Only the code before the first space is stored in a DCB or a profile. loadDCBToUI and
	 * loadProfile map a stored code back to one of these entries by prefix.
	 */
	private static final String[] RECFORMAT_VALUES = new String[] { "F - Fixed",
			"FS - Fixed Spanned", "V - Variable", "U - Unknown",
			"FB - Fixed block", "VB - Variable block",
		    "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned",
		    "FBA - Fixed Block ASA", "VBA - Variable Block ASA" };

	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	
	/**
	 * Default charset combo entries. validateInput accepts any other typed name only if the JVM
	 * can decode bytes with it.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	static String IBM_CHARSET = "Cp1047";
	
	/**
	 * The modal shell this class builds and shows; every widget below is a descendant of it.
	 */
	Shell dcbShell;
	// DCB INTERFACE DECLARATIONS (reflective handles)
	Class<?> dcbClass = null;
	
	/**
	 * Owner of the static setupDCBDB method, which is invoked with a null target before DCBDB
	 * objects are created.
	 */
	Class<?> dcbFactoryClass;
	/**
	 * The DCB currently being loaded or written. Each method that replaces it first calls
	 * unlockDCB on the previous object, where one exists.
	 */
	Object _DCBObject;
	/**
	 * Resolved once in the constructor. invoke wraps any failure thrown inside the DCB method in
	 * InvocationTargetException; the callers unwrap it with getTargetException before showing the
	 * error dialog.
	 */
	Method _DCB_setupDCBDB, _DCB_unlockDCB, _DCB_getDatasetName, _DCB_exists,
	       _DCB_toStringArray, _DCB_getAltKeyOffsets,
	       _DCB_getAltKeyLengths, _DCB_getAltKeyDuplicates, _DCB_getAltKeyGroups,
	       _DCB_getCharset,
		   _DCB_isIndexed, _DCB_isNumbered, _DCB_isCharset, 
		   _DCB_getKeyOffset, _DCB_getKeyLength, _DCB_getLrecl, _DCB_getBlksize,
		   _DCB_getLimit, _DCB_getLabel, _DCB_getExpdt, _DCB_getPath, _DCB_getReuse, _DCB_getRelate,_DCB_getAssociates, _DCB_deleteDCB,
		   _DCB_saveDCB, _DCB_getOrientation, _DCB_getOrganization, _DCB_getRecordMinimum,
		   _DCB_getRecordMaximum, _DCB_getRecordAverage, _DCB_getRecordFormat,  _DCB_getProtocol,
		   _DCB_setOrientation, _DCB_setRecordFormat, _DCB_setKeyOffset, _DCB_setKeyLength, 
		   _DCB_setAltKeyOffsets, _DCB_setAltKeyLengths, _DCB_setAltKeyDuplicates, _DCB_setAltKeyGroups,
		   _DCB_setRecordMinimum, _DCB_setRecordMaximum, _DCB_setRecordAverage,
		   _DCB_removeProtocol, _DCB_addProtocol, _DCB_setProtocol, _DCB_setCharset,
		   _DCB_setReuse, _DCB_setDatasetName, _DCB_setDatasetNamePath, _DCB_setRelate, _DCB_setPath, _DCB_getDcbPath, _DCB_addAssocName;

	/**
	 * Parent loader for the child loaders that load the DCB or DCBDB class by name; it is also
	 * handed to the lookup and SQL connection dialogs.
	 */
	URLClassLoader editorClassLoader;
	/**
	 * Parent shell passed to the constructor; here it serves only as the owner of the
	 * scratch-profile error dialog in doTransform.
	 */
	Shell thisShell;
	/**
	 * Set by Stop on the UI thread and polled by the reader thread in doTransform after each
	 * output line; that thread resets it to false when the run ends.
	 */
	boolean killTransform = false;
	/**
	 * Current output line of the child process. It is kept in a field so the syncExec runnables
	 * can read it while the reader thread waits for them to finish.
	 */
	String processStreamLine;
	/**
	 * Lines collected after an [ERROR] line or after a line ending in Generating VDB views:, shown
	 * in the final status message; erred records whether any [ERROR] line appeared.
	 */
	StringBuilder allMessgs;
	boolean erred;

    /**
     * Resolves every DCB method handle before building any widget. If a lookup fails, it shows an
     * error and returns before dcbShell exists, so everything else in the class depends on this
     * step succeeding.
     */
    public TransformDialog(Shell parent, int style, Class<?> dcbClazz, URLClassLoader classLoader, Class<?> dcbFactoryClazz) {
        super(parent, style);

        thisShell = parent;
        editorClassLoader = classLoader;
        dcbClass = dcbClazz;
        dcbFactoryClass = dcbFactoryClazz;

        try {
            // setupDCBDB is looked up on the factory class because it is called statically, with a
            // null target, whenever the code switches to DCBDB mode.
            _DCB_setupDCBDB = dcbFactoryClass.getMethod("setupDCBDB");
            _DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
            _DCB_getDatasetName = dcbClass.getMethod("getDatasetName");
            // getMethod needs the exact declared parameter types, so setters taking arrays or
            // boxed values are looked up with Integer[], Boolean[], Integer or Boolean as they
            // appear below.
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
            return;
        }

        // The new shell's parent is whichever shell is active now, not the constructor's parent,
        // and SWT.APPLICATION_MODAL blocks input to other windows while it is open.
        Shell shell = Display.getCurrent().getActiveShell();
        dcbShell = new Shell(shell, SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
        // Falls back to the display bounds when no shell is active. The width is fixed at 900, the
        // height copies the parent, and x and y centre the shell: for example, a parent at 0,0
        // sized 1920x1080 gives x = (1920 - 900) / 2 = 510 and y = 0.
        Rectangle parentSize = shell != null ? shell.getBounds() : Display.getCurrent().getBounds();
        dcbShell.setSize(900, parentSize.height);
        Rectangle shellBounds = dcbShell.getBounds();
        int x = parentSize.x + (parentSize.width - shellBounds.width) / 2;
        int y = parentSize.y + (parentSize.height - shellBounds.height) / 2;
        dcbShell.setLocation(new Point(x, y));
        dcbShell.setLayout(new FillLayout());
        dcbShell.setText("Transform Data");

        // Every group sits in one composite inside a vertically scrolling container; its minimum
        // size is set at the end of the constructor, once all widgets exist.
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
            // Read-only text to which loadDCBToUI(true) appends the input DCB attributes, as
            // label:value pieces.
            inputDcbText = new Text(group, SWT.MULTI | SWT.READ_ONLY);
            inputDcbText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
            inputDcbText.setEnabled(false);
            // Stays hidden until loadDCBToUI finds an indexed input DCB; its columns mirror the
            // first five columns of the output key tree.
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
            // The Index Name column starts at width 0 and cannot be resized; loadDCBToUI widens it
            // to 150 only when the input is a VDB indexed DCB.
            TreeColumn trclmn_IdxName = new TreeColumn(inputKeyTree, SWT.NONE);
            trclmn_IdxName.setWidth(150);
            trclmn_IdxName.setText("Index Name");
            trclmn_IdxName.setResizable(false);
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
        // Cancels any insertion that contains a non-digit. Deletions carry empty text, so the loop
        // does nothing and the edit goes through. The key cell editor, the record length fields,
        // Key Len and the count and range fields all share this listener.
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
        // Same pattern for the Duplicates cell: only y, Y, n or N may be inserted, and the cell
        // editor also limits the text to one character.
        Listener verifyYesNoListener = new Listener() {
            public void handleEvent(Event e) {
                String string = e.text;
                char[] chars = new char[string.length()];
                string.getChars(0, chars.length, chars, 0);
                for (int i = 0; i < chars.length; i++) {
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
        // Output key tree spanning 2 columns and 9 rows of the group grid. Its visibility, which
        // follows the orientation, decides whether key data is saved, validated and written to
        // profiles.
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
        // Column order is fixed and every getText and getBounds index relies on it: 0 label, 1
        // offset, 2 length, 3 duplicates, 4 data/index name, 5 path name.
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
        // Columns 4 and 5 stay at width 0 and cannot be resized until the protocol listener shows
        // them for VDB or VSQL.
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
        // Recomputes enablement each time the menu opens. Delete is enabled only for rows that are
        // not the two roots; Add Composite only for the Alternate root or its direct children.
        // Add, Expand All and Collapse All are not changed here.
        keyTreeListMenu.addMenuListener(new MenuAdapter() {
            public void menuShown(MenuEvent arg0) {
                deleteKey.setEnabled(false);
                addCompKey.setEnabled(false);
                if (keyTree.getSelection().length > 0) {
                    TreeItem sel = keyTree.getSelection()[0];
                    if (sel != primaryItem && sel != alternateItem) {
                        deleteKey.setEnabled(true);
                    }
                    if (sel == alternateItem || sel.getParentItem() == alternateItem) {
                        addCompKey.setEnabled(true);
                    }
                }
            }
        });
        // Chooses the parent and the insertion index from the selection. A root appends at its
        // end, a key directly under a root inserts right after itself, and a component inside a
        // composite inserts after itself in that composite.
        addKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeItem sel = keyTree.getSelection()[0];
                int index = 0;
                TreeItem parent = null;

                if (sel == primaryItem) {
                    parent = primaryItem;
                    index = primaryItem.getItemCount();
                } else if (sel.getParentItem() == primaryItem) {
                    parent = primaryItem;
                    index = parent.indexOf(sel) + 1;
                } else if (sel == alternateItem) {
                    parent = alternateItem;
                    index = alternateItem.getItemCount();
                } else {
                    if (sel.getParentItem() == alternateItem) {
                        parent = alternateItem;
                        index = parent.indexOf(sel) + 1;
                    } else {
                        // The selection is a component of a composite, so the new key goes into
                        // that composite, right after it.
                        parent = sel.getParentItem();
                        index = parent.indexOf(sel) + 1;
                    }
                }

                // The boolean tells the builder whether the new key belongs to Primary. Each
                // string in its selection is then split on the characters [, : and ].
                KeyBuilder builder = new KeyBuilder(editorView, parent == primaryItem, false);
                if (!builder.OpenDialog()) {
                    return;
                }

                TreeItem item = null;
                for (String keyItem : builder.getSelection()) {
                    item = new TreeItem(parent, SWT.NONE, index++);
                    // Example: a selection such as Y[10:5] splits into Y, 10 and 5. Under
                    // Alternate that gives the label [10,5,Y], offset 10, length 5 and duplicates
                    // Y. Under Primary, part 0 is not used and the label is [10,5].
                    String[] itemString = keyItem.split("[\\[:\\]]");

                    if (parent == alternateItem) {
                        if (protocolCombo.getText().equals("VDB")) {
                            // For VDB, the index name column of a new alternate key defaults to
                            // the table name plus .IDX.
                            item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "," + itemString[0] + "]", itemString[1], itemString[2], itemString[0], tblNameText.getText() + ".IDX"});
                        } else {
                            item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "," + itemString[0] + "]", itemString[1], itemString[2], itemString[0]});
                        }
                    } else {
                        item.setText(new String[]{"[" + itemString[1] + "," + itemString[2] + "]", itemString[1], itemString[2]});
                    }
                }
                // Scrolls so the last inserted key is visible.
                keyTree.showItem(item);
            }
        });
        // Adds a Composite row under Alternate, at the end or right after the selected direct
        // child, and puts each selected component beneath it with offset and length only. The
        // duplicates flag and, for VDB, the index name are kept on the Composite row itself.
        addCompKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeItem sel = keyTree.getSelection()[0];
                TreeItem parent = null;
                int index = 0;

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
                // The menu enables this entry only for Alternate or its direct children, which are
                // exactly the two cases above that set parent.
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
                keyTree.showItem(item);
            }
        });
        // Deleting the only component of a composite removes the whole Composite row, so no
        // composite is left without components; in every other case only the selected row goes.
        deleteKey.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                TreeItem sel = keyTree.getSelection()[0];

                TreeItem parent = sel.getParentItem();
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
            // Expands each root that has children, together with all of its descendants; Collapse
            // All below does the same with false.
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
            // One TreeEditor is reused for every edit; each edit creates a new Text that is
            // disposed when the edit ends.
            final TreeEditor keyTreeEditor = new TreeEditor(keyTree);
            keyTreeEditor.horizontalAlignment = SWT.LEFT;
            keyTreeEditor.grabHorizontal = true;

            // Records the position and button at mouse-down, which the Selection listener reads to
            // decide whether, and in which column, to open an editor.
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

            // Opens an in-place Text over the clicked cell, but only for a left click and only
            // where the column is editable for that kind of row; every other case returns without
            // editing.
            keyTree.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (mouseButton != 1) {
                        return;
                    }
                    final TreeItem item = (TreeItem) event.item;
                    if (item != null) {
                        // Column 0 holds the generated label and is never edited directly.
                        if (item.getBounds(0).contains(xcursor, ycursor)) {
                            return;
                        }
                        // Duplicates can be edited only on direct children of Alternate; primary
                        // keys and composite components have no duplicates flag of their own.
                        if (item.getBounds(3).contains(xcursor, ycursor)) {
                            if (item.getParentItem() != alternateItem) {
                                return;
                            }
                        }
                        if (item == alternateItem) {
                            return;
                        }
                        // The Primary root row passes this check only when the protocol starts
                        // with VDB and the click falls in column 4; the column checks below still
                        // apply.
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
                        // The name columns 4 and 5 can be edited only for protocols starting with
                        // VDB, and only on direct children of Alternate.
                        if (column == 4 || column == 5) {
                            if (!protocolCombo.getText().startsWith("VDB")) {
                                return;
                            } else if (item.getParentItem() != alternateItem) {
                                return;
                            }
                        }
                        // A Composite row has no offset or length of its own, so only its
                        // duplicates flag and, for VDB, its name columns can be edited.
                        if (item.getItemCount() > 0) {
                            if (item.getParentItem() == alternateItem) {
                                if (column != 3 && !(protocolCombo.getText().startsWith("VDB") && (column == 4 || column == 5)))
                                    return;
                            }
                        }
                        // The Text is created as a child of the tree so the TreeEditor can
                        // position it over the cell.
                        editorText = new Text(keyTree, SWT.NONE);
                        final int col = column;
                        Listener textListener = new Listener() {
                            public void handleEvent(final Event e) {
                                switch (e.type) {
                                    // Commits the edit when focus leaves. An empty value or 0
                                    // falls back to offset 0, length 1 or duplicates N; in columns
                                    // 4 and 5 such a value leaves the cell unchanged. Offsets,
                                    // lengths and flags are stored upper-cased, names exactly as
                                    // typed.
                                    case SWT.FocusOut:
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
                                                item.setText(col, editorText.getText().toUpperCase());
                                            }
                                        }
                                        editorText.dispose();
                                        // Rebuilds the column 0 label from the edited values:
                                        // [off,len,dup] for single alternate keys and [off,len]
                                        // for primary keys and composite components. Composite
                                        // rows and name edits keep the label as it was.
                                        if (col != 4 && col != 5) {
                                            if (item.getParentItem() == alternateItem) {
                                                if (item.getItemCount() == 0) {
                                                    item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "," + item.getText(3) + "]");
                                                }
                                            } else {
                                                item.setText(0, "[" + item.getText(1) + "," + item.getText(2) + "]");
                                            }
                                        }
                                        break;
                                    // Return and Tab store the typed value. Escape skips that
                                    // step, so the cell keeps its old text unless the editor holds
                                    // empty text or 0, which still apply the defaults. Any other
                                    // traversal returns and leaves the editor open.
                                    case SWT.Traverse:
                                        switch (e.detail) {
                                            case SWT.TRAVERSE_ESCAPE:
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
                                        // Setting doit to false cancels SWT's own traversal for
                                        // this key press, so the helpers below decide where
                                        // editing continues.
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
                                        // Tab continues editing in the next or previous editable
                                        // cell through the two helper methods.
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

                        // Offsets and lengths accept digits only, the duplicates cell accepts a
                        // single y or n, and the name columns accept any text.
                        if (column < 3) {
                            editorText.addListener(SWT.Verify, verifyValueListener);
                        } else if (column == 3) {
                            editorText.setTextLimit(1);
                            editorText.addListener(SWT.Verify, verifyYesNoListener);
                        }

                        // The editor is placed over the cell before its text is filled and
                        // focused; taking focus here is what makes a later FocusOut commit the
                        // value.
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
        // recMin gets its digits-only verifier here; recMax and recAvg get theirs near the end of
        // the constructor, once all widgets exist.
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

        // Key Len sits in the orientation row and is shown only for NUMBERED orientation.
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
        // Editable combo, so any charset name can be typed; validateInput checks the name against
        // the JVM's supported charsets before it is used.
        charsetCombo = new Combo(composite_safe, SWT.NONE);
        charsetCombo.setItems(new String[]{ASCII_CHARSET, IBM_CHARSET});
        charsetCombo.setText(ASCII_CHARSET);

        RowData rd_charsetCombo = new RowData();
        rd_charsetCombo.width = 110;
        charsetCombo.setLayoutData(rd_charsetCombo);

        Button charsetSelectBttn = new Button(composite_safe, SWT.NONE);
        charsetSelectBttn.setToolTipText("Codepage/Charset selection");
        charsetSelectBttn.setText("...");
        // Replaces the combo text with the code page chosen in the selector, but only when the
        // selector is confirmed.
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
        // Read-only list whose first, empty entry means no protocol; saveUIToDCB then passes null
        // and the profile gets OUTFILE-PROTOCOL with no value.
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
        // Upper-cases each inserted piece of text before it reaches the field.
        tblNameText.addVerifyListener(new VerifyListener() {
            public void verifyText(VerifyEvent e) {
                e.text = e.text.toUpperCase();
            }
        });
        // Replaces the last path segment of datalocText with the table name: for example,
        // C:\data\OLD with table NEW gives C:\data\NEW. ignoreEvent is raised around that write so
        // the location listener does not copy the name back. When the location has no separator,
        // the whole location becomes the name and that listener runs normally.
        tblNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvent) {
                    String dataname = tblNameText.getText();
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        dataname = tblNameText.getText();
                    }
                    int idx = datalocText.getText().lastIndexOf('/');
                    if (idx == -1) {
                        idx = datalocText.getText().lastIndexOf('\\');
                    }
                    if (idx == -1) {
                        datalocText.setText(dataname);
                    } else {
                        ignoreEvent = true;
                        datalocText.setText(datalocText.getText().substring(0, idx + 1) + dataname);
                        ignoreEvent = false;
                    }
                }
            }
        });

        // Shown only for VDB and VSQL protocols; it is written to the profile only when the
        // protocol is VDB and the box is ticked.
        ebcBinaryCol = new Button(group, SWT.CHECK);
        ebcBinaryCol.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
        ebcBinaryCol.setText("Use EBCDIC Binary Columns");

        // Imports the attributes of a looked-up dataset into the output widgets only; loadDCBToUI
        // gets false, so the input summary and input key tree stay as they are.
        findDCBBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                DCBLookUpDialog dcbLookUpDialog = new DCBLookUpDialog(4, false);
                dcbLookUpDialog.setCreateClassLoader(editorClassLoader);
                try {
                    // The current DCB is unlocked before the lookup dialog opens and again after
                    // it closes, before the object is replaced.
                    if (_DCBObject != null) {
                        _DCB_unlockDCB.invoke(_DCBObject);
                    }

                    if (dcbLookUpDialog.OpenDialog()) {
                        if (_DCBObject != null) {
                            _DCB_unlockDCB.invoke(_DCBObject);
                        }

                        // In DB mode, the DCBDB class is loaded through a new child of the editor
                        // loader when the current class is a different one, and the static setup
                        // runs before any construction. Otherwise the file-based DCB class is
                        // loaded the same way.
                        if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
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

                        // In DB mode the constructor receives the fixed path string shown here
                        // instead of the looked-up path.
                        if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                            _DCBObject = dcbConstructor.newInstance(dcbLookUpDialog.dsnName, "/filler_4_vdb_path",
                                    true);
                        } else {
                            _DCBObject = dcbConstructor.newInstance(dcbLookUpDialog.dsnName, dcbLookUpDialog.dsnPath,
                                    true);
                        }
                        // datanameText is set first, then replacing datalocText runs its modify
                        // listener, which derives datanameText again from the path along with the
                        // table name and outDcbLoc.
                        datanameText = dcbLookUpDialog.dsnName;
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
        // The table dialog returns a String[] that is stored in its Arrays.toString form, e.g.
        // [url, user, pass, table, driver, driverjar]. Start, resolveGDGGenerationFromDB and
        // saveToProfile later strip the brackets and split on comma-space to get the six fields
        // back.
        btnOutdcbBrowse.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event e) {
                DCBTableDialog dcbTblDialog = new DCBTableDialog(dcbShell, SWT.NONE);
                dcbTblDialog.open2(outDcbLoc.getText());
                Object result = dcbTblDialog.getReturnVal();
                if (result != null) {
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
        // Derives the dataset name from the last path segment, upper-cased, and for file DCBs
        // points outDcbLoc at the .dcb in the same folder: for example, C:\data\cust.dat gives
        // CUST.DAT and C:\data\.dcb. A trailing generation suffix such as (+1), (0) or (-2) makes
        // the GDG checkbox visible.
        datalocText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvent) {
                    int idx = datalocText.getText().lastIndexOf('/');
                    if (idx == -1) {
                        idx = datalocText.getText().lastIndexOf('\\');
                    }
                    if (idx == -1) {
                        datanameText = datalocText.getText().toUpperCase();
                        if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
                            outDcbLoc.setText(".dcb");
                    } else {
                        if (outDcbType == RecordEditorView.DCBTYPE.FILE_DCB_TYPE)
                            outDcbLoc.setText(datalocText.getText().substring(0, idx) + "\\.dcb");
                        datanameText = datalocText.getText().substring(idx + 1).toUpperCase();
                    }
                    // ignoreEvent stops the table-name listener from rewriting the location again;
                    // in DB mode the table name is not touched.
                    ignoreEvent = true;
                    if (!"true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        tblNameText.setText(datanameText);
                    }
                    ignoreEvent = false;
                    boolean hasGdg = datalocText.getText().matches(".*\\([+-]?\\d+\\)$");
                    mainframeGdgProtocolBttn.setVisible(hasGdg);
                }
            }
        });
        btnDataBroswe = new Button(composite_2, SWT.NONE);
        btnDataBroswe.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
        btnDataBroswe.setText("...");
        btnDataBroswe.setToolTipText("Select output data file location");
        // Only a non-empty chosen path replaces the location; a cancelled dialog returns null and
        // changes nothing.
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
        // The SQL dialog edits connections through the editor view's reflective handles.
        // setSqlConn then rereads the active connection from preferences, whatever the dialog's
        // outcome.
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

        // Each radio button enables only its own inputs. All is selected at the end of the
        // constructor, and loadProfile fires these listeners with notifyListeners so the field
        // enablement follows the loaded mode.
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
        // Saved to profiles as OUTFILE-APPEND.
        appendBttn = new Button(composite_2, SWT.CHECK);
        appendBttn.setText("Append Records");

        Composite eolComposite = new Composite(composite_2, SWT.NONE);
        eolComposite.setLayout(new GridLayout(2, false));
        eolComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        Label elopreserveLabel = new Label(eolComposite, SWT.NONE);
        elopreserveLabel.setText("EOL-PRESERVE:");
        eolPreserveCombo = new Combo(eolComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        // N/A, the entry at index 0, means saveToProfile leaves OUTFILE-EOL-PRESERVE out of the
        // profile.
        eolPreserveCombo.setItems(new String[]{"N/A", "CRLF", "CR", "LF"});
        eolPreserveCombo.select(0);

        // Ticked by default but hidden until the location ends in a generation suffix. While it is
        // ticked, validateInput refuses to create a missing GDG base folder.
        mainframeGdgProtocolBttn = new Button(composite_2, SWT.CHECK);
        mainframeGdgProtocolBttn.setText("Mainframe GDG Protocol");
        mainframeGdgProtocolBttn.setSelection(true);
        mainframeGdgProtocolBttn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
        mainframeGdgProtocolBttn.setToolTipText("true enforces GDG base must exist before generation creation");
        // Set visibility
        mainframeGdgProtocolBttn.setVisible(false);
        new Label(composite_2, SWT.NONE);

        Label recordsReadCaptionLabel = new Label(composite_2, SWT.NONE);
        recordsReadCaptionLabel.setText("Records read:");

        // Counters that doTransform updates from the child process output; they start at 0.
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
        // The checkbox only shows or hides the log path widgets. validateInput requires a path
        // while it is ticked, and saveOutputDCBToProfile writes LOGFILE whenever the path is
        // non-empty.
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
                // Suggests the dataset name plus _logfile as the file name.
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
        // Steps run in this order: validate, save the editor's record, build and save the output
        // DCB and any VDB index DCBs, then start doTransform on a new thread. Any exception before
        // the thread starts is shown, and Start and Exit are enabled again.
        startBttn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // With false, validateInput resolves a (+1) suffix, so outDsnName and outDsnPath
                // name the concrete next generation.
                if (!validateInput(false)) {
                    return;
                }

                if (!editorView.doSaveRecord()) {
                    return;
                }

                try {
                    // The buttons are switched before any DCB work so Start cannot run twice while
                    // this run is prepared; the last step of doTransform switches them back.
                    btnStop.setEnabled(true);
                    startBttn.setEnabled(false);
                    exitBttn.setEnabled(false);
                    // outDcbLoc holds [url, user, pass, table, driver, driverjar]
                    if (outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {
                        // Example: [jdbc:x, u, p, T, org.Drv, /lib/d.jar] loses its brackets and
                        // splits on comma-space into six fields, stored as dcb.db.* system
                        // properties. They stay set for the rest of the JVM's life, and
                        // dcb.mode.db=true makes later code in this class take its DB-mode
                        // branches.
                        String[] outDcbLocParms = outDcbLoc.getText().substring(1, outDcbLoc.getText().length() - 1).split(", ");
                        System.setProperty("dcb.mode.db", "true");  // Direct to DCBDB
                        System.setProperty("dcb.db.url", outDcbLocParms[0]);
                        System.setProperty("dcb.db.user", outDcbLocParms[1]);
                        System.setProperty("dcb.db.pass", outDcbLocParms[2]);
                        System.setProperty("dcb.db.table", outDcbLocParms[3]);
                        System.setProperty("dcb.db.driver", outDcbLocParms[4]);
                        System.setProperty("dcb.db.driverjar", outDcbLocParms[5]);

                        // A new child class loader loads DCBDB by name whenever the current DCB
                        // class is a different one.
                        if (!dcbClass.getName().equalsIgnoreCase("com.welbenex.ecs.isamsql.DCBDB")) {
                            URLClassLoader classLoader = URLClassLoader.newInstance(
                                    new URL[]{},
                                    editorClassLoader);
                            dcbClass = classLoader.loadClass("com.welbenex.ecs.isamsql.DCBDB");
                        }

                        _DCB_setupDCBDB.invoke(null);
                    }

                    // The previous DCB is unlocked before it is replaced by the output DCB.
                    if (_DCBObject != null) {
                        _DCB_unlockDCB.invoke(_DCBObject);
                    }
                    final Constructor<?> dcbConstructor = dcbClass.getConstructor(String.class, String.class,
                            Boolean.TYPE);
                    _DCBObject = dcbConstructor.newInstance(outDsnName, outDsnPath, true);
                    _DCB_setDatasetName.invoke(_DCBObject, outDsnName);
                    _DCB_setDatasetNamePath.invoke(_DCBObject, outDsnPath);

                    // With false, saveUIToDCB also writes the primary, relative and alternate key
                    // settings from the tree or the Key Len field.
                    saveUIToDCB(false);

                    if (protocolCombo.getText().equals("VDB")) {
                        // For VDB, a single null associate is passed first, and then each
                        // alternate key's non-empty name in column 4 or 5 is added as an associate
                        // of the main DCB.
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

                    // The main DCB is saved and unlocked before the index DCBs are built, because
                    // createIndexDCBEntry replaces _DCBObject.
                    _DCB_saveDCB.invoke(_DCBObject);
                    _DCB_unlockDCB.invoke(_DCBObject);

                    List<String> altNameList = new ArrayList<String>();
                    if (protocolCombo.getText().equals("VDB")) {
                        for (TreeItem altItem : alternateItem.getItems()) {
                            altNameList.add(altItem.getText(4).trim());
                            if (!altItem.getText(5).trim().isEmpty()) {
                                altNameList.add(altItem.getText(5).trim());
                            }
                            // Each VDB alternate key can get two extra DCBs: one named by column
                            // 4, and, when column 5 is set, one named by column 5 that relates
                            // back to the output dataset.
                            createIndexDCBEntry(dcbConstructor, false, altItem);
                            createIndexDCBEntry(dcbConstructor, true, altItem);
                        }
                    }

                    Runnable t = new Runnable() {
                        public void run() {
                            doTransform();
                        }
                    };
                    // The transform runs off the UI thread so the window stays responsive;
                    // doTransform reaches widgets only through Display syncExec and asyncExec.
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
                // Only sets flags. The reader loop in doTransform notices killTransform on the
                // next output line and destroys the process; the editor view's own stop flag is
                // set as well.
                killTransform = true;
                editorView.stopConversionJob = true;
            }
        });
        btnStop.setText("Stop");
        btnStop.setEnabled(false);
        btnProf = new Button(btnComposite, SWT.NONE);
        // The start folder comes from the last profile path; when none is stored, from the folder
        // of the last DCB lookup or create-datafile path, with * as the file part. The chosen path
        // is stored back before saveToProfile(true) writes the full profile.
        btnProf.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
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
                        // Example: a stored C:\dcb\cust.dcb becomes C:\dcb\* as the initial file
                        // name.
                        profFileLoc = new org.eclipse.core.runtime.Path(profFileLoc).removeLastSegments(1).append("*").toOSString();
                    }
                }

                dialog.setFileName(profFileLoc);
                profFileLoc = dialog.open();
                if (profFileLoc != null && !profFileLoc.isEmpty()) {
                    store.putValue(HEIRLOOM_TRANSFORM_PROFILE_DIR, profFileLoc);
                    saveToProfile(true);
                }
            }
        });
        btnProf.setText("Save Profile...");
        btnProf.setToolTipText("Save Transform profile");
        btnProfLoad = new Button(btnComposite, SWT.NONE);
        // Uses the same start-folder rules as Save Profile, stores the chosen path, then applies
        // the file through loadProfile.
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
            // Digits-only verifiers for the count, range and record-length fields are attached
            // here, after all of those widgets exist.
            countText.addListener(SWT.Verify, verifyValueListener);
            fromText.addListener(SWT.Verify, verifyValueListener);
            toText.addListener(SWT.Verify, verifyValueListener);
            recMax.addListener(SWT.Verify, verifyValueListener);
            recAvg.addListener(SWT.Verify, verifyValueListener);
        }
        // Saves the size for the caller, unlocks the current DCB, then closes; closing fires the
        // shell listener below, which repeats both steps.
        exitBttn.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                if (dcbEditSize != null) {
                    dcbEditSize[0] = dcbShell.getSize();
                }
                try {
                    _DCB_unlockDCB.invoke(_DCBObject);
                } catch (final Exception e) {
                    ECErrorDialog.openError(TRANSFORM_TITLE, "Exit:", e);
                }
                dcbShell.close();
            }
        });
        // Handles closing through the title bar as well; an unlock failure is shown but does not
        // stop the close.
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
        // For VDB and VSQL, shows the name and path columns at width 130, the table name field and
        // the EBCDIC option, and fills default names. Any other protocol hides them and sets their
        // width back to 0.
        protocolCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (protocolCombo.getText().startsWith("VDB") || protocolCombo.getText().startsWith("VSQL")) {
                    trclmnDataIdxName.setResizable(true);
                    trclmnDataIdxName.setWidth(130);
                    trclmnPathName.setResizable(true);
                    trclmnPathName.setWidth(130);
                    // The default table name is the current dataset name. Each alternate key with
                    // an empty column 4 gets the dataset name plus its index, e.g. CUST_0, CUST_1.
                    if (tblNameText.getText().isEmpty()) {
                        tblNameText.setText(datanameText);
                    }
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        datalocText.setEnabled(false);
                        datalocText.setText(datanameText);
                        btnDataBroswe.setEnabled(false);
                    }
                    for (int i = 0; i < alternateItem.getItemCount(); i++) {
                        if (alternateItem.getItem(i).getText(4).isEmpty()) {
                            alternateItem.getItem(i).setText(4, datanameText + "_" + i);
                        }
                    }
                    tblNameText.setVisible(true);
                    lblTblName.setVisible(true);
                    ebcBinaryCol.setVisible(true);
                } else {
                    // In DB mode the location field comes back into use; an empty location gets
                    // the input path plus _1, e.g. /d/in.dat becomes /d/in.dat_1.
                    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
                        btnDataBroswe.setEnabled(true);
                        datalocText.setEnabled(true);
                        if (datalocText.getText().isEmpty()) {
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
        // Enables record length fields by format family. F uses only the maximum. V uses minimum
        // and maximum, plus average for INDEXED or NUMBERED. U uses none. saveUIToDCB and
        // saveOutputDCBToProfile read this enablement to decide what to write.
        recFormatCmb.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (recFormatCmb.getText().startsWith("F")) {
                    recMin.setEnabled(false);
                    recMax.setEnabled(true);
                    recAvg.setEnabled(false);
                } else if (recFormatCmb.getText().startsWith("V")) {
                    recMin.setEnabled(true);
                    recMax.setEnabled(true);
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
        // INDEXED shows the key tree, NUMBERED shows Key Len, and any other orientation hides both
        // and enables the average length field.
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
                    // Switching to NUMBERED resets Key Len to 1. loadProfile handles keys in
                    // sorted order, with OUTFILE-ORIENT before OUTFILE-RELKEY-LENGTH, so a length
                    // from a profile survives this reset.
                    lenText.setText("1");       // default to 1
                    if (recFormatCmb.getText().startsWith("V")) {
                        recAvg.setEnabled(true);
                    }
                } else {
                    lblKeyinfo.setVisible(false);
                    keyTree.setVisible(false);
                    lblKeyLen.setVisible(false);
                    lenText.setVisible(false);
                    recAvg.setEnabled(true);
                }
            }
        });
        // Set without firing an event; the fields already match, because the count and range
        // inputs start disabled.
        allRadioBttn.setSelection(true);
        scrolledComposite.setContent(composite);
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        // Computed after every widget exists so the scrolled area can show the whole form.
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

  /**
   * Moves the cell editor one editable cell to the left, or to the last editable cell of the
   * previous row. It fakes a left click one pixel inside the target cell's corner and fires the
   * tree's Selection listener, which opens the editor there.
   */
  private void setPrevTreeEditCol(TreeItem item, int col) {

    int idx = -1;
    if (col == 2) {
      idx = 1;
    }
    if (col == 3 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite")) {
      idx = 2;
    }
    if (col == 4) {
      if (item.equals(primaryItem))
          return;
      idx = 3;
    }
    if (idx != -1) {
      mouseButton = 1;
      xcursor = item.getBounds(idx).x + 1;
      ycursor = item.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = item;
      // SWT.CR has the value 13, the same as SWT.Selection, so this notify runs the tree's
      // Selection listener set up in the constructor.
      keyTree.notifyListeners(SWT.CR, event);

      return;
    }

    TreeItem prevCursorItem = getPrevCursorItem(item);
    if (prevCursorItem != null) {
      keyTree.setSelection(prevCursorItem);
      mouseButton = 1;
      // Target column in the previous row: 4 for the Primary root under VDB and for alternate keys
      // under VDB, 3 for other alternate keys, and 2 for primary keys and composite components.
      if (prevCursorItem.equals(primaryItem) && protocolCombo.getText().equals("VDB"))
        idx = 4;
      else if (prevCursorItem.getParentItem().equals(alternateItem))
        if (protocolCombo.getText().equals("VDB"))
          idx = 4;
        else
          idx = 3;
      else if (prevCursorItem.getParentItem().equals(primaryItem))
        idx = 2;
      else  ///  other keys use default of name editing column here
        idx = 2;

      xcursor = prevCursorItem.getBounds(idx).x + 1;
      ycursor = prevCursorItem.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = prevCursorItem;
      keyTree.notifyListeners(SWT.CR, event);
    }
  }

  /**
   * Runs on the background thread started by Start: writes a scratch profile on the UI thread,
   * launches the transform JVM, streams its output into the counters, then reports the outcome and
   * resets the buttons.
   */
  private void doTransform() {
    // A random UUID in the name keeps separate runs from sharing one scratch file in the temp
    // directory.
    String profName = "tprof" + UUID.randomUUID() + ".prof";
    File scratchFile = new File(System.getProperty("java.io.tmpdir"), profName);
    // saveToProfile reads widgets, so it must run on the UI thread; syncExec makes this thread
    // wait until the profile is written.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        try {
          // The canonical scratch path becomes profFileLoc, so saveToProfile writes there and the
          // child process receives the same path.
          profFileLoc = scratchFile.getCanonicalPath();
          saveToProfile(false);
        } catch (IOException e1) {
          MessageDialog.openError(thisShell, TRANSFORM_TITLE, e1.getMessage());
          btnStop.setEnabled(false);
          startBttn.setEnabled(true);
          exitBttn.setEnabled(true);
          return;
        }
      }
    });

    ProcessBuilder builder = new ProcessBuilder();
    builder.redirectErrorStream(true);
    StringBuilder classPath = new StringBuilder();

    // On Windows, where the path separator is ;, the whole classpath is wrapped in double quotes.
    if (File.pathSeparatorChar == ';')
      classPath.append("\"");
    // Classpath order: the runtime jar under the plugin directory, then each comma-separated
    // driver jar from preferences, then in DB mode the DCB table driver jar, each followed by the
    // separator.
    classPath.append(CobolCore.getCobolCore().getPluginDir()).append(File.separatorChar).append("elastic_cobol").append(File.separatorChar)
        .append("ecobol.jar").append(File.pathSeparatorChar);
    String drivers = CobolPlugin.getDefault().getPreferenceStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS);
    if (!drivers.isEmpty()) {
      String[] driverJars = drivers.split(",");
      for (String jar : driverJars) {
        classPath.append(jar).append(File.pathSeparatorChar);
      }
    }
    if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
      classPath.append(System.getProperty("dcb.db.driverjar")).append(File.pathSeparatorChar);
    }

    if (File.pathSeparatorChar == ';')
      classPath.append("\"");
    // Arguments after the class name: the fixed mode word, an empty string or norecvalidate
    // depending on the editor's validateRecord flag, then the scratch profile path.
    builder.command("java", "-cp", classPath.toString(), "com.welbenex.ecs.util.Transform", "eclipsefore",
        editorView.validateRecord ? "" : "norecvalidate", profFileLoc);

    try {
      // Logs the full command before launching it.
      CobolCore.logInfo("AUDIT: Transform process launched: " + builder.command());
      final Process process = builder.start();

      // redirectErrorStream merges error output into standard output, so this one reader sees
      // every line.
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      boolean capturing = false;
      erred = false;
      allMessgs = new StringBuilder();
      while ((processStreamLine = reader.readLine()) != null) {
        // The stop flag is checked only after a line arrives, so a process that prints nothing
        // keeps running until it prints or exits.
        if (killTransform) {
          process.destroyForcibly();
          break;
        }
        // Example: counter:120:118:2:0 gives read 120, written 118, duplicates written 2 and
        // duplicates failed 0. syncExec, not asyncExec, keeps this thread waiting while the labels
        // update, so neither vals nor processStreamLine can change under them.
        if (processStreamLine.startsWith("counter")) {
          String[] vals = processStreamLine.split(":");
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!readLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // read label has been
                // disposed
                readLabel.setText(vals[1]);
                writeLabel.setText(vals[2]);
                lblDupslabel.setText(vals[3]);
                lblDupsfailed.setText(vals[4]);
              }
            }
          });
        } else if (processStreamLine.startsWith("Records read:")) {
          // Single-counter lines keep the text after the first colon, so Records read: 50 shows "
          // 50" with its leading space.
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!readLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // read label has been
                // disposed
                readLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Records written:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!writeLabel.isDisposed()) { // check disposed since there
                // can be a delay where the
                // label has been disposed
                writeLabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Duplicates written:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!lblDupslabel.isDisposed()) { // check disposed since
                // there can be a delay
                // where the label has
                // been disposed
                lblDupslabel.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.startsWith("Duplicate writes failed:")) {
          Display.getDefault().syncExec(new Runnable() {
            public void run() {
              if (!lblDupsfailed.isDisposed()) { // check disposed since
                // there can be a delay
                // where the label has
                // been disposed
                lblDupsfailed.setText(processStreamLine.substring(processStreamLine.indexOf(':') + 1));
              }
            }
          });
        } else if (processStreamLine.endsWith("Generating VDB views:")) {
          // From this line on, every later line that matches none of the prefixes above is kept
          // for the final message.
          capturing = true;
        } else if (processStreamLine.startsWith("[ERROR]")) {
          allMessgs.append(processStreamLine + "\n");
          capturing = true;
          erred = true;
        } else if (capturing)
          allMessgs.append(processStreamLine + "\n");
      }
      reader.close();
    } catch (Exception e) {
      // A read failure is logged and reported asynchronously; the final status step below still
      // runs.
      CobolPlugin.log(e);
      Display.getDefault()
          .asyncExec(() -> MessageDialog.openError(null, "Transform", "Error reading transform output - results may be incomplete"));
    }
    // Final status: an abort takes precedence over an error, which takes precedence over
    // completion. Then the scratch profile is deleted, the stop flag is cleared and the buttons
    // are reset for another run.
    Display.getDefault().syncExec(new Runnable() {
      public void run() {
        if (killTransform) {
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Aborted");
        } else if (erred)
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Error\n" + allMessgs.toString());
        else
          MessageDialog.openInformation(dcbShell, TRANSFORM_TITLE, "Conversion Completed\n" + allMessgs.toString());
        scratchFile.delete();
        killTransform = false;

        btnStop.setEnabled(false);
        startBttn.setEnabled(true);
        exitBttn.setEnabled(true);
      }
    });
  }

  /**
   * Moves right within the row when possible: offset to length, length to duplicates for single
   * alternate keys, duplicates to name under VDB. Otherwise it jumps to the row from
   * getNextCursorItem, opening column 3 of a Composite row or column 1 of any other row.
   */
  private void setNextTreeEditCol(TreeItem item, int col) {

    int idx = -1;
    if (col == 1)
      idx = 2;
    else if (col == 2 && item.getParentItem().equals(alternateItem) && !item.getText(0).equals("Composite"))
      idx = 3;
    else if (col == 3 && protocolCombo.getText().equals("VDB"))
      idx = 4;

    if (idx != -1) { // then we can go right
      mouseButton = 1;
      xcursor = item.getBounds(idx).x + 1;
      ycursor = item.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = item;
      // Fires the Selection listener through the shared value of SWT.CR and SWT.Selection, as in
      // setPrevTreeEditCol.
      keyTree.notifyListeners(SWT.CR, event);

      return;
    }

    // if no match then go down instead
    TreeItem nextCursorItem = getNextCursorItem(item);
    if (nextCursorItem != null) {
      keyTree.setSelection(nextCursorItem);
      mouseButton = 1;
      if (nextCursorItem.getText(0).equals("Composite")) // composite
        idx = 3;
      else
        idx = 1; // just go to component name item
      xcursor = nextCursorItem.getBounds(idx).x + 1;
      ycursor = nextCursorItem.getBounds(idx).y + 1;
      Event event = new Event();
      event.detail = SWT.CR;
      event.item = nextCursorItem;
      keyTree.notifyListeners(SWT.CR, event);
    }
  }

  // get previous legal TreeItem, based on provided current item
  private TreeItem getPrevCursorItem(TreeItem item) {

    // Every matching branch returns a row or null. The row kinds handled are the Primary root,
    // primary keys, direct children of Alternate and composite components.
    while (true) {
      int idx = -1;
      if (item.equals(primaryItem))
        return null; // can go no lower
      else if (item.getParentItem().equals(primaryItem)) {
        // then go to previous child of primary OR primary if is first
        // child
        idx = primaryItem.indexOf(item) - 1;
        if (idx >= 0)
          return primaryItem.getItem(idx);
        else if (protocolCombo.getText().equals("VDB"))
          return primaryItem;
        else
          return null; // end of line
      } else if (item.getParentItem().equals(alternateItem)) {
        // then go back one child, or to primary/alternate if none
        // left
        idx = alternateItem.indexOf(item) - 1;
        if (idx >= 0) {
          // then find if alt index has children
          if (alternateItem.getItem(idx).getItemCount() > 0) {
            // then go into last component of composite key
            int lastChild = alternateItem.getItem(idx).getItemCount() - 1;
            return alternateItem.getItem(idx).getItem(lastChild);
          } else
            return alternateItem.getItem(idx);
        } else if (primaryItem.getItemCount() > 0)
          // return last component in primary
          return primaryItem.getItem(primaryItem.getItemCount() - 1);
        else if (protocolCombo.getText().equals("VDB"))
          return primaryItem;
        else
          return null; // end of line
      } else if (item.getParentItem().getText(0).equals("Composite")) {
        // then go up one level to parent
        idx = item.getParentItem().indexOf(item) - 1;
        // A composite's first component steps back to its own Composite row.
        if (idx >= 0)
          return item.getParentItem().getItem(idx);
        else
          return item.getParentItem();
      }
    }

  }

  /**
   * Builds and saves a separate DCB for one VDB alternate key, named by column 4, or by column 5
   * when primary is true; an empty name means nothing is built. The key's offsets and lengths
   * become that DCB's primary key, it has no alternate keys, and it lives in the output location's
   * folder.
   */
  private void createIndexDCBEntry(Constructor<?> constructor, boolean primary, TreeItem item)
      throws InvocationTargetException, Exception {

    String datasetName;
    if (primary) {
      if (item.getText(5).trim().isEmpty())
        return;
      datasetName = item.getText(5).trim();
    } else {
      if (item.getText(4).trim().isEmpty())
        return;
      datasetName = item.getText(4).trim();
    }

    // Example: location C:\out\CUST with name CUST_0 gives the path C:\out\CUST_0. With no
    // separator, lastIndexOf returns -1 and the path is just the name.
    int lastIndexOf = datalocText.getText().lastIndexOf(File.separatorChar);

    // A variable of type Object holding null makes invoke pass one null argument; a bare null
    // literal would instead be taken as the whole argument array.
    Object noAltKeys = null;

    if (_DCBObject != null) {
      _DCB_unlockDCB.invoke(_DCBObject);
    }
    _DCBObject = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(datasetName,
        datalocText.getText().substring(0, lastIndexOf + 1) + datasetName, true);
    _DCB_setDatasetName.invoke(_DCBObject, datasetName);
    _DCB_setDatasetNamePath.invoke(_DCBObject, datalocText.getText().substring(0, lastIndexOf + 1) + datasetName);
    // A Composite row contributes each component in order; a single key contributes its own offset
    // and length.
    if (item.getText(0).equals("Composite")) {
      Integer[] keyOffsets = new Integer[item.getItemCount()];
      Integer[] keyLengths = new Integer[item.getItemCount()];
      int i = 0;
      for (TreeItem child : item.getItems()) {
        keyOffsets[i] = Integer.valueOf(child.getText(1));
        keyLengths[i] = Integer.valueOf(child.getText(2));
        i++;
      }
      // Wrapping the array in Object[] passes it as one argument, instead of spreading its
      // elements as separate arguments.
      _DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffsets });
      _DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLengths });
    } else {
      Integer[] keyOffsets = new Integer[] { Integer.valueOf(item.getText(1)) };
      Integer[] keyLengths = new Integer[] { Integer.valueOf(item.getText(2)) };
      _DCB_setKeyOffset.invoke(_DCBObject, new Object[] { keyOffsets });
      _DCB_setKeyLength.invoke(_DCBObject, new Object[] { keyLengths });
    }
    _DCB_setAltKeyOffsets.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyLengths.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyDuplicates.invoke(_DCBObject, noAltKeys);
    _DCB_setAltKeyGroups.invoke(_DCBObject, noAltKeys);

    // save the remaining UI fields to the dcb
    saveUIToDCB(true);
    // saveUIToDCB(true) already set relate to the table name for VDB; the column-5 DCB replaces it
    // with outDsnName. The column-4 DCB records column 5 as its path and, after a null associate,
    // as its associate.
    if (primary && !item.getText(5).trim().isEmpty())
      _DCB_setRelate.invoke(_DCBObject, outDsnName);
    if (!primary && !item.getText(5).trim().isEmpty()) {
      _DCB_setPath.invoke(_DCBObject, item.getText(5).trim());
      _DCB_addAssocName.invoke(_DCBObject, new Object[] { null });
      _DCB_addAssocName.invoke(_DCBObject, item.getText(5).trim());
    }

    _DCB_saveDCB.invoke(_DCBObject);
    _DCB_unlockDCB.invoke(_DCBObject);

  }

  // get next legal TreeItem, based on provided current item
  private TreeItem getNextCursorItem(TreeItem item) {

    // Walks forward in display order. The Primary root drops to its first key or moves on to
    // Alternate; Alternate and Composite rows drop to their first child; a key moves to its next
    // sibling; the last primary key continues at Alternate; the last component of a composite
    // moves to the row after it. null means the end of the tree.
    while (true) {
      int idx = -1;
      if (item.equals(primaryItem)) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else {
          // continue re-enters the loop with Alternate, so an empty Primary passes straight to the
          // first alternate entry.
          item = alternateItem; // if no items then go to alternate
          // and continue
          continue;
        }
      } else if (item.equals(alternateItem)) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else
          return null; // end of line
      } else if (item.getText(0).equals("Composite")) {
        if (item.getItemCount() > 0)
          return item.getItem(0); // drop down to first item
        else
          return null; // end of line
      }

      idx = item.getParentItem().indexOf(item) + 1;
      // After the last primary key, item becomes Alternate and the loop returns Alternate's first
      // child or null.
      if (item.getParentItem().equals(primaryItem)) {
        if (idx < primaryItem.getItemCount())
          return primaryItem.getItem(idx);
        else
          item = alternateItem; // just continue at alternate level
      } else if (item.getParentItem().equals(alternateItem)) {
        if (idx < alternateItem.getItemCount())
          return alternateItem.getItem(idx);
        else
          return null; // end of line
      } else if (idx < item.getParentItem().getItemCount()) // composite
        return item.getParentItem().getItem(idx);
      else {
        TreeItem parentItem = item.getParentItem();
        // at end of components of composite key, so
        // find the key after the parent, if any
        int grandIdx = parentItem.getParentItem().indexOf(parentItem) + 1;
        if (grandIdx < parentItem.getParentItem().getItemCount())
          return parentItem.getParentItem().getItem(grandIdx);
        else
          return null; // end of line
      }
    }
  }

    /**
     * Copies the output widgets into _DCBObject through the setter handles. With tbl true the key
     * settings are skipped, because createIndexDCBEntry sets its own keys; record lengths,
     * protocol, charset and the VDB reuse and relate values are written in both cases.
     */
    private void saveUIToDCB(boolean tbl) throws Exception

    {
    	Object nil = null;
        String fixedFormat = "F";
        // Only the code before the first space is stored: for example, FB - Fixed block becomes
        // FB.
        _DCB_setOrientation.invoke(_DCBObject, orientationCmb.getText().split(" ")[0]);
        _DCB_setRecordFormat.invoke(_DCBObject, recFormatCmb.getText().split(" ")[0]);

        if (!tbl)
        {	
        	// Visibility stands for orientation here: the key tree means INDEXED and Key Len means
        	// NUMBERED; any other orientation clears both primary key settings.
        	if (keyTree.isVisible())
        	{
	            int ix = 0;
	            Integer[] offsets = new Integer[primaryItem.getItemCount()];
	            Integer[] lengths = new Integer[primaryItem.getItemCount()];
	            for (TreeItem ti : primaryItem.getItems())
	            {
	            	offsets[ix] = Integer.parseInt(ti.getText(1));
	            	lengths[ix++] = Integer.parseInt(ti.getText(2));
	            }
	            // The (Object) cast passes the whole Integer[] as one argument, rather than
	            // letting it serve as the varargs array itself.
	            _DCB_setKeyOffset.invoke(_DCBObject, (Object)offsets);
	            _DCB_setKeyLength.invoke(_DCBObject, (Object)lengths);
        	}
        	else if (lenText.isVisible())
        	{
        		_DCB_setKeyOffset.invoke(_DCBObject, nil);
        		// A relative key has no offset, only a one-element length array.
        		_DCB_setKeyLength.invoke(_DCBObject, (Object)new Integer[] {Integer.valueOf(lenText.getText())});
        	}
        	else
        	{
        		_DCB_setKeyOffset.invoke(_DCBObject, nil);
        		_DCB_setKeyLength.invoke(_DCBObject, nil);
        	}

            // Flattens alternate keys into parallel arrays. A single key takes one slot with group
            // -1; a composite takes one slot per component, all sharing a group number counted
            // from 0 and the composite's duplicates flag. Example: single [10,5,Y], composite
            // {[0,2],[4,3]} with N, then single [20,1,N] give offsets 10,0,4,20, lengths 5,2,3,1,
            // duplicates true,false,false,false and groups -1,0,0,-1.
            if (keyTree.isVisible() && alternateItem.getItemCount() > 0)
            {
            	int ix = 0;
            	for (TreeItem ti : alternateItem.getItems())
            		if (ti.getItemCount() > 0)
            			ix += ti.getItemCount();
            		else
            			ix++;
            	Integer[] offsets = new Integer[ix];
            	Integer[] lengths = new Integer[ix];
            	Boolean[] duplicates = new Boolean[ix];
            	Integer[] groups = new Integer[ix];
            	ix = 0;
            	int grp = 0;
            	for (TreeItem ti : alternateItem.getItems())
            		if (ti.getItemCount() == 0)
            		{
            			offsets[ix] = Integer.valueOf(ti.getText(1));
            			lengths[ix] = Integer.valueOf(ti.getText(2));
            			duplicates[ix] = ti.getText(3).equals("Y");
            			groups[ix++] = -1;
            		}
            		else
            		{
            			boolean dups = ti.getText(3).equals("Y");
            			for (TreeItem tic : ti.getItems())
            			{
            				offsets[ix] = Integer.valueOf(tic.getText(1));
                			lengths[ix] = Integer.valueOf(tic.getText(2));
                			duplicates[ix] = dups;
                			groups[ix++] = grp;
            			}
            			grp++;
            		}
        		_DCB_setAltKeyOffsets.invoke(_DCBObject, (Object)offsets);
        		_DCB_setAltKeyLengths.invoke(_DCBObject, (Object)lengths);
        		_DCB_setAltKeyDuplicates.invoke(_DCBObject, (Object)duplicates);
        		_DCB_setAltKeyGroups.invoke(_DCBObject, (Object)groups);
            }
            else
            {
        		_DCB_setAltKeyOffsets.invoke(_DCBObject, nil);
        		_DCB_setAltKeyLengths.invoke(_DCBObject, nil);
        		_DCB_setAltKeyDuplicates.invoke(_DCBObject, nil);
        		_DCB_setAltKeyGroups.invoke(_DCBObject, nil);
            }
            
       	}
        
        // The minimum is the typed value when the field is enabled, the maximum for any F format,
        // and null otherwise. Example: FB with maximum 80 stores minimum 80.
        if (recMin.isEnabled())
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMin.getText()));
        }
        else if (recFormatCmb.getText().startsWith(fixedFormat))
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
        }
        else
        {
            _DCB_setRecordMinimum.invoke(_DCBObject, nil);
        }
        // recMax must hold a number here whatever the format, or Integer.valueOf throws.
        _DCB_setRecordMaximum.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
        // The average is written only when its field is enabled, falling back to the maximum when
        // the field is empty.
        if (recAvg.isEnabled())
        {
            if (recAvg.getText().isEmpty())
            {
                _DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recMax.getText()));
            }
            else
            {
                _DCB_setRecordAverage.invoke(_DCBObject, Integer.valueOf(recAvg.getText()));
            }
        }
        if (!protocolCombo.getText().isEmpty())
        {
            _DCB_setProtocol.invoke(_DCBObject, protocolCombo.getText());
        }
        else 
        {
            _DCB_setProtocol.invoke(_DCBObject, nil);
        }
        _DCB_setCharset.invoke(_DCBObject, charsetCombo.getText());
        // VDB output gets reuse false; only the index DCBs built by createIndexDCBEntry (tbl true)
        // also get the table name as relate here.
        if (protocolCombo.getText().equals("VDB"))
        {
            _DCB_setReuse.invoke(_DCBObject, false);
            if (tbl)
                _DCB_setRelate.invoke(_DCBObject, tblNameText.getText());
        }
    }

    /**
     * Expands or collapses every descendant that has children, deepest first, then the item
     * itself.
     */
    private void setTreeState(TreeItem item, boolean expand)
    {
        for (TreeItem ti : item.getItems())
        {
            if (ti.getItemCount() > 0)
            {
                setTreeState(ti, expand);
            }
        }
        item.setExpanded(expand);
    }
         
    /**
     * Shows the already-built window without loading any DCB, packs it to its preferred size and
     * runs the event loop until the shell is disposed.
     */
    public void openDialog2()
    {
        dcbShell.open();
		dcbShell.pack();

		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

    }

	/**
	 * Open the dialog.
	 * 
	 * @param editorView
	 */
	public void openDialog(RecordEditorView editorView, String inDsnName, String inDsnPath,
             Point[] dcbEditSize)
	{
        // The editor view must be stored first, because its DCB location and type are read next
        // and its handles are used later by setSqlConn.
        this.inDsnName = inDsnName;
        this.inDsnPath = inDsnPath;
		this.editorView = editorView;
		
		outDcbLoc.setText(this.editorView.getDcbLocationLbl().getText());
	    outDcbType = this.editorView.dcbtype;
		
		// A blank name or path ends here, before the window opens and before any DCB is created.
		if (inDsnName == null || inDsnPath == null ||
            inDsnName.isEmpty() || inDsnPath.isEmpty())
        {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Dataset name/path cannot be blank");
			return;
		}

        dcbShell.open();
        // Stored only after the name check, so the exit handlers save a size only for a window
        // that actually opened.
        this.dcbEditSize = dcbEditSize;
		
		try
		{
			Class<?>[] cl = new Class[3];
			cl[0] = String.class;
			cl[1] = String.class;
			cl[2] = boolean.class;
			// The input DCB also becomes the current DCB, so loadDCBToUI fills both the input
			// summary and the output widgets from it.
			Constructor<?> cl2 = dcbClass.getConstructor(cl);
			inputDCBObject = cl2.newInstance(inDsnName, inDsnPath, true);
			_DCBObject = inputDCBObject;
			
	        datanameText = inDsnName;

	        // Setting the location runs its modify listener, which derives datanameText, the table
	        // name and outDcbLoc from the input path.
	        datalocText.setText(inDsnPath);
			
	        loadDCBToUI(true);
		}
		catch(Exception e)
		{
			ECErrorDialog.openError(TRANSFORM_TITLE, "openDialog:", e);
		}
		
        setSqlConn();

		// A profile file attached to the editor view is applied on top of the values taken from
		// the DCB.
		if ( this.editorView.getProfileFile() != null &&
			!this.editorView.getProfileFile().isEmpty())
        {
            profFileLoc = this.editorView.getProfileFile();
            loadProfile(profFileLoc);
        }

		// Blocks in the event loop until the window is disposed, so openDialog returns only after
		// the user exits.
		Display display = getParent().getDisplay();
		while (!dcbShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
	
	/**
	 * Fills the output widgets from _DCBObject and, when inputDCB is true, also the input summary
	 * and the input key tree. It then unlocks the DCB and, for VDB indexed output, matches
	 * alternate keys to index datasets listed in the DCB file.
	 */
	private void loadDCBToUI(boolean inputDCB) throws Exception
	{
        TreeItem inPTreeItem = null;
        TreeItem inATreeItem = null;

        // Existing key rows are removed first so a repeated import does not add to them.
        primaryItem.removeAll();
        alternateItem.removeAll();

        String protocol = (String)_DCB_getProtocol.invoke(_DCBObject);
        lastProtocol = "";
        // The combo takes the first list entry whose text plus a colon appears in the DCB's
        // protocol string, e.g. a string containing VDB: selects VDB. With no match, lastProtocol
        // stays empty and the combo keeps its text.
        if (protocol == null || protocol.isEmpty())
        {
            protocolCombo.setText(lastProtocol);
            if (inputDCB)
                inputDcbText.append("Protocol:" + lastProtocol + "\n");
        }
        else
            for (String prot : protocolCombo.getItems())
                if (!prot.isEmpty() && protocol.contains(prot + ":"))
                {
                    lastProtocol = prot;
                    protocolCombo.setText(lastProtocol);
                    if (inputDCB)
                        inputDcbText.append("Protocol:" + lastProtocol + "\n");
                    break;
                }

        if (_DCB_getOrientation.invoke(_DCBObject) != null)
        {
            orientationCmb.setText(_DCB_getOrientation.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Orientation:" + orientationCmb.getText() + "\n");
        }

        if ((Boolean)_DCB_isIndexed.invoke(_DCBObject) )
        {
            if(inputDCB)
            {
	            inputKeyTree.setVisible(true);
	            inPTreeItem = new TreeItem(inputKeyTree, 0);
	            inPTreeItem.setText("Primary");
	            inATreeItem = new TreeItem(inputKeyTree, 0);
	            inATreeItem.setText("Alternate");
            }
            Object obj = _DCB_getKeyOffset.invoke(_DCBObject);
            Object obj1 = _DCB_getKeyLength.invoke(_DCBObject);
            if (obj != null && obj1 != null)
            {
            	Integer[] offsets = (Integer[])obj;
            	Integer[] lengths = (Integer[])obj1;
                // Each primary key row is [offset,length], built from two parallel arrays read
                // from the DCB.
                for (int pos = 0; pos < offsets.length; ++pos)
                {
                    TreeItem ti = new TreeItem(primaryItem, 0);
                    String[] items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "]",
                        offsets[pos].toString(), lengths[pos].toString()};
                    ti.setText(items);
                    if(inputDCB)
                    {
                    	TreeItem tic = new TreeItem(inPTreeItem, 0);
                        tic.setText(items);
                    }
                }
            }
            obj = _DCB_getAltKeyOffsets.invoke(_DCBObject);
            Integer[] offsets = null;
            if (obj != null)
            	offsets = (Integer[])obj;
            if (obj != null && offsets.length > 0)
            {
            	Integer[] lengths = (Integer[])_DCB_getAltKeyLengths.invoke(_DCBObject);
            	Boolean[] duplicates = (Boolean[])_DCB_getAltKeyDuplicates.invoke(_DCBObject);
            	Integer[] groups = (Integer[])_DCB_getAltKeyGroups.invoke(_DCBObject);

                TreeItem curItem = alternateItem;
                TreeItem curIItem = inATreeItem;
            	int lastGrp = -1;
                // Rebuilds composites from the groups array. Group -1 is a single key directly
                // under Alternate, and each change to a new non-negative group opens a Composite
                // row that takes that entry's duplicates flag. Example: groups -1,0,0,-1 give a
                // single key, a two-part composite and another single key.
                for (int pos = 0; pos < offsets.length; ++pos)
                {
                    if (groups[pos] != lastGrp || groups[pos] == -1)
                    {
                    	if (groups[pos] == -1)
                    	{
                    		curItem = alternateItem;
                    		curIItem = inATreeItem;
                    	}
                    	else
                    	{
                    		curItem = new TreeItem(alternateItem, 0);
                    		curItem.setText("Composite");
                    		curItem.setText(3, duplicates[pos] ? "Y" : "N");
                    		if(inputDCB)
                    		{
	                    		curIItem = new TreeItem(inATreeItem, 0);
	                    		curIItem.setText("Composite");
	                    		curIItem.setText(3, duplicates[pos] ? "Y" : "N");
                    		}
                    	}
                        lastGrp = groups[pos];
                    }
                    TreeItem ti = new TreeItem(curItem, 0);
                    String[] items;
                    if (curItem == alternateItem)
                    	items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "," + 
                    		(duplicates[pos] ? "Y" : "N") + "]",
                    	offsets[pos].toString(), lengths[pos].toString(), duplicates[pos] ? "Y" : "N"};
                    else
                    	items = new String[] {"[" + offsets[pos] + "," + lengths[pos] + "]",
                            offsets[pos].toString(), lengths[pos].toString()};
                    ti.setText(items);
                    if(inputDCB)
                    {
                    	TreeItem tic = new TreeItem(curIItem, 0);
                        tic.setText(items);
                    }
                }
            }
            // Every root with children is expanded so all loaded keys are visible.
            for (TreeItem ti : keyTree.getItems())
                if (ti.getItemCount() > 0)
                    setTreeState(ti, true);
            
            if(inputDCB)
            {
	            for (TreeItem ti : inputKeyTree.getItems())
	                if (ti.getItemCount() > 0)
	                    setTreeState(ti, true);
            }
        }
        else if ((Boolean)_DCB_isNumbered.invoke(_DCBObject))
        {
        	// A numbered DCB keeps its relative key length as the first element of the key length
        	// array.
        	Object obj = _DCB_getKeyLength.invoke(_DCBObject);
        	if (obj != null)
        	{
	            lenText.setText(((Integer[])obj)[0].toString());
	            if (inputDCB)
	            	inputDcbText.append("Relative Key Length:" + lenText.getText() + "\n");
        	}
        }

        // A missing minimum disables the field; only the record format listener enables it again.
        if (_DCB_getRecordMinimum.invoke(_DCBObject) != null)
        {
            recMin.setText(_DCB_getRecordMinimum.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Min:" + recMin.getText() + "  ");
        }
        else
            recMin.setEnabled(false);
        if (_DCB_getRecordMaximum.invoke(_DCBObject) != null)
        {
            recMax.setText(_DCB_getRecordMaximum.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Max:" + recMax.getText() + "  ");
        }
        if (_DCB_getRecordAverage.invoke(_DCBObject) != null)
        {
            recAvg.setText(_DCB_getRecordAverage.invoke(_DCBObject).toString());
            if (inputDCB)
            	inputDcbText.append("Rec Avg:" + recAvg.getText() + "  ");
        }
        if (inputDCB)
        	inputDcbText.append("\n");

        String fbk = null;
        if (_DCB_getRecordFormat.invoke(_DCBObject) != null)
        {
            // The trailing space makes the prefix match exact: F becomes "F ", which starts F -
            // Fixed but not FB - Fixed block.
            fbk = _DCB_getRecordFormat.invoke(_DCBObject).toString() + " ";
            for (String recf : RECFORMAT_VALUES)
                if (recf.startsWith(fbk))
                {
                    recFormatCmb.setText(recf);
                    if (inputDCB)
                    	inputDcbText.append("Format:" + recFormatCmb.getText() + "\n");
                    break;
                }   
        }
        String cs = (String)_DCB_getCharset.invoke(_DCBObject);
        // The charset is shown trimmed and upper-cased, whichever case the DCB stores.
        charsetCombo.setText(cs.trim().toUpperCase());
        if (inputDCB)
        	inputDcbText.append("Charset:" + charsetCombo.getText() + "\n");

        // The DCB is unlocked before its file is read for VDB relations; only the getDcbPath
        // handle is used after this point.
        _DCB_unlockDCB.invoke(_DCBObject);
        
        if (protocolCombo.getText().equals("VDB") && orientationCmb.getText().equals("INDEXED"))
        {
            // Lines ending in -relate=<dataset> give the text before -relate= as a related index
            // dataset; whole lines holding -keyoff= or -keylen= are kept for matching.
            String rpn = "-relate=" + datanameText;
            ArrayList<String> relbpaths = new ArrayList<String>();
            ArrayList<String> keys = new ArrayList<String>();
            String dcbPath = (String)_DCB_getDcbPath.invoke(_DCBObject);
            if (dcbPath != null)
            {
	            BufferedReader br = new BufferedReader(new FileReader(dcbPath));
	
	            String line;
	            while ((line = br.readLine()) != null)
	                if (line.endsWith(rpn))
	                    relbpaths.add(line.split("-relate=")[0]);
	                else if(line.contains("-keylen=") || line.contains("-keyoff="))
	                    keys.add(line);
            br.close();
            }

            // An alternate key is matched to a related dataset when that dataset's kept lines
            // include both its offsets and its lengths, e.g. IDX1-keyoff=0,4 and IDX1-keylen=2,3
            // for a composite of [0,2] and [4,3]. The first match goes into column 4, or into
            // column 5 when 4 is already filled.
            for (TreeItem ti : alternateItem.getItems())
            {
                String keyoffs = "";
                String keylens = "";
                if (ti.getText(0).equals("Composite"))
                    for (TreeItem tic : ti.getItems())
                    {
                        keyoffs += (keyoffs.isEmpty() ? "-keyoff=" + tic.getText(1) : "," + tic.getText(1));
                        keylens += (keylens.isEmpty() ? "-keylen=" + tic.getText(2) : "," + tic.getText(2));
                    }
                else
                {
                    keyoffs = "-keyoff=" + ti.getText(1);
                    keylens = "-keylen=" + ti.getText(2);
                }
                for (String path : relbpaths)
                {
                    if (keys.contains(path + keyoffs) && keys.contains(path + keylens))
                    {
                        if (ti.getText(4).isEmpty())
                            ti.setText(4, path);
                        else
                            ti.setText(5, path);
                        break;
                    }
                }
            }
            // The input tree gets the same matching, but only column 4 is filled.
            if(inputDCB)
            {
                for (TreeItem ti : inATreeItem.getItems())
                {
                    String keyoffs = "";
                    String keylens = "";
                    if (ti.getText(0).equals("Composite"))
                        for (TreeItem tic : ti.getItems())
                        {
                            keyoffs += (keyoffs.isEmpty() ? "-keyoff=" + tic.getText(1) : "," + tic.getText(1));
                            keylens += (keylens.isEmpty() ? "-keylen=" + tic.getText(2) : "," + tic.getText(2));
                        }
                    else
                    {
                        keyoffs = "-keyoff=" + ti.getText(1);
                        keylens = "-keylen=" + ti.getText(2);
                    }
                    for (String path : relbpaths)
                    {
                        if (keys.contains(path + keyoffs) && keys.contains(path + keylens))
                        {
                            ti.setText(4, path);
                            break;
                        }
                    }
                }
                inputKeyTree.getColumn(4).setResizable(true);            
                inputKeyTree.getColumn(4).setWidth(150); 
                // Add default table names when undefined
                if (inPTreeItem.getText(4).isEmpty())
                	inPTreeItem.setText(4, datanameText);
                // Unnamed input entries default to the dataset name for Primary and to the dataset
                // name plus the entry index for alternates, e.g. CUST_0.
                for (int ti = 0; ti < inATreeItem.getItemCount(); ++ti)
                    if (inATreeItem.getItem(ti).getText(4).isEmpty())
                        inATreeItem.getItem(ti).setText(4, datanameText + "_" + ti);
            }
        }
	}
	/// Checks if input is valid
	private boolean validateInput(boolean skipGdg) {
		// Runs its checks in this order and stops at the first failure with a dialog. On success,
		// outDsnName and outDsnPath are set and recFrom and recTo are filled; skipGdg true leaves
		// a (+1) suffix unresolved in the output path.
		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Log file not specified");
			return false;
		}
		recTo = 0;
		recFrom = 0;
		// The assignment inside the condition stores the count in recFrom, and a count of 0 fails.
		// Example: count 500 gives recFrom 500 and recTo 0.
		if (countRadioBttn.getSelection()
				&& (countText.getText().isEmpty() || (recFrom = Integer
						.valueOf(countText.getText())) == 0)) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid count value");
			return false;
		}
		// Range 10 to 20 sets recFrom 10 and recTo 20; 20 to 10 fails because from is greater than
		// to, while equal ends pass.
		if (rangeRadioBttn.getSelection()
				&& (fromText.getText().isEmpty()
						|| toText.getText().isEmpty()
						|| (recFrom = Integer.valueOf(fromText.getText())) > (recTo = Integer
								.valueOf(toText.getText())))) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid range value");
			return false;

		}

		if (datalocText.isVisible() && datalocText.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid output dataset location");
			return false;
		}
		if (datalocText.isVisible() && datalocText.getText().equals(inDsnPath)) {
			MessageDialog
					.openError(dcbShell, TRANSFORM_TITLE,
							"Input/Output file names match");
			return false;
		}

		// A VDB: or VSQL: prefix selects that protocol and is removed from the location, e.g.
		// VSQL:CUST becomes CUST; in DB mode a VDB: prefix is left in place.
		if (datalocText.getText().startsWith("VDB:")) {
			protocolCombo.setText("VDB");
			if (!"true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
				String text = datalocText.getText();
				String dsn = text.substring(text.indexOf(':') + 1);
				datalocText.setText(dsn);
			}
		} else if (datalocText.getText().startsWith("VSQL:")) {
			protocolCombo.setText("VSQL");
			String text = datalocText.getText();
			String dsn = text.substring(text.indexOf(':') + 1);
			datalocText.setText(dsn);
		}
		// Outside DB mode, the output folder (the location up to and including its last separator)
		// must be writable, since the DCB file is created there.
		if (!"true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
			int lastIndexOf = datalocText.getText().lastIndexOf(
					File.separatorChar);
			if (!new File(datalocText.getText().substring(0, lastIndexOf + 1))
					.canWrite()) {
				MessageDialog
						.openError(
								dcbShell,
								TRANSFORM_TITLE,
								"Cannot create  Dataset Control Block (DCB) to hold descriptive dataset information at "
										+ datalocText.getText().substring(0,
												lastIndexOf + 1)
										+ ".dcb\nCheck directory permissions and ownership.");
				return false;
			}
		}

		// An indexed output needs at least one primary key, and a numbered output needs a relative
		// key length above 0.
		if (keyTree.isVisible() && primaryItem.getItemCount() == 0) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Primary key not specified");
			return false;
		}

		if (lenText.isVisible()
				&& (lenText.getText().isEmpty() || Integer.parseInt(lenText
						.getText()) == 0)) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Relative key value not specified");
			return false;
		}
		if (recMin.isVisible() && recMin.isEnabled()
				&& recMin.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Minimum record length not specified");
			return false;
		}
		if (recMax.isVisible() && recMax.isEnabled()
				&& recMax.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Maximum record length not specified");
			return false;
		}
		// An empty, enabled average is filled from the maximum instead of being rejected.
		if (recAvg.isVisible() && recAvg.isEnabled()
				&& recAvg.getText().isEmpty()) {
			recAvg.setText(recMax.getText());
		}

		if (charsetCombo.getText().trim().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Charset needs to be specified");
			charsetCombo.setFocus();
			return false;
		}

		// Test if this charset exists
		try {
			// Decoding a few bytes with the named charset throws UnsupportedEncodingException when
			// the JVM does not support the name; the decoded text is discarded.
			new String(new byte[] { 'B', 'C', 'D', 'E', 'F', '1', '2', '3',
					'4' },
					charsetCombo.getText().trim().toUpperCase()); 
		} catch (UnsupportedEncodingException e) {
			MessageDialog.openWarning(dcbShell, TRANSFORM_TITLE, "UnsupportedEncodingException Exception: " 
					+ e.getMessage() + "\n Java does not support the charset/codepage.");
			charsetCombo.setFocus();
			return false;
		}
		// Base name and path, before the GDG and VDB rules below adjust them.
		outDsnName = datanameText;
		outDsnPath = datalocText.getText();

		// A +1 relative generation becomes the next concrete generation in the base folder.
		// Example: location /d/MY.GDG(+1) gives the base folder /d/MY.GDG and the base name
		// MY.GDG.
		if (!skipGdg && outDsnName.endsWith("(+1)")) {
			String pathToGdgBase = outDsnPath.substring(0,
					outDsnPath.lastIndexOf('('));
			File gdgBaseDir = new File(pathToGdgBase);
			if (gdgBaseDir.exists()) {
				if (!gdgBaseDir.isDirectory()) {
					MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
							"Output file already exists as an non gdg file"); 
					return false;
				}
				int nextGen;
				// DB mode: uses the DCB table to get the next generation.
				String gdgBaseName = datanameText.substring(0, datanameText.lastIndexOf('(')).toUpperCase();
				if (outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {
					nextGen = resolveGDGGenerationFromDB(gdgBaseName,
							pathToGdgBase);
					if (nextGen < 0) {
						return false; // a negative generation means the lookup failed
					}
				} else { // Flat file mode: use the G0000V00 files to get the next gen.
					// In flat-file mode, names shaped like G0001V00 in the base folder are the
					// generations; the four digits after G are the generation number.
					String[] gdgGens = gdgBaseDir.list((dir, name) -> {
						return name.matches("G\\d\\d\\d\\dV\\d\\d"); 
					});

					if (gdgGens == null || gdgGens.length == 0) {
						nextGen = 1;
					} else {
						Arrays.sort(gdgGens);
						int[] nGen = new int[gdgGens.length];
						for (int i = 0; i < gdgGens.length; i++)
							nGen[i] = Integer.parseInt(gdgGens[i].substring(1, 5));
						// The newest generation is the highest number, unless the largest gap
						// between sorted numbers is 5000 or more, which is read as the numbering
						// having rolled over; then the number just before that gap is newest.
						// Example: 1,2,3 gives 3 and next 4; 1,2,9998,9999 has gap 9996 after 2,
						// so next is 3.
						int nextAvail = nGen[nGen.length - 1];
						int nextMaxDistance = 0, nextIndex = -1;
						for (int i = 1; i < nGen.length; i++) {
							int distance = nGen[i] - nGen[i - 1];
							if (distance > nextMaxDistance) {
								nextMaxDistance = distance;
								nextIndex = i;
							}
						}
						if (nextMaxDistance >= 5000) {
							nextAvail = nGen[nextIndex - 1];
						}
						// (n - 1 + 1) % 9999 + 1 equals n + 1 for n below 9999, and 1 for n =
						// 9999.
						nextGen = (nextAvail - 1 + 1) % 9999 + 1; // wraps around after G9999
					}
				}
				// Example: generation 4 formats as G0004V00, and after removing (+1) the path
				// becomes /d/MY.GDG/G0004V00.
				outDsnName = String.format("G%04dV%02d", nextGen, 0);
				outDsnPath = outDsnPath.replaceFirst("\\(\\+1\\)", "").concat(
						File.separatorChar + outDsnName);
			} else {
				// A missing base folder is an error under the mainframe GDG protocol; otherwise
				// the folder is created and the first generation, G0001V00, is used.
				if (mainframeGdgProtocolBttn.getSelection()) {
					MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
							"[ERROR] GDG BASE " + gdgBaseDir.getName().toUpperCase()
									+ " IS NOT DEFINED");
					return false;
				} else {
					try {
						Files.createDirectory(Paths.get(pathToGdgBase));
						outDsnName = "G0001V00";
						outDsnPath = outDsnPath.replaceFirst("\\(\\+1\\)", "")
								.concat(File.separatorChar + outDsnName);
					} catch (IOException e) {
						MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
								"Error creating GDG directory" + e.getMessage()); 
						return false;
					}
				}
			}
		}

		// VDB needs a table name, and asks for confirmation before letting the output DCB entry
		// overwrite the input one.
		if (protocolCombo.getText().equals("VDB")) {
			if (tblNameText.getText().trim().isEmpty()) {
				MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
						"Output DSN name not specified");
				return false;
			} else if (inDsnPath.equals(outDsnPath)
					&& !MessageDialog.openConfirm(dcbShell, TRANSFORM_TITLE,
							"Output DSN name matches input DSN name. This will cause the output "
									+ "DCB entry to overwrite the existing input DCB entry. Continue?")) {
				return false;
			}
		}

		// Example: location C:\out\X with table CUST gives outDsnName CUST and outDsnPath
		// C:\out\CUST. With no separator, the path is left as it was.
		if (protocolCombo.getText().equals("VDB")) {
			//
			// In VDB mode the output DSN name comes from the table name field
			//
			outDsnName = tblNameText.getText();
			int lastIndexOf = datalocText.getText().lastIndexOf(
					File.separatorChar);
			if (lastIndexOf != -1) {
				outDsnPath = datalocText.getText().substring(0,
						lastIndexOf + 1)
						+ outDsnName;
			}
		}
		return true;
	}
	
	/// Sets the SQL connection settings
	private void setSqlConn() {
		
		// Finds the active connection named in preferences among the stored settings, copies its
		// fields into the SQL fields, registers it with the global connection set through the
		// editor view's handles and shows a summary. With no match, the fields keep their values
		// and the summary is empty.
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
		// In the old format, entries ended with true or false followed by #. The rewrite puts the
		// new delimiter after those words, and the converted string is saved back at once.
		String conn_settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS).replaceAll(
				"(?i:(true|false)(#))", "$1" + SqlConnDialog.newDelim); // Converts the old entry delimiter to the new one
        store.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS, conn_settings); // Store back the converted settings.
		String connName = store.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
		if (!conn_settings.isEmpty()) {
			// Each entry is a comma-separated list: name, user, password, url, driver, autocommit,
			// isolation, catalog, readonly, use batch, batch size.
			conn_settings = conn_settings.replaceAll(SqlConnDialog.newDelim, "\n");
			String entries[] = conn_settings.split("\n");
			String name;
			for (String tmp: entries) {
				name = "";
				String[] list = tmp.split(",");
				// Names are compared ignoring case; the optional settings are reset to their
				// defaults before the entry's values are read.
				if (connName.equalsIgnoreCase(list[0])) {
					autocommit = "FALSE";
					isolation = "uncommitted";
					readonly = "FALSE";
					sqlusebatch = "TRUE";
					sqlbatchsize = "1000";
					int i;
					// Empty fields keep their earlier values, except the password, which is
					// cleared. Isolation labels such as Read Committed are mapped to short forms
					// such as committed.
					for (i=0; i<list.length; i++) {
						if (i == 0) {
							name = list[i];
							activeConnInfo += "Conn name=" + list[i] + ", ";
						} else if (i == 1 && !list[i].isEmpty()) {
							user = list[i];
							activeConnInfo += "user=" + list[i] + ", ";						
						}else if ( i == 2) {
							if (list[i].isEmpty()) {
								password = "";
								activeConnInfo += "password=, ";
							} else {
								password = list[i];
								activeConnInfo += "password=" + list[i] + ", ";
							}
						} else if (i == 3 && !list[i].isEmpty()) {
							url = list[i];
							activeConnInfo += "url=" + list[i] + ", ";
						} else if (i == 4 && !list[i].isEmpty()) {
							driver = list[i];
							activeConnInfo += "driver=" + list[i] + ", ";
						} else if (i == 5 && !list[i].isEmpty()) {
							autocommit = list[i];
							activeConnInfo += "autocommit=" + list[i] + ", ";						
						} else if (i == 6 && !list[i].isEmpty()) {
							activeConnInfo += "isolation=" + list[i] + ", ";
							if (list[i].equals("Repeatable Read"))
								isolation="repeatable";
							if (list[i].equals("Read Uncommitted"))
								isolation="uncommitted";
							if (list[i].equals("Read Committed"))
								isolation="committed";
							if (list[i].equals("Serializable"))
								isolation="serializable";
						} else if (i == 7 && !list[i].isEmpty()) {
							catalog = list[i];
							activeConnInfo += "catalog=" + list[i] + ", ";
						} else if (i == 8 && !list[i].isEmpty()) {
							readonly = list[i];
							activeConnInfo += "readonly=" + list[i] + ", ";
						} else if (i == 9 && !list[i].isEmpty()) {
							sqlusebatch = list[i];
							activeConnInfo += "useBatch=" + list[i] + ", ";
						} else if (i == 10 && !list[i].isEmpty()) {
							sqlbatchsize = list[i];
							activeConnInfo += "batchInsertSize=" + list[i] + ", ";
						}
					}
					// An entry of exactly nine fields has no batch settings, so their default
					// values are appended to the summary.
					if (i==9) {
						activeConnInfo += "useBatch=" + sqlusebatch + ", ";						
						activeConnInfo += "batchInsertSize=" + sqlbatchsize;
					}
					try {
						// The static getter is invoked with a null target. The connection is
						// registered with eleven arguments, and the call order differs from the
						// stored order: driver comes before url, and catalog before autocommit.
						Object sqlConnectionsInstance = editorView._VDB_getGlobalSqlConnections.invoke(null);
						editorView._SqlConnections_addConnection.invoke(sqlConnectionsInstance, name, user, password, driver, url, catalog, autocommit, isolation, readonly, sqlusebatch, sqlbatchsize);
					} catch (InvocationTargetException ite) {
						ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",
								ite.getTargetException()); 
					} catch (Exception ex) {
						ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization", ex);
					}
					// Only the first matching entry is used.
					break;
				}
			}			
		}
		activeConnText.setText(activeConnInfo);		
	}

	

	
	
	/**
	 * Resets the form and applies a saved profile. Any failure is logged and shown, and whatever
	 * was applied before the failure stays in place.
	 */
	private void loadProfile(String profFile) {
		Properties myProps = new Properties();
		InputStream is = null;
		try {
			// profDirLoc is taken from profFileLoc rather than from the argument; every caller in
			// this class sets profFileLoc to the same path first.
			if(profFileLoc.indexOf(File.separatorChar) != -1)
				profDirLoc = profFileLoc.substring(0,profFileLoc.lastIndexOf(File.separatorChar));
			else
				profDirLoc = profFileLoc;
			is = new FileInputStream(new File(profFile));
			if(is == null) return;
			myProps.load(is);
			String profVersion = myProps.getProperty("PROF-VERSION");
			// Only a profile whose PROF-VERSION equals CURR_PROF_VERSION is accepted; a missing
			// key is rejected too.
			if(profVersion == null || !profVersion.equals(CURR_PROF_VERSION)) {
				ECErrorDialog.openError("Transform",  "Load Profile Version Error",  new Throwable("PROF-VERSION=" + profVersion));
				is.close();
				return;
			}
			
			Iterator it = myProps.entrySet().iterator();
			String outfileprimoffsets = null;
			String outfileprimlengths = null;
			Map<String, String> indexHash = new HashMap<String, String> ();
			String outfilealtoffsets = null;
			String outfilealtlengths = null;
			String outfilealtdups = null;
			String outfilealtgroups = null;
			
			// Defaults applied before reading: All records, empty key trees and an empty table
			// name. Firing Selection on All disables the count and range fields.
			allRadioBttn.setSelection(true);
			countRadioBttn.setSelection(false);
			rangeRadioBttn.setSelection(false);
			allRadioBttn.notifyListeners(SWT.Selection, new Event());
			primaryItem.removeAll();
			alternateItem.removeAll();
			tblNameText.setText("");
			
			String connInfo = null, sqlConnSettings = null, connName = null;


			
			// sort the entry set based on key

			SortedMap<String,String> sortedMap = new TreeMap<String, String>();
			// Properties is an unordered hash table, so entries are copied into a TreeMap and
			// handled in sorted key order. That fixes the order of side effects, e.g.
			// OUTFILE-DSNPATH before OUTFILE-ORIENT before OUTFILE-PROTOCOL.
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				sortedMap.put((String)pairs.getKey(), (String)pairs.getValue());
			}
			
			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			// The optional SQL settings go back to their defaults so values from an earlier
			// connection do not carry over.
			autocommit = "FALSE";
			isolation = "uncommitted";
			readonly = "FALSE";
			sqlusebatch = "TRUE";
			sqlbatchsize = "1000";
			
			for (Map.Entry<String, String> pairs : sortedMap.entrySet()) {
				if(pairs.getKey().equals("CONVERTCOUNT")) {
					countRadioBttn.setSelection(true);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.setSelection(false);
					countRadioBttn.notifyListeners(SWT.Selection, new Event());
					countText.setText(pairs.getValue());
				}
				else if(pairs.getKey().equals("CONVERTRANGE")) {
					rangeRadioBttn.setSelection(true);
					countRadioBttn.setSelection(false);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.notifyListeners(SWT.Selection, new Event());
					// CONVERTRANGE=10-20 gives from 10 and to 20; any other shape is reported, but
					// loading continues.
					String[] values = pairs.getValue().split("-");
					if(values.length == 2) {
						fromText.setText(values[0]);
						toText.setText(values[1]);
					}
					else
						ECErrorDialog.openError("Transform",  "Load Profile Error",  new Throwable(pairs.getKey() + "=" + pairs.getValue()));
				}
				else if(pairs.getKey().equals("LOGFILE")) {
					// Relative paths are resolved against the profile folder and stored in
					// canonical form, e.g. logs/x.log next to C:\p\a.prof gives C:\p\logs\x.log.
					if(new File(pairs.getValue()).isAbsolute())
						logText.setText(pairs.getValue());
					else {
						File logFile = new File(profDirLoc, pairs.getValue());
						logText.setText(logFile.getCanonicalPath());
					}
					logBttn.setSelection(true);
					logBttn.notifyListeners(SWT.Selection, new Event());
				}				
				else if(pairs.getKey().equals("OUTFILE-DSNPATH")) {
					if(new File(pairs.getValue()).isAbsolute())
						datalocText.setText(pairs.getValue());
					else {
						File logFile = new File(profDirLoc, pairs.getValue());					
						datalocText.setText(logFile.getCanonicalPath());
					}
					// Firing Modify runs the location listener, so the dataset name, table name
					// and GDG checkbox follow the new path.
					datalocText.notifyListeners(SWT.Modify, new Event());
				}				
				else if(pairs.getKey().equals("OUTFILE-ORIENT")) {
					orientationCmb.setText(pairs.getValue());
					orientationCmb.notifyListeners(SWT.Modify, new Event());
				}
				else if(pairs.getKey().equals("OUTFILE-FORMAT")) {
					// A stored code selects the first list entry that starts with it, e.g. V
					// selects V - Variable and FB selects FB - Fixed block.
					String txt = pairs.getValue();
					for(String s : RECFORMAT_VALUES) {
						if(s.startsWith(txt)) {
							recFormatCmb.setText(s);
							recFormatCmb.notifyListeners(SWT.Modify, new Event());
							break;
						}
					}
				}
				else if(pairs.getKey().equals("OUTFILE-PRIMARY-OFFSETS")) {
					// Bracketed lists such as [0, 4] keep only their inner text here. They are
					// split and turned into tree rows after the loop, once the protocol is known.
					outfileprimoffsets = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}
				else if(pairs.getKey().equals("OUTFILE-PRIMARY-LENGTHS")) {
					outfileprimlengths = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}
				else if(pairs.getKey().equals("OUTFILE-RELKEY-LENGTH")) {
					lenText.setText(pairs.getValue());
				}
				else if(pairs.getKey().equals("OUTFILE-ALTKEY-OFFSETS")) {
					outfilealtoffsets = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}
				else if(pairs.getKey().equals("OUTFILE-ALTKEY-LENGTHS")) {
					outfilealtlengths = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}
				else if(pairs.getKey().equals("OUTFILE-ALTKEY-DUPS")) {
					outfilealtdups = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}				
				else if(pairs.getKey().equals("OUTFILE-ALTKEY-GROUPS")) {
					outfilealtgroups = pairs.getValue().substring(1, pairs.getValue().length() - 1);
				}				
				else if(pairs.getKey().equals("OUTFILE-REC-MINIMUM")) {
					recMin.setText(pairs.getValue());
				}
				else if(pairs.getKey().equals("OUTFILE-REC-MAXIMUM")) {
					recMax.setText(pairs.getValue());
				}
				
				else if(pairs.getKey().equals("OUTFILE-REC-AVG")) {
					recAvg.setText(pairs.getValue());
				}
				
				else if(pairs.getKey().equals("OUTFILE-PROTOCOL")) {
					protocolCombo.setText(pairs.getValue());
				}
				
				else if(pairs.getKey().equals("OUTFILE-CHARSET")) {
					charsetCombo.setText(pairs.getValue());
				}
				
				else if(pairs.getKey().equals("OUTFILE-APPEND")) {
					appendBttn.setSelection(pairs.getValue().equalsIgnoreCase("true"));
				}
				
				else if(pairs.getKey().equals("OUTFILE-EOL-PRESERVE")) {
					eolPreserveCombo.setText(pairs.getValue());
				}
				
				else if(pairs.getKey().equals("MAINFRAME-GDG-PROTOCOL")) {
					mainframeGdgProtocolBttn.setSelection(pairs.getValue().equalsIgnoreCase("true"));
				}
				
				else if(pairs.getKey().equalsIgnoreCase("sql.file.useEbcdicBinaryColumn")) {
					ebcBinaryCol.setSelection(pairs.getValue().equalsIgnoreCase("true"));
				}

				else if(pairs.getKey().startsWith("VDB-IDXINFO-")) {
					// Example: VDB-IDXINFO-IDX1=[0, 4][2, 3][PATH] splits on ][ into "[0, 4", "2,
					// 3" and "PATH]". Offsets 0 and 4 pair with lengths 2 and 3 into the lookup
					// key 0:2,4:3, which maps to IDX1,PATH. With only two bracket groups the path
					// is empty, and the key maps to IDX1 alone.
					String[] values = pairs.getValue().split("\\]\\[");
					String[] offsets = values[0].substring(1).split(",");
					String[] lengths;
					String[] dupGroup;
					if(values.length == 2) {
						lengths = values[1].substring(0,values[1].length() - 1).split(",");
						dupGroup = new String[1];
						dupGroup[0] = "";
					}
					else {
						lengths = values[1].split(",");
						dupGroup = new String[1];
						dupGroup[0] = values[2].substring(0,values[2].length() - 1);							
					}
					String index = "";
					for (int i=0; i < offsets.length; i++) {
						if(i != 0)
							index = index + ",";
						index = index + offsets[i].trim() + ":" + lengths[i].trim();
					}
					if(dupGroup.length > 0 && !dupGroup[0].isEmpty())
						indexHash.put(index, pairs.getKey().replaceFirst("VDB-IDXINFO-", "") + "," + dupGroup[0]);
					else
						indexHash.put(index, pairs.getKey().replaceFirst("VDB-IDXINFO-", ""));
				}
				else {
					String sqlkey = pairs.getKey().toLowerCase();
					
					// Matches sql.<name>.<setting> keys, ignoring case. The first match takes the
					// connection name from the second dot-separated part and makes it the active
					// connection in preferences.
					if(sqlkey.matches("(?i)sql\\..*\\.user|sql\\..*\\.password|sql\\..*\\.url|sql\\..*\\.driver|sql\\..*\\.autocommit"
	 	                     +"|sql\\..*\\.isolation|sql\\..*\\.catalog|sql\\..*\\.readonly|sql\\..*\\.useBatchInsert.*")) {
						if(connInfo == null) {
							String[] splitstr = pairs.getKey().split("\\.");
							connInfo = "Conn name=" + splitstr[1];
							connName = splitstr[1];
							store.putValue(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME, splitstr[1]);
							String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
							if(settings.isEmpty())
								sqlConnSettings= splitstr[1];
							else {
								// If a stored entry already starts with this name, the stored
								// settings stay unchanged and the empty string marks that.
								// Otherwise a new entry is appended: the stored text, the
								// delimiter, then the name.
								String res1 = "^" + connName + ",.*";
								String res2 = ".*" + SqlConnDialog.newDelim + connName + ",.*";
								if(settings.matches(res1) || settings.matches(res2))
									sqlConnSettings = "";
								else
									sqlConnSettings = settings + SqlConnDialog.newDelim + splitstr[1];
							}
						}
						// Each matching key adds name=value to the summary, using the part of the
						// key after its last dot.
						connInfo = connInfo + ", " + sqlkey.substring(sqlkey.lastIndexOf('.') + 1)
								+ "=" + pairs.getValue();						
						
						String attr_val = pairs.getValue();
						if(sqlkey.endsWith(".user"))
							user = attr_val;
						else if(sqlkey.endsWith(".password"))
							password = attr_val;
						else if(sqlkey.endsWith(".url"))
							url = attr_val;
						else if(sqlkey.endsWith(".driver"))
							driver = attr_val;
						else if(sqlkey.endsWith(".autocommit"))
							autocommit = attr_val;
						else if(sqlkey.endsWith(".isolation"))
							isolation = attr_val;
						else if(sqlkey.endsWith(".catalog"))
							catalog = attr_val;
						else if(sqlkey.endsWith(".readonly"))
							readonly = attr_val;
						else if(sqlkey.endsWith(".usebatchinsert"))
							sqlusebatch = attr_val;
						else if(sqlkey.endsWith(".batchsize"))
							sqlbatchsize = attr_val;							
					}
				}				
			}
			// After the loop, the connection is registered with the global set, written to
			// preferences when it is new and shown as the active one; batch settings missing from
			// the summary are added with their values.
			if(connInfo != null) {
				if(!connInfo.contains("useBatchInsert="))
					connInfo = connInfo + ", useBatchInsert=" + sqlusebatch;
				if(!connInfo.contains("batchSize="))
					connInfo = connInfo + ", batchSize=" + sqlbatchsize;
				
				// set SQL connection parameters
				
				Object globalSqlConnections = null;
		
				globalSqlConnections = editorView._VDB_getGlobalSqlConnections.invoke(null);
				editorView._SqlConnections_addConnection.invoke(globalSqlConnections, 
						 connName, user, password, driver, url, catalog, 
						 autocommit, isolation, readonly, sqlusebatch, sqlbatchsize);
				
				// The fields are appended in the order setSqlConn reads them: user, password, url,
				// driver, autocommit, isolation, catalog, readonly, use batch, batch size.
				if(!sqlConnSettings.isEmpty()) {
					sqlConnSettings = sqlConnSettings + "," + user;
					sqlConnSettings = sqlConnSettings + "," + password;
					sqlConnSettings = sqlConnSettings + "," + url;
					sqlConnSettings = sqlConnSettings + "," + driver;
					sqlConnSettings = sqlConnSettings + "," + autocommit;
					sqlConnSettings = sqlConnSettings + "," + isolation;
					sqlConnSettings = sqlConnSettings + "," + catalog;
					sqlConnSettings = sqlConnSettings + "," + readonly;
					sqlConnSettings = sqlConnSettings + "," + sqlusebatch;
					sqlConnSettings = sqlConnSettings + "," + sqlbatchsize;	
					store.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS, sqlConnSettings);				
				}			
				activeConnInfo = connInfo;
				activeConnText.setText(activeConnInfo);
			}
			
			// Primary rows are rebuilt only when offsets and lengths have the same count;
			// otherwise no primary rows are added.
			if(outfileprimoffsets != null) {
				String[] offsets = outfileprimoffsets.split("\\s*,\\s*");
				String[] lengths = outfileprimlengths.split("\\s*,\\s*");
				if(offsets.length == lengths.length) {
					for(int i=0; i < offsets.length; i++) {
						TreeItem item = new TreeItem(primaryItem, SWT.None);
						item.setText(0,"[" + offsets[i] + "," + lengths[i] + "]");
						item.setText(1, offsets[i]);
						item.setText(2, lengths[i]);
					}
					Event event = new Event();
					event.item = primaryItem;
					primaryItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand, event);
				}
			}
			
			// Alternate rows are rebuilt only when all four lists have the same length. Group -1
			// makes a single key under Alternate, and a run of equal groups makes one Composite
			// row. Under VDB, each finished key looks up its off:len string in the VDB-IDXINFO map
			// for its names, falling back to the table name plus .IDX.
			if(outfilealtoffsets != null) {
				String[] offsets = outfilealtoffsets.split("\\s*,\\s*");
				String[] lengths = outfilealtlengths.split("\\s*,\\s*");
				String[] dupGroup = outfilealtdups.split("\\s*,\\s*");
				String[] duptxtGroup = outfilealtgroups.split("\\s*,\\s*");
				if(offsets.length == lengths.length &&
				   offsets.length == dupGroup.length &&
				   offsets.length == duptxtGroup.length) {

					// lastgroup is the group of the previous entry, -1 meaning no composite is
					// open; idxItem is the open Composite row and index collects its off:len list.
					String lastgroup = "-1";
					TreeItem idxItem = null;
					String index = "";
					for(int i=0; i < offsets.length; i++) {
						// A single key closes any composite being built, so that composite's
						// collected off:len string is turned into names first.
						if(duptxtGroup[i].equals("-1")) {
							// if last entry for composite key, capture the index file names
							if(protocolCombo.getText().equals("VDB") && 
							   !lastgroup.equals("-1")) {
								String idxinfo = indexHash.get(index);
								if(idxinfo == null)
									idxItem.setText(4, this.tblNameText.getText() + ".IDX");
								else if(idxinfo.indexOf(',') == -1)
									idxItem.setText(4, idxinfo);
								else {
									String[] values = idxinfo.split(",", 2);
									idxItem.setText(4, values[0]);
									idxItem.setText(5, values[1]);
								}
								index = "";
							}
							
							// single index entry item
							lastgroup = duptxtGroup[i];
							idxItem = null;
							TreeItem item = new TreeItem(alternateItem, SWT.None);
							item.setText(0,"[" + offsets[i] + "," + lengths[i] + "," +
										(dupGroup[i].toUpperCase().equals("TRUE") ? "Y" : "N") + "]");
							item.setText(1, offsets[i]);
							item.setText(2, lengths[i]);
							item.setText(3, dupGroup[i].toUpperCase().equals("TRUE") ? "Y" : "N");
							if(protocolCombo.getText().equals("VDB")) {
								String idxinfo = indexHash.get(offsets[i] + ":" + lengths[i]);
								if(idxinfo == null)
									item.setText(4, this.tblNameText.getText() + ".IDX");
								else if(idxinfo.indexOf(',') == -1)
									item.setText(4, idxinfo);
								else {
									String[] values = idxinfo.split(",", 2);
									item.setText(4, values[0]);								
									item.setText(5, values[1]);
								}
							}
						}
						else {
							// composite key entry
							if(idxItem == null || !lastgroup.equals(duptxtGroup[i])) {
								// A new group number also closes the previous composite before the
								// next one opens. Example: groups 0,0,1 build two composites, with
								// lookup keys made from the first two entries and from the third.
								if(protocolCombo.getText().equals("VDB") && 
								   !lastgroup.equals("-1")) {
									String idxinfo = indexHash.get(index);
									if(idxinfo == null)
										idxItem.setText(4, this.tblNameText.getText() + ".IDX");
									else if(idxinfo.indexOf(',') == -1)
										idxItem.setText(4, idxinfo);
									else {
										String[] values = idxinfo.split(",", 2);
										idxItem.setText(4, values[0]);
										idxItem.setText(5, values[1]);
									}
									index = "";
								}
									
								lastgroup = duptxtGroup[i];
								idxItem = new TreeItem(alternateItem, SWT.None);
								idxItem.setText("Composite");
								idxItem.setText(3, dupGroup[i].toUpperCase().equals("TRUE") ? "Y" : "N");
								Event event = new Event();
								event.item = idxItem;
								idxItem.setExpanded(true);
								keyTree.notifyListeners(SWT.Expand, event);

							}
							if(index.isEmpty())
								index = offsets[i] + ":" + lengths[i];
							else
								index = index + "," + offsets[i] + ":" + lengths[i];
								
							TreeItem item = new TreeItem(idxItem, SWT.None);
							item.setText(0,"[" + offsets[i] + "," + lengths[i] + "]");
							item.setText(1, offsets[i]);
							item.setText(2, lengths[i]);
						}						
					}

					// handle last index capture
					if(protocolCombo.getText().equals("VDB") && 
					   !lastgroup.equals("-1")) {
						// The last composite has no following entry to close it, so its names are
						// resolved here.
						String idxinfo = indexHash.get(index);
						if(idxinfo == null)
							idxItem.setText(4, this.tblNameText.getText() + ".IDX");
						else if(idxinfo.indexOf(',') == -1)
							idxItem.setText(4, idxinfo);
						else {
							String[] values = idxinfo.split(",", 2);
							idxItem.setText(4, values[0]);
							idxItem.setText(5, values[1]);
						}
						index = "";
					}
					
					Event event = new Event();
					event.item = alternateItem;
					alternateItem.setExpanded(true);
					keyTree.notifyListeners(SWT.Expand, event);
				}
			}
			// Firing the protocol listener shows or hides the VDB columns and fields to match the
			// loaded protocol.
			protocolCombo.notifyListeners(SWT.Modify, new Event());
			is.close();
		}
		catch (Exception e) {
			CobolPlugin.log(e);
			ECErrorDialog.openError("Transform",  "Load Profile",  e);
		}
	}

	//----------------------------------------------------------------
	private int resolveGDGGenerationFromDB(String GDGName, String outDsnPath) {

		// First get the dcb table location of the output file
		String dcbdbtablepath = outDcbLoc.getText();
		// Returns the next generation number for a GDG whose DCBs live in a database table, or -1
		// after showing an error. Example: [url, user, pass, T, drv, jar] splits into connection
		// string, user, password, table suffix, driver class and driver jar path.
		String dcbdbvals[] = dcbdbtablepath.substring(1, dcbdbtablepath.length() - 1).split(", ");

		String dcbdbconnectstr = dcbdbvals[0];
		String dcbdbusername = dcbdbvals[1];
		String dcbdbpassword = dcbdbvals[2];
		String dcbdbtable = dcbdbvals[3];

		// True when the generations were taken from the gdgprops table
		boolean generationsFromProps = false;

		java.util.ArrayList<String> GDGGenerationCandidates = new java.util.ArrayList<String>();
		String latestGenerationExtension = "";

		try {

			// The driver class is loaded from its jar through a child class loader and connected
			// directly. Driver.connect returns null when the driver does not accept the URL, which
			// the check below reports.
			URLClassLoader childClassLoader = new URLClassLoader(
					new URL[] { new File(dcbdbvals[5]).toURI().toURL() }, 
					Thread.currentThread().getContextClassLoader());
	
			Driver d = (Driver) Class.forName(dcbdbvals[4], true, childClassLoader)
					.getDeclaredConstructor().newInstance();

			java.util.Properties props = new Properties();
			props.put("user", dcbdbusername);
			props.put("password", dcbdbpassword);

			// Get a new connection, use and close it
			try (java.sql.Connection con = d.connect(dcbdbconnectstr, props)) {

				if (null == con) {
					MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
							"JDBC driver did not accept URL: " + dcbdbconnectstr);
					return (-1);
				}
	
				// First checks gdgprops for a row whose filename equals the base name exactly.
				try (PreparedStatement pst = con
						.prepareStatement("SELECT gdg_limit,empty_flag,scratch_flag FROM heirloom.gdgprops WHERE filename = ?;")) {

					pst.setString(1, GDGName);

					try (ResultSet rs = pst.executeQuery()) {

						// Both branches fill GDGGenerationCandidates with suffixes such as
						// G0004V00; only the gdgprops branch also sets latestGenerationExtension
						// and generationsFromProps.
						if (rs.next()) {
							// GDG exists in gdgprops, so extract the generations
							// from dcb table
							try (PreparedStatement gnpst = con
									.prepareStatement(
											"SELECT dsname FROM heirloom.\"DCBDB" + dcbdbtable
													+ "\" WHERE dsname LIKE ? ORDER BY dsname ASC;")) {

								// In LIKE each underscore matches one character, so NAME.G____V__
								// matches names such as NAME.G0004V00. Only the part after the
								// last dot is kept, and ascending order keeps the levels sorted.
								gnpst.setString(1, GDGName + ".G____V__");

								try (ResultSet gnrs = gnpst.executeQuery()) {
									// GDG Levels
									while (gnrs.next()) {

										// GDG Generation
										String generationFileName = gnrs.getString(1);

										GDGGenerationCandidates
												.add(generationFileName
														.substring(generationFileName.lastIndexOf('.') + 1));

									}
								}
							}
						} else {
							// GDG does not exist in gdgprops so use the latest
							// generation recorded there + 1
							boolean recordFound = false;
							// Without an exact base row, generation rows matching the pattern are
							// read oldest first, so the last row read is the newest; no rows at
							// all means the base is undefined.
							try (PreparedStatement gnpst = con
									.prepareStatement(
									"SELECT gdg_limit,empty_flag,scratch_flag,filename,created_date FROM heirloom.gdgprops WHERE filename LIKE ? ORDER BY created_date ASC;")) {

								gnpst.setString(1, GDGName + ".G____V__");
								
								try (ResultSet gnrs = gnpst.executeQuery()) {
									// GDG Levels
									while (gnrs.next()) {
										recordFound = true;
										// GDG Generation
										String generationFileName = gnrs.getString(4);

										latestGenerationExtension = generationFileName.substring(generationFileName.lastIndexOf('.') + 1);

										GDGGenerationCandidates
												.add(latestGenerationExtension);
									}

									// Relative Generation must exist in gdgprops
									if (!recordFound) {
										MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
												"GDG properties not found in gdgprops table for: " + GDGName);
										return (-1);
									}
									generationsFromProps = true;
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE, "GDG properties extraction failed: " + e.getMessage());
			return (-1);
		}

		// No generations at all means this is the first generation, 1.
		if (GDGGenerationCandidates.isEmpty()) {
			// this is the first generation
			return (1);
		}

		// Generations from gdgprops are taken as they are: the next is the newest plus one, with
		// 9999 wrapping to 1. Example: G0007V00 gives 8.
		if(generationsFromProps) {
			// Next generation after the latest one, rolling over after 9999
			return (((Integer.parseInt(latestGenerationExtension.substring(1, 5)) - 1 + 1) % 9999) + 1);
		}
		
		// Keep only the generations whose files exist in the output directory
		GDGGenerationCandidates.removeIf((String candidate) -> !(new File(outDsnPath + File.separatorChar +
	 		candidate)).exists());
	 	
		// Generations from the DCB table count only when their file exists under the output path,
		// e.g. outDsnPath/G0003V00; if none is left, generation 1 is used.
		if (GDGGenerationCandidates.isEmpty()) {
			// this is the first generation
			return (1);
		}

		// Same rollover rule as the flat-file case in validateInput: a largest gap of 5000 or more
		// makes the number before it the newest. Example: levels 2,3,9999 have a gap of 9996
		// before 9999, so the newest is 3 and the next is 4.
		int[] genLevels = new int[GDGGenerationCandidates.size()];
		for (int gndx = 0; gndx < GDGGenerationCandidates.size(); gndx++) {
			genLevels[gndx] = Integer
				.parseInt(GDGGenerationCandidates.get(gndx).substring(1, 5));
		}

		final int ROLLOVERMAX = 5000;
		int initialGap = 0;
		int largestGapIdx = -1;

		// Find the largest gap between consecutive generations; a gap of at least
		// ROLLOVERMAX means the numbering rolled over, so the latest generation
		// is the one just before that gap
		int startLevel = genLevels[genLevels.length - 1];
		for (int gndx = 1; gndx < genLevels.length; gndx++) {
			if ((genLevels[gndx] - genLevels[gndx - 1]) > initialGap) {
				initialGap = genLevels[gndx] - genLevels[gndx - 1];
				largestGapIdx = gndx;
			}
		}

		if (initialGap >= ROLLOVERMAX) {
			startLevel = genLevels[ largestGapIdx - 1 ];
		}

		return (((startLevel - 1 + 1) % 9999) + 1);

	}

	/**
	 * Writes the form state to profFileLoc as a properties file; nothing is written if validation
	 * fails. The Save button passes true and is offered relative paths; doTransform passes false,
	 * which always gives absolute paths.
	 */
	private void saveToProfile(boolean writeDCBToProfile) {

		// skipGdg true keeps a (+1) suffix in outDsnPath, so the profile stores the relative
		// generation path as typed, even after Start has resolved it.
		if (validateInput(true)) {

			isPathsRelative = false;
			if (writeDCBToProfile) {
				if (MessageDialog.openQuestion(dcbShell, TRANSFORM_TITLE,
						"Save file paths relative to profile location?")) {

					isPathsRelative = true;

					// profilePath is the profile's folder; the relative paths below are computed
					// from it with Path.relativize.
					profilePath = Paths.get(
							profFileLoc.substring(0, profFileLoc.lastIndexOf(File.separatorChar)));
				}
			}

			try {

				// ISO-8859-1 is the encoding Properties.load uses for a byte stream, which is how
				// loadProfile reads the file back.
				profFile = new PrintWriter(profFileLoc, "ISO-8859-1");
				profFile.println(
						"#Example Software Inc. Elastic Common Record Editor Transform Profile");
				profFile.println(
						"#This file is generated by the [Save Profile] option in the Transform feature of the Elastic Common Record Editor");
				profFile.println(
						"#To run the transform feature from the command prompt use the following command:");
				profFile.println(
						"#    java -cp [/path/to/ecoboljar;/path/to/sqldrivers] com.welbenex.ecs.util.Transform ");
				profFile.println(
						"#             [help] [quietmode] [warnxfdcharset] [norecvalidate] [badrecordexit] [key=value] myfile.prof");
				profFile.println("#");
				profFile.println("#    help       - Display help Information");
				profFile.println("#");
				profFile.println("#    quietmode  - Display only final count of records converted");
				profFile.println("#");
				profFile.println(
						"#    warnxfdcharset - If the XFD Charset does not match the load file charset, issue a warning but do not exit");
				profFile.println("#                     Default behavior is to exit");
				profFile.println("#");
				profFile.println(
						"#     norecvalidate - Specifying this option prevents validation of the record length to the various fields in the record layout");
				profFile.println("#                     Default behavior is to perform validation");
				profFile.println("#");
				profFile.println(
						"#    badrecordexit - For bad record situations such as invalid size etc issue a warning and exit");
				profFile.println(
						"#                    Default behavior is to issue a warning and continue");
				profFile.println("#");
				profFile.println(
						"#    key:value   - Override key:value specified in .prof file");
				profFile.println(
						"#                  For e.g. OUTFILE-ALTKEY-OFFSETS:\"[3, 2]\" ");
				profFile.println(
						"#                  Note: Value for Key:Value pairs that contains spaces should be enclosed within quotes");
				profFile.println(
						"#                  The following are the Key:Value pairs that may be specified");
				profFile.println("#");
				profFile.println("#sql.<conn-name>.user=<active sql connection user name>");
				profFile.println(
						"#sql.<conn-name>.password=<active sql connection password>");
				profFile.println(
						"#sql.<conn-name>.url=<active sql connection url>");
				profFile.println(
						"#sql.<conn-name>.driver=<active sql connection driver location>");
				profFile
						.println("#sql.<conn-name>.autocommit=<active sql connection auto commit (true|false)>");
				profFile
						.println("#sql.<conn-name>.isolation=<active sql connection isolation (repeatable|uncommitted|committed|serializable)>");
				profFile.println(
						"#sql.<conn-name>.catalog=<active sql connection catalog>");
				profFile.println("#sql.<conn-name>.readonly=<active sql connection readonly"
						+ " (true|false)>");
				profFile.println("#sql.file.useBatchInsert=<active sql connection "
						+ "batch insert mode (true|false)>");
				profFile.println("#sql.file.useBatchInsert.batchSize=<active"
						+ " sql connection batch insert size");
				profFile.println("#");
				profFile.println(
						"#DCBDB-MODE=true|false (true when dcb info is stored in a database instead of flat file");
				profFile.println(
						"#The following attributes begining with DCBDB- apply for DCBDB-MODE=true");
				profFile.println("#    DCBDB-DRIVER=<Driver-info>");
				profFile.println("#    DCBDB-URL=<Url-conn-info>");
				profFile.println("#    DCBDB-USER=<Database user>");
				profFile.println("#    DCBDB-PASS=<Database password>");
				profFile
						.println("#    DCBDB-TBLEXT=<Extension for dcb table>");
				profFile.println(
						"#    DCBDB-DRIVER-JAR=<Driver jar location>");
				profFile.println("#");
				profFile.println(
						"#LOGFILE=path/to/logfile  [On Windows use \\\\ as file path separator]");
				profFile.println(
						"#INFILE-DSNPATH=path/to/input/dataset  [On Windows use \\\\ as file path separator]");
				profFile.println(
						"#INFILE DSN Attributes - The list of dsn attributes for the input file. If not specified");
				profFile.println(
						"#                        then dcb located in the data file folder is used for attributes.");
				profFile.println("#CONVERTCOUNT=n   (n is the number of records to be converted)");
				profFile.println(
						"#CONVERTRANGE=n-m (n-m is the range of records to be converted)");
				profFile.println(
						"#OUTFILE-APPEND=TRUE|FALSE   Default behavior is to create new files. Set to TRUE to append.");
				profFile.println(
						"#MAINFRAME-GDG-PROTOCOL=true|false (true enforces GDG base must exist before generation creation)");
				profFile.println(
						"#OUTFILE-EOL-PRESERVE=CRLF|LF|CR (Preserve indicated EOL characters asis)");
				profFile.println(
						"#OUTFILE-DSNPATH=path/to/output/dataset [On Windows use \\\\ as file path separator]");
				profFile.println(
						"#OUTFILE-ORIENT=INDEXED|NONINDEXED|LINEAR|NUMBERED|LINESEQUENTIAL   (file orientation)");
				profFile.println(
						"#OUTFILE-FORMAT=F|FS|V|U|FB|VB|FBS|VBS|FBA|VBA      (file format) ");
				profFile.println("#OUTFILE-PRIMARY-OFFSETS=[n, m, ....] (primary key offsets)");
				profFile.println("#OUTFILE-PRIMARY-LENGTHS=[n, m, ....] (primary key lengths)");
				profFile.println("#OUTFILE-RELKEY-LENGTH=n              (relative key length)");
				profFile.println("#OUTFILE-ALTKEY-OFFSETS=[n, m, ....] (alternate key offsets)");
				profFile.println("#OUTFILE-ALTKEY-LENGTHS=[n, m, ....] (alternate key lengths)");
				profFile.println(
						"#OUTFILE-ALTKEY-DUPS=[true, false, ....] (alternate key duplicates allowed)");
				profFile.println("#OUTFILE-ALTKEY-GROUPS=[n, m, ....] (alternate key groups)");
				profFile.println("#                      "
						+ "OUTFILE-ALTKEY-GROUPS are used to identify split key groups. Non Split keys will have a");
				profFile.println("#                      "
						+ "indicator value of -1. For e.g.:- [0,0,-1,2,2,2,-1,3,3] represents the following keys:");
				profFile.println("#                      "
						+ "two field split key(0,0) , non split key(-1), 3 field split key(2,2,2) ,a non split key(-1)");
				profFile.println(
						"#                      and a two field split key(3,3)");
				profFile.println("#OUTFILE-REC-MINIMUM=n    (record minimum length)");
				profFile.println("#OUTFILE-REC-MAXIMUM=n    (record maximum length)");
				profFile.println("#OUTFILE-REC-AVG=n        (record average length");
				profFile.println(
						"#OUTFILE-PROTOCOL=EC|MF|MF3|MF8|CISAM|DISAM|EISAM|AS400|ACU|IBM|IBMV|IBMVB|SYNC|VSQL|VDB  (file protocol)");
				profFile.println("#OUTFILE-CHARSET=Cp1047|ISO-8859-1 (Charset)");
				profFile.println("#VDB-IDXINFO-idxname=[n, m, ....][n1, m1, ....][Path]");
				profFile
						.println("#                    For each alternate index in a VDB output, an attrib 'VDB-IDXINFO-idxname' is created,");
				profFile
						.println("#                    where idxname is the index name");
				profFile
						.println("#                    The value contains a combination of offset values[n, m, ....],lengths[n1, m1, ....] and ");
				profFile
						.println("#                    AIX Path Name [Path]");
				profFile.println("#");
				profFile.println("#PROF-VERSION=1                     Profile Version");
				profFile.println("#RFS-VERSION=1                     XFD Record Format Structure");
				profFile.println(
						"#XFD[n]-NAME=value                 -name of xfd xml file created during compilation [On Windows use \\\\ as file path separator]");
				profFile.println("#  XFD[n]-WHEN[n]-IDXDESC=value  --");
				profFile.println(
						"#                                  |-WHEN conditional information. These may be repeated multiple times for each xfd xml file");
				profFile.println("#  XFD[n]-WHEN[n]-INFO=value     --");
				profFile.println("#XFDVISIBILITY=value             -XFD field visibility info. Occurs once");

				// SQL settings are written only when an active connection name is stored; the
				// batch settings use the fixed sql.file prefix rather than the connection name.
				String cp = CobolPlugin.getDefault().getPreferenceStore()
						.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);

				if (!cp.isEmpty()) {
					String key = "sql." + cp + ".";
					this.profFile.println(key + "user=" + this.user);
					this.profFile.println(key + "password=" + this.password);
					this.profFile.println(key + "url=" + this.url);
					this.profFile.println(key + "driver=" + this.driver);
					this.profFile.println(key + "autocommit=" + this.autocommit);
					this.profFile.println(key + "isolation=" + this.isolation);
					this.profFile.println(key + "catalog=" + this.catalog);
					this.profFile.println(key + "readonly=" + this.readonly);
					this.profFile.println("sql.file.useBatchInsert=" + this.sqlusebatch);
					this.profFile.println(
							"sql.file.useBatchInsert.batchSize=" + this.sqlbatchsize);
				}
				this.profFile.println("PROF-VERSION=1");

				//Don't write value for this field if the data file
				//does not represent a GDG relative generation
				if (datalocText.getText().matches(".*\\([+-]?\\d+\\)$")) {
					// Written only when the location ends in a generation suffix such as (+1), (0)
					// or (-2).
					this.profFile.println("MAINFRAME-GDG-PROTOCOL="
						+ this.mainframeGdgProtocolBttn.getSelection() );
				}

				// A table DCB writes DB-mode keys from the six outDcbLoc fields; of these, only
				// the driver jar may be written relative to the profile.
				if (this.outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {

					String dcbdbtablepath = this.outDcbLoc.getText();
					String outvals[] = dcbdbtablepath.substring(1, dcbdbtablepath.length() - 1)
							.split(", ");

					this.profFile.println("DCBDB-MODE=true");
					this.profFile.println("DCBDB-URL=" + outvals[0]);
					this.profFile.println("DCBDB-USER=" + outvals[1]);
					this.profFile.println("DCBDB-PASS=" + outvals[2]);
					this.profFile.println("DCBDB-TBLEXT=" + outvals[3]);
					this.profFile.println("DCBDB-DRIVER=" + outvals[4]);

					if (isPathsRelative) {
						this.profFile.println("DCBDB-DRIVER-JAR="
								+ this.profilePath.relativize(Paths.get(outvals[5])).toString()
										.replace("\\", "/"));
					} else {
						// In absolute paths each backslash is doubled, because Properties.load
						// treats backslash as an escape: C:\lib\d.jar is written as C:\\lib\\d.jar
						// and read back as C:\lib\d.jar. Relative paths use forward slashes
						// instead.
						this.profFile.println(
								"DCBDB-DRIVER-JAR=" + outvals[5].replace("\\", "\\\\"));
					}
				}

				if (this.protocolCombo.getText().equals("VDB")
						&& this.ebcBinaryCol.getSelection()) {
					this.profFile.println("sql.file.useEbcdicBinaryColumn=true");
				}

				// The input path is written relative unless the input DCB's protocol was VDB; the
				// output path below checks the current protocol instead.
				if (isPathsRelative && !lastProtocol.equals("VDB")) {

					Path pathInputDataFile = Paths.get(inDsnPath);

					this.profFile.println("INFILE-DSNPATH=" + this.profilePath
							.relativize(pathInputDataFile).toString().replace("\\", "/"));
				} else {
					this.profFile
							.println("INFILE-DSNPATH=" + inDsnPath.replace("\\", "\\\\"));
				}
				// Count and range come from recFrom and recTo, which validateInput set at the top
				// of this method.
				if (countRadioBttn.getSelection()) {
					this.profFile.println("CONVERTCOUNT=" + recFrom);
				} else if (rangeRadioBttn.getSelection()) {
					this.profFile.println("CONVERTRANGE=" + recFrom + "-" + recTo);
				}
				if (isPathsRelative && !protocolCombo.getText().equals("VDB")) {

					Path pathOutputDataFile = Paths.get(outDsnPath);

					this.profFile.println("OUTFILE-DSNPATH=" + this.profilePath
							.relativize(pathOutputDataFile).toString().replace("\\", "/"));

				} else {

					this.profFile
							.println("OUTFILE-DSNPATH=" + outDsnPath.replace("\\", "\\\\"));

				}

				this.profFile.println("OUTFILE-APPEND=" + appendBttn.getSelection());
				if (!this.eolPreserveCombo.getText()
						.equalsIgnoreCase("N/A")) {
					this.profFile
							.println("OUTFILE-EOL-PRESERVE=" + this.eolPreserveCombo.getText());
				}

				// Output DCB attributes and LOGFILE are written here; the position of lines in the
				// file does not matter to loadProfile, which sorts keys.
				saveOutputDCBToProfile();

				// Each VDB alternate key becomes VDB-IDXINFO-<column 4>=[offsets][lengths][column
				// 5]. Example: a composite of [0,2] and [4,3] named IDX1 with no path gives
				// VDB-IDXINFO-IDX1=[0, 4][2, 3][].
				if (this.protocolCombo.getText().equals("VDB")) {

					for (TreeItem ti : this.alternateItem.getItems()) {

						if (ti.getText(0).equals("Composite")) {

							Integer[] offset = new Integer[ti.getItemCount()];
							Integer[] length = new Integer[ti.getItemCount()];

							int ndx = 0;
							for (TreeItem subti : ti.getItems()) {
								offset[ndx] = Integer.valueOf(subti.getText(1)).intValue();
								length[ndx] = Integer.valueOf(subti.getText(2)).intValue();
								ndx++;
							}
							this.profFile.println("VDB-IDXINFO-" + ti.getText(4).trim() + "="
									+ java.util.Arrays.toString(offset)
									+ java.util.Arrays.toString(length) + "["
									+ ti.getText(5).trim() + "]");

						} else {

							this.profFile.println("VDB-IDXINFO-" + ti.getText(4).trim() + "=["
									+ Integer.valueOf(ti.getText(1)).intValue() + "]["
									+ Integer.valueOf(ti.getText(2)).intValue() + "]["
									+ ti.getText(5).trim() + "]");

						}

					}

				}

				saveInputDCBToProfile();

				this.profFile.close();
				// After the writer is closed, the profile path and the relative-path choice are
				// passed to the editor view's saveRFStoProfile.
				editorView.saveRFStoProfile(profFileLoc, isPathsRelative);

			} catch (FileNotFoundException e) {
				CobolPlugin.log(e);
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			} catch (UnsupportedEncodingException e) {
				CobolPlugin.log(e);
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			} catch (Exception e) {
				CobolPlugin.log(e);
				ECErrorDialog.openError("Transform", "SaveProfile", e);
			}
		}
	}

	private void saveInputDCBToProfile() throws Exception {
		// Writes the input DCB's attributes as <input name>-<attribute>=value lines, e.g.
		// CUST-recfm=FB, skipping every getter that returns null; each getter is invoked once to
		// test and once more to print.
		profFile.println("#Input DCB attributes follow:");
		
		// Now the DCB
		if (_DCB_getOrientation.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-orient=" + _DCB_getOrientation.invoke(inputDCBObject).toString());
		if (_DCB_getRecordFormat.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recfm=" + _DCB_getRecordFormat.invoke(inputDCBObject).toString());
		if (_DCB_getOrganization.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-dsorg=" + _DCB_getOrganization.invoke(inputDCBObject).toString());
		
		String s = (String) _DCB_getProtocol.invoke(inputDCBObject);
		if (s != null && !s.isEmpty() )
			profFile.println(inDsnName + "-proto=" + s);
		
		if (_DCB_getRecordMinimum.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recmin=" + _DCB_getRecordMinimum.invoke(inputDCBObject).toString());
		if (_DCB_getRecordAverage.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-recavg=" + _DCB_getRecordAverage.invoke(inputDCBObject).toString());
		
		if (_DCB_getLrecl.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-lrecl=" + _DCB_getLrecl.invoke(inputDCBObject).toString());
		if (_DCB_getBlksize.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-blksize=" + _DCB_getBlksize.invoke(inputDCBObject).toString());
		if (_DCB_getLimit.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-limit=" + _DCB_getLimit.invoke(inputDCBObject).toString());
		
		Object keyOffs = _DCB_getKeyOffset.invoke(inputDCBObject);
		Object keyLens = _DCB_getKeyLength.invoke(inputDCBObject);
		// Key arrays print in Arrays.toString form, e.g. CUST-keyoff=[0, 4]; the alternate key
		// lines appear only when there is at least one alternate offset.
		if (keyOffs != null && keyLens != null) {
			profFile.println(inDsnName + "-keyoff=" + Arrays.toString((Integer[]) keyOffs));
			profFile.println(inDsnName + "-keylen=" + Arrays.toString((Integer[]) keyLens));
		}
		Object altKeyOffs = _DCB_getAltKeyOffsets.invoke(inputDCBObject);
		if (altKeyOffs != null && ((Integer[]) altKeyOffs).length > 0) {
			profFile.println(inDsnName + "-altkeyoffs=" + Arrays.toString((Integer[]) altKeyOffs));
			Integer[] intRet1 = (Integer[]) _DCB_getAltKeyLengths.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeylens=" + Arrays.toString(intRet1));
			Boolean[] boolRet1 = (Boolean[]) _DCB_getAltKeyDuplicates.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeydups=" + Arrays.toString(boolRet1));
			intRet1 = (Integer[]) _DCB_getAltKeyGroups.invoke(inputDCBObject);
			profFile.println(inDsnName + "-altkeygroups=" + Arrays.toString(intRet1));
		}
		
		if (_DCB_getReuse.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-reuse=" + _DCB_getReuse.invoke(inputDCBObject).toString());
		if (_DCB_getRelate.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-relate=" + _DCB_getRelate.invoke(inputDCBObject).toString());
		if (_DCB_getAssociates.invoke(inputDCBObject) != null) 
			profFile.println(inDsnName + "-associates=" + Arrays.toString( (String[])_DCB_getAssociates.invoke(inputDCBObject)));
		if (_DCB_getCharset.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-charset=" + (String)_DCB_getCharset.invoke(inputDCBObject));
		if (_DCB_getLabel.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-label=" + (String)_DCB_getLabel.invoke(inputDCBObject));
		if (_DCB_getExpdt.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-expdt=" + (String)_DCB_getExpdt.invoke(inputDCBObject));
		if (_DCB_getPath.invoke(inputDCBObject) != null)
			profFile.println(inDsnName + "-path=" + (String)_DCB_getPath.invoke(inputDCBObject));
		profFile.println("#End of Input DCB attributes");
	}

	/**
	 * Writes the output DCB keys from the widgets in the shapes loadProfile reads back: codes
	 * before the first space, bracketed arrays, and flattened alternate keys with group numbers.
	 * LOGFILE follows when a log path is set.
	 */
	private void saveOutputDCBToProfile() {
		Integer primOffs[] = null;
		Integer primLens[] = null;
		Integer altOffs[] = null;
		Integer altLens[] = null;
		Boolean altDups[] = null;
		Integer altGroups[] = null;

		profFile.println("#Outut DCB attributes follow:");

		profFile.println("OUTFILE-ORIENT=" + orientationCmb.getText().split(" ")[0]);
		profFile.println("OUTFILE-FORMAT=" + recFormatCmb.getText().split(" ")[0]);
		if (keyTree.isVisible()) {
			primOffs = new Integer[primaryItem.getItemCount()];
			primLens = new Integer[primaryItem.getItemCount()];

			int i = 0;
			for (TreeItem item : primaryItem.getItems()) {

				primOffs[i] = Integer.parseInt(item.getText(1));
				primLens[i] = Integer.parseInt(item.getText(2));
				i++;
			}
			profFile.println("OUTFILE-PRIMARY-OFFSETS=" + Arrays.toString(primOffs));
			profFile.println("OUTFILE-PRIMARY-LENGTHS=" + Arrays.toString(primLens));
		} else if (lenText.isVisible())
			profFile.println("OUTFILE-RELKEY-LENGTH=" + Integer.valueOf(lenText.getText()));
		
		// Flattening follows the same rule as saveUIToDCB: one slot with group -1 per single key,
		// and one slot per composite component, sharing a group number counted from 0.
		if (keyTree.isVisible() && alternateItem.getItemCount() > 0) {
			int i = 0;
			for (TreeItem item : alternateItem.getItems()) {
				if (item.getItemCount() > 0) {
					i += item.getItemCount();
				} else {
					i++;
				}
			}
			altOffs = new Integer[i];
			altLens = new Integer[i];
			altDups = new Boolean[i];
			altGroups = new Integer[i];
			int j = 0;
			int grpNum = 0;
			for (TreeItem item : alternateItem.getItems()) {
				if (item.getItemCount() == 0) {
					altOffs[j] = Integer.valueOf(item.getText(1));
					altLens[j] = Integer.valueOf(item.getText(2));
					altDups[j] = (item.getText(3).equals("Y")) ? true : false;
					altGroups[j] = -1;
					j++;
				} else {
					boolean isDups = (item.getText(3).equals("Y")) ? true : false;
					for (TreeItem subitem : item.getItems()) {
						altOffs[j] = Integer.valueOf(subitem.getText(1));
						altLens[j] = Integer.valueOf(subitem.getText(2));
						altDups[j] = isDups;
						altGroups[j] = grpNum;
						j++;
					}
					grpNum++;
						
				}
			}
			profFile.println("OUTFILE-ALTKEY-OFFSETS=" + Arrays.toString(altOffs));
			profFile.println("OUTFILE-ALTKEY-LENGTHS=" + Arrays.toString(altLens));
			profFile.println("OUTFILE-ALTKEY-DUPS=" + Arrays.toString(altDups));
			profFile.println("OUTFILE-ALTKEY-GROUPS=" + Arrays.toString(altGroups));
		}
		// The minimum is the typed value when enabled, the maximum for F formats, and is left out
		// otherwise; the average defaults to the maximum when its field is empty.
		if (recMin.isEnabled()) {	// VFL
			profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMin.getText()));
		} else {// FIX
			if (recFormatCmb.getText().startsWith("F")) {
				profFile.println("OUTFILE-REC-MINIMUM=" + Integer.valueOf(recMax.getText()));
			}
		}
		profFile.println("OUTFILE-REC-MAXIMUM=" + Integer.valueOf(recMax.getText()));
		if (recAvg.getText().isEmpty()) {
			profFile.println("OUTFILE-REC-AVG="	+ Integer.valueOf(recMax.getText()));
		} else {
			profFile.println("OUTFILE-REC-AVG=" + Integer.valueOf(recAvg.getText()));
		}
		if (protocolCombo.getText().isEmpty())
			profFile.println("OUTFILE-PROTOCOL=");
		else
			profFile.println("OUTFILE-PROTOCOL=" + protocolCombo.getText());
		profFile.println("OUTFILE-CHARSET=" + charsetCombo.getText());
		profFile.println("#End of Output DCB attributes.");

		// LOGFILE is written whenever a path is present, even with the log checkbox off; relative
		// and absolute forms follow the same rules as the data paths.
		if ( !logText.getText().isEmpty()) {
			if (isPathsRelative) {
				Path l = Paths.get(logText.getText());
				profFile.println("LOGFILE=" + profilePath.relativize(l).toString().replace("\\", "/"));
			} else {
				profFile.println("LOGFILE=" + logText.getText().replace("\\", "\\\\"));
			}
		}
	}
}
