package com.welbenex.jcl;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date simulation for a step: a DD whose dataset name starts with the configured prefix names the
 * date (and time) the programs of the step are to see, e.g. PREFIX.D20240131.T120000. The
 * programs get them as system properties.
 */
public class JCLHourglass {

	/**
	 * The year must be 19xx or 20xx. Month and day are two digits each and are not range-checked.
	 * For example, D20240131 gives 2024-01-31.
	 */
	private static final Pattern DATE = Pattern.compile("D((?:19|20)\\d\\d)(\\d\\d)(\\d\\d)");
	/**
	 * Seconds are optional: T1230 gives 12:30:00.
	 */
	private static final Pattern TIME = Pattern.compile("T(\\d\\d)(\\d\\d)(\\d\\d)?");

	private String date;
	private String time;

	/** The simulation given by the dataset name, or null when the name does not carry one. */
	public static JCLHourglass parseHourglass(String pattern, String prefix) {
		if (pattern == null || prefix == null || !pattern.toUpperCase().startsWith(prefix.toUpperCase())) return null;
		JCLHourglass hg = new JCLHourglass();
		// Only qualifiers after the prefix are examined. If several match, the last date or time
		// qualifier wins.
		for (String q : pattern.substring(prefix.length()).toUpperCase().split("\\.")) {
			Matcher m = DATE.matcher(q);
			if (m.matches()) {
				hg.date = m.group(1) + "-" + m.group(2) + "-" + m.group(3);
				continue;
			}
			m = TIME.matcher(q);
			if (m.matches()) hg.time = m.group(1) + ":" + m.group(2) + ":" + (m.group(3) == null ? "00" : m.group(3));
		}
		// A time without a date gives no simulation.
		return hg.date == null ? null : hg;
	}

	public LinkedList<String> getJavaArguments() {
		LinkedList<String> args = new LinkedList<>();
		// Returns null, not an empty list, when there is no date.
		if (date == null) return null;
		args.add("-Dhourglass.date=" + date);
		if (time != null) args.add("-Dhourglass.time=" + time);
		return args;
	}
}
