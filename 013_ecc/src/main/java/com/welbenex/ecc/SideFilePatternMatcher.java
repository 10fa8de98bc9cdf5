package com.welbenex.ecc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The RAC side file: lines "pattern cn [comment]" (blank lines and lines starting with # are
 * skipped) that map data set name patterns to the LDAP profile (cn) that holds their rules. A
 * pattern is a RACF generic name ("%" one character, "*" characters within a qualifier, "**" any
 * qualifiers) or, when loaded as regex, a Java regular expression. Matches come most specific
 * first: in RACF order (character by character, a specific character before %, before *, before
 * **) or, in the legacy mode, by the length of the part before the first wildcard.
 */
class SideFilePatternMatcher {

	static class PatternEntry {
		String racfPattern;
		String cn;
		String comment;
		private Pattern regex;
	}

	private static final List<PatternEntry> entries = new ArrayList<>();
	private static boolean loaded = false;
	private static boolean useRacfSorting = true;

	static synchronized boolean isLoaded() {
		return loaded;
	}

	static synchronized void clear() {
		entries.clear();
		loaded = false;
	}

	static synchronized void setUseRacfSorting(boolean racfSorting) {
		useRacfSorting = racfSorting;
	}

	static synchronized int getPatternCount() {
		return entries.size();
	}

	static synchronized void loadSideFile(String path, boolean useRegex) throws IOException {
		List<PatternEntry> read = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
			// Limit 3 keeps the comment whole, spaces included.
			String[] parts = trimmed.split("\\s+", 3);
			if (parts.length < 2) {
				throw new IOException("Side file line without cn: " + line);
			}
			PatternEntry entry = new PatternEntry();
			entry.racfPattern = parts[0];
			entry.cn = parts[1];
			entry.comment = parts.length > 2 ? parts[2] : null;
			// Both modes ignore case. A bad regex throws before the current entries are touched.
			entry.regex = Pattern.compile(useRegex ? parts[0] : toRegex(parts[0]), Pattern.CASE_INSENSITIVE);
			read.add(entry);
		}
		// Entries are replaced only after the whole file parsed, so a failing load keeps the
		// previous patterns.
		entries.clear();
		entries.addAll(read);
		loaded = true;
	}

	static synchronized List<PatternEntry> findMatchingPatternsDetailed(String datasetName) {
		List<PatternEntry> matches = new ArrayList<>();
		for (PatternEntry entry : entries) {
			// The whole name must match, not just a part of it.
			if (entry.regex.matcher(datasetName).matches()) matches.add(entry);
		}
		if (useRacfSorting) {
			// Sorting uses the pattern text even when it was loaded as a regex.
			matches.sort((a, b) -> racfCompare(a.racfPattern, b.racfPattern));
		} else {
			// Longest specific prefix first: "SYS1.PROCLIB" (12) before "SYS1.*" (5). The sort is
			// stable, so ties keep file order.
			matches.sort(Comparator.comparingInt((PatternEntry e) -> specificPrefix(e.racfPattern)).reversed());
		}
		return matches;
	}

	private static String toRegex(String racf) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < racf.length(); i++) {
			char c = racf.charAt(i);
			if (c == '*' && i + 1 < racf.length() && racf.charAt(i + 1) == '*') {
				// ".**" also covers no further qualifier at all
				if (sb.length() >= 2 && sb.substring(sb.length() - 2).equals("\\.")) {
					sb.setLength(sb.length() - 2);
					sb.append("(\\..*)?");
				} else {
					sb.append(".*");
				}
				i++;
			} else if (c == '*') {
				// A single "*" stays within one qualifier: "A.*" matches "A.B" but not "A.B.C".
				sb.append("[^.]*");
			} else if (c == '%') {
				sb.append("[^.]");
			} else {
				// Each literal character is quoted, so regex metacharacters in names match
				// themselves.
				sb.append(c == '.' ? "\\." : Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	private static int specificPrefix(String pattern) {
		int i = 0;
		while (i < pattern.length() && pattern.charAt(i) != '*' && pattern.charAt(i) != '%') i++;
		// Characters before the first wildcard: "ABC.D*" gives 5.
		return i;
	}

	// rank of a pattern character: specific before % before * before **
	private static int rank(String p, int i) {
		char c = p.charAt(i);
		if (c == '%') return 1;
		if (c == '*') return (i + 1 < p.length() && p.charAt(i + 1) == '*') ? 3 : 2;
		return 0;
	}

	private static int racfCompare(String a, String b) {
		int n = Math.min(a.length(), b.length());
		for (int i = 0; i < n; i++) {
			int ra = rank(a, i), rb = rank(b, i);
			if (ra != rb) return Integer.compare(ra, rb);
			// Of two different specific characters, the higher sorts first, so "B" comes before
			// "A".
			if (ra == 0 && a.charAt(i) != b.charAt(i)) return Character.compare(b.charAt(i), a.charAt(i));
		}
		// With an equal common part, the longer pattern is more specific: "AB.*" before "AB".
		return Integer.compare(b.length(), a.length());
	}
}
