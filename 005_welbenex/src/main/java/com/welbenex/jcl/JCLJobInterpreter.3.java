/*
 * Decides whether a queued job may start, and manages the Java process of each job step.
 * canThisRun parses the job dataset once and caches the parse tree, cards, error list and proc
 * status on the JobInput. It then applies the run type, schedule, job group and WITH checks,
 * builds a group of dataset locks, and acquires them locally and then through EBPPlex.Lock.
 * prepareForDebugging and finishedDebugging take and return debug ports from a shared list.
 * pleaseStop, pleaseCheckpoint and the return-code getters end a step process and fold its exit
 * code into the highest job return code.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPPlex;
import com.welbenex.ebp.JobGroup;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobInput.Remembered;
import com.welbenex.ebp.Resource;
import com.welbenex.ebp.Resource.LockType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class JCLJobInterpreter extends JobInterpreter {
	
    /**
     * Base debug port as text; null, empty or "off" disables the debug agent in
     * prepareForDebugging.
     */
    private static String javadebugport ;

    /**
     * Result of checkProcs, cached under Remembered.STATUS; MISSING makes canThisRun cancel the
     * job.
     */
    public enum ProcCheckStatus {
        EXPANDED,
        MISSING,
        MISSINGKEEPGOING
    }
    
    private enum Status {BEFORE, DURING, AFTER };

    /**
     * Ports already handed out, kept in ascending order because prepareForDebugging inserts each
     * new port at the index where its scan stopped; access there is synchronized on this vector.
     */
    static private Vector<Integer> javaDebugPortsInUse = new Vector<Integer>();
    private static String javadebugsuspend;
    private static String javadebugjobstep;
   
    static private String[] SystemLib = null;
    static public String[] JCLLib = null;
    static public String[] ClassLib = null;

   private static NameValue systemSymbols = null;

    private static Integer stepDebugPort = null;
    
    /**
     * Returns true only after parsing, every schedule and group check, and every lock succeed.
     * Values cached on inputJob let later polls skip parsing and resource building. Most false
     * returns leave a last message giving the reason to wait or fail.
     */
    public static boolean canThisRun(JobInput inputJob) {
    	if (SystemLib==null || JCLLib==null || ClassLib==null) reloadConfig();
    	JobCard theJob = (JobCard) inputJob.recall(Remembered.PARSETREE);
    	ProcCheckStatus procCheckStatus = (ProcCheckStatus) inputJob.recall(Remembered.STATUS);

    	/* when there is no parse tree available, parse the job and expand its procs */
    	if (theJob==null) {
    		EchoInputStream eis = null;
    		// A temporary interpreter supplies the jclCards list that EchoInputStream fills, which
    		// is later cached under Remembered.CARD.
    		JCLJobInterpreter tmp = new JCLJobInterpreter();
    		try {
    			eis = new EchoInputStream(new File(inputJob.getJobDatasetPath()),
    					tmp.jclCards,
    					"JCL".equals(inputJob.getJobType()),
    					inputJob.getCharset());
    		} catch (FileNotFoundException e) {
    			inputJob.setAborted();
    			inputJob.setLastMessage("Can't find Input Dataset");
    		    return false;
    		}
    		LinkedList<String> errorList = new LinkedList<String>();
    		String special = inputJob.getJobMsgClass();
    		// ZOS uses JCLParser with the job id object; VSE uses JCSParser with an int id and the
    		// charset; any other dialect leaves theJob null, which aborts the job below.
    		switch (getDialect(inputJob.getJobType())) {
    		case ZOS:
    			theJob = JCLParser.processJob(inputJob.getJobId(), eis, errorList);
    			break;
    		case VSE:
    			theJob = JCSParser.processJob(inputJob.getJobId().intValue(), eis, errorList, inputJob.getCharset());
    			break;
    		default:
    			theJob =null;
    		}
    		if (theJob==null) {
    			// An empty error list is reported as an unreadable file; otherwise the most recent
    			// parse error is shown.
    			inputJob.setLastMessage("Can't parse Input Dataset: "+(errorList.size()==0? " File could not be read" : errorList.getLast()));
    			inputJob.setAborted();
    			return false;
    		}
    	
    		// The first character of the message class picks a special run type: '_' scan, '+'
    		// copy, '-' generate JCL, '=' generate XML. Any other character keeps the run type set
    		// by the parser.
    		if (special.charAt(0)=='_') theJob.setJobTypRun(JobCard.TypRun.SCAN); else 
    			if (special.charAt(0)=='+') theJob.setJobTypRun(JobCard.TypRun.COPY); else 
    				if (special.charAt(0)=='-') theJob.setJobTypRun(JobCard.TypRun.GENJCL); else 
    					if (special.charAt(0)=='=') theJob.setJobTypRun(JobCard.TypRun.GENXML);
				inputJob.setJobName(theJob.getJobName());
				inputJob.setJobMsgClass(theJob.getJobMsgClass());
    		
	    	// Procs are checked only after the run type is set; all four results are cached before
	    	// any outcome below.
	    	procCheckStatus = tmp.checkProcs(theJob, errorList);
	    	inputJob.remember(Remembered.ERRORLIST, errorList);
	    	inputJob.remember(Remembered.CARD, tmp.jclCards);
	    	inputJob.remember(Remembered.PARSETREE, theJob);
	    	inputJob.remember(Remembered.STATUS, procCheckStatus);
			if (procCheckStatus==ProcCheckStatus.MISSING) {
				// Error entries have three colon-separated fields, as built for HCI180E with a
				// "0:0:" prefix. The split limit of 3 keeps colons inside the text, so "0:0:DSN
				// A:B" yields "DSN A:B".
				inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
				inputJob.setAborted();
				EBP.cancelJob(inputJob);
				return false;
			}
			else if ((theJob.jobCond==null || !theJob.jobCond.anyEVEN()) && anyErrors(errorList)) {
				inputJob.setLastMessage(errorList.getLast().split(":", 3)[2]);
				inputJob.setAborted();
				EBP.cancelJob(inputJob);
				return false;
			}
			else if (theJob.jobTypRun==JobCard.TypRun.SCAN || theJob.jobTypRun==JobCard.TypRun.COPY){
				inputJob.setFinished();
				EBP.cancelJob(inputJob);
				return false;
			} else if (theJob.jobTypRun==JobCard.TypRun.GENJCL || theJob.jobTypRun==JobCard.TypRun.GENXML){
				EBP.generateJob(inputJob, theJob.jobTypRun==JobCard.TypRun.GENJCL);
				EBP.cancelJob(inputJob);
				return false;
			}else if (theJob.jobTypRun==JobCard.TypRun.HOLD || theJob.jobTypRun==JobCard.TypRun.JCLHOLD){
				inputJob.setHeld();
				return false;
			}
    	}
    	// STARTBY (true) treats the date as a deadline: once it has passed, the job is held and
    	// the schedule cleared so a restart skips this check. HOLDUNTL (false) waits while the
    	// date is still in the future; otherwise the last message is cleared.
    	if (theJob.jobScheduleStartBy!=null && theJob.jobScheduleDate!=null) {
    		if (theJob.jobScheduleStartBy && theJob.jobScheduleDate.before(EBP.getDateTimeRightNow())) {
    			inputJob.setLastMessage("SCHEDULE STARTBY='"+EBP.getDateTime(theJob.jobScheduleDate)+"' HAS PASSED, JOB HELD INDEFINATELY. USE RESTART OR CANCEL");
    			inputJob.setHeld();
    			theJob.jobScheduleDate = null;
    			theJob.jobScheduleStartBy = null;
    			return false;
    		}
    		if (!theJob.jobScheduleStartBy && theJob.jobScheduleDate.after(EBP.getDateTimeRightNow())) {
    			inputJob.setLastMessage("SCHEDULE HOLDUNTL='"+EBP.getDateTime(theJob.jobScheduleDate)+"'");
    			return false;
    		}
    		inputJob.setLastMessage("");
    	}
    	// An undefined group keeps the job queued. A name absent from the group cancels the job. A
    	// group that is not ready keeps it waiting, or reports a dependency failure if isReady
    	// left the job canceled.
    	if (theJob.jobScheduleJobGroup!=null) {
    		JobGroup theJobGroup = EBP.findJobGroup(theJob.jobScheduleJobGroup);
    		if (theJobGroup==null) {
    			inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"' NOT YET DEFINED, JOB QUEUED");
    			return false;
    		}
    		if (!theJobGroup.isContained(inputJob.getJobName())) {
    			// Relies on the error list cached with the parse tree during the first poll.
    			LinkedList<String> errorList = (LinkedList<String>) inputJob.recall(Remembered.ERRORLIST);
    			errorList.add("0:0:"+EBP.log(false,"HCI180E",new Object[] {inputJob.getJobId(), inputJob.getJobName(), theJobGroup.getJobGroupName()}));
    			inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"' DOES NOT CONTAIN THIS JOB NAME '"+inputJob.getJobName()+"', JOB CANCELED");
    			EBP.cancelJob(inputJob);
    			return false;
    		}
    		if (!theJobGroup.isReady(inputJob)) {
    			if (inputJob.isCanceled()) {
        			inputJob.setLastMessage("DEPENDENCY FAILURE IN JOBGROUP '"+theJob.jobScheduleJobGroup+"' CAUSED JOB TO FAIL/FLUSH");
    			} else {
        			inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"', JOB QUEUED UNTIL DEPENDENT JOBS COMPLETE");
    			}
    			return false;
    		}
    	} 
    	// For each WITH name, a candidate whose parse tree lacks a WITH list naming this job is
    	// dropped; candidates not yet parsed are kept. If no candidate is left for any name, the
    	// job waits.
    	if (theJob.jobScheduleWith!=null) {
    		for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
    			LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
    			Iterator<JobInput> iter = otherJobs.iterator();
    			while (iter.hasNext()) {
    				JobInput examine = iter.next();
    				JobCard examine2 = (JobCard) examine.recall(Remembered.PARSETREE);
    				if (examine2!=null) {
    					if (examine2.jobScheduleWith==null || !Arrays.asList(examine2.jobScheduleWith.split(",")).contains(theJob.getJobName())) iter.remove();
    				}
    			}
        		if (otherJobs.isEmpty()) {
        			inputJob.setLastMessage("SCHEDULE WITH='"+theJob.jobScheduleWith+"', WAITING FOR DEPENDENT JOBS TO SUBMITTED");
        			return false;
        		}
    		}
    	}
    	// Held partners are released to the queue only once every WITH name has a matching job, so
    	// they can start together.
    	if (theJob.jobScheduleWith!=null) {
    		for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
    			for (JobInput ji : EBP.findJob(oneWithJob)) {
    				if (ji.isHeld()) ji.setQueued(); // unholds
    			}
    		}
    	}
    	if (theJob.jobScheduleStartBy!=null || theJob.jobScheduleJobGroup!=null) inputJob.setQueued();

    	/*
    	 * Requires a full set of resource objects. If there isn't an existing
    	 * set one is constructed.
    	 */
    	Resource.ResourceGroup hmr = (Resource.ResourceGroup)inputJob.recall(Remembered.JOBRESOURCES);
    	// Symbols are layered in order: system, then job JCL symbols, then submit parameters, then
    	// each executable SET card evaluated against what has built up so far.
    	if (hmr == null) {
    		hmr = new Resource.ResourceGroup();
    		NameValue aggregateSymbols = systemSymbols.duplicate();
    		if (theJob.jobJCLSymbols!=null) aggregateSymbols.add(theJob.jobJCLSymbols.duplicate());
    		if (inputJob.getSubmitParms() != null ) aggregateSymbols.add(inputJob.getSubmitParms().duplicate());
    		if (theJob.jobSets!=null)
    			for (SetCard aSet : theJob.jobSets) {
    				if (aSet.isExecutable2(aggregateSymbols)) {
    					aggregateSymbols = aggregateSymbols.add(aSet.execute(aggregateSymbols));
    				}
    			}
    		
    		// Each step resolves DSNs with its own symbols over the job symbols, and STEPNAME is
    		// updated per DD when defined.
    		for (StepCard aStep : theJob.jobSteps) {
    			NameValue allSymbols = new NameValue(aStep.stepSymbols,aggregateSymbols);
    			for (DDCard aDD : aStep.stepDDs) {
    				NameValue stepNameSymbol = allSymbols.get("STEPNAME"); 
    				if (stepNameSymbol != null) stepNameSymbol.set(aStep.getStepName());
    				// Only real datasets get a lock; DDs with no DSN, DUMMY, immediate or sysout
    				// DDs are skipped.
    				if (aDD.ddDSN != null && !aDD.ddDummy && !aDD.ddImmediate && !aDD.isSysout()) {
    					String replacedDSN = allSymbols.replace(aDD.ddDSN);
    					Resource aResource = hmr.get(replacedDSN);
    					// NEW, OLD or MOD on a non-pipe dataset asks for exclusive use and
    					// upgrades an earlier shared entry; any other disposition adds a shared
    					// entry only if none exists. A DSN used SHR in step 1 and OLD in step 3
    					// therefore ends up EXC.
    					if ((aDD.ddDispStatus==DDCard.Disp.NEW || aDD.ddDispStatus==DDCard.Disp.OLD || aDD.ddDispStatus==DDCard.Disp.MOD)
    						&& aDD.ddDSNType!=DDCard.DSNType.PIPE) {
    						if (aResource == null) {
    							aResource = new Resource(replacedDSN, LockType.EXC,
    								inputJob.getJobId(), Resource.Term.SHORT);
    							hmr.put(replacedDSN, aResource);
    						} else {
    							aResource.setIntent(LockType.EXC);
    						}
    					} else if (aResource==null)	{
    							aResource = new Resource(replacedDSN, LockType.SHR,
    									inputJob.getJobId(), Resource.Term.SHORT);
    							hmr.put(replacedDSN, aResource);
    					}
    						
    				}
    			}
    		}
    		inputJob.remember(Remembered.JOBRESOURCES, hmr);
    	}
    	// At the first resource that cannot be locked, each resource before it in iteration order
    	// is released, and the job waits with that dataset named.
    	for (Resource hmrHoldResource : hmr.values()) {
    		boolean lockable = Resource.canLockResource(hmrHoldResource);
    		if (!lockable) {
    			for (Resource hmrReleaseResource : hmr.values()) {
				if (hmrHoldResource==hmrReleaseResource) {
    						inputJob.setLastMessage("WAITING FOR " + hmrHoldResource.getDSN());
    		    			return false;
					}
				Resource.releaseResource(hmrReleaseResource);
    			}
    			return false;
    		}
    	}
    	// Plex-wide locking is tried only after every local lock succeeded; failure keeps the job
    	// waiting.
    	boolean rc = EBPPlex.Lock(theJob.getJobName(), theJob.getJobID(), hmr);
    	if (!rc) inputJob.setLastMessage("Waiting for EBP-Plex locked resource(s)");
    	return rc;
    }
          
    /**
     * getReturnCode reports a value only once this reaches AFTER.
     */
    private Status execStatus;
    public LinkedList<String> jclCards = new LinkedList<String>();
    private StepCard stepInProcess = null;
    /**
     * A successful connect means something is listening, so the port is busy. An IOException means
     * the port is free, but a failed close in finally overrides this and returns false.
     */
    static private boolean portIsAvailable(int port) {
	Socket s = null;
	try {
	    s = new Socket("localhost", port);
	    return false;
	} catch (IOException e) {
	    return true;
	} finally {
	    if (s != null) {
		try {
		    s.close();
		} catch (IOException e2) {
		    return false;
		}
	    }
	}
    }

 	/**
 	 * Set by pleaseStop when a stepped job ends abnormally; abendValue holds the formatted code.
 	 */
 	public boolean hasJobAbended;
 	public String abendValue = "";
   private boolean keepGoing;
   /**
    * Largest step exit code seen; -2 marks an abnormal stop, and -4 is reported as 0 by
    * getReturnCode.
    */
   private int highestJobRC;
   public static String getJavaDebugPort() {
		return javadebugport;
	}

   void prepareForDebugging(LinkedList<String> args) {
   
	stepDebugPort = null;
	if (javadebugport!=null && !javadebugport.isEmpty() && 
		!"off".equals(javadebugport)) {
	    // An empty job-step filter debugs every step; otherwise the job or step name must contain
	    // it.
	    if (javadebugjobstep.isEmpty()
		    || jobName.contains(javadebugjobstep) || stepName.contains(javadebugjobstep)) {
	    	
		Integer start = Integer.parseInt(javadebugport);
		synchronized (javaDebugPortsInUse) {
		    int index = 0;
		    int candidate = start;
		    // Example: start 5000 with ports in use [5000,5001,5003] skips two ports, then inserts
		    // 5002 at index 2. If 5002 is busy it stays reserved and the scan moves on: 5003
		    // matches and is skipped, then 5004 is tried. When index reaches 100 the search gives
		    // up and no agent argument is added.
		    while (true) {
			/* skip ports already handed out to other steps */
			if (index < javaDebugPortsInUse.size() && javaDebugPortsInUse.get(index) == candidate) {
			    ++index;
			    ++candidate;
			    continue;
			}
			stepDebugPort = new Integer(candidate);
			javaDebugPortsInUse.insertElementAt(stepDebugPort, index);
			if (portIsAvailable(candidate)) {
			    jobInput.setDebugPort(stepDebugPort);
			    break;
			} else {
			    ++candidate;
			    ++index;
			    if (index == 100) {
			    	stepDebugPort = null;
			    	jobInput.setDebugPort(stepDebugPort);
				return;
			    }
			}
		    }
		}
		// suspend takes only the first character of the setting, so "yes" becomes y.
		args.add("-agentlib:jdwp=transport=dt_socket,address="+stepDebugPort+",server=y,suspend="+javadebugsuspend.charAt(0));
	    }
	}
	
       // Heap limit in megabytes, added only for a positive job class maximum.
       if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxMemorySize()!=null && jobInput.getJobClass().getMaxMemorySize()>0) {
    	   args.add("-X"+"mx"+jobInput.getJobClass().getMaxMemorySize()+"M");
       }
       // CPU and file-size limits are passed as system properties only when a start command is
       // configured.
       if (!ebpstartcommand.isEmpty()) { 
    	   if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxCPUTime()!=null && jobInput.getJobClass().getMaxCPUTime()>0) {
    		   args.add("-DRLIMIT_CPU="+jobInput.getJobClass().getMaxCPUTime());
    	   }
    	   if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxFileSize()!=null && jobInput.getJobClass().getMaxFileSize()>0) {
    		   args.add("-DRLIMIT_FSIZE="+jobInput.getJobClass().getMaxFileSize());
    	   } 
       }
   }
     
   /**
    * Returns the step's port to the shared list and clears it on the job, unless debugging is off.
    */
   void finishedDebugging() {
	
	if (!"off".equals(javadebugport)) {
	    javaDebugPortsInUse.remove(stepDebugPort);
	    jobInput.setDebugPort(null);
	}
	
    }
   
   /* Appends path to the -cp argument unless the file is missing, it is already on the
    * class path, or it is the -jar target */
   private void modClassPath(String path, LinkedList<String> pgmArgs) {
	   if (!new File(path).exists()) { return; }
	   
	   Iterator<String> iter = pgmArgs.iterator();
	   // item tracks the index of the next element, so when "-cp" is found it points at the class
	   // path value. For [java, -cp, a.jar] and path b.jar, element 2 becomes a.jar plus separator
	   // plus b.jar; without "-cp" nothing changes.
	   String execp = iter.next();
	   int item=1;
	   while (!execp.equals("-cp") && iter.hasNext()) {
	    	if (execp.equals("-jar")) {
	    		execp = iter.next();
	    		if (execp.equals(path)) return;
	    	} else {
	    		execp = iter.next();
	    	}
	    	item++;
	    }
    	if (iter.hasNext()) {
    		execp = iter.next();
    		for (String aComponent : execp.split(File.pathSeparator)) {
    			if (path.equals(aComponent)) return;
    		}
    		execp = execp+File.pathSeparator+path;
    		pgmArgs.remove(item);
    		pgmArgs.add(item, execp);
    	}    	
    }

    /**
     * Three cases: a running process is destroyed and awaited; a step recorded without a process
     * has its DD dispositions and locks handled here; otherwise only the job's locks are released.
     */
    @Override
    public void pleaseStop() {
	keepGoing = false;
	if (theProcess != null) {
	    theProcess.destroy();
	    try {
		theProcess.waitFor();
	    } catch (InterruptedException e) {
	    	EBP.log(false, msgPrintStream, "HCI001D","$HASP001D CANCELED/INTERRUPTED EXCEPTION");
	    }
	    finishedDebugging();	
	} else if (stepInProcess != null) {
		JobCard theJob= (JobCard) jobInput.recall(Remembered.PARSETREE);
		stepInProcess.stepRC = getStepReturnCode();
	    finishedDebugging();
		if (theJob != null) {
			// A return code from 0 to 128 counts as a normal end; null or any other value is
			// handled as an abend.
			if (stepInProcess.stepRC!=null && stepInProcess.stepRC>=0 && stepInProcess.stepRC<=128) {
	    		for (DDCard aDD : stepInProcess.stepDDs) {
	    			if (aDD.ddDSNType==DDCard.DSNType.PIPE) {
	    				/* find original DDCard and unblock original blocked process */
	    				for (StepCard origStep : theJob.jobSteps) {
	    					if (origStep.stepName.equals(stepInProcess.stepName)) {
	    						Iterator iterator = origStep.stepDDs.iterator();
	    							while (iterator.hasNext()) {
	    							DDCard origDD = (DDCard) iterator.next();
	    							if (origDD.ddName.equals(aDD.ddName)) {
	    								// Reading one byte from the original DD's path opens it
	    								// for reading; open and read failures are ignored.
	    								File f = new File(origDD.absolutePath);
	    								if (f.exists()) {
	    									try {
	    										FileInputStream is = new FileInputStream(f);
	    										is.read();
	    										is.close();
											} catch (FileNotFoundException e) {
	     									} catch (IOException e) {
											}
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
	    			// A true result from carryOutDisposition is logged as HCI132E when message
	    			// level 2 is positive.
	    			if (aDD.carryOutDisposition(false, true)) { 
	    				if (theJob!=null && theJob.jobMsglevel2 > 0) EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN); 	
	    			}
	    		}
				if (theJob!=null && theJob.jobMsglevel2 > 0) EBP.log(true, msgPrintStream, "HCI136I", new Integer(getJobId()), theJob.jobName, stepInProcess.stepName,stepInProcess.stepRC+"");
				} else {
	    			for (DDCard aDD : stepInProcess.stepDDs) {
	    				if (aDD.carryOutDisposition(false, false)) {
	    					if (theJob!=null && theJob.jobMsglevel2 > 0) EBP.log(false, msgPrintStream, "HCI132E", stepInProcess.stepName, aDD.getDDName(), aDD.ddDSN); 	
	    				}
	    			}
					if (theJob!=null && theJob.jobMsglevel2 > 0) {
						hasJobAbended=true;
						// The code is shown in three hex digits, so return code 200 gives "S0C8".
						abendValue = String.format("S%03X",stepInProcess.stepRC);
						EBP.log(true, msgPrintStream, "HCI137I", new Integer(getJobId()), theJob.jobName, stepInProcess.stepName,abendValue);
					}
					// -2 marks the step and the job as ended abnormally.
					stepInProcess.stepRC = -2;
					jobOutput.setReturnCode(highestJobRC = -2);
					}		 
	    		if (theJob!=null) {
	    			// DDs are disconnected before the job's locks are released.
	    			disconnectDDs(stepInProcess.stepName, stepInProcess.stepDDs);
	    			releaseLocks(theJob);
	    		}
					}	    		
	} else {
		JobCard theJob= (JobCard) jobInput.recall(Remembered.PARSETREE);
		if (theJob!=null) {
			releaseLocks(theJob);
		}
	}
	}
    
    @Override
    public void pleaseCheckpoint() {
	keepGoing = false;
	if (theProcess != null) {
	    theProcess.destroy();
	    try {
		theProcess.waitFor();
	    } catch (InterruptedException e) {
	    	EBP.log(false, msgPrintStream, "HCI001D","$HASP001D CANCELED/INTERRUPTED EXCEPTION");
	    }
	    finishedDebugging();
	} 
    }

    public Integer getStepReturnCode() {
		// exitValue throws IllegalThreadStateException while the process still runs, which yields
		// null; a known value is cached. Exit 1 is reported as 8 and raises highestJobRC when
		// larger.
		if (exitValue == null && theProcess != null) {
			try {
			    exitValue = theProcess.exitValue();
			    if (exitValue == 1)	exitValue = 8;
			    if (exitValue > highestJobRC) highestJobRC = exitValue;
			} catch (IllegalThreadStateException e) {
			    exitValue = null;
			}
		} 
		return exitValue;
    }

    @Override
    public Integer getReturnCode() {
    	if (execStatus == Status.AFTER) {
    			// -4 as the highest code is reported as 0.
    			if (highestJobRC==-4) {
    				highestJobRC = 0;
    			}
			jobOutput.setReturnCode(highestJobRC);
    		    return highestJobRC;
    	}
    	return null;
    }
    


}
