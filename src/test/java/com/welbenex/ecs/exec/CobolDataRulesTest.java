/*
 * Checks the data behaviour of the COBOL runtime classes on one 64-byte UnbufferedMemory. Each
 * Variable is declared at an offset and length in that memory, so fields within a test must not
 * overlap unless sharing is the point. The tests cover packed and zoned decimal signs, MOVE
 * padding, truncation and scale, comparisons, reference modification, REDEFINES, OCCURS, level 88,
 * UNSTRING, by-reference parameters and file status. Expected bytes and text are read straight
 * from memory through getBytes.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The COBOL data rules the programs rest on.
 */
class CobolDataRulesTest {
	/**
	 * Passed as the flags argument of declare for signed numeric fields; UNSIGNED is used the same
	 * way for unsigned ones.
	 */
	private static final int SIGNED = 0x4400000;
	private static final int UNSIGNED = 0x4000000;

	private final Memory mem = new UnbufferedMemory(64, "test");

	/**
	 * Turns int literals into bytes, so values above 0x7F can be written without casts.
	 */
	private static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = (byte) b[i];
		}
		return r;
	}

	/**
	 * ISO-8859-1 maps each byte to one char, so the text holds exactly the field's bytes.
	 */
	private static String text(Variable v) {
		return new String(v.getBytes(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Declares an alphanumeric field of len bytes at offset, with no name, picture or initial
	 * value.
	 */
	private Variable alnum(int offset, int len) {
		return new Variable().declare(mem, offset, len, null, null, null, null, null, null, 0);
	}

	@Test
	void packedDecimalSignNibbles() {
		// -4060.65 in 7 digits with 2 decimals is 0406065, packed two digits to a byte with the
		// sign in the last nibble: D for negative, and C for positive after the move of 212.34.
		Variable signed = new PackedDecimalI().declare(mem, 0, 4, "P", 7, "-4060.65", null, null, null, SIGNED, 2, 0);
		assertArrayEquals(bytes(0x04, 0x06, 0x06, 0x5D), signed.getBytes());
		signed.move("212.34");
		assertArrayEquals(bytes(0x00, 0x21, 0x23, 0x4C), signed.getBytes());

		// The unsigned field drops the sign of -7, and its last nibble is F.
		Variable unsigned = new PackedDecimalI().declare(mem, 4, 2, "U", 3, "-7", null, null, null, UNSIGNED);
		assertArrayEquals(bytes(0x00, 0x7F), unsigned.getBytes());

		Variable read = new PackedDecimalI().declare(mem, 6, 2, "R", 3, null, null, null, null, SIGNED);
		// The bytes are written directly into memory: 12 3B reads as the digits 123 with the
		// alternative negative sign B.
		mem.copy(bytes(0x12, 0x3B), 0, 6, 2);
		assertEquals(new BigDecimal("-123"), read.getBigDecimal());
	}

	@Test
	void zonedDecimalOverpunchSign() {
		Variable ascii = new DisplayP().declare(mem, 0, 3, "Z", 3, "-123", null, null, null, SIGNED);
		// The sign of -123 is carried in the last character rather than in a separate one; a
		// positive move leaves plain digits.
		assertEquals("12s", text(ascii));
		ascii.move(123);
		assertEquals("123", text(ascii));

		Variable host = new DisplayH().declare(mem, 3, 3, "H", 3, "-123", null, null, null, SIGNED);
		// DisplayH uses the host overpunch, where L is a negative 3 and { is a positive 0.
		assertEquals("12L", text(host));
		host.move(120);
		assertEquals("12{", text(host));

		// The ASCII field also reads the host form: J is a negative 1, so "45J" gives -451.
		mem.copy("45J".getBytes(StandardCharsets.ISO_8859_1), 0, 0, 3);
		assertEquals(new BigDecimal("-451"), ascii.getBigDecimal());
		Variable unsigned = new DisplayP().declare(mem, 6, 3, "N", 3, "-5", null, null, null, UNSIGNED);
		// The unsigned zoned field drops the sign of -5.
		assertEquals("005", text(unsigned));
	}

	@Test
	void movePadsTruncatesAndAlignsScale() {
		Variable x5 = alnum(0, 5);
		x5.move("AB");
		// Alphanumeric moves pad with blanks on the right and truncate on the right.
		assertEquals("AB   ", text(x5));
		Variable x3 = alnum(5, 3);
		x3.move("ABCDE");
		assertEquals("ABC", text(x3));

		Variable z = new DisplayP().declare(mem, 8, 4, "Z", 4, null, null, null, null, UNSIGNED, 1, 0);
		// Four digits with one decimal keep three integer digits and one fraction digit: 12345.678
		// loses the leading 12 and the trailing 78, leaving 345.6.
		z.move(new Numeric("12345.678"));
		assertEquals("3456", text(z));
		assertEquals(new BigDecimal("345.6"), z.getBigDecimal());

		Variable comp = new Binary().declare(mem, 12, 2, "B", 4, null, null, null, null, SIGNED);
		// 70012 does not fit in four digits, so the high-order digits are dropped, leaving 12.
		comp.move(70000 + 12);
		assertEquals(12, comp.toInt());

		Variable p = new PackedDecimalI().declare(mem, 14, 4, "P", 7, "12.34", null, null, null, SIGNED, 2, 0);
		Variable x10 = alnum(18, 10);
		x10.move(p);
		// A numeric-to-alphanumeric move gives the 7 digits of 12.34 without the decimal point,
		// 0001234, followed by blanks.
		assertEquals("0001234   ", text(x10));

		Variable group = new Variable();
		Variable member = new PackedDecimalI().declare(mem, 28, 4, "M", 7, "60.65", group, null, null, SIGNED, 2, 0);
		// The group is declared after its member, which already names the group as its parent. A
		// group move copies the bytes as stored, so the packed bytes of 60.65 come through
		// unconverted and the rest is padded with blanks.
		group.declare(mem, 28, 4, "G", null, null, null, member, null, 0);
		Variable record = alnum(32, 6);
		record.move(group);
		assertArrayEquals(bytes(0x00, 0x06, 0x06, 0x5C, ' ', ' '), record.getBytes());
	}

	@Test
	void compareRules() {
		Variable x5 = alnum(0, 5);
		x5.move("AB");
		// x5 holds "AB   "; the shorter side of an alphanumeric compare is padded with blanks, so
		// "AB" compares equal and "B" compares greater.
		assertEquals(0, x5.compare("AB"));
		assertTrue(x5.compare(new Variable("B")) < 0);
		assertTrue(x5.compare(Variable.SPACES) > 0);
		assertTrue(x5.compare(Variable.LOW_VALUES) > 0);

		Variable z = new DisplayP().declare(mem, 5, 4, "Z", 4, "12.5", null, null, null, SIGNED, 2, 0);
		// Numeric compares go by value: 12.5 stored with 2 decimals equals 12.50 and is below the
		// binary 13.
		assertEquals(0, z.compare(new Numeric("12.50")));
		Variable b = new Binary().declare(mem, 9, 2, "B", 4, "13", null, null, null, SIGNED);
		assertTrue(z.compare(b) < 0);
		assertTrue(new Binary().declare(mem, 11, 2, "N", 4, "-1", null, null, null, SIGNED)
				.compare((Display) Variable.ZEROES) < 0);

		Variable zeros = alnum(13, 3);
		// Moving ZEROES to an alphanumeric field fills it with the character 0.
		zeros.move(Variable.ZEROES);
		assertEquals("000", text(zeros));
		assertEquals(0, zeros.compare(Variable.ZEROES));
	}

	@Test
	void referenceModificationSharesStorage() {
		Variable x8 = alnum(0, 8);
		x8.move("ABCDEFGH");
		// ref(start, length) counts from 1, so (3,3) gives CDE, and ref(6) runs to the end.
		assertEquals("CDE", x8.ref(3, 3).toText());
		assertEquals("FGH", x8.ref(6).toText());
		// The reference shares x8's bytes; the 3-character value is cut to the 2-byte reference,
		// so "xy" overwrites B and C.
		x8.ref(2, 2).move("xyz");
		assertEquals("AxyDEFGH", text(x8));
	}

	@Test
	void redefinesSharesMemory() {
		Variable original = alnum(0, 4);
		// The trailing original argument places the binary field over the same 4 bytes.
		Variable redefining = new Binary().declare(mem, 0, 4, "R", 9, null, null, null, null, SIGNED | 0x100000, 1, 1,
				original);
		original.move(new byte[] { 0, 0, 1, 0x2C });
		// The bytes 00 00 01 2C read big-endian as 256 + 44 = 300.
		assertEquals(300, redefining.toInt());
		redefining.move(-1);
		assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0xFF), original.getBytes());
	}

	@Test
	void occursGroupMemberStepsByTheOccurrence() {
		Variable entry = new Variable();
		Variable code = new Variable().declare(mem, 0, 1, "CODE", null, null, entry, null, null, 0);
		// ENTRY is 4 bytes long and occurs 3 times, so its CODE member steps by 4.
		entry.declare(mem, 0, 4, "ENTRY", null, null, null, code, null, 0, 1, 3, null);
		alnum(0, 12).move("A...B...C...");
		// Index 2 lands on offset 4, the second occurrence, which holds B.
		assertEquals("B", code.createArray1(true)[2].toText());
	}

	@Test
	void conditionNameWithThruRange() {
		Variable age = new DisplayP().declare(mem, 0, 2, "AGE", 2, "15", null, null, null, UNSIGNED);
		// TEEN is true for AGE values 13 through 19.
		Level88 teen = new Level88("TEEN", age, null, null, "13", "19", null);
		assertTrue(teen.isTrue());
		age.move(20);
		assertFalse(teen.isTrue());
	}

	@Test
	void unstringStartsAtThePointerAndUpdatesPointerAndTally() {
		Variable source = alnum(0, 8);
		source.move("AB,CD,EF");
		Variable first = alnum(8, 2), second = alnum(10, 2);
		Variable pointer = new DisplayP().declare(mem, 12, 2, "PTR", 2, "4", null, null, null, UNSIGNED);
		Variable tally = new DisplayP().declare(mem, 14, 2, "CNT", 2, "1", null, null, null, UNSIGNED);
		// Scanning begins at pointer position 4, which is the C in "AB,CD,EF"; CD and EF fill the
		// two fields.
		Unstring.unstring(source, pointer, tally).delimited(",").into(first).into(second).end();
		assertEquals("CD", first.toText());
		assertEquals("EF", second.toText());
		// The pointer ends one past the last character scanned, 8 + 1 = 9; the tally of 1 grows by
		// the two fields filled, to 3.
		assertEquals(9, pointer.toInt());
		assertEquals(3, tally.toInt());
	}

	@Test
	void binaryWithoutPictureShowsAllDigits() {
		Variable comp = new Binary().declare(mem, 0, 4, "B", null, "300", null, null, null, SIGNED);
		assertEquals("300", comp.toText());
	}

	@Test
	void byReferenceParameterIsCallersStorage() {
		Memory lnk = new UnbufferedMemory(10, "lnk");
		Variable area = new Variable();
		Variable first = new Variable().declare(lnk, 0, 3, "F", null, null, area, null, null, 0);
		area.declare(lnk, 0, 10, "AREA", null, null, null, first, null, 0);
		Variable callers = alnum(20, 10);
		callers.move("caller");

		parameterList args = new parameterList(new boolean[] { true }, new Object[] { callers });
		// ipc_init points AREA at the caller's storage, so F sees the first three bytes of
		// "caller", and writes to F go straight into that storage.
		area.ipc_init(args, 0);
		assertEquals("cal", first.toText());
		first.move("CAL");
		assertEquals("CALler    ", text(callers));
		Variable.ipc_final(new Variable[] { area }, args);
		// After ipc_final, F reads lnk memory again, whose first byte was never written.
		assertEquals(0, first.getBytes()[0]);
	}

	@Test
	void fileStatusOnOpenFailure(@TempDir Path dir) {
		Variable status = new DisplayP().declare(mem, 0, 2, "S", 2, "0", null, null, null, UNSIGNED);
		seqFile file = RecordFile.getSeqFile(null, "OUT.dat");
		file.declare(false, dir.resolve("missing").resolve("OUT.dat").toString(), 0, null, (char) 0, status, 0, 0,
				false, 10, 10, null, false, null, 0, null, 0, null, 0, null, 0, null);

		// The directory does not exist, so the open fails with status 30.
		assertFalse(file.open(RecordFile.OPEN_OUTPUT));
		assertEquals("30", status.toText());
		assertFalse(new Context(null, "T", null).openFailure(false, file));
		// A write to a file that never opened gives status 48.
		file.write(alnum(2, 10), 0, null);
		assertEquals("48", status.toText());
	}
}
