package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobGroup;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobInput.Remembered;
import com.welbenex.ebp.Resource;
import com.welbenex.persistence.JobPersistenceDB;
import com.welbenex.persistence.dto.ResourceLockDTO;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/* An EBP job interpreter that reads a JCL job and processes it, executes sequentially the programs defined in the job by the JCL parse tree. */
public class JCLJobInterpreter extends JobInterpreter {

    public enum ProcCheckStatus {
        EXPANDED,
        MISSING,
        MISSINGKEEPGOING
    };

    private enum Status {
        BEFORE,
        DURING,
        AFTER
    };

/* Environment variables and constants. */
    private static String javadebugport;
		private static String[] SystemLib = null;
		public static String[] JCLLib = null;
		public static String[] ClassLib = null;

 /* Information about the running program. */
    private static NameValue systemSymbols = null;

    public boolean hasJobAbended;

  	private boolean keepGoing;   // Set to false if the job needs to be stopped.

  	public int highestJobRC;

  /* Process Parameters that change with each job. */
  	private Status execStatus;

  /* Lists of cards and proc paths of the job. */

  	public LinkedList<String> jclCards;

  	public LinkedList<String> procPaths;

    public LinkedList<String> inaccessibleProcPaths;

  	private StepCard stepInProcess = null;

		private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();

  	DDCardHandler ddCardHandler = null;

  /* Type of job being run. */
  	boolean isJava;

    /* Determine whether the job can run now: parse it, check its schedule and lock its resources.
		 */
	  public static boolean canThisRun(JobInput inputJob) {
        if (SystemLib == null || JCLLib == null || ClassLib == null)
            JCLJobInterpreter.reloadConfig();

        // The parse tree and proc status are cached on the JobInput, so a job that was already
        // parsed with every proc expanded skips this whole block on later calls and only goes
        // through the schedule, group and lock checks again.
        JobCard theJob = (JobCard) inputJob.recall(Remembered.PARSETREE);
        ProcCheckStatus procCheckStatus = (ProcCheckStatus) inputJob.recall(Remembered.STATUS);

        if (theJob == null || procCheckStatus != ProcCheckStatus.EXPANDED) {
            EchoInputStream eis = null;
            JCLJobInterpreter tmp = new JCLJobInterpreter();

            try {
                // Card images are echoed into tmp.jclCards while the dataset is read; tmp exists
                // only to collect those cards and proc paths and to run checkProcs.
                eis = new EchoInputStream(new File(inputJob.getJobDatasetPath()), tmp.jclCards, "JCL".equals(inputJob.getJobType()), inputJob.getCharset());

            } catch (FileNotFoundException e) {
                inputJob.setAborted();
                inputJob.errorMessages.add("Can't find Input Dataset");
                inputJob.setLastMessage("Can't find Input Dataset");
                return false;
            }

            LinkedList<String> errorList = new LinkedList<>();

            String special = inputJob.getJobMsgClass();
            try {
                switch (JobInterpreter.getDialect(inputJob.getJobType())) {
                    case ZOS:
                        theJob = JCLParser.processJob(inputJob.getJobId(), eis, errorList);
                        break;

                    case VSE:
                        theJob = JCSParser.processJob(inputJob.getJobId(), eis, errorList, inputJob.getCharset(), inputJob.hasExplicitClass);
                        if (!Objects.toString(inputJob.getClassName(), "").trim().isEmpty() && inputJob.hasExplicitClass) {
                            theJob.jobClass = inputJob.getClassName();
                        }
                        break;

                    default:
                        theJob = null;
                        break;
                }
            } catch (Exception e) {
                theJob = null;
                inputJob.setLastMessage("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.errorMessages.add("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.setAborted();
                return false;
            }
            if (theJob == null) {
                inputJob.setLastMessage("Can't parse Input Dataset: " + (errorList.size() == 0 ? " File could not be read" : errorList.getLast()));
                inputJob.errorMessages.add("Can't parse Input Dataset");
                inputJob.setAborted();
                return false;
            }
            if (inputJob.isJobUpdated())
                theJob.setJobClass(inputJob.getClassName());

            // The first character of the message class selects a special run type: '_' for SCAN,
            // '+' for COPY, '-' for GENJCL and '=' for GENXML. Any other character leaves the
            // parsed run type as it is.
            if (special.charAt(0) == '_')
                theJob.setJobTypRun(JobCard.TypRun.SCAN);

            else if (special.charAt(0) == '+')
                theJob.setJobTypRun(JobCard.TypRun.COPY);

            else if (special.charAt(0) == '-')
                    theJob.setJobTypRun(JobCard.TypRun.GENJCL);

            else if (special.charAt(0) == '=')
                theJob.setJobTypRun(JobCard.TypRun.GENXML);
            
            // For a JCS job with a POWER name, that name replaces the JCL job name. Otherwise the
            // JCL job name is copied back onto the JobInput.
            if(EBP.JobType.JCS.name().equals(inputJob.getJobType()) && inputJob.getJobPWRName()!=null)
            	theJob.setJobName(inputJob.getJobPWRName());
            else
            	inputJob.setJobName(theJob.getJobName());    //from here on we want to use the Job name even if it is overriden by JCL.

            inputJob.setJobMsgClass(theJob.getJobMsgClass());

            try {
                procCheckStatus = tmp.checkProcs(theJob, errorList);
            }
            catch (Exception e) {
                theJob = null;
                inputJob.setLastMessage("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.errorMessages.add("Can't parse Input Dataset: " + Objects.toString(e.getMessage(), ""));
                inputJob.setAborted();
                return false;
            }

            // Results are remembered before the MISSING and error checks, so a job that is
            // cancelled below still has its cards, error list and status available.
            inputJob.remember(Remembered.ERRORLIST, errorList);
            inputJob.remember(Remembered.CARD, tmp.jclCards);
            inputJob.remember(Remembered.PROCPATH, tmp.procPaths);
            inputJob.remember(Remembered.INACCESSIBLEPROCPATH, tmp.inaccessibleProcPaths);
            inputJob.remember(Remembered.PARSETREE, theJob);
            inputJob.remember(Remembered.STATUS, procCheckStatus);

            if (procCheckStatus == ProcCheckStatus.MISSING) {
                // Error entries have the form "line:column:message", as in the "0:0:" entry added
                // for job groups. split(":", 3)[2] keeps only the message, even if it contains
                // colons itself.
                inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
                inputJob.setAborted();
                inputJob.errorMessages.addAll(errorList);
                EBP.cancelJob(inputJob);
                return false;
            }

            //Any errors in the JCL cancel the job, except if the job's COND has an EVEN parm.

            if ((theJob.jobCond == null || !theJob.jobCond.anyEVEN()) && anyErrors(errorList)) {
                inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
                inputJob.errorMessages.addAll(errorList);
                inputJob.setAborted();
                EBP.cancelJob(inputJob);
                return false;
            }

            // SCAN and COPY runs end here as finished and never execute a step.
            if (theJob.jobTypRun == JobCard.TypRun.SCAN || theJob.jobTypRun == JobCard.TypRun.COPY) {
                if (anyErrors(errorList))
                    inputJob.setLastMessage("JCL ERROR/S ENCOUNTERED");
                else
                  inputJob.setLastMessage("JCL SCAN COMPLETE");

                inputJob.setFinished();
                EBP.cancelJob(inputJob);
                return false;

            } else if (theJob.jobTypRun == JobCard.TypRun.GENJCL || theJob.jobTypRun == JobCard.TypRun.GENXML) {
                // The boolean selects JCL output for GENJCL and XML output for GENXML.
                EBP.generateJob(inputJob, (theJob.jobTypRun == JobCard.TypRun.GENJCL));
                EBP.cancelJob(inputJob);
                return false;
            } else if (theJob.jobTypRun == JobCard.TypRun.HOLD || theJob.jobTypRun == JobCard.TypRun.JCLHOLD) {
                inputJob.setHeld();
                return false;
            }
        }

        // STARTBY holds the job for good once its time has passed. HOLDUNTL keeps the job queued
        // until its time is reached. Once neither blocks the job, the scheduled state and the
        // message are cleared.
        if (theJob.jobScheduleStartBy != null && theJob.jobScheduleDate != null) {
            if (theJob.jobScheduleStartBy && theJob.jobScheduleDate.before(EBP.getDateTimeRightNow())) {
                // An already scheduled job returns without changing its state again.
                if (inputJob.isScheduledJob())
                    return false;

                inputJob.setLastMessage("SCHEDULE STARTBY='" +
                        EBP.getDateTime(theJob.jobScheduleDate) +
                        "' HAS PASSED, JOB HELD INDEFINATELY. USE RESTART OR CANCEL");

                if (!inputJob.isHeld())
                    inputJob.setHeld();
                // The schedule is cleared so that a restarted job is not held again by the same
                // expired STARTBY.
                theJob.jobScheduleDate = null;
                theJob.jobScheduleStartBy = null;
                inputJob.setScheduledState(true);
                inputJob.save();
                return false;
            } else if (!theJob.jobScheduleStartBy && theJob.jobScheduleDate.after(EBP.getDateTimeRightNow())) {
                if (inputJob.isScheduledJob())
                    return false;

                inputJob.setLastMessage("SCHEDULE HOLDUNTL='" + EBP.getDateTime(theJob.jobScheduleDate) + "'");
                inputJob.setScheduledState(true);
                inputJob.save();
                return false;
            } else {
                inputJob.setScheduledState(false);
                inputJob.setLastMessage("");
            }
        }

        if (theJob.jobScheduleJobGroup != null) {
            JobGroup theJobGroup = EBP.findJobGroup(theJob.jobScheduleJobGroup);
            if (theJobGroup == null) {
                inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "' NOT YET DEFINED, JOB QUEUED");
                return false;
            } else if (!theJobGroup.isContained(inputJob.getJobName())) {
                // This relies on the error list remembered during parsing. A job reaching here
                // without a fresh parse uses the list cached earlier.
                LinkedList<String> errorList = (LinkedList<String>) inputJob.recall(Remembered.ERRORLIST);
                errorList.add("0:0:" + EBP.log(false, "HCI180E", new Object[]{inputJob.getJobId(), inputJob.getJobName(), theJobGroup.getJobGroupName()}));
                inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "' DOES NOT CONTAIN THIS JOB NAME '" + inputJob.getJobName() + "', JOB CANCELED");
                EBP.cancelJob(inputJob);
                return false;
            } else if (!theJobGroup.isReady(inputJob)) {
                // isReady can cancel the job when a dependency fails, which is why the cancel
                // state is tested right after it.
                if (inputJob.isCanceled()) {
                    inputJob.setLastMessage("DEPENDENCY FAILURE IN JOBGROUP '" + theJob.jobScheduleJobGroup + "' CAUSED JOB TO FAIL/FLUSH");
                } else {
                    inputJob.setLastMessage("SCHEDULE JOBGROUP='" + theJob.jobScheduleJobGroup + "', JOB QUEUED UNTIL DEPENDENT JOBS COMPLETE");
                }
                return false;
            }
        }

        if (theJob.jobScheduleWith != null) {
            // WITH holds a comma-separated list of job names, and every one of them must be
            // present before this job runs.
            for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
                LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
                Iterator<JobInput> iter = otherJobs.iterator();
                while (iter.hasNext()) {
                    JobInput examine = iter.next();
                    JobCard examine2 = (JobCard) examine.recall(JobInput.Remembered.PARSETREE);
                    // Only candidates whose own WITH names this job are kept. A candidate that has
                    // no parse tree yet is kept.
                    if (examine2 != null && !Objects.equals(examine2.jobScheduleWith, theJob.getJobName()))
                        iter.remove();
                }
                if (otherJobs.isEmpty()) {
                    inputJob.setLastMessage("SCHEDULE WITH='" + theJob.jobScheduleWith + "', WAITING FOR DEPENDENT JOBS TO SUBMITTED");
                    return false;
                }
            }
        }

        // Held partner jobs are released only after every WITH partner has been found, so no
        // partner is released while this job still waits.
        if (theJob.jobScheduleWith != null)
            for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
                LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
                for (JobInput ji : otherJobs)
                    if (ji.isHeld())
                        ji.setQueued();
            }


        if (theJob.jobScheduleStartBy != null || theJob.jobScheduleJobGroup != null)
            inputJob.setQueued();

        // JCS jobs return before any dataset locking.
        if (theJob.jobFlavor == JobCard.Flavor.JCS) {
            return true;
        }

        //Predict and lock the data sets referenced by the steps of the job.

        return attemptToLockJobResources(inputJob, theJob);
    }

	  private static boolean attemptToLockJobResources(JobInput inputJob, JobCard theJob) {
        Resource.ResourceGroup hmr = (Resource.ResourceGroup) inputJob.recall(Remembered.JOBRESOURCES);

        // When plex data locking is on and resources were already computed, the group is rebuilt
        // from the locks stored in the persistence DB for this job, so the stored locks replace
        // the in-memory copy.
        if (EBPConfig.isEBPPlexDataLockEnabled() && hmr != null) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            List<ResourceLockDTO> resources = persistence.getAllResourcesByJob(theJob.jobID);
            hmr = new Resource.ResourceGroup();
            for (ResourceLockDTO dto : resources) {
                hmr.put(dto.resourceDSN, Resource.fromDTO(dto));
            }
        }
        if (hmr == null) {
            hmr = new Resource.ResourceGroup();
            // Symbols are layered as system symbols, then JCL symbols, then submit parameters,
            // then executable SET cards. Copies are used so that the shared system symbols are
            // never changed.
            NameValue aggregateSymbols = systemSymbols.duplicate();
            if (theJob.jobJCLSymbols != null)
                aggregateSymbols.add(theJob.jobJCLSymbols.duplicate());

            if (inputJob.getSubmitParms() != null)
                aggregateSymbols.add(inputJob.getSubmitParms().duplicate());

            if (theJob.jobSets != null)
                for (SetCard aSet : theJob.jobSets)
                    if (aSet.isExecutable2(aggregateSymbols))
                        aggregateSymbols = aggregateSymbols.add(aSet.execute(aggregateSymbols));

            //Iterate through all the steps of the job and tally all datasets.
            for (StepCard aStep : theJob.jobSteps) {
                NameValue allSymbols = new NameValue(aStep.stepSymbols, aggregateSymbols);

                List<DDCard> stepCardsDDs = new ArrayList<>();
                stepCardsDDs.addAll(aStep.stepDDs);

                if (aStep.expandedProc != null) {
                    for (StepCard procStep : aStep.expandedProc.procSteps) {
                        stepCardsDDs.addAll(procStep.stepDDs);
                    }
                }

                for (DDCard aDD : stepCardsDDs) {
                    // STEPNAME is reset for each DD before substitution, so DSNs that use it
                    // resolve to the owning step's name, including for DDs of expanded proc steps.
                    NameValue stepNameSymbol = allSymbols.get("STEPNAME");
                    if (stepNameSymbol != null)
                        stepNameSymbol.set(aStep.getStepName());

                    if (aDD.isStandardLabelDDCard())
                        continue;

                    // Dummy, sysout, immediate and DSN-less DDs name no dataset, so they take no
                    // lock.
                    if (aDD.ddDSN == null || aDD.ddDummy || aDD.ddImmediate || aDD.isSysout())
                        continue;

                    String replacedDSN = allSymbols.replace(aDD.getDSNWithDynamPartition());
                    Resource aResource = hmr.get(replacedDSN);

                    // NEW, OLD and MOD need exclusive access. An earlier shared entry for the same
                    // DSN is raised to EXC. Pipes are never locked exclusively and fall through to
                    // a shared lock.
                    if (aDD.ddDispStatus == Disp.NEW || aDD.ddDispStatus == Disp.OLD || aDD.ddDispStatus == Disp.MOD) {
                        if (aDD.ddDSNType != DSNType.PIPE) {
                            if (aResource == null) {
                                aResource = new Resource(replacedDSN, Resource.LockType.EXC, inputJob.getJobId(), Resource.Term.SHORT);
                                hmr.put(replacedDSN, aResource);
                            } else {
                                aResource.setIntent(Resource.LockType.EXC);
                            }
                            continue;
                        }
                    }

                    // An existing entry is left as it is, so a shared reference never lowers an
                    // EXC intent.
                    if (aResource == null) {
                        aResource = new Resource(replacedDSN, Resource.LockType.SHR, inputJob.getJobId(), Resource.Term.SHORT);
                        hmr.put(replacedDSN, aResource);
                    }
                }
            }
            // The computed group is cached, so later attempts reuse the same resources instead of
            // recomputing the symbols.
            inputJob.remember(Remembered.JOBRESOURCES, hmr);
        }

        // Locks are taken in iteration order. When one cannot be taken, the resources before it in
        // the same order, which this call has already locked, are released. The method then
        // returns at the blocking resource and records its name as the wait reason.
        for (Resource hmrHoldResource : hmr.values()) {
            boolean lockable = Resource.canLockResource(hmrHoldResource);
            if (!lockable) {
                for (Resource hmrReleaseResource : hmr.values()) {
                    if (hmrHoldResource == hmrReleaseResource) {
                        inputJob.setLastMessage("WAITING FOR " + hmrHoldResource.getDSN());
                        return false;
                    }
                    Resource.releaseResource(hmrReleaseResource);
                }
                return false;
            }
        }

        //If we are here then all resources for the job have been locked.

        return true;
    }

  /*
	 * Stop the execution of the program and any tasks executing. Perform cleanup and carry out the DD dispositions.
	 */
  	@Override
  	public void pleaseStop() {

  /* Try to abort the current process nicely. */
  		keepGoing = false;
  		if (theProcess != null) {		/* A program is running */
  			theProcess.destroy();

  			try {
  				// Waiting for the destroyed process ensures that the step's files are no longer in
  				// use before dispositions are carried out.
  				theProcess.waitFor();
  			} catch (InterruptedException e) {
  				EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
  			}
  			finishedDebugging();
  		} else if (stepInProcess != null) { /* The job is in between programs */
          JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);

  			stepInProcess.stepRC = getStepReturnCode();

          finishedDebugging();

          if (theJob == null)
  				return;

  /* Catalog the steps output. */
  			if (stepInProcess.stepRC != null && stepInProcess.stepRC >= 0 && stepInProcess.stepRC <= 128) {		//step finished normally.

              for (DDCard aDD : stepInProcess.stepDDs) {
                  // For a pipe DD, the matching DD of the original job step is looked up by step
                  // and DD name. If its file exists, it is opened and one byte is read before the
                  // disposition. Errors from this are ignored.
                  if (aDD.ddDSNType == DSNType.PIPE) {
                      for (StepCard origStep : theJob.jobSteps) {
                          if (origStep.stepName.equals(stepInProcess.stepName)) {
                              for (DDCard origDD : origStep.stepDDs) {
                                  if (origDD.ddName.equals(aDD.ddName)) {
                                      File f = new File(origDD.getAbsolutePath());
                                      if (f.exists()) {
                                          try {
                                              FileInputStream is = new FileInputStream(f);
                                              is.read();
                                              is.close();
                                          } catch (FileNotFoundException e) {
                                              // ignored
                                          } catch (IOException e) {
                                              // ignored
                                          }
                                      }
                                      break;
                                  }
                              }
                          }
                      }
                  }

                  boolean result = aDD.carryOutDisposition(false, true);

                  if (result && theJob.jobMsglevel2 > 0)
                      EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN);
              }

              if (theJob.jobMsglevel2 > 0) {
  				EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(theJob), stepInProcess.stepName, ""+stepInProcess.stepRC);
              }

          } else {
  /*
             * The step did not finish normally: carry out the DD dispositions as for a failed step. Messages are
             * only written when the job's MSGLEVEL allows them.
             */
            for (DDCard aDD : stepInProcess.stepDDs) {
                  boolean result = aDD.carryOutDisposition(false, false);

                  if (result && theJob.jobMsglevel2 > 0)
                      EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN);
              }

              if (theJob.jobMsglevel2 > 0) {
                  hasJobAbended = true;
                  EBP.log(true, msgPrintStream, "HCI137I", getJobId(), getJobName(theJob), stepInProcess.stepName);
              }

              // -2 marks a step ended by a stop, and it is also written as the job's return code.
              highestJobRC = stepInProcess.stepRC = -2;
  			jobOutput.setReturnCode(highestJobRC);
  		}

  /* Disconnect the DD cards. */
  		ddCardHandler.disconnectDDs(stepInProcess, jobInput, jobOutput, msgPrintStream);

          releaseLocks(theJob);
  	}
    else {
            // When neither a program nor a step is active, only the job's locks are released.
            JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
            if (theJob != null) {
                releaseLocks(theJob);
            }
        }
    }

	@Override
	public void pleaseCheckpoint() {

/* Try to abort the current process nicely. */
  		keepGoing = false;
  		if (theProcess != null) {		/* A program is running */
  			theProcess.destroy();

  			try {
  				theProcess.waitFor();
  			} catch (InterruptedException e) {
  				EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D CANCELED/INTERRUPTED EXCEPTION");
  			}
  			finishedDebugging();
  		}
    }
  /*
	 * Collect the return code for a step once the process that was running the step has finished.
	 */
  	public Integer getStepReturnCode(String stepProgramName) {
  		// The exit value is read only once and then cached. exitValue throws
  		// IllegalThreadStateException while the process is still running, and the code stays null
  		// until a later call.
  		if (exitValue == null && theProcess != null) {
  			try {
  				exitValue = theProcess.exitValue();

                  // An exit code of 1 is reported as 8 for every program except IEFBR14. For Java
                  // jobs it also marks the job as abended.
                  if (exitValue == 1 && !Objects.equals("IEFBR14", stepProgramName)) {
                      exitValue = 8;

                      if (isJava)
                          hasJobAbended = true;
                  }

                  // highestJobRC tracks the largest step code seen so far.
                  if (exitValue > highestJobRC)
                      highestJobRC = exitValue;
              } catch (IllegalThreadStateException e) {
  				exitValue = null;
  			}
  		}
  		return exitValue;
  	}

	/*
	 * Collect the return code for a step once the process that was running the step has finished.
	 */
	public Integer getStepReturnCode() {
      return getStepReturnCode(null);
	}
          
  /*
	 * Collect the return code for the job once the status of the job is set to Status.AFTER (i.e. it has finished).
	 * A highest return code of -4 is reported as 0.
	 */
  	@Override
  	public Integer getReturnCode() {
      if (execStatus == Status.AFTER) {
  			// -4 is reported as 0, and the adjusted value is kept in highestJobRC.
  			if (highestJobRC == -4)
  				highestJobRC = 0;
  			
  			jobOutput.setReturnCode(highestJobRC);
  			
  			return highestJobRC;
  		}
  		return null;
  	}

  /*
   * Check if a given port is available to be used.
   */
    private static boolean portIsAvailable(int port) {
        Socket s = null;
        try {
            // A successful connection means something is already listening, so the port is not
            // available. A refused connection means the port is free.
            s = new Socket("localhost", port);

            return false;
        } catch (IOException e) {
            // Could not connect.
            return true;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    // A failure to close the probe socket is treated as the port being
                    // unavailable.
                    return false;
                }
            }
        }
    }
    
    private String getJobName(JobCard theJob){
		// A job name recorded for the current step by the multi-job handler wins. Otherwise the
		// JCL job name is used.
		return Objects.toString(jclMultiJobHandler.stepContextMap.get(stepName), theJob.jobName);
    }

    public static String getJavaDebugPort() {
      return javadebugport;
  }

}
