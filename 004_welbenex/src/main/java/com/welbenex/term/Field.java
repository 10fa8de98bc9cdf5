package com.welbenex.term;

import java.util.Locale;

/**
 * An input field of a form.
 */
public interface Field extends Text {
	/**
	 * @return the field number (> 0).
	 */
	int getFieldOrder();

	/**
	 * @return the position of the field in the order the cursor visits fields, from 1.
	 */
	int getScreenOrder();

	boolean isEditable();
	boolean isError();
	/**
	 * CellForm.clearFieldErrors clears this on every field, and getFirstFieldWithError reads it
	 * back through isError.
	 */
	void setError(boolean error);
	boolean isSecure();
	boolean isAuto();
	boolean isForceUpperCase();

	/**
	 * @return the only characters the field accepts, or null for any.
	 */
	String getAllowChars();

	/**
	 * @return the edit mask ('&amp;' marks positions the user cannot change), or null.
	 */
	String getEditMask();

	String getFieldValue();
	void setValue(String value);
	boolean isDirty();
	void setDirty(boolean dirty);

	boolean isNumericsOnly();
	int getDecimalPlaces();
	boolean getImpliedDecimal();
	int getMinimumLength();
	/**
	 * Paired with getMinimumLength; the value set here is what the getter is expected to report.
	 */
	void setMinimumLength(int length);
	int getAlignment();
	void setAlignment(int alignment);

	/**
	 * Checks the value against the field's type; a failing field is flagged in error with a code
	 * and message, a good one may get its value normalized.
	 */
	void validateData(Locale locale);
}
