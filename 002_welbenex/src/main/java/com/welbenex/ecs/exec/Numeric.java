/*
 * Keeps a numeric literal as a BigDecimal; its storage holds only the unsigned unscaled digits as
 * text, decode returns the unscaled value and encode always throws.
 */
package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A numeric literal.
 */
public class Numeric extends BignumType {
	private final BigDecimal value;

	public Numeric(String literal) {
		this(new BigDecimal(literal.trim()));
	}

	public Numeric(int value) {
		this(BigDecimal.valueOf(value));
	}

	private Numeric(BigDecimal value) {
		this.value = value;
		// A negative scale is clamped to 0, so "1E+3" decodes as 1000; "-1.50" gives scale 2 and
		// storage "150".
		this.scale = Math.max(0, value.scale());
		byte[] text = value.unscaledValue().abs().toString().getBytes(CHARSET);
		this.memory = this.declMemory = new Memory(text);
		this.length = text.length;
		this.digits = text.length;
	}

	@Override
	BigInteger decode() {
		return value.setScale(scale).unscaledValue();
	}

	@Override
	void encode(BigInteger unscaled) {
		throw new UnsupportedOperationException("a literal cannot be changed");
	}

	@Override
	public String toString() {
		return value.toPlainString();
	}
}
