package com.welbenex.ecs.exec;

/**
 * A compiled COBOL program as the runtime drives it.
 */
public interface ICobolProgram {
	Context setup(Context context);

	Object call(Context context) throws Throwable;

	/**
	 * Context.call uses this form, and its result becomes the value of the CALL.
	 */
	Object call(Context context, parameterList args) throws Throwable;

	void call() throws Throwable;

	void call(parameterList args) throws Throwable;

	Object callGiving() throws Throwable;

	Object callGiving(parameterList args) throws Throwable;

	void run();

	/**
	 * Takes a restart point and an entry paragraph, unlike run(), and may throw.
	 */
	void run(int restartAt, int entryParagraph) throws Throwable;

	void perform(int fromParagraph, int toParagraph) throws Throwable;

	void cancel();

	/** Releases the program's SQL resources; a program without SQL holds none. */
	default void close() {
	}

	String redirectCall();

	boolean isDebugOn();

	void setDebugOn(boolean on);

	void setSQLConnection(Context context, String user, String password, String url, String driver);
}
