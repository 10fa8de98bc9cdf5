package com.welbenex.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the argument vector of a configured command without a shell: the command line is split
 * at blanks (double or single quotes keep blanks inside one argument) and the extra arguments are
 * appended as they are, so no argument is ever interpreted by a shell.
 */
public final class SafeCommand {

	private SafeCommand() {
	}

	/**
	 * Quotes are removed, and quoted and unquoted text that touch form one argument: a"b c"d gives
	 * "ab cd". Null args add nothing.
	 */
	public static String[] argv(String command, String... args) {
		if (command == null || command.trim().isEmpty()) {
			throw new IllegalArgumentException("No command given");
		}
		List<String> argv = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		char quote = 0;
		boolean inToken = false;
		for (char c : command.trim().toCharArray()) {
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				} else {
					current.append(c);
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
				// The token starts at the opening quote, so "" or '' yields an empty argument.
				inToken = true;
			} else if (Character.isWhitespace(c)) {
				if (inToken) {
					argv.add(current.toString());
					current.setLength(0);
					inToken = false;
				}
			} else {
				current.append(c);
				inToken = true;
			}
		}
		if (quote != 0) {
			throw new IllegalArgumentException("Unbalanced quote in command: " + command);
		}
		if (inToken) {
			argv.add(current.toString());
		}
		if (args != null) {
			for (String arg : args) {
				argv.add(arg);
			}
		}
		return argv.toArray(new String[0]);
	}
}
