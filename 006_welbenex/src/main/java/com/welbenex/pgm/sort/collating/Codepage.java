package com.welbenex.pgm.sort.collating;

import java.nio.charset.Charset;

/**
 * The code page whose byte order character keys are sorted in: an EBCDIC code page, or ASCII
 * (ISO-8859-1) order.
 */
public enum Codepage {
	ASCII("ISO-8859-1"), CP037("Cp037"), CP273("Cp273"), CP277("Cp277"), CP278("Cp278"), CP280("Cp280"),
	CP284("Cp284"), CP285("Cp285"), CP297("Cp297"), CP500("Cp500"), CP1047("Cp1047");

	private final String charsetName;

	Codepage(String charsetName) {
		this.charsetName = charsetName;
	}

	public Charset getCharset() {
		return Charset.forName(charsetName);
	}

	/**
	 * The code page named by a setting such as "CP1047", "Cp037", "1047" or "IBM-273"; Cp1047 when
	 * none is set, null when the name is not known.
	 */
	public static Codepage parseCodepage(String name) {
		if (name == null || name.isBlank()) {
			return CP1047;
		}
		// Strips IBM-, IBM and CP anywhere in the name, so "IBM-273", "Cp273" and "273" all become
		// 273.
		String n = name.trim().toUpperCase().replace("IBM-", "").replace("IBM", "").replace("CP", "");
		if (n.equals("ASCII")) {
			return ASCII;
		}
		if (n.matches("\\d+")) {
			for (Codepage cp : values()) {
				// Compared as numbers, so "037" and "37" both find CP037. ASCII carries no number
				// and is skipped. A digit string beyond int range makes parseInt throw
				// NumberFormatException.
				if (cp != ASCII && Integer.parseInt(cp.name().substring(2)) == Integer.parseInt(n)) {
					return cp;
				}
			}
		}
		return null;
	}
}
