package com.welbenex.pgm.sort.fields;

/**
 * One field of REFORMAT FIELDS=: taken from the F1 or F2 record (1-based start, length), or the
 * '?' indicator of the file a record came from.
 */
public class ReformatField {
	public enum FieldType {F1, F2}

	public FieldType fieldType;
	public int start;
	public int length;
	/**
	 * Marks the '?' indicator rather than a field of F1 or F2.
	 */
	public boolean isPairedIndicator;

	public ReformatField() {
	}

	public ReformatField(FieldType fieldType) {
		this.fieldType = fieldType;
	}
}
