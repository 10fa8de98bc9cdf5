package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.exception.EcObject;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * The state of a program in a run unit: its storage sections, return code, entry paragraph,
 * transaction environment, SQL connections and the programs it has CALLed. A context set up for
 * several programs keeps the sections of each apart.
 */
public class Context {
	/** Package of the library routines a CALL reaches first. */
	public static final String LIBCALL_PACKAGE = "com.welbenex.ecs.libcall.";

	/** The return code the process ends with. */
	public static int appReturnCode = 0;

	/**
	 * One active context per thread; only setActiveContext writes it here.
	 */
	private static final ThreadLocal<Context> activeContext = new ThreadLocal<>();

	private Context parent;
	private String programName;
	private Object program;
	private final Map<String, Object[]> sections = new HashMap<>();
	private int entryParagraph;
	private int returnCode;
	private boolean programCalled;
	private Throwable throwable;
	private Object transactionEnvironment;
	private final Hashtable<Object, Object> exceptionHandler = new Hashtable<>();
	private SqlContext sqlContext;
	private final DefaultIO defaultIO = new DefaultIO();
	private final Map<String, Object> calledPrograms = new HashMap<>();

	public Context(Context parent, String programName, Object program) {
		setupContext(parent, programName, program);
	}

	/** Makes this context the one of the given program (its sections are kept per program). */
	public void setupContext(Context parent, String programName, Object program) {
		// A context is never made its own parent on a second setup. A child takes the parent's
		// transaction environment, so called programs share it.
		if (parent != null && parent != this) {
			this.parent = parent;
			this.transactionEnvironment = parent.transactionEnvironment;
		}
		this.programName = programName;
		this.program = program;
	}

	private Object[] sections() {
		// Sections are kept per current program name: slot 0 holds Wrk, 1 Lnk, 2 Fil. A name not
		// seen before gets three null slots, so the getters return null until set.
		return sections.computeIfAbsent(programName, k -> new Object[3]);
	}

	public Object getWrk() {
		return sections()[0];
	}

	public void setWrk(Object wrk) {
		sections()[0] = wrk;
	}

	public Object getLnk() {
		return sections()[1];
	}

	public void setLnk(Object lnk) {
		sections()[1] = lnk;
	}

	public Object getFil() {
		return sections()[2];
	}

	public void setFil(Object fil) {
		sections()[2] = fil;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramCalled() {
		programCalled = true;
	}

	public int getEntryParagraph() {
		return entryParagraph;
	}

	public void setEntryParagraph(int paragraph) {
		entryParagraph = paragraph;
	}

	public Object getReturnCode() {
		return Integer.valueOf(returnCode);
	}

	public int getReturnInt() {
		return returnCode;
	}

	public void setReturnCode(int rc) {
		returnCode = rc;
	}

	/** STOP RUN: the return code becomes the code the process ends with. */
	public void exit() {
		// appReturnCode is static, so the last STOP RUN in any context sets the code the process
		// exits with.
		appReturnCode = returnCode;
	}

	/** STOP RUN with a return code. */
	public void exit(int rc) {
		returnCode = rc;
		exit();
	}

	public void setThrowable(Throwable t) {
		throwable = t;
	}

	/** The HANDLE CONDITION table: condition (abend code) to paragraph number. */
	public Object getExceptionHandler() {
		return exceptionHandler;
	}

	/**
	 * Decides how a failed command continues: the paragraph a HANDLE CONDITION names for the abend
	 * code, 0 (go on) for a condition ignored by default, else the task abends with the error.
	 */
	public int handleException(Throwable t, boolean ignoreByDefault, String abendCode) {
		// A null abend code never matches a handler. Only a positive Integer counts as a
		// paragraph, so an entry of 0 falls through to ignore or abend.
		Object target = abendCode == null ? null : exceptionHandler.get(abendCode);
		if (target instanceof Integer && (Integer) target > 0) {
			return (Integer) target;
		}
		if (ignoreByDefault) {
			return 0;
		}
		setThrowable(t);
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		// Checked throwables are wrapped; unchecked ones above keep their type.
		throw new EcObject(t);
	}

	/**
	 * Writes the program's data dump when the global parameter {@code dumpfile} names a file.
	 */
	public void doDataDump(Throwable t) {
		String file = RuntimeEnvironment.getGlobalParameter("dumpfile");
		if (file == null || program == null) {
			return;
		}
		// The file is overwritten on each dump. Any failure, such as a program without _dataDump,
		// is only reported on standard error and never thrown.
		try (FileOutputStream out = new FileOutputStream(file)) {
			Method dump = program.getClass().getMethod("_dataDump", FileOutputStream.class, ObjectOutputStream.class,
					Throwable.class);
			dump.invoke(program, out, null, t);
		} catch (Exception e) {
			System.err.println("Data dump to " + file + " failed: " + e);
		}
	}

	public Object getTransactionEnvironment() {
		return transactionEnvironment;
	}

	public void setTransactionEnvironment(Object transactionEnvironment) {
		this.transactionEnvironment = transactionEnvironment;
	}

	/** The SQL context if a connection was set, else null. */
	public SqlContext getExistingSqlContext() {
		return sqlContext;
	}

	public void setSqlConnection(String name, Connection connection) {
		// Created on the first connection, so getExistingSqlContext stays null until then.
		if (sqlContext == null) {
			sqlContext = new SqlContext();
		}
		sqlContext.setConnection(name, connection);
	}

	/**
	 * Whether a failed OPEN ends the run: only when the file has neither a FILE STATUS item nor a
	 * declarative to report it.
	 */
	public boolean openFailure(boolean hasDeclaratives, seqFile file) {
		return !hasDeclaratives && !file.hasFileStatus();
	}

	public DefaultIO defaultio() {
		return defaultIO;
	}

	/**
	 * CALL name USING args. The name is looked up as a library routine
	 * ({@code com.welbenex.ecs.libcall.NAME}), then as a compiled program (class {@code name} in
	 * lower case, then as written). The instance is kept, so a program called again keeps its
	 * storage. An {@link ICallTarget} gets the arguments as they are; another program gets a
	 * context of its own. Returns what the target returns (the routine's value, the program's
	 * return code).
	 */
	public Object call(String name, parameterList args) throws Throwable {
		// The key is trimmed, so "PGM1  " and "PGM1" share one instance. It is case-sensitive, so
		// "pgm1" and "PGM1" are loaded and kept apart.
		String key = name.trim();
		Object target = calledPrograms.get(key);
		if (target == null) {
			target = load(key);
			calledPrograms.put(key, target);
		}
		if (target instanceof ICallTarget) {
			return ((ICallTarget) target).call(args.byRef(), args.args());
		}
		// The program instance is reused, but each CALL gets a fresh context whose parent is this
		// one.
		return ((ICobolProgram) target).call(new Context(this, key, target), args);
	}

	private static Object load(String name) throws CobolException {
		// Lookup order for "Abc": com.welbenex.ecs.libcall.ABC, then abc, then Abc.
		String[] candidates = { LIBCALL_PACKAGE + name.toUpperCase(), name.toLowerCase(), name };
		for (String className : candidates) {
			try {
				Class<?> c = Class.forName(className);
				// A class of neither kind is skipped and the next name tried.
				if (ICallTarget.class.isAssignableFrom(c) || ICobolProgram.class.isAssignableFrom(c)) {
					return c.getDeclaredConstructor().newInstance();
				}
			} catch (ClassNotFoundException e) {
				// try the next name
			} catch (ReflectiveOperationException e) {
				// Any reflection failure other than a missing class stops the search.
				throw new CobolException("CALL " + name + ": cannot create " + className, e);
			}
		}
		throw new CobolException("CALL " + name + ": program not found", null);
	}

	public static void initializeApplication(Object program, String[] args) {
		appReturnCode = 0;
	}

	/** Ends the process with the run unit's return code. */
	public static void applicationExit() {
		// Flushed first so buffered output is not lost when the JVM exits.
		System.out.flush();
		System.err.flush();
		System.exit(appReturnCode);
	}

	public static void setActiveContext(Context context) {
		activeContext.set(context);
	}

	@Override
	public String toString() {
		return "Context[" + programName + (programCalled ? ", called" : "") + ", rc=" + returnCode + "]";
	}
}
