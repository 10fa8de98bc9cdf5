package com.welbenex.ebp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads VSE "// ASSGN SYSxxx,device..." statements (permanent assignments of a JCS class); each
 * line is either accepted with its logical unit or kept as unparsable. Blank lines are skipped.
 */
public class AssignStatementParser {

	/**
	 * Matches, for example, "// ASSGN SYS005,PRINTER" with group 1 "SYS005"; the unit needs
	 * exactly three letters or digits after SYS and something after the comma.
	 */
	private static final Pattern ASSGN = Pattern.compile("^//\\s+ASSGN\\s+(SYS[A-Z0-9]{3})\\s*,\\s*\\S.*$",
			Pattern.CASE_INSENSITIVE);

	public static class AssignCard {
		public final String logicalUnitName;
		public final String assignStatement;

		public AssignCard(String logicalUnitName, String assignStatement) {
			this.logicalUnitName = logicalUnitName;
			this.assignStatement = assignStatement;
		}
	}

	private final List<String> lines;
	public final List<AssignCard> acceptedAssignCards = new ArrayList<>();
	public final List<String> unparsableLines = new ArrayList<>();

	public AssignStatementParser(List<String> lines) {
		this.lines = lines;
	}

	public void parse() {
		for (String line : lines) {
			String statement = line.trim();
			if (statement.isEmpty()) {
				continue;
			}
			Matcher m = ASSGN.matcher(statement);
			if (m.matches()) {
				// The unit is upper-cased since matching ignores case; the stored statement is
				// trimmed.
				acceptedAssignCards.add(new AssignCard(m.group(1).toUpperCase(), statement));
			} else {
				// Unparsable lines are kept untrimmed, as read.
				unparsableLines.add(line);
			}
		}
	}
}
