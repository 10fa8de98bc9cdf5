/*
 * Runs a batch catalog utility that reads control cards, parses them into AMS operations and
 * executes them in order, reporting the result as a process exit code. main prepares SYSPRINT,
 * SYSIN, properties and the parser result, then hands the operation list to doAMSOperations, which
 * sends each operation through doAMSOperation to the handler for DEFINE (GDG, cluster, AIX, path),
 * DELETE, REPRO, PRINT, LISTCAT, ALTER, SET or IF. Handlers find datasets by trying each
 * alternative DSN path under each data library, describe them with DCB objects from DCBFactory,
 * and move records through COBOLFile or, as a fallback, plain Java streams. The static maxCC and
 * lastCC are shared by every handler: each result becomes lastCC, maxCC keeps the highest, SET and
 * IF read or overwrite them, and once maxCC is above 8 later functional commands are skipped. The
 * exit code is maxCC, or the total REPRO record count when RC=REPRORECORDS is passed.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.isamsql.VDB;
import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.GDGPropsDTO;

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
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IDCAMS {
   /**
    * Highest condition code seen so far. It gates later commands in doAMSOperation, can be read or
    * overwritten by IF and SET, and becomes the process exit code unless REPRO record counting is
    * enabled.
    */
   public static int        maxCC = 0;
   /**
    * Condition code of the most recent functional command; IF LASTCC compares against it and SET
    * LASTCC overwrites it.
    */
   public static int        lastCC = 0;

   /**
    * Length of the platform line separator, for example 2 for "\r\n" and 1 for "\n"; REPRO adds it
    * to the byte count for every line it ends with println.
    */
   public static final int  NEWLINESIZE = System.getProperty("line.separator").length();
   /**
    * When true, REPRO deliberately throws NoClassDefFoundError before creating a COBOLFile, so
    * both output and input take the plain stream fallback, which only line sequential or
    * nonindexed datasets can use.
    */
   public static boolean FORCESTREAMIO = false;

   public static final String name = "IDCAMS";

   /**
    * Stays null unless an argument RC=REPRORECORDS is found; it then starts at 0, each REPRO that
    * reaches its normal end adds its written-record count, and main exits with the total instead
    * of maxCC.
    */
   public static Integer AccumulateReproRecords = null;

   /**
    * System property holding a comma-separated list of DD names; for each listed name the next or
    * current generation path is read from the property formed by one of the two prefixes below
    * plus the lower-case DD name.
    */
   private static final String VSE_GDG_PARAM             =  "vse_gdg_card";
   private static final String SYS_IN_ASSIGNED           =  "sysinfound";
   /**
    * For example, with vse_gdg_card set to "INDD,OUTDD", the output DD OUTDD is redirected to the
    * value of vse_gdg_card_next_gdgoutdd.
    */
   private static final String VSE_GDG_PARAM_NEXT_GEN    =  "vse_gdg_card_next_gdg";
   private static final String VSE_GDG_PARAM_CURRENT_GEN =  "vse_gdg_card_current_gdg";
   /**
    * Charset name used by keyLE to re-encode the TOKEY value and the record before comparing them
    * when EBCDIC binary key columns are enabled.
    */
   private static final String defaultEbcdicEncoding = "Cp277";

   public static void main(String[] argv) {
      // Arguments are parsed before any DD setup, then SYSPRINT and SYSIN are bound with the
      // console streams passed as their second arguments, all before the control cards are read.
      Utils.parseArgs(argv);
      Utils.SYSPRINT = Utils.setupDD("SYSPRINT", System.out);
      Utils.SYSIN = Utils.setupDD("SYSIN", System.in);
      Utils.welcome(name);

      UtilsParser p = null;
      Utils.readControlCards();
      // When the utility's own properties cannot be loaded, the utility properties are merged with
      // the system properties instead.
      if(!Utils.loadUtilProperties(name)) {
         Utils.mergeUtilPropertiesWithSystem();
      }
      FORCESTREAMIO = "yes".equalsIgnoreCase(Utils.getPropertyString("ebp.forcestreamio"));

      // The parser result p stays null when there are no control cards at all, which leads to the
      // condition code 32 branch below.
      if(Utils.ControlCards != null && !Utils.ControlCards.isEmpty()) {
         UtilsPreProcessor preprocessor = new UtilsPreProcessor();
         Utils.ControlCards = preprocessor.parseIDCAMS(Utils.ControlCards);
         p = UtilsParser.idcams(Utils.ControlCards);
      }

      if(p == null) {
         // The syntax message is suppressed only for an empty card list with SYSIN assigned; that
         // case still sets 32 here but is reset to 0 at exit, so an assigned but empty SYSIN ends
         // with CC 0.
         if(Utils.ControlCards == null || !Utils.ControlCards.isEmpty() || System.getProperty(SYS_IN_ASSIGNED) == null) {
            Utils.log(false,"HCI204I",new Object[] {"SEVERE SYNTAX ERROR ON COMMAND LINE"});
         }
         maxCC = 32;
      }
      else if(!p.errors.isEmpty()) {
         Utils.echoControlCards(p.errors);
         maxCC = 16;
      }
      else if(p.amsOperations.isEmpty()) {
         Utils.log(false, "HCI205E",new Object[] {"NO VALID COMMANDS FOUND"});
         maxCC = 8;
      }
      else {
         // Each argument is split on spaces and each token on its first '=', so an argument such
         // as "X=1 rc=ReproRecords" enables record counting; the comparison ignores case on both
         // sides.
         for (int i = 0; i < argv.length; i++) {
            String[] tokens = argv[i].split(" ");
            for (String toks : tokens) {
               String[] splits = toks.split("=", 2);
               if (splits.length >= 2 && splits[0].equalsIgnoreCase("RC") && splits[1].equalsIgnoreCase("REPRORECORDS")) {
                  AccumulateReproRecords = 0;
               }
            }
         }

         // Verbose defaults to true when the cards did not set it, so the control cards are echoed
         // unless they switch it off.
         if(p.verbose == null) {
            p.verbose = true;
         }
         if(p.verbose) {
            Utils.echoControlCards(null);
         }
         maxCC = 0;

         // VDB is probed by name first so its exception mode is only set when the class is on the
         // classpath; otherwise an informational message is logged and the commands still run.
         try {
            Class.forName("com.welbenex.ecs.isamsql.VDB");
            VDB.ThrowExceptions(true);
         }
         catch(ClassNotFoundException e) {
            Utils.log(true, "HCI243I", new Object[] { "" });
         }

         doAMSOperations(p.amsOperations);
      }


      // With record counting enabled the exit code is the accumulated REPRO record count, not
      // maxCC, so a successful copy of 12 records exits with 12.
      if (AccumulateReproRecords != null) {
         Utils.log(true, "HCI299I", new Object[]{AccumulateReproRecords + ""});
         Utils.goodBye(name, AccumulateReproRecords);
         System.exit(AccumulateReproRecords);
      } else {
         if (Utils.ControlCards != null && Utils.ControlCards.isEmpty() && System.getProperty(SYS_IN_ASSIGNED) != null) {
            Utils.log(true, "HCI00CI", new Object[]{" No control cards present, exiting with CC 0"});
            maxCC = 0;
         }
         Utils.goodBye(name, maxCC);
         System.exit(maxCC);
      }

   }


   /**
    * Builds a display name for the operation, logs the start, runs the matching handler and logs
    * completion; an operation with none of the known flags sets maxCC to 32 and returns 32, which
    * also stops doAMSOperations.
    */
   public static int doAMSOperation(UtilsParser.AMSOperation anOperation) {
      String operation = "";
      if(anOperation.isDefine) {
         operation = "DEFINE";
         if(anOperation.isCluster) {
            operation = operation + " CLUSTER";
         }
         else if (anOperation.isGDG) {
            operation = operation + " GENERATIONDATAGROUP";
         }
         else if(anOperation.isAix) {
            operation = operation + " ALTERNATEINDEX";
         }
         else if(anOperation.isPath) {
            operation = operation + " PATH";
         }
      }
      else if(anOperation.isDelete) {
         operation = "DELETE";
      }
      else if(anOperation.isRepro) {
         operation = "REPRO";
      }
      else if(anOperation.isSet) {
         operation = "SET";
      }
      else if (anOperation.isIfThenElse) {
         operation = "IF";
      }
      else if(anOperation.isBuild) {
         operation = "BLDINDEX";
      }
      else if(anOperation.isVerify) {
         operation = "VERIFY";
      }
      else if(anOperation.isPrint) {
         operation = "PRINT";
      }
      else if(anOperation.isListcat) {
         operation = "LISTCAT";
      }
      else if(anOperation.isAlter) {
         operation = "ALTER";
      }
      else {
         maxCC = 32;
         return 32;
      }

      Utils.log(false, "HCI230I", new Object[] { operation });

      // SET and IF run even when maxCC is above 8 and always report 0; their real effect is
      // through maxCC, lastCC and the nested commands IF executes.
      if(anOperation.isSet) {
         set(anOperation);
         Utils.log(false, "HCI231I", new Object[] { operation, 0 });
      }
      else if (anOperation.isIfThenElse) {
         ifThenElse(anOperation);
         Utils.log(false, "HCI231I", new Object[] { operation, 0 });
      }
      else if(maxCC <= 8) {
         if (anOperation.isDefine && anOperation.isGDG) {
            lastCC = createGDG(anOperation);
         }
         else if(anOperation.isDefine && anOperation.isCluster) {
            lastCC = createCluster(anOperation);
         }
         else if(anOperation.isDefine && anOperation.isAix) {
            lastCC = createAix(anOperation);
         }
         else if(anOperation.isRepro) {
            lastCC = repro(anOperation);
         }
         else if(anOperation.isListcat) {
            lastCC = listCat(anOperation);
         }
         else if(anOperation.isAlter) {
            lastCC = alter(anOperation);
         }
         else if(anOperation.isDelete) {
            lastCC = delete(anOperation);
         }
         else if(anOperation.isDefine && anOperation.isPath) {
            lastCC = createPath(anOperation);
         }
         else if(anOperation.isBuild) {
            // BLDINDEX and VERIFY reach no handler that changes lastCC, so their completion
            // message and the maxCC update use the lastCC left by the previous command.
            Utils.log(false, "HCI291I", new Object[] { operation, lastCC });
         }
         else if(anOperation.isPrint) {
            lastCC = print(anOperation);
         }
         Utils.log(false, "HCI231I", new Object[] { operation, lastCC });
         // maxCC only ever rises here; lowering it takes an explicit SET MAXCC.
         if(lastCC > maxCC) maxCC = lastCC;
      }
      else {
         Utils.log(false, "HCI247I", new Object[] { operation, maxCC });
      }

      // Returns lastCC, which for SET and IF is whatever value they left in it.
      return lastCC;
   }

   /**
    * Changes the LIMIT of an existing GDG in both its DCB and the persistence store; any exception
    * on the way is logged and turned into return code 8.
    */
   private static int alter(UtilsParser.AMSOperation op){
      try{
         boolean isTapeCatalog = Utils.UtilArgs != null && Utils.UtilArgs.contains("TAPE");
         List<String> dataLibs = Arrays.asList(Utils.DataLib(true));
         if(isTapeCatalog){
            dataLibs = EBPConfig.getEBPTapeLibs();
         }

         String filePath = null;
         // No break is taken on a match, so the last alternative and library holding a directory
         // wins; if lib1 and lib2 both hold the directory, lib2's path is used.
         for (String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
            for (String oneDataLib : dataLibs) {
               String path = oneDataLib + File.separator + alts;
               File f = new File(path);
               if (f.exists() && f.isDirectory()) {
                  filePath = f.getAbsolutePath();
               }
            }
         }

         // filePath stays null when no directory matched and is passed to DCBFactory as is; the
         // DCB is created with the create flag true and saved only when a LIMIT was given.
         DCB gdg = DCBFactory.getInstance(op.outDSN,filePath,true, isTapeCatalog);
         if(op.limit != null) {
            gdg.setLimit(op.limit);
            gdg.saveDCB();
         }

         JobPersistenceDB persistence = JobPersistenceDB.getInstance();
         // The stored GDG properties row is updated only if a row exists for this name and a LIMIT
         // was given.
         GDGPropsDTO gdgData = persistence.getGDGProps(op.outDSN);
         if(gdgData != null) {
            if(op.limit != null){
               gdgData.gdgLimit = op.limit;
               persistence.updateGDGProps(gdgData);
            }
         }
      } catch (Exception e){
         EBP.logError("alter failed",e);
         return 8;
      }

      return 0;
   }

   private static void doAMSOperations(LinkedList<UtilsParser.AMSOperation> ops) {
      // Operations run in list order; only maxCC reaching exactly 32 stops the list, while lower
      // failures let later commands reach the maxCC gate in doAMSOperation.
      for(UtilsParser.AMSOperation anOperation : ops) {
         doAMSOperation(anOperation);
         if(maxCC == 32 ) break;
      }
   }

   private static int createGDG(UtilsParser.AMSOperation gdg) {
      // The catalog is the tape catalog when the utility arguments contain "TAPE"; no orientation
      // is forced, so the called overload falls back to NONINDEXED.
      boolean isTapeCatalog = Utils.UtilArgs != null && Utils.UtilArgs.contains("TAPE");
      return createGDG(gdg, isTapeCatalog, null);
   }

   /**
    * This defines a GDG base directory. LIMIT may be at most 255, or 999 when extended, and
    * defaults to that maximum. An existing writable directory is reused, and with SCRATCH its
    * files are deleted first unless it is a GDG already. Otherwise a directory is created in the
    * first library. Defining a base whose DCB is already GDG fails with RC 8.
    */
   public static int createGDG(UtilsParser.AMSOperation gdg, Boolean isTapeCatalog, DCB.Orientation orientation) {
      int RC = 0;
      String found = null;

      // Tape libraries replace the disk data libraries entirely when the tape catalog is selected.
      List<String> dataLibs = Arrays.asList(Utils.DataLib(true));
      if(isTapeCatalog){
         dataLibs = EBPConfig.getEBPTapeLibs();
      }

      // Validate limit parameter
      if((gdg.hasLimit != null && gdg.hasLimit && gdg.limit != null)) {
         if(!gdg.extended && gdg.limit > 255) {
            Utils.log(false, "HCI001E", new Object[] { "** INVALID PARAMETER ** LIMIT EXCEEDS MAXIMUM VALUE OF 255 FOR NON-EXTENDED GDG" });
            return 12;
         }
         else if(gdg.extended && gdg.limit > 999) {
            Utils.log(false, "HCI001E", new Object[] { "** INVALID PARAMETER ** LIMIT EXCEEDS MAXIMUM VALUE OF 999 FOR EXTENDED GDG" });
            return 12;
         }
      }

      // First pass reuses an existing writable directory; the outer check stops after a hit or an
      // error, and the inner break stops at the first library that matches.
      for (String alts : Utils.alternativeDSNPaths(gdg.outDSN,false)) {
         if(RC != 0 || found != null) break;
         for (String oneDataLib : dataLibs) {
            String path = oneDataLib + File.separator + alts;
            File f = new File(path);
            try {
               if (f.exists() && f.isDirectory() && f.canWrite()) {
                  // The DCB is fetched with the create flag false just to read its organization,
                  // so SCRATCH empties a plain directory but leaves an existing GDG's generations
                  // alone; only direct children are deleted.
                  if (Boolean.TRUE.equals(gdg.hasScratch) && DCBFactory.getInstance(gdg.outDSN, path, false, isTapeCatalog).getOrganization() != DCB.Organization.GDG) {
                     for (File g : f.listFiles()) {
                        g.delete();
                     }
                  }
                  found = path;
                  break;
               }
            } catch (Exception e) {
               RC = 8;
               Utils.log(false, "HCI221D", new Object[]{path});
               Utils.log(false, "HCI233E", new Object[]{gdg.outDSN});
            }
         }
      }

      // Creation pass runs only when nothing was found; it targets the first library for the first
      // alternative, and mkdirs' result is not consulted, so that path becomes found.
      for (String alts : Utils.alternativeDSNPaths(gdg.outDSN,false)) {
         if(RC != 0 || found != null) break;
         for (String oneDataLib : dataLibs) {
            String path = oneDataLib + File.separator + alts;
            File f = new File(path);
            try {
               f.mkdirs();
               found = path;
               break;
            } catch (Exception e) {
               RC = 8;
               Utils.log(false, "HCI221D", new Object[]{path});
               break;
            }
         }
      }

      // found is still null when there were no alternatives or libraries, or when an exception
      // occurred.
      if (found == null) {
         RC = 8;
         Utils.log(true, "HCI233E", new Object[]{gdg.outDSN});
         return RC;
      }

      // The DCB is obtained with the create flag true; if it already reports GDG organization, the
      // base was defined before and the call fails with 8 without saving.
      DCB gdgDCB = DCBFactory.getInstance(gdg.outDSN,found,true, isTapeCatalog);

      if(gdgDCB.getOrganization() == DCB.Organization.GDG) {
         RC = 8;
         Utils.log(true, "HCI925E", new Object[]{gdg.outDSN});
         return RC;
      }

      // The base is marked GDG, the orientation defaults to NONINDEXED and the record format is
      // cleared unless a record size is given below.
      gdgDCB.setOrganization(DCB.Organization.GDG);
      if(orientation != null)
         gdgDCB.setOrientation(orientation);
      else
         gdgDCB.setOrientation(DCB.Orientation.NONINDEXED);
      gdgDCB.setRecordFormat((DCB.RecordFormat)null);

      // Without an explicit LIMIT the DCB gets the maximum, 999 for EXTENDED and 255 otherwise.
      if(gdg.hasLimit != null && gdg.hasLimit) {
         gdgDCB.setLimit(gdg.limit);
      }
      else {
         gdgDCB.setLimit(gdg.extended?999:255);
      }

      // A positive maximum record size makes the base fixed-blocked with that LRECL and the
      // default job charset.
      if(gdg.recordMaximum != null && gdg.recordMaximum > 0) {
         gdgDCB.setLrecl(gdg.recordMaximum);
         gdgDCB.setRecordFormat(DCB.RecordFormat.FB);
         gdgDCB.setCharset(EBPConfig.getDefaultJobCharset().name());
      }

      // The DCB is saved before checking isDamaged, so a damaged save yields RC 8 and no
      // persistence row.
      gdgDCB.saveDCB();
      if(gdgDCB.isDamaged()) {
         RC = 8;
         Utils.log(false, "HCI221D", new Object[]{found});
      }

      // The return value of storeGDGBaseParameters is not used, so a persistence failure is only
      // logged and RC stays 0.
      if(RC == 0) {
         storeGDGBaseParameters(gdg, found);
      }

      return RC;
   }

   /**
    * Inserts one GDG properties row for a newly defined base; returns 8 for a missing operation,
    * DSN or failed insert, and 0 both on success and when no persistence instance is available.
    */
   private static int storeGDGBaseParameters(UtilsParser.AMSOperation gdg, String gdgBasePath) {
      if(gdg == null || gdg.outDSN == null) {
         Utils.log(true, "HCI001E", new Object[] { "Invalid GDG operation or missing DSN" });
         return 8;
      }

      try {
         JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
         if(persistenceDB == null) {
            Utils.log(false, "HCI001E", new Object[] { "Database persistence not available, skipping GDG properties storage" });
            return 0;
         }

         GDGPropsDTO gdgProps = new GDGPropsDTO();

         // The stored name is upper-cased, so a base defined as "my.gdg" is stored as "MY.GDG".
         gdgProps.filename = gdg.outDSN.toUpperCase();

         // Unlike the DCB limit, the stored limit falls back to 255 whenever LIMIT was not given,
         // EXTENDED or not.
         if(gdg.hasLimit != null && gdg.hasLimit && gdg.limit != null) {
            gdgProps.gdgLimit = gdg.limit;
         } else {
            gdgProps.gdgLimit = 255;
         }

         if(gdg.hasNoEmpty != null) {
            // NOEMPTY means emptyFlag = false, EMPTY means emptyFlag = true
            gdgProps.emptyFlag = !gdg.hasNoEmpty;
         } else {
            // When neither EMPTY nor NOEMPTY was given, emptyFlag is false, the same as NOEMPTY.
            gdgProps.emptyFlag = false;
         }

         if(gdg.hasScratch != null) {
            gdgProps.scratchFlag = gdg.hasScratch;
         } else {
            // When SCRATCH was not specified either way, scratchFlag is stored as false.
            gdgProps.scratchFlag = false;
         }

         gdgProps.createdDate = new Date();
         gdgProps.lastModified = new java.util.Date();
         // No expiration date is stored; creation and modification both take the current time.
         gdgProps.expirationDate = null;

         long result = persistenceDB.insertGDGProps(gdgProps);
         // Only a positive insert result counts as success; zero or a negative result is logged
         // and returns 8.
         if(result > 0) {
            Utils.log(false, "HCI001I", new Object[] { String.format("Stored GDG base properties: %s (LIMIT=%d, EMPTY=%s, SCRATCH=%s)",
                  gdgProps.filename, gdgProps.gdgLimit, gdgProps.emptyFlag, gdgProps.scratchFlag) });
            return 0;
         } else {
            Utils.log(true, "HCI001E", new Object[] { "Failed to store GDG properties for " + gdg.outDSN });
            return 8;
         }

      } catch(SQLException e) {
         Utils.log(true, "HCI001E", new Object[] { "Database error storing GDG properties for " + gdg.outDSN + ": " + e.getMessage() });
         return 8;
      } catch(Exception e) {
         Utils.log(true, "HCI001E", new Object[] { "Error storing GDG properties for " + gdg.outDSN + ": " + e.getMessage() });
         return 8;
      }
   }

   /**
    * Turns the parsed cluster type into the orientation name that DCB.setOrientation accepts; any
    * other enum value becomes "UNKNOWN", which that setter may reject.
    */
   private static String ClusterType(UtilsParser.ClusterType t) {
      switch(t) {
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
    * Defines a VSAM-style cluster: a file-based cluster must not exist yet and gets an empty file,
    * while a VDB or VSQL cluster only gets a name under the first library. Indexed, numbered and
    * variable clusters are then opened once for WRITE through COBOLFile, and the DCB is saved with
    * organization VS.
    */
   private static int createCluster(UtilsParser.AMSOperation op) {
      int RC = 0;
      String found = null;

      boolean isVDBorVSQL = false;
      // The protocol text is split on ':'; "VDB:" yields "VDB", pieces of one character or fewer
      // are skipped and unknown names are ignored. This DCB only serves to test for VDB or VSQL.
      if(op.protocol != null && !op.protocol.isEmpty()) {
         DCB vdbDCB = DCBFactory.getInstance(op.outDSN,null,true);
         for(String aProto : op.protocol.split(":")) {
            if(aProto.length() > 1) {
               try {
                  vdbDCB.addProtocol(aProto);
               } catch (DCB.InvalidDCBException e) {}
            }
         }
         isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
      }

      if(!isVDBorVSQL) {
         // Any existing alternative in any library means the cluster already exists, and the
         // define fails with 8 before anything is created.
         for (String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
            if (RC != 0 || found != null) break;
            for (String oneDataLib : Utils.DataLib(true)) {
               String path = oneDataLib + File.separator + alts;
               File f = new File(path);
               if (f.exists()) {
                  RC = 8;
                  Utils.log(false, "HCI246E", new Object[]{op.outDSN});
                  return RC;
               }
            }
         }

         // Creates the parent directories and an empty file for the first alternative in the first
         // library; any exception sets RC 8 and leaves found null.
         for (String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
            if (RC != 0 || found != null) break;
            for (String oneDataLib : Utils.DataLib(true)) {
               String path = oneDataLib + File.separator + alts;
               File f = new File(path);
               File p = f.getParentFile();
               try {
                  if (p != null) {
                     p.mkdirs();
                  }
                  f.createNewFile();
                  found = path;
                  break;
               } catch (Exception e) {
                  RC = 8;
                  Utils.log(false, "HCI221D", new Object[]{path});
                  break;
               }
            }
         }
      }
      else {
         // VDB and VSQL clusters are not files, so the path is just the first library plus the
         // DSN, or the bare DSN when no library is configured.
         String[] datalibs = Utils.DataLib(true);
         if(datalibs.length > 0) {
            found = datalibs[0] + File.separator + op.outDSN;
         }
         else {
            found = op.outDSN;
         }
      }

      if(found == null) {
         Utils.log(false, "HCI233E", new Object[] { op.outDSN } );
      }
      else {
         boolean created = false;

         // Non-VDB NONINDEXED clusters and every LINEAR cluster need no COBOLFile; the empty file
         // and a DCB are enough.
         if((!isVDBorVSQL && op.type == UtilsParser.ClusterType.NONINDEXED) || op.type == UtilsParser.ClusterType.LINEAR) {
            created = true;
         }
         else {
            DCB.Orientation type;
            if(op.type == UtilsParser.ClusterType.NONINDEXED || op.type == UtilsParser.ClusterType.LINEAR) {
               type = DCB.Orientation.NONINDEXED;
            }
            else if (op.type == UtilsParser.ClusterType.NUMBERED) {
               type = DCB.Orientation.NUMBERED;
            }
            else {
               type = DCB.Orientation.INDEXED;
            }

            COBOLFile cobolFile = null;
            try {
               int recordMinimum;
               DCB.RecordFormat recfm;

               // For exactly "MF3:" or "MF8:" the format is always variable with the average as
               // minimum; otherwise RECORDSIZE(80 80) gives fixed with minimum 80 and
               // RECORDSIZE(50 200) gives variable with minimum 50.
               if("MF3:".equals(op.protocol) || "MF8:".equals(op.protocol)) {
                  recordMinimum = op.recordAverage;
                  recfm = DCB.RecordFormat.V;
               }
               else {
                  if(op.recordAverage.equals(op.recordMaximum)) {
                     recordMinimum = op.recordMaximum;
                     recfm = DCB.RecordFormat.F;
                  }
                  else {
                     recordMinimum = op.recordAverage;
                     recfm = DCB.RecordFormat.V;
                  }
               }

               Integer[] keyOffset = null;
               Integer[] keyLength = null;

               // Each KEYS entry is a pair stored as length first, offset second, so KEYS(8 0)
               // gives length 8 at offset 0.
               if(op.keys != null) {
                  keyLength = new Integer[op.keys.size()];
                  keyOffset = new Integer[op.keys.size()];
                  for(int i = 0; i < op.keys.size(); i++) {
                     keyLength[i] = op.keys.get(i).get(0);
                     keyOffset[i] = op.keys.get(i).get(1);
                  }
               }

               cobolFile = new COBOLFile(type,recfm,op.protocol,found,recordMinimum,op.recordMaximum,keyOffset,keyLength);
            }
            catch(NoClassDefFoundError e) {
               Utils.log(false, "HCI001I", new Object[]{"Exception creating COBOL file: " + e.toString()});
               Utils.log(false, "HCI243S", new Object[]{op.outDSN});
               return 16;
            }

            try {
               // Opening for WRITE and closing at once is what creates the indexed, numbered or
               // variable cluster; a failed open returns 16 with the status explained for a
               // define.
               if(!cobolFile.open(COBOLFile.Mode.WRITE)) {
                  Utils.log(false, "HCI221D", new Object[]{found});
                  Utils.log(false, "HCI243S", new Object[]{op.outDSN});
                  Utils.log(false,"HCI001S",new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(cobolFile.getStatus(), 1)});
                  return 16;
               }
               cobolFile.close();
               created = true;
            }
            catch(RuntimeException e) {
               Utils.log(false, "HCI221D", new Object[]{found});
               Utils.log(false, "HCI243S", new Object[]{op.outDSN});
               Utils.log(false, "HCI001S", new Object[]{e.getMessage()});
               return 16;
            }
         }

         if(created) {
            // The DCB is fetched with the create flag true and described as organization VS with
            // the cluster type as orientation; an orientation the DCB rejects is ignored.
            DCB vsamDCB = DCBFactory.getInstance(op.outDSN,found,true);

            vsamDCB.setOrganization(DCB.Organization.VS);
            try {
               vsamDCB.setOrientation(ClusterType(op.type));
            }
            catch (DCB.InvalidDCBException e) {}

            // The minimum set here is replaced below by the average, so a fixed RECORDSIZE(80 80)
            // ends with minimum 80 and a variable one with its average.
            if(op.recordAverage.equals(op.recordMaximum)) {
               vsamDCB.setRecordFormat(DCB.RecordFormat.F);
               vsamDCB.setRecordMinimum(op.recordMaximum);
            } else {
               vsamDCB.setRecordFormat(DCB.RecordFormat.V);
               vsamDCB.setRecordMinimum(1);
            }

            if(op.protocol != null && !op.protocol.isEmpty()) {
               try {
                  vsamDCB.setProtocol(op.protocol);
               } catch (DCB.InvalidDCBException e) {
                  Utils.log(false, "HCI001S",new Object[] {"INVALID PROTOCOL(" + op.protocol + ")"});
               }
            }

            vsamDCB.setRecordMinimum(op.recordAverage);
            vsamDCB.setRecordAverage(op.recordAverage);
            vsamDCB.setRecordMaximum(op.recordMaximum);

            // Key arrays are stored only when the orientation is INDEXED; keys given for other
            // types are dropped.
            if(vsamDCB.getOrientation() == DCB.Orientation.INDEXED && op.keys != null) {
               Integer[] keyLengths = new Integer[op.keys.size()];
               Integer[] keyOffsets = new Integer[op.keys.size()];
               int i = 0;
               for (ArrayList<Integer> keyPair : op.keys) {
                  keyLengths[i] = keyPair.get(0);
                  keyOffsets[i] = keyPair.get(1);
                  i++;
               }
               vsamDCB.setKeyOffset(keyOffsets);
               vsamDCB.setKeyLength(keyLengths);
            }

            vsamDCB.setReuse(op.reuse);

            // One leading and one trailing single quote are removed, so CHARSET('UTF-8') becomes
            // UTF-8; an empty or unsupported name logs a warning, keeps the DCB without a charset
            // and raises RC to 4.
            if(op.charset != null && op.charset.length() > 0) {
               if(op.charset != null && op.charset.charAt(0) == '\'') {
                  op.charset = op.charset.substring(1);
               }
               if(op.charset.length() > 0 && op.charset.charAt(op.charset.length() - 1) == '\'') {
                  op.charset = op.charset.substring(0,op.charset.length() - 1);
               }
               try {
                  if(op.charset.length() == 0 || !Charset.isSupported(op.charset)) {
                     Utils.log(false,"HCI229W",new Object[] { op.charset });
                     RC = 4;
                  }
                  else {
                     vsamDCB.setCharset(op.charset);
                  }
               }
               catch(IllegalCharsetNameException e) {
                  Utils.log(false,"HCI229W",new Object[] { op.charset });
                  RC = 4;
               }
            }

            // A damaged save turns RC into 8, overriding a charset warning's 4.
            vsamDCB.saveDCB();
            if(vsamDCB.isDamaged()) {
               RC = 8;
               Utils.log(false, "HCI221D", new Object[]{found});
            }
         }
      }
      return RC;
   }

   /**
    * Defines an alternate index over an existing indexed base cluster: the new keys are appended
    * to the base DCB's alternate-key arrays, the base is reopened with them, and on success both
    * the base DCB and a new AIX DCB are saved.
    */
   private static int createAix(UtilsParser.AMSOperation op) {
      int RC = 0;
      String foundBase = null;
      String foundIndex = null;

      // RELATE must be given and must name a different dataset, compared ignoring case; otherwise
      // 8 is returned.
      if (op.outDSN == null || op.relate == null || op.relate.equalsIgnoreCase(op.outDSN)) {
         RC = 8;
         Utils.log(false, "HCI249E", new Object[] { op.relate == null ? "empty" : op.relate });
         return RC;
      }

      boolean isVDBorVSQL = false;
      // Unlike createCluster, every ':'-separated piece is offered to addProtocol, with invalid
      // ones ignored.
      if(op.protocol != null && !op.protocol.isEmpty()) {
         DCB vdbDCB = DCBFactory.getInstance(op.outDSN, null, true);
         for(String aProto : op.protocol.split(":")) {
            try {
               vdbDCB.addProtocol(aProto);
            } catch (DCB.InvalidDCBException e) {}
         }
         isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
      }

      if(!isVDBorVSQL) {
         String baseDataLib = null;
         // The base is the first alternative found in any library, and its library is kept so a
         // new AIX file is placed beside it.
         for (String alts : Utils.alternativeDSNPaths(op.relate, false)) {
            if (RC != 0 || foundBase != null) break;
            for (String oneDataLib : Utils.DataLib(true)) {
               String path = oneDataLib + File.separator + alts;
               File f = new File(path);
               if (f.exists()) {
                  foundBase = path;
                  baseDataLib = oneDataLib;
                  break;
               }
            }
         }
         if (foundBase == null) {
            RC = 8;
            Utils.log(false, "HCI249E", new Object[] { op.relate });
            return RC;
         }

         // An AIX file that already exists in any library is reused as is.
         for (String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
            if (RC != 0 || foundIndex != null) break;
            for (String oneDataLib : Utils.DataLib(true)) {
               String path = oneDataLib + File.separator + alts;
               File f = new File(path);
               if (f.exists()) {
                  foundIndex = path;
                  break;
               }
            }
         }

         // Otherwise the AIX path is built in the base's library; for the exact protocol "ACU:" a
         // name ending in ".IDX" becomes a hard link to an existing ".vix" file of the same name,
         // for example X.IDX to X.vix.
         if(foundIndex == null) {
            for (String alts : Utils.alternativeDSNPaths(op.outDSN, false)) {
               if (RC != 0 || foundIndex != null) break;
               String path = baseDataLib + File.separator + alts;
               File f = new File(path);
               File p = f.getParentFile();
               try {
                  if (p != null) {
                     p.mkdirs();
                  }
                  if ("ACU:".equals(op.protocol) && path.endsWith(".IDX")) {
                     String pathVix = path.replace(".IDX",".vix");
                     if (new File(pathVix).exists() && !f.exists()) {
                        Path idxPath = Paths.get(path);
                        Path vixPath = Paths.get(pathVix);
                        Files.createLink(idxPath, vixPath);
                     }
                  }
                  // foundIndex is set even when no file was created, so later steps depend only on
                  // the path.
                  foundIndex = path;
               } catch (Exception e) {
                  RC = 8;
                  Utils.log(false, "HCI221D", new Object[]{path});
               }
            }
         }
      }
      else {
         // For VDB or VSQL both names are placed under the first library, or used bare when no
         // library is configured, without checking the disk.
         String[] datalibs = Utils.DataLib(true);
         if(datalibs.length > 0) {
            foundIndex = datalibs[0] + File.separator + op.outDSN;
            foundBase = datalibs[0] + File.separator + op.relate;
         }
         else {
            foundIndex = op.outDSN;
            foundBase = op.relate;
         }
      }

      if (foundIndex == null) {
         Utils.log(false, "HCI233E", new Object[]{op.outDSN});
         RC = 8;
      }
      else {
         // The base DCB must already be on disk and INDEXED, and KEYS must be given; each failure
         // returns 16 without changing anything.
         DCB baseDCB = DCBFactory.getInstance(op.relate, foundBase, true);

         if (!baseDCB.onDisk()) {
            Utils.log(false, "HCI249S", new Object[]{"RELATED CLUSTER DOES NOT EXIST", op.relate});
            return 16;
         }

         if (baseDCB.getOrientation() != DCB.Orientation.INDEXED) {
            Utils.log(false, "HCI249S", new Object[]{"RELATED CLUSTER IS NOT AN INDEXED FILE", op.relate});
            return 16;
         }

         if (op.keys == null) {
            Utils.log(false, "HCI249S", new Object[]{"BAD KEY SPECIFICATION", op.outDSN});
            return 16;
         }

         Integer[] aixKeyLengths = new Integer[op.keys.size()];
         Integer[] aixKeyOffsets = new Integer[op.keys.size()];
         int i = 0;
         for (ArrayList<Integer> keyPair : op.keys) {
            aixKeyLengths[i] = keyPair.get(0);
            aixKeyOffsets[i] = keyPair.get(1);
            // A zero length or a key running past the base LRECL is rejected: with LRECL 100,
            // offset 90 and length 20 end at 110 and return 16.
            if (aixKeyLengths[i] == 0 || aixKeyOffsets[i] + aixKeyLengths[i] > baseDCB.getLrecl()) {
               Utils.log(false, "HCI249S", new Object[]{"BAD KEY SPECIFICATION", op.outDSN});
               return 16;
            }
            // A new key whose offset and length both equal an existing alternate key of the base
            // is a duplicate and returns 16.
            if (baseDCB.getAltKeyOffsets() != null) {
               for (int j = 0; j < baseDCB.getAltKeyOffsets().length; j++) {
                  if (baseDCB.getAltKeyOffsets()[j].equals(aixKeyOffsets[i]) &&
                          baseDCB.getAltKeyLengths()[j].equals(aixKeyLengths[i])) {
                     Utils.log(false, "HCI249S", new Object[]{"DUPLICATE KEY SPECIFICATION AS INDICATED IN DCB", op.outDSN});
                     return 16;
                  }
               }
            }
            i++;
         }

         // New key lengths are appended after the existing ones; existing [10] plus new keys of
         // lengths 5 and 6 gives [10, 5, 6]. The offset, duplicate and group arrays below are
         // extended the same way and in the same order.
         Integer[] old = baseDCB.getAltKeyLengths();
         int oldn;
         if (old != null) {
            oldn = old.length;
         } else {
            oldn = 0;
         }
         Integer[] tmp = new Integer[oldn + op.keys.size()];
         if (oldn > 0) {
            System.arraycopy(old, 0, tmp, 0, oldn);
         }
         for (ArrayList<Integer> keyPair : op.keys) {
            tmp[oldn++] = keyPair.get(0);
         }
         baseDCB.setAltKeyLengths(tmp);

         old = baseDCB.getAltKeyOffsets();
         if (old != null) {
            oldn = old.length;
         } else {
            oldn = 0;
         }
         tmp = new Integer[oldn + op.keys.size()];
         if (oldn > 0) {
            System.arraycopy(old, 0, tmp, 0, oldn);
         }
         for (ArrayList<Integer> keyPair : op.keys) {
            tmp[oldn++] = keyPair.get(1);
         }
         baseDCB.setAltKeyOffsets(tmp);

         Boolean[] oldb = baseDCB.getAltKeyDuplicates();
         if (oldb != null) {
            oldn = old.length;
         } else {
            oldn = 0;
         }
         Boolean[] tmpb = new Boolean[oldn + op.keys.size()];
         if (oldn > 0) {
            System.arraycopy(oldb, 0, tmpb, 0, oldn);
         }
         // Every new key allows duplicates unless UNIQUEKEY was given.
         for (int k = 0; k < op.keys.size(); k++) {
            tmpb[oldn++] = !op.unique;
         }
         baseDCB.setAltKeyDuplicates(tmpb);

         old = baseDCB.getAltKeyGroups();
         if (old != null) {
            oldn = old.length;
         } else {
            oldn = 0;
         }
         tmp = new Integer[oldn + op.keys.size()];
         if (oldn > 0) {
            System.arraycopy(old, 0, tmp, 0, oldn);
         }
         // A single new key gets group -1; several new keys share one group one above the highest
         // existing group, so existing groups [-1, 0] give both new keys group 1.
         int grpn = -1;
         if (op.keys.size() > 1) {
            for (int k = 0; k < oldn; k++) {
               if (old[k] > grpn) {
                  grpn = old[k];
               }
            }
            grpn++;
         }

         for (int i2 = 0; i2 < op.keys.size(); i2++) {
            tmp[oldn++] = grpn;
         }
         baseDCB.setAltKeyGroups(tmp);

         baseDCB.toString();

         // The base loses any relate and lists the AIX as an associate, so DELETE of the base can
         // remove the AIX DCB too.
         baseDCB.setRelate(null);
         baseDCB.addAssociate(op.outDSN);

         COBOLFile cobolFile = null;
         try {
            cobolFile = new COBOLFile(baseDCB);
         } catch (NoClassDefFoundError e) {
            Utils.log(false, "HCI001I", new Object[]{"Exception creating COBOL file: " + e.toString()});
            Utils.log(false, "HCI243S", new Object[]{op.outDSN});
            return 16;
         }

         try {
            COBOLFile.Mode mode;
            // A reusable base is opened for WRITE, otherwise for READWRITE; only after this open
            // succeeds are the base and AIX DCBs saved, so a failed open leaves both unchanged on
            // disk.
            if (baseDCB.isReuseable()) {
               mode = COBOLFile.Mode.WRITE;
            } else {
               mode = COBOLFile.Mode.READWRITE;
            }
            if (cobolFile.open(mode)) {
               cobolFile.close();
               baseDCB.saveDCB();

               // The AIX DCB starts as a copy of the base, takes its own name, path and keys,
               // relates to the base, and drops the alternate-key arrays and associates so it does
               // not describe the base's other indexes.
               DCB idxDCB = DCBFactory.getInstance(op.outDSN, foundIndex,false);
               idxDCB.merge(baseDCB);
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

               if(op.protocol != null && !op.protocol.isEmpty()) {
                  try {
                     idxDCB.setProtocol(op.protocol);
                  } catch (DCB.InvalidDCBException e) {
                     Utils.log(false, "HCI001S",new Object[] {"INVALID PROTOCOL(" + op.protocol + ")"});
                  }
               }

               idxDCB.saveDCB();
            } else {
               // A failed open returns 16 with the status explained for DEFINE AIX.
               RC = 16;
               Utils.log(false, "HCI221D", new Object[]{foundIndex});
               Utils.log(false, "HCI243S", new Object[]{op.outDSN});
               Utils.log(false, "HCI001S", new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(cobolFile.getStatus(), 2)});
            }
         } catch (RuntimeException e) {
            RC = 16;
            Utils.log(false, "HCI221D", new Object[]{foundIndex});
            Utils.log(false, "HCI243S", new Object[]{op.outDSN});
            Utils.log(false, "HCI001S", new Object[]{e.getMessage()});
         }

      }
      return RC;
   }

   /**
    * Defines a path over an existing VDB alternate index: checks that the path name is new and the
    * AIX exists once, derives a path DCB from the AIX, validates the base, records the path as an
    * associate of both, and saves all three DCBs only if the AIX opens.
    */
   private static int createPath(UtilsParser.AMSOperation op) {
      int RC = 0;

      // Path name and AIX name must both be given and must differ, ignoring case.
      if (op.outDSN == null || op.pathDSN == null || op.outDSN.equalsIgnoreCase(op.pathDSN)) {
         RC = 8;
         Utils.log(false, "HCI292E", new Object[] { op.outDSN });
         return RC;
      }

      String[] datalibs = Utils.DataLib(true);
      DCB idxDCB = null;

      // Check that output DSN doesn't already exists, make sure path's base exists
      for (String aDataLib : datalibs) {
         // See if path DSN exists, but be sure only found once
         if (DCB.exists(op.outDSN, aDataLib + File.separator + op.outDSN)) {
            RC = 8;
            Utils.log(false, "HCI293E", new Object[] { op.outDSN });
            return RC;
         }
         // The AIX must be found in exactly one library; a second hit returns 8.
         if (DCB.exists(op.pathDSN, aDataLib + File.separator + op.pathDSN)) {
            if (idxDCB != null) {
               RC = 8;
               Utils.log(false, "HCI293E", new Object[] { op.pathDSN });
               return RC;
            }
            idxDCB = DCBFactory.getInstance(op.pathDSN, aDataLib + File.separator + op.pathDSN);
         }
      }
      // Make sure path exists
      if (idxDCB == null) {
         RC = 8;
         Utils.log(false, "HCI294E", new Object[]{op.pathDSN});
         return RC;
      }

      idxDCB.loadDCB(false);
      // Only an undamaged VS, INDEXED AIX that has a relate and the VDB protocol can carry a path.
      if (idxDCB.isDamaged() || idxDCB.getOrganization() != DCB.Organization.VS ||
              idxDCB.getOrientation() != DCB.Orientation.INDEXED || idxDCB.getRelate() == null ||
              !idxDCB.hasProtocol(DCB.Protocol.VDB)) {
         RC = 8;
         Utils.log(false, "HCI294E", new Object[]{op.pathDSN});
         return RC;
      }

      DCB pathDCB = DCBFactory.getInstance(idxDCB);
      EnumSet<DCB.Protocol> saveProto = idxDCB.getProtocols();
      pathDCB.setDatasetName(op.outDSN);
      // The path's location replaces every occurrence of the AIX name in the AIX path, so
      // /lib/BASE.AIX becomes /lib/BASE.PATH for PATH name BASE.PATH.
      pathDCB.setDatasetNamePath(idxDCB.getDatasetNamePath().replace(op.pathDSN, op.outDSN));
      pathDCB.setAssociates(null);
      pathDCB.setRelate(op.pathDSN);

      // The AIX protocols are captured before the DCB is edited and then added to the path DCB.
      if (saveProto != null) {
         Iterator<DCB.Protocol> iter = saveProto.iterator();
         while (iter.hasNext()) {
            pathDCB.addProtocol(iter.next());
         }
      }

      // The base is found by putting the AIX's relate name in place of the AIX name in its path,
      // and must be a VS, INDEXED, VDB cluster with no relate of its own.
      DCB baseDCB = DCBFactory.getInstance(idxDCB.getRelate(),
              idxDCB.getDatasetNamePath().replace(op.pathDSN, idxDCB.getRelate()));
      baseDCB.loadDCB(false);
      if (baseDCB.isDamaged() || baseDCB.getOrganization() != DCB.Organization.VS ||
              baseDCB.getOrientation() != DCB.Orientation.INDEXED || baseDCB.getRelate() != null ||
              !baseDCB.hasProtocol(DCB.Protocol.VDB)) {
         RC = 8;
         Utils.log(false, "HCI290E", new Object[]{idxDCB.getRelate()});
         return RC;
      }

      baseDCB.addAssociate(op.outDSN);

      idxDCB.addAssociate(op.outDSN);

      // Try to create the VDB
      COBOLFile idxFile = new COBOLFile(idxDCB);
      // The DCBs are saved only when the AIX opens. A failed open returns RC 8.
      if (idxFile.open(COBOLFile.Mode.WRITE)) {
         idxFile.close();

         // Ok save new changes to DCBs
         baseDCB.saveDCB();
         idxDCB.saveDCB();
         pathDCB.saveDCB();
      } else {
         RC = 8;
         Utils.log(false, "HCI243S", new Object[]{op.outDSN});
         Utils.log(false, "HCI001S", new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(idxFile.getStatus(), 0)});
      }
      return RC;
   }

   /**
    * Needs at least two characters; "C:\data" returns true, so such a path is not split on ':'
    * into protocols.
    */
   private static boolean startsWithAWindowsDriveLetter(String pathOrDatasetName) {
      return pathOrDatasetName.charAt(1) == ':';
   }

   /**
    * Checks a PRINT command without printing any record: resolves output and input, optionally
    * reads up to COUNT records to see whether they exist, and always writes a notice to SYSPRINT
    * that PRINT was ignored.
    */
   public static int print(UtilsParser.AMSOperation op) {
      DCB inDCB = null;
      DCB outDCB = null;
      COBOLFile inCF = null;
      PrintStream outPS = null;

      NextDCB nid = new NextDCB(op);

      if (!nid.isDDDsnIteratorPresent()) {
         Utils.log(false, "HCI001E", new Object[] { "SYNTAX ERROR IN PRINT COMMAND" });
         return 8;
      }

      // NextDCB hands out the output side first, so this call consumes OUTFILE or OUTDATASET
      // before any input.
      if (nid.hasNext())
         outDCB = nid.next();
      // After the output call hasNext depends on the inputs, so a command without input returns
      // 16.
      if (!nid.hasNext()) {
         Utils.log(false, "HCI250S", new Object[0]);
         return 16;
      }
      inDCB = nid.next();
      // An unresolved input returns 16 when the single input DD had no assignment, 4 when a
      // positive COUNT was asked for, and 0 otherwise.
      if(inDCB == null) {
         if (nid.ddNameMismatch) {
            return 16;
         } else if(op.printCount != null && op.printCount > 0) {
            return 4;
         }
         return 0;
      }

      // A missing LRECL is tolerated only when checkLrecl sets it to 80 and returns false;
      // otherwise the command returns 12.
      if (inDCB.getLrecl() == null && checkLrecl(inDCB)) {
         Utils.log(true, "HCI001E", new Object[]{"Input DCB LRECL is null"});
         return 12;
      }
      int rc = 0;

      outPS = Utils.SYSPRINT;
      if(op.printCount != null) {
         int count = op.printCount;
         Boolean accessRandom = null;
         // Indexed-to-indexed and numbered input are read with accessRandom false; other inputs
         // pass null and keep COBOLFile's default.
         if(inDCB.isOrientation(DCB.Orientation.INDEXED) && outDCB != null && outDCB.isOrientation(DCB.Orientation.INDEXED) || inDCB.isOrientation(DCB.Orientation.NUMBERED)) {
            accessRandom = false;
         }
         inCF = new COBOLFile(inDCB);
         if(!inCF.open(COBOLFile.Mode.READ, accessRandom)) {
            Utils.log(false, "HCI234E", new Object[]{inDCB.getDatasetNamePath()});
            Utils.log(false,"HCI001S",new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(inCF.getStatus(), 3)});
            rc = 8;
            return rc;
         }
         // The buffer size falls back from block size to maximum record size to 4096, though read
         // replaces the array with each record.
         Integer inblksize = inDCB.getBlksize();
         if(inblksize == null) {
            inblksize = inDCB.getRecordMaximum();
         }
         if(inblksize == null) {
            inblksize = 4096;
         }

         byte[] inrecord = new byte[inblksize];
         int readRecord = 0;
         // Reads until COUNT records are seen or the input ends; COUNT(10) over 7 records returns
         // 4 and writes the range message to SYSPRINT.
         while((count > readRecord) && ((inrecord = inCF.read()) != null)) {
            readRecord++;
         }
         if (readRecord >= count) {
            rc = 0;
         } else {
            rc = 4;
            if(outPS != null) {
               outPS.writeBytes("IDCAM230E REQUESTED RANGE END BEYOND END OF DATA SET".getBytes());
               outPS.println();
            }
         }
      }
      if(outPS != null) {
         outPS.writeBytes("The PRINT command has been ignored".getBytes());
         outPS.println();
      }

      return rc;
   }

   /**
    * Sets LRECL to 80 and returns false only when the dataset file exists and its file name
    * appears in the CTLCARDS system property; in every other case, including any exception, it
    * returns true.
    */
   private static boolean checkLrecl(DCB inDCB) {
      String ctlCards = System.getProperty("CTLCARDS", "");
      String datasetPath = inDCB.getDatasetNamePath();

      if (!ctlCards.isEmpty() && datasetPath != null) {
         try {
            File file = new File(datasetPath);
            boolean fileExists = file.exists();
            boolean containsFile = ctlCards.contains(file.getName());
            if(fileExists && containsFile) {
               inDCB.setLrecl(80);
               return false; // lrecl check skipped
            }
         } catch (Exception e) {
         }
      }

      return true;
   }

   /**
    * Lists catalog entries. In DCB database mode it requires every entry to exist, displays the
    * first one found in a library (with generation names for a GDG) and returns; otherwise it only
    * tests existence, returning 0 if any entry was found and 4 if none.
    */
   public static int listCat(UtilsParser.AMSOperation op) {
      boolean found = false;

      boolean isTapeCatalog = Utils.UtilArgs != null && Utils.UtilArgs.contains("TAPE");
      try {
         if(DCBFactory.isModeDcbDB()) {
            for (String oneEntry : op.inDSNs) {
               // The first entry that does not exist returns 8, even if earlier entries existed.
               if (!DCB.exists(oneEntry, null)) {
                  return 8;
               }
               found = true;

               List<String> dataLibs = Arrays.asList(Utils.DataLib(true));
               if (isTapeCatalog) {
                  dataLibs = EBPConfig.getEBPTapeLibs();
               }

               String path = "";
               File foundFile = null;

               for (String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
                  for (String oneDataLib : dataLibs) {
                     path = oneDataLib + File.separator + alts;
                     foundFile = new File(path);
                     if (foundFile.exists()) {
                        // The first existing alternative in any library is displayed and ends the
                        // whole command with 0, so later entries are not listed.
                        DCB dcb = DCBFactory.getInstance(oneEntry, path, false, isTapeCatalog);

                        dcb.loadDCB(false);

                        displayDCBInfo(dcb);

                        if (dcb.isOrganization(DCB.Organization.GDG) && foundFile.exists() && foundFile.isDirectory()) {
                           // For a GDG directory the count and each child, named entry.childName,
                           // are logged.
                           Utils.log(false, "HCI001I", new Object[]{"GDG has " + Arrays.asList(foundFile.listFiles()).size() + " generation(s)"});
                           for (File generation : foundFile.listFiles()) {

                              Utils.log(false, "HCI001I", new Object[]{oneEntry + "." + generation.getName()});
                           }
                        }
                        return 0;
                     }
                  }
               }

               // Not found in the data libraries: use the entry name itself
               DCB dcb = DCBFactory.getInstance(oneEntry, oneEntry, false, isTapeCatalog);

               dcb.loadDCB(false);

               // Entries found only under their own name are displayed when their organization is
               // VS, and the loop goes on to the next entry.
               if (dcb.getOrganization() == DCB.Organization.VS) {
                  displayDCBInfo(dcb);
               }
            }
         } else {
            for (String oneEntry : op.inDSNs) {
               pfor3:
               for (String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
                  // found is shared across entries, so after the first hit the remaining entries
                  // skip their loops.
                  if (found)
                     break;
                  for (String oneDataLib : Utils.DataLib(true)) {
                     String path = oneDataLib + File.separator + alts;
                     if(DCB.exists(oneEntry,path)) {
                        found = true;
                        break pfor3;
                     }
                  }
               }
            }
         }
      }
      catch (Exception e) {
         Utils.log(false, "HCI001E", new Object[]{e.getMessage()});
         return 8;
      }

      return found?0:4;
   }

   /**
    * Iterator that yields the output DCB on the first call and input DCBs afterwards. Inputs come
    * from INFILE DD names when given, otherwise from INDATASET names, and a DD resolving to
    * several '+'-separated paths is walked through concatIterator before the next DD.
    */
   private static class NextDCB implements Iterator<DCB>{
      private UtilsParser.AMSOperation op = null;
      private Iterator<String> dddsnIterator = null;
      private Iterator<String> concatIterator = null;
      /**
       * True when the inputs are DD names rather than dataset names.
       */
      private boolean areFiles = false;
      private boolean handlingInput = false;
      private String currentFile = null;
      /**
       * Set when the single input DD, or the sysut1 property, is assigned NUL or /dev/null; REPRO
       * then skips null input DCBs instead of failing.
       */
      private boolean isDummyInFile = false;
      /**
       * Set when the single input DD has no system property at all; PRINT uses it to return 16.
       */
      private boolean ddNameMismatch = false;

      public NextDCB(UtilsParser.AMSOperation op) {
         this.op = op;
         concatIterator = null;
         handlingInput = false;

         if (op.inFiles != null && op.inFiles.size() > 0) {
            dddsnIterator = op.inFiles.iterator();
            areFiles = true;

            // These checks run only with exactly one input DD; the DD name is looked up
            // lower-cased, so INFILE(INDD) reads the property indd.
            if (op.inFiles.size() == 1) {
               if (System.getProperty("sysut1") != null && (System.getProperty("sysut1").equalsIgnoreCase("NUL") || System.getProperty("sysut1").equalsIgnoreCase("/dev/null"))) {
                  isDummyInFile = true;
               }

               String inFileName = Objects.toString(System.getProperty(op.inFiles.get(0).toLowerCase()),"");

               if (inFileName.equalsIgnoreCase("NUL") || inFileName.equalsIgnoreCase("/dev/null")){
                  isDummyInFile = true;
               } else if (inFileName.equalsIgnoreCase("")) {
                  ddNameMismatch = true;
               }
            }


         } else if (op.inDSNs != null && op.inDSNs.size() > 0) {
            dddsnIterator = op.inDSNs.iterator();
            areFiles = false;
         }
      }

      public void remove() {}

      /**
       * Always true before the output has been handed out; afterwards it checks the concatenation,
       * then the main iterator. Callers must check isDDDsnIteratorPresent first.
       */
      public boolean hasNext() {
         if (!handlingInput)
            return true;
         if (concatIterator != null) {
            if (concatIterator.hasNext())
               return true;
            concatIterator = null;
         }
         return dddsnIterator.hasNext();
      }

      public boolean isDDDsnIteratorPresent() {
         return (dddsnIterator != null);
      }

      /**
       * Resolves a path or dataset name with optional protocol prefix to a DCB. An existing file
       * wins, then a catalogued DCB of an accepted protocol; with suggest set, a DCB for the first
       * candidate path is returned even though nothing exists, and otherwise null.
       */
      private DCB FileToDCB(String pathOrDatasetName, boolean suggest, boolean isTapeDcb) {
         String protocol = "";

         // Leading pieces of more than one character become the protocol: "vdb:ec:DATA.SET" gives
         // "VDB:EC:" and name DATA.SET, while one-character pieces are dropped.
         if(!startsWithAWindowsDriveLetter(pathOrDatasetName)) {
            String alternatives[] = pathOrDatasetName.split(":");
            if(alternatives.length != 1) {
               for(int i = 0; i < alternatives.length - 1; i++) {
                  if(alternatives[i].length() > 1) {
                     protocol = protocol + alternatives[i].toUpperCase() + ":";
                  }
               }
               pathOrDatasetName = alternatives[alternatives.length - 1];
            }
         }

         String datasetName = new File(pathOrDatasetName).getName();
         String[] alternatives = null;
         String[] datalibs = null;

         // A name starting with the separator, or with it as third character as in "C:\x" where
         // the separator is '\', is taken as a full path and used once with no library.
         if(pathOrDatasetName.length() > 2 && (pathOrDatasetName.charAt(0) == File.separatorChar || pathOrDatasetName.charAt(2) == File.separatorChar)) {
            alternatives = new String[] { pathOrDatasetName };
            datalibs  = new String[] { "" };
         }
         else {
            alternatives = Utils.alternativeDSNPaths(pathOrDatasetName, false);
            datalibs = Utils.DataLib(true);
         }

         boolean found = false;

         for (String alts : alternatives) {
            if(found) break;
            for (String oneDataLib : datalibs) {
               String onePath;
               if(oneDataLib.isEmpty()) {
                  onePath = alts;
               }
               else {
                  onePath = oneDataLib + File.separator + alts;
               }
               File foundFile = new File(onePath);
               if (foundFile.exists()) {
                  found = true;
                  DCB inDCB = DCBFactory.getInstance(datasetName, onePath,false, isTapeDcb);
                  // The prefix protocol is applied only when the DCB has none of its own; an
                  // invalid one is logged and ignored.
                  if(!protocol.isEmpty() && inDCB.getProtocol().isEmpty()) {
                     try {
                        inDCB.setProtocol(protocol);
                     }
                     catch(DCB.InvalidDCBException e) {
                        Utils.log(false, "HCI001S",new Object[] {"IDCAM237S FILE ERROR: INVALID PROTOCOL '" + protocol + "'"});
                     }
                  }
                  return inDCB;
               } else if (DCB.exists(datasetName, onePath)) {
                  DCB aDCB = DCBFactory.getInstance(datasetName, protocol + onePath,false);
                  if (aDCB.hasProtocol(DCB.Protocol.VDB) || aDCB.hasProtocol(DCB.Protocol.VSQL)
                          || aDCB.getRelate() != null && (aDCB.hasProtocol(DCB.Protocol.MF8) || aDCB.hasProtocol(DCB.Protocol.EC) || aDCB.getProtocols() == null)) {
                     found = true;
                     return aDCB;
                  }
               }
            }
         }

         // Used for output, so a new dataset lands in the first library under its first
         // alternative name.
         if(!found && suggest) {
            if(datalibs[0].isEmpty()) {
               return DCBFactory.getInstance(datasetName, protocol + alternatives[0]);
            }
            return DCBFactory.getInstance(datasetName, protocol + datalibs[0] + File.separator + alternatives[0]);
         }

         return null;
      }

      public DCB next() {
         /* Handle output */
         if (!handlingInput) {
            // The first call handles the output side and flips handlingInput, so later calls only
            // yield inputs.
            handlingInput = true;

            String oneOutputProtocolPath;
            if (op.outFile != null) {
               currentFile = op.outFile;

               // OUTFILE(SYSPRINT) gets an in-memory line sequential DCB with no path; REPRO
               // writes it to Utils.SYSPRINT.
               if (op.outFile.equalsIgnoreCase("SYSPRINT")) {
                  DCB dcb = null;
                  dcb = DCBFactory.getInstance();
                  dcb.setOrganization(DCB.Organization.PS);
                  dcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
                  dcb.setDatasetName("OUTFILE(SYSPRINT)");
                  return dcb;
               }

               oneOutputProtocolPath = Utils.getDSNProtocolPath(op.outFile);
            } else {
               currentFile = op.outDSN;
               oneOutputProtocolPath = op.outDSN;
            }

            // When the output DD is listed in the GDG card property, its next-generation path
            // replaces both the output path and op.outDSN.
            String ca_dynam_next_gen_path = getGDGParamForCADynamFile(op.outFile, VSE_GDG_PARAM_NEXT_GEN);
            if(ca_dynam_next_gen_path != null) {
               currentFile = op.outFile;
               oneOutputProtocolPath = ca_dynam_next_gen_path;
               op.outDSN = ca_dynam_next_gen_path;
            }

            // A null path yields a null output DCB, which REPRO reports with HCI250S.
            if(oneOutputProtocolPath == null) {
               return null;
            }

            boolean isTapeDCB = false;
            // A property named after the lower-cased DD or DSN plus ".tape" marks the dataset as a
            // tape DCB.
            if(System.getProperty(currentFile.toLowerCase() + ".tape") != null) {
               isTapeDCB = true;
            }

            return FileToDCB(oneOutputProtocolPath, true, isTapeDCB);
         }

         /* Handle Input */
         if (concatIterator != null && concatIterator.hasNext()) {
            return FileToDCB(concatIterator.next(), false, false);
         }
         if (dddsnIterator.hasNext()) {
            String nextItem = dddsnIterator.next();
            currentFile = nextItem;

            boolean isTapeDCB = false;
            if(System.getProperty(currentFile.toLowerCase() + ".tape") != null) {
               isTapeDCB = true;
            }

            concatIterator = null;
            if (areFiles) {

               String ca_dynam_current = getGDGParamForCADynamFile(nextItem, VSE_GDG_PARAM_CURRENT_GEN);

               // SYSIN and SYSIPT become in-memory line sequential DCBs; SYSIPT also takes the
               // command's record maximum and block size.
               if (nextItem.equals("SYSIN")) {
                  DCB aDCB = DCBFactory.getInstance();
                  aDCB.setDatasetName("INFILE(" + nextItem + ")");
                  aDCB.setOrganization(DCB.Organization.PS);
                  aDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
                  return aDCB;
               } else if (nextItem.equals("SYSIPT")) {
                  DCB aDCB = DCBFactory.getInstance();
                  aDCB.setDatasetName("INFILE(" + nextItem + ")");
                  aDCB.setOrganization(DCB.Organization.PS);
                  aDCB.setOrientation(DCB.Orientation.LINESEQUENTIAL);
                  aDCB.setRecordMaximum(op.recordMaximum);
                  aDCB.setBlksize(op.blockSize);
                  return aDCB;
               } else if(ca_dynam_current != null) {
                  return FileToDCB(ca_dynam_current, false, false);
               }

               String manyInputProtocolPaths = Utils.getDSNProtocolPath(nextItem);
               // An unassigned DD or one pointing to NUL or /dev/null is skipped by recursing to
               // the next item; null is returned when none remain.
               if (manyInputProtocolPaths == null || manyInputProtocolPaths.equalsIgnoreCase("NUL") || manyInputProtocolPaths.equalsIgnoreCase("/dev/null")) {
                  return next();
               }
               // A DD assigned "A.DAT+B.DAT" yields A.DAT now and B.DAT on the next call, through
               // concatIterator.
               concatIterator = Arrays.asList(manyInputProtocolPaths.split("\\+")).iterator();
               return FileToDCB(concatIterator.next(), false, isTapeDCB);
            }

            // Dataset-name inputs are resolved without suggestion and never as tape DCBs.
            return FileToDCB(nextItem, false, false);
         }
         return null;
      }

      /**
       * Name of the DD or DSN most recently handed out; REPRO uses it to detect SYSPRINT, SYSIN,
       * SYSIPT and the DISP of the output.
       */
      public String current() {
         return this.currentFile;
      }

      /**
       * Returns the generation path stored for a DD name listed in the GDG card property, matching
       * names ignoring case; null for a null name, an unlisted name, no property, or any
       * exception.
       */
      private String getGDGParamForCADynamFile(String file, String gdgProperty) {
         if (file == null) {
            return null;
         }
         try {
            String ca_dynam_params = System.getProperty(VSE_GDG_PARAM);
            if(ca_dynam_params != null) {
               String[] matchingDDNames = ca_dynam_params.split(",");
               for( String ddName : matchingDDNames ) {
                 if(ddName.toLowerCase().equals(file.toLowerCase())) {
                   return System.getProperty(gdgProperty + ddName.toLowerCase());
                 }
               }
               return null;
            }
            else {
               return null;
            }
         } catch (Exception e) {
            return null;
         }
      }
   }

   /**
    * Logs each DCB attribute that is not null, one message per line; for a GDG the stored limit,
    * empty and scratch flags are added, with "extended" shown as limit above 255.
    */
   public static void displayDCBInfo(DCB dcb) {
      if (dcb == null) {
         Utils.log(false, "HCI001I", new Object[]{"DCB is null - no information to display"});
         return;
      }

      if (dcb.getDatasetName() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Dataset Name: " + dcb.getDatasetName()});
      }

      if (dcb.isOrganization(DCB.Organization.GDG)) {
         try {
            JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
            GDGPropsDTO gdgProp = persistenceDB.getGDGProps(dcb.getDatasetName());
            Utils.log(false, "HCI001I", new Object[]{"GDG Limit: " + gdgProp.gdgLimit});
            Utils.log(false, "HCI001I", new Object[]{"GDG Extended flag: " + (gdgProp.gdgLimit > 255)});
            Utils.log(false, "HCI001I", new Object[]{"GDG Empty flag: " + gdgProp.emptyFlag});
            Utils.log(false, "HCI001I", new Object[]{"GDG Scratch flag: " + gdgProp.scratchFlag});

         } catch (Exception e) {

         }
      }

      if (dcb.getOrganization() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Organization: " + dcb.getOrganization().toString()});
      }

      if (dcb.getOrientation() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Orientation: " + dcb.getOrientation().toString()});
      }

      if (dcb.getRecordFormat() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Record Format: " + dcb.getRecordFormat().toString()});
      }

      if (dcb.getRecordMinimum() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Record Minimum: " + dcb.getRecordMinimum()});
      }

      if (dcb.getRecordAverage() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Record Average: " + dcb.getRecordAverage()});
      }

      if (dcb.getLrecl() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Logical Record Length (LRECL): " + dcb.getLrecl()});
      }

      if (dcb.getBlksize() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Block Size: " + dcb.getBlksize()});
      }

      if (dcb.getProtocols() != null && !dcb.getProtocols().isEmpty()) {
         Utils.log(false, "HCI001I", new Object[]{"Protocols: " + dcb.getProtocol()});
      }

      if (dcb.getBufno() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Buffer Number: " + dcb.getBufno()});
      }

      if (dcb.getBufSize() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Buffer Size: " + dcb.getBufSize()});
      }

      if (dcb.getLimit() != null) {
         Utils.log(false, "HCI001I", new Object[]{"GDG Limit: " + dcb.getLimit()});
      }

      if (dcb.getLabel() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Tape Label: " + dcb.getLabel()});
      }

      if (dcb.getExpdt() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Expiration Date: " + dcb.getExpdt()});
      }

      if (dcb.getReuse() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Reuse: " + (dcb.getReuse() ? "YES" : "NO")});
      }

      if (dcb.getCharset() != null) {
         Utils.log(false, "HCI001I", new Object[]{"Character Set: " + dcb.getCharset()});
      }

      if(dcb.isTapeDCB()) {
         Utils.log(false, "HCI001I", new Object[]{"Catalog Type: TAPE"});
      }
   }

   /**
    * Copies records from one or more inputs into one output. It resolves the output, validates
    * range options, opens the output through COBOLFile or a PrintStream, then reads each input
    * with SKIP, COUNT and FROM/TO limits and writes record by record. Stream input is cut back
    * into records, the last partial fixed record is padded, and counts are logged and added to
    * AccumulateReproRecords.
    */
   public static int repro(UtilsParser.AMSOperation op) {
      DCB outDCB = null, inDCB = null;
      COBOLFile inCF = null, outCF = null;
      InputStream inIS = null;
      PrintStream outPS = null;
      int RC = 0;

      // Relative record number for the next record written to a NUMBERED output, starting at 1.
      int outrrn = 1;

      NextDCB nid = new NextDCB(op);

      if (!nid.isDDDsnIteratorPresent()) {
         Utils.log(false, "HCI001E", new Object[] { "SYNTAX ERROR IN REPRO COMMAND" });
         return 8;
      }

      if (nid.hasNext())
         outDCB = nid.next();
      if (outDCB == null) {
         Utils.log(false, "HCI250S", new Object[0]);
         return 16;
      }

      // Outputs taken from standard labels get the configured default DCB properties merged in
      // before defaults are applied.
      if (Utils.checkIfFilePathIsFromStandardLabels(outDCB.getDatasetNamePath())) {
         Properties dcbProperties = EBPConfig.getDCBProperties();

         outDCB.mergeDefaultAttributes(dcbProperties);

         outDCB.setDefaultAttributes();
      }

      // When the ~GDG property names a base path, its GDG attributes are merged into the output
      // DCB and the DCB is saved at once.
      String gdg = System.getProperty("~GDG");
      if(gdg != null) {
         String datasetName = new File(gdg).getName();
         DCB baseDCB = DCBFactory.getInstance(datasetName,gdg,false, outDCB.isTapeDCB());
         outDCB.mergeGDG(baseDCB);
         outDCB.saveDCB();
      }

         // Start and end must use the same kind of range; FROMADDRESS with TOKEY, for example,
         // returns 16.
         if((op.fromAddress != null && (op.toKey != null || op.toNumber != null)) || (op.fromKey != null && (op.toAddress != null || op.toNumber != null)) || (op.fromNumber != null && (op.toAddress != null || op.toKey != null))) {
            Utils.log(false, "HCI295S", new Object[0]);
            return 16;
         }
      try {
         // Hex and binary forms become decimal text; a conversion error is only logged, and the
         // fields not yet converted keep their original text.
         op.skip = toPositiveInteger(op.skip);
         op.fromAddress = toPositiveInteger(op.fromAddress);
         op.fromNumber = toPositiveInteger(op.fromNumber);
         op.toAddress = toPositiveInteger(op.toAddress);
         op.toNumber = toPositiveInteger(op.toNumber);
         op.count = toPositiveInteger(op.count);
      }
      catch (RuntimeException e) {
         Utils.log(false, "HCI2967", new Object[] { e.getMessage() } );
      }

         // Reversed ranges return 16; keys compare as strings, so FROMKEY(B) TOKEY(A) fails, as
         // does FROMNUMBER(10) TONUMBER(5).
         if((op.fromAddress != null && op.toAddress != null && Integer.parseInt(op.fromAddress) > Integer.parseInt(op.toAddress)) ||
                 (op.fromKey != null && op.toKey != null && op.fromKey.compareTo(op.toKey) > 0) ||
                 (op.fromNumber != null && op.toNumber != null && Integer.parseInt(op.fromNumber) > Integer.parseInt(op.toNumber))) {
            Utils.log(false, "HCI296S", new Object[0]);
            return 16;
         }

      // SYSIPT input defaults to 80-byte records when no record size was given.
      if (op.inFiles != null && op.inFiles.contains("SYSIPT") && (op.recordMaximum == null || op.recordMaximum == 0)) {
         op.recordMaximum = 80;
      }

      if (outDCB.getLrecl() == null) {
         if ( op.recordMaximum != null && op.recordMaximum != 0) {
            outDCB.setLrecl(op.recordMaximum);
         }
      }
      // A fixed non-VS output takes the output record size when average and maximum are equal and
      // non-zero.
      if (outDCB.isFixed() && outDCB.getOrganization() != DCB.Organization.VS) {
         if (op.outRecordAverage != null && op.outRecordMaximum != null && op.outRecordAverage != 0 &&
         op.outRecordAverage.equals(op.outRecordMaximum)) {

            outDCB.setRecordMaximum(op.outRecordMaximum);
            outDCB.setRecordMinimum(op.outRecordMaximum);
            outDCB.setLrecl(op.outRecordMaximum);
         }
      }
      if (outDCB.getBlksize() == null) {
         if ( op.blockSize != null && op.blockSize != 0) {
            outDCB.setBlksize(op.blockSize);
         }
      }

      if (!nid.current().equals("SYSPRINT")){
         try {
            if (FORCESTREAMIO) {
               throw new NoClassDefFoundError("COBOLFile");
            }

            outCF = new COBOLFile(outDCB);

            COBOLFile.Mode mode;
            // DISP=MOD opens for EXTEND; a new VS dataset for WRITE; a non-reusable indexed or
            // numbered output without REUSE for READWRITE so existing records stay; everything
            // else for WRITE.
            if (Utils.getDisp(nid.current()) == Utils.Disp.MOD) {
               mode = COBOLFile.Mode.EXTEND;
            } else if(Utils.getDisp(nid.current()) == Utils.Disp.NEW && outDCB.getOrganization() == DCB.Organization.VS) {
               mode = COBOLFile.Mode.WRITE;
            } else if(!op.reuse && !outDCB.isReuseable() && !outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) && !outDCB.isOrientation(DCB.Orientation.NONINDEXED)) {
               mode = COBOLFile.Mode.READWRITE;
            } else {
               mode = COBOLFile.Mode.WRITE;
            }
            // A failed open returns 8 with the status explained for REPRO.
            if(!outCF.open(mode, Boolean.TRUE)) {
               Utils.log(false, "HCI234E", new Object[]{outDCB.getDatasetNamePath()});
               Utils.log(false,"HCI001S",new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(outCF.getStatus(), 3)});
               return 8;
            }
         }
         catch(NoClassDefFoundError e) {
            if(outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) || outDCB.isOrientation(DCB.Orientation.NONINDEXED)) {
               try {
                  boolean append = (Utils.getDisp(nid.current()) == Utils.Disp.MOD);
                  outPS = new PrintStream(new FileOutputStream(outDCB.getDatasetNamePath(), append));
               }
               catch (FileNotFoundException f) {
                  Utils.log(false, "HCI234E", new Object[]{outDCB.getDatasetNamePath()});
                  return 8;
               }
            }
            else {
               Utils.log(false, "HCI243S", new Object[]{outDCB.getDatasetName()});
               return 16;
            }
         }
         catch(RuntimeException e) {
            Utils.log(false, "HCI234E", new Object[]{outDCB.getDatasetNamePath()});
            Utils.log(false,"HCI001E",new Object[]{e.getMessage()});
            return 8;
         }
      } else {
         outPS = Utils.SYSPRINT;
      }

      // Without any input the command fails with 16 after the output was already opened.
      if (!nid.hasNext()) {
         Utils.log(false, "HCI250S", new Object[]{});
         return 16;
      }

      String callingUtil = RuntimeEnvironment.getGlobalParameter("steppgm");

      if (callingUtil != null){
         if (callingUtil.equalsIgnoreCase("IEBGENER")) {
            String ddsysoutlist = RuntimeEnvironment.getGlobalParameter("ddsysoutlist");

            // The pattern matches sysut2 as a whole list item: "sysprint,sysut2" matches,
            // "sysut20" does not.
            if (ddsysoutlist != null && ddsysoutlist.matches("(^|(.*,))sysut2((,.*)|$)")) {
               String sysut1recfm = RuntimeEnvironment.getGlobalParameter("sysut1.recfm");
               // Under IEBGENER, print control applies only when SYSUT2 is a sysout DD, SYSUT1 has
               // FBA or FA format and SYSIN is dummy.
               if (sysut1recfm != null && (sysut1recfm.equalsIgnoreCase("fba") || sysut1recfm.equalsIgnoreCase("fa"))) {
                  String sysin = RuntimeEnvironment.getGlobalParameter("sysin");
                  if (sysin != null && sysin.equalsIgnoreCase("dummy")) {
                     outCF.applyPrintControl();
                  }
               }
            }
         } else if (callingUtil.equalsIgnoreCase("IDCAMS")){
            String ddsysoutlist = RuntimeEnvironment.getGlobalParameter("ddsysoutlist");
            boolean sysoutRedirect = false;
            if (ddsysoutlist != null){
               String[] ddnames = ddsysoutlist.split(",");
               for(String ddname : ddnames){
                  // Under IDCAMS, print control applies when the output name ends with a sysout DD
                  // name plus ".txt", compared after lower-casing the name.
                  if (outDCB.getDatasetName().toLowerCase().endsWith(ddname + ".txt")){
                     sysoutRedirect = true;
                     break;
                  }
               }
            }
            if (sysoutRedirect){
               outCF.applyPrintControl();
            }
         }
      }

      // reccnt counts records written, bytecnt bytes read plus added line separators, skipcnt
      // failed writes not replaced; inreccnt is the input record index used by TONUMBER.
      int reccnt = 0;
      long bytecnt = 0;
      int skipcnt = 0;
      int inreccnt = -1;

      pinputs:
      while (nid.hasNext()) {
         inDCB = nid.next();

         // A null DCB for a dummy input is skipped; any other null input ends REPRO with 8.
         if (inDCB == null && nid.isDummyInFile){
            continue;
         }

         if (inDCB == null) {
            Utils.log(false, "HCI232E", new Object[] { nid.current() });
            return 8;
         }

         // Missing input LRECL and block size take the command's values when they are non-zero.
         if (inDCB.getLrecl() == null) {
            if ( op.recordMaximum != null && op.recordMaximum != 0) {
               inDCB.setLrecl(op.recordMaximum);
            }
         }
         if (inDCB.getBlksize() == null) {
            if ( op.blockSize != null && op.blockSize != 0) {
               inDCB.setBlksize(op.blockSize);
            }
         }

         if (EBPConfig.osFileCopy()){
            // The file copy shortcut is taken only for the last input, with equal organization,
            // orientation, format and LRECL; it copies the whole file and returns, so SKIP, COUNT
            // and ranges do not apply.
            if (!nid.hasNext() && inDCB.getOrganization() == outDCB.getOrganization()
                    && inDCB.getOrientation() == outDCB.getOrientation() && inDCB.getRecordFormat() == outDCB.getRecordFormat()
                    && inDCB.getLrecl() != null && inDCB.getLrecl().equals(outDCB.getLrecl()) ) {
               File inFile = new File(inDCB.getDatasetNamePath());
               File outFile = new File(outDCB.getDatasetNamePath());

               if(inFile.exists()) {
                  if (outCF != null && outCF.isOpen()) {
                     outCF.close();
                  }

                  try {
                     // Wait a bit then copy
                     Thread.sleep(50);
                     // For FB, counts are derived from file size: 8000 bytes with LRECL 80 give
                     // 100 records. Other formats are read through a fresh COBOLFile to count.
                     if (inDCB.getRecordFormat() == DCB.RecordFormat.FB) {
                        bytecnt = Files.size(inFile.toPath());
                        reccnt = (int)(Files.size(inFile.toPath())/inDCB.getLrecl());
                     } else {
                        DCB dcb = DCBFactory.getInstance();
                        if (inDCB.isTapeDCB()) {
                           dcb.setTapeDCB();
                        }
                        dcb.setDatasetNamePath(inFile.toPath().toString());
                        dcb.loadDCB(false);

                        COBOLFile cobolFile = new COBOLFile(dcb);
                        cobolFile.open(COBOLFile.Mode.READ);
                        byte[] record = cobolFile.read();
                        while (record != null) {
                           reccnt++;
                           bytecnt += record.length;
                           record = cobolFile.read();
                        }
                        cobolFile.close();
                     }
                     Thread.sleep(100);

                     boolean isAppend = false;

                     // Appending is chosen when sysut2.disp or the output DD's disp property is
                     // exactly "mod".
                     isAppend = Objects.equals(System.getProperty("sysut2.disp"), "mod");

                     if (!isAppend) {
                        String outFileddName = op.outFile + ".disp";
                        isAppend = Objects.equals(System.getProperty(outFileddName.toLowerCase()), "mod");
                     }

                     if (isAppend) {
                        try (FileOutputStream fos = new FileOutputStream(outFile, true)) {
                           Files.copy(inFile.toPath(), fos);
                        }
                     } else {
                        Files.copy(inFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                     }

                     // The counts are logged but not added to AccumulateReproRecords on this path.
                     Utils.log(false, "HCI245I", new Object[]{bytecnt});
                     Utils.log(false, "HCI244I", new Object[]{reccnt, "WRITTEN"});
                     Utils.log(true, "HCI001I", new Object[]{"INPUT FILE COPIED TO OUTPUT FILE"});

                  } catch (Exception e) {
                     RC = 8;
                     Utils.log(true, "HCI001E", new Object[]{"ERROR: CANNOT PERFORM FILE COPY " + e.getMessage() + "!"});
                  }
                  if (outCF != null) {
                     outCF.close();
                  }
                  if (outPS != null && outPS != Utils.SYSPRINT) {
                     outPS.close();
                  }
                  if (outDCB.isChanged()) {
                     outDCB.saveDCB();
                  }

                  return RC;
               }
            }
         }

         if (nid.current().equals("SYSIN")) {
            inIS = Utils.SYSIN;
         } else if (nid.current().equals("SYSIPT")) {
            if (op.inlineData != null) {
               // Carriage returns and line feeds are removed from inline data, so two 80-byte card
               // lines become one 160-byte stream that the fixed break-up cuts back into two
               // 80-byte records.
               op.inlineData = op.inlineData.replace("\r", "").replace("\n","");
               inIS = new ByteArrayInputStream(op.inlineData.getBytes(EBPConfig.getDefaultJobCharset()));
            } else {
               inIS = new ByteArrayInputStream(new byte[]{});
            }
         } else {
            try {
               if (FORCESTREAMIO) {
                  throw new NoClassDefFoundError("COBOLFile");
               }
               Boolean accessRandom = null;
               // Indexed-to-indexed and numbered inputs are read with accessRandom false; others
               // pass null.
               if (inDCB.isOrientation(DCB.Orientation.INDEXED) && outDCB.isOrientation(DCB.Orientation.INDEXED) ||
                       inDCB.isOrientation(DCB.Orientation.NUMBERED)) {
                  accessRandom = false;
               }
               inCF = new COBOLFile(inDCB);
               if (!inCF.open(COBOLFile.Mode.READ, accessRandom)) {
                  Utils.log(false, "HCI234E", new Object[]{inDCB.getDatasetNamePath()});
                  Utils.log(false, "HCI001S", new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(inCF.getStatus(), 3)});
                  return 8;
               }
            } catch (NoClassDefFoundError e) {
               // Without COBOLFile only line sequential or nonindexed inputs can be read as plain
               // file streams; other organizations return 16.
               if (inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) || inDCB.isOrientation(DCB.Orientation.NONINDEXED)) {
                  try {
                     inIS = null;
                     inIS = new FileInputStream(inDCB.getDatasetNamePath());
                  } catch (FileNotFoundException f) {
                     Utils.log(false, "HCI234E", new Object[]{inDCB.getDatasetNamePath()});
                     Utils.log(false, "HCI001E", new Object[]{f.getMessage()});
                     return 8;
                  }
               } else {
                  Utils.log(false, "HCI243S", new Object[]{inDCB.getDatasetName()});
                  return 16;
               }
            } catch (RuntimeException e) {
               Utils.log(false, "HCI234E", new Object[]{inDCB.getDatasetNamePath()});
               Utils.log(false, "HCI001E", new Object[]{e.getMessage()});
               return 8;
            }
         }

         // break-up could be used for binary files or for X'0A' separation of records within lines sequential
         boolean breakup = (inCF == null);

         // Stream reads fill this buffer, so its size, block size, else maximum record size, else
         // 4096, bounds each chunk.
         Integer inblksize = inDCB.getBlksize();
         if (inblksize == null) {
            inblksize = inDCB.getRecordMaximum();
         }
         if (inblksize == null) {
            inblksize = 4096;
         }
         byte[] inrecord = new byte[inblksize];

         // An input without record format is treated as variable.
         if (inDCB.getRecordFormat() == null) {
            inDCB.setRecordFormat(DCB.RecordFormat.V);
         }

         // Output records default to 80 bytes; outreclen equal to outrecsize means no partial
         // record is pending.
         Integer outrecsize = outDCB.getLrecl();

         if (outrecsize == null) {
            outrecsize = 80;
         }

         byte[] outrecord = new byte[outrecsize];
         int outreclen = outrecsize;

         // SKIP and COUNT are re-read from the command for every input, so they apply to each
         // input separately.
         Integer skip = op.skip==null?null:(Integer.parseInt(op.skip));
         Integer count = op.count==null?null:(Integer.parseInt(op.count));
         byte fromKey[] = null;
         // Each range option requires a matching input orientation: keys INDEXED, numbers
         // NUMBERED, addresses INDEXED or NONINDEXED; otherwise 8.
         if (op.fromKey != null) {
            if (inDCB.getOrientation() != DCB.Orientation.INDEXED) {
               Utils.log(false, "HCI298E", new Object[]{"FROMKEY", "INDEXED"});
               return 8;
            } else {
               fromKey = op.fromKey.getBytes();
            }
         }
         byte toKey[] = null;
         if (op.toKey != null) {
            if (inDCB.getOrientation() != DCB.Orientation.INDEXED) {
               Utils.log(false, "HCI298E", new Object[]{"TOKEY", "INDEXED"});
               return 8;
            } else {
               toKey = op.toKey.getBytes();
            }
         }
         Integer fromNumber = null;
         if (op.fromNumber != null) {
            if (inDCB.getOrientation() != DCB.Orientation.NUMBERED) {
               Utils.log(false, "HCI298E", new Object[]{"FROMNUMBER", "NUMBERED"});
               return 8;
            } else {
               fromNumber = Integer.parseInt(op.fromNumber);
            }
         }
         Integer toNumber = null;
         if (op.toNumber != null) {
            if (inDCB.getOrientation() != DCB.Orientation.NUMBERED) {
               Utils.log(false, "HCI298E", new Object[]{"TONUMBER", "NUMBERED"});
               return 8;
            } else {
               toNumber = Integer.parseInt(op.toNumber);
            }
         }
         Integer fromAddress = null;
         if (op.fromAddress != null) {
            if (inDCB.getOrientation() != DCB.Orientation.INDEXED && inDCB.getOrientation() != DCB.Orientation.NONINDEXED) {
               Utils.log(false, "HCI298E", new Object[]{"FROMADDRESS", "INDEXED OR NONINDEXED"});
               return 8;
            } else {
               fromAddress = Integer.parseInt(op.fromAddress);
            }
         }
         Integer toAddress = null;
         if (op.toAddress != null) {
            if (inDCB.getOrientation() != DCB.Orientation.INDEXED && inDCB.getOrientation() != DCB.Orientation.NONINDEXED) {
               Utils.log(false, "HCI298E", new Object[]{"TOADDRESS", "INDEXED OR NONINDEXED"});
               return 8;
            } else {
               toAddress = Integer.parseInt(op.toAddress);
            }
         }

         int inreclen;
         inreccnt = -1;
         pread:
         while (true) {
            inreccnt++;
            if (inCF != null) {
               // FROMKEY positions the first read at the key and is then cleared, so later reads
               // are sequential.
               if (fromKey != null) {
                  inrecord = inCF.read(fromKey, true);
                  fromKey = null;
               } else if (fromNumber != null) {
                  // The record number is sent as a 4-byte big-endian key, 258 as {0, 0, 1, 2}, and
                  // inreccnt starts there so TONUMBER counts from it.
                  inreccnt = fromNumber;
                  inrecord = inCF.read(new byte[]{
                          (byte) (fromNumber >>> 24), (byte) (fromNumber >>> 16),
                          (byte) (fromNumber >>>  8), (byte) (fromNumber >>>  0)}, 1);
                  fromNumber = null;
               } else if (fromAddress != null) {
                  // With 100-byte records and FROMADDRESS 250, records at offsets 0, 100 and 200
                  // are consumed and the record starting at 300 is the first one kept; its length
                  // is taken off so it is added back below.
                  while ((inrecord = inCF.read()) != null && bytecnt < fromAddress) {
                     bytecnt += inrecord.length;
                  }
                  fromAddress = null;
                  if (inrecord != null) {
                     bytecnt -= inrecord.length;
                  }
               } else {
                  inrecord = inCF.read(true);
               }
               if (inrecord == null) {
                  break pread;
               }
               inreclen = inrecord.length;
               bytecnt += inreclen;
               // The copy stops at the first record beyond TOKEY, TONUMBER or TOADDRESS; from the
               // start with 100-byte records, TOADDRESS(250) stops at the third record since 300 >
               // 250, so two are copied.
               if (toKey != null ? !keyLE(inDCB, toKey, inrecord) :
                       (toNumber != null ? inreccnt > toNumber :
                               (toAddress != null ? bytecnt > toAddress : false))) {
                  break pread;
               }
            } else {
               try {
                  // A stream read returns a chunk of up to the buffer size, not a record; the
                  // break-up below turns chunks into records.
                  inreclen = inIS.read(inrecord);
               } catch (IOException e) {
                  Utils.log(false, "HCI236E", new Object[] { inDCB.getDatasetNamePath() } );
                  Utils.log(false, "HCI245I", new Object[] { bytecnt } );
                  Utils.log(false, "HCI244I", new Object[] { reccnt, "WRITTEN" } );
                  if(skipcnt > 0) {
                     Utils.log(false, "HCI244I", new Object[] { skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)" } );
                  }
                  try {
                     inIS.close();
                     if (outPS != null && outPS != Utils.SYSPRINT) {
                        outPS.close();
                     }
                  } catch (IOException f) {}
                  return 8;
               }
               if (inreclen <= 0) {
                  break pread;
               }
               bytecnt += inreclen;
            }
            // SKIP(2) COUNT(3) writes records 3, 4 and 5 and stops when the sixth is read; for
            // streams each chunk counts as one record.
            if (skip != null) {
               if (skip > 0) {
                  skip--;
                  continue pread;
               }
               skip = null;
            }
            if (count != null) {
               if (count <= 0) {
                  count = null;
                  break pread;
               }
               count--;
            }

            // NUMBERED to NUMBERED copies keep each record's source relative record number.
            if (inDCB.getOrientation() == DCB.Orientation.NUMBERED && outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
               outrrn = inCF.getKeyByteVar().toInt(); // force same rrn on output
            }
            if (outCF != null) {
               if (breakup) {

                  // Fixed input streams are re-cut into output records: with LRECL 80 a 200-byte
                  // chunk writes two records and carries 40 bytes, completed from the start of the
                  // next chunk.
                  if (inDCB != null && inDCB.isFixed()) {
                     int ptr = 0;
                     while (ptr < inreclen) {
                        if (ptr == 0 && outreclen != outrecsize) {
                           // complete the partial record carried over from the previous read
                           System.arraycopy(inrecord, ptr, outrecord, outreclen, outrecsize - outreclen);
                           ptr += (outrecsize - outreclen);
                           boolean writeRC = true;
                           if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
                              writeRC = outCF.write(outrecord, outrrn++);
                           } else {
                              writeRC = outCF.write(outrecord);
                           }
                           if (writeRC) {
                              reccnt++;
                           } else {
                              // With REPLACE, a failed write with status "30" is retried as a
                              // rewrite; other failures are counted as skipped. This break ends
                              // only the loop over the current chunk.
                              if (op.replace && outCF.getStatus().equals("30")) {
                                 if (outCF.rewrite(outrecord)) {
                                    reccnt++;
                                 } else {
                                    Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
                                    RC = 8;
                                    break;
                                 }
                              } else {
                                 skipcnt++;
                              }
                           }
                           outreclen = outrecsize;
                           continue;
                        }
                        if (ptr + outrecsize > inreclen) {
                           // keep the remainder for the next read
                           outreclen = (inreclen - ptr);
                           System.arraycopy(inrecord, ptr, outrecord, 0, outreclen);
                           ptr += outreclen;
                           continue;
                        }
                        System.arraycopy(inrecord, ptr, outrecord, 0, outrecsize);
                        boolean writeRC = true;
                        if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
                           writeRC = outCF.write(outrecord, outrrn++);
                        } else {
                           writeRC = outCF.write(outrecord);
                        }
                        if (writeRC) {
                           reccnt++;
                        } else {
                           if (op.replace && outCF.getStatus().equals("22")) {
                              if (outCF.rewrite(outrecord)) {
                                 reccnt++;
                              } else {
                                 Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
                                 RC = 8;
                                 break;
                              }
                           } else {
                              skipcnt++;
                           }
                        }
                        ptr += outrecsize;
                     }
                  } else {
                     // Variable or line sequential streams are split at line feeds, a trailing
                     // carriage return is dropped, and empty lines are not written.
                     byte[] subrecord = inrecord;
                     if (inreclen < inrecord.length) {
                        subrecord = new byte[inreclen];
                        System.arraycopy(inrecord, 0, subrecord, 0, inreclen);
                     }
                     for (String s : new String(subrecord).split("\n")) {
                        if (s.length() > 0 && s.charAt(s.length() - 1) == '\r') {
                           s = s.substring(0, s.length() - 1);
                        }
                        if (!s.isEmpty()) {
                           boolean writeRC = true;
                           if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
                              writeRC = outCF.write(s.getBytes(), outrrn++);
                           } else {
                              writeRC = outCF.write(s.getBytes());
                           }
                           if (writeRC) {
                              reccnt++;
                           } else {
                              // With REPLACE, a failed write with status "22" is retried as a
                              // rewrite; without it the record is counted as skipped.
                              if (op.replace && outCF.getStatus().equals("22")) {
                                 if (outCF.rewrite(s.getBytes())) {
                                    reccnt++;
                                 } else {
                                    Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
                                    RC = 8;
                                    break;
                                 }
                              } else {
                                 skipcnt++;
                              }
                           }
                        }
                     }
                  }
               } else {
                  boolean writeRC = false;
                  try {
                     // COBOLFile input writes one record per read, numbered outputs at outrrn.
                     if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
                        writeRC = outCF.write(inrecord, outrrn++);
                     } else if (inblksize == 16384 &&
                               outDCB.getRecordFormat().name().startsWith("F") &&
                               inrecord.length > outDCB.getLrecl()) {
                        int recLen = outDCB.getLrecl();
                        if (inrecord.length % recLen == 0) {
                           // input block holds a whole number of output records
                           for(
                              int oset = 0;
                              oset < inrecord.length;
                              oset += recLen
                           ) {
                              writeRC = outCF.write(Arrays.copyOfRange(inrecord,oset,oset+recLen));
                              if (oset < inrecord.length) {
                                 reccnt++;
                              }
                           }
                        } else {
                           writeRC = outCF.write(inrecord);
                        }
                     } else {
                        writeRC = outCF.write(inrecord);
                     }
                  } catch (RuntimeException e) {
                     // A VDB column mismatch on write is retried as a rewrite; when that succeeds
                     // the copy goes on.
                     if(e.getMessage().startsWith("VDB: Column mismatch")) {
                        if (!outCF.rewrite(inrecord)) {
                           Utils.log(false, "HCI341E", new Object[] { op.outFile == null ? op.outDSN : op.outFile });
                           RC = 8;
                           break pread;
                        }
                        writeRC = true;
                     }
                     else {
                        Utils.log(false,"HCI001E",new Object[] { Objects.toString(e.getMessage(), "") });
                        Utils.log(false, "HCI340E", new Object[] { Objects.toString(op.outFile == null ? op.outDSN : op.outFile, "") });
                        RC = 8;
                        break pread;
                     }
                  }

                  // With REPLACE, a failed write with status "22" is retried as a rewrite; if that
                  // fails the input is abandoned with RC 8.
                  if (writeRC) {
                     reccnt++;
                  } else {
                     if(op.replace && outCF.getStatus().equals("22")) {
                        if(outCF.rewrite(inrecord)) {
                           reccnt++;
                        }
                        else {
                           Utils.log(false, "HCI236E", new Object[]{interpretCode(outCF.getStatus(), 3)});
                           RC = 8;
                           break pread;
                        }
                     } else {
                        skipcnt++;
                     }
                  }
               }
            } else {
               try {
                  // Line sequential input to a non line sequential stream writes each line without
                  // a separator.
                  if (inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) && !outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL)) {
                     for (String s : new String(inrecord, 0, inreclen).split("\n")) {
                        if (s.length() > 0 && s.charAt(s.length() - 1) == '\r') {
                           s = s.substring(0, s.length() - 1);
                        }
                        reccnt++;
                        outPS.write(s.getBytes());
                     }
                  } else if (!inDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL) &&
                          (inDCB.getRecordFormat() == DCB.RecordFormat.F || inDCB.getRecordFormat() == DCB.RecordFormat.FB) &&
                          outDCB.isOrientation(DCB.Orientation.LINESEQUENTIAL)) {
                     // Fixed input to a line sequential stream writes one line per LRECL: 240
                     // bytes with LRECL 80 give three lines, adding three line separator lengths
                     // to bytecnt.
                     int inrecsize = inDCB.getLrecl();
                     for(int ptr = 0; ptr < inreclen; ptr += inrecsize) {
                        reccnt++;
                        outPS.write(inrecord,ptr,Math.min(inrecsize,inreclen-ptr));
                        outPS.println();
                        bytecnt += NEWLINESIZE;
                     }
                  } else {
                     reccnt++;
                     outPS.write(inrecord, 0, inreclen);
                  }
               } catch (Exception e) {
                  Utils.log(false, "HCI236E", new Object[]{outDCB.getDatasetName()});
                  Utils.log(false, "HCI245I", new Object[]{bytecnt});
                  Utils.log(false, "HCI244I", new Object[]{reccnt, "WRITTEN"});
                  if (skipcnt > 0) {
                     Utils.log(false, "HCI244I", new Object[]{skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)"});
                  }
                  RC = 8;
                  break pread;
               }
            }
         }
         // A partial fixed record left at the end of an input is padded with zero bytes: 40
         // carried bytes with LRECL 80 get 40 zeros before the final write.
         if (RC == 0 && outCF != null && breakup && outreclen != outrecsize) {
            for (int i = outreclen; i < outrecsize; i++) {
               outrecord[i] = 0;
            }

            boolean writeRC = true;
            if (outDCB.getOrientation() == DCB.Orientation.NUMBERED) {
               writeRC = outCF.write(outrecord, outrrn++);
            } else {
               writeRC = outCF.write(outrecord);
            }

            if (writeRC) {
               reccnt++;
            } else {
               if (op.replace && outCF.getStatus().equals("22")) {
                  if(outCF.rewrite(outrecord)) {
                     reccnt++;
                  }
                  else {
                     Utils.log(false, "HCI236E", new Object[] { interpretCode(outCF.getStatus(), 3) });
                     RC = 8;
                     break pinputs;
                  }
               } else {
                  skipcnt++;
               }
            }
         }
         // Each input is closed before the next one is opened; the output stays open across all
         // inputs.
         if (inCF != null) {
            inCF.close();
         }
         if(inIS != null) {
            try {
               inIS.close();
            }
            catch(IOException f) {}
         }
      }

      if (outCF != null) {
         outCF.close();
      }
      if (outPS != null && outPS != Utils.SYSPRINT) {
         outPS.close();
      }

      Utils.log(false, "HCI245I", new Object[] { bytecnt } );
      Utils.log(false, "HCI244I", new Object[] { reccnt, "WRITTEN" } );
      // Only a REPRO that reaches this point adds to the accumulated count; early returns add
      // nothing.
      if (AccumulateReproRecords != null){
         AccumulateReproRecords = AccumulateReproRecords + reccnt;
      }
      if(skipcnt > 0) {
         Utils.log(false, "HCI244I", new Object[] { skipcnt, "SKIPPED (USE 'REPLACE' TO REPLACE RECORDS WITH DUPLICATE KEYS)" } );
      }

      // The output DCB is saved only if something changed it during the copy.
      if (outDCB.isChanged()) {
         outDCB.saveDCB();
      }

      return RC;
   }

   /**
    * Returns true while the record's primary key is not greater than TOKEY, comparing byte by byte
    * from the first key offset. The compared length is clipped to TOKEY's length, so with key
    * length 8 and TOKEY "AB", a record key "ABZZZZZZ" still counts as within range.
    */
   private static boolean keyLE(DCB dcb, byte[] toKey, byte[] record) {
      assert(dcb.getOrientation() == DCB.Orientation.INDEXED);
      int keyOff = dcb.getKeyOffset()[0];
      int keyLen = dcb.getKeyLength()[0];
      if(keyOff + keyLen > record.length) {
         assert(false);
         return false;
      }

      if(keyLen > toKey.length) {
         keyLen = toKey.length;
      }

      // In EBCDIC mode both sides are turned into chars one byte each via ISO-8859-1, re-encoded
      // with the configured EBCDIC charset, and compared with Byte.compare.
      if (isEbcdicBinaryColumn()) {
         var colKeyValue = new String(toKey, StandardCharsets.ISO_8859_1);
         toKey = colKeyValue.getBytes( Charset.forName(defaultEbcdicEncoding));

         var recordAscii = new String(record, StandardCharsets.ISO_8859_1);
         byte[] recordEbcdic = recordAscii.getBytes(Charset.forName(defaultEbcdicEncoding));

         for(int i = 0; i < keyLen; i++ ) {
            if (Byte.compare(recordEbcdic[keyOff+i], toKey[i]) > 0) {
               return false;
            } else if (Byte.compare(recordEbcdic[keyOff+i], toKey[i]) < 0) {
               return true;
            }
         }
      } else {
         for(int i = 0; i < keyLen; i++ ) {
            if ((char)record[keyOff+i] > (char)toKey[i])
               return false;
            else if ((char)record[keyOff+i] < (char)toKey[i])
               return true;
         }
      }
      // Equal keys over the compared length count as within range.
      return true;
   }

   /**
    * Normalizes a SKIP, COUNT or range number to decimal text: null or empty gives null, text
    * starting with a digit is returned as is, and X'..' or B'..' forms are parsed while skipping
    * the second and last characters, so X'1F' gives "31" and B'101' gives "5".
    */
   private static String toPositiveInteger(String num) throws RuntimeException {
      int result = 0, ch, len;
      int digits = 0;
      if (num == null || num.length() == 0) {
         return null;
      }
      ch = num.charAt(0);
      if (ch >= '0' && ch <= '9') {
         return num; // simple case, simple number
      }
      if (ch == 'X' || ch == 'x') {
         // Hexadecimal
         len = num.length()-1;
         for (int i = 2; i < len; i++) {
            // The check runs before each character, so a hex value throws once more than ten
            // digits have been counted; spaces between digits are ignored.
            if (digits>10) { // up to 0xFF-FF-FF-FF-FF
               throw new RuntimeException("HEX NUMBER OUT OF RANGE "+num);
            }
            ch = num.charAt(i);
            if (ch >= '0' && ch <= '9') {
               result = result * 16 + (ch-'0');
               digits++;
            } else if (ch >= 'A' && ch <= 'F') {
               result = result * 16 + (ch-'A')+10;
               digits++;
            } else if (ch >= 'a' && ch <= 'f') {
               result = result * 16 + (ch-'a')+10;
               digits++;
            } else if (ch == ' ') {
               // spaces allowed
            } else {
               throw new RuntimeException("INVALID HEX "+num);
            }
         }
      } else if (ch == 'B' || ch == 'b') {
         // Binary
         len = num.length()-1;
         for (int i = 2; i < len; i++) {
            // Binary values throw once more than 63 digits have been counted; any character other
            // than 0, 1 or space throws.
            if (digits>63) {
               throw new RuntimeException("BINARY NUMBER OUT OF RANGE "+num);
            }
            ch = num.charAt(i);
            if (ch >= '0' && ch <= '1') {
               result = result * 2 + (ch-'0');
               digits++;
            } else if (ch == ' ') {
               // spaces allowed
            } else {
               throw new RuntimeException("INVALID BINARY "+num);
            }
         }
      } else {
         throw new RuntimeException("INVALID POSITIVE INTEGER, HEXIDECIMAL OR BINARY NUMBER "+num);
      }
      return ""+result;
   }

   /**
    * Deletes a DCB after deleting the DCBs of its associates; each associate's name and path are
    * made by putting the associate name in place of the original DSN, so base /lib/BASE with
    * associate BASE.AIX gives /lib/BASE.AIX. An associate DCB is deleted only if it loads
    * undamaged.
    */
   private static void deleteDCB(DCB vdbDCB) {
      if(vdbDCB.getAssociates() != null) {
         EnumSet<DCB.Protocol> protos = vdbDCB.getProtocols();
         String origDSN = vdbDCB.getDatasetName();
         for(String anAssociate : vdbDCB.getAssociates()) {
            DCB assocDCB = DCBFactory.getInstance(vdbDCB);
            assocDCB.setDatasetName(assocDCB.getDatasetName().replace(origDSN,anAssociate));
            assocDCB.setDatasetNamePath(assocDCB.getDatasetNamePath().replace(origDSN,anAssociate));
            assocDCB.setRelate(null);
            assocDCB.setAssociates(null);
            for(DCB.Protocol aProto : protos) {
               assocDCB.addProtocol(aProto);
            }
            assocDCB.loadDCB();
            if(!assocDCB.isDamaged()) {
               assocDCB.deleteDCB();
            }
         }
      }
      vdbDCB.deleteDCB();
   }

   /**
    * Deletes each listed entry: a named generation, a VDB or VSQL table through COBOLFile, or
    * files, directories and glob matches in the data libraries, together with their DCBs. It
    * returns the highest code seen, or 0 when IGNORE was given.
    */
   private static int delete(UtilsParser.AMSOperation op) {
      boolean found = false;
      File foundFile = null;
      ArrayList<Path> foundFilesList = new ArrayList<>(0);
      int highestRC = 0;

      String path = "";
      // With none of GDG, CLUSTER, AIX or NONVSAM specified, a matching directory is emptied and
      // deleted as a whole.
      boolean deleteAll = !op.isGDG && !op.isCluster && !op.isAix && !op.isNonVSAM;

      boolean isTapeCatalog = Utils.UtilArgs != null && Utils.UtilArgs.contains("TAPE");

      List<String> dataLibs = Arrays.asList(Utils.DataLib(true));
      if(isTapeCatalog){
         dataLibs = EBPConfig.getEBPTapeLibs();
      }

      boolean ignoreError = op.hasIgnore != null && op.hasIgnore;
      //Delete files
      for (String oneEntry : op.inDSNs) {
         found = false;
         foundFile = null;
         foundFilesList.clear();
         // For DELETE GDG with a relative generation, "A.B(+1)" returns 12 and stops the command,
         // while "A.B(0)" and "A.B(-1)" continue.
         if (op.isGDG && oneEntry.contains("(")){
            int gdgNum = Integer.parseInt(oneEntry.replaceAll(".*\\(([+-]?\\d+)\\)$","$1"));
            if (gdgNum > 0){
               Utils.log(false, "HCI001E", new Object[] {"Item: " + oneEntry + " does not adhere to restrictions"});
               return 12;
            }
         }

         // Generation name of the form .GnnnnVnn
         Pattern pattern = Pattern.compile("\\.G(\\d{4})V(\\d{2})$");
         Matcher gdgMatcher = pattern.matcher(oneEntry);

         // "A.B.G0001V00" deletes generation G0001V00 of base A.B and returns at once, so later
         // entries in the same command are not processed.
         if (gdgMatcher.find()) {
            String genNumber = gdgMatcher.group(0).substring(1).trim();
            String gdgBase = oneEntry.replace("." + genNumber, "");
            return deleteGDGGeneration(gdgBase, genNumber, dataLibs, isTapeCatalog);
         }

         boolean isVDBorVSQL = false;

         DCB vdbDCB = null;

         // The first alternative with a catalogued DCB in any library is loaded to learn whether
         // the entry is a VDB or VSQL table.
         pfor:
         for (String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
            if (found) break;
            for (String oneDataLib : dataLibs) {
               path = oneDataLib + File.separator + alts;
               if(!DCB.exists(oneEntry, path)) continue;

               vdbDCB = DCBFactory.getInstance(oneEntry,path,false, isTapeCatalog);
               vdbDCB.loadDCB(false);
               isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
               found = true;
               foundFile = new File(path);
               break pfor;
            }
         }

         // Without a catalogued DCB but with PROTOCOL given, a DCB is built from the name; VDB or
         // VSQL get VS INDEXED with a 4-byte key at offset 0 so the table can be opened.
         if(vdbDCB == null && op.protocol != null) {
            vdbDCB = DCBFactory.getInstance();
            try {
               vdbDCB.setDatasetName(oneEntry);
               vdbDCB.setDatasetNamePath(oneEntry);
               vdbDCB.setProtocol(op.protocol);
               isVDBorVSQL = vdbDCB.hasProtocol(DCB.Protocol.VSQL) || vdbDCB.hasProtocol(DCB.Protocol.VDB);
               if(isVDBorVSQL) {
                  vdbDCB.setOrganization(DCB.Organization.VS);
                  vdbDCB.setOrientation(DCB.Orientation.INDEXED);
                  vdbDCB.setKeyLength(new Integer[] { 4 });
                  vdbDCB.setKeyOffset(new Integer[] { 0 });
               }
            }
            catch(DCB.InvalidDCBException e) {
               Utils.log(false, "HCI001S",new Object[] {"INVALID PROTOCOL(" + op.protocol + ")"});
               vdbDCB = null;
            }
         }

         if(!isVDBorVSQL) {
            pfor2:
            for (String alts : Utils.alternativeDSNPaths(oneEntry, false)) {
               if (found) break;
               for (String oneDataLib : dataLibs) {
                  path = oneDataLib + File.separator + alts;
                  foundFile = new File(path);
                  if (foundFile.exists()) {
                     found = true;
                     break pfor2;
                  }
                  // Names without '*' are only tested as paths; a name with '*' walks the whole
                  // library tree and matches file names, not full paths, against the glob.
                  if (alts.indexOf('*') == -1) {
                     continue;
                  }
                  FileSystem fs = FileSystems.getDefault();
                  PathMatcher matcher = fs.getPathMatcher("glob:" + alts);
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
                     Files.walkFileTree(Paths.get(oneDataLib), matcherVisitor);
                     if (foundFilesList.size() > 0) {
                        found = true;
                        break pfor2;
                     }
                  } catch (IOException e1) {}
               }
            }
         }
         else {
            COBOLFile cobolFile = null;
            try {
               cobolFile = new COBOLFile(vdbDCB);
            }
            catch(NoClassDefFoundError e) {
               Utils.log(false, "HCI001I", new Object[]{"Exception creating COBOL file: " + e.toString()});
               Utils.log(false, "HCI243S", new Object[]{oneEntry});
               return ignoreError ? 0 : 16;
            }

            try {
               try {
                  Class.forName("com.welbenex.ecs.isamsql.VDB");
                  // VDB exceptions are switched off around the open so failures come back as a
                  // status, and are switched on again in every branch below.
                  VDB.ThrowExceptions(false);
               } catch (ClassNotFoundException e) {
                  Utils.log(true, "HCI243I", new Object[] { "" });
               }

               if (!cobolFile.open(COBOLFile.Mode.READ)) {
                  // If the table does not exist but its DCB was found, only the DCB is removed;
                  // found is then cleared, so the entry is reported as not found with 8.
                  if(cobolFile.getStatus().equals("35") && found) {
                     deleteDCB(vdbDCB);
                  }
                  found = false;
                  Utils.log(false, "HCI001E",new Object[]{"IDCAM237E FILE ERROR: " + interpretCode(cobolFile.getStatus(), 1)});
                  VDB.ThrowExceptions(true);
               } else {
                  VDB.ThrowExceptions(true);

                  // A failed table delete raises the code to 16, yet the DCBs are still removed
                  // and found is set back to true, so no not-found message follows.
                  if (!cobolFile.deleteFile()) {
                     Utils.log(false, "HCI238S", new Object[]{oneEntry});
                     if (16 > highestRC) highestRC = 16;
                     Utils.log(false,"HCI001S",new Object[]{"IDCAM237S FILE ERROR: " + interpretCode(cobolFile.getStatus(), 1)});
                     found = false;
                  }

                  deleteDCB(vdbDCB);

                  found = true;
                  foundFile = null;
               }
            } catch (RuntimeException e) {
               Utils.log(false, "HCI238S", new Object[]{oneEntry});
               Utils.log(false,"HCI001S",new Object[]{e.getMessage()});
               VDB.ThrowExceptions(true);
               return ignoreError ? 0 : 16;
            }
         }

         if (!found) {
            Utils.log(false, "HCI237E", new Object[]{oneEntry});
            if (8 > highestRC) highestRC = 8;
         } else if(!isVDBorVSQL) {
            // A single found file becomes a one-element list so files and glob matches share the
            // loop below.
            if (foundFilesList.size() == 0) {
               foundFilesList.add(foundFile.toPath());
            }

            for (int i = 0; i < foundFilesList.size(); i++) {
               foundFile = foundFilesList.get(i).toFile();
               oneEntry = foundFile.getName();
               path = foundFile.getAbsolutePath();
               if (foundFile != null && foundFile.isDirectory()) {
                  // With a type keyword and deleteBase, a GDG directory is turned back into a PO
                  // directory with no limit; any other directory is unlocked and reported with 8.
                  if (op.deleteBase && !deleteAll) {
                     DCB gdgDCB = DCBFactory.getInstance(oneEntry, path, true, isTapeCatalog);
                     if(gdgDCB.getOrganization() == DCB.Organization.GDG) {
                        gdgDCB.setLimit(null);
                        gdgDCB.setOrganization(DCB.Organization.PO);
                        gdgDCB.saveDCB();
                     }
                     else {
                        gdgDCB.unlockDCB();
                        Utils.log(false, "HCI240E", new Object[]{oneEntry});
                        if (8 > highestRC) highestRC = 8;
                     }
                  }
               }
               DCB dcb = DCBFactory.getInstance(oneEntry, path, true, isTapeCatalog);
               for (String aProto : (op.protocol == null ? new String[0] : op.protocol.split(":"))) {
                  try {
                     dcb.addProtocol(aProto);
                  } catch (DCB.InvalidDCBException e1) {
                  }
               }
               if (foundFile != null && foundFile.isDirectory()) {
                  // Without FORCE, a GDG base that still has generations stops the whole command
                  // with 8; otherwise each child's DCB and file are deleted, and names starting
                  // with '.' are deleted without a message.
                  if (deleteAll || op.isNonVSAM) {
                     //This is a GDG and files exist: delete without FORCE is not allowed
                     if (dcb.isOrganization(DCB.Organization.GDG)) {
                        if (Arrays.asList(foundFile.listFiles()).size() > 0) {
                           if (op.hasForce == null || !op.hasForce) {
                              String message = String.format("DELETE002E GDG BASE %s NOT DELETED - GENERATIONS EXIST%n         USE FORCE OR DELETE GENERATIONS FIRST", foundFile);
                              Utils.log(false, "HCI001E", new Object[]{message});
                              return 8;
                           }
                        }
                     }
                     for (File aFile : foundFile.listFiles()) {
                        try {
                           DCB dcbGen = DCBFactory.getInstance(aFile.getName(), aFile.getAbsolutePath(), true, isTapeCatalog);
                           dcbGen.deleteDCB();
                           aFile.delete();

                           if (aFile.getName().charAt(0) != '.') {
                              Utils.log(false, "HCI242I", new Object[]{
                                      dcb.toString(dcb.getOrganization()),
                                      (dcb.getOrganization() == DCB.Organization.GDG ? "GENERATION" : "MEMBER"),
                                      aFile.getName()});
                           }
                        } catch (Exception e) {
                        }
                     }
                  }
               }

               if (foundFile != null && foundFile.exists()) {
                  try {
                     // A failure to delete the file or directory raises the code to 16 and leaves
                     // the loop over the remaining matches for this entry.
                     if (!foundFile.delete())
                        throw new IOException(path);
                  } catch (Exception e) {
                     Utils.log(false, "HCI238S", new Object[]{oneEntry});
                     Utils.log(false, "HCI220D", new Object[]{path});
                     if (16 > highestRC) highestRC = 16;
                     break;
                  }
                  // For the MF protocol a companion file named path plus ".idx" is removed as
                  // well, ignoring any failure.
                  if (dcb.hasProtocol(DCB.Protocol.MF)) {
                     File idx = new File(path + ".idx");
                     try {
                        idx.delete();
                     } catch (Exception e) {
                     }
                  }

                  dcb.deleteDCB();
                  // Deleting a GDG base also removes its stored properties row when persistence is
                  // available.
                  if (dcb.isOrganization(DCB.Organization.GDG)) {
                     JobPersistenceDB persistenceDB = JobPersistenceDB.getInstance();
                     if (persistenceDB != null) {
                        persistenceDB.deleteGDGProps(oneEntry);
                     }
                  }

                  if (!(dcb instanceof DCBDB)) {
                     dcb.saveDCB();
                  }

                  Utils.log(false, "HCI241I", new Object[]{oneEntry});
               }
            }
         }
      }

      return ignoreError ? 0 : highestRC;
   }

   /**
    * Deletes generation file base/generation in the first library that has it, deleting its DCB
    * first, and returns 0; an exception returns 12, and so does finding it in no library.
    */
   private static int deleteGDGGeneration(String gdgBase, String generation, List<String> datalibs, boolean isTape) {
      for (String baseFolder : datalibs) {
         Path filePath = Paths.get(baseFolder, gdgBase, generation);
         try {
            if (Files.exists(filePath)) {
               DCB gdgDCB = null;

               gdgDCB = DCBFactory.getInstance(gdgBase + "." + generation, filePath.toString(), true, isTape);

               gdgDCB.deleteDCB();

               Utils.log(false, "HCI001I", new Object[]{"File " + filePath.toString() + " was deleted"});
               Files.deleteIfExists(filePath);
               return 0;
            }
         } catch (Exception e) {
            Utils.log(false, "HCI001E", new Object[]{"Issue with deleting " + filePath.toString() + " " + e.getMessage()});
            return 12;
         }
      }
      Utils.log(false, "HCI001E", new Object[]{"File " + gdgBase + "." + generation + " not found"});
      return 12;
   }

   /**
    * SET accepts MAXCC or LASTCC and overwrites that code with the integer value; setting MAXCC
    * back to 0 lets functional commands after an error above 8 run again. Any other name is logged
    * and sets both codes to 16.
    */
   private static int set(UtilsParser.AMSOperation op) {

      if (!"MAXCC".equalsIgnoreCase(op.name) && !"LASTCC".equalsIgnoreCase(op.name)) {
         Utils.log(false, "HCI248E", new Object[] { op.name });
         lastCC = 16;
         maxCC = 16;
      }

      if ("MAXCC".equalsIgnoreCase(op.name)) {
         Utils.log(false, "HCI001I", new Object[] { "Setting value of MAXCC to " + op.value });
         maxCC = Integer.parseInt(op.value);
      } else {
         Utils.log(false, "HCI001I", new Object[] { "Setting value of LASTCC to " + op.value });
         lastCC = Integer.parseInt(op.value);
      }
      return 0;
   }

   /**
    * Adds an explanation to a COBOLFile status for codes 35, 37 and 39; for 39 the condition picks
    * the wording, 1 for defines and deletes, 2 for DEFINE AIX and 3 for REPRO and PRINT, while
    * other codes or conditions get only the quoted code.
    */
   private static String interpretCode(String code, int condition) {
      String interpretation = " FILE CODE '" + code + "' ";

      if ("39".equals(code)) {
         if(condition == 1) {
            interpretation += "FILE ATTRIBUTE MISMATCH. FILE WAS CREATED WITH A DIFFERENT SET OF ATTRIBUTES (RECORD MIN, MAX, KEYS, INDEXES) THAN OPENED.";
         }
         else if(condition == 2) {
            interpretation += "FILE ATTRIBUTE MISMATCH. 'DEFINE AIX' REQUIRES 'DEFINE CLUSTER REUSE' TO EMPTY FOR THIS FILE PROTOCOL";
         }
         else if(condition == 3) {
            interpretation += "FILE ATTRIBUTE MISMATCH. 'REPRO' MAY REQUIRE 'REPRO REUSE' WHEN LOADING DATA INTO AN EXISTING DATASET FOR THIS FILE PROTOCOL";
         }
      }
      else if ("37".equals(code)) {
         interpretation += "DATASET DISP=MOD IS SET, IMPLYING SEQUENTIAL ACCESS, BUT 'REPRO' ON INDEXED FILES REQUIRES RANDOM ACCESS";
      }
      else if ("35".equals(code)) {
         interpretation += "DATASET (VDB TABLE) DOES NOT EXIST";
      }

      return interpretation;
   }

   /**
    * IF compares MAXCC, or LASTCC for any other variable name, with an integer value and runs the
    * THEN list when true, else the ELSE list if present. Nested commands go through
    * doAMSOperations, so they face the same maxCC gate and can change both codes; doAMSOperation
    * does not use the returned lastCC.
    */
   private static int ifThenElse(UtilsParser.AMSOperation op) {
      int highestCC = 0;
      int checkCC;
      boolean doThen;

      if ("MAXCC".equalsIgnoreCase(op.ifVar)) {
         checkCC = maxCC;
      } else {
         checkCC = lastCC;
      }

      int checkValue = Integer.parseInt(op.value);

      // Operators may be written as symbols or mnemonics; IF LASTCC GT 4 with lastCC 8 runs the
      // THEN list, and an unknown operator runs the ELSE list.
      if ("=".equals(op.ifOperator) || "EQ".equals(op.ifOperator)) {
         doThen = (checkCC == checkValue);
      } else if ("!=".equals(op.ifOperator) || "~=".equals(op.ifOperator) || "NE".equals(op.ifOperator)) {
         doThen = (checkCC != checkValue);
      } else if (">".equals(op.ifOperator) || "GT".equals(op.ifOperator)) {
         doThen = (checkCC > checkValue);
      } else if ("<".equals(op.ifOperator) || "LT".equals(op.ifOperator)) {
         doThen = (checkCC < checkValue);
      } else if (">=".equals(op.ifOperator) || "GE".equals(op.ifOperator)) {
         doThen = (checkCC >= checkValue);
      } else if ("<=".equals(op.ifOperator) || "LE".equals(op.ifOperator)) {
         doThen = (checkCC <= checkValue);
      } else {
         doThen = false; // Default case for unknown ifOperator
      }

      // Execute the THEN or ELSE statements
      if (doThen) {
         doAMSOperations(op.thenStatements);
      } else if (op.elseStatements != null) {
         doAMSOperations(op.elseStatements);
      }

      return lastCC;
   }

   /**
    * Boolean.valueOf is true only for "true" in any case, so an unset property leaves keyLE on its
    * plain byte comparison.
    */
   private static boolean isEbcdicBinaryColumn() {
      String property = System.getProperty("sql.file.useEbcdicBinaryColumn");
      return Boolean.valueOf(property);
   }
}
