package com.welbenex.ecc;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic (RACF-style) profile names that can cover a data set name, most specific first: the name
 * itself, then the names whose trailing qualifiers are replaced by the wildcard ("*" = one
 * qualifier, "**" = any number of qualifiers). With prefix patterns, a qualifier cut short and
 * followed by the wildcard ("PAY*") is tried as well. The high-level qualifier stays specific.
 */
class DatasetPatternGenerator {

	private final String wildcard;
	private final boolean prefixPatterns;

	DatasetPatternGenerator(String wildcard, boolean prefixPatterns) {
		// A null or empty wildcard falls back to "*". The any-qualifiers pattern is the wildcard
		// written twice.
		this.wildcard = (wildcard == null || wildcard.isEmpty()) ? "*" : wildcard;
		this.prefixPatterns = prefixPatterns;
	}

	List<String> generatePatterns(String datasetName) {
		List<String> patterns = new ArrayList<>();
		String[] qualifiers = datasetName.toUpperCase().split("\\.");
		patterns.add(String.join(".", qualifiers));
		// keep stops at 1, so the high-level qualifier is never replaced. "PAY.DATA.X" gives
		// "PAY.DATA.X", "PAY.DATA.*", "PAY.DATA.**", "PAY.*.*" and "PAY.**".
		for (int keep = qualifiers.length - 1; keep >= 1; keep--) {
			StringBuilder head = new StringBuilder();
			for (int i = 0; i < keep; i++) {
				if (i > 0) head.append('.');
				head.append(qualifiers[i]);
			}
			if (prefixPatterns) {
				String qualifier = qualifiers[keep];
				// With prefix patterns, keep 1 of the example adds "PAY.DAT*.*", "PAY.DA*.*" and
				// "PAY.D*.*". A one-character qualifier adds none.
				for (int len = qualifier.length() - 1; len >= 1; len--) {
					add(patterns, head + "." + qualifier.substring(0, len) + wildcard
							+ trailing(qualifiers.length - keep - 1));
				}
			}
			add(patterns, head + trailing(qualifiers.length - keep));
			add(patterns, head + "." + wildcard + wildcard);
		}
		return patterns;
	}

	// one ".*" for each qualifier that is left
	private String trailing(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append('.').append(wildcard);
		}
		return sb.toString();
	}

	private static void add(List<String> patterns, String pattern) {
		// Patterns can repeat across keep values, and only the first, most specific place is kept.
		if (!patterns.contains(pattern)) {
			patterns.add(pattern);
		}
	}
}
