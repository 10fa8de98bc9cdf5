package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;
import com.welbenex.persistence.dto.JobOutputDTO;
import com.welbenex.persistence.dto.QueueCardDTO;
import com.welbenex.persistence.dto.StepAssignDTO;
import com.welbenex.persistence.dto.StepConditionCheckDTO;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.Utils;
import com.welbenex.security.SafeCommand;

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
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
 * The output that a job generates. Effectively this is a list of DDNames and the datasets they reference
 */
public class JobOutput extends EBPPersistent implements Comparable<JobOutput> {

    public long jobOutputGeneratedId;

    public long jobInputGeneratedId;


    public enum Status {
        NOTREADY,
        READY,
        PROBLEMS,
        CLEAN;
    }

    public enum StepStatus {
        CACHE,
        DB
    }

    private Set<String> queueNames = new HashSet<>();

    public String outQLastMessage;
    public String outQlastCompletedStep;
    private Date outQCreateTimestamp;
    private long stepProcessId = -1;

    private Status outQStatus;
    private Integer outQReturnCode;
    private boolean isSpoolFile = false;


    private Integer outQId;
    private String outQName;
    private String outQMessageClass;
    private LinkedList<StepAssign> outStepAssigns;


    public StepStatus stepStatus = StepStatus.CACHE;


    //
    // we store the directory location for spooled output files.
    //
    public boolean userAbend = false;
    private static String OutputSpoolDir = null;
    private static Map<String, String> OutputSpools = null;
    private static String DefaultOutputSpool = null;
    private static String ConsoleOutputSpool = null;
    private final static Pattern SymbolicPattern = Pattern.compile("&[A-Z][A-Z0-9_]*");
    private static final String SYSIN_INLINE_TEMPORARY_FILE_NAME = "SYSIN_INLINE";
    public static final String CICS_SPOOLFILE_STEPNAME = "STEP0001";

    public StepAssign createCicsSpoolStepAssign(final String ddn, final String dsn, final String dsnpath) {
        return new StepAssign(CICS_SPOOLFILE_STEPNAME, ddn, dsn, dsnpath);
    }

    public StepAssign createStepAssign(final String name, final String ddn, final String dsn, final String dsnpath) {
        return new StepAssign(name, ddn, dsn, dsnpath);
    }

    public void addDummyAbendStepAssign(final String stepName){
        StepAssign sa = createStepAssign(stepName, "ABENDDUMMY", "ABENDDUMMY", "");
        sa.setAbendRC();
        addStepAssign(sa);
        this.saveStepAssign(stepName);
    }

    public enum StepConditionCheck {
        PASS, FAIL, NONE
    }

    /**
     * This class implements the list of PDS members or sequential files that are assigned to a step's DDName.
     */
    public class StepAssign implements Serializable {

        private static final long serialVersionUID = -17973521;
        public boolean persisted;
        public long generatedId;
        public long joboutputGeneratedID;

        private boolean failure;
        private boolean stepInput;
        private boolean stepAppend;
        private boolean stepClean;
        private String stepName;
        private String stepDDname;
        private LinkedList<String> stepAbsolutePaths;
        private LinkedList<String> stepDatasetNames;
        private String stepMsgClass;
        private String stepWriter;
        private int stepRC = 0;
        public String concatenatedSysinDDNames = null;
        private Date stepStartDate;
        private Date stepStopDate;
        private String stepForm;
        private Set<QueueCard> queueCards = new HashSet<>();
        private String stepCommentName = null;

        private transient PrintStream stepPrintStream;
        private StepConditionCheck stepConditionCheck = StepConditionCheck.NONE;

        /**
         * Initialize a Step Assign entry with a name and an optional message class
         *
         * @param name     The name assoicated with this assignment. It can be either the name of the step or a predeclared name (like JESMSGLG)
         * @param msgclass This is either an actual message class or some other modifier that declares the file temporary or to be opened for append.
         */
        public StepAssign(String name, String ddn, String dsn, String msgclass, String dsnpath) {
            Init(name, msgclass, ddn, dsn, dsnpath, false);
        }

        /**
         * Initialize a Step Assign entry with an open output data set
         *
         * @param name     The name assoicated with this assignment. It can be either the name of the step or a predeclared name (like JESMSGLG)
         * @param msgclass This is either an actual message class or some other modifier that declares the file temporary or to be opened for append.
         * @param append   True if the file should be appended, false if a new one can replace any previous file.
         */
        public StepAssign(String name, String ddn, String msgclass, boolean append) {
            // The output dataset name is OUT<jobid>.<step>.<ddn>, stored as a .txt file under the
            // spool dir. For job 42, step S1 and DD SYSPRINT this gives OUT42.S1.SYSPRINT.txt.
            String dsn = "OUT" + outQId + "." + name + "." + ddn;
            String dsnpath = getOutputSpoolDir() + File.separator + dsn + ".txt";
            Init(name, msgclass, ddn, dsn, dsnpath, true);
            Open(false, append);
        }

        /**
         * Initialize a Step Assign entry with an open input data set
         *
         * @param name          The name assoicated with this assignment. It can be either the name of the step or a predeclared name (like JESMSGLG)
         * @param ddn           DDName of assignment
         * @param dsn           DataSet Name of assignment
         * @param openForInput  True if the file should be opened, false if the file should be opened for output.
         * @param openForAppend if true the input should be appended, otherwise a new input will replace any previous entry
         */
        public StepAssign(String name, String ddn, String dsn, String dsnpath, boolean openForInput, boolean openForAppend) {
            Init(name, " ", ddn, dsn, dsnpath, false);
            Open(openForInput, openForAppend);
        }

        public void setStartDate(final Date date) {
            this.stepStartDate = date;
        }

        public void setStopDate(final Date date) {
            this.stepStopDate = date;
        }

        /**
         * Initialize a Step Assign entry from a DTO and adjusts the datasetname with the output spool directory
         *
         * @param dto StepAssignDTO
         */
        public StepAssign(StepAssignDTO dto) {
            this.failure = dto.failure;
            this.stepName = dto.stepName;
            this.stepMsgClass = dto.stepMsgClass;
            this.stepDDname = dto.stepDDName;
            // This writes the enclosing JobOutput's status, not a field of the assignment.
            outQStatus = Status.READY;
            stepDatasetNames = new LinkedList<>();
            stepAbsolutePaths = new LinkedList<>();
            // SYSIN and DUMMY records reload with no dataset or path. Names already ending in .txt
            // do not get a second extension.
            if (dto.stepDatasetName != null && !dto.stepDatasetName.equalsIgnoreCase("SYSIN") && !dto.stepDatasetName.equalsIgnoreCase("DUMMY")) {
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
            this.persisted = true;
            this.generatedId = dto.generatedID;
            for (QueueCardDTO qcDTO : dto.queueCardDTOs) {
                this.queueCards.add(new QueueCard((qcDTO)));
            }
            this.stepCommentName = dto.stepCommentName;
            this.stepRC = dto.stepRC;
        }

        /**
         * Initialize a Step Assign entry with a name and a blank message class
         *
         * @param name     The name assoicated with this assignment. It can be either the name of the step or a predeclared name (like JESMSGLG)
         */
        public StepAssign(String name, String ddn, String dsn, String dsnpath) {
            Init(name, " ", ddn, dsn, dsnpath, false);
        }

        /**
         * Initialize a Step Assign entry as a copy of an existing Step Assign entry.
         *
         * @param copy The existing step assignment.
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
            // The queue card set is shared with the source assignment, not copied, so adding a
            // card to one shows up on both.
            queueCards = copy.queueCards;
            stepCommentName = copy.stepCommentName;
            stepRC = copy.stepRC;
            stepConditionCheck = copy.stepConditionCheck;
        }

        /***
         Create a DTO object for this StepAssign.
         @return a persistable DTO
         */
        public StepAssignDTO toDTO() {
            String stepDatasetName = null;
            if (stepDatasetNames != null) {
                if (!stepDatasetNames.isEmpty()) {
                    stepDatasetName = stepDatasetNames.getFirst();
                }
            }
            StepAssignDTO saDTO = new StepAssignDTO(this.failure, this.stepInput, this.stepAppend, this.stepClean, this.stepName, this.stepDDname, this.stepMsgClass, this.stepWriter, this.stepRC, stepDatasetName, this.stepForm, this.stepCommentName);
            saDTO.setStepStartDate(this.stepStartDate);
            saDTO.setStepEndDate(this.stepStopDate);
            if (generatedId != 0) {
                saDTO.generatedID = generatedId;
            }
            if (JobOutput.this.jobOutputGeneratedId != 0) {
                saDTO.jobOutputGeneratedID = JobOutput.this.jobOutputGeneratedId;
            }
            for (QueueCard qc : this.queueCards) {
                QueueCardDTO qcDTO = qc.toDTO(stepName);
                qcDTO.jobOutputGeneratedID = JobOutput.this.jobOutputGeneratedId;
                qcDTO.jobId = JobOutput.this.outQId;
                saDTO.addQueueCard(qcDTO);
            }
            return saDTO;
        }

        /**
         * Initialize a new step assignment entry.
         *
         * @param name   The name assoicated with this assignment. It can be either the name of the step or a predeclared name (like JESMSGLG)
         * @param msgclass This is either an actual message class or some other modifier that declares the file temporary or to be opened for append.
         * @param isTemp   True if the file is temporary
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
         * Open an output data set
         *
         * @param forRead Flag indicating whether to open for read or write
         */
        private void Open(boolean forRead, boolean forAppend) {
            // For reads, a missing file other than "NUL" fails the open. For writes without
            // append, an existing file is deleted first, so the file ends up empty. Either way a
            // missing file is then created, and a PrintStream is opened only for writes.
            stepAppend = forAppend;
            File aFile = new File(stepAbsolutePaths.getFirst());
            if (forRead) {
                if ((!aFile.exists()) && (!stepAbsolutePaths.getFirst().equals("NUL"))) {
                    outQLastMessage = "Could not open '" + stepDatasetNames.getFirst() + "'";
                    EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
                    failure = true;
                    return;
                }
            } else {
                if (aFile.exists()) {
                    if (!stepAppend) {
                        try {
                            // File.delete reports failure by returning false and does not throw.
                            // Only a SecurityException reaches the catch.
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

            if (!forRead) {
                if (aFile.exists()) {
                    try {
                        stepPrintStream = new PrintStream(new FileOutputStream(aFile, forAppend));
                    } catch (FileNotFoundException e1) {
                        outQLastMessage = "Could not open '" + stepDatasetNames.getFirst() + "'";
                        EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
                        failure = true;
                        return;
                    }
                }
            }
        }

        public void addQueueCard(final QueueCard card) {
            if (card != null && !queueCards.contains(card)) {
                queueCards.add(card);
            }
        }

        public void addQueueCards(List<QueueCard> cards) {
            for (QueueCard qc : cards) {
                addQueueCard(qc);
            }
        }

        public boolean isDummyStepAssign(){
            return stepDatasetNames!=null && !stepDatasetNames.isEmpty() && stepDatasetNames.get(0).equalsIgnoreCase("DUMMY");
        }

        public void setStepCommentName(String value) {
            stepCommentName = value;
        }

        public String getStepCommentName() {
            return stepCommentName;
        }

        public List<QueueCard> getQueueCards() {
            return new ArrayList<>(queueCards);
        }

        public boolean isAssignSpoolFilePresent() {
            if (stepDDname != null && (stepDDname.equalsIgnoreCase("SYSERR") || stepDDname.equalsIgnoreCase("SYSOUT") || stepDDname.equalsIgnoreCase("SYSIN"))) {
                return false;
            }
            return !allDatasetsAreEmpty();
        }

        /**
         * Despite its name, this returns true as soon as any one path is a regular file.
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

        public boolean allDatasetsAreEmpty() {
            for (String path : stepAbsolutePaths) {
                File f = new File(path);
                if (f.length() != 0) {
                    return false;
                }
            }
            return true;

        }

        /**
         * Appends a dataset and its path to this assignment
         *
         * @param dsn  The dataset name
         * @param path The dataset path
         */
        public void concatenateDsnAndPath(String dsn, String path) {
            File aFile = new File(path);
            // Extra paths in a concatenation must already exist, except the "NUL" device. A
            // missing path sets failure and is not added.
            if ((!aFile.exists()) && (!path.equals("NUL"))) {
                outQLastMessage = "Could not create '" + dsn + "'";
                EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
                failure = true;
                return;
            }
            this.stepDatasetNames.add(dsn);
            this.stepAbsolutePaths.add(path);
        }

        public void Delete() {
            for (String anAbsolutePath : stepAbsolutePaths) {
                File f = new File(anAbsolutePath);
                try {
                    f.delete();
                } catch (Exception ign) {
                }
            }
            stepAbsolutePaths = new LinkedList<>();
        }

        /*
            Retrieves the name used for this specific Step Assignment. This can be either the name of a PGM or PROC or some keyword.
            @return Name of step or keyword
         */
        public String getStepName() {
            return stepName;
        }

        /**
         * Retrieves the Message Class (if any) associated with the contents of this step assignment. By default this class returns a blank.
         *
         * @return The message class of this step assignment
         */
        public String getStepAssignMsgClass() {
            return stepMsgClass;
        }

        /**
         * Retrieves the DD Name associated with this step assignment.
         *
         * @return The DD Name
         */
        public String getStepAssignDDName() {
            return stepDDname;
        }

        /**
         * Retrives the Dataset name associated with the step assignement
         *
         * @return The dataset name
         */
        public String getStepAssignDatasetName() {
            if (stepDatasetNames.isEmpty()) {
                return null;
            } else {
                return stepDatasetNames.getFirst();
            }
        }

        public LinkedList<String> getStepAssignDatasetNames() {
            return stepDatasetNames;
        }

        /**
         * Retrives the absolute paths associated with the step assignement
         *
         * @return The absolute dataset paths
         */
        public LinkedList<String> getAbsolutePaths() {
            return stepAbsolutePaths;
        }

        /**
         * Retrives the first absolute path associated with the step assignement
         *
         * @return The absolute dataset path for the dataset
         */
        public String getAbsolutePath() {
            if (stepAbsolutePaths.isEmpty()) {
                return null;
            } else {
                return stepAbsolutePaths.getFirst();
            }
        }

        /**
         * Retrives boolean for whether the Step Assign entry is open for input.
         *
         * @return Boolean for open for input
         */
        public boolean getOpenForInput() {
            return stepInput;
        }

        public boolean isTemp() {
            return stepClean;
        }

        public String getTemporary() {
            return stepClean ? "true" : "false";
        }

        public void setTemporary(boolean tmp) {
            stepClean = tmp;
        }

        public void setTemporary(String tmp) {
            stepClean = "true".equals(tmp);
        }

        /**
         * Retrieves the flag for whether the stepAssignment entry open for append or output.
         *
         * @return Boolean for open for append or output.
         */
        public boolean getOpenForAppend() {
            return stepAppend;
        }

        /**
         * Retrieves the flag for whether the stepAssignment entry has failed.
         *
         * @return Boolean for failure
         */
        public boolean hasFailed() {
            return failure;
        }

        public boolean isJobMsgDataset() {
            return getStepName() == null || (getStepName().startsWith("JOB") && "MSG".equals(getStepAssignDDName()));
        }

        public List<File> getAbsolutePathsAsFiles() {
            List<File> filePaths = new ArrayList<>();
            for (String stepAbsolutePath : stepAbsolutePaths) {
                if (stepAbsolutePath.contains(SYSIN_INLINE_TEMPORARY_FILE_NAME)) {// for inline sysin do not process temp files
                    continue;
                }
                filePaths.add(new File(stepAbsolutePath));
            }
            return filePaths;
        }

        public int getStepRC() {
            return stepRC;
        }

        public void setStepRC(int stepRC) {
            this.stepRC = stepRC;
        }

        public void setAbendRC() {
            this.stepRC = -2;
        }

        public List<File> getNotEmptySpoolFiles() {
            List<File> filePaths = new ArrayList<>();
            for (String stepAbsolutePath : stepAbsolutePaths) {
                File f = new File(stepAbsolutePath);
                if (f.length() != 0) {
                    filePaths.add(new File(stepAbsolutePath));
                }
            }
            return filePaths;
        }

        /**
         * Retrieves the contents of the output as a string (NOT RECOMMENDED)
         *
         * @return The output dataset as a string
         */
        public String getOutput() {
            StringBuilder outputdataset = new StringBuilder();
            if (stepAbsolutePaths.getFirst() != null) {
                File f = new File(stepAbsolutePaths.getFirst());
                if (f.exists() && f.canRead()) {
                    try (InputStream is = new FileInputStream(f)) {
                        int ch = 0;
                        while ((ch = is.read()) >= 0) {
                            outputdataset.append((char) ch);
                        }
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                }
            }
            return outputdataset.toString();
        }

        public void handlePrinterAssgnCards() {
            this.handleAssgnCardsType("SYSLST");
        }

        public void handlePunchAssgnCards() {
            this.handleAssgnCardsType("SYSPCH");
        }

        private void handleAssgnCardsType(final String fileNameType) {
            String assgnDDCardPath = this.getAbsolutePath();
            if (assgnDDCardPath == null) {
                return;
            }
            String assgnFilePrefix = stripExtension(assgnDDCardPath);
            // The sibling file name keeps the path up to the last '.' and swaps in the type. For
            // .../OUT7.S1.PRT.txt with SYSLST this gives .../OUT7.S1.SYSLST, tried without and
            // then with .txt. Only the first match is added.
            String assgnFilePrefixFilter = assgnFilePrefix.substring(0, assgnFilePrefix.lastIndexOf(".") + 1) + fileNameType;
            List<File> potentialFiles = new ArrayList<>();
            File noExtensionFile = new File(assgnFilePrefixFilter);
            potentialFiles.add(noExtensionFile);
            File withExtensionFile = new File(assgnFilePrefixFilter + ".txt");
            potentialFiles.add(withExtensionFile);
            for (File file : potentialFiles) {
                if (file.exists()) {
                    StepAssign saType = new StepAssign(this);
                    saType.stepAbsolutePaths.clear();
                    saType.stepAbsolutePaths.add(file.getAbsolutePath());
                    saType.stepDatasetNames.clear();
                    saType.stepDatasetNames.add("OUT" + getJobId() + "." + saType.getStepName() + "." + fileNameType);
                    saType.stepDDname = fileNameType;
                    addStepAssign(saType);
                    return;
                }
            }
        }

        private String stripExtension(final String str) {
            if (str == null) {
                return null;
            }
            int pos = str.lastIndexOf(".");
            if (pos == -1) {
                return str;
            }
            return str.substring(0, pos);
        }

        public void setWriter(String writer) {
            this.stepWriter = writer;
        }

        public void setForm(String form) {
            this.stepForm = form;
        }

        public void handleDest(boolean override) {
            if (queueCards.stream().anyMatch(qa -> qa.getDestination() != null)) {
                ExtensionProgramDispatcher destHandler = new ExtensionProgramDispatcher();
                destHandler.handleDest(this, String.valueOf(outQId), override);
            }
        }


        public void handleDest(boolean override, QueueCard.QueueType queueType, String lst) {
            if (queueCards.stream().anyMatch(qa -> qa.getDestination() != null && qa.getQueueType() == queueType)) {
                ExtensionProgramDispatcher destHandler = new ExtensionProgramDispatcher();
                if (isSpoolFile) {
                    // A spool-file job is expected to carry exactly one queue card. Index 0 throws
                    // if the set is empty.
                    QueueCard spoolFileQueueCard = getQueueCards().get(0);//there would be only one
                    destHandler.handleDest(spoolFileQueueCard.getDestLibraryFile(), getAbsolutePathsAsFiles(), spoolFileQueueCard.createParameterMap(), EBP.getHome(), String.valueOf(outQId), override);
                } else {
                    destHandler.handleDest(this, String.valueOf(outQId), override, queueType, lst);
                }
            }
        }

        public void handleDest() {
            handleDest(false);
        }

        public StepConditionCheck getStepConditionCheck() {
            return stepConditionCheck;
        }

        public void setStepConditionCheck(StepConditionCheck stepConditionCheckFail) {
            this.stepConditionCheck = stepConditionCheckFail;
        }
    }


    /**
     * This is the reader class that concatenates the contents of datasets assigned to an input DD and allows you
     * to retrieve the concatenated records one record at a time. The caller needs to instantiate a StepAssignReader
     * whenever it must read a file and should call done() as soon as it reaches the end of file. It opens, reads,
     * and closes one file at a time. This allows you to read concurrently from several input files.
     */

    public class StepAssignReader {
        Iterator<String> iter;
        BufferedReader current;
        String nextLine;

        /**
         * @param base The StepAssign structure that this reader will read for.
         */
        public StepAssignReader(StepAssign base) {
            iter = base.getAbsolutePaths().iterator();
            current = null;
            nextLine = null;
        }

        /**
         * Closes the current reading, if any, and releases the resources.
         * It's important to call this before dropping a StepAssignReader or at the end of file!
         */
        public void done() {
            if (current != null) {
                try {
                    current.close();
                } catch (IOException e) {
                    // ignore
                }
                current = null;
            }
        }

        /**
         * This retrieves the next line of input. It needs to be called to complete all of the input (ie -- until it returns null)
         * It's important to call done() before dropping a StepAssignReader.
         *
         * @return the next line, or null at the end of all datasets
         */
        public String getLine() {
            // Opens the concatenated files one at a time and skips empty ones. A file that cannot
            // be found ends all reading by returning null, even if more files follow.
            while (current == null) {
                if (!iter.hasNext()) return null;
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
                            // ignore
                        }
                        current = null;
                    }
                } catch (IOException e) {
                    current = null;
                }
            }
            // Reads one line ahead so that end-of-file closes the reader at once. The next call
            // then moves on to the next dataset.
            String ret = nextLine;
            try {
                nextLine = current.readLine();
                if (nextLine == null) {
                    // move on to the next concatenated dataset on the following call
                    done();
                }
            } catch (IOException e) {
                current = null;
            }
            return ret;
        }

    }

    public StepAssign fromDTO(StepAssignDTO dto) {
        return new StepAssign(dto);
    }


    /**
     * Constructor for a new job output
     *
     * @param jobid    The job ID
     * @param jobname  The job name
     * @param msgClass The soure message class that direct the output
     */
    public JobOutput(Integer jobid, String jobname, String msgClass) {
        outQRemoved = false;
        outQId = jobid.intValue();
        outQName = new String(jobname);
        outQReturnCode = 0;
        outQMessageClass = msgClass;
        outQlastCompletedStep = "";
        outStepAssigns = new LinkedList<>();
        outQLastMessage = "";
        outQStatus = Status.NOTREADY;
        outQCreateTimestamp = new Date();
    }

    public JobOutput(JobOutput copy) {
        outQRemoved = copy.outQRemoved;
        outQId = copy.outQId.intValue();
        outQName = new String(copy.outQName);
        outQReturnCode = copy.outQReturnCode.intValue();
        outQMessageClass = copy.outQMessageClass;
        outQCreateTimestamp = new Date(copy.outQCreateTimestamp.getTime());
        outQStatus = copy.outQStatus;
        outQlastCompletedStep = new String(copy.outQlastCompletedStep);
        outQLastMessage = new String(copy.outQLastMessage);
        jobOutputGeneratedId = new Long(copy.jobOutputGeneratedId);
        stepStatus = copy.stepStatus;
        //deep copy so that two job output objects do not share the same list of step assignments
        outStepAssigns = new LinkedList<>();
        for (StepAssign so : Optional.ofNullable(copy.outStepAssigns).orElse(new LinkedList<>())) {
            outStepAssigns.add(new StepAssign(so));
        }
    }

    //
    // Cache the spool dir into a locacl static
    //
    public static String getOutputSpoolDir() {
        // The value is cached in a static after the first call. Only reconfig() resets it, so
        // property changes are not picked up until then.
        if (OutputSpoolDir == null) {
            OutputSpoolDir = EBPConfig.getPropertyString("outputspool");
            if (OutputSpoolDir == null) {
                OutputSpoolDir = ".";
            }
            // A relative spool setting is resolved against EBP home. Values starting with '/' or
            // with a drive letter such as "C:" are used as given. A single-character value such as
            // "." is also left as is, because of the length check.
            if (OutputSpoolDir.charAt(0) != '/' && OutputSpoolDir.length() > 1 && OutputSpoolDir.charAt(1) != ':') {
                OutputSpoolDir = EBP.getHome() + File.separator + OutputSpoolDir;
            }
        }
        return OutputSpoolDir;
    }

    public Date getOutQCreateTimestamp(){
      return this.outQCreateTimestamp;
    }

    /*
     * Cache the spool classes into a local alloc static
     */
    public static String getOutputSpool(String className) {
        // Missing and blank entries are also cached, as null, but get() cannot tell a cached null
        // from an absent key. Those classes are therefore looked up in the config again on every
        // call.
        if (OutputSpools == null) {
            OutputSpools = new HashMap<>();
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

    /**
     * Retrieve the default output spool location
     */
    public static String getDefaultOutputSpool() {
        return DefaultOutputSpool;
    }

    public static String getConsoleOutputSpool() {
        return ConsoleOutputSpool;
    }

    /*
     * Reconfigure the job output hander (for troublesshooting/during test/dev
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

    public int compareTo(JobOutput jo) {
        return this.outQCreateTimestamp.compareTo(jo.outQCreateTimestamp);
    }

    /*
     * Retrieve the current return code (or -1 for abend)
     */
    public int getReturnCode() {
        return outQReturnCode;
    }

    /**
     * explicitly set the return code.
     *
     * @param rc The return to set / 0 good / -1 abend
     */
    public void setReturnCode(int rc) {
        // Once userAbend is set, the return code is frozen and later set calls are ignored.
        if (userAbend) return;
        outQReturnCode = rc;
    }


    public void setLastMessage(String msg) {
        outQLastMessage = msg;
    }

    public String getLastMessage() {
        return outQLastMessage;
    }

    /**
     * Retrieves the Job Id associated with this output
     *
     * @return The job id
     */
    public Integer getJobId() {
        return outQId;
    }

    /**
     * Retrieves the Job Name associated with this output
     *
     * @return The job name
     */
    public String getJobName() {
        return outQName;
    }

    /**
     * Retrieves the Message Class for the Job  associated with this output
     *
     * @return The job Message CLass
     */
    public String getMessageClass() {
        return outQMessageClass;
    }

    /**
     * Retrieves status of this Job Output
     *
     * @return Status string (possible values of notready, ready, cleaned, or problems, but more may be added later)
     */
    public String getStatus() {
        // A null status is reported as READY. setStatus accepts the PROBLEM returned here.
        switch (Optional.ofNullable(outQStatus).orElse(Status.READY)) {
            case NOTREADY:
                return "NOT READY";
            case READY:
                return "READY";
            case CLEAN:
                return "CLEAN";
            case PROBLEMS:
                return "PROBLEM";
            default:
                return ("");
        }
    }

    /**
     * Sets the status of the Job Output. Unknown values leave the status unchanged.
     *
     * @param statusString string representation of the status (possible values of notready, ready, cleaned, or problems, but more may be added later)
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
     * Sets whether this is a spool file job
     *
     * @param isSpoolFileJob
     */
    public void setIsSpoolFile(boolean isSpoolFileJob) {
        this.isSpoolFile = isSpoolFileJob;
    }

    /**
     * Get the flag for is that is a spool file job.
     */
    public boolean getIsSpoolFile() {
        return this.isSpoolFile;
    }

    /**
     * Retrieves the DD file that a specific DD Name was assigned to.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The File for the DD assignment.
     */
    public File getDDFile(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return new File(so.getAbsolutePath());
            }
        }

        return null;
    }

    /**
     * Retrieves the print stream for the file that a specific DD Name was assigned to, opening it if needed.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The print stream for the DD assignment or null if not found or it could not be opened.
     */
    public PrintStream getPrintStream(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                if (so.stepPrintStream != null) {
                    return so.stepPrintStream;
                }
                FileOutputStream fos = null;
                try {
                    File f = new File(so.getAbsolutePath());
                    // Job message datasets are always opened for append, so earlier job messages
                    // are not truncated.
                    fos = new FileOutputStream(f, (so.getOpenForAppend() || so.isJobMsgDataset()));
                    so.stepPrintStream = new PrintStream(fos);
                    // Setting fos to null after the PrintStream takes ownership keeps the catch
                    // block from closing a stream that is still in use.
                    fos = null;
                    return so.stepPrintStream;
                } catch (FileNotFoundException e) {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ign) {
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Retrieves the Dataset name that a specific DD Name was assigned to.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The Dataset name for the DD assignment.
     */
    public String getDataset(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so.getStepAssignDatasetName();
            }
        }

        return null;
    }

    /**
     * Retrieves the Dataset file that a specific DD Name was assigned to.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The absolute path of the Dataset for the DD assignment.
     */
    public String getDatasetFullPath(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so.getAbsolutePath();
            }
        }

        return null;
    }

    public void setStepAssingHasSCCFail(String stepName) {
        setStepAssignSCC(stepName, StepConditionCheck.FAIL);
    }

    private void setStepAssignSCC(String stepName, StepConditionCheck value) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepName)) {
                // FAIL is sticky. Once any assignment of a step has failed, a later PASS does not
                // overwrite it.
                if (so.stepConditionCheck != StepConditionCheck.FAIL) {
                    so.stepConditionCheck = value;
                }
            }
        }
    }

    public void setStepAssingHasSCCPass(String stepName) {
        setStepAssignSCC(stepName, StepConditionCheck.PASS);
    }

    public List<StepAssign> getStepAssignsByStepName(String stepName) {
        Map<String, StepAssign> stepAssignsByDDName = new HashMap<>();
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepName)) {
                // Keyed by DD name, so when a step has duplicates only the last assignment per DD
                // is kept. The result order follows HashMap iteration order.
                stepAssignsByDDName.put(so.getStepAssignDDName(), so);// we want the last entry
            }
        }
        List<StepAssign> stepAssigns = new ArrayList<>();
        if (!stepAssignsByDDName.isEmpty()) {
            for (StepAssign value : stepAssignsByDDName.values()) {
                stepAssigns.add(value);
            }
        }
        return stepAssigns;
    }

    public List<StepAssign> getStepAssigns() {
        return outStepAssigns;
    }

    public void removeStepAssigns(List<StepAssign> stepAssignsToRemove) {
        this.outStepAssigns.removeAll(stepAssignsToRemove);
    }


    public void setStepDisplayNameForStep(String stepName, String stepDisplayName) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepName)) {
                so.setStepCommentName(stepDisplayName);
            }
        }
    }

    /**
     * Retrieves the Dataset StepAssign that a specific DD Name was assigned to.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The StepAssign for the DD assignment or null if not found.
     */
    public StepAssign getDatasetSA(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so;
            }
        }

        return null;
    }

    /**
     * Retrieves the output class for a specific DD Name assigned to specific Step
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The output class for the DD assignment or * if the name wasn't found.
     */
    public String getOutputClass(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so.getStepAssignMsgClass();
            }
        }

        return "*";
    }

    /**
     * Retrieves an array containing the list of all dataset names  used in this JobOutput or an empty array if none is found.
     *
     * @return The aray of dataset names.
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


    public List<StepAssign> getStepAssignsOutPutSpoolFiles() {
        return getStepAssignsOutPutSpoolFiles(true);
    }

    public List<StepAssign> getStepAssignsOutPutSpoolFiles(boolean skipEmptySpoolFiles) {
        List<StepAssign> outSpoolSA = new ArrayList<>();
        for (StepAssign sa : outStepAssigns) {
            if (!(sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") || sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT") || sa.getStepAssignDDName().trim().equalsIgnoreCase("SYSIN"))) {
                outSpoolSA.add(sa);
            }
        }
        return outSpoolSA;
    }

    public void addStepAssign(StepAssign sa) {
        if (this.outStepAssigns != null) {
            this.outStepAssigns.add(sa);
        }
    }

    public void addStepAssign(List<StepAssign> sa) {
        if (this.outStepAssigns == null) {
            this.outStepAssigns = new LinkedList<>();
        }
        this.outStepAssigns.addAll(sa);
    }


    public boolean updateDest(String newDest, String stepName, QueueCard.QueueType queueType, String lst, boolean override) {
        List<StepAssign> stepAssigns = this.outStepAssigns.stream().filter(s -> s.getStepName().equalsIgnoreCase(stepName) && s.isAssignSpoolFilePresent()).collect(Collectors.toList());
        if (stepAssigns.isEmpty()) {
            return false;
        }
        for (StepAssign sa : stepAssigns) {
            sa.getQueueCards().stream().filter(queueCard -> queueCard.getQueueType() == queueType &&
                    (!queueCard.hasLSTParameter() || Objects.equals(queueCard.getLst(), lst))).forEach(qc -> qc.setDestination(newDest));
            sa.handleDest(override, queueType, lst);
        }
        return true;
    }

    public List<QueueCard> getAllQueueCards() {
        List<QueueCard> qCards = new ArrayList<>();
        for (StepAssign sa : this.outStepAssigns) {
            qCards.addAll(sa.getQueueCards().stream().filter(qc -> !qc.isDefaultCard()).collect(Collectors.toList()));
        }
        return qCards;
    }

    public List<String> getStepNames() {
        Set<String> stepNames = new LinkedHashSet<>();
        for (StepAssign sa : this.outStepAssigns) {
            if (!sa.getStepName().isEmpty() && !sa.getStepName().startsWith("JOB")) {
                stepNames.add(sa.getStepName());
            }
        }
        return new ArrayList<>(stepNames);
    }

    public Map<String, Integer> getStepNamesWithRC() {
        Map<String, Integer> stepNameWithRC = new LinkedHashMap<>();
        for (StepAssign sa : this.outStepAssigns) {
            if (!sa.getStepName().isEmpty() && !sa.getStepName().startsWith("JOB")) {
                if (!(stepNameWithRC.containsKey(sa.getStepName()))) {
                    stepNameWithRC.put(sa.getStepName(), sa.getStepRC());
                }

            }
        }
        return stepNameWithRC;
    }

    public File getMSGFile() {
        for (StepAssign sa : this.outStepAssigns) {
            String fileName = this.getDatasetFullPath(sa.getStepName(), "MSG");
            if (fileName != null) {
                return new File(fileName);
            }
        }
        return null;
    }

    public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> queueCardPredicate, boolean skipEmptySpoolFiles) {
        List<StepAssign> stepAssigns = getStepAssignsOutPutSpoolFiles(skipEmptySpoolFiles);
        List<StepAssign> filtered = new ArrayList<>();
        for (StepAssign sa : stepAssigns) {
            if (sa.getQueueCards().stream().filter(qc -> !qc.isDefaultCard()).anyMatch(queueCardPredicate)) {
                if (!skipEmptySpoolFiles || !sa.allDatasetsAreEmpty()) {
                    filtered.add(sa);
                }
            }
        }
        return filtered;

    }

    public List<StepAssign> getStepAssignsOutPutSpoolFiles(Predicate<QueueCard> queueCardPredicate) {
        return getStepAssignsOutPutSpoolFiles(queueCardPredicate, true);
    }

    public boolean hasQueueSpoolFiles(QueueCard.QueueType type) {
        return !getStepAssignsOutPutSpoolFiles(qc -> qc.getQueueType() == type).isEmpty();
    }

    public boolean hasQueueSpoolFiles(Predicate<QueueCard> queueCardPredicate, boolean skipEmptyySpoolFiles) {
        return !getStepAssignsOutPutSpoolFiles(queueCardPredicate, skipEmptyySpoolFiles).isEmpty();
    }

    public List<StepAssign> getStepAssignsOutPutSpoolFiles(String stepName) {
        return getStepAssignsOutPutSpoolFiles().stream().filter(sa -> sa.getStepName().equalsIgnoreCase(stepName)).collect(Collectors.toList());
    }

    /**
     * Retrieves an array containing all of the dataset names associated with the MsgClass assignment for the Job. ie --
     * this is the actual data that was in the queue (though it's not well put together).
     *
     * @return The array of dataset paths for this job's messages or an empty array if none is found.
     */
    public String[] getMsgDatasetPaths() {
        int count = 0;
        for (StepAssign so : outStepAssigns) {
            // Assignments whose message class starts with a blank are not printable and are
            // excluded here. An empty class string would throw.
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
     * Marks a step as completed.
     *
     * @param step the name of the step that has completed
     */
    public void completedStep(String step) {
        outQlastCompletedStep = step;
        outQStatus = Status.READY;
        if (EBPConfig.isDBObjectStoreEnabled()) {
            saveOutput();
            saveStepAssign(step);
        }
    }

    public void saveStepAssign(String step) {

        try {
            // The job output row is stored first when it has no id, so the step assignments can
            // refer to it. Storage errors are swallowed on purpose.
            if (this.jobOutputGeneratedId == 0) {
                this.jobOutputGeneratedId = persistenceService.storeJobOutput(this.toDTO());
            }
            persistenceService.storeJobStepAssigns(this.outStepAssigns.stream().filter(so -> so.stepName.equalsIgnoreCase(step)).map(StepAssign::toDTO).collect(Collectors.toList()));
            this.outStepAssigns.stream().filter(so -> so.stepName.equalsIgnoreCase(step)).forEach(so -> {
                so.persisted = true;
            });
        } catch (Exception ignore) {
            //Persisting job output is not critical for jcl interpret
        }

    }

    /**
     * Retrieves the absolute path to the dataset assigned to the specific dd assignment.
     *
     * @param stepname The name of the step associated with the ddname assignment
     * @param ddname   The DDNname that has the assignment.
     * @return The absolute path to the dataset or null if no ddname matching the step name and ddname was found.
     */
    public String getDatasetPath(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return so.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Retrieves the flag for whether the job ready status.
     *
     * @return Boolean for open ready status
     */
    public boolean isReady() {
        return outQStatus == Status.READY;
    }

    /**
     * Retrieves the flag for whether the job presents a problem condition.
     *
     * @return True if the job has problems.
     */
    public boolean hasProblems() {
        return outQStatus == Status.PROBLEMS;
    }

    /**
     * Allocates a data set to a specific DDName within the job output
     *
     * @param stepname The name of the step ddname assignment is for
     * @param ddname   The dd name to assign
     * @param msgclass The message class that defines any file options (temporary, append)
     * @param append   If true, the data should be appended to an existing file if one matching the ddname already exists.
     * @return True if the allocation failed, false if it succeeded or the ddname was already allocated.
     */
    public boolean allocateDataset(final String stepname, final String ddname,
                                   final String msgclass, final boolean append) {
        return allocateDataset(stepname, ddname, msgclass, append, null, null);
    }

    /**
     * Allocates a data set to a specific DDName within the step
     *
     * @param stepname defines the scope of the DDName
     * @param ddname   the DDName to be allocated
     * @param msgclass defines the message class for the dataset
     * @param append   If true, the data should be appended to an existing file if one matching the ddname already exists... return: True if the allocation failed, false if it succeeded or the ddname was already allocated.
     */
    public boolean allocateDataset(final String stepname, final String ddname,
                                   final String msgclass, final boolean append, final String writer, final String form) {

        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                // When the DD is already allocated, only the append flag is updated and the
                // existing file is reused.
                if (so.stepAppend != append) {
                    so.stepAppend = append;
                }
                return false;
            }
        }
        final StepAssign added = new StepAssign(stepname, ddname, msgclass, append);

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

    public boolean associateDatasetConcatanete(String stepname, String ddname, String dsn, String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            for (StepAssign so : outStepAssigns) {
                if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                    if (so.concatenatedSysinDDNames == null || so.concatenatedSysinDDNames.isEmpty()) {
                        so.concatenatedSysinDDNames = so.getAbsolutePath();
                    }
                    so.concatenatedSysinDDNames = so.concatenatedSysinDDNames + ";" + path;
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Associates a path with the specific ddname and Dataset name.
     *
     * @param stepname   the step name that the DDName is scoped against
     * @param ddname     the DDName to use for the allocation
     * @param dsn        the DSN to associate with the path
     * @param path       the path to use.
     * @param issysin    a flag indicating that this was a sysin DD Card
     * @param hasdispmod defines if the DD card had a disp=mod, associated warning message should be displayed at process time
     * @return True if the association failed, false if it succeeded or the ddname already has an association
     */
    public boolean associateDataset(String stepname, String ddname, String dsn, String path, boolean issysin, boolean hasdispmod) {

        for (StepAssign so : outStepAssigns) {
            if (so.stepName.equalsIgnoreCase(stepname) && so.stepDDname.equalsIgnoreCase(ddname)) {
                return false;
            }
        }

        // Several paths joined with '+' become one concatenated assignment. The first path opens
        // the entry and the rest are appended.
        String[] paths = path.split("\\+");
        // issysin and hasdispmod are passed as the openForInput and openForAppend flags.
        final StepAssign added = new StepAssign(stepname, ddname, dsn, paths[0], issysin, hasdispmod);
        if (added.hasFailed()) {
            return true;
        }

        for (int i = 1; i < paths.length; i++) {
            added.concatenateDsnAndPath(dsn, paths[i]);
        }

        outStepAssigns.add(added);
        return false;
    }

    public void concatenateDataset(String dsn, String path) {
        outStepAssigns.getLast().concatenateDsnAndPath(dsn, path);
    }

    /**
     * Clean (delete) all of the DD files for this JobOutput. This removes ""temporary" files and labels
     * the JobOutput as being "cleaned".  It keeps objects that are not temporary.
     */
    public void cleanDatasets() {
        cleanDatasets(true);
    }

    public void cleanDatasets(boolean onlyTemp) {
        outQStatus = Status.CLEAN;

        for (StepAssign so : outStepAssigns) {
            if (onlyTemp && !so.isTemp()) {
                continue;
            }
            for (String pathName : so.getAbsolutePaths()) {
                if (pathName != null) {
                    // Only files under the output spool dir are deleted. Deletion uses a substring
                    // match on the spool dir path.
                    if (isSpoolFileInOutputFolder(pathName)) {
                        File outFile = new File(pathName);
                        if (outFile.exists() && outFile.isFile()) {
                            try {
                                outFile.delete();
                            } catch (SecurityException e) {
                                // do nothing
                            }
                        }
                    }
                }
            }
        }

        if (!onlyTemp) {
            additionalDeleteViaOSCommand();
        }

    }

    private void additionalDeleteViaOSCommand() {
        if (EBPConfig.getDeleteScript() == null || EBPConfig.getDeleteScript().trim().isEmpty()) {
            return;
        }
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(SafeCommand.argv(EBPConfig.getDeleteScript(), String.valueOf(this.getJobId())));
            CompletableFuture<String> soutFut = readOutStream(p.getInputStream());
            CompletableFuture<String> serrFut = readOutStream(p.getErrorStream());
            // Both streams are drained asynchronously, so the child process cannot block on a full
            // pipe while waitFor is waiting.
            soutFut.thenApplyAsync(result -> "");
            serrFut.thenApplyAsync(result -> "");
            p.waitFor();
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Issue with the command deletion of message " + e.getMessage());
        } finally {
            if (p != null && p.isAlive()) {
                p.destroyForcibly();
            }
        }
    }

    private CompletableFuture<String> readOutStream(InputStream is) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                try (InputStreamReader isr = new InputStreamReader(is);
                     BufferedReader br = new BufferedReader(isr);) {
                    StringBuilder res = new StringBuilder();
                    String inputLine;
                    while ((inputLine = br.readLine()) != null) {
                        res.append(inputLine).append(System.lineSeparator());
                    }
                    return res.toString();
                }
            } catch (Throwable e) {
                throw new RuntimeException("problem with executing program", e);
            }
        });
    }

    private boolean isSpoolFileInOutputFolder(final String path) {
        try {
            return path.contains(JobOutput.getOutputSpoolDir());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Closes a dataset that has been allocated to a specific ddname
     *
     * @param stepname The step name that defines the scope for the DDName
     * @param ddName   The DDName to use for the deallocation
     */
    public void deallocateDataset(String stepname, String ddName) {
        for (StepAssign so : outStepAssigns) {
            // Only the first open stream matching the step and DD name is closed.
            if (stepname.equals(so.stepName) && so.stepDDname.equalsIgnoreCase(ddName) && so.stepPrintStream != null) {
                so.stepPrintStream.flush();
                so.stepPrintStream.close();
                so.stepPrintStream = null;
                break;
            }
        }
    }

    /**
     * Closes and deallocates all datasets. This doesn't do a job cleanup or anything like that -- it simply
     * closes the output data for this job.
     */
    public void deallocateDatasets(String stepname) {
        for (StepAssign so : outStepAssigns) {
            // A null stepname closes every open stream. The output is then marked READY and saved.
            if (stepname == null || stepname.equals(so.stepName)) {
                if (so.stepPrintStream != null) {
                    so.stepPrintStream.flush();
                    so.stepPrintStream.close();
                    so.stepPrintStream = null;
                }
            }
        }
        outQStatus = Status.READY;
        saveOutput();
        EBPPersistent.CheckSwap();
    }

    /**
     * Enumerates input streams over a list of files so that they can be read as one concatenated
     * input stream. Each opened file is logged together with the display name.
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
            return (nextFile < listOfFiles.size());
        }

        public InputStream nextElement() {
            FileInputStream fis = null;
            String fn = listOfFiles.get(nextFile++);
            File f = new File(fn);
            if (f.exists() && f.canRead()) {
                try {
                    fis = new FileInputStream(f);
                    Utils.log(false, "HCI222D", fn, dispName);
                } catch (FileNotFoundException e) {
                    // Ignore
                    fis = null;
                }
            }
            return fis;
        }
    }

    /**
     * Retrieve the inputstream for reading a data set that was allocated to a particular DD. Concatenated data sets
     * are read as one stream.
     *
     * @param stepname The step name used for scoping the ddname
     * @param ddname   The ddname to use for allocation
     * @return The InputStream to use for reading the set or null if nothing found or a problem.
     */
    public InputStream getInputStream(String stepname, String ddname) {
        for (StepAssign so : outStepAssigns) {
            // An empty stepname matches the DD in any step. Every concatenated file must be
            // readable before a stream is returned.
            if ((stepname.isEmpty() || so.stepName.equalsIgnoreCase(stepname)) && so.stepDDname.equalsIgnoreCase(ddname)) {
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
                } else {
                    // SequenceInputStream reads the files back to back. InputStreams returns null
                    // for a file that has become unreadable since the check above.
                    InputStreams iss = new InputStreams(concatPaths, "");
                    return new SequenceInputStream(iss);
                }
            }
        }
        return null;
    }


    /**
     * Create a string that contains an XML representation of the JobOutput
     *
     * @param stepName an optional step name to be the scope of the repr
     * @return The XML representation in a string
     */
    @Deprecated
    public String repr(final String stepName, boolean... nooutputdataset) {
        StringBuilder output = new StringBuilder();

        output.append("<jobid>");
        output.append(outQId);
        output.append("</jobid>");
        output.append("<jobname>");
        output.append(outQName);
        output.append("</jobname>");
        output.append("<returncode>");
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

        if (isRemoved()) {
            output.append("<removed>true</removed>");
        }

        boolean persistJobIOData = EBPConfig.persistJobIOData();
        StepAssign msgAssign = null;
        for (StepAssign sa : outStepAssigns) {
            if ("MSG".equals(sa.stepDDname)) {
                msgAssign = sa;
                break;
            }
        }
        if (msgAssign == null && !outStepAssigns.isEmpty()) {
            msgAssign = outStepAssigns.getFirst();
        }

        // Message class 'Z' keeps the message dataset out of the msg section.
        if (msgAssign != null && msgAssign.stepMsgClass.charAt(0) != 'Z' && !msgAssign.hasFailed()) {
            String mdsn = msgAssign.getStepAssignDatasetName();
            if (mdsn == null) {
                mdsn = "";
            }

            output.append("<msgddname>");
            output.append(msgAssign.stepDDname);
            output.append("</msgddname>");
            output.append("<msgdatasetname>");
            output.append(mdsn);
            output.append("</msgdatasetname>");
            output.append("<msgdatasetpath>");
            output.append(msgAssign.getAbsolutePath());
            output.append("</msgdatasetpath>");

            if (persistJobIOData && (nooutputdataset.length == 0 || !nooutputdataset[0])) {
                String outputData = msgAssign.getOutput();
                if (outputData == null) {
                    output.append("<msgoutput/>");
                } else {
                    output.append("<msgoutput><![CDATA[");
                    output.append(outputData);
                    output.append("]]></msgoutput>");
                }
            }
        }

        String sn = "";
        String es = "";
        output.append("<spool>");
        for (StepAssign so : outStepAssigns) {
            if (!so.hasFailed()) {
                boolean writeDataset = so != msgAssign && !"DUMMY".equals(so.getStepAssignDatasetName())
                        && so.getAbsolutePath() != null && !so.hasFailed()
                        && (stepName.length() == 0 || stepName.equalsIgnoreCase(so.stepName));

                if (!isSpoolFile && !writeDataset) {
                    continue;
                }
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

        output.append(es);
        output.append("</spool>");

        return output.toString();
    }

    /**
     * Converts to cloneable JobOutputDTO object without instantiation of inputStream and/or outputStream objects.
     *
     * @return a JobOutputDTO
     */
    public JobOutputDTO toDTO() {
        JobOutputDTO dto = new JobOutputDTO(this.outQId, this.outQName, this.outQReturnCode, this.outQMessageClass, EBP.shorten(this.outQLastMessage), this.getStatus(), this.isSpoolFile, this.outQlastCompletedStep, this.outQCreateTimestamp);
        dto.generatedID = this.jobOutputGeneratedId;
        dto.jobInputGeneratedID = this.getJobInputGeneratedID();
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
        JobInput ji = EBP.getJobInputById(this.outQId, true);
        if (ji != null) {
            return ji.persistenceID;
        }
        return 0;
    }

    /***
     * init a jobOutpur object from jobOutputDTO
     * @param dto JobOutputDTO
     */
    public JobOutput(final JobOutputDTO dto) {
        this.outQId = dto.outQId;
        this.jobOutputGeneratedId = dto.generatedID;
        this.jobInputGeneratedId = dto.jobInputGeneratedID;
        this.outQName = dto.outQName;
        this.outQStatus = Status.READY;
        this.outQReturnCode = dto.outQReturnCode;
        this.outQMessageClass = dto.outQMessageClass;
        this.outQLastMessage = dto.outQLastMessage;
        this.isSpoolFile = dto.isSpoolFile;
        this.outQlastCompletedStep = dto.outQlastCompletedStep;
        this.outQCreateTimestamp = dto.outQCreateTimestamp;
        this.outStepAssigns = new LinkedList<>();
        for (StepAssignDTO saDto : dto.stepAssigns) {
            this.addStepAssign(new StepAssign(saDto));
        }

    }

    public JobOutput(XMLDoc xmlDoc) {
        if (xmlDoc == null) {
            return;
        }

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

        boolean persistIOData = EBPConfig.persistJobIOData();

        while (xmlDoc.hasNext()) {
            String aTag = xmlDoc.nextTag();
            if (aTag == null) {
                return;
            }
            if (aTag.equals("jobid")) {
                outQId = xmlDoc.nextInteger();
            } else if (aTag.equals("jobname")) {
                outQName = xmlDoc.nextString();
            } else if (aTag.equals("returncode")) {
                // nextString reads the value without taking it, so it is tested and then parsed.
                outQReturnCode = (xmlDoc.nextString().equals("ABEND")) ? -1 : Integer.parseInt(xmlDoc.nextString());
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
                XMLDoc spoolXmlDoc = xmlDoc.nextXMLDoc();
                datasetPathFile = null;

                while ((spoolXmlDoc != null) && spoolXmlDoc.hasNext()) {
                    String stepName = null;
                    String spoolTag = spoolXmlDoc.nextTag();
                    String stepCommentName = null;
                    int stepRC = 0;

                    if (spoolTag.equals("step")) {
                        XMLDoc stepXmlDoc = spoolXmlDoc.nextXMLDoc();

                        while ((stepXmlDoc != null) && stepXmlDoc.hasNext()) {
                            String tf = "false";
                            String stepTag = stepXmlDoc.nextTag();
                            if (stepTag.equals("name")) {
                                stepName = stepXmlDoc.nextString();
                            } else if (stepTag.equals("stepcomment")) {
                                stepCommentName = stepXmlDoc.nextString();
                            } else if (stepTag.equalsIgnoreCase("stepRC")) {
                                stepRC = Integer.parseInt(stepXmlDoc.nextString());
                            } else if (stepTag.equals("dd")) {
                                XMLDoc ddXmlDoc = stepXmlDoc.nextXMLDoc();
                                ddName = null;
                                ddOutputClass = " ";
                                ddDataSetName = null;
                                ddDataSetPath = null;
                                ddOutput = null;
                                QueueCard defaultCard = new QueueCard(QueueCard.QueueType.LST);
                                while ((ddXmlDoc != null) && ddXmlDoc.hasNext()) {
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
                                        String dest = ddXmlDoc.nextString();
                                        if (dest != null && !dest.trim().isEmpty()) {
                                            defaultCard.setDestination(dest);
                                        }
                                    } else if (ddTag.equals("jnm")) {
                                        String jnm = ddXmlDoc.nextString();
                                        if (jnm != null && !jnm.trim().isEmpty()) {
                                            defaultCard.setJnm(jnm);
                                        }
                                    } else if (ddTag.equals("fno")) {
                                        String fno = ddXmlDoc.nextString();
                                        if (fno != null && !fno.trim().isEmpty()) {
                                            defaultCard.setFno(fno);
                                        }
                                    } else if (ddTag.equals("fno")) {
                                        String fno = ddXmlDoc.nextString();
                                        if (fno != null && !fno.trim().isEmpty()) {
                                            defaultCard.setFno(fno);
                                        }
                                    } else if (ddTag.equals("lst")) {
                                        String lst = ddXmlDoc.nextString();
                                        if (lst != null && !lst.trim().isEmpty()) {
                                            defaultCard.setLst(lst);
                                        }
                                    } else if (ddTag.equals("pri")) {
                                        String pri = ddXmlDoc.nextString();
                                        if (pri != null && !pri.trim().isEmpty()) {
                                            defaultCard.setPriority(pri);
                                        }
                                    }
                                }

                                StepAssign sa = new StepAssign(stepName, ddName, ddDataSetName, ddOutputClass, ddDataSetPath);
                                sa.setTemporary(tf);
                                sa.setStepRC(stepRC);
                                sa.setStepCommentName(stepCommentName);
                                sa.addQueueCard(defaultCard);
                                outStepAssigns.add(sa);

                            } else if (stepTag.equals("output")) {
                                ddOutput = stepXmlDoc.nextString();
                                if (ddName != null && ddOutput != null && ddDataSetName != null) {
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
                                } else {
                                    datasetPathFile = null;
                                }
                                if (datasetPathFile != null && datasetPathFile.exists() && datasetPathFile.canRead()) {
                                    outStepAssigns.getLast().stepAbsolutePaths.set(0, ddDataSetPath);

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

    private Boolean outQRemoved = false;

    public boolean isRemoved() {
        return outQRemoved != null && outQRemoved;
    }

    public void nowRemoved() {
        // outQRemoved must not be null here, because unboxing a null Boolean throws. The removal
        // and delete run only once.
        if (!outQRemoved) {
            outQRemoved = true;
            delete();
        }
    }

    /**
     * Print the Job Output to the Appropriate Output File.
     *
     * @param info unused
     */
    public void print(Map<String, Map<String, String>> info) {
        StepAssign msgSA = null;
        for (StepAssign anAssignment : outStepAssigns) {
            if (anAssignment.isJobMsgDataset()) {
                msgSA = anAssignment;
                break;
            }
        }


        boolean msgClassCombine = !"no".equalsIgnoreCase(EBPConfig.getPropertyString("msgclasscombine"));
        if (msgSA != null && msgClassCombine) {
            Iterator<StepAssign> iter = outStepAssigns.iterator();
            while (iter.hasNext()) {
                StepAssign anAssignment = iter.next();
                if (anAssignment.isJobMsgDataset()) {
                    continue;//we skip the MSG
                }

                // The message classes are compared by value. Only equal classes, or a class
                // starting with '*', are merged into the job message dataset.
                if (Objects.equals(msgSA.stepMsgClass, anAssignment.stepMsgClass) || (anAssignment.stepMsgClass.charAt(0) == '*')) {

                    // this can be a relatively expensive operation since we might have to do actual io for it
                    msgSA.Open(false, true);
                    anAssignment.Open(true, false);

                    List<String> lines = new ArrayList<>();
                    for (String filePaths : anAssignment.getAbsolutePaths()) {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePaths), EBPConfig.getDefaultJobCharset()))) {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                lines.add(line);
                            }
                        } catch (IOException ioe) {
                            EBP.logError("Writing job output failed", ioe);
                        }
                    }
                    EBP.log(msgSA.stepPrintStream, "HCI001I", "=====================================================");
                    EBP.log(msgSA.stepPrintStream, "HCI174I", anAssignment.getStepName(), anAssignment.getStepAssignDDName());
                    for (String line : lines) {
                        msgSA.stepPrintStream.append(line);
                        msgSA.stepPrintStream.append("\n");
                    }

                    // Close this file before continuing to the next
                    msgSA.stepPrintStream.flush();
                    // The message print stream is closed after each merged assignment. The next
                    // merge calls Open(false, true) again first, so every pass appends instead of
                    // truncating.
                    msgSA.stepPrintStream.close();

                    // delete the one we're going to dispose of.
                    anAssignment.Delete();
                    // Removing through the iterator is the only safe way to drop the entry while
                    // outStepAssigns is being iterated. Calling outStepAssigns.remove here would
                    // throw ConcurrentModificationException.
                    iter.remove();

                    anAssignment.stepMsgClass = " ";
                    anAssignment.setTemporary(true);
                }
            }
        }
        for (StepAssign anAssignment : outStepAssigns) {  // now print all of the sysouts using the spool directory
            if (anAssignment.stepMsgClass.charAt(0) == ' ') {
                continue;
            }
            String spool = getOutputSpool(anAssignment.stepMsgClass);

            // Fallback order is class-specific spool, then output.DEFAULT, then output.CONSOLE. A
            // literal "default" or "console" value forces the next fallback.
            if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("default")) {
                spool = getDefaultOutputSpool();
            }
            if (spool == null || spool.isEmpty() || spool.equalsIgnoreCase("console")) {
                spool = getConsoleOutputSpool();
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
                    spool = spool.replace("&JOBID", getJobId().toString());
                }

                // see if spool still contains any unmapped symbolic names.  If so, map them -- note that this likely could
                // recurse a bit in order to map the newly mapped symbolic names -- at least this makes it possible.
                // This iterates through looking for matches, from left to right, starting at the begining. A reference
                // that is not defined is replaced by an empty string.
                Matcher m = SymbolicPattern.matcher(spool);
                int lookForIdx = 0;
                // Scans for leftover &NAME symbols and replaces each with the parmlib.NAME
                // property, or with an empty string when it is undefined. The matcher is rebuilt
                // after each substitution because the spool string changes. The next search starts
                // just past the inserted value, so a value that itself contains &NAME is not
                // expanded again. With "lp -d &PRT.X" and parmlib.PRT=q1, the result is "lp -d
                // q1X".
                while (m.find(lookForIdx)) {
                    String name = spool.substring(m.start() + 1, m.end());
                    String value = EBPConfig.getPropertyString("parmlib." + name);
                    if (value == null) {
                        value = "";
                    }
                    int trimTo = m.end();
                    // A single '.' right after the symbol works as a terminator and is dropped
                    // together with it. It is kept when it is the last character of the string,
                    // because the check needs at least one more character after it.
                    if (spool.length() > trimTo + 1 && spool.charAt(trimTo) == '.') {
                        trimTo++;
                    }
                    spool = spool.substring(0, m.start()) + value + spool.substring(trimTo);
                    lookForIdx = m.start() + value.length();
                    m = SymbolicPattern.matcher(spool);
                }
            }

            //
            // If no spool is configured or they've set the spool value to hold, leave it in the job queue. Do not print it at this time
            // If they've set the spool value to null or none, just drop it
            //
            if (spool == null || spool.equalsIgnoreCase("hold")) {
                continue;
            } else if (spool.equalsIgnoreCase("none") || spool.equalsIgnoreCase("null") || spool.equalsIgnoreCase("cat >/dev/null")) {
                anAssignment.stepMsgClass = " ";
                anAssignment.setTemporary(true);
                continue;
            }
            //
            // If the spool file starts with the word "log", we know that they want the output sent to the log file
            // so, we go read the dataset line by line and write it out so it can be sent to the log
            //
            if (spool.startsWith("log")) {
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

                // Reset temporary and msg class to make them processable and disposable
                anAssignment.stepMsgClass = " ";
                anAssignment.setTemporary(true);
                continue;
            }

            //
            // Otherwise the spool value is a command to be run. Output redirections (>, >>, 2>, 2>>)
            // are honoured, stdin redirections are ignored, and the dataset is written to the
            // command's standard input.
            //
            String[] cmd = spool.split(" +");

            Process p = null;
            try {
                ArrayList<String> cmd2 = new ArrayList<>();
                OutputStream stdOut = null;
                OutputStream stdErr = null;
                // Redirection tokens are taken out of the argument list and opened as append-mode
                // files here. "2>>" and ">>" must be tested before "2>" and ">", or the longer
                // prefixes would be misread. Stdin redirects are dropped because the dataset is
                // piped to the process instead.
                for (String oneStr : cmd) {
                    if (oneStr.startsWith("<")) {
                        // skip the stdin redirect
                        continue;
                    } else if (oneStr.startsWith("2>>")) {
                        stdErr = new FileOutputStream(oneStr.substring(3), true);
                    } else if (oneStr.startsWith(">>")) {
                        stdOut = new FileOutputStream(oneStr.substring(2), true);
                    } else if (oneStr.startsWith("2>")) {
                        stdErr = new FileOutputStream(oneStr.substring(2), true);
                    } else if (oneStr.startsWith(">")) {
                        stdOut = new FileOutputStream(oneStr.substring(1), true);
                    } else {
                        cmd2.add(oneStr);
                    }
                }
                String[] dummy = new String[0];
                ProcessBuilder pb = new ProcessBuilder(cmd2.toArray(dummy));
                p = pb.start();

                Thread th1 = null;
                Thread th2 = null;
                if (stdOut != null) {
                    th1 = Utils.pipe(p.getInputStream(), stdOut);
                } else {
                    readOutStream(p.getInputStream());
                }
                if (stdErr != null) {
                    th2 = Utils.pipe(p.getErrorStream(), stdErr);
                }

                OutputStream os = p.getOutputStream();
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

                // The process gets 50 ms and then up to 10 one-second polls, about 10 seconds in
                // total. If it is still running after that it is destroyed. Otherwise waitFor is
                // called before joining the pipe threads.
                int count = 10;
                int rc = -1;

                try {
                    Thread.sleep(50);
                    rc = p.exitValue();
                } catch (IllegalThreadStateException exc) {
                    rc = -1;
                } catch (InterruptedException exc) {
                }

                while (rc < 0 && count-- > 0) {
                    Thread.sleep(1000);
                    try {
                        rc = p.exitValue();
                    } catch (IllegalThreadStateException exc) {
                        rc = -1;
                    }
                }

                // count ends at -1 after a full timeout, because the post-decrement runs once
                // more, so the <= 0 test catches it. A process that exits during the last poll
                // also leaves count at 0 and is destroyed even though it has already finished.
                if (count <= 0) {
                    p.destroy();
                } else {
                    p.waitFor();
                }
                if (th1 != null) {
                    th1.join();
                }
                if (th2 != null) {
                    th2.join();
                }
            } catch (IOException exc) {
                outQLastMessage = exc.getMessage();
                EBP.log(true, "HCI127E", "JobOutput - " + outQLastMessage);
            } catch (InterruptedException ignore) {
            } finally {
                if (p != null && p.isAlive()) {
                    p.destroyForcibly();
                }
            }
            // Reset temporary and msg class to make them processable and disposable

            anAssignment.stepMsgClass = " ";
            anAssignment.setTemporary(true);
        }
    }


    /***
     Deletes from DB
     @return false if successful.
     */
    public synchronized boolean delete() {
        // Returns false on success. DB failures are rethrown as unchecked exceptions.
        if (EBPConfig.isDBObjectStoreEnabled()) {
            try {
                persistenceService.removeJobOutput(this.jobOutputGeneratedId);
            } catch (Exception e) {
                throw new RuntimeException("JobOutput can not be saved", e);
            }
            return false;
        }
        return super.save();
    }

    public boolean saveOutput() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            try {
                this.jobOutputGeneratedId = persistenceService.storeJobOutput(this.toDTO());
            } catch (Exception e) {
                throw new RuntimeException("JobOutput can not be saved", e);
            }
            return false;
        }
        return super.save();
    }

    public void clearStepCache() {
        stepStatus = StepStatus.DB;
        outStepAssigns.clear();
    }

    private List<StepConditionCheckDTO> getSCCDtos(String stepName) {
        Map<String, String> stepSCC = new HashMap<>();
        for (StepAssign sa : getStepAssignsByStepName(stepName)) {
            // getStepAssignsByStepName returns entries of a single step, so at most one entry is
            // produced. It is the first non-NONE assignment in map order.
            if (sa.getStepConditionCheck() != StepConditionCheck.NONE && !stepSCC.containsKey(sa.getStepName())) {//get the first stepAssign for the step
                stepSCC.put(sa.getStepName(), sa.getStepConditionCheck().name());
            }
        }
        if (stepSCC.isEmpty()) {
            return Collections.emptyList();
        }
        List<StepConditionCheckDTO> dtos = new ArrayList<>();
        for (Map.Entry<String, String> keyvalue : stepSCC.entrySet()) {
            StepConditionCheckDTO dto = new StepConditionCheckDTO(this.jobOutputGeneratedId, keyvalue.getKey(), keyvalue.getValue());
            dtos.add(dto);
        }
        return dtos;
    }

    public void saveStepSCC(String stepName) {
        if (!EBPConfig.isDBObjectStoreEnabled()) {
            return;
        }
        try {
            List<StepConditionCheckDTO> dtos = getSCCDtos(stepName);
            if (dtos.isEmpty()) {
                return;
            }
            persistenceService.storeJobStepSCC(dtos);
        } catch (Exception e) {
            EBP.log(true, "HCI001E", "Failed to save step condition checks" + e.getMessage());
        }
    }

    /***
     Saves to DB
     @return false if successful.
     */
    public synchronized boolean save() {
        if (EBPConfig.isDBObjectStoreEnabled()) {
            // After clearStepCache the assignments live only in the DB. Saving is skipped so an
            // empty list does not overwrite them.
            if (stepStatus == StepStatus.DB) {
                return (false);
            }
            try {
                this.jobOutputGeneratedId = persistenceService.storeJobOutput(this.toDTO());
                this.outQStatus = Status.READY;
                if (this.outStepAssigns == null) {
                    return false;
                }
                for (StepAssign sa : this.outStepAssigns) {
                    sa.joboutputGeneratedID = this.jobOutputGeneratedId;
                }
                // Only assignments not yet persisted are sent, and then all are flagged persisted
                // to avoid duplicate inserts on the next save.
                persistenceService.storeJobStepAssigns(this.outStepAssigns.stream()
                        .filter(sa -> !sa.persisted)
                        .map(StepAssign::toDTO)
                        .collect(Collectors.toList()));
                this.outStepAssigns.forEach(sa -> sa.persisted = true);
            } catch (Exception e) {
                throw new RuntimeException("JobOutput can not be saved", e);
            }
            return false;
        }
        return super.save();
    }

    private boolean queueNamesHasBeenCached = false;

    public boolean queueNameHasBeenCached(){
        return queueNamesHasBeenCached;
    }

    public Set<String> getQueueNames() {
        return queueNames;
    }

    public void setQueueNames(Set<String> queueNames) {
        queueNamesHasBeenCached = true;
        this.queueNames = queueNames;
    }

    public long getStepProcessId() {
        return stepProcessId;
    }

    public void setStepProcessId(long stepProcessId) {
        this.stepProcessId = stepProcessId;
    }
}
