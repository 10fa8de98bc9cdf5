/*
 * These tests run the utility mains IDCAMS, IKJEFT01 and PTLDRIVM in child JVMs through run, and
 * check what each step leaves behind. The checks cover the exit code, the output datasets, the
 * catalogue file, and the rows in the test database. run builds a throwaway home and data folder
 * in the working folder and writes the control cards to a file that becomes the child's standard
 * input. It also captures stdout and stderr in that folder, so every exit-code assert can show
 * stderr as its message. Tests that run a program twice, such as the load-mode and program loops,
 * give each pass its own subfolder as the working folder.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The utility programs run as a job step runs them: a child JVM with the DDs as system
 * properties and the control cards on standard input.
 */
class PgmUtilityJobsTest {

   /**
    * JUnit gives each test a new empty folder, which is the working folder and home parent for the
    * test's run calls.
    */
   @TempDir
   Path dir;

   /** Runs a utility main in a child JVM in folder dir; answers its exit code. */
   static int run(Path dir, String input, String mainClass, List<String> props, String... args) throws Exception {
      // Builds the java command line; the order is JVM options, then the main class, then program
      // arguments.
      List<String> cmd = new ArrayList<String>();
      // Uses the same Java runtime as the test JVM, so the child runs on the same version.
      cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
      cmd.add("-cp");
      // Passes the test's own class path, so the child finds the utility mains and their
      // dependencies.
      cmd.add(System.getProperty("java.class.path"));
      // The -D properties go before the main class so they become system properties of the child,
      // which is how the DDs reach the utility; args placed after the class reach its main.
      cmd.addAll(props);
      cmd.add(mainClass);
      cmd.addAll(List.of(args));
      // The cards go into a file rather than a pipe, so the child reads them to end of file
      // without the parent writing concurrently.
      Path stdin = dir.resolve("stdin.txt");
      Files.writeString(stdin, input);
      Path home = dir.resolve("home");
      // data is the dataset library named in ebp.properties, so a new dataset TEST.GDG appears as
      // data/test.gdg.
      Files.createDirectories(dir.resolve("data"));
      // the EBP home (a folder with job_input_queue under the working folder) holds the messages
      Files.createDirectories(home.resolve("job_input_queue"));
      Files.writeString(home.resolve("ebp.properties"), "ebp.datalib.1=" + dir.resolve("data") + "\nebp.errorlevel=I\n");
      // The message file is read relative to the test JVM's working directory. Files.copy fails if
      // the target exists, so run can be called only once per folder, which is why the loops use
      // subfolders.
      Files.copy(Path.of("003_welbenex/src/main/webapp/ebp_en_US.properties"), home.resolve("ebp_en_US.properties"));
      // Setting the working folder makes relative names in the child resolve under dir; output is
      // captured in files rather than inherited.
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectInput(stdin.toFile())
            .redirectOutput(dir.resolve("stdout.txt").toFile()).redirectError(dir.resolve("stderr.txt").toFile());
      // ebppropdir tells the child where the home with ebp.properties and the messages is.
      pb.environment().put("ebppropdir", home.toString());
      // Blocks until the child exits, with no timeout, and returns its exit code as the step's
      // condition code.
      return pb.start().waitFor();
   }

   /**
    * ISO-8859-1 maps every byte to one char, so binary records and padding decode without errors
    * and compare byte for byte.
    */
   static String read(Path p) throws Exception {
      return Files.readString(p, StandardCharsets.ISO_8859_1);
   }

   @Test
   void idcamsDefinesCopiesListsPrintsDeletesAndSetsMaxcc() throws Exception {
      // Keys are out of order (CCC before BBB), so the copy back out shows whether the KSDS
      // returns records in key order.
      Files.writeString(dir.resolve("in.txt"), "CCC three\nAAA one\nBBB two\nDDD four\n");
      // The cards cover a comment card, a continuation with a trailing dash, and an IF card that
      // sets MAXCC.
      String sysin = "  /* KSDS round trip */\n"
            + "  DEFINE CLUSTER (NAME(TEST.KSDS) INDEXED -\n"
            + "         KEYS(3 0) RECORDSIZE(20 20))\n"
            + "  REPRO INFILE(INDD) OUTDATASET(TEST.KSDS)\n"
            + "  REPRO INDATASET(TEST.KSDS) OUTFILE(OUTDD) FROMKEY(BBB) TOKEY(CCC)\n"
            + "  LISTCAT ENTRIES(TEST.KSDS) ALL\n"
            + "  DEFINE GDG (NAME(TEST.GDG) LIMIT(3) SCRATCH)\n"
            + "  PRINT INDATASET(TEST.KSDS) CHARACTER COUNT(5)\n"
            + "  DELETE TEST.KSDS CLUSTER PURGE\n"
            + "  IF LASTCC = 0 THEN SET MAXCC = 3\n";
      // The DDs are passed as lower-case property names, indd and outdd, matching INFILE(INDD) and
      // OUTFILE(OUTDD).
      int rc = run(dir, sysin, "com.welbenex.pgm.IDCAMS", List.of("-Dindd=" + dir.resolve("in.txt"),
            "-Doutdd=" + dir.resolve("out.txt"), "-Dsysprint=" + dir.resolve("sysprint.txt")));
      // PRINT COUNT(5) of 4 records gives 4, the IF after the DELETE lowers MAXCC to 3
      assertEquals(3, rc, read(dir.resolve("stderr.txt")));
      // FROMKEY(BBB) TOKEY(CCC) selects two of the four records in key order, each padded to
      // RECORDSIZE 20: "BBB two" is 7 chars plus 13 spaces, and "CCC three" is 9 plus 11.
      assertEquals("BBB two" + " ".repeat(13) + "\nCCC three" + " ".repeat(11) + "\n", read(dir.resolve("out.txt")));
      // new datasets get lower-case names (the default); DELETE also drops the catalogue entry
      assertTrue(Files.isDirectory(dir.resolve("data/test.gdg")));
      assertFalse(Files.exists(dir.resolve("data/test.ksds")));
      // .dcb in the data folder is the catalogue file that DEFINE writes.
      String dcb = read(dir.resolve("data/.dcb"));
      assertTrue(dcb.contains("TEST.GDG-limit=3"), dcb);
      // Upper-casing makes the check ignore the case in which the KSDS entry was written.
      assertFalse(dcb.toUpperCase().contains("TEST.KSDS-"), dcb);
   }

   @Test
   void iebgenerStyleCopy() throws Exception {
      Files.writeString(dir.resolve("sysut1"), "LINE ONE\nLINE TWO\n");
      // steppgm=iebgener runs IDCAMS as the IEBGENER step, with the SYSUT1 and SYSUT2 DDs.
      int rc = run(dir, "  REPRO INFILE(SYSUT1) OUTFILE(SYSUT2)\n", "com.welbenex.pgm.IDCAMS",
            List.of("-Dsteppgm=iebgener", "-Dsysut1=" + dir.resolve("sysut1"), "-Dsysut2=" + dir.resolve("sysut2"),
                  "-Dsysprint=" + dir.resolve("sysprint.txt")));
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      // The copy is byte for byte, with no padding, because no record size was defined.
      assertEquals("LINE ONE\nLINE TWO\n", read(dir.resolve("sysut2")));
   }

   @Test
   void malformedControlCardEndsWith16AndRunsNothing() throws Exception {
      // The first card is valid, and the second lacks its closing parenthesis.
      int rc = run(dir, "  DEFINE GDG (NAME(TEST.GDG) LIMIT(3))\n  DEFINE CLUSTER (NAME(X) KEYS(8 0)\n",
            "com.welbenex.pgm.IDCAMS", List.of("-Dsysprint=" + dir.resolve("sysprint.txt")));
      assertEquals(16, rc, read(dir.resolve("stderr.txt")));
      assertTrue(read(dir.resolve("sysprint.txt")).contains("$HASP205E MISSING RIGHT PARENTHESIS"));
      // Even the valid first card made no GDG folder, so all cards are parsed before any runs.
      assertFalse(Files.exists(dir.resolve("data/test.gdg")));
   }

   @Test
   void idcamsDefineAixOfAMissingBaseEndsWith8() throws Exception {
      // RELATE names a cluster that was never defined in this fresh data folder.
      int rc = run(dir, "  DEFINE AIX (NAME(TEST.AIX) RELATE(NO.SUCH.KSDS) KEYS(4 0))\n", "com.welbenex.pgm.IDCAMS",
            List.of("-Dsysprint=" + dir.resolve("sysprint.txt")));
      assertEquals(8, rc, read(dir.resolve("stderr.txt")));
      assertTrue(read(dir.resolve("sysprint.txt")).contains("$HASP249E NO.SUCH.KSDS"));
   }

   @Test
   void ikjeft01RunsAShellScriptFromSysexec() throws Exception {
      // The folder given as sysexec is the library; its file HELLO is the member that %HELLO runs.
      Path lib = Files.createDirectories(dir.resolve("SCRIPTS.SH"));
      // The script writes its two arguments joined by a dash to an absolute path, then exits 4.
      Files.writeString(lib.resolve("HELLO"), "echo \"$1-$2\" > \"" + dir.resolve("hello.out") + "\"\nexit 4\n");
      int rc = run(dir, " %HELLO A B\n", "com.welbenex.pgm.IKJEFT01",
            List.of("-Dsysexec=" + lib, "-Dsystsprt=" + dir.resolve("systsprt.txt")));
      // The script's exit status 4 becomes the step's return code.
      assertEquals(4, rc, read(dir.resolve("stderr.txt")));
      assertEquals("A-B\n", read(dir.resolve("hello.out")));
   }

   @Test
   void ikjeft01RunsDsntiaulToUnloadATable() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_unl", "c1 CHAR(10) NOT NULL, c3 INTEGER NOT NULL");
         try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO pgm_unl VALUES ('ALPHA', 7), ('BETA', 8)");
         }
      }
      Files.createDirectories(dir.resolve("unload"));
      // The SQL comes from the sysin DD; the cards on standard input are the TSO commands that run
      // DSNTIAUL.
      Files.writeString(dir.resolve("sysin.txt"), "SELECT * FROM pgm_unl;\n");
      // props returns a value passed to the child as -Dprops, and it names the DB2T system used by
      // DSN SYSTEM.
      int rc = run(dir, " DSN SYSTEM(DB2T)\n RUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\n END\n",
            "com.welbenex.pgm.IKJEFT01", List.of("-Dprops=" + PgmTestDatabase.props(dir, "DB2T"),
                  "-Dsysin=" + dir.resolve("sysin.txt"), "-Dsysrec00=" + dir.resolve("unload/SYSREC00"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")));
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      // CHAR(10) then a 4-byte binary INTEGER, each row padded to the display sizes 10 + 11
      byte[] rec = Files.readAllBytes(dir.resolve("unload/SYSREC00"));
      // Two rows at 21 bytes each give 42: 10 bytes for CHAR(10) plus 11 for the display size of
      // the INTEGER.
      assertEquals(42, rec.length);
      assertEquals("ALPHA     ", new String(rec, 0, 10, StandardCharsets.ISO_8859_1));
      // The INTEGER 7 is written as four big-endian bytes at offsets 10 to 13, so its low byte is
      // at 13.
      assertEquals(7, rec[13]);
      // The second row starts at 21, right after the first row's 21 bytes.
      assertEquals("BETA      ", new String(rec, 21, 10, StandardCharsets.ISO_8859_1));
   }

   @Test
   void ptldrivmLoadsATableFromSysrec() throws Exception {
      // by JDBC inserts, and by the PostgreSQL COPY loader that the usePostgresCopy card selects
      for (String copy : List.of("", "usePostgresCopy\n")) {
         // Each pass sets up the table and inserts an OLD row, which the REPLACE in the cards must
         // remove.
         try (Connection c = PgmTestDatabase.connect()) {
            PgmTestDatabase.createTable(c, "pgm_load", "c1 CHAR(5), c2 DECIMAL(7,2), c3 DECIMAL(5,0)");
            try (Statement s = c.createStatement()) {
               s.executeUpdate("INSERT INTO pgm_load VALUES ('OLD', 1, 1)");
            }
         }
         // Separate working folders keep the two passes from sharing stdin, stderr or the copied
         // home.
         Path run = Files.createDirectories(dir.resolve(copy.isEmpty() ? "jdbc" : "copy"));
         Path sysrec = PgmTestDatabase.sysrec(run);
         // The zoned DECIMAL spans 7 bytes (6 to 12), and the packed one spans 3 bytes (13 to 15).
         // The extra card, if any, is appended after the field list.
         String sysin = "LOAD DATA REPLACE INTO TABLE pgm_load\n ( c1 POSITION(1:5) CHAR(5),\n"
               + "   c2 POSITION(6:12) DECIMAL ZONED,\n   c3 POSITION(13:15) DECIMAL PACKED )\n" + copy;
         // Called for what it writes into the run folder; its result is not passed on, and the
         // system reaches the child through the EP argument.
         PgmTestDatabase.props(run, "DB2T");
         int rc = run(run, sysin, "com.welbenex.pgm.PTLDRIVM", List.of("-Dsysrec=" + sysrec), "EP=UTLGLCTL/DB2T");
         assertEquals(0, rc, read(run.resolve("stderr.txt")));
         try (Connection c = PgmTestDatabase.connect(); Statement s = c.createStatement();
               ResultSet r = s.executeQuery("SELECT c1, c2, c3 FROM pgm_load ORDER BY c1")) {
            assertTrue(r.next());
            // c2 has scale 2, so the zoned field loads as 123.45; the pass's card is the message
            // that shows which loader failed.
            assertEquals("ALPHA 123.45 -12345", r.getString(1) + " " + r.getBigDecimal(2) + " " + r.getBigDecimal(3), copy);
            assertTrue(r.next());
            assertEquals("BETA  -5.01 7", r.getString(1) + " " + r.getBigDecimal(2) + " " + r.getBigDecimal(3), copy);
            // Only the two loaded rows remain, so REPLACE deleted OLD in both modes.
            assertFalse(r.next());
         }
      }
   }

   @Test
   void ptldrivmUnloadWritesRowsAndLoadStatements() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_ptl", "c1 CHAR(5), c3 DECIMAL(5,0)");
         try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO pgm_ptl VALUES ('ALPHA', 12345)");
         }
      }
      PgmTestDatabase.props(dir, "DB2T");
      Files.createDirectories(dir.resolve("unload"));
      // The first card picks fixed-format output; the SELECT after it is the statement to unload.
      int rc = run(dir, "OUTPUT-FORMAT FIXED\nSELECT * FROM pgm_ptl;\n", "com.welbenex.pgm.PTLDRIVM",
            List.of("-Dsysrec00=" + dir.resolve("unload/UNLOAD.DATA"), "-Dsyspunch=" + dir.resolve("unload/UNLOAD.PUNCH"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")), "EP=UTLGLCTL/DB2T");
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      String punch = read(dir.resolve("unload/UNLOAD.PUNCH"));
      // The punched LOAD statement names the table in upper case.
      assertTrue(punch.contains("INTO TABLE  PGM_PTL"), punch);
      // The DECIMAL(5,0) column is punched as a packed field.
      assertTrue(punch.contains("DECIMAL PACKED"), punch);
      assertTrue(read(dir.resolve("unload/UNLOAD.DATA")).contains("ALPHA"));
   }

   @Test
   void ptldrivmLoadKeepsRowsWhenOnlyTheTableNameHoldsReplace() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_replaced", "c1 CHAR(5)");
         try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO pgm_replaced VALUES ('OLD')");
         }
      }
      Path sysrec = PgmTestDatabase.sysrec(dir);
      PgmTestDatabase.props(dir, "DB2T");
      // No REPLACE keyword is given, but the table name PGM_REPLACED contains the word REPLACE.
      int rc = run(dir, "LOAD DATA INTO TABLE PGM_REPLACED\n ( C1 POSITION(1:5) CHAR(5) )\n", "com.welbenex.pgm.PTLDRIVM",
            List.of("-Dsysrec=" + sysrec), "EP=UTLGLCTL/DB2T");
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      try (Connection c = PgmTestDatabase.connect(); Statement s = c.createStatement();
            ResultSet r = s.executeQuery("SELECT count(*) FROM pgm_replaced")) {
         assertTrue(r.next());
         // The expected 3 is the OLD row plus the two records the asserts of the other load test
         // expect in sysrec.
         assertEquals(3, r.getInt(1), "no REPLACE was asked for, the old row stays");
      }
   }

   @Test
   void ptldrivmLoadsOnlyTheRecordsThatMeetTheWhenClause() throws Exception {
      // by JDBC inserts and by the COPY loader; the constant is padded to the 5 bytes of the field
      for (String copy : List.of("", "usePostgresCopy\n")) {
         try (Connection c = PgmTestDatabase.connect()) {
            // The table starts empty, so every row afterwards comes from this load.
            PgmTestDatabase.createTable(c, "pgm_when", "c1 CHAR(5)");
         }
         Path run = Files.createDirectories(dir.resolve(copy.isEmpty() ? "jdbc" : "copy"));
         Path sysrec = PgmTestDatabase.sysrec(run);
         PgmTestDatabase.props(run, "DB2T");
         // WHEN compares bytes 1 to 5 of each record with 'BETA', and NUMRECS 2 is given with it.
         int rc = run(run, "LOAD DATA INTO TABLE pgm_when WHEN (1:5) = 'BETA' NUMRECS 2\n ( c1 POSITION(1:5) CHAR(5) )\n" + copy,
               "com.welbenex.pgm.PTLDRIVM", List.of("-Dsysrec=" + sysrec), "EP=UTLGLCTL/DB2T");
         assertEquals(0, rc, read(run.resolve("stderr.txt")));
         try (Connection c = PgmTestDatabase.connect(); Statement s = c.createStatement();
               ResultSet r = s.executeQuery("SELECT c1 FROM pgm_when")) {
            assertTrue(r.next());
            // CHAR(5) keeps the trailing blank, so the value reads back as "BETA ".
            assertEquals("BETA ", r.getString(1), copy);
            // Only the BETA record passed the WHEN test.
            assertFalse(r.next(), copy);
         }
      }
   }

   @Test
   void ptldrivmUnloadFlagsANullInteger() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         // n is nullable, so the unload gives it an indicator.
         PgmTestDatabase.createTable(c, "pgm_nul", "c1 CHAR(5) NOT NULL, n INTEGER");
         try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO pgm_nul VALUES ('ALPHA', NULL)");
         }
      }
      PgmTestDatabase.props(dir, "DB2T");
      Files.createDirectories(dir.resolve("unload"));
      int rc = run(dir, "OUTPUT-FORMAT FIXED\nSELECT * FROM pgm_nul;\n", "com.welbenex.pgm.PTLDRIVM",
            List.of("-Dsysrec00=" + dir.resolve("unload/UNLOAD.DATA"), "-Dsyspunch=" + dir.resolve("unload/UNLOAD.PUNCH"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")), "EP=UTLGLCTL/DB2T");
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      // CHAR(5), then the two indicator bytes of the nullable INTEGER: X'FFFF' as the punched NULLIF
      byte[] rec = Files.readAllBytes(dir.resolve("unload/UNLOAD.DATA"));
      // A byte of 0xFF reads as -1 in Java's signed byte.
      assertEquals(-1, rec[5]);
      assertEquals(-1, rec[6]);
   }

   @Test
   void ikjeft01RunsTheNextCommandAfterARunProgramExits() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_exit", "c1 CHAR(5) NOT NULL");
      }
      Path lib = Files.createDirectories(dir.resolve("SCRIPTS.SH"));
      // This script takes no arguments and exits 4, so a non-zero code can only come from it.
      Files.writeString(lib.resolve("HELLO"), "echo done > \"" + dir.resolve("hello.out") + "\"\nexit 4\n");
      Files.writeString(dir.resolve("sysin.txt"), "SELECT * FROM pgm_exit;\n");
      // DSNTIAUL ends with System.exit(0); the script after it still runs and its 4 is the step's code
      int rc = run(dir, " DSN SYSTEM(DB2T)\n RUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\n %HELLO\n",
            "com.welbenex.pgm.IKJEFT01", List.of("-Dprops=" + PgmTestDatabase.props(dir, "DB2T"), "-Dsysexec=" + lib,
                  "-Dsysin=" + dir.resolve("sysin.txt"), "-Dsysrec00=" + dir.resolve("SYSREC00"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")));
      assertEquals(4, rc, read(dir.resolve("stderr.txt")));
      // The file proves that the script actually ran after DSNTIAUL.
      assertEquals("done\n", read(dir.resolve("hello.out")));
   }

   @Test
   void dsntiaulUnloadsNullCharAndDecimalAsZerosWithAnIndicator() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_unl_nul", "c1 CHAR(5), d DECIMAL(5,2)");
         try (Statement s = c.createStatement()) {
            // Both columns are nullable, and both are NULL in the single row.
            s.executeUpdate("INSERT INTO pgm_unl_nul VALUES (NULL, NULL)");
         }
      }
      Files.writeString(dir.resolve("sysin.txt"), "SELECT * FROM pgm_unl_nul;\n");
      int rc = run(dir, " DSN SYSTEM(DB2T)\n RUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) PARMS('SQL')\n END\n",
            "com.welbenex.pgm.IKJEFT01", List.of("-Dprops=" + PgmTestDatabase.props(dir, "DB2T"),
                  "-Dsysin=" + dir.resolve("sysin.txt"), "-Dsysrec00=" + dir.resolve("SYSREC00"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")));
      assertEquals(0, rc, read(dir.resolve("stderr.txt")));
      // CHAR(5) and X'FF', then DECIMAL(5,2) of display size 7 and X'FF'
      byte[] rec = Files.readAllBytes(dir.resolve("SYSREC00"));
      // 14 = 5 for CHAR(5) + 1 indicator + 7 for the display size of DECIMAL(5,2) + 1 indicator;
      // the value bytes stay zero.
      byte[] want = new byte[14];
      want[5] = -1;
      want[13] = -1;
      // Comparing as strings shows the whole record when the assert fails.
      assertEquals(new String(want, StandardCharsets.ISO_8859_1), new String(rec, StandardCharsets.ISO_8859_1));
   }

   @Test
   void dsntiaulAndDsntiaul2CountAVarcharInBytesOfTheEncoding() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_unl_utf", "v VARCHAR(10) NOT NULL, n INTEGER NOT NULL");
         try (Statement s = c.createStatement()) {
            s.executeUpdate("INSERT INTO pgm_unl_utf VALUES ('\u00c4B', 7)");
         }
      }
      // Both programs must give the same layout; each runs in its own folder.
      for (String pgm : List.of("DSNTIAUL", "DSNTIAUL2")) {
         Path run = Files.createDirectories(dir.resolve(pgm));
         Files.writeString(run.resolve("sysin.txt"), "SELECT * FROM pgm_unl_utf;\n");
         // Both encoding properties are set to UTF-8.
         int rc = run(run, " DSN SYSTEM(DB2T)\n RUN PROGRAM(" + pgm + ") PLAN(DSNTIAUL) PARMS('SQL')\n END\n",
               "com.welbenex.pgm.IKJEFT01", List.of("-Dprops=" + PgmTestDatabase.props(run, "DB2T"),
                     "-Ddsntiaul.encoding=UTF-8", "-Dptldrivm.encoding=UTF-8", "-Dsysin=" + run.resolve("sysin.txt"),
                     "-Dsysrec00=" + run.resolve("SYSREC00"), "-Dsystsprt=" + run.resolve("systsprt.txt")));
         assertEquals(0, rc, read(run.resolve("stderr.txt")));
         // length X'0003' of the UTF-8 bytes C3 84 42 padded to the 10 of VARCHAR(10), then the INTEGER
         byte[] rec = Files.readAllBytes(run.resolve("SYSREC00"));
         // The 2-byte big-endian length prefix holds 3, the UTF-8 byte count.
         assertEquals(3, rec[1], pgm);
         // The INTEGER starts after the 2-byte length and the 10-byte padded VARCHAR, at 12, so
         // its low byte is at 15.
         assertEquals(7, rec[2 + 10 + 3], pgm);
      }
   }

   @Test
   void dsntiaul2EndsWith8WhenAStatementFailsAfterAnEmptyUnload() throws Exception {
      try (Connection c = PgmTestDatabase.connect()) {
         PgmTestDatabase.createTable(c, "pgm_unl_empty", "c1 CHAR(3)");
         try (Statement s = c.createStatement()) {
            // Dropping the table makes sure the second SELECT fails.
            s.executeUpdate("DROP TABLE IF EXISTS pgm_unl_missing");
         }
      }
      Files.writeString(dir.resolve("sysin.txt"), "SELECT * FROM pgm_unl_empty;\nSELECT * FROM pgm_unl_missing;\n");
      int rc = run(dir, " DSN SYSTEM(DB2T)\n RUN PROGRAM(DSNTIAUL2) PLAN(DSNTIAUL) PARMS('SQL')\n END\n",
            "com.welbenex.pgm.IKJEFT01", List.of("-Dprops=" + PgmTestDatabase.props(dir, "DB2T"),
                  "-Dsysin=" + dir.resolve("sysin.txt"), "-Dsysrec00=" + dir.resolve("SYSREC00"),
                  "-Dsystsprt=" + dir.resolve("systsprt.txt")));
      // the empty unload gives 4, the failed SELECT after it 8
      assertEquals(8, rc, read(dir.resolve("stderr.txt")));
   }
}
