package com.welbenex.pgm.sort.comparators;

import com.welbenex.ecs.exec.BignumType;
import com.welbenex.ecs.exec.Memory;
import com.welbenex.pgm.sort.collating.EBCDICCollator;
import com.welbenex.pgm.sort.enums.ExpressionFormat;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.CollationKey;
import java.util.Arrays;
import java.util.Map;

/**
 * Compares two field values of one data format. Character fields compare by their bytes (CH) or
 * in the host collating order (COLLATING, COLLATING_WITH_KEYS: through keys made beforehand when
 * there are some); numeric fields compare by value: binary unsigned (BI) or signed (FI), packed
 * (PD) and zoned (ZD) decimal with their sign, free-form numbers (SFF signed, UFF unsigned) and
 * two-digit years (Y2C) in the century window.
 */
public enum FieldComparator {
	CH {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return Arrays.compareUnsigned(a, b);
		}
	},
	COLLATING {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			// The bytes are decoded in the record charset and then re-encoded in the collating
			// code page. The order therefore follows that code page, whatever the encoding of the
			// records.
			return EBCDICCollator.getInstance(format).compare(new String(a, charset), new String(b, charset));
		}
	},
	COLLATING_WITH_KEYS {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			String sa = new String(a, charset);
			String sb = new String(b, charset);
			CollationKey ka = keys != null ? keys.get(sa) : null;
			CollationKey kb = keys != null ? keys.get(sb) : null;
			// If either value has no key made beforehand, both are compared directly by the
			// collator instead.
			if (ka == null || kb == null) {
				return EBCDICCollator.getInstance(format).compare(sa, sb);
			}
			return ka.compareTo(kb);
		}
	},
	BI {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			// Sign 1 reads the bytes as an unsigned magnitude, so FF sorts above 7F and an empty
			// field is 0.
			return new BigInteger(1, a).compareTo(new BigInteger(1, b));
		}
	},
	FI {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return signedBinary(a).compareTo(signedBinary(b));
		}
	},
	PD {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return packed(a).compareTo(packed(b));
		}
	},
	ZD {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return zoned(a).compareTo(zoned(b));
		}
	},
	SFF {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return freeForm(a, charset, true).compareTo(freeForm(b, charset, true));
		}
	},
	UFF {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			return freeForm(a, charset, false).compareTo(freeForm(b, charset, false));
		}
	},
	Y2C {
		@Override
		public int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format) {
			Integer ya = year(a, charset);
			Integer yb = year(b, charset);
			if (ya == null || yb == null) {
				return Arrays.compareUnsigned(a, b);
			}
			return Integer.compare(ya, yb);
		}
	};

	/** First year of the century window of two-digit years (yy below 50 is 20yy). */
	private static final int CENTURY_WINDOW_START = 1950;

	/**
	 * Compares a with b: negative, zero or positive. keys are the collation keys of this field,
	 * format the format of the field (for the character collation).
	 */
	public abstract int compareFields(byte[] a, byte[] b, Charset charset, Map<String, CollationKey> keys, ExpressionFormat format);

	/** The value of bytes read as the given COBOL numeric type (zoned, packed, binary). */
	public static BigDecimal toBigDecimal(BignumType type, byte[] bytes) {
		type.declare(new Memory(bytes), 0, bytes.length, null, null, null, null, null, null, 0);
		return type.getBigDecimal();
	}

	private static BigInteger signedBinary(byte[] v) {
		// Read as big-endian two's complement. An empty field is taken as 0, because new
		// BigInteger rejects an empty array.
		return v.length == 0 ? BigInteger.ZERO : new BigInteger(v);
	}

	/** Packed decimal: two digits a byte, the last nibble the sign (D or B minus). */
	static BigInteger packed(byte[] v) {
		BigInteger value = BigInteger.ZERO;
		for (int i = 0; i < v.length; i++) {
			int hi = (v[i] >> 4) & 0xF;
			int lo = v[i] & 0xF;
			// A digit nibble above 9 counts as 9. Example: bytes 12 3D give -123. Any last nibble
			// other than D or B, such as C or F, means plus.
			value = value.multiply(BigInteger.TEN).add(BigInteger.valueOf(Math.min(hi, 9)));
			if (i < v.length - 1) {
				value = value.multiply(BigInteger.TEN).add(BigInteger.valueOf(Math.min(lo, 9)));
			} else if (lo == 0xD || lo == 0xB) {
				value = value.negate();
			}
		}
		return value;
	}

	/**
	 * Zoned decimal in ASCII or EBCDIC: the low nibble of each byte is the digit; the last byte
	 * carries the sign: EBCDIC zone D or B, ASCII 'p'..'y', or the overpunch '}', 'J'..'R' are
	 * minus ('{', 'A'..'I' plus).
	 */
	static BigInteger zoned(byte[] v) {
		BigInteger value = BigInteger.ZERO;
		boolean negative = false;
		for (int i = 0; i < v.length; i++) {
			int c = v[i] & 0xFF;
			int digit = c & 0xF;
			if (i == v.length - 1) {
				int zone = c >> 4;
				// 0x70..0x79 are ASCII 'p'..'y'. Example: EBCDIC F1 F2 D3 gives -123, and ASCII
				// "12L" also gives -123.
				if (zone == 0xD || zone == 0xB || (c >= 0x70 && c <= 0x79)) {
					negative = true;
				} else if (c == '}') {
					negative = true;
					digit = 0;
				} else if (c >= 'J' && c <= 'R') {
					negative = true;
					digit = c - 'J' + 1;
				} else if (c == '{') {
					digit = 0;
				} else if (c >= 'A' && c <= 'I') {
					digit = c - 'A' + 1;
				}
			}
			// A space, ASCII 0x20 or EBCDIC 0x40, counts as digit 0 in any position.
			if (c == ' ' || c == 0x40) {
				digit = 0;
			}
			// The low nibble can be up to 15, so it is capped at 9.
			value = value.multiply(BigInteger.TEN).add(BigInteger.valueOf(Math.min(digit, 9)));
		}
		return negative ? value.negate() : value;
	}

	/** The digits of the text; with sign, a '-' or ')' anywhere makes it negative. */
	private static BigInteger freeForm(byte[] v, Charset charset, boolean signed) {
		String s = new String(v, charset);
		// Every digit counts, wherever it stands: signed "-1,234" gives -1234 and "(12)" gives
		// -12. Unsigned ignores the sign.
		String digits = s.replaceAll("[^0-9]", "");
		BigInteger value = digits.isEmpty() ? BigInteger.ZERO : new BigInteger(digits);
		return signed && (s.contains("-") || s.contains(")")) ? value.negate() : value;
	}

	private static Integer year(byte[] v, Charset charset) {
		String s = new String(v, charset).trim();
		// Only exactly two digits after trimming. Anything else returns null, and the caller
		// compares raw bytes.
		if (!s.matches("\\d{2}")) {
			return null;
		}
		int yy = Integer.parseInt(s);
		// 1950/100*100 is 1900. So yy 50..99 give 1950..1999, and 00..49 give 2000..2049.
		int century = CENTURY_WINDOW_START / 100 * 100;
		int year = century + yy;
		return year < CENTURY_WINDOW_START ? year + 100 : year;
	}
}
