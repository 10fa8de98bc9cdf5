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

public class TransformDialog extends Dialog implements ICobolRuntime {
	
	// Transform profile version
	public static String CURR_PROF_VERSION = "1";
	// Name of the environment variable defining the location of transform profiles
	public static String HEIRLOOM_TRANSFORM_PROFILE_DIR = "HEIRLOOM_TRANSFORM_PROFILE_DIR";

	private String lastProtocol = null;
	String activeConnInfo = "";
	Object inputDCBObject = null;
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
	/**
	 * These fields are static, so all open dialogs share the same min, max and average widgets;
	 * the last one to assign them wins.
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
	private boolean isPathsRelative;
	private Path profilePath = null;	// Full path of transform profile (if specified)

	int xcursor = 0;
	int ycursor = 0;
	TreeItem primaryItem;
	TreeItem alternateItem;
	Tree keyTree;
	Tree inputKeyTree;
	int mouseButton = 0;
	private Point[] dcbEditSize;
	String[] sqlconnValues;
	String driverInfo = "";
	Label vdbvsqldesc;
	/**
	 * Record range bounds, filled in when a record number range is to be converted.
	 */
	int recFrom;
	int recTo;
	String inDsnName;
	String inDsnPath;
	String profFileLoc;
	String profDirLoc;
	PrintWriter profFile;
	String outDsnName;
	String outDsnPath;
	boolean ignoreEvent;

	// SQL connection settings
	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	/**
	 * Connection settings are kept as strings; flags use "TRUE"/"FALSE" and sqlbatchsize holds a
	 * decimal count such as "1000".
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
	 * Each entry starts with the format code followed by " - ", so the code is the text before the
	 * first space, for example "FB" from "FB - Fixed block".
	 */
	private static final String[] RECFORMAT_VALUES = new String[] { "F - Fixed",
			"FS - Fixed Spanned", "V - Variable", "U - Unknown",
			"FB - Fixed block", "VB - Variable block",
		    "FBS - Fixed Block Spanned", "VBS - Variable Block Spanned",
		    "FBA - Fixed Block ASA", "VBA - Variable Block ASA" };

	static String TRANSFORM_TITLE = "Record Editor Transform";
	static String METHOD_INVOKE_ERR = "Error invoking method call\n";
	
	/**
	 * ISO-8859-1 maps every byte 0-255 to one char, so bytes decoded with it re-encode unchanged.
	 */
	static String ASCII_CHARSET = "ISO-8859-1";
	/**
	 * Cp1047 is an EBCDIC code page; the JDK supports it only when extended charsets are present.
	 */
	static String IBM_CHARSET = "Cp1047";
	
	Shell dcbShell;
	// DCB INTERFACE DECLARATIONS (reflective handles)
	Class<?> dcbClass = null;
	
	Class<?> dcbFactoryClass;
	Object _DCBObject;
	/**
	 * Handles for methods of the class held in dcbClass, looked up by reflection; each is null
	 * until it is resolved, and calls go through Method.invoke on _DCBObject.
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
	 * Loader through which the reflective DCB classes are reached, so dcbClass and the Method
	 * handles belong to its class space.
	 */
	URLClassLoader editorClassLoader;
	Shell thisShell;
	/**
	 * Set to ask a running transform to stop; the field is plain, not volatile, so a reader on
	 * another thread is not guaranteed to see the change promptly.
	 */
	boolean killTransform = false;
	String processStreamLine;
	StringBuilder allMessgs;
	boolean erred;
}
