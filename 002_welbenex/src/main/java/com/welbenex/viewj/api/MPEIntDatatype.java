package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

/**
 * A 32-bit big-endian integer (MPE DOUBLE) at an offset inside another item.
 */
public class MPEIntDatatype extends MPEBinaryDatatype {
	public MPEIntDatatype(IDatatype buffer, int offset) {
		super(buffer, offset, 4);
	}

	@Override
	public int toInt() {
		// Four bytes fill an int exactly, so the cast keeps every bit.
		return (int) getBits();
	}

	@Override
	public void fromInt(int value) {
		setBits(value);
	}
}
