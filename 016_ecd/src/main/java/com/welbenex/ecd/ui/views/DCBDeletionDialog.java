/*
 * Lists DCB entries in a modal SWT window and deletes the chosen ones, optionally with their data
 * files, by calling classes loaded through the supplied URLClassLoader via reflection. The
 * constructor resolves the reflective methods, builds the widgets, restores the lookup history and
 * reloads the last lookup. loadDCBProperties reads either a properties file or, for a bracketed
 * connection string, a database table (loadDCBTableProperties). Both fill fileTable with the name
 * in column 0 and the attributes in column 1, and deleteFile parses those columns back. The
 * loaders set dcbClass, dcbFolder, dcbFileList, dcbdb_dataFolderList and the "dcb.mode.db" system
 * property, and deleteFile relies on all of them. OpenDialog is called after construction and
 * blocks until the shell is disposed.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class DCBDeletionDialog extends Dialog implements ICobolRuntime
{
	/**
	 * Used both as the window title and as the title of every error and warning dialog.
	 */
	static String DCB_TITLE = "DCB Deletion";

	Shell dcbShell;
	Font tableFont;
	File dcbFile;
	File dcbFolder;
	String[] dcbFileList;
	private Table fileTable;
	String dsnPath, dsnName;
	/**
	 * Replaced on every load with DCB (file mode) or DCBDB (database mode), loaded from cl.
	 */
	Class<?> dcbClass = null;
	Class<?> cobolfileClass = null;
	Class<?> dcbFactoryClass;

	/**
	 * Holds the instance most recently built in deleteFile. Each deleted entry overwrites it.
	 */
	Object DcbObject;
	/**
	 * Resolved by loadDCBMethods against the current dcbClass. These must be looked up again
	 * whenever dcbClass changes, because a Method object belongs to one class.
	 */
	Method DCB_unlockDCB;
	Method DCB_deleteDCB;

	private Text filterText;
	static String FILTER_DESC = "type filter text";
	/**
	 * Holds the filter text as it was before the latest edit. The modify listener uses it to
	 * ignore edits that put in or take out the placeholder.
	 */
	String lastVal = FILTER_DESC;
	private Button delBttn;
	private Button dataFileBttn;
	private Combo dcbSelectCombo;
	/**
	 * Looks up the public no-argument methods on the current classes and throws if one is missing.
	 * The constructor and both loaders call it right after they set dcbClass.
	 */
	private void loadDCBMethods() throws Exception {
		DCB_unlockDCB = dcbClass.getMethod("unlockDCB");
		DCB_deleteDCB = dcbClass.getMethod("deleteDCB");
		_DCB_setupDCBDB =  dcbFactoryClass.getMethod("setupDCBDB");
	}
	/**
	 * Static method of the factory class; it is invoked with a null receiver.
	 */
	Method _DCB_setupDCBDB;
	/**
	 * These four are resolved only once in the constructor, from cobolfileClass, which never
	 * changes afterwards.
	 */
	Method _COBOLFile_delete;
	Method _COBOLFile_close;
	Method _COBOLFile_open;
	Method _COBOLFile_isOpen;
	IPreferenceStore store;
	/**
	 * Value of the last-lookup preference as it was when the dialog was built.
	 */
	String origSettings;
	public DCBDeletionDialog(URLClassLoader cl, Class<?> dcbClass, Class<?> cobolfileClass)
	{
		super(Display.getCurrent().getActiveShell(), SWT.NONE);
		store = CobolPlugin.getDefault().getPreferenceStore();

		origSettings = store.getString(DCBTableDialog.STORE_DCB_LOOKUP);
		store = CobolPlugin.getDefault().getPreferenceStore();

		this.cl = cl;
		this.dcbClass = dcbClass;
		this.cobolfileClass = cobolfileClass;

		// If any reflective lookup fails, the error is shown and the constructor returns before
		// dcbShell or any widget exists.
		try {
			dcbFactoryClass = cl.loadClass("com.welbenex.ecs.isamsql.DCBFactory");
			loadDCBMethods();
			_COBOLFile_delete = cobolfileClass.getMethod("deleteFile");
			_COBOLFile_close = cobolfileClass.getMethod("close");
			_COBOLFile_open = cobolfileClass.getMethod("open", String.class, Boolean.class);
			_COBOLFile_isOpen = cobolfileClass.getMethod("isOpen");
		}
		catch (Exception e) {
			ECErrorDialog.openError(DCB_TITLE, "Initialization Failure", e);
			return;
		}

		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		// SWT fonts hold native resources that garbage collection does not free, so the table font
		// is disposed together with the shell.
		dcbShell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				if (tableFont != null && !tableFont.isDisposed()) {
					tableFont.dispose();
				}
			}
		});
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);
		dcbShell.setText(DCB_TITLE);
		// A single-column grid stacks the location group, file group, checkbox and button bar from
		// top to bottom.
		dcbShell.setLayout(new GridLayout(1, false));

		// The font preference has the form "name::height::style". For example, "MonoSpace::10::0"
		// becomes name MonoSpace, height 10 and style 0 (SWT.NORMAL).
		String fontStr = store.getString("CobolIDEFontsPrefPage.RecEditorLookupFont");
		if (fontStr.isEmpty() == true) {
			fontStr = "MonoSpace::10::0";
			store.putValue("CobolIDEFontsPrefPage.RecEditorLookupFont", "MonoSpace::10::0");
		}
		String[] fontFields = fontStr.split("::");

		if (tableFont != null && !tableFont.isDisposed()) {
			tableFont.dispose();
		}
		tableFont = new Font(Display.getCurrent(), fontFields[0], Integer.valueOf(fontFields[1]), Integer.valueOf(fontFields[2]));

		Group ifbGroup = new Group(dcbShell, SWT.NONE);
		ifbGroup.setLayout(new GridLayout(2, false));
		GridData fileGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		fileGD.heightHint = 43;
		ifbGroup.setLayoutData(fileGD);
		ifbGroup.setText("DCB File Location:");

		dcbSelectCombo = new Combo(ifbGroup, SWT.BORDER | SWT.READ_ONLY);
		dcbSelectCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// Choosing a history entry saves it as the last lookup and reloads the table. Delete is
		// enabled, with the first row selected, only when rows exist. If the load fails, the
		// button keeps its previous state.
		dcbSelectCombo.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				fileTable.removeAll();
				store.setValue(DCBTableDialog.STORE_DCB_LOOKUP, dcbSelectCombo.getText());
				boolean success = loadDCBProperties(dcbSelectCombo.getText());
				if (success) {
					if (fileTable.getItemCount() > 0) {
						delBttn.setEnabled(true);

						fileTable.setSelection(0);
					}
					else {
						delBttn.setEnabled(false);
					}
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		Menu menuCombo = new Menu(dcbSelectCombo);
		dcbSelectCombo.setMenu(menuCombo);
		// Clears the combo and the stored history. The last-lookup preference is left as it is.
		MenuItem clrLookupsMItem = new MenuItem(menuCombo, SWT.NONE);
		clrLookupsMItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				dcbSelectCombo.removeAll();
				store.setValue(DCBLookUpDialog.DCB_LOOKUP_HISTORY, "");
			}
		});
		clrLookupsMItem.setText("Clear History");
		Button selectBtn = new Button(ifbGroup, SWT.NONE);
		selectBtn.setText("...");

		Group FileSelectGroup = new Group(dcbShell, SWT.NONE);
		FileSelectGroup.setLayout(new GridLayout(1, false));
		FileSelectGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		FileSelectGroup.setText("File Selection:");

		// deleteFile reads this checkbox for each entry it processes. When it is selected, the
		// data file is removed as well as the DCB entry.
		dataFileBttn = new Button(dcbShell, SWT.CHECK);
		dataFileBttn.setText("Delete Datafile/s");

		dataFileBttn.setSelection(false);

		filterText = new Text(FileSelectGroup, SWT.BORDER);
		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
		gd.widthHint = 350;
		filterText.setLayoutData(gd);
		filterText.setText(FILTER_DESC);
		filterText.addFocusListener(new FocusListener()
		{

			@Override
			public void focusGained(FocusEvent e)
			{
				if (filterText.getText().equals(FILTER_DESC))
					filterText.setText("");
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				if (filterText.getText().isEmpty())
					filterText.setText(FILTER_DESC);
			}

		});

		// Records lastVal before the change. Typed or pasted text is uppercased unless it is the
		// placeholder itself, so the filter used for key prefixes and the SQL LIKE is always
		// uppercase.
		filterText.addVerifyListener(new VerifyListener()
		{

			@Override
			public void verifyText(VerifyEvent e)
			{
				lastVal = filterText.getText();
				if (e.text.equalsIgnoreCase(FILTER_DESC) == false)
					e.text = e.text.toUpperCase();
			}
		});

		// Reloads only when neither the old nor the new text is the placeholder. When focus is
		// gained, "type filter text" becomes "" and no reload happens. Typing "A" afterwards
		// reloads with "A". The Delete button state is not updated here.
		filterText.addModifyListener(new ModifyListener()
		{

			@Override
			public void modifyText(ModifyEvent e)
			{
				{
					if (!lastVal.equalsIgnoreCase(FILTER_DESC) && !filterText.getText().equalsIgnoreCase(FILTER_DESC)) {
						fileTable.removeAll();
						loadDCBProperties(dcbSelectCombo.getText());
					}
				}

			}

		});

		// MULTI selection lets deleteFile process several rows in one press.
		fileTable = new Table(FileSelectGroup, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(tableFont);
		fileTable.addSelectionListener(new SelectionListener()
		{

			@Override
			public void widgetSelected(SelectionEvent e)
			{
				delBttn.setEnabled(true);
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		Menu menu = new Menu(fileTable);
		fileTable.setMenu(menu);
		MenuItem mntmSelectDisplayFont = new MenuItem(menu, SWT.NONE);
		mntmSelectDisplayFont.setText("Select Table Font...");
		mntmSelectDisplayFont.addListener(SWT.Selection, fontListener);

		// Column 0 holds the dataset name, with an optional "VDB:" or "VSQL:" prefix. Column 1
		// holds the "key=value" attributes. deleteFile parses both columns.
		TableColumn fileColumn = new TableColumn(fileTable, SWT.NONE);
		fileColumn.setText("File");
		fileColumn.setWidth(250);

		TableColumn attrColumn = new TableColumn(fileTable, SWT.NONE);
		attrColumn.setWidth(950);
		attrColumn.setText("DCB Attributes");

		// The layout is null, so the buttons are placed with the absolute bounds given below.
		Composite composite_1 = new Composite(dcbShell, SWT.NONE);
		composite_1.setLayout(null);
		GridData GD1 = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		GD1.heightHint = 35;
		composite_1.setLayoutData(GD1);

		delBttn = new Button(composite_1, SWT.NONE);
		delBttn.setBounds(550, 0, 75, 25);
		delBttn.setText("Delete");
		delBttn.setEnabled(false);
		// Runs on mouse press. After deleting, the table is rebuilt from the source, so rows whose
		// deletion failed are shown again.
		delBttn.addListener(SWT.MouseDown, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				deleteFile();
				fileTable.removeAll();
				boolean success = loadDCBProperties(dcbSelectCombo.getText());

				if (success) {
					if (fileTable.getItemCount() > 0) {
						delBttn.setEnabled(true);

						fileTable.setSelection(0);
					}
					else {
						delBttn.setEnabled(false);
					}
				}
			}

		});

		Button closeBttn = new Button(composite_1, SWT.NONE);
		closeBttn.setBounds(630, 0, 75, 25);
		closeBttn.setText("Close");
		closeBttn.addListener(SWT.MouseDown, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				// Disposing the shell ends the OpenDialog event loop and fires the font-disposing
				// listener.
				dcbShell.dispose();
			}

		});

		// Opens DCBTableDialog. A String result is a properties-file path. A String[] result holds
		// database connection fields, which Arrays.toString turns into the bracketed form that
		// loadDCBProperties routes to database mode.
		selectBtn.addListener(SWT.MouseDown, new Listener()
		{

			@Override
			public void handleEvent(Event event)
			{
				Object retVal;

				DCBTableDialog dlg = new DCBTableDialog(dcbShell, SWT.NONE);

				dlg.open(dcbSelectCombo.getText());
				retVal = dlg.getReturnVal();
				if (retVal != null) {
					if (retVal instanceof String) {
						String dlgVal = (String)retVal;
						if (dlgVal != null && !dlgVal.isEmpty()) {
							store.setValue(DCBLookUpDialog.STORE_DCB_LOOKUP, dlgVal);

							fileTable.removeAll();
							// A new lookup goes to the top of the list. Past 15 entries, index 15
							// (the oldest) is dropped, and the history is rebuilt as the items
							// joined with (char)29.
							if (dcbSelectCombo.indexOf(dlgVal) == -1) {
								dcbSelectCombo.add(dlgVal, 0);
								if (dcbSelectCombo.getItemCount() > 15) {
									dcbSelectCombo.remove(15);
								}

								String lookupHist = "";
								for (String lu : dcbSelectCombo.getItems()) {
									if (lookupHist.isEmpty()) {
										lookupHist = lu;
									}
									else {
										lookupHist = lookupHist + ((char)29) + lu;
									}
								}
								store.setValue(DCBLookUpDialog.DCB_LOOKUP_HISTORY, lookupHist);
							}
							dcbSelectCombo.setText(dlgVal);

							boolean success = loadDCBProperties(dlgVal);
							if (success) {
								if (fileTable.getItemCount() > 0) {
									delBttn.setEnabled(true);
									fileTable.setSelection(0);
								}
								else {
									delBttn.setEnabled(false);
								}
							}
						}
					}
					else {
						// Arrays.toString joins the array with ", " inside brackets. For example,
						// {"a","b"} becomes "[a, b]".
						String dlgVal = Arrays.toString((String[])retVal);
						store.setValue(DCBLookUpDialog.STORE_DCB_LOOKUP, dlgVal);

						if (dcbSelectCombo.indexOf(dlgVal) == -1) {
							dcbSelectCombo.add(dlgVal, 0);

							if (dcbSelectCombo.getItemCount() > 15) {
								dcbSelectCombo.remove(15);
							}

							String lookupHist = "";
							for (String lu : dcbSelectCombo.getItems()) {
								if (lookupHist.isEmpty()) {
									lookupHist = lu;
								}
								else {
									lookupHist = lookupHist + ((char)29) + lu;
								}
							}
							store.setValue(DCBLookUpDialog.DCB_LOOKUP_HISTORY, lookupHist);
						}

						dcbSelectCombo.setText(dlgVal);

						fileTable.removeAll();
						boolean success = loadDCBProperties(dlgVal);
						if (success) {
							if (fileTable.getItemCount() > 0) {
								delBttn.setEnabled(true);
								fileTable.setSelection(0);
							}
							else {
								delBttn.setEnabled(false);
							}
						}
					}
				}
			}
		});
		// Splits on the same (char)29 separator used when the history was saved.
		String lookuphist = store.getString(DCBLookUpDialog.DCB_LOOKUP_HISTORY);
		if (!lookuphist.isEmpty()) {
			String[] lookups = lookuphist.split(String.valueOf(((char)29)));
			if (lookups != null && lookups.length > 0) {
				for (String lu : lookups) {
					dcbSelectCombo.add(lu);
				}
			}
		}
		// Fills the table from the last lookup at startup. Delete stays disabled until the user
		// selects a row.
		String lastLookup = store.getString(DCBLookUpDialog.STORE_DCB_LOOKUP);
		if (lastLookup.isEmpty()==false) {
			loadDCBProperties(lastLookup);
			dcbSelectCombo.setText(lastLookup);
		}

		CobolPlugin.disableCSSRecursive(dcbShell);
	}
    /**
     * Disposes the old font before replacing it. The choice is saved in the same
     * "name::height::style" form the constructor parses; the colour from the dialog is not used.
     */
    Listener fontListener = new Listener()
	{
		@Override
		public void handleEvent(Event event)
		{
			FontDialog fontDlg = new FontDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
			fontDlg.setText("Table Font Selection:- [Color Selection Ignored]");
			fontDlg.setRGB(new RGB(0, 0, 0));
			FontData focd = new FontData("Courier", 10, SWT.NONE);
			fontDlg.setFontList(new FontData[] { focd });
			FontData rtnfd = fontDlg.open();
			if (rtnfd != null) {
				if (tableFont != null && !tableFont.isDisposed())
					tableFont.dispose();
				tableFont = new Font(Display.getCurrent(), rtnfd);

				fileTable.setFont(tableFont);

				// Store data
				store.putValue("CobolIDEFontsPrefPage.RecEditorLookupFont", rtnfd.getName() + "::" + rtnfd.getHeight() + "::" + rtnfd.getStyle());
			}
		}
	};
	/**
	 * Names of deleted VDB entries with orient=INDEXED and no relate= attribute. The second pass
	 * in deleteFile also deletes the remaining VDB entries whose relate= names one of these.
	 */
	ArrayList<String> vdbIndexedList;
	/**
	 * Data folders from a database-mode connection string. Null in file mode, or when the string
	 * lists no folders.
	 */
	String[] dcbdb_dataFolderList;
	/**
	 * Deletes each selected row's DCB entry, and its data file when the checkbox is set. A row is
	 * disposed only after its deletion succeeds. Related VDB entries are then deleted in a second
	 * pass.
	 */
	private void deleteFile()
	{
		vdbIndexedList = new ArrayList<String>();

		for (TableItem ti : fileTable.getSelection()) {
			String fileName = ti.getText(0);

			// For unprefixed rows, the data file name is matched case-insensitively against the
			// folder listing, so the path uses the on-disk spelling. For example, the row
			// "CUST.DAT" picks up the file "cust.dat".
			if (fileName.startsWith("VDB") == false && fileName.startsWith("VSQL") == false) {
				this.dsnName = fileName;

				String dataFileName = fileName;

				boolean found = false;
				// In database mode the folders are searched in order, and the first match sets
				// dcbFolder. If nothing matches, dcbFolder is reset to the first folder and the
				// row's own name is kept.
				if ("true".equalsIgnoreCase(System.getProperty("dcb.mode.db")) && dcbdb_dataFolderList != null) {
					for (String s : dcbdb_dataFolderList) {
						dcbFolder = new File(s);
						dcbFileList = dcbFolder.list();
						if (dcbFileList != null) {
							for (String str : dcbFileList) {
								if (str.equalsIgnoreCase(fileName)) {
									dataFileName = str;
									found = true;
									break;
								}
							}
						}
						if (found) {
							break;
						}
					}
					if (!found) {
						dcbFolder = new File(dcbdb_dataFolderList[0]);
						dcbFileList = dcbFolder.list();
					}
				}
				else {
		            if (dcbFileList != null) {
						for (String str : dcbFileList) {
							if (str.equalsIgnoreCase(fileName)) {
								dataFileName = str;
								break;
							}
						}
					}
				}


				// With no folder (database mode without folders), the path is the bare file name.
				this.dsnPath = (dcbFolder == null) ? dataFileName : dcbFolder.getAbsolutePath() + File.separatorChar + dataFileName;

				try {
					Constructor<?> DCBRefConstructor;
					DCBRefConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
				    DcbObject = DCBRefConstructor.newInstance(dsnName, dsnPath, true);

				    // The DCB is wrapped in a COBOL file object and opened for READ. The file is
				    // closed and deleted only if isOpen reports true. The DCB entry is then
				    // unlocked and deleted.
				    if (dataFileBttn.getSelection()) {
					    Constructor<?> COBOLFileRefConstructor;
					    COBOLFileRefConstructor = cobolfileClass.getConstructor(dcbClass);
					    Object cobolfileObject = COBOLFileRefConstructor.newInstance(DcbObject);

					    // The null is passed as the Boolean argument of open(String, Boolean).
					    _COBOLFile_open.invoke(cobolfileObject, "READ", null);
					    if ((Boolean)_COBOLFile_isOpen.invoke(cobolfileObject) == true) {
						    _COBOLFile_close.invoke(cobolfileObject);
						    _COBOLFile_delete.invoke(cobolfileObject);
					    }
				    }

					DCB_unlockDCB.invoke(DcbObject);
					DCB_deleteDCB.invoke(DcbObject);
				}
				catch (Exception exx) {
					// On failure the error is shown, and continue skips ti.dispose, so the row
					// stays in the table.
					ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", exx);
					continue;
				}
			}
			else {
				// Removes the prefix up to the first ':'. For example, "VDB:ORDERS" gives the
				// object name "ORDERS".
				String dcbObjName = fileName.substring(fileName.indexOf(':') + 1);
				this.dsnName = dcbObjName;
				if (fileName.startsWith("VDB")) {
					this.dsnPath = (dcbFolder == null) ? "VDB:" + dcbObjName : dcbFolder.getAbsolutePath() + File.separatorChar + dcbObjName;
				}
				else {
					this.dsnPath = (dcbFolder == null) ? "VDB:" + dcbObjName : dcbFolder.getAbsolutePath() + File.separatorChar + dcbObjName;
				}
				try {
					Constructor<?> DCBRefConstructor;
					DCBRefConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
				    DcbObject = DCBRefConstructor.newInstance(dsnName, dsnPath, true);

					if (dataFileBttn.getSelection()) {
					    Constructor<?> COBOLFileRefConstructor;
					    COBOLFileRefConstructor = cobolfileClass.getConstructor(dcbClass);
					    Object cobolfileObject = COBOLFileRefConstructor.newInstance(DcbObject);

					    _COBOLFile_open.invoke(cobolfileObject, "READ", null);
					    if ((Boolean)_COBOLFile_isOpen.invoke(cobolfileObject) == true) {
						    _COBOLFile_delete.invoke(cobolfileObject);
					    }
					}

					DCB_unlockDCB.invoke(DcbObject);
					DCB_deleteDCB.invoke(DcbObject);
					// Recorded only after a successful delete, for VDB rows whose attributes
					// contain orient=INDEXED and no relate=.
					if (fileName.startsWith("VDB") && ti.getText(1).contains("orient=INDEXED") && ti.getText(1).contains("relate=") == false) {
						vdbIndexedList.add(dcbObjName);
					}
				}
				catch (Exception exx) {
					ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", exx);
					continue;
				}

			}

			// Only rows whose deletion succeeded reach this line.
			ti.dispose();
		}

		// Second pass over the rows that remain. For "... relate=ORDERS orient=INDEXED", s[1] is
		// "ORDERS orient=INDEXED" and segments[0] is "ORDERS". Matching entries have only their
		// DCB deleted, with no data file. Their rows are not disposed here; they disappear when
		// the caller reloads the table.
		if (vdbIndexedList.size() > 0) {
			for (TableItem ti : fileTable.getItems()) {
				if (ti.getText(0).startsWith("VDB:")) {
					String[] s = ti.getText(1).split("relate=");
					if (s.length == 2) {	// first token after relate= names the related entry
						String[] segments = s[1].split(" ");
						if (vdbIndexedList.contains(segments[0])) {
							String dcbObjName = ti.getText(0).substring(ti.getText(0).indexOf(':') + 1);
							this.dsnName = dcbObjName;
							this.dsnPath = (dcbFolder == null) ? "VDB:" + dcbObjName : dcbFolder.getAbsolutePath() + File.separatorChar + dcbObjName;
							try {
								Constructor<?> DCBRefConstructor;
								DCBRefConstructor = dcbClass.getConstructor(String.class, String.class, boolean.class);
							    DcbObject = DCBRefConstructor.newInstance(dsnName, dsnPath, true);

							    DCB_unlockDCB.invoke(DcbObject);
								DCB_deleteDCB.invoke(DcbObject);
							}
							catch (Exception exx) {
								ECErrorDialog.openError(DCB_TITLE, "Delete DCB Entry", exx);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns false for a blank argument, a missing file or a load error. It returns true even
	 * when no rows were added. It does not clear the table, so callers call removeAll first.
	 */
	private boolean loadDCBProperties(String fileStr)
	{
		if(fileStr == null || fileStr.trim().isEmpty())
			return false;

		// A bracketed string is a joined connection-field array. The brackets are stripped and the
		// database loader takes over.
		if(fileStr.startsWith("["))
			return loadDCBTableProperties(fileStr.substring(1, fileStr.length()-1));

		// File mode: the flag is set to false, and DCB and its methods are reloaded so that
		// deleteFile uses the file-based class.
		System.setProperty("dcb.mode.db", "false");
		try {
			dcbClass = cl.loadClass("com.welbenex.ecs.isamsql.DCB");
			loadDCBMethods();
		} catch (Exception ex) {
			ECErrorDialog.openError(DCB_TITLE, "loadDCBProperties:", ex);
			return false;
		}

		// deleteFile uses dcbFolder and its listing to build data file paths.
		dcbFile = new File(fileStr);
		dcbFolder = dcbFile.getParentFile();

		dcbFileList = dcbFolder.list();

		Properties prop = new Properties();
		try (FileInputStream inStream = new FileInputStream(dcbFile))
		{
			prop.load(inStream);
		}
		catch (FileNotFoundException fnfex) {
			// A missing file fails silently, with no dialog.
			return false;
		}
		catch (Exception exx) {
			ECErrorDialog.openError(DCB_TITLE, "loadDCBProperties:", exx);
			return false;
		}

		// Sorting keeps all keys of one dataset together. A row is started for each new prefix,
		// and the attribute text gathered so far is written to the previous row. For example,
		// "A-proto" and "A-recl" give one row "A" with "proto=...   recl=...   ".
		Enumeration<?> e = prop.keys();
		if (e.hasMoreElements()) {
			List<?> keys = Collections.list(e);
			Collections.sort((List<String>)keys);
			String dn = "";
			String value = "";
			String[] keyField = { "", "" };
			TableItem ti = null;
			String filterText = this.filterText.getText();
			if (filterText.equals(FILTER_DESC) == true) {
				filterText = "";
			}

			for (Object key : keys) {
				// Keys that do not start with the filter text are skipped. With an empty filter
				// every key passes; with "AB" the key "ABC-x" is kept but "B-x" is skipped.
				if(!((String)key).startsWith(filterText))
					continue;
				// Split at the last "-", so a dataset name may itself contain "-"; "X-Y-Z" gives
				// "X-Y" and "Z". A key with no "-" gives one field, and reading keyField[1] then
				// throws.
				keyField = ((String)key).split("-(?=[^-]*$)", 2);
				if (!keyField[0].equals(dn)) {
					if (ti != null) {
						ti.setText(1, value);
						value = "";
					}

					ti = new TableItem(fileTable, SWT.NONE);
					dn = keyField[0];
					ti.setText(0, dn);
				}

				// A proto value containing VDB or VSQL adds that prefix to column 0, which
				// deleteFile later tests for.
				if(keyField[1].equals("proto")) {
					if (prop.getProperty((String)key).contains("VDB")) {
						ti.setText(0, "VDB:" + dn);
					}
					else if (prop.getProperty((String)key).contains("VSQL")) {
						ti.setText(0, "VSQL:" + dn);
					}
				}
				value = value + keyField[1] + "=" + prop.getProperty((String)key) + "   ";
			}
			if (ti != null) {
				ti.setText(1, value);
			}
		}
		return true;
	}
	/**
	 * Splits into at most 7 fields: url, user, password, table, driver class, driver jar, folder
	 * list. The limit keeps the ", " inside the last field. For example, "x, u, p, T, d, j, [/a,
	 * /b]" gives the folder field "[/a, /b]" and the folders {"/a","/b"}.
	 */
	private boolean loadDCBTableProperties(String connMode)
	{
		String[] modeFields = connMode.split(", ", 7);

		// An empty folder field, or "[]" after the brackets are stripped, leaves no folders and no
		// listing.
		if(modeFields[6].trim().isEmpty() == false) {
			modeFields[6] = modeFields[6].substring(1, modeFields[6].length()-1);
			if(modeFields[6].isEmpty()) {
				dcbFolder = null;
				dcbFileList = null;
				dcbdb_dataFolderList = null;
			}
			else {
				dcbdb_dataFolderList = modeFields[6].split(", ");
				dcbFolder = new File(dcbdb_dataFolderList[0]);
				dcbFileList = dcbFolder.list();
			}
		}
		else {
			dcbFolder = null;
			dcbFileList = null;
			dcbdb_dataFolderList = null;
		}

		// These properties are set before DCBDB is loaded and setupDCBDB is invoked.
		System.setProperty("dcb.mode.db", "true");
		System.setProperty("dcb.db.url", modeFields[0]);
		System.setProperty("dcb.db.user", modeFields[1]);
		System.setProperty("dcb.db.pass", modeFields[2]);
		System.setProperty("dcb.db.table", modeFields[3]);
		System.setProperty("dcb.db.driver", modeFields[4]);
		System.setProperty("dcb.db.driverjar", modeFields[5]);

		try {
			dcbClass = cl.loadClass("com.welbenex.ecs.isamsql.DCBDB");
			loadDCBMethods();
			_DCB_setupDCBDB.invoke(null);
		}
		catch(Exception e) {
			MessageDialog.openWarning(dcbShell, DCB_TITLE, e.getMessage());
			return false;
		}

		// Loads the driver class from the given jar through its own class loader, which
		// try-with-resources closes after the query. Under the JDBC contract, connect returns null
		// when the driver does not accept the URL; then no rows are added and true is still
		// returned.
		Properties connectionProps = new Properties();
		connectionProps.put("user", modeFields[1]);
		connectionProps.put("password", modeFields[2]);

		File f;
		URL driverURL;
		URLClassLoader loader;
		Driver driver;

		f = new File(modeFields[5]);
		driverURL = null;
		try {
			driverURL = f.toURI().toURL();
		} catch (MalformedURLException e) {
			MessageDialog.openWarning(dcbShell, DCB_TITLE, e.getMessage());
			return false;
		}

		loader = new URLClassLoader(new URL[] { driverURL });
		try (loader) {
			driver = (Driver)Class.forName(modeFields[4], true, loader).newInstance();
			try (Connection conn = driver.connect(modeFields[0], connectionProps))
			{
				if (conn != null) {
					// Queries the table "DCBDB" plus the table field. The filter is bound as a
					// parameter with "%" appended, so "AB" becomes LIKE 'AB%'.
					String dcbSQL = "SELECT * FROM \"DCBDB" + modeFields[3]+ "\"";
					String filterText = this.filterText.getText();
					String likeValue = null;
					if (filterText.equals(FILTER_DESC) == false && filterText.isEmpty() == false) {
						dcbSQL = dcbSQL + " WHERE DSNAME LIKE ?";
						likeValue = filterText + "%";
					}
					dcbSQL = dcbSQL + " ORDER BY DSNAME ";
					// Redraw is off while rows are added, and the finally block always turns it
					// back on.
					fileTable.setRedraw(false);
					try (PreparedStatement s1 = conn.prepareStatement(dcbSQL))
					{
						if (likeValue != null) {
							s1.setString(1, likeValue);
						}
						try (ResultSet rs = s1.executeQuery())
						{
							ResultSetMetaData rsmd = rs.getMetaData();
							TableItem ti = null;
							while (rs.next()) {
								StringBuilder sb = new StringBuilder(500);
								int numColumns = rsmd.getColumnCount();
								// Column 1 is the dataset name shown in column 0. Columns from 2
								// onward are appended as NAME=value, and null columns are skipped.
								for (int ic=2; ic <= numColumns; ic++) {
									if (rs.getString(ic) != null) {
										sb.append(rsmd.getColumnName(ic)).append("=").append(rs.getString(ic)).append("  ");
									}
								}
								ti = new TableItem(fileTable, SWT.NONE);
								String proto = rs.getString("prototype");
								if (proto != null && proto.contains("VDB")) {
									ti.setText(0, "VDB:" + rs.getString(1));
								}
								else if (proto != null && proto.contains("VSQL")) {
									ti.setText(0, "VSQL:" + rs.getString(1));
								}
								else {
									ti.setText(0, rs.getString(1));
								}
								ti.setText(1, sb.toString());
								ti.setData(rs.getString(1));
							}
						}
					}
					finally {
						fileTable.setRedraw(true);
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure shows a warning and returns false. Rows added before the failure stay in
			// the table.
			MessageDialog.openWarning(dcbShell, DCB_TITLE, e.getMessage());
			return false;
		}
		return true;
	}
	/**
	 * Opens the shell and dispatches events until it is disposed, blocking the caller. It always
	 * returns true.
	 */
	public boolean OpenDialog()
	{
        dcbShell.open();

        Display display = getParent().getDisplay();

        while (!dcbShell.isDisposed ()) {
                if (!display.readAndDispatch ())
                        display.sleep ();
        }
        return true;
	}

	/**
	 * Loader for the DCB, DCBDB and DCBFactory classes.
	 */
	URLClassLoader cl;
	/**
	 * Stores the given loader in _createLoader.
	 */
	public void setCreateClassLoader(URLClassLoader cl) {
		_createLoader = cl;
	}
	URLClassLoader _createLoader;

}
