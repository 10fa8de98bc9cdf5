package com.welbenex.ecs.api;

/**
 * A called program that a COBOL {@code CANCEL} can reset.
 */
public interface ICancelTarget {
	void cancel();
}
