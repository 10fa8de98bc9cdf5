package com.welbenex.viewj.vform;

/**
 * A form as the processing specs see it.
 */
public interface VFormInterface {
	String getFieldValue(int fieldNumber);
	void setFieldValue(int fieldNumber, String value);
	String getStatus();
	void setStatus(String message);
	void setError(int fieldNumber, String message);
	String getDataBufferItem(int fieldNumber);
	/**
	 * ProcessingSpecs passes the same screen order here that it used to fetch the field with
	 * getField(-i).
	 */
	boolean setDataBufferItem(int screenOrder, String value);
	String getStatusMessage(int index);
	void setDefaultValue(VFieldInterface field, String value);
	String getDefaultValue(VFieldInterface field);

	int getNumberOfFields();

	/**
	 * @param fieldNumber a field number (> 0) or a negated screen order (< 0).
	 */
	VFieldInterface getField(int fieldNumber);
}
