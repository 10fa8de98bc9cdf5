/*
 * Starts one embedded Tomcat for the whole class on a temporary copy of the web application, then
 * drives the batch server over HTTP with the get, send, submit and waitFor helpers. Every test
 * runs against the same server and home, so jobs, configuration and initiator state left by one
 * test remain visible to the next. Because the web app's class loader delegates to the test's
 * loader, the server and the tests share one set of EBP statics, which lets some tests read or
 * change the queues directly. AfterAll stops Tomcat and ends any leftover server threads before
 * the temporary home is deleted.
 */
package com.welbenex.batchserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPPersistent;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.IDCAMS;
import com.welbenex.pgm.IEFBR14;
import com.welbenex.pgm.UtilsParser;
import com.welbenex.pgm.UtilsPreProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.catalina.Context;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batch server as Tomcat serves it: the web application folder (web.xml, ebp.properties,
 * messages) copied to a home outside the sources, run by an embedded Tomcat 10.1, its batch
 * commands and REST API called over HTTP. With no licence it runs in demo mode (class A, one
 * initiator); the job steps run their programs from com.welbenex.pgm as child processes.
 */
class BatchServerTest {

	/**
	 * Static, so JUnit creates one home for the class and deletes it only after stopServer has
	 * run.
	 */
	@TempDir
	static Path home;
	static Tomcat tomcat;
	static String base;
	static final HttpClient http = HttpClient.newHttpClient();
	/**
	 * Every request carries the same Basic credentials, the Base64 form of "ops:x".
	 */
	static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("ops:x".getBytes());

	@BeforeAll
	static void startServer() throws Exception {
		Path webapp = Paths.get("003_welbenex/src/main/webapp");
		// Files.walk visits a directory before its entries, so each directory is created before
		// any file is copied into it.
		try (Stream<Path> files = Files.walk(webapp)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(webapp.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		// newer than any configuration an earlier test left in the cache
		Files.setLastModifiedTime(home.resolve("ebp.properties"), FileTime.fromMillis(System.currentTimeMillis() + 5000));
		// the programs the steps run: the compiled classes, where the web app keeps them
		Path classes = Paths.get(IEFBR14.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// A symbolic link, so the file system must support links; the steps' child processes find
		// the compiled program classes under WEB-INF/classes.
		Files.createSymbolicLink(home.resolve("WEB-INF/classes"), classes);
		Field lastHome = EBP.class.getDeclaredField("LastHome");
		lastHome.setAccessible(true);
		// The server resolves its home from this static field, so it must be set before Tomcat
		// starts the web app.
		lastHome.set(null, home.toString());
		// configuration and messages are cached statically: read them again from this home
		EBPConfig.resetProperties();
		Field locale = EBP.class.getDeclaredField("global_locale");
		locale.setAccessible(true);
		// Clearing the cached locale makes the messages load again from this home.
		locale.set(null, null);

		tomcat = new Tomcat();
		tomcat.setBaseDir(home.resolve("tomcat").toString());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the system pick a free port; the one actually bound is read back after start
		// at 658.
		tomcat.getConnector().setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// The home itself is the document base, so web.xml and ebp.properties are served from the
		// copy.
		Context ctx = tomcat.addWebapp("/ebp", home.toString());
		// one copy of the server's classes: the test's (the test reaches the queues directly)
		WebappLoader loader = new WebappLoader();
		// Parent-first loading keeps EBP's classes loaded once, through the test's loader; without
		// it, EBP.inputQueue in the tests would be a different map from the server's.
		loader.setDelegate(true);
		ctx.setLoader(loader);
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/ebp";
	}

	@AfterAll
	static void stopServer() throws Exception {
		if (tomcat != null) {
			tomcat.stop();
			tomcat.destroy();
		}
		// the server's helper threads (startup list, plex polls) outlive its stop: they end
		// before the home goes away, or they would stop the JVM for a missing ebp.properties
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().startsWith("com.welbenex.ebp.")) {
					t.interrupt();
					t.join(15000);
					break;
				}
			}
		}
	}

	/**
	 * Only the body is returned; the status code is not checked.
	 */
	static String get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", AUTH).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	static HttpResponse<String> send(String method, String path, String contentType, String body) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", AUTH);
		if (contentType != null) b.header("Content-Type", contentType);
		// A null body is sent as an empty request body.
		return http.send(b.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static int submit(String jcl) throws Exception {
		String answer = send("POST", "/submit", "text/plain", jcl).body();
		// Only the first <job> number in the answer is taken, so a deck holding several jobs
		// yields the id of the first.
		Matcher m = Pattern.compile("<job>(\\d+)</job>").matcher(answer);
		assertTrue(m.find(), answer);
		return Integer.parseInt(m.group(1));
	}

	/**
	 * Polls the job's REST listing up to 120 times at 250 ms, about 30 seconds, for the substring
	 * "status":"<status>", then asserts on the last listing and returns it.
	 */
	static String waitFor(int job, String status) throws Exception {
		String list = "";
		for (int i = 0; i < 120 && !list.contains("\"status\":\"" + status + "\""); i++) {
			Thread.sleep(250);
			list = get("/api/job?id=" + job);
		}
		assertTrue(list.contains("\"status\":\"" + status + "\""), list);
		return list;
	}

	@Test
	void twoStepJobRunsItsProgramsAsChildProcesses() throws Exception {
		// EMPTY is a procedure with no steps, so STEPE adds none; STEP2's COND=(0,NE) skips it
		// only when an earlier step ended with a code other than 0, and STEP1 ends with 0.
		int job = submit("//TWOSTEP  JOB (ACCT),'TRY',CLASS=A,MSGLEVEL=(1,1)\n"
				+ "//EMPTY    PROC\n// PEND\n"
				+ "//STEP1    EXEC PGM=IEFBR14\n"
				+ "//NEWDS    DD DSN=TEST.TWO.DATA,DISP=(NEW,CATLG,DELETE),\n"
				+ "//            DCB=(RECFM=FB,LRECL=80)\n"
				+ "//STEPE    EXEC EMPTY\n"
				+ "//STEP2    EXEC PGM=IEFBR14,COND=(0,NE)\n"
				+ "//OLDDS    DD DSN=TEST.TWO.DATA,DISP=(OLD,KEEP)\n");
		assertTrue(waitFor(job, "TERMINATED").contains("\"statuscode\":0"));
		String details = get("/api/job/" + job + "/details");
		assertTrue(details.contains("{\"name\":\"STEP1\",\"displayname\":null,\"stepcode\":0"), details);
		assertTrue(details.contains("{\"name\":\"STEP2\",\"displayname\":null,\"stepcode\":0"), details);
		assertTrue(details.contains("com.welbenex.pgm.IEFBR14"), details);
		assertTrue(new File(home.toFile(), "data/TEST.TWO.DATA").isFile());
		// The data set's DCB is kept in data/.dcb as a name-lrecl=80 entry.
		assertTrue(Files.readString(home.resolve("data/.dcb")).contains("TEST.TWO.DATA-lrecl=80"));
		assertTrue(get("/list?output=" + job).contains("<steprc>0</steprc>"));
	}

	@Test
	void restSubmitListsTheJobInItsClassAndInitiator() throws Exception {
		String answer = send("POST", "/api/job/submit", "application/json",
				"{\"deck\": \"//RESTJOB JOB CLASS=A\\n//S1 EXEC PGM=IEFBR14\\n\"}").body();
		Matcher m = Pattern.compile("id (\\d+) was created").matcher(answer);
		assertTrue(m.find(), answer);
		int job = Integer.parseInt(m.group(1));
		String listed = waitFor(job, "TERMINATED");
		assertTrue(listed.contains("\"name\":\"RESTJOB\"") && listed.contains("\"propertyClass\":\"A\""), listed);
		assertTrue(get("/api/job/" + job + "/details").contains("//RESTJOB JOB CLASS=A"));
		assertTrue(get("/list").contains("<job>" + job + "</job>"));
		assertTrue(get("/api/jobclass").contains("\"name\":\"A\",\"type\":\"JCL\""));
		assertTrue(get("/api/initiator").contains("\"classes\":\"A\""));
	}

	@Test
	void restSubmitOfTwoJobsAnswersForBoth() throws Exception {
		String answer = send("POST", "/api/job/submit", "application/json",
				"{\"deck\": \"//NOCLASS  JOB CLASS=Z\\n//S1 EXEC PGM=IEFBR14\\n//SECOND   JOB CLASS=A\\n//S1 EXEC PGM=IEFBR14\\n\"}").body();
		// One deck holding two JOB cards gets an answer for each job: the error for the undefined
		// class Z and the success for SECOND.
		assertTrue(answer.contains("No class Z defined") && answer.contains("Worked. Job SECOND"), answer);
	}

	@Test
	void stepAssignsAreCleanedWithoutADatabase() throws Exception {
		waitFor(submit("//CLEANJOB JOB CLASS=A\n//STEP1    EXEC PGM=IEFBR14\n"), "TERMINATED");
		HttpResponse<String> r = send("POST", "/api/job/cleanstepassign", "application/json", "");
		assertEquals(201, r.statusCode(), r.body());
	}

	@Test
	void heldJobMovesThroughCancelAndPurge() throws Exception {
		int job = submit("//HOLDJOB  JOB CLASS=A,TYPRUN=HOLD\n//STEP1    EXEC PGM=IEFBR14\n");
		waitFor(job, "HELD");
		// A held job that has not run is refused a checkpoint (HCI724E); once cancelled it is
		// refused a restart (HCI725E) but can be purged.
		assertTrue(get("/checkpoint?job=" + job).contains("code=\"HCI724E\""));
		assertTrue(get("/cancel?job=" + job).contains("<canceled>"));
		waitFor(job, "CANCELLED");
		assertTrue(get("/restart?job=" + job).contains("code=\"HCI725E\""));
		assertTrue(get("/purge?job=" + job).contains("<purged>"));
		assertFalse(get("/list").contains("<job>" + job + "</job>"));
		// An unknown job id and a missing job parameter are answered with different codes.
		assertTrue(get("/cancel?job=99999").contains("code=\"HCI716E\""));
		assertTrue(get("/cancel").contains("code=\"HCI703E\""));
	}

	@Test
	void restartByClassTakesNoJobOfAClassWhoseNameIsPartOfIt() throws Exception {
		int job = submit("//HELDA    JOB CLASS=A,TYPRUN=HOLD\n//STEP1    EXEC PGM=IEFBR14\n");
		waitFor(job, "HELD");
		// Class AB is answered with HCI718E, and the HELD wait that follows confirms the class-A
		// job was left alone.
		assertTrue(get("/restart?class=AB").contains("code=\"HCI718E\""));
		waitFor(job, "HELD");
		assertTrue(get("/cancel?job=" + job).contains("<canceled>"));
		waitFor(job, "CANCELLED");
		assertTrue(get("/purge?job=" + job).contains("<purged>"));
	}

	@Test
	void typrunScanListsTheCardsWithTheFaultyOne() throws Exception {
		int job = submit("//SCANJOB  JOB CLASS=A,TYPRUN=SCAN\n//STEP1    EXEC PGM=IEFBR14\n//DD1      DD DSN=TEST.X,FOO=1\n");
		String details = "";
		// Stops on either marker or after 80 polls, about 20 seconds.
		for (int i = 0; i < 80 && !details.contains("HCI117I") && !details.contains("JCL END"); i++) {
			Thread.sleep(250);
			details = get("/api/job/" + job + "/details");
		}
		assertTrue(details.contains("//DD1      DD DSN=TEST.X,FOO=1"), details);
		assertTrue(details.contains("UNKNOWN DD KEYWORD FOO"), details);
		// A scan-only run lists the cards and the faulty keyword but runs no steps.
		assertTrue(details.contains("\"steps\":null"), details);
	}

	@Test
	void checkpointedJobIsRestartedAndRunsToItsEnd() throws Exception {
		// steps wait for their return code this long: the job is still running at the checkpoint
		assertTrue(get("/config?jobstepdelay=5000").contains("<jobstepdelay>5000</jobstepdelay>"));
		// Declared outside the try so the restart after it can use the id.
		int job;
		try {
			job = submit("//CKPTJOB  JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n//S2 EXEC PGM=IEFBR14\n");
			waitFor(job, "RUNNING");
			assertTrue(get("/checkpoint?job=" + job).contains("<checkpointed>"));
			waitFor(job, "SUSPENDED");
			// the initiator lets go of the job (its thread has ended) before it is restarted
			String inits = "";
			// Restarting before the initiator is idle again would hand the job back while its
			// thread still holds it.
			for (int i = 0; i < 120 && !inits.contains("\"state\":\"idle\""); i++) {
				Thread.sleep(250);
				inits = get("/api/initiator");
			}
			assertTrue(inits.contains("\"state\":\"idle\""), inits);
		} finally {
			get("/config?jobstepdelay=0");
		}
		assertTrue(get("/restart?job=" + job).contains("<restarted>"));
		String ended = waitFor(job, "TERMINATED");
		assertTrue(ended.contains("\"statuscode\":0"), ended);
		// the output of the first run is kept: the log tells of both
		String details = get("/api/job/" + job + "/details");
		// The details keep the log lines of both runs, S1 from the first and S2 from the restarted
		// one.
		assertTrue(details.contains("CKPTJOB S1 16") && details.contains("CKPTJOB S2 0"), details);
	}

	@Test
	void restartFromAStepRunsTheJobAgainFromThatStep() throws Exception {
		int job = submit("//STEPJOB  JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n//S2 EXEC PGM=NOSUCHPG\n//S3 EXEC PGM=IEFBR14\n");
		// A step naming a program that does not exist ends the job with status code -2.
		assertTrue(waitFor(job, "TERMINATED").contains("\"statuscode\":-2"));
		// A restart from a step creates a new job with its own id, which is parsed from the
		// answer.
		String answer = send("POST", "/api/job/restart", "application/json", "{\"jobId\": " + job + ", \"stepName\": \"S3\"}").body();
		Matcher m = Pattern.compile("id (\\d+) was created").matcher(answer);
		assertTrue(m.find(), answer);
		int again = Integer.parseInt(m.group(1));
		assertTrue(waitFor(again, "TERMINATED").contains("\"statuscode\":0"));
		String details = get("/api/job/" + again + "/details");
		assertTrue(details.contains("{\"name\":\"S3\"") && !details.contains("{\"name\":\"S1\""), details);
	}

	@Test
	void substitutionParameterLeavesTheLongerNameItStarts() throws Exception {
		String answer = send("POST", "/api/job/submit", "application/json", "{\"deck\": \"//PARMJOB JOB CLASS=A\\n"
				+ "//S1 EXEC PGM=IEFBR14\\n//* &HLQ &HLQX\\n\", \"paramNames\": [\"HLQ\", \"HLQX\"], \"paramValues\": [\"ONE\", \"TWO\"]}").body();
		Matcher m = Pattern.compile("id (\\d+) was created").matcher(answer);
		assertTrue(m.find(), answer);
		waitFor(Integer.parseInt(m.group(1)), "TERMINATED");
		String details = get("/api/job/" + m.group(1) + "/details");
		// &HLQ must not match the start of &HLQX: the expected line reads ONE TWO, not ONE
		// followed by X.
		assertTrue(details.contains("//* ONE TWO"), details);
	}

	@Test
	void configTakesAPropertiesPayload() throws Exception {
		// The first line names the property group; the answer lists the property under that group.
		String answer = send("POST", "/config", "text/plain", "--properties \"dcb\"\nDtestprop=hello\n").body();
		assertTrue(answer.contains("<dcb name=\"Dtestprop\">hello</dcb>"), answer);
	}

	@Test
	void configurationVersionConsoleAndSecurityInfo() throws Exception {
		assertTrue(get("/config").contains("<systemlib n=\"1\">com.welbenex.pgm</systemlib>"));
		assertTrue(get("/config?jobstepdelay=0").contains("<jobstepdelay>0</jobstepdelay>"));
		String version = get("/api/securityinfo/version");
		assertTrue(version.contains("\"buildVersion\":\""), version);
		assertTrue(get("/api/securityinfo").contains("\"isSecurityOn\":false"));
		assertTrue(get("/console").contains("msgid=\"HCI800I\""));
	}

	@Test
	void standardLabelUploadStoresTheCataloguedVsamFilesAndResetRemovesThem() throws Exception {
		// the cluster as IDCAMS DEFINE CLUSTER catalogues it in the data library
		for (UtilsParser.AMSOperation op : UtilsParser.idcams(new UtilsPreProcessor().parseIDCAMS(new LinkedList<>(
				List.of("  DEFINE CLUSTER (NAME(TEST.LBL.VSAM) NONINDEXED RECORDSIZE(80 80))")))).amsOperations) {
			assertEquals(0, IDCAMS.doAMSOperation(op));
		}
		String listing = "X   VSAMF1   PARTITION BG\nFILE IDENTIFIER   TEST.LBL.VSAM\nVOL SER 111111   FILE TYPE   VSAM\n"
				+ "X   SEQF1   PARTITION BG\nFILE IDENTIFIER   TEST.LBL.SEQ\nVOL SER 111111   FILE TYPE   SEQUENTIAL\n";
		String body = "--LBL\r\nContent-Disposition: form-data; name=\"encoding\"\r\n\r\nUTF-8\r\n--LBL\r\n"
				+ "Content-Disposition: form-data; name=\"stdlbl_file\"; filename=\"labels.txt\"\r\n\r\n" + listing + "\r\n--LBL--\r\n";
		String answer = send("POST", "/standardlabels", "multipart/form-data; boundary=LBL", body).body();
		// Only the entry whose file type is VSAM is stored; the sequential SEQF1 does not appear.
		assertTrue(answer.contains("<stdlblvsam name=\"VSAMF1\">TEST.LBL.VSAM</stdlblvsam>") && !answer.contains("SEQF1"), answer);
		// The stored key is stdlblvsam. followed by the file name from the listing, and it is read
		// through the same static configuration the server uses.
		assertEquals("TEST.LBL.VSAM", EBPConfig.getPropertyString("stdlblvsam.VSAMF1"));
		assertTrue(get("/standardlabels?StandardLabelsReset=yes").contains("<StandardLabelsReset>yes"));
		assertNull(EBPConfig.getPropertyString("stdlblvsam.VSAMF1"));
	}

	@Test
	void demoModeRefusesTheOperatorCommands() throws Exception {
		// With no licence, each of these operator commands is answered with HCI800E.
		for (String cmd : new String[] { "/define?class=B&type=JCL", "/undefine?class=A", "/start?class=A",
				"/stop?class=A", "/quiesce", "/backup?config=yes", "/lock?oper=HELO" }) {
			assertTrue(get(cmd).contains("code=\"HCI800E\""), cmd);
		}
		// a class no initiator serves
		assertTrue(send("POST", "/submit", "text/plain", "//BJOB JOB CLASS=B\n//S1 EXEC PGM=IEFBR14\n").body()
				.contains("code=\"HCI706E\""));
	}

	@Test
	void purgeByAgeRemovesOnlyJobsEndedLongEnoughAgo() throws Exception {
		int old = submit("//OLDJOB   JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n");
		int recent = submit("//NEWJOB   JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n");
		waitFor(old, "TERMINATED");
		waitFor(recent, "TERMINATED");
		Field completed = JobInput.class.getDeclaredField("jobQCompletedTimestamp");
		completed.setAccessible(true);
		// Backdates the completion by MaxJobAge plus 5 minutes (with MaxJobAge 60, 65 minutes
		// back), so only OLDJOB has passed the age limit.
		completed.set(EBP.inputQueue.get(old), new Date(System.currentTimeMillis() - (EBP.MaxJobAge + 5) * 60_000L));
		EBP.ageJobs(false);
		assertNull(EBP.inputQueue.get(old));
		assertNotNull(EBP.inputQueue.get(recent));
	}

	@Test
	void jobsRoundTripThroughTheXmlStore() throws Exception {
		int job = submit("//STOREJOB JOB CLASS=A\n//S1 EXEC PGM=IEFBR14\n");
		waitFor(job, "TERMINATED");
		// Sleeping gives the initiator time to write the job and its output after the run; the
		// store could still lack them without it.
		Thread.sleep(1500); // the initiator saves the job and its output after the run
		JobInput in = EBP.inputQueue.get(job);
		JobInput back = null;
		JobOutput outBack = null;
		// the last packet of the job in the store files the server wrote
		for (String store : new String[] { "ebpstore1.xml", "ebpstore2.xml" }) {
			Path p = home.resolve(store);
			if (!Files.exists(p)) continue;
			// The static RestoredLine is reset before each file is read.
			EBPPersistent.RestoredLine = "";
			try (BufferedReader r = Files.newBufferedReader(p)) {
				for (Object o; (o = EBPPersistent.restore(r)) != null;) {
					if (o instanceof JobInput ji && ji.getJobId() == job) back = ji;
					if (o instanceof JobOutput jo && jo.getJobId() == job) outBack = jo;
				}
			}
		}
		assertNotNull(back);
		assertEquals("STOREJOB", back.getJobName());
		assertEquals("TERMINATED", back.getStatus());
		// Completion times are compared to the second, since the store may not keep milliseconds.
		assertEquals(in.getCompletedTimestamp().getTime() / 1000, back.getCompletedTimestamp().getTime() / 1000);
		assertNotNull(outBack);
		assertEquals(EBP.outputQueue.get(job).getDataset("S1", "SYSOUT"), outBack.getDataset("S1", "SYSOUT"));
		assertEquals(0, outBack.getReturnCode());
	}

	@Test
	void jobIdsNoNodeHoldsAreAnsweredWhenTheSharedDatabaseIsSet() throws Exception {
		// A shared-database driver is set only for this test, and the finally block clears it;
		// even then, ids no node holds get the codes asserted below.
		System.setProperty("dcb.db.driver", "org.sqlite.JDBC");
		try {
			assertTrue(get("/cancel?job=99999").contains("code=\"HCI716E\""));
			assertTrue(get("/restart?job=99999").contains("code=\"HCI716E\""));
			assertTrue(get("/purge?job=99999").contains("code=\"HCI713E\""));
		} finally {
			System.clearProperty("dcb.db.driver");
		}
	}

	@Test
	void configDcbParameterBecomesASystemPropertyOnlyWhenTheRequestIsTaken() throws Exception {
		// A request with an unknown parameter is refused (HCI702E) and sets no system property;
		// the accepted request sets a38prop, without its dcb. prefix, to y.
		assertTrue(get("/config?dcb.a38prop=x&bogus=1").contains("code=\"HCI702E\""));
		assertNull(System.getProperty("a38prop"));
		get("/config?dcb.a38prop=y");
		// clearProperty returns the value and removes the property, so it does not carry over to
		// later tests.
		assertEquals("y", System.clearProperty("a38prop"));
	}

	@Test
	void jobFileDownloadReadsTheJclLibraryButNoFileOutsideTheServerFolders() throws Exception {
		// A file in the home's jcl library is downloaded; a file created outside the home gets
		// 400, and its content is not sent back.
		String jcl = home.resolve("jcl/HELLO.jcl").toString();
		HttpResponse<String> r = send("POST", "/api/job/downloadFile", "application/json", "{\"filePath\": \"" + jcl + "\"}");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("//HELLO"), r.body());
		Path outside = Files.createTempFile("outside", ".txt");
		try {
			Files.writeString(outside, "NOT A SERVER FILE");
			r = send("POST", "/api/job/downloadFile", "application/json", "{\"filePath\": \"" + outside + "\"}");
			assertEquals(400, r.statusCode());
			assertFalse(r.body().contains("NOT A SERVER FILE"), r.body());
		} finally {
			Files.delete(outside);
		}
	}
}
