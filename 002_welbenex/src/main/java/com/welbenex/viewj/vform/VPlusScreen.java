package com.welbenex.viewj.vform;

/**
 * Turns the screen text of a form (L record) into a grid of characters and a grid of display
 * enhancements. The text holds the form's lines separated by CR/LF or LF; an escape sequence
 * ESC &amp; d c sets enhancement c from that cell on ('@' = none, otherwise a letter whose bits H
 * half-bright, D underline, B inverse, A blink combine, 'S' = none). Cells without a sequence hold
 * '\0' (same as the cell before). SO/SI (line drawing set on/off) are dropped; in graphics mode
 * the line drawing characters are shown as box drawing characters.
 */
public class VPlusScreen {
	private static final char ESC = '\033';
	private static final char SO = '\016';
	private static final char SI = '\017';
	/** HP line drawing set: the characters 0..; and their box drawing equivalents. */
	private static final String LINE_DRAW_FROM = "0123456789:;<=>?";
	private static final String LINE_DRAW_TO = "\u2500\u2502\u250c\u2510\u2514\u2518\u252c\u2534\u251c\u2524\u253c\u2550\u2551\u2554\u2557\u255a";

	private char[][] screenData;
	private char[][] screenEnhancements;

	public VPlusScreen() {
	}

	/**
	 * Both grids are always sized lines by cols. Text past cols on a line is dropped, and parsing
	 * stops after the last line. A null screen leaves all blanks and no enhancements.
	 */
	public void parse(String screen, int cols, int lines, boolean gfx) {
		screenData = new char[lines][cols];
		screenEnhancements = new char[lines][cols];
		for (int j = 0; j < lines; ++j) {
			for (int i = 0; i < cols; ++i) {
				screenData[j][i] = ' ';
			}
		}
		if (screen == null) {
			return;
		}
		int row = 0, col = 0;
		boolean lineDrawing = false;
		final int len = screen.length();
		for (int k = 0; k < len && row < lines; ++k) {
			// Only the low byte of each char counts, so control characters are recognised even
			// when a char carries a high byte.
			char c = (char) (screen.charAt(k) & 0xFF);
			if (c == ESC) {
				// ESC & d <enhancement>; other escape sequences are skipped up to their final letter.
				if (k + 3 < len && screen.charAt(k + 1) == '&' && screen.charAt(k + 2) == 'd') {
					if (col < cols) {
						screenEnhancements[row][col] = screen.charAt(k + 3);
					}
					k += 3;
				} else {
					++k;
					// Stops on the final letter or '@'; the loop's ++k then steps past it.
					while (k < len && !Character.isLetter(screen.charAt(k)) && screen.charAt(k) != '@') {
						++k;
					}
				}
				continue;
			}
			if (c == '\r') {
				continue;
			}
			if (c == '\n') {
				++row;
				col = 0;
				continue;
			}
			if (c == SO) {
				lineDrawing = true;
				continue;
			}
			if (c == SI) {
				lineDrawing = false;
				continue;
			}
			// Other control characters, such as tab, are dropped and take no cell.
			if (c < ' ') {
				continue;
			}
			if (lineDrawing && gfx) {
				int p = LINE_DRAW_FROM.indexOf(c);
				if (p >= 0) {
					c = LINE_DRAW_TO.charAt(p);
				}
			}
			if (col < cols) {
				screenData[row][col] = c;
			}
			++col;
		}
	}

	/**
	 * @return the characters, [line][column].
	 */
	public char[][] getScreenData() {
		return screenData;
	}

	/**
	 * @return the enhancement letters, [line][column].
	 */
	public char[][] getScreenEnhancements() {
		return screenEnhancements;
	}
}
