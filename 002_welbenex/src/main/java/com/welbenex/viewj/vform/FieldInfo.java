/*
 * Holds one VGETFIELDINFO entry as plain mutable state with no checks of its own. The caller fills
 * in one identifying value, and whatever answers the request reads it and fills in the rest
 * through the setters.
 */
package com.welbenex.viewj.vform;

/**
 * One entry of a VGETFIELDINFO request: the caller sets the field name, screen order or field
 * number that identifies the field; the form fills in the rest.
 */
public class FieldInfo {
	/**
	 * Stays null until set, so a caller that identifies the field by number or screen order leaves
	 * it null.
	 */
	private String fieldName;
	/**
	 * A value of -1 here and in screenOrder marks that the caller has not chosen that way of
	 * identifying the field.
	 */
	private int fieldNumber = -1;
	private int screenOrder = -1;
	private int fieldLength;
	private int dataBufferPosition;
	/**
	 * The field's description and type values are held as text here, unlike the int codes that
	 * FieldDescription keeps.
	 */
	private String fieldEnhancement;
	private String datatype;
	private String fieldType;

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldNumber() {
		return fieldNumber;
	}

	public void setFieldNumber(int fieldNumber) {
		this.fieldNumber = fieldNumber;
	}

	public int getScreenOrder() {
		return screenOrder;
	}

	public void setScreenOrder(int screenOrder) {
		this.screenOrder = screenOrder;
	}

	public int getFieldLength() {
		return fieldLength;
	}

	public void setFieldLength(int fieldLength) {
		this.fieldLength = fieldLength;
	}

	public int getDataBufferPosition() {
		return dataBufferPosition;
	}

	public void setDataBufferPosition(int dataBufferPosition) {
		this.dataBufferPosition = dataBufferPosition;
	}

	public String getFieldEnhancement() {
		return fieldEnhancement;
	}

	public void setFieldEnhancement(String fieldEnhancement) {
		this.fieldEnhancement = fieldEnhancement;
	}

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
