package com.welbenex.ecd.ui.views;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog 
			   		   implements ICobolRuntime {
	public static String CURR_PROF_VERSION = "1";
	String activeConnInfo = "";

	Button ebcBinaryCol;
	Button appendBttn;
	Button mainframeGdgProtocolBttn;
	

	// button which drives the activation of logging
	private Button logBttn;
	// text fields with the active connection info and path to the log file
	private Text activeConnText, logText;
	RecordEditorView editorView;
	
	private Button rangeRadioBttn, countRadioBttn, allRadioBttn;
	private Text datalocText;
	private Text countText, fromText, toText;
	private static Text recMin, recMax, recAvg;
	private Text lenText;
	private Combo orientationCmb, eolPreserveCombo, recFormatCmb, charsetCombo, protocolCombo;
	private Text tblNameText;
	TreeItem primaryItem, alternateItem;
	Tree keyTree;
	String profFileLoc, profDirLoc;
	String user = "";
	String password = "";
	String driver = "";
	String url = "";
	String autocommit = "FALSE";
	String catalog = "";
	String isolation = "uncommitted";
	String readonly = "FALSE";
	String sqlusebatch = "TRUE";
	String sqlbatchsize = "1000";

	
	private final static String[] RECFORMAT_VALUES = {
		"F - Fixed",
		"FS - Fixed Spanned",
		"V - Variable",
		"U - Unknown",
		"FB - Fixed block",
		"VB - Variable block",
		"FBS - Fixed Block Spanned",
		"VBS - Variable Block Spanned",
		"FBA - Fixed Block ASA",
		"VBA - Variable Block ASA"
	};

	

	
	
	/**
	 * Reads a profile properties file and loads its settings into the dialog. Before applying the
	 * file it resets the record-range choice, the key trees, the table name and the SQL flags, so
	 * nothing from an earlier profile carries over. Any exception is logged and shown as a "Load
	 * Profile" error.
	 */
	private void loadProfile(String profFile) {
		Properties myProps = new Properties();
		InputStream is = null;
		try {
			// Relative LOGFILE and OUTFILE-DSNPATH values are resolved against the directory of
			// profFileLoc, not against the profFile argument. For example, "/a/b/x.prof" gives
			// "/a/b". A location with no separator is used whole.
			if(profFileLoc.indexOf(File.separatorChar) != -1)
				profDirLoc = profFileLoc.substring(0,profFileLoc.lastIndexOf(File.separatorChar));
			else
				profDirLoc = profFileLoc;
			is = new FileInputStream(new File(profFile));
			if(is == null) return;
			myProps.load(is);
			String profVersion = myProps.getProperty("PROF-VERSION");
			// Only a profile whose PROF-VERSION equals CURR_PROF_VERSION exactly is loaded. A
			// missing or different version shows an error and changes no fields.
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
			
			// This is the default when the profile has no CONVERTCOUNT or CONVERTRANGE key.
			// Programmatic setSelection fires no Selection event in SWT, so listeners are notified
			// by hand to update the dependent fields.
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
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();
				sortedMap.put((String)pairs.getKey(), (String)pairs.getValue());
			}
			
			IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
			// The SQL flags go back to their defaults for each load, so a profile that omits them
			// does not inherit values from the last profile loaded.
			autocommit = "FALSE";
			isolation = "uncommitted";
			readonly = "FALSE";
			sqlusebatch = "TRUE";
			sqlbatchsize = "1000";
			
			for (Map.Entry<String, String> pairs : sortedMap.entrySet()) {
				if(((String)pairs.getKey()).equals("CONVERTCOUNT")) {
					countRadioBttn.setSelection(true);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.setSelection(false);
					countRadioBttn.notifyListeners(SWT.Selection, new Event());
					countText.setText((String)pairs.getValue());
				}
				else if(((String)pairs.getKey()).equals("CONVERTRANGE")) {
					rangeRadioBttn.setSelection(true);
					countRadioBttn.setSelection(false);
					allRadioBttn.setSelection(false);
					rangeRadioBttn.notifyListeners(SWT.Selection, new Event());
					// The range value is "from-to", for example "10-500". Any other number of
					// parts shows an error and leaves the range fields as they are.
					String[] values = pairs.getValue().split("-");
					if(values.length == 2) {
						fromText.setText(values[0]);
						toText.setText(values[1]);
					}
					else
						ECErrorDialog.openError("Transform",  "Load Profile Error",  new Throwable((String)pairs.getKey() + "=" + (String)pairs.getValue()));
				}
				else if(((String)pairs.getKey()).equals("LOGFILE")) {
					if(new File(pairs.getValue()).isAbsolute())
						logText.setText((String)pairs.getValue());
					else {
						File logFile = new File(profDirLoc, (String)pairs.getValue());
						logText.setText(logFile.getCanonicalPath());
					}
					logBttn.setSelection(true);
					logBttn.notifyListeners(SWT.Selection, new Event());
				}				
				else if(((String)pairs.getKey()).equals("OUTFILE-DSNPATH")) {
					if(new File(pairs.getValue()).isAbsolute())
						datalocText.setText((String)pairs.getValue());
					else {
						File logFile = new File(profDirLoc, (String)pairs.getValue());					
						datalocText.setText(logFile.getCanonicalPath());
					}
					datalocText.notifyListeners(SWT.Modify, new Event());
				}				
				else if(((String)pairs.getKey()).equals("OUTFILE-ORIENT")) {
					orientationCmb.setText((String)pairs.getValue());
					orientationCmb.notifyListeners(SWT.Modify, new Event());
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-FORMAT")) {
					String txt = (String)pairs.getValue();
					// The first RECFORMAT_VALUES entry that starts with the stored code is chosen.
					// "FB" selects "FB - Fixed block", because "F - Fixed" does not start with
					// "FB". An unknown code leaves the combo unchanged.
					for(String s : RECFORMAT_VALUES) {
						if(s.startsWith(txt)) {
							recFormatCmb.setText(s);
							recFormatCmb.notifyListeners(SWT.Modify, new Event());
							break;
						}
					}
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-PRIMARY-OFFSETS")) {
					// The key list values are stored in brackets. The first and last characters
					// are dropped, so "[0, 10]" becomes "0, 10". The lists are turned into tree
					// items only after the loop, once every related key has been read.
					outfileprimoffsets = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-PRIMARY-LENGTHS")) {
					outfileprimlengths = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-RELKEY-LENGTH")) {
					lenText.setText((String)pairs.getValue());
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-ALTKEY-OFFSETS")) {
					outfilealtoffsets = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-ALTKEY-LENGTHS")) {
					outfilealtlengths = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-ALTKEY-DUPS")) {
					outfilealtdups = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}				
				else if(((String)pairs.getKey()).equals("OUTFILE-ALTKEY-GROUPS")) {
					outfilealtgroups = ((String)pairs.getValue()).substring(1, ((String)pairs.getValue()).length() - 1);
				}				
				else if(((String)pairs.getKey()).equals("OUTFILE-REC-MINIMUM")) {
					recMin.setText((String)pairs.getValue());
				}
				else if(((String)pairs.getKey()).equals("OUTFILE-REC-MAXIMUM")) {
					recMax.setText((String)pairs.getValue());
				}
				
				else if(((String)pairs.getKey()).equals("OUTFILE-REC-AVG")) {
					recAvg.setText((String)pairs.getValue());
				}
				
				else if(((String)pairs.getKey()).equals("OUTFILE-PROTOCOL")) {
					protocolCombo.setText((String)pairs.getValue());
				}
				
				else if(((String)pairs.getKey()).equals("OUTFILE-CHARSET")) {
					charsetCombo.setText((String)pairs.getValue());
				}
				
				else if(((String)pairs.getKey()).equals("OUTFILE-APPEND")) {
					appendBttn.setSelection(((String)pairs.getValue()).equalsIgnoreCase("true"));
				}
				
				else if(((String)pairs.getKey()).equals("OUTFILE-EOL-PRESERVE")) {
					eolPreserveCombo.setText((String)pairs.getValue());
				}
				
				else if(((String)pairs.getKey()).equals("MAINFRAME-GDG-PROTOCOL")) {
					mainframeGdgProtocolBttn.setSelection(((String)pairs.getValue()).equalsIgnoreCase("true"));
				}
				
				else if(((String)pairs.getKey()).equalsIgnoreCase("sql.file.useEbcdicBinaryColumn")) {
					ebcBinaryCol.setSelection(((String)pairs.getValue()).equalsIgnoreCase("true"));
				}

				else if(((String)pairs.getKey()).startsWith("VDB-IDXINFO-")) {
					// The value is "[offsets][lengths]" or "[offsets][lengths][dup]". It becomes
					// the lookup key "o1:l1,o2:l2" with the index name as its value, plus ",dup"
					// when a dup part exists. For example, key VDB-IDXINFO-C.IDX with value
					// "[0,8][4,6]" maps "0:4,8:6" to "C.IDX".
					String[] values = ((String)pairs.getValue()).split("\\]\\[");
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
						indexHash.put(index, ((String)pairs.getKey()).replaceFirst("VDB-IDXINFO-", "") + "," + dupGroup[0]);
					else
						indexHash.put(index, ((String)pairs.getKey()).replaceFirst("VDB-IDXINFO-", ""));
				}
				else {
					String sqlkey = ((String)pairs.getKey()).toLowerCase();
					
					if(sqlkey.matches("sql\\..*\\.user|sql\\..*\\.password|sql\\..*\\.url|sql\\..*\\.driver|sql\\..*\\.autocommit"
	 	                     +"|sql\\..*\\.isolation|sql\\..*\\.catalog|sql\\..*\\.readonly|sql\\..*\\.useBatchInsert.*")) {
						// The first SQL key found names the connection from its second dot
						// segment. For example, "sql.MYDB.user" gives MYDB. It is stored as the
						// active connection.
						if(connInfo == null) {
							String[] splitstr = ((String)pairs.getKey()).split("\\.");
							connInfo = "Conn name=" + splitstr[1];
							connName = splitstr[1];
							store.putValue(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME, splitstr[1]);
							// If the stored settings are empty, the connection starts a new list.
							// If they already contain an entry beginning with this name,
							// sqlConnSettings is set to "" so the stored settings are not written
							// again. Otherwise the new entry is appended after
							// SqlConnDialog.newDelim.
							String settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS);
							if(settings.isEmpty())
								sqlConnSettings= splitstr[1];
							else {
								String res1 = "^" + connName + ",.*";
								String res2 = ".*" + SqlConnDialog.newDelim + connName + ",.*";
								if(settings.matches(res1) || settings.matches(res2))
									sqlConnSettings = "";
								else
									sqlConnSettings = settings + SqlConnDialog.newDelim + splitstr[1];
							}
						}
						// The connection summary lists each attribute in lowercase, taken from the
						// part after the last dot, for example ", user=bob".
						connInfo = connInfo + ", " + sqlkey.substring(sqlkey.lastIndexOf('.') + 1)
								+ "=" + (String)pairs.getValue();						
						
						String attr_val = ((String)pairs.getValue());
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
			if(connInfo != null) {
				// The batch settings are added so the summary always shows them. When the profile
				// does not set them, the defaults from line 131 are used.
				if(!connInfo.contains("useBatchInsert="))
					connInfo = connInfo + ", useBatchInsert=" + sqlusebatch;
				if(!connInfo.contains("batchSize="))
					connInfo = connInfo + ", batchSize=" + sqlbatchsize;
				
				// set SQL connection parameters
				
				Object globalSqlConnections = null;
		
				// This is a reflective call on a static method, so the target is null. The
				// connection is registered before the values are saved in the preference store.
				globalSqlConnections = editorView._VDB_getGlobalSqlConnections.invoke(null);
				editorView._SqlConnections_addConnection.invoke(globalSqlConnections, 
						 connName, user, password, driver, url, catalog, 
						 autocommit, isolation, readonly, sqlusebatch, sqlbatchsize);
				
				// The stored fields follow a fixed order: name, user, password, url, driver,
				// autocommit, isolation, catalog, readonly, batch flag, batch size. Readers of
				// this setting depend on that order.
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
			
			if(outfileprimoffsets != null) {
				String[] offsets = outfileprimoffsets.split("\\s*,\\s*");
				String[] lengths = outfileprimlengths.split("\\s*,\\s*");
				// Primary key parts are added only when the offset and length counts match.
				// Otherwise no primary keys are shown.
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
			
			if(outfilealtoffsets != null) {
				String[] offsets = outfilealtoffsets.split("\\s*,\\s*");
				String[] lengths = outfilealtlengths.split("\\s*,\\s*");
				String[] dupGroup = outfilealtdups.split("\\s*,\\s*");
				String[] duptxtGroup = outfilealtgroups.split("\\s*,\\s*");
				// The four alternate-key lists are parallel. All four must have the same length,
				// or no alternate keys are loaded.
				if(offsets.length == lengths.length &&
				   offsets.length == dupGroup.length &&
				   offsets.length == duptxtGroup.length) {

					// A group of "-1" marks a single-field key. Any other value puts consecutive
					// entries with that value under one "Composite" node. A change in the group
					// value starts a new composite node.
					String lastgroup = "-1";
					TreeItem idxItem = null;
					String index = "";
					for(int i=0; i < offsets.length; i++) {
						// A composite's index name can only be looked up once its last part is
						// known. The lookup runs when the group ends: at a single key, at a new
						// group, or after the loop. OUTFILE-PROTOCOL has already been applied by
						// now, so the VDB check sees the loaded value.
						if(duptxtGroup[i].equals("-1")) {
							// if last entry for composite key, capture the index file names
							if(protocolCombo.getText().equals("VDB") && 
							   !lastgroup.equals("-1")) {
								// The key is "o:l,o:l" built from the composite's parts, matching
								// the keys from VDB-IDXINFO entries. When no entry matches, the
								// name falls back to the table name plus ".IDX".
								String idxinfo = indexHash.get(index);
								if(idxinfo == null)
									idxItem.setText(4, this.tblNameText.getText() + ".IDX");
								else if(idxinfo.indexOf(',') == -1)
									idxItem.setText(4, idxinfo);
								else {
									// The limit of 2 keeps everything after the first comma in
									// column 5, even if it contains more commas.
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
								// A single key's lookup key is "offset:length", matching a
								// one-part VDB-IDXINFO entry.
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
			// This runs once, after every field is filled, so protocol-dependent listeners see the
			// complete profile.
			protocolCombo.notifyListeners(SWT.Modify, new Event());
			is.close();
		}
		catch (Exception e) {
			CobolPlugin.log(e);
			ECErrorDialog.openError("Transform",  "Load Profile",  e);
		}
	}


	
}
