package com.welbenex.pgm.sort.utils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The record-count options of the OPTION, SORT and MERGE statements: SKIPREC=n (records skipped
 * before processing), STOPAFT=n (records accepted at most) and NRECS=n; 0 when not given. The
 * skipped count is how many records a copy has already passed over.
 */
public class Options {
	/**
	 * \b keeps a longer keyword that ends in SKIPREC= from matching.
	 */
	private static final Pattern SKIPREC = Pattern.compile("\\bSKIPREC=(\\d+)");
	private static final Pattern STOPAFT = Pattern.compile("\\bSTOPAFT=(\\d+)");
	private static final Pattern NRECS = Pattern.compile("\\bNRECS=(\\d+)");
	/**
	 * Only OPTION, SORT or MERGE followed by whitespace count, and matching is case-sensitive.
	 */
	private static final Pattern STATEMENT = Pattern.compile("^\\s*(OPTION|SORT|MERGE)\\s+.*");

	private int skiprec;
	private int stopaft;
	private int nrecs;
	private int skippedCount;

	public Options(List<String> sysIn) {
		// Null input leaves all counts at 0.
		if (sysIn == null) {
			return;
		}
		// A later statement overrides a value given earlier; a statement without the keyword keeps
		// the old value.
		for (String line : sysIn) {
			if (!STATEMENT.matcher(line).matches()) {
				continue;
			}
			skiprec = valueOf(SKIPREC, line, skiprec);
			stopaft = valueOf(STOPAFT, line, stopaft);
			nrecs = valueOf(NRECS, line, nrecs);
		}
	}

	private static int valueOf(Pattern pattern, String line, int current) {
		Matcher m = pattern.matcher(line);
		// A digit string beyond int range throws NumberFormatException.
		return m.find() ? Integer.parseInt(m.group(1)) : current;
	}

	public int getSkiprec() {
		return skiprec;
	}

	public int getStopaft() {
		return stopaft;
	}

	public int getNrecs() {
		return nrecs;
	}

	public int getSkippedCount() {
		return skippedCount;
	}

	public void setSkippedCount(int skippedCount) {
		this.skippedCount = skippedCount;
	}
}
