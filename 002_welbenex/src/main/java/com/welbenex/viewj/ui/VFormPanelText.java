/*
 * Holds a form label's text, screen position, display length and enhancement letters, and answers
 * the terminal's Text queries from them. Every color query, along with non-display, high intensity
 * and column separator, always returns false. Reverse image, low intensity, underline and blink
 * come from the letters I, H, U and B. A null text is stored as empty, and a null enhancement is
 * stored as "NONE".
 */
package com.welbenex.viewj.ui;

import com.welbenex.term.Text;

import java.awt.Point;

/**
 * A label (and the base of a field) of a form: its text, place and VPLUS enhancement letters
 * (H half-bright, U underline, I inverse, B blink; "NONE" for none).
 */
public class VFormPanelText implements Text {
	private String value;
	private Point location;
	private String enhancement = "NONE";
	/**
	 * A value of -1 means unset, so the display length follows the current value.
	 */
	private int displayLength = -1;

	protected VFormPanelText() {
		this("", new Point(0, 0));
	}

	public VFormPanelText(String value, Point location) {
		this.value = value == null ? "" : value;
		// The location is kept as given, with no null check.
		this.location = location;
	}

	public void setEnhancementString(String enhancement) {
		this.enhancement = enhancement == null ? "NONE" : enhancement;
	}

	public String getEnhancementString() {
		return enhancement;
	}

	private boolean hasEnhancement(char c) {
		// The letters are case-sensitive while "NONE" matches in any case: "HU" gives low
		// intensity and underline, but "hu" gives neither.
		return !enhancement.equalsIgnoreCase("NONE") && enhancement.indexOf(c) >= 0;
	}

	public void setValue(String value) {
		this.value = value == null ? "" : value;
	}

	@Override
	public String getDisplayValue() {
		return value;
	}

	@Override
	public Point getLocation() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public void setDisplayLength(int displayLength) {
		this.displayLength = displayLength;
	}

	/**
	 * @return the length set, else the length of the value.
	 */
	@Override
	public int getDisplayLength() {
		// Setting 0 hides the value's length: an empty length is returned even for non-empty text.
		return displayLength >= 0 ? displayLength : value.length();
	}

	@Override
	public boolean isWhiteColor() { return false; }
	@Override
	public boolean isTurquoiseColor() { return false; }
	@Override
	public boolean isYellowColor() { return false; }
	@Override
	public boolean isPinkColor() { return false; }
	@Override
	public boolean isBlueColor() { return false; }
	@Override
	public boolean isGreenColor() { return false; }
	@Override
	public boolean isRedColor() { return false; }

	@Override
	public boolean isReversedImage() {
		return hasEnhancement('I');
	}

	@Override
	public boolean isNonDisplay() {
		return false;
	}

	@Override
	public boolean isLowIntensity() {
		return hasEnhancement('H');
	}

	@Override
	public boolean isHighIntensity() {
		return false;
	}

	@Override
	public boolean isUnderlined() {
		return hasEnhancement('U');
	}

	@Override
	public boolean isBlink() {
		return hasEnhancement('B');
	}

	@Override
	public boolean isColumnSeparator() {
		return false;
	}

	/**
	 * A missing location prints as "-", and the length shown follows the same rule as
	 * getDisplayLength.
	 */
	public String toString() {
		return "'" + value + "' at " + (location == null ? "-" : location.x + "," + location.y) + " length "
				+ getDisplayLength() + " enhancement " + enhancement;
	}
}
