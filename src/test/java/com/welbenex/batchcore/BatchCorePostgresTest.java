/*
 * Exercises the database object store against a live PostgreSQL server. One static setup clears
 * the tables of the configured suffix, copies the webapp tree into a temporary home, switches on
 * the database store and resets EBP's static home, config and queues. All tests then share that
 * home, store and JVM state. They cover several paths: saving and restoring classes, jobs and
 * outputs; cataloguing GDG generations through IDCAMS and a DD card; and recording or polling
 * cross-node job actions through the JobPersistenceDB singleton.
 */
package com.welbenex.batchcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.impl.GDGServiceImpl;
import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPPersistent;
import com.welbenex.ebp.InitiatorEBPPlexActionPoll;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.jcl.DCBFactory;
import com.welbenex.jcl.DDCard;
import com.welbenex.jcl.EchoInputStream;
import com.welbenex.jcl.JCLJobInterpreter;
import com.welbenex.jcl.JCLParser;
import com.welbenex.jcl.JobCard;
import com.welbenex.persistence.JobPersistenceDBPostgres;
import com.welbenex.pgm.IDCAMS;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.UtilsParser;
import com.welbenex.pgm.UtilsPreProcessor;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database object store on PostgreSQL: classes, job inputs and outputs saved by their own
 * save() and read back by the server's restore; GDG generations listed from the catalogue table. JobPersistenceDB reads the dcb.db.* settings
 * once when it loads, so this class runs in its own JVM (the batch-postgres Surefire execution
 * sets them, with a table suffix of its own); without them or without a reachable server it is
 * skipped.
 */
class BatchCorePostgresTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void storeInPostgres() throws Exception {
		String url = System.getProperty("dcb.db.url");
		// Missing settings mark every test as skipped rather than failed.
		assumeTrue(url != null && System.getProperty("dcb.db.driver") != null, "no dcb.db.* settings");
		// With no suffix set, the LIKE pattern becomes "%" and matches every table in the current
		// schema.
		String ext = System.getProperty("dcb.db.table", "");
		try (Connection c = DriverManager.getConnection(url, System.getProperty("dcb.db.user"), System.getProperty("dcb.db.pass"))) {
			// a clean store: the tables of this suffix, as an earlier run left them, are dropped (the code creates them)
			List<String> tables = new ArrayList<>();
			try (PreparedStatement ps = c.prepareStatement("SELECT table_name FROM information_schema.tables WHERE table_schema = current_schema() AND table_name LIKE ?")) {
				// Lowercased because PostgreSQL stores unquoted identifiers in lower case. A
				// suffix "_BC" gives "%_bc", where the "_" is itself a LIKE wildcard for any
				// single character.
				ps.setString(1, "%" + ext.toLowerCase());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) tables.add(rs.getString(1));
				}
			}
			// Each name is double-quoted so it is dropped exactly as information_schema listed it,
			// and a single statement drops them all.
			if (!tables.isEmpty()) c.createStatement().execute("DROP TABLE \"" + String.join("\", \"", tables) + "\"");
		} catch (SQLException e) {
			// A failed connection or query skips the class instead of failing it.
			assumeTrue(false, "no PostgreSQL reachable at " + url + ": " + e.getMessage());
		}

		// Relative to the working directory, so the run must start where 003_welbenex lies.
		Path webapp = Paths.get("003_welbenex/src/main/webapp");
		try (Stream<Path> files = Files.walk(webapp)) {
			// Files.walk yields a directory before its contents, so each target directory exists
			// before its files are copied. The first entry is the root itself, which relativizes
			// to an empty path and so resolves to home.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(webapp.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		// The replace changes nothing unless the file holds exactly "ebp.db.objectstore=no"; the
		// node id is appended in either case.
		Path props = home.resolve("ebp.properties");
		// the database store, and a node id as the server gives itself at its first start
		Files.writeString(props, Files.readString(props).replace("ebp.db.objectstore=no", "ebp.db.objectstore=yes")
				+ "\nebp.nodeID=batchcore-test\n");
		// LastHome is set before resetProperties, so the properties are reread from the temporary
		// home and its edited ebp.properties.
		Field lastHome = EBP.class.getDeclaredField("LastHome");
		lastHome.setAccessible(true);
		lastHome.set(null, home.toString());
		EBPConfig.resetProperties();
		// Empty registries, so restore and lookups see only what these tests add.
		EBP.definedJobClasses = new ConcurrentHashMap<>();
		EBP.runningInitiators = new ConcurrentHashMap<>();
		EBP.inputQueue = new ConcurrentHashMap<>();
		EBP.outputQueue = new ConcurrentHashMap<>();
	}

	@Test
	void classesJobsAndOutputsRoundTripThroughPostgres() throws Exception {
		// Confirms that the edited properties reached the config and that the persistence
		// singleton chose the PostgreSQL implementation.
		assertTrue(EBPConfig.isDBObjectStoreEnabled());
		assertTrue(JobPersistenceDB.getInstance() instanceof JobPersistenceDBPostgres);

		JobClass pclass = new JobClass("P", "JCL");
		pclass.save();
		JobInput in = new JobInput(new ByteArrayInputStream("//PGJOB    JOB CLASS=P\n//S1 EXEC PGM=IEFBR14\n"
				.getBytes(StandardCharsets.UTF_8)), "JCL");
		in.setOwnerUser("OPS");
		// The held state must survive the restart and comes back as "HELD".
		in.setHeld();
		EBP.inputQueue.put(in.getJobId(), in);
		JobOutput out = new JobOutput(in.getJobId(), in.getJobName(), "A");
		out.allocateDataset("S1", "SYSPRINT", "A", false);
		out.setReturnCode(4);
		out.save();

		// the server starting again: everything comes from the database
		EBP.definedJobClasses.clear();
		EBP.inputQueue.clear();
		EBP.outputQueue.clear();
		// Refills the three cleared maps from the database.
		EBPPersistent.restoreAll();

		assertNotNull(EBP.definedJobClasses.get("P"));
		assertEquals("JCL", EBP.definedJobClasses.get("P").getJobType());
		JobInput back = EBP.inputQueue.get(in.getJobId());
		assertNotNull(back);
		assertEquals("PGJOB", back.getJobName());
		assertEquals("P", back.getClassName());
		assertEquals("HELD", back.getStatus());
		assertEquals("OPS", back.getOwnerUser());
		JobOutput outBack = EBP.outputQueue.get(in.getJobId());
		assertNotNull(outBack);
		assertEquals(4, outBack.getReturnCode());
		// The SYSPRINT dataset assigned before saving must equal the restored one.
		assertEquals(out.getDataset("S1", "SYSPRINT"), outBack.getDataset("S1", "SYSPRINT"));
		// a new job does not take an id the store still holds
		assertNotEquals(in.getJobId(), EBP.acquireUniqueId());
	}

	@Test
	void gdgGenerationsAreListedFromTheCatalogueTable() throws Exception {
		// the catalogue in the database too: IDCAMS defines the GDG and REPRO writes its generation (+1)
		DCBFactory.setModeDcbDB(true);
		// The helper fails the test unless every AMS operation returns 0.
		idcams("  DEFINE GDG (NAME(TEST.GDGL) LIMIT(3) NOEMPTY SCRATCH)");
		Path base = home.resolve("data/TEST.GDGL");
		// The DD files and GDG base are set as system properties before Utils.Init and parseArgs.
		// The output file G0001V00 is created first under the GDG's data directory.
		System.setProperty("in", Files.writeString(home.resolve("in.txt"), "RECORD ONE\n").toString());
		System.setProperty("out", Files.createFile(base.resolve("G0001V00")).toString());
		System.setProperty("~GDG", base.toString());
		Utils.Init();
		Utils.parseArgs(new String[0]);
		idcams("  REPRO INFILE(IN) OUTFILE(OUT)");

		List<GDGDataDTO> generations = new GDGServiceImpl().getGDGdcbData("TEST.GDGL");
		assertEquals(1, generations.size());
		assertEquals("TEST.GDGL.G0001V00", generations.get(0).getDsname());
		assertEquals("PS", generations.get(0).getDsorg());
		// The limit comes back as a string, "3" for LIMIT(3).
		assertEquals("3", generations.get(0).getLimit());
		// the GDG properties went to the table of this store's suffix
		try (Connection c = DriverManager.getConnection(System.getProperty("dcb.db.url"), System.getProperty("dcb.db.user"), System.getProperty("dcb.db.pass"));
				PreparedStatement ps = c.prepareStatement("SELECT gdg_limit FROM gdgprops" + System.getProperty("dcb.db.table", "") + " WHERE filename = ?")) {
			// The table name carries the same suffix as setup used and is left unquoted, so
			// PostgreSQL matches it in lower case.
			ps.setString(1, "TEST.GDGL");
			try (ResultSet rs = ps.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(3, rs.getInt(1));
			}
		}
	}

	@Test
	void actionOnAJobNotInThisNodesQueueIsQueuedForTheNodes() throws Exception {
		// a job of the database that this node did not read into its queue (a demo start reads none)
		JobInput other = new JobInput(new ByteArrayInputStream("//ELSEJOB  JOB CLASS=P\n//S1 EXEC PGM=IEFBR14\n"
				.getBytes(StandardCharsets.UTF_8)), "JCL");
		// Constructed but never put into inputQueue, so this node's queue does not hold it.
		int id = other.getJobId();
		// Even without the job in the queue, the start is accepted, and a START_JOB row for the id
		// is expected in the plex action table.
		assertEquals("Job start request is received for job: " + id, new JobServiceImpl().applyAction(id, "start", "OPS"));
		assertTrue(JobPersistenceDB.getInstance().getEbpPlexActions().stream()
				.anyMatch(a -> a.jobId == id && a.action == EBPPlexActionDTO.Action.START_JOB));
	}

	@Test
	void startQueuedForThisNodeStartsItsHeldJob() throws Exception {
		JobInput held = new JobInput(new ByteArrayInputStream("//HELDJOB  JOB CLASS=P\n//S1 EXEC PGM=IEFBR14\n"
				.getBytes(StandardCharsets.UTF_8)), "JCL");
		held.setHeld();
		EBP.inputQueue.put(held.getJobId(), held);
		// another node's POST /api/job/<id>/start
		JobPersistenceDB.getInstance().insertEbpPlexAction(new EBPPlexActionDTO(Long.valueOf(held.getJobId()), EBPPlexActionDTO.Action.START_JOB, "other-node"));
		// The poll runs on its own thread. The loop waits at most 50 × 200 ms = 10 s for the job
		// to leave HELD, then interrupts the poll.
		Thread poll = new Thread(InitiatorEBPPlexActionPoll.getInitiatorActionPoll());
		poll.start();
		for (int i = 0; i < 50 && held.isHeld(); i++) Thread.sleep(200);
		poll.interrupt();
		// The status is the failure message if the job did not become queued.
		assertTrue(held.isQueued(), held.getStatus());
	}

	@Test
	void gdgGenerationCataloguedByADdCardIsListed() throws Exception {
		DCBFactory.setModeDcbDB(true);
		idcams("  DEFINE GDG (NAME(TEST.GDGDD) LIMIT(2) NOEMPTY SCRATCH)");
		// Called after the GDG definition, before the job is parsed.
		JCLJobInterpreter.reloadConfig();
		JobCard job = JCLParser.processJob(1, new EchoInputStream(new ByteArrayInputStream(("//J JOB\n//S1 EXEC PGM=IEFBR14\n"
				+ "//OUT DD DSN=TEST.GDGDD(+1),DISP=(NEW,CATLG),DCB=(RECFM=FB,LRECL=80)\n").getBytes(StandardCharsets.UTF_8)),
				new LinkedList<>(), true, StandardCharsets.UTF_8), new LinkedList<>());
		// The only DD card of the only step, with DSN=TEST.GDGDD(+1) and DISP=(NEW,CATLG).
		DDCard out = job.jobSteps.getFirst().stepDDs.getFirst();
		// Both calls return false. stepRC is set to 0 between them, so the second call sees a step
		// that ended with return code 0.
		assertFalse(out.carryOutDisposition(true, false));
		out.inStep.stepRC = 0;
		assertFalse(out.carryOutDisposition(false, true));

		List<GDGDataDTO> generations = new GDGServiceImpl().getGDGdcbData("TEST.GDGDD");
		assertEquals(1, generations.size());
		assertEquals("TEST.GDGDD.G0001V00", generations.get(0).getDsname());
		assertEquals("2", generations.get(0).getLimit());
	}

	@Test
	void jobClassWithoutLimitsIsStored() throws Exception {
		// A class with every limit null and an empty last argument must still save and restore.
		new JobClass("N", "JCL", null, null, null, null, null, "").save();
		EBP.definedJobClasses.clear();
		EBPPersistent.restoreAll();
		assertNotNull(EBP.definedJobClasses.get("N"));
	}

	/**
	 * Parses one IDCAMS card and runs each resulting operation, using the card text as the failure
	 * message when an operation returns nonzero.
	 */
	private static void idcams(String card) {
		for (UtilsParser.AMSOperation op : UtilsParser.idcams(new UtilsPreProcessor().parseIDCAMS(new LinkedList<>(List.of(card)))).amsOperations) {
			assertEquals(0, IDCAMS.doAMSOperation(op), card);
		}
	}
}
