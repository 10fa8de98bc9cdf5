/*
 * Lets the user manage JDBC driver jar paths and a list of named SQL connection settings, and
 * choose one of them as the active connection. OpenDialog receives three reflective Method
 * handles. It invokes the first statically to get a shared connections object, builds the shell in
 * createContents, and fills the driver list and connection table from the plugin preference store.
 * It then runs an event loop until the shell is disposed and returns whether a driver was
 * unloaded. The eleven rows of the editing table (name, user, password, url, driver, auto commit,
 * isolation, catalog, read only, batch insert, batch size) share one order with the columns of the
 * available-connections table and the slots of each String[11] settings array, so one index is
 * used for all three. Activation goes through setActiveConnProperty, which invokes the add handle
 * on the shared object, and deactivation goes through removeConnection. When the dialog closes,
 * the settings and driver paths are written back to the store.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.CustomDialog;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.CobolPluginImages;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MenuListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SqlConnDialog{
	
	/**
	 * Shows either the active connection's name or the NoConn text; handlers compare its text with
	 * NoConn to decide whether a connection must be removed from the shared object first.
	 */
	Label activeConn;
	/**
	 * Placeholder written by setActiveConnection(""); a label text equal to it means no connection
	 * is active.
	 */
	String NoConn = "No Active Connection Selected";
	static String SQLCONN_TITLE = "VDB/VSQL Connection Settings";
	Shell sqlShell;
	Font monoCourier12;
	private Button nextBttn;
	private Button prevBttn;
	private Table sqlconnTable;
	/**
	 * Connections parsed from the most recently imported properties file, each a String[11] in
	 * editing-table row order; cntr selects the one on display.
	 */
	ArrayList<String[]> propFileValues = new ArrayList<String[]>(0);
	/**
	 * Index into propFileValues of the entry now shown in the editing table; set to 0 on each
	 * import and moved by the prev/next buttons.
	 */
	int cntr = 0;
	String[] result;
	String driverText;
	/**
	 * Shown list of driver jar paths, kept index-for-index in step with storeDrivers so that an
	 * unload can remove the same position from both.
	 */
	List driversList;
	private Table activeConnTable; 
	URLClassLoader editorClassLoader;
	/**
	 * Driver jar paths that are written comma-joined under COBOLPLUGIN_SQLCONN_DRIVERS when the
	 * dialog closes, and split back on commas by OpenDialog.
	 */
	ArrayList<String> storeDrivers = new ArrayList<String>();
	IPreferenceStore store; 
	static String COBOLPLUGIN_SQLCONN_DRIVERS = "COBOLPLUGIN_SQLCONN_DRIVERS"; 
	/**
	 * Handles passed in through OpenDialog: the getter is invoked with a null target (static) to
	 * obtain gblSql, and the add/remove handles are invoked on gblSql.
	 */
	Method _VDB_getGlobalSqlConnections, _SqlConnections_addConnection, _SqlConnections_removeConnection;
	/**
	 * Shared connections object returned by the getter handle; stays null if that invocation
	 * failed.
	 */
	Object gblSql;
	private SashForm sashFormPrimary;
	/**
	 * Last sash weights captured on resize of the driver group; the dispose listener writes them
	 * with Arrays.toString, giving a form such as "[1, 3]" that createContents parses back.
	 */
	int[] PrimaryWeights;  
	static String COBOLPLUGIN_SQLCONN_SETTINGS = "COBOLPLUGIN_SQLCONN_SETTINGS";
	static String COBOLPLUGIN_SQLACTIVECONN_NAME = "COBOLPLUGIN_SQLACTIVECONN_NAME";
	/**
	 * One String[11] per saved connection. Its position must equal the row of the same connection
	 * in activeConnTable, because the modify menu reads it by selection index.
	 */
	ArrayList<String[]> storeConnSettings = new ArrayList<String[]>();
	/**
	 * Together with isFileOpen, decides whether unloading a driver asks for confirmation: only a
	 * non-transform dialog with a file open prompts.
	 */
	boolean isTransform = false;
	boolean isFileOpen = false;
	/**
	 * Set when a driver is unloaded and returned by OpenDialog to the caller.
	 */
	boolean reset = false;
	/**
	 * Separator that loadAllConnectionInfo rewrites to newDelim wherever it directly follows a
	 * true or false value in the stored settings string.
	 */
	static String delim = "#";
	/**
	 * One-character string separating connection records in the stored settings string; fields
	 * inside a record are separated by commas.
	 */
	static String newDelim = String.valueOf((char) 29);
	/**
	 * Fetched through Display.getCurrent() when the class initialises. That call returns null off
	 * the UI thread, so the class must first be used on the UI thread.
	 */
	static Color colorRed = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
	static Color colorBlack = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
	
	/**
	 * Lower-case isolation keywords; every check on user input trims and lower-cases the value
	 * before matching it against these four.
	 */
	public static String ISOLATION_LEVEL_UNCOMMITTED = "uncommitted";
	public static String ISOLATION_LEVEL_COMMITTED = "committed";
	public static String ISOLATION_LEVEL_REPEATREAD = "repeatable";
	public static String ISOLATION_LEVEL_SERIALIZABLE = "serializable";
	
	
	/**
	 * Only stores the class loader and the two flags and fetches the plugin preference store; no
	 * widgets exist until createContents runs.
	 */
	public SqlConnDialog(URLClassLoader editorClassLoader, boolean isTransform, boolean isFileOpen) {
		this.editorClassLoader = editorClassLoader;
		this.isTransform  = isTransform;
		this.isFileOpen = isFileOpen;
		store = CobolPlugin.getDefault().getPreferenceStore();
	}
	/**
	 * This method initializes contents
	 */
	public void createContents() {
		// Modal child of whichever shell is active at that moment, so it must be called on the UI
		// thread while a shell is active.
		sqlShell = new Shell(Display.getCurrent().getActiveShell() , SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);

		String storeSize = store.getString("SqlConnDialog_sqlShell"); // Getting the saved size of the shell from the preference store
		if( !storeSize.isEmpty()  ) { // If not empty
	            // The saved size has the form "[w,h]" written by the dispose listener. Stripping
	            // the brackets of "[571,751]" gives "571,751", which splits into width 571 and
	            // height 751.
	            String[] sizeStrings = (storeSize.substring(1, storeSize.length()-1)).split(","); // Split the string by the array brackets and comma
	            sqlShell.setSize(Integer.parseInt(sizeStrings[0].trim()), Integer.parseInt(sizeStrings[1].trim())); // Restore the saved width and height
	        }else { // Otherwise
	            sqlShell.setSize(571, 751);
	        }
		
		Rectangle bounds = Display.getCurrent().getActiveShell().getBounds(); // Get active shell bounds (current shell)
		
		Rectangle shellBounds = sqlShell.getBounds(); // getting the bounds of the sql connection shell

        // Centres over the active shell. With that shell at x=100 and width 1000 and the dialog
        // width 571, left = (1000-571)/2 + 100 = 214 + 100 = 314, using integer division.
        int left = (bounds.width - shellBounds.width) / 2 + bounds.x; // Centers the sql connection shell horizontally over the current shell
        int top = (bounds.height - shellBounds.height) / 2 + bounds.y; // Centers the sql connection shell vertically over the current shell
        sqlShell.setLocation(new Point(left, top)); // Setting the location of the sql connection shell to be in the center of the current shell

		sqlShell.setText(SQLCONN_TITLE);
		// The three-column grid puts the sash form and two empty labels on the first row and the
		// Close button on the second row.
		sqlShell.setLayout(new GridLayout(3, false));
		
		// Holds the driver group and the connection group. Weights are applied only after both
		// groups exist, because SashForm.setWeights needs exactly one weight per child.
		sashFormPrimary = new SashForm(sqlShell, SWT.VERTICAL | SWT.SMOOTH | SWT.BORDER); // Create new SashForm
        sashFormPrimary.setSashWidth(2); // Set the sash width to 2
        GridData sashFormPrimaryGrid = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1); // Create new GridData
        sashFormPrimary.setLayoutData(sashFormPrimaryGrid); // Set the layout data of the sashFormPrimary
		
		monoCourier12  = new Font( sqlShell.getDisplay() , "COURIER", 12, SWT.NORMAL );
		Group group_driver = new Group(sashFormPrimary , SWT.NONE);
		
		group_driver.setText("Driver Info");
		group_driver.setLayout(new GridLayout(4, false));
		GridData grd_group_driver = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
		group_driver.setLayoutData(grd_group_driver);
		
		Label lblLoadedDrivers = new Label(group_driver, SWT.WRAP);
		GridData gd_lblLoadedDrivers = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblLoadedDrivers.widthHint = 54;
		lblLoadedDrivers.setLayoutData(gd_lblLoadedDrivers);
		lblLoadedDrivers.setBounds(0, 0, 55, 15);
		lblLoadedDrivers.setText("Loaded Drivers:");
		
		// Spans two columns and two rows of the four-column driver grid, so the Load and Unload
		// buttons fall in the fourth column of consecutive rows.
		driversList = new List(group_driver, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		GridData gd_list = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 2);
		gd_list.widthHint = 414;
		gd_list.heightHint = 60;
		driversList.setLayoutData(gd_list);
		
		Button btnLoad = new Button(group_driver, SWT.NONE);
		btnLoad.setToolTipText("Load driver jar...");
		btnLoad.setText("Load...");
		GridData gd_btnLoad = new GridData(SWT.CENTER, SWT.BOTTOM, false, false, 1, 1);
		btnLoad.setLayoutData(gd_btnLoad);
		
		// Empty filler for the first column of the second row, so that Unload lands under Load.
		new Label(group_driver, SWT.NONE);
		
		Button btnUnload = new Button(group_driver, SWT.NONE);
		btnUnload.setToolTipText("Unload driver jar");
		btnUnload.setText("Unload");
		GridData gd_btnUnload = new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 1);
		btnUnload.setLayoutData(gd_btnUnload);
		
		btnUnload.addListener(SWT.Selection, new Listener() { 
			@Override
			public void handleEvent(Event event) {
				// The selection index is read again for each removal below, so the same position
				// is removed from storeDrivers and driversList and the two stay aligned.
				int index = driversList.getSelectionIndex();

				if(index != -1) {//if a driver is selected 
       				// Only a non-transform dialog with a file open asks first; if the user
       				// cancels, both lists and reset stay unchanged.
       				if(!isTransform && isFileOpen ) {//case when a file is open; unloading needs confirmation
       					if(MessageDialog.openConfirm(sqlShell, SQLCONN_TITLE, "Unloading the driver will close open files. Continue?")) {
							storeDrivers.remove(driversList.getSelectionIndex());
							driversList.remove(driversList.getSelectionIndex());
							reset = true;
       					}
       				}
       				else {
							storeDrivers.remove(driversList.getSelectionIndex());
							driversList.remove(driversList.getSelectionIndex());
							reset = true;
      			}
				}
				else {	
					MessageDialog.openInformation(sqlShell, SQLCONN_TITLE, "Select a driver to unload");
				}
			}
		});
			
		btnLoad.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// FileDialog.open returns the full path of the first chosen file, while
				// getFileNames returns bare names. The directory is therefore cut from the first
				// path and joined to each name: "/opt/jdbc/a.jar" with names a.jar and b.jar gives
				// "/opt/jdbc/a.jar" and "/opt/jdbc/b.jar".
				FileDialog fileDlg = new FileDialog(Display.getCurrent().getActiveShell(),SWT.OPEN | SWT.MULTI);
				fileDlg.setText("Select JDBC Driver File");
				fileDlg.setFilterPath(null);
				fileDlg.setFilterExtensions(new String[] { "*.jar" });
				String selected = fileDlg.open();
				if (selected!= null && !selected.isEmpty()) {
					int endPath = selected.lastIndexOf(File.separatorChar);
					String basePath = selected.substring(0, endPath);
					String pathToJar = "";
					String[] names = fileDlg.getFileNames();
					for (String name : names) {
						pathToJar = basePath + File.separatorChar + name;
						// Duplicates are detected by exact string comparison of the full path; a
						// repeated path shows a message and is not added again.
						if (storeDrivers.contains(pathToJar)) {
							MessageDialog.openInformation(sqlShell, SQLCONN_TITLE, "Driver is already loaded.");
						} else {
							storeDrivers.add(pathToJar);
							driversList.add(pathToJar);
						}
					}
				}
				
			}
		});
		
//this code concerns the sql connections part of the dialog box
		Group grpConnection = new Group(sashFormPrimary,SWT.NONE);
		grpConnection.setLayout(new GridLayout(3, false));
		GridData grd_grpConnection = new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1);
		grpConnection.setLayoutData(grd_grpConnection);
		grpConnection.setText("Connection Info");
		
		String saveWeight = store.getString("SqlConnDialog_sashFormPrimary"); // Getting the saved weights from the preference store
		if(!saveWeight.isEmpty()){ // If not empty 
			// The saved weights come from Arrays.toString, for example "[1, 3]". After the
			// brackets are stripped, the split pieces are "1" and " 3", so trim is needed before
			// parsing.
			String[] weightStrings = (saveWeight.substring(1, saveWeight.length()-1)).split(","); // Split the string by the array brackets and comma
			this.sashFormPrimary.setWeights(new int[] {Integer.parseInt(weightStrings[0].trim()), Integer.parseInt(weightStrings[1].trim())}); // Set the share of the driver info and connection info in the SashForm
		}else { 
			this.sashFormPrimary.setWeights(new int[] {1, 3}); // Otherwise use the default weights
		}
		
		sqlconnTable = new Table(grpConnection, SWT.BORDER);
		GridData grd_table = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		
		sqlconnTable.setLayoutData(grd_table);
		sqlconnTable.setHeaderVisible(true);
		sqlconnTable.setLinesVisible(true);
		TableColumn attrCol = new TableColumn(sqlconnTable, SWT.NONE);
		attrCol.setResizable(true);
		attrCol.setWidth(150);
		attrCol.setText("Attribute");
		TableColumn valCol = new TableColumn(sqlconnTable, SWT.NONE);
		valCol.setWidth(365);
		valCol.setText("Value");
		
		// Rows are created in a fixed order, and every handler below addresses them by index 0 to
		// 10, so inserting or reordering a row changes the meaning of those indices.
		TableItem TableItem_name = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_name.setText("Connection Name");
		TableItem TableItem_user = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_user.setText("Username");
		TableItem TableItem_pass = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_pass.setText("Password");
		TableItem TableItem_url = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_url.setText("Connection URL");
		TableItem TableItem_driver = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_driver.setText("Driver classname");
		TableItem TableItem_AutoCommit = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_AutoCommit.setText(new String[] {"Auto Commit", "FALSE"});
		TableItem TableItem_IsolationMode = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_IsolationMode.setText(new String[] {"Isolation Level", ISOLATION_LEVEL_UNCOMMITTED});
		TableItem TableItem_Catalog = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_Catalog.setText("Catalog");
		TableItem TableItem_ReadOnly = new TableItem(sqlconnTable, SWT.NONE);
		TableItem_ReadOnly.setText(new String[] {"Read Only", "FALSE"});
        TableItem TableItem_BatchInsert= new TableItem(sqlconnTable, SWT.NONE);
        TableItem_BatchInsert.setText(new String[]{"Use Batch Insert", "TRUE"});
        TableItem TableItem_BatchInsertSize= new TableItem(sqlconnTable, SWT.NONE);
        TableItem_BatchInsertSize.setText(new String[]{"Batch Insert Size", "1000"});
        
		// Resets auto commit, isolation and read only to their defaults, then fills url and driver
		// according to the clicked menu item's text. Name, user, password, catalog and the two
		// batch rows are left as they are.
		SelectionAdapter connTypeListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// get a handle on the table items that reside inside the sql_connection table.
				TableItem item_url = sqlconnTable.getItem(3); 
				TableItem item_driver = sqlconnTable.getItem(4);
				TableItem item_att = sqlconnTable.getItem(5);
	            TableItem item_iso = sqlconnTable.getItem(6);
	            TableItem item_read = sqlconnTable.getItem(8);
	            item_att.setText(1, "FALSE");
				item_iso.setText(1, ISOLATION_LEVEL_UNCOMMITTED);
				item_read.setText(1, "FALSE");
				//sets the url and driver and attributes for the selected option.
				switch (((MenuItem)e.getSource()).getText()) {
		        case "MySQL":
		        	item_url.setText(1,"jdbc:mysql:localhost:3306/dbname");
		        	item_driver.setText(1,"com.mysql.jdbc.Driver");
		            break;
		        case "MariaDB":
		        	item_url.setText(1,"jdbc:mariadb://localhost/dbname");
		        	item_driver.setText(1,"org.mariadb.jdbc.Driver");
				    break;
		        case "DB2":
		        	item_url.setText(1,"jdbc:db2://localhost:50000/SAMPLE:currentSchema=XXXXXX");
		        	item_driver.setText(1,"com.ibm.db2.jcc.DB2Driver");
		        	break;
		        case "H2":
		        	item_url.setText(1,"jdbc:h2:~/myDB");
		        	item_driver.setText(1,"org.h2.Driver");
		        	break;
		        case "HIVE":
		        	item_url.setText(1,"jdbc:hive2://localhost:10000/dbname");
		        	item_driver.setText(1,"com.amazon.hive.jdbc41.HS2Driver");
		        	break;
		        case "Oracle":
		        	item_url.setText(1,"jdbc:oracle:thin:@localhost:1521:xe");
		        	item_driver.setText(1,"oracle.jdbc.OracleDriver");
		        	break;
		        case "PostgreSQL":
		        	item_url.setText(1,"jdbc:postgresql://localhost/dbname");
		        	item_driver.setText(1,"org.postgresql.Driver");
		        	break;		
		        case "SQLServer":
		        	item_url.setText(1,"jdbc:sqlserver://localhost;databaseName=xxxxxxx");
		        	item_driver.setText(1,"com.microsoft.sqlserver.jdbc.SQLServerDriver");
		        	break;	
				}
			}
		};
		
		// Right-click menu of the editing table; each submenu item's text is the key the shared
		// listener switches on.
		Menu m = new Menu(sqlconnTable);
		sqlconnTable.setMenu(m);
		MenuItem mntmAddConnection = new MenuItem(m, SWT.CASCADE);
		mntmAddConnection.setText("Add Connection");
		Menu menu_1 = new Menu(mntmAddConnection);
		mntmAddConnection.setMenu(menu_1);
		MenuItem mntmMySql = new MenuItem(menu_1, SWT.NONE);
		mntmMySql.addSelectionListener(connTypeListener);
		mntmMySql.setText("DB2");
		MenuItem mntmMySql_1 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_1.addSelectionListener(connTypeListener);
		mntmMySql_1.setText("H2");
		MenuItem mntmMySql_2 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_2.addSelectionListener(connTypeListener);
		mntmMySql_2.setText("HIVE");
		MenuItem mntmMySql_3 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_3.addSelectionListener(connTypeListener);
		mntmMySql_3.setText("Oracle");
		MenuItem mntmMySql_4 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_4.addSelectionListener(connTypeListener);
		mntmMySql_4.setText("PostgreSQL");
		MenuItem mntmMySql_5 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_5.addSelectionListener(connTypeListener);
		mntmMySql_5.setText("MariaDB");
		MenuItem mntmMySql_6 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_6.addSelectionListener(connTypeListener);
		mntmMySql_6.setText("MySQL");
		MenuItem mntmMySql_7 = new MenuItem(menu_1, SWT.NONE);
		mntmMySql_7.addSelectionListener(connTypeListener);
		mntmMySql_7.setText("SQLServer");

		// One editor shared by every Text and Combo opened for in-place editing; its alignment and
		// horizontal grab are set near the end of createContents.
		final TableEditor editor = new TableEditor(sqlconnTable);
		Composite composite = new Composite(grpConnection, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
		rowLayout.marginRight = 0;
		rowLayout.marginLeft = 0;
		composite.setLayout(rowLayout);
		GridData grpConn= new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		composite.setLayoutData(grpConn);
		
		//this button imports the selected file, which contains the connection information
		Button btnImport = new Button(composite, SWT.CENTER);
		btnImport.setLayoutData(new RowData(25, SWT.DEFAULT));
		btnImport.setToolTipText("Import Settings");
		btnImport.setImage(CobolPluginImages.SQLCONN_SELECT.createImage());
		
		//prevBttn: loads the previous connection info, nextBttn loads the next connection info.
		prevBttn = new Button(composite, SWT.CENTER);
		prevBttn.setLayoutData(new RowData(25, SWT.DEFAULT));
		prevBttn.setToolTipText("Load prev");
		prevBttn.setText("<");
		// Both navigation buttons stay disabled until an import yields more than one connection.
		prevBttn.setEnabled(false);
		
		nextBttn = new Button(composite, SWT.CENTER);
		nextBttn.setLayoutData(new RowData(25, SWT.DEFAULT));
		nextBttn.setToolTipText("Load next");
		nextBttn.setText(">");
		nextBttn.setEnabled(false);
		
		
		new Label(grpConnection, SWT.NONE);
		
		//saves the current properties of the selected connection.
		Button btnSave = new Button(grpConnection, SWT.CENTER);
		// Validates the form, then adds or updates the connection in storeConnSettings and in
		// activeConnTable. A name is required; username, url and driver must be non-blank; a batch
		// size, when present, must parse as an int. An optional field left empty skips its copy,
		// so an updated connection keeps its earlier value for that field.
		btnSave.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//Verification of connection properties before being saved.
				if (sqlconnTable.getItem(0).getText(1) != null && !sqlconnTable.getItem(0).getText(1).isEmpty()) {					//check if connection has a name
					if (!sqlconnTable.getItem(1).getText(1).isBlank() && !sqlconnTable.getItem(3).getText(1).isBlank() && !sqlconnTable.getItem(4).getText(1).isBlank()) {									//check if username, url, and driver are specified (The three required options)
						//the batch size, when given, must be a number
						if(sqlconnTable.getItem(10).getText(1) != null && !sqlconnTable.getItem(10).getText(1).trim().isEmpty()) {
							try {
								 Integer.parseInt(sqlconnTable.getItem(10).getText(1).trim());
							} catch(NumberFormatException ex) {
								MessageDialog.openError(sqlShell, SQLCONN_TITLE, "Batch Size should be a number"); 
								return;
							}
						}
						TableItem tmp = null;
						int index = 0;
						// Finds the stored settings by exact name; when there is no match the loop
						// leaves index equal to the list size.
						for (String[] settings : storeConnSettings) { //store connections
							if (settings[0].equals(sqlconnTable.getItem(0).getText(1))) { //if the item is in the connection settings
								break;							
							}
							index++;
						}
						
						String[] settings;
						if(index < storeConnSettings.size()) {//if the connection name was found in storeConnSettings 
							settings = storeConnSettings.get(index);// then retrieve the required information
							// The matching row is searched case-insensitively by the name in
							// column 0.
							for (TableItem item : activeConnTable.getItems()) { //available connections
                                if (item.getText(0).equalsIgnoreCase(settings[0])) { //if the item has the same name
									tmp = item; 
									break;
								}
							}
						} else {//otherwise set settings and items to null. 
							settings=null;
							tmp=null;
						}

						// When no row was found, a new row and a fresh eleven-slot array are
						// appended together, so list position and table row stay in step.
						if(tmp == null) {//If the connection is not listed yet 
							tmp = new TableItem(activeConnTable, SWT.NONE); 
							settings = new String[11];
							settings[0] = sqlconnTable.getItem(0).getText(1);
							storeConnSettings.add(settings);
							tmp.setText(0, sqlconnTable.getItem(0).getText(1)); 
							
						}
						if(sqlconnTable.getItem(1).getText(1)!=null) {//if there is a username

							tmp.setText(1, sqlconnTable.getItem(1).getText(1)); //copy to activeConnTable
							settings[1] = sqlconnTable.getItem(1).getText(1);
						}
						if(sqlconnTable.getItem(2).getText(1)==null) {//if there is no password
							tmp.setText(2, "");
							settings[2] = "";
						} else {//if there is a password
							tmp.setText(2, sqlconnTable.getItem(2).getText(1));//copy to activeConnTable
							settings[2] = sqlconnTable.getItem(2).getText(1);
						}
						if(sqlconnTable.getItem(3).getText(1)!=null && !sqlconnTable.getItem(3).getText(1).isEmpty()) {
							tmp.setText(3, sqlconnTable.getItem(3).getText(1));//copy to activeConnTable
							settings[3] = sqlconnTable.getItem(3).getText(1);
						}
						
						if(sqlconnTable.getItem(4).getText(1)!=null && !sqlconnTable.getItem(4).getText(1).isEmpty()) {
							tmp.setText(4, sqlconnTable.getItem(4).getText(1));//copy to activeConnTable
							settings[4] = sqlconnTable.getItem(4).getText(1);
						}
						
						// The table shows auto commit as typed, but the stored array keeps it
						// lower-cased; read only is handled the same way below.
						if(sqlconnTable.getItem(5).getText(1)!=null && !sqlconnTable.getItem(5).getText(1).isEmpty()) {
							tmp.setText(5, sqlconnTable.getItem(5).getText(1));//copy to activeConnTable
							settings[5] = sqlconnTable.getItem(5).getText(1).toLowerCase();
						}
						if(sqlconnTable.getItem(6).getText(1)!=null && !sqlconnTable.getItem(6).getText(1).isEmpty()) {
							tmp.setText(6, sqlconnTable.getItem(6).getText(1));//copy to activeConnTable
                    		settings[6] = sqlconnTable.getItem(6).getText(1);
						}
						if(sqlconnTable.getItem(7).getText(1)!=null && !sqlconnTable.getItem(7).getText(1).isEmpty()) {
							tmp.setText(7, sqlconnTable.getItem(7).getText(1));//copy to activeConnTable
                    		settings[7] = sqlconnTable.getItem(7).getText(1);
						}
						if(sqlconnTable.getItem(8).getText(1)!=null && !sqlconnTable.getItem(8).getText(1).isEmpty()) {
							tmp.setText(8, sqlconnTable.getItem(8).getText(1));//copy to activeConnTable
                    		settings[8] = sqlconnTable.getItem(8).getText(1).toLowerCase();
						}
						if(sqlconnTable.getItem(9).getText(1)!=null && !sqlconnTable.getItem(9).getText(1).isEmpty()) {
							tmp.setText(9, sqlconnTable.getItem(9).getText(1));//copy to activeConnTable
                    		settings[9] = sqlconnTable.getItem(9).getText(1);
						}
						if(sqlconnTable.getItem(10).getText(1)!=null && !sqlconnTable.getItem(10).getText(1).isEmpty()) {
							tmp.setText(10, sqlconnTable.getItem(10).getText(1));//copy to activeConnTable
                      		settings[10] = sqlconnTable.getItem(10).getText(1);
						}
						// If the edited connection is the active one, it is passed to
						// setActiveConnProperty again so the shared object receives the new
						// values.
						if(activeConn.getText().equalsIgnoreCase(tmp.getText(0))) {//if the saved connection is the active connection 
							//adjust it accordingly
							setActiveConnProperty(tmp);
						}					
					}
					else{
						MessageDialog.openError(sqlShell, SQLCONN_TITLE, "Username, Connection Url and Driver classname are required fields");//if required fields aren't filled in one will be prompted to fill them in.
					}
				}
				else {
					MessageDialog.openError(sqlShell, SQLCONN_TITLE, "Connection name not specified");//if no connection name is given one will be prompted to specify a name
				}

			}
		});
		//the button is placed on the right of its cell.
		btnSave.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnSave.setText("Save");
		btnSave.setToolTipText("Save/Add to list of available connections");
		new Label(grpConnection, SWT.NONE);
		//title of the second section 
		Label lblConn = new Label(grpConnection, SWT.NONE);
		GridData grd_lblConn = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		lblConn.setLayoutData(grd_lblConn);
		lblConn.setText("Available Connections:- (Double click on a connection to make it the active connection)");
		new Label(grpConnection, SWT.NONE);
		//this code contains the table that shows the existing connections
		activeConnTable = new Table(grpConnection, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gd_listTables = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd_listTables.widthHint = 473;
		activeConnTable.setLayoutData(gd_listTables);
		activeConnTable.setHeaderVisible(true);
		activeConnTable.setLinesVisible(true);
		//this code creates the menu item for modifying the connection information
		Menu activeConnListMenu = new Menu(activeConnTable);
		activeConnTable.setMenu(activeConnListMenu);
		
		final MenuItem modMenu = new MenuItem(activeConnListMenu, 0);
		modMenu.setText("Modify Connection info");
		
		// Loads the stored array of the selected row into the editing table. loadUI normalises
		// that array in place, so blanks in the stored settings become defaults.
		modMenu.addListener(13, new Listener() { 
			public void handleEvent(Event event) {
				if(activeConnTable.getSelectionIndex() != -1) {//if a connection is selected
					loadUI(storeConnSettings.get(activeConnTable.getSelectionIndex()));//load it into the editing table
				}
			}
		});
		//this code creates the menu item for toggling the active connection
		final MenuItem activeMenu = new MenuItem(activeConnListMenu, 0);
		activeMenu.setText("Toggle Active Connection");
		activeMenu.setImage(CobolPluginImages.SQLCONN_ACTIVE.createImage());
		
		activeMenu.addListener(13, new Listener() {
			public void handleEvent(Event event) {
				if(!activeConn.getText().equals(NoConn)) {
					removeConnection(activeConn.getText());
					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
				}
				// Item.getText() returns the text of column 0, which is the connection name.
				if(activeConn.getText().equals(activeConnTable.getSelection()[0].getText())) {
					setActiveConnection("");
				} else {
					setActiveConnProperty(activeConnTable.getSelection()[0]);
				}
			}
		});
		// Both context items are enabled only while a row is selected, because their handlers read
		// getSelection()[0].
		activeConnListMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				if(activeConnTable.getSelectionIndex() != -1) {
					modMenu.setEnabled(true);
					activeMenu.setEnabled(true);
				} else {
					modMenu.setEnabled(false);
					activeMenu.setEnabled(false);
				}
			}
		});
		
        activeConnListMenu.addMenuListener(new MenuListener() {

            public void menuHidden(MenuEvent e) {
                
            }

            public void menuShown(MenuEvent e) {
                
            }
        });

        // Columns follow the same order as the editing-table rows and the settings array slots,
        // because the save handler copies row index i into column i.
        TableColumn tblclmnName = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnName.setWidth(78);
        tblclmnName.setText("Name");

        TableColumn tblclmnUser = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnUser.setWidth(79);
        tblclmnUser.setText("User");

        TableColumn tblclmnPassword = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnPassword.setWidth(68);
        tblclmnPassword.setText("Password");

        TableColumn tblclmnUrl = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnUrl.setWidth(164);
        tblclmnUrl.setText("Url");

        TableColumn tblclmnDriver = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnDriver.setWidth(105);
        tblclmnDriver.setText("Driver");

        TableColumn tblclmnAutoCommit = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnAutoCommit.setWidth(90);
        tblclmnAutoCommit.setText("Auto Commit");

        TableColumn tblclmnIsolationMode = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnIsolationMode.setWidth(59);
        tblclmnIsolationMode.setText("Isolation");

        TableColumn tblclmnCatalog = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnCatalog.setWidth(100);
        tblclmnCatalog.setText("Catalog");

        TableColumn tblclmnReadOnly = new TableColumn(activeConnTable, SWT.NONE);
        tblclmnReadOnly.setWidth(100);
        tblclmnReadOnly.setText("Read Only");

        TableColumn tblclmnBatchInsert= new TableColumn(activeConnTable, SWT.NONE);
		tblclmnBatchInsert.setWidth(100);
        tblclmnBatchInsert.setText("Use BatchInsert");

        TableColumn tblclmnBatchInsertSize= new TableColumn(activeConnTable, SWT.NONE);
        tblclmnBatchInsertSize.setWidth(100);
        tblclmnBatchInsertSize.setText("Batch Insert Size");
       
//This portion of code deals with the "delete" "delete all" and "toggle" buttons.  
		Composite composite_1 = new Composite(grpConnection, SWT.NONE);
		RowLayout rl_composite_1 = new RowLayout(SWT.VERTICAL);
		rl_composite_1.marginRight = 0;
		rl_composite_1.marginHeight = 3;
		rl_composite_1.marginLeft = 0;
		composite_1.setLayout(rl_composite_1);
		
		// Removes the selected connection from storeConnSettings by exact name and disposes its
		// row. If it is the active one, it is also removed from the shared object, and both the
		// stored active name and the label are cleared.
		Button btnConnDelete = new Button(composite_1, SWT.CENTER);
		//this code goes through all the settings stored and once a selected connection is found it is then deleted from all the data structures containing that connection
		btnConnDelete.addSelectionListener(new SelectionAdapter() { // Deleting a single selection
	        @Override
	        public void widgetSelected(SelectionEvent e) {
	        	if (activeConnTable.getSelectionIndex() != -1) { // checks if a connection is selected
					TableItem item = activeConnTable.getSelection()[0]; // gets the selected table item
					int index = 0;
					for (String[] settings : storeConnSettings) { // checks if the stored settings for the connections contains the selected table item
						if (settings[0].equals(item.getText(0))) {
							break;
						}
						index++;
					}
					if (index < storeConnSettings.size()) {  // if the index is less than the size of the stored connection settings
						storeConnSettings.remove(index);     // delete it from the stored connection settings
					}
					if (item.getText(0).equalsIgnoreCase(activeConn.getText())) { // if the selected connection is the active connection
					    removeConnection(item.getText(0));		                 // then remove the connection
					    store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");      // clear the stored active connection name
					    item.dispose();                                          // remove the item
					    setActiveConnection("");                                 // show that no connection is active
					}else {                      // otherwise remove the item from the table
					    item.dispose();
					}
				}
			}
		});
		btnConnDelete.setToolTipText("Delete connection");
		btnConnDelete.setImage(CobolPluginImages.SQLCONN_DEL.createImage());
		
		Button btnAllDelete = new Button(composite_1, SWT.CENTER); 
//- this piece of code removes all of the stored connection information as well as the table values.
		btnAllDelete.addSelectionListener(new SelectionAdapter() {//This is for deleting all connections
			@Override
			public void widgetSelected(SelectionEvent e) {//drops the active connection before clearing the list
				if(activeConnTable.getSelectionIndex() == -1) {
					MessageDialog.openInformation(sqlShell, SQLCONN_TITLE, "Select a connection to delete");
					return;
				}
				
					if(!activeConn.getText().equals(NoConn)) {
						removeConnection(activeConn.getText());
						store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
						setActiveConnection("");
					}
					storeConnSettings.clear();
					activeConnTable.removeAll();	
			}
		});
		btnAllDelete.setToolTipText("Delete All Connection Info");
		btnAllDelete.setImage(CobolPluginImages.SQLCONN_DELALL.createImage());
		
		Button btnSelToggle = new Button(composite_1, SWT.CENTER);
		btnSelToggle.setToolTipText("Toggle active connection");
		// Same toggle rules as the context menu item: deactivate the current connection, then
		// activate the selection unless it was the one just deactivated.
		btnSelToggle.addSelectionListener(new SelectionAdapter() { //toggles the selected connection as the active connection
			@Override
			public void widgetSelected(SelectionEvent e) {
				if(activeConnTable.getSelectionIndex() == -1) {
					MessageDialog.openInformation(sqlShell, SQLCONN_TITLE, "Select a connection first");
					return;
				}
				if(!activeConn.getText().equals(NoConn)) {
					removeConnection(activeConn.getText());
					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
				}
				if(activeConn.getText().equals(activeConnTable.getSelection()[0].getText())) {
					setActiveConnection("");
				}else {
					setActiveConnProperty(activeConnTable.getSelection()[0]);
				}
			}
		});
		btnSelToggle.setImage(CobolPluginImages.SQLCONN_ACTIVE.createImage()); 
		
//This port of code deals with the next button 
		nextBttn.addListener(SWT.Selection, new Listener() { //loads the next connection info regardless of whether that information is complete or not.
			@Override
			public void handleEvent(Event event) {//advances the counter while there is a next entry
				// Pre-increments only when another entry exists. With three entries and cntr at 1,
				// it loads entry 2 and then disables the next button.
				if(cntr+1 < propFileValues.size()) {
					loadUI(propFileValues.get(++cntr)); 
				}
				prevBttn.setEnabled(true); //can go back
				if(cntr+1 < propFileValues.size()) {//if there is a next entry
					nextBttn.setEnabled(true);//go forward
				} else {//otherwise
					nextBttn.setEnabled(false); // cannot go forward
				}
			}
		});
		
		prevBttn.addListener(SWT.Selection, new Listener() { 
//loads the previous connection info regardless of whether that information is complete or not.
//decreases the counter while there is a previous entry
			@Override
			public void handleEvent(Event event) {
				// Mirror of the next handler: with cntr at 1 it loads entry 0 and disables the
				// previous button.
				if(cntr-1 >= 0) {
					loadUI(propFileValues.get(--cntr));
				}
				nextBttn.setEnabled(true);//can go forward
				if(cntr-1 >= 0) { 
					prevBttn.setEnabled(true);// can go back
				} else {
					prevBttn.setEnabled(false);//cannot go back
				}
			}
		});
		
		btnImport.addListener(SWT.Selection, new Listener() {//imports connection settings from a properties file
			@Override
			public void handleEvent(Event event) {
				FileDialog fileDlg = new FileDialog(Display.getCurrent().getActiveShell(),SWT.OPEN);
				fileDlg.setText("Select file to import Sql Connection Settings: ");
				fileDlg.setFilterPath(null);
				fileDlg.setFilterExtensions(new String[] { "*" });
				String selected = fileDlg.open();
				if (selected != null && !selected.isEmpty()) {
					// loadProperties replaces propFileValues. One result is shown without enabling
					// navigation; more than one enables next and starts at the first entry.
					loadProperties(selected);
					
					if(propFileValues.size() >= 1) {
						cntr = 0;
						if(propFileValues.size()>1) {
							nextBttn.setEnabled(true);
							prevBttn.setEnabled(false);
						}
						loadUI(propFileValues.get(cntr));
					} else {
						// With nothing found, rows 0 to 8 of the value column are blanked; the two
						// batch rows keep their values.
						for(int i=0; i<9;i++) {
							sqlconnTable.getItem(i).setText(1,"");
						}
						MessageDialog.openInformation(sqlShell, SQLCONN_TITLE, "Connection Info not found");
						nextBttn.setEnabled(false);
						prevBttn.setEnabled(false);
					}
				}
			}
		});
		//in-place editing of the value column of the connection table
		sqlconnTable.addListener(SWT.MouseDown, new Listener() { 
			public void handleEvent(Event event) {
				if (event.button != 1) {
					return;
				}
				Rectangle clientArea = sqlconnTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				int index = sqlconnTable.getTopIndex();
				while (index < sqlconnTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = sqlconnTable.getItem(index);
					for (int i = 0; i < sqlconnTable.getColumnCount(); i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							final int column = i;
							if (column != 1) {
								return;
							}
							final int sel = index;
							// Name, user, password, catalog and batch size are free text.
							if (sqlconnTable.indexOf(item) <= 2 || sqlconnTable.indexOf(item) == 7 || sqlconnTable.indexOf(item) == 10) { 
								final Text text = new Text(sqlconnTable, SWT.NONE);
								// Focus loss and Return commit the text, Escape discards it, and
								// Tab commits and moves to the neighbouring row. Return falls
								// through to the Escape branch so that both dispose the editor and
								// cancel the traversal.
								Listener textListener = new Listener() {
										public void handleEvent(final Event e) {
											switch (e.type) {
											case SWT.FocusOut:
												item.setText(column, text.getText());
												text.dispose();
												break;
											case SWT.Traverse:
												switch (e.detail) {
												case SWT.TRAVERSE_RETURN:
													item.setText(column, text.getText());
													// FALL THROUGH
												case SWT.TRAVERSE_ESCAPE:
													text.dispose();
													e.doit = false;
													break;

												case SWT.TRAVERSE_TAB_NEXT:
													TableItem nextItem = null;
													// On the last row, Tab returns before committing, so
													// the editor stays open with its text uncommitted;
													// previous-tab on the first row behaves the same
													// way.
													if (sel + 1 >= sqlconnTable.getItemCount()) {
														return;
													}
													nextItem = sqlconnTable.getItem(sel + 1);
													item.setText(column, text.getText());
													text.dispose();
													e.doit = false;
													Rectangle bounds = nextItem.getBounds(1);
													Event event = new Event();
													event.button = 1;
													event.x = bounds.x + 1;
													event.y = bounds.y + 1;
													// Sends a synthetic left-button MouseDown one pixel
													// inside the next row's value cell, so this same
													// handler opens the fitting editor there.
													sqlconnTable.notifyListeners(SWT.MouseDown, event);
													break;

												case SWT.TRAVERSE_TAB_PREVIOUS:
													TableItem prevItem = null;
													if (sel - 1 < 0) {
														return;
													}
													prevItem = sqlconnTable.getItem(sel - 1);
													item.setText(column, text.getText());
													text.dispose();
													e.doit = false;
													Rectangle bounds2 = prevItem.getBounds(1);
													Event event2 = new Event();
													event2.button = 1;
													event2.x = bounds2.x + 1;
													event2.y = bounds2.y + 1;
													sqlconnTable.notifyListeners(SWT.MouseDown, event2);
													break;
												}
												break;
											}
										}
								};

								text.addListener(SWT.FocusOut, textListener);
								text.addListener(SWT.Traverse, textListener);
								editor.setEditor(text, item, i);
								text.setText(item.getText(i));
								text.selectAll();
								text.setFocus();
							}

							else {
								int style = SWT.NONE;
								// Url and driver rows get an editable combo that offers presets
								// and accepts any text; every other combo row is read-only and
								// limited to its listed choices.
								if (sqlconnTable.indexOf(item) != 3 && sqlconnTable.indexOf(item) != 4) {
									style = SWT.READ_ONLY;
								}
								final Combo combo = new Combo(sqlconnTable, style);

								Listener cboListener = new Listener() {
									public void handleEvent(final Event e) {
										switch (e.type) {
										case SWT.FocusOut:
											item.setText(column, combo.getText());
											combo.dispose();
											break;
										case SWT.Traverse:
											switch (e.detail) {
											case SWT.TRAVERSE_RETURN:
												item.setText(column, combo.getText());
												combo.dispose();
												e.doit = false;

												break;
											case SWT.TRAVERSE_ESCAPE:
												combo.dispose();
												e.doit = false;
												break;

											case SWT.TRAVERSE_TAB_NEXT:
												TableItem nextItem = null;
												if (sel + 1 >= sqlconnTable.getItemCount()) {
													return;
												}
												nextItem = sqlconnTable.getItem(sel + 1);
												item.setText(column, combo.getText());
												combo.dispose();
												e.doit = false;
												Rectangle bounds = nextItem.getBounds(1);
												Event event = new Event();
												event.button = 1;
												event.x = bounds.x + 1;
												event.y = bounds.y + 1;
												sqlconnTable.notifyListeners(SWT.MouseDown, event);
												break;

											case SWT.TRAVERSE_TAB_PREVIOUS:
												TableItem prevItem = null;
												if (sel - 1 < 0) {
													return;
												}
												prevItem = sqlconnTable.getItem(sel - 1);
												item.setText(column, combo.getText());
												combo.dispose();
												e.doit = false;
												Rectangle bounds2 = prevItem.getBounds(1);
												Event event2 = new Event();
												event2.button = 1;
												event2.x = bounds2.x + 1;
												event2.y = bounds2.y + 1;
												sqlconnTable.notifyListeners(SWT.MouseDown, event2);
												break;
											}
											break;
										}
									}
								};
								// Auto commit, read only and batch insert rows offer only FALSE or
								// TRUE.
								if (sqlconnTable.indexOf(item) == 5	|| sqlconnTable.indexOf(item) == 8 || sqlconnTable.indexOf(item) == 9) {
									combo.setItems(new String[] {"FALSE","TRUE"});
								}
								if (sqlconnTable.indexOf(item) == 6 ) { 
				                    combo.setItems(new String[] {ISOLATION_LEVEL_REPEATREAD, ISOLATION_LEVEL_UNCOMMITTED, ISOLATION_LEVEL_COMMITTED, ISOLATION_LEVEL_SERIALIZABLE});
				                }
								if (sqlconnTable.indexOf(item) == 3) {
									combo.setItems(new String[] {"jdbc:postgresql://localhost/dbname","jdbc:oracle:thin:@localhost:1521:xe","jdbc:mariadb://localhost/dbname","jdbc:db2://localhost:50000/SAMPLE:currentSchema=XXXXXX","jdbc:h2:~/myDB","jdbc:hive2://localhost:10000/dbname","jdbc:mysql:localhost:3306/dbname","jdbc:sqlserver://localhost;databaseName=xxxxxxx"});
				                }
								if (sqlconnTable.indexOf(item) == 4) {
									combo.setItems(new String[] {"org.postgresql.Driver","oracle.jdbc.OracleDriver","org.mariadb.jdbc.Driver","com.ibm.db2.jcc.DB2Driver","org.h2.Driver","com.amazon.hive.jdbc41.HS2Driver","com.mysql.jdbc.Driver","com.microsoft.sqlserver.jdbc.SQLServerDriver"});
				                }
								combo.addListener(SWT.FocusOut, cboListener);
								combo.addListener(SWT.Traverse, cboListener);
								editor.setEditor(combo, item, i);
								combo.setText(item.getText(i));
								combo.setFocus();
							}
							// Returns after the clicked cell is handled, so only one editor opens
							// per click.
							return;
						}
						// Marks the row as visible when any of its cells intersects the client
						// area; a row with no visible cell ends the scan.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible) {
						return;
					}
					index++;
				}
			}
		});
		
		Label label_4 = new Label(grpConnection, SWT.NONE);
		label_4.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		label_4.setText("Active Connection:");

		activeConn = new Label(grpConnection, SWT.NONE);
		// Must run after the label exists; loadAllConnectionInfo later replaces this with the
		// stored active name.
		setActiveConnection("");
		activeConn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		new Label(grpConnection, SWT.NONE);
		
		new Label(sqlShell, SWT.NONE);
		
		new Label(sqlShell, SWT.NONE);
		
		Button closeButton = new Button(sqlShell, SWT.CENTER);
		closeButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		closeButton.setText("Close");
		// Warns when closing with no active connection, but only while the preference flag is set.
		// Then it saves settings and drivers and disposes the shell.
		closeButton.addListener(SWT.Selection, new Listener() { // this saves the connection settings and drivers before closing
			@Override
			public void handleEvent(final Event event) {
				// Checks if the user wants the warning to be shown
				// Checks if there is no active connection 
				// Asks the user whether to close without an active connection 
				if (store.getBoolean("SQLCONN_ACTIVE_SETTINGS_PROMPT") && activeConn.getText().equals(NoConn)) {
					// Prompts the user the no active connection warning when closed
					CustomDialog dialog = new CustomDialog(Display.getDefault().getActiveShell(), 1);
					// Element 0 of the result decides whether closing goes ahead, and the negation
					// of element 1 is stored as the new prompt flag.
					boolean[] returnValues = (boolean[])dialog.open(new Object[] {"SQL Connection Settings","No Active Connection selected. Are you sure you wish to exit?"});
					// Stores whether the warning should be shown again
					store.setValue("SQLCONN_ACTIVE_SETTINGS_PROMPT", !returnValues[1]);
					// Depending on the answer continue or give up closing the dialog
					if(!returnValues[0]) return;
				}
				
				String connSettingsProp = "";
				if(storeConnSettings.size() > 0) {
					int cntr = 0;
					for(String[] settings : storeConnSettings) {
						for(int i=0;i<settings.length;i++) {
							// Each array is comma-joined, with null written as empty, and records
							// are joined by newDelim. Slots a, u, p, url, drv, then seven nulls
							// give "a,u,p,url,drv,,,,,,".
							connSettingsProp += (settings[i] != null? settings[i]:"") + (i == (settings.length - 1) ? "" : ",");
						}
						if(++cntr < storeConnSettings.size()) {
							connSettingsProp += newDelim;
						}
					}
				}
				store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS, connSettingsProp);
				
				String driverNames = "";
				for(int i=0;i<storeDrivers.size();i++) {
					// Driver paths are comma-joined with no trailing comma; OpenDialog splits the
					// value on commas again.
					driverNames += storeDrivers.get(i) + (i == (storeDrivers.size() - 1) ? "" : ",");
				}
				store.putValue(COBOLPLUGIN_SQLCONN_DRIVERS, driverNames);
				
				// Disposing fires the dispose listener, which saves the sash weights and shell
				// size.
				sqlShell.dispose();
				
				
			}
		});
		
		// Performs the same serialisation as the Close button when the shell is closed through its
		// window control; that path shows no prompt.
		sqlShell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				String connSettingsProp = "";
				if(storeConnSettings.size() > 0) {
					int cntr = 0;
					for(String[] settings : storeConnSettings) {
						for(int i=0;i<settings.length;i++) {
							connSettingsProp += (settings[i] != null? settings[i]:"") + (i == (settings.length - 1) ? "" : ",");
						}
						if(++cntr < storeConnSettings.size()) {
							connSettingsProp += newDelim;
						}
					}
				}
				store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS, connSettingsProp);
				
				String driverNames = "";
				for(int i=0;i<storeDrivers.size();i++) {
					driverNames += storeDrivers.get(i) + (i == (storeDrivers.size() - 1) ? "" : ",");
				}
				store.putValue(COBOLPLUGIN_SQLCONN_DRIVERS, driverNames);
			}
		});
		// Double-click drops any active connection and always activates the clicked row; unlike
		// the toggle, it never leaves the dialog with none active.
		activeConnTable.addMouseListener(new MouseListener() { 
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if(activeConnTable.getSelectionIndex() == -1) {	return; }
				if(!activeConn.getText().equals(NoConn)) {
					removeConnection(activeConn.getText());
					store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, "");
				}
				setActiveConnProperty(activeConnTable.getSelection()[0]);
			}

			@Override
			public void mouseDown(MouseEvent e) {}

			@Override
			public void mouseUp(MouseEvent e) {}
		});
		//End of MouseEvent 

		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Setting the listener for the connected dialog box.
		group_driver.addControlListener(new ControlListener() { // This saves the weights of the boxes in the sqlconnect dialog box.
			@Override
			public void controlResized(ControlEvent e) {
				// Keeps the latest weights in a field, because the dispose listener runs when the
				// sash children are being torn down.
				PrimaryWeights = sashFormPrimary.getWeights(); // Saves the weights in regards to the group box and sql connection settings
			}

			@Override
			public void controlMoved(ControlEvent e) {
				
			}
		});

		sqlShell.addDisposeListener(new DisposeListener() { // This saves the sash weights and the current size of the sql connection dialog 
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// Arrays.toString writes a form such as "[1, 3]", and the size is written as
				// "[w,h]"; both are parsed back by createContents.
				store.putValue("SqlConnDialog_sashFormPrimary",Arrays.toString(PrimaryWeights));
				 // Saves the current weight of the dialog box
				Point size = sqlShell.getSize(); // Storing the current size of the window
				store.putValue("SqlConnDialog_sqlShell", "["+ sqlShell.getSize().x + "," + sqlShell.getSize().y + "]"); // Stores the current size of the sql connection dialog box 
			}
		});

	} // End of createContents

	// This portion of code is a method that ensures that the named connection is dropped
	private void removeConnection(String name) {
		try {
			_SqlConnections_removeConnection.invoke(gblSql, name);
		}catch (InvocationTargetException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections removal", e.getTargetException());
		}catch (Exception e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections removal", e);
		}
	}
		//making the active connection
	private void setActiveConnProperty(TableItem item) {
		String name="", user = "", password="", url = "", driver = "", autoCommit = "FALSE", catalog="", isolationMode = ISOLATION_LEVEL_UNCOMMITTED , readOnly = "FALSE", batchInsert = "TRUE", batchInsertSize="1000";
        setActiveConnection(item.getText(0));
        name = item.getText(0);
		user = item.getText(1);
		password = item.getText(2);
		url = item.getText(3);
		driver = item.getText(4);
		if(item.getText(5).trim().toLowerCase().matches("true|false")) {
			autoCommit = item.getText(5).trim().toLowerCase();
        }
        // The pattern is the four isolation keywords joined with "|"; none of them contains regex
        // metacharacters.
        if(item.getText(6).trim().toLowerCase().matches(ISOLATION_LEVEL_REPEATREAD+"|"+ISOLATION_LEVEL_UNCOMMITTED+"|"+ISOLATION_LEVEL_COMMITTED+"|"+ISOLATION_LEVEL_SERIALIZABLE)) {
            isolationMode = item.getText(6).trim().toLowerCase();
        }
        catalog = item.getText(7);
		if(item.getText(8).trim().toLowerCase().matches("true|false")) {
			readOnly = item.getText(8).trim().toLowerCase();
        }
        if(item.getText(9).trim().toLowerCase().matches("true|false")) {
            batchInsert = item.getText(9).trim().toLowerCase();
        }
        if(item.getText(10).trim().matches("\\d+")) {
            batchInsertSize = item.getText(10).trim();
		}
		try {
			// The add handle takes driver before url, unlike the row order, and all flags as
			// lower-case strings.
			_SqlConnections_addConnection.invoke(gblSql,name, user, password, driver, url, catalog, autoCommit, isolationMode, readOnly, batchInsert, batchInsertSize);
		}catch (InvocationTargetException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "Add SQL Connections", e.getTargetException());
		}catch (Exception e){
			ECErrorDialog.openError(SQLCONN_TITLE, "Add SQL Connections", e);
		}
		// The active name is stored even when the invocation above failed and showed an error.
		store.putValue(COBOLPLUGIN_SQLACTIVECONN_NAME, item.getText(0));
	}

	/**
	 * An empty value shows the NoConn text in red; any other value shows the name in black.
	 */
	private void setActiveConnection(String value) {
		if(value.isEmpty()) {
			activeConn.setText(NoConn);
			activeConn.setForeground(colorRed);
		} else {
			activeConn.setText(value);
			activeConn.setForeground(colorBlack);
		}
	}

	/**
	 * Rebuilds storeConnSettings and the table rows from the preference string. A true or false
	 * followed by delim is first rewritten to end with newDelim, and the result is written back.
	 * Records split on newDelim and fields on commas. The active connection's record goes to
	 * position 0 of both the table and the list, and others are appended, so the indices stay
	 * aligned. This only sets the label; no reflective call is made here.
	 */
	private void loadAllConnectionInfo() {
		storeConnSettings.clear();
		// Case-insensitive: "x,...,false#y,..." becomes "x,...,false" + newDelim + "y,...", while
		// a "#" after any other value stays part of the text.
		String replaceValue = store.getString(COBOLPLUGIN_SQLCONN_SETTINGS).replaceAll("(?i:(true|false)("+delim+"))","$1"+newDelim);
		store.putValue(COBOLPLUGIN_SQLCONN_SETTINGS, replaceValue);
		String activeConnName = store.getString(COBOLPLUGIN_SQLACTIVECONN_NAME);
		setActiveConnection(activeConnName);
		
		if(!replaceValue.isEmpty()) {
			String[] allConnSettings = replaceValue.replaceAll(newDelim, "\n").split("\n");
			for(String setting : allConnSettings) {
				// String.split drops trailing empty strings, so a record ending in empty fields
				// yields fewer values, and the slots after them stay null.
				String[] values = setting.split(",");
				TableItem item;
				String[] tmp = new String[11];
				if(values[0].equalsIgnoreCase(activeConnName)) { //the active connection is listed first			
					item = new TableItem(activeConnTable, SWT.NONE,0);
					// Pre-fills the batch columns for the active row; the loop below overwrites
					// them when the record carries those fields.
					item.setText(9,"TRUE");
					item.setText(10,"1000");
					storeConnSettings.add(0, tmp);					
				} 
				else{//otherwise
					item = new TableItem(activeConnTable, SWT.NONE);
					storeConnSettings.add(tmp);
				}	
				int i = 0;
				for (i = 0; i < values.length && i < tmp.length; i++) {
					item.setText(i, values[i]);
					tmp[i] = item.getText(i);
				}
				// i equal to 9 means exactly nine fields were read, so the array gets the batch
				// defaults TRUE and 1000.
				if(i==9) {
					tmp[9]="TRUE";
					tmp[10]="1000";
				} 
			}
		}
	} 

	/**
	 * Fills the editing table from the given array through loadUI, which rewrites blanks and
	 * invalid values in that array; createContents must already have run.
	 */
	public void loadToDialog(String connectionName, String[] results){//loads the given connection settings into the dialog
		loadUI(results);
	}

	/**
	 * Parses a properties file into propFileValues. Keys are sorted so that one connection's keys
	 * sit together, and each key's suffix picks the slot. The name is the segment just before the
	 * suffix, and a new record starts whenever that name changes. "pg.url" and "app.pg.url" both
	 * give name "pg"; "a.b.c.url" is skipped. A record named "default" in any case is dropped.
	 */
	private void loadProperties(String ProjectDirLoc) {
		propFileValues.clear(); 
		Properties props = new Properties();
		try(FileInputStream input = new FileInputStream(ProjectDirLoc)) {
			props.load(input);
			
			// get the keys and sort for ease in parsing 
			Enumeration keys = props.keys();
			if(keys.hasMoreElements()) {
				java.util.List<String> sortedKeys = Collections.list((Enumeration<String>)keys);
				Collections.sort(sortedKeys);
				
				String prevName = "";
				String name = "";				
				int col = -1;
				String [] results = null;
				boolean hasData = false;
				
				for (String key : sortedKeys) {
					col = -1;
					if (key.toLowerCase().endsWith(".user")){ col = 1; }
					else if (key.toLowerCase().endsWith(".password")){ col = 2; }
					else if (key.toLowerCase().endsWith(".url")){ col = 3; }
					else if (key.toLowerCase().endsWith(".driver")){ col = 4; }
					else if (key.toLowerCase().endsWith(".autocommit")){ col = 5; }
					else if (key.toLowerCase().endsWith(".isolation")){ col = 6; }
					else if (key.toLowerCase().endsWith(".catalog")){ col = 7; }
					else if (key.toLowerCase().endsWith(".readonly")){ col = 8; }
                    else if (key.toLowerCase().endsWith(".usebatchinsert")) { col = 9; }
                    else if (key.toLowerCase().endsWith(".usebatchinsert.batchsize")) { col = 10; }

					else {continue;}
					String[] splitKey = key.split("\\.");
					// The batch size suffix has two segments, so its name is found one position
					// further left: "pg.usebatchinsert.batchsize" splits into three parts, idx is
					// 1, and the name is "pg".
					int idx = col==10 ? splitKey.length-2 : splitKey.length-1;
					if(idx < 1 || idx > 2) { continue;}
					name = splitKey[idx-1];
					if(!prevName.equals(name)) {
						if (results != null && hasData && !results[0].equalsIgnoreCase("default")) {
							propFileValues.add(results);
						}
						results = new String[11];
						results[0] = name;
						// Each new record starts with batch insert TRUE and size 1000, so a file
						// without those keys still yields the defaults.
						results[9] = "TRUE";
						results[10] = "1000";
						prevName = name;
						hasData = false;
					}
					
					results[col] = props.getProperty(key);
					
					// An isolation value outside the four keywords is replaced by uncommitted;
					// flag values are upper-cased but otherwise kept as given.
					if(col==6 && !results[col].trim().toLowerCase().matches(ISOLATION_LEVEL_REPEATREAD+"|"+ISOLATION_LEVEL_UNCOMMITTED+"|"+ISOLATION_LEVEL_COMMITTED+"|"+ISOLATION_LEVEL_SERIALIZABLE)) {
                		results[col] = "uncommitted";
                	}
                	if(col==5 || col==8 || col==9) {
                		results[col] = results[col].toUpperCase();
                	}
                    hasData = true;
				}
				
				// Flushes the last record, which no name change follows.
				if (results != null && hasData && !results[0].equalsIgnoreCase("default")) {
					propFileValues.add(results);
				}
			}
		} catch (IOException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "Load Properties:", e);
		}
		
	}
	
	/**
	 * Writes all eleven slots into the value column and rewrites the array in place; an array
	 * shorter than eleven throws ArrayIndexOutOfBoundsException. A blank flag becomes FALSE, and a
	 * flag outside TRUE/FALSE becomes FALSE as well: "yes" becomes "YES" and then "FALSE". For
	 * batch insert, both cases give TRUE instead. Batch size is not checked here beyond blank
	 * becoming 1000; the save handler checks that it is numeric.
	 */
	private void loadUI(String[] results) {
		if(results == null) return;
		for(int col=0; col<11; col++){ // connection name plus all ten attributes
			if(results[col] == null || results[col].trim().isEmpty()) {
				// A blank flag becomes FALSE (batch insert TRUE, batch size 1000) and a blank
				// isolation becomes uncommitted; other blanks become "".
				if((col==5 || col==8)) {
                    results[col] = "FALSE";
                }
                else if(col==9) {
					results[col] = "TRUE";
				}
				else if(col==10) {
					results[col] = "1000";
				}
                else if(col==6) {
					results[col] = ISOLATION_LEVEL_UNCOMMITTED;
				}else {
					results[col] = "";//casting it from null to empty string
				}
			}else{
				if((col==5 || col==8 || col==9)){
					results[col]=results[col].toUpperCase();
					// A flag value outside TRUE/FALSE is replaced by FALSE (batch insert by TRUE).
					if(!results[col].matches("TRUE|FALSE")){
						if(col==9) {
							results[col]="TRUE";
						} else {
							results[col]="FALSE";
						}
					}
				}
				else if(col==6) {
					if(results[col].trim().toLowerCase().matches(ISOLATION_LEVEL_REPEATREAD+"|"+ISOLATION_LEVEL_UNCOMMITTED+"|"+ISOLATION_LEVEL_COMMITTED+"|"+ISOLATION_LEVEL_SERIALIZABLE)) {
						results[col] = results[col].trim().toLowerCase();
					} else {
						results[col] = ISOLATION_LEVEL_UNCOMMITTED;
					}
				}
			}
			sqlconnTable.getItem(col).setText(1,results[col]);
		}
		
		
	}

	/**
	 * Must run on the UI thread and blocks in its own event loop until the shell is disposed. A
	 * failed getter invocation is reported but does not stop the dialog, leaving gblSql null.
	 * Drivers and connections are loaded after the shell opens, because they fill widgets created
	 * by createContents. Returns true if any driver was unloaded.
	 */
	public boolean OpenDialog(Method VDB_getGlobalSqlConnections, Method SqlConnections_addConnection, Method SqlConnections_removeConnection) {	
		try {
			_VDB_getGlobalSqlConnections = VDB_getGlobalSqlConnections;	
			gblSql = _VDB_getGlobalSqlConnections.invoke(null);
		}catch (InvocationTargetException e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections removal", e.getTargetException());
		}catch (Exception e) {
			ECErrorDialog.openError(SQLCONN_TITLE, "SQL Connections removal", e);
		}
		
		_SqlConnections_addConnection = SqlConnections_addConnection; 
		_SqlConnections_removeConnection = SqlConnections_removeConnection;
		
		Display display = Display.getDefault();
		
		createContents();
		sqlShell.open();
		
		String loadValue = store.getString(COBOLPLUGIN_SQLCONN_DRIVERS);
		if(!loadValue.isEmpty()) {
			// An empty stored value is skipped, because splitting "" would add one empty driver
			// path.
			for(String name : loadValue.split(",")) {
				driversList.add(name);
				storeDrivers.add(name);
			}
		}
		loadAllConnectionInfo();

		while (!sqlShell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return reset;
	}
	
}
