package com.welbenex.ecs.exec;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import com.welbenex.debug.DataWatchPoint;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class of the compiled COBOL programs: file clean-up, error and dump support, SQL set-up.
 */
public abstract class CobolBase {
	/** Source line of the error being handled, for the debugger's display. */
	public String $X$_exceptionInfo = "";

	private boolean debugOn;
	private String[][] localNames;
	private Object abendTransaction;
	private Object abendTaskId;

	public boolean isDebugOn() {
		return debugOn;
	}

	public void setDebugOn(boolean on) {
		debugOn = on;
	}

	/** Connects the program's context to a database ("default" connection). */
	public void setSQLConnection(Context context, String user, String password, String url, String driver) {
		try {
			// Without a driver name, DriverManager chooses among the drivers it already knows.
			if (driver != null && !driver.isEmpty()) {
				Class.forName(driver);
			}
			Connection connection = DriverManager.getConnection(url, user, password);
			context.setSqlConnection("default", connection);
		} catch (ClassNotFoundException | SQLException e) {
			throw new CobolException("SQL connection to " + url + " failed", e);
		}
	}

	/**
	 * Adapts the text of an embedded SQL statement to the connected database: a trailing
	 * isolation clause (WITH UR/CS/RS/RR) and the special registers CURRENT DATE/TIME/TIMESTAMP
	 * are DB2 forms that other databases write differently.
	 */
	public static String _prepSqlStmt(Connection connection, String statement) throws SQLException {
		String product = connection.getMetaData().getDatabaseProductName();
		// Statements for DB2 pass unchanged. A null product name counts as not DB2.
		if (product != null && product.toUpperCase().startsWith("DB2")) {
			return statement;
		}
		// Only a clause at the very end is removed: "SELECT A FROM T WITH UR" becomes "SELECT A
		// FROM T". CURRENT TIMESTAMP becomes CURRENT_TIMESTAMP.
		return statement.replaceAll("(?i)\\s+WITH\\s+(UR|CS|RS|RR)\\s*$", "")
				.replaceAll("(?i)\\bCURRENT\\s+(DATE|TIMESTAMP|TIME)\\b", "CURRENT_$1");
	}

	/**
	 * Rewrites the DB2 scalar function CHAR(expr [, format]) for other databases as
	 * CAST(expr AS VARCHAR); the format argument (ISO, ...) has no counterpart and is dropped.
	 */
	public static String refactorCharFunction(Connection connection, String statement) throws SQLException {
		String product = connection.getMetaData().getDatabaseProductName();
		if (product != null && product.toUpperCase().startsWith("DB2")) {
			return statement;
		}
		// \b keeps VARCHAR( from matching. Blanks may stand before the parenthesis.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bCHAR\\s*\\(").matcher(statement);
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (m.find(pos)) {
			// A CHAR( right after AS is a type, as in CAST(X AS CHAR(10)), and is copied
			// unchanged.
			if (statement.substring(0, m.start()).matches("(?is).*\\bAS\\s+")) {
				out.append(statement, pos, m.end());
				pos = m.end();
				continue;
			}
			int depth = 1;
			int i = m.end();
			int comma = -1;
			char quote = 0;
			// Scans to the matching parenthesis, ignoring parentheses and commas inside quotes.
			// Only the first top-level comma ends the expression.
			for (; i < statement.length() && depth > 0; i++) {
				char c = statement.charAt(i);
				if (quote != 0) {
					quote = c == quote ? 0 : quote;
				} else if (c == '\'' || c == '"') {
					quote = c;
				} else if (c == '(') {
					depth++;
				} else if (c == ')') {
					depth--;
				} else if (c == ',' && depth == 1 && comma < 0) {
					comma = i;
				}
			}
			// With unbalanced parentheses, the rest of the statement is copied unchanged.
			if (depth > 0) {
				break;
			}
			// i is one past the closing parenthesis, so i - 1 leaves it out: CHAR(HIRE_DATE, ISO)
			// gives HIRE_DATE.
			String argument = statement.substring(m.end(), comma >= 0 ? comma : i - 1);
			// The argument is converted recursively: CHAR(CHAR(X)) becomes CAST(CAST(X AS VARCHAR)
			// AS VARCHAR).
			out.append(statement, pos, m.start()).append("CAST(")
					.append(refactorCharFunction(connection, argument).trim()).append(" AS VARCHAR)");
			pos = i;
		}
		return out.append(statement.substring(pos)).toString();
	}

	/** The paragraphs entered so far ("class:method"), for the stack of an abend dump. */
	private static final Set<String> paragraphs = ConcurrentHashMap.newKeySet();

	/**
	 * Called as a paragraph is entered: records the program's name table and the paragraph, whose
	 * frames then make up the COBOL stack of an abend dump.
	 */
	public void _abendStacker(Context context, String[][] localNameConverter) {
		// The latest paragraph's name table replaces the previous one.
		localNames = localNameConverter;
		// skip(1) passes over this method's own frame, so the caller's frame, the paragraph, is
		// recorded.
		StackWalker.getInstance().walk(s -> s.skip(1).findFirst())
				.ifPresent(f -> paragraphs.add(f.getClassName() + ":" + f.getMethodName()));
	}

	/** Closes the files of a FILE SECTION that are still open. */
	public void _closeFiles(Section fileSection, Context context) {
		if (fileSection == null) {
			return;
		}
		// getFields sees public fields only, inherited ones included.
		for (Field f : fileSection.getClass().getFields()) {
			if (RecordFile.class.isAssignableFrom(f.getType())) {
				try {
					RecordFile file = (RecordFile) f.get(fileSection);
					// Files never opened or already closed are skipped, so calling this twice is
					// harmless.
					if (file != null && file.isOpen()) {
						file.close();
					}
				} catch (IllegalAccessException e) {
					// public fields only
				}
			}
		}
	}

	/**
	 * Debugger hook, called as a paragraph is entered: puts the data watch points the debugger
	 * listed for this program on their items, then checks the watched items for a change.
	 */
	public void _debug_loadWatchpoints(String programName) {
		if (programName == null) {
			return;
		}
		DataWatchPoint watchpoints = DataWatchPoint.getInstance();
		for (String[] e : watchpoints.getLaunchEntries(programName)) {
			// The entry holds the variable name, subscripts, enabled flag, kind and value, in that
			// order.
			Object item = _debug_getCobolHoverVariable(e[0], "");
			if (item instanceof Variable) {
				Variable v = e[1].isEmpty() ? (Variable) item : ((Variable) item).idx(e[1]);
				// A disabled entry removes the watch, so switching it off takes effect at the next
				// paragraph.
				if (!Boolean.parseBoolean(e[2])) {
					watchpoints.removeWatch(v);
				} else if (!watchpoints.isWatched(v)) {
					v.setWatchpointBreak(Integer.parseInt(e[3]), e[4]);
				}
			}
		}
		// Runs even when this program lists no entries, because watched items of other programs
		// are checked too.
		watchpoints.check();
	}

	// ---------------------------------------------------------------- debugger support
	// Called by the IDE's debugger inside the running program (JDI method invocation). The
	// program's storage sections are its fields wrk, lnk, fil and their public data item fields.

	private static final String[][] SECTIONS = { { "wrk", "Working-Storage Variables" }, { "lnk", "Linkage Variables" },
			{ "fil", "File Section" } };

	/** The debugger's thread stops here when it starts an evaluation; nothing to do. */
	public void returnCobolExcepToIDE(boolean evaluating, String caller) {
	}

	/** Break point hook of NEXT SENTENCE. */
	public void _debug_Next_Sentence() {
	}

	/** The CICS HANDLE CONDITION breaks of the program; this runtime keeps none. */
	public String _debug_getCICSConditionalBreaks() {
		return "";
	}

	/** The data watch points of the run unit. */
	public Object _debug_getWatchpointSet() {
		return DataWatchPoint.getInstance();
	}

	/** The source line of the error being handled, or 0. */
	public int _debug_getException() {
		try {
			// A text that is not a line number gives 0.
			return Integer.parseInt($X$_exceptionInfo.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private Object section(String field) {
		try {
			// Public fields only. A program without the section gives null.
			return getClass().getField(field).get(this);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/**
	 * The level-01 (and 77) items of a section, in declaration order. They are put in order as they
	 * are found, with no comparator: a lambda here would be a class of CobolBase loaded at the
	 * debugger's first call, and while a breakpoint is set on CobolBase (the abend replay's) the
	 * class-prepare event of that load waits for the debugger thread that makes the call.
	 */
	private List<Variable> level01s(Object section) {
		List<Variable> items = new ArrayList<>();
		if (section == null) {
			return items;
		}
		for (Field f : section.getClass().getFields()) {
			if (Variable.class.isAssignableFrom(f.getType())) {
				try {
					Variable v = (Variable) f.get(section);
					// An item without a parent but with a name is level 01. An item reached
					// through two fields is listed once.
					if (v != null && v.parent == null && v.name != null && !items.contains(v)) {
						int i = items.size();
						// Insertion by declaration offset, after every item whose offset is not
						// greater, so equal offsets keep field order: offsets arriving as 10, 0, 5
						// end up as 0, 5, 10.
						while (i > 0 && items.get(i - 1).declOffset > v.declOffset) {
							i--;
						}
						items.add(i, v);
					}
				} catch (IllegalAccessException e) {
					// public fields only
				}
			}
		}
		return items;
	}

	/** Every named data item of the program with its section's field name. */
	private Map<Variable, String> allItems() {
		// Keeps the section order wrk, lnk, fil and the declaration order within each section.
		Map<Variable, String> items = new LinkedHashMap<>();
		for (String[] sec : SECTIONS) {
			for (Variable v : level01s(section(sec[0]))) {
				addTree(v, sec[0], items);
			}
		}
		return items;
	}

	private static void addTree(Variable v, String section, Map<Variable, String> items) {
		// Items without a name are left out, but their named children are still listed.
		if (v.name != null) {
			items.put(v, section);
		}
		for (Variable c = v.firstChild; c != null; c = c.nextSibling) {
			addTree(c, section, items);
		}
	}

	/**
	 * The items of a section display name ("Working-Storage Variables", "Linkage Variables",
	 * "File Section"): mode 0 their names ("01$NAME"; in the file section "01$FILE$RECORD"), mode
	 * 1 the items, in the same order.
	 */
	public Object[] _debug_getCobolSection01s(String sectionName, int mode) {
		List<Object> out = new ArrayList<>();
		for (String[] sec : SECTIONS) {
			if (!sec[1].equalsIgnoreCase(sectionName)) {
				continue;
			}
			Object section = section(sec[0]);
			for (Variable v : level01s(section)) {
				if (mode != 0) {
					out.add(v);
				} else if (sec[0].equals("fil")) {
					// A record of the file section shows as 01$EMP-FILE$EMP-REC.
					out.add("01$" + fileOf(section, v) + "$" + v.getName());
				} else {
					out.add("01$" + v.getName());
				}
			}
		}
		return out.toArray();
	}

	/** The file of a record in the file section: the RecordFile field its record field is named after. */
	private static String fileOf(Object section, Variable record) {
		for (Field f : section.getClass().getFields()) {
			try {
				// The record is matched by identity with the field's value.
				if (f.get(section) == record) {
					String n = f.getName();
					int of = n.toUpperCase().lastIndexOf("_OF_");
					// Takes the part after the last _OF_, upper case with - for _:
					// emp_rec_of_emp_file gives EMP-FILE.
					return (of >= 0 ? n.substring(of + 4) : n).toUpperCase().replace('_', '-');
				}
			} catch (IllegalAccessException e) {
				// public fields only
			}
		}
		return "";
	}

	/** The file object (RecordFile) of a file name of the file section, or null. */
	public Object _debug_getFileObject(String fileName) {
		Object fil = section("fil");
		if (fil == null) {
			return null;
		}
		for (Field f : fil.getClass().getFields()) {
			// COBOL names use - where field names use _, compared in any case: EMP-FILE finds
			// emp_file.
			if (RecordFile.class.isAssignableFrom(f.getType()) && f.getName().equalsIgnoreCase(fileName.replace('-', '_'))) {
				try {
					return f.get(fil);
				} catch (IllegalAccessException e) {
					return null;
				}
			}
		}
		return null;
	}

	/** The section (Wrk, Lnk, Fil) declaring an item given by its qualified name, or "". */
	public String _debug_getCobolSection(String qualifiedName) {
		Variable v = find(qualifiedName);
		if (v == null) {
			return "";
		}
		// find returns only items of allItems, so field is never null here. wrk gives Wrk.
		String field = allItems().get(v);
		return Character.toUpperCase(field.charAt(0)) + field.substring(1);
	}

	/** Whether a name stands for something other than a data item (an object reference). */
	public boolean _debug_isObjectRefVariable(String name) {
		return find(name) == null && _debug_getCobolHoverVariable(name, "") != null;
	}

	/** The program's constants ("NAME:value"): its public static final fields that are not internal. */
	public String[] _debug_getConstantsInfo() {
		List<String> out = new ArrayList<>();
		for (Field f : getClass().getDeclaredFields()) {
			int m = f.getModifiers();
			// Names starting with _ are internal. Only primitive and String constants are listed.
			if (Modifier.isPublic(m) && Modifier.isStatic(m) && Modifier.isFinal(m) && !f.getName().startsWith("_")
					&& (f.getType().isPrimitive() || f.getType() == String.class)) {
				try {
					out.add(f.getName() + ":" + f.get(null));
				} catch (IllegalAccessException e) {
					// public fields only
				}
			}
		}
		return out.toArray(new String[0]);
	}

	/** The qualified names of the data items whose name starts with the text (any case), sorted. */
	public Object[] _debug_getCobolNames(String prefix) {
		// A null prefix matches every item.
		String p = prefix == null ? "" : prefix.trim().toUpperCase();
		TreeSet<String> names = new TreeSet<>();
		for (Variable v : allItems().keySet()) {
			if (v.getName().toUpperCase().startsWith(p)) {
				// The sorted set also collapses duplicate qualified names.
				names.add(v.getQualifiedName());
			}
		}
		return names.toArray();
	}

	/**
	 * The data item a name stands for: a data item field of a section ("emp_name"), or a COBOL
	 * name, qualified or not ("EMP-NAME", "emp-name of emp-rec", "EMP-NAME_of_EMP-REC"); null when
	 * none or when the name is ambiguous.
	 */
	public Object _debug_getCobolHoverVariable(String name, String access) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		for (String[] sec : SECTIONS) {
			Object section = section(sec[0]);
			if (section != null) {
				try {
					// A section field with exactly that name wins over a COBOL name lookup.
					Object v = section.getClass().getField(name).get(section);
					if (v != null) {
						return v;
					}
				} catch (ReflectiveOperationException e) {
					// not a field of this section
				}
			}
		}
		return find(name);
	}

	private Variable find(String name) {
		// _ and - count as the same and case is ignored. The whole name is tried before splitting:
		// EMP-NAME_of_EMP-REC splits into EMP-NAME and EMP-REC.
		String n = name.trim().toUpperCase().replace('_', '-');
		Variable whole = find(new String[] { n });
		return whole != null ? whole : find(n.split("\\s+OF\\s+|-OF-"));
	}

	private Variable find(String[] qualifiers) {
		Variable found = null;
		for (Variable v : allItems().keySet()) {
			// The first qualifier names the item, and the rest must name its ancestors from inner
			// to outer. Levels in between may be skipped.
			if (!v.name.equalsIgnoreCase(qualifiers[0].trim())) {
				continue;
			}
			Variable p = v.parent;
			int q = 1;
			for (; p != null && q < qualifiers.length; p = p.parent) {
				if (p.name != null && p.name.equalsIgnoreCase(qualifiers[q].trim())) {
					q++;
				}
			}
			// A second item matching every qualifier makes the name ambiguous and gives null.
			if (q == qualifiers.length) {
				if (found != null) {
					return null;
				}
				found = v;
			}
		}
		return found;
	}

	/** The line of this program's source at which the error was raised, or 0. */
	public int _debug_getExceptionLine(Throwable t) {
		for (StackTraceElement e : t.getStackTrace()) {
			// Frames of the program's nested classes count as its own. The innermost such frame
			// gives the line.
			if (e.getClassName().equals(getClass().getName()) || e.getClassName().startsWith(getClass().getName() + "$")) {
				return e.getLineNumber();
			}
		}
		return 0;
	}

	/** The error with its stack trace as text. */
	public String _debug_getExceptionString(Throwable t) {
		return CobolException.getDumpMessage(t);
	}

	/**
	 * Writes the first block of a dump, the one the abend analyser reads: "STK:" and the COBOL
	 * stack of the error, innermost first, "[PROGRAM:paragraph:javaLine, ...]" (the frames of the
	 * error's stack that are paragraphs).
	 */
	public void _dumpStackInfo(ObjectOutputStream out, Throwable t) throws IOException {
		List<String> stack = new ArrayList<>();
		// Lists only frames of methods _abendStacker recorded, innermost first. A null error gives
		// an empty stack.
		for (StackTraceElement e : t == null ? new StackTraceElement[0] : t.getStackTrace()) {
			if (paragraphs.contains(e.getClassName() + ":" + e.getMethodName())) {
				stack.add(e.getClassName() + ":" + e.getMethodName() + ":" + e.getLineNumber());
			}
		}
		// Two UTF strings; _loadSnapShot reads the STK: tag and then skips the list.
		out.writeUTF("STK:");
		out.writeUTF(stack.toString());
	}

	/** Writes a linkage item of a dump: its bytes, or nothing when it addresses no storage. */
	public void _lnkDataDump(Variable item, ObjectOutputStream out) throws IOException {
		// A linkage item without storage writes length 0 and no bytes, which keeps the stream
		// readable.
		byte[] data = item.getMemory() == null ? new byte[0] : item.getBytes();
		out.writeInt(data.length);
		out.write(data);
	}

	/** Ends a dump with the state of the context. */
	public void dumpSessionContexts(Context context, FileOutputStream file, ObjectOutputStream out, Throwable t)
			throws IOException {
		out.writeUTF("CTX:" + context);
	}

	/**
	 * Loads the storage of this program from the dump named by the parameter {@code snapshot} (the
	 * abend analyser's replay): the WRK:, FIL: and LNK: blocks that follow the program's PGM:
	 * block. Returns "" when loaded, else what failed.
	 */
	public String _loadSnapShot(Context context) {
		String file = RuntimeEnvironment.getGlobalParameter("snapshot");
		if (file == null) {
			return "No snapshot to load (-Dsnapshot is not set)";
		}
		String program = context.getProgramName();
		boolean ours = false;
		boolean found = false;
		// Blocks are read in file order. ours says whether the latest PGM: tag names this program,
		// so only the blocks up to the next PGM: are loaded.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			while (true) {
				String tag;
				try {
					tag = in.readUTF();
				} catch (EOFException e) {
					break;
				}
				if (tag.startsWith("STK:")) {
					in.readUTF();
				} else if (tag.startsWith("PGM:")) {
					// Program names are compared in any case.
					ours = tag.substring(4).equalsIgnoreCase(program);
					found |= ours;
				} else if (tag.startsWith("WRK:") || tag.startsWith("FIL:") || tag.startsWith("LNK:")) {
					// WRK: and FIL: blocks carry a name before the length. LNK: blocks start with
					// the length, as _lnkDataDump writes them.
					if (!tag.startsWith("LNK:")) {
						in.readUTF(); // the block's name (Memory.writeExternal)
					}
					// The bytes are read for every program's block as well, to keep the stream in
					// step.
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (ours) {
						// WRK:, FIL: and LNK: map to the fields wrk, fil and lnk.
						Object section = section(tag.substring(0, 3).toLowerCase());
						if (!(section instanceof Section)) {
							// A missing section ends the load; sections loaded before it stay
							// loaded.
							return "Program " + program + " has no " + tag.substring(0, 3) + " section for the snapshot " + file;
						}
						((Section) section)._loadRawMemory(data);
					}
				}
			}
		} catch (IOException e) {
			return "Snapshot " + file + " cannot be read: " + e;
		}
		return found ? "" : "Snapshot " + file + " holds no data of program " + program;
	}

	/** Ties abends of this program to the transaction and task that run it. */
	public void _etpAbendInit(Object transactionEnvironment, Context context, Object taskId) {
		abendTransaction = transactionEnvironment;
		abendTaskId = taskId;
	}
}
