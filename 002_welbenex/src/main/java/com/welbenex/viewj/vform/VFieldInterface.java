/*
 * Gives the processing specs and the form a shared view of one field's position, type flags, error
 * state and values.
 */
package com.welbenex.viewj.vform;

/**
 * A field of a form as the processing specs and the form see it.
 */
public interface VFieldInterface {
	String getName();
	/**
	 * ProcessingSpecs passes this value to VFormInterface.setError as the field number.
	 */
	int getFieldOrder();
	int getScreenOrder();
	int getDataBufferPosition();
	int getDataBufferLength();
	String getEnhancementString();
	void setEnhancementString(String enhancement);
	/**
	 * processFIELD skips any field for which this returns false.
	 */
	boolean isEditable();
	void setEditable(boolean editable);
	boolean isOptional();
	void setOptional(boolean optional);
	boolean isRequired();
	void setRequired(boolean required);
	boolean isProcessed();
	void setProcessed(boolean processed);
	int getDatatype();
	void setDatatype(int datatype);
	/**
	 * When this is true, processFIELD reports the error to the form and processFINISH leaves the
	 * data buffer unchanged.
	 */
	boolean getError();
	void setError(boolean error);
	int getErrorCode();
	void setErrorCode(int code);
	String getErrorMessage();
	void setErrorMessage(String message);
	String getFieldValue();
	void setFieldValue(String value);
	String getDefaultValue();
	void setDefaultValue(String value);
}
