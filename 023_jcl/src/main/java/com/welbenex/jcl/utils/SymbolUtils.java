/*
 * Builds the interpreter's base symbol list: a fixed set of dynamic symbols, then the configured
 * ones whose property names start with a given prefix. Configured symbols are added to that list,
 * or replace the value of a symbol of the same name.
 */
package com.welbenex.jcl.utils;

import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.NameValue;

import java.util.Set;

/**
 * The system symbols of the JCL interpreter (dynamic date/time symbols and the configured
 * ebp.parmlib.* symbols) and other symbol lists read from the configuration.
 */
public class SymbolUtils {

	private SymbolUtils() {
	}

	/**
	 * Adds or updates a static symbol for each configuration property that starts with the prefix;
	 * with the prefix "ebp.parmlib.", the property "ebp.parmlib.HLQ" gives the symbol HLQ, whose
	 * value is read under the key "parmlib.HLQ".
	 */
	public static NameValue reInitSymbols(NameValue list, String propPrefix) {
		Set<String> allProps = EBPConfig.getPropertyNames();
		for(String aString : allProps) {
			// Keys ending in ".help" are skipped, so only value properties become symbols.
			if (aString.startsWith(propPrefix) && ! aString.endsWith(".help")) {
				String name1 = aString.substring(propPrefix.length());	// symbol name
				String name2 = aString.substring(4);	// property key without the leading "ebp."
				if (list == null) {
					// With no list, the first match becomes the head; the caller then has only the
					// returned value to reach it.
					list = new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBPConfig.getPropertyString(name2));
				} else {
					NameValue foundItem = list.get(name1);
					if (foundItem != null) {
						// set clears all other values, so a dynamic symbol of this name becomes a
						// fixed text.
						foundItem.set(EBPConfig.getPropertyString(name2));
					} else {
						list.append(new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBPConfig.getPropertyString(name2)));
					}
				}
			}
		}
		return list;
	}

	public static NameValue initSymbols() {
		NameValue head = null;
		// add(head) puts the earlier nodes after the new one, so the finished list runs from
		// LYYMMDD back to DATE.
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDAY").add(head);
		// dynamicValue has no case for DS, JOBNAME, STEPNAME or JOBID, so they evaluate to ""
		// until they get a value.
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LJDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "STEPNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBID").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LSEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEQ").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "TIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LTIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "WDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LWDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YYMMDD").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYYMMDD").add(head);
		// head is not null here, so the list is extended in place and the returned value can be
		// ignored.
		reInitSymbols(head, "ebp.parmlib.");
		return head;
	}
}
