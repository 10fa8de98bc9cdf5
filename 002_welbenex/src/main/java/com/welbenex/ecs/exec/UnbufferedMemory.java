package com.welbenex.ecs.exec;

/**
 * The storage block of one program section; new storage holds binary zeros.
 */
public class UnbufferedMemory extends Memory {
	public UnbufferedMemory(int size, String name) {
		// Java zero-fills new arrays, so storage starts as binary zeros.
		super(new byte[size], name);
	}
}
