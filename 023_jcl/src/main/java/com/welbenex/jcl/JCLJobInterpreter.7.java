package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.stream.Collectors;

public class JCLJobInterpreter extends JobInterpreter {
    private static int parmcount = 256;
    private static boolean parmempty = true;
    public boolean hasJobAbended;
    public boolean hasJobCondTriggered = false;
    public int highestJobRC;
    private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();
    private ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
    private ProcessArgumentHandler processArgumentHandler = new ProcessArgumentHandler();
    boolean isJava;


    private String getConcatenatedSYSINSources(StepCard step) {
        // get the concatenated SYSIN DDs in this Step
        // ... the following gets values from the jobOutput
        try {
            String stepName = step.stepName;

            // Steps run through the HCECOBOL proc or a "jar" program never get a concatenated
            // SYSIN path.
            if ((step.stepProc != null && step.stepProc.equalsIgnoreCase("HCECOBOL") ) ||
                    Objects.equals(step.getProcName(), "HCECOBOL") ||
                    (step.stepPgm != null && step.stepPgm.equalsIgnoreCase("jar"))) {
                return null;
            }

            // use the stepAssign that holds the concatenatedSysinDDNames
            JobOutput.StepAssign stepAssign = jobOutput.getStepAssignsByStepName(stepName).stream()
                    .filter(sa -> sa.concatenatedSysinDDNames != null && !sa.concatenatedSysinDDNames.trim().isEmpty())
                    .findFirst()
                    .orElse(null);

            if (stepAssign != null) {
                return stepAssign.concatenatedSysinDDNames;
            }

            // otherwise look for a SYSIN DD that has a PDS; an inline SYSIN has a DSN of NUL
            DDCard sysINCardWithPredicate = step.stepDDs.stream()
                    .filter(dd -> "SYSIN".equalsIgnoreCase(dd.ddName) && dd.hasPDS())
                    .findFirst().orElse(null);

            if (sysINCardWithPredicate == null) {
                return null;
            }

            String singleSysINPath = jobOutput.getDatasetFullPath(stepName, "SYSIN");
            // An inline SYSIN resolves to NUL or to a path containing SYSIN_INLINE, and neither
            // counts as a file source.
            if (singleSysINPath == null || singleSysINPath.trim().isEmpty() || singleSysINPath.equals("NUL") || singleSysINPath.contains("SYSIN_INLINE")) {
                return null;
            }
            return singleSysINPath;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Carries out the dispositions of the step's DD statements once the step has run.
     * A step that ended abnormally marks the job as abended.
     * @param theJob in play
     * @param step that was just executed
     * @param stepUserAbend is true if the step terminated abnormally, user abend
     */
    private void stepGoodbye(JobCard theJob, StepCard step, boolean stepUserAbend) {

        if (theJob == null) {
            return;
        }

        // A null or negative RC is handled the same as a user abend: dispositions run in their
        // abnormal form and the job RC is forced to -2.
        if (stepUserAbend || step.stepRC == null || step.stepRC < 0) {
            // the step terminated abnormally ...
            for (DDCard aDD : step.stepDDs) {
                // A false result means no disposition was carried out for this DD, so there is
                // nothing to log.
                if (!aDD.carryOutDisposition(false, false)) {
                    continue;
                }
                if (theJob.jobMsglevel2 > 0) {
                    EBP.log(false, msgPrintStream, "HCI132E",
                            step.stepName, aDD.getDDName(), aDD.ddDSN);
                }
            }
            if (theJob.jobMsglevel2 > 0) {
                EBP.log(true, msgPrintStream, "HCI137I",
                        getJobId(), getJobName(theJob), step.stepName, "");
            }
            hasJobAbended = true;
            // -2 is the abend marker that testStepCOND, handleSORTNOABEND and the EVEN test look
            // for.
            step.stepRC = -2;
            highestJobRC = step.stepRC;
            jobOutput.setReturnCode(highestJobRC);
            return;
        }
        for (DDCard aDD : step.stepDDs) {
            if (!aDD.carryOutDisposition(false, true)) {
                continue;
            }
            if (theJob.jobMsglevel2 > 0) {
                EBP.log(false, msgPrintStream, "HCI132E",
                        step.stepName, aDD.getDDName(), aDD.ddDSN);
            }
        }
    }

    /**
     * Determine the step to restart at: the suspended step, else the job's restart step,
     * else the restart step given in the job input.
     * @return Restart step
     */
    private String getRestartStep(JobCard theJob) {
        String restartAtStep = null;

        // Priority: a non-empty suspended step, then the restart step on the job card, then the
        // restart step from the job input; each can be qualified as "step.procstep".
        if (jobInput.getSuspendedStep() != null && !jobInput.getSuspendedStep().isEmpty()) {
            restartAtStep = jobInput.getSuspendedStep();
        }
        if (restartAtStep == null && theJob.jobRestartStepname != null) {
            restartAtStep = theJob.jobRestartStepname;
            if (theJob.jobRestartProcStepname != null) {
                restartAtStep += "." + theJob.jobRestartProcStepname;
            }
        }
        if (restartAtStep == null && jobInput.getRestartStepName() != null) {
            restartAtStep = jobInput.getRestartStepName();
            if (jobInput.getRestartProcStepName() != null) {
                restartAtStep += "." + jobInput.getRestartProcStepName();
            }
        }
        return restartAtStep;
    }

    /**
     * JCL only.
     * A SORT step that ended with RC 16 or higher or abended is marked as abended when sortAbend is set.
     * @param step is the current step being executed
     * @param isStepPGMSort is true if the current step is an actual 'SORT' step
     * @param sortAbend is true if the SORT step is to abend
     */
    public void handleSORTNOABEND(JobCard theJob, StepCard step, boolean isStepPGMSort, boolean sortAbend) {
        if (JobCard.Flavor.JCL == theJob.jobFlavor && isStepPGMSort) {
            // Only real SORT steps in JCL jobs are affected; an RC of 16 or more, or an abend
            // already recorded as -2, becomes an abend only when sortAbend is set.
            if ((step.stepRC >= 16 || step.stepRC == -2) && sortAbend) {
                step.stepRC = -2;
                highestJobRC = step.stepRC;
                hasJobAbended = true;
            }
        }
    }

    /**
     * Evaluate the job's step condition checks for the current step.
     * Save in jobOutput for further interrogation down the RCCheckCard line.
     * @param step is the current step being executed
     */
    public void handleSCC(JobCard theJob, StepCard step) {
        if (theJob.stepConditionChecks.isEmpty()) {
            return;
        }
        // Every check that names this step records a pass; the first check whose condition
        // evaluates true records a fail and stops the loop, and the step's result is saved
        // afterwards in either case.
        for (StepConditionCheck scc : theJob.stepConditionChecks) {
            if (scc.stepNameHasSCC(step.stepName)) {
                jobOutput.setStepAssingHasSCCPass(step.stepName);
            }
            if (scc.evaluateCondition(step.stepName, step.stepRC)) {
                EBP.log(true, msgPrintStream, "HCI00CI", "SCC Condition " + scc.toString() + " for step "
                        + Objects.toString(step.stepName, "") + " failed. " + "Step has been marked ");
                jobOutput.setStepAssingHasSCCFail(step.stepName);
                break;
            }
        }
        // save this step's SCC in the associated jobOutput.stepAssigns
        jobOutput.saveStepSCC(step.stepName);
    }

    // collect the Java arguments of the Hourglass settings of the step's DDs
    private LinkedList<String> addHourglassArguments(LinkedList<DDCard> stepDDs) {
        LinkedList<String> args = new LinkedList<>();
        for (DDCard dd : stepDDs) {
            if (dd.jclHourglass != null && dd.jclHourglass.getJavaArguments() != null) {
                args.addAll(dd.jclHourglass.getJavaArguments());
            }
        }
        return args;
    }

    /**
     * Dispatch to the configured step exit handler.
     * @param theJob of interest
     * @param step is the current step being executed
     */
    private void onStepExit(JobCard theJob, StepCard step) {

        // With no handler configured, step exit dispatch does nothing.
        String handler = EBPConfig.getStepExitHandlerPropertyImpl();
        if (handler == null || handler.trim().isEmpty()) {
            return;
        }
        try {
            // now, craft together all "those step assigns that have all their datasets" ...
            List<JobOutput.StepAssign> stepAssigns = jobOutput.getStepAssignsByStepName(step.stepName).stream()
                    .filter(sa -> sa.allDataSetsExists())
                    .collect(Collectors.toList());
            dispatcher.onStepExit(theJob, getJobId(), step, stepAssigns);
        } catch (Exception e) {
            EBP.log(true, msgPrintStream, "HCI001I",
                    "EXCEPTION WHEN PROCESSING ON STEP EXIT DISPATCH" + Objects.toString(e.getMessage(), ""));
        }
    }

    /**
     * Dispatch to the job exit handlers.
     * @param theJob of interest
     */
    protected void onJobExit(JobCard theJob) {
        try {

            // PowerVSE user handling is for JCS jobs only, and only when a PowerVSE user value was
            // given; JCL jobs take the general job exit.
            if (theJob != null && JobCard.Flavor.JCS == theJob.jobFlavor && jobInput.getPowerVSEUserValue() != null) {
                dispatcher.handlePowerVSEUser(jobName, highestJobRC, jobInput.getOwnerUser(), jobInput.getPowerVSEUserValue(),
                        EBP.getHome());
            }
            if (theJob != null && JobCard.Flavor.JCL == theJob.jobFlavor) {
                dispatcher.onJobExit(jobName, theJob.jobClass, getJobId(), highestJobRC);
            }
        } catch (Exception e) {
            EBP.log(true, msgPrintStream, "HCI001E",
                    "EXCEPTION WHEN PROCESSING ON JOB EXIT DISPATCH" + Objects.toString(e.getMessage(), ""));
        }
    }

    /**
     * StepCond processing in JCL.
     * If the step is to be bypassed, its stepRC is set to -1.
     * @param theJob in play
     * @param step is the current step being executed
     */
    private void testStepCOND(JobCard theJob, StepCard step) {
        if (step.stepCond == null) {
            return;
        }
        StepCard.StepCardCond scc = step.stepCond;
        // Computed once from the head of the chain so every entry can see whether EVEN appears
        // anywhere in it.
        boolean thereIsAnEVEN = scc.anyEVEN();
        while (scc != null) {
            // ONLY: the step is bypassed (-1) unless some earlier step in scope has abended, in
            // which case it is given RC 0 and the rest of the chain is evaluated.
            if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.ONLY) {
                step.stepRC = -1;
                // While isReStart is true, steps before the restart step are skipped, so steps not
                // rerun on this restart never count toward the COND outcome.
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        // The restart step matches on its first name part; a two-part proc step
                        // must also match the restart proc step name before later steps are
                        // considered.
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now, stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;

                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on now, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    // Once the job has abended, this is true for the first step reviewed, so the
                    // first step in scope decides it.
                    if (hasJobAbended || (review.stepRC != null && review.stepRC == -2)) {
                        step.stepRC = 0;
                        break;
                    }
                }
                if (step.stepRC == -1) {
                    return;
                }
            } else if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.EVEN) {
                // EVEN: an abended job or step still lets this step run by resetting its RC to 0,
                // except inside a multi-job context.
                if ((hasJobAbended || step.stepRC == -2) && !jclMultiJobHandler.isMultiJobContext()) {
                    step.stepRC = 0;
                }
            } else if (scc.stepCardCondStepName == null) {
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;
                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on need, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    if (review.stepRC != null && !scc.ifBypass(review.stepRC)) {
                        continue;
                    }
                    step.stepRC = -1;
                    return;
                }
            } else if (scc.stepCardCondProcStepName == null) {
                // the condition names a stepname, which may also be the local stepname within a proc
                int lastProcStepExecutedRC = -99; // indicates state when no lastProname.stepname has run/existed yet
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                            // this stepName has not yet caught up with the restart stepname
                            continue;
                        }
                        // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                        if (stepProcNames.length == 2) { // presumably, this IS a proc step
                            if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                continue;
                            }
                            // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                            isReStart = false;
                        } else {
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            // this is a top-level step; good, so, from here on in, now we should be paying attention to all steps
                            isReStart = false;
                        }
                    }
                    // We can potentially see one of 2 PROC-related step names -- we could see either the fully-qualified name (proname.stepname) or the "local stepname"
                    if (review == step) {
                        // Reaching the current step without a direct name match falls back to the
                        // last RC seen inside the named proc, if any.
                        if (lastProcStepExecutedRC != -99 && scc.ifBypass(lastProcStepExecutedRC)) {
                            step.stepRC = -1;
                            return;
                        }
                        break;
                    }
                    // Builds "<first part of the current step name>.<COND step name>" so that a
                    // COND naming a local step inside the same proc also matches the qualified
                    // name; for step "PROC1.S2" and COND step "S1" this gives "PROC1.S1".
                    StringBuilder thisProcStepName = new StringBuilder(step.stepName.split("\\.")[0]);
                    thisProcStepName.append(".");
                    thisProcStepName.append(scc.stepCardCondStepName);
                    if (review.stepName.equals(scc.stepCardCondStepName) || review.stepName.equals(thisProcStepName.toString())) {
                        // With an EVEN anywhere in the chain, an earlier step that abended or was
                        // bypassed (negative RC) does not bypass this step; a step that has not
                        // run (null RC) still falls through and bypasses it.
                        if ((thereIsAnEVEN && review.stepRC < 0) || (review.stepRC != null && !scc.ifBypass(review.stepRC))) {
                            break;
                        }
                        step.stepRC = -1;
                        return;
                    } else if (review.stepRC != null && review.stepRC >= 0 && review.stepName.split("\\.")[0].equals(scc.stepCardCondStepName)) {
                        lastProcStepExecutedRC = review.stepRC;
                    }
                } // end for
            } else if (scc.stepCardCondProcStepName != null) {
                boolean isReStart = theJob.jobRestartStepname != null;
                for (StepCard review : theJob.jobSteps) {
                    if (isReStart) {
                        //  if we're in a restart situation, make sure we're paying attention to the restart step
                        String[] stepProcNames = review.stepName.split("\\.");
                        // Restart matching here needs a two-part step name, and the inner checks
                        // repeat the outer test, so isReStart only clears on the exact restart
                        // proc step.
                        if (stepProcNames[0].equals(theJob.jobRestartStepname) && stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                            if (!stepProcNames[0].equals(theJob.jobRestartStepname)) {
                                // this stepName has not yet caught up with the restart stepname
                                continue;
                            }
                            // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                            if (stepProcNames.length == 2) { // presumably, this IS a proc step
                                if (!stepProcNames[1].equals(theJob.jobRestartProcStepname)) {
                                    // this PROC-stepName has not yet caught up with the restart PROC-stepname
                                    continue;
                                }
                                // so now stepProcNames[1].equals(theJob.jobRestartProcStepname) and stepProcNames[0].equals(theJob.jobRestartStepname)
                                isReStart = false;
                            } else {
                                // so now, stepProcNames[0].equals(theJob.jobRestartStepname)
                                // this is a top-level step; good, so, from here on need, now we should be paying attention to all steps
                                isReStart = false;
                            }
                        }
                    }
                    if (review == step) {
                        break;
                    }
                    // Only the fully qualified "step.procstep" name named in the COND is compared.
                    if (!review.stepName.equals(scc.stepCardCondStepName + "." + scc.stepCardCondProcStepName)) {
                        continue;
                    }
                    if ((thereIsAnEVEN && review.stepRC < 0) || (review.stepRC != null && !scc.ifBypass(review.stepRC))) {
                        break;
                    }
                    step.stepRC = -1;
                    return;
                } // end for
            }
            // The COND entries form a linked chain; the loop moves on only when no entry has
            // already bypassed the step.
            scc = scc.next;
        }
    }

    /**
     * Determine if any job-level COND processing caused the current step to not run
     *
     * @param theJob to test
     * @param step to test
     * @return true if job-level COND processing caused this step not to execute
     */
    public boolean testJobLevelCOND(JobCard theJob, StepCard step) {
        JobCard.JobCardCond jcc = theJob.jobCond;
        if (theJob.jobCond == null) {
            return false;
        }
        while (jcc != null) {
            // Job-level COND entries without a second operator are skipped.
            if (jcc.jobCardCondOperator2 == null) {
                jcc = jcc.next;
                continue;
            }
            for (StepCard review : theJob.jobSteps) {
                if (review == step) {
                    break;
                }
                // Only earlier steps that ran are tested; the first one that meets the bypass test
                // marks the current step -1 and records that the job COND fired.
                if (!review.hasRun()) {
                    continue;
                }
                if (!jcc.jobCondIfBypass(review.stepRC)) {
                    continue;
                }
                step.stepRC = -1;
                hasJobCondTriggered = true;
                return true;
            }
            jcc = jcc.next;
        }
        return false;
    }

    /**
     * Add the step's PARM to the program arguments.
     * @param step -- the step being executed
     * @param pgmArguments -- the arguments to be added to
     * @return the possibly modified program arguments
     */
    private LinkedList<String> setStepParmArgument(StepCard step, LinkedList<String> pgmArguments) {
        if (step.stepParm != null) {
            // parmcount is a fixed 256 here, so this branch is never taken and non-empty PARMs
            // always go through the argument handler.
            if (parmcount == 254 && isJava) {
                pgmArguments.add(step.stepParm);
            } else if (step.stepParm.isEmpty()) {
                // An empty PARM is passed as a single empty argument while parmempty is set.
                if (parmempty) {
                    pgmArguments.add("");
                }
            } else {
                pgmArguments = processArgumentHandler.addStepParmArguments(pgmArguments, workingDirectory, step.stepParm, parmcount);
            }
        }
        return pgmArguments;
    }

    /**
     * Check for an abend file left by the step program.
     * @param abendFile file name
     * @param theJob involved
     * @return true if the abend was caused by the user
     */
    public boolean handleAbendFile(StepCard step, String abendFile, JobCard theJob) {
        if (abendFile == null) {
            return false;
        }
        File abndFile = new File(abendFile);
        if (abndFile.exists()) {
            String msg = EBP.log(true, msgPrintStream, "HCI112I", jobInput.getJobId(), jobInput.getJobName(), "ABEND");
            jobInput.setLastMessage(msg);
            // The step RC at the time the abend file is found picks the message: 201 for S0C9, 199
            // for S0C7, anything else for a generic abend.
            if (step.stepRC == 201) {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "fixed-point divide exception (System Completion Code=S0C9) for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            } else if (step.stepRC == 199) {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "Data Exception for a COMP-3 element (System Completion Code=S0C7) for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            } else {
                EBP.log(true, msgPrintStream, "HCI001E", "The system detected a " +
                        "ABEND invoked from a job step program  for job name "
                        + jobInput.getJobName() + " at step " + step.stepName);
            }
            boolean userCausedAbend = false;
            // okay, we've abended if we're here ...
            try {
                List<String> lines = Files.readAllLines(abndFile.toPath());
                // the first line of abendFile is the abend code in decimal format
                step.stepRC = Integer.parseInt(lines.get(0).trim());
                EBP.log(true, msgPrintStream, "HCI137I", getJobId(), getJobName(theJob), step.stepName, "U" + step.stepRC);
                userCausedAbend = true;
            } catch (Exception e) {
                step.stepRC = -2;
            }
            hasJobAbended = true;
            highestJobRC = step.stepRC;
            jobOutput.setReturnCode(highestJobRC);
            jobOutput.userAbend = userCausedAbend;
            // The file is deleted after it is read so the next step does not see a stale abend.
            abndFile.delete();
            return userCausedAbend;
        } else {
            return false;
        }
    }

    /**
     * JCL only.
     * Take note of the RC, RUN and ABENDCC values of the earlier steps for later IF/ELSE processing
     * @param theJob -- the job of interest
     * @param stepCardsInContext -- all the steps BEFORE and including me
     * @param step -- the step to process
     * @param allSymbols -- the set that is added to
     * @return the allSymbols with the possible additional recent rc/run values included
     */
    private NameValue setIFElseSymbols(JobCard theJob, List<StepCard> stepCardsInContext, StepCard step, NameValue allSymbols) {
        // stepCardsInContext must include the current step; without it, the unqualified
        // RC/RUN/ABENDCC for the most recent step are never set.
        ListIterator<StepCard> earlierSteps = stepCardsInContext.listIterator();
        NameValue rcsAndAbends = null;
        StepCard mostRecentStep = null;
        int highestRC = -255;
        while (earlierSteps.hasNext()) {
            StepCard anEarlierStep = earlierSteps.next();
            if (anEarlierStep.stepRC != null && anEarlierStep.stepRC > highestRC) {
                // keep track of the max rc
                highestRC = anEarlierStep.stepRC;
            }
            if (anEarlierStep == step) {
                // reached the current step: set the unqualified RC, RUN and ABENDCC from the most recent step
                if (mostRecentStep != null && mostRecentStep.hasRun()) {
                    // The unqualified RC is the highest RC over every step up to and including the
                    // current one; highestRC starts at -255 so any real RC, even a negative one,
                    // replaces it.
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(true).append(rcsAndAbends);
                } else {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(false).append(rcsAndAbends);
                }
                if (mostRecentStep != null && mostRecentStep.hasAbended(JobCard.Flavor.JCS == theJob.jobFlavor)) {
                    // ABENDCC is stored as the negated step RC, so an abend RC of -2 is exposed as
                    // 2.
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "ABENDCC").set(Integer.valueOf(-mostRecentStep.stepRC)).append(rcsAndAbends);
                }
                break;
            }
            // name1 is the full step name; for proc steps name2 is the part after the dot, name3 the part before it
            String name1 = anEarlierStep.getStepName();
            String name2 = null;
            String name3 = null;
            String procName = anEarlierStep.getProcName();
            // i > 0 is required so that a name beginning with a dot is not split; "PS1.STEP1"
            // gives name2 "STEP1." and name3 "PS1.".
            int i = name1.indexOf('.');
            if (i > 0) {
                name2 = name1.substring(i + 1) + ".";
                name3 = name1.substring(0, i) + ".";
            }
            // The trailing dot is added after the split so each name can be prefixed directly to
            // "RC", "RUN" or "ABENDCC".
            name1 = name1 + ".";
            if (anEarlierStep.hasRun()) {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(true).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                }
                if (name3 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + "RUN").set(true).append(rcsAndAbends);
                    if (procName != null) {
                        rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + procName + ".RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                        rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name3 + procName + ".RUN").set(true).append(rcsAndAbends);
                    }
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RC").set(anEarlierStep.stepRC).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(true).append(rcsAndAbends);
            } else {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(false).append(rcsAndAbends);
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(false).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
            }
            if (anEarlierStep.hasAbended(JobCard.Flavor.JCS == theJob.jobFlavor)) {
                if (name2 != null) {
                    rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "ABENDCC").set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
                }
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(Integer.valueOf(highestRC)).append(rcsAndAbends);
                rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "ABENDCC").set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
            }
            mostRecentStep = anEarlierStep;
        }
        if (rcsAndAbends != null) {
            // New symbols are put in front of the existing ones, so a symbol named here is found
            // before an older one with the same name.
            allSymbols = new NameValue(rcsAndAbends, allSymbols);
            if (theJob.jobFlavor == JobCard.Flavor.JCS) {
                allSymbols.setJobType(NameValue.JobType.JCS);
            }
        }
        return allSymbols;
    }
}
