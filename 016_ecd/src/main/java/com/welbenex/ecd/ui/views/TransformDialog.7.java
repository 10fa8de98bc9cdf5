package com.welbenex.ecd.ui.views;

import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.ECErrorDialog;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class TransformDialog extends Dialog implements ICobolRuntime {

	private String lastProtocol = null;
	RecordEditorView.DCBTYPE outDcbType;		

	Text outDcbLoc;
	Button ebcBinaryCol;
	Button appendBttn;
	Button mainframeGdgProtocolBttn; //Checkbox for MAINFRAME-GDG-PROTOCOL
	RecordEditorView editorView;
	private Button rangeRadioBttn;
	private Button countRadioBttn;
	private Text datalocText;
	private Combo eolPreserveCombo;
	private Combo protocolCombo;
	private boolean isPathsRelative;
	private Path profilePath = null;
	TreeItem alternateItem;
	int recFrom;
	int recTo;
	String inDsnPath;
	String profFileLoc;
	PrintWriter profFile;
	String outDsnPath;

	//Values for the active SQL connection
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

	static String TRANSFORM_TITLE = "Record Editor Transform";
	Shell dcbShell;

	//----------------------------------------------------------------
	private int resolveGDGGenerationFromDB(String GDGName, String outDsnPath) {

		// First get the dcb table location of the output file
		String dcbdbtablepath = outDcbLoc.getText();
		// The DCB table location is a bracketed list such as "[url, user, pass, ext, driverClass,
		// jarPath]"; the brackets are stripped and the six parts read by index, so fewer parts
		// throws here, outside the try, and commas with a following space inside a value shift
		// every later index.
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

			// The driver class is loaded from the jar named in the sixth part through a child
			// loader so it need not be on the plugin classpath; the driver is then used directly
			// rather than through DriverManager, which would not see classes from this loader.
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

				// Driver.connect returns null rather than throwing when the URL is not one this
				// driver handles, so a null connection has to be reported here.
				if (null == con) {
					MessageDialog.openError(dcbShell, TRANSFORM_TITLE,
							"JDBC driver did not accept URL: " + dcbdbconnectstr);
					return (-1);
				}
	
				try (PreparedStatement pst = con
						.prepareStatement("SELECT gdg_limit,empty_flag,scratch_flag FROM heirloom.gdgprops WHERE filename = ?;")) {

					pst.setString(1, GDGName);

					try (ResultSet rs = pst.executeQuery()) {

						if (rs.next()) {
							// GDG exists in gdgprops, so extract the generations
							// from dcb table
							try (PreparedStatement gnpst = con
									.prepareStatement(
											"SELECT dsname FROM heirloom.\"DCBDB" + dcbdbtable
													+ "\" WHERE dsname LIKE ? ORDER BY dsname ASC;")) {

								// In SQL LIKE each underscore matches exactly one character, so
								// this selects names of the form GDGName.GnnnnVnn; the
								// substring(1, 5) calls below depend on that four-digit generation
								// field.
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
							// This branch runs when no gdgprops row has the exact base name; rows
							// are read in created_date order so the last one read leaves the most
							// recently created generation in latestGenerationExtension.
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
									// Marks that the next generation comes straight from the
									// latest gdgprops row, bypassing the on-disk and rollover
									// checks below.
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

		// No candidate generation from either source means numbering starts at 1.
		if (GDGGenerationCandidates.isEmpty()) {
			// this is the first generation
			return (1);
		}

		// "- 1 + 1" cancels out, so this is (n % 9999) + 1: G0005V00 gives 6, and G9999V00 gives
		// 1, wrapping the four-digit field.
		if(generationsFromProps) {
			// Next generation after the latest one, rolling over after 9999
			return (((Integer.parseInt(latestGenerationExtension.substring(1, 5)) - 1 + 1) % 9999) + 1);
		}
		
		// Keep only the generations whose files exist in the output directory
		GDGGenerationCandidates.removeIf((String candidate) -> !(new File(outDsnPath + File.separatorChar +
	 		candidate)).exists());
	 	
		// Every name listed in the DCB table may be missing on disk; if none are present the
		// output starts again at generation 1.
		if (GDGGenerationCandidates.isEmpty()) {
			// this is the first generation
			return (1);
		}

		// Candidates came back sorted by dsname ascending, and with a fixed-width zero-padded
		// field that is numeric order, which the gap search relies on.
		int[] genLevels = new int[GDGGenerationCandidates.size()];
		for (int gndx = 0; gndx < GDGGenerationCandidates.size(); gndx++) {
			genLevels[gndx] = Integer
				.parseInt(GDGGenerationCandidates.get(gndx).substring(1, 5));
		}

		// A gap of this size or more between neighbouring numbers is taken as a wrap past 9999,
		// not as deleted generations. For example, levels [1, 2, 9998, 9999] have their largest
		// gap 9996 at index 2, so the latest is 2 and the result is 3.
		final int ROLLOVERMAX = 5000;
		int initialGap = 0;
		int largestGapIdx = -1;

		// Find the largest gap between consecutive generations; a gap of at least
		// ROLLOVERMAX means the numbering rolled over, so the latest generation
		// is the one just before that gap
		int startLevel = genLevels[genLevels.length - 1];
		// Only a strictly larger gap replaces the stored one, so among equal gaps the first is
		// kept; with a single level the loop does not run and largestGapIdx stays -1, but
		// initialGap is then 0 and is never used.
		for (int gndx = 1; gndx < genLevels.length; gndx++) {
			if ((genLevels[gndx] - genLevels[gndx - 1]) > initialGap) {
				initialGap = genLevels[gndx] - genLevels[gndx - 1];
				largestGapIdx = gndx;
			}
		}

		// Without a rollover, startLevel keeps the highest level, the last element.
		if (initialGap >= ROLLOVERMAX) {
			startLevel = genLevels[ largestGapIdx - 1 ];
		}

		// Same wraparound as above: 9999 gives 1, any other n gives n + 1.
		return (((startLevel - 1 + 1) % 9999) + 1);

	}

	/**
	 * Writes a text profile for the command-line Transform tool: a fixed comment header, then
	 * key=value lines from the dialog state. Nothing is written unless validateInput(true) passes,
	 * and any failure is logged and shown rather than thrown.
	 */
	private void saveToProfile(boolean writeDCBToProfile) {

		if (validateInput(true)) {

			// Reset on each save so a relative choice made on an earlier save does not carry over.
			isPathsRelative = false;
			if (writeDCBToProfile) {
				if (MessageDialog.openQuestion(dcbShell, TRANSFORM_TITLE,
						"Save file paths relative to profile location?")) {

					isPathsRelative = true;

					// Relative paths are computed against the folder holding the profile file;
					// profFileLoc must contain a separator, otherwise lastIndexOf gives -1 and
					// substring throws.
					profilePath = Paths.get(
							profFileLoc.substring(0, profFileLoc.lastIndexOf(File.separatorChar)));
				}
			}

			try {

				// The writer opened here is closed only on the success path at the end of the try.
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

				String cp = CobolPlugin.getDefault().getPreferenceStore()
						.getString(SqlConnDialog.COBOLPLUGIN_SQLACTIVECONN_NAME);

				// SQL connection settings are written only when an active connection name is
				// stored in the preferences; the values are written as plain text.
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
					this.profFile.println("MAINFRAME-GDG-PROTOCOL="
						+ this.mainframeGdgProtocolBttn.getSelection() );
				}

				if (this.outDcbType == RecordEditorView.DCBTYPE.TABLE_DCB_TYPE) {

					String dcbdbtablepath = this.outDcbLoc.getText();
					// Same bracketed six-part layout as read in resolveGDGGenerationFromDB.
					String outvals[] = dcbdbtablepath.substring(1, dcbdbtablepath.length() - 1)
							.split(", ");

					this.profFile.println("DCBDB-MODE=true");
					this.profFile.println("DCBDB-URL=" + outvals[0]);
					this.profFile.println("DCBDB-USER=" + outvals[1]);
					this.profFile.println("DCBDB-PASS=" + outvals[2]);
					this.profFile.println("DCBDB-TBLEXT=" + outvals[3]);
					this.profFile.println("DCBDB-DRIVER=" + outvals[4]);

					// Relative paths are written with forward slashes; absolute paths keep
					// backslashes doubled, matching the header note to use \\ on Windows.
					if (isPathsRelative) {
						this.profFile.println("DCBDB-DRIVER-JAR="
								+ this.profilePath.relativize(Paths.get(outvals[5])).toString()
										.replace("\\", "/"));
					} else {
						this.profFile.println(
								"DCBDB-DRIVER-JAR=" + outvals[5].replace("\\", "\\\\"));
					}
				}

				if (this.protocolCombo.getText().equals("VDB")
						&& this.ebcBinaryCol.getSelection()) {
					this.profFile.println("sql.file.useEbcdicBinaryColumn=true");
				}

				// The input side is tested against lastProtocol, the output side below against the
				// current protocol combo; VDB paths are never made relative.
				if (isPathsRelative && !lastProtocol.equals("VDB")) {

					Path pathInputDataFile = Paths.get(inDsnPath);

					this.profFile.println("INFILE-DSNPATH=" + this.profilePath
							.relativize(pathInputDataFile).toString().replace("\\", "/"));
				} else {
					this.profFile
							.println("INFILE-DSNPATH=" + inDsnPath.replace("\\", "\\\\"));
				}
				// In count mode only recFrom is written and holds the count.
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
				// "N/A" in the combo means no EOL preservation key is written.
				if (!this.eolPreserveCombo.getText()
						.equalsIgnoreCase("N/A")) {
					this.profFile
							.println("OUTFILE-EOL-PRESERVE=" + this.eolPreserveCombo.getText());
				}

				saveOutputDCBToProfile();

				// Each child of alternateItem is one alternate index: column 1 is the offset,
				// column 2 the length, column 4 the index name, column 5 the AIX path. A
				// "Composite" row takes one offset and length from each child, e.g.
				// "VDB-IDXINFO-ix=[0, 4][2, 3][path]". Non-numeric cells throw
				// NumberFormatException.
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

				// The file must be closed before saveRFStoProfile is handed the same path to write
				// to.
				this.profFile.close();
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
}
