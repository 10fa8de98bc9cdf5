package com.welbenex.ecs.libcall;

/**
 * The condition code a library routine leaves for its caller (CCE equal, CCG greater, CCL less),
 * kept per thread.
 */
public final class CONDITION_CODE {
	public static final int CCE = 0;
	public static final int CCG = 1;
	public static final int CCL = -1;

	/**
	 * Each thread has its own code, so concurrent callers never see each other's; a thread that
	 * has set nothing reads CCE.
	 */
	private static final ThreadLocal<Integer> code = ThreadLocal.withInitial(() -> CCE);

	private CONDITION_CODE() {
	}

	static void setCCE() {
		code.set(CCE);
	}

	static void setCCG() {
		code.set(CCG);
	}

	static void setCCL() {
		code.set(CCL);
	}

	/** The condition code of the last routine called on this thread. */
	public static int get() {
		return code.get();
	}
}
