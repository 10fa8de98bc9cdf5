package com.welbenex.ecd.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.ui.handlers.RunAbendAnalyserHandler;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.RuntimeEnvironment;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The abend analyser's chain without the workbench: a program abends and writes its dump, the
 * analyser's handler reads the dump's COBOL stack, and the replay loads the dumped storage back
 * into the program.
 */
class AbendReplayTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearParameters() {
		// Global parameters outlive the test, so they are cleared for later tests.
		RuntimeEnvironment.setGlobalParameter("dumpfile", null);
		RuntimeEnvironment.setGlobalParameter("snapshot", null);
	}

	private String abend() {
		String dump = dir.resolve("ABENDTST.dmp").toString();
		// The abend writes its dump to this path.
		RuntimeEnvironment.setGlobalParameter("dumpfile", dump);
		assertThrows(ArithmeticException.class, () -> new ABENDTST().run());
		// The replay reads its snapshot from the same dump.
		RuntimeEnvironment.setGlobalParameter("snapshot", dump);
		return dump;
	}

	@Test
	void dumpIsReadByTheAnalyserAndLoadedByTheReplay() throws Exception {
		String dump = abend();
		// the analyser opens an error dialog on a dump that does not start with the stack
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dump))) {
			assertEquals("STK:", in.readUTF());
		}

		RunAbendAnalyserHandler analyser = new RunAbendAnalyserHandler();
		// loadDumpfile is private, so it is reached by reflection.
		Method load = RunAbendAnalyserHandler.class.getDeclaredMethod("loadDumpfile", String.class);
		load.setAccessible(true);
		assertEquals(true, load.invoke(analyser, dump));
		String program = ABENDTST.class.getName();
		assertEquals(List.of(program), field(analyser, "sessionList"));
		// innermost first: the DIVIDE in DIVIDE-PARA, then the PERFORM in MAIN-PARA
		assertEquals(program + ":divide_para:65, " + program + ":main_para:58", field(analyser, "stacktrace"));

		ABENDTST replay = new ABENDTST();
		replay.setup();
		// An empty status means the snapshot was loaded.
		assertEquals("", replay._loadSnapShot());
		assertEquals("DIVIDE    ", replay.wrk.step_name.toText());
		// TOTAL holds 100 + 23 from before the DIVIDE failed, so the division stored nothing.
		assertEquals("00123", replay.wrk.total.toText());
	}

	@Test
	void snapshotOfAnotherProgramIsNotLoaded() {
		abend();
		ABENDTST replay = new ABENDTST();
		replay.setup();
		// The dump's data is under ABENDTST, so a context named OTHER is refused and storage keeps
		// its initial values.
		String status = replay._loadSnapShot(new Context(null, "OTHER", replay));
		assertTrue(status.contains("holds no data of program OTHER"), status);
		assertEquals("START     ", replay.wrk.step_name.toText());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
