/*
 * Drives the JCL and VSE job-control interpreter one stage at a time rather than through a full
 * run. configure runs once for the class: it writes ebp.properties into a temporary home, points
 * EBP at that home by reflection, clears the cached configuration and system symbols, and starts
 * the region server. Most tests parse a job text and then call one stage directly: symbol
 * replacement, COND and IF evaluation, procedure expansion with expand1Proc, checkProcs, or
 * carryOutDisposition on a DD card. Dataset tests share home/data and its .dcb catalogue, which
 * several of them append to, and the region's request list is shared between tests.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.ExtensionProgramDispatcher;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.List;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The JCL interpreter driven the way an initiator does it: the job is parsed, procedures are
 * expanded, and the COND/IF decisions and dataset dispositions are taken on the parse tree.
 * The configured handler class runs as a child process; a JES2 region is a loopback HTTP server.
 */
class JclInterpreterTest {

	/**
	 * Static because configure is static; JUnit creates the folder once for the whole class.
	 */
	@TempDir
	static Path home;

	static HttpServer region;
	/**
	 * The server's handler thread adds to this list while tests read it, so it must be
	 * thread-safe; requests stay in it until a test clears it.
	 */
	static final List<String> regionRequests = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void configure() throws Exception {
		// the JES2 region: answers a GET with the JCL of the steps it adds
		region = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request URI and answers every request with the same one-step job text.
		region.createContext("/etp", x -> {
			regionRequests.add(x.getRequestURI().toString());
			byte[] body = "//JES2STEP EXEC PGM=IEFBR14\n".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		region.start();
		// The folder or jar holding the compiled test classes; it goes on ebp.classlib.1 so the
		// child process can load RecordingExitHandler.
		Path handlerClasses = Paths.get(RecordingExitHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.createDirectories(home.resolve("spool"));
		Files.createDirectories(home.resolve("data"));
		Files.createDirectories(home.resolve("jcl"));
		// Must be written before resetProperties and reloadConfig below, which read it from home.
		Files.writeString(home.resolve("ebp.properties"),
				"ebp.tempspool=" + home.resolve("spool") + "\n"
				+ "ebp.datalib.1=" + home.resolve("data") + "\n"
				+ "ebp.jcllib.1=" + home.resolve("jcl") + "\n"
				+ "ebp.classlib.1=" + handlerClasses + "\n"
				+ "ebp.stepexithandler=" + RecordingExitHandler.class.getName() + "\n"
				+ "ebp.jobexithandler=" + RecordingExitHandler.class.getName() + "\n"
				+ "ebp.parmlib.CICSA=http://127.0.0.1:" + region.getAddress().getPort() + "/etp\n"
				+ "ebp.newdsnlowercase=no\n");
		// LastHome is private; setting it by reflection makes EBP look for ebp.properties in the
		// temporary home.
		Field f = EBP.class.getDeclaredField("LastHome");
		f.setAccessible(true);
		f.set(null, home.toString());
		EBP.NewDSNLower = false; // what the server's start reads from ebp.newdsnlowercase=no
		// configuration and system symbols are cached statically: read them from this home
		EBPConfig.resetProperties();
		// Clearing the cached system symbols lets reloadConfig read them again.
		Field symbols = JCLJobInterpreter.class.getDeclaredField("systemSymbols");
		symbols.setAccessible(true);
		symbols.set(null, null);
		JCLJobInterpreter.reloadConfig();
	}

	@AfterAll
	static void stopRegion() {
		region.stop(0);
	}

	/**
	 * Wraps the text for the parser; 7 is the job number passed to processJob, and parse errors
	 * are collected in errors rather than thrown.
	 */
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
		// SET is not a step, so only STEP1 and STEP2 count.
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

		// Executing the SET builds the symbol table that the test then applies by hand.
		NameValue symbols = job.jobSets.getFirst().execute(null);
		// In &HLQ..OUT.DATA, the first period ends the symbol name and the second is kept, giving
		// TEST.OUT.DATA.
		assertEquals("TEST.OUT.DATA", symbols.replace(out.ddDSN));
		// A && temporary name and an undefined symbol are left as written.
		assertEquals("&&TEMP.X", symbols.replace("&&TEMP.X"));
		assertEquals("&UNSET.X", symbols.replace("&UNSET.X"));

		DDCard sysin = job.jobSteps.get(1).stepDDs.getFirst();
		assertTrue(sysin.ddImmediate);
		assertEquals("  PRINT INDATASET(TEST.OUT.DATA) CHARACTER", sysin.ddImmediateData.getFirst());
	}

	@Test
	void faultyCardIsReportedWithItsLine() {
		LinkedList<String> errors = new LinkedList<>();
		// FOO is not a DD keyword, and the card is the third in the job text.
		parse("//J JOB ,TYPRUN=SCAN\n//S1 EXEC PGM=X\n//DD1 DD DSN=A,FOO=1\n", errors);
		assertEquals(1, errors.size());
		assertTrue(errors.getFirst().startsWith("3:"), errors.getFirst());
		assertTrue(errors.getFirst().contains("002E"), errors.getFirst());
	}

	@Test
	void condBypassesOnlyWhenTheTestHolds() {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=A\n//S2 EXEC PGM=B,COND=((4,LT,S1),EVEN)\n", new LinkedList<>());
		StepCard.StepCardCond cond = job.jobSteps.get(1).stepCond;
		assertEquals("S1", cond.stepCardCondStepName);
		// (4,LT,S1) bypasses the step when 4 is less than S1's RC: an RC of 8 bypasses it, an RC
		// of 4 does not.
		assertTrue(cond.ifBypass(8));
		assertFalse(cond.ifBypass(4));
		assertTrue(cond.anyEVEN());
	}

	@Test
	void jobCondKeepsEveryTestOfTheJobCard() {
		// (4,EQ) comes before the other test: a step ending with 4 bypasses the rest of the job
		for (String cond : new String[] { "((4,EQ),(8,LT))", "((4,EQ),EVEN)" }) {
			JobCard job = parse("//J JOB ,COND=" + cond + "\n//S1 EXEC PGM=A\n//S2 EXEC PGM=B\n", new LinkedList<>());
			job.jobSteps.get(0).stepRC = 4;
			// S1 ended with 4, so for both strings the first test, (4,EQ), holds and S2 is
			// bypassed.
			assertTrue(new JCLJobInterpreter().testJobLevelCOND(job, job.jobSteps.get(1)), cond);
			assertEquals(cond.contains("EVEN"), job.jobCond.anyEVEN());
		}
	}

	@Test
	void ifThenElseDecidesTheStepsByReturnCode() {
		String jcl = "//J JOB\n//S1 EXEC PGM=A\n"
				+ "//CHK IF (S1.RC > 4 | ABEND) THEN\n//S2 EXEC PGM=B\n"
				+ "//     ELSE\n//S3 EXEC PGM=C\n//     ENDIF\n//S4 EXEC PGM=D\n";
		for (int rc : new int[] { 8, 0 }) {
			JobCard job = parse(jcl, new LinkedList<>());
			// The IF condition is evaluated against symbols built by hand: S1.RC holds the return
			// code and S1.RUN is true.
			NameValue symbols = new NameValue(NameValue.SymType.PARAMETER, "S1.RC").set(Integer.valueOf(rc))
					.append(new NameValue(NameValue.SymType.PARAMETER, "S1.RUN").set(true));
			// RC 8 satisfies S1.RC > 4 and runs S2; RC 0 runs S3 from the ELSE branch; S4, after
			// ENDIF, runs in both cases.
			assertEquals(rc > 4, job.jobSteps.get(1).isExecutable(symbols));
			assertEquals(rc <= 4, job.jobSteps.get(2).isExecutable(symbols));
			assertTrue(job.jobSteps.get(3).isExecutable(symbols));
		}
	}

	@Test
	void procedureExpansionSubstitutesSymbolicParametersAndOverrides() {
		JobCard job = parse("//J JOB\n"
				+ "//MYPROC PROC HLQ=DFLT,MEM=X,LR=40\n"
				+ "//PS1 EXEC PGM=IEFBR14\n"
				+ "//IN  DD DSN=&HLQ..LIB(&MEM),DISP=SHR,DCB=(LRECL=&LR)\n"
				+ "//OUT DD DSN=&HLQ..OUT,DISP=(NEW,CATLG)\n"
				+ "// PEND\n"
				+ "//S1 EXEC MYPROC,HLQ=PROD\n"
				+ "//PS1.OUT DD DISP=(OLD,KEEP)\n", new LinkedList<>());
		StepCard s1 = job.jobSteps.getFirst();
		// expand1Proc expands the procedure held in expandedProc, so the test sets it first.
		s1.expandedProc = job.findProc("MYPROC");
		assertNotNull(s1.expandedProc);
		// Moves the iterator past S1, the position from which expand1Proc changes the step list.
		ListIterator<StepCard> it = job.jobSteps.listIterator();
		it.next();
		StepCard expanded = JCLJobInterpreter.expand1Proc(job, s1, it, new NameValue(null, job.jobJCLSymbols, null));
		// An expanded step is named after the calling step, a period, and the procedure step.
		assertEquals("S1.PS1", expanded.stepName);
		DDCard in = expanded.stepDDs.get(0);
		// &HLQ..LIB(&MEM), with HLQ=PROD from the EXEC and MEM=X from the PROC default, gives DSN
		// PROD.LIB and member X; the default LR=40 gives LRECL 40.
		assertEquals("PROD.LIB", in.ddDSN);
		assertEquals("X", in.ddGDGorPDS);
		assertEquals(40, in.ddDCB.getLrecl());
		DDCard out = expanded.stepDDs.get(1);
		// The PS1.OUT override changes only the disposition, so the procedure's DSN stays.
		assertEquals("PROD.OUT", out.ddDSN);
		assertEquals(Disp.OLD, out.ddDispStatus);
	}

	@Test
	void parmQualifiedByAProcedureStepGoesToThatStep() {
		JobCard job = parse("//J JOB\n//TWOPRC PROC\n//P1 EXEC PGM=IEFBR14\n//P2 EXEC PGM=IEFBR14,PARM=OLD\n// PEND\n"
				+ "//S1 EXEC TWOPRC,PARM.P2='A B'\n", new LinkedList<>());
		StepCard s1 = job.jobSteps.getFirst();
		s1.expandedProc = job.findProc("TWOPRC");
		ListIterator<StepCard> it = job.jobSteps.listIterator();
		it.next();
		JCLJobInterpreter.expand1Proc(job, s1, it, new NameValue(null, job.jobJCLSymbols, null));
		// After expansion, P1 and P2 take S1's place in the list; only P2, named by PARM.P2, gets
		// the value, and P1 has none.
		assertNull(job.jobSteps.get(0).stepParm);
		assertEquals("A B", job.jobSteps.get(1).stepParm);
	}

	/**
	 * The SET before the PROC defines HLQ=VER for the job; IN and OUT default to X and Y.
	 */
	private static final String COPYPRC = "//J JOB\n//  SET HLQ=VER\n//COPYPRC PROC IN=X,OUT=Y\n//PCOPY EXEC PGM=IEBGENER\n"
			+ "//SYSUT1 DD DSN=&IN,DISP=SHR\n//SYSUT2 DD DSN=&OUT,DISP=(NEW,CATLG)\n// PEND\n";

	private static StepCard expandFirst(JobCard job) {
		StepCard s1 = job.jobSteps.getFirst();
		s1.expandedProc = job.findProc("COPYPRC");
		ListIterator<StepCard> it = job.jobSteps.listIterator();
		it.next();
		// The symbol table joins the EXEC's symbols with those of the job's first SET, so the &HLQ
		// inside IN and OUT can be resolved.
		return JCLJobInterpreter.expand1Proc(job, s1, it, new NameValue(s1.stepSymbols, job.jobSets.getFirst().execute(null), null));
	}

	@Test
	void jobSetSymbolsInProcedureParametersAreResolved() {
		// The values of IN and OUT contain &HLQ themselves and must be resolved against HLQ=VER.
		JobCard job = parse(COPYPRC + "//S1 EXEC COPYPRC,IN=&HLQ..NAMES.A,OUT=&HLQ..NAMES.ALL\n"
				+ "//PCOPY.SYSUT2 DD DSN=&OUT..X,DISP=(NEW,CATLG)\n", new LinkedList<>());
		StepCard expanded = expandFirst(job);
		assertEquals("VER.NAMES.A", expanded.stepDDs.get(0).ddDSN);
		// The override DSN=&OUT..X becomes VER.NAMES.ALL followed by .X.
		assertEquals("VER.NAMES.ALL.X", expanded.stepDDs.get(1).ddDSN);
	}

	@Test
	void condNamingAProcedureStepTestsThatStep() throws Exception {
		JobCard job = parse(COPYPRC + "//S3 EXEC COPYPRC\n//S4 EXEC PGM=IEFBR14,COND=(0,EQ,S3.PCOPY)\n", new LinkedList<>());
		// The checker accepts S3.PCOPY as a step reference before any expansion.
		assertTrue(new JCLConsistencyChecker(job, 9).check().isEmpty());
		// Only the expanded step PCOPY gets RC 0. testStepCOND is private, so the test calls it by
		// reflection.
		expandFirst(job).stepRC = 0;
		StepCard s4 = job.jobSteps.get(1);
		java.lang.reflect.Method cond = JCLJobInterpreter.class.getDeclaredMethod("testStepCOND", JobCard.class, StepCard.class);
		cond.setAccessible(true);
		cond.invoke(new JCLJobInterpreter(), job, s4);
		// (0,EQ,S3.PCOPY) holds for RC 0, so S4's stepRC is set to -1.
		assertEquals(-1, s4.stepRC);
	}

	@Test
	void jobPasswordStaysOffTheStepsCommandLine() {
		JobCard job = parse("//J JOB (A),'P',USER=U1,PASSWORD=SECRET\n//S1 EXEC PGM=IEFBR14\n", new LinkedList<>());
		LinkedList<String> args = new LinkedList<>(List.of("java", "com.welbenex.pgm.IEFBR14"));
		// Adds the job's user to the child's java command as a system property.
		new ProcessArgumentHandler().addJavaArguments(job, "J", job.jobSteps.getFirst(), args);
		assertTrue(args.contains("-Debp.user=U1"), args.toString());
		assertFalse(args.toString().contains("SECRET"), args.toString());
	}

	@Test
	void pathDdKeepsTheWholePath() {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IKJEFT01\n//PROPS DD PATH='/tmp/x/ikjeft.properties'\n", new LinkedList<>());
		// The quoted path is kept whole, slashes included.
		assertEquals("/tmp/x/ikjeft.properties", job.jobSteps.getFirst().stepDDs.getFirst().absolutePath);
	}

	@Test
	void syncsortJobFileHoldsTheStepsDds() throws Exception {
		JobCard job = parse("//J JOB\n//S2 EXEC PGM=SYNCSORT\n//SORTIN DD DSN=VER.IN,DISP=SHR,DCB=(RECFM=FB,LRECL=20)\n"
				+ "//SYSIN DD *\n  SORT FIELDS=COPY\n/*\n", new LinkedList<>());
		Path dir = Files.createDirectories(home.resolve("syncsort"));
		// Writes sort.jcl into dir from the step's DDs and in-stream data.
		com.welbenex.pgm.SYNCSORT.createSyncSortJCLFile(job.jobSteps.getFirst(), NameValue.emptyList(), dir.toString(), new LinkedList<>());
		String jcl = Files.readString(dir.resolve("sort.jcl"));
		// Each DD is written with one parameter per continuation line.
		assertTrue(jcl.contains("//SORTIN  DD DISP=(SHR,") && jcl.contains("//   DSN=VER.IN,\n//   DCB=(RECFM=FB,LRECL=20)"), jcl);
		assertTrue(jcl.contains("//SYSIN  DD *\n  SORT FIELDS=COPY\n/*"), jcl);
	}

	@Test
	void missingProcedureAbendsTheJob() {
		JobCard job = parse("//J JOB\n//S1 EXEC NOSUCH\n", new LinkedList<>());
		JCLJobInterpreter interpreter = new JCLJobInterpreter();
		LinkedList<String> errors = new LinkedList<>();
		// NOSUCH is neither an in-stream procedure nor in the empty jcl library, so checkProcs
		// reports MISSING and adds a 301E message.
		assertEquals(JCLJobInterpreter.ProcCheckStatus.MISSING, interpreter.checkProcs(job, errors));
		assertTrue(errors.getLast().contains("301E"), errors.toString());
	}

	@Test
	void newDatasetIsCreatedInTheDataLibraryAndCatalogued() throws Exception {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n"
				+ "//OUT DD DSN=TEST.NEW.DATA,DISP=(NEW,CATLG),DCB=(RECFM=FB,LRECL=80)\n", new LinkedList<>());
		DDCard out = job.jobSteps.getFirst().stepDDs.getFirst();
		// The allocation call (true, false) returns false on success; for a dataset that does not
		// exist, a later test shows it returns true.
		assertFalse(out.carryOutDisposition(true, false));
		File f = new File(out.absolutePath);
		// With ebp.newdsnlowercase=no, the file is created directly in the data library; its name
		// is compared without regard to case.
		assertEquals(home.resolve("data").toFile().getCanonicalPath(), f.getParentFile().getCanonicalPath());
		assertTrue(f.getName().equalsIgnoreCase("TEST.NEW.DATA"));
		assertTrue(f.exists());
		assertTrue(DCB.exists(out.ddDCB.getDatasetName(), f.getPath()));
		// The DCB is read back from the catalogue and gives the DD's LRECL and RECFM.
		DCB stored = DCBFactory.getInstance(out.ddDCB.getDatasetName(), f.getPath());
		assertEquals(80, stored.getLrecl());
		assertEquals(DCB.RecordFormat.FB, stored.getRecordFormat());
		// an entry loaded before its library folder exists is saved once it does, a backslash kept
		Path lib = home.resolve("data/LATER.LIB");
		DCB later = new DCB("LATER.LIB.M1", lib.resolve("M1").toString(), true);
		Files.createDirectories(lib);
		later.setPath("C:\\dir\\M1");
		later.saveDCB();
		// A fresh DCB for the same name reads the saved path back from the library folder.
		assertEquals("C:\\dir\\M1", new DCB("LATER.LIB.M1", lib.resolve("M1").toString()).getPath());
	}

	@Test
	void gdgRelativeGenerationsAreCataloguedWithTheirDcbAndRollAtTheLimit() throws Exception {
		Path base = Files.createDirectories(home.resolve("data/TEST.GDGR"));
		// Catalogues the GDG base in home/data/.dcb with a limit of 2 generations; APPEND keeps
		// the entries other tests wrote.
		Files.writeString(home.resolve("data/.dcb"), "TEST.GDGR-dsorg=GDG\nTEST.GDGR-limit=2\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		for (int run = 1; run <= 3; run++) {
			JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n//OUT DD DSN=TEST.GDGR(+1),DISP=(NEW,CATLG,DELETE),\n"
					+ "//  DCB=(RECFM=FB,LRECL=40)\n", new LinkedList<>());
			DDCard out = job.jobSteps.getFirst().stepDDs.getFirst();
			assertFalse(out.carryOutDisposition(true, false));
			// At allocation, the new generation gets the provisional name P0001V00.
			assertTrue(out.absolutePath.endsWith("P0001V00"), out.absolutePath);
			Files.writeString(Paths.get(out.absolutePath), "R".repeat(40));
			out.inStep.stepRC = 0;
			// The step-end call with RC 0 catalogues the generation, so run n becomes G000nV00.
			assertFalse(out.carryOutDisposition(false, true));
			assertEquals(base.resolve(String.format("G%04dV00", run)).toString(), out.absolutePath);
		}
		// With a limit of 2, the third run pushes out G0001V00.
		assertFalse(Files.exists(base.resolve("G0001V00")));
		String catalogue = Files.readString(base.resolve(".dcb"));
		// The base folder's catalogue holds the DCB of the newest generation, and neither .dcb
		// file keeps the provisional name.
		assertTrue(catalogue.contains("TEST.GDGR.G0003V00-lrecl=40") && catalogue.contains("TEST.GDGR.G0003V00-recfm=FB"), catalogue);
		assertFalse((catalogue + Files.readString(home.resolve("data/.dcb"))).contains("P0001V00"));

		JobCard reader = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n//CUR DD DSN=TEST.GDGR(0),DISP=SHR\n"
				+ "//PREV DD DSN=TEST.GDGR(-1),DISP=SHR\n", new LinkedList<>());
		DDCard cur = reader.jobSteps.getFirst().stepDDs.get(0);
		DDCard prev = reader.jobSteps.getFirst().stepDDs.get(1);
		assertFalse(cur.carryOutDisposition(true, false));
		assertFalse(prev.carryOutDisposition(true, false));
		// (0) is the newest generation, G0003V00, and (-1) is the one before it.
		assertEquals(base.resolve("G0003V00").toString(), cur.absolutePath);
		assertEquals(base.resolve("G0002V00").toString(), prev.absolutePath);
	}

	@Test
	void currentGenerationIsFoundWhateverItsVersion() throws Exception {
		Path base = Files.createDirectories(home.resolve("data/TEST.GDGV"));
		Files.writeString(base.resolve("G0001V00"), "A\n");
		Files.writeString(base.resolve("G0002V01"), "B\n");
		Files.writeString(base.resolve(".dcb"), "TEST.GDGV.G0002V01-lrecl=33\n");
		Files.writeString(home.resolve("data/.dcb"), "TEST.GDGV-dsorg=GDG\nTEST.GDGV-limit=5\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n//CUR DD DSN=TEST.GDGV(0),DISP=SHR\n", new LinkedList<>());
		DDCard cur = job.jobSteps.getFirst().stepDDs.getFirst();
		assertFalse(cur.carryOutDisposition(true, false));
		// G0002V01 is the highest generation, so it is the current one despite its version V01;
		// its LRECL of 33 comes from the base folder's .dcb.
		assertEquals(base.resolve("G0002V01").toString(), cur.absolutePath);
		assertEquals(33, cur.ddDCB.getLrecl());
	}

	@Test
	void includeOfAnInStreamMemberIsExpanded() {
		JobCard job = parse("//J JOB\n//MEM PROC\n//P1 EXEC PGM=IEFBR14\n// PEND\n// INCLUDE MEMBER=MEM\n//S1 EXEC PGM=IEFBR14\n",
				new LinkedList<>());
		// The INCLUDE names the in-stream procedure MEM, so its step P1 is inserted, giving 2
		// steps together with S1.
		assertEquals(JCLJobInterpreter.ProcCheckStatus.EXPANDED, new JCLJobInterpreter().checkProcs(job, new LinkedList<>()));
		assertEquals(2, job.jobSteps.size());
	}

	@Test
	void concatenatedDdIsMergedIntoOneFileOfTheStep() throws Exception {
		Path data = home.resolve("data");
		Files.writeString(data.resolve("CAT.LS"), "LSREC01   \nLSREC02   \n");
		// variable records with a 4-byte record descriptor word
		Files.write(data.resolve("CAT.VB"), new byte[] { 0, 10, 0, 0, 'V', 'B', 'R', 'E', 'C', '1' });
		// CAT.LS is a line-sequential file of 10-byte records; CAT.VB is a variable-length file
		// with the IBMV protocol.
		Files.writeString(data.resolve(".dcb"), "CAT.LS-recfm=F\nCAT.LS-orient=LINESEQUENTIAL\nCAT.LS-lrecl=10\n"
				+ "CAT.VB-recfm=VB\nCAT.VB-orient=NONINDEXED\nCAT.VB-proto=IBMV\nCAT.VB-lrecl=20\n",
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		// A + joins the datasets of one DD, and the IBMV: prefix names the protocol of the dataset
		// that follows it.
		LinkedList<String> args = new LinkedList<>(List.of("-Dout=" + data.resolve("X"),
				"-Din=" + data.resolve("CAT.LS") + "+IBMV:" + data.resolve("CAT.VB")));
		Path work = Files.createDirectories(home.resolve("spool/JOB7"));
		Collection<String> merged = new DDCardHandler().concatenateDSNs(args, work.toString(), "S1", "7", "s1");
		assertTrue(merged.contains("-Dout=" + data.resolve("X")));
		// A single merged file in the step's work folder replaces the concatenation and keeps the
		// IBMV: prefix.
		assertTrue(merged.contains("-Din=IBMV:" + work.resolve("S1/in")), merged.toString());
		String nl = System.lineSeparator();
		// The RDW gives a length of 10 that includes its own 4 bytes, so the record is the 6 bytes
		// VBREC1; records of both formats end with the system line separator.
		assertEquals("LSREC01   " + nl + "LSREC02   " + nl + "VBREC1" + nl, Files.readString(work.resolve("S1/in")));
	}

	@Test
	void datasetsAreFoundByNameAndMemberAndDeletedAtStepEnd() throws Exception {
		Files.writeString(home.resolve("data/TEST.OLD.DATA"), "OLD\n");
		Files.createDirectories(home.resolve("data/TEST.PDS"));
		Files.writeString(home.resolve("data/TEST.PDS/MEM1"), "MEMBER\n");
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n//OLD DD DSN=TEST.OLD.DATA,DISP=(OLD,DELETE)\n"
				+ "//LIB DD DSN=TEST.PDS(MEM1),DISP=SHR\n//NONE DD DSN=TEST.NO.SUCH,DISP=SHR\n", new LinkedList<>());
		DDCard old = job.jobSteps.getFirst().stepDDs.get(0);
		DDCard member = job.jobSteps.getFirst().stepDDs.get(1);
		DDCard missing = job.jobSteps.getFirst().stepDDs.get(2);
		assertFalse(old.carryOutDisposition(true, false));
		// A plain dataset is a file in the data library.
		assertEquals(home.resolve("data/TEST.OLD.DATA").toFile().getCanonicalPath(), new File(old.absolutePath).getCanonicalPath());
		assertFalse(member.carryOutDisposition(true, false));
		// A member of a partitioned dataset is a file inside the dataset's folder.
		assertEquals(home.resolve("data/TEST.PDS/MEM1").toFile().getCanonicalPath(), new File(member.absolutePath).getCanonicalPath());
		// TEST.NO.SUCH does not exist, so the allocation call returns true.
		assertTrue(missing.carryOutDisposition(true, false));
		old.inStep.stepRC = 0;
		// At step end with RC 0, DISP=(OLD,DELETE) removes the file.
		assertFalse(old.carryOutDisposition(false, true));
		assertFalse(Files.exists(home.resolve("data/TEST.OLD.DATA")));
	}

	@Test
	void overrideThatNamesNoDatasetKeepsTheProceduresDataset() {
		JobCard job = parse("//J JOB\n//TWOPRC PROC IN=X\n//P1 EXEC PGM=IEBGENER\n//SYSUT1 DD DSN=&IN,DISP=SHR\n"
				+ "//SYSUT3 DD PATH='/tmp/x/in.txt'\n//SYSUT2 DD DSN=VER.PROC.OUT,DISP=SHR\n"
				+ "//SYSUT4 DD DSN=VER.RAW,DISP=SHR\n//SYSUT5 DD PATH='/tmp/x/in.txt'\n// PEND\n//S1 EXEC TWOPRC,IN=VER.RAW\n"
				+ "//P1.SYSUT1 DD DISP=OLD\n//P1.SYSUT3 DD PATHOPTS=(ORDONLY)\n//P1.SYSUT2 DD DSN=VER.OTHER,DISP=SHR\n"
				+ "//P1.SYSUT4 DD DUMMY\n//P1.SYSUT5 DD DUMMY\n", new LinkedList<>());
		StepCard s1 = job.jobSteps.getFirst();
		s1.stepDDs.stream().filter(dd -> !dd.ddDummy).forEach(DDCard::fixUpDSN); // as analyze does before the procedure is expanded
		s1.expandedProc = job.findProc("TWOPRC");
		ListIterator<StepCard> it = job.jobSteps.listIterator();
		it.next();
		StepCard expanded = JCLJobInterpreter.expand1Proc(job, s1, it, new NameValue(null, job.jobJCLSymbols, null));
		DDCard sysut1 = expanded.stepDDs.get(0), sysut3 = expanded.stepDDs.get(1), sysut2 = expanded.stepDDs.get(2);
		// Overrides without a DSN keep the procedure's dataset and do not turn the DD into a
		// dummy.
		assertFalse(sysut1.ddDummy || sysut3.ddDummy || sysut2.ddDummy);
		// SYSUT1 keeps DSN=&IN, resolved to VER.RAW, and takes DISP=OLD from its override.
		assertEquals("VER.RAW", sysut1.ddDSN);
		assertEquals(Disp.OLD, sysut1.ddDispStatus);
		// The PATHOPTS override keeps the procedure's PATH.
		assertEquals("/tmp/x/in.txt", sysut3.absolutePath);
		// An override with its own DSN replaces the procedure's DSN.
		assertEquals("VER.OTHER", sysut2.ddDSN);
		assertTrue(expanded.stepDDs.get(3).ddDummy && expanded.stepDDs.get(4).ddDummy); // an explicit DUMMY stays one
	}

	@Test
	void vseJobControlIsParsedIntoStepsDdsAndQueueCards() {
		// The deck mixes cards starting with * $$ with VSE job control; its eleventh card, "// FOO
		// BAR", is not a known statement.
		String deck = "* $$ JOB JNM=VSEJOB,CLASS=4,DISP=D\n"
				+ "* $$ LST CLASS=Q,DISP=H\n"
				+ "// JOB VSEJOB\n"
				+ "// ASSGN SYS010,SYSLST\n"
				+ "// DLBL INDD,'PROD.IN.DATA',0,SD\n"
				+ "// EXEC IDCAMS\n"
				+ "  REPRO INFILE(INDD) OUTFILE(OUTDD)\n"
				+ "/*\n"
				+ "// DLBL OUTDD,'PROD.OUT.DATA',0,SD\n"
				+ "// EXEC PGM=IEFBR14,PARM='X Y'\n"
				+ "// FOO BAR\n"
				+ "/&\n"
				+ "* $$ EOJ\n";
		LinkedList<String> errors = new LinkedList<>();
		// Job number 8; errors are collected in errors, as in parse.
		JobCard job = JCSParser.processJob(8, new EchoInputStream(new ByteArrayInputStream(deck.getBytes(StandardCharsets.UTF_8)),
				new LinkedList<>(), false, StandardCharsets.UTF_8), errors, StandardCharsets.UTF_8);
		assertEquals(JobCard.Flavor.JCS, job.jobFlavor);
		assertEquals("VSEJOB", job.jobName);
		assertEquals("4", job.jobClass);
		// ASSGN and DLBL before the first EXEC are the job's
		assertEquals("SYS010", job.jobASSGNs.get(0).ddName);
		assertTrue(job.jobASSGNs.get(0).isSYSnnnPrinterCard());
		assertEquals("PROD.IN.DATA", job.jobASSGNs.get(1).ddDSN);
		assertEquals(2, job.jobSteps.size());
		StepCard idcams = job.jobSteps.get(0);
		assertEquals("IDCAMS", idcams.stepPgm);
		assertEquals("SYSIN", idcams.stepDDs.getFirst().ddName);
		assertEquals("  REPRO INFILE(INDD) OUTFILE(OUTDD)", idcams.stepDDs.getFirst().ddImmediateData.getFirst());
		// The LST card before the JOB card is attached to the first step as a queue card with
		// class Q and disposition H.
		QueueCard lst = idcams.getQueueCards().get(0);
		assertEquals(QueueCard.QueueType.LST, lst.getQueueType());
		assertEquals("Q", lst.getMsgClass());
		assertEquals("H", lst.getDisposition());
		StepCard br14 = job.jobSteps.get(1);
		assertEquals("IEFBR14", br14.stepPgm);
		assertEquals("X Y", br14.stepParm);
		assertEquals("PROD.OUT.DATA", br14.stepDDs.getFirst().ddDSN);
		assertEquals(1, errors.size());
		// The unknown FOO statement is reported as a 002E error for the eleventh card, and parsing
		// goes on to the end of the deck.
		assertTrue(errors.getFirst().startsWith("11:") && errors.getFirst().contains("002E"), errors.getFirst());
		// a GOTO whose label is not in the VSE job ends at its /&: the next job's steps run
		JobCard two = JCSParser.processJob(9, new EchoInputStream(new ByteArrayInputStream(
				"// JOB A\n// GOTO NOWHERE\n/&\n// JOB B\n// EXEC IEFBR14\n/&\n".getBytes(StandardCharsets.UTF_8)),
				new LinkedList<>(), false, StandardCharsets.UTF_8), new LinkedList<>(), StandardCharsets.UTF_8);
		assertFalse(two.jobSteps.getFirst().isEmbedded());
	}

	@Test
	void stepAndJobExitRunTheConfiguredHandlerClass() throws Exception {
		JobCard job = parse("//EXITJOB JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n", new LinkedList<>());
		StepCard step = job.jobSteps.getFirst();
		// RC 4 is passed to both exits; the configured RecordingExitHandler runs for each exit,
		// and the test expects one line per exit in home/handler.log.
		step.stepRC = 4;
		ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
		dispatcher.onStepExit(job, 7, step, List.of());
		dispatcher.onJobExit("EXITJOB", "A", 7, 4);
		assertEquals(List.of("jobname=EXITJOB stepname=S1 steprc=4", "jobname=EXITJOB jobrc=4"),
				Files.readAllLines(home.resolve("handler.log")));
	}

	@Test
	void stepJes2CommandAddsTheStepsItsRegionAnswers() {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n/*VS 'F CICSA,PROG1'\n", new LinkedList<>());
		LinkedList<String> messages = new LinkedList<>();
		assertEquals(JCLJobInterpreter.ProcCheckStatus.EXPANDED, new JCLJobInterpreter().checkProcs(job, messages));
		// The program name is sent as the programid query parameter, and the job text in the
		// answer adds step JES2STEP after S1.
		assertEquals(List.of("/etp?programid=PROG1"), regionRequests);
		assertEquals("S1", job.jobSteps.get(0).stepName);
		assertEquals("JES2STEP", job.jobSteps.get(1).stepName);
		assertTrue(messages.getLast().contains("186I"), messages.toString());
	}

	@Test
	void everyJes2CommandAddsItsSteps() {
		JobCard job = parse("//J JOB\n//S1 EXEC PGM=IEFBR14\n/*VS 'F CICSA,PROG1'\n/*VS 'F CICSA,PROG2'\n", new LinkedList<>());
		try {
			new JCLJobInterpreter().checkProcs(job, new LinkedList<>());
		} finally {
			// Clearing the list in finally leaves it empty for the test that expects exactly one
			// request, even if checkProcs throws.
			regionRequests.clear();
		}
		// Each of the two commands adds one JES2STEP, so S1 plus two steps makes 3.
		assertEquals(3, job.jobSteps.size());
	}
}
