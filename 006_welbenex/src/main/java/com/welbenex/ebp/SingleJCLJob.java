package com.welbenex.ebp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One job deck cut out of a submitted stream, with the submit values that go with it. The lines
 * are copied, so the caller may reuse its list.
 */
public class SingleJCLJob {

	/**
	 * CLASS= at the start or after a blank or comma, and only its first character is taken. For
	 * example, "CLASS=ab" gives class A.
	 */
	private static final Pattern CLASS_PARM = Pattern.compile("(?:^|[ ,])CLASS=([A-Za-z0-9])");
	private static final String EOJ_LABEL = "/. $EOJ";

	private final List<String> jobLines;
	public EBP.ParmsDict values;
	public boolean isUnderJobControl = false;
	private final String encoding;
	private String jobClass = null;

	public SingleJCLJob(List<String> jobLines, EBP.ParmsDict values, String encoding) {
		this.jobLines = new ArrayList<>(jobLines);
		this.values = values;
		this.encoding = encoding;
	}

	public List<String> getJobLines() {
		return jobLines;
	}

	public String getJobClass() {
		return jobClass;
	}

	/**
	 * Takes the class from the CLASS= parameter of a POWER "* $$ JOB" card.
	 */
	public void parseJobClass(String powerJobCard) {
		Matcher m = CLASS_PARM.matcher(powerJobCard);
		// Without a CLASS= parameter the class set earlier stays.
		if (m.find()) {
			jobClass = m.group(1).toUpperCase();
		}
	}

	/**
	 * Puts the POWER "* $$ JOB" card of a stream in front of this job and takes its class.
	 */
	public void addPowerJobProps(String powerJobCard) {
		// Always the first line; a POWER card already in the lines stays where it is.
		jobLines.add(0, powerJobCard);
		parseJobClass(powerJobCard);
	}

	/**
	 * Adds the assign statements of the job class after the "// JOB" card.
	 */
	public void addGlobalAssignStatements(List<String> assignStatements) {
		if (assignStatements == null || assignStatements.isEmpty()) {
			return;
		}
		// Only a line starting with "// JOB" counts. Without one, the statements go in front of
		// all lines.
		int at = 0;
		for (int i = 0; i < jobLines.size(); i++) {
			if (jobLines.get(i).startsWith("// JOB")) {
				at = i + 1;
				break;
			}
		}
		jobLines.addAll(at, assignStatements);
	}

	/**
	 * Adds the label "/. $EOJ" that "// GOTO $EOJ" jumps to: before the closing "/&", or at the end.
	 */
	public void addGoToEOJLabel() {
		// Searches from the end, so the label goes before the last "/&".
		for (int i = jobLines.size() - 1; i >= 0; i--) {
			if (jobLines.get(i).startsWith("/&")) {
				jobLines.add(i, EOJ_LABEL);
				return;
			}
		}
		jobLines.add(EOJ_LABEL);
	}

	public InputStream getInputStream(Charset charset) {
		StringBuilder deck = new StringBuilder();
		for (String line : jobLines) {
			// Every line ends with '\n', the last one too.
			deck.append(line).append('\n');
		}
		return new ByteArrayInputStream(deck.toString().getBytes(charset));
	}

	public InputStream getInputStream(String charsetName) {
		// A null name falls back to the encoding given at construction.
		return getInputStream(Charset.forName(charsetName == null ? encoding : charsetName));
	}
}
