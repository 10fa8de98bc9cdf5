package com.welbenex.term;

/**
 * Small helpers of the terminal library.
 */
public class Utilities {
	private Utilities() {
	}

	/**
	 * @return the system property of that name, else the environment variable, else null.
	 */
	public static String getParameter(String name) {
		// A system property takes precedence over an environment variable of the same name.
		String s = System.getProperty(name);
		if (s == null) {
			s = System.getenv(name);
		}
		return s;
	}
}
