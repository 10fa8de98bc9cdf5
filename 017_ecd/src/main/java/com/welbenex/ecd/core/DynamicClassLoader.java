package com.welbenex.ecd.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that also finds resources (such as the .properties of a ResourceBundle) in a
 * folder of the file system.
 */
public class DynamicClassLoader extends URLClassLoader {

	public DynamicClassLoader(ClassLoader parent, File folder) throws MalformedURLException {
		// As with any URLClassLoader, the parent is asked first and the folder only after it.
		super(new URL[] { folder.toURI().toURL() }, parent);
	}
}
