package com.welbenex.ecs.api;

/**
 * A data item as seen by a called library routine.
 */
public interface IDatatype {
	int toInt();
	void fromInt(int value);
	String toText();
	void fromText(String text);
	byte[] toByteArray();
	void toByteArray(byte[] dst, int offset, int length);
	void fromByteArray(byte[] src, int offset, int length);
	int getLength();
	/** The subordinate items of a group, in order. */
	Object[] getElements();
}
