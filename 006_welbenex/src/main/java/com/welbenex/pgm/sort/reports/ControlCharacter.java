package com.welbenex.pgm.sort.reports;

/**
 * ANSI carriage-control characters of report lines: ' ' single space, '0' double space,
 * '-' triple space, '1' new page.
 */
public enum ControlCharacter {
	BLANK(' '), ZERO('0'), HYPHEN('-'), ONE('1');

	public final byte character;

	ControlCharacter(char character) {
		// The cast keeps the low byte, which is the ASCII code of these characters.
		this.character = (byte) character;
	}
}
