/*
 * Parses a number from the first parameter's text and returns it, setting a condition code. The
 * code is greater when the result does not fit a signed 16-bit value, less when an invalid
 * character stopped the scan, and equal otherwise. A leading '$' selects hexadecimal and '%'
 * octal, otherwise decimal, and an optional sign may follow the prefix. With fewer than two
 * parameters nothing is parsed, so 0 is returned with the equal code.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class BINARY implements ICallTarget {

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		int		value = 0;
		boolean	invalid = false;
		if (params != null && params.length >= 1) {
			int	size = -1;
			if (params.length >= 2) {
				String	s = ((IDatatype)params[0]).toText();
				if (params[1] != null) {
					// A size of 0 parses nothing, and a positive size shorter than the text
					// truncates it. A negative size or a null second parameter keeps the whole
					// text.
					size = ((IDatatype)params[1]).toInt();
					if (size == 0)
						s = "";
					else if (size > 0 && size < s.length())
						s = s.substring(0, size);
				}
				if (s.length() > 0) {
					char	c = s.charAt(0);
					int		radix = 10;
					boolean	negative = false;
					if (c == '$') {
						radix = 16;
						s = s.substring(1);
					} else if (c == '%') {
						radix = 8;
						s = s.substring(1);
					}
					if (s.length() > 0) {
						c = s.charAt(0);
						if (c == '-') {
							negative = true;
							s = s.substring(1);
						} else if (c == '+') {
							s = s.substring(1);
						}
						int len = s.length();
						int i;
						for (i = 0; i < len; i++) {
							int digit;
							c = s.charAt(i);
							// Multiplying only once a digit is found valid keeps any digits already
							// read, so an invalid character leaves the prefix value.
							if (c >= '0' && c <= '9')
								digit = c - '0';
							else if (c >= 'a' && c <= 'f')
								digit = (c - 'a') + 10;
							else if (c >= 'A' && c <= 'F')
								digit = (c - 'A') + 10;
							else
								digit = -1;
							// Letters count only when their value is below the radix, so in
							// decimal "1A" stops at 'A' with value 1 and is flagged invalid.
							// Likewise "$1F" gives 31, and "%9" gives 0 flagged invalid.
							if (digit >= 0 && digit < radix) {
								value = value * radix + digit;
							} else {
								invalid = true;
								break;
							}
						}
						if (negative) {
							value = -value;
						}
					}
				}
			}
		}
		// The range test comes first, so "40000" reports greater even though every digit was
		// valid. The full int is still returned.
		if ((short)value != value)
			CONDITION_CODE.setCCG();
		else if (invalid)
			CONDITION_CODE.setCCL();
		else
			CONDITION_CODE.setCCE();
		return Integer.valueOf(value);
	}

}
