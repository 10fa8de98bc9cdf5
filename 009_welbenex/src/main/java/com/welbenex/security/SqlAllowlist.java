package com.welbenex.security;

import java.util.Locale;
import java.util.Set;

/**
 * Checks the parts of an ORDER BY that cannot be bound as SQL parameters: a column must be one of
 * the allowed names, a direction must be ASC or DESC; anything else is refused.
 */
public final class SqlAllowlist {

	private SqlAllowlist() {
	}

	/**
	 * The name is lowercased with Locale.ROOT before lookup, so allowed must hold lowercase names.
	 * The normalised name is returned, not the input.
	 */
	public static String column(String column, Set<String> allowed) {
		if (column != null) {
			String name = column.trim().toLowerCase(Locale.ROOT);
			if (allowed.contains(name)) {
				return name;
			}
		}
		throw new IllegalArgumentException("Sort column not allowed: " + column);
	}

	public static String direction(String direction) {
		if (direction != null) {
			// Locale.ROOT keeps the case mapping independent of the default locale.
			String dir = direction.trim().toUpperCase(Locale.ROOT);
			if (dir.equals("ASC") || dir.equals("DESC")) {
				return dir;
			}
		}
		throw new IllegalArgumentException("Sort direction not allowed: " + direction);
	}
}
