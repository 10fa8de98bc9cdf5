package com.welbenex.ecs.exec;

import java.io.File;

/**
 * A COBOL file. The FILE STATUS item given at declaration receives the two-digit status of each
 * operation.
 */
public abstract class RecordFile {
	public static final String STATUS_OK = "00";
	public static final String STATUS_PERMANENT_ERROR = "30";
	public static final String STATUS_NOT_FOUND = "35";
	public static final String STATUS_MODE_NOT_ALLOWED = "37";
	public static final String STATUS_ALREADY_OPEN = "41";
	public static final String STATUS_NOT_OPEN = "42";
	public static final String STATUS_NOT_OPEN_OUTPUT = "48";

	/** OPEN modes. */
	public static final int OPEN_INPUT = 0;
	public static final int OPEN_IO = 1;
	public static final int OPEN_OUTPUT = 2;
	public static final int OPEN_EXTEND = 3;

	protected Context context;
	protected String name;
	protected Variable fileStatus;

	protected RecordFile(String name) {
		this.name = name;
	}

	public static seqFile getSeqFile(Context context, String name) {
		seqFile f = new seqFile(name);
		// The file gets its context before it is returned to any caller.
		f.setContext(context);
		return f;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	boolean hasFileStatus() {
		return fileStatus != null;
	}

	void setStatus(String status) {
		// Without a FILE STATUS item the status is dropped.
		if (fileStatus != null) {
			fileStatus.move(status);
		}
	}

	/**
	 * The file the name stands for: a global parameter of that name (an assignment) wins,
	 * otherwise the name itself.
	 */
	File resolve() {
		// Looks up a parameter set by a program first, then the system property of that name.
		String assigned = RuntimeEnvironment.getGlobalParameter(name);
		return new File(assigned != null ? assigned : name);
	}

	public abstract void close();

	abstract boolean isOpen();
}
