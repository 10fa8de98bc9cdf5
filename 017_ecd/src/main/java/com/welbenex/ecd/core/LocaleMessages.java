/*
 * When the class is first loaded, binds each public static String field to the same-named key of
 * the LocaleMessages properties bundle, chosen for the current locale.
 */
package com.welbenex.ecd.core;

import org.eclipse.osgi.util.NLS;

/**
 * Texts shown by the COBOL handlers, from LocaleMessages.properties and its locale variants.
 */
public class LocaleMessages extends NLS {

	/**
	 * Must match this package and the properties file name, since NLS finds the bundle through
	 * this base name.
	 */
	private static final String BUNDLE_NAME = "com.welbenex.ecd.core.LocaleMessages"; //$NON-NLS-1$

	/**
	 * Each field name is a key in the bundle; NLS gives a field with no key a "missing message"
	 * text instead of leaving it null.
	 */
	public static String AddToMonitorHandler_AddToMonitorView;
	public static String BuildAllMultiProcess_Building;
	public static String CobolBreakpointHitCountHandler_EnableHitCount;
	public static String CobolBreakpointHitCountHandler_HitCountTitle;
	public static String CobolBreakpointHitCountHandler_IntegerNeeded;
	public static String CobolBreakpointHitCountHandler_NewHitCount;
	public static String CobolBreakpointSuspendPolicyHandler_BreakpointConfig;
	public static String CobolBreakpointSuspendPolicyHandler_BreakpointExceptions;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendThread;
	public static String CobolBreakpointSuspendPolicyHandler_SuspendVM;
	public static String Facade_ErrorTitle;
	public static String Facade_Overwrite;
	public static String Facade_OverwriteTitle;
	public static String Facade_ParseError;
	public static String Facade_Processing;

	static {
		NLS.initializeMessages(BUNDLE_NAME, LocaleMessages.class);
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private LocaleMessages() {
	}
}
