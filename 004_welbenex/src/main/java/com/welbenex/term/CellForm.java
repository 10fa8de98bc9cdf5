/*
 * Holds the parts that text and graphics forms share and answers field look-ups on them. The array
 * setters turn null into an empty array, so the loops here never meet null; status and cursor
 * location are stored exactly as given.
 */
package com.welbenex.term;

import java.awt.Point;

/**
 * What {@link TextForm} and {@link GraphicsForm} share: the form's texts, fields, status line and
 * cursor location, and the field look-ups on them.
 */
abstract class CellForm implements Form {
	protected Text[] texts = new Text[0];
	protected Field[] fields = new Field[0];
	protected FormStatus status;
	protected Point cursorLocation;

	@Override
	public void clearFieldErrors() {
		for (Field f : fields) {
			f.setError(false);
		}
	}

	@Override
	public Field getField(int n) {
		for (Field f : fields) {
			// A positive n matches the field number and a negative n the screen order, so -3 finds
			// screen order 3; 0 finds nothing.
			if ((n > 0 && f.getFieldOrder() == n) || (n < 0 && f.getScreenOrder() == -n)) {
				return f;
			}
		}
		return null;
	}

	@Override
	public int getFirstFieldWithError() {
		int first = 0;
		for (Field f : fields) {
			if (f.isError() && (first == 0 || f.getScreenOrder() < first)) {
				first = f.getScreenOrder();
			}
		}
		return -first;
	}

	@Override
	public void setFields(Field[] fields) {
		this.fields = fields == null ? new Field[0] : fields;
	}

	@Override
	public void setText(Text[] texts) {
		this.texts = texts == null ? new Text[0] : texts;
	}

	@Override
	public void setStatus(FormStatus status) {
		this.status = status;
	}

	@Override
	public void setCursorLocation(Point location) {
		this.cursorLocation = location;
	}
}
