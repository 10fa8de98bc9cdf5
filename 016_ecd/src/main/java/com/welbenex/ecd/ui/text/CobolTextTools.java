package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;

/**
 * Text infrastructure of the COBOL editor: colors, scanners and the document partitioner.
 */
public class CobolTextTools {

	public static final String COLOR_KEYWORD = "cobol.keyword"; //$NON-NLS-1$
	public static final String COLOR_COMMENT = "cobol.comment"; //$NON-NLS-1$
	public static final String COLOR_STRING = "cobol.string"; //$NON-NLS-1$
	public static final String COLOR_NUMBER = "cobol.number"; //$NON-NLS-1$
	public static final String COLOR_IGNORE = "cobol.ignore"; //$NON-NLS-1$
	public static final String COLOR_DEFAULT = "cobol.default"; //$NON-NLS-1$

	private IColorManager colorManager;
	/**
	 * The scanner is created on first use and shared by every caller.
	 */
	private CobolCodeScanner codeScanner;

	public CobolTextTools() {
		colorManager = new CobolColorManager();
	}

	public IColorManager getColorManager() {
		return colorManager;
	}

	/** Scanner coloring the program text. */
	public synchronized CobolCodeScanner getCodeScanner() {
		if (codeScanner == null) {
			codeScanner = new CobolCodeScanner(colorManager);
		}
		return codeScanner;
	}

	/** A partitioner of COBOL source whose format is detected from the document. */
	public IDocumentPartitioner createDocumentPartitioner() {
		return createDocumentPartitioner(CobolPartitionScanner.FORMAT_AUTO);
	}

	/** A partitioner of COBOL source of the given format (CobolEditor.FORMAT_*). */
	public IDocumentPartitioner createDocumentPartitioner(int format) {
		// Each partitioner gets its own scanner, because the scanner keeps position state during a
		// scan.
		return new FastPartitioner(new CobolPartitionScanner(format), CobolPartitionScanner.COBOL_PARTITION_TYPES);
	}

	public void dispose() {
		// The scanner is dropped so a later call builds a new one. The disposed manager then
		// creates its colors again on request.
		codeScanner = null;
		if (colorManager != null) {
			colorManager.dispose();
		}
	}
}
