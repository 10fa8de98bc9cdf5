package com.welbenex.ecd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.welbenex.ecd.core.CobolSmapProgInfo;
import com.welbenex.ecd.core.CobolVariableElement;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Reading the SMAP the compiler writes next to a generated program: line mapping and the program's data items. */
class EcdSmapTest {

	private static final String SMAP = new File("src/test/resources/ecd/PAYROLL.java.smap").getAbsolutePath();

	@Test
	void readsParagraphsAndTheDataItemTree() throws Exception {
		CobolSmapProgInfo info = new CobolSmapProgInfo(SMAP);
		assertEquals(List.of("CALC-PAY", "MAIN-PARA"), info.getParaNames());
		assertEquals(List.of("PAYROLL"), info.getPgmNames());
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		CobolVariableElement root = info.getVariableStack();
		CobolVariableElement program = root.getChildren()[0];
		assertEquals("<PAYROLL>", String.valueOf(program.getName()));
		CobolVariableElement[] sections = program.getChildren();
		assertEquals("[Working Storage Section]", String.valueOf(sections[0].getName()));
		assertEquals("[Linkage Section]", String.valueOf(sections[1].getName()));
		CobolVariableElement empRec = sections[0].getChildren()[0];
		assertEquals(Arrays.asList("EMP-NAME", "EMP-ID"),
				Arrays.stream(empRec.getChildren()).map(e -> String.valueOf(e.getName())).toList());
		assertEquals("9(5)", String.valueOf(empRec.getChildren()[1].getPicString()));

		TreeMap<String, CobolVariableElement> byJavaName = info.getVariableMap();
		assertSame(empRec.getChildren()[1], byJavaName.get("PAYROLL.empId"));
	}

	@Test
	void qualifiesNamesDefinedTwice() throws Exception {
		CobolSmapProgInfo info = new CobolSmapProgInfo(SMAP);
		info.getParaNames();
		for (int i = 0; i < 200 && info.isLoading(); i++) {
			Thread.sleep(25);
		}
		assertEquals("Ambiguous variable:emp-id", info.getCobol2JavaVar("EMP-ID"));
		CobolVariableElement inLinkage = (CobolVariableElement) info.getCobol2JavaVar("emp_id_of_lk_rec");
		assertEquals("empId2.PAYROLL", String.valueOf(inLinkage.getjavaName()));
		assertEquals("EMP_NAME_of_EMP_REC", info.getCobolQualifiedName("emp-name"));
		assertEquals("Unknown variable:no-such", info.getCobol2JavaVar("NO-SUCH"));
		assertNull(info.getCobolQualifiedName("emp-id"));
		assertArrayEquals(new CobolVariableElement[0], ((CobolVariableElement) info.getCobol2JavaVar("emp-name")).getChildren());
	}
}
