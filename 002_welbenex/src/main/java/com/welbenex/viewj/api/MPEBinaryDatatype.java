/*
 * Reads and writes a window of size bytes at offset inside a backing item, and subclasses turn it
 * into numbers through getBits and setBits. Each read copies the whole backing buffer. Each write
 * reads that buffer, patches the window and writes all of it back, so the backing item must be at
 * least offset plus size long.
 */
package com.welbenex.viewj.api;

import com.welbenex.ecs.api.IDatatype;

/**
 * A big-endian binary item of a fixed size at an offset inside another item.
 */
abstract class MPEBinaryDatatype implements IDatatype {
	private final IDatatype buffer;
	private final int offset;
	private final int size;

	MPEBinaryDatatype(IDatatype buffer, int offset, int size) {
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
	}

	@Override
	public int getLength() {
		return size;
	}

	@Override
	public byte[] toByteArray() {
		byte[] all = buffer.toByteArray();
		byte[] b = new byte[size];
		// System.arraycopy throws if the window runs past the end of the backing bytes.
		System.arraycopy(all, offset, b, 0, size);
		return b;
	}

	@Override
	public void toByteArray(byte[] dst, int off, int length) {
		System.arraycopy(toByteArray(), 0, dst, off, Math.min(length, size));
	}

	@Override
	public void fromByteArray(byte[] src, int off, int length) {
		byte[] all = buffer.toByteArray();
		System.arraycopy(src, off, all, offset, Math.min(length, size));
		buffer.fromByteArray(all, 0, all.length);
	}

	/**
	 * @return the bytes as one signed big-endian number.
	 */
	long getBits() {
		byte[] b = toByteArray();
		// Starting from the signed first byte sign-extends the result: bytes FF FE give -2.
		long v = b[0];
		for (int i = 1; i < size; ++i) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	void setBits(long v) {
		byte[] b = new byte[size];
		for (int i = size - 1; i >= 0; --i) {
			// The cast keeps the low eight bits, so high bytes beyond size are dropped.
			b[i] = (byte) v;
			v >>= 8;
		}
		fromByteArray(b, 0, size);
	}

	@Override
	public String toText() {
		// Text goes through the subclass's toInt, so it shows a whole number.
		return Integer.toString(toInt());
	}

	@Override
	public void fromText(String text) {
		fromInt(Integer.parseInt(text.trim()));
	}

	@Override
	public Object[] getElements() {
		return new Object[] { this };
	}
}
