package com.welbenex.viewj.vform;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read-only random access to a forms file.
 */
public class RAFInputStream extends RandomAccessFile {

	public RAFInputStream(String name) throws IOException {
		super(name, "r");
	}

	/**
	 * Fills the whole array; a file ending first gives an EOFException.
	 */
	@Override
	public int read(byte[] b) throws IOException {
		// The loop is needed because read(b, off, len) may return fewer bytes than asked. On
		// success the method always returns b.length.
		int n = 0;
		while (n < b.length) {
			int k = read(b, n, b.length - n);
			if (k < 0) {
				throw new EOFException();
			}
			n += k;
		}
		return n;
	}
}
