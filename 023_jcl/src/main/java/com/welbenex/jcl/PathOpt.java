package com.welbenex.jcl;

/**
 * PATHOPTS= values of a DD statement.
 */
public enum PathOpt {
	/**
	 * Names follow the POSIX open flags without the underscore, e.g. O_RDONLY.
	 */
	ORDONLY, OWRONLY, ORDWR, OAPPEND, OCREAT, OEXCL, ONOCTTY, ONONBLOCK, OSYNC, OTRUNC
}
