package com.welbenex.ecc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * License checking: finds the license file, asks the license server through
 * {@link HCILicensingNetwork} and keeps the result of the last check.
 */
public class HCILicensing {
	private static final Logger LOGGER = Logger.getLogger(HCILicensing.class.getName());

	/** System property naming the license file; the license server URL property shares its prefix. */
	static final String LICENSE_FILE_PROPERTY = "heirloom.licensefile";
	/**
	 * Derived from the file property, so both share the prefix: "heirloom.licensefile" gives
	 * "heirloom.licenseurl".
	 */
	static final String LICENSE_URL_PROPERTY = LICENSE_FILE_PROPERTY.replace("licensefile", "licenseurl");
	/**
	 * Environment variable form of the URL property, with dots as underscores:
	 * "heirloom_licenseurl".
	 */
	static final String LICENSE_URL_ENV = LICENSE_URL_PROPERTY.replace('.', '_');

	static boolean DEBUG = "debug".equalsIgnoreCase(System.getProperty("LOG"));
	static boolean QUIET = false;
	static String SSL_LEVEL = "TLSv1.2";
	static String HC_FORCE_MAC = "";
	static String HC_LIC_FILE_VERSION = "17";
	static String HC_LICFILE_SERVICE1 = "";
	static String HC_LIC_PROPERTIES1 = "elasticcobol.properties";
	/**
	 * Prefix of every license file key, e.g. "elasticcobol.subscription_id" and
	 * "elasticcobol.validity".
	 */
	private static final String KEY_PREFIX = HC_LIC_PROPERTIES1.replace(".properties", ".");
	private static final String PRODUCT_VERSION = "26.4.29";

	static String OurIP;
	static String OurMAC;
	static String OurSYSTEM;
	static String OurTS;

	/** Path of the license file used by the last check, null if none was found. */
	public static String licenseFileFound;
	/** License file paths tried by the last check. */
	public static String[] searchPaths;

	private static int lastLicenseCheck = 0;
	private static String lastLicenseMessage = "";
	private static String lastLicenseMessageTitle = "";
	private static String lastProduct;
	private static long nextCheck;

	/**
	 * Result of one license server request.
	 */
	static class LicenseCheckResult {
		int return_code;
		String reason;
		String checkagain;
		String validity;
		String enddate;
		String licensetype;
		int corelimit;
		int graceperiod;
	}

	/**
	 * Core limit entry of the native license helper library.
	 */
	static native void limitcores(int cores);

	/**
	 * Checks the license of a product.
	 *
	 * @param product     The product name.
	 * @param count       The count passed on to the license server.
	 * @param interactive true when called from the IDE.
	 *
	 * @return "" when licensed, otherwise the message to show.
	 */
	public static synchronized String LicenseCheck(String product, int count, boolean interactive) {
		// Only a success is cached, and only for the same product until nextCheck; after a failure
		// every call asks the server again.
		if (lastLicenseCheck == 1 && product.equals(lastProduct) && System.currentTimeMillis() < nextCheck) {
			return "";
		}
		lastProduct = product;
		// Cleared before the check so an earlier deadline cannot keep a later call on the cached
		// path unless this check succeeds.
		nextCheck = 0;
		final File licenseFile = findLicenseFile();
		if (licenseFile == null) {
			// findLicenseFile has just set searchPaths, so the message lists exactly the paths
			// tried.
			return failed(Message(103, String.join(", ", searchPaths)));
		}
		final Properties props = loadLicenseFile(licenseFile);
		final String subid = props == null ? null : props.getProperty(KEY_PREFIX + "subscription_id");
		final String email = props == null ? null : props.getProperty(KEY_PREFIX + "email_address");
		// An unreadable or malformed file (props null) is reported the same way as a file lacking
		// either key.
		if (subid == null || email == null) {
			return failed(Message(104, licenseFile.getPath()));
		}

		// The environment variable wins over the system property; an empty variable counts as
		// unset, and with neither the URL is "".
		String url = System.getenv(LICENSE_URL_ENV);
		if (url == null || url.isEmpty()) {
			url = System.getProperty(LICENSE_URL_PROPERTY, "");
		}
		LicenseCheckResult result;
		try {
			// props is not null here, since subid came from it. The stored validity goes back to
			// the server with the request.
			result = HCILicensingNetwork.checkAndCount(product, interactive ? "interactive" : "batch", subid, email,
					null, url, props.getProperty(KEY_PREFIX + "validity"), count, null, null, null, null);
		} catch (RuntimeException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			// Only runtime exceptions are turned into message 903; the exception itself is logged
			// at FINE.
			return failed(Message(903));
		}
		if (result.return_code != 0) {
			return failed(result.reason);
		}

		// The server's new validity is written back so the next check sends it; a failed write is
		// only logged and the check still succeeds.
		if (result.validity != null) {
			props.setProperty(KEY_PREFIX + "validity", result.validity);
			storeLicenseFile(licenseFile, props);
		}
		try {
			// checkagain is in seconds: "3600" skips the server for an hour. A null or non-numeric
			// value throws NumberFormatException.
			nextCheck = System.currentTimeMillis() + 1000L * Long.parseLong(result.checkagain);
		} catch (NumberFormatException e) {
			// A deadline of 0 makes the next call check again.
			nextCheck = 0;
		}
		lastLicenseCheck = 1;
		// The server's reason is kept for LastLicenseMessage even though the caller gets "".
		lastLicenseMessage = result.reason;
		lastLicenseMessageTitle = "";
		return "";
	}

	/**
	 * Records the failure for LastLicenseCheck (2) and returns the message so callers can return
	 * it directly.
	 */
	private static String failed(String message) {
		lastLicenseCheck = 2;
		lastLicenseMessage = message;
		lastLicenseMessageTitle = "License Error";
		return message;
	}

	/**
	 * @return 0 when not checked yet, 1 when licensed, 2 when not licensed.
	 */
	public static int LastLicenseCheck() {
		return lastLicenseCheck;
	}

	public static String LastLicenseMessage() {
		return lastLicenseMessage;
	}

	public static String LastLicenseMessageTitle() {
		return lastLicenseMessageTitle;
	}

	/**
	 * Downloads the license file for a subscription and writes it.
	 *
	 * @return { "true" or "false", the file body or the error message }
	 */
	public static String[] getLicense(String subid, String email) {
		return HCILicensingNetwork.getLicense(subid, email);
	}

	public static boolean isJDKSupported(double majorVersion) {
		// Java 17 and later.
		return majorVersion >= 17;
	}

	public static String GetSubId() {
		return licenseProperty("subscription_id");
	}

	public static String GetEMail() {
		return licenseProperty("email_address");
	}

	/**
	 * Searches and reads the file on every call, and so also resets searchPaths and
	 * licenseFileFound.
	 */
	private static String licenseProperty(String key) {
		final File licenseFile = findLicenseFile();
		final Properties props = licenseFile == null ? null : loadLicenseFile(licenseFile);
		return props == null ? null : props.getProperty(KEY_PREFIX + key);
	}

	/**
	 * Looks for the license file: the file named by the license file property when it is set,
	 * else the working directory, the user's home and the directory of this code, in that order.
	 */
	private static File findLicenseFile() {
		// Keeps the search order and drops duplicates, e.g. when the working directory is the
		// user's home.
		final Set<String> paths = new LinkedHashSet<>();
		final String where = System.getProperty(LICENSE_FILE_PROPERTY);
		// When the property is set, only that file is tried, even if it does not exist.
		if (where != null) {
			paths.add(new File(where).getAbsolutePath());
		} else {
			paths.add(new File(HC_LIC_PROPERTIES1).getAbsolutePath());
			paths.add(new File(System.getProperty("user.home"), HC_LIC_PROPERTIES1).getAbsolutePath());
			final File codeDir = codeSourceDirectory();
			if (codeDir != null) {
				paths.add(new File(codeDir, HC_LIC_PROPERTIES1).getAbsolutePath());
			}
		}
		searchPaths = paths.toArray(new String[0]);
		licenseFileFound = null;
		// The first regular, readable file wins.
		for (String path : searchPaths) {
			final File f = new File(path);
			if (f.isFile() && f.canRead()) {
				licenseFileFound = path;
				return f;
			}
		}
		return null;
	}

	private static File codeSourceDirectory() {
		try {
			// The code source URL path is percent-encoded; decoding turns "%20" back into a space.
			File dir = new File(URLDecoder.decode(
					HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath(),
					StandardCharsets.UTF_8));
			// Code in a jar: search next to the jar.
			if (dir.isFile()) {
				dir = dir.getParentFile();
			}
			// A jar under WEB-INF/lib of a web application searches the application's root
			// directory instead.
			if (dir != null && "lib".equals(dir.getName()) && dir.getParentFile() != null
					&& "WEB-INF".equals(dir.getParentFile().getName())) {
				dir = dir.getParentFile().getParentFile();
			}
			return dir;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Properties loadLicenseFile(File f) {
		final Properties props = new Properties();
		try (InputStream in = new FileInputStream(f)) {
			props.load(in);
			return props;
		} catch (IOException | IllegalArgumentException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			return null;
		}
	}

	private static void storeLicenseFile(File f, Properties props) {
		try {
			// Created in the target's own directory so the rename stays on one file system and can
			// be atomic.
			final File tmpf = File.createTempFile(HC_LIC_PROPERTIES1, ".tmp", f.getAbsoluteFile().getParentFile());
			try (OutputStream out = new FileOutputStream(tmpf)) {
				props.store(out, null);
			}
			if (!HCILicensingFileIO.atomicRename(tmpf, f)) {
				LOGGER.log(Level.FINE, Message(914, f.getPath()));
			}
		} catch (IOException e) {
			LOGGER.log(Level.FINE, Message(914, f.getPath()), e);
		}
	}

	/**
	 * @return the name of the class whose main method started this program.
	 */
	static String getMainClassName() {
		// The bottom frame of the thread named "main" is the entry point. If that thread has
		// ended, fall back to the launch command.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			final StackTraceElement[] stack = entry.getValue();
			if ("main".equals(entry.getKey().getName()) && stack.length > 0) {
				return stack[stack.length - 1].getClassName();
			}
		}
		final String command = System.getProperty("sun.java.command");
		if (command != null && !command.isBlank()) {
			// First token of the launch command; with -jar it is the jar path, not a class.
			return command.trim().split(" ")[0];
		}
		return "unknown";
	}

	public static String Message(int number) {
		return Message(number, (Object[]) null);
	}

	public static String Message(int number, String parameter) {
		return Message(number, new Object[] { parameter });
	}

	public static String Message(int number, Object[] parameters) {
		return Message(number, 0, parameters);
	}

	/**
	 * Formats message HCInnn of the catalogue; {@code sub} selects the variant of message 902.
	 * Message 999 is the product version.
	 */
	public static String Message(int number, int sub, Object[] parameters) {
		String text;
		switch (number) {
		case 103: text = "E License file not found; searched: {0}"; break;
		case 104: text = "E License file {0} holds no subscription id and e-mail address"; break;
		case 401: text = "E Transaction license request refused: invalid subscription id or e-mail address"; break;
		case 832: text = "S Security server {0} (alternate {1}) could not be initialized"; break;
		case 833: text = "I Security server {0} (alternate {1}) in use"; break;
		case 834: text = "I Security server not configured"; break;
		case 902:
			switch (sub) {
			case 10: text = "E Subscription expired on {0}"; break;
			case 11: text = "E License server error: {0}"; break;
			// The sub code is written into the text itself.
			case 20: case 21: case 22: text = "E Core limit of {0} exceeded (code " + sub + ")"; break;
			default: text = "E Subscription check failed (code " + sub + ") for {0}"; break;
			}
			break;
		case 903: text = "E License server reply could not be read"; break;
		case 904: text = "E License server URL is not valid"; break;
		case 905: text = "E License server reply failed validation"; break;
		case 906: text = "E License check failed: {0}"; break;
		case 907: text = "E Secure connection to the license server could not be set up"; break;
		case 908: text = "W License server is contacted without SSL"; break;
		case 909: text = "W License helper library not available; core limit not set"; break;
		case 910: text = "E License server answered with HTTP status {0}"; break;
		case 911: text = "E No answer from the license server"; break;
		case 912: text = "E License server refused the subscription id or e-mail address"; break;
		case 913: text = "E License server reply holds no license file"; break;
		case 914: text = "E License file {0} could not be written"; break;
		case 916: text = "E License server reply holds no transaction license"; break;
		case 999: return PRODUCT_VERSION;
		// Unknown numbers show only their parameter: "HCI123 " followed by it.
		default: text = " {0}"; break;
		}
		// Number padded to three digits: 103 gives "HCI103E License file not found; searched:
		// {0}".
		final String message = String.format("HCI%03d", number) + text;
		// Single quotes are doubled because MessageFormat treats them as quoting. Without
		// parameters the text is returned unformatted, with "{0}" left in it.
		return parameters == null ? message : MessageFormat.format(message.replace("'", "''"), parameters);
	}
}
