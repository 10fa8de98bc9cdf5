package com.welbenex.ecd.internal.debug.ui;

import org.eclipse.jdt.internal.debug.ui.IJDIPreferencesConstants;

/**
 * Preference keys of the COBOL debugger. The value formats (hex, char, unsigned) are the Java
 * debugger's own settings, read from its store; the dump and array limits are kept in this
 * plug-in's store.
 */
public interface ICDIPreferencesConstants {

	/**
	 * The prefix keeps these keys apart from other keys in the same store.
	 */
	String PREFIX = "com.welbenex.ecd.debug.ui."; //$NON-NLS-1$

	String PREF_MAX_HEX_DUMP_LEN = PREFIX + "maxHexDumpLen"; //$NON-NLS-1$
	String PREF_HEX_DUMP_OFFSET = PREFIX + "hexDumpOffset"; //$NON-NLS-1$
	String PREF_MAX_ARRAY_INDEX = PREFIX + "maxArrayIndex"; //$NON-NLS-1$
	String PREF_ARRAY_OFFSET = PREFIX + "arrayOffset"; //$NON-NLS-1$

	/**
	 * Aliases of the Java debugger's keys; they must be read from that plug-in's store.
	 */
	String PREF_SHOW_HEX_VALUES = IJDIPreferencesConstants.PREF_SHOW_HEX;
	String PREF_SHOW_CHAR_VALUES = IJDIPreferencesConstants.PREF_SHOW_CHAR;
	String PREF_SHOW_UNSIGNED_VALUES = IJDIPreferencesConstants.PREF_SHOW_UNSIGNED;
}
