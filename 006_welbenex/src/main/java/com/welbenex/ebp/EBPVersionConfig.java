package com.welbenex.ebp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Build date and version of the batch server, read from the classpath resource
 * ebp-version.properties (keys builddate, buildversion).
 */
public class EBPVersionConfig {

	private static final String VERSION_RESOURCE = "/ebp-version.properties";
	private static Properties versionProperties = null;

	/**
	 * The resource is loaded on the first call; when it is missing or unreadable the result is
	 * null and the load is tried again on the next call.
	 */
	public static synchronized String getPropertyString(String key) {
		if (versionProperties == null) {
			Properties props = new Properties();
			try (InputStream in = EBPVersionConfig.class.getResourceAsStream(VERSION_RESOURCE)) {
				if (in == null) {
					return null;
				}
				props.load(in);
			} catch (IOException e) {
				return null;
			}
			// Cached only after a complete load, so a failed read is never kept as an empty set.
			versionProperties = props;
		}
		return versionProperties.getProperty(key);
	}
}
