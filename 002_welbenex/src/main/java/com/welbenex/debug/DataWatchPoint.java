package com.welbenex.debug;

import com.welbenex.ecs.exec.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The data watch points of a run unit, set by an attached debugger. The debugger lists them per
 * program (addToLaunch), the programs put them on their data items when they enter a paragraph
 * (CobolBase._debug_loadWatchpoints), and a watched item whose value changed, or reached the value
 * asked for, calls fireWatchBreakEvent, where the debugger stops.
 */
public class DataWatchPoint {
	/** break when the item changes */
	public static final int BREAK_ON_CHANGE = 0;
	/** break when the item holds the given value */
	public static final int BREAK_ON_VALUE = 1;

	private static final DataWatchPoint INSTANCE = new DataWatchPoint();

	/** program name to its watch point entries: variable name, subscripts, enabled, kind, value */
	private final Map<String, List<String[]>> launchList = new LinkedHashMap<>();
	/** the items watched, in the order they were set */
	private final List<Variable> watched = new ArrayList<>();
	/**
	 * Identity map: items are matched by object, not by equals, so two items with equal contents
	 * are separate watches.
	 */
	private final Map<Variable, Watch> watches = new java.util.IdentityHashMap<>();
	/**
	 * Empty while no break is pending.
	 */
	private String currentBreak = "";

	private static final class Watch {
		final int kind;
		final String value;
		byte[] last;

		Watch(int kind, String value, byte[] last) {
			this.kind = kind;
			this.value = value;
			this.last = last;
		}
	}

	public static DataWatchPoint getInstance() {
		return INSTANCE;
	}

	public synchronized void addToLaunch(String program, String variable, String subscripts, String enabled, int kind,
			String value) {
		// Program names are stored upper case, so they match in any case.
		List<String[]> entries = launchList.computeIfAbsent(program.toUpperCase(), k -> new ArrayList<>());
		// Replaces an entry for the same variable (in any case) and the same subscripts.
		entries.removeIf(e -> e[0].equalsIgnoreCase(variable) && e[1].equals(subscripts));
		// Null subscripts are stored as empty. The kind is kept as text and parsed back in
		// _debug_loadWatchpoints.
		entries.add(new String[] { variable, subscripts == null ? "" : subscripts, enabled, String.valueOf(kind), value });
	}

	public synchronized void removeFromLaunch(String program, String variable, String subscripts) {
		List<String[]> entries = launchList.get(program.toUpperCase());
		if (entries != null) {
			entries.removeIf(e -> e[0].equalsIgnoreCase(variable) && e[1].equals(subscripts == null ? "" : subscripts));
		}
	}

	/** The watch point entries listed for a program: variable, subscripts, enabled, kind, value. */
	public synchronized List<String[]> getLaunchEntries(String program) {
		List<String[]> entries = launchList.get(program.toUpperCase());
		// A copy, so the caller can iterate without holding the lock.
		return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
	}

	public synchronized void setWatch(Variable item, int kind, String value) {
		// Setting a watch again keeps the item's place in the order.
		if (!watches.containsKey(item)) {
			watched.add(item);
		}
		// The current bytes become the baseline, so setting a watch never fires by itself.
		watches.put(item, new Watch(kind, value, item.getBytes()));
	}

	public synchronized void removeWatch(Variable item) {
		watches.remove(item);
		watched.remove(item);
	}

	public synchronized boolean isWatched(Variable item) {
		return watches.containsKey(item);
	}

	/**
	 * Checks the watched items: the first that changed (or holds the value asked for) becomes the
	 * current break and fireWatchBreakEvent is called.
	 */
	public void check() {
		Variable hit = null;
		synchronized (this) {
			// Items are checked in the order they were set, and only the first hit breaks. Items
			// after it are compared at the next check.
			for (Variable item : watched) {
				Watch w = watches.get(item);
				byte[] now = item.getBytes();
				boolean changed = !Arrays.equals(now, w.last);
				// The baseline moves on every check, so one change fires once, not at every later
				// check.
				w.last = now;
				// BREAK_ON_VALUE fires only when a change lands on the value asked for. Any other
				// kind fires on every change.
				if (changed && (w.kind != BREAK_ON_VALUE || item.compare(w.value) == 0)) {
					hit = item;
					break;
				}
			}
			if (hit != null) {
				currentBreak = hit.getQualifiedName();
			}
		}
		// Fired outside the lock, so a debugger stopped there can still call the synchronized
		// getters.
		if (hit != null) {
			fireWatchBreakEvent();
		}
	}

	/** The debugger stops here when a watched item changed. */
	public void fireWatchBreakEvent() {
	}

	public synchronized String getCurrentWatchpointBreak() {
		return currentBreak;
	}

	/** The debugger has shown the break. */
	public synchronized void resetWatchpointBreak() {
		currentBreak = "";
	}
}
