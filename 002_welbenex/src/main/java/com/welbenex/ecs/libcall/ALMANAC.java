/*
 * Unpacks a packed date into year of century, month, day of month and day of week, writing each
 * into an output parameter that the caller flagged as passed. The status goes back as the return
 * value and also into an optional two-element status record. The packed year of century is added
 * to 1900 and the day of year is set on a GregorianCalendar, whose fields then supply the outputs.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ALMANAC implements ICallTarget {
	
	// Statuses
	public static final int		STATUS_SUCCESS = 0;
	public static final int		STATUS_NO_PARAMS_AVAIL_FOR_RETURNING_VALUES = 1;
	public static final int		STATUS_DAY_OF_YEAR_OUT_OF_RANGE = 2;
	public static final int		STATUS_YEAR_OF_CENTURY_OUT_OF_RANGE = 3;

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		if (params == null)
			return null;
		int		status = 0;
		Object	dateParam;
		Object	statusParam;
		if (params.length >= 1)
			dateParam = params[0];
		else
			dateParam = null;
		if (params.length >= 2)
			statusParam = params[1];
		else
			statusParam = null;
		// With only the date and status slots there is nowhere to put results, so status 1 is
		// reported and nothing else is written.
		if (params.length <= 2) {
			status = STATUS_NO_PARAMS_AVAIL_FOR_RETURNING_VALUES;
		} else {
			Object	yearParam;
			Object	monthParam;
			Object	dayParam;
			Object	dowParam;
			
			// Each output slot is used only when it exists and optionalParams marks it as passed;
			// otherwise it stays null and is skipped below.
			if (params.length >= 3 && optionalParams.length >= 3 && optionalParams[2])
				yearParam = params[2];
			else
				yearParam = null;
			if (params.length >= 4 && optionalParams.length >= 4 && optionalParams[3])
				monthParam = params[3];
			else
				monthParam = null;
			if (params.length >= 5 && optionalParams.length >= 5 && optionalParams[4])
				dayParam = params[4];
			else
				dayParam = null;
			if (params.length >= 6 && optionalParams.length >= 6 && optionalParams[5])
				dowParam = params[5];
			else
				dowParam = null;
			
			if (dateParam != null && optionalParams != null) {
				// Packed date: year of century in bits 9-15, day of year in bits 0-8
				int date = ((IDatatype)dateParam).toInt();
				// Example: 0x3C2D (15405) gives year of century 15405 >> 9 = 30 and day of year
				// 15405 & 0x1FF = 45, which is 14 February 1930.
				int yearOfCentury = ((date >> 9) & 0x007F);
				int dayOfYear = (date & 0x01FF);
				
				// A new GregorianCalendar starts at the current time and is lenient, so an
				// out-of-range day of year such as 0 rolls into the neighbouring year rather than
				// failing.
				GregorianCalendar	calendar = new GregorianCalendar();
				calendar.set(Calendar.YEAR, yearOfCentury + 1900);
				calendar.set(Calendar.DAY_OF_YEAR, dayOfYear);
				if (yearParam != null)
					((IDatatype)yearParam).fromInt((calendar.get(Calendar.YEAR) - 1900) & 0x007F);
				if (monthParam != null)
					((IDatatype)monthParam).fromInt(calendar.get(Calendar.MONTH) + 1);
				if (dayParam != null)
					((IDatatype)dayParam).fromInt(calendar.get(Calendar.DAY_OF_MONTH));
				if (dowParam != null)
					((IDatatype)dowParam).fromInt(calendar.get(Calendar.DAY_OF_WEEK));
			}
		}
		if (statusParam != null) {
			// The first element of the status record may be null; the status goes into the first
			// non-null element and zero into the one after it.
			Object[] elements = ((IDatatype)statusParam).getElements();
			int		i = 0;
			if (elements[i] == null)
				i++;
			((IDatatype)elements[i]).fromInt(status);
			((IDatatype)elements[i+1]).fromInt(0);
		}
		return Integer.valueOf(status);
	}

}
