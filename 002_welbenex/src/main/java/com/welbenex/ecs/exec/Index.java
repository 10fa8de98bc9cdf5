package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * An index (INDEXED BY) of a table, holding an occurrence number.
 */
public class Index extends BignumType {
	private final int max;
	private int value = 1;

	public Index(int max) {
		this.max = max;
		// LENGTH OF reports four bytes, but the occurrence number is kept in the value field, not
		// in a storage block.
		this.length = 4;
	}

	/** SET index TO n. */
	public void setToValue(int n) {
		value = n;
	}

	/** SET index DOWN BY n. */
	public void setDown(int n) {
		value -= n;
	}

	@Override
	public int toInt() {
		return value;
	}

	@Override
	BigInteger decode() {
		return BigInteger.valueOf(value);
	}

	@Override
	void encode(BigInteger unscaled) {
		// intValue keeps only the low 32 bits, so a value outside int range wraps.
		value = unscaled.intValue();
	}

	@Override
	void setValue(BigDecimal v) {
		encode(v.toBigInteger());
	}

	@Override
	byte[] displayImage() {
		return Integer.toString(value).getBytes(CHARSET);
	}

	@Override
	public String toString() {
		return "INDEX " + value + " OF " + max;
	}
}
