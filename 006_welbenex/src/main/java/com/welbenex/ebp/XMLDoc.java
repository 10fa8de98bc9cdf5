package com.welbenex.ebp;

import java.util.Date;

/**
 * Reader of the object-store text written by the repr() methods: a sequence of
 * &lt;tag&gt;value&lt;/tag&gt; elements, where a value is plain text, a CDATA section or again a
 * sequence of elements. nextTag() gives the name of the next element; one of the next... reads
 * then takes its value (nextString() reads it without taking it: it may be read again, as
 * JobOutput does with the return code). A value that is not taken is skipped by the following
 * nextTag().
 */
public class XMLDoc {

	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";

	private final String doc;
	private int pos = 0;
	// the element named by the last nextTag() whose value has not been read yet
	private String pendingTag = null;
	private boolean pendingEmpty = false;

	public XMLDoc(String doc) {
		// A null document reads as empty: hasNext() is false and nextTag() gives null.
		this.doc = doc == null ? "" : doc;
	}

	public boolean hasNext() {
		skipPending();
		int lt = doc.indexOf('<', pos);
		// False at an end tag, so reading stops at the end of the enclosing element.
		return lt >= 0 && !doc.startsWith("</", lt);
	}

	/**
	 * @return the name of the next element, or null when there is none or it is broken
	 */
	public String nextTag() {
		skipPending();
		int lt = doc.indexOf('<', pos);
		// Returning null here also moves to the end, so every later call gives null as well.
		if (lt < 0 || doc.startsWith("</", lt)) {
			pos = doc.length();
			return null;
		}
		int gt = doc.indexOf('>', lt);
		if (gt < 0) {
			pos = doc.length();
			return null;
		}
		String name = doc.substring(lt + 1, gt).trim();
		// "<a/>" has an empty value and nothing to skip.
		pendingEmpty = name.endsWith("/");
		if (pendingEmpty) {
			name = name.substring(0, name.length() - 1).trim();
		}
		// "<>" or "</>" make the rest of the document unreadable.
		if (name.isEmpty()) {
			pos = doc.length();
			return null;
		}
		pos = gt + 1;
		pendingTag = name;
		return name;
	}

	/**
	 * @return the text of the element (CDATA unwrapped), or null when it holds elements or the
	 *         text written for a null value; an element holding elements stays unread
	 */
	public String nextString() {
		if (pendingTag == null) {
			return null;
		}
		if (pendingEmpty) {
			// A self-closing element reads as "", not null.
			return "";
		}
		// pos does not move, so the value stays pending and can be read again.
		String raw = doc.substring(pos, findEnd());
		if (raw.startsWith("<") && !raw.startsWith(CDATA_START)) {
			return null;
		}
		String text = unwrap(raw);
		// The text "null" reads as null, so a stored string "null" cannot be told apart from a
		// null value.
		return "null".equals(text) ? null : text;
	}

	/**
	 * @return the element's value as a number, or null (and the value stays unread) when it is none
	 */
	public Integer nextInteger() {
		if (pendingTag == null || pendingEmpty) {
			return null;
		}
		int end = findEnd();
		try {
			// For example, "<id> 42 </id>" gives 42. Non-numeric or out-of-range text gives null,
			// and the value stays pending.
			Integer value = Integer.valueOf(unwrap(doc.substring(pos, end)).trim());
			consume(end);
			return value;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public boolean nextBoolean() {
		String text = nextString();
		// Only "true" (any case, blanks trimmed) gives true; a missing or nested value gives
		// false.
		return text != null && Boolean.parseBoolean(text.trim());
	}

	/**
	 * @return the element's value read in the format of EBP.getTimestamp, or null
	 */
	public Date nextTimestamp() {
		String text = nextString();
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		return EBP.parseTimestamp(text.trim());
	}

	/**
	 * @return the elements inside the current element as a document of their own
	 */
	public XMLDoc nextXMLDoc() {
		if (pendingTag == null) {
			return null;
		}
		if (pendingEmpty) {
			// A self-closing element gives an empty document.
			pendingTag = null;
			return new XMLDoc("");
		}
		int end = findEnd();
		// The sub-document holds only the content, without the end tag.
		XMLDoc sub = new XMLDoc(doc.substring(pos, end));
		consume(end);
		return sub;
	}

	private void skipPending() {
		if (pendingTag != null) {
			if (pendingEmpty) {
				pendingTag = null;
			} else {
				consume(findEnd());
			}
		}
	}

	private void consume(int contentEnd) {
		String endTag = "</" + pendingTag + ">";
		// The min keeps pos in range when findEnd() reached the end of the document because the
		// end tag was missing.
		pos = Math.min(doc.length(), contentEnd + endTag.length());
		pendingTag = null;
	}

	private static String unwrap(String raw) {
		if (raw.startsWith(CDATA_START)) {
			int end = raw.lastIndexOf(CDATA_END);
			// Without "]]>" everything after the CDATA start is taken.
			return end >= CDATA_START.length() ? raw.substring(CDATA_START.length(), end)
					: raw.substring(CDATA_START.length());
		}
		return raw;
	}

	// end of the content of the pending element, past CDATA sections and nested elements of the
	// same name; the end of the document when the end tag is missing
	private int findEnd() {
		// Only an exact "<name>" counts as nested: in "<a><a>x</a></a>" the content ends before
		// the second "</a>", and a "</a>" inside CDATA is not taken as the end.
		String open = "<" + pendingTag + ">";
		String close = "</" + pendingTag + ">";
		int depth = 0;
		int i = pos;
		while (i < doc.length()) {
			if (doc.startsWith(CDATA_START, i)) {
				int e = doc.indexOf(CDATA_END, i + CDATA_START.length());
				if (e < 0) {
					return doc.length();
				}
				i = e + CDATA_END.length();
			} else if (doc.startsWith(close, i)) {
				if (depth == 0) {
					return i;
				}
				depth--;
				i += close.length();
			} else if (doc.startsWith(open, i)) {
				depth++;
				i += open.length();
			} else {
				i++;
			}
		}
		return doc.length();
	}
}
