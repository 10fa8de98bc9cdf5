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
	}
}
