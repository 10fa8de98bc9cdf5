package com.welbenex.ecs.exec;

/**
 * The default device of DISPLAY and ACCEPT: standard output.
 */
public class DefaultIO {
	/**
	 * Writes one line per DISPLAY; the context is not consulted.
	 */
	public void display(Context context, String text) {
		System.out.println(text);
	}
}
