package com.welbenex.ecs.exec;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Global runtime parameters. A parameter not set by a program is taken from the system property
 * of the same name.
 */
public final class RuntimeEnvironment {
	private static final ConcurrentHashMap<String, String> params = new ConcurrentHashMap<>();

	private RuntimeEnvironment() {
	}

	public static void setGlobalParameter(String name, String value) {
		// ConcurrentHashMap rejects null values, so null removes the parameter and the system
		// property shows through again.
		if (value == null) {
			params.remove(name);
		} else {
			params.put(name, value);
		}
	}

	public static String getGlobalParameter(String name) {
		String value = params.get(name);
		return value != null ? value : System.getProperty(name);
	}
}
