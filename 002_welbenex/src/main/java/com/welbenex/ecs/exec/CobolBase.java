package com.welbenex.ecs.exec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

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
		if (product != null && product.toUpperCase().startsWith("DB2")) {
			return statement;
		}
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
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\bCHAR\\s*\\(").matcher(statement);
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (m.find(pos)) {
			int depth = 1;
			int i = m.end();
			int comma = -1;
			char quote = 0;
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
			if (depth > 0) {
				break;
			}
			String argument = statement.substring(m.end(), comma >= 0 ? comma : i - 1);
			out.append(statement, pos, m.start()).append("CAST(")
					.append(refactorCharFunction(connection, argument).trim()).append(" AS VARCHAR)");
			pos = i;
		}
		return out.append(statement.substring(pos)).toString();
	}

	/** Records the program's name table for abend reports. */
	public void _abendStacker(Context context, String[][] localNameConverter) {
		localNames = localNameConverter;
	}

	/** Closes the files of a FILE SECTION that are still open. */
	public void _closeFiles(Section fileSection, Context context) {
		if (fileSection == null) {
			return;
		}
		for (Field f : fileSection.getClass().getFields()) {
			if (RecordFile.class.isAssignableFrom(f.getType())) {
				try {
					RecordFile file = (RecordFile) f.get(fileSection);
					if (file != null && file.isOpen()) {
						file.close();
					}
				} catch (IllegalAccessException e) {
					// public fields only
				}
			}
		}
	}

	/** Debugger hook: watch points of the program are loaded by the debugger, if one is attached. */
	public void _debug_loadWatchpoints(String programName) {
	}

	/** The line of this program's source at which the error was raised, or 0. */
	public int _debug_getExceptionLine(Throwable t) {
		for (StackTraceElement e : t.getStackTrace()) {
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

	/** Writes the error block of a dump. */
	public void _dumpStackInfo(ObjectOutputStream out, Throwable t) throws IOException {
		out.writeUTF("ERR:" + (t == null ? "" : CobolException.getDumpMessage(t)));
	}

	/** Writes a linkage item of a dump: its bytes, or nothing when it addresses no storage. */
	public void _lnkDataDump(Variable item, ObjectOutputStream out) throws IOException {
		byte[] data = item.getMemory() == null ? new byte[0] : item.getBytes();
		out.writeInt(data.length);
		out.write(data);
	}

	/** Ends a dump with the state of the context. */
	public void dumpSessionContexts(Context context, FileOutputStream file, ObjectOutputStream out, Throwable t)
			throws IOException {
		out.writeUTF("CTX:" + context);
	}

	/** The snapshot a debugger asked for; none without a debugger. */
	public String _loadSnapShot(Context context) {
		return null;
	}

	/** Ties abends of this program to the transaction and task that run it. */
	public void _etpAbendInit(Object transactionEnvironment, Context context, Object taskId) {
		abendTransaction = transactionEnvironment;
		abendTaskId = taskId;
	}
}
