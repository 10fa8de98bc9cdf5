/*
 * Copies a generated program into a temporary directory, runs RefactorUtils.main to rewrite it in
 * place, and compares the lines. The first pass checks a whole class from a resource file. The
 * second overwrites the same file with four lines. It shows that a constant such as _Init__1
 * becomes INIT at its declaration and at every use, and that a numbered sub-element name such as
 * emp_12_name loses its number.
 */
package com.welbenex.ecd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecd.core.RefactorUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** RefactorUtils rewrites the names of a generated Java program to Java conventions, in place. */
class EcdRefactorTest {

	@Test
	void rewritesGeneratedNames(@TempDir Path dir) throws Exception {
		Path java = dir.resolve("PAYROLL.java");
		// Working on a copy leaves the resource unchanged for later runs.
		Files.copy(Paths.get("src/test/resources/ecd/Payroll.java.txt"), java);
		RefactorUtils.main(new String[] { java.toString() });
		assertEquals(List.of(
				"public class PAYROLL {",
				"  static public final int MAIN_PARA=1;",
				"  Variable filler3x = null;",
				"  Variable empname = null;",
				"  void run() {",
				"    perform(MAIN_PARA, 0);",
				"    context.getValue();",
				"  }",
				"}"), Files.readAllLines(java));
		// two constants and two sub-element names on one line, a constant used twice
		Files.write(java, List.of("  static public final int _Init__1=1;", "  static public final int _Calc__2=2;",
				"    perform(_Init__1, _Calc__2); perform(_Calc__2, 0);", "    move(emp_12_name, emp_13_addr);"));
		RefactorUtils.main(new String[] { java.toString() });
		assertEquals(List.of("  static public final int INIT=1;", "  static public final int CALC=2;",
				"    perform(INIT, CALC); perform(CALC, 0);", "    move(empname, empaddr);"), Files.readAllLines(java));
	}
}
