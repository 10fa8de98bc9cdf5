package com.welbenex.term;

import java.awt.Point;

/**
 * A piece of text on a form: where it stands, what it shows and how.
 */
public interface Text {
	boolean isWhiteColor();
	boolean isTurquoiseColor();
	boolean isYellowColor();
	boolean isPinkColor();
	boolean isBlueColor();
	boolean isGreenColor();
	boolean isRedColor();
	boolean isReversedImage();
	boolean isNonDisplay();
	boolean isLowIntensity();
	boolean isHighIntensity();
	boolean isUnderlined();
	boolean isBlink();
	boolean isColumnSeparator();

	/**
	 * @return column (x) and line (y), counted from 0.
	 */
	Point getLocation();

	/**
	 * The text as shown. Both forms leave a text off when this value or its location is null, or
	 * its line is below 0.
	 */
	String getDisplayValue();

	int getDisplayLength();
}
