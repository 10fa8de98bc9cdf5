package com.welbenex.ecd.ui.outline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.welbenex.ecd.core.CobolCore;

/**
 * Builds the outline tree of a COBOL source from the <code>.omap</code> file the compiler writes
 * for it, and caches it until the map changes. Each map line is <code>CODE#name#line[#extra]</code>.
 * Programs (ID ... EP, nested when a program starts before the open one ends) hold divisions
 * (ED, DD, PD), divisions hold declaratives (DEC ... EDEC) and sections (SEC and the other section
 * codes), and sections hold paragraphs (PARA), entries, copy statements (CP, whose extra field is
 * the copy file) and the remaining single elements.
 */
public class CobolOutlineModel {

	/** Root element type: the source file itself. */
	public static final String FILE = "FILE"; //$NON-NLS-1$

	private static final int PROGRAM = 1;
	private static final int DIVISION = 2;
	private static final int DECLARATIVES = 3;
	private static final int SECTION = 4;
	private static final int LEAF = 5;
	private static final Set<String> DIVISIONS = new HashSet<String>(Arrays.asList("ED", "DD", "PD")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final Set<String> LEAVES = new HashSet<String>(
			Arrays.asList("PARA", "ENT", "CP", "PID", "SC", "OC", "SN")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$

	/** A cached model and the time stamp of the map it was read from. */
	private static final class Entry {
		final CobolOutlineElement root;
		final long mapTime;

		Entry(CobolOutlineElement root, long mapTime) {
			this.root = root;
			this.mapTime = mapTime;
		}
	}

	private static final Map<File, Entry> models = new HashMap<File, Entry>();
	private static final Map<CobolOutlineElement, File> sources = new HashMap<CobolOutlineElement, File>();

	private CobolOutlineModel() {
	}

	private static int level(String type) {
		if ("ID".equals(type)) { //$NON-NLS-1$
			return PROGRAM;
		}
		if (DIVISIONS.contains(type)) {
			return DIVISION;
		}
		if ("DEC".equals(type)) { //$NON-NLS-1$
			return DECLARATIVES;
		}
		return LEAVES.contains(type) ? LEAF : SECTION;
	}

	/**
	 * The outline of a source read from its map, or null if the map cannot be read.
	 */
	public static synchronized CobolOutlineElement createModel(File sourceFile, File omapFile) {
		Entry entry = models.get(sourceFile);
		if (entry != null && entry.mapTime == omapFile.lastModified()) {
			return entry.root;
		}
		remove(sourceFile);
		CobolOutlineElement root = new CobolOutlineElement(null, FILE, sourceFile.getName(), 0, sourceFile.getAbsolutePath());
		Deque<CobolOutlineElement> stack = new ArrayDeque<CobolOutlineElement>();
		Deque<Integer> stackLevels = new ArrayDeque<Integer>();
		stack.push(root);
		stackLevels.push(0);
		try (BufferedReader in = new BufferedReader(new FileReader(omapFile))) {
			String text;
			while ((text = in.readLine()) != null) {
				if (text.trim().isEmpty()) {
					continue;
				}
				String[] items = text.split("#"); //$NON-NLS-1$
				String type = items[0];
				if ("EP".equals(type) || "EDEC".equals(type)) { //$NON-NLS-1$ //$NON-NLS-2$
					// close the program, or the declaratives, with what is open inside it
					String opener = "EP".equals(type) ? "ID" : "DEC"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					while (stack.size() > 1) {
						CobolOutlineElement closed = stack.pop();
						stackLevels.pop();
						if (opener.equals(closed.getType())) {
							break;
						}
					}
					continue;
				}
				String name = items.length > 1 ? items[1] : ""; //$NON-NLS-1$
				int line = items.length > 2 ? Integer.parseInt(items[2].trim()) : 0;
				String extra = items.length > 3 ? items[3] : null;
				int level = level(type);
				if (level == LEAF) {
					new CobolOutlineElement(stack.peek(), type, name, line, extra);
					continue;
				}
				// a program starting inside an open one is nested in it
				while (level == PROGRAM ? stackLevels.peek() > PROGRAM : stackLevels.peek() >= level) {
					stack.pop();
					stackLevels.pop();
				}
				CobolOutlineElement element = new CobolOutlineElement(stack.peek(), type, name, line, extra);
				stack.push(element);
				stackLevels.push(level);
			}
		} catch (IOException | RuntimeException e) {
			CobolCore.log(e);
			return null;
		}
		models.put(sourceFile, new Entry(root, omapFile.lastModified()));
		sources.put(root, sourceFile);
		return root;
	}

	/** The source file of an outline root, or null. */
	public static synchronized File getModelFile(CobolOutlineElement root) {
		return sources.get(root);
	}

	/** Drops the cached outline of a source. */
	public static synchronized void remove(File sourceFile) {
		Entry entry = models.remove(sourceFile);
		if (entry != null) {
			sources.remove(entry.root);
		}
	}
}
