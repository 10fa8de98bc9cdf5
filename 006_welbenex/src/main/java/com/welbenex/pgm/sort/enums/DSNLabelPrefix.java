package com.welbenex.pgm.sort.enums;

/**
 * DD name prefixes the sort program recognises; the prefix is lower case, as the DD names are
 * compared lower-cased.
 */
public enum DSNLabelPrefix {
	/**
	 * Prefixes stay lower case, so an upper-case DD name matches only after lower-casing.
	 */
	SORTIN("sortin"), SORTOUT("sortout"), SORTOF("sortof"), SORTXSUM("sortxsum"), SORTJNF("sortjnf"),
	SORTDBIN("sortdbin"), SYMNAMES("symnames"), SYMNOUT("symnout"), FILE("file");

	private final String prefix;

	DSNLabelPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}
}
