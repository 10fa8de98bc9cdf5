package com.welbenex.ecs.exec;

import java.util.Calendar;

/**
 * Intrinsic values the compiler uses as initial values.
 */
public final class Intrinsic {
	private Intrinsic() {
	}

	/** Today as 0CYYDDD (C = 0 for the 1900s, 1 for the 2000s), the EIBDATE form. */
	public static String sr_current_julian_date() {
		Calendar now = Calendar.getInstance();
		int year = now.get(Calendar.YEAR);
		// The century digit is the century minus 19. String.valueOf drops leading zeros, so the
		// 1900s give at most five digits and the 2000s six.
		return String.valueOf((year / 100 - 19) * 100000 + year % 100 * 1000 + now.get(Calendar.DAY_OF_YEAR));
	}

	/** The time of day as HHMMSS, the EIBTIME form. */
	public static String sr_current_julian_time() {
		Calendar now = Calendar.getInstance();
		// Leading zeros are dropped here too, so times before 10:00 give five digits or fewer.
		return String.valueOf(now.get(Calendar.HOUR_OF_DAY) * 10000 + now.get(Calendar.MINUTE) * 100
				+ now.get(Calendar.SECOND));
	}
}
