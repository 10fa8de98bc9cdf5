package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A JCL symbol (name and value) that is also the head of a list of symbols. The constructors
 * taking lists build a scope: a node without name of its own that looks names up in each list in
 * turn (the first list hides the later ones), so the lists are shared, not copied.
 */
public class NameValue implements Iterable<NameValue> {

	public enum SymType { PARAMETER, DYNAMICSYMBOL, STATICSYMBOL }

	public enum JobType { JCL, JCS }

	public String name;
	public SymType symType;
	public String stringValue;
	public Integer intValue;
	public Boolean boolValue;
	public LinkedList<String> listValue;
	/** The value is the symbol of this name (a symbolic still to be resolved). */
	public String idValue;

	private NameValue next;
	/** Lists looked up before this node's own list (the lists of a scope). */
	private LinkedList<NameValue> scopes;
	private JobType jobType;

	public NameValue(String name) {
		this(SymType.PARAMETER, name);
	}

	public NameValue(SymType type, String name) {
		this.symType = type;
		this.name = name;
	}

	/** Copy of one symbol (not of the rest of its list). */
	public NameValue(NameValue copy) {
		this.name = copy.name;
		this.symType = copy.symType;
		this.stringValue = copy.stringValue;
		this.intValue = copy.intValue;
		this.boolValue = copy.boolValue;
		// The list value is copied. The scope lists are shared and only the list holding them is
		// new. next is not copied.
		this.listValue = copy.listValue == null ? null : new LinkedList<>(copy.listValue);
		this.idValue = copy.idValue;
		this.jobType = copy.jobType;
		if (copy.scopes != null) this.scopes = new LinkedList<>(copy.scopes);
	}

	public NameValue(NameValue first, NameValue second) {
		this(first, second, null);
	}

	/** A scope over the given lists (any may be null); names are looked up in this order. */
	public NameValue(NameValue first, NameValue second, NameValue third) {
		this.scopes = new LinkedList<>();
		for (NameValue l : new NameValue[] { first, second, third }) {
			if (l != null) {
				scopes.add(l);
				// The scope takes the job type of the first given list that has one.
				if (jobType == null) jobType = l.jobType;
			}
		}
	}

	/** A list without symbols, to which lists can be appended. */
	public static NameValue emptyList() {
		return new NameValue(null, null, null);
	}

	private boolean isSymbol() {
		return name != null;
	}

	// ===================== values ===========================================

	private void clearValues() {
		stringValue = null;
		intValue = null;
		boolValue = null;
		listValue = null;
		idValue = null;
	}

	public NameValue set(String value) {
		// Each setter clears the other values first, so these methods leave at most one value
		// field set.
		clearValues();
		stringValue = value;
		return this;
	}

	public NameValue set(Integer value) {
		clearValues();
		intValue = value;
		return this;
	}

	public NameValue set(boolean value) {
		clearValues();
		boolValue = value;
		return this;
	}

	public NameValue set(LinkedList<String> value) {
		clearValues();
		listValue = value;
		return this;
	}

	public NameValue setID(String symbol) {
		clearValues();
		idValue = symbol != null && symbol.startsWith("&") ? symbol.substring(1) : symbol; // "&LR" names LR
		return this;
	}

	public boolean isString() {
		return stringValue != null;
	}

	public boolean isInteger() {
		return intValue != null;
	}

	public boolean isBoolean() {
		return boolValue != null;
	}

	public boolean hasValue() {
		return stringValue != null || intValue != null || boolValue != null || listValue != null || idValue != null;
	}

	/**
	 * The value as text; symbols in it are substituted from the given list (none when null).
	 */
	public String evaluate(NameValue symbols) {
		if (idValue != null) {
			// The reference stays as written, e.g. "&LR", when there are no symbols, the name is
			// unknown or it names this symbol itself.
			if (symbols == null) return "&" + idValue;
			NameValue ref = symbols.get(idValue);
			if (ref == null || ref == this) return "&" + idValue;
			return ref.evaluate(symbols);
		}
		if (stringValue != null) return symbols == null ? stringValue : symbols.replace(stringValue);
		if (intValue != null) return intValue.toString();
		if (boolValue != null) return boolValue ? "TRUE" : "FALSE";
		if (listValue != null) return String.join(" ", listValue);
		// A dynamic symbol without a stored value is computed now. Unknown names give the empty
		// string.
		if (symType == SymType.DYNAMICSYMBOL) {
			String dynamic = dynamicValue(name);
			if (dynamic != null) return dynamic;
		}
		return "";
	}

	/**
	 * The value of a dynamic system symbol at this moment; the names starting with L give local
	 * time, the others UTC. Null for a name that is not a date/time symbol.
	 */
	static String dynamicValue(String symbol) {
		if (symbol == null) return null;
		// A single "L" is taken as the name itself, not as local time. At 09:05:03, HHMMSS gives
		// "090503" and TIME "09.05.03". WDAY gives the first three letters of the English day
		// name, e.g. MON.
		boolean local = symbol.length() > 1 && symbol.charAt(0) == 'L';
		String key = local ? symbol.substring(1) : symbol;
		java.time.ZonedDateTime now = local ? java.time.ZonedDateTime.now() : java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC);
		switch (key) {
			case "DATE": return String.format("%02d.%03d", now.getYear() % 100, now.getDayOfYear());
			case "DAY": return String.format("%02d", now.getDayOfMonth());
			case "HHMMSS": return String.format("%02d%02d%02d", now.getHour(), now.getMinute(), now.getSecond());
			case "HR": return String.format("%02d", now.getHour());
			case "JDAY": return String.format("%03d", now.getDayOfYear());
			case "MIN": return String.format("%02d", now.getMinute());
			case "MON": return String.format("%02d", now.getMonthValue());
			case "SEC": return String.format("%02d", now.getSecond());
			case "TIME": return String.format("%02d.%02d.%02d", now.getHour(), now.getMinute(), now.getSecond());
			case "WDAY": return now.getDayOfWeek().name().substring(0, 3);
			case "YR2": return String.format("%02d", now.getYear() % 100);
			case "YR4": return String.format("%04d", now.getYear());
			case "YYMMDD": return String.format("%02d%02d%02d", now.getYear() % 100, now.getMonthValue(), now.getDayOfMonth());
			// SEQ always gives "0".
			case "SEQ": return "0";
			default: return null;
		}
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	// ===================== list =============================================

	public NameValue next() {
		return next;
	}

	private NameValue last() {
		NameValue l = this;
		while (l.next != null) l = l.next;
		return l;
	}

	/** Puts the given list after this one's last symbol; returns this (the new head). */
	public NameValue add(NameValue list) {
		if (list == null || list == this) return this;
		// If this node is already in the given list, linking would make a loop, so nothing is
		// appended.
		for (NameValue n = list; n != null; n = n.next) if (n == this) return this;
		// Appends to the end of the next chain only. This node's scopes are untouched.
		last().next = list;
		return this;
	}

	/** Same as {@link #add(NameValue)}: the given list follows this one. */
	public NameValue append(NameValue list) {
		return add(list);
	}

	/** The given list is looked up before this one. */
	public void prepend(NameValue list) {
		if (list == null) return;
		if (scopes == null) scopes = new LinkedList<>();
		// addFirst makes the newest prepended list hide the earlier ones.
		scopes.addFirst(list);
	}

	/** Drops the symbols that a symbol of the same name earlier in the list hides; returns this. */
	public NameValue trim() {
		Set<String> seen = new HashSet<>();
		NameValue prior = null;
		for (NameValue n = this; n != null; n = n.next) {
			// The head is always kept, and so are nameless scope nodes. Only the next chain is
			// trimmed, not the lists inside scopes.
			if (n.name != null && !seen.add(n.name) && prior != null) {
				prior.next = n.next;
			} else {
				prior = n;
			}
		}
		return this;
	}

	/** A copy of the whole list (scopes flattened, hidden symbols kept in order). */
	public NameValue duplicate() {
		NameValue head = null, tail = null;
		for (NameValue n : this) {
			NameValue c = new NameValue(n);
			// Scopes are dropped because the iteration already yielded their symbols. A list
			// without symbols, such as emptyList(), gives null.
			c.scopes = null;
			if (head == null) head = c;
			else tail.next = c;
			tail = c;
		}
		if (head != null) head.jobType = jobType;
		return head;
	}

	/** The first symbol of this name, or null. */
	public NameValue get(String symbol) {
		if (symbol == null) return null;
		for (NameValue n : this) {
			if (symbol.equals(n.name)) return n;
		}
		return null;
	}

	/** The symbol at the given position, or null. */
	public NameValue get(int index) {
		int i = 0;
		for (NameValue n : this) {
			if (i++ == index) return n;
		}
		return null;
	}

	public boolean contains(String symbol) {
		return get(symbol) != null;
	}

	/** Unlinks the symbols named like the given one from this list; returns the new head. */
	public NameValue findAndRemove(NameValue nv) {
		NameValue head = this;
		if (nv == null || nv.name == null) return head;
		while (head != null && nv.name.equals(head.name) && head.scopes == null) head = head.next;
		for (NameValue n = head; n != null && n.next != null;) {
			if (nv.name.equals(n.next.name)) n.next = n.next.next;
			else n = n.next;
		}
		return head;
	}

	@Override
	public Iterator<NameValue> iterator() {
		// This is a snapshot: changes made to the list after this call are not seen by the
		// iterator.
		List<NameValue> all = new ArrayList<>();
		collect(all);
		return all.iterator();
	}

	private void collect(List<NameValue> all) {
		for (NameValue n = this; n != null; n = n.next) {
			// A node's scopes come before its own symbol, which is what lets get() find scope
			// symbols first.
			if (n.scopes != null) for (NameValue s : n.scopes) s.collect(all);
			if (n.isSymbol()) all.add(n);
		}
	}

	// ===================== substitution =====================================

	private static boolean isSymbolChar(char c) {
		return Character.isLetterOrDigit(c) || c == '@' || c == '#' || c == '$' || c == '_';
	}

	/**
	 * Substitutes the symbols "&amp;NAME" (a period right after the name ends it and is dropped)
	 * with their values. Symbols not in the list, and "&amp;&amp;" (temporary dataset names), stay as
	 * written.
	 */
	public String replace(String text) {
		if (text == null || text.indexOf('&') < 0) return text;
		StringBuilder out = new StringBuilder();
		int i = 0;
		int len = text.length();
		while (i < len) {
			char c = text.charAt(i);
			if (c != '&') {
				out.append(c);
				i++;
				continue;
			}
			// "&&" is copied through whole so its second & does not start a symbol.
			if (i + 1 < len && text.charAt(i + 1) == '&') {
				out.append("&&");
				i += 2;
				continue;
			}
			int j = i + 1;
			while (j < len && isSymbolChar(text.charAt(j))) j++;
			String sym = text.substring(i + 1, j);
			// A lone &, or one followed by a non-symbol character, is kept as text.
			NameValue nv = sym.isEmpty() ? null : get(sym);
			if (nv == null || !nv.hasValue() && (nv.symType != SymType.DYNAMICSYMBOL || dynamicValue(nv.name) == null)) {
				// A known symbol without a value is removed together with its ending period, e.g.
				// "&A.X" gives "X".
				if (nv != null) {
					if (j < len && text.charAt(j) == '.') j++;
					i = j;
					continue;
				}
				out.append(text, i, j);
				i = j;
				continue;
			}
			// Only a reference is resolved against this list. A string value is inserted as it is,
			// not substituted again.
			String value = nv.idValue != null ? nv.evaluate(this) : nv.evaluate(null);
			// One pair of surrounding quotes is removed: "'AB'" gives AB.
			if (value != null && value.length() > 1 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
				value = value.substring(1, value.length() - 1);
			}
			out.append(value);
			// For example, "&A..DAT" with A=X gives "X.DAT".
			if (j < len && text.charAt(j) == '.') j++;
			i = j;
		}
		return out.toString();
	}

	/** Substitutes the symbols in the value of the given symbol; returns its new value. */
	public String replace(NameValue nv) {
		if (nv == null) return null;
		// Changes the given symbol's stored value in place.
		if (nv.stringValue != null) nv.stringValue = replace(nv.stringValue);
		return nv.stringValue;
	}

	/** A copy of the given list of text arrays with the symbols substituted. */
	public LinkedList<String[]> replace(LinkedList<String[]> list) {
		if (list == null) return null;
		LinkedList<String[]> out = new LinkedList<>();
		for (String[] a : list) {
			String[] b = new String[a.length];
			for (int k = 0; k < a.length; k++) b[k] = replace(a[k]);
			out.add(b);
		}
		return out;
	}

	/** A symbol's value; a scope's symbols as name=value pairs. */
	@Override
	public String toString() {
		// A named node prints only its own value, not the rest of its list.
		if (!isSymbol()) {
			StringBuilder b = new StringBuilder();
			for (NameValue n : this) b.append(b.length() == 0 ? "" : ",").append(n.name).append('=').append(n.evaluate(null));
			return b.toString();
		}
		return evaluate(null);
	}
}
