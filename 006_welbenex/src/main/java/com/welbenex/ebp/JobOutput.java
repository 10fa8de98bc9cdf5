/*
 * Keeps the spool output of one batch job: its id, name, message class, return code, status and an
 * ordered list of StepAssign records, each tying a step name and DD name to one or more dataset
 * files. Datasets are registered with allocateDataset or associateDataset, written through
 * getPrintStream, read through getInputStream or StepAssignReader, and closed by
 * deallocateDataset(s), which also marks the job READY and persists it. The same state converts to
 * and from DTOs for a database store, and to and from a tagged text form through repr and the
 * XMLDoc constructor. print merges datasets into the job message dataset and routes the rest to a
 * spool target resolved per message class. Static caches of the spool directory and per-class
 * spool settings are shared by every instance and are reset by reconfig.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Instances are ordered by creation timestamp, so sorting a list of jobs puts the oldest first.
 */
public class JobOutput extends EBPPersistent implements Comparable<JobOutput> {
	/**
	 * Database key of this job output; toDTO and StepAssign.toDTO treat 0 as not yet assigned and
	 * leave the DTO's id alone.
	 */
	public long jobOutputGeneratedId;
	public long jobInputGeneratedId;

	/**
	 * getStatus and setStatus map these values to and from the strings used by repr, toDTO and the
	 * XMLDoc constructor.
	 */
	public enum Status {NOTREADY, READY, PROBLEMS, CLEAN};

	/**
	 * CACHE means the step list in memory is current; clearStepCache switches to DB, after which
	 * save skips the database store.
	 */
	public enum StepStatus {
        			CACHE,
        			DB};

	/**
	 * Filled by setQueueNames, which also sets queueNamesHasBeenCached so callers can tell an
	 * empty set from one never filled.
	 */
	private Set<String> queueNames = new HashSet<>();
	/**
	 * Holds the most recent error text; StepAssign failures and getInputStream write it on the
	 * enclosing job, and toDTO and repr shorten it with EBP.shorten.
	 */
	public String outQLastMessage;
	public String outQlastCompletedStep;
	/**
	 * Part of every generated dataset name, for example job 42 gives "OUT42.<step>.<dd>".
	 */
	private Integer outQId;
	private String outQName;
	private Date outQCreateTimestamp;
	private String outQMessageClass;
	/**
	 * Can stay null when the XMLDoc constructor sees no status tag; getStatus then reports READY.
	 */
	private Status outQStatus;
	/**
	 * repr writes any negative value as "ABEND", and the XMLDoc constructor reads "ABEND" back as
	 * -1, so the exact negative code is lost in that round trip.
	 */
	private Integer outQReturnCode;
	/**
	 * When true, repr lists every non-failed dataset and handleDest with a queue type routes
	 * through the first queue card's destination library instead.
	 */
	private boolean isSpoolFile = false;
	public StepStatus stepStatus = StepStatus.CACHE;
	/**
	 * Once true, setReturnCode ignores further codes, so the code present at that moment is kept.
	 */
	public boolean userAbend = false;

	/**
	 * Order matters: repr treats the first entry as the job message dataset, concatenateDataset
	 * extends the last one, and every step/DD lookup returns the first match.
	 */
	private LinkedList<StepAssign> outStepAssigns;

	/**
	 * Lazily filled by getOutputSpoolDir and cleared by reconfig; shared by all jobs.
	 */
	private static String OutputSpoolDir = null;
	/**
	 * Cache of output.<class> property lookups, cleared by reconfig.
	 */
	private static Map<String,String> OutputSpools = null;
	/**
	 * Read from output.DEFAULT by reconfig; a blank value is stored as null, and it stays null
	 * until reconfig runs.
	 */
	private static String DefaultOutputSpool = null;
	/**
	 * Read from output.CONSOLE by reconfig with the same blank-to-null rule.
	 */
	private static String ConsoleOutputSpool = null;
	/**
	 * Matches a symbolic such as "&SPOOLDIR" or "&OUT_1": an ampersand, an uppercase letter, then
	 * uppercase letters, digits or underscores; print replaces each with the parmlib.<name>
	 * property.
	 */
	private static final Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");

	/**
	 * Any path containing this text is left out of getAbsolutePathsAsFiles.
	 */
	private static final String SYSIN_INLINE_TEMPORARY_FILE_NAME = "SYSIN_INLINE";

	/**
	 * Step name given to assigns made by createCicsSpoolStepAssign.
	 */
	public static final String CICS_SPOOLFILE_STEPNAME = "STEP0001";

	/// <summary>
	/// This class represents a dataset
	/// associated with a particular step and dd.
	/// </summary>
	public class StepAssign implements Serializable {
		/**
		 * save stores only assigns with this false and then sets it on all of them; the DTO
		 * constructor sets it because the record already exists in the store.
		 */
		public boolean persisted;
		public long generatedId;
		/**
		 * Set by save to the job's database key before the assigns are stored.
		 */
		public long joboutputGeneratedID;
		private static final long serialVersionUID = -17973521;
		private boolean failure;          // Is the current file ok?
		/**
		 * Copied by the copy and DTO constructors and reported by getOpenForInput; Init sets it
		 * false.
		 */
		private boolean stepInput;
		private boolean stepAppend;
		/**
		 * Temporary flag: cleanDatasets(true) deletes files only for assigns with this set, and
		 * print sets it on every dataset it has routed or discarded.
		 */
		private boolean stepClean;
		private String stepName;
		private String stepDDname;
		/**
		 * Parallel to stepDatasetNames: entry i of each list describes the same concatenated part,
		 * and the first entry is the primary dataset.
		 */
		private LinkedList<String> stepAbsolutePaths;
		private LinkedList<String> stepDatasetNames;
		/**
		 * A first character of ' ' marks the dataset as not to be routed by print or listed by
		 * getMsgDatasetPaths; '*' makes print merge it into the message dataset; repr tests the
		 * first entry for 'Z'. The code reads charAt(0), so the class must not be empty.
		 */
		private String stepMsgClass;
		private String stepWriter;
		/**
		 * 0 by default; setAbendRC stores -2.
		 */
		private int stepRC = 0;
		private Date stepStartDate;
		private Date stepStopDate;
		private String stepForm;
		/**
		 * A HashSet, so getQueueCards returns the cards in no defined order; QueueCard equality
		 * decides what counts as a duplicate.
		 */
		private Set<QueueCard> queueCards = new HashSet<>();
		private String stepCommentName = null;

		// transients
		private transient PrintStream stepPrintStream;

		/**
		 * Set for every DD of a step by setStepAssingHasSCCFail.
		 */
		private Boolean stepConditionCheckFail = Boolean.FALSE;

		/**
		 * Records an existing dataset with a message class without opening or creating its file;
		 * the assign is not temporary.
		 */
		public StepAssign(String name, String ddn, String dsn, String msgclass, String dsnpath) {
			Init(name, msgclass, ddn, dsn, dsnpath, false);
		}

		/**
		 * Builds a temporary spool dataset and opens it for writing at once, e.g. job 42, step
		 * STEP1, DD SYSPRINT gives "OUT42.STEP1.SYSPRINT" at
		 * "<spooldir>/OUT42.STEP1.SYSPRINT.txt"; with append false an existing file is replaced.
		 */
		public StepAssign(String name, String ddn, String msgclass, boolean append) {
			String dsn = "OUT" + outQId + "." + name + "." + ddn;
			String dsnpath = getOutputSpoolDir() + File.separator + dsn + ".txt";
			Init(name, msgclass, ddn, dsn, dsnpath, true);
			Open(false, append);    // By default we're opening for output/append
		}

		/**
		 * Uses the blank message class, so print never routes this dataset; openForInput requires
		 * the file to exist (or be "NUL"), otherwise the file is created and a print stream
		 * opened, appending when openForAppend is set.
		 */
		public StepAssign(String name, String ddn, String dsn, String dsnpath, boolean openForInput, boolean openForAppend) {
			Init(name, " ", ddn, dsn, dsnpath, false);
			Open(openForInput, openForAppend);
		}

		/**
		 * Start and stop dates go only into the DTO built by toDTO.
		 */
		public void setStartDate(Date aDate) {
			stepStartDate = aDate;
		}
		public void setStopDate(Date aDate) {
			stepStopDate = aDate;
		}

		/**
		 * Records a dataset with the blank message class and opens nothing; used by the factory
		 * methods and the XMLDoc constructor.
		 */
		public StepAssign(String name, String ddn, String dsn, String dsnpath) {
			Init(name, " ", ddn, dsn, dsnpath, false);
		}

		// Make sure to re-open references (for printing to stdout for instance)
		public StepAssign(StepAssign copy) {
			// The name and path lists are cloned so path changes on the copy leave the source
			// alone, but the queue card set is shared; generatedId, persisted and the dates are
			// not copied, so the copy counts as unsaved.
			this.failure = copy.failure;
			this.stepName = copy.stepName;
			this.stepMsgClass = copy.stepMsgClass;
			this.stepDDname = copy.stepDDname;
			this.stepDatasetNames = (LinkedList<String>) copy.stepDatasetNames.clone();
			this.stepAbsolutePaths = (LinkedList<String>) copy.stepAbsolutePaths.clone();
			this.stepPrintStream = null;
			this.stepInput = copy.stepInput;
			this.stepWriter = copy.stepWriter;
			this.stepForm = copy.stepForm;
			this.stepAppend = copy.stepAppend;
			this.stepClean = copy.stepClean;
			this.queueCards = copy.queueCards;
			this.stepCommentName = copy.stepCommentName;
			this.stepRC = copy.stepRC;
			this.stepConditionCheckFail = copy.stepConditionCheckFail;
		}

		/**
		 * Only the first dataset name reaches the DTO; concatenated parts are not stored and the
		 * DTO constructor rebuilds a single path from that name.
		 */
		public StepAssignDTO toDTO() {
			String stepDatasetName = null;
			if (stepDatasetNames != null && !stepDatasetNames.isEmpty()) {
				stepDatasetName = stepDatasetNames.getFirst();
			}

			StepAssignDTO saDTO = new StepAssignDTO(
					this.failure,
					this.stepInput,
					this.stepAppend,
					this.stepClean,
					this.stepName,
					this.stepDDname,
					this.stepMsgClass,
					this.stepWriter,
					this.stepRC,
					stepDatasetName,
					this.stepForm,
					this.stepCommentName
			);
			saDTO.setStepStartDate(stepStartDate);
			saDTO.setStepEndDate(stepStopDate);
			// A zero id means the assign has no database key yet, so the DTO keeps its own
			// default.
			if(generatedId != 0) {
				saDTO.generatedID = generatedId;
			}
			if(jobOutputGeneratedId != 0) {
				saDTO.jobOutputGeneratedID = jobOutputGeneratedId;
			}

			// Each queue card DTO is tagged with this step's name, the job's database key and the
			// job id so it can be stored with the assign.
			for (QueueCard qc : queueCards) {
				QueueCardDTO qcDTO = qc.toDTO(stepName);
				qcDTO.jobOutputGeneratedID = jobOutputGeneratedId;
				qcDTO.jobId = outQId;
				saDTO.addQueueCard(qcDTO);
			}

			return saDTO;
		}

		/**
		 * Restores an assign from the store and sets the enclosing job's status to READY. The path
		 * is rebuilt under the spool directory, adding ".txt" unless present: "OUT42.S1.DD"
		 * becomes "<spooldir>/OUT42.S1.DD.txt". A null, SYSIN or DUMMY name leaves both lists
		 * empty.
		 */
		public StepAssign(StepAssignDTO dto) {
			this.failure = dto.failure;
			this.stepName = dto.stepName;
			this.stepMsgClass = dto.stepMsgClass;
			this.stepDDname = dto.stepDDName;
			JobOutput.this.outQStatus = Status.READY;

            stepDatasetNames = new LinkedList<String>();
            stepAbsolutePaths = new LinkedList<String>();
			if(dto.stepDatasetName != null && !dto.stepDatasetName.equalsIgnoreCase("SYSIN")
					&& !dto.stepDatasetName.equalsIgnoreCase("DUMMY")) {
				stepDatasetNames.add(dto.stepDatasetName);
				String absolutePath = "";
				if (Objects.toString(dto.stepDatasetName, "").endsWith(".txt")) {
					absolutePath = getOutputSpoolDir() + File.separator + dto.stepDatasetName;
				} else {
					absolutePath = getOutputSpoolDir() + File.separator + dto.stepDatasetName + ".txt";
				}
				stepAbsolutePaths.add(absolutePath);
			}

			this.stepPrintStream = null;
			this.stepInput = dto.stepInput;
			this.stepWriter = dto.stepWriter;
			this.stepForm = dto.stepForm;
			this.stepAppend = dto.stepAppend;
			this.stepClean = dto.stepClean;
			persisted = true;
			generatedId = dto.generatedID;
			for (QueueCardDTO qcDTO : dto.queueCardDTOs) {
				queueCards.add(new QueueCard(qcDTO));
			}
			this.stepCommentName = dto.stepCommentName;
			this.stepRC = dto.stepRC;

		}

		/**
		 * Resets every per-dataset field so each constructor starts from the same state, with
		 * exactly one name and one path.
		 */
		private void Init(String name, String msgclass, String ddn, String dsn, String dsnpath, boolean isTemp) {
			failure = false;
			stepName = name;
			stepMsgClass = msgclass;
			stepDDname = ddn;
			stepInput = false;
			stepAppend = false;
			stepWriter = null;
			stepForm = null;
			stepClean = isTemp;
			stepPrintStream = null;
			stepAbsolutePaths = new LinkedList<>();
			stepDatasetNames = new LinkedList<>();
			stepDatasetNames.add(dsn);
			stepAbsolutePaths.add(dsnpath);
		}

		/**
		 * In read mode a missing file fails unless the path is "NUL"; in write mode an existing
		 * file is deleted first unless appending. Any failure logs HCI127E, stores the message on
		 * the enclosing job, sets failure and returns without opening a stream.
		 */
		private void Open(boolean forRead, boolean forAppend) {
			stepAppend = forAppend;
			File aFile = new File(stepAbsolutePaths.getFirst());
			if (forRead) {
				if (!aFile.exists() && !stepAbsolutePaths.getFirst().equals("NUL")) {
					outQLastMessage = "Could not open '" + stepDatasetNames.getFirst() + "'";
					EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
					failure = true;
					return;
				}
			} else {
				if (aFile.exists()) {
					// Deleting before the create below gives a fresh empty file when the dataset
					// is not opened for append.
					if (!stepAppend) {
						try {
							aFile.delete();
						} catch (SecurityException e) {
							outQLastMessage = "Could not delete '" + stepDatasetNames.getFirst() + "'";
							EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
							failure = true;
							return;
						}
					}
				}
			}
			// Reached in read mode only when the file exists or the path is "NUL"; in write mode
			// it creates the file just deleted or never present.
			if (!aFile.exists()) {
				try {
					aFile.createNewFile();
				} catch (IOException e) {
					outQLastMessage = "Could not create '" + stepDatasetNames.getFirst() + "' (" + aFile.getAbsolutePath() + ")";
					EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
					failure = true;
					return;
				}
			}
			// Only write mode opens a stream here; a reader goes through getInputStream or
			// StepAssignReader instead.
			if (!forRead && aFile.exists()) {
				try {
					stepPrintStream = new PrintStream(new FileOutputStream(aFile, forAppend));
				} catch (FileNotFoundException e) {
					outQLastMessage = "Could not open '" + stepDatasetNames.getFirst() + "'";
					EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
					failure = true;
					return;
				}
			}
		}

		/**
		 * Null cards and cards already in the set are ignored, so repeated calls with the same
		 * card add it once.
		 */
		public void addQueueCard(QueueCard card) {
			if (card != null && !queueCards.contains(card)) {
				queueCards.add(card);
			}
		}

		public void addQueueCards(List<QueueCard> cards) {
			for (QueueCard qc : cards) {
				addQueueCard(qc);
			}
		}

		public void setStepCommentName(String value) {
			this.stepCommentName = value;
		}

		public String getStepCommentName() {
			return this.stepCommentName;
		}

		/**
		 * Returns a new list, so adding to it does not change the assign, but the card objects are
		 * shared: updateDest sets destinations through this list.
		 */
		public List<QueueCard> getQueueCards() {
			return new ArrayList<QueueCard>(queueCards);
		}


		/**
		 * SYSERR, SYSOUT and SYSIN DDs (case-insensitive, not trimmed) never count; any other DD
		 * counts when at least one part has data.
		 */
		public boolean isAssignSpoolFilePresent() {
			if (stepDDname != null) {
				if(stepDDname.equalsIgnoreCase("SYSERR") || stepDDname.equalsIgnoreCase("SYSOUT")
						|| stepDDname.equalsIgnoreCase("SYSIN"))
					return false;
			}
			boolean isEmpty = allDatasetsAreEmpty();
			return !isEmpty;

		}

		/**
		 * Returns true as soon as one part is a regular file, and false for an empty path list.
		 */
		public boolean allDataSetsExists() {
			for (String path : stepAbsolutePaths) {
				File f = new File(path);
				if (f.isFile()) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Looks for the first dataset name inside each DataLib folder and stops at the first
		 * folder that holds it.
		 */
		public boolean isInDataLibFolder() {
			if (getStepAssignDatasetNames() != null && !getStepAssignDatasetNames().isEmpty()) {
				for (String oneDataLib : Utils.DataLib(true)) {
					String path = oneDataLib + File.separator + getStepAssignDatasetName();
					File f = new File(path);
					if (f.exists()) {
						return Boolean.TRUE;
					}
				}
			}
			return Boolean.FALSE;
		}

		/**
		 * File.length returns 0 for a missing file, so missing parts count as empty; an empty path
		 * list also gives true.
		 */
		public boolean allDatasetsAreEmpty() {
			for (String path : stepAbsolutePaths) {
				File f = new File(path);
				if (f.length()!=0) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The part is appended only if its file exists or the path is "NUL"; otherwise the lists
		 * stay as they were and the failure flag is set.
		 */
		public void concatenateDsnAndPath(String dsn, String path) {
			File aFile = new File(path);
			if (!aFile.exists() && !path.equals("NUL")) {
				outQLastMessage = "Could not create '" + dsn + "'";
				EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
				failure = true;
				return;
			}
			stepDatasetNames.add(dsn);
			stepAbsolutePaths.add(path);
		}

		/**
		 * Deletes every part file, ignoring errors, then empties the path list; the dataset name
		 * list is kept, so getAbsolutePath returns null afterwards.
		 */
		public void Delete() {
			for (String anAbsolutePath : stepAbsolutePaths) {
				File f = new File(anAbsolutePath);
				try {
					f.delete();
				} catch (Exception e) {
					// oh well...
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

		/**
		 * LinkedList.getFirst throws NoSuchElementException on an empty list, as for an assign
		 * rebuilt from a DTO with no usable dataset name.
		 */
		public String getStepAssignDatasetName() {
			return stepDatasetNames.getFirst();
		}

		public LinkedList<String> getStepAssignDatasetNames() {
			return stepDatasetNames;
		}

		public LinkedList<String> getAbsolutePaths() {
			return stepAbsolutePaths;
		}

		/**
		 * Unlike getStepAssignDatasetName, this returns null on an empty list instead of throwing.
		 */
		public String getAbsolutePath() {
			if( stepAbsolutePaths.isEmpty()) {
				return null;
			}
			return stepAbsolutePaths.getFirst();
		}

		public boolean getOpenForInput() {
			return stepInput;
		}

		public boolean isTemp() {
			return stepClean;
		}

		/**
		 * Written to the temporary tag by repr and read back through setTemporary(String), where
		 * only the exact text "true" sets the flag.
		 */
		public String getTemporary() {
			return stepClean ? "true" : "false";
		}

		public void setTemporary(boolean tmp) {
			this.stepClean = tmp;
		}

		public void setTemporary(String tmp) {
			this.stepClean = "true".equals(tmp);
		}

		public boolean getOpenForAppend() {
			return stepAppend;
		}

		public boolean hasFailed() {
			return failure;
		}

		/**
		 * && binds tighter than ||, so a null step name alone qualifies; otherwise the step must
		 * start with "JOB" and the DD must be exactly "MSG" (step "JOB", DD "MSG" is true; step
		 * "JOBX", DD "SYSOUT" is false).
		 */
		public boolean isJobMsgDataset() {
			return getStepName() == null || getStepName().startsWith("JOB") && "MSG".equals(getStepAssignDDName());
		}

		/**
		 * Inline SYSIN temporary files are skipped, so they are not passed on as spool files.
		 */
		public List<File> getAbsolutePathsAsFiles() {
			List<File> filePaths = new ArrayList<>();
			for (String stepAbsolutePath : stepAbsolutePaths) {
				if (stepAbsolutePath.contains(SYSIN_INLINE_TEMPORARY_FILE_NAME)) {
					continue;
				}
				filePaths.add(new File(stepAbsolutePath));
			}
			return filePaths;
		}

		public int getStepRC() {
			return this.stepRC;
		}

		public void setStepRC(int stepRC) {
			this.stepRC = stepRC;
		}

		/**
		 * -2 is the value stored for an abended step.
		 */
		public void setAbendRC() {
			this.stepRC = -2;
		}

		/**
		 * Missing files have length 0, so only existing files with data are returned.
		 */
		public List<File> getNotEmptySpoolFiles(){
			List<File> filePaths = new ArrayList<>();
			for (String stepAbsolutePath : stepAbsolutePaths) {
				File f = new File(stepAbsolutePath);
				if( f.length()!=0L) {
					filePaths.add(new File(stepAbsolutePath));
				}
			}
			return filePaths;
		}

		/**
		 * Reads the first part byte by byte and widens each byte to a char without charset
		 * decoding; a missing, unreadable or failing file gives an empty or partial string, never
		 * null.
		 */
		public String getOutput() {
			StringBuilder outputdataset = new StringBuilder();

			if (stepAbsolutePaths.getFirst() != null) {
				File f = new File(stepAbsolutePaths.getFirst());
				if (f.exists() && f.canRead()) {
					try {
						InputStream is = new FileInputStream(f);
						int ch;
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
		 * Looks for a sibling file of the first path with the DD part swapped:
		 * "/spool/OUT42.STEP1.SYSPRINT.txt" loses ".txt", keeps "/spool/OUT42.STEP1." and adds
		 * "SYSLST". The bare name is tried first, then with ".txt", and the first existing one
		 * becomes a new assign on the job.
		 */
		private void handleAssgnCardsType(String fileNameType) {
			final String assgnDDCardPath = getAbsolutePath();
			if (assgnDDCardPath != null) {
				final String assgnFilePrefix = stripExtension(assgnDDCardPath);
				// When the stripped path has no dot, lastIndexOf gives -1 and the prefix is empty,
				// so the candidate is just the type name relative to the working directory.
				final String assgnFilePrefixFilter = assgnFilePrefix.substring(0, assgnFilePrefix.lastIndexOf(".") + 1) + fileNameType;
				final List<File> potentialFiles = new ArrayList<>();

				final File noExtensionFile = new File(assgnFilePrefixFilter);
				potentialFiles.add(noExtensionFile);

				final File withExtensionFile = new File(assgnFilePrefixFilter + ".txt");
				potentialFiles.add(withExtensionFile);

				for (final File file : potentialFiles) {
					if (!file.exists()) {
						continue;
					}
					// A copy keeps step name, class and queue cards while its own path and name
					// lists are replaced below.
					final StepAssign saType = new StepAssign(this);
					saType.stepAbsolutePaths.clear();
					saType.stepAbsolutePaths.add(file.getAbsolutePath());
					saType.stepDatasetNames.clear();
					saType.stepDatasetNames.add("OUT" + getJobId() + "." + saType.getStepName() + "."
							+ fileNameType);
					saType.stepDDname = fileNameType;
					addStepAssign(saType);
					break;
				}
			}
		}

		/**
		 * Removes text from the last dot on, so "a.b.txt" becomes "a.b" and a name without a dot
		 * is returned unchanged.
		 */
		private String stripExtension (String str) {
			if (str == null) return null;

			final int pos = str.lastIndexOf(".");

			if (pos == -1) return str;

			return str.substring(0, pos);
		}

		public void setWriter(String writer) {
			this.stepWriter = writer;
		}

		public void setForm(String form) {
			this.stepForm = form;
		}

		/**
		 *
		 * @param override - whether to override the destination option
		 *                 specified earlier.
		 */
		public void handleDest(boolean override) {
			// Nothing happens unless at least one card has a destination; the dispatcher then
			// receives the whole assign and the job id as text.
			if (queueCards.stream().anyMatch(qa -> qa.getDestination() != null)) {
				final ExtensionProgramDispatcher destHandler = new ExtensionProgramDispatcher();
				destHandler.handleDest(this, String.valueOf(outQId), override);
			}
		}

		public void handleDest(boolean override, QueueCard.QueueType queueType, String lst) {
			// Only cards of the given queue type with a destination trigger the call; spool-file
			// jobs pass the first card's library file, this assign's files and that card's
			// parameters, other jobs pass the assign, the queue type and the LST value.
			if (queueCards.stream().anyMatch(qa -> qa.getDestination() != null && qa.getQueueType() == queueType)) {
				final ExtensionProgramDispatcher destHandler = new ExtensionProgramDispatcher();
				if (isSpoolFile) {
					final QueueCard spoolFileQueueCard = getQueueCards().get(0);
					destHandler.handleDest(spoolFileQueueCard.getDestLibraryFile(), getAbsolutePathsAsFiles(), spoolFileQueueCard.createParameterMap(), EBP.getHome(), String.valueOf(outQId), override);
				}
				else
					destHandler.handleDest(this, String.valueOf(outQId), override, queueType, lst);
			}
		}

		public void handleDest() {
			handleDest(false);
		}

		public Boolean getStepConditionCheckFail() {
			return stepConditionCheckFail;
		}

		public void setStepConditionCheckFail(Boolean stepConditionCheckFail) {
			this.stepConditionCheckFail = stepConditionCheckFail;
		}
	}

	/**
	 * Creates the assign only; it is not added to the job and no file is opened.
	 */
	public StepAssign createCicsSpoolStepAssign(String ddn, String dsn, String dsnpath) {
		return new StepAssign(CICS_SPOOLFILE_STEPNAME, ddn, dsn, dsnpath);
	}

	public StepAssign createStepAssign(String name, String ddn, String dsn, String dsnpath) {
		return new StepAssign(name, ddn, dsn, dsnpath);
	}

	/**
	 * Reads the lines of all parts of one assign in order, as one stream; nextLine holds the line
	 * read ahead so the end of a file is seen before the next call.
	 */
	public class StepAssignReader {
		Iterator<String> iter;
		BufferedReader current;
		String nextLine;

		/**
		 * Iterates the assign's live path list, so changing that list while reading is not
		 * supported by LinkedList's iterator.
		 */
		public StepAssignReader(StepAssign base) {
			iter = base.getAbsolutePaths().iterator();
			current = null;
			nextLine = null;
		}

		/**
		 * getLine calls this once the last line of a part is read, so it matters only when reading
		 * stops early.
		 */
		public void done() {
			if (current != null) {
				try {
					current.close();
				} catch (IOException e) {
				}
				current = null;
			}
		}

		/**
		 * The loop opens parts until one yields a line: with part A (a1, a2), an empty part B and
		 * part C (c1), calls return a1, a2, c1, then null. A part that cannot be opened ends the
		 * read with null, and later parts are not read.
		 */
		public String getLine() {
			while (current == null) {
				if (!iter.hasNext()) {
					return null;
				}
				try {
					current = new BufferedReader(new FileReader(iter.next()));
				} catch (FileNotFoundException e) {
					return null;
				}
				try {
					nextLine = current.readLine();
					if (nextLine == null) {
						try {
							current.close();
						} catch (IOException e) {
						}
						current = null;
					}
				} catch (IOException e) {
					current = null;
				}
			}
			// Return the buffered line and read ahead; at the end of a part, done closes it so the
			// next call moves on.
			String ret = nextLine;
			try {
				nextLine = current.readLine();
				if (nextLine == null) {
					done();
				}
			} catch (IOException e) {
				current = null;
			}
			return ret;
		}
	}

	/**
	 * Needed because StepAssign is an inner class and must be created against a JobOutput
	 * instance.
	 */
	public StepAssign fromDTO(StepAssignDTO dto) {
		return new StepAssign(dto);
	}

	/**
	 * A new job starts NOTREADY with return code 0 and the current time as its creation timestamp;
	 * deallocateDatasets moves it to READY.
	 */
	public JobOutput(Integer jobid, String jobname, String msgClass) {
		outQRemoved = false;
		outQId = new Integer(jobid.intValue());
		outQName = new String(jobname);
		outQReturnCode = new Integer(0);
		outQMessageClass = msgClass;
		outQlastCompletedStep = "";
		outStepAssigns = new LinkedList<>();
		outQLastMessage = "";
		outQStatus = Status.NOTREADY;
		outQCreateTimestamp = new Date();
	}

	/**
	 * Each assign is copied with the copy constructor, so open streams are not shared and the
	 * copies count as unsaved; isSpoolFile, userAbend, queue names and the job input key are not
	 * copied. A null step list in the source gives an empty list.
	 */
	public JobOutput(JobOutput copy) {
		this.outQRemoved = copy.outQRemoved;
		this.outQId = new Integer(copy.outQId.intValue());
		this.outQName = new String(copy.outQName);
		this.outQReturnCode = new Integer(copy.outQReturnCode.intValue());
		this.outQMessageClass = copy.outQMessageClass;
		this.outQCreateTimestamp = new Date(copy.outQCreateTimestamp.getTime());
		this.outQStatus = copy.outQStatus;
		this.outQlastCompletedStep = new String(copy.outQlastCompletedStep);
		this.outQLastMessage = new String(copy.outQLastMessage);
		this.jobOutputGeneratedId = new Long(copy.jobOutputGeneratedId);
		this.stepStatus = copy.stepStatus;
		this.outStepAssigns = new LinkedList<>();
		for (StepAssign so : Optional.ofNullable(copy.outStepAssigns).orElse(new LinkedList<>())) {
			this.outStepAssigns.add(new StepAssign(so));
		}
	}

	/**
	 * Resolved once from the outputspool property, defaulting to "."; a value that starts neither
	 * with "/" nor with a drive letter and colon is placed under EBP home, so "spool" becomes
	 * "<home>/spool" while "/var/spool" and "C:\out" stay as given.
	 */
	public static String getOutputSpoolDir() {
		if (OutputSpoolDir == null) {
			OutputSpoolDir = EBPConfig.getPropertyString("outputspool");
			if (OutputSpoolDir == null) {
				OutputSpoolDir = ".";
			}
			if ((OutputSpoolDir.isEmpty() || OutputSpoolDir.charAt(0) != '/')
					&& (OutputSpoolDir.length() < 2 || OutputSpoolDir.charAt(1) != ':')) {
				OutputSpoolDir = EBP.getHome() + File.separator + OutputSpoolDir;
			}
		}
		return OutputSpoolDir;
	}

	public Date getOutQCreateTimestamp(){
		return outQCreateTimestamp;
    }

	/**
	 * Looks up output.<class>, storing blank values as null; a null result is cached too, but
	 * HashMap.get cannot tell it from a missing key, so it is looked up again on every call.
	 */
	public static String getOutputSpool(String className) {
		if (OutputSpools == null) {
			OutputSpools = new HashMap<String,String>();
		}
		String dist = OutputSpools.get(className);
		if (dist == null) {
			dist = EBPConfig.getPropertyString("output." + className);
			if (dist != null && dist.trim().isEmpty()) {
				dist = null;
			}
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
	 * Clears the spool directory and class caches so the next calls reread the configuration, and
	 * reads the default and console targets now.
	 */
	public static void reconfig() {
		OutputSpoolDir = null;
		OutputSpools = null;
		DefaultOutputSpool = EBPConfig.getPropertyString("output.DEFAULT");
		if (DefaultOutputSpool != null && DefaultOutputSpool.trim().isEmpty()) {
			DefaultOutputSpool = null;
		}
		ConsoleOutputSpool = EBPConfig.getPropertyString("output.CONSOLE");
		if (ConsoleOutputSpool != null && ConsoleOutputSpool.trim().isEmpty()) {
			ConsoleOutputSpool = null;
		}
	}

	@Override
	public int compareTo(JobOutput jo) {
		return outQCreateTimestamp.compareTo(jo.outQCreateTimestamp);
	}

	public int getReturnCode() {
		return outQReturnCode;
	}

	/**
	 * Ignored after a user abend so a later step cannot replace the abend code.
	 */
	public void setReturnCode(int rc) {
        if(userAbend) {
            return;
        }
		outQReturnCode = rc;
	}

	public void setLastMessage(String msg){
		outQLastMessage = msg;
	}

	public String getLastMessage() {
		return outQLastMessage;
	}

	public Integer getJobId() {
		return outQId;
	}

	public String getJobName() {
		return outQName;
	}

	public String getMessageClass() {
		return outQMessageClass;
	}

	/**
	 * A null status reports READY; PROBLEMS is shown as "PROBLEM".
	 */
	public String getStatus() {
		switch(Optional.ofNullable(outQStatus).orElse(Status.READY)){
			case NOTREADY:
				return "NOT READY";
			case READY:
				return "READY";
			case CLEAN:
				return "CLEAN";
			case PROBLEMS:
				return "PROBLEM";
			default:
				return "";
		}
	}

	/**
	 * Matching ignores case; any other text leaves the status unchanged.
	 */
	public void setStatus(String statusString) {
		if (statusString.equalsIgnoreCase("NOT READY")) {
			outQStatus =  Status.NOTREADY;
		} else if (statusString.equalsIgnoreCase("READY")) {
			outQStatus = Status.READY;
		} else if (statusString.equalsIgnoreCase("CLEAN")) {
			outQStatus = Status.CLEAN;
		} else if (statusString.equalsIgnoreCase("PROBLEMS")) {
			outQStatus = Status.PROBLEMS;
		}
	}

	public void setIsSpoolFile(boolean isSpoolFileJob) {
		this.isSpoolFile = isSpoolFileJob;
	}

	public boolean getIsSpoolFile() {
	    return isSpoolFile;
    }

	/**
	 * The first assign matching step and DD (both case-insensitive) is used; an open stream is
	 * reused, otherwise its first file is opened, appending when the assign is in append mode or
	 * is the job message dataset. If that open fails, later matches are tried and null is returned
	 * when none works.
	 */
	public PrintStream getPrintStream(String stepname, String ddname) {
		for (StepAssign so : outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				if (so.stepPrintStream != null) {
					return so.stepPrintStream;
				}
				FileOutputStream fos;
				try {
					File f = new File(so.getAbsolutePath());
					fos = new FileOutputStream(f, so.getOpenForAppend() || so.isJobMsgDataset());
					so.stepPrintStream = new PrintStream(fos);
					return so.stepPrintStream;
				} catch (FileNotFoundException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first dataset name of the first matching assign.
	 */
	public String getDataset(String stepname, String ddname) {
		for (StepAssign so: outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.stepDatasetNames.getFirst();
			}
		}

		return null;
	}

	public String getDatasetFullPath(String stepname, String ddname) {
		for (StepAssign so: outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Marks every assign of the step, whatever its DD.
	 */
	public void setStepAssingHasSCCFail(String stepName) {
		for (StepAssign so: outStepAssigns) {
			if( so.stepName.equalsIgnoreCase(stepName)) {
				so.stepConditionCheckFail = Boolean.TRUE;
			}
		}
	}

	/**
	 * Step names are compared ignoring case.
	 */
	public List<StepAssign> getStepAssignsByStepName(String stepName) {
		final List<StepAssign> stepAssigns = new ArrayList<>();
		for (StepAssign so: outStepAssigns) {
			if( so.stepName.equalsIgnoreCase(stepName)) {
				stepAssigns.add(so);
			}
		}
		return stepAssigns;
	}

	/**
	 * Returns the live list, so changes by the caller change the job.
	 */
	public List<StepAssign> getStepAssigns(){
		return this.outStepAssigns;
	}

	/**
	 * Removal uses StepAssign equality, which is object identity because equals is not overridden
	 * in the shown class.
	 */
	public void removeStepAssigns(List<StepAssign> stepAssignsToRemove) {
		outStepAssigns.removeAll(stepAssignsToRemove);
	}

	public void setStepDisplayNameForStep(String stepName, String stepDisplayName) {
		for (StepAssign so: outStepAssigns) {
			if( so.stepName.equalsIgnoreCase(stepName)) {
				so.setStepCommentName(stepDisplayName);
			}
		}
	}

	public StepAssign getDatasetSA(String stepname, String ddname) {
		for (StepAssign so : outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so;
			}
		}
		return null;
	}

	/**
	 * "*" is returned when no assign matches.
	 */
	public String getOutputClass(String stepname, String ddname) {
		for (StepAssign so: outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.getStepAssignMsgClass();
			}
		}

		return "*";
	}

	/**
	 * Counts all names including concatenated parts first, then fills an array of exactly that
	 * size in list order.
	 */
	public String[] getDatasets() {
		int count = 0;
		for (StepAssign so : outStepAssigns) {
			count += so.stepDatasetNames.size();
		}
		String[] sa = new String[count];
		count = 0;
		for (StepAssign so : outStepAssigns) {
			for (String aDsn : so.stepDatasetNames) {
				sa[count++] = aDsn;
			}
		}
		return sa;
	}

	public List<StepAssign> getStepAssignsOutPutSpoolFiles(){
		return getStepAssignsOutPutSpoolFiles(true);
	}

	/**
	 * Keeps every assign whose DD is not SYSERR, SYSOUT or SYSIN; only the SYSIN test trims the DD
	 * name first.
	 */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles(boolean skipEmptySpoolFiles) {

		List<StepAssign> outSpoolSA = new ArrayList<>();

		for (StepAssign sa :outStepAssigns) {
			if( !sa.getStepAssignDDName().equalsIgnoreCase("SYSERR")
					&& !sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT")
					&& !sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN")
			){
				outSpoolSA.add(sa);
			}
		}

		return outSpoolSA;
	}

	/**
	 * An assign is silently dropped when the list is null, as after a null XMLDoc; the list
	 * overload below creates the list instead.
	 */
	public void addStepAssign(StepAssign sa) {
		if(outStepAssigns != null) {
			outStepAssigns.add(sa);
		}
	}

	public void addStepAssign(List<StepAssign> sa) {
		if(outStepAssigns == null) {
			outStepAssigns = new LinkedList<>();
		}
		outStepAssigns.addAll(sa);
	}

	/**
	 * For each assign of the step with a non-SYSERR/SYSOUT/SYSIN DD that has data, cards of the
	 * queue type get the new destination when they have no LST parameter or their LST equals lst,
	 * then the destination handler runs. Returns false when no assign qualifies.
	 */
	public boolean updateDest(final String newDest, final String stepName, final QueueCard.QueueType queueType, final String lst, final boolean override) {
		final List<StepAssign> stepAssigns = outStepAssigns.stream()
				.filter(s -> s.getStepName().equalsIgnoreCase(stepName) && s.isAssignSpoolFilePresent())
				.collect(Collectors.toList());
		if (stepAssigns.isEmpty())
			return false;
		for (StepAssign sa : stepAssigns) {
			sa.getQueueCards().stream()
					.filter(queueCard -> queueCard.getQueueType() == queueType && (!queueCard.hasLSTParameter() || Objects.equals(queueCard.getLst(), lst)))
					.forEach(qc -> qc.setDestination(newDest));
			sa.handleDest(override, queueType, lst);
		}
		return true;
	}

	/**
	 * Default cards, such as the LST card the XMLDoc constructor makes for each DD, are left out.
	 */
	public List<QueueCard> getAllQueueCards() {
		final List<QueueCard> qCards = new ArrayList<>();
		for (final StepAssign sa : outStepAssigns) {
			qCards.addAll(sa.getQueueCards().stream().filter(qc -> !qc.isDefaultCard()).collect(Collectors.toList()));
		}
		return qCards;
	}

	/**
	 * A LinkedHashSet keeps the first-seen order and drops repeats; empty and JOB-prefixed step
	 * names are skipped.
	 */
	public List<String> getStepNames() {
		final Set<String> stepNames = new LinkedHashSet<>();
		for (StepAssign sa : outStepAssigns) {
			if (sa.getStepName().isEmpty() || sa.getStepName().startsWith("JOB"))
				continue;
			stepNames.add(sa.getStepName());
		}
		return new ArrayList<>(stepNames);
	}

	/**
	 * For each assign, looks up the MSG DD of that assign's step, so the result is the MSG dataset
	 * of the first step in list order that has one, or null.
	 */
	public File getMSGFile() {
		for (StepAssign sa : outStepAssigns) {
			String fileName = getDatasetFullPath(sa.getStepName(), "MSG");
			if (fileName != null)
				return new File(fileName);
		}
		 return null;
	}

	/**
	 * An assign qualifies when one of its non-default cards matches the predicate and, if
	 * skipEmptySpoolFiles is set, at least one part has data.
	 */
	public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> queueCardPredicate, final boolean skipEmptySpoolFiles) {
		final List<StepAssign> stepAssigns = getStepAssignsOutPutSpoolFiles(skipEmptySpoolFiles);
		final List<StepAssign> filtered = new ArrayList<>();
		for (final StepAssign sa : stepAssigns ) {
			if (sa.getQueueCards().stream().filter(qc -> !qc.isDefaultCard()).anyMatch(queueCardPredicate))
				if (!skipEmptySpoolFiles || !sa.allDatasetsAreEmpty())
					filtered.add(sa);
		}
		return filtered;
	}

	public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> queueCardPredicate) {
		return getStepAssignsOutPutSpoolFiles(queueCardPredicate, true);
	}

	/**
	 * Empty spool files are skipped here through the single-argument overload.
	 */
	public boolean hasQueueSpoolFiles(final QueueCard.QueueType type) {
		return !getStepAssignsOutPutSpoolFiles(qc -> qc.getQueueType() == type).isEmpty();
	}

	public boolean hasQueueSpoolFiles(Predicate<QueueCard> queueCardPredicate, final boolean skipEmptyySpoolFiles) {
		return !getStepAssignsOutPutSpoolFiles(queueCardPredicate, skipEmptyySpoolFiles).isEmpty();
	}

	public List<StepAssign> getStepAssignsOutPutSpoolFiles(String stepName) {
		return getStepAssignsOutPutSpoolFiles().stream().filter(sa -> sa.getStepName().equalsIgnoreCase(stepName)).collect(Collectors.toList());
	}

	/**
	 * Two passes: count assigns whose class does not start with a blank, then fill an array of
	 * that size with their first paths.
	 */
	public String[] getMsgDatasetPaths() {
		int count = 0;
		for (StepAssign so : outStepAssigns) {
			if (so.stepMsgClass.charAt(0) != ' ') {
				count++;
			}
		}
		String[] sa = new String[count];
		count = 0;
		for (StepAssign so : outStepAssigns) {
			if (so.stepMsgClass.charAt(0) != ' ') {
				sa[count++] = so.getAbsolutePath();
			}
		}
		return sa;
	}
	/**
	 * Saves at once so the last completed step survives a restart.
	 */
	public void completedStep(String step) {
		outQlastCompletedStep = step;
		saveOutput();
	}

	public String getDatasetPath(String stepname, String ddname) {
		for (StepAssign so : outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return so.getAbsolutePath();
			}
		}

		return null;
	}

	public boolean isReady() {
		return outQStatus == Status.READY;
	}

	public boolean hasProblems() {
		return outQStatus == Status.PROBLEMS;
	}

	public boolean allocateDataset(String stepname, String ddname, String msgclass, boolean append) {
		return allocateDataset(stepname, ddname, msgclass, append, null, null);
	}

	/**
	 * Returns true only when a new dataset could not be opened. An existing step/DD only has its
	 * append flag updated and is not reopened; a new one is opened by the constructor before
	 * writer and form are set.
	 */
	public boolean allocateDataset(String stepname, String ddname, String msgclass, boolean append, String writer, String form) {
		for (StepAssign so : outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				if (so.stepAppend != append) {
					so.stepAppend = append;
				}
				return false;
			}
		}

		StepAssign added = new StepAssign(stepname, ddname, msgclass, append);
		if (writer != null) {
			added.setWriter(writer);
		}
		if (form != null) {
			added.setForm(form);
		}
		if (added.hasFailed()) {
			return true;
		}

		outStepAssigns.add(added);
		return false;
	}

	/**
	 * Returns true only when the first part fails to open; an existing step/DD is left alone. The
	 * path may list parts joined by "+": "a.dat+b.dat" opens "a.dat" and appends "b.dat" under the
	 * same dataset name if that file exists.
	 */
	public boolean associateDataset(String stepname, String ddname, String dsn, String path, boolean issysin, boolean hasdispmod) {
		for (StepAssign so :outStepAssigns) {
			if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
				return false;
			}
		}

		String paths[] = path.split("\\+");
		// issysin selects read mode and hasdispmod selects append mode.
		StepAssign added = new StepAssign(stepname, ddname, dsn, paths[0], issysin, hasdispmod);
		if (added.hasFailed()) {
			return true;
		}

		for (int i = 1; i < paths.length; i ++) {
			added.concatenateDsnAndPath(dsn, paths[i]);
		}
		outStepAssigns.add(added);
		return false;
	}

	/**
	 * Extends the most recently added assign; LinkedList.getLast throws NoSuchElementException
	 * when there is none.
	 */
	public void concatenateDataset(String dsn, String path) {
		outStepAssigns.getLast().concatenateDsnAndPath(dsn, path);
	}

	public void cleanDatasets() {
		cleanDatasets(true);
	}

	/**
	 * Sets status CLEAN, then deletes the files of temporary assigns, or of all assigns when
	 * onlyTemp is false. Only paths containing the spool directory text are touched, so datasets
	 * elsewhere are kept.
	 */
	public void cleanDatasets(boolean onlyTemp) {
		outQStatus = Status.CLEAN;
		for (JobOutput.StepAssign so : outStepAssigns) {
			if (onlyTemp && !so.isTemp()) {
				continue;
			}
			for (String pathName : so.getAbsolutePaths())
				if (pathName != null && isSpoolFileInOutputFolder(pathName)) {
					final File outFile = new File(pathName);

					if (outFile.exists() && outFile.isFile()) {
						try {
							outFile.delete();
						} catch (SecurityException e) {
						}
					}
				}
		}

		//Create another process and let it execute the delete script.
		if (!onlyTemp) {
			additionalDeleteViaOSCommand();
		}
	}

	/**
	 * Runs the configured delete script with the job id as its only argument; a missing or blank
	 * script setting skips this.
	 */
	private void additionalDeleteViaOSCommand() {
		if (EBPConfig.getDeleteScript() == null || EBPConfig.getDeleteScript().trim().isEmpty()) {
			return;
		}

		Process p = null;
		try {
			p = Runtime.getRuntime().exec(new String[] {
					EBPConfig.getDeleteScript(),
					String.valueOf(this.getJobId())
					}
			);

			// Both output pipes are drained on other threads so the script cannot block on a full
			// pipe while this thread waits for it.
			CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
			CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());

			soutFut.thenApplyAsync(result -> {
				return "";
			});
			serrFut.thenApplyAsync(result -> {
				return "";
			});

			p.waitFor();
		} catch (Exception e) {
			// Any start or wait error is logged and not rethrown, so cleanup goes on.
			EBP.log(true, "HCI001E", "Issue with the command deletion of message " + e.getMessage());
		}
	}

	/**
	 * Reads the stream to its end on the common fork-join pool; a read error completes the future
	 * with a RuntimeException.
	 */
	private CompletableFuture<String> readOutStream(InputStream is) {
		return CompletableFuture.supplyAsync(() -> {
			try (InputStreamReader isr = new InputStreamReader(is);
				 BufferedReader br = new BufferedReader(isr)) {
				StringBuilder res = new StringBuilder();
				String inputLine;
				while ((inputLine = br.readLine()) != null) {
					res.append(inputLine).append(System.lineSeparator());
				}
				return res.toString();
			} catch (Throwable e) {
				throw new RuntimeException("problem with executing program", e);
			}
		});
	}

	/**
	 * A plain substring test: "/home/ebp/spool/OUT1.S.DD.txt" matches the directory
	 * "/home/ebp/spool". Any error gives false so the file is kept.
	 */
	private boolean isSpoolFileInOutputFolder(String path) {
		try {
			return path.contains(getOutputSpoolDir());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * This closes only the first open stream of the step and DD name.
	 */
	public void deallocateDataset(String stepname, String ddName) {
		// The step name match is case-sensitive here while the DD name ignores case; assigns
		// without an open stream are passed over.
		for (StepAssign so :outStepAssigns) {
			if (stepname.equals(so.stepName) && so.stepDDname.equalsIgnoreCase(ddName) && so.stepPrintStream != null) {
				so.stepPrintStream.flush();
				so.stepPrintStream.close();
				so.stepPrintStream = null;
				break;
			}
		}
	}

	public void deallocateDatasets(String stepname) {
		for (StepAssign so :outStepAssigns) {
			// A null step name closes the streams of all steps; the step name match is
			// case-sensitive.
			if ((stepname == null || stepname.equals(so.stepName)) && so.stepPrintStream != null) {
				so.stepPrintStream.flush();
				so.stepPrintStream.close();
				so.stepPrintStream = null;
			}
		}

		// The job becomes READY even if it was PROBLEMS, and the state is saved.
		outQStatus = Status.READY;
		// Persist the completed state right away
		saveOutput();
		EBPPersistent.CheckSwap();
	}

	/**
	 * Feeds a SequenceInputStream one FileInputStream per part in list order and logs HCI222D for
	 * each file opened.
	 */
	private static class InputStreams implements java.util.Enumeration<InputStream> {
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

		/**
		 * Returns null for a missing or unreadable part; getInputStream checks every part for
		 * readability before building this.
		 */
		public InputStream nextElement() {
			FileInputStream fis = null;
			String fn = listOfFiles.get(nextFile++);
			File f = new File(fn);
			if (f.exists() && f.canRead()) {
				try {
					fis = new FileInputStream(f);
					Utils.log(false, "HCI222D", fn, dispName);
				} catch (FileNotFoundException e) {
					fis = null;
				}
			}
			return fis;
		}
	}

	/**
	 * An empty step name matches any step. Every part must be readable, otherwise the job is
	 * marked PROBLEMS, saved and null returned; one part gives a plain FileInputStream, several
	 * are joined so the caller reads them as one.
	 */
	public InputStream getInputStream(String stepname, String ddname) {
		for (StepAssign so :outStepAssigns) {
			if ((stepname.isEmpty() || so.stepName.equalsIgnoreCase(stepname)) && so.stepDDname.equalsIgnoreCase(ddname)) {
				// Found a match, but do we have all the files?
				for (String aConcatFile : so.getAbsolutePaths()) {
					File f = new File(aConcatFile);
                    if (!f.canRead()) {
						outQLastMessage = "Could not open '" + so.getStepAssignDatasetName() + "'";
						EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
						outQStatus = Status.PROBLEMS;
						saveOutput();
						return null;
					}
				}
				LinkedList<String> concatPaths = so.getAbsolutePaths();
				if (concatPaths.size() == 1) {
					File f = new File(concatPaths.getFirst());
					try {
						return new FileInputStream(f);
					} catch (FileNotFoundException e) {
						outQLastMessage = "Could not open '" + so.getStepAssignDatasetName() + "'";
						EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
						outQStatus = Status.PROBLEMS;
						saveOutput();
						return null;
					}
				}
				// The display name passed for the HCI222D log entries is empty.
				InputStreams iss = new InputStreams(so.getAbsolutePaths(), "");
				return new SequenceInputStream(iss);
			}
		}

		return null;
	}

	@Deprecated
	public String repr(String stepName, boolean... nooutputdataset) {
		boolean add;
		StringBuilder output = new StringBuilder();

		output.append("<jobid>");
		output.append(outQId);
		output.append("</jobid>");
		output.append("<jobname>");
		output.append(outQName);
		output.append("</jobname>");
		output.append("<returncode>");
		// Negative codes become "ABEND" and are read back as -1.
		output.append(outQReturnCode < 0 ? "ABEND" : outQReturnCode);
		output.append("</returncode>");
		output.append("<msgclass>");
		output.append(outQMessageClass);
		output.append("</msgclass>");
		output.append("<message>");
		output.append(EBP.shorten(outQLastMessage));
		output.append("</message>");
		output.append("<status>");
		output.append(getStatus());
		output.append("</status>");
		output.append("<isspool>");
		output.append(getIsSpoolFile());
		output.append("</isspool>");
		output.append("<lastcompletedstep>");
		output.append(outQlastCompletedStep);
		output.append("</lastcompletedstep>");
		output.append("<created>");
		output.append(EBP.getTimestamp(outQCreateTimestamp));
		output.append("</created>");

		// The removed tag is written only when true.
		if (isRemoved()) {
			output.append("<removed>true</removed>");
		}

		boolean skipFirst;
		// The first assign is reported in the message tags, so the spool section skips it; if that
		// first assign failed, the skip is spent on it anyway.
		skipFirst = true;
		boolean persistJobIOData = EBPConfig.persistJobIOData();

		if (!outStepAssigns.isEmpty()) {
			StepAssign jobo = outStepAssigns.getFirst();
			// A message class starting with 'Z' or a failed first assign leaves out the message
			// tags.
			if ((int) jobo.stepMsgClass.charAt(0) != 'Z' && !jobo.hasFailed()) {
				String mdsn = jobo.getStepAssignDatasetName();
				if (mdsn == null) {
					mdsn = "";
				}

				output.append("<msgddname>");
				output.append(jobo.stepDDname);
				output.append("</msgddname>");
				output.append("<msgdatasetname>");
				output.append(mdsn);
				output.append("</msgdatasetname>");
				output.append("<msgdatasetpath>");
				output.append(jobo.getAbsolutePath());
				output.append("</msgdatasetpath>");

				// File contents are embedded only when job I/O data is persisted and the caller
				// did not pass true to suppress them.
				if (persistJobIOData && (nooutputdataset.length == 0 || !nooutputdataset[0])) {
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

		String sn = "";

		
		String es = "";
		output.append("<spool>");
        // With a step name given, only that step's assigns are listed; spool-file jobs list every
        // assign that has not failed, even blank-class ones.
        for (StepAssign so :outStepAssigns) {
			if (so.hasFailed()) {
				skipFirst = false;
				continue;
			}

			add = true;
			if (skipFirst) {
				skipFirst = false;
				add = false;
			}

			// A blank class marks a dataset already routed or never to be shown.
			if ((int) so.stepMsgClass.charAt(0) == ' ') {
				add = false;
			}

			if (so.hasFailed()) {
				add = false;
			}

			if (stepName.length() != 0 && !stepName.equalsIgnoreCase(so.stepName)) {
				add = false;
			}

			if (isSpoolFile || add) {
				// A step element is opened when the step name changes from the last one written,
				// closing the previous one; assigns of one step spread apart in the list produce
				// separate step elements.
				if (!sn.equals(so.stepName)) {
					output.append(es);
					output.append("<step><name>");
					output.append(so.stepName);
					output.append("</name>");
					es = "</step>";
					sn = so.stepName;
				}

				output.append("<stepcomment>");
				output.append(Objects.toString(so.getStepCommentName(), ""));
				output.append("</stepcomment>");
				output.append("<steprc>");
				output.append(Objects.toString(so.getStepRC()));
				output.append("</steprc>");
				output.append("<dd><ddname>");
				output.append(so.stepDDname);
				output.append("</ddname>");

				String dsn = so.getStepAssignDatasetName();
				if (dsn == null) {
					dsn = "";
				}

				output.append("<temporary>");
				output.append(so.getTemporary());
				output.append("</temporary>");
				
				// Every card's fields are written in turn inside the same dd element; the parser
				// merges them into one card, so later cards overwrite earlier values.
				for (QueueCard queueCard : so.getQueueCards()) {
					if (queueCard != null) {
						output.append("<queue>");
						output.append(queueCard.getQueueType().toString());
						output.append("</queue>");
						output.append("<msgclass>");
						output.append(queueCard.getMsgClass());
						output.append("</msgclass>");
						output.append("<disp>");
						output.append(queueCard.getDisposition());
						output.append("</disp>");
						output.append("<dest>");
						output.append(Objects.toString(queueCard.getDestination(), ""));
						output.append("</dest>");
						output.append("<jnm>");
						output.append(Objects.toString(queueCard.getJnm(), ""));
						output.append("</jnm>");
						output.append("<fno>");
						output.append(Objects.toString(queueCard.getFno(), ""));
						output.append("</fno>");
						output.append("<lst>");
						output.append(Objects.toString(queueCard.getLst(), ""));
						output.append("</lst>");
						output.append("<pri>");
						output.append(queueCard.getPriority());
						output.append("</pri>");
					} else {
						output.append("<msgclass>");
						output.append(so.stepMsgClass);
						output.append("</msgclass>");
					}
				}
				output.append("<datasetname>");
				output.append(dsn);
				output.append("</datasetname>");
				output.append("<datasetpath>");
				output.append(so.getAbsolutePath());
				output.append("</datasetpath></dd>");

				if (persistJobIOData && (nooutputdataset.length == 0 || !nooutputdataset[0])) {
					String outputData = so.getOutput();
					if (outputData == null) {
						output.append("<output/>");
					} else {
						output.append("<output><![CDATA[");
						output.append(outputData);
						output.append("]]></output>");
					}
				}
			}
		}

		// Closes the last step element; es is empty when no step was written.
		output.append(es);
		output.append("</spool>");

		return output.toString();
	}

	/**
	 * The status is stored as its display string and the last message shortened; every assign DTO
	 * and its card DTOs get the job's database key once it exists.
	 */
	public JobOutputDTO toDTO() {
		JobOutputDTO dto = new JobOutputDTO(
				this.outQId,
				this.outQName,
				this.outQReturnCode,
				this.outQMessageClass,
				EBP.shorten(this.outQLastMessage),
				getStatus(),
				this.isSpoolFile,
				this.outQlastCompletedStep,
				this.outQCreateTimestamp
		);
		dto.generatedID = this.jobOutputGeneratedId;
		// Looks up the job input by job id at call time, so the DTO gets 0 when no job input is
		// found.
		dto.jobInputGeneratedID = getJobInputGeneratedID();
		for (StepAssign sa : this.outStepAssigns) {
			StepAssignDTO saDTO = sa.toDTO();
			if (this.jobOutputGeneratedId != 0) {
				saDTO.jobOutputGeneratedID = this.jobOutputGeneratedId;
				for (QueueCardDTO qcDTO : saDTO.queueCardDTOs) {
					qcDTO.jobOutputGeneratedID = this.jobOutputGeneratedId;
				}
			}
			dto.addStepAssign(saDTO);
		}
		return dto;
	}

    public long getJobInputGeneratedID() {
		JobInput ji = EBP.getJobInputById(outQId, true);
		if(ji != null) {
			return ji.persistenceID;
		}
		return 0;
	}

	/**
	 * Jobs restored from the store are READY regardless of their stored status, and every stored
	 * assign is rebuilt through the DTO constructor.
	 */
	public JobOutput(JobOutputDTO dto) {
		outQId = dto.outQId;
		this.jobOutputGeneratedId = dto.generatedID;
		this.jobInputGeneratedId = dto.jobInputGeneratedID;
		outQName = dto.outQName;
		outQStatus = Status.READY;
		outQReturnCode = dto.outQReturnCode;
		outQMessageClass = dto.outQMessageClass;
		outQLastMessage = dto.outQLastMessage;
		isSpoolFile = dto.isSpoolFile;
		outQlastCompletedStep = dto.outQlastCompletedStep;
		outQCreateTimestamp = dto.outQCreateTimestamp;
		outStepAssigns = new LinkedList<>();
		for (StepAssignDTO saDto : dto.stepAssigns) {
			addStepAssign(new StepAssign(saDto));
		}
	}

	public JobOutput(XMLDoc xmlDoc) {
		// A null document leaves every job field unset, including the step list, which stays null.
		if (xmlDoc == null) {
			return;
		}

		String aTag;
		String msgDataSetName = null;
		String msgDDName = null;
		String msgDataSetPath = null;
		String msgOutput = null;

		outQRemoved = false;
		outStepAssigns = new LinkedList<>();

		String ddName = null;
		String ddOutputClass = " ";
		String ddDataSetName = null;
		String ddDataSetPath = null;
		String ddOutput = null;
		File datasetPathFile = null;

		// Decides below whether message and spool datasets point to their recorded paths or are
		// rewritten from embedded contents into the spool directory.
		boolean persistIOData = EBPConfig.persistJobIOData();

		while (xmlDoc.hasNext()) {
			aTag = xmlDoc.nextTag();
			// A null tag ends parsing and keeps whatever has been read so far.
			if (aTag == null) {
				return;
			}

			if (aTag.equals("jobid")) {
				outQId = xmlDoc.nextInteger();
			} else if (aTag.equals("jobname")) {
				outQName = xmlDoc.nextString();
			} else if (aTag.equals("returncode")) {
				// A non-ABEND value is parsed from the same token that was tested.
				String rcText = xmlDoc.nextString();
				outQReturnCode = rcText.equals("ABEND") ? -1 : Integer.parseInt(rcText);
			} else if (aTag.equals("msgclass")) {
				outQMessageClass = xmlDoc.nextString();
			} else if (aTag.equals("message")) {
				outQLastMessage = xmlDoc.nextString();
			} else if (aTag.equals("status")) {
				setStatus(xmlDoc.nextString());
			} else if (aTag.equals("isspool")) {
			    setIsSpoolFile(Boolean.valueOf(xmlDoc.nextString()));
            } else if (aTag.equals("lastcompletedstep")) {
				outQlastCompletedStep = xmlDoc.nextString();
			} else if (aTag.equals("created")) {
				outQCreateTimestamp = xmlDoc.nextTimestamp();
			} else if (aTag.equals("msgdatasetname")) {
				msgDataSetName = xmlDoc.nextString();
			} else if (aTag.equals("msgdatasetpath")) {
				msgDataSetPath = xmlDoc.nextString();
				// Without persisted I/O data, the message assign uses the recorded path and is
				// temporary; with it, the assign is made by the msgoutput branch below.
				if (!persistIOData) {
					StepAssign sa = new StepAssign("", msgDDName, msgDataSetName, " ", msgDataSetPath);
					sa.setTemporary(true);
					outStepAssigns.add(sa);
				}
			} else if (aTag.equals("msgddname")) {
				msgDDName = xmlDoc.nextString();
			} else if (aTag.equals("msgoutput") && persistIOData) {
				msgOutput = xmlDoc.nextString();
				
				try {
					// With persisted I/O data, the captured text is rewritten to
					// <name>.txt in the output spool directory. If the write fails, the job is flagged as
					// removed.
					msgDataSetPath = getOutputSpoolDir() + File.separator + msgDataSetName + ".txt";
					datasetPathFile = new File(msgDataSetPath);
					datasetPathFile.createNewFile();
					PrintStream ps = new PrintStream(datasetPathFile);
					ps.print(msgOutput);
					ps.flush();
					ps.close();

					StepAssign sa = new StepAssign("", msgDDName, msgDataSetName, " ", msgDataSetPath);
					sa.setTemporary(true);
					outStepAssigns.add(sa);
				} catch (IOException e) {
					outQRemoved = true;
				}
			} else if (aTag.equals("spool")) {
				// The spool element holds step elements, each holding name, stepcomment, steprc,
				// dd and output elements in repr's order.
				XMLDoc spoolXmlDoc = xmlDoc.nextXMLDoc();
				datasetPathFile = null;

				while (spoolXmlDoc != null && spoolXmlDoc.hasNext()) {
					// Step name, comment and return code are reset for each element of the spool
					// section.
					String stepName = null;
					String spoolTag = spoolXmlDoc.nextTag();
					String stepCommentName = null;
					int stepRC = 0;

					if (spoolTag.equals("step")) {
						XMLDoc stepXmlDoc = spoolXmlDoc.nextXMLDoc();

						while (stepXmlDoc != null && stepXmlDoc.hasNext()) {
							String stepTag = stepXmlDoc.nextTag();
							String tf = "false";
							if (stepTag.equals("name")) {
								stepName = stepXmlDoc.nextString();
							} else if (stepTag.equals("stepcomment")) {
								stepCommentName = stepXmlDoc.nextString();
							} else if (stepTag.equalsIgnoreCase("stepRC")) {
								stepRC = Integer.parseInt(stepXmlDoc.nextString());
							} else if (stepTag.equals("dd")) {
								// DD fields are reset for each dd element so values from the
								// previous DD do not carry over.
								XMLDoc ddXmlDoc = stepXmlDoc.nextXMLDoc();
								ddName = null;
								ddOutputClass = " ";
								ddDataSetName = null;
								ddDataSetPath = null;
								ddOutput = null;
								// Each DD gets one LST card that the queue tags fill in; blank
								// destination, jnm, fno, lst and pri values leave the card's
								// defaults.
								QueueCard defaultCard = new QueueCard(QueueCard.QueueType.LST);

								while (ddXmlDoc != null && ddXmlDoc.hasNext()) {
									String ddTag = ddXmlDoc.nextTag();
									if (ddTag.equals("ddname")) {
										ddName = ddXmlDoc.nextString();
									} else if (ddTag.equals("msgclass")) {
										ddOutputClass = ddXmlDoc.nextString();
									} else if (ddTag.equals("datasetname")) {
										ddDataSetName = ddXmlDoc.nextString();
									} else if (ddTag.equals("datasetpath")) {
										ddDataSetPath = ddXmlDoc.nextString();
									} else if (ddTag.equals("temporary")) {
										tf = ddXmlDoc.nextString();
									} else if (ddTag.equals("queue")) {
										defaultCard.setQueueType(ddXmlDoc.nextString());
                                    } else if (ddTag.equals("msgclass")) {
										defaultCard.setMsgClass(ddXmlDoc.nextString());
									} else if (ddTag.equals("disp")) {
										defaultCard.setDisposition(ddXmlDoc.nextString());
									} else if (ddTag.equals("dest")) {
										final String dest = ddXmlDoc.nextString();
										if (dest != null && !dest.trim().isEmpty()) {
											defaultCard.setDestination(dest);
										}
									} else if (ddTag.equals("jnm")) {
										final String jnm = ddXmlDoc.nextString();
										if (jnm != null && !jnm.trim().isEmpty()) {
											defaultCard.setJnm(jnm);
										}
									} else if (ddTag.equals("fno")) {
										final String fno = ddXmlDoc.nextString();
										if (fno != null && !fno.trim().isEmpty()) {
											defaultCard.setFno(fno);
										}
									} else if (ddTag.equals("fno")) {
										final String fno = ddXmlDoc.nextString();
										if (fno != null && !fno.trim().isEmpty()) {
											defaultCard.setFno(fno);
										}
									} else if (ddTag.equals("lst")) {
										final String lst = ddXmlDoc.nextString();
										if (lst != null && !lst.trim().isEmpty()) {
											defaultCard.setLst(lst);
										}
									} else if (ddTag.equals("pri")) {
										final String pri = ddXmlDoc.nextString();
										if (pri != null && !pri.trim().isEmpty()) {
											defaultCard.setPriority(pri);
										}
									}
								}

								// Built once the dd element is fully read; the output element that
								// follows in repr then refers to this assign as the last one in
								// the list.
								StepAssign sa = new StepAssign(stepName, ddName, ddDataSetName, ddOutputClass, ddDataSetPath);
								sa.setTemporary(tf);
								sa.setStepRC(stepRC);
								sa.setStepCommentName(stepCommentName);
								sa.addQueueCard(defaultCard);
								outStepAssigns.add(sa);

							} else if (stepTag.equals("output")) {
								ddOutput = stepXmlDoc.nextString();

								// The embedded contents are written to "<spooldir>/<dataset
								// name>.txt" only when DD name, contents and dataset name are all
								// known; a write error drops the rewrite.
								if (ddName == null || ddOutput == null || ddDataSetName == null) {
									datasetPathFile = null;	
								} else {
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
								}

								// On success the first path of the assign just built is redirected
								// to the rewritten file.
								if (datasetPathFile != null && datasetPathFile.exists() && datasetPathFile.canRead()) {
									StepAssign sa = outStepAssigns.getLast();
									sa.stepAbsolutePaths.set(0, ddDataSetPath);
									datasetPathFile = null;
								}
							}
						}
					}
				}
			} else if (aTag.equals("removed")) {
				outQRemoved = xmlDoc.nextBoolean();
			}
		}
	}

	/**
	 * A Boolean so a missing value can be told apart; isRemoved treats null as false.
	 */
	private Boolean outQRemoved = false;

	public boolean isRemoved() {
		return outQRemoved != null && outQRemoved;
	}

	/**
	 * Sets the flag and calls delete only on the first call; later calls do nothing.
	 */
	public void nowRemoved() {
		if (!outQRemoved) {
			outQRemoved = true;
			delete();
		}
	}

    /**
     * Two passes over the assigns: first merge matching datasets into the job message dataset,
     * then send each remaining dataset with a non-blank class to its spool target.
     */
    public void print(Map<String, Map<String, String>> info) {
		StepAssign msgSA = null;

        // The first assign that is a job message dataset receives the merges.
        for (StepAssign anAssignment : outStepAssigns) {
            if (anAssignment.isJobMsgDataset()) {
                msgSA = anAssignment;
                break;
            }
        }

        // Merging is on unless the msgclasscombine property is "no" in any case; a missing
        // property keeps it on.
        boolean msgClassCombine = !"no".equalsIgnoreCase(EBPConfig.getPropertyString("msgclasscombine"));
        if (msgSA != null && msgClassCombine) {
            Iterator<StepAssign> iter = outStepAssigns.iterator();
            while (iter.hasNext()) {
                StepAssign anAssignment = iter.next();
                if (!anAssignment.isJobMsgDataset()) {
                    // This compares the class string by content. A matching class or a "*" class
                    // causes the merge.
                    if (Objects.equals(msgSA.stepMsgClass, anAssignment.stepMsgClass) || anAssignment.stepMsgClass.charAt(0) == '*') {
						// Write the data out
						msgSA.Open(false, true);
						// Read mode only checks that the file exists; it opens no stream.
						anAssignment.Open(true, false);

						List<String> lines = new ArrayList<>();

                        // Each part is read fully with the default job charset before anything is
                        // written; a read error is logged and the lines read so far are kept.
                        for (String filePaths : anAssignment.getAbsolutePaths()) {
                            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePaths), EBPConfig.getDefaultJobCharset()))) {
                                String line;
                                while ((line = reader.readLine()) != null) {
                                    lines.add(line);
                                }
                            } catch (IOException e) {
                            	EBP.log(true, "HCI001E", "Writing job output failed with " + e.toString() + ".  See details in server log.");
                                e.printStackTrace(System.err);
                            }
                        }

						// A separator line and a header naming the source step and DD come before
						// the copied lines.
						EBP.log(msgSA.stepPrintStream, "HCI001I", "=====================================================");
						EBP.log(msgSA.stepPrintStream, "HCI174I", anAssignment.getStepName(), anAssignment.getStepAssignDDName());
                        for (String line : lines) {
                            msgSA.stepPrintStream.append(line);
                            msgSA.stepPrintStream.append("\n");
                        }
						msgSA.stepPrintStream.flush();
						// The message stream is closed after each merge and the next merge reopens
						// it for append, so earlier merged text is kept.
						msgSA.stepPrintStream.close();
						anAssignment.Delete();
                        // The iterator's remove avoids a ConcurrentModificationException while the
                        // list is walked; the merged files are deleted first.
                        iter.remove();

                        anAssignment.stepMsgClass = " ";
                        anAssignment.setTemporary(true);
                    }
                }
            }
        }

        // Resolution order: output.<class>, then the DEFAULT target when that is missing, blank or
        // "default", then the CONSOLE target when still missing, blank or "console". E.g. class A,
        // no output.A, DEFAULT "console", CONSOLE "lp -d &CLASS" gives "lp -d A".
        for (StepAssign anAssignment : outStepAssigns) {
            if (anAssignment.stepMsgClass.charAt(0) != ' ') {
                String spool = getOutputSpool(anAssignment.stepMsgClass);
                if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("default")) {
                    spool = DefaultOutputSpool;
                }
                if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("console")) {
                    spool = ConsoleOutputSpool;
                }
                if (spool != null) {
					if (spool.contains("&CLASS")) {
						spool = spool.replace("&CLASS", anAssignment.stepMsgClass == null ? "" : anAssignment.stepMsgClass);
					}
                    if (spool.contains("&WRITER")) {
                        spool = spool.replace("&WRITER", anAssignment.stepWriter == null ? "" : anAssignment.stepWriter);
                    }
                    if (spool.contains("&FORM")) {
                        spool = spool.replace("&FORM", anAssignment.stepForm == null ? "" : anAssignment.stepForm);
                    }
					if (spool.contains("&JOBID")) {
						spool = spool.replace("&JOBID", this.getJobId().toString());
					}

					// Remaining symbolics come from parmlib.<name>, undefined ones become empty,
					// and one "." right after a name is dropped unless it is the last character:
					// "cat >>&DIR.out.txt" with DIR "/var/x" gives "cat >>/var/xout.txt". Scanning
					// resumes after the inserted value, so it is not rescanned.
					int lookForIdx = 0;
					Matcher m = SymbolicPattern.matcher(spool);
					while (m.find(lookForIdx)) {
						String name = spool.substring(m.start() + 1, m.end());
						String value = EBPConfig.getPropertyString("parmlib." + name);
						if (value == null) {
							value = "";
						}
						int trimTo = m.end();
						if (spool.length() > (trimTo + 1) && spool.charAt(trimTo) == '.') {
							trimTo += 1;
						}
						spool = spool.substring(0, m.start()) + value + spool.substring(trimTo);
						lookForIdx = m.start() + value.length();
						m = SymbolicPattern.matcher(spool);
					}
                }

                // A null or "hold" target leaves the dataset as it is, still with its class, so a
                // later print tries again.
                if (spool != null && !spool.equalsIgnoreCase("hold")) {
                    if (spool.equalsIgnoreCase("none")
                            || spool.equalsIgnoreCase("null") || spool.equalsIgnoreCase("cat >/dev/null")) {
						// Discarded datasets get the blank class and become temporary, so
						// cleanDatasets(true) removes them.
						anAssignment.stepMsgClass = " ";
						anAssignment.setTemporary(true);
                    } else if (spool.startsWith("log")) {
                        // "log" alone uses the EBP logger, "log name" uses the logger of that
                        // name; each line is logged at INFO.
                        String[] logName = spool.split(" +");
						Logger log;
                        if (logName.length == 1) {
                        	log = Logger.getLogger("EBP");
						} else {
							log = Logger.getLogger(logName[1]);
						}
						StepAssignReader sar = new StepAssignReader(anAssignment);
						String line;
						while ((line = sar.getLine()) != null) {
							log.info(line);
						}
						anAssignment.stepMsgClass = " ";
						anAssignment.setTemporary(true);
					} else {
						Process p;
                        Thread th1;
                        Thread th2;
                        // The target is a command split on spaces with no shell: tokens starting
                        // "<" are dropped, and ">", ">>", "2>" and "2>>" redirect stdout or stderr
                        // to files, always appending. The two-character prefixes are tested before
                        // their shorter forms because ">>f" also starts with ">".
                        String[] cmd = spool.split(" +");
                    	try {
							ArrayList<String> cmd2 = new ArrayList<>();
							java.io.OutputStream stdOut = null;
                        	java.io.OutputStream stdErr = null;
							for (String oneStr : cmd) {
								if (oneStr.startsWith("<")) {
									continue;
								}
                        		if (oneStr.startsWith("2>>")) {
                        			stdErr = new FileOutputStream(oneStr.substring(3), true);
								}
								else if (oneStr.startsWith(">>")) {
									stdOut = new FileOutputStream(oneStr.substring(2), true);
								}
								else if (oneStr.startsWith("2>")) {
									stdErr = new FileOutputStream(oneStr.substring(2), true);
								}
								else if (oneStr.startsWith(">")) {
									stdOut = new FileOutputStream(oneStr.substring(1), true);
								}
								else {
									cmd2.add(oneStr);
								}
							}
							String[] dummy = new String[0];
                			ProcessBuilder pb = new ProcessBuilder(cmd2.toArray(dummy));
                			p = pb.start();
							th1 = null;
							th2 = null;
							// Stdout without a redirect is drained in the background so the
							// command cannot block; stderr without a redirect is not read.
							if (stdOut != null) {
								th1 = Utils.pipe(p.getInputStream(), stdOut);
                            } else {
								readOutStream(p.getInputStream());
							}
							if (stdErr != null) {
								th2 = Utils.pipe(p.getErrorStream(), stdErr);
							}

							// The dataset lines are fed to the command's stdin, which is then
							// closed so the command sees end of input.
							java.io.OutputStream os = p.getOutputStream();
							OutputStreamWriter ow = new OutputStreamWriter(os);
							BufferedWriter writer = new BufferedWriter(ow);
							StepAssignReader sar = new StepAssignReader(anAssignment);
							String line;
							while ((line = sar.getLine()) != null) {
								writer.write(line);
								writer.newLine();
							}
							writer.flush();
							writer.close();

							// Waits 50 ms, then polls once a second up to 10 times; a command
							// still running is destroyed. One that exits after 3.2 s is seen on
							// the fourth poll with 6 polls left, and waitFor then returns at once.
							int count = 10;
							int rc = -1;
							try {
								try {
									Thread.sleep(50);
									rc = p.exitValue();
								} catch (IllegalThreadStateException e) {
									rc = -1;
								} catch (InterruptedException e) {
								}
								while (rc < 0 && count-- > 0) {
									Thread.sleep(1000);
									try {
										rc = p.exitValue();
									} catch (IllegalThreadStateException e) {
										rc = -1;
									}
								}

								if (count <= 0) {
									p.destroy();
								} else {
									p.waitFor();
								}
								// The pipe threads are joined so the redirect files are complete
								// before the next dataset is handled.
								if (th1 != null) {
									th1.join();
								}
								if (th2 != null) {
									th2.join();
								}
							} catch (InterruptedException e) {
								int i = 0;
							}
						} catch (IOException e) {
							// A start or write error is stored as the last message; the dataset is
							// still marked as handled below.
							outQLastMessage = e.getMessage();
							EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
						}
						// The blank class keeps this dataset from being routed again by a later
						// print call.
						anAssignment.stepMsgClass = " ";
						anAssignment.setTemporary(true);
					}
				}
			}
		}
	}

	/**
	 * With the database store, removes this job output by its key and returns false, wrapping any
	 * failure in a RuntimeException; otherwise it defers to the superclass save.
	 */
	public synchronized boolean delete() {
		if(EBPConfig.isDBObjectStoreEnabled()) {
			try {
				persistenceService.removeJobOutput(jobOutputGeneratedId);
			} catch (Exception e) {
				throw new RuntimeException("JobOutput can not be saved", e);
			}
			return false;
		} else {
			return super.save();
		}
	}

	/**
	 * With the database store, stores the whole job DTO, keeps the returned key and returns false;
	 * unlike save, it does not store the assigns separately or check stepStatus.
	 */
	public boolean saveOutput() {
		if(EBPConfig.isDBObjectStoreEnabled()) {
			try {
				jobOutputGeneratedId = persistenceService.storeJobOutput(this.toDTO());
			} catch (Exception e) {
				throw new RuntimeException("JobOutput can not be saved", e);
			}
			return false;
		} else{
			return super.save();
		}
	}



	/**
	 * Drops the assigns from memory and sets stepStatus to DB, after which save leaves the store
	 * untouched.
	 */
	public void clearStepCache(){
		stepStatus = StepStatus.DB;
		outStepAssigns.clear();
	}

    @Override
    public synchronized boolean save() {
		if(EBPConfig.isDBObjectStoreEnabled()) {
			if(stepStatus == StepStatus.DB) return false;
			try {
				jobOutputGeneratedId = persistenceService.storeJobOutput(this.toDTO());
				outQStatus = Status.READY;
                if(outStepAssigns == null) return false;
                for (StepAssign sa : outStepAssigns) {
                    sa.joboutputGeneratedID = jobOutputGeneratedId;
                }
				persistenceService.storeJobStepAssigns(outStepAssigns.stream().filter(sa -> !sa.persisted).map(sa -> sa.toDTO()).collect(Collectors.toList()));
				outStepAssigns.forEach(sa -> sa.persisted = true);
			} catch (Exception e) {
				throw new RuntimeException("JobOutput can not be saved", e);
			}
			return false;
		}else{
			return super.save();
		}
	}

	/**
	 * Set by setQueueNames so callers know the queue names were loaded, even if the set passed in
	 * was empty.
	 */
	private boolean queueNamesHasBeenCached = false;

	public boolean queueNameHasBeenCached() {
		return queueNamesHasBeenCached;
	}

	public Set<String> getQueueNames() {
		return queueNames;
	}

	/**
	 * The caller's set is kept as is, not copied.
	 */
	public void setQueueNames(Set<String> queueNames) {
		queueNamesHasBeenCached = true;
		this.queueNames = queueNames;
	}

}
