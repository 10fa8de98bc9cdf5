package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

/**
 * A 16-bit big-endian integer (MPE INTEGER) at an offset inside another item.
 */
public class MPEShortDatatype extends MPEBinaryDatatype {
	public MPEShortDatatype(IDatatype buffer, int offset) {
		super(buffer, offset, 2);
	}

	@Override
	public int toInt() {
		return (int) getBits();
	}

	@Override
	public void fromInt(int value) {
		// Only the low 16 bits are kept: 40000 reads back as -25536.
		setBits(value);
	}
}
