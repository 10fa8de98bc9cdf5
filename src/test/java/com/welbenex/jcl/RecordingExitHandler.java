package com.welbenex.jcl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The smallest DEST dispatch and step/job exit handler: the interpreter starts it as a child
 * process with its values as system properties; it appends them as one line to handler.log in
 * its working folder (the server's home).
 */
public class RecordingExitHandler {

	/**
	 * Writes one line per call; the property names are the only input, so a run with none of them
	 * set still appends an empty line.
	 */
	public static void main(String[] args) throws IOException {
		StringBuilder line = new StringBuilder();
		// Fixed key order keeps lines comparable between runs; keys that are not set are left out
		// rather than written empty.
		for (String key : new String[] { "destlibrary", "filepath", "EBP-STEPNAME", "jobname", "stepname", "steprc", "jobrc" }) {
			if (System.getProperty(key) != null) line.append(key).append('=').append(System.getProperty(key)).append(' ');
		}
		// APPEND with CREATE lets several steps of one job add to the same file; trim drops the
		// final blank.
		Files.writeString(Path.of("handler.log"), line.toString().trim() + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
