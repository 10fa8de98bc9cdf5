package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Point;

/**
 * A form on a display: its texts, fields and status line, shown together and read through the
 * keyboard.
 */
public interface Form {
	/**
	 * Clears the error flag of every field.
	 */
	void clearFieldErrors();

	/**
	 * @return columns (width) and lines (height) of the display.
	 */
	Dimension getDisplaySize();

	/**
	 * @param n a field number (> 0) or a negated screen order (< 0).
	 * @return the field, or null.
	 */
	Field getField(int n);

	/**
	 * @return the negated screen order of the first field in error, 0 if none is.
	 */
	int getFirstFieldWithError();

	/**
	 * Lets the user edit the fields until one of the keys is pressed.
	 *
	 * @param terminatorKeyValues the {@link KeyValue}s that end input.
	 * @return the KeyValue that ended input, null if input ended otherwise.
	 */
	Object readFields(Object[] terminatorKeyValues);

	/**
	 * CellForm takes null as no fields; getField then returns null for every n.
	 */
	void setFields(Field[] fields);

	/**
	 * CellForm takes null as no texts.
	 */
	void setText(Text[] texts);

	/**
	 * CellForm stores the status as given, null included.
	 */
	void setStatus(FormStatus status);

	/**
	 * Shows the form.
	 *
	 * @param clear        clear the display first.
	 * @param hasErrors    show the fields in error with the error enhancement.
	 * @param topKeyRow    function key labels, first line.
	 * @param bottomKeyRow function key labels, second line.
	 * @param errorField   the enhancement of fields in error.
	 */
	void showForm(boolean clear, boolean hasErrors, Text[] topKeyRow, Text[] bottomKeyRow, Text errorField);

	/**
	 * Where input starts at the next {@link #readFields}.
	 */
	void setCursorLocation(Point location);
}
