/*
 * Checks the IDCAMS and TSO command parsers, the LOAD column helpers and complete IDCAMS runs, by
 * their parse results, return codes and output files. Parser cases feed cards through
 * UtilsPreProcessor and then UtilsParser. Runs go through PgmUtilityJobsTest.run, where -D options
 * name each DD's file inside the per-test temporary folder, and stderr.txt is used as the
 * assertion message.
 */
package com.welbenex.pgm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PgmUtilityRulesTest {

   /**
    * JUnit creates a new folder for each test, so data sets and the .dcb catalogs never leak
    * between tests.
    */
   @TempDir
   Path dir;

   private static UtilsParser idcams(String... cards) {
      // List.of is immutable, and the preprocessor takes a LinkedList, so the cards are copied
      // into one.
      return UtilsParser.idcams(new UtilsPreProcessor().parseIDCAMS(new LinkedList<String>(List.of(cards))));
   }

   @Test
   void idcamsCommandParsing() {
      // Covers comments spanning cards, '-' and '+' continuations, ';' as a separator, nested ENV
      // and abbreviations such as IXD, RECSZ, ODS, IDS and ENT; these 12 cards yield 10
      // operations.
      UtilsParser p = idcams(
            "  /* a comment that goes",
            "     over two cards */ DEFINE CLUSTER (NAME(A.KSDS) IXD -",
            "     KEYS(8 2)) DATA (RECSZ(40 80))",
            "  DEFINE AIX (NAME(A.AIX) RELATE(A.KSDS) KEYS(4 10) UNIQUEKEY)",
            "  DEFINE GDG (NAME(A.GDG) LIMIT(5) NOEMPTY SCRATCH EXTENDED)",
            "  DELETE (A.GDG(-1) A.OLD) GDG FORCE",
            "  REPRO INFILE(in1) ODS(A.KSDS) FROMKEY(X'4142') TOKEY('B Z') REPLACE REUSE",
            "  PRINT IDS(A.KSDS) HEX SKIP(2) COUNT(3); LISTCAT ENT(A.KSDS A.GDG) ALL",
            "  REPRO IFILE(SYSIPT ENV(RECSZ(80) BLKSZ(800))) OFILE(OUT ENV(RECSZ(80 80)))",
            "  ALTER A.GDG LIMIT(7)",
            "  REPRO INFILE(IN) -",
            "  OUTDATASET(A.+",
            "    KSDS)");
      assertTrue(p.errors.isEmpty(), p.errors.toString());
      assertEquals(10, p.amsOperations.size());

      UtilsParser.AMSOperation cl = p.amsOperations.get(0);
      assertTrue(cl.isDefine && cl.isCluster);
      assertEquals("A.KSDS", cl.outDSN);
      assertEquals(UtilsParser.ClusterType.INDEXED, cl.type);
      // Each KEYS entry is a length and offset pair.
      assertEquals(List.of(8, 2), cl.keys.get(0));
      assertEquals(40, cl.recordAverage);
      assertEquals(80, cl.recordMaximum);
      // Without a protocol keyword, protocol is the empty string, not null.
      assertEquals("", cl.protocol);

      UtilsParser.AMSOperation aix = p.amsOperations.get(1);
      assertTrue(aix.isAix && aix.unique);
      assertEquals("A.KSDS", aix.relate);

      UtilsParser.AMSOperation gdg = p.amsOperations.get(2);
      assertTrue(gdg.isGDG && gdg.hasLimit && gdg.hasNoEmpty && gdg.hasScratch && gdg.extended);
      assertEquals(5, gdg.limit);

      UtilsParser.AMSOperation del = p.amsOperations.get(3);
      // The generation suffix (-1) is kept in the name as written.
      assertEquals(List.of("A.GDG(-1)", "A.OLD"), del.inDSNs);
      assertTrue(del.isDelete && del.isGDG && del.deleteBase && del.hasForce);

      UtilsParser.AMSOperation repro = p.amsOperations.get(4);
      // The DD name in1 is uppercased.
      assertEquals(List.of("IN1"), repro.inFiles);
      assertEquals("A.KSDS", repro.outDSN);
      // X'4142' is decoded to the characters AB, while the quoted key keeps its inner blank.
      assertEquals("AB", repro.fromKey);
      assertEquals("B Z", repro.toKey);
      assertTrue(repro.replace && repro.reuse);

      UtilsParser.AMSOperation print = p.amsOperations.get(5);
      assertTrue(print.isPrint);
      assertEquals(3, print.printCount);
      // SKIP is held as a string and COUNT as an int.
      assertEquals("2", print.skip);
      // The LISTCAT after ';' is a separate operation at index 6.
      assertEquals(List.of("A.KSDS", "A.GDG"), p.amsOperations.get(6).inDSNs);

      // The ENV inside IFILE and OFILE fills in the record and block sizes of each side.
      UtilsParser.AMSOperation sysipt = p.amsOperations.get(7);
      assertEquals(List.of("SYSIPT"), sysipt.inFiles);
      assertEquals(80, sysipt.recordMaximum);
      assertEquals(800, sysipt.blockSize);
      assertEquals("OUT", sysipt.outFile);
      assertEquals(80, sysipt.outRecordMaximum);

      assertEquals(7, p.amsOperations.get(8).limit);
      // '+' joins "A." to "KSDS" with no blank between them.
      assertEquals("A.KSDS", p.amsOperations.get(9).outDSN);

      // IF with a DO group and an ELSE; errors carry the command number and column
      UtilsParser q = idcams(
            "IF LASTCC > 4 THEN DO",
            "   SET MAXCC = 12",
            "   IF MAXCC GE 12 THEN SET LASTCC=0",
            "END",
            "ELSE SET MAXCC = 1",
            "DEFINE CLUSTER (NAME(B) KEYS(8 0)",
            "FROB X",
            "SET MAXCC",
            "ELSE SET MAXCC = 2");
      UtilsParser.AMSOperation ifOp = q.amsOperations.get(0);
      assertTrue(ifOp.isIfThenElse);
      assertEquals("LASTCC", ifOp.ifVar);
      assertEquals(">", ifOp.ifOperator);
      assertEquals("4", ifOp.value);
      assertEquals(2, ifOp.thenStatements.size());
      assertEquals("GE", ifOp.thenStatements.get(1).ifOperator);
      assertEquals("1", ifOp.elseStatements.get(0).value);
      // The IF with its DO group and ELSE is a single operation; the four faulty commands add
      // errors but no operations.
      assertEquals(1, q.amsOperations.size());
      // The column is zero-based, so FROB is at 0, and 32 is the last character of the
      // 33-character DEFINE card.
      assertEquals(List.of("line 6:32:MISSING RIGHT PARENTHESIS", "line 7:0:INVALID COMMAND FROB",
            "line 8:0:MISSING VALUE IN SET COMMAND", "line 9:0:ELSE WITHOUT IF"), q.errors);

      // Input that holds only a comment produces null rather than an empty parser.
      assertNull(UtilsParser.idcams(new UtilsPreProcessor().parseIDCAMS(new LinkedList<String>(List.of("  /* only */")))));
   }

   @Test
   void tsoCommandParsing() {
      UtilsParser p = UtilsParser.ikjeft01(new UtilsPreProcessor().parseIKJEFT(new LinkedList<String>(List.of(
            " DSN SYSTEM(DB2T)",
            " RUN PROGRAM(DSNTIAUL) PLAN(DSNTIAUL) -",
            "     LIB('DSN.RUNLIB.LOAD') PARMS('SQL')",
            " DELETE 'A.B.C'",
            " %MYEXEC 'ONE' TWO",
            " BPXBATCH SH ls -l /tmp",
            " END",
            " RUN PROGRAM(X) COLOR(RED)"))));
      // The continued RUN counts as one command, so the last card is command 7.
      assertEquals(List.of("line 7:15:INVALID RUN PARAMETER COLOR"), p.errors);
      UtilsParser.TSOOperation dsn = p.tsoOperations.get(0);
      assertTrue(dsn.isDSN);
      // The keyword SYSTEM and its value are kept in separate fields.
      assertEquals("SYSTEM", dsn.connnameDSN);
      assertEquals("DB2T", dsn.connattrDSN);
      UtilsParser.TSOOperation run = p.tsoOperations.get(1);
      assertEquals("DSNTIAUL DSNTIAUL DSN.RUNLIB.LOAD SQL", run.runPROG + " " + run.runPLAN + " " + run.runLIB + " " + run.runPARMS);
      UtilsParser.TSOOperation idc = p.tsoOperations.get(2);
      // DELETE under TSO is wrapped as an IDCAMS operation.
      assertTrue(idc.isIDC && idc.idcOperation.isDelete);
      assertEquals(List.of("A.B.C"), idc.idcOperation.inDSNs);
      UtilsParser.TSOOperation shell = p.tsoOperations.get(3);
      assertTrue(shell.isShell);
      // The '%' prefix and the quotes around arguments are dropped.
      assertEquals("MYEXEC", shell.shellPgm);
      assertEquals(List.of("ONE", "TWO"), shell.shellArgs);
      // After BPXBATCH SH, the rest of the card stays a single argument.
      assertEquals(List.of("ls -l /tmp"), p.tsoOperations.get(4).shellArgs);
      assertTrue(p.tsoOperations.get(5).isEnd);
   }

   @Test
   void reproKeyNumberAndCountRanges() throws Exception {
      // The five records are deliberately out of key order.
      Files.writeString(dir.resolve("in.txt"), "CC01 third\nAA01 first\nBB02 second\nBB01 frst\nDD01 last\n");
      String sysin = "  DEFINE CLUSTER (NAME(R.KSDS) INDEXED KEYS(4 0) RECORDSIZE(12 12))\n"
            + "  REPRO INFILE(INDD) OUTDATASET(R.KSDS)\n"
            + "  REPRO INDATASET(R.KSDS) OUTFILE(OUT1) FROMKEY(B) TOKEY(C)\n"
            + "  REPRO INFILE(INDD) OUTFILE(OUT2) SKIP(1) COUNT(2)\n"
            + "  DEFINE CLUSTER (NAME(R.RRDS) NUMBERED RECORDSIZE(12 12))\n"
            + "  REPRO INFILE(INDD) OUTDATASET(R.RRDS)\n"
            + "  REPRO INDATASET(R.RRDS) OUTFILE(OUT3) FROMNUMBER(2) TONUMBER(3)\n"
            + "  REPRO INDATASET(R.KSDS) OUTFILE(OUT4) FROMKEY(B) TONUMBER(3)\n";
      // Each DD name becomes a lowercase system property with its file path; the last REPRO mixes
      // FROMKEY with TONUMBER.
      int rc = PgmUtilityJobsTest.run(dir, sysin, "com.welbenex.pgm.IDCAMS", List.of("-Dindd=" + dir.resolve("in.txt"),
            "-Dout1=" + dir.resolve("out1"), "-Dout2=" + dir.resolve("out2"), "-Dout3=" + dir.resolve("out3"),
            "-Dout4=" + dir.resolve("out4"), "-Dsysprint=" + dir.resolve("sysprint.txt")));
      // a key range and a number range mixed is refused
      assertEquals(16, rc, PgmUtilityJobsTest.read(dir.resolve("stderr.txt")));
      // out4 is either absent or empty.
      assertFalse(Files.exists(dir.resolve("out4")) && Files.size(dir.resolve("out4")) > 0);
      // TOKEY shorter than the key compares only its own length, so CC01 is still in range
      assertEquals("BB01 frst   \nBB02 second \nCC01 third  \n", PgmUtilityJobsTest.read(dir.resolve("out1")));
      // SKIP(1) drops CC01, the first record, and COUNT(2) then copies AA01 and BB02.
      assertEquals("AA01 first\nBB02 second\n", PgmUtilityJobsTest.read(dir.resolve("out2")));
      // The RRDS numbers records in input order, with CC01 as 1, AA01 as 2 and BB02 as 3, so
      // numbers 2 to 3 match the lines above.
      assertEquals("AA01 first\nBB02 second\n", PgmUtilityJobsTest.read(dir.resolve("out3")));
   }

   @Test
   void redefiningAGdgIsRefusedAndKeepsItsGenerations() throws Exception {
      // Catalogs an existing GDG with limit 3 and one generation in its lowercase folder.
      Path base = Files.createDirectories(dir.resolve("data/test.gdg"));
      Files.writeString(dir.resolve("data/.dcb"), "TEST.GDG-dsorg=GDG\nTEST.GDG-limit=3\n");
      Files.writeString(base.resolve("G0001V00"), "GEN1\n");
      int rc = PgmUtilityJobsTest.run(dir, "  DEFINE GDG (NAME(TEST.GDG) LIMIT(3) SCRATCH)\n", "com.welbenex.pgm.IDCAMS",
            List.of("-Dsysprint=" + dir.resolve("sysprint.txt")));
      assertEquals(8, rc, PgmUtilityJobsTest.read(dir.resolve("stderr.txt")));
      assertTrue(PgmUtilityJobsTest.read(dir.resolve("sysprint.txt")).contains("HASP925E TEST.GDG"));
      assertTrue(Files.exists(base.resolve("G0001V00")));
   }

   @Test
   void zonedAndPackedColumnConversion() throws Exception {
      // The last character carries the sign: E is the positive 5 and J the negative 1; positive
      // results have no '+'.
      assertEquals("0012345", LoadPMParser.convertAsciiZonedDecimal("001234E".getBytes()));
      assertEquals("-0000501", LoadPMParser.convertAsciiZonedDecimal("000050J".getBytes()));
      // The low nibble of the last byte is the sign, d for negative and c or f for positive; three
      // bytes hold five digits.
      assertEquals("-12345", LoadPMParser.unpackPackedDecimal(new byte[] { 0x12, 0x34, 0x5d }));
      assertEquals("+00007", LoadPMParser.unpackPackedDecimal(new byte[] { 0x00, 0x00, 0x7c }));
      assertEquals("+00007", LoadPMParser.unpackPackedDecimal(new byte[] { 0x00, 0x00, 0x7f }));

      // POSITION(13) with PACKED(3) ends at 15, and NULLIF(16) puts the null indicator at 16 with
      // the byte X'FF'.
      List<LoadColumn> cols = LoadPMParser.getColumnList(
            "C1 POSITION(1:5) CHAR(5), C2 POSITION(6:12) DECIMAL ZONED, C3 POSITION(13) DECIMAL PACKED(3) NULLIF(16) = X'FF'");
      // A column without NULLIF reports -2 as its null-indicator position.
      assertEquals("C1 1 5 CHAR -2", cols.get(0).getName() + " " + cols.get(0).getStartPos() + " " + cols.get(0).getEndPos()
            + " " + cols.get(0).getType() + " " + cols.get(0).getNullIndPos());
      assertEquals("DECIMALZ", cols.get(1).getType());
      assertEquals("DECIMALP 13 15 16", cols.get(2).getType() + " " + cols.get(2).getStartPos() + " " + cols.get(2).getEndPos()
            + " " + cols.get(2).getNullIndPos());
      assertEquals((byte) 0xFF, cols.get(2).getNullIndChar());
   }

   @Test
   void maxccHandling() throws Exception {
      String sysin = "SET MAXCC = 12\nREPRO OUTFILE(NOWHERE)\nIF MAXCC > 8 THEN SET MAXCC = 4\nREPRO OUTFILE(NOWHERE)\n"
            + "IF LASTCC = 8 THEN DO\n  SET MAXCC = 0\nEND\nELSE SET MAXCC = 99\nSET FOO = 1\n";
      int rc = PgmUtilityJobsTest.run(dir, sysin, "com.welbenex.pgm.IDCAMS", List.of("-Dsysprint=" + dir.resolve("sysprint.txt")));
      // another name than MAXCC/LASTCC sets MAXCC to 16, then the value to LASTCC
      assertEquals(16, rc, PgmUtilityJobsTest.read(dir.resolve("stderr.txt")));
      // Keeps only the SET messages and the REPRO 231I/247I lines, so the order of skipped and
      // failed commands can be compared.
      List<String> trace = Files.readAllLines(dir.resolve("sysprint.txt")).stream()
            .filter(l -> l.contains("Setting value") || l.matches(".*(231|247)I REPRO.*")).toList();
      assertEquals(List.of("$HASP001I Setting value of MAXCC to 12",
            // above 8 a command is skipped; SET and IF still run, and only SET lowers MAXCC
            "$HASP247I REPRO 12", "$HASP001I Setting value of MAXCC to 4",
            // a REPRO without input fails with 8, which LASTCC then holds
            "$HASP231I REPRO 8", "$HASP001I Setting value of MAXCC to 0", "$HASP001I Setting value of LASTCC to 1"), trace);
   }
}
