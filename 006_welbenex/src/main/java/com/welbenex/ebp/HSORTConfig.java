package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings of the sort program, read from hsort.properties. The file is searched in the folder of
 * the ebppropdir environment variable, then in the EBP home directory, then in the working
 * directory; without a file every setting reads as null.
 */
public class HSORTConfig {

	private static Properties properties = null;
	private static String propFileLocation = null;

	public static synchronized String getPropFileLocation() {
		load();
		return propFileLocation;
	}

	public static synchronized String getPropertyString(String name) {
		load();
		return properties.getProperty(name);
	}

	/**
	 * Runs once: properties is set before the search, so a missing file is not searched for again
	 * and every key then reads as null.
	 */
	private static void load() {
		if (properties != null)
			return;
		properties = new Properties();
		String ebppropdir = System.getenv("ebppropdir");
		// Without ebppropdir, the first and second candidates are the same file in the home
		// directory.
		if (ebppropdir == null)
			ebppropdir = EBP.getHome();
		File propFile = new File(ebppropdir + File.separator + "hsort.properties");
		if (!propFile.canRead())
			propFile = new File(EBP.getHome() + File.separator + "hsort.properties");
		if (!propFile.canRead())
			propFile = new File("hsort.properties");
		if (!propFile.canRead())
			return;
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), StandardCharsets.UTF_8)) {
			properties.load(reader);
			// Set only after a successful read, so it stays null when no file was found or reading
			// failed.
			propFileLocation = propFile.getAbsolutePath();
		} catch (IOException e) {
			System.err.println("HCI002E Unable to read configuration file '" + propFile.getAbsolutePath() + "'");
		}
	}
}
