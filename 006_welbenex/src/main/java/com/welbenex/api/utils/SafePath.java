package com.welbenex.api.utils;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a path only when it lies in the home folder, a spool folder or a data or JCL library of
 * the batch server, with no ".." step; anything else is refused.
 */
public class SafePath {

	private static final String[] FOLDERS = { "jobspool", "outputspool", "tempspool" };
	private static final String[] LIBRARIES = { "datalib.", "jcllib." };

	public static Path validated(Path path) {
		// Runs on the path as given, before normalize, since normalize would fold ".." away and
		// hide it.
		for (Path element : path) {
			if (element.toString().equals("..")) {
				throw new IllegalArgumentException("Path steps out of its folder: " + path);
			}
		}
		Path absolute = path.toAbsolutePath().normalize();
		for (Path root : roots()) {
			// startsWith compares whole name elements, so a root /data/lib does not admit
			// /data/library.
			if (absolute.startsWith(root)) {
				return absolute;
			}
		}
		throw new IllegalArgumentException("Path outside the batch server folders: " + path);
	}

	/**
	 * Roots are read from the configuration on every call, so changed properties take effect at
	 * once.
	 */
	private static List<Path> roots() {
		List<String> names = new ArrayList<>();
		names.add(EBP.getHome());
		for (String folder : FOLDERS) {
			names.add(EBPConfig.getPropertyString(folder));
		}
		for (String library : LIBRARIES) {
			// Reads datalib.1 to datalib.9 and jcllib.1 to jcllib.9; unset or blank ones are
			// skipped.
			for (int i = 1; i <= 9; i++) {
				names.add(EBPConfig.getPropertyString(library + i));
			}
		}
		List<Path> roots = new ArrayList<>();
		for (String name : names) {
			if (name != null && !name.trim().isEmpty()) {
				roots.add(Paths.get(name.trim()).toAbsolutePath().normalize());
			}
		}
		return roots;
	}
}
