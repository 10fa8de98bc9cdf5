package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.io.File;
import java.io.PrintStream;

/**
 * Runs one job for an initiator (as a thread): the JCL interpreter scans, analyzes, executes
 * and finishes the job, and the job's state and return code are set. Also the one-off actions
 * on a job that does not run: cancel, abort with a scan listing, regenerate.
 */
public class JobExecutionEngine implements Runnable {

	private final JobClass jobClass;
	private final JobInput jobInput;
	private final JobOutput jobOutput;
	private JobInterpreter interpreter;
	private volatile boolean cancelRequested;

	public JobExecutionEngine(JobClass jobClass, JobInput jobInput, JobOutput jobOutput) {
		this.jobClass = jobClass;
		this.jobInput = jobInput;
		this.jobOutput = jobOutput;
		// the job's own log (the MSG dataset of step JOBnnnnn) that the interpreter writes to
		if (jobOutput != null)
			jobOutput.allocateDataset(jobInput.getJobIdString(), "MSG", jobInput.getJobMsgClass(), jobInput.wasSuspended());
	}

	/** Whether the job can start now (parsed without errors, procedures found, not held). */
	public static boolean canThisRun(JobInput jobInput) {
		return JCLJobInterpreter.canThisRun(jobInput);
	}

	/** The job's own directory in the temporary spool. */
	private String workingDirectory() {
		if (JCLJobInterpreter.TempSpoolDir == null) JCLJobInterpreter.reloadConfig();
		String base = JCLJobInterpreter.TempSpoolDir;
		if (base == null) base = System.getProperty("java.io.tmpdir");
		// A relative spool directory lies under the EBP home. For example, "spool" with job 123
		// gives <home>/spool/JOB123.
		if (!new File(base).isAbsolute()) base = EBP.getHome() + File.separator + base;
		File dir = new File(base, "JOB" + jobInput.getJobId());
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/**
	 * Built once per engine and reused, so run, cancel and finish all act on the same interpreter
	 * and working directory.
	 */
	private JobInterpreter interpreter() {
		if (interpreter == null) {
			interpreter = new JCLJobInterpreter(workingDirectory(), jobInput, jobOutput);
			interpreter.setDialect(JobInterpreter.getDialect(jobInput.getJobType()));
		}
		return interpreter;
	}

	@Override
	public void run() {
		JobInterpreter interp = interpreter();
		// cancelRequested is checked before each phase, so a cancel arriving between scan, analyze
		// and execute skips the rest.
		jobInput.setRunning();
		Integer rc = null;
		try {
			// scan() answers true when the cards have errors (the job then ends with RC 32)
			if (!cancelRequested && !interp.scan()) {
				interp.analyze();
				if (!cancelRequested) interp.execute();
			}
			rc = interp.getReturnCode();
		} catch (RuntimeException e) {
			EBP.logError("job " + jobInput.getJobId() + " failed", e);
			// Any runtime failure ends the job with return code -2.
			rc = -2;
		} finally {
			// finish runs after every outcome. A failure in it is logged, but the job's state is
			// still set below.
			try {
				interp.finish();
			} catch (RuntimeException e) {
				EBP.logError("job " + jobInput.getJobId() + " finish failed", e);
			}
			// rc stays null only when an Error escapes, and then no return code is set.
			if (rc != null) jobOutput.setReturnCode(rc);
			// A cancel wins over normal completion. A suspended job is left suspended, not
			// finished.
			if (jobInput.isCanceled() || cancelRequested) {
				jobInput.setLastMessage("JOB CANCELED");
				jobInput.setCanceled();
			} else if (!jobInput.isSuspended()) {
				jobInput.setFinished();
			}
		}
	}

	/**
	 * Before run has built the interpreter, the flag alone stops the job. The field is volatile so
	 * the running thread sees it.
	 */
	public void pleaseCancel() {
		cancelRequested = true;
		if (interpreter != null) interpreter.pleaseStop();
	}

	public void pleaseCheckpoint() {
		if (interpreter != null) interpreter.pleaseCheckpoint();
	}

	/** A job canceled before it started: its log says so. */
	public void cancelWithoutRunning() {
		PrintStream ps = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(true, ps, "HCI001I", "JOB " + jobInput.getJobId() + " " + jobInput.getJobName() + " CANCELED BEFORE EXECUTION");
		jobOutput.setReturnCode(-2);
	}

	/** A suspended (checkpointed) job that is canceled: its locks are released. */
	public void cancelSuspended() {
		PrintStream ps = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(true, ps, "HCI001I", "SUSPENDED JOB " + jobInput.getJobId() + " " + jobInput.getJobName() + " CANCELED");
		// The interpreter is created here only to finish the job.
		interpreter().finish();
		jobOutput.setReturnCode(-2);
	}

	/** A job that does not run (scan only, JCL errors): its cards and errors are listed. */
	public void abortWithScan() {
		JobInterpreter interp = interpreter();
		try {
			interp.scan();
		} finally {
			interp.finish();
		}
	}

	/** Regenerates the job as JCL (or XML) into its log. */
	public void generate(boolean asJCL) {
		// interpreter() always builds a JCLJobInterpreter, so this cast holds.
		JCLJobInterpreter interp = (JCLJobInterpreter) interpreter();
		try {
			interp.generate(asJCL);
		} finally {
			interp.finish();
			jobInput.setFinished();
		}
	}

	public JobClass getJobClass() {
		return jobClass;
	}
}
