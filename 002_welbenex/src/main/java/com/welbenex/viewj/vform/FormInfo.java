/*
 * Holds one VGETFORMINFO entry as plain mutable state. The caller sets the name or number and the
 * answering code fills in the counts, options and error list through the setters.
 */
package com.welbenex.viewj.vform;

/**
 * One entry of a VGETFORMINFO request: the caller sets the form name or number; the forms file
 * fills in the rest.
 */
public class FormInfo {
	/**
	 * Starts as an empty string rather than null, so reading the name before it is set does not
	 * give null.
	 */
	private String formName = "";
	/**
	 * A value of -1 marks that no form number was set.
	 */
	private int formNumber = -1;
	private int numberOfFields;
	private int dataBufferLength;
	private String nextFormName;
	private String repeatOption;
	private String nextFormOption;
	/**
	 * Only setFieldsInError stores this array.
	 */
	private byte[] fieldsInError;

	public String getFormName() {
		return formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public int getFormNumber() {
		return formNumber;
	}

	public void setFormNumber(int formNumber) {
		this.formNumber = formNumber;
	}

	public int getNumberOfFields() {
		return numberOfFields;
	}

	public void setNumberOfFields(int numberOfFields) {
		this.numberOfFields = numberOfFields;
	}

	public int getDataBufferLength() {
		return dataBufferLength;
	}

	public void setDataBufferLength(int dataBufferLength) {
		this.dataBufferLength = dataBufferLength;
	}

	public String getNextFormName() {
		return nextFormName;
	}

	public void setNextFormName(String nextFormName) {
		this.nextFormName = nextFormName;
	}

	public String getRepeatOption() {
		return repeatOption;
	}

	public void setRepeatOption(String repeatOption) {
		this.repeatOption = repeatOption;
	}

	public String getNextFormOption() {
		return nextFormOption;
	}

	public void setNextFormOption(String nextFormOption) {
		this.nextFormOption = nextFormOption;
	}

	public byte[] getFieldsInError() {
		return fieldsInError;
	}

	public void setFieldsInError(byte[] fieldsInError) {
		// The array is cloned, so later changes to the caller's array do not reach this object;
		// the getter returns the stored array itself. A null argument stores null.
		this.fieldsInError = fieldsInError == null ? null : fieldsInError.clone();
	}
}
