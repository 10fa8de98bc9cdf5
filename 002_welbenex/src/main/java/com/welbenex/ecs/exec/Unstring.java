package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * UNSTRING source DELIMITED BY d1 OR d2 ... INTO r1 r2 ...: each receiver gets the text up to the
 * nearest delimiter (the first one listed wins a tie), the rest after the last delimiter found.
 * WITH POINTER starts the scan at the pointer's (1-based) position and leaves it one past the last
 * character examined; TALLYING IN adds the number of receivers filled to its count.
 */
public class Unstring {
	private final Variable source;
	private final List<String> delimiters = new ArrayList<>();
	private final List<Variable> receivers = new ArrayList<>();
	private Variable pointer;
	private Variable tallying;

	private Unstring(Variable source) {
		this.source = source;
	}

	public static Unstring unstring(Variable source, Object pointer, Object tallying) {
		Unstring u = new Unstring(source);
		u.pointer = (Variable) pointer;
		u.tallying = (Variable) tallying;
		return u;
	}

	public Unstring delimited(String delimiter) {
		delimiters.add(delimiter);
		return this;
	}

	public Unstring into(Variable receiver) {
		receivers.add(receiver);
		return this;
	}

	public void end() {
		String text = source.toText();
		int pos = pointer == null ? 0 : pointer.toInt() - 1;
		int filled = 0;
		for (Variable receiver : receivers) {
			if (pos >= text.length()) {
				break;
			}
			int found = -1;
			String delim = "";
			for (String d : delimiters) {
				int i = text.indexOf(d, pos);
				if (i >= 0 && (found < 0 || i < found)) {
					found = i;
					delim = d;
				}
			}
			int end = found >= 0 ? found : text.length();
			receiver.move(text.substring(pos, end));
			pos = end + delim.length();
			filled++;
		}
		if (pointer != null) pointer.fromInt(pos + 1);
		if (tallying != null) tallying.fromInt(tallying.toInt() + filled);
	}
}
