package com.welbenex.viewj.vform;

/**
 * Description of one field of a form, from the L record (its name comes from the M record).
 */
public class FieldDescription {
	/**
	 * Only the name, initial value and screen order can change after construction. Name and
	 * initial value stay null until a setter is called, and toString leaves out a null name.
	 */
	private final int fieldNumber;
	private String name;
	private final int rowOffset;
	private final int columnOffset;
	private final int length;
	private final int dataBufferPos;
	private final int initBufferPos;
	private final int initBufferLength;
	private String initialValue;
	private final int dataType;
	private final int decimalPlaces;
	private final int fieldType;
	private int screenOrder;

	/**
	 * Arguments come in the order of the L record's field description: the seven word values
	 * first, then the three single-byte values.
	 */
	public FieldDescription(int fieldNumber, int rowOffset, int columnOffset, int length, int dataBufferPos,
			int initBufferPos, int initBufferLength, int dataType, int decimalPlaces, int fieldType) {
		this.fieldNumber = fieldNumber;
		this.rowOffset = rowOffset;
		this.columnOffset = columnOffset;
		this.length = length;
		this.dataBufferPos = dataBufferPos;
		this.initBufferPos = initBufferPos;
		this.initBufferLength = initBufferLength;
		this.dataType = dataType;
		this.decimalPlaces = decimalPlaces;
		this.fieldType = fieldType;
	}

	public int getFieldNumber() {
		return fieldNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the screen line of the field (0-based).
	 */
	public int getRowOffset() {
		return rowOffset;
	}

	/**
	 * @return the screen column of the field (0-based).
	 */
	public int getColumnOffset() {
		return columnOffset;
	}

	public int getLength() {
		return length;
	}

	public int getDataBufferPos() {
		return dataBufferPos;
	}

	/**
	 * @return the offset of the initial value in the L record's initial values buffer.
	 */
	public int getInitBufferPos() {
		return initBufferPos;
	}

	public int getInitBufferLength() {
		return initBufferLength;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public void setInitialValue(String initialValue) {
		this.initialValue = initialValue;
	}

	/**
	 * @return 0 CHAR, 1 DMY, 2 MDY, 3 YMD, 4 DIG, 5 NUM, 6 NUMn, 7 IMPn.
	 */
	public int getDataType() {
		return dataType;
	}

	public int getNumberOfDecimalPlaces() {
		return decimalPlaces;
	}

	/**
	 * @return 0 optional, 1 display only, 2 required, 3 processed.
	 */
	public int getFieldType() {
		return fieldType;
	}

	public void setScreenOrder(int screenOrder) {
		this.screenOrder = screenOrder;
	}

	/**
	 * Example: "Field 3 'NAME' at 2,10 length 20 buffer 40 type 0/0 kind 2". Here "type" is the
	 * data type and decimal places, and "kind" is the field type.
	 */
	public String toString() {
		return "Field " + fieldNumber + (name == null ? "" : " '" + name + "'") + " at " + rowOffset + ","
				+ columnOffset + " length " + length + " buffer " + dataBufferPos + " type " + dataType + "/"
				+ decimalPlaces + " kind " + fieldType;
	}
}
