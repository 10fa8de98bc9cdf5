package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {
	private Text logText;
	RecordEditorView editorView;
	private Button rangeRadioBttn, countRadioBttn;
	private Text fromText, toText, countText, lenText, tblNameText,
			activeConnText;
	private static Text recMin, recMax, recAvg;
	private Text datalocText;
	private String datanameText;
	private Button logBttn;
	private Combo protocolCombo, charsetCombo;
	Tree keyTree;
	TreeItem primaryItem;
	Button mainframeGdgProtocolBttn;
	int recFrom, recTo;
	String inDsnPath, outDsnName, outDsnPath;
	RecordEditorView.DCBTYPE outDcbType;
	String user= "", password="",driver="",url="",autocommit="FALSE", 
			catalog="", isolation="uncommitted", readonly="FALSE", 
			sqlusebatch="TRUE", sqlbatchsize="1000", activeConnInfo = "";
	static String TRANSFORM_TITLE = "Record Editor Transform";

	Shell dcbShell;
	/// Checks if input is valid
	private boolean validateInput(boolean skipGdg) {
		if (logBttn.getSelection() && logText.getText().isEmpty()) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Log file not specified");
			return false;
		}
		// Both values are reset so a failed or partial parse never leaves an earlier run's numbers
		// behind. In count mode, recFrom holds the count and recTo stays 0.
		recTo = 0;
		recFrom = 0;
		if (countRadioBttn.getSelection()
				&& (countText.getText().isEmpty() || (recFrom = Integer
						.valueOf(countText.getText())) == 0)) {
			MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
					"Invalid count value");
			return false;
		}
		// The assignments inside the condition run only in range mode. A range with from equal to
		// to is accepted.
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

		// The "VDB:" or "VSQL:" prefix is removed from the location before the writability check
		// and before outDsnPath is captured below. That way later steps see a plain path. For VDB
		// the prefix is kept when the dcb.mode.db property is "true".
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
		// The check covers the parent directory of the output, taken up to and including the last
		// separator, because the DCB file is written there.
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
		// When the average record length is left empty, it takes the maximum length.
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
			new String(new byte[] { 'B', 'C', 'D', 'E', 'F', '1', '2', '3',
					'4' },
					charsetCombo.getText().trim().toUpperCase()); 
		} catch (UnsupportedEncodingException e) {
			MessageDialog.openWarning(dcbShell, TRANSFORM_TITLE, "UnsupportedEncodingException Exception: " 
					+ e.getMessage() + "\n Java does not support the charset/codepage.");
			charsetCombo.setFocus();
			return false;
		}
		// Both output values are captured here, after any prefix stripping above. The GDG and VDB
		// steps below may replace them.
		outDsnName = datanameText;
		outDsnPath = datalocText.getText();

		// The "(+1)" suffix asks for a new generation. Callers pass skipGdg as true to leave
		// outDsnName and outDsnPath exactly as entered.
		if (!skipGdg && outDsnName.endsWith("(+1)")) {
			// The base directory is the output path up to the last '('. For example,
			// "/data/MY.GDG(+1)" gives "/data/MY.GDG".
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
					// Only entries named exactly G, four digits, V, two digits count as
					// generations. Any other file in the base directory is ignored.
					String[] gdgGens = gdgBaseDir.list((dir, name) -> {
						return name.matches("G\\d\\d\\d\\dV\\d\\d"); 
					});

					if (gdgGens == null || gdgGens.length == 0) {
						nextGen = 1;
					} else {
						// The sort is lexical, but the fixed zero-padded width makes it match
						// numeric order by generation number.
						Arrays.sort(gdgGens);
						int[] nGen = new int[gdgGens.length];
						for (int i = 0; i < gdgGens.length; i++)
							nGen[i] = Integer.parseInt(gdgGens[i].substring(1, 5));
						// By default the next generation follows the highest existing one.
						int nextAvail = nGen[nGen.length - 1];
						// Find the widest gap between adjacent generations. A gap of 5000 or more
						// means the numbering has wrapped past G9999. In that case the real newest
						// generation sits just below the gap. For example, G0001, G0002 and G9998
						// give a gap of 9996, so nextAvail is 2 and the next generation is G0003.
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
						// This maps 1..9998 to n+1 and 9999 back to 1. For example, 5 gives 6 and
						// 9999 gives 1, so the result is always in 1..9999.
						nextGen = (nextAvail - 1 + 1) % 9999 + 1; // wraps around after G9999
					}
				}
				// The version part is always 00.
				outDsnName = String.format("G%04dV%02d", nextGen, 0);
				// The "(+1)" is removed and the generation becomes a file inside the base
				// directory, for example "/data/MY.GDG/G0003V00".
				outDsnPath = outDsnPath.replaceFirst("\\(\\+1\\)", "").concat(
						File.separatorChar + outDsnName);
			} else {
				// With the mainframe GDG option the base must already exist. Otherwise it is
				// created and the first generation is G0001V00.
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

		// In VDB mode, the table name replaces the file name part of the output path. If the
		// location has no separator, outDsnPath keeps its earlier value.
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
		
		IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
		activeConnInfo = "";
		// Older stored settings ended a boolean field with '#'. Each "true#" or "false#" is
		// rewritten with the newer delimiter, and the converted value is saved back so the
		// conversion persists.
		String conn_settings = store.getString(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS).replaceAll(
				"(?i:(true|false)(#))", "$1" + SqlConnDialog.newDelim); // Converts the old entry delimiter to the new one
        store.putValue(SqlConnDialog.COBOLPLUGIN_SQLCONN_SETTINGS, conn_settings); // Store back the converted settings.
		String connName = store.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);
		if (!conn_settings.isEmpty()) {
			// Entries are split on the delimiter and then on commas. The field order is name,
			// user, password, url, driver, autocommit, isolation, catalog, readonly, useBatch and
			// batchInsertSize.
			conn_settings = conn_settings.replaceAll(SqlConnDialog.newDelim, "\n");
			String entries[] = conn_settings.split("\n");
			String name;
			for (String tmp: entries) {
				name = "";
				String[] list = tmp.split(",");
				// The active connection name is matched case-insensitively, and only the first
				// matching entry is used because of the break below.
				if (connName.equalsIgnoreCase(list[0])) {
					// These fields go back to their defaults for each matched entry, so an empty
					// field in the entry leaves the default in place.
					autocommit = "FALSE";
					isolation = "uncommitted";
					readonly = "FALSE";
					sqlusebatch = "TRUE";
					sqlbatchsize = "1000";
					int i;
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
							// Display names from the preference entry are mapped to the short
							// isolation keywords. Any other text keeps the default "uncommitted".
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
					// When an entry has exactly nine fields, the batch settings were not present,
					// so their defaults are appended to the summary.
					if (i==9) {
						activeConnInfo += "useBatch=" + sqlusebatch + ", ";						
						activeConnInfo += "batchInsertSize=" + sqlbatchsize;
					}
					try {
						// The connection registry is reached through reflected methods held by the
						// view. The getter is static, so it is invoked with a null target.
						Object sqlConnectionsInstance = editorView._VDB_getGlobalSqlConnections.invoke(null);
						editorView._SqlConnections_addConnection.invoke(sqlConnectionsInstance, name, user, password, driver, url, catalog, autocommit, isolation, readonly, sqlusebatch, sqlbatchsize);
					} catch (InvocationTargetException ite) {
						// The underlying cause is unwrapped so the dialog shows the real failure
						// rather than the reflection wrapper.
						ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization",
								ite.getTargetException()); 
					} catch (Exception ex) {
						ECErrorDialog.openError(TRANSFORM_TITLE, "SQL Connections Initialization", ex);
					}
					break;
				}
			}			
		}
		// The summary is set even when no entry matched, in which case it is empty.
		activeConnText.setText(activeConnInfo);		
	}
}
