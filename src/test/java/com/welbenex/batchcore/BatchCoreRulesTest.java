/*
 * Tests the XMLDoc pull reader on an object-store packet and on a nested value, and checks the SQL
 * Server persistence's table scripts. The reader is driven in a strict order: nextTag() names an
 * element, then one of nextInteger(), nextString() or nextXMLDoc() reads its value, and
 * nextXMLDoc() hands back a reader scoped to that element's children. The last test points EBP at
 * a temporary home, reloads the configuration, then builds the persistence object by reflection
 * and inspects its private map of create scripts.
 */
package com.welbenex.batchcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.XMLDoc;
import com.welbenex.persistence.JobPersistenceDBSQLServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XML object store reads back what the repr() methods write: packets of elements with plain,
 * CDATA, empty ("null", self-closing) and nested values, elements a reader does not know skipped.
 */
class BatchCoreRulesTest {

	@Test
	void objectStorePacketReadsBackAsWritten() {
		// The packet has one element of each value form: self-closing (debugport), the text "null"
		// (time), an unknown nested element, and CDATA that holds "</DSN>", which must not end the
		// DSN element.
		String packet = "<jobinput><jobid>10001</jobid><jobname>HELLO</jobname><debugport/>"
				+ "<time>null</time><unknown><x>1</x></unknown>"
				+ "<submitparms><DSN><![CDATA[A.B</DSN>C]]></DSN></submitparms>"
				+ "<deck><![CDATA[//HELLO JOB\n//S1 EXEC PGM=IEFBR14\n]]></deck></jobinput>";
		XMLDoc store = new XMLDoc(packet);
		assertEquals("jobinput", store.nextTag());
		XMLDoc job = store.nextXMLDoc();
		// The whole packet is one jobinput element, so once its body is taken as a sub-document
		// the outer reader has nothing left.
		assertFalse(store.hasNext());

		assertEquals("jobid", job.nextTag());
		assertEquals(10001, job.nextInteger());
		assertEquals("jobname", job.nextTag());
		assertEquals("HELLO", job.nextString());
		assertEquals("debugport", job.nextTag());
		// A self-closing element and, at 521, an element holding "null" both read back as a null
		// Integer rather than failing to parse.
		assertNull(job.nextInteger());
		assertEquals("time", job.nextTag());
		assertNull(job.nextInteger());
		assertEquals("unknown", job.nextTag());
		// not read: skipped by the next nextTag()
		assertEquals("submitparms", job.nextTag());
		XMLDoc parms = job.nextXMLDoc();
		assertEquals("DSN", parms.nextTag());
		// CDATA content comes back verbatim, with the markup-like text inside it kept.
		assertEquals("A.B</DSN>C", parms.nextString());
		assertEquals("deck", job.nextTag());
		assertEquals("//HELLO JOB\n//S1 EXEC PGM=IEFBR14\n", job.nextString());
		assertFalse(job.hasNext());
		// Past the last element, nextTag() returns null instead of throwing.
		assertNull(job.nextTag());
	}

	@Test
	void nestedValueIsNoStringUntilReadAsDocument() {
		XMLDoc expr = new XMLDoc("<left><op>rc</op></left>");
		assertEquals("left", expr.nextTag());
		// An element whose value is nested elements has no string value; its content is reachable
		// only through nextXMLDoc().
		assertNull(expr.nextString());
		XMLDoc sub = expr.nextXMLDoc();
		assertEquals("op", sub.nextTag());
		assertEquals("rc", sub.nextString());
	}

	@Test
	void sqlServerSetupCreatesTheConfigActionTable(@TempDir Path home) throws Exception {
		Files.copy(Paths.get("003_welbenex/src/main/webapp/ebp.properties"), home.resolve("ebp.properties"));
		// LastHome is private static, so it is set by reflection; with resetProperties() the
		// configuration is read again from the copied ebp.properties.
		Field lastHome = EBP.class.getDeclaredField("LastHome");
		lastHome.setAccessible(true);
		lastHome.set(null, home.toString());
		EBPConfig.resetProperties();
		// The constructor is not accessible from here, hence getDeclaredConstructor() with
		// setAccessible().
		Constructor<JobPersistenceDBSQLServer> make = JobPersistenceDBSQLServer.class.getDeclaredConstructor();
		make.setAccessible(true);
		JobPersistenceDBSQLServer db = make.newInstance();
		Field field = JobPersistenceDBSQLServer.class.getDeclaredField("tablesAndTheirCreateScripts");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, String> scripts = (Map<String, String>) field.get(db);
		// The table is found by its name prefix rather than an exact key; orElseThrow() fails the
		// test when no such table is mapped.
		String table = scripts.keySet().stream().filter(t -> t.startsWith("ebpplexconf")).findFirst().orElseThrow();
		assertTrue(scripts.get(table).startsWith("CREATE TABLE " + table + "("), scripts.get(table));
	}
}
