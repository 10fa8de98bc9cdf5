package com.welbenex.ecc;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the RAC implementation named in the settings (com.welbenex.ecc.RAC when none), loaded
 * through the given class path (entries separated by the path separator) when one is set.
 */
public class RACFactory {

	private static final String DEFAULT_RAC = "com.welbenex.ecc.RAC";

	/**
	 * @return the RAC, or null when it cannot be loaded or created
	 */
	public static IRAC getRAC(String className, String classPath) {
		try {
			// A blank name selects the default implementation; names are trimmed.
			String name = (className == null || className.trim().isEmpty()) ? DEFAULT_RAC : className.trim();
			ClassLoader loader = RACFactory.class.getClassLoader();
			if (classPath != null && !classPath.trim().isEmpty()) {
				List<URL> urls = new ArrayList<>();
				// Entries use the platform separator (":" or ";"); blank entries are skipped, and
				// relative ones resolve against the working directory.
				for (String entry : classPath.split(File.pathSeparator)) {
					if (!entry.trim().isEmpty()) urls.add(new File(entry.trim()).toURI().toURL());
				}
				// Parent-first delegation: a class also visible to this class's loader is taken
				// from there. A new loader is made on every call.
				loader = new URLClassLoader(urls.toArray(new URL[0]), loader);
			}
			return (IRAC) Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			return null;
		}
	}
}
