/*
 * Holds one parsed JCL job step: the program or procedure it runs, its PARM text, a chain of COND
 * tests, its symbols, and its DD, CNTL, INCLUDE, OUTPUT, JES2 and queue cards, plus a flagged form
 * for VSE POWER hold and release steps. A parser fills it through the add and set methods.
 * add(DDCard) renames or drops cards based on stepPgm, so the program name should be set before DD
 * cards arrive. The copy constructors rebuild the DD list and its concatenation links, one also
 * applying symbol replacement. Run-state queries read stepRC, and generate writes the step back as
 * EXEC text.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StepCard extends Statement {
    public String stepName;
    public String stepPgm;
    public String stepProc;
    public String stepParm;
    public Map<String, String> stepProcParms = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // PARM.procstep= of an EXEC of a PROC
    /**
     * Both copy constructors clear this, so a copied step must be expanded again.
     */
    public ProcCard expandedProc;
    /**
     * Heap sizes normalized by setStepMemory and turned into JVM options by getStepMemory; both
     * stay null until setStepMemory is called.
     */
    private String stepXms = null;
    private String stepXmx = null;
    public String stepCommentName = null;

    /**
     * DD names that add(DDCard) drops in sort steps, compared without regard to case: SORTLIB,
     * SORTWK01 to SORTWK09, and SORTWK1 to SORTWK99.
     */
    private static final List<String> IGNORED_SYNCSORT_DDCARDS = new ArrayList<>();

    static {
        IGNORED_SYNCSORT_DDCARDS.add("SORTLIB");

        // Below ten both the zero-padded and the plain forms are listed, so SORTWK1 and SORTWK01
        // are each recognised; from ten up there is only one form.
        for (int i = 1; i < 100; i++) {
            if (i < 10) {
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK0" + i);
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK" + i);
            } else {
                IGNORED_SYNCSORT_DDCARDS.add("SORTWK" + i);
            }
        }
    }


    /**
     * DONTCARE marks an ordinary return-code test, while EVEN and ONLY entries carry no code or
     * step name and generate prints them as bare keywords.
     */
    public enum StepCardCondOperator {
        DONTCARE,
        EVEN,
        ONLY,
    }

    /**
     * One test in a singly linked COND chain headed by stepCond; new entries are appended at the
     * tail, so the chain keeps the order the tests were given in.
     */
    public class StepCardCond {
        public StepCardCondOperator stepCardCondOperator1;  // DONTCARE if stepCardCond... fields are valid
        public Expression.RelationalOperator stepCardCondOperator2;
        public int stepCardCondReturnCode;
        public String stepCardCondStepName;
        public String stepCardCondProcStepName;
        /**
         * Set only on the last entry of the chain, by setStepCondOverride.
         */
        public String stepCardOverrideStepName;

        public StepCardCond next;

        public StepCardCond() {
            stepCardCondOperator1 = null;
            stepCardCondOperator2 = null;
            stepCardCondReturnCode = 0;
            stepCardCondStepName = null;
            stepCardCondProcStepName = null;
            stepCardOverrideStepName = null;
            next = null;
        }

        /**
         * Copies the test values but not next, so the copy starts a chain of one; merge relies on
         * this to append copies without pulling in the rest of the source chain.
         */
        public StepCardCond(StepCardCond cpy) {
            stepCardCondOperator1 = cpy.stepCardCondOperator1;
            stepCardCondOperator2 = cpy.stepCardCondOperator2;
            stepCardCondReturnCode = cpy.stepCardCondReturnCode;
            stepCardCondStepName = cpy.stepCardCondStepName;
            stepCardCondProcStepName = cpy.stepCardCondProcStepName;
            stepCardOverrideStepName = cpy.stepCardOverrideStepName;
            next = null;
        }

        /**
         * Bypass when the coded value compares true against the actual code, read as "code OP
         * actual": with code 4 and LT, an actual code of 8 gives 4 < 8 and bypasses, while 0 does
         * not. Any other operator, including the null held by EVEN and ONLY entries, never
         * bypasses.
         */
        public boolean ifBypass(int testRC) {
            boolean pleaseBypass = false;

            if (testRC == -1) return pleaseBypass;        // Not set yet (waiting or running)

            if (stepCardCondOperator2 == Expression.RelationalOperator.EQ)
                pleaseBypass = stepCardCondReturnCode == testRC;
            else if (stepCardCondOperator2 == Expression.RelationalOperator.NE)
                pleaseBypass = stepCardCondReturnCode != testRC;
            else if (stepCardCondOperator2 == Expression.RelationalOperator.GT)
                pleaseBypass = stepCardCondReturnCode > testRC;
            else if (stepCardCondOperator2 == Expression.RelationalOperator.GE)
                pleaseBypass = stepCardCondReturnCode >= testRC;
            else if (stepCardCondOperator2 == Expression.RelationalOperator.LT)
                pleaseBypass = stepCardCondReturnCode < testRC;
            else if (stepCardCondOperator2 == Expression.RelationalOperator.LE)
                pleaseBypass = stepCardCondReturnCode <= testRC;

            return pleaseBypass;
        }

        /**
         * Scans from this entry to the end of the chain, so when called on the head it covers
         * every test.
         */
        public boolean anyEVEN() {
            for (StepCardCond aCond = this; aCond != null; aCond = aCond.next) {
                if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN) return true;
            }
            return false;
        }

        /**
         * Appends copies of every entry of the given chain after the last entry of the enclosing
         * step's stepCond chain, not after this entry. stepCond must be non-null, or the tail
         * search throws a NullPointerException.
         */
        public void merge(StepCardCond stepCondToMerge) {
            if (stepCondToMerge == null) return;

            // merges supplied stepCondToMerge into end of current StepCondition(s)
            StepCardCond thisIsTheEndMyFriend;
            // Empty-bodied loop that stops on the entry whose next is null.
            for (thisIsTheEndMyFriend = stepCond; thisIsTheEndMyFriend.next != null; thisIsTheEndMyFriend = thisIsTheEndMyFriend.next);

            for ( ; stepCondToMerge != null; stepCondToMerge = stepCondToMerge.next) {
                thisIsTheEndMyFriend.next = new StepCardCond(stepCondToMerge);
                thisIsTheEndMyFriend = thisIsTheEndMyFriend.next;
            }
        }

        /**
         * For code 4, LT, proc step PS1 and step S1 this gives "StepCardCond: (4,LT,PS1.S1)"; when
         * operator1 is null it gives "<not set>".
         */
        @Override
        public String toString() {
            return "StepCardCond: (" +
                    (stepCardCondOperator1 == null ? "<not set>" :                               // No stepCardCond specified
                    stepCardCondOperator1 == StepCardCondOperator.EVEN ? "EVEN" : (
                    stepCardCondOperator1 == StepCardCondOperator.ONLY ? "ONLY" :
                            (stepCardCondReturnCode + "," +                              // stepCardCond specified
                                    stepCardCondOperator2.name() +
                                    (stepCardCondProcStepName != null || stepCardCondStepName != null ? "," : "") +
                                    (stepCardCondProcStepName != null ? stepCardCondProcStepName + "." : "") +
                                    (stepCardCondStepName != null ? stepCardCondStepName : ""))
                    )) +
                    ")";
        }
    }

    /**
     * Head of the COND chain; null when the step has no COND.
     */
    public StepCardCond stepCond;
    /**
     * Limit in seconds, computed by setStepTime.
     */
    public Integer stepTime;
    public NameValue stepSymbols;            // For each symbol defined on the step
    public NameValue stepExecSymbols;        // Global symbols specified on the EXEC card
    public int stepProcParmCount;         // Number of names in stepSymbol that correspond to parms passed to instream procs

    public Integer stepRC;                   // Return code (null = NEVER, -1 = Not yet seen, -2 = ABEND)
    public DDCard stepLib;
    public LinkedList<DDCard> stepDDs;                 // Collection of DD cards
    public LinkedList<CNTLGroup> stepCntlGroups;       // Collection of CNTLgroups
    public LinkedList<IncludeCard> stepIncludes;       // Collection of INCLUDEs
    public LinkedList<OutputCard> stepOutputs;         // Collection of OUTPUTs
    public JobCard inJob;                            // Which jobcard did I come from?
    public LinkedList<JES2Command> jes2Commands;       // Collection of JES2COMMAND cards

    /**
     * Step-level value that can override the job's; see hasAssignReaderToSysXXX().
     */
    private boolean hasAssignReaderToSysXXX = false;

    /**
     * Starts with an empty DD list, so add(DDCard) can append at once, and an empty queue list.
     * The other collections stay null until the first matching add call creates them.
     */
    public StepCard(IfThenElseCard card, int jobid) {
        super(card);
        stepName = "";
        stepPgm = null;
        stepProc = null;
        stepOutputs = null;
        stepParm = null;
        stepLib = null;
        stepRC = null;
        stepSymbols = null;
        stepExecSymbols = null;
        stepCond = null;
        stepDDs = new LinkedList<DDCard>();
        stepCntlGroups = null;
        stepIncludes = null;
        expandedProc = null;
        stepTime = null;
        inJob = null;
        stepProcParmCount = 0;
        jes2Commands = null;
        stepXms = null;
        stepXmx = null;
        queueCards = new ArrayList<>();
        stepCommentName = null;
    }

    /**
     * Copies a step. Outputs, symbols, DDs, CNTL groups and includes are rebuilt as new objects.
     * stepCond, stepProcParms, stepExecSymbols and queueCards are the same objects as in the
     * source, so later changes to them show in both steps.
     */
    public StepCard(StepCard oldSC) {
        super(oldSC);

        stepName = oldSC.stepName;
        stepPgm = oldSC.stepPgm;
        stepProc = oldSC.stepProc;

        if (oldSC.stepOutputs != null) {
            stepOutputs = new LinkedList<OutputCard>();
            for (OutputCard oc : oldSC.stepOutputs) {
                stepOutputs.add(new OutputCard(oc));
            }
        } else {
            stepOutputs = null;
        }

        stepParm = oldSC.stepParm;
        stepProcParms = oldSC.stepProcParms;
        expandedProc = null;
        stepCond = oldSC.stepCond;
        stepTime = oldSC.stepTime;
        stepXms = oldSC.stepXms;
        stepXmx = oldSC.stepXmx;

        stepRC = oldSC.stepRC;
        stepExecSymbols = oldSC.stepExecSymbols;

        if (oldSC.stepSymbols != null) {
            // Each copied symbol is joined to the list built so far, one at a time.
            for (NameValue nv = oldSC.stepSymbols; nv != null; nv = nv.next()) {
                stepSymbols = new NameValue(nv).add(stepSymbols);
            }
        } else {
            stepSymbols = null;
        }

        if (oldSC.stepDDs != null) {
            DDCard prior = null;
            stepDDs = new LinkedList<DDCard>();
            for (DDCard dc : oldSC.stepDDs) {
                DDCard current = new DDCard(dc);
                // A DD with no unit but with a unit affinity takes the unit of the source DD whose
                // name equals the affinity. The first match wins, and unnamed DDs are skipped.
                if (current.ddUnit == null && current.ddUnitAff != null) {
                    for (DDCard ec : oldSC.stepDDs) {
                        if (ec.ddName == null) continue;
                        if (ec.ddName.equals(current.ddUnitAff) == true) {
                            current.ddUnit = ec.ddUnit;
                            break;
                        }
                    }
                }
                stepDDs.add(current);
                current.setInStep(this);
                // An unnamed DD is a concatenation member, so it is linked to the copy made just
                // before it; the links then join the copies rather than the source's cards.
                if (current.ddName == null && prior != null) {
                    prior.concatenatedNext = current;
                    current.concatenatedPrior = prior;
                }
                // stepLib points at the copy, not at the source's STEPLIB card.
                if ("STEPLIB".equals(current.ddName)) stepLib = current;

                prior = current;
            }
        } else {
            stepDDs = null;
        }

        if (oldSC.stepCntlGroups != null) {
            stepCntlGroups = new LinkedList<CNTLGroup>();
            for (CNTLGroup cg : oldSC.stepCntlGroups) {
                stepCntlGroups.add(new CNTLGroup(cg));
            }
        } else {
            stepCntlGroups = null;
        }

        if (oldSC.stepIncludes != null) {
            stepIncludes = new LinkedList<IncludeCard>();
            for (IncludeCard ic : oldSC.stepIncludes) {
                stepIncludes.add(new IncludeCard(ic));
            }
        } else {
            stepIncludes = null;
        }
        stepProcParmCount = oldSC.stepProcParmCount;

        queueCards = oldSC.queueCards;
        stepCommentName = oldSC.stepCommentName;
    }

    /**
     * Copies a step while substituting symbols through replacement in the name, program,
     * procedure, PARM and each DD. Here only the DD list is rebuilt; outputs, CNTL groups,
     * includes and the COND chain are shared with the source. A null replacement is swapped for a
     * placeholder list so that replace can still be called, and in that case the symbol list is
     * not extended with it.
     */
    public StepCard(StepCard oldSC, NameValue replacement) {
        super(oldSC);
        boolean combinelists = true;

        if (replacement == null) {
            replacement = new NameValue("$$UNDEFINED$$");
            combinelists = false;
        }

        inJob = oldSC.inJob;
        stepName = replacement.replace(oldSC.stepName);
        stepPgm = replacement.replace(oldSC.stepPgm);
        stepProc = replacement.replace(oldSC.stepProc);
        stepOutputs = oldSC.stepOutputs;

        expandedProc = null;

        stepParm = replacement.replace(oldSC.stepParm);
        stepProcParms = oldSC.stepProcParms;
        stepCond = oldSC.stepCond;
        // Starts as the source's card and is replaced below when a copied DD is named STEPLIB.
        stepLib = oldSC.stepLib;

        stepRC = oldSC.stepRC;
        stepTime = oldSC.stepTime;
        stepXms = oldSC.stepXms;
        stepXmx = oldSC.stepXmx;
        commentCards.addAll(oldSC.commentCards);

        stepExecSymbols = oldSC.stepExecSymbols;

        if (oldSC.stepSymbols != null) {
            for (NameValue nv : oldSC.stepSymbols) {
                NameValue newNV = new NameValue(nv);
                replacement.replace(newNV);
                stepSymbols = new NameValue(nv).add(stepSymbols);
            }
            // With a real replacement, the copied symbols are appended to a duplicate of the
            // replacement list.
            if (combinelists == true) stepSymbols = replacement.duplicate().append(stepSymbols);
        } else {
            if (combinelists == true) stepSymbols = replacement.duplicate();
        }

        stepCond = oldSC.stepCond;

        stepDDs = new LinkedList<DDCard>();
        // oldSC.stepDDs must be non-null here, whereas the plain copy constructor accepts a null
        // list.
        for (DDCard sdd : oldSC.stepDDs) {

            DDCard current = new DDCard(sdd, replacement);
            // Concatenation links are rebuilt among the new copies.
            current.concatenatedNext = null;
            current.concatenatedPrior = null;
            // The source's concatenation link decides the linking here, and each new copy is
            // joined to the copy added just before it.
            if (sdd.concatenatedPrior != null && !stepDDs.isEmpty()) {
                current.concatenatedPrior = stepDDs.getLast();
                stepDDs.getLast().concatenatedNext = current;
            }
            if (current.ddUnit == null && current.ddUnitAff != null) {
                for (DDCard ec : oldSC.stepDDs) {
                    if (ec.ddName == null) continue;
                    if (ec.ddName.equals(current.ddUnitAff) == true) {
                        current.ddUnit = ec.ddUnit;
                        break;
                    }
                }
            }
            stepDDs.add(current);
            current.setInStep(this);
            if ("STEPLIB".equals(current.ddName)) stepLib = current;
        }

        stepCntlGroups = oldSC.stepCntlGroups;
        stepIncludes = oldSC.stepIncludes;
        expandedProc = null;
        stepProcParmCount = oldSC.stepProcParmCount;

        queueCards = oldSC.queueCards;
        stepCommentName = oldSC.stepCommentName;
    }

    //VSE jobs
    private boolean isDummyPWRStep = false;
    private String pwrJobName = null;
    public String pwrQueueType = null;
    /**
     * Comment lines kept with the step; the replacement constructor copies them from the source,
     * and addComments appends more.
     */
    public List<String> commentCards = new ArrayList<>();

    public enum VsePWRCommandType {
        HOLD, RELEASE
    }

    public VsePWRCommandType pwrCommandType;

    /**
     * Builds a step that stands for a POWER hold or release command rather than a program, named
     * "PWR" plus the job name, e.g. "PWRJOB1". A command other than PHOLD or PRELEASE, checked
     * ignoring case, leaves pwrCommandType null.
     */
    public static StepCard createDummyPWRStep(String pwrJobName, int jobId, String queue, String command) {
        StepCard dummyCard = new StepCard(null, jobId);
        dummyCard.isDummyPWRStep = true;
        dummyCard.pwrJobName = pwrJobName;
        if ("PRELEASE".equalsIgnoreCase(command)) {
            dummyCard.pwrCommandType = VsePWRCommandType.RELEASE;
        }
        if ("PHOLD".equalsIgnoreCase(command)) {
            dummyCard.pwrCommandType = VsePWRCommandType.HOLD;
        }
        dummyCard.pwrQueueType = queue;

        dummyCard.stepName = "PWR" + pwrJobName;
        return dummyCard;
    }

    public boolean isPWRDummyStep() {
        return isDummyPWRStep;
    }

    public String getPWRJobName() {
        return pwrJobName;
    }

    /**
     * Shows the program, or the procedure when no program is set.
     */
    public String toString() {
        return "EXEC Card: NAME=" + stepName + " PGM/PROC=" + ((stepPgm == null) ? stepProc : stepPgm);
    }

    /**
     * True once stepRC holds an outcome. Null, -1 and -3 all count as not run, while -2 (abend)
     * and any code of zero or more count as run.
     */
    public boolean hasRun() {
        if (stepRC != null && stepRC != -1 && stepRC != -3) return true;
        return false;
    }

    public boolean hasAbended() {
        if (stepRC != null && stepRC == -2) return true;
        return false;
    }

    /**
     * Returns true only when an unnamed DD arrives before any other DD, in which case it is
     * dropped. Every other call returns false, whether the card was stored or ignored.
     */
    public boolean add(DDCard dd) {

        // An unnamed DD continues the previous one. It is either linked as a concatenation member
        // or, in a sort step, renamed to the next SORTINnn.
        if (dd.ddName == null) {
            if (stepDDs.isEmpty() == true) return true;
            handleDDCardConcatenation(dd);
        }
        dd.inStep = this;

        // IKJEFT01 counts as a sort step when ignoring work-file DDs, but not for the SORTIN
        // renaming in handleDDCardConcatenation.
        boolean isSortStep = "SORT".equalsIgnoreCase(this.stepPgm) || "SYNCSORT".equalsIgnoreCase(this.stepPgm) || "IKJEFT01".equalsIgnoreCase(this.stepPgm);
        boolean ddIgnored = isSortStep && dd.getDDName() != null && IGNORED_SYNCSORT_DDCARDS.stream().anyMatch(dd.getDDName()::equalsIgnoreCase);
        if (isSortStep && ddIgnored) {
            return false;
        }

        stepDDs.add(dd);
        dd.setInStep(this);
        dd.setContainedIn(this);
        if ("STEPLIB".equals(dd.ddName)) stepLib = dd;
        return false;
    }

    /**
     * In a SORT or SYNCSORT step, an unnamed DD after SORTIN becomes a separately numbered input:
     * SORTIN is renamed SORTIN01, its step name is recorded in
     * JCLJobInterpreter.sortinConcatDDList, and the new DD becomes SORTIN02; a further unnamed DD
     * then becomes SORTIN03. In every other case, including a previous name such as SORTINA, the
     * DDs are linked as a plain concatenation. stepDDs must be non-empty, which add checks first.
     */
    private void handleDDCardConcatenation(DDCard dd) {
        boolean isSortStep = "SORT".equalsIgnoreCase(this.stepPgm) || "SYNCSORT".equalsIgnoreCase(this.stepPgm);
        DDCard lastAddedStep = stepDDs.getLast();
        String previousStepDDName = lastAddedStep.getDDName();
        if (isSortStep) {
            if ("SORTIN".equals(previousStepDDName)) {
                JCLJobInterpreter.sortinConcatDDList.add(lastAddedStep.getInStep().stepName);
                //change name of the previous SORTIN DD card to SORTIN01
                lastAddedStep.setDDName("SORTIN01");
                previousStepDDName = lastAddedStep.getDDName();
            }
            if (previousStepDDName != null && previousStepDDName.startsWith("SORTIN")) {
                Matcher matcher = Pattern.compile("SORTIN([0-9][0-9])").matcher(previousStepDDName);
                if (matcher.matches()) {
                    Integer previousSortinCounter = Integer.valueOf(matcher.group(1));
                    // %02d gives two digits up to 99; at 99 the result is SORTIN100, which the
                    // two-digit pattern no longer matches on the following call.
                    String sortInNextNumberDDName = String.format("SORTIN%02d", previousSortinCounter + 1);
                    dd.setDDName(sortInNextNumberDDName);
                    return;
                }
            }
        }
        dd.concatenatedPrior = lastAddedStep;
        lastAddedStep.concatenatedNext = dd;
    }

    public void add(CNTLGroup cg) {
        if (stepCntlGroups == null) stepCntlGroups = new LinkedList<CNTLGroup>();
        stepCntlGroups.add(cg);
        cg.setContainedIn(this);
    }

    public void add(IncludeCard ic) {
        if (stepIncludes == null) stepIncludes = new LinkedList<IncludeCard>();
        stepIncludes.add(ic);
        ic.setContainedIn(this);
    }

    /**
     * Records the symbol in stepExecSymbols as a duplicate and in stepSymbols as the object
     * itself. It also counts the symbol in stepProcParmCount, which generate uses to decide how
     * many symbols to print.
     */
    public void add(NameValue nameValue) {
        if (nameValue == null) return;
        stepExecSymbols = nameValue.duplicate().add(stepExecSymbols);
        stepSymbols = nameValue.add(stepSymbols);
        stepProcParmCount++;
    }

    public void setStepName(String name) {
        stepName = name;
    }

    public String getStepName() {
        return stepName;
    }

    public void add(OutputCard outputCard) {
        if (stepOutputs == null) stepOutputs = new LinkedList<OutputCard>();
        stepOutputs.add(outputCard);
        outputCard.setContainedIn(this);
    }

    public void setStepPgm(String pgm) {
        stepPgm = pgm;
    }

    /**
     * Each value must end in a one-character unit, because that last character is cut off before
     * parsing; a non-numeric rest throws NumberFormatException. Values in K, or in M below 1024,
     * are raised to "1024M": "512M" becomes "1024M", "2048M" is kept, and another unit such as
     * "2G" is kept unchanged. xms must be non-null, while a null xmx clears the maximum.
     */
    public void setStepMemory(String xms, String xmx) {
        // Ugly getting xms xmx into acceptable numbers
        int xmsVal = Integer.parseInt(xms.substring(0, xms.length() - 1));
        if (xms.toLowerCase().indexOf('k') != -1) {
            stepXms = "1024M";
        } else if (xms.toLowerCase().indexOf('m') != -1) {
            if (xmsVal < 1024) { // Smaller than 1024M so set to the min 1024M
                stepXms = "1024M";
            } else {
                stepXms = xms; // just use the user specified and hope its OK
            }
        } else {
            stepXms = xms;
        }

        if (xmx != null) {
            int xmxVal = Integer.parseInt(xmx.substring(0, xmx.length() - 1));
            if (xmx.toLowerCase().indexOf('k') != -1) {
                stepXmx = "1024M";
            } else if (xmx.toLowerCase().indexOf('m') != -1) {
                if (xmxVal < 1024) {
                    stepXmx = "1024M";
                } else {
                    stepXmx = xmx;
                }
            } else {
                stepXmx = xmx;
            }
        } else {
            stepXmx = xmx;
        }
    }

    /**
     * Returns "" without an Xms, "-Xms1024M" without an Xmx, and otherwise e.g. "-Xms1024M
     * -Xmx2048M"; an Xmx on its own is not printed.
     */
    public String getStepMemory() {
        String memString = "";
        if (stepXms == null) {
            return memString;
        }
        if (stepXmx == null) {
            memString = "-Xms" + stepXms;
            return memString;
        }
        memString = "-Xms" + stepXms + " -Xmx" + stepXmx;
        return memString;
    }

    public void setStepProc(String proc) {
        stepProc = proc;
    }

    /**
     * Repeated calls join the pieces with one space, so "A" then "B,C" gives "A B,C"; passing null
     * clears the parameter.
     */
    public void setStepParm(String parm) {
        if (parm == null) {
            stepParm = parm;
        } else if (stepParm == null) {
            stepParm = parm;
        } else {
            stepParm = stepParm + " " + parm;
        }
    } // setStepParm

    public void addComments(List<String> comments) {
        this.commentCards.addAll(comments);
    }

    /**
     * Appends a return-code test to the end of the COND chain. A null operator adds nothing, a
     * null returnCode leaves the code at 0, and any other returnCode must parse as an int.
     */
    public void setStepCond(Expression.RelationalOperator operator, String returnCode, String stepName, String procStepName) {
        if (operator == null) return;

        StepCardCond x;
        StepCardCond tmp = new StepCardCond();
        tmp.next = null;
        tmp.stepCardCondOperator1 = StepCardCondOperator.DONTCARE;
        tmp.stepCardCondOperator2 = operator;
        if (returnCode != null) tmp.stepCardCondReturnCode = Integer.parseInt(returnCode);
        tmp.stepCardCondStepName = stepName;
        tmp.stepCardCondProcStepName = procStepName;
        if (stepCond == null) {
            stepCond = tmp;
        } else {
            for (x = stepCond; x.next != null; x = x.next) ;
            x.next = tmp;
        }
    }

    /**
     * Appends an entry with the given kind and no code or step name to the end of the chain; a
     * null operator adds nothing.
     */
    public void setStepCond(StepCardCondOperator operator) {
        if (operator == null) return;

        StepCardCond x;
        StepCardCond tmp = new StepCardCond();
        tmp.next = null;
        tmp.stepCardCondOperator1 = operator;
        tmp.stepCardCondReturnCode = 0;
        tmp.stepCardCondStepName = null;
        tmp.stepCardCondProcStepName = null;
        if (stepCond == null) {
            stepCond = tmp;
        } else {
            for (x = stepCond; x.next != null; x = x.next) ;
            x.next = tmp;
        }
    }

    /**
     * Marks the last COND entry; stepCond must already hold at least one entry, or the walk throws
     * a NullPointerException.
     */
    public void setStepCondOverride(String overrideStepName) {
        StepCardCond x;
        for (x = stepCond; x.next != null; x = x.next) ;
        x.stepCardOverrideStepName = overrideStepName;
    }

    /**
     * Stores the limit in seconds: minutes "2" and seconds "30" give 150. A blank part counts as
     * 0, so minutes "" and seconds "45" give 45. Nothing changes when both parts are null or
     * blank, and a non-numeric part throws NumberFormatException.
     */
    public void setStepTime(String minutes, String seconds) {
        if (((minutes != null && minutes.trim().isEmpty() == false) == false) && ((seconds != null && seconds.trim().isEmpty() == false) == false)) return;
        if ((minutes == null || minutes.trim().isEmpty()) && seconds != null) minutes = "0";
        if (minutes != null && (seconds == null || seconds.trim().isEmpty())) {
            seconds = "0";
        }
        stepTime = Integer.parseInt(minutes) * 60 + Integer.parseInt(seconds);
    }

    /**
     * Matches the label exactly, with case; returns null when the step has no CNTL groups or none
     * matches. cntlLabel must be non-null.
     */
    public CNTLGroup findCntlGroup(String cntlLabel) {
        if (stepCntlGroups == null) return (null);
        for (CNTLGroup oneCntl : stepCntlGroups) if (cntlLabel.equals(oneCntl.cntlLabel) == true) return (oneCntl);
        return (null);
    }

    /**
     * Matches the name exactly, with case; returns null when the step has no outputs or none
     * matches. outputName must be non-null.
     */
    public OutputCard findOutput(String outputName) {
        if (stepOutputs == null) return (null);
        for (OutputCard oneOutput : stepOutputs) if (outputName.equals(oneOutput.outputName) == true) return (oneOutput);
        return (null);
    }

    public void generate(PrintStream ps, boolean asJCL) {
        // Only the part after the last dot is used as the label, so "PROC1.STEP2" prints as
        // "//STEP2".
        String stepNames[] = stepName.split("\\.");

        ps.print("//" + stepNames[stepNames.length - 1]);

        if (stepPgm != null) ps.print("   EXEC PGM=" + stepPgm);
        if (stepProc != null) ps.print("   EXEC PROC=" + stepProc);

        // Each extra keyword goes on its own continuation line after a comma. For example, a chain
        // of (4,LT,PS1.S1) followed by EVEN prints COND=((4,LT,PS1.S1),EVEN).
        if (this.stepCond != null) {
            ps.println(",");
            ps.print("//   COND=(");

            StepCardCond aCond;
            for (aCond = stepCond; aCond != null; aCond = aCond.next) {
                if (aCond.stepCardCondOperator1 == StepCardCondOperator.EVEN) {
                    ps.print("EVEN");
                } else if (aCond.stepCardCondOperator1 == StepCardCondOperator.ONLY) {
                    ps.print("ONLY");
                } else {
                    ps.print("(" + aCond.stepCardCondReturnCode + "," + aCond.stepCardCondOperator2.toString());
                    if (aCond.stepCardCondProcStepName != null || aCond.stepCardCondStepName != null) ps.print(",");
                    if (aCond.stepCardCondProcStepName != null) ps.print(aCond.stepCardCondProcStepName + ".");
                    ps.print((aCond.stepCardCondStepName != null ? aCond.stepCardCondStepName : "") + ")");
                }
                if (aCond.next != null) ps.print(",");
            }
            ps.print(")");
        }

        if (this.stepParm != null) {
            ps.println(",");
            ps.print("//   PARM='" + stepParm + "'");
        }

        // Prints only the first stepProcParmCount symbols, each as NAME='value' with its value
        // resolved against the step's full symbol list; with a count of 0 none are printed.
        if (this.stepSymbols != null) {
            int count = stepProcParmCount;
            for (NameValue aNV : stepSymbols) {
                if (count-- <= 0) break;
                ps.println(",");
                ps.print("//   " + aNV.name + "='" + aNV.evaluate(stepSymbols) + "'");
            }
        }

        ps.println("");
    }

    public void add(JES2Command jes2Command) {
        if (this.jes2Commands == null) this.jes2Commands = new LinkedList<JES2Command>();
        this.jes2Commands.add(jes2Command);
    }

    /**
     * Adds the job's global assignments to the step, through add(DDCard), so sort-step filtering
     * applies. It skips a card that names no data set, is not immediate, is not dummy and has a
     * blank SYSOUT class, and any card whose DD name the step already has. Each global card needs
     * a non-empty ddSysout and a non-null ddName.
     */
    public void copyAssgns() {
        if (inJob == null) return;
        if (inJob.jobASSGNs == null) return;

        for (DDCard aGlobalASSGN : inJob.jobASSGNs) {
            if (aGlobalASSGN.ddDSN == null
                    && aGlobalASSGN.ddImmediate == false
                    && aGlobalASSGN.ddDummy == false
                    && (aGlobalASSGN.ddSysout.charAt(0) == ' ')) continue;

            boolean needit = true;
            for (DDCard aStepDD : stepDDs) {
                if (aGlobalASSGN.ddName.equals(aStepDD.ddName)) {
                    needit = false;
                    break;
                }
            }
            if (needit) {
                add(aGlobalASSGN);
            }
        }
    }

    /**
     * True for a SORT or SYNCSORT program with a SORTIN-prefixed DD whose organization is VSAM
     * (VS). Any exception raised while checking the DDs is logged as HCI001E, and the method then
     * returns false.
     */
    public boolean stepHasVSAMSort() {
        try {
            boolean isSortPGM = "SORT".equalsIgnoreCase(this.stepPgm) || "SYNCSORT".equalsIgnoreCase(this.stepPgm);
            boolean vsamFileIsSORTIN = this.stepDDs.stream().anyMatch(dd -> dd.ddName.startsWith("SORTIN") && dd.ddDCB.getOrganization() == DCB.Organization.VS);
            return isSortPGM && vsamFileIsSORTIN;

        } catch (Exception e) {
            EBP.log(true, "HCI001E", new Object[]{e.getMessage()});
        }
        return false;
    }

    //JES3 JCL variables
    public List<QueueCard> queueCards;

    /** Set when an IF/THEN/ELSE skipped the step of a procedure: the rest of it is skipped too. */
    public boolean isProcSkippable = false;
    /**
     * Set by setVSEStepHasPAUSE and read by isStepWithPause.
     */
    private boolean vseStepHasPause = false;

    public void makeStepSkippable() {
        isProcSkippable = true;
    }

    /** VSE: a "// PAUSE" came before the step. */
    public void setVSEStepHasPAUSE() {
        vseStepHasPause = true;
    }

    public boolean isStepWithPause() {
        return vseStepHasPause;
    }

    /**
     * The step runs after an abend: it is in an IF whose condition tests ABEND or ABENDCC.
     */
    public boolean isStepAbendCheck() {
        // Walks outward through every enclosing IF/THEN/ELSE card. An ELSE is judged by the
        // condition of the IF it belongs to.
        for (IfThenElseCard in = getEmbeddedIn(); in != null; in = in.getEmbeddedIn()) {
            IfThenElseCard cond = in.kind == IfThenElseCard.Kind.ELSE ? in.ifCard : in;
            if (cond != null && testsAbend(cond.condition)) return true;
        }
        return false;
    }

    /**
     * Searches the expression tree depth-first: the node itself, then its left and right operands,
     * then its list of sub-expressions, which must be non-null.
     */
    private static boolean testsAbend(Expression e) {
        if (e == null) return false;
        if (e.specialName == Expression.SpecialNames.ABEND || e.specialName == Expression.SpecialNames.ABENDCC) return true;
        if (testsAbend(e.leftExpr) || testsAbend(e.rightExpr)) return true;
        for (Expression x : e.expressions) if (testsAbend(x)) return true;
        return false;
    }

    /** An abend; for JCS also a return code of 16 or more. */
    public boolean hasAbended(boolean isJCS) {
        // Under JCS a stepRC of 16 or 20 counts as an abend and 12 does not; without JCS only -2
        // counts.
        if (hasAbended()) return true;
        return isJCS && stepRC != null && stepRC >= 16;
    }

    /** The name of the procedure the step comes from, or null. */
    public String getProcName() {
        // Null when the step is not contained in a procedure card.
        return getContainedIn() instanceof ProcCard ? ((ProcCard) getContainedIn()).procLabel : null;
    }

    /** The first DD of the step that the test accepts, or null. */
    public DDCard getStepDDCardByDDName(Predicate<DDCard> test) {
        if (stepDDs == null) return null;
        for (DDCard dd : stepDDs) if (test.test(dd)) return dd;
        return null;
    }

    /**
     * Returns a new list holding the same card objects that have a destination.
     */
    public List<QueueCard> getQueueCardsWithDest() {
        return queueCards.stream().filter(qc -> qc.getDestination() != null).collect(Collectors.toList());
    }

    /** Copies of the step's queue cards. */
    public List<QueueCard> getQueueCardsCopy() {
        List<QueueCard> copies = new ArrayList<>();
        for (QueueCard qc : queueCards) {
            // Each copy is a new QueueCard built from the eight getter values, so adding to or
            // removing from the returned list leaves this step's list unchanged.
            copies.add(new QueueCard(qc.getQueueType(), qc.getMsgClass(), qc.getDisposition(), qc.getDestination(),
                    qc.getJnm(), qc.getFno(), qc.getLst(), qc.getPriority()));
        }
        return copies;
    }

    public void addQueueCard(QueueCard queueCard) {
        queueCards.add(queueCard);
    }

    /**
     * queueCards may be shared with steps made by the copy constructors, so cards added here show
     * in those steps too.
     */
    public void addQueueCards(List<QueueCard> queueCards) {
        this.queueCards.addAll(queueCards);
    }

    public List<QueueCard> getQueueCards() {
        return queueCards;
    }

    //List contains the DD names in lowercase
    public List<String> getDDCardsNamesByPredicate(Predicate<DDCard> predicate) {
        // Returns an empty list when the step has no DD list. Every DD the predicate accepts must
        // have a non-null name, since the names are lower-cased.
        if (this.stepDDs == null) {
            return new ArrayList<>();
        }
        return stepDDs.stream()
                .filter(predicate)
                .map(dd -> dd.getDDName().toLowerCase())
                .collect(Collectors.toList());
    }

    //by default it uses job.hasAssignReaderToSysXXX, in some cases we have different values for hasAssignReaderToSysXXX in steps
    public boolean hasAssignReaderToSysXXX() {
        // The step's own flag wins only when it is true; when it is false the job's value is used,
        // so a step cannot force false while its job reports true.
        if (inJob != null && !hasAssignReaderToSysXXX) {
            return inJob.hasAssignReaderToSysXXX();
        }
        return hasAssignReaderToSysXXX;
    }

    public void setHasAssignReaderToSysXXX(boolean hasAssignReaderToSysXXX) {
        this.hasAssignReaderToSysXXX = hasAssignReaderToSysXXX;
    }

    /**
     * "3" and "COPY" give "STEP 3 COPY"; trim removes only the outer spaces, so an empty stepName
     * gives "STEP 3".
     */
    public void setCommentStepName(String stepNumber, String stepName) {
        String finalName = "STEP " + stepNumber + " " + stepName;
        this.stepCommentName = finalName.trim();
    }
}
