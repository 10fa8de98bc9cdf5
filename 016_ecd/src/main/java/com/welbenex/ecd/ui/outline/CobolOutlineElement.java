package com.welbenex.ecd.ui.outline;

import java.util.ArrayList;
import java.util.List;

/**
 * One COBOL structure of the outline: a program, division, section, paragraph, copy statement or
 * other element of the compiler's <code>.omap</code> file.
 */
public class CobolOutlineElement {

	private static final CobolOutlineElement[] NONE = new CobolOutlineElement[0];

	private final CobolOutlineElement parent;
	private final String type;
	private final String name;
	private final int line;
	private final String extraInfo;
	private final List<CobolOutlineElement> children = new ArrayList<CobolOutlineElement>();

	/**
	 * @param type element code of the map, e.g. "PD" or "PARA"
	 * @param line 1-based source line
	 * @param extraInfo further data of the map line (for "CP" the copy file's path), or null
	 */
	CobolOutlineElement(CobolOutlineElement parent, String type, String name, int line, String extraInfo) {
		this.parent = parent;
		this.type = type;
		this.name = name;
		this.line = line;
		this.extraInfo = extraInfo;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public CobolOutlineElement[] getChildren() {
		return children.isEmpty() ? NONE : children.toArray(new CobolOutlineElement[children.size()]);
	}

	public CobolOutlineElement getParent() {
		return parent;
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getLine() {
		return line;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	@Override
	public String toString() {
		return type + ' ' + name + ':' + line;
	}
}
