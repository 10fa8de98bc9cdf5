package com.welbenex.ecs.exec;

import java.math.BigInteger;

/**
 * COMP / BINARY: a big-endian two's-complement integer (unsigned when the picture has no sign).
 */
public class Binary extends BignumType {

	public Binary() {
	}

	@Override
	int defaultDigits(int len) {
		return 0; // no picture: the bytes alone limit the value
	}

	/** A library routine stores a binary word as it is, without truncation to the picture. */
	@Override
	public void fromInt(int value) {
		encode(BigInteger.valueOf(value));
	}

	@Override
	BigInteger decode() {
		byte[] b = getBytes();
		if (b.length == 0) {
			return BigInteger.ZERO;
		}
		// Unsigned items read the bytes as a magnitude: FF FF gives 65535 unsigned and -1 signed.
		return isSigned() ? new BigInteger(b) : new BigInteger(1, b);
	}

	@Override
	void encode(BigInteger unscaled) {
		int n = avail();
		byte[] two = unscaled.toByteArray();
		byte pad = (byte) (unscaled.signum() < 0 ? 0xFF : 0);
		for (int i = 0; i < n; i++) {
			// Keeps the low-order n bytes of the two's complement and drops the rest. A shorter
			// value is sign-extended: -1 in 4 bytes is FF FF FF FF.
			int j = two.length - n + i;
			memory.bytes[offset + i] = j >= 0 ? two[j] : pad;
		}
	}
}
