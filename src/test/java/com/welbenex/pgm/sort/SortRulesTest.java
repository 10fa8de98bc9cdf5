/*
 * Each test checks one sort rule by calling the library classes directly on literal bytes or
 * statement lines and asserting either the sign of a comparison or the returned value. Key bytes
 * come from two helpers: one parses hex text and the other encodes text one byte per character.
 * The SUM test keeps one running total in an array that is updated in place across two calls, so
 * the order of those two calls matters. The tests share no fields, and each builds its own inputs.
 */
package com.welbenex.pgm.sort;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.pgm.HSORT;
import com.welbenex.pgm.sort.collating.Codepage;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.comparators.FieldComparator;
import com.welbenex.pgm.sort.expressions.SumExpression;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the sort jobs rest on: collating, numeric key compare, SUM overflow, statement errors. */
class SortRulesTest {

	/**
	 * HexFormat turns each pair of hex digits into one byte, so "040D" gives the bytes 0x04 and
	 * 0x0D; an odd length or a non-hex character throws IllegalArgumentException.
	 */
	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	/**
	 * ISO-8859-1 maps each character below 256 to one byte of the same value, so "12" gives 0x31
	 * 0x32, which are ASCII zoned digits.
	 */
	private static byte[] latin(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	@Test
	void characterKeysCollateInEbcdicOrAsciiOrder() {
		// One collator per code page, so the same letter pairs are asserted to order one way under
		// CP1047 and the opposite way under ASCII.
		Collator ebcdic = EBCDICCollator.getInstance(Codepage.CP1047);
		Collator ascii = EBCDICCollator.getInstance(Codepage.ASCII);
		// EBCDIC: lower case < upper case < digits; ASCII the other way round
		assertTrue(ebcdic.compare("a", "A") < 0 && ebcdic.compare("A", "1") < 0);
		assertTrue(ascii.compare("1", "A") < 0 && ascii.compare("A", "a") < 0);
		// Collation keys must order the same way as compare(), which is checked with a pair where
		// lower-case z sorts before upper-case A.
		assertTrue(ebcdic.getCollationKey("z").compareTo(ebcdic.getCollationKey("A")) < 0);
		// CH compares the bytes as they are
		assertTrue(FieldComparator.CH.compareFields(hex("81"), hex("C1"), StandardCharsets.ISO_8859_1, null, null) < 0);
	}

	@Test
	void packedAndZonedKeysCompareByValueAndSign() {
		FieldComparator pd = FieldComparator.PD;
		// In packed decimal each nibble is a digit and the last nibble is the sign (D negative, C
		// positive, F unsigned), so 040D holds the digits 0,4,0 with a minus sign.
		assertTrue(pd.compareFields(hex("040D"), hex("003D"), null, null, null) < 0); // -40 < -3
		assertTrue(pd.compareFields(hex("003D"), hex("001C"), null, null, null) < 0); // -3 < +1
		// C and F both count as positive, so compareFields returns exactly 0 here, not just a
		// value of the right sign.
		assertEquals(0, pd.compareFields(hex("012C"), hex("012F"), null, null, null)); // signed and unsigned 12
		FieldComparator zd = FieldComparator.ZD;
		// Compared as text, "12" would sort before "9" because '1' < '9'; compared by value, 12 >
		// 9.
		assertTrue(zd.compareFields(latin("12"), latin("9"), null, null, null) > 0); // by value, not by text
		// In EBCDIC zoned decimal the zone of the last byte carries the sign, so D5 is a minus
		// sign with the digit 5, giving -5, while F3 is an unsigned 3.
		assertTrue(zd.compareFields(hex("F0D5"), hex("F0F3"), null, null, null) < 0); // EBCDIC -5 < 3
		assertTrue(zd.compareFields(latin("0u"), latin("03"), null, null, null) < 0); // ASCII -5 < 3
		assertTrue(zd.compareFields(latin("0N"), latin("0C"), null, null, null) < 0); // overpunch -5 < +3
	}

	@Test
	void sumThatWouldOverflowItsFieldIsNotAdded() {
		// The field covers the two digits after "AAA", so the largest value it can hold is 99.
		SumExpression field = new SumExpression();
		field.start = 3;
		field.end = 5;
		field.setFormat("ZD");
		// One running total per SUM field, updated in place by the call.
		BigDecimal[] sums = {new BigDecimal(55)};
		// The sign flag set on HSORT matches the one passed to the call.
		HSORT.setASCIISignFlag();
		// 55 + 40 = 95 fits in two digits, so the call returns false and the total becomes 95.
		assertFalse(SortUtils.addCurrentRecordNumFieldsToSum(latin("AAA40"), sums, List.of(field), HSORT.SignFlag.ASCII_SIGN_FLAG));
		assertEquals(new BigDecimal(95), sums[0]);
		// 95 + 5 = 100 needs three digits, so the test expects true and a total still at 95.
		assertTrue(SortUtils.addCurrentRecordNumFieldsToSum(latin("AAA05"), sums, List.of(field), HSORT.SignFlag.ASCII_SIGN_FLAG));
		assertEquals(new BigDecimal(95), sums[0]);
	}

	@Test
	void invalidControlStatementsAreRejected() {
		// XX is not a field format, so parsing the SORT statement throws.
		assertThrows(IllegalArgumentException.class,
				() -> SortSysInParser.getSortExpressions(List.of("  SORT FIELDS=(1,3,XX,A)")));
		// SORT mixed with JOIN is refused, while two JOIN statements, or MERGE with OPTION COPY,
		// are accepted.
		assertFalse(SortUtils.areAllOperationsAllowed(List.of("  SORT FIELDS=(1,3,CH,A)", "  JOIN UNPAIRED,ONLY")));
		assertTrue(SortUtils.areAllOperationsAllowed(List.of("  JOIN UNPAIRED,F1", "  JOIN UNPAIRED,F2,ONLY")));
		assertTrue(SortUtils.areAllOperationsAllowed(List.of("  MERGE FIELDS=(1,3,CH,A)", "  OPTION COPY,SKIPREC=1")));
		// a condition without its value is refused instead of being parsed forever
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IllegalArgumentException.class,
				() -> SortSysInParser.parseIncludeCondition(List.of("  INCLUDE COND=(1,3,CH,EQ)"))));
		// FNAMES takes either one name or a parenthesised list, and the names of all OUTFIL
		// statements are gathered in statement order.
		assertEquals(List.of("OUT1", "OUT2", "OUT3"),
				SortUtils.extractFnamesFromSysIn(List.of("  OUTFIL FNAMES=OUT1", "  OUTFIL FNAMES=(OUT2,OUT3),INCLUDE=(1,1,CH,EQ,C'A')")));
	}
}
