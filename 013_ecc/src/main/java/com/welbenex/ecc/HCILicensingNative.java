/*
 * Finds a platform-specific helper library, loads it with System.load, then asks
 * HCILicensing.limitcores to apply a core limit. limitCores chooses candidate library names from
 * the OS name and architecture, or loads a forced path. extractAndOrLoadLib copies a candidate out
 * of the jar into the temp directory, or locates it beside the class files. tryToLoad performs the
 * actual load. All of them share the static limitcoresState: 0 not yet tried, 1 file ready to
 * load, 2 loaded, 3 limit applied, 4 failed. Loading is attempted only while the state is 0, so
 * later calls just reapply the limit or do nothing.
 */
package com.welbenex.ecc;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.security.PermissionCollection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * A class specific to the native methods used to check and enforce core limit licensing
 */
@SuppressFBWarnings(value = { "SECPTI", "SECPTO" }, justification = "JNI library paths derived from jar location and system temp directory, not external user input")
class HCILicensingNative {
	static int limitcoresState = 0;
	// Read once at class initialisation, so changing LOG later has no effect on these messages.
	private static final boolean DEBUG = "debug".equalsIgnoreCase(System.getProperty("LOG"))
			|| "all".equalsIgnoreCase(System.getProperty("LOG")) || "fine".equalsIgnoreCase(System.getProperty("LOG"))
			|| "finer".equalsIgnoreCase(System.getProperty("LOG"));

	// limitCores catches UnsatisfiedLinkError around this call and records state 4.
	private static void limitcores(int requestedCores) {
		HCILicensing.limitcores(requestedCores);
	}

	private static String debugTimestamp() {
		return (new SimpleDateFormat("MMM d, yyyy hh:mm aaa 'com.welbenex.ecc.HCILicensingNative '")).format(new Date());
	}

	static int getLimitCoresState() {
		return limitcoresState;
	}

	// Sets limitcoresState to 1 when a usable file path is settled, or 4 on failure, then loads
	// through tryToLoad.
	private static void extractAndOrLoadLib(final String libName, final String dlName, final String libNameDir) {
		InputStream jarInputStream = null;
		// The two sentinels differ (-2 and -1), so "not found in the jar" never counts as a size
		// match with "no local copy".
		long libLength = -2;
		String libNamePathName = libNameDir + File.separator + libName;
		final File libNameFile = new File(libNamePathName);
		long localLength = -1;
		if (libNameFile.canRead()) {
			localLength = libNameFile.length();
		}

		// The code-source path of HCILicensing, URL-decoded so escaped characters such as %20
		// match the real file name.
		String jarPath = HCILicensing.class.getProtectionDomain().getCodeSource().getLocation().getPath()
				.replaceFirst("/HCILicensing.class", "/");
		try {
			jarPath = URLDecoder.decode(jarPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Ignore: we decoded with UTF-8
		}

		// When that path does not exist, the jar path is rebuilt from a FilePermission granted to
		// the class whose name contains vfs/temp. Its trailing "/-" is replaced by a jar file
		// under WEB-INF/lib. If several match, the last one wins.
		if (!(new File(jarPath)).exists()) {
			final PermissionCollection permissions = HCILicensing.class.getProtectionDomain().getPermissions();
			final Enumeration<Permission> enumPermissions = permissions.elements();
			final Iterator<Permission> iterPermissions = enumPermissions.asIterator();
			Permission permission;
			while (iterPermissions.hasNext()) {
				permission = iterPermissions.next();
				final String permClassName = permission.getClass().getName();
				if ("java.io.FilePermission".equals(permClassName)
						&& permission.getName().contains("vfs" + File.separator + "temp")) {
					jarPath = permission.getName().replace(File.separator + "-",
							File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "ecobol.jar");
				}
			}
		}

		try {
			if (jarPath.toLowerCase(Locale.ROOT).endsWith(".jar")) { // Running from a jar

				try (final JarFile jarFile = new JarFile(jarPath)) {
					final Enumeration<JarEntry> entries = jarFile.entries();
					JarEntry jarEntry = null;
					while (entries.hasMoreElements()) {
						jarEntry = entries.nextElement();
						// Matching is by substring, so the first entry whose name contains libName
						// is taken; getSize can be -1 when the size is unknown.
						if (jarEntry.getName().contains(libName)) {
							libLength = jarEntry.getSize();
							jarInputStream = jarFile.getInputStream(jarEntry);
							break;
						}
					}

					try {
						if (jarInputStream == null) {
							limitcoresState = 4;
							if (DEBUG) {
								System.err.println(debugTimestamp() + "Did not find license helper library'" + libName
										+ "' within '" + jarPath + "'");
							}
						} else if (libLength == localLength) {
							limitcoresState = 1;
							if (DEBUG) {
								System.err.println(
										debugTimestamp() + "Using existing license helper library '" + libNamePathName + "'");
							}
						} else {
							int intfle;
							int bytesCopied = 0;
							// Copy into a temporary file first, then move it into place
							final Path tmpPath = Files.createTempFile((new File(libNameDir)).toPath(), "hcijni", ".tmp");
							try {
								try (final FileOutputStream fileOutputStream = new FileOutputStream(tmpPath.toFile())) {
									while ((intfle = jarInputStream.read()) >= 0) {
										bytesCopied++;
										fileOutputStream.write(intfle);
									}

									fileOutputStream.flush();
								}
								// successfully copied
								limitcoresState = 1;
								// Loaded from the temporary path before the move. On success the
								// state becomes 2, so the final tryToLoad below is a no-op. On
								// failure tryToLoad deletes the file and sets 4, and the move then
								// fails inside the ignored catch.
								tryToLoad(tmpPath.toString());
								try {
									// Falls back to a plain replace when atomic moves are
									// unsupported. Other failures are ignored, leaving any
									// previous copy in place.
									Files.move(tmpPath, (new File(libNamePathName)).toPath(),
											StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
								} catch (final AtomicMoveNotSupportedException amnse) {
									Files.move(tmpPath, (new File(libNamePathName)).toPath(),
											StandardCopyOption.REPLACE_EXISTING);
								} catch (final Exception ex) {
								}

							} finally {
								// Removes the temporary file only if it was not moved into place.
								Files.deleteIfExists(tmpPath);
							}
							if (DEBUG) {
								// A positive local length means an earlier copy existed, so it was
								// replaced rather than newly extracted.
								if (localLength > 0) {
									System.err.println(debugTimestamp() + "Replaced license helper library '" + libName + "' into '"
											+ libNamePathName + "' (" + bytesCopied + " bytes)");
								} else {
									System.err.println(debugTimestamp() + "Extracted license helper library '" + libName + "' into '"
											+ libNamePathName + "' (" + bytesCopied + " bytes)");
								}
							}

						}
					} finally {
						if (jarInputStream != null) {
							jarInputStream.close();
						}
					}

				}

			} else { // Running out of a directory(cd jar extracted) or exploded war
				// Looks for the library in the package directory under the class root, with "%23"
				// restored to "#".
				libNamePathName = (jarPath + "com" + File.separator + "welbenex" + File.separator + "ecc"
						+ File.separator + libName).replace("%23", "#");
				libLength = (new File(libNamePathName)).length();

				// File.length returns 0 for a missing file, so a missing or empty package copy
				// switches to dlName in the temp directory when a local copy exists.
				if (libLength <= 0 && localLength > 0) { // If it's a huge lib and 'cut' returned 0, use local one
					libNamePathName = libNameDir + File.separator + dlName;
					limitcoresState = 1;
				} else if (libLength < 0 && localLength < 0) {
					if (DEBUG) {
						System.err.println(
								debugTimestamp() + "Could not find license helper library '" + libNamePathName + "'");
					}
					limitcoresState = 4;
				} else if (libLength == localLength) {
					libNamePathName = libNameDir + File.separator + dlName;
					limitcoresState = 1;
				} else { // Running out of a directory.
					limitcoresState = 1;
				}

			}
		} catch (final IOException ioe) {
			// An I/O failure from opening the jar or copying marks failure; the tryToLoad below
			// then does nothing, because it acts only in state 1.
			limitcoresState = 4;
			if (DEBUG) {
				System.err.println(debugTimestamp() + "Could not extract license helper library '" + libName
						+ "' into '" + libNamePathName + "'");
			}
		}

		tryToLoad(libNamePathName);
	}

	// Acts only in state 1. Success moves to 2. An "already loaded" error leaves the state
	// unchanged. Any other link error sets 4 and deletes the file. It returns the resulting state.
	private static int tryToLoad(String libNamePathName) {
		if (limitcoresState == 1) {
			try {
				System.load(libNamePathName);
				limitcoresState = 2;
				if (DEBUG) {
					System.err.println(debugTimestamp() + "Loaded license helper library'" + libNamePathName + "'");
				}
			} catch (final UnsatisfiedLinkError ule) {
				if (!ule.toString().contains("already loaded")) {
					limitcoresState = 4;
					try {
						(new File(libNamePathName)).delete();
					} catch (final Exception e) {
					}
					if (DEBUG) {
						System.err.println(debugTimestamp() + "Could not load license helper library'" + libNamePathName
								+ "' because of exception: " + ule.toString());
					}
				} else {
					if (DEBUG) {
						System.err.println(
								debugTimestamp() + "License helper library'" + libNamePathName + "' already loaded");
					}
				}

			}
		}

		return limitcoresState;
	}

	// Returns -1 only when an Exception escapes, for example NumberFormatException from a
	// non-numeric limit. Otherwise it returns 0 even if loading failed, so callers read
	// getLimitCoresState for the outcome.
	static int limitCores(String coreLimitAsString, String forcedLib) {
		try {
			final int coreLimit = Integer.parseInt(coreLimitAsString);

			// Library discovery runs only from state 0; after a failure (4) it is never retried.
			if (limitcoresState == 0) {
				final List<String> libs = new ArrayList<>();
				final String osName = System.getProperty("os.name");
				final String osArch = System.getProperty("os.arch");
				final String libNameDir = System.getProperty("java.io.tmpdir");
				String dlName = null;
				// Candidates are listed in the order they are tried, so for 64-bit Linux
				// libhciecbl64.so is attempted before the V64 and glib212 variants.
				if ("Linux".equals(osName)) {
					if ("x86".equals(osArch) || "i386".equals(osArch)) {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl32.so");
						libs.add("libhciecblV32.so");
						libs.add("libhciecbl32-glib212.so");
						libs.add("libhciecblV32-glib212.so");
					} else if ("arm".equals(osArch)) {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl32-arm.so");
						libs.add("libhciecblV32-arm.so");
					} else {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl64.so");
						libs.add("libhciecblV64.so");
						libs.add("libhciecbl64-glib212.so");
						libs.add("libhciecblV64-glib212.so");
					}

				} else if ((osName.length() >= 7) && ("Windows".equals(osName.substring(0, 7)))) {
					if ("x86".equals(osArch) || "i386".equals(osArch)) {
						dlName = "hciecbl.dll";
						libs.add("hciecbl32.dll");
						libs.add("hciecblV32.dll");
					} else {
						dlName = "hciecbl.dll";
						libs.add("hciecbl64.dll");
						libs.add("hciecblV64.dll");
					}
				} else if ("AIX".equals(osName)) {
					if ("ppc64".equals(osArch)) {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl64-aix.so");
						libs.add("libhciecblV64-aix.so");
					} else {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl32-aix.so");
						libs.add("libhciecblV32-aix.so");
					}
				} else if (osName.startsWith("Mac OS X")) {
					// Non-64-bit Mac architectures leave dlName null, so no candidate is tried and
					// the state stays 0 for the next call.
					if (osArch.endsWith("64")) {
						dlName = "libhciecbl.so";
						libs.add("libhciecbl64-macosx.so");
						libs.add("libhciecblV64-macosx.so");
					}
				}

				if (forcedLib != null) { // We still need to force the lib for core limiting to work!
					if (DEBUG) {
						System.out.println("Forcing lib to " + forcedLib + " to set core limit " + coreLimit);
					}
					// State 1 is required for tryToLoad to attempt the load; the bundled
					// candidates are skipped entirely.
					limitcoresState = 1;
					limitcoresState = tryToLoad(forcedLib);
					if (DEBUG) {
						System.out.println("LCS = " + limitcoresState);
					}
				} else { // Try the bundled licensing libs.

					if (dlName != null) {
						int i = 0;
						// Starting at 4 keeps the loop going while each candidate fails; it stops
						// at the first one that leaves any other state.
						limitcoresState = 4;
						while (limitcoresState == 4 && i < libs.size()) {
							extractAndOrLoadLib(libs.get(i++), dlName, libNameDir);
						}
					}

				}
			}

			// Only a loaded library (state 2) gets the limit applied, which then moves the state
			// to 3.
			if (limitcoresState == 2) {
				try {
					limitcores(coreLimit);
					limitcoresState = 3;
				} catch (final UnsatisfiedLinkError ule) {
					limitcoresState = 4;
					if (DEBUG) {
						System.err
								.println(debugTimestamp()
										+ "Could not execute license helper library  because of exception A: "
										+ ule.toString());
					}
				}
			} else if (limitcoresState == 3) { // Core limit was already set before; set it again
				// Each later call with the library already active reapplies the new limit.
				try {
					limitcores(coreLimit);
					limitcoresState = 3;
				} catch (final UnsatisfiedLinkError ule) {
					limitcoresState = 4;
					if (DEBUG) {
						System.err.println(debugTimestamp()
								+ "Could not execute license helper library  because of exception B: " + ule.toString());
					}
				}
			}

		} catch (final Exception ule) {
			// Also catches runtime failures from discovery, such as a null os.name, since this
			// catch covers the whole method body.
			limitcoresState = 4;
			if (DEBUG) {
				System.err.println(debugTimestamp()
						+ "Could not execute license helper library  because of exception C: " + ule.toString());
			}
			return -1;
		}

		// Reached both on success and when no library was found or loaded.
		return 0;
	}
}
