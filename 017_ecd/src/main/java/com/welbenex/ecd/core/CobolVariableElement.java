package com.welbenex.ecd.core;

import java.util.ArrayList;

/**
 * A node of the data-item tree read from the variable section of a SMAP: the COBOL name, the Java
 * name the compiler gave it and its PICTURE. Program and section nodes carry a name only.
 */
public class CobolVariableElement {

	private final CobolVariableElement parent;
	private final char[] name;
	private final char[] javaName;
	private final char[] picString;
	private final boolean filler;
	private final boolean flag;
	private final int value;
	/**
	 * Null until the first addChild; getChildren then answers an empty array, never null.
	 */
	private ArrayList<CobolVariableElement> children;

	public CobolVariableElement(CobolVariableElement parent, char[] name) {
		// Program and section nodes carry no Java name and no PICTURE, are not filler, and have
		// value 0.
		this(parent, name, null, null, false, false, 0);
	}

	public CobolVariableElement(CobolVariableElement parent, char[] name, char[] javaName, char[] picString,
			boolean filler, boolean flag, int value) {
		this.parent = parent;
		this.name = name;
		this.javaName = javaName;
		this.picString = picString;
		this.filler = filler;
		this.flag = flag;
		this.value = value;
	}

	public void addChild(CobolVariableElement child) {
		if (children == null) {
			children = new ArrayList<CobolVariableElement>();
		}
		children.add(child);
	}

	/**
	 * Answers a new array on every call, so changing it leaves this node's children as they are.
	 */
	public CobolVariableElement[] getChildren() {
		return children == null ? new CobolVariableElement[0] : children.toArray(new CobolVariableElement[children.size()]);
	}

	public boolean hasChildren() {
		return children != null && !children.isEmpty();
	}

	public CobolVariableElement getParent() {
		return parent;
	}

	public char[] getName() {
		return name;
	}

	public char[] getjavaName() {
		return javaName;
	}

	public char[] getPicString() {
		return picString;
	}

	public boolean isFiller() {
		return filler;
	}
}
