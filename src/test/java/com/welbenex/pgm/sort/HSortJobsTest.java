/*
 * Runs each sort job as a step in a fresh JVM that shares the test classpath and works in a
 * temporary EBP home. Each DD becomes a `-D` system property, SYSIN is fed on standard input, and
 * output plus errors go to `step.log`. `setUp` builds that home before any step runs. The
 * `dataset` helpers write input bytes under `data` and append catalogue lines to `data/.dcb`.
 * Assertions read the output datasets back as ISO-8859-1 text, or compare them as hex when the
 * record layout holds binary bytes.
 */
package com.welbenex.pgm.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sort jobs, each run as a step in its own process: HSORT.main for the licence refusal, else
 * the code main runs after the licence check (SortStep), with DDs as -D properties, SYSIN on
 * standard input, an EBP home holding ebp.properties and a DCB catalogue beside the data.
 */
class HSortJobsTest {

	/**
	 * JUnit creates a fresh directory for each test, so each test starts with an empty `.dcb`. The
	 * directory is also the working directory of every child step.
	 */
	@TempDir
	Path home;
	Path data;

	@BeforeEach
	void setUp() throws Exception {
		data = Files.createDirectories(home.resolve("data"));
		Files.createDirectories(home.resolve("job_input_queue"));
		Files.createDirectories(home.resolve("temp_spool"));
		Files.writeString(home.resolve("ebp.properties"), "ebp.errorlevel=I\nebp.newdsnlowercase=no\nebp.tempspool="
				+ home.resolve("temp_spool") + "\nebp.dmxmmsrtcommand=" + new File("stubs/syncsort/DMXMMSRT").getAbsolutePath() + "\n");
		// This path is relative to the test JVM's working directory, not to `home`.
		Files.copy(Path.of("003_welbenex/src/main/webapp/ebp_en_US.properties"), home.resolve("ebp_en_US.properties"));
	}

	/** A fixed-length dataset and its catalogue entry. */
	private String dataset(String name, int lrecl, byte[] content) throws Exception {
		// Each call appends lrecl, recfm=FB and dsorg=PS for the name. CREATE makes `.dcb` on
		// first use, and reusing a name adds a second set of lines rather than replacing the
		// first.
		Files.writeString(data.resolve(".dcb"), name + "-lrecl=" + lrecl + "\n" + name + "-recfm=FB\n" + name + "-dsorg=PS\n",
				StandardOpenOptionAppend.APPEND);
		Path p = data.resolve(name);
		// With null content only the catalogue entry exists, so output datasets are left for the
		// step to create.
		if (content != null) {
			Files.write(p, content);
		}
		return p.toString();
	}

	private String dataset(String name, int lrecl, String content) throws Exception {
		// ISO-8859-1 maps each char to exactly one byte, so record lengths in chars equal lengths
		// in bytes.
		return dataset(name, lrecl, content == null ? null : content.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * The child JVM is the one found under `java.home`. `-Dcurrentjobid=1` goes first, then one
	 * `-D` per DD such as `sortin=/path`, then the test classpath and the main class.
	 */
	private int run(String mainClass, String sysin, String... dds) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dcurrentjobid=1"));
		for (String dd : dds) {
			cmd.add("-D" + dd);
		}
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
		Path in = home.resolve("sysin.txt");
		// SYSIN is rewritten on every call, so each step reads only the statements passed to it.
		Files.writeString(in, sysin);
		Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectInput(in.toFile())
				.redirectOutput(home.resolve("step.log").toFile()).redirectErrorStream(true).start();
		// A step that does not end within 120 seconds fails the test here, before `exitValue` is
		// read.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		return p.exitValue();
	}

	private int sort(String sysin, String... dds) throws Exception {
		return run(SortStep.class.getName(), sysin, dds);
	}

	private String out(String name) throws Exception {
		return Files.readString(data.resolve(name), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Holds CREATE plus APPEND so the helpers can keep extending the same `.dcb` across calls.
	 */
	private static final class StandardOpenOptionAppend {
		static final java.nio.file.OpenOption[] APPEND = {java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND};
	}

	@Test
	void mainWithoutLicenceEndsWithReturnCode16() throws Exception {
		String in = dataset("IN", 7, "BBB 002AAA 001");
		// The step is HSORT itself rather than SortStep, and a return code of 16 is expected with
		// OUT never created.
		assertEquals(16, run("com.welbenex.pgm.HSORT", "  SORT FIELDS=(1,3,CH,A)\n", "sortin=" + in, "sortout=" + dataset("OUT", 7, (String) null)));
		assertTrue(!new File(data.toFile(), "OUT").exists());
	}

	@Test
	void sortOnCharacterZonedPackedAndBinaryKeys() throws Exception {
		// each record: ZD(3) PD(2) BI(2) CH(3) = 10 bytes; 'w' is the ASCII zoned minus 7
		byte[] content = new byte[40];
		// Write offset into `content`, advanced by 10 per record, giving four records in 40 bytes.
		int i = 0;
		for (byte[] r : new byte[][] {
				join(bytes("005"), hex("003D"), hex("012C"), bytes("ccc")),   // 5, -3, 300
				join(bytes("00w"), hex("012C"), hex("0002"), bytes("aaa")),   // -7, 12, 2
				join(bytes("012"), hex("005C"), hex("0046"), bytes("bbb")),   // 12, 5, 70
				join(bytes("003"), hex("040D"), hex("03E8"), bytes("ddd")) }) { // 3, -40, 1000
			System.arraycopy(r, 0, content, i, 10);
			i += 10;
		}
		String in = dataset("NUM", 10, content);
		String outPath = dataset("OUT", 10, (String) null);
		// Each case pairs a key spec with the expected order of the CH field. For example, PD
		// descending orders 12, 5, -3, -40, giving aaa bbb ccc ddd.
		String[][] cases = {{"1,3,ZD,A", "aaa ddd ccc bbb"}, {"4,2,PD,D", "aaa bbb ccc ddd"},
				{"6,2,BI,A", "aaa bbb ccc ddd"}, {"8,3,CH,D", "ddd ccc bbb aaa"}};
		for (String[] c : cases) {
			// Every case rewrites the same OUT, and the key spec is used as the failure message.
			assertEquals(0, sort("  SORT FIELDS=(" + c[0] + ")\n", "sortin=" + in, "sortout=" + outPath), c[0]);
			String out = out("OUT");
			StringBuilder keys = new StringBuilder();
			// Picks offsets 7–9 of each 10-byte record, which hold the CH field.
			for (int r = 0; r < out.length(); r += 10) {
				keys.append(keys.length() > 0 ? " " : "").append(out, r + 7, r + 10);
			}
			assertEquals(c[1], keys.toString(), c[0]);
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] hex(String s) {
		return java.util.HexFormat.of().parseHex(s);
	}

	private static byte[] join(byte[]... parts) {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.writeBytes(p);
		}
		return b.toByteArray();
	}

	@Test
	void mergeOfTwoSortedInputs() throws Exception {
		// SORTIN01 and SORTIN02 are each already in key order, and MERGE interleaves them.
		assertEquals(0, sort("  MERGE FIELDS=(1,3,CH,A)\n", "sortin01=" + dataset("M1", 7, "AAA 001CCC 003"),
				"sortin02=" + dataset("M2", 7, "BBB 002DDD 004"), "sortout=" + dataset("OUT", 7, (String) null)));
		assertEquals("AAA 001BBB 002CCC 003DDD 004", out("OUT"));
	}

	@Test
	void copyWithSkiprecAndStopaft() throws Exception {
		// No sort is done, so input order holds. SKIPREC=1 drops BBB 002, then STOPAFT=2 keeps AAA
		// 001 and CCC 003 and leaves out DDD 004.
		assertEquals(0, sort("  OPTION COPY,SKIPREC=1,STOPAFT=2\n", "sortin=" + dataset("IN", 7, "BBB 002AAA 001CCC 003DDD 004"),
				"sortout=" + dataset("OUT", 7, (String) null)));
		assertEquals("AAA 001CCC 003", out("OUT"));
	}

	@Test
	void includeAndOmitConditions() throws Exception {
		String in = dataset("IN", 7, "BBB 002AAA 001CCC 003");
		String outPath = dataset("OUT", 7, (String) null);
		// GT C'001' drops AAA 001. The OMIT run reads the same input and drops BBB instead.
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  INCLUDE COND=(5,3,CH,GT,C'001')\n", "sortin=" + in, "sortout=" + outPath));
		assertEquals("BBB 002CCC 003", out("OUT"));
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  OMIT COND=(1,3,CH,EQ,C'BBB')\n", "sortin=" + in, "sortout=" + outPath));
		assertEquals("AAA 001CCC 003", out("OUT"));
	}

	@Test
	void inrecAndOutrecReformatting() throws Exception {
		String in = dataset("IN", 7, "BBB 002AAA 001CCC 003");
		String outPath = dataset("OUT", 7, (String) null);
		// BUILD turns "BBB 002" into "002BBBX". The descending sort then works on the rebuilt
		// positions 1–3, which now hold the numbers.
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,D)\n  INREC BUILD=(5,3,1,3,C'X')\n", "sortin=" + in, "sortout=" + outPath));
		assertEquals("003CCCX002BBBX001AAAX", out("OUT"));
		// "AAA 001" becomes "AAA-001" after the OVERLAY, then FINDREP turns "00" into "XX", giving
		// "AAA-XX1".
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  INREC OVERLAY=(4:C'-')\n  OUTREC FINDREP=(IN=C'00',OUT=C'XX')\n",
				"sortin=" + in, "sortout=" + outPath));
		assertEquals("AAA-XX1BBB-XX2CCC-XX3", out("OUT"));
		// Only the record whose first three bytes are BBB gets 999 at column 5; the others pass
		// unchanged.
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  OUTREC IFTHEN=(WHEN=(1,3,CH,EQ,C'BBB'),OVERLAY=(5:C'999'))\n",
				"sortin=" + in, "sortout=" + outPath));
		assertEquals("AAA 001BBB 999CCC 003", out("OUT"));
		// an INREC OVERLAY past the record end lengthens every record
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  INREC OVERLAY=(8:C'XYZ')\n",
				"sortin=" + dataset("IN", 7, "BBB 002AAA 001"), "sortout=" + dataset("OUT", 10, (String) null)));
		assertEquals("AAA 001XYZBBB 002XYZ", out("OUT"));
	}

	@Test
	void sumKeepsRecordsWhoseTotalWouldOverflow() throws Exception {
		// EQUALS keeps AAA55, AAA67, AAA09 in input order. This order decides which pair is
		// summed; for BBB, 03 + 01 gives 04.
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  OPTION EQUALS\n  SUM FIELDS=(4,2,ZD)\n",
				"sortin=" + dataset("IN", 5, "AAA55BBB03AAA67AAA09BBB01"), "sortout=" + dataset("OUT", 5, (String) null)));
		// 55 + 67 does not fit two digits: AAA55 stays, 67 + 09 are summed
		assertEquals("AAA55AAA76BBB04", out("OUT"));
	}

	@Test
	void joinkeysPairsTheRecordsOfTwoFiles() throws Exception {
		// K01 and K04 are in both files. The 6 bytes from F1 plus bytes 4–5 of F2 give 8-byte
		// records, and the unmatched K02 and K03 are dropped.
		assertEquals(0, sort("  JOINKEYS FILE=F1,FIELDS=(1,3,A)\n  JOINKEYS FILE=F2,FIELDS=(1,3,A)\n"
				+ "  REFORMAT FIELDS=(F1:1,6,F2:4,2)\n  SORT FIELDS=COPY\n",
				"sortjnf1=" + dataset("F1", 6, "K01AAAK02BBBK04DDD"), "sortjnf2=" + dataset("F2", 5, "K01xxK03yyK04zz"),
				"sortout=" + dataset("OUT", 8, (String) null)));
		assertEquals("K01AAAxxK04DDDzz", out("OUT"));
		// without REFORMAT the paired records of F1 are kept, each file read at its own length
		assertEquals(0, sort("  JOINKEYS FILE=F1,FIELDS=(1,3,A)\n  JOINKEYS FILE=F2,FIELDS=(1,3,A)\n  SORT FIELDS=COPY\n",
				"sortjnf1=" + dataset("F1", 6, "K01AAAK02BBBK04DDD"), "sortjnf2=" + dataset("F2", 5, "K01xxK03yyK04zz"),
				"sortout=" + dataset("OUT", 6, (String) null)));
		assertEquals("K01AAAK04DDD", out("OUT"));
	}

	@Test
	void joinkeysKeepsUnpairedRecords() throws Exception {
		String f1 = dataset("F1", 6, "K01AAAK02BBBK04DDD");
		String f2 = dataset("F2", 5, "K01xxK03yyK04zz");
		String outPath = dataset("OUT", 8, (String) null);
		String keys = "  JOINKEYS FILE=F1,FIELDS=(1,3,A)\n  JOINKEYS FILE=F2,FIELDS=(1,3,A)\n";
		// UNPAIRED,F2 adds F2's K03, and its F1 part is filled with six '.' bytes ahead of "yy".
		assertEquals(0, sort(keys + "  JOIN UNPAIRED,F2\n  REFORMAT FIELDS=(F1:1,6,F2:4,2),FILL=C'.'\n  SORT FIELDS=COPY\n",
				"sortjnf1=" + f1, "sortjnf2=" + f2, "sortout=" + outPath));
		assertEquals("K01AAAxx......yyK04DDDzz", out("OUT"));
		// ONLY keeps the F1 records without a partner, as they are
		assertEquals(0, sort(keys + "  JOIN UNPAIRED,F1,ONLY\n  OPTION COPY\n",
				"sortjnf1=" + f1, "sortjnf2=" + f2, "sortout=" + outPath));
		// OUT is catalogued at length 8, so the 6-byte F1 record K02BBB comes out with two
		// trailing blanks.
		assertEquals("K02BBB  ", out("OUT"));
	}

	@Test
	void outfilSplitsTheOutputIntoFilteredFilesAndAReport() throws Exception {
		String of1 = dataset("OF1", 20, (String) null);
		// Appending recfm=FBA after the FB line gives OF1 carriage-control records, and REMOVECC
		// appears in OUTFIL FILES=01.
		Files.writeString(data.resolve(".dcb"), "OF1-recfm=FBA\n", StandardOpenOptionAppend.APPEND);
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  OUTFIL FILES=01,REMOVECC,INCLUDE=(1,3,CH,NE,C'BBB'),\n"
				+ "    HEADER1=('REPORT'),TRAILER1=('END'),\n    SECTIONS=(1,3,TRAILER3=('TOTAL ',COUNT))\n"
				+ "  OUTFIL FILES=02,OMIT=(1,3,CH,NE,C'BBB')\n",
				"sortin=" + dataset("IN", 7, "BBB 002AAA 001CCC 003AAA 004"), "sortof01=" + of1,
				"sortof02=" + dataset("OF2", 7, (String) null)));
		// Seven lines of 20 bytes each: the header, the AAA section and its count of 2, the CCC
		// section and its count of 1, then the trailer. BBB is excluded from this file by the
		// INCLUDE.
		assertEquals(String.format("%-20s".repeat(7), "REPORT", "AAA 001", "AAA 004", "TOTAL        2", "CCC 003", "TOTAL        1", "END"),
				out("OF1"));
		// OMIT of everything not BBB leaves only the BBB record for OF2.
		assertEquals("BBB 002", out("OF2"));
	}

	@Test
	void outfilWithoutFilesWritesSortout() throws Exception {
		// the group without FILES is the second OUTFIL group, and it reformats SORTOUT
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  OUTFIL FILES=01\n  OUTFIL BUILD=(5,3,1,3)\n",
				"sortin=" + dataset("IN", 7, "BBB 002AAA 001"), "sortout=" + dataset("OUT", 6, (String) null),
				"sortof01=" + dataset("OF1", 7, (String) null)));
		// BUILD=(5,3,1,3) gives 6-byte SORTOUT records, matching its LRECL of 6, while OF1
		// receives the plain sorted records.
		assertEquals("001AAA002BBB", out("OUT"));
		assertEquals("AAA 001BBB 002", out("OF1"));
	}

	@Test
	void ignoredOutfilOptionsAreCutOnlyAsWholeWords() throws Exception {
		// TAPE is dropped as an option; the PRINT in PRINTER stays
		assertEquals(0, sort("  SORT FIELDS=(1,7,CH,A)\n  OUTFIL FILES=01,TAPE,INCLUDE=(1,7,CH,EQ,C'PRINTER')\n",
				"sortin=" + dataset("IN", 7, "MONITORPRINTER"), "sortof01=" + dataset("OF1", 7, (String) null)));
		assertEquals("PRINTER", out("OF1"));
	}

	@Test
	void variableLengthRecordsKeepTheirDescriptorWords() throws Exception {
		// Each RDW length counts itself: 000B = 11 = 4 + 7 for "CCC one", 000D = 13 = 4 + 9, and
		// 000C = 12 = 4 + 8.
		byte[] vb = join(hex("000B0000"), bytes("CCC one"), hex("000D0000"), bytes("AAA three"), hex("000C0000"), bytes("BBB two2"));
		String in = dataset("VIN", 14, vb);
		String outPath = dataset("VOUT", 14, (String) null);
		Files.writeString(data.resolve(".dcb"), "VIN-recfm=VB\nVIN-proto=IBMVB\nVOUT-recfm=VB\nVOUT-proto=IBMVB\n", StandardOpenOptionAppend.APPEND);
		// positions count the 4-byte RDW, as on the mainframe
		assertEquals(0, sort("  SORT FIELDS=(5,3,CH,A)\n", "sortin=" + in, "sortout=" + outPath));
		// The output is compared as hex so that a mismatch in the binary RDWs shows readably.
		assertEquals(java.util.HexFormat.of().formatHex(join(hex("000D0000"), bytes("AAA three"), hex("000C0000"), bytes("BBB two2"),
				hex("000B0000"), bytes("CCC one"))), java.util.HexFormat.of().formatHex(Files.readAllBytes(data.resolve("VOUT"))));
	}

	@Test
	void syncVariableRecordsKeepTheirData() throws Exception {
		// Under SYNC each 2-byte prefix holds the data length alone (0007 for "CCC one"), and key
		// position 3 is the first data byte after it.
		String in = dataset("SIN", 14, join(hex("0007"), bytes("CCC one"), hex("0009"), bytes("AAA three")));
		String outPath = dataset("SOUT", 14, (String) null);
		Files.writeString(data.resolve(".dcb"), "SIN-recfm=VB\nSIN-proto=SYNC\nSOUT-recfm=VB\nSOUT-proto=SYNC\n", StandardOpenOptionAppend.APPEND);
		assertEquals(0, sort("  SORT FIELDS=(3,3,CH,A)\n", "sortin=" + in, "sortout=" + outPath));
		assertEquals(java.util.HexFormat.of().formatHex(join(hex("0009"), bytes("AAA three"), hex("0007"), bytes("CCC one"))),
				java.util.HexFormat.of().formatHex(Files.readAllBytes(data.resolve("SOUT"))));
	}

	@Test
	void databaseStoredInputIsSortedByTheDatabase() throws Exception {
		// The rows are stored as BLOBs in a SQLite file under `home`. The VS.DATA dataset holds
		// only "x", with dsorg=VS appended to its catalogue entry.
		String url = "jdbc:sqlite:" + home.resolve("vs.db");
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE vs_data (data BLOB)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO vs_data VALUES (?)")) {
				for (String r : new String[] {"BBB05", "AAA03", "CCC01", "AAA04"}) {
					ps.setBytes(1, bytes(r));
					ps.executeUpdate();
				}
			}
		}
		String in = dataset("VS.DATA", 5, "x");
		Files.writeString(data.resolve(".dcb"), "VS.DATA-dsorg=VS\n", StandardOpenOptionAppend.APPEND);
		// CCC is excluded first, then AAA 03 + 04 sum to 07 and BBB 05 stands alone, giving
		// AAA07BBB05.
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  INCLUDE COND=(1,3,CH,NE,C'CCC')\n  SUM FIELDS=(4,2,ZD)\n  RECORD TYPE=F,LENGTH=5\n",
				"sortin=" + in, "sortout=" + dataset("OUT", 5, (String) null), "sql.file.url=" + url));
		assertEquals("AAA07BBB05", out("OUT"));
		// SUM FIELDS=NONE keeps one record of each key, as it is
		assertEquals(0, sort("  SORT FIELDS=(1,3,CH,A)\n  SUM FIELDS=NONE\n  RECORD TYPE=F,LENGTH=5\n",
				"sortin=" + in, "sortout=" + data.resolve("OUT"), "sql.file.url=" + url));
		assertEquals("AAA03BBB05CCC01", out("OUT"));
	}

	@Test
	void queryRowsOfDifferentLengthsArePaddedToTheLongest() throws Exception {
		String url = "jdbc:sqlite:" + home.resolve("q.db");
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE t (name VARCHAR(6))");
			c.createStatement().execute("INSERT INTO t VALUES ('CCC'), ('AAAAA'), ('BB')");
		}
		// `ikjeft.properties` in `home` supplies the URL for DB1, and the SORTDBIN dataset carries
		// the SELECT text.
		Files.writeString(home.resolve("ikjeft.properties"), "DB1.url=" + url + "\n");
		Files.writeString(data.resolve(".dcb"), "OUT-recfm=FB\nOUT-dsorg=PS\n", StandardOpenOptionAppend.APPEND);
		// the output has no LRECL: the longest row sets it, no row is cut or left short
		assertEquals(0, sort("  SORT FIELDS=(1,1,CH,A)\n", "sortdbin=" + dataset("Q", 80, "SELECT name FROM t\n"),
				"sortout=" + data.resolve("OUT")));
		// The rows CCC, AAAAA and BB are each padded to 5 bytes and sorted by their first byte.
		assertEquals("AAAAABB   CCC  ", out("OUT"));
	}

	@Test
	void syncsortPreparesItsFilesAndRunsTheSortCommand() throws Exception {
		// Puts a job step naming SYNCSORT in `home`, the child's working directory.
		Files.writeString(home.resolve("sort.jcl"), "//STEP1 EXEC PGM=SYNCSORT\n");
		assertEquals(0, run("com.welbenex.pgm.SYNCSORT", "  SORT FIELDS=(1,3,CH,A)\n",
				"sortin=" + dataset("IN", 7, "BBB 002AAA 001"), "sortout=" + dataset("OUT", 7, (String) null)));
		// `mapfile.dat` and `sysin.dat` appear in `home`. The sorted OUT comes from the command
		// set as `ebp.dmxmmsrtcommand` in `setUp`.
		assertTrue(Files.readString(home.resolve("mapfile.dat")).contains("SORTIN_LRECL=7"));
		assertTrue(Files.readString(home.resolve("sysin.dat")).contains("SORT FIELDS=(1,3,CH,A)"));
		assertEquals("AAA 001BBB 002", out("OUT"));
	}
}
