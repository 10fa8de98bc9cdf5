/*
 * Exercises CobolSmapProgInfo and SMAPReader on a SMAP fixture: paragraph and program names, the
 * tree of data items that loads in the background, lookups of COBOL names defined more than once,
 * and line mapping between strata. Each test that needs the data items calls getParaNames first
 * and then polls isLoading before asking for the tree or a name. Fixtures that must differ are
 * written to the JUnit temporary directory, so the file under src/test/resources is only read.
 */
package com.welbenex.ecd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;
import com.welbenex.ecd.internal.debug.core.utils.SMAPReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading the SMAP the compiler writes next to a generated program: line mapping and the program's data items. */
class EcdSmapTest {

	/**
	 * Resolved against the working directory when the class loads, so the tests must run from the
	 * project root.
	 */
	private static final String SMAP = new File("src/test/resources/ecd/PAYROLL.java.smap").getAbsolutePath();

	@TempDir
	Path dir;

	@Test
	void readsParagraphsAndTheDataItemTree() throws Exception {
		CobolSmapProgInfo info = new CobolSmapProgInfo(SMAP);
		assertEquals(List.of("CALC-PAY", "MAIN-PARA"), info.getParaNames());
		assertEquals(List.of("PAYROLL"), info.getPgmNames());
		// Polls at most 200 times 25 ms, about five seconds, for the background load; the test
		// goes on even if it has not ended.
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		CobolVariableElement root = info.getVariableStack();
		// The root holds one child per program; programs are named in angle brackets and sections
		// in square brackets.
		CobolVariableElement program = root.getChildren()[0];
		assertEquals("<PAYROLL>", String.valueOf(program.getName()));
		CobolVariableElement[] sections = program.getChildren();
		assertEquals("[Working Storage Section]", String.valueOf(sections[0].getName()));
		assertEquals("[Linkage Section]", String.valueOf(sections[1].getName()));
		CobolVariableElement empRec = sections[0].getChildren()[0];
		assertEquals(Arrays.asList("EMP-NAME", "EMP-ID"),
				Arrays.stream(empRec.getChildren()).map(e -> String.valueOf(e.getName())).toList());
		// Each element keeps its PIC string, here 9(5) for EMP-ID.
		assertEquals("9(5)", String.valueOf(empRec.getChildren()[1].getPicString()));

		TreeMap<String, CobolVariableElement> byJavaName = info.getVariableMap();
		// The map is keyed by program-qualified Java names and holds the very element of the tree,
		// hence assertSame.
		assertSame(empRec.getChildren()[1], byJavaName.get("PAYROLL.empId"));

		// reloaded after a change that drops the variable section: the load ends
		Path changed = dir.resolve("PAYROLL.java.smap");
		Files.writeString(changed, Files.readString(Path.of(SMAP)));
		info = new CobolSmapProgInfo(changed.toString());
		info.getParaNames();
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		// Replaces the @VAR-INFO line and the one after it with *E and moves the modification time
		// 2 s ahead, so the next getParaNames sees a changed file, reloads, and must end the load
		// rather than leave isLoading true.
		Files.writeString(changed, Files.readString(changed).replaceAll("@VAR-INFO.*\\n.*\\n", "*E\n"));
		changed.toFile().setLastModified(changed.toFile().lastModified() + 2000);
		assertEquals(List.of("CALC-PAY", "MAIN-PARA"), info.getParaNames());
		assertFalse(info.isLoading());
	}

	@Test
	void qualifiesNamesDefinedTwice() throws Exception {
		CobolSmapProgInfo info = new CobolSmapProgInfo(SMAP);
		info.getParaNames();
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		// EMP-ID is defined in two records, so the bare name is refused; lookups ignore case and
		// messages give the name in lower case.
		assertEquals("Ambiguous variable:emp-id", info.getCobol2JavaVar("EMP-ID"));
		// A name qualified with _of_ and underscores picks the linkage item, whose Java name is
		// empId2.PAYROLL.
		CobolVariableElement inLinkage = (CobolVariableElement) info.getCobol2JavaVar("emp_id_of_lk_rec");
		assertEquals("empId2.PAYROLL", String.valueOf(inLinkage.getjavaName()));
		// A unique name gets its form qualified by the record name; an ambiguous one gets null.
		assertEquals("EMP_NAME_of_EMP_REC", info.getCobolQualifiedName("emp-name"));
		assertEquals("Unknown variable:no-such", info.getCobol2JavaVar("NO-SUCH"));
		assertNull(info.getCobolQualifiedName("emp-id"));
		// An elementary item has an empty children array, not null.
		assertArrayEquals(new CobolVariableElement[0], ((CobolVariableElement) info.getCobol2JavaVar("emp-name")).getChildren());

		// a third EMP-ID after a longer EMP-ID-X is still ambiguous
		Path three = dir.resolve("THREE.java.smap");
		// Three items now start with EMP-ID, one of them longer; the bare name must still be
		// refused.
		Files.writeString(three, Files.readString(Path.of(SMAP)).replace("[EMP-ID:empId2.PAYROLL:9(5):0:0:5]",
				"[EMP-ID-X:empIdX.PAYROLL:9(5):0:0:5;EMP-ID:empId2.PAYROLL:9(5):0:0:5;EMP-ID:empId3.PAYROLL:9(5):0:0:5]"));
		info = new CobolSmapProgInfo(three.toString());
		info.getParaNames();
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		assertEquals("Ambiguous variable:emp-id", info.getCobol2JavaVar("EMP-ID"));
	}

	@Test
	void repeatedLookupsKeepLinesThatShareTheFirstInputLine() throws Exception {
		Path dup = dir.resolve("DUP.java.smap");
		Files.writeString(dup, "SMAP\nDUP.java\nCOBOL\n*S COBOL\n*R\n*F\n+ 1 DUP.cbl\n/ws/DUP.cbl\n*L\n5#1:10\n5#1:11\n5#1:12\n6#1:13\n*E\n");
		SMAPReader smap = new SMAPReader(dup.toString());
		assertEquals(11, smap.getMappedLine("COBOL", 1, 5)[3]);
		assertEquals(11, smap.getMappedLine("COBOL", 1, 5)[3]);
	}

	@Test
	void aStratumWithoutLinesMapsNothing() throws Exception {
		SMAPReader smap = new SMAPReader(SMAP);
		// The fixture has no line entries for the Java stratum, so forward and reverse mapping
		// give null and the in-line perform end gives -1.
		assertFalse(smap.hasSmapLinesEntries("Java", 1));
		assertNull(smap.getMappedLine("Java", 1, 10));
		assertNull(smap.getReverseMappedLine("Java", 40));
		assertEquals(-1, smap.getCobolEndInLinePerform("Java", 10));
	}
}
