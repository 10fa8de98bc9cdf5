package com.welbenex.viewj.vform;

/**
 * MPE native language support: text of a forms file (one char per byte) to Unicode. The forms
 * file character set of the MPE languages handled here is ROMAN8; bytes below 0xA0 are ASCII and
 * control characters and stay as they are.
 */
public class MPENativeLanguageSupport {
	/** ROMAN8 characters 0xA0 to 0xFF. */
	private static final String ROMAN8_UPPER =
			"\u00a0\u00c0\u00c2\u00c8\u00ca\u00cb\u00ce\u00cf\u00b4\u02cb\u02c6\u00a8\u02dc\u00d9\u00db\u20a4" +
			"\u00af\u00dd\u00fd\u00b0\u00c7\u00e7\u00d1\u00f1\u00a1\u00bf\u00a4\u00a3\u00a5\u00a7\u0192\u00a2" +
			"\u00e2\u00ea\u00f4\u00fb\u00e1\u00e9\u00f3\u00fa\u00e0\u00e8\u00f2\u00f9\u00e4\u00eb\u00f6\u00fc" +
			"\u00c5\u00ee\u00d8\u00c6\u00e5\u00ed\u00f8\u00e6\u00c4\u00ec\u00d6\u00dc\u00c9\u00ef\u00df\u00d4" +
			"\u00c1\u00c3\u00e3\u00d0\u00f0\u00cd\u00cc\u00d3\u00d2\u00d5\u00f5\u0160\u0161\u00da\u0178\u00ff" +
			"\u00de\u00fe\u00b7\u00b5\u00b6\u00be\u2014\u00bc\u00bd\u00aa\u00ba\u00ab\u25a0\u00bb\u00b1\u00a0";

	private MPENativeLanguageSupport() {
	}

	/**
	 * @param language MPE native language number (0 NATIVE-3000, 1 AMERICAN, ...).
	 * @param text     text read one char per byte (bytes from 0x80 may be sign-extended).
	 * @return the text in Unicode, null for null.
	 */
	public static String fromNativeLanguage(int language, String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			// A byte that was sign-extended into a char arrives as 0xFF80 to 0xFFFF. Masking
			// restores 0x80 to 0xFF, so for example 0xFFA5 becomes 0xA5.
			if (c >= 0xFF80) {
				c = (char) (c & 0xFF);
			}
			// Chars 0xA0 to 0xFF index the table from 0, so 0xA5 takes entry 5. Chars 0x80 to 0x9F
			// and everything below pass through unchanged.
			if (c >= 0xA0 && c <= 0xFF) {
				c = ROMAN8_UPPER.charAt(c - 0xA0);
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
