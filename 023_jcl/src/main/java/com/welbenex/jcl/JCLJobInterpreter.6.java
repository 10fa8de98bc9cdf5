package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.SYNCSORT;
import com.welbenex.pgm.Utils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Runs one parsed job by walking its steps in order and starting each step's program as a child
 * process. Return codes used here: -4 means no step has run yet, -2 is an abend, -1 is a step that
 * did not run because of COND or IF/THEN/ELSE, and -3 makes a step be skipped without any logging.
 */
public class JCLJobInterpreter extends JobInterpreter  {
	private static String javadebugjobstep;
	private static Integer stepDebugPort = null;
	private static String debugStepName = null;

	public boolean hasJobAbended;
	public boolean hasJobCondTriggered = false;
	private boolean keepGoing;
	public int highestJobRC;

	private Status execStatus;
	
	// contains the JCL cards for the job
	public LinkedList<String> jclCards;

	// job symbols
	private NameValue jobSymbols = null;

	// The step in process when the exception occurs
	private StepCard stepInProcess = null;

	private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();
	
	private ProcessArgumentHandler processArgumentHandler = new ProcessArgumentHandler();

	DDCardHandler ddCardHandler = null;
	
	boolean isJava;
	
	public enum ProcCheckStatus { EXPANDED, MISSING, MISSINGKEEPGOING; }
	
    private enum Status { BEFORE, DURING, AFTER }

	/**
	 * Always sets execStatus to AFTER before returning. The JOBLIB lock path returns -1 when
	 * acquireLocks gives -1, and -2 for any other nonzero lock result. Otherwise the result is the
	 * job's highest return code, which is forced to -2 on an abend that the user did not force.
	 */
	@Override
	public int execute() {
		String abendIndFile = null;
		stepInProcess = null; // initialize to null before start
		jobInput.setLastMessage("");
	    execStatus = Status.DURING;
		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		jobName = jobInput.getJobName();
        if (stepDebugPort != null) {
        	if (javadebugjobstep != null && ! javadebugjobstep.trim().isEmpty() ) {
        	    EBP.log(true, msgPrintStream, "HCI00CI", "Java debug enabled on port " + stepDebugPort + " - stopping only on step " + javadebugjobstep);
        	}
        	else {
        	    EBP.log(true, msgPrintStream, "HCI00CI", "Java debug enabled on port " + stepDebugPort);
        	}
        }
        
        boolean multiJobContextAbend = false;
        // Keeps the worst result across multi-job contexts. Once it holds -2 it is never replaced,
        // so a later context that ends cleanly cannot hide an earlier abend.
        int highestJobRCAll = -4;
		try {
		    // The user named on the JOB card wins over the submitter. When the card names no user,
		    // the submitter is copied onto the card so that both sides agree.
		    if (theJob.getJobUser() != null) {
		        jobInput.setOwnerUser(theJob.getJobUser());
		    } else {
		        if (jobInput.getOwnerUser() != null) {
		            theJob.setJobUser(jobInput.getOwnerUser());
		        }
		    }
			// STEP0-test locks for any JOBLIBs.
			if (theJob.jobDDs != null && theJob.jobFlavor == JobCard.Flavor.JCL) {
				int lockRC = ddCardHandler.acquireLocks("JOBLIB", theJob.jobDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups(), jobInput.getJobMsgClass(), msgPrintStream);
				if (lockRC != 0) {
					// A -1 from acquireLocks returns -1 without marking the job abended. Any other
					// nonzero value abends the whole job with -2 before any step runs.
					if (lockRC == -1) {
						releaseLocks(theJob);
						execStatus = Status.AFTER;  // Set the execution state after the abend code route
			            highestJobRC = -1;
						return highestJobRC;
					}
					releaseLocks(theJob);
					EBP.log(true, msgPrintStream, "HCI137I", this.getJobId(), this.getJobName(theJob), "JOBLIB", "S0C0");
					execStatus = Status.AFTER;  // Set the execution state after the abend code route
					hasJobAbended = true;
					highestJobRC = -2;
					jobOutput.setReturnCode(highestJobRC);
					return highestJobRC;
				}
			}
			// SET cards are applied lazily, in card-number order, as the steps are reached. That
			// is why the iterator is kept across every step and every context instead of being
			// restarted for each step.
			Iterator<SetCard> lockStepSets = null;
			SetCard nextJobSetCard = null;
			if (theJob.jobSets != null) {
				lockStepSets = theJob.jobSets.iterator();
				nextJobSetCard = lockStepSets.next();
			}
			String restartAtStep = getRestartStep(theJob);
			// Only the first restart point is recorded, so a value that is already set is not
			// overwritten.
			if (jobInput.jobRestartStepname == null) {
			    jobInput.jobRestartStepname = restartAtStep; // Initial setting of step to be restarted at
			}
			jclMultiJobHandler.handleJob(theJob);
			// Every context starts with a fresh return code and a fresh abend flag. An abend
			// carried over from the previous context is first saved in multiJobContextAbend so
			// that the job still ends as abended.
			for (List<StepCard> stepCardsInContext : jclMultiJobHandler.getStepContexts(theJob)) {
				ListIterator<StepCard> sci = stepCardsInContext.listIterator();
				if (hasJobAbended && jclMultiJobHandler.isMultiJobContext())
					multiJobContextAbend = true;
				jobOutput.setReturnCode(0);
				highestJobRC = -4;
				hasJobAbended = false;
				
				// Print the previous job step history
				jobControlSystem.printPreviousJobStepHistory(msgPrintStream, jobInput);
				
				// keepGoing is only ever set to false in this method, after the program failed to
				// start or the wait was interrupted. Once it is false, all remaining steps in
				// every context are left unprocessed.
				while (keepGoing && sci.hasNext()) {

					StepCard step = sci.next();
					jobOutput.setStepProcessId(-1);
	                if (step.isProcSkippable) { //skip proc end card
	                    continue;
	                }
	                stepInProcess = step;
					stepName = step.stepName;
					
					if (JobCard.Flavor.JCS == theJob.jobFlavor) {
						checkForOutfilPUN(theJob, step);
						// For JCS jobs, a return code of 16 or more, or an abend, stops the rest
						// of the context before the next step is looked at.
						if (highestJobRC >= 16 || hasJobAbended || highestJobRC == -2) {
						    break;
						}
					} else {
					    if (theJob.jobIfThenElses != null) {
		                    theJob.jobIfThenElses.forEach(ifElseStmt -> ifElseStmt.setCurrentContext(null));
					    }
					}

					// STEPn> if restart > step ; skip;
					if (restartAtStep != null && ! restartAtStep.startsWith(step.stepName)) {
					    if (step.stepRC == null) { // JCS #JCS RESTART causing steps to be run without stepRC... set to 0;
					        step.stepRC = 0;
					    }
						continue;
					}
					if (JobCard.Flavor.JCS == theJob.jobFlavor && step.isStepWithPause()) {
					    jobInput.setLastMessage("Job paused on step " + Objects.toString(step.stepCommentName, stepName));
	                    jobInput.setCheckpointed(); // Checkpoint the job input object before jumping into the step pause
					    waitForUnpause(jobInput);
					    // A cancel during the pause sets both the step and the job to 16. The step
					    // is therefore not run, and the JCS check at the top of the loop ends the
					    // context on the next step.
					    if (jobInput.isCanceled()) {
					        // If the job has been canceled during the pause, set the step return code to 16 to stop 
					        // any further processing of the job.  
					        highestJobRC = 16;  // Bring
					        step.stepRC = 16;   // ... to a stop
					    }
					}
					
					ddCardHandler.updateStepDDsWhenAssignToReader(step);

					// STEP1-build JCL/JCS symbols per the job and step (exec and proc)
					while (nextJobSetCard != null) {
						NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
		                if (theJob.jobFlavor == JobCard.Flavor.JCS) {
		                    allSymbols.setJobType(NameValue.JobType.JCS);
		                }
						// Stops at the first SET card that comes at or after this step. That card
						// is left for a later step.
						if (nextJobSetCard.cardNumber() >= step.cardNumber())
							break;
						if (nextJobSetCard.executeSetStatements(allSymbols)) {
							theJob.jobJCLSymbols = nextJobSetCard.execute(allSymbols).append(theJob.jobJCLSymbols).trim();
						}
						if (lockStepSets.hasNext())
							nextJobSetCard = lockStepSets.next();
						else {
							nextJobSetCard = null;
						}
					}
					NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, jobSymbols);
		               if (theJob.jobFlavor == JobCard.Flavor.JCS) {
	                       allSymbols.setJobType(NameValue.JobType.JCS);
	                   }
					NameValue stepNameSymbol = allSymbols.get("STEPNAME");
					if (stepNameSymbol != null) {
					    stepNameSymbol.set(stepName);
					}

					ProcCard origStepProc = null;
					String procStepName = null;
					if (step.stepProc != null) {
						ProcCheckStatus rslt = null;

						boolean isIFTHEN = step.isEmbedded();
						IfThenElseCard embeddedIfElse = step.getEmbeddedIn();
						procStepName = step.stepName;
						boolean isExpandedProc = false;
						// A PROC can call another PROC, so expansion repeats until the step no
						// longer points at a PROC. A missing PROC abends the job with -2 and
						// leaves the loop without expanding.
						while (step.stepProc != null) {
							// STEP2 - setup PROCSTEPS
							if (step.expandedProc == null) {
								LinkedList<String> errorList = new LinkedList<>();
								rslt = this.check1Proc(step.stepProc, theJob, step, errorList, true);
								if (rslt == ProcCheckStatus.MISSING) {
									hasJobAbended = true;
									step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
									EBP.log(true, msgPrintStream, "HCI301E", step.stepProc);
									break;
								}
							}
							step = this.expand1Proc(theJob, step, sci, allSymbols);
							if (embeddedIfElse != null) {
							    step.setEmbeddedIn(embeddedIfElse);
							}
							isExpandedProc = true;
						}
						// Moves the iterator past the element that expand1Proc handled, so the
						// expanded step is not visited twice.
						if (isExpandedProc) {
						    sci.next();
						}
						
						debugStepName = step.stepName;
						if (rslt != null && rslt == ProcCheckStatus.MISSING)
							continue;
                        if (isIFTHEN) {
                            origStepProc = (ProcCard) step.getContainedIn(); // Set the location of the original PROC so it can be reverted
                                                                             // to and make then referenced steps skippable.
                        }
					}
					else {
					    // Replaces the list element with a copy of the step built with the current
					    // symbols, keeping the list and the running step the same object.
					    step = new StepCard(step, allSymbols);
					    sci.remove();
					    sci.add(step);
					    debugStepName = step.stepName;
					}

					// JCL STEP -> RESTARTING
					if (restartAtStep != null) {
						// The restart name is compared as a prefix. Once the first matching step
						// is reached, the name is cleared so that every later step runs normally.
						if (step.stepName.startsWith(restartAtStep) == false)
							continue;
						EBP.log(false, msgPrintStream, "HCI006I");
						EBP.log(false, msgPrintStream, "HCI006I");
						EBP.log(true, msgPrintStream, "HCI167I", this.getJobId(), this.getJobName(theJob), restartAtStep);
						restartAtStep = null; // reset restartAtStep now as we start from this step
					}
                   
					boolean isGotoEmbedded = false;
				       if (theJob != null && theJob.jobIfThenElses != null) {
				          isGotoEmbedded = theJob.jobIfThenElses.stream().filter(card -> card.isGoto()).anyMatch(card -> card.isEmbedded());
				       }
	                   if (jclMultiJobHandler.isMultiJobContext() && theJob.jobIfThenElses != null) {
	                       theJob.jobIfThenElses.stream().forEach(c -> c.resetResults());
	                   }
					// Set the IF/THEN/ELSE symbols so that the step can be checked for executability
					if (step.isEmbedded()  || isGotoEmbedded) {
					    allSymbols = setIFElseSymbols(theJob, stepCardsInContext, step, allSymbols);
					}

					try {
						if (step.isExecutable(allSymbols) == false) {
							if (theJob != null && theJob.jobMsglevel2 > 0) {
								EBP.log(false, msgPrintStream, "HCI006I");
								EBP.log(true, msgPrintStream, "HCI161I", this.getJobId(), Objects.toString(jclMultiJobHandler.stepContextMap.get(step.stepName), theJob.jobName), step.stepName);
							}
							step.stepRC = -1; // The step is not executed due to the COND or other logic.
							// When a conditional block skips a step expanded from a PROC, every
							// job step named "<proc step>.<inner step>" is also marked skippable
							// with -1, so the rest of that PROC does not run.
							if (origStepProc != null && step.getEmbeddedIn() != null) { // The Step has been EMBEDDED!
							    for (StepCard procSC : origStepProc.procSteps) {
							        for (StepCard sc : theJob.jobSteps) {
							            if (Objects.equals(procStepName + "." + procSC.stepName, sc.stepName)) {
							                sc.makeStepSkippable();
							                sc.stepRC = -1;  // Not executed due to the IFTHEN/ELSE condition.
							            }
							        }
							    }
	                            EBP.log(true, msgPrintStream, "HCI162I", this.getJobId(), theJob.jobName, origStepProc.procLabel);
							}
							continue;
						}
					}
					catch (IllegalArgumentException e) {
	                      step.stepRC = -2; // Set the step's return code to abend
	                      hasJobAbended = true;
	                      highestJobRC = step.stepRC;
	                      jobOutput.setReturnCode(highestJobRC);
					      continue;
					}
					theProcessBuilder = null;
					theProcess = null;

					// A step that checks for an abend is run even after an abend
					if (step.isStepAbendCheck()) {
						step.setStepCond(StepCard.StepCardCondOperator.EVEN);
					}

					// The step starts at 0 only while the job is healthy, and for JCS only while
					// the job return code is below 16. Otherwise it is marked -2, and the COND
					// tests below can still change it.
					if (hasJobAbended == false && jobOutput.getReturnCode() != -2 && (JobCard.Flavor.JCS != theJob.jobFlavor || jobOutput.getReturnCode() < 16)) {
						step.stepRC = 0;
					} else {
						step.stepRC = -2; // Set the step's return code to Abend
					}
					// Any step with no program abends the job, except a POWER dummy step.
					if (step.stepPgm == null && step.isPWRDummyStep() == false) {
						hasJobAbended = true;
						step.stepRC = -2; // Set the step's return code to abend
						highestJobRC = step.stepRC;
						jobOutput.setReturnCode(highestJobRC);
					}
					if (hasJobCondTriggered || testJobLevelCOND(theJob, step)) {
					    step.stepRC = -1;
					}
					else {
					    testStepCOND(theJob, step);
					}
					// -3 skips the step without running it and without the "not run" messages.
					if (step.stepRC == -3) {
					    continue;
					}
					if (step.stepRC != -2 && step.stepRC != -1) {
						if (step.stepRC == 0) {
						    if (step.isPWRDummyStep()) {
						        handleVSEPWRStep(theJob, step);
						        continue;
						    }
						    boolean isStepPGMSort = ("SORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "SYNCSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "HSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")));
						    boolean copySortinDcbToSortout = false;
						    DDCard sortinDDCard = null;
						    DDCard sortoutDDCard = null;
	                        // Finds SORTIN and SORTOUT in one pass and stops as soon as both are
	                        // found. When a DD name is repeated, the first one wins only if the
	                        // other name is already known.
	                        if (isStepPGMSort) {
	                            int sortinIndex = -1; 
	                            int sortoutIndex = -1;
	                            for (int i=0; i < step.stepDDs.size(); i++) {
	                                final DDCard ddCard = step.stepDDs.get(i);
	                                if ("SORTIN".equalsIgnoreCase(ddCard.ddName)) {
	                                    sortinIndex = i;
	                                    if (sortoutIndex > -1) {
	                                        break;
	                                    }
	                                } else if ("SORTOUT".equalsIgnoreCase(ddCard.ddName)) {
	                                    sortoutIndex = i;
	                                    if (sortinIndex > -1) {
	                                        break;
	                                    }
	                                }
	                            }
	                            if (sortinIndex > -1 && sortoutIndex > -1) {
	                                sortinDDCard = step.stepDDs.get(sortinIndex);
	                                sortoutDDCard = step.stepDDs.get(sortoutIndex);
	                                // The SORTIN record format is copied only to a NEW SORTOUT
	                                // that sets no LRECL, no protocol and no RECFM. The copy is
	                                // made after fixFilesOfStep and acquireLocks, just before the
	                                // DCBs are saved.
	                                if (sortoutDDCard.ddDispStatus == Disp.NEW && (sortoutDDCard.ddDCB.getLrecl() == null && (sortoutDDCard.ddDCB.getProtocol() == null || sortoutDDCard.ddDCB.getProtocol().isBlank()) && sortoutDDCard.ddDCB.getRecordFormat() == null)) {
	                                    copySortinDcbToSortout = true;
	                                }
	                            }
	                        }
		                      EBP.log(false, msgPrintStream, "HCI006I");
						    // Add the JES assigns and the translation of steps to assigns
		              jobControlSystem.fixFilesOfStep(msgPrintStream, jobInput, theJob, step);
						    // Test for an attempt to run the job while it is locked and handle
							int lockRC = ddCardHandler.acquireLocks(step.stepName, step.stepDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups(), jobInput.getJobMsgClass(), msgPrintStream);
						    if (copySortinDcbToSortout) {
						        sortoutDDCard.ddDCB.setLrecl(sortinDDCard.ddDCB.getLrecl());
						        sortoutDDCard.ddDCB.setProtocol(sortinDDCard.ddDCB.getProtocol());
						        sortoutDDCard.ddDCB.setRecordFormat(sortinDDCard.ddDCB.getRecordFormat());
						    }
					        ddCardHandler.saveDDCardDCB(step.stepDDs);
							if (lockRC != 0) { // We do not have the necessary locks
								// On -1 the job returns at once, unless it is in a multi-job
								// context. In that case the step is marked -2 and goes on through
								// the normal post-step path.
								if (lockRC == -1) {
									releaseLocks(theJob);
									execStatus = Status.AFTER;  // Set the execution state after the abend code route
									hasJobAbended = true;
									highestJobRC = -2;
									jobOutput.setReturnCode(highestJobRC);
									if (jclMultiJobHandler.isMultiJobContext() == false)
									    return highestJobRC;
						            hasJobAbended = true;
	                                step.stepRC = -2;
	                                highestJobRC = step.stepRC;
	                                jobOutput.setReturnCode(step.stepRC);
								} else { // Add a dummy assign for the JOB abend step
									jobOutput.addDummyAbendStepAssign(Optional.ofNullable(stepName).orElse("STEP01"));
									hasJobAbended = true;
									step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
							        attachErrorMessageToStep("SYSERR", step);
							        // Clean up the CADynam GDG references of the step
							        if (step.stepDDs != null) {
							            step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(dd -> dd.disconnectDDCardWithGDGCaDynam());
							        }
						            if (jclMultiJobHandler.isMultiJobContext() == false) {
						                EBP.log(true, msgPrintStream, "HCI137I", this.getJobId(), this.getJobName(theJob), step.stepName, "");
						                continue;
						            }
								}
							}
							if (theJob != null && theJob.jobMsglevel2 > 0) {
								EBP.log(true, msgPrintStream, "HCI135I", this.getJobId(), Objects.toString(jclMultiJobHandler.stepContextMap.get(step.stepName), theJob.jobName), step.stepName);
								jobInput.setJobCurrentStep(step.stepName);
								if (JobCard.Flavor.JCL == theJob.jobFlavor) {
									jobInput.save();
								}
							}
							// STEP 4-3-0
							// expand JCL Symb -> Resolve DD
							NameValue allSyms = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, allSymbols);
							LinkedList<String> pgmArguments = new LinkedList<>();
							if (step.stepDDs != null) {
								
								if (isStepPGMSort) {
                                    step.stepDDs.removeIf(DDCard::isStandardLabelDDCard);
    								handleSortinAndSortoutCaDynamCards(step);
								}
								if (JobCard.Flavor.JCS == theJob.jobFlavor && customVitecCADYNAM(step.stepDDs)) {
								    handleCADYNAMSameGDGFile(step);
								}
								final List<String> systemEnvArgs = connectDDs(theJob, step.stepName, allSyms, step.stepDDs, Objects.toString(step.stepPgm, ""), jobInput, jobOutput);
								if (JobCard.Flavor.JCS == theJob.jobFlavor) {
									final List<String> vseSpecificArguments = addAdditionalArgumentForJCSDDCards(theJob, step);
	                                pgmArguments.addAll(vseSpecificArguments);
								}
	                            if (JobCard.Flavor.JCL == theJob.jobFlavor) {
	                                String concatenatedSYSINFilesParam = getConcatenatedSYSINSources(step);
	                                if (concatenatedSYSINFilesParam != null && ! concatenatedSYSINFilesParam.trim().isEmpty()) {
	                                   pgmArguments.add("-Debpsysin=" + concatenatedSYSINFilesParam);
	                                }
	                            }
								
								pgmArguments.addAll(addHourglassArguments(step.stepDDs));
								pgmArguments.addAll(systemEnvArgs);
							}
							if (theJob != null && (theJob.jobMsglevel2 >= 4
									|| jobInput.currentJobControlType == JobInput.JobControlType.JOBCONTROLRESTART)) {
								ddCardHandler.printDebugDDCardsInfo(step.stepDDs, msgPrintStream);
							}
							this.applyProgramAliases(step);
							pgmArguments = findPgmInLibs(step.stepPgm, theJob.jobLib, step.stepLib, pgmArguments);
							// When the program cannot be found in JOBLIB or STEPLIB the step is
							// abended, and step debugging is turned off for the rest of the job.
							if (pgmArguments == null) {
								EBP.log(true, msgPrintStream, "HCI128E", this.getJobId(), this.getJobName(theJob), step.stepName, step.stepPgm);
								hasJobAbended = true;
								step.stepRC = -2;
								String errMsg = String.format(EBP.getMessage("HCI128E"), this.getJobId(), this.getJobName(theJob), step.stepName, step.stepPgm);
						        attachErrorMessageToStep("SYSERR", step, errMsg);
								highestJobRC = step.stepRC;
								jobOutput.setReturnCode(step.stepRC);
								stepDebugPort = null;
								jobInput.setDebugPort(null);
							}
						    if (JobCard.Flavor.JCS == theJob.jobFlavor) {
						        for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
						            sa.setStartDate(new Date());
						        }
						    }
						 isJava = false;
						    // Only a step still at 0 is started. pgmArguments cannot be null here
						    // because a null result above sets the return code to -2.
						    if (step.stepRC == 0) {
						        isJava = pgmArguments.get(0).endsWith("java");
								if (isJava) {
									// STEP 4-3-1
									abendIndFile = processArgumentHandler.addJavaArguments(theJob, this.getJobName(theJob), step, pgmArguments);
								} else {
									// For programs that are not Java, -D...recfm=lseq options are
									// removed, since they only mean something to the Java runtime.
									pgmArguments.removeIf(Pattern.compile("^\\-D[A-Za-z0-9$]+\\.recfm=lseq").asPredicate());
								}
								// STEP 4-3-2/4-3-5 set SYSIN/OUT/ERR
								// resolve step parms
								pgmArguments = setStepParmArgument(step, pgmArguments);
								String CLASSPATH = processArgumentHandler.addClassPath(theJob.jobLib, step.stepLib, pgmArguments);

								// Take (if present) the job class checkpoint/restart command
								JobClass jc = jobInput.getJobClass();
								// A job that was suspended gets the class restart command, and any
								// other job gets the checkpoint command.
								if (jc != null) {
								    if (jobInput.wasSuspended()) {
        								restartCommand(jc.getRestartCommand(), pgmArguments, theJob.jobMsglevel2>=4);
								    }
								    else {
								        checkpointCommand(jc.getCheckpointCommand(), pgmArguments, theJob.jobMsglevel2>=3); 
								    }
								}
								
								// STEP 4-3-6 prepare execution - java or binary
								if (pgmArguments.get(0).toLowerCase().endsWith(".py") &&
									System.getProperty("os.name").toLowerCase().indexOf("win") >= 0){
								    pgmArguments.addFirst("python.exe");
								    }
								
								String[] cmdarray = new String[0];
								cmdarray = pgmArguments.toArray(cmdarray);

								theProcessBuilder = new ProcessBuilder(cmdarray);
								String aMsg = "$HASP001D AUDIT: EXECUTING \"";
								for (String oneParm : cmdarray) {
									// Any argument that contains ebp.password is masked in the
									// audit message. The real value is still passed to the
									// process.
									if (oneParm.contains("ebp.password")) {
										oneParm = "-Debp.password=****";
									}
									aMsg = aMsg + "'" + oneParm + "' ";
								}
								aMsg = aMsg + "\"";
								EBP.log(false, msgPrintStream, "HCI001D", aMsg);

								Map<String, String> env = theProcessBuilder.environment();
								InputStream sysin = null;
								PrintStream sysout  = null, syserr = null;

								// STEP 4-3-7 setup process ENV VARs
								// e.g. HCI HCIJOBID HCIJOBNAME HCISTEPNAME CLASSPATH (java)
								env.put("HCI", "EBP");
								env.put("HCIJOBID", "JOB " + jobInput.getJobId());
								env.put("HCIJOBNAME", jobInput.getJobName());
								env.put("HCISTEPNAME", step.stepName);

								// Create the SYNCSORT JCL file
								if (step.stepPgm.toLowerCase().contains("syncsort")) {
								    SYNCSORT.createSyncSortJCLFile(step, allSymbols, workingDirectory, jclCards);
								}
								
								if(CLASSPATH.isEmpty() == false) {						
									env.put("CLASSPATH", CLASSPATH);
								}

								theProcessBuilder.directory(new File(workingDirectory));
								
								Thread sysinThread = null, sysoutThread = null, syserrThread = null;
								exitValue = null;
								
                                // The value is read once per step. The shutdown hook destroys the
                                // child when the server stops, unless jobs are set to continue
                                // after a server restart.
                                boolean continueJobAfterRestart = EBPConfig.continueJobsAfterServerRestart();

								Thread closeChildThread = new Thread() {
									@Override
									public void run() {
									    // Leave the child running when jobs continue after a server restart
									    if (! continueJobAfterRestart) {
                                            try {
                                                if (theProcess != null) {
                                                    theProcess.destroy();
                                                }
                                            }
                                            catch (Exception e) {
                                                System.out.println("Issue when executing shutdown hooks " + e.getMessage());
                                            }
									    }
									}
								};
								
								// STEP 4-3-8 Execute Program
								try {
									theProcess = theProcessBuilder.start();
								    long id = theProcess.pid(); 
								    jobOutput.setStepProcessId(id);
									Runtime.getRuntime().addShutdownHook(closeChildThread);
									// STEP 4-3-9 pipe IO.
									sysin = jobOutput.getInputStream(step.stepName, "SYSIN");
									if (sysin != null) {
										sysinThread = Utils.pipe(sysin, theProcess.getOutputStream());
									}
									else try { theProcess.getOutputStream().close(); } catch(Exception e){} // close the child's input so it does not wait for input that never comes
			
									sysout = jobOutput.getPrintStream(step.stepName, "SYSOUT");
									if (sysout != null) {
									    if (EBPConfig.getPipeFilter()) {
									        sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout, new StreamFilter());
									    } else {
									        sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout);
									    }
									}
									syserr = jobOutput.getPrintStream(step.stepName, "SYSERR");
									if (syserr != null) {
										syserrThread = Utils.pipe(theProcess.getErrorStream(), syserr);
									}
								} catch (IOException e1) {
									EBP.log(true, msgPrintStream, "HCI128E", this.getJobId(), this.getJobName(theJob),
											step.stepName, step.stepPgm);
                                    EBP.log(true, msgPrintStream, "HCI128S", e1.getMessage());
									releaseLocks(theJob);
									hasJobAbended = true;
									// A failure to start the program abends the job, stops all
									// further steps, and removes the shutdown hook because there
									// is no child to stop.
									exitValue = step.stepRC = -2;
									highestJobRC = step.stepRC;
									jobOutput.setReturnCode(highestJobRC);
									keepGoing = false;
									theProcess = null;
                                    Runtime.getRuntime().removeShutdownHook(closeChildThread);
								}
								// STEP 4-3-10 Execute program and wait for exit (-1) or JCL user abend

								int prevhighestJobRC = highestJobRC;
								// Polls until the step return code can be read. An interrupt
								// destroys the child, raises the job return code to at least 16,
								// and stops the job.
								while (keepGoing && getStepReturnCode(step.stepPgm) == null) {
									try {
										Thread.sleep(EBP.JobStepDelay);
									} catch (InterruptedException e1) {
									    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
									    if (Thread.interrupted()) { // stop child process when current thread is interrupted
									        theProcess.destroy();
									    }
										keepGoing = false;
                                        exitValue = 16;
										if (exitValue > highestJobRC)
											highestJobRC = exitValue;
									}
								}
								if (theProcess != null) {
    								try {
    									// Waits for the child and then for all three pipe threads,
    									// so every output is flushed before the return code is
    									// read and the DDs are disconnected.
    									theProcess.waitFor();
    									if (sysinThread != null) {
    										sysinThread.join();
    									}
    									if (sysoutThread != null) {
    										sysoutThread.join();
    									}
    									if (syserrThread != null) {
    										syserrThread.join();
    									}
    								} catch (InterruptedException e1) {
    								    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
    
    								}

								}
								// STEP 4-3-10-xxx get exit detail.
								step.stepRC = getStepReturnCode(step.stepPgm);									
								
								// COBOL return code check
								if (hasJobAbended && exitValue == 8 && theProcess.exitValue() == 1) {
								    File ddfile = jobOutput.getDDFile(step.stepName, "SYSERR");
								    if (checkCobolRC(ddfile, "1")) {
								        step.stepRC = exitValue = 1;
								        highestJobRC = prevhighestJobRC;
								        hasJobAbended = false;
								    }
								}
								
								Runtime.getRuntime().removeShutdownHook(closeChildThread);
								finishedDebugging();
						    }
                            // If the abend indication file has been generated disconnect the DDs of the step and jump to the end.
							boolean stepUserAbend = false; 
						    // A forced user abend skips the post-step handling, except for SORT
						    // programs. SORT steps still go through it with stepUserAbend set, so
						    // that stepGoodbye can report the abend.
						    boolean abendIsForcedByUser = handleAbendFile(step, abendIndFile, theJob); // Handle the abend
						    if (abendIsForcedByUser) {
						        if (! isStepPGMSort) {
						            continue;
						        }
						        else {
						            stepUserAbend = true;
						        }
						    }
		                    jobOutput.setStepProcessId(-1); // -1 to indicate that the previous process is complete
						    if (step.stepRC == 0) {
								// STEP 4-3-11 rename work dataset files.
					            if (isStepPGMSort && theJob.jobFlavor == JobCard.Flavor.JCS) {
					                step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(dd -> dd.handleSortOUTCADynam(true));
					            }
					            if (theJob.jobFlavor == JobCard.Flavor.JCS && customVitecCADYNAM(step.stepDDs)) {
					                step.stepDDs.stream().filter(DDCard::isDDCardWithGDGCaDynam).forEach(this::handleGdgCaDynamDD);
					            }

                                // Log Step Comments
					            for(String comment : step.commentCards) {
			                          EBP.log(true, "HCI00CI", new Object[] {jobName + " " + step.stepName + " " + comment});
					            }
						    }
							if (theJob.jobFlavor == JobCard.Flavor.JCS) {
								try {
									for  (QueueCard qc : step.getQueueCardsWithDest()) {
										qc.getDestLibraryFile();
									}
								} catch (IllegalArgumentException e1) {
								    // An invalid queue destination library sets the step to 8,
								    // even over a higher code, and raises the job return code to 8
								    // if it was lower.
								    step.stepRC = 8;
								    if (step.stepRC > highestJobRC) {
								        highestJobRC = 8;
								    }
								}
				            }

						    handleSORTNOABEND(theJob, step, isStepPGMSort, EBPConfig.sortABEND());

							// STEP 4-3-12 Goodbye 1st
							stepGoodbye(theJob, step, stepUserAbend);
							
							onStepExit(theJob, step);
						    
							// STEP 4-3-13/idle files //3-14 assign to PRINTER
							ddCardHandler.disconnectDDs(step, jobInput, jobOutput, msgPrintStream);
				            if (JobCard.Flavor.JCS == theJob.jobFlavor) {
		                        handleJCSPostStepProcessing(step, String.valueOf(theJob.jobID));
		                        // For JCS, a code of 16 or more, or -2, replaces the job return
		                        // code outright. Lower codes only raise it.
		                        if (step.stepRC < 16 && step.stepRC != -2) {
		                            if (highestJobRC < step.stepRC)
		                                highestJobRC = step.stepRC;
		                        } else {
		                            highestJobRC = step.stepRC;
		                            jobOutput.setReturnCode(highestJobRC);
		                        }
	                        }
							if (JobCard.Flavor.JCL == theJob.jobFlavor) {
			                        handleJCLPostStepProcessing(theJob, step, allSymbols);
			                        jobOutput.completedStep(step.stepName);
							}
							
							if (step.stepRC >= 0 && theJob.jobMsglevel2 > 0) {
								EBP.log(true, msgPrintStream, "HCI136I", this.getJobId(), this.getJobName(theJob), step.stepName, "" + step.stepRC);
							}
							
							handleSCC(theJob, step);
						}
						continue;
					}
					// Step Return Code is -1 or -2 - the step is not run
                    if (theJob != null && theJob.jobMsglevel2 > 0) {
                        EBP.log(false, msgPrintStream, "HCI006I");
                        EBP.log(true, msgPrintStream, 
                                (step.stepRC == -2) ? "HCI141I" : (hasJobCondTriggered ? "HCI190I" : "HCI142I"),
                                this.getJobId(), this.getJobName(theJob), step.stepName);
                    }
				} // End steps in one step context
				// A context that abends makes the overall result -2. That value then sticks,
				// because any later update needs highestJobRCAll to differ from -2.
				if (jclMultiJobHandler.isMultiJobContext() && highestJobRCAll != -2 && (highestJobRC == -2 || highestJobRC > highestJobRCAll))
					highestJobRCAll = highestJobRC;
			} // Move to next multi job context
		} catch (Throwable t) {
		    EBP.log(true, msgPrintStream, "HCI002E", "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
		    EBP.logError("Exception when processing job " + theJob.getJobName(), t);
			// A Throwable in the middle of a step disconnects that step's DDs and marks the step
			// and its assigns -2. The job is then abended.
			if (stepInProcess != null) {
			    ddCardHandler.disconnectDDs(stepInProcess, jobInput, jobOutput, msgPrintStream);
			    stepInProcess.stepRC = -2;
                handleSCC(theJob, stepInProcess);
			    // Set the step assign RC to match the step that caused this abend -2
	            for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepInProcess.stepName)) {
	                sa.setStepRC(-2);
	            }
			}
			String errMsg = Objects.toString(t.toString(), "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
			// Pick out the error message if it exists, if not go out with the string representation of the exception
			try {
			    // The first stack frame is appended where there is one. An empty stack trace makes
			    // the index fail, and the catch falls back to the plain exception text.
			    errMsg = t.toString() + " " + t.getStackTrace()[0];
			} catch (Exception e) {
			    errMsg = Objects.toString(t.toString(), "EXCEPTION WHEN PROCESSING " +theJob.getJobName());
			}
			jobInput.errorMessages.add(errMsg);
			releaseLocks(theJob);
			highestJobRC = -2;
			hasJobAbended = true;
		}
		jobOutput.setStepProcessId(-1);
		if (theJob != null && theJob.jobMsglevel2 > 0) {
			EBP.log(false, msgPrintStream, "HCI006I");
		}

        // Release the locked files on success, failure or cancellation of the job
        releaseLocks(theJob);

		// Because -2 is below every real code, an abend in an earlier context only wins here if
		// the last context also ended at -4 or -2.
		if (jclMultiJobHandler.isMultiJobContext() && highestJobRCAll > highestJobRC) {
			jobOutput.setReturnCode(highestJobRCAll);
			highestJobRC = highestJobRCAll;
		}
		// The current step is cleared and saved only when the job ends without any abend. An abend
		// not forced by the user always ends the job with -2.
		if (multiJobContextAbend == false && hasJobAbended == false) {
		    jobInput.setJobCurrentStep(null);
			jobInput.save();
		} else if (! jobOutput.userAbend) {
		    highestJobRC = -2;
		    jobOutput.setReturnCode(-2);
		}
		execStatus = Status.AFTER;  // Set the execution state after the abend code route
		onJobExit(theJob);

		
		return highestJobRC;
	}

}
