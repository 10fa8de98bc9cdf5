/*
 * Runs a parsed JCL or JCS job one step at a time, launching each step's program as an external
 * process. execute takes the JobCard from jobInput and locks JOBLIB datasets. It then walks
 * jobSteps with a ListIterator that also swaps in resolved or proc-expanded steps. For each step
 * it applies SET cards, restart, IF/THEN/ELSE and COND rules to settle stepRC: -1 means bypassed,
 * -2 abended, 0 ready. Ready steps get their locks, connected DDs, program path and arguments,
 * then run with piped SYSIN/SYSOUT/SYSERR before dispositions and disconnect. highestJobRC carries
 * the value execute returns, and execStatus marks the phase.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.DTRSETP;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import com.welbenex.pgm.FAQS;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class JCLJobInterpreter extends JobInterpreter
{
	/**
	 * Limit passed to String.split when breaking PARM into arguments; the value 254 instead makes
	 * a Java program receive the whole PARM as one argument.
	 */
	private	static	int	parmcount = 256;
	/**
	 * When true, an empty PARM still adds one empty-string argument rather than none.
	 */
	private	static	boolean	parmempty = true;

	/**
	 * Library directories used to resolve a queue card's destination library when JCS spool files
	 * are dispatched; it goes through Arrays.asList, so it must be set before such a step runs.
	 */
	public	static	String[]	JCLLib = null;

	/**
	 * Cleared together with the job input's debug port when a step's program cannot be found.
	 */
	private static Integer stepDebugPort = null;

	/**
	 * Optional receiver for comment-card text; every call to it in execute is preceded by a null
	 * check.
	 */
	private static FAQS faqsService;
	/**
	 * DD names treated as system streams: they are ignored when choosing the charset for NEW
	 * datasets and never receive that charset.
	 */
	private static ArrayList<String> systemDDList = new ArrayList<>(Arrays.asList("SYSOUT", "SYSUDUMP", "SYSTSPRT", "SYSPRINT",
			"SYSERR", "SYSIN", "SYSUT1", "SYSUT2", "SYSABOUT", "SYSDBOUT", "SORTMSG", "SYSABEND"));

	/**
	 * Phase of execute: DURING is set on entry, and each return path sets AFTER first.
	 */
	private enum Status{BEFORE, DURING, AFTER}

	public	boolean	hasJobAbended;
	/**
	 * Abend text for the last failing step, such as S0C1 for a step lock failure or the hex form
	 * of a negative step RC.
	 */
	public	String	abendValue = "";

	/**
	 * Once false, no further steps start and the wait loop for the step return code ends; launch
	 * failure, DTRSETP failure and interruption set it false.
	 */
	private boolean keepGoing = true;
	/**
	 * Value returned by execute; it is assigned directly (-2 on abends, 32 on an unexpected error,
	 * a JCS step RC of 16 or more) and raised by comparison only for DTRSETP's 6 and the interrupt
	 * value 16.
	 */
	private int highestJobRC;
	private JCLJobInterpreter.Status execStatus;
	/**
	 * Passed as one of the symbol sources whenever a step's symbol chain is built; execute itself
	 * does not assign it.
	 */
	private NameValue jobSymbols = null;
	/**
	 * Step being worked on, kept so the Throwable handler can disconnect its DDs.
	 */
	private StepCard stepInProcess = null;

	/**
	 * This is where all the work begins.
	 */
	@Override
	public int execute()
	{
		stepInProcess = null;							// may be set below
		jobInput.setLastMessage("");
		execStatus = JCLJobInterpreter.Status.DURING;			// set this early but we'll reset on exit(s) as below
		// The parse tree remembered on the job input is expected to be the JobCard holding steps,
		// DDs, SET cards and IF/THEN/ELSE cards.
		JobCard	theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		jobName = jobInput.getJobName();

		try
		{

// We'll need to track who has ownership of various resources.

			if (theJob.getJobUser() != null)
				jobInput.setOwnerUser(theJob.getJobUser());
			else if (jobInput.getOwnerUser() != null)
				theJob.setJobUser(jobInput.getOwnerUser());

// Lock all datasets for JOBLIB

			if (theJob.jobDDs != null && theJob.jobFlavor == JobCard.Flavor.JCL)
			{
				// Locks JOBLIB datasets for the job owner. A result of -1 returns -1 without
				// setting the job output's return code; any other non-zero result is logged as
				// abend S0C0 and returns -2.
				int lockRC = acquireLocks("JOBLIB", theJob.jobDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups());
				if (lockRC != 0)
				{
					// Releases whatever locks were taken before either failure return.
					releaseLocks(theJob);
					if (lockRC == -1)
					{
						execStatus = JCLJobInterpreter.Status.AFTER;
						return(highestJobRC = -1);
					}
					EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, "JOBLIB", "S0C0");
					execStatus = JCLJobInterpreter.Status.AFTER;
					hasJobAbended = true;
					jobOutput.setReturnCode(highestJobRC = -2);
					return (highestJobRC);
				}
			}

			// SET cards are used in card order as steps pass them, so a SET affects only steps
			// whose cards come after it.
			Iterator<SetCard> lockStepSets = null;
			SetCard nextJobSetCard = null;
			if (theJob.jobSets != null) {
				lockStepSets = theJob.jobSets.iterator();
				nextJobSetCard = lockStepSets.next();
			}

// Are we restarting - if so skip until we get to the step specified

			String restartAtStep = null;
			// A suspended step name saved from an earlier run takes priority over the RESTART step
			// on the job card.
			if (jobInput.getSuspendedStep() != null && !jobInput.getSuspendedStep().isEmpty())
				restartAtStep = jobInput.getSuspendedStep();
			if (restartAtStep == null && theJob.jobRestartStepname != null)
			{
				// Example: RESTART=STEP2.PS1 gives restartAtStep STEP2.PS1.
				restartAtStep = theJob.jobRestartStepname;
				if (theJob.jobRestartProcStepname != null)
					restartAtStep += "." + theJob.jobRestartProcStepname;
			}

// Now go through each remaining step and process it

			ListIterator<StepCard> sci = theJob.jobSteps.listIterator();
			ProcCard skipProc = null;							// but this will skip a proc step if it was created from a proc that is subject to a bypass via ifCases
			while (keepGoing && sci.hasNext())					// repeats with each step in the job
			{
				StepCard	step = sci.next();					// get next step
				if (skipProc != null)							// skipProc is the last ifcase bypassed so no need to loop if it is still unset
				{
					boolean skipon = false;
					Statement thisStep = step;					// look for any step in skip parent
					// Walks outward through the enclosing proc cards, so a step nested at any
					// depth in the bypassed proc is skipped as well.
					while (thisStep.getContainedIn() != null && thisStep.getContainedIn() instanceof ProcCard) {
						if (thisStep.getContainedIn().equals(skipProc)) {
							skipon = true;
							break;
						}
						thisStep = thisStep.getContainedIn();
					}
					if (skipon) {
						step.stepRC = -1;						// then we got skip status here too
						continue;								// and this may repeat for each as it is in a containedIn chain
					}
					else
						skipProc = null;						// this step is outside the skipped proc, so stop skipping
				}

// Step to be executed

				stepInProcess = step;
				stepName = step.stepName;

				// PWR dummy steps only release or hold the named job on the given queue and count
				// as RC 0; they are handled before the restart check, so they act even before the
				// restart point.
				if (step.isPWRDummyStep()) {
					VSEPWRService vsepwrService = new VSEPWRService();
					if (step.pwrCommandType == StepCard.VsePWRCommandType.RELEASE)
						vsepwrService.releaseJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
					else if (step.pwrCommandType == StepCard.VsePWRCommandType.HOLD)
						vsepwrService.holdJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
					step.stepRC = 0;
					continue;
				}

	//		Check restart step

				if (restartAtStep != null) {
					// Before proc expansion, a step is passed over unless its name is a prefix of
					// the restart target; for example, target STEP2.PS1 passes over STEP1 but
					// keeps STEP2.
					if (!restartAtStep.startsWith(step.stepName)) {
						if (step.stepRC == null) {
							step.stepRC = 0;					// for job restarts, primary step has to have a value in case of an ONLY check in another step
						}
						continue;
					}
				}

				// update the DDCards of the step that are assigned to the reader
				updateStepDDsWhenAssignToReader(step);

	//		Build JCL symbols for the step

				while (nextJobSetCard != null) {
				// check if this SETDCL has to be run or will be run later
				NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
				if (theJob.jobFlavor == JobCard.Flavor.JCS) {
					allSymbols.setJobType(NameValue.JobType.JCS);
				}
					// Only SET cards appearing before this step run now; the first later card
					// stops the loop and waits for a later step. Each executed SET's result is put
					// ahead of the job symbols and the chain is trimmed.
					if (nextJobSetCard.cardNumber() < step.cardNumber()) {
						if (nextJobSetCard.isExecutable(allSymbols)) {
							theJob.jobJCLSymbols = nextJobSetCard.execute(allSymbols).append(theJob.jobJCLSymbols).trim();
						}
						if (lockStepSets.hasNext()) {
							nextJobSetCard = lockStepSets.next();
						} else {
							nextJobSetCard = null;
						}
					} else {
						break;
					}
				}// end while

				// Symbol chain for this step's condition test, built from step symbols, job JCL
				// symbols and jobSymbols after the SET cards above have run.
				NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
				NameValue stepNameSymbol = allSymbols.get("STEPNAME");

				// A STEPNAME symbol, if defined, is updated to the current step name.
				if( stepNameSymbol != null ) {
					stepNameSymbol.set(stepName);
				}

				ProcCard origStepProc = null;
				if (step.stepProc != null)
				{
					// Captured before expansion because step is replaced by the expanded steps.
					boolean isIFTHEN = step.isEmbedded();
					// Each call returns a step that is checked again, so expansion repeats until
					// the returned step invokes no proc.
					while (step.stepProc != null)
						step = expand1Proc(theJob, step, sci, allSymbols);
					// For an embedded step the enclosing proc card is kept, so a bypass can skip
					// its sibling steps through skipProc.
					if (isIFTHEN)
						origStepProc = (ProcCard) step.getContainedIn();
				}
				else {
					// rebuild the step with its symbols resolved
					step = new StepCard(step, allSymbols);
					// Removing and adding through the iterator puts the resolved copy into
					// jobSteps at the same position without breaking the ongoing iteration.
					sci.remove();							// replace the old step
					sci.add(step);
				}

	//		Check restart step: if the EXEC statement has been expanded, then check if the step.stepname contains the restartAtStep check.

				if (restartAtStep != null) {
					// After expansion the qualified name must end with the target; for example,
					// PROC1.STEP2.PS1 ends with STEP2.PS1. Once a step matches, restartAtStep is
					// cleared, so no later step is skipped for restart.
					if (!step.stepName.endsWith(restartAtStep)) {
						continue;
					}
					EBP.log(false, msgPrintStream, "HCI006I");
					EBP.log(false, msgPrintStream, "HCI006I");
					EBP.log(true, msgPrintStream, "HCI167I", getJobId(), theJob.jobName, restartAtStep);
					restartAtStep = null;
				}

	//		And has an impact on constructing the allSymbols and step.stepCond that follows

		// Handle possible Embedded IF/THEN/ELSE

				boolean isGotoEmbedded = false;
				if (theJob != null && theJob.jobIfThenElses != null) {
					// If any GOTO-style IF card is embedded, every step goes through the
					// RC/RUN/ABENDCC symbol build below.
					isGotoEmbedded = theJob.jobIfThenElses.stream().filter(card -> card.isGoto()).anyMatch(card -> card.isEmbedded());
				}
				if (step.isEmbedded() || isGotoEmbedded)
				{
					//		Build JCL symbols from completed steps for later steps

					ListIterator<StepCard> earlierSteps = theJob.jobSteps.listIterator();
					NameValue rcsAndAbends = null;
					StepCard mostRecentStep = null;
					// Walks jobSteps from the start up to the current step, adding symbols for
					// each earlier one; steps after the current one are not visited.
					while (earlierSteps.hasNext())
					{
						StepCard anEarlierStep = earlierSteps.next();
						if (anEarlierStep != step)
						{
							String name1 = anEarlierStep.getStepName();
							String name2 = null;
							// Example: an earlier step S1.P2 yields prefixes S1.P2. and P2., so
							// both S1.P2.RC and P2.RC are defined.
							int i = name1.indexOf('.');
							if (i > 0) {
								name2 = name1.substring(i + 1) + ".";				// allow step.procstep format
							}
							name1 = name1 + ".";									// too!
							// RC is defined only for earlier steps that have run; RUN is always
							// defined, as true or false.
							if (anEarlierStep.hasRun()) {
								if (name2 != null) {
									rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name2 + "RC")).set(anEarlierStep.stepRC).append(rcsAndAbends);
									rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN")).set(true).append(rcsAndAbends);
								}
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name1 + "RC")).set(anEarlierStep.stepRC).append(rcsAndAbends);
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN")).set(true).append(rcsAndAbends);
							}
							else {
								if (name2 != null) {
									rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN")).set(false).append(rcsAndAbends);
								}
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN")).set(false).append(rcsAndAbends);
							}
							if (anEarlierStep.hasAbended()) {
								if (name2 != null) {
									// ABENDCC is the negated step RC, so an abend stored as -2 is
									// exposed as 2.
									rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name2 + "ABENDCC")).set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
								}
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, name1 + "ABENDCC")).set(Integer.valueOf(-anEarlierStep.stepRC)).append(rcsAndAbends);
							}
							mostRecentStep = anEarlierStep;
						}
						else
						{
							// Unqualified RC, RUN and ABENDCC describe the step just before the
							// current one in jobSteps; with no predecessor, RUN is false.
							if (mostRecentStep != null && mostRecentStep.hasRun()) {
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, "RC")).set(mostRecentStep.stepRC).append(rcsAndAbends);
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, "RUN")).set(true).append(rcsAndAbends);
							}
							else
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, "RUN")).set(false).append(rcsAndAbends);

							if (mostRecentStep != null && mostRecentStep.hasAbended())
								rcsAndAbends = (new NameValue(NameValue.SymType.PARAMETER, "ABENDCC")).set(Integer.valueOf(-mostRecentStep.stepRC)).append(rcsAndAbends);
							break;
						}
					}

					if (rcsAndAbends != null) {
						// The derived symbols are chained in front of allSymbols for the condition
						// test below.
						allSymbols = new NameValue(rcsAndAbends, allSymbols);
						if (theJob.jobFlavor == JobCard.Flavor.JCS) {
							allSymbols.setJobType(NameValue.JobType.JCS);
						}
					}

					// IF/THEN/ELSE converted to condition processing on exec always step

					step.setStepCond(StepCard.StepCardCondOperator.EVEN);
				}

				try {
					// A false result bypasses the step with RC -1 and, for an embedded proc step,
					// starts skipping the rest of that proc.
					if (! step.isExecutable(allSymbols)) {
						if (theJob != null && theJob.jobMsglevel2 > 0)
							EBP.log(false, msgPrintStream, "HCI006I");
						if (theJob != null && theJob.jobMsglevel2 > 0)
							EBP.log(true, msgPrintStream, "HCI161I", getJobId(), theJob.jobName, step.stepName);
						step.stepRC = -1;
						skipProc = origStepProc;
						continue;
					}
				}
				catch (IllegalArgumentException e) {
					// A condition test that throws IllegalArgumentException abends this step with
					// -2, but the loop goes on to the next step.
					step.stepRC = -2;
					hasJobAbended = true;
					jobOutput.setReturnCode(highestJobRC = step.stepRC);
					continue;
				}

	//		Check for step level condition codes

				theProcessBuilder = null;
				theProcess = null;
				// Starting status: 0 means eligible to run. It is -2 when the job has already
				// abended, or for JCS when the job return code has reached 16. The COND pass below
				// can change it to -1, or EVEN can restore 0.
				if (jobOutput.getReturnCode() != -2 && (JobCard.Flavor.JCS != theJob.jobFlavor || jobOutput.getReturnCode() < 16)) {
					step.stepRC = 0;
				} else {
					step.stepRC = -2;
				}
				// A step with no program is marked -2 and abends the job.
				if (step.stepPgm == null) {
					hasJobAbended = true;
					jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
				}

				StepCard.StepCardCond scc = step.stepCond;
				// Recorded once so the step-name COND branches can leave RC 0 for an EVEN test
				// when the referenced step ended negative.
				boolean thereIsAnEVEN = scc != null && scc.anyEVEN();

				condLoop:
				for ( ; scc != null; scc = scc.next) {
					// ONLY: the step starts as bypassed and goes back to 0 only if some earlier
					// step, counted from the restart point, ended with -2; if none did, the COND
					// scan stops here.
					if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.ONLY) {
						step.stepRC = -1;							// then we got skip status here too
						boolean isReStart = theJob.jobRestartStepname != null;
						for (StepCard review : theJob.jobSteps) {

							// if restart the job and the proc.stepname in review is different, then continue
							if (isReStart) {
								// During a restart, entries before the restart step are ignored.
								// For example, restart STEP2.PS1 ignores jobSteps until one named
								// STEP2.PS1 appears, then isReStart turns off; the same rule
								// repeats in the loops below.
								String stpNm[] = review.stepName.split("\\.");
								// if we're restarting at proc.step name, ignore the actual stepnames
								if (!stpNm[0].equals(theJob.jobRestartStepname)) continue;
								if (stpNm.length == 2) {
									if (!stpNm[1].equals(theJob.jobRestartProcStepname)) continue;
									isReStart = false;
								}
								else {
									isReStart = false;
								}
							}

							if (review == step) break;

							if (review.stepRC == -2) {
								step.stepRC = 0;					// an earlier step abended, so this step runs
								break;
							}
						}
						if (step.stepRC == -1)
							break;
					}
					else if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.EVEN) {
						// EVEN: an abend status inherited from the job is cleared so the step
						// runs.
						if (step.stepRC == -2) {
							step.stepRC = 0;
						}
					}
					else {
						// COND without a step name: the step is bypassed if any earlier step has
						// no RC yet or has an RC that meets the bypass test.
						if (scc.stepCardCondStepName == null) {					// EXEC noProc COND (8...)
							boolean isReStart = theJob.jobRestartStepname != null;
							for (StepCard review : theJob.jobSteps) {
								if (isReStart) {
									String stpNm[] = review.stepName.split("\\.");
									// if we're restarting at proc.step name, ignore the actual stepnames
									if (!stpNm[0].equals(theJob.jobRestartStepname)) continue;
									if (stpNm.length == 2) {
										if (!stpNm[1].equals(theJob.jobRestartProcStepname)) continue;
										isReStart = false;
									}
									else {
										isReStart = false;
									}
								}

								if (review == step) break;					// this covers any skipped steps from the above NO ELSE

								if (review.stepRC == null || scc.ifBypass(review.stepRC)) {
									step.stepRC = -1;							// skip this step!
									break condLoop;
								}
							}
						}
						else if (scc.stepCardCondProcStepName == null) {		// EXEC noProc.step COND (8...)
							// Holds the RC of the latest proc step expanded from the named step
							// (matched on its first qualifier). It is used when no step matches
							// the name directly, and -99 means none was found.
							int lastProcStepExecutedRC = -99;				// a reasonable invalid value
							boolean isReStart = theJob.jobRestartStepname != null;
							for (StepCard review : theJob.jobSteps) {
								if (isReStart) {
									String stpNm[] = review.stepName.split("\\.");
									// if we're restarting at proc.step name, ignore the actual stepnames
									if (!stpNm[0].equals(theJob.jobRestartStepname)) continue;
									if (stpNm.length == 2) {
										if (!stpNm[1].equals(theJob.jobRestartProcStepname)) continue;
										isReStart = false;
									}
									else {
										isReStart = false;
									}
								}

								if (review == step) {
									if (lastProcStepExecutedRC != -99 && scc.ifBypass(lastProcStepExecutedRC)) {
										step.stepRC = -1;
										break condLoop;
									}
									break;
								}

								// Example: current step PROC1.S3 with a COND naming S1 matches an
								// earlier step named S1 or PROC1.S1.
								StringBuilder thisProcStepName = new StringBuilder(step.stepName.split("\\.")[0]);
								thisProcStepName.append(".").append(scc.stepCardCondStepName);
								if (review.stepName.equals(scc.stepCardCondStepName)
										||
										review.stepName.equals(thisProcStepName.toString())) {

									if (thereIsAnEVEN) {
										if (review.stepRC != null && review.stepRC < 0) {
											break;		// leaving step.stepRC  = 0 will let ondex cond (even) act
										}
									}

									// A matching step with a non-bypassing RC lets this step run;
									// a null RC or a bypassing RC sets -1.
									if (review.stepRC != null && !scc.ifBypass(review.stepRC)) {
										break;
									}
									step.stepRC = -1;
									break condLoop;
								}
								else if (review.stepRC != null && review.stepRC >= 0 && review.stepName.split("\\.")[0].equals(scc.stepCardCondStepName)) {
									lastProcStepExecutedRC = review.stepRC;
								}
							}
						}
						else if (scc.stepCardCondProcStepName != null) {		// COND referring to step.procstep
							boolean isReStart = theJob.jobRestartStepname != null;
							for (StepCard review : theJob.jobSteps) {
								if (isReStart) {
									String stpNm[] = review.stepName.split("\\.");
									// if we're restarting at proc.step name, ignore the actual stepnames
									if (!stpNm[0].equals(theJob.jobRestartStepname)) continue;
									if (stpNm.length == 2) {
										if (!stpNm[1].equals(theJob.jobRestartProcStepname)) continue;
										isReStart = false;
									}
									else {
										isReStart = false;
									}
								}

								if (review == step) {
									break;
								}

								// Only an exact STEP.PROCSTEP name match is tested here.
								if (review.stepName.equals(scc.stepCardCondStepName + "." + scc.stepCardCondProcStepName)) {
									if (thereIsAnEVEN) {
										if (review.stepRC != null && review.stepRC < 0)
											break;		// leaving step.stepRC  = 0 will let ondex cond (even) act
									}

									if (review.stepRC != null && !scc.ifBypass(review.stepRC)) {
										break;
									}
									step.stepRC = -1;
									break condLoop;
								}
							}
						}
					}
				}

				// -3 skips the step with no messages; -2 and -1 log only when MSGLEVEL is above
				// zero, then move on.
				if (step.stepRC == -3) {
					continue;
				}
				else if (step.stepRC == -2) {
					if (theJob != null && theJob.jobMsglevel2 > 0)
						EBP.log(false, msgPrintStream, "HCI006I");
					if (theJob != null && theJob.jobMsglevel2 > 0)
						EBP.log(true, msgPrintStream, "HCI141I", getJobId(), theJob.jobName, step.stepName);
					continue;
				}
				else if (step.stepRC == -1) {
					if (theJob != null && theJob.jobMsglevel2 > 0)
						EBP.log(false, msgPrintStream, "HCI006I");
					if (theJob != null && theJob.jobMsglevel2 > 0)
						EBP.log(true, msgPrintStream, "HCI142I", getJobId(), theJob.jobName, step.stepName);
					continue;
				}

			// Lock all datasets for the current step
				else if (step.stepRC == 0) {

				// Locks are taken before the charset work, and the charset is applied to NEW
				// datasets even when locking fails.
				int lockRC = acquireLocks(step.stepName, step.stepDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups());
				// Default charset for NEW datasets when no existing dataset in the step declares
				// one.
				String inCharset = "ISO-8859-1";
				// new datasets take the charset of the first existing non-system dataset of the step
				for (DDCard eachDD : step.stepDDs) {
					// The first existing non-system dataset (MOD, OLD or SHR) with a charset sets
					// it; later ones are not consulted.
					if (!systemDDList.contains(eachDD.ddName) && (eachDD.ddDispStatus == DDCard.Disp.MOD || eachDD.ddDispStatus == DDCard.Disp.OLD || eachDD.ddDispStatus == DDCard.Disp.SHR) && eachDD.ddDCB.getCharset() != null) {
						inCharset = eachDD.ddDCB.getCharset();
						break;
					}
				}

				for (DDCard eachDD : step.stepDDs) {
					if (!systemDDList.contains(eachDD.ddName)) {
						if (eachDD.ddDispStatus == DDCard.Disp.NEW) {
							eachDD.ddDCB.setCharset(inCharset);
							// The DCB is written only when the dataset has a path.
							if (eachDD.ddDCB.getDatasetNamePath() != null && !eachDD.ddDCB.getDatasetNamePath().isEmpty()) {
								eachDD.ddDCB.saveDCB();
							}
						}
					}

				}// end for

				if (lockRC != 0)
				{
					// -1 releases all locks and ends the whole job with -2. Any other failure
					// abends only this step as S0C1, and the loop continues with later steps.
					if (lockRC == -1) {
						releaseLocks(theJob);
						execStatus = JCLJobInterpreter.Status.AFTER;
						hasJobAbended = true;
						jobOutput.setReturnCode(highestJobRC = -2);
						return (highestJobRC);
					}
					hasJobAbended = true;
					abendValue = "S0C1";
					jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
					EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, step.stepName, abendValue);
				}
				else {

					if (theJob != null && theJob.jobMsglevel2 > 0) {
						EBP.log(false, msgPrintStream, "HCI006I");
						EBP.log(true, msgPrintStream, "HCI135I", getJobId(), theJob.jobName, step.stepName);
						// The current step is recorded on the job input only when MSGLEVEL is
						// above zero.
						jobInput.setJobCurrentStep(step.stepName);
					}
					// 	Create a simplified list of arguments for use by standard Java main routines

					NameValue allSyms = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, allSymbols);
					LinkedList<String> pgmArguments = new LinkedList<>();
					if (step.stepDDs != null) {
					// standard label DD cards are dropped for SORT and SYNCSORT
					if (step.stepPgm.equalsIgnoreCase("SORT") || step.stepPgm.equalsIgnoreCase("SYNCSORT")) {
						// For SORT or SYNCSORT, standard label DDs are removed from the step
						// before connection, so they yield no arguments and no later disconnect.
						step.stepDDs.removeIf(DDCard::isStandardLabelDDCard);
					}

					// now we have all the job symbols
					List<String> systemEnvArgs = connectDDs(step.stepName, allSyms, step.stepDDs);
					List<String> standardLabelArgs = new ArrayList<>();

					for (String standardLabelName : theJob.assignedStandardLabelNames) {
						// Each assigned standard label's connected-DD arguments move out of the
						// main list. For example, label ABC moves every argument starting with
						// -Dabc, and all moved arguments are combined by createDDCardFileArg.
						Predicate<String> predicate = sysArg -> sysArg.startsWith("-D" + standardLabelName.toLowerCase());
						standardLabelArgs.addAll(systemEnvArgs.stream()
								.filter(predicate)
								.collect(Collectors.toList()));

						systemEnvArgs.removeIf(predicate);
					}
					// JCS Program-specific options
					if (JobCard.Flavor.JCS == theJob.jobFlavor)
					{
						pgmArguments.add("-Dcurrentjobid=" + theJob.getJobID());
						pgmArguments.add("-Dcurrentjobname=" + Objects.toString(theJob.getJobName(), ""));
						if (theJob.getJCSDate() != null)
							pgmArguments.add("-Djcsjobdate=" + theJob.getJCSDate());
					}
					// JCS specific VSE assign cards handling
					if (JobCard.Flavor.JCS == theJob.jobFlavor && step.stepDDs.stream().anyMatch(DDCard::isSYSnnnPrinterOrPunchDDCard))
					{
						// SYSnnn printer or punch DD names are passed as comma-separated lists:
						// all such DDs, then punch only, then printer only.
						List<String> ddCardsWithPrinterOrPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterOrPunchDDCard);
						if (!ddCardsWithPrinterOrPunchAssigned.isEmpty())
							pgmArguments.add("-Dvse_assgn_cards=" + String.join(",", ddCardsWithPrinterOrPunchAssigned));

						List<String> ddCardsWithPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);
						if (!ddCardsWithPunchAssigned.isEmpty())
							pgmArguments.add("-Dvse_assgn_punch_cards=" + String.join(",", ddCardsWithPunchAssigned));

						List<String> ddCardsWithPrinterAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
						if (!ddCardsWithPrinterAssigned.isEmpty())
							pgmArguments.add("-Dvse_assgn_printer_cards=" + String.join(",", ddCardsWithPrinterAssigned));

						// FBA treatment needs a LST queue card with a destination, the
						// configuration switch, and at least one printer or punch assignment.
						if (step.getQueueCards() != null &&
								step.getQueueCards().stream().anyMatch(qc -> qc.getQueueType() == QueueCard.QueueType.LST && qc.getDestination() != null) &&
								EBPConfig.treatLSTSpoolFilesAsFBA() &&
								!ddCardsWithPrinterOrPunchAssigned.isEmpty())
						{
							pgmArguments.add("-Dtreat_vse_assgn_printer_as_fba=true");
						}
					}
					pgmArguments.addAll(systemEnvArgs);
						if (!standardLabelArgs.isEmpty())
							pgmArguments.add(createDDCardFileArg(standardLabelArgs));
					}
					// At MSGLEVEL 4 or more, each DD's path is reported with an ls-style mode; for
					// example, drw- is a readable, writable, non-executable directory.
					if (theJob != null && theJob.jobMsglevel2 >= 4) {
						for (DDCard aDD : step.stepDDs) {
							String aMsg = "$HASP001D CONNECTED DD '" + aDD.getDDName() + (aDD.ddDSN == null ? "" : "' TO DSN '" + aDD.ddDSN) + "' AS '" + aDD.absolutePath + "' PERMISSIONS ";
							File testFile = new File(aDD.absolutePath);
							if (testFile.isDirectory())
								aMsg += "d";
							else
								aMsg += "-";
							if (testFile.canRead())
								aMsg += "r";
							else
								aMsg += "-";
							if (testFile.canWrite())
								aMsg += "w";
							else
								aMsg += "-";
							if (testFile.canExecute())
								aMsg += "x";
							else
								aMsg += "-";
							aMsg += " SIZE " + testFile.length() + " MODIFIED " + new Date(testFile.lastModified()).toString() + " ";
							EBP.log(false, msgPrintStream, "HCI001D", aMsg);
						}
					}

				// 	Implement extensions via StepAlias as pgm name substitutions

					applyProgramAliases(step);

			// 		Find any executable by searching directories
					pgmArguments = findPgmInLibs(step.stepPgm, theJob.jobLib, step.stepLib, pgmArguments);

					// findPgmInLibs returns null when no program is found. stepRC then becomes -2,
					// so the launch block below, which needs pgmArguments, is not entered.
					if (pgmArguments == null) {
						EBP.log(true, msgPrintStream, "HCI128E", getJobId(), theJob.jobName, step.stepName, step.stepPgm);
						hasJobAbended = true;
						jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
						stepDebugPort = null;
						jobInput.setDebugPort(null);
					}

			// 		Process it

					if ("DTRSETP".equalsIgnoreCase(step.stepPgm)) {
						try {
							DTRSETP dtrsetp = new DTRSETP();

							// DTRSETP runs in-process: its return code comes from the step's SYSIN
							// and PARM, and only the value 6 raises the job RC.
							step.stepRC = dtrsetp.getReturnCode(jobOutput.getInputStream(step.stepName, "SYSIN"), step.stepParm);
							if (step.stepRC == 6) {
								if ((exitValue = 6) > highestJobRC) {
									highestJobRC = exitValue;
								}
							}
							finishedDebugging();
						} catch (Exception e) {
							// Any DTRSETP failure ends the whole job with -2.
							releaseLocks(theJob);
							hasJobAbended = true;
							exitValue = -2;
							jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
							keepGoing = false;
							theProcess = null;
						}
					}
					else {
						if (step.stepRC == 0) {
							// Index 0 holds the resolved executable, so JVM options are inserted
							// at index 1, ahead of the class and program arguments.
							boolean isJava = pgmArguments.get(0).endsWith("java");
							if (isJava) {
								// Only the first writable data library directory is passed.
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
								// Since each option is inserted at index 1, later insertions end
								// up earlier; the charset goes at index 2, right after
								// failOnUndeclaredFiles at that moment.
								pgmArguments.add(1, "-Debp.failOnUndeclaredFiles=true");
								pgmArguments.add(2, "-Debp.charset=" + EBPConfig.getDefaultJobCharset());
								if (theJob.getUPSI() != null) {
									pgmArguments.add(1, "-DUPSI=" + theJob.getUPSI());
								}
								if (EBPConfig.isShowSQLExceptionCobolEnabled()) {
									pgmArguments.add(1, "-DRUN_SHOW-SQL-EXCEPTION=true");
								}

								// The job-level memory setting takes precedence over the step's,
								// and at most one is added.
								if (!theJob.getStepMemory().isEmpty())
									pgmArguments.add(1, theJob.getStepMemory());
								else if (!step.getStepMemory().isEmpty())
									pgmArguments.add(1, step.getStepMemory());
							}

							if (step.stepParm != null) {
								if (parmcount == 254 && isJava) {
									pgmArguments.add(step.stepParm);
								} else if (step.stepParm.isEmpty()) {
									// An empty PARM yields one empty argument only when parmempty
									// is set.
									if (parmempty) {
										pgmArguments.add("");
									}
								} else {
									// PARM is split on single whitespace characters into at most
									// parmcount pieces, and quoted pieces are then rejoined.
									String[] splits = step.stepParm.split("\\s", parmcount);

									boolean inQuote = false;
									boolean inDoubleQuote = false;
									String bufferUp = null;
									for (String parm : splits) {
										// Worked example: 'a b' c splits into 'a, b' and c. 'a
										// opens a quote with buffer a, b' closes it and adds a b,
										// and c goes through shell file expansion.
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
												// Unquoted words are expanded relative to the
												// working directory, so one word can become several
												// arguments.
												for (String oneExpandedParm : EBP.shellFileExpand(parm, workingDirectory))
													pgmArguments.add(oneExpandedParm);
											}
										} else {
											// Inside an open quote each piece is rejoined with one
											// space; empty pieces from repeated whitespace are
											// rejoined too, so the original spacing is kept.
											bufferUp += (" " + parm);
										}
									}
									// An unterminated quote still passes its collected text as the
									// last argument.
									if (inQuote || inDoubleQuote) {
										pgmArguments.add(bufferUp);
									}
								}
							}

							// CLASSPATH is built from the job and step libraries; an empty result
							// leaves the environment variable unset.
							String CLASSPATH = addClassPath(theJob.jobLib, step.stepLib, pgmArguments);

							// Are we restarting or checkpointing?
							JobClass jc = jobInput.getJobClass();
							// With a job class, a resumed job gets its restart command applied to
							// the arguments, and any other job gets the checkpoint command;
							// verbosity follows MSGLEVEL 4 and 3 respectively.
							if (jc != null)
								if (jobInput.wasSuspended()) {
									restartCommand(jc.getRestartCommand(), pgmArguments, theJob.jobMsglevel2 >= 4);
								} else {
									checkpointCommand(jc.getCheckpointCommand(), pgmArguments, theJob.jobMsglevel2 >= 3);
								}

							// on windows, launch python via the python.exe program
							if (pgmArguments.get(0).toLowerCase().endsWith(".py") &&
									System.getProperty("os.name").toLowerCase().indexOf("win") >= 0) {
								// On Windows a .py program is run as an argument of python.exe.
								pgmArguments.addFirst("python.exe");
							}
							String[] cmdarray = new String[]{};
							cmdarray = pgmArguments.toArray(cmdarray);

							theProcessBuilder = new ProcessBuilder(cmdarray);
							// Above MSGLEVEL 3 the full command is logged, with any argument
							// containing ebp.password replaced by a masked value.
							if (theJob != null && theJob.jobMsglevel1 > 3) {
								String aMsg = "$HASP001D EXECUTING \"";
								for (String oneParm : cmdarray) {
									if (oneParm.contains("ebp.password")) {
										oneParm = "-Debp.password=****";
									}
									aMsg += ("'" + oneParm + "' ");
								}
								aMsg += ("\"");
								EBP.log(false, msgPrintStream, "HCI001D", aMsg);
							}
							Map<String, String> env = theProcessBuilder.environment();

							// Set up redirection of stdio streams for this process
							InputStream sysin = null;
							PrintStream sysout = null;
							PrintStream syserr = null;
							// The child process sees the job id, job name and step name through
							// HCI variables, and HCIPASSWORD only when the job card has a
							// password.
							env.put("HCI", "EBP");
							env.put("HCIJOBID", "JOB " + jobInput.getJobId());
							env.put("HCIJOBNAME", jobInput.getJobName());
							env.put("HCISTEPNAME", step.stepName);
							if (theJob.getJobPassword() != null) env.put("HCIPASSWORD", theJob.getJobPassword());


							// Any program whose name contains sort gets a SyncSort JCL fragment
							// built from the step's symbols before launch.
							if ( step.stepPgm.toLowerCase().contains("sort")){
								//create fragment for sync sort
								createSyncSortJCLFile(step,allSymbols);
								} 

							if (!CLASSPATH.isEmpty())
								env.put("CLASSPATH", CLASSPATH);
							theProcessBuilder.directory(new File(workingDirectory));
							Thread sysinThread = null;
							Thread sysoutThread = null;
							Thread syserrThread = null;
							exitValue = null;
							try {
								// Streams are wired after start. SYSIN is piped into the process,
								// or its stdin is closed so it sees end of input. Stdout and
								// stderr are copied to the step's SYSOUT and SYSERR when those
								// exist.
								theProcess = theProcessBuilder.start();
								sysin = jobOutput.getInputStream(step.stepName, "SYSIN");
								if (sysin != null) {
									sysinThread = Utils.pipe(sysin, theProcess.getOutputStream());
								}
								else
									try { theProcess.getOutputStream().close(); } catch (Exception ignored) {}
								sysout = jobOutput.getPrintStream(step.stepName, "SYSOUT");
								if (sysout != null) {
									sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout);
								}
								syserr = jobOutput.getPrintStream(step.stepName, "SYSERR");
								if (syserr != null) {
									syserrThread = Utils.pipe(theProcess.getErrorStream(), syserr);
								}
							} catch (IOException e) {
								// A launch failure ends the job: locks are released, the step and
								// job become -2, and no further steps run.
								EBP.log(true, msgPrintStream, "HCI128E", getJobId(), theJob.jobName, step.stepName, step.stepPgm);
								EBP.log(true, msgPrintStream, "HCI128S", e.getMessage());
								releaseLocks(theJob);
								hasJobAbended = true;
								exitValue = -2;
								jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
								keepGoing = false;
								theProcess = null;
							}

							// Polls every EBP.JobStepDelay until getStepReturnCode yields a value;
							// an interrupt stops the job and raises the job RC to at least 16.
							while (keepGoing && getStepReturnCode() == null) {
								try {
									Thread.sleep(EBP.JobStepDelay);
								} catch (InterruptedException e) {
									EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
									if (Thread.interrupted())
										theProcess.destroy();
									keepGoing = false;
									if ((exitValue = 16) > highestJobRC) {
										highestJobRC = exitValue;
									}
								}
							}
							if (theProcess != null) {
								try {
									// Waiting for the process and every pipe thread makes the
									// spool output complete before the RC is read and dispositions
									// run.
									theProcess.waitFor();
									if (sysinThread != null)
										sysinThread.join();
									if (sysoutThread != null)
										sysoutThread.join();
									if (syserrThread != null)
										syserrThread.join();
								} catch (InterruptedException e) {
									EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
								}
							}
							step.stepRC = getStepReturnCode();
							finishedDebugging();
						}

						if (step.stepRC == 0) {
							// Comment cards are logged, and passed to faqsService when set, only
							// when the step ended with RC 0.
							for (String comment : step.commentCards) {
								EBP.log(true, "HCI00CI", new Object[]{jobName + " " + step.stepName + " " + comment});
								if(faqsService != null){
									faqsService.handleMessage(comment);
								}
							}								
						}

						// RC 201 gets an extra abend message, stored as the job's last message,
						// plus a divide-exception notice.
						if (step.stepRC == 201) {
							String msg = EBP.log(true, msgPrintStream, "HCI112I", jobInput.getJobId(), jobInput.getJobName(), "ABEND");
							jobInput.setLastMessage(msg);
							EBP.log(true, msgPrintStream, "HCI001E", "The system detected a fixed-point divide exception (System Completion Code=0C9) for job name " + jobInput.getJobName() + " at step " + step.stepName);
						}

						if (theJob != null) {
							// An RC of zero or above applies the normal disposition to each DD; a
							// null or negative RC applies the abnormal one and abends the job.
							if (step.stepRC != null && step.stepRC >= 0) {
								for (DDCard aDD : step.stepDDs) {
									if (aDD.carryOutDisposition(false, true))
										if (theJob.jobMsglevel2 > 0)
											EBP.log(false, msgPrintStream, "HCI132E", step.stepName, aDD.getDDName(), aDD.ddDSN);
								}

								if (theJob.jobMsglevel2 > 0)
									EBP.log(true, msgPrintStream, "HCI136I", getJobId(), theJob.jobName, step.stepName, "" + step.stepRC);
							} else {
								for (DDCard aDD : step.stepDDs) {
									if (aDD.carryOutDisposition(false, false))
										if (theJob.jobMsglevel2 > 0)
											EBP.log(false, msgPrintStream, "HCI132E", step.stepName, aDD.getDDName(), aDD.ddDSN);
								}

								if (theJob.jobMsglevel2 > 0) {
									// Formats the RC in uppercase hex after S, with at least three
									// digits; a negative value shows its 32-bit form, so -2 gives
									// SFFFFFFFE.
									abendValue = String.format("S%03X", step.stepRC);
									EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, step.stepName, abendValue);
								}
								hasJobAbended = true;
								jobOutput.setReturnCode(highestJobRC = step.stepRC = -2);
							}
						}
					}
					// DDs connected above are disconnected once the program is done, whether it
					// ran, was not found or failed to launch.
					disconnectDDs(step.stepName, step.stepDDs);

					// For JCS, a step RC of 16 or more becomes the job return code.
					if (JobCard.Flavor.JCS == theJob.jobFlavor && step.stepRC >= 16)
						jobOutput.setReturnCode(highestJobRC = step.stepRC);

					// Build assigns
					if (JobCard.Flavor.JCS == theJob.jobFlavor) {
						handleASSGNPrinterPunchCards(step);
						// Handle queue card(s)
						Set<File> stepPoolFiles = new HashSet<>();
						// Each step assignment other than SYSOUT and SYSERR gets the queue cards
						// matching its SYSnnn DD: PUN cards only for punch-assigned DDs and LST
						// cards only for printer-assigned ones. Its files then join the spool file
						// set.
						for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
							sa.setStepCommentName(step.stepCommentName);
							if (!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") && !sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT"))
							{
								for (DDCard ddCard : step.stepDDs) {
									if (ddCard.getDDName().equalsIgnoreCase(sa.getStepAssignDDName()) && ddCard.isSYSnnnPrinterOrPunchDDCard()) {
										List<QueueCard> queueCards = new ArrayList<>(step.getQueueCards());
										queueCards.removeIf(qc -> qc.getQueueType() == QueueCard.QueueType.PUN && !ddCard.hasSYSnnnPunchAssigned);
										queueCards.removeIf(qc -> qc.getQueueType() == QueueCard.QueueType.LST && !ddCard.hasSYSnnnPrinterAssigned);
										queueCards.forEach(qc -> sa.addQueueCard(qc));
									}
								}
								stepPoolFiles.addAll(sa.getAbsolutePathsAsFiles());
							}
						}
						try {
							for (QueueCard qc : step.getQueueCards()) {
								if (qc.getDestination() != null) {
									ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
									// Empty spool files are left out of each destination dispatch.
									List<File> spoolFiles = stepPoolFiles.stream().filter((sp) -> sp.length() != 0).collect(Collectors.toList());
									dispatcher.handleDest(qc.getDestLibraryFile(Arrays.asList(JCLLib)),
											spoolFiles,
											qc.createParameterMap(),
											EBP.getHome(),
											String.valueOf(theJob.jobID));
								}
							}
						} catch (Exception e) {
							// Dispatch errors are only logged and do not change the job RC.
							EBP.log(true, "HCI001E", new Object[]{"Exception occured when trying to handle the LST queue " + e.getMessage()});
						}
					}
				}
				}
			}
		}

		catch (Throwable t)
		{
			// Any unexpected error stops the step loop, disconnects the current step's DDs,
			// releases all locks and makes execute return 32.
			EBP.log(true, msgPrintStream, "HCI002E", "EXCEPTION WHEN PROCESSING " + theJob.getJobName());
			t.printStackTrace();
			if (stepInProcess != null)
				disconnectDDs(stepInProcess.stepName, stepInProcess.stepDDs);
			releaseLocks(theJob);
			highestJobRC = 32;
		}

		if (theJob != null && theJob.jobMsglevel2 > 0)
			EBP.log(false, msgPrintStream, "HCI006I");
		// If the job ends normally, log the declared comments
		if (highestJobRC == 0 || highestJobRC == -4 && faqsService != null) {
			for (String comment : theJob.comments) {
				EBP.log(true, "HCI00CI",new Object[]{jobName + ":"+ comment});
				if (faqsService != null)
					faqsService.handleMessage(comment);
			}
		}

		execStatus = JCLJobInterpreter.Status.AFTER;
		// For JCS jobs with a POWER VSE user value, the final RC is passed to the extension
		// dispatcher.
		if (theJob != null && JobCard.Flavor.JCS == theJob.jobFlavor && jobInput.getPowerVSEUserValue() != null) {
			ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
			dispatcher.handlePowerVSEUser(jobName, highestJobRC, jobInput.getPowerVSEUserValue(), EBP.getHome());
		}
		return (highestJobRC);
	}

}
