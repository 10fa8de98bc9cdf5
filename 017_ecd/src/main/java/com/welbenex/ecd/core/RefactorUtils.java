package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility program used to refactor Java code that contains constant identifiers not
 * conforming to Java naming conventions. This class will rewrite a Java source file
 * with normalized method and variable names. Example:  _My_COBOL_Paragraph_name will
 * become MY_COBOL_PARAGRAPH_NAME.
 *
 */
public class RefactorUtils {

	/**
	 * Command line interface for refactorSource().
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			throw new IllegalArgumentException("Arguments required ==> Input:java_source_filename");
		}

		String javaSourceFile = args[0];

		refactorSource(javaSourceFile);
	}

	/**
	 * This method rewrites a Java source file to simplify or reformat identifiers
	 * with increased readability in mind.
	 */
	public static void refactorSource(String fileName) {
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));

			List<String> lines = new ArrayList<String>();
			String line = null;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
			in.close();

			// Gather all static final int constants for reference mapping...
			List<String> cobolNames = new ArrayList<String>();
			String replacement = "";
			// This collects every identifier declared as "static public final int NAME=...". The
			// group includes any spaces before '='; trim removes them.
			Pattern namePattern = Pattern.compile("(static public final int )(.*)=.*");
			for (String s : lines) {
				Matcher m = namePattern.matcher(s);
				StringBuffer sb = new StringBuffer();
				while (m.find() == true) {
					m.appendReplacement(sb,m.group(2));
					replacement = m.appendTail(sb).toString().trim();
					// The default section constant is excluded from renaming.
					if (replacement.equals("_defaultsection_0") == false) {
						cobolNames.add(replacement);
					}
				}
			}

			BufferedWriter out = new BufferedWriter(new FileWriter(fileName));

			for (String s : lines) {
				// If this line contains a cobolName, do abbreviated replacement
				for (String name : cobolNames) {
					// Every declared name found in a line is normalized. Only whole-word
					// occurrences are rewritten.
					if (s.contains(name)) {
						s = stripFiniteMethodNames(name, s);
					}
				}
				// Special transform for handling Filler sub-elements...
				if (s.matches(".*filler_[0-9]+.*")) {
					// For example, "filler_3_x" becomes "filler3x".
					s = s.replaceAll("(filler)(_)([0-9]+)(_)", "$1$3");
				}
				// General transform of numbered sub-element names
				else {
					// The character before the number must not be '_', so "a_12_b" becomes "ab"
					// while "__12_" is left alone.
					s = s.replaceAll("([^_])(_[0-9]+_)", "$1");
				}

				s = s
				.replaceAll("(_debug_SQL_break().*)", "//$1")
				.replaceAll("(_debug_Next_Sentence().*)", "//$1")
				.replaceAll("(_debug_loadWatchpoints.*)", "//$1")
				.replaceAll("_context", "context");

				// This runs after the uppercasing above, so only lowercase "_xy..." runs remain to
				// be camel-cased. For example, "get_value" becomes "getValue".
				s= stripCamelCase(s).
				replaceAll("(\\$X\\$ExceptionInfo.*)", "//$1");

				out.write(s);
				out.newLine();
			}

			out.close();
		}
		catch(IOException e) {
			CobolCore.log(e);
		}
	}

	/**
	 * This method normalizes the occurrence of 'name' in the line: a "__digits"
	 * suffix and a leading underscore are removed and the name is uppercased.
	 * For example, the input "_My_Cute_Name" becomes "MY_CUTE_NAME".
	 */
	private static String stripFiniteMethodNames(String name, String s) {
		Matcher prefixMatcher = Pattern.compile("(\\b)(" + Pattern.quote(name) + ")(\\b)").matcher(s);
		String prefix="";
		String content = "";
		String suffix="";
		// Every whole-word occurrence of the name in the line is rewritten.
		while (prefixMatcher.find() == true) {
			prefix=prefixMatcher.group(1);
			content=prefixMatcher.group(2);
			suffix=prefixMatcher.group(3);
		}
		Pattern subNamePattern = Pattern.compile("([A-Z])([a-z]+)(_*)");
		// m is never searched, so appendTail returns the whole transformed name. For example,
		// "_My_Name__12" becomes "MY_NAME".
		Matcher m = subNamePattern.matcher(content.replaceFirst("__[0-9]+", "").replaceFirst("^_", "").toUpperCase());
		StringBuffer sb = new StringBuffer();
		return prefix+prefixMatcher.replaceAll(Matcher.quoteReplacement(m.appendTail(sb).toString()))+suffix;
	}

	/**
	 * This takes an input String and removes each underscore that is followed
	 * by at least two lowercase letters. The character immediately following
	 * the underscore is uppercased.
	 */
	private static String stripCamelCase(String s) {
		Matcher m = Pattern.compile("_([a-z])([a-z]+)").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find() == true) {
			m.appendReplacement(sb,m.group(1).toUpperCase() + m.group(2));
		}
		return m.appendTail(sb).toString();
	}
}
