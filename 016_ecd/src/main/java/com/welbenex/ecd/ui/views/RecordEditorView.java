/*
 * Views and edits the records of a COBOL data file in memory, working only through classes that
 * loadRuntime fetches by name from the runtime jar. openDataFile builds a DCB object, reads its
 * record length, organisation, key and charset, opens the file object and reads up to MAX_RECORDS
 * records into records. A virtual table shows those records, and a text pane and a hex pane show
 * the selected one. Edits are written back with doSaveRecord, which positions the file on the
 * record and calls rewrite. The save runs before any change of record, open or new file, and a
 * failed save stops that change. The toolbar actions open the runtime's dialogs, and the search
 * and transform dialogs call back into doSearchAll, doSearchByKey, validateDcbToXfdCharset and
 * saveRFStoProfile.
 */
package com.welbenex.ecd.ui.views;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

/**
 * The record editor: opens a data file through its DCB, lists its records, shows and saves the
 * selected one, and starts the DCB, search, transform and SQL connection dialogs.
 * <p>
 * The DCB, file and SQL connection classes belong to the COBOL runtime, which the view loads from
 * the runtime jar under the plug-in folder ({@code elastic_cobol/ecobol.jar}) with the SQL driver
 * jars of the preferences; every call to them goes through reflection, as in the dialogs.
 */
public class RecordEditorView extends ViewPart implements ICobolRuntime {

	/** Preference: path of the data file created last; the DCB look-up starts from its folder. */
	public static final String HEIRLOOM_CREATE_DATAFILE = "RECORDEDITOR_CREATE_DATAFILE";

	/** Where the DCB of the open file is kept. */
	public enum DCBTYPE {
		/**
		 * loadDcbClass sets FILE_DCB_TYPE or TABLE_DCB_TYPE; the value stays UNKNOWN_DCB_TYPE
		 * until that has run.
		 */
		UNKNOWN_DCB_TYPE, FILE_DCB_TYPE, TABLE_DCB_TYPE
	}

	/** EBCDIC code pages, each as " number," (after the IBM/CP prefix is taken off). */
	public static final String ebcidicCodeSets = " 037, 273, 277, 278, 280, 284, 285, 290, 297, 420, 424, 500, 838, 870, 871,"
			+ " 875, 918, 930, 933, 935, 937, 939, 1025, 1026, 1047, 1097, 1112, 1122, 1123, 1140, 1141, 1142, 1143, 1144,"
			+ " 1145, 1146, 1147, 1148, 1149,";

	static final String TITLE = "Record Editor";
	/**
	 * Resolved against the plug-in folder of CobolCore in loadRuntime.
	 */
	static final String RUNTIME_JAR = "elastic_cobol" + File.separator + "ecobol.jar";
	/**
	 * These class names are loaded through runtimeLoader, never linked directly. DCBDB is used in
	 * place of DCB when the system property dcb.mode.db is "true".
	 */
	static final String DCB_CLASS = "com.welbenex.ecs.isamsql.DCB";
	static final String DCBDB_CLASS = "com.welbenex.ecs.isamsql.DCBDB";
	static final String DCBFACTORY_CLASS = "com.welbenex.ecs.isamsql.DCBFactory";
	static final String VDB_CLASS = "com.welbenex.ecs.isamsql.VDB";
	/** The runtime's file class, beside its DCB classes. */
	static final String COBOLFILE_CLASS = "com.welbenex.ecs.isamsql.COBOLFile";
	/**
	 * Upper bound on records read into memory: reading stops at this count even if the file holds
	 * more.
	 */
	static final int MAX_RECORDS = 100000;

	public DCBTYPE dcbtype = DCBTYPE.UNKNOWN_DCB_TYPE;
	/**
	 * Set by openDataFile from the charset name against ebcidicCodeSets, and reset to false when
	 * validateDcbToXfdCharset falls back to ISO-8859-1.
	 */
	public boolean isLoadFileEBCIDIC;
	public String loadFileCharset = "ISO-8859-1";
	public boolean dcbIsIndexed;
	public boolean dcbIsNumbered;
	/** Record number (1-based) of the last match of a search. */
	public int srchRecNum;
	/** Set to stop a running load or search (the transform dialog's Stop sets it too). */
	public volatile boolean stopConversionJob;
	/** Whether a transform checks each record against its layout. */
	public boolean validateRecord = true;
	/**
	 * Looked up once in loadRuntime and passed to SqlConnDialog. Each stays null if the
	 * connections class has no method of that name.
	 */
	public Method _SqlConnections_addConnection;
	public Method _SqlConnections_removeConnection;
	public Method _VDB_getGlobalSqlConnections;

	/**
	 * Its parent is the plug-in's class loader, so runtime classes can also see plug-in classes.
	 * dispose closes it.
	 */
	URLClassLoader runtimeLoader;
	/**
	 * While non-null, runtimeReady blocks every runtime action and the file label shows this text.
	 */
	String runtimeError;
	Class<?> dcbClass;
	Class<?> cobolfileClass;
	Object dcbObject;
	Object fileObject;
	String dsnName;
	String dsnPath;
	/**
	 * Taken from the DCB; 0 means unknown, which makes KeyBuilder.validate skip its end-of-record
	 * check.
	 */
	int lrecl;
	/**
	 * Only the first key of an indexed file; doSaveRecord, positionAt and doSearchByKey all use
	 * it.
	 */
	int keyOffset;
	int keyLength;
	/**
	 * Index i holds the record shown in table row i, numbered i + 1.
	 */
	final List<byte[]> records = new ArrayList<byte[]>();
	/**
	 * Index of the record in the edit panes, or -1 when none is shown.
	 */
	int current = -1;
	/** XFD layouts of the file: paths, and their fields {name, offset, length}. */
	final List<String> xfdFiles = new ArrayList<String>();
	/**
	 * Grows with each addLayout and is read by KeyBuilder. closeFile leaves both lists as they
	 * are.
	 */
	final List<String[]> xfdFields = new ArrayList<String[]>();
	String profileFile;
	/**
	 * The same one-element array goes to every DCB editor and transform dialog call.
	 */
	final Point[] dcbEditSize = new Point[1];

	private Label dcbLocationLbl;
	private Label fileLbl;
	private Table recordTable;
	private Text recordText;
	private Text hexText;
	private Button saveBttn;
	private boolean modified;
	/**
	 * True while code fills the text panes, so the modify listener does not count those changes as
	 * user edits.
	 */
	private boolean filling;

	@Override
	public void createPartControl(Composite parent) {
		// The toolbar, info labels and panes are built before loadRuntime, so a runtime failure
		// can be shown in the file label and the view still opens.
		parent.setLayout(new GridLayout(1, false));
		// opened past the Record Editor command (Window > Show View): no content without its licence check
		if (HCILicensing.LastLicenseCheck() != 1) {
			new Label(parent, SWT.WRAP).setText("The Record Editor opens through its command (COBOL > Record Editor), after the licence check.");
			return;
		}
		Composite bar = new Composite(parent, SWT.NONE);
		bar.setLayout(new RowLayout());
		button(bar, "Open...", "Choose a data file through its DCB", this::openFile);
		button(bar, "New...", "Create a data file and its DCB", this::newFile);
		button(bar, "DCB...", "Edit the DCB of the open file", this::editDcb);
		button(bar, "Delete DCBs...", "Delete DCB entries and their data files", this::deleteDcbs);
		button(bar, "Search...", "Search the records", () -> {
			if (isFileOpen()) {
				new SearchRecordDialog(this).OpenDialog();
			}
		});
		button(bar, "Transform...", "Convert the open file to another layout or charset", this::transform);
		button(bar, "SQL Connections...", "Manage the SQL connections", this::sqlConnections);
		button(bar, "Layout...", "Add an XFD record layout", this::addLayout);
		button(bar, "Close", "Close the data file", this::closeFile);

		Composite info = new Composite(parent, SWT.NONE);
		info.setLayout(new GridLayout(2, false));
		info.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(info, SWT.NONE).setText("DCB:");
		dcbLocationLbl = new Label(info, SWT.NONE);
		dcbLocationLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		dcbLocationLbl.setText(getStore().getString(DCBTableDialog.STORE_DCB_LOOKUP));
		new Label(info, SWT.NONE).setText("File:");
		fileLbl = new Label(info, SWT.NONE);
		fileLbl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// SWT.VIRTUAL: rows get their text only when the SetData listener below is asked for them.
		// A file of up to MAX_RECORDS rows therefore does not build every row at load.
		recordTable = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.VIRTUAL);
		recordTable.setHeaderVisible(true);
		new TableColumn(recordTable, SWT.RIGHT).setText("Record#");
		new TableColumn(recordTable, SWT.LEFT).setText("Data");
		recordTable.getColumn(0).setWidth(70);
		recordTable.getColumn(1).setWidth(600);
		recordTable.addListener(SWT.SetData, e -> {
			TableItem item = (TableItem) e.item;
			int i = recordTable.indexOf(item);
			item.setText(new String[] { String.valueOf(i + 1), display(records.get(i)) });
		});
		// The pending edit is saved before moving to another row. If the save fails, the selection
		// goes back to the current row so the edit is not lost.
		recordTable.addListener(SWT.Selection, e -> {
			int i = recordTable.getSelectionIndex();
			if (i != current && doSaveRecord()) {
				showRecord(i);
			} else if (i != current) {
				recordTable.setSelection(current);
			}
		});
		Composite edit = new Composite(sash, SWT.NONE);
		edit.setLayout(new GridLayout(2, false));
		recordText = new Text(edit, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		recordText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		// Any typing marks the record modified and enables Save, unless filling shows that
		// showRecord or closeFile set the text.
		recordText.addModifyListener(e -> {
			if (!filling) {
				modified = true;
				saveBttn.setEnabled(true);
			}
		});
		hexText = new Text(edit, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.READ_ONLY | SWT.V_SCROLL);
		hexText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		saveBttn = new Button(edit, SWT.PUSH);
		saveBttn.setText("Save Record");
		saveBttn.setEnabled(false);
		saveBttn.addListener(SWT.Selection, e -> doSaveRecord());
		sash.setWeights(new int[] { 3, 2 });

		loadRuntime();
		if (runtimeError != null) {
			fileLbl.setText(runtimeError);
		}
	}

	/**
	 * Each button runs its action inside a catch, so a RuntimeException from the runtime is shown
	 * in an error dialog and does not reach the SWT event loop.
	 */
	private void button(Composite bar, String text, String tip, Runnable action) {
		Button b = new Button(bar, SWT.PUSH);
		b.setText(text);
		b.setToolTipText(tip);
		b.addListener(SWT.Selection, e -> {
			try {
				action.run();
			} catch (RuntimeException ex) {
				ECErrorDialog.openError(TITLE, text, ex);
			}
		});
	}

	@Override
	public void setFocus() {
		if (recordTable != null) {
			recordTable.setFocus();
		}
	}

	@Override
	public void dispose() {
		// The file is closed before the loader, because the file object's class comes from that
		// loader.
		closeFile();
		if (runtimeLoader != null) {
			try {
				runtimeLoader.close();
			} catch (IOException e) {
				CobolPlugin.log(e);
			}
		}
		super.dispose();
	}

	IPreferenceStore getStore() {
		return CobolPlugin.getDefault().getPreferenceStore();
	}

	/** Loads the runtime jar and the SQL driver jars; on failure runtimeError tells why. */
	void loadRuntime() {
		File jar = new File(CobolCore.getCobolCore().getPluginDir(), RUNTIME_JAR);
		if (!jar.isFile()) {
			runtimeError = "The COBOL runtime (" + jar + ") is not installed: the data files cannot be read";
			return;
		}
		try {
			List<URL> urls = new ArrayList<URL>();
			urls.add(jar.toURI().toURL());
			for (String driver : getStore().getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_DRIVERS).split(",")) {
				if (!driver.trim().isEmpty()) {
					urls.add(new File(driver.trim()).toURI().toURL());
				}
			}
			runtimeLoader = new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader());
			cobolfileClass = runtimeLoader.loadClass(COBOLFILE_CLASS);
			_VDB_getGlobalSqlConnections = runtimeLoader.loadClass(VDB_CLASS).getMethod("getGlobalSqlConnections");
			Class<?> connections = _VDB_getGlobalSqlConnections.getReturnType();
			for (Method m : connections.getMethods()) {
				if (m.getName().equals("addConnection")) {
					_SqlConnections_addConnection = m;
				} else if (m.getName().equals("removeConnection")) {
					_SqlConnections_removeConnection = m;
				}
			}
			loadDcbClass();
		} catch (Exception | LinkageError e) {
			runtimeError = "The COBOL runtime could not be loaded: " + e;
			CobolPlugin.log(e);
		}
	}

	/** The DCB class for the current look-up (a DCB table or a .dcb file). */
	private void loadDcbClass() throws Exception {
		if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db"))) {
			dcbClass = runtimeLoader.loadClass(DCBDB_CLASS);
			runtimeLoader.loadClass(DCBFACTORY_CLASS).getMethod("setupDCBDB").invoke(null);
			dcbtype = DCBTYPE.TABLE_DCB_TYPE;
		} else {
			dcbClass = runtimeLoader.loadClass(DCB_CLASS);
			dcbtype = DCBTYPE.FILE_DCB_TYPE;
		}
	}

	private boolean runtimeReady() {
		if (runtimeError != null) {
			MessageDialog.openError(getSite().getShell(), TITLE, runtimeError);
			return false;
		}
		return true;
	}

	/**
	 * The DCB label is refreshed after the look-up because it reads the look-up location from the
	 * preference store.
	 */
	void openFile() {
		if (!doSaveRecord()) {
			return;
		}
		DCBLookUpDialog lookUp = new DCBLookUpDialog(SWT.SINGLE, false);
		lookUp.setCreateClassLoader(runtimeLoader);
		if (!lookUp.OpenDialog() || lookUp.getDsnName() == null || lookUp.getDsnName().isEmpty()) {
			return;
		}
		dcbLocationLbl.setText(getStore().getString(DCBTableDialog.STORE_DCB_LOOKUP));
		if (runtimeReady()) {
			openDataFile(lookUp.getDsnName(), lookUp.getDsnPath());
		}
	}

	/**
	 * The chosen path is stored before anything else, so the next DCB look-up starts from its
	 * folder. The DCB name is the upper-cased file name: "/data/cust.dat" gives "CUST.DAT".
	 */
	void newFile() {
		if (!runtimeReady() || !doSaveRecord()) {
			return;
		}
		FileDialog fd = new FileDialog(getSite().getShell(), SWT.SAVE);
		fd.setText("New data file");
		String path = fd.open();
		if (path == null) {
			return;
		}
		getStore().setValue(HEIRLOOM_CREATE_DATAFILE, path);
		closeFile();
		String name = new File(path).getName().toUpperCase();
		try {
			loadDcbClass();
			new DCBEditorDialog(runtimeLoader, dcbClass, cobolfileClass, false).OpenDialog(this, name, path,
					dcbEditSize);
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "New data file", e);
		}
	}

	void editDcb() {
		if (!runtimeReady()) {
			return;
		}
		try {
			loadDcbClass();
			// With no file open, the editor gets empty strings rather than nulls.
			new DCBEditorDialog(runtimeLoader, dcbClass, cobolfileClass, isFileOpen()).OpenDialog(this,
					dsnName == null ? "" : dsnName, dsnPath == null ? "" : dsnPath, dcbEditSize);
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "DCB", e);
		}
	}

	void deleteDcbs() {
		if (!runtimeReady()) {
			return;
		}
		try {
			loadDcbClass();
			DCBDeletionDialog dialog = new DCBDeletionDialog(runtimeLoader, dcbClass, cobolfileClass);
			dialog.setCreateClassLoader(runtimeLoader);
			dialog.OpenDialog();
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "Delete DCBs", e);
		}
	}

	void transform() {
		// A transform needs an open file, because it is given dsnName and dsnPath.
		if (!isFileOpen() || !runtimeReady()) {
			return;
		}
		try {
			TransformDialog dialog = new TransformDialog(getSite().getShell(), SWT.NONE, dcbClass, runtimeLoader,
					runtimeLoader.loadClass(DCBFACTORY_CLASS));
			dialog.openDialog(this, dsnName, dsnPath, dcbEditSize);
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "Transform", e);
		}
	}

	void sqlConnections() {
		if (!runtimeReady()) {
			return;
		}
		new SqlConnDialog(runtimeLoader, false, isFileOpen()).OpenDialog(_VDB_getGlobalSqlConnections,
				_SqlConnections_addConnection, _SqlConnections_removeConnection);
	}

	/**
	 * New fields are appended to any loaded before, without removing duplicates. The path is kept
	 * only if parsing succeeds.
	 */
	void addLayout() {
		FileDialog fd = new FileDialog(getSite().getShell(), SWT.OPEN);
		fd.setText("XFD record layout");
		fd.setFilterExtensions(new String[] { "*.xfd;*.xml", "*" });
		String path = fd.open();
		if (path == null) {
			return;
		}
		try {
			xfdFields.addAll(readXfdFields(new File(path)));
			xfdFiles.add(path);
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "Layout " + path, e);
		}
	}

	/** The fields of an XFD layout: {name, offset, length} of each column element. */
	static List<String[]> readXfdFields(File xfd) throws Exception {
		List<String[]> fields = new ArrayList<String[]>();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
		try (java.io.InputStream in = new java.io.FileInputStream(xfd)) {
			XMLStreamReader r = factory.createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() == XMLStreamReader.START_ELEMENT && r.getLocalName().equals("column")) {
					String name = r.getAttributeValue(null, "name");
					String offset = r.getAttributeValue(null, "offset");
					String length = r.getAttributeValue(null, "length");
					if (name != null && offset != null && length != null) {
						fields.add(new String[] { name, offset.trim(), length.trim() });
					}
				}
			}
			r.close();
		}
		return fields;
	}

	/** Opens a data file through its DCB and reads its records. */
	void openDataFile(String name, String path) {
		closeFile();
		try {
			loadDcbClass();
			dcbObject = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(name, path,
					false);
			Integer max = (Integer) dcbClass.getMethod("getLrecl").invoke(dcbObject);
			// A null record length becomes 0, treated elsewhere as unknown.
			lrecl = max == null ? 0 : max;
			dcbIsIndexed = (Boolean) dcbClass.getMethod("isIndexed").invoke(dcbObject);
			dcbIsNumbered = (Boolean) dcbClass.getMethod("isNumbered").invoke(dcbObject);
			if (dcbIsIndexed) {
				Integer[] off = (Integer[]) dcbClass.getMethod("getKeyOffset").invoke(dcbObject);
				Integer[] len = (Integer[]) dcbClass.getMethod("getKeyLength").invoke(dcbObject);
				keyOffset = off != null && off.length > 0 ? off[0] : 0;
				keyLength = len != null && len.length > 0 ? len[0] : 0;
			}
			String cs = (String) dcbClass.getMethod("getCharset").invoke(dcbObject);
			loadFileCharset = cs == null || cs.isEmpty() ? "ISO-8859-1" : cs;
			// The prefix is removed and the number looked up with its leading space and trailing
			// comma, so "1047" cannot match inside "11047". For example "IBM037" becomes "037" and
			// " 037," is found; "Cp1047" becomes "1047"; "UTF-8" is not in the list.
			isLoadFileEBCIDIC = ebcidicCodeSets
					.contains(" " + loadFileCharset.toUpperCase().replaceFirst("(IBM-)|(IBM)|(CP)", "") + ",");
			// Runs before the file is opened, so an unsupported charset is reported and replaced
			// before any record is decoded.
			validateDcbToXfdCharset();
			fileObject = cobolfileClass.getConstructor(dcbClass).newInstance(dcbObject);
			// The null Boolean fills the second parameter of the runtime's open method.
			cobolfileClass.getMethod("open", String.class, Boolean.class).invoke(fileObject, "READWRITE", null);
			if (!(Boolean) cobolfileClass.getMethod("isOpen").invoke(fileObject)) {
				MessageDialog.openError(getSite().getShell(), TITLE, "Cannot open " + path + ": "
						+ cobolfileClass.getMethod("getStatus").invoke(fileObject));
				// Clearing fileObject keeps isFileOpen false after a failed open.
				fileObject = null;
				return;
			}
			// The name and path are kept only after the open succeeds; closeFile clears them.
			dsnName = name;
			dsnPath = path;
			Method read = cobolfileClass.getMethod("read");
			// The flag is cleared so that an earlier Stop does not end this load. Reading ends on
			// Stop, at MAX_RECORDS, or when read returns null.
			stopConversionJob = false;
			byte[] rec;
			while (!stopConversionJob && records.size() < MAX_RECORDS
					&& (rec = (byte[]) read.invoke(fileObject)) != null) {
				records.add(rec);
			}
			fileLbl.setText(path + "  (" + records.size() + " records, LRECL " + lrecl + ", "
					+ (dcbIsIndexed ? "INDEXED" : dcbIsNumbered ? "NUMBERED" : "SEQUENTIAL") + ", " + loadFileCharset
					+ ")");
			// The new item count, then clearAll, makes the virtual table ask again for every row.
			recordTable.setItemCount(records.size());
			recordTable.clearAll();
			if (!records.isEmpty()) {
				recordTable.setSelection(0);
				showRecord(0);
			}
		} catch (InvocationTargetException e) {
			ECErrorDialog.openError(TITLE, "Open " + path, e.getCause());
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "Open " + path, e);
		}
	}

	public boolean isFileOpen() {
		return fileObject != null;
	}

	/**
	 * Close failures are only logged, and the state is reset either way. The widget checks are
	 * there because dispose calls this when the widgets may already be gone. filling keeps the
	 * clearing of the text from counting as an edit.
	 */
	public void closeFile() {
		if (fileObject != null) {
			try {
				cobolfileClass.getMethod("close").invoke(fileObject);
			} catch (Exception e) {
				CobolPlugin.log(e);
			}
		}
		fileObject = null;
		dcbObject = null;
		dsnName = null;
		dsnPath = null;
		records.clear();
		current = -1;
		modified = false;
		if (recordTable != null && !recordTable.isDisposed()) {
			recordTable.setItemCount(0);
			filling = true;
			recordText.setText("");
			hexText.setText("");
			filling = false;
			saveBttn.setEnabled(false);
			fileLbl.setText(runtimeError == null ? "" : runtimeError);
		}
	}

	public Label getDcbLocationLbl() {
		return dcbLocationLbl;
	}

	public String getProfileFile() {
		return profileFile;
	}

	/**
	 * Brings the record display into line with the DCB charset after it changed; a charset this
	 * Java runtime does not know is reported and the display falls back to ISO-8859-1.
	 */
	public void validateDcbToXfdCharset() {
		// A charset this Java cannot decode falls back to ISO-8859-1 and clears the EBCDIC flag.
		if (!Charset.isSupported(loadFileCharset)) {
			MessageDialog.openWarning(getSite().getShell(), TITLE, "The charset " + loadFileCharset
					+ " of the DCB is not supported here; the records are shown as ISO-8859-1");
			loadFileCharset = "ISO-8859-1";
			isLoadFileEBCIDIC = false;
		}
		if (recordTable != null && !recordTable.isDisposed()) {
			// clearAll makes every visible row decode again with the charset now in effect, and
			// the open record is shown again the same way.
			recordTable.clearAll();
			if (current >= 0) {
				showRecord(current);
			}
		}
	}

	/**
	 * Writes the layout part of a transform profile: the XFD layouts of the file, with their paths
	 * relative to the profile's folder if asked.
	 */
	public void saveRFStoProfile(String profile, boolean relative) {
		// profileFile is kept even if writing fails, and getProfileFile hands it back.
		profileFile = profile;
		File folder = new File(profile).getAbsoluteFile().getParentFile();
		// The file is opened for appending, so these lines follow whatever the profile already
		// holds.
		try (PrintWriter out = new PrintWriter(new FileWriter(profile, true))) {
			out.println("RFS-VERSION=1");
			for (int i = 0; i < xfdFiles.size(); i++) {
				String path = xfdFiles.get(i);
				if (relative && folder != null) {
					// Example: profile /p/t.prf and layout /p/x/a.xfd give "x/a.xfd".
					path = folder.toPath().relativize(new File(path).getAbsoluteFile().toPath()).toString();
				}
				// Backslashes are doubled, so "C:\x\a.xfd" is written as "C:\\x\\a.xfd". Each
				// layout gets the key XFDn-NAME, with n counting from 0.
				out.println("XFD" + i + "-NAME=" + path.replace("\\", "\\\\"));
			}
		} catch (IOException e) {
			ECErrorDialog.openError(TITLE, "Save profile " + profile, e);
		}
	}

	/**
	 * Saves the record being edited, if it was changed. Answers false when it could not be saved, so
	 * the caller stops.
	 */
	public boolean doSaveRecord() {
		// Nothing to save counts as success, which lets callers go on.
		if (!modified || current < 0 || fileObject == null) {
			return true;
		}
		try {
			// The text is encoded back to the record's own length, cut or space-padded by
			// toRecord.
			byte[] rec = toRecord(recordText.getText(), loadFileCharset, records.get(current).length);
			// On an indexed file the key bytes must equal the stored ones, because the file is
			// positioned by that key before the rewrite.
			if (dcbIsIndexed && !Arrays.equals(Arrays.copyOfRange(rec, keyOffset, keyOffset + keyLength),
					Arrays.copyOfRange(records.get(current), keyOffset, keyOffset + keyLength))) {
				MessageDialog.openError(getSite().getShell(), TITLE, "The key of a record cannot be changed");
				return false;
			}
			// rewrite replaces the record last read, so the file must first be read up to this
			// record.
			positionAt(current);
			if (!(Boolean) cobolfileClass.getMethod("rewrite", byte[].class).invoke(fileObject, rec)) {
				MessageDialog.openError(getSite().getShell(), TITLE,
						"Record not saved: " + cobolfileClass.getMethod("getStatus").invoke(fileObject));
				return false;
			}
			// The in-memory copy and the table row are updated only after the runtime reports
			// success.
			records.set(current, rec);
			modified = false;
			saveBttn.setEnabled(false);
			recordTable.clear(current);
			showRecord(current);
			return true;
		} catch (Exception e) {
			ECErrorDialog.openError(TITLE, "Save record", e instanceof InvocationTargetException ? e.getCause() : e);
			return false;
		}
	}

	/** Reads record i again so that a rewrite replaces it: by key when indexed, else from the start. */
	private void positionAt(int i) throws Exception {
		if (dcbIsIndexed) {
			byte[] key = Arrays.copyOfRange(records.get(i), keyOffset, keyOffset + keyLength);
			cobolfileClass.getMethod("read", byte[].class, boolean.class).invoke(fileObject, key, false);
			return;
		}
		cobolfileClass.getMethod("close").invoke(fileObject);
		cobolfileClass.getMethod("open", String.class, Boolean.class).invoke(fileObject, "READWRITE", null);
		Method read = cobolfileClass.getMethod("read");
		for (int n = 0; n <= i; n++) {
			read.invoke(fileObject);
		}
	}

	/** The record bytes of an edited text: encoded in the charset, cut or padded with spaces to the length. */
	static byte[] toRecord(String text, String charset, int length) throws UnsupportedEncodingException {
		byte[] data = text.getBytes(charset);
		byte[] rec = Arrays.copyOf(data, length);
		byte space = " ".getBytes(charset)[0];
		for (int i = data.length; i < length; i++) {
			rec[i] = space;
		}
		return rec;
	}

	/**
	 * Looks for bytes in the records, from the first record (fromStart with no match yet) or after the
	 * last match (prevOff), within range {begin offset, length} of each record when given. Shows and
	 * answers the index of the matching record, -1 when there is none.
	 */
	public int doSearchAll(byte[] what, boolean isString, boolean fromStart, int prevOff, int[] range) {
		if (what == null || what.length == 0) {
			return -1;
		}
		int start = prevOff >= 0 ? prevOff + 1 : fromStart ? 0 : Math.max(current, 0);
		// Clearing the flag lets the search dialog's Stop end a long scan.
		stopConversionJob = false;
		for (int i = start; i < records.size() && !stopConversionJob; i++) {
			byte[] rec = records.get(i);
			int from = range == null ? 0 : range[0];
			int to = range == null ? rec.length : range[0] + range[1];
			if (indexOf(rec, what, from, to) >= 0) {
				select(i);
				return i;
			}
		}
		MessageDialog.openInformation(getSite().getShell(), TITLE, "No match");
		return -1;
	}

	/** Offset of what in rec between from and to (to exclusive, cut to the record), or -1. */
	static int indexOf(byte[] rec, byte[] what, int from, int to) {
		int end = Math.min(to, rec.length) - what.length;
		outer: for (int i = Math.max(from, 0); i <= end; i++) {
			for (int j = 0; j < what.length; j++) {
				if (rec[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/**
	 * Goes to the first record whose key is at least the given key (indexed files), or to the record
	 * of that number (others); with exact only an equal key or number counts.
	 */
	public void doSearchByKey(String key, boolean exact) {
		int found = -1;
		if (dcbIsIndexed) {
			try {
				byte[] k = toRecord(key, loadFileCharset, keyLength);
				for (int i = 0; i < records.size() && found < 0; i++) {
					int c = Arrays.compareUnsigned(records.get(i), keyOffset, keyOffset + keyLength, k, 0, keyLength);
					if (c == 0 || (!exact && c > 0)) {
						found = i;
					}
				}
			} catch (UnsupportedEncodingException e) {
				ECErrorDialog.openError(TITLE, "Search", e);
				return;
			}
		} else {
			try {
				int n = Integer.parseInt(key.trim());
				// Examples with 5 records: "3" selects index 2. "0" selects index 0 only when
				// exact is false. "7" finds nothing either way. Text that is not a number finds
				// nothing.
				found = n >= 1 && n <= records.size() ? n - 1 : (!exact && n < 1 && !records.isEmpty() ? 0 : -1);
			} catch (NumberFormatException e) {
				found = -1;
			}
		}
		if (found < 0) {
			MessageDialog.openInformation(getSite().getShell(), TITLE, "No record found for " + key);
		} else {
			select(found);
		}
	}

	private void select(int i) {
		// The search position is recorded first, even if the pending save fails and the selection
		// does not move.
		srchRecNum = i + 1;
		if (i != current && !doSaveRecord()) {
			return;
		}
		recordTable.setSelection(i);
		recordTable.showSelection();
		showRecord(i);
	}

	/**
	 * current is set here, so every record change goes through this method.
	 */
	private void showRecord(int i) {
		current = i;
		byte[] rec = records.get(i);
		filling = true;
		try {
			recordText.setText(new String(rec, loadFileCharset));
		} catch (UnsupportedEncodingException e) {
			recordText.setText(new String(rec, java.nio.charset.StandardCharsets.ISO_8859_1));
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : rec) {
			// b & 0xff turns the signed byte into 0 to 255, so byte -16 prints as "F0" and not as
			// a sign-extended value.
			hex.append(String.format("%02X", b & 0xff));
		}
		hexText.setText(hex.toString());
		filling = false;
		// Cleared after filling is reset, so the freshly shown record starts unmodified.
		modified = false;
		saveBttn.setEnabled(false);
	}

	/** A record as one line of text: decoded in the file charset, control characters as '.'. */
	private String display(byte[] rec) {
		String s;
		try {
			s = new String(rec, loadFileCharset);
		} catch (UnsupportedEncodingException e) {
			s = new String(rec, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			// Control characters, such as a CR or LF byte in the data, become '.' so that each
			// record stays on one table line.
			sb.append(Character.isISOControl(c) ? '.' : c);
		}
		return sb.toString();
	}
}
