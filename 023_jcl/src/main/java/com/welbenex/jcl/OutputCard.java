/*
 * Holds one OUTPUT statement: its name, its DEFAULT flag and its attributes as a NameValue list
 * with upper-cased keys and text values. The copy constructor duplicates that list, so a copy
 * never shares attribute nodes with the card it came from.
 */
package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * An OUTPUT statement: a name and its attributes (CLASS, DEST, WRITER, ...).
 */
public class OutputCard extends Statement {

	public String outputName;
	/** DEFAULT=YES */
	public boolean isDefault;
	private NameValue attributes;

	public OutputCard(IfThenElseCard in, String name) {
		super(in);
		outputName = name;
	}

	public OutputCard(OutputCard copy) {
		super(copy);
		outputName = copy.outputName;
		isDefault = copy.isDefault;
		attributes = copy.attributes == null ? null : copy.attributes.duplicate();
	}

	public void addAttribute(String key, String value) {
		NameValue nv = new NameValue(key.toUpperCase()).set(value);
		// append adds the new node after the last one, so a repeated key is kept twice; getDEST
		// returns the first DEST added, while getArguments emits both.
		attributes = attributes == null ? nv : attributes.append(nv);
	}

	public String getName() {
		return outputName;
	}

	public NameValue getAttributes() {
		return attributes;
	}

	public String getDEST() {
		NameValue dest = attributes == null ? null : attributes.get("DEST");
		return dest == null ? null : dest.evaluate(null);
	}

	/** The attributes as program arguments "-D&lt;KEY&gt;=&lt;value&gt;". */
	public List<String> getArguments() {
		List<String> args = new ArrayList<>();
		if (attributes != null) {
			// evaluate(null) does no symbol substitution, and a null value gives an empty text,
			// e.g. "-DCLASS=".
			for (NameValue nv : attributes) args.add("-D" + nv.name + "=" + nv.evaluate(null));
		}
		return args;
	}

	@Override
	public String toString() {
		return "OUTPUT Card: NAME=" + outputName + " " + attributes;
	}
}
