/*
 * Draws a form on a ScreenHandler and reads its editable fields one at a time through getString.
 * showForm stores the error flag, the error look and the key rows that setAttributes uses later,
 * so it must run before readFields. The constructor turns the colours into the nearest palette
 * indexes once. readFields cycles through the input fields in screen order, starting at
 * cursorLocation, until a terminator ends input or a timeout does.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A {@link Form} drawn on a character screen ({@link ScreenHandler}): texts, fields, status line
 * and function key labels in cells; fields are edited in screen order, Tab and cursor down go to
 * the next field, Shift-Tab and cursor up to the previous one.
 */
public class TextForm extends CellForm {
	/** Palette index used for half-bright text. */
	private static final int HALF_BRIGHT = 8;

	private final ScreenHandler screen;
	/**
	 * Nearest palette index: Color(0, 160, 0) is 100 away from green (0, 170, 0), so it becomes 2.
	 */
	private final int fg;
	private final int bg;
	/**
	 * The key rows, error look and error flag are kept from showForm for setAttributes during
	 * readFields.
	 */
	private Text[] topKeyRow;
	private Text[] bottomKeyRow;
	private Text errorField;
	private boolean hasErrors;

	public TextForm(ScreenHandler screen, Color fg, Color bg) {
		this.screen = screen;
		this.fg = ScreenProperty.getColorIndex(fg);
		this.bg = ScreenProperty.getColorIndex(bg);
	}

	@Override
	public Dimension getDisplaySize() {
		return new Dimension(screen.getColumns(), screen.getLines());
	}

	@Override
	public void showForm(boolean clear, boolean hasErrors, Text[] topKeyRow, Text[] bottomKeyRow, Text errorField) {
		this.hasErrors = hasErrors;
		this.topKeyRow = topKeyRow;
		this.bottomKeyRow = bottomKeyRow;
		this.errorField = errorField;
		// Resetting the attributes first makes clearScreen blank the screen in the form's colours.
		screen.setAttributes(0, fg, bg);
		if (clear) {
			screen.clearScreen();
		}
		// Texts are drawn first, then fields, then status, then key rows, so later items overwrite
		// earlier ones where their cells overlap.
		for (Text t : texts) {
			draw(t, t.getDisplayValue());
		}
		for (Field f : fields) {
			drawField(f);
		}
		if (status != null) {
			draw(status, status.getDisplayValue());
		}
		drawAll(topKeyRow);
		drawAll(bottomKeyRow);
		// Reset again so that later writes do not carry the attributes of the last item drawn.
		screen.setAttributes(0, fg, bg);
		screen.refresh();
	}

	private void drawAll(Text[] row) {
		if (row != null) {
			for (Text t : row) {
				if (t != null) {
					draw(t, t.getDisplayValue());
				}
			}
		}
	}

	private void drawField(Field f) {
		// The value is padded or cut to the display length, so a shorter new value covers the old
		// one: "AB" with length 4 prints "AB  ".
		draw(f, pad(f.getFieldValue(), f.getDisplayLength()));
	}

	private void draw(Text t, String value) {
		Point p = t.getLocation();
		// Skips items with no location, a negative line or no value.
		if (p == null || p.y < 0 || value == null) {
			return;
		}
		setAttributes(t);
		screen.move(p.y, p.x);
		screen.print(value);
	}

	/**
	 * The screen attributes of a text; a field in error gets the error enhancement instead.
	 */
	private void setAttributes(Text t) {
		Text look = t;
		if (hasErrors && errorField != null && t instanceof Field && ((Field) t).isError()) {
			look = errorField;
		}
		int a = 0;
		if (look.isReversedImage()) {
			a |= ScreenHandler.ATTR_REVERSE;
		}
		if (look.isUnderlined()) {
			a |= ScreenHandler.ATTR_UNDERLINE;
		}
		if (look.isBlink()) {
			a |= ScreenHandler.ATTR_BLINK;
		}
		if (look.isHighIntensity()) {
			a |= ScreenHandler.ATTR_BOLD;
		}
		if (look.isNonDisplay()) {
			a |= ScreenHandler.ATTR_NON_DISPLAY;
		}
		if (look.isColumnSeparator()) {
			a |= ScreenHandler.ATTR_COLUMN_SEPARATOR;
		}
		// For example, an error look with no attributes that is not low intensity still gives
		// reverse video.
		if (look == errorField && a == 0 && !look.isLowIntensity()) {
			// an error enhancement of none still marks the field
			a = ScreenHandler.ATTR_REVERSE;
		}
		// The background is always the form's colour; only the foreground comes from the look.
		screen.setAttributes(a, foreground(look), bg);
	}

	private int foreground(Text t) {
		// The first colour flag in this order wins. Half-bright applies only when no colour is
		// set, so green plus low intensity gives 2.
		if (t.isGreenColor()) {
			return 2;
		} else if (t.isTurquoiseColor()) {
			return 3;
		} else if (t.isRedColor()) {
			return 4;
		} else if (t.isYellowColor()) {
			return 6;
		} else if (t.isWhiteColor()) {
			return 7;
		} else if (t.isBlueColor()) {
			return 9;
		} else if (t.isPinkColor()) {
			return 13;
		} else if (t.isLowIntensity()) {
			return HALF_BRIGHT;
		}
		return fg;
	}

	private static String pad(String s, int len) {
		if (s == null) {
			s = "";
		}
		if (len < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(' ');
		}
		// Cuts too: "ABCDEF" with length 4 gives "ABCD". A negative length returns the value
		// unchanged.
		return sb.substring(0, len);
	}

	@Override
	public Object readFields(Object[] terminatorKeyValues) {
		KeyValue[] terms;
		if (terminatorKeyValues == null) {
			terms = new KeyValue[0];
		} else {
			// Throws ArrayStoreException if an element is not a KeyValue.
			terms = Arrays.copyOf(terminatorKeyValues, terminatorKeyValues.length, KeyValue[].class);
		}
		List<Field> input = new ArrayList<Field>();
		for (Field f : fields) {
			if (f.isEditable() && f.getLocation() != null && f.getDisplayLength() > 0) {
				input.add(f);
			}
		}
		// List.sort is stable, so fields with the same screen order keep their form order.
		input.sort(Comparator.comparingInt(Field::getScreenOrder));
		if (input.isEmpty()) {
			// With no input fields the read only waits for a terminator key.
			return screen.waitForTerminatorKey(terms);
		}
		int index = 0;
		for (int i = 0; i < input.size(); ++i) {
			// Input starts at the field at cursorLocation, else at the first one. If several
			// fields match, the last one wins.
			if (input.get(i).getLocation().equals(cursorLocation)) {
				index = i;
			}
		}
		while (true) {
			Field f = input.get(index);
			Point p = f.getLocation();
			setAttributes(f);
			screen.move(p.y, p.x);
			String old = pad(f.getFieldValue(), f.getDisplayLength());
			// Auto fields leave when full, and secure or non-display fields hide their input.
			// Editing starts at offset 0 in overtype mode and fills deletions with spaces.
			String s = screen.getString(old, f.isAuto(), f.isSecure() || f.isNonDisplay(), terms, 0, false, ' ',
					f.getAllowChars(), f.isForceUpperCase(), f.getEditMask());
			// A null result means a timeout, so nothing is stored.
			if (s != null && screen.isDataModified()) {
				f.setValue(s);
				f.setDirty(true);
			}
			KeyValue terminator = screen.getTerminator();
			// A terminator or a timeout ends the read. cursorLocation remembers the field so the
			// next read starts there, and a timeout returns null.
			if (terminator != null || s == null) {
				cursorLocation = p;
				return terminator;
			}
			KeyValue exit = screen.getExitKey();
			// Shift-Tab, cursor up and cursor left go back. Any other exit key, or a field filled
			// with auto exit, goes forward.
			boolean back = exit != null
					&& ((exit.getKeyCode() == KeyEvent.VK_TAB && (exit.getModifiers() & KeyEvent.SHIFT_MASK) != 0)
							|| exit.getKeyCode() == KeyEvent.VK_UP || exit.getKeyCode() == KeyEvent.VK_LEFT);
			// Moves with wrap-around: with 3 fields, going back from 0 gives (0 + 2) % 3 = 2, and
			// going forward from 2 gives 0.
			index = (index + (back ? input.size() - 1 : 1)) % input.size();
		}
	}
}
