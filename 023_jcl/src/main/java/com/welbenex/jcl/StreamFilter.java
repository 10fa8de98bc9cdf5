package com.welbenex.jcl;

import java.io.ByteArrayOutputStream;

/**
 * Filters a program's output on its way to the spool: NUL bytes (record padding written by
 * programs) are dropped and carriage returns before a line feed are removed.
 */
public class StreamFilter {

	/**
	 * Holds a carriage return seen last until the next byte is known, also across calls, so a CR
	 * at the end of one buffer and an LF at the start of the next still give a bare LF.
	 */
	private boolean pendingCR;

	/** The filtered bytes of buf[0..len). */
	public byte[] filter(byte[] buf, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		for (int i = 0; i < len; i++) {
			byte b = buf[i];
			if (pendingCR) {
				pendingCR = false;
				if (b != '\n') out.write('\r');
			}
			// A NUL after a held CR comes too late to join them: CR NUL LF is written as CR LF.
			if (b == 0) continue;
			if (b == '\r') {
				pendingCR = true;
				continue;
			}
			out.write(b);
		}
		return out.toByteArray();
	}

	/** What is still held back at the end of the stream. */
	public byte[] flush() {
		if (pendingCR) {
			pendingCR = false;
			return new byte[] { '\r' };
		}
		return new byte[0];
	}
}
