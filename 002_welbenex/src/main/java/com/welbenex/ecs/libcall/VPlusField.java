package com.welbenex.ecs.libcall;

import com.welbenex.viewj.ui.VFormController;
import com.welbenex.viewj.ui.VFormPanel;
import com.welbenex.viewj.vform.VFieldInterface;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Field values of the current form as numbers and dates, for the VGETtype/VPUTtype intrinsics.
 * Data type codes are those of the fields: 65536 CHAR, 65537 DIG, 65538 DMY, 65539 MDY, 65540
 * YMD, 0 NUM, n &gt; 0 NUMn, n &lt; 0 IMPn.
 */
final class VPlusField {
	private static final int DMY = 65538;
	private static final int MDY = 65539;
	private static final int YMD = 65540;

	private VPlusField() {
	}

	/**
	 * Every getter and putter looks the field up here first, so an unknown field number fails with
	 * IllegalArgumentException before the form is read or changed.
	 */
	private static VFieldInterface field(VFormController controller, int fieldNumber) {
		VFormPanel form = (VFormPanel) controller.getCurrentForm();
		VFieldInterface field = form.getField(fieldNumber);
		if (field == null) {
			throw new IllegalArgumentException("no field " + fieldNumber);
		}
		return field;
	}

	/**
	 * @return the value of a numeric field; an IMPn field without a decimal point has n implied
	 *         decimal places.
	 * @throws NumberFormatException if the field does not hold a number.
	 */
	static BigDecimal getNumber(VFormController controller, int fieldNumber) {
		VFieldInterface field = field(controller, fieldNumber);
		// Surrounding blanks and all commas are dropped: " 1,234.50 " reads as 1234.50.
		String s = controller.getCurrentForm().getFieldValue(fieldNumber).trim().replace(",", "");
		if (s.startsWith("+")) {
			s = s.substring(1);
		}
		// An empty or all-blank field reads as zero rather than failing.
		if (s.length() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal v = new BigDecimal(s);
		int type = field.getDatatype();
		// Implied places apply only when no point was typed: IMP2 "12345" gives 123.45, but
		// "123.45" stays 123.45.
		if (type < 0 && s.indexOf('.') < 0) {
			v = v.movePointLeft(-type);
		}
		return v;
	}

	/**
	 * Puts a number into a field, right-justified: an IMPn field gets the digits of value * 10^n,
	 * a NUMn field n decimal places.
	 */
	static void putNumber(VFormController controller, int fieldNumber, BigDecimal value) {
		VFieldInterface field = field(controller, fieldNumber);
		int type = field.getDatatype();
		String s;
		// IMPn stores the scaled whole number, rounded half up: IMP2 with 12.345 writes "1235".
		if (type < 0) {
			s = value.movePointRight(-type).setScale(0, RoundingMode.HALF_UP).toPlainString();
		} else if (type > 0 && type < 65536) {
			// NUM2 with 12.345 writes "12.35".
			s = value.setScale(type, RoundingMode.HALF_UP).toPlainString();
		} else {
			// Any other code writes the plain value without trailing zeros: 12.50 gives "12.5",
			// 100 stays "100".
			s = value.stripTrailingZeros().toPlainString();
		}
		int len = field.getDataBufferLength();
		StringBuilder sb = new StringBuilder();
		// Pads with blanks on the left up to the buffer length; a longer value is passed on whole.
		while (sb.length() + s.length() < len) {
			sb.append(' ');
		}
		sb.append(s);
		putText(controller, fieldNumber, sb.toString());
	}

	static void putText(VFormController controller, int fieldNumber, String value) {
		VFormPanel form = (VFormPanel) controller.getCurrentForm();
		field(controller, fieldNumber);
		form.setFieldValue(fieldNumber, value);
		// The buffer is set before the refresh, so the display shows the new value.
		form.updateFieldsWithBufferData();
	}

	/**
	 * @return the date of a date field as "YYMMDD".
	 * @throws IllegalArgumentException if the field is not a date field or holds no date.
	 */
	static String getYYMMDD(VFormController controller, int fieldNumber) {
		VFieldInterface field = field(controller, fieldNumber);
		int type = field.getDatatype();
		// Any run of non-digits separates the parts, so "12/31/99", "12-31-1999" and "12 31 99"
		// all give three parts.
		String[] parts = controller.getCurrentForm().getFieldValue(fieldNumber).trim().split("[^0-9]+");
		String a, b, c;
		if (parts.length == 3) {
			a = parts[0];
			b = parts[1];
			c = parts[2];
		} else if (parts.length == 1 && (parts[0].length() == 6 || parts[0].length() == 8)) {
			String d = parts[0];
			int yearLength = d.length() - 4;
			if (type == YMD) {
				a = d.substring(0, yearLength);
				b = d.substring(yearLength, yearLength + 2);
				c = d.substring(yearLength + 2);
			} else {
				a = d.substring(0, 2);
				b = d.substring(2, 4);
				c = d.substring(4);
			}
		} else {
			throw new IllegalArgumentException("not a date");
		}
		String year, month, day;
		if (type == YMD) {
			year = a;
			month = b;
			day = c;
		} else if (type == MDY) {
			month = a;
			day = b;
			year = c;
		} else if (type == DMY) {
			day = a;
			month = b;
			year = c;
		} else {
			// The type is checked after the text is parsed, so a non-date field with unparseable
			// text fails as "not a date".
			throw new IllegalArgumentException("not a date field");
		}
		return two(year) + two(month) + two(day);
	}

	private static String two(String digits) {
		// Keeps the last two digits: "1999" gives "99", "7" gives "07".
		int v = Integer.parseInt(digits) % 100;
		return (v < 10 ? "0" : "") + v;
	}

	/**
	 * Puts a date given as "YYMMDD" into a date field in the field's order, with '/' between the
	 * parts when the field holds 8 characters or more and a 4-digit year (19YY) from 10.
	 */
	static void putYYMMDD(VFormController controller, int fieldNumber, String yymmdd) {
		VFieldInterface field = field(controller, fieldNumber);
		if (!yymmdd.matches("[0-9]{6}")) {
			throw new IllegalArgumentException("not a date");
		}
		int len = field.getDataBufferLength();
		// A buffer of 10 or more gets "19YY": MDY "991231" is "12/31/1999"; with 8 it is
		// "12/31/99", shorter "123199".
		String year = len >= 10 ? "19" + yymmdd.substring(0, 2) : yymmdd.substring(0, 2);
		String month = yymmdd.substring(2, 4);
		String day = yymmdd.substring(4, 6);
		String sep = len >= 8 ? "/" : "";
		String value;
		switch (field.getDatatype()) {
			case YMD:
				value = year + sep + month + sep + day;
				break;
			case MDY:
				value = month + sep + day + sep + year;
				break;
			case DMY:
				value = day + sep + month + sep + year;
				break;
			default:
				throw new IllegalArgumentException("not a date field");
		}
		putText(controller, fieldNumber, value);
	}

	/**
	 * @return the packed decimal (one digit a nibble, sign nibble C or D last) of value * 10^fraction
	 *         in digits digits.
	 */
	static byte[] toPacked(BigDecimal value, int digits, int fraction) {
		// Digits 5, fraction 2, value -12.345 gives 1235 in 6 nibbles: bytes 01 23 5D.
		String d = value.movePointRight(fraction).setScale(0, RoundingMode.HALF_UP).abs().toPlainString();
		int nibbles = digits + 1;
		// Digits plus the sign nibble are rounded up to whole bytes; the spare leading nibble
		// stays 0.
		if (nibbles % 2 != 0) {
			++nibbles;
		}
		byte[] b = new byte[nibbles / 2];
		int sign = value.signum() < 0 ? 0xD : 0xC;
		int n = nibbles - 1;
		b[n / 2] |= (byte) sign;
		// Fills from the right and stops at the first nibble, so leading digits that do not fit
		// are dropped.
		for (int i = d.length() - 1; i >= 0 && n > 0; --i) {
			--n;
			int digit = d.charAt(i) - '0';
			// Even nibble indexes go in the high half of the byte.
			b[n / 2] |= (byte) ((n % 2 == 0) ? digit << 4 : digit);
		}
		return b;
	}

	/**
	 * Sign nibble D or B gives a negative value, any other a positive one.
	 */
	static BigDecimal fromPacked(byte[] b, int digits, int fraction) {
		int nibbles = digits + 1;
		if (nibbles % 2 != 0) {
			++nibbles;
		}
		StringBuilder sb = new StringBuilder();
		for (int n = 0; n < nibbles - 1 && n / 2 < b.length; ++n) {
			int v = (n % 2 == 0) ? (b[n / 2] >> 4) & 0xF : b[n / 2] & 0xF;
			sb.append((char) ('0' + v));
		}
		// The sign comes from the byte holding the sign nibble, or the last byte when the array is
		// shorter.
		int sign = b[Math.min(b.length, nibbles / 2) - 1] & 0xF;
		BigDecimal v = new BigDecimal(sb.length() == 0 ? "0" : sb.toString()).movePointLeft(fraction);
		return sign == 0xD || sign == 0xB ? v.negate() : v;
	}

	/**
	 * @return zoned decimal digits of value * 10^fraction, the sign overpunched on the last digit
	 *         ('{', 'A'..'I' positive, '}', 'J'..'R' negative).
	 */
	static String toZoned(BigDecimal value, int digits, int fraction) {
		// Digits 5, fraction 2, value -12.34 gives "0123M"; +12.34 gives "0123D".
		String d = value.movePointRight(fraction).setScale(0, RoundingMode.HALF_UP).abs().toPlainString();
		StringBuilder sb = new StringBuilder();
		while (sb.length() + d.length() < digits) {
			sb.append('0');
		}
		sb.append(d);
		// Keeps only the lowest digits positions; higher digits are dropped.
		String z = sb.substring(sb.length() - digits);
		int last = z.charAt(digits - 1) - '0';
		char punch = value.signum() < 0 ? "}JKLMNOPQR".charAt(last) : "{ABCDEFGHI".charAt(last);
		return z.substring(0, digits - 1) + punch;
	}

	/**
	 * Digits and overpunch letters build the number, a '-' anywhere makes it negative, all else is
	 * skipped: "0123M" with fraction 2 is -12.34.
	 */
	static BigDecimal fromZoned(String z, int fraction) {
		boolean negative = false;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < z.length(); ++i) {
			char c = z.charAt(i);
			int p;
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if ((p = "{ABCDEFGHI".indexOf(c)) >= 0) {
				sb.append((char) ('0' + p));
			} else if ((p = "}JKLMNOPQR".indexOf(c)) >= 0) {
				sb.append((char) ('0' + p));
				negative = true;
			} else if (c == '-') {
				negative = true;
			}
		}
		BigDecimal v = new BigDecimal(sb.length() == 0 ? "0" : sb.toString()).movePointLeft(fraction);
		return negative ? v.negate() : v;
	}
}
