/*
 * Closes a message catalog by removing its number from the registry that CATOPEN shares. It
 * returns 0 on success, 1 when no catalog has that number, and 100 when no number was supplied.
 * The status is also written to an optional status record, using the same layout as CATOPEN.
 */
package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

public class CATCLOSE implements ICallTarget {
	
	// Statuses
	public static final int		STATUS_SUCCESS = 0;
	public static final int		STATUS_CLOSE_FAILED = 1;
	public static final int		STATUS_INTERNAL_ERROR = 100;

	public Object call(boolean[] optionalParams, Object[] params) throws Throwable {
		// Stays 100 when params is null or the first parameter is null, since closeCatalog is then
		// never called.
		int		status = 100;
		if (params != null && params.length >= 1) {
			if (params[0] != null) {
				int catNo = ((IDatatype)params[0]).toInt();
				status = (CATOPEN.closeCatalog(catNo)? STATUS_SUCCESS : STATUS_CLOSE_FAILED);
			}
			if (params.length >= 2 && params[1] != null) {
				// The status goes into the first non-null element of the record, and zero into the
				// element after it.
				Object[] elements = ((IDatatype)params[1]).getElements();
				int		i = 0;
				if (elements[i] == null)
					i++;
				((IDatatype)elements[i]).fromInt(status);
				((IDatatype)elements[i+1]).fromInt(0);
			}
		}
		return Integer.valueOf(status);
	}

}
