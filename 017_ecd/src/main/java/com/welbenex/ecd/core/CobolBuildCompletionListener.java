package com.welbenex.ecd.core;

/**
 * Told by CobolCore when the builder has compiled a COBOL file.
 */
public interface CobolBuildCompletionListener {
	/**
	 * Called on the firing thread, after CobolCore has released its listener lock.
	 */
	void buildComplete(CobolBuildCompleteEvent event);
}
