/*
 * Holds a fixed status text and its location, and answers every colour and enhancement question
 * with false, so a plain status line shows with none of them. A null text becomes empty, so
 * getDisplayValue and getDisplayLength give "" and 0 instead of failing.
 */
package com.welbenex.term;

import java.awt.Point;

/**
 * The status (window) line of a form. Subclasses choose its enhancement.
 */
public class FormStatus implements Text {
	private final String text;
	/**
	 * May be null; it is stored and returned unchanged.
	 */
	private final Point location;

	public FormStatus(String text, Point location) {
		this.text = text == null ? "" : text;
		this.location = location;
	}

	public boolean isWhiteColor() { return false; }
	public boolean isTurquoiseColor() { return false; }
	public boolean isYellowColor() { return false; }
	public boolean isPinkColor() { return false; }
	public boolean isBlueColor() { return false; }
	public boolean isGreenColor() { return false; }
	public boolean isRedColor() { return false; }
	public boolean isReversedImage() { return false; }
	public boolean isNonDisplay() { return false; }
	public boolean isLowIntensity() { return false; }
	public boolean isHighIntensity() { return false; }
	public boolean isUnderlined() { return false; }
	public boolean isBlink() { return false; }
	public boolean isColumnSeparator() { return false; }

	public Point getLocation() {
		return location;
	}

	public String getDisplayValue() {
		return text;
	}

	public int getDisplayLength() {
		return text.length();
	}
}
