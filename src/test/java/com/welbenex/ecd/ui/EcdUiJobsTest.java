/*
 * Runs UI jobs that need no workbench against real files in a temporary directory: the outline
 * built from a compiler map, DDL for two databases, and a Java facade. The facade test is a chain:
 * compile a small program shaped like generated code, read the fields its paragraph method uses
 * from the bytecode, print a facade, then compile and call that facade. `compile` puts the output
 * folder on the class path, so later sources can use classes compiled earlier.
 */
package com.welbenex.ecd.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecd.ui.handlers.ByteCodeUtils;
import com.welbenex.ecd.ui.handlers.FacadeTemplate;
import com.welbenex.ecd.ui.handlers.GenerateDDLHandler;
import com.welbenex.ecd.ui.outline.CobolOutlineElement;
import com.welbenex.ecd.ui.outline.CobolOutlineModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the COBOL UI that need no workbench: outline, DDL, Java facade. */
class EcdUiJobsTest {

	@TempDir
	Path dir;

	/**
	 * Renders the outline depth-first, one line per element as type and name, with one more space
	 * of indent per level, so the expected string shows the tree's shape.
	 */
	private static String tree(CobolOutlineElement e, String indent) {
		StringBuilder sb = new StringBuilder(indent + e.getType() + ' ' + e.getName() + '\n');
		for (CobolOutlineElement c : e.getChildren()) {
			sb.append(tree(c, indent + ' '));
		}
		return sb.toString();
	}

	@Test
	void outlineFromCompilerMap() throws Exception {
		// The source path is only resolved and never written; the outline comes from the map file,
		// and the source file only comes back through getModelFile.
		File source = dir.resolve("payroll.cbl").toFile();
		File map = new File("src/test/resources/ecd/ui/payroll.cbl.omap");
		CobolOutlineElement root = CobolOutlineModel.createModel(source, map);
		// The nested program is a child of the outer IDENTIFICATION element, at the same level as
		// its divisions.
		assertEquals("FILE payroll.cbl\n"
				+ " ID IDENTIFICATION\n"
				+ "  PID PAYROLL\n"
				+ "  ED ENVIRONMENT\n"
				+ "   CS CONFIGURATION\n"
				+ "  DD DATA\n"
				+ "   WS WORKING-STORAGE\n"
				+ "    CP WSCOPY\n"
				+ "  PD PROCEDURE\n"
				+ "   SEC MAIN-SECTION\n"
				+ "    PARA START-UP\n"
				+ "    PARA CALC-PAY\n"
				+ "   DEC DECLARATIVES\n"
				+ "    SEC ERR-SECTION\n"
				+ "  ID IDENTIFICATION\n"
				+ "   PID NESTED\n"
				+ "   PD PROCEDURE\n"
				+ "    PARA NESTED-PARA\n", tree(root, ""));
		// Child 2 of IDENTIFICATION is DATA, then WORKING-STORAGE, then the copy statement.
		CobolOutlineElement copy = root.getChildren()[0].getChildren()[2].getChildren()[0].getChildren()[0];
		assertEquals("/src/copy/WSCOPY.cpy", copy.getExtraInfo());
		assertEquals(11, copy.getLine());
		assertEquals(source, CobolOutlineModel.getModelFile(root));
	}

	@Test
	void ddlForTwoDatabases() throws Exception {
		File xfd = new File("src/test/resources/ecd/customer.xfd");
		GenerateDDLHandler handler = new GenerateDDLHandler();
		// The handler's settings persist, so varchar applies to both runs while only the database
		// changes.
		handler.setUseVarchar(true);
		handler.setDbms("POSTGRES");
		File postgres = dir.resolve("postgres.sql").toFile();
		// Only the PostgreSQL run gets a key column, so only its script has a primary key.
		handler.generateDDL(xfd, postgres, List.of("CUST_ID"));
		handler.setDbms("MYSQL");
		File mysql = dir.resolve("mysql.sql").toFile();
		handler.generateDDL(xfd, mysql, new ArrayList<String>());
		String p = Files.readString(postgres.toPath());
		String m = Files.readString(mysql.toPath());
		assertTrue(p.startsWith("CREATE TABLE CUSTOMER") && m.startsWith("CREATE TABLE CUSTOMER"), p + m);
		// The same varchar setting gives CHAR VARYING on PostgreSQL and VARCHAR on MySQL.
		assertTrue(p.contains(",CUST_NAME                          CHAR VARYING(30)"), p);
		assertTrue(p.contains("PRIMARY KEY (CUST_ID);"), p);
		assertTrue(m.contains(",CUST_NAME                          VARCHAR(30)"), m);
		assertTrue(!m.contains("PRIMARY KEY"), m);
	}

	/** A program as the compiler generates it: working storage in an inner Wrk class, one method a paragraph. */
	private static final String PROGRAM = "package gen;\n"
			+ "import com.welbenex.ecs.exec.Variable;\n"
			+ "public class Pay {\n"
			+ "  public class Wrk {\n"
			+ "    public Variable rate_OF_pay; public Variable hours_OF_pay; public Variable total_OF_pay; public Variable pay; public Variable unused;\n"
			+ "  }\n"
			+ "  public transient Wrk wrk;\n"
			+ "  public void setup(Object parent) {\n"
			+ "    wrk = new Wrk(); wrk.rate_OF_pay = new Variable(\"    \"); wrk.hours_OF_pay = new Variable(\"    \"); wrk.total_OF_pay = new Variable(\"    \");\n"
			+ "  }\n"
			+ "  public int calc_OF_main_0() {\n"
			+ "    wrk.total_OF_pay.move(String.valueOf(Integer.parseInt(wrk.rate_OF_pay.toText().trim()) * Integer.parseInt(wrk.hours_OF_pay.toText().trim())));\n"
			+ "    return 0;\n"
			+ "  }\n"
			+ "}\n";

	/**
	 * Compilation must succeed, because the system compiler returns 0 only on success; a JVM
	 * without a compiler fails at getSystemJavaCompiler.
	 */
	private void compile(File out, File... sources) {
		List<String> args = new ArrayList<String>(Arrays.asList("-d", out.getPath(), "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + out.getPath()));
		for (File f : sources) {
			args.add(f.getPath());
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
	}

	@Test
	void javaFacadeFromCompiledProgram() throws Exception {
		File classes = dir.resolve("classes").toFile();
		classes.mkdirs();
		File program = dir.resolve("Pay.java").toFile();
		Files.writeString(program.toPath(), PROGRAM);
		compile(classes, program);
		// The expected order is the order the method reads the fields: the receiver total_OF_pay
		// is loaded before the two operands, and the unread fields pay and unused are absent.
		Map<String, List<String>> vars = ByteCodeUtils.getVarListMap(classes.getPath(), "gen/Pay", "calc_OF_main_0");
		assertEquals(List.of("total_OF_pay", "rate_OF_pay", "hours_OF_pay"), vars.get("wrk"));
		// Every field except the result becomes an input, qualified with the owning field name
		// wrk.
		List<String> inputs = vars.get("wrk").stream().filter(v -> !v.startsWith("total")).map(v -> "wrk." + v).collect(Collectors.toList());

		// The template is written to System.out, which is swapped for a buffer and always restored
		// in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream facade = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(facade, true));
			new FacadeTemplate(false, "calc_OF_main_0", "gen", "gen", "PayFacade", "Pay", inputs, List.of("wrk.total_OF_pay"))
					.printFacadeTemplate();
		} finally {
			System.setOut(out);
		}
		File facadeSource = dir.resolve("PayFacade.java").toFile();
		Files.writeString(facadeSource.toPath(), facade.toString());
		compile(classes, facadeSource);
		// The test's loader is the parent, so the facade and Pay share one runtime Variable class.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader())) {
			Class<?> c = loader.loadClass("gen.PayFacade");
			Object f = c.getConstructor().newInstance();
			c.getMethod("setRate_OF_pay", String.class).invoke(f, "12");
			c.getMethod("setHours_OF_pay", String.class).invoke(f, "3");
			// execute returns what calc_OF_main_0 returns, which is 0.
			assertEquals(0, c.getMethod("execute").invoke(f));
			// 12 times 3 is 36, trimmed because the item is four characters wide.
			assertEquals("36", ((String) c.getMethod("getTotal_OF_pay").invoke(f)).trim());
		}
	}
}
