/*
 * Keeps a batch job's output queue entry: its id, name, return code and status, plus an ordered
 * list of StepAssign records. Each record binds a step name and DD name to one or more spool
 * files, so several files can be read as one concatenation. Datasets are added with
 * allocateDataset or associateDataset, written through getPrintStream and read through
 * getInputStream. deallocateDatasets then closes the streams, marks the job READY and saves it.
 * repr turns the entry into tag text and the XMLDoc constructor rebuilds it from that text,
 * optionally re-creating spool files from embedded output. print sends each dataset, by message
 * class, to a configured spool destination: held, discarded, written to a logger, or piped into an
 * external command.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Entries sort by creation time through compareTo; save() and CheckSwap() come from EBPPersistent,
 * and the methods here call save() after most status changes.
 */
public class JobOutput extends EBPPersistent implements Comparable<JobOutput> {
	/**
	 * getStatus turns PROBLEMS into the text "PROBLEM", and setStatus accepts both "PROBLEM" and
	 * "PROBLEMS", so a status written by repr reads back to the same value.
	 */
	public enum Status {
		NOTREADY, READY, PROBLEMS, CLEAN
	};

	private Integer outQId;
	private String outQName;
	private String outQMessageClass;
	/**
	 * Order matters: repr treats the first entry as the job message dataset and leaves it out of
	 * the spool section, and concatenateDataset appends to the last entry.
	 */
	private LinkedList<StepAssign> outStepAssigns;
	/**
	 * Inner StepAssign failures also write this field through JobOutput.this, so it holds only the
	 * most recent failure message from any dataset.
	 */
	private String outQLastMessage;
	private String outQlastCompletedStep;
	private java.util.Date outQCreateTimestamp;
	/**
	 * In the code shown, this starts as NOTREADY and becomes READY in deallocateDatasets, PROBLEMS
	 * when getInputStream cannot read a dataset, and CLEAN in cleanDatasets.
	 */
	private Status outQStatus;
	/**
	 * A negative value is written as "ABEND" by repr and read back as -1 by the XMLDoc
	 * constructor.
	 */
	private Integer outQReturnCode;
	
	/**
	 * Filled lazily by getOutputSpoolDir and cleared by reconfig; DefaultOutputSpool and
	 * ConsoleOutputSpool are set only in reconfig, so they stay null until reconfig has run.
	 */
	private static String OutputSpoolDir = null;
	private static String DefaultOutputSpool = null;
	private static String ConsoleOutputSpool = null;
	
	/**
	 * Matches an ampersand, then an uppercase letter, then uppercase letters, digits or
	 * underscores; for example "&OUT_DIR2" matches as a whole, while "&dir" does not match.
	 */
	private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
	/**
	 * Any path that contains this text anywhere is left out of getAbsolutePathsAsFiles.
	 */
	private static final String SYSIN_INLINE_TEMPORARY_FILE_NAME = "SYSIN_INLINE";
	
	/**
	 * Boxed, so isRemoved checks for null before it compares the value.
	 */
	private Boolean outQRemoved;
	
	/**
	 * An inner (non-static) class, so it can read the enclosing outQId and write the enclosing
	 * outQLastMessage. Index 0 of the dataset-name and path lists is the primary dataset, and
	 * later entries are concatenated parts. Open and concatenation problems set the failure flag
	 * instead of throwing, so callers must check hasFailed.
	 */
	public class StepAssign implements Serializable {
		private static final long serialVersionUID = -17973521L;
		/**
		 * Set by Open or concatenateDsnAndPath when a file cannot be checked, deleted, created or
		 * opened; allocateDataset and associateDataset use it to reject a new assignment.
		 */
		private boolean failure;
		private String stepName;
		private String stepDDname;
		/**
		 * Init and concatenateDsnAndPath add a path and a dataset name together, but Delete
		 * empties only this list and handleAssgnCardsType replaces only its contents.
		 */
		private LinkedList<String> stepAbsolutePaths;
		private LinkedList<String> stepDatasetNames;
		/**
		 * The first character steers processing: ' ' means "don't allocate" and is skipped by
		 * getMsgDatasetPaths, repr and print; 'Z' is left out of repr; '*' makes print merge the
		 * dataset into the job message dataset.
		 */
		private String stepMsgClass;
		private String stepWriter;
		private String stepForm;
		private List<QueueCard> queueCards = new ArrayList<>();

	    private String stepCommentName = null;

		private boolean stepInput;
		private boolean stepAppend;
		/**
		 * Temporary flag: cleanDatasets deletes the files only of assignments where this is true.
		 */
		private boolean stepClean;
		/**
		 * Transient and not carried over by the copy constructor; getPrintStream reopens it on
		 * demand.
		 */
		private transient PrintStream stepPrintStream;

		/**
		 * Describes an existing dataset without opening any file; it is not temporary. Note that
		 * Init takes the message class before the DD name, unlike this constructor's parameter
		 * order.
		 */
		public StepAssign(String name, String ddn, String dsn, String msgclass, String dsnpath) {
			Init(name, msgclass, ddn, dsn, dsnpath, false);
		}

		/**
		 * Creates a new spool file for the step. For job 42, step STEP1 and DD SYSOUT, the name is
		 * "OUT42.STEP1.SYSOUT" and the path is "<spool dir>/OUT42.STEP1.SYSOUT.txt". The dataset
		 * is marked temporary and opened for writing, truncated unless append is set.
		 */
		public StepAssign(String name, String ddn,
						  String msgclass,
						  boolean append) {

			String dsn = "OUT" + outQId + "." + name + "." + ddn;
			String dsnpath = getOutputSpoolDir() + File.separator + dsn + ".txt";
			Init(name, msgclass, ddn, dsn, dsnpath, true);
			Open(false, append);
		}

		/**
		 * The message class is " ", so the dataset is never printed or listed by
		 * getMsgDatasetPaths. openForInput picks between checking the file for reading and opening
		 * it for writing.
		 */
		public StepAssign(String name, String ddn, String dsn, String dsnpath,
						  boolean openForInput,
						  boolean openForAppend) {
			Init(name, " ", ddn, dsn, dsnpath, false);
			Open(openForInput, openForAppend);
		}

		/**
		 * The name and path lists are cloned, so later concatenations on one copy do not reach the
		 * other; the queue card list is shared and the print stream starts out closed.
		 */
		public StepAssign(StepAssign copy) {
			failure = copy.failure;
			stepName = copy.stepName;
			stepMsgClass = copy.stepMsgClass;
			stepDDname = copy.stepDDname;
			stepDatasetNames = (LinkedList<String>) copy.stepDatasetNames.clone();
			stepAbsolutePaths = (LinkedList<String>) copy.stepAbsolutePaths.clone();
			stepPrintStream = null;
			stepInput = copy.stepInput;
			stepWriter = copy.stepWriter;
			stepForm = copy.stepForm;
			stepAppend = copy.stepAppend;
			stepClean = copy.stepClean;
			queueCards = copy.queueCards;
			stepCommentName = copy.stepCommentName;
		}

		/**
		 * Resets every flag and starts both lists with exactly one entry, the primary dataset.
		 */
		private void Init(String name, String msgclass, String ddn, String dsn, String dsnpath, boolean isTemp) {
			this.failure = false;
			this.stepName = name;
			this.stepMsgClass = msgclass;
			this.stepDDname = ddn;

			this.stepInput = false;
			this.stepAppend = false;
			this.stepWriter = null;
			this.stepForm = null;
			this.stepClean = isTemp;
			this.stepPrintStream = null;

			stepAbsolutePaths = new LinkedList<String>();
			stepDatasetNames = new LinkedList<String>(); // concatenation list
			stepDatasetNames.add(dsn);
			stepAbsolutePaths.add(dsnpath);
		}

		/**
		 * Works only on the primary path. A read requires the file to exist unless the path is
		 * "NUL". A write that is not an append first deletes the old file. Either way a missing
		 * file is then created, and a write also opens stepPrintStream. Each failure sets
		 * outQLastMessage, logs it, sets failure and stops.
		 */
		private void Open(boolean forRead, boolean forAppend) {
			File aFile;
			stepAppend = forAppend;
			aFile = new File(stepAbsolutePaths.getFirst());

			if (forRead) {
				// An input file must already exist (or be the NUL device)
				if (!aFile.exists() && !stepAbsolutePaths.getFirst().equals("NUL")) {
					JobOutput.this.outQLastMessage = "Could not open '" + this.stepDatasetNames.getFirst() + "'";
					EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
					failure = true;
					return;
				}
			} else {
				// If trying to write and the file does exist and this
				// is not an append, we must delete it so that we are
				// starting fresh.
				if (aFile.exists() && !stepAppend) {
					try {
						aFile.delete();
					} catch (SecurityException e) {
						JobOutput.this.outQLastMessage = "Could not delete '" + this.stepDatasetNames.getFirst() + "'";
						EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
						failure = true;
						return;
					}
				}
			}

			// Reached for reads and writes alike; for a non-append write this recreates the file
			// just deleted, so the stream below starts on an empty file.
			if (!aFile.exists()) {
				try {
					aFile.createNewFile();
				} catch (IOException e) {
					JobOutput.this.outQLastMessage = "Could not create '" + this.stepDatasetNames.getFirst() + "' (" + aFile.getAbsolutePath() + ")";
					EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
					failure = true;
					return;
				}
			}

			// Output datasets get their print stream opened right away
			if (!forRead && aFile.exists()) {
				try {
					// The append flag decides whether FileOutputStream keeps or truncates the
					// existing content.
					stepPrintStream = new PrintStream(new FileOutputStream(aFile, forAppend));
				} catch (FileNotFoundException e1) {
					JobOutput.this.outQLastMessage = "Could not open '" + this.stepDatasetNames.getFirst() + "'";
					EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
					failure = true;
					return;
				}
			}
		}

		/**
		 * Ignores null and any card already present as judged by QueueCard.equals, so the list
		 * holds no duplicates.
		 */
		public void addQueueCard(QueueCard card) {
			if (card != null && !queueCards.contains(card))
				queueCards.add(card);
		}

		public void setStepCommentName(String value) {
		    stepCommentName = value;
        }

        public String getStepCommentName() {
			return stepCommentName;
		}

		public List<QueueCard> getQueueCards() {
			return queueCards;
		}

		/**
		 * File.length() is 0 for a missing file, so missing files count as empty, and an empty
		 * path list also gives true.
		 */
		public boolean allDatasetsAreEmpty(){
			for (String path : stepAbsolutePaths) {
				File f = new File(path);
				if(f.length() != 0)
					return false;
			}
			return true;
		}

		/**
		 * The part must already exist unless its path is "NUL"; on failure neither list changes,
		 * and failure plus the job's last message are set.
		 */
		public void concatenateDsnAndPath(String dsn, String path) {
			File aFile = new File(path);
			if (!aFile.exists() && !path.equals("NUL")) {
				JobOutput.this.outQLastMessage = "Could not create '" + dsn + "'";
				EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
				failure = true;
				return;
			}

			stepDatasetNames.add(dsn);
			stepAbsolutePaths.add(path);
		}

		/**
		 * Delete errors are swallowed. Afterwards the path list is empty but the dataset names
		 * remain, so getAbsolutePath and getOutput would have no first path to use.
		 */
		public void Delete() {
			for (String anAbsolutePath : stepAbsolutePaths) {
				File f = new File(anAbsolutePath);
				try {
					f.delete();
				} catch (Exception e) {
				}
			}

			stepAbsolutePaths = new LinkedList<String>();
		}

		public String getStepName() {
			return stepName;
		}

		public String getStepAssignMsgClass() {
			return stepMsgClass;
		}

		public String getStepAssignDDName() {
			return stepDDname;
		}

		public String getStepAssignDatasetName() {
			return  stepDatasetNames.getFirst();
		}

		public LinkedList<String> getStepAssignDatasetNames() {
			return stepDatasetNames;
		}

		public LinkedList<String> getAbsolutePaths() {
			return stepAbsolutePaths;
		}

		/**
		 * Primary path only; LinkedList.getFirst throws NoSuchElementException on an empty list,
		 * for example after Delete.
		 */
		public String getAbsolutePath() {
			return stepAbsolutePaths.getFirst();
		}

		public boolean getOpenForInput() {
			return stepInput;
		}

        public boolean isTemp() {
			return stepClean;
		}

		/**
		 * Returns the strings repr writes into <temporary>, which the string setter below parses
		 * back.
		 */
		public String getTemporary() {
			return stepClean ? "true" : "false";
		}

		public void setTemporary(boolean tmp) {
			stepClean = tmp;
		}

		/**
		 * Only the exact lowercase "true" sets the flag; "TRUE", null or any other text clears it.
		 */
		public void setTemporary(String tmp) {
			stepClean = "true".equals(tmp);
		}

		public boolean getOpenForAppend() {
			return stepAppend;
		}

		public boolean hasFailed() {
			return failure;
		}

		/**
		 * True for a null step name, or a step starting with "JOB" whose DD is exactly "MSG".
		 * Assignments rebuilt from <msgdatasetpath> or <msgoutput> have step "", which is neither,
		 * so they do not count.
		 */
		public boolean isJobMsgDataset(){
			return  this.getStepName() == null || (this.getStepName().startsWith("JOB") && "MSG".equals(this.getStepAssignDDName()));
		}

		/**
		 * Filters by substring, so any path containing SYSIN_INLINE, such as a directory of that
		 * name, is dropped too.
		 */
		public List<File> getAbsolutePathsAsFiles() {
			List<File> filePaths = new ArrayList<>();
			for (String stepAbsolutePath : this.stepAbsolutePaths) {
				if (stepAbsolutePath.contains(SYSIN_INLINE_TEMPORARY_FILE_NAME)) {
					continue;
				}
				filePaths.add(new File(stepAbsolutePath));
			}
			return filePaths;
		}

		/**
		 * Missing files have length 0 and are therefore left out along with empty ones.
		 */
		public List<File> getNotEmptySpoolFiles() {
			List<File> filePaths = new ArrayList<>();

			for (String stepAbsolutePath : this.stepAbsolutePaths) {
				File f = new File(stepAbsolutePath);
				if(f.length() != 0){
					filePaths.add(new File(stepAbsolutePath));
				}
			}
			return filePaths;
		}

		/**
		 * Reads only the primary file, one byte per char with no charset decoding. Returns an
		 * empty string when the file is missing or unreadable or a read fails, never null.
		 */
		public String getOutput() {
			StringBuilder outputdataset = new StringBuilder();
			int ch;
			if (stepAbsolutePaths.getFirst() != null) {
				File f = new File(stepAbsolutePaths.getFirst()); // first in the concat list
				if (f.exists() && f.canRead()) {
					InputStream is;
					try {
						is = new FileInputStream(f);
						while ((ch = is.read()) >= 0) {
							outputdataset.append((char) ch);
						}
						is.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
			return outputdataset.toString();
		}

		public void handlePrinterAssgnCards() {
			handleAssgnCardsType("SYSLST");
		}
		public void handlePunchAssgnCards() {
			handleAssgnCardsType("SYSPCH");
		}

		/**
		 * Points this dataset at the spool file whose name shares its prefix and carries
		 * the given type (SYSLST or SYSPCH) in place of the last name part.
		 **/
		private void handleAssgnCardsType(String fileNameType) {
			// Example: the path "/spool/OUT42.STEP1.PRINT.txt" loses ".txt", is cut after its last
			// dot to "/spool/OUT42.STEP1." and gets the type appended, giving the filter prefix
			// "/spool/OUT42.STEP1.SYSLST".
			String assgnDDCardPath = this.getAbsolutePath();

			if (assgnDDCardPath != null) {
				// drop the file extension, then replace the last name part with the type
				String assgnFilePrefix = stripExtension(assgnDDCardPath);
				String assgnFilePrefixFilter = assgnFilePrefix.substring(0, assgnFilePrefix.lastIndexOf(".") + 1) + fileNameType;

				FileFilter filter = new FileFilter() {
					public boolean accept(File file) {
						return file.isFile() && file.getAbsolutePath().startsWith(assgnFilePrefixFilter);
					}
				};
				// Only files directly in the spool directory are checked, and the match compares
				// absolute paths as plain text prefixes.
				File resourceFolder = new File(getOutputSpoolDir());

				// the last matching file wins
				for (File file : resourceFolder.listFiles(filter)) {
					// Each match replaces the whole path list with one entry, so concatenated
					// parts are dropped; with no match the paths stay as they were. Which of
					// several matches wins depends on listFiles order, which is not specified.
					this.stepAbsolutePaths.clear();
					this.stepAbsolutePaths.add(file.getAbsolutePath());
				}
			}
		}

		/**
		 * For "a/b.c.txt" this returns "a/b.c"; text without any dot comes back unchanged, and a
		 * dot in a directory name counts like any other.
		 */
		private String stripExtension(String str) {
			// Handle null case specially.

			if (str == null)
				return null;

			// Get position of last '.'.

			int pos = str.lastIndexOf(".");

			// If there wasn't any '.' just return the string as is.

			if (pos == -1)
				return str;

			// Otherwise return the string, up to the dot.

			return str.substring(0, pos);
		}


		public void setWriter(String writer) {
			this.stepWriter = writer;
		}
		public void setForm(String form) {
			this.stepForm = form;
		}

		/**
		 * Calls the dispatcher only when at least one queue card has a destination, and passes
		 * this dataset together with the job id as text.
		 */
		public void handleDest() {
			boolean match = queueCards.stream().anyMatch(qa -> qa.getDestination() != null);
			if (match) {
				ExtensionProgramDispatcher destHandler = new ExtensionProgramDispatcher();
				destHandler.handleDest(this, String.valueOf(JobOutput.this.outQId));
			}
		}
	}

	/**
	 * Reads lines across all of a dataset's concatenated files in order, keeping at most one file
	 * open. It looks one line ahead, so a file is closed as soon as its last line has been read.
	 * Reading to the end needs no done() call; done() is for a caller that stops early.
	 */
	public class StepAssignReader
	{
		Iterator<String> iter;
		BufferedReader current;
		String nextLine;

		public StepAssignReader(StepAssign base)
		{
			this.iter = base.getAbsolutePaths().iterator();
			this.current = null;
			this.nextLine = null;
		}

		public void done()
		{
			if(this.current != null)
			{
				try {
					this.current.close();
				} catch(IOException e) {}

				this.current = null;
			}
		}

		public String getLine()
		{
			// Opens files until one produces a first line; empty files are closed and skipped
			// along the way.
			while(this.current == null)
			{
				if(!this.iter.hasNext())
					return null;

				try {
					this.current = new BufferedReader(new FileReader(this.iter.next()));
				} catch(FileNotFoundException e) {
					// A missing file ends the whole read, even when later parts exist.
					return null;
				}

				try {
					this.nextLine = this.current.readLine();

					if(this.nextLine == null)
					{
						try {
							this.current.close();
						} catch(IOException e) {}

						this.current = null;
					}
				} catch(IOException e) {
					// A read error on a file's first line drops that file and moves on to the next
					// one.
					this.current = null;
				}
			}

			// When the loop exits, current is open and nextLine holds a line, so the read below is
			// safe. The read moves the lookahead forward and closes the file at its end.
			String ret = this.nextLine;

			try {
				this.nextLine = this.current.readLine();
				if(this.nextLine == null)
				{
					try {
						this.current.close();
					} catch(IOException e) {}

					this.current = null;
				}
			} catch(IOException e) {
				this.current = null;
			}

			return ret;
		}
	}

	/**
	 * A new entry has status NOTREADY, return code 0, a creation time of now and no datasets yet.
	 */
	public JobOutput(Integer jobid, String jobname, String msgClass) {
		this.outQRemoved = false;
		this.outQId = new Integer(jobid.intValue());
		this.outQName = new String(jobname);
		this.outQReturnCode = new Integer(0);
		this.outQMessageClass = msgClass;
		this.outQlastCompletedStep = "";
		this.outStepAssigns = new LinkedList<StepAssign>();
		this.outQLastMessage = "";
		this.outQStatus = Status.NOTREADY;
		this.outQCreateTimestamp = new java.util.Date();
	}

	/**
	 * Each StepAssign is copied with new StepAssign(so) inside this constructor, so the copies
	 * belong to the new JobOutput and their failures write to its last message; queue card lists
	 * are still shared with the source.
	 */
	public JobOutput(JobOutput copy) {
		this.outQRemoved = copy.outQRemoved;
		this.outQId = new Integer(copy.outQId.intValue());
		this.outQName = new String(copy.outQName);
		this.outQReturnCode = new Integer(copy.outQReturnCode.intValue());
		this.outQMessageClass = copy.outQMessageClass;
		this.outQCreateTimestamp = new java.util.Date(copy.outQCreateTimestamp.getTime());
		this.outQStatus = copy.outQStatus;
		this.outQlastCompletedStep = new String(copy.outQlastCompletedStep);
		this.outQLastMessage = new String(copy.outQLastMessage);
		this.outStepAssigns = new LinkedList<StepAssign>();

		for (StepAssign so : copy.outStepAssigns) {
			this.outStepAssigns.add(new StepAssign(so));
		}
	}

	/**
	 * Resolves once and caches the result. A value counts as absolute if it starts with '/' or has
	 * ':' as its second character; otherwise it is placed under EBP.getHome(). "spool" becomes
	 * "<home>/spool", "/var/spool" and "C:\spool" stay as they are, and a missing property becomes
	 * "<home>/.".
	 */
	public static String getOutputSpoolDir() {
		if (OutputSpoolDir == null) {
			OutputSpoolDir = EBPConfig.getPropertyString("outputspool");
			if (OutputSpoolDir == null)
				OutputSpoolDir = ".";
			if ((OutputSpoolDir.isEmpty() || OutputSpoolDir.charAt(0) != '/')
					&& (OutputSpoolDir.length() < 2 || OutputSpoolDir.charAt(1) != ':'))
				OutputSpoolDir = EBP.getHome() + File.separator + OutputSpoolDir;
		}
		return OutputSpoolDir;
	}

	private static Map<String, String> OutputSpools = null;
	/**
	 * A blank setting is treated as null. Because the map gives the same null for a stored null as
	 * for a missing key, a class with no setting is looked up in the configuration again on every
	 * call.
	 */
	public static String getOutputSpool(String className) {
		if (OutputSpools == null)
			OutputSpools = new HashMap<String, String>();

		String dist = OutputSpools.get(className);
		if (dist == null) {
			dist = EBPConfig.getPropertyString("output." + className);
			if (dist != null && dist.trim().isEmpty())
				dist = null;
			OutputSpools.put("" + className, dist);
		}
		return dist;
	}

	public static String getDefaultOutputSpool() {
		return DefaultOutputSpool;
	}

	public static String getConsoleOutputSpool() {
		return ConsoleOutputSpool;
	}

	/**
	 * Clears the lazy caches so the spool directory and per-class spools are reread on next use,
	 * while the default and console spools are read right away, with blank values turned into
	 * null.
	 */
	public static void reconfig() {
		OutputSpoolDir = null;
		OutputSpools = null;
		DefaultOutputSpool = EBPConfig.getPropertyString("output.DEFAULT");
		if (DefaultOutputSpool != null && DefaultOutputSpool.trim().isEmpty())
			DefaultOutputSpool = null;
		ConsoleOutputSpool = EBPConfig.getPropertyString("output.CONSOLE");
		if (ConsoleOutputSpool != null && ConsoleOutputSpool.trim().isEmpty())
			ConsoleOutputSpool = null;
	}

	public int compareTo(JobOutput jo) {
		return this.outQCreateTimestamp.compareTo(jo.outQCreateTimestamp);
	}

	public int getReturnCode() {
		// Auto-unboxes the Integer; this field is null when the XMLDoc constructor got a null
		// document or no returncode tag.
		return this.outQReturnCode;
	}

	public void setReturnCode(int rc) {
		this.outQReturnCode = rc;
	}

	public void setLastMessage(String msg) {
		this.outQLastMessage = msg;
	}

	public String getLastMessage() {
		return this.outQLastMessage;
	}

	public Integer getJobId() {
		return this.outQId;
	}

	public String getJobName() {
		return this.outQName;
	}

	public String getMessageClass() {
		return this.outQMessageClass;
	}

	public String getStatus() {
		switch (this.outQStatus) {
			case NOTREADY: return "NOT READY";
			case READY: return "READY";
			case CLEAN: return "CLEAN";
			case PROBLEMS: return "PROBLEM";
		}
		return "";
	}

	/**
	 * Matching ignores case; unknown text leaves the status unchanged, and null text throws
	 * NullPointerException.
	 */
	public void setStatus(String statusString) {
		if (statusString.equalsIgnoreCase("NOT READY")) {
			outQStatus = Status.NOTREADY;
		} else if (statusString.equalsIgnoreCase("READY")) {
			outQStatus = Status.READY;
		} else if (statusString.equalsIgnoreCase("CLEAN")) {
			outQStatus = Status.CLEAN;
		} else if (statusString.equalsIgnoreCase("PROBLEMS") || statusString.equalsIgnoreCase("PROBLEM")) {
			outQStatus = Status.PROBLEMS;
		}
	}

	/**
	 * The step and DD names are matched ignoring case, and the first match with an open stream
	 * returns that stream. Otherwise the primary file is opened, in append mode when the
	 * assignment asks for append or is the job message dataset, so earlier messages survive. If
	 * that open fails, the search goes on to later matches and may end with null.
	 */
	public PrintStream getPrintStream(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				if (so.stepPrintStream != null)
					return so.stepPrintStream;
				try {
					File f = new File(so.getAbsolutePath());
					FileOutputStream fos = new FileOutputStream(f, so.getOpenForAppend() || so.isJobMsgDataset());
					so.stepPrintStream = new PrintStream(fos);
					return so.stepPrintStream;
				} catch (FileNotFoundException e) {
				}
			}
		}
		return null;
	}

	public String getDataset(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.stepDatasetNames.getFirst();
			}
		}
		return null;
	}

    public String getDatasetFullPath(String stepname, String ddname) {
        for (StepAssign so : this.outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so.getAbsolutePath();
            }
        }
        return null;
    }

	public List<StepAssign> getStepAssignsByStepName(String stepName) {
		List<StepAssign> stepAssigns = new ArrayList<>();
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepName)) {
				stepAssigns.add(so);
			}
		}
		return stepAssigns;
	}
	
	public StepAssign getDatasetSA(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so;
			}
		}
		return null;
	}

	/**
	 * "*" is returned when no assignment matches the step and DD.
	 */
	public String getOutputClass(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.getStepAssignMsgClass();
			}
		}
		return "*";
	}

	/**
	 * Works in two passes, counting first so the array is sized exactly; every concatenated name
	 * is included, in list order.
	 */
	public String[] getDatasets() {
		int count = 0;
		for (StepAssign so : this.outStepAssigns) {
			count += so.stepDatasetNames.size();
		}
		String[] sa = new String[count];
		count = 0;
		for (StepAssign so : this.outStepAssigns) {
			for (String aDsn : so.stepDatasetNames) {
				sa[count++] = aDsn;
			}
		}
		return sa;
	}

	/**
	 * SYSERR and SYSOUT are compared as they stand, while SYSIN is compared after trimming;
	 * assignments whose files are all empty or missing are left out as well.
	 */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles() {
		List<StepAssign> outSpoolSA = new ArrayList<>();
		for (StepAssign sa : this.outStepAssigns) {
			if (!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") &&
					!sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT") &&
					!sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN") &&
					!sa.allDatasetsAreEmpty())
				outSpoolSA.add(sa);
		}
		return outSpoolSA;
	}

	/**
	 * Uses the same filter as getStepAssignsOutPutSpoolFiles, limited to one step. Returns true
	 * when at least one dataset qualifies, even if that dataset has no queue cards to update.
	 */
	public boolean updateDest(String newDest, String stepName) {
		List<StepAssign> stepAssigns = outStepAssigns.stream().filter(s -> s.getStepName().equalsIgnoreCase(stepName)).collect(Collectors.toList());
		boolean updateWasSuccesful = false;
		for (StepAssign sa : stepAssigns) {
			if (!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") &&
					!sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT") &&
					!sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN") &&
					!sa.allDatasetsAreEmpty()) {
				updateWasSuccesful = true;
				sa.getQueueCards().forEach(qc -> qc.setDestination(newDest));
			}
		}
		return updateWasSuccesful;
	}

	public List<QueueCard> getAllQueueCards() {
		List<QueueCard> qCards = new ArrayList<>();
		for (StepAssign sa : this.outStepAssigns) {
			qCards.addAll(sa.getQueueCards());
		}
		return qCards;
	}

	/**
	 * A LinkedHashSet drops repeats while keeping first-seen order; empty names and names starting
	 * with "JOB" are left out.
	 */
	public List<String> getStepNames() {
		Set<String> stepNames = new LinkedHashSet<>();
		for (StepAssign sa : this.outStepAssigns) {
			if (!sa.getStepName().isEmpty() && !sa.getStepName().startsWith("JOB")) {
				stepNames.add(sa.getStepName());
			}
		}
		return new ArrayList<String>(stepNames);
	}

	/**
	 * For each assignment, in order, looks for a "MSG" DD under that assignment's step name and
	 * returns the first hit's primary path as a File, or null if no step has one.
	 */
	public File getMSGFile(){
		for (StepAssign sa : this.outStepAssigns) {
			String fileName = getDatasetFullPath(sa.getStepName(),"MSG");
			if(fileName != null) {
				return new File(fileName);
			}
		}
		return null;
	}

	/**
	 * An assignment with no queue cards never matches the predicate and is always left out.
	 */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> queueCardPredicate) {
		List<StepAssign> stepAssigns = getStepAssignsOutPutSpoolFiles();
		List<StepAssign> filtered = new ArrayList<>();
		for (StepAssign sa : stepAssigns) {
			if (sa.getQueueCards().stream().anyMatch(queueCardPredicate)) {
				filtered.add(sa);
			}
		}
		return filtered;
	}

	public List<StepAssign> getStepAssignsOutPutSpoolFiles(String stepName) {
		return getStepAssignsOutPutSpoolFiles().stream().filter(sa -> sa.getStepName().equalsIgnoreCase(stepName)).collect(Collectors.toList());
	}

	/**
	 * Counts first and then fills, with both passes using the same rule: any class whose first
	 * character is not ' '. An empty class string would make charAt(0) throw.
	 */
	public String[] getMsgDatasetPaths() {
		int count = 0;
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepMsgClass.charAt(0) != ' ')
				++count;
		}
		String[] sa = new String[count];
		count = 0;
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepMsgClass.charAt(0) != ' ')
				sa[count++] = so.getAbsolutePath();
		}
		return sa;
	}

	/**
	 * Saves right away, so the last completed step survives even if the job stops before
	 * deallocateDatasets.
	 */
	public void completedStep(String step) {
		outQlastCompletedStep = step;
		save();
	}

	public String getDatasetPath(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.getAbsolutePath();
			}
		}
		return null;
	}

	public boolean isReady() {
		return this.outQStatus == Status.READY;
	}

	public boolean hasProblems() {
		return this.outQStatus == Status.PROBLEMS;
	}

	/**
	 * Writer and form are left unset.
	 */
	public boolean allocateDataset(String stepname, String ddname, String msgclass, boolean append) {
		return allocateDataset(stepname, ddname, msgclass, append, null,null);
	}

	/**
	 * Returns true only when creating the file failed, and the failed assignment is not added. An
	 * existing step/DD pair returns false after updating only its append flag; writer and form are
	 * not applied to it.
	 */
	public boolean allocateDataset(String stepname, String ddname, String msgclass, boolean append, String writer, String form) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				if (so.stepAppend != append) {
					so.stepAppend = append;
				}
				return false;
			}
		}
		StepAssign added = new StepAssign(stepname, ddname, msgclass, append);
		if (writer != null)
			added.setWriter(writer);
		if (form != null)
			added.setForm(form);
		if (added.hasFailed()) {
			return true;
		}

		this.outStepAssigns.add(added);
		return false;
	}

	/**
	 * path may list several files joined by '+': "a.dat+b.dat" opens a.dat as the primary and adds
	 * b.dat as a concatenated part under the same dataset name. issysin opens the primary for
	 * reading and hasdispmod opens it for appending. An existing step/DD pair returns false with
	 * nothing changed.
	 */
	public boolean associateDataset(String stepname, String ddname, String dsn, String path, boolean issysin, boolean hasdispmod) {
		for (StepAssign so : this.outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return false;
			}
		}

		String[] paths = path.split("\\+");
		StepAssign added = new StepAssign(stepname, ddname, dsn, paths[0], issysin, hasdispmod);
		if (added.hasFailed()) {
			return true;
		}

		for (int i = 1; i < paths.length; ++i) {
			added.concatenateDsnAndPath(dsn, paths[i]);
		}

		this.outStepAssigns.add(added);
		return false;
	}

	public void concatenateDataset(String dsn, String path) {
		// Needs at least one assignment; LinkedList.getLast throws NoSuchElementException on an
		// empty list.
		this.outStepAssigns.getLast().concatenateDsnAndPath(dsn, path);
	}

	/**
	 * Sets CLEAN before deleting, removes files only for temporary assignments, swallows delete
	 * errors and does not call save.
	 */
	public void cleanDatasets() {
		this.outQStatus = Status.CLEAN;

		for (StepAssign so : outStepAssigns) {
			if (so.isTemp()) {
				for (String pathName : so.getAbsolutePaths()) {
					if (pathName == null) {
						continue;
					}
					File outFile = new File(pathName);
					if (outFile.exists()) {
						try {
							outFile.delete();
						} catch (SecurityException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Only the first open stream found for the step and DD name is closed.
	 */
	public void deallocateDataset(String stepname, String ddName) {
		for (StepAssign so : this.outStepAssigns) {

			// The step name must match exactly here, case included, while the DD name ignores case
			// as in the other lookups.
			if (stepname.equals(so.stepName) && so.stepDDname.equalsIgnoreCase(ddName) && so.stepPrintStream != null) {
				so.stepPrintStream.flush();
				so.stepPrintStream.close();
				so.stepPrintStream = null;
				break;
			}
		}
	}

	/**
	 * A null step name closes the streams of every assignment. Status becomes READY whatever was
	 * closed, and the change is saved before CheckSwap runs.
	 */
	public void deallocateDatasets(String stepname) {
		for (StepAssign so : this.outStepAssigns) {
			if (stepname == null || stepname.equals(so.stepName)) {
				if (so.stepPrintStream != null) {
					so.stepPrintStream.flush();
					so.stepPrintStream.close();
					so.stepPrintStream = null;
				}
			}
		}

		this.outQStatus = Status.READY;
		save();   // flush changes into this table if appropriate
		EBPPersistent.CheckSwap();
	}

	/**
	 * Supplies files one by one to SequenceInputStream, opening each only when it is requested; a
	 * missing or unreadable file gives a null element.
	 */
	private static class InputStreams implements Enumeration<InputStream> {
		private LinkedList<String> listOfFiles;
		private int nextFile = 0;
		private String dispName;

		public InputStreams(LinkedList<String> files, String dispname) {
			listOfFiles = files;
			dispName = dispname;
			nextFile = 0;
		}

		public boolean hasMoreElements() {
			return nextFile < listOfFiles.size();
		}

		public InputStream nextElement() {
			FileInputStream fis = null;
			String fn = listOfFiles.get(nextFile++);
			File f = new File(fn);
			if (f.exists() && f.canRead()) {
				try {
					fis = new FileInputStream(f);
					// Logs the file name and the display name passed to the constructor each time
					// a part is opened.
					Utils.log(false, "HCI222D", new Object[] { fn, dispName });
				} catch (FileNotFoundException e) {
					fis = null;
				}
			}

			return fis;
		}
	}

	/**
	 * An empty step name matches any step. Every concatenated part is checked for readability
	 * before anything is opened; one failure sets PROBLEMS, saves and returns null. A single part
	 * gets a plain FileInputStream, and several parts become one SequenceInputStream read in list
	 * order.
	 */
	public InputStream getInputStream(String stepname, String ddname) {
		for (StepAssign so : this.outStepAssigns) {
			if ((stepname.isEmpty() || so.stepName.equalsIgnoreCase(stepname))
					&& (so.stepDDname.equalsIgnoreCase(ddname))) {

				for (String aConcatFile : so.getAbsolutePaths()) {
					File f = new File(aConcatFile);
					if (!f.canRead()) {
						this.outQLastMessage = "Could not open '" + so.getStepAssignDatasetName() + "'";
						EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
						this.outQStatus = Status.PROBLEMS;
						save(); // made changes so save
						return null;
					}
				}

				LinkedList<String> concatPaths = so.getAbsolutePaths();
				if (concatPaths.size() == 1) {
					// Don't use a concatenated stream if there's only one to read
					File f = new File(concatPaths.getFirst());
					try {
						return new FileInputStream(f);
					} catch (FileNotFoundException e) {
						this.outQLastMessage = "Could not open '" + so.getStepAssignDatasetName() + "'";
						EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
						this.outQStatus = Status.PROBLEMS;
						save(); // made changes so save
						return null;
					}
				} else {
					InputStreams iss = new InputStreams(so.getAbsolutePaths(), "");
					return new SequenceInputStream(iss);
				}
			}
		}
		return null;
	}

	/**
	 * Passing true as the first extra argument leaves file contents out; with no extra argument,
	 * contents are included whenever persistJobIOData is on. Steps are grouped by comparing each
	 * dataset's step name with the previous one written, so datasets of one step that are not next
	 * to each other produce separate <step> elements.
	 */
	public String repr(String stepName, boolean... nooutputdataset) {
		StringBuilder output = new StringBuilder();
		output.append("<jobid>");output.append(this.outQId);output.append("</jobid>");
		output.append("<jobname>");output.append(this.outQName);output.append("</jobname>");
		// Written as "ABEND" for any negative code; the XMLDoc constructor reads it back as -1.
		output.append("<returncode>");output.append(this.outQReturnCode < 0 ? "ABEND" : this.outQReturnCode);output.append("</returncode>");
		output.append("<msgclass>");output.append(this.outQMessageClass);output.append("</msgclass>");
		output.append("<message>");output.append(EBP.shorten(this.outQLastMessage));output.append("</message>");
		output.append("<status>");output.append(getStatus());output.append("</status>");
		output.append("<lastcompletedstep>");output.append(this.outQlastCompletedStep);output.append("</lastcompletedstep>");
		output.append("<created>");output.append(EBP.getTimestamp(this.outQCreateTimestamp));output.append("</created>");
		if(isRemoved()){
			output.append("<removed>true</removed>");
		}
		// Makes the spool loop skip the first assignment, which is already written above as the
		// job message dataset.
		boolean skipFirst=true;
		boolean persistJobIOData = EBPConfig.persistJobIOData();
		if(!outStepAssigns.isEmpty()){
			StepAssign jobo = outStepAssigns.getFirst();
			// The message dataset tags are written only when the first assignment's class does not
			// start with 'Z' and it has not failed.
			if (jobo.stepMsgClass.charAt(0) != 'Z' && !jobo.hasFailed()) {
				String mdsn = jobo.getStepAssignDatasetName();
				if (mdsn == null) {
					mdsn = "";
				}
				output.append("<msgddname>");output.append(jobo.stepDDname);output.append("</msgddname>");
				output.append("<msgdatasetname>");output.append(mdsn);output.append("</msgdatasetname>");
				output.append("<msgdatasetpath>"); output.append(jobo.getAbsolutePath()); output.append("</msgdatasetpath>");
				if(persistJobIOData && (nooutputdataset.length==0 || !nooutputdataset[0]) ) {
					String outputData = jobo.getOutput();
					if (outputData == null) {
						output.append("<msgoutput/>");
					} else {
						output.append("<msgoutput><![CDATA[");
						output.append(outputData);
						output.append("]]></msgoutput>");
					}
				}
			}
		}
		// sn is the step whose <step> element is open, and es is its closing tag; es stays ""
		// until the first step opens, so no stray closing tag is written before it.
		String sn = "";
		String es = "";
		output.append("<spool>");
		for (StepAssign so : this.outStepAssigns) {
			// A dataset is written when it is not the first assignment, its class starts with
			// neither ' ' nor 'Z', it has not failed, and the step filter is empty or equals its
			// step name ignoring case.
			if(so.stepMsgClass.charAt(0) != 'Z' && !so.hasFailed() && !skipFirst && so.stepMsgClass.charAt(0) != ' ' && so.stepMsgClass.charAt(0) != 'Z' && !so.hasFailed() && (stepName.length() == 0 || stepName.equalsIgnoreCase(so.stepName))) {
				if(!sn.equals(so.stepName)){
					output.append(es);
					output.append("<step><name>");output.append(so.stepName);output.append("</name>");
					es = "</step>";
					sn = so.stepName;
				}
				output.append("<stepcomment>");
				output.append(Objects.toString(so.getStepCommentName(),""));
				output.append("</stepcomment>");
				output.append("<dd><ddname>");output.append(so.stepDDname);output.append("</ddname>");
				String dsn = so.getStepAssignDatasetName();
				if (dsn == null) dsn = "";
				output.append("<temporary>"); output.append(so.getTemporary()); output.append("</temporary>");
				// Each queue card writes its own set of tags; a dataset with no cards gets no
				// <msgclass> tag at all.
				for (QueueCard queueCard : so.getQueueCards()) {
					if (queueCard != null) {
						output.append("<queue>"); output.append(queueCard.getQueueType().toString()); output.append("</queue>");
						output.append("<msgclass>"); output.append(queueCard.getMsgClass()); output.append("</msgclass>");
						output.append("<disp>"); output.append(queueCard.getDisposition()); output.append("</disp>");
						output.append("<dest>"); output.append(Objects.toString(queueCard.getDestination(),"")); output.append("</dest>");
						output.append("<jnm>"); output.append(Objects.toString(queueCard.getJnm(),"")); output.append("</jnm>");
						output.append("<fno>"); output.append(Objects.toString(queueCard.getFno(),"")); output.append("</fno>");
						output.append("<lst>"); output.append(Objects.toString(queueCard.getLst(),"")); output.append("</lst>");
						output.append("<pri>"); output.append(queueCard.getPriority()); output.append("</pri>");
					} else {
						output.append("<msgclass>");output.append(so.stepMsgClass);output.append("</msgclass>");
					}
				}
				output.append("<datasetname>");output.append(dsn);output.append("</datasetname>");
				output.append("<datasetpath>"); output.append(so.getAbsolutePath()); output.append("</datasetpath></dd>");
				if(persistJobIOData && (nooutputdataset.length==0 || !nooutputdataset[0]) ) {
                    String outputData = so.getOutput();
                    if(outputData == null){
                        output.append("<output/>");
                    }
                    else {
                        output.append("<output><![CDATA[");
                        output.append(outputData);
                        output.append("]]></output>");
                    }
				}
			}
			skipFirst=false;
		}

		// Closes the last open step, if any, before the spool element ends.
		output.append(es);
		output.append("</spool>");
		return output.toString();
	}

	/**
	 * Reads top-level tags in document order, so the message dataset needs <msgddname> and
	 * <msgdatasetname> before <msgdatasetpath> or <msgoutput>, the order repr writes them. With
	 * persisted I/O data, embedded text is written back into spool files and the rebuilt
	 * assignments point at them.
	 */
	public JobOutput(XMLDoc xmlDoc) {
		// With a null document every field stays null, including status, return code and the
		// assignment list.
		if (xmlDoc == null)
			return;
		String aTag;
		String msgDataSetName = null;
		String msgDDName = null;
		String msgDataSetPath = null;
		String msgOutput = null;
		outQRemoved=false;
		this.outStepAssigns = new LinkedList<>();

		String ddName = null;
		// Reset to " " for each <dd>, so a dd without a <msgclass> tag is treated as "don't
		// allocate".
		String ddOutputClass = " ";
		String ddDataSetName = null;
		String ddDataSetPath = null;
		String ddOutput = null;
		File datasetPathFile = null;
		boolean persistIOData=EBPConfig.persistJobIOData();

		while (xmlDoc.hasNext()) {
			aTag = xmlDoc.nextTag();
			if (aTag == null)
				return;
			if (aTag.equals("jobid"))
				outQId = xmlDoc.nextInteger();
			else if (aTag.equals("jobname"))
				outQName = xmlDoc.nextString();
			else if (aTag.equals("returncode")) {
				String rc = xmlDoc.nextString();
				// "ABEND" becomes -1; any other text must parse as an integer or
				// NumberFormatException ends the load.
				outQReturnCode = rc.equals("ABEND") ? -1 : Integer.parseInt(rc);
			}
			else if (aTag.equals("msgclass"))
				outQMessageClass = xmlDoc.nextString();
			else if (aTag.equals("message"))
				outQLastMessage = xmlDoc.nextString();
			else if (aTag.equals("status"))
				setStatus(xmlDoc.nextString());
			else if (aTag.equals("lastcompletedstep"))
				outQlastCompletedStep = xmlDoc.nextString();
			else if (aTag.equals("created"))
				outQCreateTimestamp = xmlDoc.nextTimestamp();
			else if (aTag.equals("msgdatasetname"))
				msgDataSetName = xmlDoc.nextString();
			else if (aTag.equals("msgdatasetpath")){
				msgDataSetPath = xmlDoc.nextString();
				if(!persistIOData) {
					// Without persisted data, the stored path is used as it is; the assignment
					// gets step "" and class " ", and is marked temporary so cleanDatasets deletes
					// its file.
					StepAssign sa = new StepAssign("", msgDDName, msgDataSetName, " ", msgDataSetPath);
					sa.setTemporary(true);
					outStepAssigns.add(sa);
				}
			}else if (aTag.equals("msgddname"))
				msgDDName = xmlDoc.nextString();
			else if (aTag.equals("msgoutput") && persistIOData) {
				msgOutput = xmlDoc.nextString();
				try {
					// The text is written to "<spool dir>/<msgdatasetname>.txt", replacing any
					// file there, and the new assignment points at that file.
					msgDataSetPath  = getOutputSpoolDir() + File.separator + msgDataSetName + ".txt";
					datasetPathFile = new File(msgDataSetPath);
					datasetPathFile.createNewFile();
					PrintStream ps = new PrintStream(datasetPathFile);
					ps.print(msgOutput);
					ps.flush();
					ps.close();
					StepAssign sa = new StepAssign("", msgDDName, msgDataSetName, " ", msgDataSetPath);
					sa.setTemporary(true);
					outStepAssigns.add(sa);
				}catch (IOException e) {
					// A write failure marks the job as removed rather than stopping the load.
					outQRemoved=true;
				}
			}else if (aTag.equals("spool")) {
				XMLDoc spoolXmlDoc = xmlDoc.nextXMLDoc();
				datasetPathFile = null;
				while (spoolXmlDoc != null && spoolXmlDoc.hasNext()) {
					String stepName = null;
					String spoolTag = spoolXmlDoc.nextTag();
					String stepCommentName = null;
					// Step name and comment are reset for each spool entry, so a step's <dd>
					// elements use only the name and comment read inside that same step.
					if (spoolTag.equals("step")) {
						XMLDoc stepXmlDoc = spoolXmlDoc.nextXMLDoc();
						while (stepXmlDoc != null && stepXmlDoc.hasNext()) {
							// Reset for each step-level tag; a <temporary> value read inside a
							// <dd> block is applied when that block ends.
							String tf = "false";
							String stepTag = stepXmlDoc.nextTag();
							if (stepTag.equals("name"))
								stepName = stepXmlDoc.nextString();
							else if (stepTag.equals("stepcomment"))
							    stepCommentName = stepXmlDoc.nextString();
							else if (stepTag.equals("dd")) {
								XMLDoc ddXmlDoc = stepXmlDoc.nextXMLDoc();
								ddName = null;
								ddOutputClass = " ";
								ddDataSetName = null;
								ddDataSetPath = null;
								ddOutput = null;
								// Each <dd> gets a fresh LST queue card that its queue tags fill
								// in; blank dest, jnm, fno, lst and pri values leave the card
								// unchanged.
								QueueCard defaultCard = new QueueCard(QueueCard.QueueType.LST);
								while (ddXmlDoc != null && ddXmlDoc.hasNext()) {
									String ddTag = ddXmlDoc.nextTag();
									if (ddTag.equals("ddname"))
										ddName = ddXmlDoc.nextString();
									else if (ddTag.equals("msgclass"))
										ddOutputClass = ddXmlDoc.nextString();
									else if (ddTag.equals("datasetname"))
										ddDataSetName = ddXmlDoc.nextString();
									else if (ddTag.equals("datasetpath"))
										ddDataSetPath = ddXmlDoc.nextString();
									else if (ddTag.equals("temporary"))
										tf = ddXmlDoc.nextString();
									else if (ddTag.equals("queue"))
										defaultCard.setQueueType(ddXmlDoc.nextString());
									else if (ddTag.equals("msgclass"))
										defaultCard.setMsgClass(ddXmlDoc.nextString());
									else if (ddTag.equals("disp"))
										defaultCard.setDisposition(ddXmlDoc.nextString());
									else if (ddTag.equals("dest")) {
										String dest = ddXmlDoc.nextString();
										if (dest != null && !dest.trim().isEmpty())
											defaultCard.setDestination(dest);
									} else if (ddTag.equals("jnm")) {
										String jnm = ddXmlDoc.nextString();
										if (jnm != null && !jnm.trim().isEmpty())
											defaultCard.setJnm(jnm);
									} else if (ddTag.equals("fno")) {
										String fno = ddXmlDoc.nextString();
										if (fno != null && !fno.trim().isEmpty())
											defaultCard.setFno(fno);
									} else if (ddTag.equals("fno")) {
										String fno = ddXmlDoc.nextString();
										if (fno != null && !fno.trim().isEmpty())
											defaultCard.setFno(fno);
									} else if (ddTag.equals("lst")) {
										String lst = ddXmlDoc.nextString();
										if (lst != null && !lst.trim().isEmpty())
											defaultCard.setLst(lst);
									} else if (ddTag.equals("pri")) {
										String pri = ddXmlDoc.nextString();
										if (pri != null && !pri.trim().isEmpty())
											defaultCard.setPriority(pri);
									}
								}
								// No file is opened here, so a missing dataset path does not mark
								// the assignment as failed.
								StepAssign sa = new StepAssign(stepName, ddName
										, ddDataSetName
										, ddOutputClass
										, ddDataSetPath);
								sa.setTemporary(tf);
								sa.setStepCommentName(stepCommentName);
								sa.addQueueCard(defaultCard);
								this.outStepAssigns.add(sa);
							} else if (stepTag.equals("output")) {
								// repr writes <output> right after its <dd>, so the text belongs
								// to the assignment just added and is written to "<spool
								// dir>/<datasetname>.txt".
								ddOutput = stepXmlDoc.nextString();
								if(ddName != null && ddOutput != null && ddDataSetName != null) {
									try {
										ddDataSetPath = getOutputSpoolDir() + File.separator + ddDataSetName + ".txt";
										datasetPathFile = new File(ddDataSetPath);
										datasetPathFile.createNewFile();
										PrintStream ps = new PrintStream(datasetPathFile);
										ps.print(ddOutput);
										ps.flush();
										ps.close();
									} catch (IOException e) {
										datasetPathFile = null;
									}
								}else{
									datasetPathFile = null;
								}
								// Only a file that was written and can be read replaces the
								// primary path; otherwise the path from <datasetpath> stays.
								if(datasetPathFile != null && datasetPathFile.exists() && datasetPathFile.canRead()) {
									StepAssign sa = this.outStepAssigns.getLast();
									sa.stepAbsolutePaths.set(0, ddDataSetPath);
									datasetPathFile = null;
								}
							}
						}
					}
				}
			}else if(aTag.equals("removed")){
				outQRemoved = xmlDoc.nextBoolean();
			}
		}
	}

	public boolean isRemoved(){
		return  outQRemoved!=null && outQRemoved == true;
	}

	/**
	 * Example: "lp -d &WRITER -o &FORM" with writer "P1" and no form becomes "lp -d P1 -o ". Plain
	 * text replacement also changes names that merely begin with these, so "&CLASSX" becomes the
	 * class followed by "X".
	 */
	private static String substituteJobValues(String text, StepAssign sa) {
		text = text.replace("&CLASS", sa.stepMsgClass == null ? "" : sa.stepMsgClass);
		text = text.replace("&WRITER", sa.stepWriter == null ? "" : sa.stepWriter);
		text = text.replace("&FORM", sa.stepForm == null ? "" : sa.stepForm);
		return text;
	}
	/**
	 * Saves only on the change from not-removed to removed, so repeat calls do not write again.
	 */
	public void nowRemoved(){
		if(!outQRemoved) {
			outQRemoved=true;
			save();
		}
	}

	public void print(Map<String, Map<String, String>> info) {
		StepAssign msgSA = null;

		// Picks the first job message dataset, as defined by isJobMsgDataset, to receive merged
		// output.
		for (StepAssign anAssignment : this.outStepAssigns) {
			if(anAssignment.isJobMsgDataset()){
				msgSA= anAssignment;
				break;
			}
		}

		// Merging is on unless the property is "no" in any case, so a missing property leaves it
		// on.
		boolean msgClassCombine = !"no".equalsIgnoreCase(EBPConfig.getPropertyString("msgclasscombine"));
		if (msgSA != null && msgClassCombine) {
			Iterator<StepAssign> iter = this.outStepAssigns.iterator();

			while (iter.hasNext()) {
				StepAssign anAssignment = iter.next();
				// A dataset is merged when it is not itself a job message dataset and its class
				// equals the message dataset's class or starts with '*'.
				if (!anAssignment.isJobMsgDataset() &&
					(Objects.equals(msgSA.stepMsgClass, anAssignment.stepMsgClass) ||
					 anAssignment.stepMsgClass.charAt(0) == '*')) {

					// Each merge reopens the message dataset for appending and checks that the
					// source file exists; the stream is closed again at the end of this block.
					msgSA.Open(false, true); // Set for Append
					anAssignment.Open(true, false); // Set for Input

					// Lines are read with the job charset; a read error is logged and the merge
					// goes on with whatever lines were collected.
					List<String> lines = new ArrayList<String>();
					for (String filePaths : anAssignment.getAbsolutePaths()) {
						try (BufferedReader reader = new BufferedReader(
								new InputStreamReader(new FileInputStream(filePaths), EBPConfig.getDefaultJobCharset())
								)) {

							String line;
							while ((line = reader.readLine()) != null) {
								lines.add(line);
							}

						} catch (IOException e) {
							EBP.log(true, "HCI001E", new Object[] { "Writing job output failed with " + e.toString() + ".  See details in server log." });
							e.printStackTrace(System.err);
						}
					}
					// A separator and a heading naming the source step and DD come before the
					// copied lines, each of which ends with "\n".
					EBP.log(msgSA.stepPrintStream, "HCI001I", new Object[] { "=====================================================" });
					EBP.log(msgSA.stepPrintStream, "HCI174I", new Object[] { anAssignment.getStepName(), anAssignment.getStepAssignDDName() });
					for (String line : lines) {
						msgSA.stepPrintStream.append(line);
						msgSA.stepPrintStream.append("\n");
					}
					msgSA.stepPrintStream.flush();
					msgSA.stepPrintStream.close();
					// The merged files are deleted and the entry is removed through the iterator,
					// which avoids ConcurrentModificationException.
					anAssignment.Delete();
					iter.remove();
					anAssignment.stepMsgClass = " "; // Set Don't Allocate
					anAssignment.setTemporary(true);
				}
			}
		}

		// Routing phase: every remaining dataset whose class does not start with ' ' is sent to
		// its resolved destination.
		for (StepAssign anAssignment : this.outStepAssigns) {
			if (anAssignment.stepMsgClass.charAt(0) == ' ')
				continue;

			// Resolve the destination string first
			String spool = getOutputSpool(anAssignment.stepMsgClass);
			if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("default"))
				spool = DefaultOutputSpool;
			if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("console"))
				spool = ConsoleOutputSpool;
			if (spool != null) {
				// replace symbolics in output; &CLASS, &WRITER and &FORM are
				// resolved per argument when the command is built
				if (spool.contains("&JOBID")) {
					// The job id is replaced as literal text before the general symbolic scan, so
					// "&JOBID" never reaches the parmlib lookup.
					spool = spool.replace("&JOBID", this.getJobId().toString());
				}

				// Each other &NAME is replaced by the "parmlib.NAME" setting, or by "" if there is
				// none. A single '.' right after the name is consumed when more text follows. With
				// parmlib.DIR set to "/out", "cp &DIR./x" becomes "cp /out/x". The scan then
				// resumes after the inserted value, so values are not rescanned.
				Matcher m = SymbolicPattern.matcher(spool);
				int lookForIdx = 0;
				while (m.find(lookForIdx)) {
					String name = spool.substring(m.start() + 1, m.end());
					// Names that only begin with CLASS, WRITER or FORM, such as &FORMAT, are also
					// skipped here and left in the text.
					if (name.startsWith("CLASS") || name.startsWith("WRITER") || name.startsWith("FORM")) {
						lookForIdx = m.end();
						continue;
					}
					String value = EBPConfig.getPropertyString("parmlib." + name);
					if (value == null)
						value = "";

					int trimTo = m.end();
					if (spool.length() > trimTo + 1 && spool.charAt(trimTo) == '.')
						++trimTo;

					spool = spool.substring(0, m.start()) + value + spool.substring(trimTo);
					lookForIdx = m.start() + value.length();
					m = SymbolicPattern.matcher(spool); // reset matcher
				}
			}

			String resolved = spool == null ? null : substituteJobValues(spool, anAssignment);

			// With no destination, or "hold", the dataset is left untouched, and its class and
			// file stay as they are.
			if (resolved == null || resolved.equalsIgnoreCase("hold")) {
				// Held output is left in place
				continue;
			} else if (resolved.equalsIgnoreCase("none") || resolved.equalsIgnoreCase("null") || resolved.equalsIgnoreCase("cat >/dev/null")) {
				// Discarded output
				anAssignment.stepMsgClass = " ";
				anAssignment.setTemporary(true);
			}else if (resolved.startsWith("log")) {
			    String logName[] = resolved.split(" +");
			    Logger log;
			    if(logName.length==1)
				    log = Logger.getLogger("EBP");
			    else
				    log = Logger.getLogger(logName[1]);
			    StepAssignReader sar = new StepAssignReader(anAssignment);
			    String line;
			    while((line = sar.getLine()) != null) {
				    log.info(line);
			    }
			    anAssignment.stepMsgClass = " "; // Set Don't Allocate
			    anAssignment.setTemporary(true);
			} else {
				// Pipe the output into an external command
				String cmd[] = spool.split(" +");
				try {
					ArrayList<String> cmd2 = new ArrayList<>();
					OutputStream stdOut = null;
					OutputStream stdErr = null;
					for (String oneStr : cmd) {
						if (oneStr.startsWith("<")) {
							// just ignore these entries
						} else if (oneStr.startsWith("2>>")) {
							stdErr = new FileOutputStream(substituteJobValues(oneStr.substring(3), anAssignment), true);
						} else if (oneStr.startsWith(">>")) {
							stdOut = new FileOutputStream(substituteJobValues(oneStr.substring(2), anAssignment), true);
						} else if (oneStr.startsWith("2>")) {
							stdErr = new FileOutputStream(substituteJobValues(oneStr.substring(2), anAssignment), true);
						} else if (oneStr.startsWith(">")) {
							stdOut = new FileOutputStream(substituteJobValues(oneStr.substring(1), anAssignment), true);
						} else {
							// regular command args
							String arg = substituteJobValues(oneStr, anAssignment);
							// An argument that becomes empty after substitution, such as a bare
							// &FORM with no form set, is dropped instead of passed as "".
							if (!arg.isEmpty())
								cmd2.add(arg);
						}
					}

					String[] dummy = new String[0];
					ProcessBuilder pb = new ProcessBuilder(cmd2.toArray(dummy));
					// The process's stdout and stderr are copied by background threads only when a
					// redirect file was given.
					Process p = pb.start();
					Thread th1 = null;
					Thread th2 = null;
					if (stdOut != null) {
						th1 = Utils.pipe(p.getInputStream(), stdOut);
					}
					if (stdErr != null) {
						th2 = Utils.pipe(p.getErrorStream(), stdErr);
					}
					// Dataset lines go to the process's stdin, and closing the writer signals end
					// of input.
					OutputStream os = p.getOutputStream();
					OutputStreamWriter ow = new OutputStreamWriter(os);
					BufferedWriter writer = new BufferedWriter(ow);

					StepAssignReader sar = new StepAssignReader(anAssignment);
					String line;
					while((line = sar.getLine()) != null) {
						writer.write(line);
						writer.newLine();
					}

					writer.flush();
					writer.close();

					// Polls exitValue, which throws while the process is running: once after 50
					// ms, then up to 10 times a second apart. If the count runs out, the process
					// is destroyed, about ten seconds after input ended.
					int count = 10;
					int rc= -1;

					try {
						Thread.sleep(50);
						try {
							rc = p.exitValue();
						} catch (IllegalThreadStateException e) {
							rc = -1;
						}
					} catch (InterruptedException e) {} // ignore

					while(rc < 0 && count-- > 0) {
						Thread.sleep(1000);
						try {
							rc = p.exitValue();
						} catch (IllegalThreadStateException e) {
							rc = -1;
						}
					}

					if (count <= 0)
						p.destroy();
					else
						p.waitFor(); // at this point it should return immediately
					// Joining the pipe threads makes sure the redirect files have received
					// everything before the next dataset is handled.
					if (th1 != null) {
						th1.join();
					}
					if (th2 != null) {
						th2.join();
					}
				} catch (InterruptedException e) {
					int i = 0;
					// ignore
				} catch (IOException e) {
					this.outQLastMessage = e.getMessage();
					EBP.log(true, "HCI127E", new Object[] { "JobOutput - " + outQLastMessage });
				}
				// Whether the pipe worked or not, the dataset is marked "don't allocate" and
				// temporary, so it is not routed again and cleanDatasets removes its files.
				anAssignment.stepMsgClass = " "; // Set Don't Allocate
				anAssignment.setTemporary(true);
			}
		}
	}
}
