/*
 * Lets the user pick a dataset from a DCB source and returns its name and path. The source is
 * either a properties file path or a bracketed database descriptor. loadDCBProperties chooses
 * between file loading and database loading by the source's leading '[' and fills the table with
 * one row per dataset. Both loaders set dcbFolder, dcbFileList and the "dcb.mode.db" system
 * property, and selectFile later reads them to resolve the chosen row into dsnName and dsnPath.
 * The preference store keeps the last source, the source history, the recent file-selection
 * history and the table font. Callers construct the dialog, call OpenDialog, which blocks until
 * the shell is disposed, and then read the getters.
 */
package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URI;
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

import org.eclipse.core.runtime.Path;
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
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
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

/**
 * Builds and lays out its own modal Shell instead of using the parent Dialog's shell; the result
 * of a run is kept in retval, _dcbEntryDsn, dsnName, dsnPath, selectedDsn and isGDG_PO.
 */
public class DCBLookUpDialog extends Dialog
{		
	static String DCB_TITLE    = "DCB LookUp";
	/**
	 * Placeholder text for the filter combo; wherever filterText still holds exactly this string,
	 * it is treated as "no filter".
	 */
	static String FILTER_DESC  = "type filter text";

	private Button     okBttn;
	private Combo      dcbSelectCombo;
	private Combo	   filterText;
	private Table      fileTable;
	
	/**
	 * Text of the first column of the chosen row, which may include a "VDB:" or "VSQL:" prefix;
	 * Cancel and the close button set it back to null.
	 */
	String    _dcbEntryDsn   = null;
	Shell     dcbShell;
	Font      tableFont;
    File      dcbFile;
	File      dcbFolder;
	/**
	 * Entry names of dcbFolder, searched case-insensitively by selectFile to recover the on-disk
	 * spelling of a dataset name.
	 */
	String [] dcbFileList;
	
	String  dsnPath;
	String  dsnName;
	/**
	 * Set to true by selectFile when the chosen row's attribute text contains DSORG=GDG or
	 * DSORG=PO.
	 */
	boolean isGDG_PO  = false;
	/**
	 * Filled only in multi-select mode, with the data of each selected row, which is the dataset
	 * name without any VDB/VSQL prefix.
	 */
	ArrayList<String> selectedDsn = new ArrayList<String>();
	/**
	 * Value returned by OpenDialog: true after OK with a selection or after a double-click, false
	 * after Cancel or the close button.
	 */
	boolean retval;
	public static String  STORE_DCB_LOOKUP	  = "STORE_DCBLOOKUP";
	public static String  DCB_LOOKUP_FILESEL  = "DCBLOOKUP_FILESEL";
	public static String  DCB_LOOKUP_HISTORY  = "DCBLOOKUP_HISTORY";
	IPreferenceStore      store;
	/**
	 * Filter text as it was before the edit in progress; the verify listener records it so the
	 * modify listener can tell whether the placeholder was just added or removed.
	 */
	String lastVal = FILTER_DESC;
	
	/**
	 * Set only by file loading; database loading leaves it as it was, so after a database source
	 * it holds the previous file's entries or null.
	 */
	Properties properties;	
	boolean    multiSelect = false;
	/**
	 * Comma-separated list of recently chosen dataset names, newest first; selHistoryCnt counts
	 * only the entries read from the store at construction.
	 */
	String     selHistory     = "";
	int        selHistoryCnt  = 0;

    URLClassLoader createLoader;
	
	/**
	 * Accepted attribute suffixes, each including its leading '-'; a key's text from its last '-'
	 * onward is lowercased and looked up here.
	 */
	private static final ArrayList<String> VALID_KEYS_LIST = new ArrayList<String>(
		Arrays.asList("-dsorg", "-orient", "-recfm", "-proto", "-recmin", "-recavg", 
			          "-lrecl", "-blksize", "-limit", "-keylen", "-keyoff", "-altkeyoffs", 
			          "-altkeylens", "-altkeydups", "-altkeygroups","-label", "-expdt", "-reuse", 
			          "-relate", "-associates", "-charset", "-path"));
	/**
	 * The fields from driverJar to dcbTblExt hold the parts of the current database descriptor,
	 * which loadDCBTableProperties parses in the order url, user, pass, table extension, driver,
	 * driver jar.
	 */
	String   driverJar;
	String   driver;
	String   url;
	String   user;
	String   pass;
	String   dcbTblExt;
	/**
	 * Source string stored at construction, so revertSettings can restore it after Cancel.
	 */
	String   origSettings;
	/**
	 * Data folders listed in the descriptor's seventh field; selectFile searches them in order and
	 * falls back to the first one.
	 */
	String [] dcbdb_dataFolderList=null;
	
	/**
	 * Opens a font dialog preset to Courier 10 and applies the chosen font to the table. The old
	 * font is disposed before it is replaced, and the new font is saved as "name::height::style",
	 * the same format the constructor parses.
	 */
	Listener fontListener = new Listener()
	{
		@Override
		public void handleEvent(Event event)
		{
			Shell         parentShell = Display.getCurrent().getActiveShell();
			FontDialog    fd          = new FontDialog(parentShell, SWT.NONE);

			fd.setText("Table Font Selection:- [Color Selection Ignored]");
			
			// The colour is set but takes no effect, as the dialog title states.
			fd.setRGB(new RGB(0,0,0));

			FontData fontData = new FontData ("Courier", 10, 0);
			FontData[] fontDataArr = new FontData[1];
			fontDataArr[0] = fontData;
			fd.setFontList(fontDataArr);
			FontData newFontData = fd.open();
			if( newFontData != null )
			{
				if( tableFont != null && !tableFont.isDisposed() )
				{
					tableFont.dispose();
				}
				tableFont = new Font(Display.getCurrent(), newFontData );
				fileTable.setFont(tableFont);
				
				String fontTag = "CobolIDEFontsPrefPage.RecEditorLookupFont";
				store.putValue( fontTag, newFontData.getName() + "::" + newFontData.getHeight() +"::"+ newFontData.getStyle());
			}
		}
	};

	public String getDsnPath(){ return(dsnPath); }

	public String getDsnName(){ return(dsnName); }

	// DCBLookUpDialog CONSTRUCTOR
	public DCBLookUpDialog ( int swtMode, boolean VDBonly )
	{
		// Any swtMode is OR'd into the table style, and SWT.MULTI also turns on multi-select
		// handling in selectFile. VDBonly is passed to every load so that only VDB rows are kept.
		super(Display.getCurrent().getActiveShell(), SWT.NONE);
		 
		store      = CobolPlugin.getDefault().getPreferenceStore();
		// Captured before any listener can overwrite the stored source, so Cancel can restore it.
		origSettings = store.getString(DCBTableDialog.STORE_DCB_LOOKUP);
		
		if( swtMode == SWT.MULTI )
		{
			multiSelect = true;
		}
		dcbShell = new Shell(Display.getCurrent().getActiveShell(), SWT.APPLICATION_MODAL | SWT.TITLE 
				                                                   | SWT.RESIZE); 
		// Disposes the table font together with the shell, because SWT fonts are not freed
		// automatically.
		dcbShell.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent( Event event )
			{
				if( tableFont != null && !tableFont.isDisposed() )
				{
					tableFont.dispose();
				}
			}
		});
		dcbShell.setLayout(new FillLayout());
		dcbShell.setSize(1200, 600);;
		dcbShell.setText(DCB_TITLE);
		
		// Center the dialog horizontally over the Active Shell, just below its top edge
		Shell    bounderShell = Display.getCurrent().getActiveShell();
		Rectangle bounderRect = bounderShell.getBounds();
		Rectangle  dcbShellRect = dcbShell.getBounds();

		// Centres the dialog horizontally over the active shell: for example, with a shell at
		// x=100 and a width of 1600, a dialog 1200 wide is placed at x = 100 + (1600 - 1200) / 2 =
		// 300, 20 pixels below the shell's top.
		int x = bounderRect.x + ((bounderRect.width - dcbShellRect.width) / 2);
		int y = bounderRect.y + 20;
		dcbShell.setLocation( new Point(x, y) );

		// Replaces the FillLayout set above with a one-column grid, so the source group, the table
		// group and the button row stack vertically.
		dcbShell.setLayout(new GridLayout(1, false));
		
		String fontTag = "CobolIDEFontsPrefPage.RecEditorLookupFont";

		// Get a (Mono) Font for the Table
		String fontNameSize = store.getString(fontTag);
		// With no stored font, the default "MonoSpace::10::0" is both used and written back to the
		// store.
		if( fontNameSize.isEmpty() )
		{
			fontNameSize = "MonoSpace::10::0";
			store.putValue(fontTag, "MonoSpace::10::0");
		}
		// The stored value must have three "::"-separated parts, with an integer height and style,
		// for the Font constructor below.
		String[] fontTokens = fontNameSize.split("::");
		if( tableFont != null && !tableFont.isDisposed() )
		{
			tableFont.dispose();
		}
		tableFont = new Font(Display.getCurrent(), fontTokens[0], 
				Integer.valueOf(fontTokens[1]).intValue(), Integer.valueOf(fontTokens[2]).intValue() );

		Group filterAreaGrp = new Group(dcbShell, SWT.NONE); 
		filterAreaGrp.setLayout(new GridLayout(2, false));
		GridData gdFilterAreaGog = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gdFilterAreaGog.heightHint = 43;
		filterAreaGrp.setLayoutData(gdFilterAreaGog);
		filterAreaGrp.setText("DCB Location:");

		// Read-only combo listing source history; its text is the source that every reload passes
		// to loadDCBProperties.
		dcbSelectCombo = new Combo(filterAreaGrp, SWT.BORDER |SWT.READ_ONLY);
		GridData gdDCBSelectCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		dcbSelectCombo.setLayoutData(gdDCBSelectCombo);
		dcbSelectCombo.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent event) 
			{
				// The table is cleared before reloading because both loaders only append rows. If
				// the load fails, the OK button keeps its previous state.
				fileTable.removeAll();
				
				if (loadDCBProperties(dcbSelectCombo.getText(), VDBonly))
				{
					if (fileTable.getItemCount() > 0) 
					{
						okBttn.setEnabled(true);
						fileTable.setSelection(0);
					} 
					else 
					{
						okBttn.setEnabled(false);
					}
				}
			}
			public void widgetDefaultSelected(SelectionEvent event) {	}
		});
		
		// The context menu's "Clear History" item empties the combo and the stored history, but
		// the stored current source is left as it was.
		Menu combodMenu = new Menu(dcbSelectCombo);
		dcbSelectCombo.setMenu(combodMenu);
		MenuItem miCobFont = new MenuItem(combodMenu, SWT.NONE);
		miCobFont.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				dcbSelectCombo.removeAll();
				store.setValue(DCB_LOOKUP_HISTORY, "");
			}
		});
		miCobFont.setText("Clear History");
				
		// Now add the "DCB Select" button to the Filter Area
		Button dcbSelectBtn = new Button(filterAreaGrp, SWT.NONE);
		dcbSelectBtn.setText("...");
	
		Group tableAreaGrp = new Group(dcbShell, SWT.NONE);
		tableAreaGrp.setLayout(new GridLayout(1, false));
		GridData gd_tableFileSelectAreaGrp = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		tableAreaGrp.setLayoutData(gd_tableFileSelectAreaGrp);
		tableAreaGrp.setText("File Selection:");

		// Editable combo that acts as a dataset-name prefix filter and also offers the
		// file-selection history read just below.
		filterText = new Combo(tableAreaGrp, SWT.BORDER);
		GridData gd_filterText = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		filterText.setLayoutData(gd_filterText);
		filterText.setText(FILTER_DESC);
		
		// Get and set the filter combo history from store
		selHistory = store.getString(DCB_LOOKUP_FILESEL);
		if( !selHistory.isEmpty() )
		{
			// Entries are comma-separated, as written by selectFile; a trailing comma yields no
			// empty entry because String.split drops trailing empty strings.
			String[] itemSelParts = selHistory.split(",");
			for( String filterSel : itemSelParts)
			{
				filterText.add(filterSel);
				selHistoryCnt++;
			}
		}

		// Swaps the placeholder out on focus and back in when the field is left empty, so the
		// placeholder never counts as filter text.
		filterText.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				if( filterText.getText().equals(FILTER_DESC))
				{
					filterText.setText("");
				}
			}
			public void focusLost(FocusEvent e)
			{
				if( filterText.getText().isEmpty())
				{
					filterText.setText(FILTER_DESC);
				}
			}
		});
		
		filterText.addVerifyListener(new VerifyListener() 
		{
			@Override
			public void verifyText(VerifyEvent e)
			{
				// Captured before the change is applied; the modify listener compares it with the
				// new text.
				lastVal = filterText.getText();
				// Inserted text is uppercased so the filter matches the case of the dataset names.
				// The placeholder, inserted by focusLost, is left as it is.
				if( !e.text.equalsIgnoreCase(FILTER_DESC) )
				{
					e.text = e.text.toUpperCase();
				}
			}
		});
		
		filterText.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent event)
			{
				// Reloads on every real edit, but not when the placeholder is swapped in or out.
				// For example, typing "A" into an emptied field gives lastVal "" and text "A",
				// which triggers a reload with prefix "A".
				if( !lastVal.equalsIgnoreCase(FILTER_DESC) 
					&& !filterText.getText().equalsIgnoreCase(FILTER_DESC) )
				{
					fileTable.removeAll();
					loadDCBProperties(dcbSelectCombo.getText(), VDBonly);
				}
			}
		});
				
		int style = SWT.BORDER | SWT.FULL_SELECTION;
		// A swtMode of SWT.MULTI lets several rows be selected; the table style otherwise always
		// has a border and full-row selection.
		fileTable = new Table(tableAreaGrp, (style | swtMode));

		fileTable.setHeaderVisible(true);
		fileTable.setLinesVisible(true);
		fileTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		fileTable.setFont(tableFont);
		Menu tableMenu = new Menu(fileTable);
		fileTable.setMenu(tableMenu);
		MenuItem miTableFont = new MenuItem(tableMenu, SWT.NONE);
		miTableFont.setText("Select Table Font...");
		miTableFont.addListener(SWT.Selection, fontListener);

		TableColumn fileNameColumn = new TableColumn(fileTable, SWT.NONE);
		fileNameColumn.setText("File");
		fileNameColumn.setWidth(250);

		TableColumn dcbAttrColumn = new TableColumn(fileTable, SWT.NONE);
		dcbAttrColumn.setWidth(950);
		dcbAttrColumn.setText("DCB Attributes");
	
        Composite buttonRowComp = new Composite(dcbShell, SWT.NONE);
        // A null layout places the buttons with absolute bounds, so OK and Cancel stay at fixed x
        // positions when the dialog is resized.
        buttonRowComp.setLayout(null);
		GridData gd_buttonRow = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_buttonRow.heightHint = 35;
		buttonRowComp.setLayoutData(gd_buttonRow);

	    okBttn = new Button(buttonRowComp, SWT.NONE);
	    okBttn.setBounds(550, 0, 75, 25);
	    okBttn.setText("OK");
	    okBttn.setEnabled(false);
		okBttn.addListener(SWT.MouseDown, new Listener()
		{
			public void handleEvent(Event e)
			{
				retval = true;
				if (fileTable.getSelectionCount() == 0)
				{
					MessageDialog.openInformation( dcbShell, DCB_TITLE, "Please select a file" );
					return;
				}
				// The source is stored and selectFile runs before dispose, because selectFile
				// reads the table's selection and widgets cannot be read once the shell is
				// disposed.
				store.setValue(STORE_DCB_LOOKUP, dcbSelectCombo.getText());
				selectFile();
				dcbShell.dispose();
			}
		});
		
	    Button cancelBttn = new Button(buttonRowComp, SWT.NONE);
	    cancelBttn.setBounds(630, 0, 75, 25);
	    cancelBttn.setText("Cancel");
	    cancelBttn.addListener(SWT.MouseDown, new Listener()
	    {
	      public void handleEvent(Event e)
	      {
	    	    // Restores the source stored at construction and the matching system properties
	    	    // before clearing the result.
	    	    revertSettings();
				retval = false;
				_dcbEntryDsn = null;
				dcbShell.dispose();
	      }
	    });
	    
	    // Handle closing via the "X" button
	    dcbShell.addShellListener( new ShellAdapter()
	    {
			@Override
			public void shellClosed(ShellEvent e)
			{
				// Unlike Cancel, closing through the title bar does not call revertSettings.
				retval = false;
				_dcbEntryDsn = null;
			}
		});
	    
	    // DCB Select Button Listener
	    dcbSelectBtn.addListener(SWT.MouseDown, new Listener()
	    {
	      public void handleEvent(Event e)
	      {
	    	// The table dialog is opened with the current source. It returns null on cancel, a
	    	// String for a DCB file path, or otherwise a String[] database descriptor.
	    	DCBTableDialog dcbTableDialog = new DCBTableDialog( dcbShell, SWT.NONE );
	    	dcbTableDialog.open(dcbSelectCombo.getText()); 
	    	Object dcbSelRet = dcbTableDialog.getReturnVal();
	    	if (dcbSelRet != null)
	    	{
	    		// DCB was selected - otherwise its CANCEL
	    		if( dcbSelRet instanceof java.lang.String )
	    		{
	    			String dcbSelectStr = (String) dcbSelRet;
		    		if( dcbSelectStr != null && !dcbSelectStr.isEmpty() )
		    		{		
		    			// Set DCB selection in preferences
		    			store.setValue(STORE_DCB_LOOKUP, dcbSelectStr);
						fileTable.removeAll();

						// Add to Filter select COMBO, pull off end of stack if needed
						// selected combo options
						if( dcbSelectCombo.indexOf(dcbSelectStr) == -1 )
						{
							dcbSelectCombo.add(dcbSelectStr, 0);
							
							// keep only the last 15 items
							if( dcbSelectCombo.getItemCount() > 15 )
							{
								dcbSelectCombo.remove(15);
							}
							// Build new history string to store
							String storeHistStr = ""; 
							for( String item : dcbSelectCombo.getItems() )
							{
								if( storeHistStr.isEmpty() )
								{
									storeHistStr = item;
								}
								else
								{
									// History entries are joined with character code 29, because
									// database descriptors contain ", " and a comma separator
									// would split them.
									storeHistStr += (char) 29 + item;
								}
							}
							store.setValue(DCB_LOOKUP_HISTORY, storeHistStr);
						}
						dcbSelectCombo.setText(dcbSelectStr);

		    			if( loadDCBProperties(dcbSelectStr, VDBonly) )
		    			{
							if( fileTable.getItemCount() > 0 )
							{
								okBttn.setEnabled(true);
								fileTable.setSelection(0);
							}
							else
							{
								okBttn.setEnabled(false);
							}
		    			}
		    		}
	    		}
	    		else
	    		{
	    			// A DCB database table was chosen
	    			String  dtArry = Arrays.toString((String[]) dcbSelRet);
	    			
	    			// Set DCB selection in preferences
	    			store.setValue(STORE_DCB_LOOKUP, dtArry);

	    			// Add to Filter select COMBO, pull off end of stack if needed
					// selected combo options
					if( dcbSelectCombo.indexOf(dtArry) == -1 )
					{
						dcbSelectCombo.add(dtArry, 0);
						
						// keep only the last 15 items
						if( dcbSelectCombo.getItemCount() > 15 )
						{
							dcbSelectCombo.remove(15);
						}
						// Build new history string to store
						String storeHistStr = ""; 
						for( String item : dcbSelectCombo.getItems() )
						{
							if( storeHistStr.isEmpty() )
							{
								storeHistStr = item;
							}
							else
							{
								storeHistStr += (char) 29 + item;
							}
						}
						store.setValue(DCB_LOOKUP_HISTORY, storeHistStr);
					}

					dcbSelectCombo.setText(dtArry);
						
	    			fileTable.removeAll();
	    			if( loadDCBProperties(dtArry, VDBonly))
	    			{
						if( fileTable.getItemCount() > 0 )
						{
							okBttn.setEnabled(true);
							fileTable.setSelection(0);
						}
						else
						{
							okBttn.setEnabled(false);
						}
	    			}
	    		}
	    	}
	      }
	    });	    
	    
		// Add dbl-click item listener to table
		fileTable.addListener(SWT.MouseDoubleClick, new Listener()
		{
			public void handleEvent(Event e)
			{
				retval = true;
				store.setValue(STORE_DCB_LOOKUP, dcbSelectCombo.getText());
				selectFile();
				dcbShell.dispose();
			}
		});
		
		// Add history to the dcb file SELECT combo and set as current selection if exists
		String storeHistStr = store.getString(DCB_LOOKUP_HISTORY);
		if( !storeHistStr.isEmpty() )
		{
			// Splits on the same character code 29 used when the history is written.
			String[] itemParts = storeHistStr.split(String.valueOf( (char) 29) ); 
			if( itemParts != null && itemParts.length > 0 )
			{
				for( String item : itemParts )
				{
					dcbSelectCombo.add(item);
				}
			}
		}
		// The last source is reused only if it loads. Otherwise, a ".dcb" file next to the stored
		// create-datafile path is tried: for example, "/data/app/FILE.DAT" becomes
		// "/data/app/.dcb".
		String storedDCBLookup = store.getString(STORE_DCB_LOOKUP);
		if( !(storedDCBLookup.isEmpty()) 
			&& (loadDCBProperties(storedDCBLookup, VDBonly)) ) 
		{
			dcbSelectCombo.setText(storedDCBLookup);
			if( fileTable.getItemCount() > 0 )
			{
				okBttn.setEnabled(true);
				fileTable.setSelection(0);
			}
			else
			{
				okBttn.setEnabled(false);
			}
		}
		else
		{ 
			String newDSN = store.getString(RecordEditorView.HEIRLOOM_CREATE_DATAFILE);
			if( newDSN != null && !newDSN.isEmpty() )
			{
	    		Path dcbFileVar = new Path(newDSN);
	    		dcbFileVar = (Path) dcbFileVar.removeLastSegments(1);
	    		dcbFileVar = (Path) dcbFileVar.append(".dcb");
	    		String dcbFileName = dcbFileVar.toOSString();
	    		dcbSelectCombo.setText(dcbFileName);
	    		// Make it the stored default selection if load succeeds
				if( loadDCBProperties(dcbFileName, VDBonly))
				{
					// The fallback source is stored as the default only after it loads.
					store.setValue(STORE_DCB_LOOKUP, dcbFileName);
					if( fileTable.getItemCount() > 0 )
					{
						okBttn.setEnabled(true);
						fileTable.setSelection(0);
					}
					else
					{
						okBttn.setEnabled(false);
					}
				}
			}
		}
		
		CobolPlugin.disableCSS( dcbShell );
	}
	
	/**
	 * Holds the entries of the last DCB file loaded; database loading does not change it.
	 */
	public Properties getDCBProperties() {
		return properties;
	}
	
	/**
	 * Meaningful only in multi-select mode; each selection appends to the same list.
	 */
	public ArrayList<String> getSelectedFiles()
	{
		return( selectedDsn );
	}

	public void setCreateClassLoader( URLClassLoader ldr )
	{
	    createLoader = ldr;
	}

	/**
	 * Turns the selected row into dsnName and dsnPath. In multi-select mode it only collects item
	 * data and returns without setting dsnName or updating the history.
	 */
	private void selectFile()
	{
		dsnPath = "";

		if (fileTable.getSelectionCount() < 1)
			return;
		if (multiSelect)
		{
			// Item data is the bare dataset name, set without the VDB/VSQL display prefix.
			for (TableItem item : fileTable.getSelection())
				selectedDsn.add((String) item.getData());
			return;
		}
		_dcbEntryDsn = fileTable.getSelection()[0].getText(0);
		if( _dcbEntryDsn.startsWith("VDB")  || _dcbEntryDsn.startsWith("VSQL"))
		{
			// Strips the display prefix: "VDB:MY.FILE" gives "MY.FILE".
			dsnName = _dcbEntryDsn.substring(_dcbEntryDsn.indexOf(':')+1);
			// Requires "dcb.mode.db" to have been set by an earlier load, which both loaders do.
			if ( System.getProperty("dcb.mode.db").equalsIgnoreCase("true") )
			{
				if ( dcbFolder != null)
				{
					dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar +dsnName;
				}
				else
				{
					// In database mode with no data folder, the path is the name prefixed with
					// "VDB:" instead of a file path.
					dsnPath ="VDB:"+dsnName;
				}
			}
			else
			{
				dsnPath = dcbFolder.getAbsolutePath()+File.separatorChar + dsnName;
			}
		}
		else if ( fileTable.getSelection()[0].getText(1).toUpperCase().contains( "DSORG=GDG" )
				||  fileTable.getSelection()[0].getText(1).toUpperCase().contains( "DSORG=PO" ))
		{
			dsnName = _dcbEntryDsn;
			dsnPath = "";
			isGDG_PO = true;
		}
		else
		{
			dsnName = _dcbEntryDsn;
			if ( !System.getProperty("dcb.mode.db").equalsIgnoreCase("true") )
			{
				// File mode replaces the entry with its on-disk spelling from dcbFileList when the
				// names match ignoring case.
				for (String dsnStr : dcbFileList )
				{
					if( dsnStr.equalsIgnoreCase(_dcbEntryDsn) )
					{
						_dcbEntryDsn = dsnStr;
						break;
					}
				}
			}
			else
			{
				boolean found = false;
				if ( dcbdb_dataFolderList != null && dcbdb_dataFolderList.length != 0 )
				{
					// Database mode searches each data folder in order and leaves dcbFolder and
					// dcbFileList at the folder where the name was found; with no match, they are
					// reset to the first folder.
					for ( String datadir : dcbdb_dataFolderList )
					{
						dcbFolder = new File(datadir);
						dcbFileList = dcbFolder.list();
						if ( dcbFileList == null )
							continue;
						for ( String dsnStr : dcbFileList )
						{
							if( dsnStr.equalsIgnoreCase(_dcbEntryDsn) )
							{
								_dcbEntryDsn = dsnStr;
								found = true;
								break;
							}
						}
						if ( found )
							break;
					}
					if ( !found )
					{
						dcbFolder = new File(dcbdb_dataFolderList[0]);
						dcbFileList = dcbFolder.list();
					}
				}
			}
			if ( dcbFolder != null )
			{
				dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + _dcbEntryDsn;
				// Tries progressively nested layouts for a dotted name. For example, "A.B.C" in /d
				// is tried as /d/A.B.C, then /d/A.B/C, then /d/A/B/C, and if none exists the path
				// falls back to /d/A.B.C.
				if ( !(new File(dsnPath)).exists() )
				{
					String [] tokens = _dcbEntryDsn.split("\\.");
					if( tokens.length >= 2 )
					{
						String lastQual = tokens[tokens.length - 1];
						dsnPath = dcbFolder.getAbsolutePath()+File.separatorChar + _dcbEntryDsn.substring(0,_dcbEntryDsn.lastIndexOf('.'))
								+ File.separatorChar + lastQual;
						if ( !(new File(dsnPath)).exists() )
						{
							dsnPath = dcbFolder.getAbsolutePath();
							for (String token : tokens)
							{
								dsnPath = dsnPath + File.separatorChar + token;
							}
							if ( !(new File(dsnPath)).exists() )
							{
								dsnPath = dcbFolder.getAbsolutePath() + File.separatorChar + _dcbEntryDsn;
							}
						}
					}
				}
			}
		}
		// A new name is prepended. Once 15 names were read at construction, the oldest stored
		// entry is cut off at the last comma; a name already present is moved to the front
		// instead.
		if( !selHistory.contains(dsnName))
		{
			selHistory = dsnName+","+selHistory;
			if( selHistoryCnt ==15 )
			{
				store.putValue(DCB_LOOKUP_FILESEL, selHistory.substring(0, selHistory.lastIndexOf(',')));
			}
			else
			{
				store.putValue(DCB_LOOKUP_FILESEL, selHistory);
			}
		}
		else
		{
			selHistory = selHistory.replaceFirst(dsnName+",","");
			selHistory = dsnName+","+selHistory;
			store.putValue(DCB_LOOKUP_FILESEL, selHistory);
		}
	}
	
	/**
	 * True only after selectFile chose a GDG or PO row.
	 */
	public boolean isGDG_PO()
	{
		return( isGDG_PO );
	}
	
	private boolean loadDCBTableProperties( String dcbTable, boolean vdbOnly )
	{
		// Splits a descriptor with brackets already removed into at most 7 fields, so the seventh
		// keeps its commas. For example, "url, u, p, T, D, j.jar, [/a, /b]" gives a seventh field
		// "[/a, /b]", which is unwrapped to the folders /a and /b.
		String[] dcbTableTokens = dcbTable.split(", ", 7);
		url       = dcbTableTokens[0];
		user      = dcbTableTokens[1];
		pass      = dcbTableTokens[2];
		dcbTblExt = dcbTableTokens[3];
		driver    = dcbTableTokens[4];
		driverJar = dcbTableTokens[5];
		if(!dcbTableTokens[6].trim().isEmpty()) 
		{
			// Removes the seventh field's first and last characters, which are its brackets; an
			// empty list then leaves no data folder.
			dcbTableTokens[6] = dcbTableTokens[6].substring(1, dcbTableTokens[6].length()-1);
			if(dcbTableTokens[6].isEmpty())
			{
				dcbFolder = null;
				dcbFileList = null;
			} 
			else 
			{
				dcbdb_dataFolderList = dcbTableTokens[6].split(", ");
				dcbFolder = new File(dcbdb_dataFolderList[0]);
				dcbFileList = dcbFolder.list();
			}
		}		
		else
		{
			dcbFolder = null;
			dcbFileList = null;
		}

		// Set system properties so the DCB database settings can be recalled
		System.setProperty("dcb.mode.db",     "true");
		System.setProperty("dcb.db.driver",   driver);
		System.setProperty("dcb.db.url",      url);
		System.setProperty("dcb.db.user",     user);
		System.setProperty("dcb.db.pass",     pass);
		System.setProperty("dcb.db.table",    dcbTblExt);
		System.setProperty("dcb.db.driverjar",dcbTableTokens[5]);
		
        Properties dcbDB_Props = new Properties();
		dcbDB_Props.put("user",     user);
		dcbDB_Props.put("password", pass);

 		File jarPath = new File(driverJar);
		URI driverURI = jarPath.toURI();
		// The driver class is loaded from its jar through a separate class loader, and
		// try-with-resources closes the loader and the connection after the query.
		try ( URLClassLoader  dcbLoader = new URLClassLoader(new URL[] { driverURI.toURL() }) )
		{
		    Driver dcbDriver;
			Class<?> loadedDriverClass = Class.forName(driver, true, dcbLoader);
			dcbDriver = (Driver) loadedDriverClass.newInstance();
			try ( Connection dconn = dcbDriver.connect(url,dcbDB_Props) )
			{
				// A driver that does not accept the URL returns null from connect, which leaves
				// the table unchanged but still reports success.
				if( dconn != null )
	    		{
	    			int       colCnt     = 0;
	    			String    tableName;
	    			// The table name is "DCBDB" plus the extension. For example, extension "01"
	    			// with filter "AB" and vdbOnly gives: SELECT * FROM "DCBDB01" WHERE DSNAME
	    			// LIKE ? AND prototype ='VDB:' ORDER BY DSNAME, with "AB%" bound.
	    			String    query      = "SELECT * FROM \"DCBDB"+dcbTblExt + '"';

	    			// Set Filter for selected table
	    			String dcbFilter = filterText.getText();
	    			boolean hasFilter = !dcbFilter.equals(FILTER_DESC) &&  !dcbFilter.isEmpty();
	    			if( hasFilter )
	    			{
	   					query += " WHERE DSNAME LIKE ?";
	    			}
	    			// If vdbOnly then we only want to load VDB entries
	    			if(vdbOnly)
	    			{
	    				query += ((query.contains(" WHERE ")) ? (" AND ") : (" WHERE "))
	    						 +" prototype ='VDB:'";
	    			}
	    			String orderedQuery = query + " ORDER BY DSNAME ";
	    			fileTable.setRedraw(false);
	    			try ( PreparedStatement stmt = dconn.prepareStatement(orderedQuery) ) 
	    			{
	    				if( hasFilter )
	    				{
	    					// The filter is bound as a parameter with "%" appended, so it matches
	    					// as a name prefix, like the file loader's startsWith check.
	    					stmt.setString(1, dcbFilter + "%");
	    				}
	    				try ( ResultSet rs = stmt.executeQuery() )
	    				{
		    				ResultSetMetaData rsmd = rs.getMetaData();
		    				TableItem dcbFTItem = null;
		    				while( rs.next() )
		    				{
		    					StringBuilder attrSB = new StringBuilder (500);
		    					
		    					colCnt = rsmd.getColumnCount();
		    					// Column 1 is the dataset name, and every later non-null column is
		    					// shown as NAME=value in the attribute column.
		    					for ( int i = 2; i <= colCnt; i++ ) 
		    					{
		    						if ( rs.getString(i) != null )
		    						{
		    							tableName = rsmd.getColumnName(i);
		    							attrSB.append(tableName+"="+rs.getString(i)+"  ");
		    						}
		    					}
		    					dcbFTItem = new TableItem(fileTable, SWT.NONE);
		    					// The prototype column decides the "VDB:" or "VSQL:" display
		    					// prefix, and selectFile later recognises and strips that prefix.
		    					String protStr = rs.getString("prototype");
		    					if( protStr != null && protStr.contains("VDB") )
		    					{
		    						dcbFTItem.setText(0, "VDB:"+ rs.getString(1));
		    					}
		    					else
		    					{
			    					if( protStr != null && protStr.contains("VSQL") )
			    					{
			    						dcbFTItem.setText(0, "VSQL:"+ rs.getString(1));
			    					}
			    					else
			    					{
			    						dcbFTItem.setText(0, rs.getString(1));
			    					}
		    					}
								dcbFTItem.setText(1, attrSB.toString());
								dcbFTItem.setData(rs.getString(1));
		    				} // while next record
	    				}
	    			} // Table items stmt try
	    			finally
	    			{
	    				// Redraw is switched back on even if the query fails, otherwise the table
	    				// would stop repainting.
	    				fileTable.setRedraw(true);
	    			}
	    		} // Table items connection is not null
			} // Table items connection try
		} // Table items driver
		catch( Exception dcbEx)
		{
			// Any failure, from loading the driver to reading rows, shows a warning and returns
			// false. Rows already added stay in the table.
			MessageDialog.openWarning( dcbShell, DCB_TITLE, 
					                   dcbEx.getMessage() );
			return( false );
		} // Catch
		return(true);
	} // Load DCB Table
	
	private boolean loadDCBProperties(String aDCB, boolean vdbOnly)
	{
		// Null or blank sources return false, so callers leave the OK button state as it was.
		if( aDCB == null || aDCB.trim().isEmpty() )
		{
			return( false );
		}
		
		if( aDCB.startsWith("[") )
		{
			return( loadDCBTableProperties( aDCB.substring(1, aDCB.length()-1), vdbOnly ) );
		}
		// File mode is recorded before reading, so selectFile's lookups assume a file source even
		// if the read below fails.
		System.setProperty("dcb.mode.db", "false");
		dcbFile = new File(aDCB);
		// Entries of the file's folder; selectFile resolves dataset names against these.
		dcbFolder = dcbFile.getParentFile();
		dcbFileList = dcbFolder.list();
		properties = new Properties();
		try (FileInputStream fis = new FileInputStream(dcbFile) )
		{
			properties.load(fis);
		}
		catch(FileNotFoundException fnf)
		{
			// A missing file returns false without a message; other read errors are reported in an
			// error dialog.
			return( false );
		}
		catch ( Exception e )
		{
			ECErrorDialog.openError( DCB_TITLE, "loadDCBProperties:", e);
			return( false );
		}
    	
		Enumeration<?> dcbEntries = properties.keys();
		if ( dcbEntries.hasMoreElements() )
		{
			@SuppressWarnings("unchecked")
			List<String> dcbKeys = Collections.list((Enumeration<String>) dcbEntries);
			// Sorting puts every key of one dataset next to each other, so a row is completed
			// whenever the dataset prefix changes.
			Collections.sort(dcbKeys);
			String tableName = "";
			String datasetAttribs="";
			TableItem dcbFTItem = null;
			String[] tableColumn = new String[2];
			// Filtering is a case-sensitive prefix match on the whole key; the verify listener has
			// already uppercased the typed text.
			String filterText_begChar = this.filterText.getText();
			if ( filterText_begChar.equals(FILTER_DESC) )
			{
				filterText_begChar = "";
			}
			fileTable.setRedraw(false);
			for (String dcbEntry : dcbKeys)
			{
				// Only keys that start with the filter text are kept, as in the database lookup.
				if( !dcbEntry.startsWith(filterText_begChar)) continue;
				// The key is split at its last '-', and validity is checked on the text after that
				// same '-', so a dataset name may itself contain '-'.
				tableColumn = dcbEntry.split("-(?=[^-]*$)", 2);
				// A key is invalid if it has no '-' with text on both sides, or if its suffix is
				// not in VALID_KEYS_LIST. For example, "MY-FILE-lrecl" splits into "MY-FILE" and
				// "lrecl" and is valid.
				if( tableColumn == null || tableColumn.length != 2
					|| tableColumn[0].isEmpty() || tableColumn[1].isEmpty()
					|| !(VALID_KEYS_LIST.contains( dcbEntry.substring(dcbEntry.lastIndexOf('-')).toLowerCase()) ) )
				{
					// Invalid DCB Entry. Tell user, ask to abort or continue
					if( MessageDialog.openQuestion( dcbShell, DCB_TITLE, "Whoohooo! Found a Corrupt DCB property:-\n" +
			                dcbEntry + "\nClick [Yes] to abort loading the dcb, [No] to ignore and continue." ) )
					{
						// Yes stops the loop; rows built so far are kept, and the open row is
						// still completed after the loop.
						break;
					}
					continue;
				}
				else if (!tableColumn[0].equals(tableName))
				{
					// The previous row's attributes are written only when the next dataset starts.
					// In vdbOnly mode, a row whose name did not gain a "VDB:" prefix is disposed
					// instead.
					if (dcbFTItem != null)
					{
						if( vdbOnly )
						{
							if( dcbFTItem.getText(0).contains("VDB:"))
							{
								dcbFTItem.setText(1, datasetAttribs);
							}
							else
							{
								dcbFTItem.dispose();
							}
						}
						else
						{
							dcbFTItem.setText(1, datasetAttribs);
						}
						datasetAttribs = "";
					}
					dcbFTItem = new TableItem(fileTable, SWT.NONE);
					tableName = tableColumn[0];
					dcbFTItem.setText(0, tableName);
					dcbFTItem.setData(tableColumn[0]);
				}
				// A proto value containing VDB or VSQL adds that prefix to the row's displayed
				// name; the item data keeps the bare name.
				if( tableColumn[1].equals("proto"))
				{
					if( properties.getProperty(dcbEntry).contains("VDB"))
					{
						dcbFTItem.setText(0, "VDB:"+ tableName);
					}
					else
					{
    					if( properties.getProperty(dcbEntry).contains("VSQL"))
    					{
    						dcbFTItem.setText(0, "VSQL:"+ tableName);
    					}
					}
				}
				datasetAttribs += tableColumn[1] + "=" + properties.getProperty(dcbEntry) + "   ";
			}
			// Completes the last row, which the loop itself never reaches. The same vdbOnly rule
			// applies.
			if (dcbFTItem != null)
			{
				if( vdbOnly )
				{
					if( dcbFTItem.getText(0).contains("VDB:"))
					{
						dcbFTItem.setText(1, datasetAttribs);
					}
					else
					{
						dcbFTItem.dispose();
					}
				}
				else
				{
					dcbFTItem.setText(1, datasetAttribs);
				}
			}
			fileTable.setRedraw(true);
		}
		// Returns true for any file that was read, even one with no entries or no rows left after
		// filtering.
		return( true );
	}

	/**
	 * Opens the shell and runs the event loop until OK, double-click, Cancel or the close button
	 * disposes it. It can be called only once per instance, because the shell is not recreated.
	 */
	public boolean OpenDialog() 
	{
		dcbShell.open();
		Display display = getParent().getDisplay();

		while (!dcbShell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		return(retval);
	}

	// (Try to) Reset the environment after a CANCEL
	private void revertSettings()
	{
		// Acts only when the stored source differs from the original, ignoring case. For a
		// bracketed original, it resets the database system properties from fields in the same
		// order loadDCBTableProperties uses; the table and the properties field are not reloaded.
		if( !(store.getString(DCBTableDialog.STORE_DCB_LOOKUP).equalsIgnoreCase(origSettings)) )
		{
			store.putValue(DCBTableDialog.STORE_DCB_LOOKUP, origSettings);
			if( origSettings.startsWith("[") )
			{
				System.setProperty("dcb.mode.db", "true");
				String[] dcbTableTokens = origSettings.substring(1, origSettings.length()-1).split(", ");

				System.setProperty("dcb.db.url",      dcbTableTokens[0]);
				System.setProperty("dcb.db.user",     dcbTableTokens[1]);
				System.setProperty("dcb.db.pass",     dcbTableTokens[2]);
				System.setProperty("dcb.db.table",    dcbTableTokens[3]);
				System.setProperty("dcb.db.driver",   dcbTableTokens[4]);
				System.setProperty("dcb.db.driverjar",dcbTableTokens[5]);
			}
			else
			{
				System.setProperty("dcb.mode.db", "false");
			}
		}
	}
}// DCBLookUp
