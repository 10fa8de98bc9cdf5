/*
 * Reads today's date from the system clock and packs it, returning the packed value and also
 * writing it to the first parameter when one is passed. Example: day 45 of 1930 packs to (30 << 9)
 * | 45 = 15405.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CALENDAR implements ICallTarget {

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		int status = 0;
		GregorianCalendar	calendar = new GregorianCalendar();
		// Masking to 7 bits keeps years 1900 to 2027 distinct; 2028 gives 128 & 0x7F = 0.
		int yearOfCentury = ((calendar.get(Calendar.YEAR) - 1900) & 0x007F);
		int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
		// Packed date: year of century in bits 9-15, day of year in bits 0-8
		int date = (yearOfCentury << 9) | dayOfYear;
		if (params != null && optionalParams != null && params.length >= 1 && optionalParams.length >= 1)
			((IDatatype)params[0]).fromInt(date);
		return Integer.valueOf(date);
	}

}
