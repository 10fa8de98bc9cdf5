package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Builds the command line of a step's program: the Java options of the job and step, the
 * class path from STEPLIB, JOBLIB and the class libraries, and the PARM= text split into
 * program arguments.
 */
public class ProcessArgumentHandler {

	/**
	 * Adds the Java options (right after the java command) and returns the path of the abend
	 * indicator file the program writes its abend code to. The job's password is not among them:
	 * the step gets it in its environment (HCIPASSWORD), out of the process list.
	 */
	public String addJavaArguments(JobCard theJob, String jobName, StepCard step, LinkedList<String> pgmArguments) {
		for (String dl : Utils.DataLib(true)) {
			File d = new File(dl);
			if (d.isDirectory() && d.canWrite()) {
				pgmArguments.add(1, "-Debp.datalib=" + dl);
				break;
			}
		}
		if (theJob.getJobUser() != null) {
			pgmArguments.add(1, "-Debp.user=" + theJob.getJobUser());
		}
		pgmArguments.add(1, "-Debp.failOnUndeclaredFiles=true");
		pgmArguments.add(2, "-Debp.charset=" + EBPConfig.getDefaultJobCharset());
		if (theJob.getUPSI() != null) {
			pgmArguments.add(1, "-DUPSI=" + theJob.getUPSI());
		}
		if (EBPConfig.isShowSQLExceptionCobolEnabled()) {
			pgmArguments.add(1, "-DRUN_SHOW-SQL-EXCEPTION=true");
		}
		if (!theJob.getStepMemory().isEmpty())
			pgmArguments.add(1, theJob.getStepMemory());
		else if (!step.getStepMemory().isEmpty())
			pgmArguments.add(1, step.getStepMemory());
		pgmArguments.add(1, "-Dcurrentjobid=" + theJob.getJobID());
		pgmArguments.add(1, "-Dcurrentjobname=" + (jobName == null ? "" : jobName));

		String dir = JCLJobInterpreter.TempSpoolDir == null ? System.getProperty("java.io.tmpdir") : JCLJobInterpreter.TempSpoolDir;
		if (!new File(dir).isAbsolute()) dir = EBP.getHome() + File.separator + dir;
		File abendFile = new File(dir + File.separator + "JOB" + theJob.getJobID(), step.stepName + ".abend");
		abendFile.getParentFile().mkdirs();
		abendFile.delete();
		pgmArguments.add(1, "-DABEND-INDICATOR=" + abendFile.getAbsolutePath());
		return abendFile.getAbsolutePath();
	}

	/**
	 * The class path (STEPLIB, JOBLIB, class libraries) of a step; each library is also added to
	 * a "-cp" argument of the command.
	 */
	public String addClassPath(DDCard jobLib, DDCard stepLib, LinkedList<String> pgm) {
		String totalClassPath = "";
		for (DDCard dd = stepLib; dd != null; dd = dd.concatenatedNext) {
			modClassPath(dd.absolutePath, pgm);
			totalClassPath += dd.absolutePath + File.pathSeparator;
		}
		for (DDCard dd = jobLib; dd != null; dd = dd.concatenatedNext) {
			modClassPath(dd.absolutePath, pgm);
			totalClassPath += dd.absolutePath + File.pathSeparator;
		}
		if (JCLJobInterpreter.ClassLib != null) {
			for (String oneClassLib : JCLJobInterpreter.ClassLib) {
				modClassPath(oneClassLib, pgm);
				totalClassPath += oneClassLib + File.pathSeparator;
			}
		}
		// Strip off the last PATH character
		if (!totalClassPath.isEmpty()) totalClassPath = totalClassPath.substring(0, totalClassPath.length() - 1);
		return totalClassPath;
	}

	private void modClassPath(String path, LinkedList<String> pgmArgs) {
		if (path == null || !new File(path).exists() || pgmArgs.isEmpty()) { return; }

		Iterator<String> iter = pgmArgs.iterator();
		String execp = iter.next();
		// item tracks the list position of the element after "-cp", which is replaced by the
		// extended path.
		int item = 1;
		while (!execp.equals("-cp") && iter.hasNext()) {
			if (execp.equals("-jar")) {
				execp = iter.next();
				if (execp.equals(path)) return;
			} else {
				execp = iter.next();
			}
			item++;
		}
		// Without a "-cp" argument the list is left unchanged.
		if (iter.hasNext()) {
			execp = iter.next();
			for (String aComponent : execp.split(File.pathSeparator)) {
				if (path.equals(aComponent)) return;
			}
			execp = execp + File.pathSeparator + path;
			pgmArgs.remove(item);
			pgmArgs.add(item, execp);
		}
	}

	/**
	 * Splits PARM= text into program arguments at blanks (at most parmcount pieces); quoted
	 * pieces ('...' or "...") stay one argument without their quotes, other pieces are expanded
	 * like shell file names in the working directory.
	 */
	public LinkedList<String> addStepParmArguments(LinkedList<String> pgmArguments, String workingDirectory, String stepParm, int parmcount) {
		String[] splits = stepParm.split("\\s", parmcount);

		boolean inQuote = false;
		boolean inDoubleQuote = false;
		String bufferUp = null;
		for (String parm : splits) {
			if (!inDoubleQuote && !inQuote && parm.length() > 1 && parm.charAt(0) == '\'' && parm.charAt(parm.length() - 1) == '\'') {
				pgmArguments.add(parm.substring(1, parm.length() - 1));
			} else if (!inDoubleQuote && !inQuote && parm.length() > 0 && parm.charAt(0) == '\'') {
				inQuote = true;
				bufferUp = parm.substring(1);
			} else if (!inDoubleQuote && inQuote && parm.length() > 0 && parm.charAt(parm.length() - 1) == '\'') {
				inQuote = false;
				bufferUp += (" " + parm.substring(0, parm.length() - 1));
				pgmArguments.add(bufferUp);
			} else if (!inQuote && !inDoubleQuote && parm.length() > 1 && parm.charAt(0) == '"' && parm.charAt(parm.length() - 1) == '"') {
				pgmArguments.add(parm.substring(1, parm.length() - 1));
			} else if (!inQuote && !inDoubleQuote && parm.length() > 0 && parm.charAt(0) == '"') {
				inDoubleQuote = true;
				bufferUp = parm.substring(1);
			} else if (!inQuote && inDoubleQuote && parm.length() > 0 && parm.charAt(parm.length() - 1) == '"') {
				inDoubleQuote = false;
				bufferUp += (" " + parm.substring(0, parm.length() - 1));
				pgmArguments.add(bufferUp);
			} else if (!inQuote && !inDoubleQuote) {
				if (parm.length() > 0) {
					for (String oneExpandedParm : EBP.shellFileExpand(parm, workingDirectory))
						pgmArguments.add(oneExpandedParm);
				}
			} else {
				bufferUp += (" " + parm);
			}
		}
		if (inQuote || inDoubleQuote) {
			pgmArguments.add(bufferUp);
		}
		return pgmArguments;
	}
}
