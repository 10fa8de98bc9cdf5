/*
 * Runs the COBOL runtime's batch program and library routines the way generated code reaches them.
 * The batch program runs as its own JVM in a temporary directory and is judged by the record file
 * it writes. Each routine test declares data items over one shared 200-byte memory at offsets that
 * do not overlap, and calls the routine by name through the context with all arguments passed by
 * reference. Results come from the call's return value, the argument items and the runtime's
 * condition code.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.libcall.CATOPEN;
import com.welbenex.ecs.libcall.CONDITION_CODE;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the COBOL runtime: the batch program WRITEFLE from its main, and each library
 * routine reached through the runtime's CALL with COBOL data items as arguments.
 */
class CobolRuntimeJobsTest {
	/**
	 * Flag values passed through unchanged as the last argument of declare.
	 */
	private static final int SIGNED = 0x4400000;
	private static final int UNSIGNED = 0x4000000;

	@TempDir
	Path dir;

	/**
	 * Shared by every item of a test, so each test picks offsets that do not overlap.
	 */
	private final Memory mem = new UnbufferedMemory(200, "test");
	private final Context context = new Context(null, "TEST", null);

	private Binary binary(int offset, int len, Integer digits, int flags) {
		return (Binary) new Binary().declare(mem, offset, len, null, digits, null, null, null, null, flags);
	}

	private Variable text(int offset, int len, String initial) {
		return new Variable().declare(mem, offset, len, null, null, initial, null, null, null, 0);
	}

	/** A 2-word MPE status: group of two S9(4) COMP items. */
	private Variable status(int offset) {
		// The two words are linked as children of the group and w1 points on to w2, so
		// getElements()[0] is the first status word.
		Variable group = new Variable();
		Binary w1 = new Binary();
		Binary w2 = new Binary();
		w1.declare(mem, offset, 2, "STAT1", 4, null, group, null, w2, SIGNED);
		w2.declare(mem, offset + 2, 2, "STAT2", 4, null, group, null, null, SIGNED);
		return group.declare(mem, offset, 4, "STATUS", null, null, null, w1, null, 0);
	}

	private Object call(String name, Variable... args) throws Throwable {
		boolean[] byRef = new boolean[args.length];
		Arrays.fill(byRef, true);
		return context.call(name, new parameterList(byRef, args));
	}

	@Test
	void writefleWritesItsRecordFromMain() throws Exception {
		// The working directory is the temporary directory, so the program's output file lands
		// there; stderr is merged so a failure message includes it.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "writefle").directory(dir.toFile()).redirectErrorStream(true).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		assertEquals(0, p.exitValue(), out);

		byte[] rec = Files.readAllBytes(dir.resolve("OUTFLE.dat"));
		// 10 bytes of numeric fields followed by 1500 bytes of text rows; ISO-8859-1 maps each
		// byte to one character.
		assertEquals(1510, rec.length);
		assertArrayEquals(new byte[] { 0x00, 0x01, 0x23, 0x4C, 0x00, 0x06, 0x06, 0x5C, 0x01, 0x2C },
				Arrays.copyOf(rec, 10));
		String rows = new String(rec, 10, 1500, StandardCharsets.ISO_8859_1);
		assertTrue(rows.startsWith("Seagate Technology Holdings plc is an American dat"));
		// The last 50-byte row is padded with spaces to the full width.
		assertEquals(String.format("%-50s", " by Shugart).[5]"), rows.substring(1450));
	}

	@Test
	void almanacDecodesPackedDate() throws Throwable {
		Binary date = binary(0, 2, 4, SIGNED);
		// Using the layout the CALENDAR test builds, 0x7C85 has 62 in its top seven bits and day
		// 133 in its low nine, and day 133 is 31+28+31+30 days plus 13, so month 5, day 13.
		date.fromInt(0x7C85);
		Variable stat = status(2);
		Binary year = binary(6, 2, 4, SIGNED);
		Binary month = binary(8, 2, 4, SIGNED);
		Binary day = binary(10, 2, 4, SIGNED);
		Binary dow = binary(12, 2, 4, SIGNED);

		assertEquals(0, call("ALMANAC", date, stat, year, month, day, dow));
		assertEquals(62, year.toInt());
		assertEquals(5, month.toInt());
		assertEquals(13, day.toInt());
		assertEquals(Calendar.SUNDAY, dow.toInt());
		// A first status word of 0 means the call reported no error.
		assertEquals(0, ((Variable) stat.getElements()[0]).toInt());
	}

	@Test
	void calendarGivesToday() throws Throwable {
		Binary date = binary(0, 2, 4, UNSIGNED);
		Calendar now = Calendar.getInstance();
		// The expected value keeps the year minus 1900 in seven bits, shifted above a nine-bit day
		// of the year.
		int expected = ((now.get(Calendar.YEAR) - 1900) & 0x7F) << 9 | now.get(Calendar.DAY_OF_YEAR);

		assertEquals(expected, call("CALENDAR", date));
		assertEquals(expected, date.toInt());
	}

	@Test
	void asciiFormatsBinaryValue() throws Throwable {
		Binary value = binary(0, 2, 4, SIGNED);
		value.move(300);
		Binary radix = binary(2, 2, 4, SIGNED);
		radix.fromInt(-10);
		Variable target = text(4, 6, null);

		// The routine returns 3, the number of digits written, and the test expects them
		// right-justified in the six-character target.
		assertEquals(3, call("ASCII", value, radix, target));
		assertEquals("   300", target.toText());
	}

	@Test
	void binaryParsesNumberText() throws Throwable {
		// With a length of 3, "$1F" is read as hexadecimal, so the value is 31.
		Variable number = text(0, 5, "$1F");
		Binary size = binary(6, 2, 4, SIGNED);
		size.fromInt(3);
		assertEquals(31, call("BINARY", number, size));
		assertEquals(CONDITION_CODE.CCE, CONDITION_CODE.get());

		number.move("70000");
		size.fromInt(5);
		// 70000 is returned whole, but the condition code becomes CCG instead of CCE.
		assertEquals(70000, call("BINARY", number, size));
		assertEquals(CONDITION_CODE.CCG, CONDITION_CODE.get());

		// an invalid character ends the number: the digits before it are the value
		number.move("12X");
		size.fromInt(3);
		assertEquals(12, call("BINARY", number, size));
		assertEquals(CONDITION_CODE.CCL, CONDITION_CODE.get());
	}

	@Test
	void catopenAndCatcloseReadCatalogue() throws Throwable {
		Path cat = dir.resolve("MYCAT.properties");
		// A '!' in a message takes its parameter, and a trailing '%' joins the next line with a
		// newline; the catalogue is opened by its name without the .properties extension.
		Files.write(cat, Arrays.asList("$set 1 Greetings", "1 Hello !", "2 Part one%", "part two"));
		Variable name = text(0, 120, dir.resolve("MYCAT").toString());
		Variable stat = status(120);

		int catno = (Integer) call("CATOPEN", name, stat);
		assertTrue(catno > 0);
		assertEquals(0, ((Variable) stat.getElements()[0]).toInt());
		assertEquals("Hello World", CATOPEN.getCatalog(catno).getMessages(1).getMessage(1, new String[] { "World" }));
		assertEquals("Part one\npart two", CATOPEN.getCatalog(catno).getMessages(1).getMessage(2));

		Binary number = binary(124, 2, 4, SIGNED);
		number.move(catno);
		assertEquals(0, call("CATCLOSE", number, stat));
		// Closing the same number a second time returns 1 and also sets the first status word to
		// 1.
		assertEquals(1, call("CATCLOSE", number, stat));
		assertEquals(1, ((Variable) stat.getElements()[0]).toInt());
	}

	@Test
	void stackdumpWritesTrace() throws Throwable {
		File trace = dir.resolve("trace.txt").toFile();
		Variable file = text(0, 120, trace.getPath());
		Binary ret = binary(120, 2, 4, SIGNED);
		// Starts at 99 so that the 0 asserted after the call shows the routine wrote it.
		ret.fromInt(99);

		call("STACKDUMP", file, ret);
		String content = Files.readString(trace.toPath());
		assertTrue(content.startsWith("java.lang.Throwable"), content);
		assertTrue(content.contains("at com.welbenex.ecs.libcall.STACKDUMP.call"), content);
		assertEquals(0, ret.toInt());
		assertEquals(CONDITION_CODE.CCE, CONDITION_CODE.get());
	}
}
