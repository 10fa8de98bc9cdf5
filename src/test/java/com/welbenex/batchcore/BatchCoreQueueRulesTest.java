package com.welbenex.batchcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welbenex.api.impl.JobInitiatorServiceImpl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.EBPJavax;
import com.welbenex.ebp.EBPPlex;
import com.welbenex.ebp.Initiator;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.jcl.VSEPWRService;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the batch queues without a running server: which ready job an initiator takes
 * (its classes in the order it lists them, then priority, then submit time; a job waits while a
 * job of the same name runs in its class on a class with several initiators), and the state a
 * job moves to on checkpoint, restart and purge.
 */
class BatchCoreQueueRulesTest {

	@TempDir
	Path home;

	@BeforeEach
	void queuesInAHomeOfTheirOwn() throws Exception {
		Path webapp = Paths.get("003_welbenex/src/main/webapp");
		try (Stream<Path> files = Files.walk(webapp)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = home.resolve(webapp.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		Field lastHome = EBP.class.getDeclaredField("LastHome");
		lastHome.setAccessible(true);
		lastHome.set(null, home.toString());
		EBPConfig.resetProperties();
		EBP.definedJobClasses = new ConcurrentHashMap<>();
		EBP.runningInitiators = new ConcurrentHashMap<>();
		EBP.inputQueue = new ConcurrentHashMap<>();
		EBP.outputQueue = new ConcurrentHashMap<>();
		EBP.UniqueIDs = new HashSet<>();
		EBP.AtomicID = new AtomicInteger(10000);
		EBP.InitiatorUniqueIDs = new HashSet<>();
		EBP.InitiatorAtomicID = new AtomicInteger(10000);
		for (String c : new String[] { "A", "B" }) EBP.definedJobClasses.put(c, new JobClass(c, "JCL"));
	}

	static JobInput ready(String name, String jobClass, int priority, long submitted) {
		JobInput ji = new JobInput(new ByteArrayInputStream(("//" + name + " JOB CLASS=" + jobClass + "\n//S1 EXEC PGM=IEFBR14\n")
				.getBytes(StandardCharsets.UTF_8)), "JCL");
		ji.setPriority(priority);
		ji.setSubmitTimestamp(new Date(submitted));
		ji.setQueued();
		EBP.inputQueue.put(ji.getJobId(), ji);
		return ji;
	}

	@Test
	void initiatorTakesItsClassesInOrderThenPriorityThenSubmitTime() {
		JobInput a1 = ready("AJOB1", "A", 0, 1000);
		JobInput a2 = ready("AJOB2", "A", 5, 3000);
		JobInput a3 = ready("AJOB3", "A", 5, 2000);
		JobInput b1 = ready("BJOB1", "B", 0, 4000);
		JobInput c1 = ready("CJOB1", "C", 9, 0);
		Initiator init = new Initiator("B,A");

		assertEquals("A", EBP.findAppropriateJobClass("JCL", "A"));
		assertEquals("", EBP.findAppropriateJobClass("JCS", "A"));
		assertEquals("", EBP.findAppropriateJobClass("JCL", "C"));

		// B is listed first: its job goes before the higher-priority jobs of A
		assertSame(b1, EBP.nextReadyToRunJobSingleInit(init));
		assertTrue(b1.isRunning());
		// within A: priority 5 before 0, the earlier of the two first
		assertSame(a3, EBP.nextReadyToRunJobSingleInit(init));
		assertSame(a2, EBP.nextReadyToRunJobSingleInit(init));
		assertSame(a1, EBP.nextReadyToRunJobSingleInit(init));
		// class C has no initiator: its job stays ready
		assertNull(EBP.nextReadyToRunJobSingleInit(init));
		assertTrue(c1.isReady());
	}

	@Test
	void sameNamedJobWaitsOnlyWhereTheClassHasSeveralInitiators() {
		JobInput first = ready("SAMENAME", "A", 0, 1000);
		JobInput second = ready("SAMENAME", "A", 0, 2000);
		Initiator one = new Initiator("A");
		Initiator two = new Initiator("A");
		EBP.runningInitiators.put(one.getInitiatorId(), one);
		assertFalse(EBP.classHasMoreThanOneInitiator("A"));
		EBP.runningInitiators.put(two.getInitiatorId(), two);
		assertTrue(EBP.classHasMoreThanOneInitiator("a"));

		assertSame(first, EBP.nextReadyToRunJob(one));
		// the other initiator of A leaves the second SAMENAME while the first runs
		assertNull(EBP.nextReadyToRunJob(two));
		assertTrue(second.isReady());
		// the selection of a single-initiator class has no such rule
		assertSame(second, EBP.nextReadyToRunJobSingleInit(two));
	}

	@Test
	void checkpointRestartAndPurgeMoveTheJobAsTheQueuesExpect() {
		// checkpoint of a job that has not started holds it; restart queues it again with DISP=D
		JobInput waiting = ready("WAITING", "A", 0, 1000);
		assertFalse(EBP.checkpointJob(waiting));
		assertTrue(waiting.isHeld());
		assertEquals(JobInput.Disposition.H, waiting.getJobDisposition());
		EBP.outputQueue.put(waiting.getJobId(), new JobOutput(waiting.getJobId(), "WAITING", "A"));
		assertFalse(EBP.restartJob(waiting));
		assertTrue(waiting.isReady());
		assertEquals(JobInput.Disposition.D, waiting.getJobDisposition());
		// a restarted job that was not suspended starts with a new output
		assertNull(EBP.outputQueue.get(waiting.getJobId()));

		// a suspended (checkpointed) job keeps its output and knows it was suspended
		JobInput suspended = ready("SUSPEND", "A", 0, 2000);
		suspended.setRunning();
		JobOutput kept = new JobOutput(suspended.getJobId(), "SUSPEND", "A");
		EBP.outputQueue.put(suspended.getJobId(), kept);
		suspended.setCheckpointed();
		assertTrue(suspended.isSuspended());
		assertFalse(EBP.restartJob(suspended));
		assertTrue(suspended.isReady() && suspended.wasSuspended());
		assertSame(kept, EBP.outputQueue.get(suspended.getJobId()));

		// a running job cannot be checkpointed when no initiator runs it, nor purged: only its
		// output goes
		suspended.setRunning();
		assertTrue(EBP.checkpointJob(suspended));
		assertFalse(EBP.purgeJob(suspended.getJobId()));
		assertNotNull(EBP.inputQueue.get(suspended.getJobId()));
		assertNull(EBP.outputQueue.get(suspended.getJobId()));
		// an ended job is purged
		waiting.setFinished();
		assertTrue(waiting.hasJobEnded());
		EBP.purgeJob(waiting.getJobId());
		assertNull(EBP.inputQueue.get(waiting.getJobId()));
	}

	@Test
	void preleaseQueuesAJobOnLeaveWithKeep() {
		JobInput leave = ready("LEAVE", "A", 0, 1000);
		leave.setOnLeave();
		new VSEPWRService().releaseJob(VSEPWRService.QueueType.RDR, "LEAVE");
		assertTrue(leave.isReady());
		assertEquals(JobInput.Disposition.K, leave.getJobDisposition());
	}

	static Initiator startInitiatorOfA() {
		EBP.runningThreads = new ConcurrentHashMap<>();
		EBP.JobDelay = 100;
		EBP.InitiatorDelay = 200;
		EBP.ParmsDict values = new EBP.ParmsDict();
		values.put("class", "A");
		assertFalse(EBP.startInitiator(values));
		return EBP.runningInitiators.values().iterator().next();
	}

	@Test
	void restStopIsRefusedInDemoModeAndOtherwiseEndsTheInitiatorThread() throws Exception {
		JobInput job = ready("ONEJOB", "A", 0, 1000);
		Initiator init = startInitiatorOfA();
		// the job has the initiator's number; its thread has ended and a LIST reaped it
		assertEquals(job.getJobId(), init.getInitiatorId());
		for (int i = 0; i < 300 && !(job.hasJobEnded() && init.isIdling()); i++) Thread.sleep(100);
		EBP.reapThreads();
		JobInitiatorServiceImpl rest = new JobInitiatorServiceImpl();
		EBP.DemoMode = true;
		assertFalse(rest.startAndStopInitiator(init.getInitiatorId(), "stop"));
		EBP.DemoMode = false;
		assertTrue(rest.startAndStopInitiator(init.getInitiatorId(), "stop"));
		assertEquals("stop", init.getState());
	}

	@Test
	void activateAfterQuiesceLetsTheInitiatorRunAgain() throws Exception {
		Initiator init = startInitiatorOfA();
		try {
			// the woken initiator reads the flag at once: a few rounds, as an operator does
			for (int round = 0; round < 3; round++) {
				EBP.quiesceSystem();
				Thread.sleep(500);
				EBP.activateSystem();
				String state = "";
				for (int i = 0; i < 20 && !state.equals("idle"); i++) {
					Thread.sleep(100);
					state = init.getState();
				}
				assertEquals("idle", state, "round " + round);
			}
		} finally {
			EBP.stopInitiator("A", init.getInitiatorId(), null);
		}
	}

	@Test
	void stoppingOneOfTwoIdleInitiatorsLeavesTheOther() throws Exception {
		startInitiatorOfA();
		EBP.ParmsDict values = new EBP.ParmsDict();
		values.put("class", "A");
		assertFalse(EBP.startInitiator(values));
		for (int i = 0; i < 50 && !EBP.runningInitiators.values().stream().allMatch(Initiator::isIdling); i++) Thread.sleep(100);
		values.put("n", "1");
		values.put("initiator", "0");
		assertFalse(EBP.stopInitiator(values));
		assertEquals(1, EBP.runningInitiators.size());
		EBP.stopInitiator("A", EBP.runningInitiators.keySet().iterator().next(), null);
	}

	@Test
	void anInitiatorWaitingForItsStartTimeStopsWhenAsked() throws Exception {
		EBP.runningThreads = new ConcurrentHashMap<>();
		EBP.InitiatorDelay = 200;
		EBP.ParmsDict values = new EBP.ParmsDict();
		values.put("class", "A");
		values.put("startat", EBP.getTimestamp(new Date(System.currentTimeMillis() + 3600000)));
		assertFalse(EBP.startInitiator(values));
		Initiator init = EBP.runningInitiators.values().iterator().next();
		Thread.sleep(500);
		assertEquals("wait", init.getState());
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> EBP.stopInitiator("A", init.getInitiatorId(), null));
		assertEquals("stop", init.getState());
	}

	@Test
	void plexLockHoldsTheJobNameUntilTheJobUnlocksIt() throws Exception {
		// a call from a peer makes this node a plex node (no top peer to ask)
		EBP.ParmsDict call = new EBP.ParmsDict();
		call.put("oper", "GDAY");
		call.put("from", "http://127.0.0.1:9/ebp");
		call.put("to", "NODE1");
		assertFalse(EBPPlex.Response(call, null));
		try {
			JobInput first = ready("PLEXJOB", "A", 0, 1000);
			JobInput second = ready("PLEXJOB", "A", 0, 2000);
			Initiator init = new Initiator("A");
			assertSame(first, EBP.nextReadyToRunJobSingleInit(init));
			assertNull(EBP.nextReadyToRunJobSingleInit(init));
			assertEquals("Waiting for EBP-Plex locked resource(s)", second.getLastMessage());
			EBPPlex.Unlock("PLEXJOB", first.getJobId());
			assertSame(second, EBP.nextReadyToRunJobSingleInit(init));
		} finally {
			EBPPlex.Finish();
		}
	}

	@Test
	void stoppingAnInitiatorCancelsTheJobItRuns() throws Exception {
		// the step's return code is looked at every 5 seconds: the job still runs when the stop comes
		Integer stepDelay = EBP.JobStepDelay;
		EBP.JobStepDelay = 5000;
		// the step runs its program as a child process, from the compiled classes
		Files.createSymbolicLink(home.resolve("WEB-INF/classes"), Paths.get("target/classes").toAbsolutePath());
		try {
			JobInput job = ready("LONGJOB", "A", 0, 1000);
			Initiator init = startInitiatorOfA();
			for (int i = 0; i < 100 && !job.isRunning(); i++) Thread.sleep(100);
			Thread.sleep(1000);
			assertTrue(job.isRunning(), job.getStatus());
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> EBP.stopInitiator("A", init.getInitiatorId(), null));
			assertTrue(job.isCanceled(), job.getStatus());
		} finally {
			EBP.JobStepDelay = stepDelay;
		}
	}

	@Test
	void plexLockOfADatasetWithNationalCharactersIsReadByThePeer() throws Exception {
		// the top peer reads the call as its LOCK servlet does and answers as its EBPPlex does
		HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		EBP.ParmsDict read = new EBP.ParmsDict();
		peer.createContext("/lock", x -> {
			EBP.ParmsDict call = new EBP.ParmsDict();
			EBPJavax.parseXmlPropertyStream(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8),
					new String[] { "oper", "from", "to", "jobid", "jobname", "top1", "top2", "proxy", "^dsn_[a-zA-Z0-9_]+$" }, call);
			read.putAll(call);
			EBPPlex.Response(call, null);
			byte[] answer = ("<lock><status>" + call.get("status") + "</status><code>" + call.get("code") + "</code></lock>").getBytes();
			x.sendResponseHeaders(200, answer.length);
			x.getResponseBody().write(answer);
			x.close();
		});
		peer.start();
		EBP.ParmsDict call = new EBP.ParmsDict();
		call.put("oper", "GDAY");
		call.put("from", "http://127.0.0.1:9/ebp");
		call.put("to", "NODE1");
		call.put("top1", "http://127.0.0.1:" + peer.getAddress().getPort());
		assertFalse(EBPPlex.Response(call, null));
		try {
			Resource.ResourceGroup locks = new Resource.ResourceGroup();
			locks.put("PAY.$WORK#1.@DATA", new Resource("PAY.$WORK#1.@DATA", Resource.LockType.EXC, 10001, Resource.Term.SHORT));
			assertTrue(EBPPlex.Lock("NATJOB", 10001, locks));
			// the whole call was read, not only what came before the data set
			assertEquals("NATJOB", read.get("jobname"));
			EBPPlex.Unlock("NATJOB", 10001);
		} finally {
			EBPPlex.Finish();
			peer.stop(0);
		}
	}
}
