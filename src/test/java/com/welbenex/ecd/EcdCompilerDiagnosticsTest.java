/*
 * Feeds compiler output lines to DefaultProblemFactory and checks which ones become problems. A
 * line counts when it names a source file, with the line number in parentheses, after a colon, or
 * left out (then 0), followed by a message ID. E and S IDs count as errors and W as a warning.
 * Other lines are dropped, and input without any diagnostic gives null rather than an empty array.
 */
package com.welbenex.ecd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.internal.compiler.DefaultProblemFactory;
import com.welbenex.ecd.internal.compiler.IProblem;

import org.junit.jupiter.api.Test;

/** Compiler diagnostic lines become the problems the builder shows as markers. */
class EcdCompilerDiagnosticsTest {

	@Test
	void lineSeverityAndMessage() {
		IProblem[] p = new DefaultProblemFactory().createProblemArray(new String[] {
				"/ws/pay/cobol_source/PAY2.cbl(12): EC1001E Unknown data name X",
				"compiling /ws/pay/cobol_source/PAY2.cbl",
				"/ws/pay/cobol_source/PAY2.cbl:30: EC2002W Paragraph never performed",
				"/ws/pay/cobol_source/PAY2.cbl: EC0003S Source cannot be read" });
		assertEquals(3, p.length);
		assertEquals("EC1001E Unknown data name X", p[0].getMessage());
		assertEquals(12, p[0].getSourceLineNumber());
		assertTrue(p[0].isError());
		assertEquals(30, p[1].getSourceLineNumber());
		assertTrue(p[1].isWarning());
		assertFalse(p[1].isError());
		assertEquals(0, p[2].getSourceLineNumber());
		assertTrue(p[2].isError());
		assertNull(new DefaultProblemFactory().createProblemArray(new String[] { "compiled 1 program" }));
	}
}
