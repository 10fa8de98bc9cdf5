package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.ListIterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JCL interpreter driven the way an initiator does it: the job is parsed, procedures are
 * expanded, and the COND/IF decisions and dataset dispositions are taken on the parse tree.
 */
class JclInterpreterTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void configure() throws Exception {
		Files.createDirectories(home.resolve("spool"));
		Files.createDirectories(home.resolve("data"));
		Files.createDirectories(home.resolve("jcl"));
		Files.writeString(home.resolve("ebp.properties"),
				"ebp.tempspool=" + home.resolve("spool") + "\n"
				+ "ebp.datalib.1=" + home.resolve("data") + "\n"
				+ "ebp.jcllib.1=" + home.resolve("jcl") + "\n"
				+ "ebp.newdsnlowercase=no\n");
		Field f = EBP.class.getDeclaredField("LastHome");
		f.setAccessible(true);
		f.set(null, home.toString());
		JCLJobInterpreter.reloadConfig();
	}

	private static JobCard parse(String jcl, LinkedList<String> errors) {
		EchoInputStream eis = new EchoInputStream(new ByteArrayInputStream(jcl.getBytes(StandardCharsets.UTF_8)),
				new LinkedList<>(), true, StandardCharsets.UTF_8);
		return JCLParser.processJob(7, eis, errors);
	}

	@Test
	void twoStepJobWithContinuationsInstreamDataAndSymbols() {
		LinkedList<String> errors = new LinkedList<>();
		JobCard job = parse(
				"//TESTJOB  JOB (ACCT),'PGMR',CLASS=A,\n"
				+ "//             MSGCLASS=X\n"
				+ "//         SET HLQ=TEST\n"
				+ "//STEP1    EXEC PGM=IEFBR14,\n"
				+ "//            PARM='A B'\n"
				+ "//OUT      DD DSN=&HLQ..OUT.DATA,DISP=(NEW,CATLG,DELETE),\n"
				+ "//            DCB=(RECFM=FB,LRECL=80)\n"
				+ "//STEP2    EXEC PGM=IDCAMS,COND=(4,LT,STEP1)\n"
				+ "//SYSIN    DD *\n"
				+ "  PRINT INDATASET(TEST.OUT.DATA) CHARACTER\n"
				+ "/*\n", errors);
		assertTrue(errors.isEmpty(), errors.toString());
		assertEquals("TESTJOB", job.jobName);
		assertEquals("A", job.jobClass);
		assertEquals("X", job.jobMsgclass);
		assertEquals(2, job.jobSteps.size());
		StepCard s1 = job.jobSteps.get(0);
		assertEquals("IEFBR14", s1.stepPgm);
		assertEquals("A B", s1.stepParm);
		DDCard out = s1.stepDDs.getFirst();
		assertEquals(Disp.NEW, out.ddDispStatus);
		assertEquals(Disp.CATLG, out.ddDispNormal);
		assertEquals(Disp.DELETE, out.ddDispAbnormal);
		assertEquals(80, out.ddDCB.getLrecl());
		assertEquals(DCB.RecordFormat.FB, out.ddDCB.getRecordFormat());

		NameValue symbols = job.jobSets.getFirst().execute(null);
		assertEquals("TEST.OUT.DATA", symbols.replace(out.ddDSN));
		assertEquals("&&TEMP.X", symbols.replace("&&TEMP.X"));
		assertEquals("&UNSET.X", symbols.replace("&UNSET.X"));

		DDCard sysin = job.jobSteps.get(1).stepDDs.getFirst();
		assertTrue(sysin.ddImmediate);
		assertEquals("  PRINT INDATASET(TEST.OUT.DATA) CHARACTER", sysin.ddImmediateData.getFirst());
	}

	@Test
	void faultyCardIsReportedWithItsLine() {
		LinkedList<String> errors = new LinkedList<>();
		parse("//J JOB ,TYPRUN=SCAN\n//S1 EXEC PGM=X\n//DD1 DD DSN=A,FOO=1\n", errors);
		assertEquals(1, errors.size());
		assertTrue(errors.getFirst().startsWith("3:"), errors.getFirst());
		assertTrue(errors.getFirst().contains("HCI002E"), errors.getFirst());
	}

	@Test
	void condBypassesOnlyWhenTheTestHolds() {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=A\n//S2 EXEC PGM=B,COND=((4,LT,S1),EVEN)\n", new LinkedList<>());
		StepCard.StepCardCond cond = job.jobSteps.get(1).stepCond;
		assertEquals("S1", cond.stepCardCondStepName);
		assertTrue(cond.ifBypass(8));
		assertFalse(cond.ifBypass(4));
		assertTrue(cond.anyEVEN());
	}

	@Test
	void ifThenElseDecidesTheStepsByReturnCode() {
		String jcl = "//J JOB\n//S1 EXEC PGM=A\n"
				+ "//CHK IF (S1.RC > 4 | ABEND) THEN\n//S2 EXEC PGM=B\n"
				+ "//     ELSE\n//S3 EXEC PGM=C\n//     ENDIF\n//S4 EXEC PGM=D\n";
		for (int rc : new int[] { 8, 0 }) {
			JobCard job = parse(jcl, new LinkedList<>());
			NameValue symbols = new NameValue(NameValue.SymType.PARAMETER, "S1.RC").set(Integer.valueOf(rc))
					.append(new NameValue(NameValue.SymType.PARAMETER, "S1.RUN").set(true));
			assertEquals(rc > 4, job.jobSteps.get(1).isExecutable(symbols));
			assertEquals(rc <= 4, job.jobSteps.get(2).isExecutable(symbols));
			assertTrue(job.jobSteps.get(3).isExecutable(symbols));
		}
	}

	@Test
	void procedureExpansionSubstitutesSymbolicParametersAndOverrides() {
		JobCard job = parse("//J JOB\n"
				+ "//MYPROC PROC HLQ=DFLT,MEM=X\n"
				+ "//PS1 EXEC PGM=IEFBR14\n"
				+ "//IN  DD DSN=&HLQ..LIB(&MEM),DISP=SHR\n"
				+ "//OUT DD DSN=&HLQ..OUT,DISP=(NEW,CATLG)\n"
				+ "// PEND\n"
				+ "//S1 EXEC MYPROC,HLQ=PROD\n"
				+ "//PS1.OUT DD DISP=(OLD,KEEP)\n", new LinkedList<>());
		StepCard s1 = job.jobSteps.getFirst();
		s1.expandedProc = job.findProc("MYPROC");
		assertNotNull(s1.expandedProc);
		ListIterator<StepCard> it = job.jobSteps.listIterator();
		it.next();
		StepCard expanded = JCLJobInterpreter.expand1Proc(job, s1, it, new NameValue(null, job.jobJCLSymbols, null));
		assertEquals("S1.PS1", expanded.stepName);
		DDCard in = expanded.stepDDs.get(0);
		assertEquals("PROD.LIB", in.ddDSN);
		assertEquals("X", in.ddGDGorPDS);
		DDCard out = expanded.stepDDs.get(1);
		assertEquals("PROD.OUT", out.ddDSN);
		assertEquals(Disp.OLD, out.ddDispStatus);
	}

	@Test
	void missingProcedureAbendsTheJob() {
		JobCard job = parse("//J JOB\n//S1 EXEC NOSUCH\n", new LinkedList<>());
		JCLJobInterpreter interpreter = new JCLJobInterpreter();
		LinkedList<String> errors = new LinkedList<>();
		assertEquals(JCLJobInterpreter.ProcCheckStatus.MISSING, interpreter.checkProcs(job, errors));
		assertTrue(errors.getLast().contains("HCI301E"), errors.toString());
	}

	@Test
	void newDatasetIsCreatedInTheDataLibraryAndCatalogued() throws Exception {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n"
				+ "//OUT DD DSN=TEST.NEW.DATA,DISP=(NEW,CATLG),DCB=(RECFM=FB,LRECL=80)\n", new LinkedList<>());
		DDCard out = job.jobSteps.getFirst().stepDDs.getFirst();
		assertFalse(out.carryOutDisposition(true, false));
		File f = new File(out.absolutePath);
		assertEquals(home.resolve("data").toFile().getCanonicalPath(), f.getParentFile().getCanonicalPath());
		assertTrue(f.getName().equalsIgnoreCase("TEST.NEW.DATA"));
		assertTrue(f.exists());
		assertTrue(DCB.exists(out.ddDCB.getDatasetName(), f.getPath()));
		DCB stored = DCBFactory.getInstance(out.ddDCB.getDatasetName(), f.getPath());
		assertEquals(80, stored.getLrecl());
		assertEquals(DCB.RecordFormat.FB, stored.getRecordFormat());
	}
}
