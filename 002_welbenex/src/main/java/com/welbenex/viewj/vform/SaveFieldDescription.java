package com.welbenex.viewj.vform;

/**
 * Description of one save field, from the K record (its name comes from the N record).
 */
public class SaveFieldDescription {
	/**
	 * Only the name can change after construction, and it stays null until setName is called.
	 */
	private String name;
	private final int length;
	private final int bufferPosition;
	private final int dataType;
	private final int decimalPlaces;
	private final int editFlags;

	/**
	 * Arguments come in the order of the K record's save field description: two words, the type
	 * and decimals bytes, then the edit flags word.
	 */
	public SaveFieldDescription(int length, int bufferPosition, int dataType, int decimalPlaces, int editFlags) {
		this.length = length;
		this.bufferPosition = bufferPosition;
		this.dataType = dataType;
		this.decimalPlaces = decimalPlaces;
		this.editFlags = editFlags;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLength() {
		return length;
	}

	/**
	 * @return the offset of the initial value in the K record's save field buffer.
	 */
	public int getBufferPosition() {
		return bufferPosition;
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
	 * @return edit flags; bit 0 set means the save field has no initial value.
	 */
	public int getEditFlags() {
		return editFlags;
	}
}
