package com.welbenex.ecs.isamsql;

/**
 * Settings of the database-backed indexed file handler.
 */
public final class VDB {
	/**
	 * volatile, so a setting made on one thread is seen by all threads.
	 */
	private static volatile boolean throwExceptions = false;

	private VDB() {
	}

	/** Whether file handler errors are thrown to the caller instead of only setting the status. */
	public static void ThrowExceptions(boolean on) {
		throwExceptions = on;
	}
}
