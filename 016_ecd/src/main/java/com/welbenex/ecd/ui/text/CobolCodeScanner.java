/*
 * Colors program-text partitions with three rules tried in order: whitespace, then words, then
 * numbers. A word must start with a letter and is read through COBOL word characters, so hyphens
 * and digits inside it are kept. It gets the bold keyword color when CobolPlugin.isReservedWord
 * accepts it, and the default color otherwise. Text no rule claims also gets the default token.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.swt.SWT;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * Colors the program text of COBOL source: reserved words and numbers.
 */
public class CobolCodeScanner extends RuleBasedScanner {

	public CobolCodeScanner(IColorManager colors) {
		final IToken keyword = new Token(new TextAttribute(colors.getColor(CobolTextTools.COLOR_KEYWORD), null, SWT.BOLD));
		IToken number = new Token(new TextAttribute(colors.getColor(CobolTextTools.COLOR_NUMBER)));
		final IToken other = new Token(new TextAttribute(colors.getColor(CobolTextTools.COLOR_DEFAULT)));
		setDefaultReturnToken(other);
		IRule words = new IRule() {
			public IToken evaluate(ICharacterScanner scanner) {
				int c = scanner.read();
				// A non-letter is pushed back and UNDEFINED is returned so the number rule can
				// claim it; "12" reaches NumberRule, while "A1" stays one word.
				if (c == ICharacterScanner.EOF || !Character.isLetter((char) c)) {
					scanner.unread();
					return Token.UNDEFINED;
				}
				StringBuilder sb = new StringBuilder();
				while (c != ICharacterScanner.EOF && CobolWordFinder.isWordPart((char) c)) {
					sb.append((char) c);
					c = scanner.read();
				}
				// The loop always reads one character past the word (possibly EOF), so a single
				// unread leaves the scanner right after it; for "MOVE." the '.' is pushed back.
				scanner.unread();
				return CobolPlugin.isReservedWord(sb.toString()) ? keyword : other;
			}
		};
		setRules(new IRule[] {new WhitespaceRule(Character::isWhitespace), words, new NumberRule(number)});
	}

}
