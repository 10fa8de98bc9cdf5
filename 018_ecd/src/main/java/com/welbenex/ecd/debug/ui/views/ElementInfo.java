package com.welbenex.ecd.debug.ui.views;

import com.welbenex.ecd.debug.core.ICobolVariable;

import java.util.ArrayList;

import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaObject;

/**
 * What a row of the COBOL Variables, Monitor and Context views stands for: the data item in the
 * debuggee (or the section variable, or a label), its subscripts and how it may be shown and
 * edited. The Monitor view saves its rows with serialize and restores them with deserialize.
 */
public class ElementInfo {

	/** watchpoint variable type of a POINTER item (com.welbenex.ecs.exec.DataPointer) */
	public static final String dataPointerId = "DataPointer"; //$NON-NLS-1$

	/** the debuggee object, the section variable, or a label such as "Constants" */
	public Object varData;
	public String name;
	public String fileName;
	/** number of subscripts and their values, outermost first */
	public int dim;
	public ArrayList<Integer> idxVal = new ArrayList<Integer>();
	public int occursVal;
	/** occurrence range of a cluster row */
	public int start;
	public int end;
	public long lastUpdate;

	public boolean isCobol;
	public boolean isVariable;
	public boolean isGroup;
	public boolean isOccurs;
	public boolean isIndexed;
	public boolean isCluster;
	public boolean is88;
	public boolean isFile;
	public boolean isObject;
	public boolean isInit;
	public boolean isEdit = true;

	public ElementInfo() {
	}

	public ElementInfo(String label) {
		varData = label;
	}

	public ElementInfo(IJavaObject object) {
		varData = object;
	}

	public ElementInfo(IVariable variable) {
		varData = variable;
	}

	public ElementInfo(ICobolVariable variable) {
		varData = variable;
	}

	public ElementInfo(ElementInfo other) {
		varData = other.varData;
		name = other.name;
		fileName = other.fileName;
		dim = other.dim;
		// Copying the list keeps the two rows from sharing their subscripts.
		idxVal = cloneObject(other.idxVal);
		occursVal = other.occursVal;
		start = other.start;
		end = other.end;
		lastUpdate = other.lastUpdate;
		isCobol = other.isCobol;
		isVariable = other.isVariable;
		isGroup = other.isGroup;
		isOccurs = other.isOccurs;
		isIndexed = other.isIndexed;
		isCluster = other.isCluster;
		is88 = other.is88;
		isFile = other.isFile;
		isObject = other.isObject;
		isInit = other.isInit;
		isEdit = other.isEdit;
	}

	public static ArrayList<Integer> cloneObject(ArrayList<Integer> list) {
		// A null list gives an empty one.
		return list == null ? new ArrayList<Integer>() : new ArrayList<Integer>(list);
	}

	/** The row as the Monitor view shows it: a copy of this one, not yet loaded. */
	public ElementInfo returnMonitor() {
		ElementInfo copy = new ElementInfo(this);
		// isInit false makes the Monitor view load the copy afresh; all other fields are kept.
		copy.isInit = false;
		return copy;
	}

	/**
	 * This row as text, for the saved monitor list: the item's name, then the flags and
	 * subscripts, separated by "|" (the name comes first and may be given back by deserialize).
	 */
	public String serialize(String itemName) {
		// The format is name|flags|dim|occursVal|start|end|subscripts|fileName. A COBOL editable
		// variable WS-A with one subscript 3 and no file gives "WS-A|1100000001|1|0|0|0|3|".
		// itemName and fileName must not contain '|'.
		StringBuilder sb = new StringBuilder(itemName == null ? "" : itemName); //$NON-NLS-1$
		// varData, name, lastUpdate and isInit are not written.
		sb.append('|').append(flags()).append('|').append(dim).append('|').append(occursVal).append('|').append(start)
				.append('|').append(end).append('|');
		for (int i = 0; i < idxVal.size(); i++) {
			sb.append(i == 0 ? "" : ",").append(idxVal.get(i)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// A null fileName is written as empty and read back as null.
		sb.append('|').append(fileName == null ? "" : fileName); //$NON-NLS-1$
		return sb.toString();
	}

	/** Restores the fields written by serialize and returns the item's name. */
	public String deserialize(String text) {
		// Limit -1 keeps trailing empty fields, so an empty fileName still gives eight parts.
		String[] p = text.split("\\|", -1); //$NON-NLS-1$
		if (p.length < 8) {
			// With fewer than eight fields only the name is given back, and every field keeps its
			// value.
			return p[0];
		}
		String f = p[1];
		// The flag field needs at least ten characters, in the order flags() writes them.
		isCobol = f.charAt(0) == '1';
		isVariable = f.charAt(1) == '1';
		isGroup = f.charAt(2) == '1';
		isOccurs = f.charAt(3) == '1';
		isIndexed = f.charAt(4) == '1';
		isCluster = f.charAt(5) == '1';
		is88 = f.charAt(6) == '1';
		isFile = f.charAt(7) == '1';
		isObject = f.charAt(8) == '1';
		isEdit = f.charAt(9) == '1';
		dim = Integer.parseInt(p[2]);
		occursVal = Integer.parseInt(p[3]);
		start = Integer.parseInt(p[4]);
		end = Integer.parseInt(p[5]);
		idxVal = new ArrayList<Integer>();
		// An empty subscript field means no subscripts.
		if (!p[6].isEmpty()) {
			for (String s : p[6].split(",")) { //$NON-NLS-1$
				idxVal.add(Integer.valueOf(s));
			}
		}
		fileName = p[7].isEmpty() ? null : p[7];
		return p[0];
	}

	private String flags() {
		// This order must match the order deserialize reads the characters in.
		boolean[] b = { isCobol, isVariable, isGroup, isOccurs, isIndexed, isCluster, is88, isFile, isObject, isEdit };
		StringBuilder sb = new StringBuilder();
		for (boolean x : b) {
			sb.append(x ? '1' : '0');
		}
		return sb.toString();
	}
}
