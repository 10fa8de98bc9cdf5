package com.welbenex.ebp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper class to log console messages.
 */
public class EBPConsoleMessageLogger {

	private static final Logger log = LoggerFactory.getLogger(EBPConsoleMessageLogger.class);

	/**
	 * Synchronized so messages from concurrent threads reach the log one whole message at a time.
	 */
	public synchronized void logConsoleMessage(String consoleMessage) {
		log.info(consoleMessage);
	}
}
