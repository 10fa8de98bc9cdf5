package com.welbenex.jcl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * Reads a job (or procedure) file card by card and records every card image in the given list,
 * so the job log can echo the cards with their numbers.
 */
public class EchoInputStream extends InputStream {

	private final BufferedReader reader;
	private final LinkedList<String> cards;
	private final boolean isJCL;
	private final Charset charset;
	/**
	 * It starts empty, so the first read() pulls in the first card.
	 */
	private InputStream current = new ByteArrayInputStream(new byte[0]);
	/**
	 * Set once readLine gives null. Later calls then return null without touching the reader
	 * again.
	 */
	private boolean eof;

	public EchoInputStream(File file, LinkedList<String> cards, boolean isJCL, Charset charset) throws FileNotFoundException {
		this(new FileInputStream(file), cards, isJCL, charset);
	}

	public EchoInputStream(InputStream in, LinkedList<String> cards, boolean isJCL, Charset charset) {
		// A null charset means the platform default. The same charset decodes the cards and
		// encodes the bytes that read() hands out.
		this.charset = charset == null ? Charset.defaultCharset() : charset;
		this.reader = new BufferedReader(new InputStreamReader(in, this.charset));
		this.cards = cards;
		this.isJCL = isJCL;
	}

	/** Whether the cards are z/OS JCL (true) or VSE JCS. */
	public boolean isJCL() {
		return isJCL;
	}

	public Charset getCharset() {
		return charset;
	}

	/** The next card (without line end), recorded in the card list; null at the end. */
	public String readCard() throws IOException {
		if (eof) return null;
		String line = reader.readLine();
		if (line == null) {
			eof = true;
			return null;
		}
		// The card list may be null; cards are then read but not recorded.
		if (cards != null) cards.add(line);
		return line;
	}

	@Override
	public int read() throws IOException {
		int c = current.read();
		// Each card is handed out as its bytes plus a newline. An empty card therefore still
		// yields one byte, and -1 comes only after the last card.
		while (c < 0) {
			String card = readCard();
			if (card == null) return -1;
			current = new ByteArrayInputStream((card + "\n").getBytes(charset));
			c = current.read();
		}
		return c;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
