package com.welbenex.ecd.internal.compiler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns compiler diagnostic lines into problems. A diagnostic carries a code such as EC1234E
 * (four digits, then E or S for an error, W for a warning, I for information); the message is the
 * text after the code and the line is the last number before it, as in
 * "/p/cobol_source/PAY.cbl(12): EC1001E Unknown data name X".
 */
public class DefaultProblemFactory {

	/**
	 * The groups are: the text before the code, the code, its severity letter, and the message
	 * after the colon or blanks. \b keeps a code run into a longer word from matching. The lazy
	 * prefix takes the first code on the line.
	 */
	private static final Pattern DIAGNOSTIC = Pattern.compile("^(.*?)\\b(EC[0-9]{4}([EWSI]))\\b[:\\s]*(.*)$");
	/**
	 * Takes the last digit run, and only one not glued to a letter, digit or dot. For
	 * "PAY2.cbl(12): " it gives 12, not 2.
	 */
	private static final Pattern LINE = Pattern.compile("(?<![\\w.])([0-9]+)\\D*$");

	/** The problems of the diagnostic lines among the given lines, or null when there are none. */
	public IProblem[] createProblemArray(String[] lines) {
		if (lines == null) {
			return null;
		}
		List<IProblem> problems = new ArrayList<IProblem>();
		for (String line : lines) {
			// Every entry must be non-null.
			Matcher m = DIAGNOSTIC.matcher(line);
			if (!m.matches()) {
				continue;
			}
			Matcher l = LINE.matcher(m.group(1));
			// With no number before the code, the line is 0, meaning none.
			int lineNumber = l.find() ? Integer.parseInt(l.group(1)) : 0;
			// The message keeps the code, e.g. "EC1001E Unknown data name X".
			problems.add(new Problem(m.group(2) + " " + m.group(4).trim(), lineNumber, m.group(3).charAt(0)));
		}
		// Answers null rather than an empty array when no line is a diagnostic.
		return problems.isEmpty() ? null : problems.toArray(new IProblem[problems.size()]);
	}

	private static class Problem implements IProblem {
		private final String message;
		private final int line;
		private final char severity;

		Problem(String message, int line, char severity) {
			this.message = message;
			this.line = line;
			this.severity = severity;
		}

		public String getMessage() {
			return message;
		}

		public int getSourceLineNumber() {
			return line;
		}

		public boolean isError() {
			// S counts as an error, as E does.
			return severity == 'E' || severity == 'S';
		}

		public boolean isWarning() {
			return severity == 'W';
		}
	}
}
