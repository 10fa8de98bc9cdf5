package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.io.PrintStream;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;

/**
 * A class used by JMI to define a common interpreter structure.
 */
public abstract class JobInterpreter {

	/**
	 * The supported dialects
	 */
	public static enum Dialects {
		MVS, MVT, OSVS, ZOS, VSE, JEC, JAR, SH, BASH, CSH, KSH, PYTHON2, PYTHON3
	};

	protected Dialects Dialect;
	/**
	 * The library where source statements may be read
	 */
	protected String workingDirectory;
	/**
	 * The stream that log messages are written to, if any...
	 */
	protected PrintStream msgPrintStream;
	/**
	 * The input to JMI, as needed
	 */
	public JobInput jobInput;
	/**
	 * The output from JMI, as needed
	 */
	public JobOutput jobOutput;
	/**
	 * Exit value from job unit, as needed
	 */
	protected Integer exitValue;
	/**
	 * The Java process builder used to execute job units
	 */
	protected ProcessBuilder theProcessBuilder;
	/**
	 * The Java process used to execute job units
	 */
	protected Process theProcess;
	/**
	 * The name of the current job
	 */
	protected String jobName;
	/**
	 * The name of the current step
	 */
	protected String stepName;
	/**
	 * Is the job empty?
	 */
	protected boolean emptyJob;

	/**
	 * The command to start the EBP server
	 */
	protected static String ebpstartcommand;
	/**
	 * The destination buffers...
	 */
	protected static final int MSG = 0;

	/**
	 * Fields other than the three arguments start empty or null; Dialect stays null until
	 * setDialect is called.
	 */
	public JobInterpreter(String workingdirectory, JobInput jobinput,
			JobOutput joboutput) {
		this.workingDirectory = workingdirectory;
		this.msgPrintStream = null;
		this.jobInput = jobinput;
		this.jobOutput = joboutput;
		this.exitValue = null;
		this.stepName = "";
		this.jobName = "";
		this.theProcessBuilder = null;
		this.theProcess = null;
		this.emptyJob = false;
		this.Dialect = null;
	}

	/**
	 * @return is the job empty?
	 */
	public boolean isEmpty() {
		return emptyJob;
	}

	/**
	 * 
	 * @return whether initial scan (tokenization) was successful
	 */
	public abstract boolean scan();

	public void analyze() {
	}

	/**
	 * 
	 * @return the job identifier
	 */
	public int getJobId() {
		// Requires jobInput to be non-null.
		return jobInput.getJobId();
	}

	/**
	 * 
	 * @return the last step name reached by the job
	 */
	public String getLastStep() {
		return stepName;
	}

	public abstract int execute();

	public abstract void finish();

	public abstract void pleaseStop();

	public abstract void pleaseCheckpoint();

	public abstract Integer getReturnCode();

	/**
	 * 
	 * @return the output directives of the job
	 */
	public abstract Map<String, Map<String, String>> outputDirectives();

	/**
	 * 
	 * @return the CPU time used by the job's process (currently always 0)
	 */
	public int getCpuTime() {
		// Yields 0 both when no process has been started and when one has.
		int cpuTime = 0;
		if (this.theProcess == null) {
			return cpuTime;
		}
		try {
			cpuTime = 0;
		} catch (Exception e) {}
		return cpuTime;
	}

	/**
	 * Stops the job when its elapsed wall time since the given instant or its
	 * CPU time exceeds the class limit.
	 */
	public boolean exceededResources(Date dateInstant) {
		// Returns true after asking the job to stop and recording the message on both jobInput and
		// jobOutput; the wall time check runs first, so only one message is recorded per call.
		if ((this.jobInput.getJobClass() != null)
				&& (this.jobInput.getJobClass().getMaxWallTime() != null)
				&& (this.jobInput.getJobClass().getMaxWallTime() > 0)
				&& ((new Date().getTime() - dateInstant.getTime()) / 1000 > this.jobInput
						.getJobClass().getMaxWallTime())) {

			this.pleaseStop();

			String msg = EBP
					.log(true, msgPrintStream, "HCI114E", this.jobInput.getJobId(),
							this.jobInput.getJobName(),
							this.jobInput.getJobClass().getMaxWallTime());
			this.jobInput.setLastMessage(msg);
			this.jobOutput.setLastMessage(msg);

			return true;
		}
		if ((this.jobInput.getJobClass() != null)
				&& (this.jobInput.getJobClass().getMaxCPUTime() != null)
				&& (getCpuTime() > this.jobInput.getJobClass().getMaxCPUTime())) {

			this.pleaseStop();

			String msg = EBP
					.log(true, msgPrintStream, "HCI150E", this.jobInput.getJobId(),
							this.jobInput.getJobName(),
							this.jobInput.getJobClass().getMaxCPUTime());
			this.jobInput.setLastMessage(msg);
			this.jobOutput.setLastMessage(msg);

			return true;
		}

		return false;
	}

	public void setDialect(Dialects dialect) {
		this.Dialect = dialect;
	}

	/**
	 * 
	 * @return the dialect used in this class
	 */
	public Dialects getDialect() {
		return this.Dialect;
	}

	/**
	 * 
	 * @param list
	 * @return whether errors exist
	 */
	public static boolean anyErrors(LinkedList<String> list) {
		// A null or empty list reports no errors.
		if (list != null) {
			for (String aMsg : list) {
				// Matches a message holding "$HASP" and three digits followed by E, S or '|' and
				// then a space; other message classes are not counted as errors.
				if (aMsg.matches(".*\\$HASP\\d\\d\\d[E|S] .*"))
					return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param dStr
	 *            - String representation of JMI Dialect
	 * @return corresponding Dialect
	 */
	/** The job control of jobs run under a scheduler (DD history, restarts). */
	public JobControlSystem getControlSystem() {
		return new JobControlSystem();
	}

	public static Dialects getDialect(String dStr) {
		// Aliases map to the same dialect, for example "JCL" gives ZOS and "COBOL" or "JAVA" gives
		// JAR. Matching ignores case.
		if ("ZOS".equalsIgnoreCase(dStr) || "JCL".equalsIgnoreCase(dStr)) {
			return Dialects.ZOS;
		}
		if ("VSE".equalsIgnoreCase(dStr) || "JCS".equalsIgnoreCase(dStr)) {
			return Dialects.VSE;
		}
		if ("JEC".equalsIgnoreCase(dStr)) {
			return Dialects.JEC;
		}
		if ("JAR".equalsIgnoreCase(dStr) || "COBOL".equalsIgnoreCase(dStr)
				|| "JAVA".equalsIgnoreCase(dStr)) {
			return Dialects.JAR;
		}
		if ("MVT".equalsIgnoreCase(dStr)) {
			return Dialects.MVT;
		}
		if ("MVS".equalsIgnoreCase(dStr)) {
			return Dialects.MVS;
		}
		if ("SH".equalsIgnoreCase(dStr)) {
			return Dialects.SH;
		}
		if ("BASH".equalsIgnoreCase(dStr)) {
			return Dialects.BASH;
		}
		if ("CSH".equalsIgnoreCase(dStr)) {
			return Dialects.CSH;
		}
		if ("KSH".equalsIgnoreCase(dStr)) {
			return Dialects.KSH;
		}
		if ("PYTHON2".equalsIgnoreCase(dStr)) {
			return Dialects.PYTHON2;
		}
		if ("PYTHON3".equalsIgnoreCase(dStr)) {
			return Dialects.PYTHON3;
		}
		// Unknown names and null fall back to ZOS rather than failing, so a misspelled dialect
		// runs as ZOS.
		return Dialects.ZOS;
	}

}
