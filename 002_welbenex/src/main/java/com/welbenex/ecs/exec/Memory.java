package com.welbenex.ecs.exec;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A block of storage that data items are declared over. Items of one block share its bytes, so a
 * REDEFINES or a group sees the same bytes as its members.
 */
public class Memory {
	final byte[] bytes;
	final String name;
	/** Items declared over this block, in declaration order (each once). */
	final List<Variable> declared = new ArrayList<>();
	/**
	 * Keyed by identity, so two distinct items always get their own entry, whatever their
	 * contents.
	 */
	private final IdentityHashMap<Variable, Boolean> known = new IdentityHashMap<>();

	/** Storage over an existing array; the array is shared, not copied. */
	public Memory(byte[] bytes) {
		this(bytes, null);
	}

	Memory(byte[] bytes, String name) {
		this.bytes = bytes;
		this.name = name;
	}

	/** Copies len bytes of src from srcOffset into this block at dstOffset. */
	public void copy(byte[] src, int srcOffset, int dstOffset, int len) {
		// The copy stops at the end of the block, so dstOffset must lie within it.
		System.arraycopy(src, srcOffset, bytes, dstOffset, Math.min(len, bytes.length - dstOffset));
	}

	/** Writes the block (name, length, bytes) to a dump stream. */
	public void writeExternal(ObjectOutputStream out) throws IOException {
		// A null name is written as an empty string, so every dump entry starts with a UTF string.
		out.writeUTF(name == null ? "" : name);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	int size() {
		return bytes.length;
	}

	void register(Variable v) {
		// put returns null only on the first registration, which keeps declared free of
		// duplicates.
		if (known.put(v, Boolean.TRUE) == null) {
			declared.add(v);
		}
	}
}
