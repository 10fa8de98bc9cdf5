/*
 * Formats the 16-bit value held big-endian in the first two bytes of the first parameter as text
 * in the radix given by the second parameter. The text is optionally padded to the third
 * parameter's length and written into that parameter when it was passed. The return value is the
 * number of digit and sign characters produced, not counting padding. Digits are produced least
 * significant first, and the buffer is reversed at the end.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class ASCII implements ICallTarget {

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		String	result = "0";
		int		mppReturnValue = 0;
		if (params != null && optionalParams != null && params.length >= 3) {
			byte[]	bytes = ((IDatatype)params[0]).toByteArray();
			int		radix = ((IDatatype)params[1]).toInt();
			int		value = ((bytes[0] & 0x00FF) << 8) | (bytes[1] & 0x00FF);
			boolean	fittotarget = false;
			boolean	unsigned = false;
			// A negative radix requests padding to the target length. Radix 0 means 10. Only radix
			// 10 reads the value as signed, because 100 becomes 10 after that check and so prints
			// decimal without a sign.
			if (radix < 0) {
				fittotarget = true;
				radix = -radix;
			}
			if (radix == 0) {
				radix = 10;
			}
			if (radix == 10) {
				unsigned = true;
			}
			if (radix == 100) {
				radix = 10;
			}
			StringBuffer	sb = new StringBuffer(6);
			boolean	minusSign = false;
			if (unsigned) {
				// Example: bytes FF FE give 65534, which is -2 as a short, so the output is "-2".
				short s = (short)value;
				if (s < 0) {
					minusSign = true;
					value = -s;
					if (value == Short.MIN_VALUE)
						value = 32768;
				}
			}
			if (value == 0)
				sb.append('0');
			else {
				while (value > 0) {
					sb.append(baseToChar(value % radix));
					value /= radix;
				}
			}
			if (minusSign) {
				sb.append('-');
			}
			mppReturnValue = sb.length();
			if (fittotarget) {
				// The padding is appended before the reverse, so it ends up on the left of the
				// number. Decimal pads with spaces, so -2 in a 5-character target becomes "   -2";
				// other radixes pad with zeros.
				int pad = ((IDatatype)params[2]).getLength() - mppReturnValue;
				if (radix == 10) {
					while (pad > 0) {
						sb.append(' ');
						pad--;
					}
				} else {
					while (pad > 0) {
						sb.append('0');
						pad--;
					}
				}
			}
			sb.reverse();
			result = sb.toString();
			if (params.length >= 3 && optionalParams.length >= 3 && optionalParams[2])
				((IDatatype)params[2]).fromText(result);
		}
		return Integer.valueOf(mppReturnValue);
	}

	/**
	 * Digit values 0 to 9 map to '0' to '9' and values from 10 upward map to 'A' onward, so radix
	 * 16 uses 'A' to 'F'.
	 */
	private static char baseToChar(int base) {
		if (base >= 0 && base <= 9)
			return (char)('0' + base);
		return (char)('A' + (base-10));
	}

}
