package com.welbenex.ecd.internal.debug.ui.display;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.ui.console.IPatternMatchListenerDelegate;
import org.eclipse.ui.console.PatternMatchEvent;
import org.eclipse.ui.console.TextConsole;

/**
 * Turns console lines naming a COBOL source line ("...::line::path", the form
 * CobolConsoleHyperLink reads) into links to the COBOL editor; the pattern is in plugin.xml.
 */
public class CobolConsolePatternMatcher implements IPatternMatchListenerDelegate {

	private TextConsole console;

	@Override
	public void connect(TextConsole console) {
		// Null between disconnect and the next connect.
		this.console = console;
	}

	@Override
	public void disconnect() {
		console = null;
	}

	@Override
	public void matchFound(PatternMatchEvent event) {
		try {
			// The link spans exactly the matched text.
			console.addHyperlink(new CobolConsoleHyperLink(console), event.getOffset(), event.getLength());
		} catch (BadLocationException e) {
			// the console was cleared meanwhile
		}
	}
}
