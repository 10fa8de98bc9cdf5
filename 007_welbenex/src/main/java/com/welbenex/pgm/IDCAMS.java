/*
 * Runs IDCAMS-style control-card commands against datasets that live as files under data libraries
 * and are described by DCB records. main reads and parses the cards into AMSOperations, and
 * doAMSOperations hands each one to doAMSOperation, which picks the handler for DEFINE
 * GDG/CLUSTER/AIX/PATH, DELETE, REPRO, PRINT, LISTCAT, SET or IF. Every handler returns a
 * condition code, and the static fields lastCC and maxCC carry it from one command to the next.
 * SET and IF read or overwrite those fields, and once maxCC is above 8 every later command other
 * than SET and IF is skipped. REPRO and PRINT get their datasets from NextDCB, which yields the
 * output DCB first and then each input. The process exits with maxCC, or with the total REPRO
 * record count when that was requested.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Properties;

public class IDCAMS {

	/**
	 * Highest condition code seen so far and the process exit code. Only doAMSOperation raises it,
	 * SET MAXCC can lower it, and IF MAXCC compares against it.
	 */
	public static int maxCC = 0;
	/**
	 * Condition code of the most recent command that ran; IF compares against it unless the IF
	 * names MAXCC.
	 */
	public static int lastCC = 0;
    /**
     * Length of the platform line separator, for example 1 for "\n" and 2 for "\r\n"; repro adds
     * it to the byte count for each line it ends with println.
     */
    public final static int NEWLINESIZE = System.getProperty("line.separator").length();
	/**
	 * When true, repro throws NoClassDefFoundError on purpose so that input and output go through
	 * plain file streams instead of COBOLFile.
	 */
	public static boolean FORCESTREAMIO = false;
    public final static String name = "IDCAMS";

	// This is used to accumulate the REPRO record counts.
	public static Integer AccumulateReproRecords = null;

        /**
         * VSE_GDG_PARAM names a system property holding a comma-separated list of ddnames that use
         * CA-Dynam generations; SYS_IN_ASSIGNED names a property whose presence lets an empty card
         * list end with CC 0.
         */
        private final static String VSE_GDG_PARAM = "vse_gdg_card";
        private final static String SYS_IN_ASSIGNED = "sysinfound";

        /**
         * Prefixes of per-ddname system properties; getGDGParamForCADynamFile appends the
         * lower-cased ddname, so SYSUT2 is looked up as "vse_gdg_card_next_gdgsysut2".
         */
        private final static String VSE_GDG_PARAM_NEXT_GEN = "vse_gdg_card_next_gdg";
        private final static String VSE_GDG_PARAM_CURRENT_GEN = "vse_gdg_card_current_gdg";

        /**
         * Charset that keyLE encodes both the TOKEY bytes and the record into when the
         * sql.file.useEbcdicBinaryColumn property is true.
         */
        private final static String defaultEbcdicEncoding = "Cp277";

	/**
	 * Entry point. Arguments, DD streams and control cards are set up first, then properties are
	 * loaded, and the cards are preprocessed and parsed. The parse result decides between an early
	 * error code and running the commands, and the JVM always ends through System.exit with the
	 * chosen code.
	 */
	public static void main(String[] argv) {
		Utils.parseArgs(argv);
		Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
		Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
		Utils.welcome("IDCAMS");
 		Utils.readControlCards();

		// Properties are merged with the system properties only when loadUtilProperties returns
		// false.
		if (!Utils.loadUtilProperties("IDCAMS"))
			Utils.mergeUtilPropertiesWithSystem();

		// Only the value "yes" (any case) turns on forced stream I/O; any other value or a missing
		// property leaves it off.
		FORCESTREAMIO = "yes".equalsIgnoreCase(Utils.getPropertyString("ebp.forcestreamio"));

		UtilsParser p = null;
		// Preprocessing and parsing run only for a non-empty card list; otherwise p stays null and
		// the null-parser branch below handles it.
		if (Utils.ControlCards != null && !Utils.ControlCards.isEmpty()) {
			UtilsPreProcessor preprocessor = new UtilsPreProcessor();
			Utils.ControlCards = preprocessor.parseIDCAMS(Utils.ControlCards);
			p = UtilsParser.idcams(Utils.ControlCards);
		}
		// Failure codes are ranked: no parser gives 32, parse errors give 16, no usable commands
		// give 8. None of these runs any command.
		if (p == null) {
                    // The syntax message is left out only when the card list is empty but not null
                    // and the SYS_IN_ASSIGNED property is set; that same case is reset to CC 0
                    // just before exit.
                    if (Utils.ControlCards == null || !Utils.ControlCards.isEmpty() || (System.getProperty(SYS_IN_ASSIGNED) == null)) {
      		        Utils.log(false, "HCI204I", new Object[] {"SEVERE SYNTAX ERROR ON COMMAND LINE"});
                    }
		    maxCC = 32;
                 }

		else if (!p.errors.isEmpty()) {
			Utils.echoControlCards(p.errors);
			maxCC = 16;
		}

		else if (p.amsOperations.isEmpty()) {
		    Utils.log(false, "HCI205E", new Object[] {"NO VALID COMMANDS FOUND"});
			maxCC = 8;
		}
		else {
			// Each argument may hold several space-separated tokens, and each token is split at
			// its first "=". For example "RC=REPRORECORDS", in any case, starts the REPRO record
			// total at 0.
			for(int i = 0; i < argv.length; i++) {
				String[] tokens = argv[i].split(" ");
				for(String toks : tokens) {
					String[] splits = toks.split("=", 2);
					if (splits.length >= 2 && splits[0].equalsIgnoreCase("RC") && splits[1].equalsIgnoreCase("REPRORECORDS"))
						AccumulateReproRecords = 0;
				}
			}
			// A verbose setting the parser left unset counts as true, so the cards are echoed
			// unless verbosity was turned off explicitly.
			if (p.verbose == null)
				p.verbose = true;
			if (p.verbose)
				Utils.echoControlCards(null);

			maxCC = 0;

      // Tell the dataset server we want exceptions when things go wrong.
			try {
				// Class.forName checks that the VDB class can be loaded. If it can't, HCI243I is
				// logged and the commands still run.
				Class.forName ("com.welbenex.ecs.isamsql.VDB");
				VDB.ThrowExceptions (true);
			} catch (ClassNotFoundException e) {
			    Utils.log(true, "HCI243I", new Object[] {""});
			}

			// Runs the parsed commands in order; each one updates lastCC and maxCC as it finishes.
			doAMSOperations(p.amsOperations);

		}

		// With record accumulation on, the exit code is the number of REPRO records written, for
		// example 250, and maxCC is not used at all.
		if (AccumulateReproRecords != null) {
  		Utils.log(true, "HCI299I", new Object[] {""+AccumulateReproRecords});
  		Utils.goodBye("IDCAMS", AccumulateReproRecords);
  		System.exit(AccumulateReproRecords);
		} else {
                    // An empty card list with SYSIN assigned overrides the 32 set above and ends
                    // with CC 0.
                    if (Utils.ControlCards != null && Utils.ControlCards.isEmpty() && (System.getProperty(SYS_IN_ASSIGNED) != null)) {
                        Utils.log(true, "HCI00CI", new Object[] {" No control cards present, exiting with CC 0"});
                        maxCC = 0;
                    }

                    Utils.goodBye("IDCAMS", maxCC);
                    System.exit(maxCC);
		}
	}

	/**
	 * Builds the command name used in the log messages, then runs the matching handler. Anything
	 * that is none of the known kinds sets maxCC to 32 and returns 32, which stops
	 * doAMSOperations. SET and IF always run; every other command is skipped while maxCC is above
	 * 8. The return value is lastCC, which keeps the value from the previous command when a
	 * command is skipped or has no branch of its own.
	 */
	public static int doAMSOperation(UtilsParser.AMSOperation anOperation) {
		String operation = "";

		if (anOperation.isDefine) {
			operation="DEFINE";
			if (anOperation.isCluster)
				operation +=  " CLUSTER";
			else if (anOperation.isGDG)
				operation += " GENERATIONDATAGROUP";
			else if (anOperation.isAix)
				operation += " ALTERNATEINDEX";
			else if (anOperation.isPath)
			        operation += " PATH";
		}
		else if (anOperation.isDelete)
			operation = "DELETE";
		else if (anOperation.isRepro)
			operation = "REPRO";
		else if (anOperation.isSet)
			operation = "SET";
		else if (anOperation.isIfThenElse)
			operation = "IF";
		else if (anOperation.isBuild)
			operation = "BLDINDEX";
		else if (anOperation.isVerify)
			operation = "VERIFY";
		else if (anOperation.isPrint)
			operation = "PRINT";
		else if (anOperation.isListcat)
			operation = "LISTCAT";
		else {
			maxCC = 32;
			return 32;
		}

	    Utils.log(false, "HCI230I", new Object[] {operation});
		// SET writes lastCC and maxCC itself, so its result is logged but not merged into maxCC
		// here; SET MAXCC 0 can bring a failed run back under the skip threshold.
		if (anOperation.isSet) {
			lastCC = set(anOperation);
		    Utils.log(false, "HCI231I", new Object[] {operation, lastCC});
		}
		else if (anOperation.isIfThenElse)
			lastCC = ifThenElse(anOperation);
		else {
  			// The threshold is strict: with maxCC 8 the command still runs, while with 12 or 16 it
  			// is only logged as skipped.
  			if (maxCC > 8)
			    Utils.log(false, "HCI247I", new Object[] {operation, maxCC});
  			else {
				// VERIFY matches none of these branches and BLDINDEX only logs HCI291I, so neither
				// one changes lastCC.
				if (anOperation.isDefine && anOperation.isGDG)
					lastCC = createGDG(anOperation);
				else if (anOperation.isDefine && anOperation.isCluster)
					lastCC = createCluster(anOperation);
				else if (anOperation.isDefine && anOperation.isAix)
					lastCC = createAix(anOperation);
				else if (anOperation.isRepro)
					lastCC = repro(anOperation);
				else if (anOperation.isListcat)
					lastCC = listCat(anOperation);
				else if (anOperation.isDelete)
					lastCC = delete(anOperation);
				else if (anOperation.isDefine && anOperation.isPath)
				        lastCC = createPath(anOperation);
				else if(anOperation.isBuild)
				              Utils.log(false, "HCI291I", new Object[] {operation, lastCC});
				else
					if (anOperation.isPrint)
					    lastCC = print(anOperation);
			    // maxCC only goes up here: with maxCC 4 and lastCC 8 it becomes 8, and with maxCC
			    // 8 and lastCC 0 it stays 8.
			    Utils.log(false, "HCI231I", new Object[] {operation, lastCC});
				if (lastCC > maxCC)
					maxCC = lastCC;
			}
		}

		return lastCC;
	}

	/**
	 * Runs the commands one by one and stops as soon as maxCC reaches 32. It is used for the
	 * top-level list and for the THEN and ELSE lists of IF.
	 */
	private static void doAMSOperations(LinkedList<UtilsParser.AMSOperation> ops) {
		for(UtilsParser.AMSOperation anOperation : ops) {
			doAMSOperation(anOperation);
			if (maxCC == 32)
				break;
		}
	}

	// DEFINE GDG (
	// NAME(INPUT-FILE)
	// LIMIT(9999)
	// SCRATCH
	// )
        private static int createGDG(UtilsParser.AMSOperation gdg) {
                // Makes or reuses the directory that holds a generation data group, then writes
                // its DCB. The first pass looks for an existing writable directory at each
                // alternative DSN path under each data library. The second pass makes the
                // directory at the first candidate. Returns 0, or 8 when the directory or the DCB
                // could not be handled.
                String[] altPaths;
		int RC = 0;
		File f;
		String found = null;

		// Look for a pre-existing directory for the GDG.
		altPaths = Utils.alternativeDSNPaths(gdg.outDSN, false);

		// The outer loop stops once a directory is found or an error is set; the inner break only
		// leaves the data-library loop.
		for(String alts : altPaths) {
			if (RC != 0 || found != null)
				break;
			String[] dataLibs = Utils.DataLib(true);
			for(String oneDataLib : dataLibs) {
				String path = oneDataLib + File.separator + alts;
				f = new File(path);
				try {
				        if (f.exists() && f.isDirectory() && f.canWrite()) {
				                // SCRATCH empties the existing directory. Results of File.delete
				                // are not checked, and File.delete leaves subdirectories that
				                // still have content in place.
				                if (gdg.hasScratch) {
				                        for(File g : f.listFiles()) {
				                                g.delete();
				                        }
				                }
				                found = path;
				                break;
				        }
				} catch (Exception e) {
				    RC = 8;
				    Utils.log(false, "HCI221D", new Object[] {path});
				    Utils.log(false, "HCI233E", new Object[] {gdg.outDSN});
				    break;
				}
			}
		}

		// Reached only when nothing was found and no error was set; the first candidate under the
		// first data library is used.
		for(String alts : Utils.alternativeDSNPaths(gdg.outDSN, false)) {
			if (RC != 0 || found != null)
				break;
			String[] dataLibs = Utils.DataLib(true);
			for(String oneDataLib : dataLibs) {
				String path = oneDataLib + File.separator + alts;
				f = new File(path);
				try {
				        // File.mkdirs reports failure by returning false rather than throwing, so
				        // the path is recorded as found whatever mkdirs returns; only an exception
				        // sets RC 8.
				        f.mkdirs();
					found = path;
					break;
				} catch (Exception e) {
        			    RC = 8;
				    Utils.log(false, "HCI221D", new Object[] {path});
				    break;
				}
			}
		}

		// found stays null when there were no candidate paths or an exception stopped the search.
		if (found == null)
		    Utils.log(false, "HCI233E", new Object[] {gdg.outDSN});
		else {
			DCB gdgDCB = DCBFactory.getInstance(gdg.outDSN, found, true);
			gdgDCB.setOrganization(DCB.Organization.GDG);
			// hasLimit is a Boolean, so null counts as no LIMIT and the limit defaults to
			// Short.MAX_VALUE, 32767.
			if (gdg.hasLimit != null && gdg.hasLimit) {
				gdgDCB.setLimit(gdg.limit);
			}
			else
				gdgDCB.setLimit(Integer.valueOf(Short.MAX_VALUE));
			// A positive record size makes the generations fixed-blocked, with that LRECL and the
			// default job charset; otherwise those attributes are not set.
			if (gdg.recordMaximum != null && gdg.recordMaximum > 0) {
			        gdgDCB.setLrecl(gdg.recordMaximum);
			        gdgDCB.setRecordFormat(DCB.RecordFormat.FB);
				gdgDCB.setCharset(EBPConfig.getDefaultJobCharset().name());
			}
			gdgDCB.saveDCB();
			// The DCB is checked after saving; a damaged DCB turns the result into RC 8.
			if (gdgDCB.isDamaged()) {
				RC = 8;
			    Utils.log(false, "HCI221D", new Object[] {found});
			}
		}

		return (RC);
	}

	// DEFINE CLUSTER (
	// NAME(SAVDATA.APPL.KSDS)
	// PROTOCOL('MF')
	// RECORDS(100000 100000)
	// RECORDSIZE(512 512)
	// DATA(DSN(SAVDATA.APL.KSDS.DATA) SHR(2 3))
	// INDEX(DSN(SAVDATA.APL.KSDS.INDEX) SHR(2 3))
	// VOLUMES(XXXX)
	// INDEXED
	// KEYS(4 0)
	// )
	// DATA (NAME (filename.DATA) ....
	// , INDEX (NAME (filename.INDEX) ....

	private static String ClusterType(UtilsParser.ClusterType t) {
		// Maps the parser's cluster type to the orientation name passed to DCB.setOrientation; any
		// other value gives "UNKNOWN".
		switch (t) {
			case INDEXED:
				return "INDEXED";
			case NONINDEXED:
				return "NONINDEXED";
			case LINEAR:
				return "LINEAR";
			case NUMBERED:
				return "NUMBERED";
			default:
				return "UNKNOWN";
		}
	}

	/**
	 * Defines a cluster in two phases: it first places the dataset, then records its attributes in
	 * a DCB. For a file-based protocol it fails with 8 if any candidate path already exists, and
	 * otherwise creates an empty file. For VDB or VSQL no local file is made. Except for
	 * file-based NONINDEXED and LINEAR clusters, a COBOLFile is then opened for WRITE and closed
	 * to create the dataset, with failures returning 16. Returns 0, 4 for an unusable charset, or
	 * 8.
	 */
	@SuppressWarnings("unused")
	private static int createCluster(UtilsParser.AMSOperation op) {
		COBOLFile cobolFile;
		DCB vsamDCB;
		int RC = 0;
		String found;

		found = null;
		boolean isVDBorVSQL = false;

		// A throwaway DCB parses the colon-separated protocol list only to decide whether this is
		// VDB or VSQL. Parts of one character or less are skipped, and invalid names are ignored.
		if (op.protocol != null && !op.protocol.isEmpty()) {
			DCB vdbDCB = DCBFactory.getInstance(op.outDSN, null, true);
			for(String aProto : op.protocol.split(":")) {
				if (aProto.length() > 1) {
					try {
						vdbDCB.addProtocol(aProto);
					} catch (DCB.InvalidDCBException e) {}
				}
			}
			isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
		}

		if (!isVDBorVSQL) {
			for(String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
                if (RC != 0 || found != null)
                    break;
                String[] dataLibs = Utils.DataLib(true);
                for(String oneDataLib : dataLibs) {
                    String path = oneDataLib + File.separator + alts;
                    File f = new File(path);
                    // An existing file at any alternative path in any data library means the
                    // cluster already exists, so nothing is created.
                    if (f.exists()) {
                        RC = 8;
                        Utils.log(false, "HCI246E", new Object[] {op.outDSN});
                        return RC;
                    }
                }
             }
			// The empty file goes at the first alternative path of the first data library, with
			// missing parent directories made first.
			for(String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
				if (RC != 0 || found != null)
					break;
				String[] dataLibs = Utils.DataLib(true);
				for(String oneDataLib : dataLibs) {
					String path = oneDataLib + File.separator + alts;
					File f = new File(path);
					File p = f.getParentFile();
					try {
						// We should maybe check to see if this already exists.
						if (p != null)
							p.mkdirs();
						f.createNewFile();

						found = path;
						break;
					} catch (Exception e) {
					    RC = 8;
			    	    Utils.log(false, "HCI221D", new Object[] {path});
					    break;
					}
				}
			}
		}
		else {
			// Database-backed clusters have no local file; their path is the first data library
			// joined with the DSN, or the bare DSN when there is no data library.
			String[] datalibs = Utils.DataLib(true);
			if (datalibs.length > 0)
				found = datalibs[0] + File.separator + op.outDSN;
			else
				found = op.outDSN;
		}

		if (found == null)
		    Utils.log(false, "HCI233E", new Object[] {op.outDSN});
		else {
			boolean created = false;

			// For file-based NONINDEXED, and for LINEAR under any protocol, the empty file made
			// above is the dataset, so no COBOLFile is opened.
			if ((!isVDBorVSQL && op.type == UtilsParser.ClusterType.NONINDEXED) || op.type == UtilsParser.ClusterType.LINEAR) {
				created = true;
			}
			else {
				DCB.Orientation type;

				// A NONINDEXED or LINEAR type that reaches this point, which only happens under
				// VDB or VSQL, maps to the NONINDEXED orientation.
				if (op.type == UtilsParser.ClusterType.NONINDEXED || op.type == UtilsParser.ClusterType.LINEAR) {
					type = DCB.Orientation.NONINDEXED;
				}
				else if (op.type == UtilsParser.ClusterType.NUMBERED) {
					type = DCB.Orientation.NUMBERED;
				}
				else {
					type = DCB.Orientation.INDEXED;
				}
				cobolFile = null;
				try {
					DCB.RecordFormat recfm;
					int recordMinimum;
					// The record format follows RECORDSIZE: RECORDSIZE(512 512) gives F with
					// minimum 512, and RECORDSIZE(100 512) gives V with minimum 100. The protocols
					// exactly "MF3:" or "MF8:" always get V.
					if ("MF3:".equals(op.protocol) || "MF8:".equals(op.protocol)) {
						recordMinimum = op.recordAverage;
						recfm = DCB.RecordFormat.V;
					}
					else if (op.recordAverage.equals(op.recordMaximum)) {
						recordMinimum = op.recordMaximum;
						recfm = DCB.RecordFormat.F;
					}
					else {
						recordMinimum = op.recordAverage;
						recfm = DCB.RecordFormat.V;
					}
					Integer[] keyOffset = null;
					Integer[] keyLength = null;
					// Each KEYS entry is a [length, offset] pair, so KEYS(4 0) means a key of
					// length 4 at offset 0.
					if (op.keys != null) {
						keyLength = new Integer[op.keys.size()];
						keyOffset = new Integer[op.keys.size()];
						for(int i = 0; i < op.keys.size(); i++) {
							keyLength[i] = op.keys.get(i).get(0); 
							keyOffset[i] = op.keys.get(i).get(1); 
						}
					}
					// NoClassDefFoundError means the COBOLFile classes cannot be loaded, and the
					// define fails with 16.
					cobolFile = new COBOLFile(type, recfm, op.protocol, found, recordMinimum, op.recordMaximum, keyOffset, keyLength);
				} catch (java.lang.NoClassDefFoundError e) {
					Utils.log(false, "HCI001I", new Object[] {"Exception creating COBOL file: "+e.toString()});
					Utils.log(false, "HCI243S", new Object[] {op.outDSN});
    			    return 16;
				}

				try {
					// Opening for WRITE and closing right away creates the physical file or table
					// with the attributes given to the constructor; a failed open reports the file
					// status through interpretCode.
					if (!cobolFile.open(COBOLFile.Mode.WRITE)) {
					    Utils.log(false, "HCI221D", new Object[] {found});
					    Utils.log(false, "HCI243S", new Object[] {op.outDSN});
   				        Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: "+ interpretCode(cobolFile.getStatus(), 1)});
					    return 16;
			        } else {
						cobolFile.close();
						created = true;
					}
				} catch (RuntimeException we) {
				    // An exception thrown by the file layer during open fails the define with 16,
				    // and its message is logged.
				    Utils.log(false, "HCI221D", new Object[] {found});
				    Utils.log(false, "HCI243S", new Object[] {op.outDSN});
   			        Utils.log(false, "HCI001S", new Object[] {we.getMessage()});
					return 16;
				}
			}
			// The DCB record is written whenever the dataset exists now, whether or not a
			// COBOLFile was opened.
			if (created) {
				vsamDCB = DCBFactory.getInstance(op.outDSN, found, true);
				vsamDCB.setOrganization(DCB.Organization.VS);
				try {
					vsamDCB.setOrientation(ClusterType(op.type));
				} catch (DCB.InvalidDCBException e) {}
				// The minimum set in this block is replaced below by
				// setRecordMinimum(op.recordAverage), so the saved minimum is the average record
				// size in every case.
				if (op.recordAverage.equals(op.recordMaximum)) {
					vsamDCB.setRecordFormat(DCB.RecordFormat.F);
					vsamDCB.setRecordMinimum(op.recordMaximum);
				}
				else {
					vsamDCB.setRecordFormat(DCB.RecordFormat.V);
					vsamDCB.setRecordMinimum(1);
				}
				if (op.protocol != null && !op.protocol.isEmpty()) {
					try {
						vsamDCB.setProtocol(op.protocol);
					} catch (DCB.InvalidDCBException e) {
					    Utils.log(false, "HCI001S", new Object[] {"INVALID PROTOCOL("+op.protocol+")"});
					}
				}
				vsamDCB.setRecordMinimum(op.recordAverage);
				vsamDCB.setRecordAverage(op.recordAverage);
				vsamDCB.setRecordMaximum(op.recordMaximum);
				// Key arrays are stored only when the DCB's orientation, read back after
				// setOrientation, is INDEXED.
				if (vsamDCB.getOrientation() == DCB.Orientation.INDEXED && op.keys != null) {
					Integer[] keyLengths = new Integer[op.keys.size()];
					Integer[] keyOffsets = new Integer[op.keys.size()];
					int i = 0;
					for(ArrayList<Integer> keyPair : op.keys) {
						keyLengths[i] = keyPair.get(0);
						keyOffsets[i] = keyPair.get(1);
						i++;
					}
					vsamDCB.setKeyOffset(keyOffsets);
					vsamDCB.setKeyLength(keyLengths);
				}
				vsamDCB.setReuse(op.reuse);
				// One single quote is removed from each end, so 'Cp1047' becomes Cp1047 before the
				// name is checked.
				if (op.charset != null && op.charset.length() > 0) {
						if (op.charset != null && op.charset.charAt(0) == '\'')
						op.charset = op.charset.substring(1);
					if (op.charset.length() > 0 && op.charset.charAt(op.charset.length() - 1) == '\'')
						op.charset = op.charset.substring(0, op.charset.length() - 1);
					try {
						// Charset.isSupported throws IllegalCharsetNameException for malformed
						// names. Both that case and an unknown or empty name give RC 4, and the
						// DCB is still saved without a charset.
						if (op.charset.length() == 0 || !java.nio.charset.Charset.isSupported(op.charset)) {
						    Utils.log(false, "HCI229W", new Object[] {op.charset});
							RC = 04;
						}
						else
							vsamDCB.setCharset(op.charset);
					}
					catch (java.nio.charset.IllegalCharsetNameException e) {
					    Utils.log(false, "HCI229W", new Object[] {op.charset});
						RC = 04;
					}
				}
				// The DCB is saved even after a charset warning; only a damaged DCB raises the
				// result to 8.
				vsamDCB.saveDCB();
				if (vsamDCB.isDamaged()) {
					RC = 8;
				    Utils.log(false, "HCI221D", new Object[] {found});
				}
			}
		}

		return (RC);
	}

	// This is for creating an alternative index.
	// DEFINE AIX (
	// NAME(SAVDATA.APPL.AIX)
	// RELATE(SAVDATA.APL.KSDS)
	// KEYS(4 0) when UNIQUEKEY NONUNIQUEKEY
	// PROTOCOL('MF')
	// )
	@SuppressWarnings("unused")
	private static int createAix(UtilsParser.AMSOperation op) {
		// Defines an alternate index over an indexed base cluster. It finds or places the base and
		// the index paths, checks the AIX keys against the base DCB, and appends them to the
		// base's alternate-key arrays. It then reopens the base so the new key is built, and only
		// then saves the base DCB and writes an index DCB derived from it. Returns 0, 8 for a
		// naming or placement error, or 16 for a key or file error.
		DCB baseDCB;
		COBOLFile cobolFile;
		DCB idxDCB;
		String[] baseAlts;
		String foundBase = null;
		String foundIndex = null;
		int RC = 0;

		// An AIX needs its own name and a RELATE target, and it may not relate to itself (names
		// compared ignoring case).
		if (op.outDSN == null || op.relate == null || op.relate.equalsIgnoreCase(op.outDSN)) {
			RC = 8;
		    Utils.log(false, "HCI249E", new Object[] {op.relate == null ? "empty" : op.relate});
		}
		else {
			boolean isVDBorVSQL = false;

			// As in createCluster, the protocol list only decides whether paths are local files or
			// database entries.
			if (op.protocol != null && !op.protocol.isEmpty()) {
				DCB vdbDCB = DCBFactory.getInstance(op.outDSN, null, true);
				for(String aProto : op.protocol.split(":")) {
					try {
						vdbDCB.addProtocol(aProto);
					} catch (DCB.InvalidDCBException e) {}
				}
				isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
			}

			// Find the base.
			if (!isVDBorVSQL) {
				String baseDataLib = null;

				// The base must already exist at some alternative path; the data library where it
				// was found is kept so a new index is placed next to it.
				baseAlts = Utils.alternativeDSNPaths(op.relate, false);
				for(String alts : baseAlts) {
					if (RC != 0 || foundBase != null)
						break;
					String[] dataLibs = Utils.DataLib(true);
					for(String oneDataLib : dataLibs) {
						String path = oneDataLib + File.separator + alts;
						File f = new File(path);
						if (f.exists()) {
							foundBase = path;
							baseDataLib = oneDataLib;
							break;
						}
					}
				}

				// A missing base ends the define with 8 before any index path is looked at.
				if (foundBase == null) {
					RC = 8;
				    Utils.log(false, "HCI249E", new Object[] {op.relate});
					return (RC);
				}

				// Find the index.
				for(String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
					if (RC != 0 || foundIndex != null)
						break;
					String[] dataLibs = Utils.DataLib(true);
					for(String oneDataLib : dataLibs) {
						String path = oneDataLib + File.separator + alts;
						File f = new File(path);
						if (f.exists()) {
							foundIndex = path;
							break;
						}
					}
				}

				// A new index path goes under the base's data library. After an exception RC is 8,
				// so the loop guard stops any further candidates.
				if (foundIndex == null) {
					for(String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
						if (RC != 0 || foundIndex != null)
							break;
						// Under protocol "ACU:", an index path ending in ".IDX" is hard-linked to
						// a matching ".vix" file when the .vix exists and the .IDX does not, so
						// both names reach the same data.
						String path = baseDataLib + File.separator + alts;
						File f = new File(path);
						File p = f.getParentFile();
						try {
							// We should maybe check to see if this already exists.
							if (p != null)
								p.mkdirs();

							// Create a hard link .IDX to an existing .vix file.
							if("ACU:".equals(op.protocol) && path.endsWith(".IDX")){
								// check if there is a .vix
								String pathVix = path.replace(".IDX",".vix");

								// The .vix name is the index path with ".IDX" replaced, so
								// DATA.IDX becomes DATA.vix.
								File fvix = new File(pathVix);

								Path idxPath = null;
								// Files.createLink throws when the link cannot be made, which sets
								// RC 8 for this candidate.
								if (fvix.exists() && !f.exists()) {
									idxPath = Paths.get(path);
									Path vixPath = Paths.get(pathVix);
									Files.createLink(idxPath, vixPath);
								}
							}

							foundIndex = path;
							break;
						} catch (Exception e) {
							RC = 8;
							Utils.log(false, "HCI221D", new Object[] {path});
						}
					}
				}
			}
			else {
				String[] datalibs = Utils.DataLib(true);
				if (datalibs.length > 0) {
					foundIndex = datalibs[0] + File.separator + op.outDSN;
					foundBase = datalibs[0] + File.separator + op.relate;
				}
				else {
					foundIndex = op.outDSN;
					foundBase = op.relate;
				}
			}

			// Both paths are known from here on; for VDB and VSQL they are simply the names under
			// the first data library.
			if (foundIndex == null) {
			    Utils.log(false, "HCI233E", new Object[] {op.outDSN});
				RC = 8;
			}
			else {
				// create the cobolFile
				baseDCB = DCBFactory.getInstance(op.relate, foundBase, true);
				// The base DCB must already be stored and must describe an INDEXED cluster, or the
				// define fails with 16.
				if (!baseDCB.onDisk()) {
				    Utils.log(false, "HCI249S", new Object[] { "RELATED CLUSTER DOES NOT EXIST", op.relate });
					return 16;
				}
				if (baseDCB.getOrientation() != DCB.Orientation.INDEXED) {
				    Utils.log(false, "HCI249S", new Object[] { "RELATED CLUSTER IS NOT AN INDEXED FILE", op.relate });
					return 16;
				}
				// Every AIX key needs a nonzero length and has to end within the base LRECL. With
				// LRECL 80, KEYS(10 75) reaches byte 85 and is rejected with 16.
				if (op.keys == null) {
				    Utils.log(false, "HCI249S", new Object[] { "BAD KEY SPECIFICATION", op.outDSN });
					return 16;
				}

				// These arrays hold only this AIX's keys; they later become the index DCB's
				// primary keys.
				Integer[] aixKeyLengths = new Integer[op.keys.size()];
				Integer[] aixKeyOffsets = new Integer[op.keys.size()];

				int i = 0;
				for(ArrayList<Integer> keyPair : op.keys) {
					aixKeyLengths[i] = keyPair.get(0);
					aixKeyOffsets[i] = keyPair.get(1);
					if (aixKeyLengths[i] == 0 || aixKeyOffsets[i] + aixKeyLengths[i] > baseDCB.getLrecl()) {
					    Utils.log(false, "HCI249S", new Object[] { "BAD KEY SPECIFICATION", op.outDSN });
						return 16;
					}
					// A key with the same offset and length as an existing alternate key of the
					// base is a duplicate and fails with 16.
					if (baseDCB.getAltKeyOffsets() != null) {
						for(int j = 0; j < baseDCB.getAltKeyOffsets().length; j++) {
							if (baseDCB.getAltKeyOffsets()[j].equals(aixKeyOffsets[i]) && baseDCB.getAltKeyLengths()[j].equals(aixKeyLengths[i])) {
							    Utils.log(false, "HCI249S", new Object[] { "DUPLICATE KEY SPECIFICATION AS INDICATED IN DCB", op.outDSN });
								return 16;
							}
						}
					}
					i++;
				}

				// Each alternate-key array on the base DCB is grown by copying the old entries and
				// appending one entry per new key, so the existing alternate indexes keep their
				// positions.
				Integer[] old = baseDCB.getAltKeyLengths();
				int oldn;
				if (old != null)
					oldn = old.length;
				else
					oldn = 0;
				Integer[] tmp = new Integer[oldn + op.keys.size()];
				if (oldn > 0)
					System.arraycopy(old, 0, tmp, 0, oldn);
				for(ArrayList<Integer> keyPair : op.keys) {
					tmp[oldn++] = keyPair.get(0);
				}
				baseDCB.setAltKeyLengths(tmp);

				old = baseDCB.getAltKeyOffsets();
				if (old != null)
					oldn = old.length;
				else
					oldn = 0;
				tmp = new Integer[oldn + op.keys.size()];
				if (oldn > 0)
					System.arraycopy(old, 0, tmp, 0, oldn);
				for(ArrayList<Integer> keyPair : op.keys) {
					tmp[oldn++] = keyPair.get(1);
				}
				baseDCB.setAltKeyOffsets(tmp);

				// The duplicates flag for each new key is the opposite of UNIQUEKEY, so
				// NONUNIQUEKEY stores true.
				Boolean[] oldb = baseDCB.getAltKeyDuplicates();
				if (oldb != null)
					oldn = old.length;
				else
					oldn = 0;
				Boolean[] tmpb = new Boolean[oldn + op.keys.size()];
				if (oldn > 0)
					System.arraycopy(oldb, 0, tmpb, 0, oldn);
				for(int k = 0; k < op.keys.size(); k++)
					tmpb[oldn++] = !op.unique;
				baseDCB.setAltKeyDuplicates(tmpb);

				/* We do not know anything about keygroup from the command card */

				old = baseDCB.getAltKeyGroups();
				if (old != null)
					oldn = old.length;
				else
					oldn = 0;
				tmp = new Integer[oldn + op.keys.size()];
				if (oldn > 0)
					System.arraycopy(old, 0, tmp, 0, oldn);

				// Create an arbitrary keygroup number
				int grpn = -1;

				// If there are more than one key on this alternate index they are in a keygroup
				if (op.keys.size() > 1) { 
					// A single-key AIX gets group -1. A multi-key AIX gets one more than the
					// highest existing group: with existing groups [-1, 0] and two new keys, both
					// new entries get group 1.
					for(int k = 0; k < oldn; k++) {
						if(old[k] > grpn) {
							grpn = old[k];
						}
					}
					grpn++; // the next key group
				}
				for(int k = 0; k < op.keys.size(); k++)
					tmp[oldn++] = grpn;

				baseDCB.setAltKeyGroups(tmp);

				baseDCB.toString();
				COBOLFile.Mode mode;
				// The base is marked as not related to anything and lists this AIX as an associate
				// before it is reopened with the new key definitions.
				baseDCB.setRelate(null);
				baseDCB.addAssociate(op.outDSN);
				cobolFile = null;
				try {
					cobolFile = new COBOLFile(baseDCB);
				} catch (java.lang.NoClassDefFoundError e) {
					Utils.log(false, "HCI001I", new Object[] {"Exception creating COBOL file: "+e.toString()});
					Utils.log(false, "HCI243S", new Object[] {op.outDSN});
        			return 16;
				}
				// If the alternative index base cluster is reusable then just open it in Mode.WRITE, otherwise Mode.READWRITE 
				try {
				        // A reusable base is opened for WRITE and any other base for READWRITE.
				        // The base DCB is saved only after this open succeeds, so a failed open
				        // leaves the stored base unchanged.
				        if(baseDCB.isReuseable())
				                mode = COBOLFile.Mode.WRITE;
				        else
				                mode = COBOLFile.Mode.READWRITE;
				        if (cobolFile.open(mode)) {
				                cobolFile.close();

				                baseDCB.saveDCB();


				                // The index DCB starts as a merged copy of the base and then takes
				                // its own name and path, the AIX keys as its primary keys, and the
				                // base as its RELATE target.
				                idxDCB = DCBFactory.getInstance(op.outDSN, foundIndex, false);
				                idxDCB.merge(baseDCB);

				                // Alternate keys, path and associates belong only to the base, so
				                // they are cleared on the index DCB.
				                idxDCB.setDatasetName(op.outDSN);
				                idxDCB.setDatasetNamePath(foundIndex);
				                idxDCB.setKeyOffset(aixKeyOffsets);
				                idxDCB.setKeyLength(aixKeyLengths);
				                idxDCB.setRelate(op.relate);
				                idxDCB.setPath(null);
				                idxDCB.setAltKeyLengths(null);
				                idxDCB.setAltKeyOffsets(null);
				                idxDCB.setAltKeyDuplicates(null);
				                idxDCB.setAltKeyGroups(null);
				                idxDCB.setAssociates(null);
				                if (op.protocol != null && !op.protocol.isEmpty()) {
				                        try {
				                                idxDCB.setProtocol(op.protocol);
				                        } catch (DCB.InvalidDCBException e) {
				                            Utils.log(false, "HCI001S", new Object[] {"INVALID PROTOCOL("+op.protocol+")"});
				                        }
				                }
				                idxDCB.saveDCB();
				        }
				        else {
				                // A failed open is reported with the DEFINE AIX context of
				                // interpretCode, condition 2.
				                RC = 16;
				                Utils.log(false, "HCI221D", new Object[] {foundIndex});
				                Utils.log(false, "HCI243S", new Object[] {op.outDSN});
				                Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: "+ interpretCode(cobolFile.getStatus(), 2)});
				        }
				} catch (RuntimeException we) {
				        RC = 16;
				        Utils.log(false, "HCI221D", new Object[] {foundIndex});
				        Utils.log(false, "HCI243S", new Object[] {op.outDSN});
				        Utils.log(false, "HCI001S", new Object[] {we.getMessage()});
				}
			}
		}
		return (RC);
	}

	/**
	 * Defines a PATH over an existing VDB alternate index. The PATH name must be new in every data
	 * library, and the AIX must exist in exactly one of them. Both the AIX DCB and the base it
	 * relates to have to be VDB, VS and INDEXED; the AIX must have a RELATE target and the base
	 * must not. Returns 0 or 8.
	 */
	@SuppressWarnings("unused")
	private static int createPath(final UtilsParser.AMSOperation op){
	        //Define path parses create path dsn relate aix dsn, so even the dcb's need to be updated
	        int RC = 0;
	        // The PATH name and the AIX name must both be given and must differ ignoring case.
	        if (op.outDSN == null || op.pathDSN == null || op.outDSN.equalsIgnoreCase(op.pathDSN))
	        {
                        RC = 8;
                        Utils.log(false, "HCI292E", new Object[] {op.outDSN});
                        return (RC);
                }
	        COBOLFile pathFIle;
	        String[] datalibs = Utils.DataLib(true);
	        DCB idxDCB = null;
	        // Every data library is checked, so a PATH name that already exists anywhere fails
	        // before the AIX is looked up.
	        for(String aDataLib : datalibs)
                {
                        if (DCB.exists(op.outDSN, aDataLib + File.separator + op.outDSN)){
                                RC = 8;
                                Utils.log(false, "HCI293E", new Object[] {op.outDSN});
                                return (RC);
                        }

                        if (DCB.exists(op.pathDSN, aDataLib + File.separator + op.pathDSN))
                        {
                                // Finding the AIX in a second data library counts as an error, so
                                // the AIX must be unique.
                                if(idxDCB != null){
                                        //we found both but should only be one
                                        RC = 8;
                                        Utils.log(false, "HCI293E", new Object[] {op.pathDSN});
                                        return (RC);
                                }
            //we have the index
                                idxDCB = DCBFactory.getInstance(op.pathDSN, aDataLib + File.separator + op.pathDSN);
                        }
                }
                if (idxDCB==null){
			RC = 8;
		        Utils.log(false, "HCI294E", new Object[] {op.pathDSN});
                        return (RC);
                }
                // The AIX DCB must load undamaged and be a VDB, VS, INDEXED dataset that relates
                // to a base.
                idxDCB.loadDCB(false);
		if (idxDCB.isDamaged() || idxDCB.getOrganization() != DCB.Organization.VS || idxDCB.getOrientation() != DCB.Orientation.INDEXED || idxDCB.getRelate() == null || !idxDCB.hasProtocol(DCB.Protocol.VDB)){
			RC = 8;
		        Utils.log(false, "HCI294E", new Object[] {op.pathDSN});
                        return (RC);
		}
		// The PATH DCB is a copy of the AIX DCB; its path swaps the AIX name for the PATH name, so
		// /data/APP.AIX with PATH APP.PATH gives /data/APP.PATH.
		DCB pathDCB = DCBFactory.getInstance(idxDCB);
                EnumSet<DCB.Protocol> saveProto = idxDCB.getProtocols();
                pathDCB.setDatasetName(op.outDSN);

		String idxDCBDatasetNamePath = idxDCB.getDatasetNamePath();
                // String.replace swaps every occurrence of the AIX name in the path, not only the
                // last component.
                pathDCB.setDatasetNamePath(idxDCBDatasetNamePath.replace(op.pathDSN, op.outDSN));
                pathDCB.setAssociates(null);
                pathDCB.setRelate(op.pathDSN);

                if (saveProto != null)
                {
                        Iterator<DCB.Protocol> iter = saveProto.iterator();
                        while (iter.hasNext())
                                pathDCB.addProtocol(iter.next());
                }

		String idxDCBRelateValue = idxDCB.getRelate();
                // The base DCB path comes from the AIX path with the AIX name replaced by the
                // RELATE name. The base must itself be VDB, VS and INDEXED and have no RELATE
                // target.
                DCB baseDCB = DCBFactory.getInstance(idxDCBRelateValue, idxDCB.getDatasetNamePath().replace(op.pathDSN, idxDCBRelateValue));
                baseDCB.loadDCB(false);
                if(baseDCB.isDamaged() || baseDCB.getOrganization() != DCB.Organization.VS || baseDCB.getOrientation() != DCB.Orientation.INDEXED || baseDCB.getRelate() != null || !baseDCB.hasProtocol(DCB.Protocol.VDB)){
			RC = 8;
                        Utils.log(false, "HCI290E", new Object[] {idxDCB.getRelate()});
                        return (RC);
                }
                // Both the base and the AIX list the PATH as an associate, which deleteDCB later
                // uses to remove it along with them.
                baseDCB.addAssociate(op.outDSN);
                idxDCB.addAssociate(op.outDSN);
                pathFIle = new COBOLFile(idxDCB);
                // The DCBs are saved only after the AIX opens successfully; a failed open
                // returns RC 8.
                if (pathFIle.open(COBOLFile.Mode.WRITE)){
                        pathFIle.close();
                        baseDCB.saveDCB();
                        idxDCB.saveDCB();
                        pathDCB.saveDCB();
                }
                else {
                        RC = 8;
                        Utils.log(false, "HCI243S", new Object[] {op.outDSN});
                        Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: "+ interpretCode(pathFIle.getStatus(), 0)});
                }

                return RC;

	}

	/**
	 * Iterator over the datasets of one REPRO or PRINT command. The first next() always yields the
	 * output DCB; later calls yield input DCBs, where each INFILE ddname may expand to several
	 * '+'-concatenated paths that are handed out one at a time through concatIterator. Elements
	 * can be null when an input cannot be resolved, and callers check isDDDsnIteratorPresent
	 * before relying on hasNext for inputs.
	 */
	private static class NextDCB implements Iterator<DCB> {
		private UtilsParser.AMSOperation op;
		private Iterator<String> dddsnIterator;
		private Iterator<String> concatIterator;
		private boolean areFiles;
		private boolean handlingInput;
		private String currentFile;
		private boolean isDummyInFile=false;

		public NextDCB(UtilsParser.AMSOperation op) {
			this.op = op;
			concatIterator = null;
			handlingInput = false;

			// INFILE ddnames take precedence over INDATASET names. With neither, dddsnIterator
			// stays null and isDDDsnIteratorPresent reports false.
			if (op.inFiles != null && op.inFiles.size() > 0) {
				dddsnIterator = op.inFiles.iterator();
				areFiles = true;
				// if the ifiles list contains a ddname = sysut1, then
				//  find  its path and check if it D/NULL.
				//  If yes, then just ignore this entry
				if (op.inFiles.size() == 1){
					// With exactly one INFILE, a sysut1 property, or a property named after that
					// ddname, set to NUL or /dev/null marks the input as a dummy, so repro copies
					// zero records without an error.
					if (System.getProperty("sysut1") != null &&
					    (System.getProperty("sysut1").equalsIgnoreCase("NUL") ||
						System.getProperty("sysut1").equalsIgnoreCase("/dev/null")))
					{
						isDummyInFile=true; // Ignore this file so that
								    // it will result a record cnt of 0.
					}
					String inFileName= Objects.toString(System.getProperty(op.inFiles.get(0).toLowerCase()),"");
					if (inFileName.equalsIgnoreCase("NUL") || inFileName.equalsIgnoreCase("/dev/null") ){
						isDummyInFile=true; // Ignore this file so that
								    // it will result a record cnt of 0.
					}
				}
			}
			else if (op.inDSNs != null && op.inDSNs.size() > 0) {
				dddsnIterator = op.inDSNs.iterator();
				areFiles = false;
			}
		}

		@Override
		public void remove() {
			// Not used.
		}

		@Override
		public boolean hasNext() {
			// Before the output has been taken there is always a next element.
			if (!handlingInput)
				return true;
			if (concatIterator != null) {
				if (concatIterator.hasNext())
					return true;
				concatIterator = null;
			}
			// An exhausted concatenation is dropped, and the next ddname or DSN decides the
			// answer.
			return(dddsnIterator.hasNext());
		}
		// Find out if we are iterating properly over dddsn.
		public boolean isDDDsnIteratorPresent() {
			// Callers check this before taking input elements; hasNext and next read dddsnIterator
			// once the output has been taken.
			return (dddsnIterator != null);
		}

		/**
		 * Resolves a DSN or path to a DCB. Any inline protocol prefix is taken off first; then an
		 * existing file, or a database DCB registered under the path, is looked for at each
		 * alternative path in each data library. When nothing is found and suggest is true, a DCB
		 * for the first candidate is returned so the dataset can be created; otherwise the result
		 * is null.
		 */
		private DCB FileToDCB(String pathOrDatasetName, boolean suggest, boolean isTapeDcb) {
			String datasetName;
			String[] alternatives;
			String[] datalibs;
			String protocol = "";

			// Inline protocol strings, if any, are removed to leave just the
			// file name with no control character prefix that we other wise get from
			// Utils.getDSNProtocolPath.

			// Pop any inline prefixed protocol string and process it. 
			if (startsWithAWindowsDriveLetter(pathOrDatasetName) == false) {
				// Unless the second character is ':' (a Windows drive letter), every
				// colon-separated part but the last is a protocol. "mf:vdb:DATA.FILE" gives
				// protocol "MF:VDB:" and the name DATA.FILE, and one-character parts are dropped.
				alternatives = pathOrDatasetName.split(":");
				if (alternatives.length != 1) {
					for (int i=0; i < alternatives.length - 1; i++) {
						if ( alternatives[i].length() > 1) {
							protocol = protocol + alternatives[i].toUpperCase() + ":";
						}
					}
					pathOrDatasetName = alternatives[alternatives.length -1];
				}
			}

			// The dataset name is the last path component, so /data/APP.FILE gives APP.FILE.
			datasetName = new File(pathOrDatasetName).getName();

			// A path that starts with the separator, or has it as its third character as in
			// C:\DATA, is taken as given, with an empty data library instead of the data-library
			// search.
			if (pathOrDatasetName.length() > 2 && (pathOrDatasetName.charAt(0) == File.separatorChar || pathOrDatasetName.charAt(2) == File.separatorChar)) {
				alternatives = new String[] { pathOrDatasetName };
				datalibs = new String[] { "" };
			}
			else {
				alternatives = Utils.alternativeDSNPaths(pathOrDatasetName, false);
				datalibs = Utils.DataLib(true);
			}
			boolean found = false;
			for(String alts : alternatives) {
				if (found)
					break;
				for(String oneDataLib : datalibs) {
					String onePath;
					if (oneDataLib.isEmpty())
						onePath = alts;
					else
						onePath = oneDataLib + File.separator + alts;
					File foundFile = new File(onePath);
					// The first existing file wins. Its inline protocol is applied only when the
					// DCB does not already have one, and an invalid protocol is logged but the DCB
					// is still returned.
					if (foundFile.exists()) {
						found = true;
						DCB inDCB = DCBFactory.getInstance(datasetName, onePath, false, isTapeDcb);
						if (protocol.isEmpty() == false && inDCB.getProtocol().isEmpty()) {
						try {
							inDCB.setProtocol(protocol);
						} catch (DCB.InvalidDCBException e) {
								Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: INVALID PROTOCOL '" + protocol +"'"});
							}
						}
						return inDCB;
					}
					else if (DCB.exists(datasetName, onePath)) {
						// With no file on disk, a registered DCB is accepted only if it is VDB or
						// VSQL, or if it relates to a base and is MF8, EC or has no protocols.
						DCB aDCB = DCBFactory.getInstance(datasetName, protocol + onePath, false);
						if (aDCB.hasProtocol(DCB.Protocol.VDB)||aDCB.hasProtocol(DCB.Protocol.VSQL) || (aDCB.getRelate() != null && (aDCB.hasProtocol(DCB.Protocol.MF8) ||aDCB.hasProtocol(DCB.Protocol.EC) || aDCB.getProtocols() == null))) {
							found = true;
							return aDCB;
						}
					}
				}
			}
			// suggest is true only for the output, so a missing output gets a DCB at the first
			// alternative of the first data library, while a missing input gives null.
			if (!found && suggest) {
				if (datalibs[0].isEmpty())
					return DCBFactory.getInstance(datasetName, protocol + alternatives[0]);
				else
					return DCBFactory.getInstance(datasetName, protocol + datalibs[0] + File.separator + alternatives[0]);
			}
			else
				return null;
		}

		@Override
		public DCB next() {
			// First call: build the output DCB and switch to input handling, so every later call
			// returns inputs.
			if (!handlingInput) {
				handlingInput = true;
				String oneOutputProtocolPath;
				if (op.outFile != null) {
				        currentFile = op.outFile;
					// OUTFILE(SYSPRINT) gets a line-sequential PS DCB with no path; repro notices
					// it by its ddname and writes to the shared SYSPRINT stream.
					if (op.outFile.equalsIgnoreCase("SYSPRINT")){
						DCB dcb = DCBFactory.getInstance();
						dcb.setOrganization(DCB.Organization.PS);
						dcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
						dcb.setDatasetName("OUTFILE("+"SYSPRINT"+")");
						return dcb;
					}
					// An OUTFILE ddname is resolved to its protocol-prefixed path; an OUTDATASET
					// name is used as it stands.
					oneOutputProtocolPath = Utils.getDSNProtocolPath(op.outFile);
				}
				else {
				    currentFile = op.outDSN;
					oneOutputProtocolPath = op.outDSN;
				}
                                // When the output ddname is listed for CA-Dynam, the
                                // next-generation path from its property replaces the output path
                                // and also overwrites op.outDSN.
                                String ca_dynam_next_gen_path = getGDGParamForCADynamFile(op.outFile, VSE_GDG_PARAM_NEXT_GEN);
                                if (ca_dynam_next_gen_path != null) {
                                        currentFile = op.outFile;
                                        oneOutputProtocolPath = ca_dynam_next_gen_path;
                                        op.outDSN = ca_dynam_next_gen_path;
                                }

				if (oneOutputProtocolPath == null)
					return null;
                        boolean isTapeDCB = false;
                        // A system property "<lower-cased name>.tape", for example "sysut2.tape",
                        // marks the DCB as tape; only its presence matters.
                        if ( (System.getProperty(currentFile.toLowerCase() + ".tape")) != null ) isTapeDCB = true;

				return FileToDCB(oneOutputProtocolPath, true, isTapeDCB);
			}
			else if (concatIterator != null && concatIterator.hasNext()) {
				// We have something to grind
				return FileToDCB(concatIterator.next(), false, false);
			}
			else if (dddsnIterator.hasNext()) {
				String nextItem = dddsnIterator.next();
				currentFile = nextItem;
                                boolean isTapeDCB = false;
                                if ( (System.getProperty(currentFile.toLowerCase() + ".tape")) != null   ) isTapeDCB = true;
				// Set the iterator used for concatenation to null.
				concatIterator = null;
					
				// INFILE entries are ddnames that need resolving, while INDATASET entries go
				// straight to FileToDCB.
				if (areFiles) {
				    String ca_dynam_current = getGDGParamForCADynamFile(nextItem, VSE_GDG_PARAM_CURRENT_GEN);
                                        // SYSIN yields a line-sequential PS DCB with no path;
                                        // repro reads it from Utils.SYSIN instead of opening a
                                        // file.
                                        if (nextItem.equals("SYSIN")){
						// We need to create a SYSIN dcb object
						DCB aDCB = DCBFactory.getInstance();
						aDCB.setDatasetName("INFILE("+nextItem+")");
						aDCB.setOrganization(DCB.Organization.PS);
						aDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
						return aDCB;
                                        }else if(nextItem.equals("SYSIPT")){
						// SYSIPT is like SYSIN but carries the command's record size and block
						// size, because its data is inline card text.
						DCB aDCB = DCBFactory.getInstance();
						aDCB.setDatasetName("INFILE("+nextItem+")");
						aDCB.setOrganization(DCB.Organization.PS);
						aDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
						aDCB.setRecordMaximum(op.recordMaximum);
						aDCB.setBlksize(op.blockSize);
						return aDCB;
                                        }else if (ca_dynam_current != null) {
                                        /* Override the intent of standards ! go with CA-Dynam stuff*/
                                                return FileToDCB(ca_dynam_current, false, false);
                                        }
					// A CA-Dynam current generation, when configured for this ddname, takes
					// precedence over the normal ddname path.
					String manyInputProtocolPaths = Utils.getDSNProtocolPath(nextItem);
					// A ddname with no path or a null device is skipped by recursing to the next
					// entry; at the end of the list that recursion returns null.
					if (manyInputProtocolPaths == null || manyInputProtocolPaths.equalsIgnoreCase("NUL") || manyInputProtocolPaths.equalsIgnoreCase("/dev/null"))
						return(next());
					// "A+B+C" becomes three inputs. The first is returned now and the rest on
					// later calls; only the first piece can be marked as tape.
					concatIterator = Arrays.asList(manyInputProtocolPaths.split("\\+")).iterator();
					return FileToDCB(concatIterator.next(), false, isTapeDCB);
				}
				else
					return FileToDCB(nextItem, false, false);
			}
			return null;
		}

                /**
                 * Name of the ddname or DSN taken most recently; just after the output is taken it
                 * is the output's name, and repro uses it to look up dispositions and to spot
                 * SYSIN, SYSIPT and SYSPRINT.
                 */
                public String current(){
			return currentFile;
		}


		/**
		 * Looks the ddname up case-insensitively in the VSE_GDG_PARAM list and returns the
		 * property gdgProperty plus the lower-cased ddname. It returns null when the file is null,
		 * the list is missing, the ddname is not listed or any exception occurs.
		 */
		private String getGDGParamForCADynamFile (final String file, final String gdgProperty) {
			if (file == null){
				return null;
			}
                        try {
                                String ca_dynam_params = System.getProperty(VSE_GDG_PARAM);

                                if (ca_dynam_params != null) {
                                        // With vse_gdg_card "SYSUT1,SYSUT2" and file "sysut2", the
                                        // result is the value of property
                                        // vse_gdg_card_current_gdgsysut2 or
                                        // vse_gdg_card_next_gdgsysut2, depending on gdgProperty.
                                        String[] ddNames = ca_dynam_params.split(",");
                                        for(String ddName : ddNames){
                                                if(ddName.toLowerCase().equals(file.toLowerCase()))
                                                        return System.getProperty(gdgProperty+ddName.toLowerCase());
                                        }
                                } else
                                        return null;
                        } catch (Exception e) {
                                return null;
                        }
                        return null;
		}


	}

	/**
	 * Treats a ':' in the second position as a drive letter, so "C:DATA" is not split into a
	 * protocol and a name.
	 */
	private static boolean startsWithAWindowsDriveLetter(String pathOrDatasetName) {
		return (pathOrDatasetName.charAt(1) == ':');
	}
	
	/**
	 * Does not print records. It checks the datasets and, when COUNT is given, reads up to that
	 * many records to see whether the input holds them, then writes a note to SYSPRINT that PRINT
	 * was ignored. Returns 8 for a syntax or open error, 16 with no input, 0 or 4 for a missing
	 * input, 12 for a null LRECL, and 4 when the input is shorter than COUNT.
	 */
	public static int print(UtilsParser.AMSOperation op) {

		// IDCAMS SYSTEM SERVICES
		// 
		//   PRINT       - INFILE(DDNAME) or INDATASET(DSNAME)
		//   COUNT       - times 10 rows
		// 
		//   P=2
		// 
		//   ITEM                                                 
		//   ====                                                 
		// 
		//   OUTFILE(SYSPRINT)
		// 
		// 
		//   INFILE(SYSUT1)
		// 
		//   FROMKEYA 
		// 
		// 
		// 
		//   PRINT     INFILE     RBA        COUNT            KEY OR LENGTH
		// CONDITION  SPECIFICATION                       DISPLAYED DISPLAYED
		// =========  ===========================         ========= =========
		// 
		// *NORMAL    NONE                                    2        8
		// 
		//            VSAM KSDS (COMP)                        4        4
		// 
		//            VSAM KSDS (CHAR)                        5        5
		// 
		//            VSAM KSDS (CU)                          6        6
		// 
		//            VSAM RRDS (COMP)                        8        0
		// 
		//            VSAM ESDS, SEG-L                       12        0
		// 
		//            VSAM KSDS                               6       27
		// 
		//            VSAM ESDS, SEG-1                       12        0
		// 
		//            VSAM ESDS                               9       30
		// 
		//            VSAM RRDS                               8        0
		// 
		//            VSAM NONINDEXED                         5        0
		// 
		//            SEQUENTIAL DATA SET (VIA JCL)           4        0 OR 4??
		// 
		//            SEQUENTIAL DATA SET (DYN ALLOC)         4

		DCB outDCB = null;
		DCB inDCB = null;
		int rc = 0;  // set to 8 in case of error
		PrintStream outPS = null;
		int count;

		// The first element is the output, even when it is SYSPRINT; the input comes second.
		NextDCB nid = new NextDCB(op);

		// Without INFILE or INDATASET there is no input to take, so the command is rejected with
		// 8.
		if (!nid.isDDDsnIteratorPresent()) {
		    Utils.log(false, "HCI001E", new Object[] {"SYNTAX ERROR IN PRINT COMMAND"});
			return 8;
		}

		if (nid.hasNext())
			outDCB = nid.next();

		// hasNext is true before the output is taken, so only this second check can find the input
		// list exhausted.
		if (!nid.hasNext()) {
		    // Don't believe we are here, the logic is too simplistic.
		    Utils.log(false, "HCI250S", new Object[] {});
			return 16;
		}

		inDCB = nid.next();

		// An input that cannot be resolved gives 4 when records were asked for and 0 otherwise.
		if (inDCB == null) {
			if( op.printCount != null && op.printCount > 0) {
				// File with data to print does not exists
				return 4;
			}
			return 0;
		}

		// The input DCB should have a non-null lrecl.
		if (inDCB.getLrecl() == null) {
		    // A record length is needed to size and read the input, so a null LRECL stops with 12.
		    Utils.log(true, "HCI001E", new Object[] {"Input DCB LRECL is null"});
			return 12;
		}

		rc = 0;
		outPS = Utils.SYSPRINT;
		// Records are read only when COUNT was given; with no COUNT the method goes straight to
		// the ignored notice.
		if (op.printCount != null) {
			COBOLFile inCF = null;

			count = op.printCount;

      // If both input and output files are indexed and no key is
      // provided, restore options to default (sequential).
      Boolean accessRandom = null;
      // Sequential access is forced when both sides are indexed or the input is numbered;
      // otherwise null leaves the access choice to COBOLFile.
      if ((inDCB.isOrientation(DCB.Orientation.INDEXED) && outDCB != null && outDCB.isOrientation(DCB.Orientation.INDEXED))
        || inDCB.isOrientation(DCB.Orientation.NUMBERED) ) {
          accessRandom = false;
      }
      inCF = new COBOLFile(inDCB);
      if (!inCF.open(COBOLFile.Mode.READ, accessRandom)) {
        Utils.log(false, "HCI234E", new Object[] {inDCB.getDatasetNamePath()});
        Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: " + interpretCode(inCF.getStatus(), 3)});
        rc = 8;
        return rc;
      }
      // The buffer size falls back from block size to maximum record size to 4096 bytes; read()
      // replaces the buffer with each record it returns.
      Integer inblksize = inDCB.getBlksize();
      if (inblksize == null)
        inblksize =inDCB.getRecordMaximum();
      if (inblksize == null)
        inblksize = 4096;
      byte[] inrecord = new byte[inblksize];

      int i=0;
      // Stops after COUNT records or at end of data; with COUNT(5) and three records, i ends at 3.
      while (count>i && (inrecord = inCF.read()) != null) {
        i++;
      }

      // Reaching COUNT gives 0; a shorter input gives 4 and the IDCAM230E line on SYSPRINT.
      if (i >= count) {
        rc = 0;
      } else {
        rc = 4;
        if (outPS != null) {
          outPS.writeBytes("IDCAM230E REQUESTED RANGE END BEYOND END OF DATA SET".getBytes());
          outPS.println();
        }
      }
		}

		// The notice is written on every path that reaches this point, whether or not records were
		// read.
		if (outPS != null) {
			outPS.writeBytes("The PRINT command has been ignored".getBytes());
			outPS.println();
			outPS.flush();
		}

		return rc;
	}

	//	Catalog operations

	public static int listCat(UtilsParser.AMSOperation op) {
		// Reports whether at least one listed entry has a DCB: 0 if one does, 4 if none do, and 8
		// with the message if the lookup throws. Nothing is listed.
		boolean found = false;
		try {
		        // In DCB database mode existence is checked by name alone; otherwise each
		        // alternative path under each data library is tried.
		        if(DCBFactory.isModeDcbDB()){
		                for(String oneEntry : op.inDSNs)
		                        if (DCB.exists(oneEntry, null)) {
		                                found = true;
		                                break;
		                        }
		        }else{
			// Once found is true the inner loops break at once for every later entry, so the first
			// hit decides the result.
			for(String oneEntry : op.inDSNs) {
				for(String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
					if (found)
						break;
					for(String oneDataLib : Utils.DataLib(true)) {
						String path = oneDataLib + File.separator + alts;
						if (DCB.exists(oneEntry, path)) {
							found = true;
							break;
						}
					}
				}
			}
			}
		} catch (Exception e) {
		    Utils.log(false, "HCI001E", new Object[] {e.getMessage()});
			return 8;
		}
		return found ? 0 : 4;
	}

	// Note that we have two contexts where repro data is copied. Here and within file definition and 
	// initialization.
	public static int repro(UtilsParser.AMSOperation op) {
		// Copies records from one or more inputs into one output. The output is resolved and
		// opened first, either as a COBOLFile or, as a fallback, as a byte stream. Each input is
		// then opened, optionally positioned by FROMKEY, FROMNUMBER or FROMADDRESS, read record by
		// record or chunk by chunk, filtered by SKIP, COUNT and the TO limits, and written. Counts
		// of bytes, written and skipped records run across all inputs and are logged at the end.
		// Returns 0, 8 or 16.
		DCB outDCB = null;
		DCB inDCB = null;
		COBOLFile inCF = null;
		COBOLFile outCF = null;
		InputStream inIS = null;
		PrintStream outPS = null;
		int RC = 0;
		// Relative record number for the next write to a NUMBERED output; it starts at 1, goes up
		// after each numbered write, and is replaced by the input record's key when both sides are
		// numbered.
		int outrrn = 1; // If we find that  the output cluster is numbered, then
														// then we need to start
														// RRN of output with the  RRN of the 
														// input record.

		NextDCB nid = new NextDCB(op);

		// Without INFILE or INDATASET there is no input list, so the command is rejected with 8.
		if (!nid.isDDDsnIteratorPresent()) {
			Utils.log(false, "HCI001E", new Object[] {"SYNTAX ERROR IN REPRO COMMAND"});
				return 8;
			}

		// The first element is always the output; if it cannot be resolved the command stops with
		// 16.
		if (nid.hasNext())
			outDCB = nid.next();

		if (outDCB == null) {
		    Utils.log(false, "HCI250S", new Object[] {});
			return 16;
		}
		// Outputs whose path comes from standard labels get the configured default DCB attributes
		// merged in and applied.
		if (Utils.checkIfFilePathIsFromStandardLabels(outDCB.getDatasetNamePath())) {
			Properties dcbProperties=EBPConfig.getDCBProperties();
			outDCB.mergeDefaultAttributes(dcbProperties);
        	        outDCB.setDefaultAttributes();
		}
	        // When the ~GDG property names a generation group base, the output takes that base's
	        // attributes and is saved right away.
	        String gdg = System.getProperty("~GDG");
        	if (gdg != null) {
                	String datasetName = new File(gdg).getName();
	                DCB baseDCB = DCBFactory.getInstance(datasetName, gdg, false);
        	        outDCB.mergeGDG(baseDCB);
                	outDCB.saveDCB();
        	}

		// Start and end options must use the same kind of position: FROMADDRESS with TOKEY, for
		// example, is rejected with 16.
		if ((op.fromAddress != null && (op.toKey != null || op.toNumber != null))
			|| (op.fromKey != null && (op.toAddress != null || op.toNumber != null))
			|| (op.fromNumber != null && (op.toAddress != null || op.toKey != null))) {
		    Utils.log(false, "HCI295S", new Object[] {});
			return 16;
		}

		// The start must not be past the end. Keys are compared as strings, and addresses and
		// numbers as integers after converting hex and binary forms.
		if ((op.fromAddress != null && op.toAddress != null && Integer.parseInt(toPositiveInteger(op.fromAddress)) > Integer.parseInt(toPositiveInteger(op.toAddress)))
			|| (op.fromKey != null && op.toKey != null && op.fromKey.compareTo(op.toKey) > 0)
			|| (op.fromNumber != null && op.toNumber != null && Integer.parseInt(toPositiveInteger(op.fromNumber)) > Integer.parseInt(toPositiveInteger(op.toNumber)))) {
		    Utils.log(false, "HCI296S", new Object[] {});
			return 16;
		}

                // The numeric options are stored in decimal, for example X'1F' becomes "31". If a
                // conversion throws, the message is logged, and the failing field and those after
                // it keep their original text.
                try{
                        op.skip = toPositiveInteger(op.skip);
                        op.fromAddress = toPositiveInteger(op.fromAddress);
                        op.fromNumber = toPositiveInteger(op.fromNumber);
                        op.toAddress = toPositiveInteger(op.toAddress);
                        op.toNumber = toPositiveInteger(op.toNumber);
                        op.count = toPositiveInteger(op.count);
                } catch (RuntimeException re){
                    Utils.log(false, "HCI2967", new Object[] { re.getMessage()});
                }

		// Inline SYSIPT input defaults to 80-byte card records when no record size was given.
		if (op.inFiles != null && op.inFiles.contains("SYSIPT") && (op.recordMaximum == null || op.recordMaximum == 0)) {
			op.recordMaximum = 80;
		}

		// Record and block sizes from the command fill in only attributes the output DCB does not
		// already have.
		if (outDCB.getLrecl() == null && op.recordMaximum != null && op.recordMaximum != 0) {
			outDCB.setLrecl(op.recordMaximum);
		}
		// For a fixed non-VSAM output, an equal nonzero average and maximum size set the minimum,
		// maximum and LRECL to that size.
		if (outDCB.isFixed() && outDCB.getOrganization() != DCB.Organization.VS && op.outRecordAverage != null && op.outRecordMaximum != null && op.outRecordAverage != 0 && op.outRecordAverage.equals(op.outRecordMaximum)) {
			outDCB.setRecordMaximum(op.outRecordMaximum);
			outDCB.setRecordMinimum(op.outRecordMaximum);
			outDCB.setLrecl(op.outRecordMaximum);
		}
		if (outDCB.getBlksize() == null && op.blockSize != null && op.blockSize != 0) {
			outDCB.setBlksize(op.blockSize);
		}

		// This if guards the whole try statement. Its else branch, taken only for an
		// OUTFILE(SYSPRINT) output, writes to the shared Utils.SYSPRINT stream.
		if (nid.current().equals("SYSPRINT") == false)
		try {
			// Throwing the same error the JVM raises when COBOLFile cannot load sends forced
			// stream I/O through the same fallback handler.
			if (FORCESTREAMIO)
				throw new NoClassDefFoundError("COBOLFile");

			outCF = new COBOLFile(outDCB);
			COBOLFile.Mode mode;

			// DISP=MOD appends. DISP=NEW on a VSAM output writes fresh, as do REUSE, a reusable
			// DCB, and line-sequential or NONINDEXED outputs. Any other output is opened
			// READWRITE.
			if (Utils.getDisp(nid.current()) == Utils.Disp.MOD) {
				mode = COBOLFile.Mode.EXTEND;
			}
			else {
				if (Utils.getDisp(nid.current()) == Utils.Disp.NEW && outDCB.getOrganization() == DCB.Organization.VS) {	
					mode=COBOLFile.Mode.WRITE;
        			} else {	
					if (op.reuse || outDCB.isReuseable() || outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) || outDCB.isOrientation(DCB.Orientation.NONINDEXED))
						mode=COBOLFile.Mode.WRITE;
					else
						mode=COBOLFile.Mode.READWRITE;
				}
			}

			// A failed open stops the command with 8 and logs the file status in the REPRO context
			// of interpretCode.
			if (outCF.open(mode, true) == false) {
			    Utils.log(false, "HCI234E", new Object[] {outDCB.getDatasetNamePath()});
   			    Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: " + interpretCode(outCF.getStatus(), 3)});
				return 8;
				}
		} catch (NoClassDefFoundError e) {
			// If the output file is a sequential file persumably we can write it. 
			if (outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) == false && outDCB.isOrientation(DCB.Orientation.NONINDEXED) == false) {
			        // Without COBOLFile only line-sequential or NONINDEXED outputs can be written,
			        // as raw bytes to a FileOutputStream; any other organization fails with 16.
			        Utils.log(false, "HCI243S", new Object[] {outDCB.getDatasetName()});
				// No point to continue, we are cluttering the log.
				return 16;
			}
			// The stream appends when the disposition is MOD and truncates the file otherwise.
			try {
				// Write the output as a serial stream
				boolean append = (Utils.getDisp(nid.current()) == Utils.Disp.MOD);
				outPS = new PrintStream(new FileOutputStream(outDCB.getDatasetNamePath(), append));
			} catch (FileNotFoundException f) {
			    Utils.log(false, "HCI234E", new Object[] {outDCB.getDatasetNamePath()});
				return 8;
			}
		} catch (RuntimeException e) {
			// There is no use trying.
		    Utils.log(false, "HCI234E", new Object[] {outDCB.getDatasetNamePath()});
			Utils.log(false, "HCI001E", new Object[] {e.getMessage()});
			return 8;
			}
		else { // SYSPRINT was specified as the OUTDSN
			// SYSPRINT output is written through the stream branches below and is never closed by
			// this method.
			outPS = Utils.SYSPRINT;
		}

		// Only the output has been taken so far; a command whose input list yields nothing stops
		// here with 16.
		if (!nid.hasNext()) {
		    Utils.log(false, "HCI250S", new Object[] {});
			return 16;
		}

		// Counters run across all inputs: bytes read, records written, and records skipped because
		// a write failed without REPLACE.
		int reccnt = 0;
		long bytecnt = 0;
		int skipcnt = 0;

		// Each pass takes one input DCB, opens it, copies its records, then closes it before the
		// next.
		while (nid.hasNext() ) {
			inDCB = nid.next();

                        // A dummy input (NUL or /dev/null) gives a null DCB that is passed over,
                        // so the copy ends with zero records and CC 0.
                        if (inDCB == null && nid.isDummyInFile)
                                continue;

			// Any other unresolved input stops the command with 8, naming the ddname or DSN in the
			// message.
			if (inDCB == null) {
				Utils.log(false, "HCI232E", new Object[] { nid.current() });
				return 8;
			}

			// As for the output, command sizes fill in only missing input attributes.
			if (inDCB.getLrecl() == null && op.recordMaximum != null && op.recordMaximum != 0) {
				inDCB.setLrecl(op.recordMaximum);
			}

			if (inDCB.getBlksize() == null && op.blockSize != null && op.blockSize != 0) {
			         inDCB.setBlksize(op.blockSize);
			}

  		// If the last file copied to the out file and the input
  		// and output files agree on important parameters, do a copy. If
  		// the input file does not exist, fall back to normal operation.
			if (EBPConfig.osFileCopy() &&
				!nid.hasNext() &&
					inDCB.getOrganization() == outDCB.getOrganization() &&
					inDCB.getOrientation() == outDCB.getOrientation() &&
					inDCB.getRecordFormat() == outDCB.getRecordFormat() &&
					inDCB.getLrecl() != null &&
					inDCB.getLrecl().equals(outDCB.getLrecl())) {
				// Only the last input can take this path. The output, already opened above, is
				// replaced whole by Files.copy, and the method returns without entering the record
				// loop.
				File inFile = new File(inDCB.getDatasetNamePath());
				File outFile = new File(outDCB.getDatasetNamePath());
				if (inFile.exists()) {
					try {
						// Record counts for non-FB input come from reading every record through a
						// COBOLFile, since record lengths vary.
						if (inDCB.getRecordFormat() != DCB.RecordFormat.FB) {
							DCB dcb = DCBFactory.getInstance();
			                dcb.setDatasetNamePath(inFile.toPath().toString());
							dcb.loadDCB(false);
							COBOLFile cobolFile = new COBOLFile(dcb);
							cobolFile.open(COBOLFile.Mode.READ);
							byte[] record = cobolFile.read();
							while (null != record) {
								reccnt++;
								bytecnt += record.length;
								record = cobolFile.read();
							}
							cobolFile.close();
						}
						else {
							// Compute the stats BEFORE doing the copy.
							bytecnt = Files.size(inFile.toPath());
							// For FB input the count is file size divided by LRECL: 8000 bytes at
							// LRECL 80 gives 100 records.
							reccnt = (int) ((Files.size(inFile.toPath()) / inDCB.getLrecl()));
						}
						// REPLACE_EXISTING lets the copy overwrite the output file created or
						// opened above.
						Files.copy(inFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                                Utils.log(false, "HCI245I", new Object[] {bytecnt});
                                                Utils.log(false, "HCI244I", new Object[] {reccnt, "WRITTEN"});
                                                Utils.log(true, "HCI001I", new Object[] { "INPUT FILE COPIED TO OUTPUT FILE"});
					}
					catch (Exception e) {
						RC = 8;
                                		Utils.log(true, "HCI001E", new Object[] {"ERROR: CANNOT PERFORM FILE COPY " + e.getMessage()+"!"});
						// Might as well give up
					}
					if (outCF != null)
						outCF.close();
					if (outPS != null)
						outPS.close();
					if (outDCB.isChanged())
						outDCB.saveDCB();
					return (RC);
				}
                    }

			// If the last input file is SYSIPT then convert the data into lines of 80 characters
			// and then write. It might be an idea to use a single PrintStream object for all stdin handling
			// per input record. For the time being just have a single input record per SYSIPT file.
			if (nid.current().equals("SYSIN")) {
				// SYSIN is read from the shared stream, so no COBOLFile is opened for it.
				inIS = Utils.SYSIN;
			}
			else if (nid.current().equals("SYSIPT")) {
					// Inline SYSIPT data is read from memory; with no inline data the input is
					// empty and ends at once.
					if (op.inlineData != null){
						// Line breaks are removed so the cards form one continuous run of bytes;
						// two 80-character cards become 160 bytes.
						op.inlineData = op.inlineData.replace("\r","").replace("\n","");
						inIS = new java.io.ByteArrayInputStream(op.inlineData.getBytes(EBPConfig.getDefaultJobCharset()));
					}else
						inIS = new java.io.ByteArrayInputStream(new byte[0]);
			} else {

			try {
				// The same forced fallback as for the output: the input is then read as a raw file
				// stream.
				if (FORCESTREAMIO)
					throw new NoClassDefFoundError("COBOLFile");

			      // If both input and output files are indexed and no key is
			      // provided, restore options to default (sequential). This allows
			      // the repro command to fill the gaps.
			      Boolean accessRandom = null;
			      // Sequential access is forced when both sides are indexed or the input is
			      // numbered; otherwise null leaves the access choice to COBOLFile.
			      if ((inDCB.isOrientation(DCB.Orientation.INDEXED) && outDCB.isOrientation(DCB.Orientation.INDEXED))
			        || inDCB.isOrientation(DCB.Orientation.NUMBERED) ) {
			          accessRandom = false;
			      }
			      inCF = new COBOLFile(inDCB);
			      if (inCF.open(COBOLFile.Mode.READ, accessRandom) == false) {
			        Utils.log(false, "HCI234E", new Object[] { inDCB.getDatasetNamePath() });
			        Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: " + interpretCode(inCF.getStatus(), 3)});
			        return 8;
			      }
						} catch (NoClassDefFoundError e) {
						// We will read the input file in an unstructured fashion.
						if (inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) == false && inDCB.isOrientation(DCB.Orientation.NONINDEXED) == false) {
						        Utils.log(false, "HCI243S", new Object[] {inDCB.getDatasetName()});
							// No point to continue, we are cluttering the log.
							return 16;
							}
						try {
							inIS = null;
							inIS = new FileInputStream(inDCB.getDatasetNamePath());
			} catch (FileNotFoundException f) {
			        Utils.log(false, "HCI234E", new Object[] {inDCB.getDatasetNamePath()});
			        Utils.log(false, "HCI001E", new Object[] {f.getMessage()});
				return 8;
						}
					} catch (RuntimeException e) {
							// There is no use trying to continue processing.
			        Utils.log(false, "HCI234E", new Object[] {inDCB.getDatasetNamePath()});
			        Utils.log(false, "HCI001E", new Object[] {e.getMessage()});
						return 8;
			}


			}

			// breakup is true when the input is a stream, so each chunk of raw bytes has to be cut
			// into records before it can be written to a COBOLFile output.
			boolean breakup = (inCF == null);

			// The read buffer is the block size, else the maximum record size, else 4096 bytes.
			Integer inblksize = inDCB.getBlksize();
			if (inblksize == null)
				inblksize =inDCB.getRecordMaximum();
			if (inblksize == null)
				inblksize = 4096;
			byte[] inrecord = new byte[inblksize];

			// An input with no record format is treated as variable from here on.
			if (inDCB.getRecordFormat() == null)
				inDCB.setRecordFormat(DCB.RecordFormat.V);

			// Output records default to 80 bytes. outreclen holds how much of a pending partial
			// record is filled and equals outrecsize while nothing is pending.
			Integer outrecsize = outDCB.getLrecl();
			if (outrecsize == null)
				outrecsize = 80;

			byte[] outrecord = new byte[outrecsize];
			int outreclen = outrecsize;

			// SKIP and COUNT were converted to decimal strings above, so parseInt reads them
			// directly.
			Integer skip = (op.skip==null)?null:Integer.parseInt(op.skip);
			Integer count = (op.count==null)?null:Integer.parseInt(op.count);
			
			byte[] fromKey;
			// Each start or end option must suit the input: keys need INDEXED, numbers need
			// NUMBERED, and addresses need INDEXED or NONINDEXED. A mismatch stops with 8.
			if (op.fromKey != null) {
				if (inDCB.getOrientation() != DCB.Orientation.INDEXED) {
				        Utils.log(false, "HCI298E", new Object[]{"FROMKEY","INDEXED"});
					return 8;
				}
				// The key text becomes bytes in the platform default charset and is compared with
				// raw record bytes.
				fromKey = op.fromKey.getBytes();
			}
			else
				fromKey = null;

			byte[] toKey;
			if (op.toKey != null) {
				if (inDCB.getOrientation() != DCB.Orientation.INDEXED) {
					Utils.log(false, "HCI298E", new Object[]{"TOKEY","INDEXED"});
					return 8;
				}
				toKey = op.toKey.getBytes();
			}
			else
				toKey = null;

			Integer fromNumber;
			if (op.fromNumber != null) {
				if (inDCB.getOrientation() != DCB.Orientation.NUMBERED) {
					Utils.log(false, "HCI298E", new Object[]{"FROMNUMBER","NUMBERED"});
					return 8;
				}
				fromNumber = Integer.parseInt(op.fromNumber);
			}
			else
				fromNumber = null;

			Integer toNumber;
			if (op.toNumber != null) {
				if (inDCB.getOrientation() != DCB.Orientation.NUMBERED) {
					Utils.log(false, "HCI298E", new Object[]{"TONUMBER","NUMBERED"});
					return 8;
				}
				toNumber = Integer.parseInt(op.toNumber);
			}
			else
				toNumber = null;

			Integer fromAddress;
			if (op.fromAddress != null) {
				if (inDCB.getOrientation() != DCB.Orientation.INDEXED && inDCB.getOrientation() != DCB.Orientation.NONINDEXED) {
					Utils.log(false, "HCI298E", new Object[]{"FROMADDRESS","INDEXED OR NONINDEXED"});
					return 8;
				}
				fromAddress = Integer.parseInt(op.fromAddress);
			}
			else
				fromAddress = null;

			Integer toAddress;
			if (op.toAddress != null) {
				if (inDCB.getOrientation() != DCB.Orientation.INDEXED && inDCB.getOrientation() != DCB.Orientation.NONINDEXED) {
					Utils.log(false, "HCI298E", new Object[]{"TOADDRESS","INDEXED OR NONINDEXED"});
					return 8;
				}
				toAddress = Integer.parseInt(op.toAddress);
			}
			else
				toAddress = null;

			// inreccnt starts at -1 so the first record counts as 0. FROMNUMBER resets it to the
			// starting number, and TONUMBER compares against it.
			int inreccnt = -1;
			while(true) {
				inreccnt++;
				int inreclen;
				if (inCF != null) {
					// Positioning happens on the first read only; each start option is set to null
					// once used, so later passes read sequentially.
					if (fromKey != null) {
						inrecord = inCF.read(fromKey, true);
						// Do this only for the first record.
						fromKey = null;
					}
					else if (fromNumber != null) {
						// The starting number is sent as a 4-byte big-endian key, so 258 becomes
						// {0, 0, 1, 2}.
						inreccnt = fromNumber;
						inrecord = inCF.read( new byte [] {
							(byte) (fromNumber >>> 24), 
							(byte) (fromNumber >>> 16), 
							(byte) (fromNumber >>> 8), 
							(byte) (fromNumber >>> 0)
						} , 1);
						// Do this only for the first record.
						fromNumber = null;
					}
					else if (fromAddress != null) {
						// Skip over records until we reach the FromAddress.
						// Assume linear addressing.
						while ((inrecord = inCF.read()) != null) {
							// Records are read and their lengths added until bytecnt reaches
							// FROMADDRESS; the first record starting at or after that offset is
							// kept. With 80-byte records, FROMADDRESS(160) keeps the third record.
							if (bytecnt < fromAddress)
								bytecnt += inrecord.length;
							else
								break;
						}
						// Do this only for the first record.
						fromAddress = null;
						// The subtraction offsets the addition below, so bytecnt ends up holding
						// the bytes of the skipped records only.
						if (inrecord != null)
							bytecnt -= inrecord.length;
					}
					else	
						inrecord = inCF.read(true);

					// A null record ends this input, whether from end of data or a start position
					// that found nothing.
					if (inrecord == null)
						break;
					inreclen = inrecord.length;
					bytecnt += inreclen;	

					// The TO limits are checked on each record read. TOKEY is inclusive via keyLE;
					// TONUMBER stops once the count passes it, and TOADDRESS stops once bytecnt
					// passes it, so a record that runs past that address is not written.
					if (toKey != null) {
						if (!keyLE(inDCB, toKey, inrecord))
							break;
					}
					else if (toNumber != null && inreccnt > toNumber) {
						break;
					} else if (toAddress != null && bytecnt > toAddress) {
						break;
					}
				}
				else {
					try {
						// A stream read fills up to inblksize bytes, which may hold several
						// records or part of one.
						inreclen = inIS.read(inrecord); 
					} catch (java.io.IOException e) {
						Utils.log(false, "HCI236E",new Object[]{inDCB.getDatasetNamePath()});
						Utils.log(false, "HCI245I", new Object[]{bytecnt});
						Utils.log(false, "HCI244I", new Object[]{reccnt, "WRITTEN"});
						if (skipcnt > 0)
							Utils.log(false, "HCI244I", new Object[]{skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)"});
						try {
							inIS.close();
							if (outPS != null)
								outPS.close();
						} catch (IOException f) {}
						return 8;
					}
					// read returns -1 at end of stream, which ends this input.
					if (inreclen <= 0)
						break;
					else
						bytecnt += inreclen;	
				}

				// SKIP drops the first N records, or chunks on the stream path, before COUNT
				// applies; SKIP(2) COUNT(3) writes records 3 to 5.
				if (skip != null) {
					if (skip > 0) {
					        skip--;
						continue;
					}
					else
						skip = null;
				}

				// COUNT(3) lets three records through as the counter falls 3, 2, 1 to 0; the
				// fourth record finds 0 and ends the copy.
				if (count != null) {
					if (count > 0)
						count--;
					else {
						count = null;
						break;
					}
				}

				// Between numbered datasets each record keeps its own number, taken from the input
				// key.
				if (inDCB.getOrientation() == DCB.Orientation.NUMBERED && outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
					// Get the key of the input record
					outrrn = (inCF.getKeyByteVar().toInt());
				}

				if (outCF != null) {
					// Stream input into a COBOLFile output has to be cut into records first.
					if (breakup) {
						// If the output is fixed length, then we need to split the input stream into
						// the possibly repeated output.
						// Not to say that we should fill up short records.
						if (inDCB != null && inDCB.isFixed()) {
							// Fixed input is sliced into output-sized records. With 80-byte
							// records and a 200-byte chunk, two records are written and 40 bytes
							// are held until the next chunk.
							int ptr = 0;

							while (ptr < inreclen) {
								// The start of a new chunk first completes the record held from
								// the previous chunk: 40 held bytes take the chunk's first 40
								// bytes.
								if (ptr == 0 && outreclen != outrecsize) {
									System.arraycopy(inrecord, ptr, outrecord, outreclen, outrecsize - outreclen);
									ptr += outrecsize - outreclen;
									boolean writeRC;
									if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
										writeRC = outCF.write(outrecord, outrrn++);
									}
									else {
										writeRC = outCF.write(outrecord);
									}
									if (!writeRC) {
										// On a failed write, REPLACE with file status "30" retries
										// the record as a rewrite; otherwise it counts as skipped.
										if (op.replace && outCF.getStatus().equals("30")) {
											// Try rewrite.
											if(!outCF.rewrite(outrecord)) {
												Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
												RC = 8;
												break;
											}
											reccnt++;
										}
										else
											skipcnt++;
									}
									else {
										reccnt++;
									}
									outreclen = outrecsize;
									continue;
								}
								// A tail shorter than a record is held in outrecord with its
								// length in outreclen instead of being written now.
								if (ptr + outrecsize > inreclen) {
									outreclen = inreclen - ptr;
									System.arraycopy(inrecord, ptr, outrecord, 0, outreclen);
									ptr += outreclen;
					                                // Not writing
									continue;
								}
								else {
									System.arraycopy(inrecord, ptr, outrecord, 0, outrecsize);
								}
								boolean writeRC;
								if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
									writeRC = outCF.write(outrecord, outrrn++);
								}
								else {
									writeRC = outCF.write(outrecord);
								}
								if (!writeRC) {
									// On a failed write, REPLACE with file status "22" retries the
									// record as a rewrite; otherwise it counts as skipped.
									if (op.replace && outCF.getStatus().equals("22")) {
										// Try rewrite.
										if(!outCF.rewrite(outrecord)) {
											Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
											RC = 8;
									break;
										}
										reccnt++;
									}
									else
										skipcnt++;
								}
								else {
									reccnt++;
								}
								ptr += outrecsize;
							}
						continue;
						}

						// The output is variable bloack with unknown separator length. Break up into records based on the \r\n.
						byte[] subrecord = inrecord;
						// Only the bytes actually read are kept, because the buffer is reused and
						// may hold older data past inreclen.
						if (inreclen < inrecord.length) {
							subrecord = new byte[inreclen];
							System.arraycopy(inrecord, 0, subrecord, 0, inreclen);
						}
						// Variable stream input is treated as text: split on "\n", with any
						// trailing "\r" dropped and empty lines not written; the bytes are decoded
						// and re-encoded with the platform default charset.
						for(String s : new String(subrecord).split("\n")) {
							if (s.length() > 0 && s.charAt(s.length() - 1) == '\r')
								s = s.substring(0, s.length() - 1);
							if (!s.isEmpty()) {
								boolean writeRC;
								if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
									writeRC = outCF.write(s.getBytes(), outrrn++);
								}
								else
									writeRC = outCF.write(s.getBytes());
								if (!writeRC) {
									if (op.replace && outCF.getStatus().equals("22")) {
										// Try rewrite.
										if(!outCF.rewrite(s.getBytes())) {
											Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
											RC = 8;
											break;
										}
										reccnt++;
									}
									else
										skipcnt++;
								}
								else {
									reccnt++;
								}
							}
						}
					continue;
					}

		    // Record-to-record copy between COBOLFiles: each record read is one write attempt.
		    boolean writeRC = false;
					try {
				        // Writes to a NUMBERED output go to outrrn, which then moves on by one.
				        if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
				                writeRC = outCF.write(inrecord, outrrn++);
				        } else {
				                // When we are copying vb blocks which are discontinuous into an file which is
				                // fixed block, then we split the blocks into partial records at a time.
				                if( (inblksize == 16384) &&
				                    ( outDCB.getRecordFormat().name().startsWith("F")) &&
				                    ((inrecord.length) > outDCB.getLrecl()) &&
			                        !( (inrecord.length % outDCB.getLrecl())==0  )
			                  )
				                {
				                        writeRC = outCF.write (inrecord);
				                } else if( (inblksize == 16384) &&
				                  ( outDCB.getRecordFormat().name().startsWith("F")) &&
				                  ((inrecord.length) > outDCB.getLrecl()) &&
				                        ( (inrecord.length % outDCB.getLrecl())==0  )
				                )
				                {
				                        // A 16384-byte-block record that is an exact multiple of
				                        // the fixed output LRECL is written in LRECL slices. 240
				                        // bytes at LRECL 80 makes three writes: two are counted
				                        // here and the last below.
				                        int recLen = outDCB.getLrecl();
				                        int oset=0;
				                        while(oset<inrecord.length){
				                                writeRC = outCF.write(Arrays.copyOfRange(inrecord, oset, oset+recLen));
				                                oset +=recLen;
				                                if(oset < inrecord.length)
				                                        reccnt++;
				                        }
				                } else{
				                writeRC = outCF.write(inrecord);
				        }
				        }
					}

					catch (RuntimeException e) {
						// Try to fill in the hole if possible.
						if (Objects.toString(e.getMessage(), "").startsWith("VDB: Column mismatch")) {
							// A VDB column mismatch is retried as a rewrite of the same record; if
							// that fails too the copy stops with 8.
							boolean rc2 = outCF.rewrite(inrecord);
							
							// If this works then we can continue; otherwise we forget it.
							if (rc2 == false) {
    					    Utils.log(false, "HCI341E", new Object[] { op.outFile == null ? op.outDSN : op.outFile });
							RC = 8;
							break;
							}
							writeRC = true;
						}
						else {
						Utils.log(false, "HCI001E", new Object[] { Objects.toString(e.getMessage(), "") });
					Utils.log(false, "HCI340E", new Object[] { Objects.toString(op.outFile == null ? op.outDSN : op.outFile, "") });
						// As good a time as any to get out of here.
						RC = 8;
						break;
						}
					}
					// A failed write becomes a rewrite only under REPLACE with file status "22";
					// otherwise the record counts as skipped.
					if (!writeRC) {
						if (op.replace && outCF.getStatus().equals("22")) {
							// Try rewrite.
							if(!outCF.rewrite(inrecord)) {
								Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
								RC = 8;
								break;
							}
							reccnt++;
						}
						else
							skipcnt++;
					}
					else {
						reccnt++;
					}
				}
				else {
							// To have such code twice in the same file is a maybit much, however it is okay to have
							// diverging paths while the code is being developed.
							try {
								// Separate the input into lines or fixed len chunks
							if (inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) && outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) == false) {
									// Line-sequential input to a non-line-sequential stream writes
									// each line without its terminator and counts one record per
									// line.
									for(String s : new String(inrecord).split("\n")) {
									if (s.length() > 0 && s.charAt(s.length() - 1) == '\r')
										s = s.substring(0, s.length() - 1);
										reccnt++;
								outPS.write(s.getBytes());
									}
									continue;
							}
							else if (inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) == false
									&& (inDCB.getRecordFormat() == DCB.RecordFormat.F || inDCB.getRecordFormat() == DCB.RecordFormat.FB)
									&& outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL)) {
								// Fixed input to a line-sequential stream writes one line per
								// LRECL slice: 200 bytes at LRECL 80 give lines of 80, 80 and 40
								// bytes, each adding NEWLINESIZE to bytecnt.
								int inrecsize = inDCB.getLrecl();
								for (int ptr = 0; ptr < inreclen; ptr += inrecsize) {
									reccnt++;
						outPS.write(inrecord, ptr, Math.min(inrecsize, inreclen - ptr));
						outPS.println();
						bytecnt += NEWLINESIZE;
								}
								continue;
						}
						// Any other stream copy writes the bytes read as they are and counts one
						// record per chunk.
						reccnt++;
						outPS.write(inrecord, 0, inreclen);
					}
							catch (java.lang.Exception  e) {
								Utils.log(false, "HCI236E",new Object[]{outDCB.getDatasetName()});
								Utils.log(false, "HCI245I", new Object[]{bytecnt});
								Utils.log(false, "HCI244I", new Object[]{reccnt, "WRITTEN"});
								if (skipcnt > 0)
									Utils.log(false, "HCI244I", new Object[]{skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)"});
								RC = 8;
								break;
					}
				}
							}
					// After an input ends, a held partial record is padded with zero bytes to full
					// length and written; 40 held bytes get 40 zeros.
					if (RC == 0 && outCF != null && breakup && outreclen != outrecsize) {
						for (int i = outreclen; i < outrecsize; i++)
							outrecord[i] = 0;
						boolean writeRC;
						if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
							writeRC = outCF.write(outrecord, outrrn++);
						}
						else {
							writeRC = outCF.write(outrecord);
						}
						if (!writeRC) {
							if (op.replace && outCF.getStatus().equals("22")) {
								// Try rewrite.
								if(!outCF.rewrite(outrecord)) {
									Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
									RC = 8;
						        break;
								}
								reccnt++;
							}
							else
								skipcnt++;
					}
						else {
							reccnt++;
					}
				}

				// Each input is closed before the next one is opened, while the output stays open
				// across all inputs.
				if (inCF != null) {
					inCF.close();
				}
				if (inIS != null) {
					try {
						inIS.close();
			} catch (IOException f) {}
				}

				}

		// The output is closed once, after every input has been copied.
		if (outCF != null) {
			outCF.close();
		}
		// The shared SYSPRINT stream stays open for later messages.
		if (outPS != null && outPS != Utils.SYSPRINT)
			outPS.close();

		Utils.log(false, "HCI245I", new Object[]{bytecnt});
		Utils.log(false, "HCI244I", new Object[]{reccnt, "WRITTEN"});
		// With accumulation on, this command's written records are added to the total used as the
		// exit code.
		if (AccumulateReproRecords != null)
			AccumulateReproRecords = AccumulateReproRecords + reccnt;
		if (skipcnt > 0)
			Utils.log(false, "HCI244I", new Object[]{skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)"});
		// The output DCB is saved only when it reports a change.
		if (outDCB.isChanged())
			outDCB.saveDCB();
		return (RC);
	}

	/**
	 * Tells whether the record's primary key is at or below TOKEY, comparing byte by byte over the
	 * shorter of the key length and the TOKEY length. Only the first key offset and length are
	 * used, and an equal prefix counts as "at or below", so the record whose key equals TOKEY is
	 * still copied.
	 */
	private static boolean keyLE(DCB dcb, byte[] toKey, byte[] record) {
		assert(dcb.getOrientation() == DCB.Orientation.INDEXED);
		int keyOff = dcb.getKeyOffset()[0];
		int keyLen = dcb.getKeyLength()[0];

		// A key that would run past the end of the record is treated as beyond TOKEY, which ends
		// the copy.
		if (keyOff + keyLen > record.length) {
			assert(false);
			return false;
		}
		// A shorter TOKEY compares only its own length: TOKEY "AB" accepts every key starting with
		// "AB".
		if (keyLen > toKey.length)
			keyLen = toKey.length;

		// In EBCDIC mode both sides are read as ISO-8859-1, which maps each byte to one char, and
		// then encoded with defaultEbcdicEncoding; the encoded bytes are compared as signed
		// values.
		if (isEbcdicBinaryColumn()) {
			String colKeyValue = new String(toKey,StandardCharsets.ISO_8859_1);
			toKey=colKeyValue.getBytes(Charset.forName(defaultEbcdicEncoding));
			String recordAscii= new String(record,StandardCharsets.ISO_8859_1);
			byte[] recordEbcdic=recordAscii.getBytes(Charset.forName(defaultEbcdicEncoding));

			for (int i = 0; i < keyLen; i++) {
					if (Byte.compare(recordEbcdic[keyOff + i],toKey[i]) > 0)
					return false;
					if (Byte.compare(recordEbcdic[keyOff + i],toKey[i]) < 0) 
							return true;
				}
		}
		else {
			// Casting a byte to char sign-extends it, so bytes 0x80 to 0xFF become 0xFF80 to
			// 0xFFFF and sort after all ASCII bytes; this gives unsigned byte order.
			for (int i = 0; i < keyLen; i++) {
				if ((char)record[keyOff + i] > (char)toKey[i]) {
					return false;
				}
				if ((char)record[keyOff + i] < (char)toKey[i]) {
					return true;
				}
			}
		}
		// Every compared byte was equal, so the record key counts as at or below TOKEY.
		return true;
	}

	// We shall return this out in base ten.
	// We shall complain every time.
    	private static String toPositiveInteger(String num) throws RuntimeException{
        // Converts X'..' and B'..' forms to decimal strings. Input that starts with a digit is
        // returned unchanged, and null or empty input gives null.
        int result = 0;
        int digits = 0;
        if (num == null || num.length() == 0) {
            return null;
        }
        // Only the first character is checked: a leading digit means decimal, and any other
        // character that is not X or B throws.
        char ch = num.charAt(0);
        if (ch < '0' || ch > '9') {
            // The loop runs from index 2 to the next-to-last character, skipping the X, the
            // opening quote and the closing quote; X'1F' gives 1*16+15 = 31, returned as "31".
            // Spaces are skipped and any other non-hex character throws.
            if (ch == 'x' || ch == 'X') {
                for (int i = 2, len = num.length() - 1; i < len; i++) {
                    if(digits > 10 ) {
                        throw new RuntimeException("HEX NUMBER OUT OF RANGE "+num);
                    }
                    ch = num.charAt(i);
                    if (ch >= '0' && ch <= '9')  {
                        result = result * 16 + (ch - '0');
                        digits++;
                    }
                    else if(ch >='A' && ch <='F') {
                        result = (result*16 + (ch - 'A')) + 10;
                        digits++;
                    } else if(ch>='a' && ch<='f'){
                        result = (result*16 + (ch - 'a'))+10;
                        digits++;
		    } else if(ch == ' ') {
			continue;
		    } else {
                        throw new RuntimeException("INVALID HEX "+num);
	    	    }
                }
            } else if(ch == 'b' || ch=='B') {
            	        // Binary uses the same framing: B'101' gives 5; spaces are skipped and any
            	        // other character throws.
            	        for (int i = 2, len = num.length() - 1; i < len; i++) {
			    if(digits > 63 ) {
				throw new RuntimeException("BINARY NUMBER OUT OF RANGE "+num);
			    }
			    ch = num.charAt(i);
			    if (ch >= '0' && ch <= '1')  {
				 result = result*2 + (ch - '0');
			         digits++;
			    } else if(ch == ' ') {
				continue;
			    } else {
				throw new RuntimeException("INVALID BINARY "+num);
	     		    }
			}
		    } else {
		    throw new RuntimeException("INVALID POSITIVE INTEGER, HEXIDECIMAL OR BINARY NUMBER "+num);
		    }

            return ""+result;
    	    }
        // Decimal strings come back exactly as given.
        return num;
	}


	/**
	 * Deletes the DCB and, first, the DCB of each associate. Each associate's DCB is a copy of
	 * this one with the dataset name replaced by the associate's name in both name and path, so
	 * BASE at /d/BASE with associate BASE.AIX is looked up at /d/BASE.AIX.
	 */
	private static void deleteDCB(DCB vdbDCB) {

		if(vdbDCB.getAssociates() != null) {
			DCB assocDCB;
			EnumSet<DCB.Protocol> protos;
			String origDSN = vdbDCB.getDatasetName();

			protos = vdbDCB.getProtocols();
			// Each copy clears RELATE and associates and takes this DCB's protocols before loading
			// the stored record.
			for (String anAssociate : vdbDCB.getAssociates()) {
				assocDCB = DCBFactory.getInstance(vdbDCB);
				assocDCB.setDatasetName(assocDCB.getDatasetName().replace(origDSN, anAssociate));
				assocDCB.setDatasetNamePath(assocDCB.getDatasetNamePath().replace(origDSN, anAssociate));
				assocDCB.setRelate(null);
				assocDCB.setAssociates(null);
				for(DCB.Protocol aProto : protos) {
					assocDCB.addProtocol(aProto);
				}
				// An associate whose DCB loads damaged is left alone; the main DCB is deleted in
				// any case.
				assocDCB.loadDCB();
				if (!assocDCB.isDamaged()) {
					assocDCB.deleteDCB();
				}
			}
		}
		vdbDCB.deleteDCB();
	}

	/**
	 * Deletes each listed entry and returns the highest code: 8 for a missing entry or a base that
	 * is not a generation group, 16 for a failed delete. IGNORE turns the result into 0. Database
	 * entries are dropped through COBOLFile and their DCBs removed; file entries, including names
	 * matched by a '*' pattern, are deleted from disk along with their DCB records.
	 */
	private static int delete(UtilsParser.AMSOperation op) {
		File foundFile = null;
		boolean found = false;
		String path = "";
		final ArrayList<Path> foundFilesList = new ArrayList<Path>(0);
		int highestRC = 0;
		// No type keyword (GDG, CLUSTER, AIX or NONVSAM) means delete everything found, including
		// directory contents.
		boolean deleteAll = !op.isGDG && !op.isCluster && !op.isAix && !op.isNonVSAM;
		boolean ignoreError = op.hasIgnore != null && op.hasIgnore;

    // Operate over a list.
		for(String oneEntry : op.inDSNs) {
			// State is reset for each entry, so one entry's result cannot leak into the next.
			DCB vdbDCB;
			boolean isVDBorVSQL = false;

			found = false;
			foundFile = null;
			foundFilesList.clear();

			vdbDCB = null;
			// The first registered DCB found under any alternative path and data library decides
			// whether the entry is VDB or VSQL.
			for(String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
				if (found)
					break;
				String[] dataLibs = Utils.DataLib(true);
				for(String oneDataLib : dataLibs) {
					path = oneDataLib + File.separator + alts;
					
					// Paths with no DCB record are passed over here; plain files without a DCB are
					// searched for further down.
					if (DCB.exists(oneEntry, path) == false)
						continue;

						vdbDCB = DCBFactory.getInstance(oneEntry, path);
						vdbDCB.loadDCB(false);
					isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
		  
				    // We make sure we delete all associates in this context only.
			            found = true;
				    foundFile = new File(path);
				    break;
				}
					}
			
			// No physical dataset found, but protocol is VSQL or VDB
			if (vdbDCB == null && op.protocol != null) {
				// With no stored DCB but a PROTOCOL given, a temporary VS INDEXED DCB with a
				// 4-byte key at offset 0 is built, so a VDB or VSQL table can be opened and
				// dropped.
				vdbDCB = DCBFactory.getInstance();
				try {
				        vdbDCB.setDatasetName(oneEntry);
			            vdbDCB.setDatasetNamePath(oneEntry);
						vdbDCB.setProtocol(op.protocol);
					
					isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
					
					// The placeholder key is only set for database protocols; for any other
					// protocol the DCB just carries the name.
					if (isVDBorVSQL) {
						vdbDCB.setOrganization(DCB.Organization.VS);
						vdbDCB.setOrientation(DCB.Orientation.INDEXED);
						vdbDCB.setKeyLength(new Integer[] { 4 });
						vdbDCB.setKeyOffset(new Integer[] { 0 });
					}
				} catch (DCB.InvalidDCBException e) {
				    Utils.log(false, "HCI001S", new Object[] {"INVALID PROTOCOL("+op.protocol+")"});
					vdbDCB = null;
				}
			}
			
				// File entries are searched on disk; the loop is skipped when the DCB search above
				// already found the entry.
				if (!isVDBorVSQL) {
					for(String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
						if (found)
							break;
						String[] dataLibs = Utils.DataLib(true);
						for(String oneDataLib : dataLibs) {
							path = oneDataLib + File.separator + alts;
							foundFile = new File(path);
							if (foundFile.exists()) {
								found = true;
							break;
						}
						// We might be able to use a globbed path specification off
						// our GDS directory. of *  for instance.               
						// The purpose of this is emulate CA wildcards
						else if(alts.indexOf('*') != -1){
							// A '*' in the candidate name is a glob tried against the file name of
							// every file in the data-library tree, so "APP.*" matches APP.DATA and
							// APP.IDX in any subdirectory.
							FileSystem fs = FileSystems.getDefault();
							final PathMatcher matcher = fs.getPathMatcher("glob:"+alts);
                            FileVisitor<Path> matcherVisitor = new SimpleFileVisitor<Path>() {
          					  @Override
          					  public FileVisitResult visitFile(Path file, BasicFileAttributes attribs) {
          					    Path name = file.getFileName();
          					    if (matcher.matches(name)) {
          					      foundFilesList.add(file);
          					    }
          					    return FileVisitResult.CONTINUE;
          					  }
          					};
          					try {
          						// An IOException during the walk is ignored, and the entry is then
          						// treated as not found unless other candidates match.
          						Files.walkFileTree(Paths.get(oneDataLib), matcherVisitor);
          						if(foundFilesList.size() > 0){
          						found = true;
          						break;
          						}
          					} catch (IOException e) {
          					}
						}
						}
					}
				}
				else {
				    // Database entries are opened for READ with VDB exceptions off, and then
				    // dropped.
				    COBOLFile cobolFile = null;
					try {
						cobolFile = new COBOLFile(vdbDCB);
			        } catch (java.lang.NoClassDefFoundError e) {
					Utils.log(false, "HCI001I", new Object[] {"Exception creating COBOL file: "+e.toString()});
				    Utils.log(false, "HCI243S", new Object[] { oneEntry });
					return ignoreError ? 0 : 16;
			        }

					try {
						// Tell the Jdbc layer (if present) that we don't want any exceptions when things go wrong.
						try {
							Class.forName ("com.welbenex.ecs.isamsql.VDB");
							VDB.ThrowExceptions (false);
						} catch (ClassNotFoundException e) {
	            					Utils.log(true, "HCI243I", new Object[] {""});
						}

			        	// File status "35" means no table exists; when a DCB record was found only
			        	// that record is deleted, and the entry is still reported as not found.
			        	if (!cobolFile.open(COBOLFile.Mode.READ)) {
			        		if (cobolFile.getStatus().equals("35") && found) {
								// Handle the case when the VDB DSN was defined but no tablename is associated with it.
				        		// Delete the registry.
								deleteDCB(vdbDCB);
							}
									found = false;
			        	    Utils.log(false, "HCI001E", new Object[] {"IDCAM237E FILE ERROR: "+interpretCode(cobolFile.getStatus(), 1)});
					// Tell the Jdbc layer that we want exceptions again when things go wrong.
					VDB.ThrowExceptions (true);
			        	}
			        	else {
					// Tell the Jdbc layer that we want exceptions again when things go wrong.
					VDB.ThrowExceptions (true);
			        		// When the table drop fails, 16 is recorded, but the DCB record is
			        		// still deleted below.
			        		if (cobolFile.deleteFile() == false) {
								// Might be because it is a view.
    		        		    Utils.log(false, "HCI238S", new Object[] {oneEntry});
					    if (16 > highestRC)
					highestRC = 16;
     				    Utils.log(false, "HCI001S", new Object[] {"IDCAM237S FILE ERROR: "+interpretCode(cobolFile.getStatus(), 1)});
								found = false;
			        		}
				// Delete the registry.
				deleteDCB(vdbDCB);
					    found = true;
			        		foundFile = null;
			        	}
		    		} catch (RuntimeException e) {
						// Tell the Jdbc layer that we want exceptions again when things go wrong.
					VDB.ThrowExceptions (true);
		    		    Utils.log(false, "HCI238S", new Object[] {oneEntry});
				    Utils.log(false, "HCI001S", new Object[] { e.getMessage() });
				return ignoreError ? 0 : 16;
		    		}
				}

				// A missing entry is reported and raises the result to at least 8; the remaining
				// entries are still processed.
				if (!found) {
			    Utils.log(false, "HCI237E", new Object[] { oneEntry });
				if (8 > highestRC)
				highestRC = 8;
				}
				else if(!isVDBorVSQL){
					// Without pattern matches the single found file is the only one to delete.
					if(foundFilesList.size()==0)
						foundFilesList.add(foundFile.toPath());
					for(int fileIndex=0; fileIndex < foundFilesList.size() ; fileIndex++){
						foundFile=foundFilesList.get(fileIndex).toFile();
						oneEntry = foundFile.getName();
						path = foundFile.getAbsolutePath();
						// For a directory, a typed delete removes only the base: a GDG becomes a
						// PO with no limit, and any other base is unlocked and reported with 8.
						if (foundFile != null && foundFile.isDirectory() && op.deleteBase && !deleteAll) {
							// Modify the base files as well.
							// Two cases, either a generation data group or the base cluster.
								DCB gdgDCB = DCBFactory.getInstance(oneEntry, path, true);

						if (gdgDCB.getOrganization() == DCB.Organization.GDG) {
							// Set it to be PO.
							gdgDCB.setLimit(null);
							gdgDCB.setOrganization(DCB.Organization.PO);
							gdgDCB.saveDCB();
						}
						else {
								gdgDCB.unlockDCB();
				    		Utils.log(false, "HCI240E", new Object[] {oneEntry});
					if (8 > highestRC)
					highestRC = 8;
							}
					}

			        // The protocols from the command are added to the stored DCB so the MF index
			        // file is found below.
			        DCB dcb = DCBFactory.getInstance(oneEntry, path, true);
			        
			        if (op.protocol != null)
			        for(String aProto : op.protocol.split(":")) {
			        	try {
			        		dcb.addProtocol(aProto);
			        	} catch (DCB.InvalidDCBException e) {}
			        }
					// An untyped or NONVSAM delete empties the directory first, logging each
					// deleted member or generation whose name does not start with '.'.
					if (foundFile != null && foundFile.isDirectory() && (deleteAll || op.isNonVSAM)) {
						for(File aFile : foundFile.listFiles()) {
							try {
								aFile.delete();
                                                                // Members whose names start with '.' are deleted
                                                                // without a message.
                                                                if (aFile.getName().charAt(0) != '.') {
			            		           Utils.log(false, "HCI242I", new Object[]{dcb.toString(dcb.getOrganization()), dcb.getOrganization() == DCB.Organization.GDG ? "GENERATION" : "MEMBER", aFile.getName()});
                                                                }
							}
							catch (Exception e) {
							}
						}
			        }
					// A file or directory that cannot be deleted records 16, and the break leaves
					// this entry's file loop; later entries still run.
					if (foundFile != null && foundFile.exists()) {
						try {
							if (!foundFile.delete())
								throw new IOException(path);
						} catch (Exception e) {
		    		    Utils.log(false, "HCI238S", new Object[] {oneEntry});
				    Utils.log(false, "HCI220D", new Object[] { path });
					if (16 > highestRC)
					highestRC = 16;
							break;
					}

						// MF datasets keep their index in a separate file named path plus ".idx",
						// which is deleted as well.
						if (dcb.hasProtocol(DCB.Protocol.MF)) {
							File idx = new File(path + ".idx");
							try {
							idx.delete();
							}
					catch (Exception e) {
					}
				}

				// Delete the registry.
				dcb.deleteDCB();
					    // A file-based DCB store gets saveDCB after deleteDCB, while a DCBDB store
					    // does not.
					    if (!(dcb instanceof DCBDB))
					dcb.saveDCB();

				Utils.log(false, "HCI241I", new Object[] { oneEntry });
			}
		}
			}
		}
		// IGNORE hides every failure, including 16, behind a 0.
		return ignoreError ? 0 : highestRC;
	}

	/**
	 * Handles SET MAXCC and SET LASTCC; any other name is logged with HCI248E and sets maxCC to
	 * 16.
	 */
	private static int set(UtilsParser.AMSOperation op) {
		if (!"MAXCC".equalsIgnoreCase(op.name) && !"LASTCC".equalsIgnoreCase(op.name)) {
			Utils.log(false, "HCI248E",  new Object[] { op.name });
			lastCC = 16;
			maxCC = 16;
		}

		// SET MAXCC also clears lastCC, so SET MAXCC = 0 after a failure lets later commands run
		// again.
		if ("MAXCC".equalsIgnoreCase(op.name)) {
				maxCC = Integer.parseInt(op.value);
				lastCC = 0;
			}
		else
			lastCC = Integer.parseInt(op.value);
		return lastCC;
	}

	/**
	 * Builds the message text for a file status, adding an explanation for "35", "37", and for
	 * "39" in the context given by condition: 1 for DEFINE CLUSTER and DELETE, 2 for DEFINE AIX, 3
	 * for REPRO and PRINT. Other codes and contexts give only the code.
	 */
	private static String interpretCode(String code, int condition) {
    String interpretation = " FILE CODE '"+code+"' ";
		if("39".equals(code)) {
		    if(condition == 1) {
		        interpretation+="FILE ATTRIBUTE MISMATCH. FILE WAS CREATED WITH A DIFFERENT "+
		            "SET OF ATTRIBUTES (RECORD MIN, MAX, KEYS, INDEXES) THAN OPENED.";
		    } else if (condition == 2) {
		        interpretation+="FILE ATTRIBUTE MISMATCH. 'DEFINE AIX' REQUIRES 'DEFINE CLUSTER REUSE' TO EMPTY FOR THIS FILE PROTOCOL";
	       	} else if (condition == 3) {
		        interpretation+="FILE ATTRIBUTE MISMATCH. 'REPRO' MAY REQUIRE 'REPRO REUSE' WHEN LOADING DATA INTO AN EXISTING DATASET FOR THIS FILE PROTOCOL";
		    }
  		} else if ("37".equals(code)) {
		    interpretation+="DATASET DISP=MOD IS SET, IMPLYING SEQUENTIAL ACCESS, BUT 'REPRO' ON INDEXED FILES REQUIRES RANDOM ACCESS";
  		} else if ("35".equals(code)) {
		    interpretation+="DATASET (VDB TABLE) DOES NOT EXIST";
        }

		return interpretation;
	}

	/**
	 * Evaluates IF MAXCC or IF LASTCC against a number and runs the THEN or ELSE list. Returns
	 * lastCC after the chosen list, which doAMSOperation stores as this command's result.
	 */
	private static int ifThenElse(UtilsParser.AMSOperation op) {
		int checkCC;
		int checkValue;
		boolean doThen = false;
		int highestCC = 0;

		// Any variable other than MAXCC (any case) compares against lastCC.
		if ("MAXCC".equalsIgnoreCase(op.ifVar))
			checkCC = maxCC;
		else
			checkCC = lastCC;
		checkValue = Integer.parseInt(op.value);

		// Operators may be symbols or letters; an unknown operator leaves doThen false, so the
		// ELSE list runs. IF LASTCC GT 0 with lastCC 8 runs THEN.
		if ("=".equals(op.ifOperator) || "EQ".equals(op.ifOperator))
			doThen = checkCC == checkValue;
		else if ("!=".equals(op.ifOperator) || "~=".equals(op.ifOperator) || "NE".equals(op.ifOperator))
			doThen = checkCC != checkValue;
		else if (">".equals(op.ifOperator) || "GT".equals(op.ifOperator))
			doThen = checkCC > checkValue;
		else if ("<".equals(op.ifOperator) || "LT".equals(op.ifOperator))
			doThen = checkCC < checkValue;
		else if (">=".equals(op.ifOperator) || "GE".equals(op.ifOperator))
			doThen = checkCC >= checkValue;
		else if ("<=".equals(op.ifOperator) || "LE".equals(op.ifOperator))
			doThen = checkCC <= checkValue;
		// The nested lists go through doAMSOperations, so they obey the maxCC skip rule and can
		// stop the run at 32.
		if (doThen)
			doAMSOperations(op.thenStatements);
		else {
			if (op.elseStatements != null)
				doAMSOperations(op.elseStatements);
		}
		return (lastCC);
	}

	/**
	 * Boolean.valueOf is true only for "true" in any case; a missing property gives false.
	 */
	private static boolean isEbcdicBinaryColumn(){
	    String property = System.getProperty("sql.file.useEbcdicBinaryColumn");
	    return Boolean.valueOf(property);
	  }
}
