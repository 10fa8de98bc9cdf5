package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * JobInterpreter
 *  
 * This class reads a JCL (JAVA program), checks for implied DD cards, reads PROCs, substitutes values, executes programs, etc.
 */
public class JCLJobInterpreter extends JobInterpreter {
	public int highestJobRC;
	public LinkedList<String> jclCards;
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;
	private NameValue jobSymbols = null;
	protected static ArrayList<String> sortinConcatDDList = new ArrayList<>();

	
	public static enum ProcCheckStatus {
		EXPANDED,
		MISSING,
		MISSINGKEEPGOING,
	}

	/**
	 * A step together with its position in the job.
	 */
	private static class tuple {
		final int position;
		final StepCard step;

		public tuple(int position, StepCard step) {
			this.position = position;
			this.step = step;
		}

		public int getPosition() {
			return position;
		}

		public StepCard getStep() {
			return step;
		}
	}

	/**
	 * 
	 */
	@Override
	public void analyze() {
		
		// Note that a Feature of the EBP scheduler is that even the job card is put into the hold queue if
		// there is an error in the job card itself.
		
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		if (theJob==null) return;; // Shouldn't happen
		
		// Print out a few things about the job, if msglevel2=1
		
		if (theJob.jobMsglevel2 >=1) {
			EBP.log(false, msgPrintStream, "HCI006I");
			EBP.log(false, msgPrintStream, "HCI125I", "START");
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "NAME", theJob.jobName);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "CLASS", theJob.jobClass);
			if (theJob.jobTime!=null) {
				// jobTime holds minutes: 135 is printed as (2,15).
				EBP.log(false, msgPrintStream, "HCI126I", "JOB", "TIME", "(" + theJob.jobTime/60 + "," + theJob.jobTime%60 + ")");
			}
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "ACCOUNT", theJob.jobAcctinfo);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "PROGRAMMER", theJob.jobProgrammer);
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		
		// Check JCS job to make sure that there IF, THEN, and GOTOs are properly connected.
		if (theJob.jobFlavor == JobCard.Flavor.JCS && theJob.jobIfThenElses != null) {
			boolean msgsPrinted = false;
			
			for (int i=0; i<theJob.jobIfThenElses.size(); i++) {
				IfThenElseCard anIfThenGotoLabel = theJob.jobIfThenElses.get(i);
				
				// Make sure that the IF and THEN are on the same line
				if (anIfThenGotoLabel.isIfThen() && jclCards!=null) {
					// An IF/THEN card whose number reaches past the end of the card list is
					// reported; either way, IF/THEN entries need no further checks.
					if (anIfThenGotoLabel.cardNumber() >= jclCards.size()) {
						EBP.log(false, msgPrintStream, "HCI188E");
					}
					continue;
				} 
				
				// GOTO
				if (anIfThenGotoLabel.isGoto()) {
					boolean foundCorrespondingLabel = false;
					
					// Search forward
					for (int j=i+1; j<theJob.jobIfThenElses.size(); j++) {
						if (! anIfThenGotoLabel.label().equals(theJob.jobIfThenElses.get(j).label())) {
							continue;
						}
						foundCorrespondingLabel = true;
						anIfThenGotoLabel.setGotoLabel(theJob.jobIfThenElses.get(j)); // Save away link from the GOTO to the matching statement ID in the job
						break;
					}
					if (!foundCorrespondingLabel) { // failed to find matching label
						EBP.log(false, msgPrintStream, "HCI189E", anIfThenGotoLabel.label());
					}
						
					continue;
				}
			}
			if (msgsPrinted) {
				EBP.log(false, msgPrintStream, "HC001E");
			}
			
		}
		
		// Loop through the commands and print them out if message level is sufficient, and do preparatory fixups as needed.
		if (theJob.jobSteps != null) for (Iterator<StepCard> scIter = theJob.jobSteps.iterator(); scIter.hasNext(); ) {
			StepCard sc = scIter.next();
			
			if (theJob.jobMsglevel2 >=1) {
				EBP.log(false, msgPrintStream, "HCI126I", "STEP", "NAME", sc.stepName);
				if (sc.stepPgm != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PGM", sc.stepPgm);
				if (sc.stepProc != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PROC", sc.stepProc);
				if (sc.stepParm != null) EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PARM", sc.stepParm);
			}
			for (Iterator<DDCard> ddIter = sc.stepDDs.iterator(); ddIter.hasNext(); ) {
				DDCard dd = ddIter.next();
				
				// A pipe cannot be created or replaced, so NEW and OLD are treated as MOD for
				// pipes.
				if (dd.ddDSNType == DSNType.PIPE && (dd.ddDispStatus == Disp.NEW || dd.ddDispStatus == Disp.OLD)) {
					dd.ddDispStatus = Disp.MOD;
				}
				// Standard-label DDs skip DSN fix-up and are not listed in the job log.
				if (dd.isStandardLabelDDCard()) {
					continue;
				}
				// Immediate, dummy and SYSOUT DDs have no dataset name to resolve.
				if (!dd.ddImmediate && !dd.ddDummy && !dd.isSysout()) {
					dd.fixUpDSN();
				}
				
				if (theJob.jobMsglevel1>=1) {
					if (dd.ddName != null) EBP.log(false, msgPrintStream, "HCI126I", "DD", "NAME", dd.ddName);
					if (dd.ddDSN != null) EBP.log(false, msgPrintStream, "HCI126I", "DD", "DSN", dd.getDSNWithDynamPartition());
				}
			}
			
			if (theJob.jobMsglevel2 >=1) {
				EBP.log(false, msgPrintStream, "HCI006I");
			}	
		}	

		// Find an appropriate job class if none was specified, based on time.  If none, terminate job.
		// If the current class is unacceptable, move it to the required class
		if (theJob.jobTime != null) {
			String newClass = EBP.findAppropriateJobClass("JCL", theJob.jobClass);
			// An empty class means no class accepts the job's time limit, so the job is held and
			// its datasets are released.
			if (newClass.isEmpty()) {
				if (!theJob.jobClass.isEmpty()) jobInput.setClassName(theJob.jobClass); // set JCS way to the 'improper' class
				jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), getJobName(theJob)));
				jobInput.setHeld();
				jobOutput.deallocateDatasets(null);
			} else if (!newClass.equals(theJob.jobClass) && !newClass.equals(jobInput.getClassName())) {
				jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI156I", getJobId(), getJobName(theJob), theJob.jobClass, newClass));
				jobInput.setClassName(newClass);
				theJob.jobClass = newClass;
                jobInput.setQueued();
				jobOutput.deallocateDatasets(null);
			}
		} else {
			if (!theJob.jobClass.isEmpty()){
				if(EBP.getJobClass(theJob.jobClass) != null) {
					jobInput.setClassName(theJob.jobClass);;
				} else {
					jobInput.setClassName(theJob.jobClass);
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI342E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					// Clearing the initiated timestamp leaves a held job looking as if it was
					// never started.
					jobInput.setJobQInitiatedTimestamp(null);
					jobOutput.deallocateDatasets(null);

				}
				
				
			} else if(!jobInput.getClassName().isEmpty()) {
				String defClass = null;
				
				 // Only JCS jobs fall back to the configured default class, and only when that
				 // class exists; in every other case the job is held with a blank class.
				 if ("JCS".equals(jobInput.getJobType())) {
					defClass = EBP.getEbpDefaultClass();
					if(defClass != null && EBP.getJobClass(defClass) != null) {
						jobInput.setClassName(defClass);
						theJob.setJobClass(defClass);
					} else {
						defClass = null;
					}				
				 } 
				 if (defClass == null) {
					jobInput.setClassName(" ");
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI342E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					jobInput.setJobQInitiatedTimestamp(null);
					jobOutput.deallocateDatasets(null);
				}
			} else {
				// With no class anywhere, a class is chosen from an empty hint, and the job is
				// held if none fits.
				String newClass = EBP.findAppropriateJobClass("JCL", "");
				if (newClass.isEmpty()) {
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), getJobName(theJob)));
					jobInput.setHeld();
					jobOutput.deallocateDatasets(null);

				} else {
					jobInput.setClassName(newClass);
					theJob.setJobClass(newClass);
				}
			}
		}	
		if (theJob.jobMsglevel2 >=1) {
			EBP.log(false, msgPrintStream, "HCI125I", "STOP");
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		
		return;
	}

	public boolean generate(boolean asJCL) {
		
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		
		if (theJob==null) {
			// A missing parse tree ends with return code 32, and true tells the caller to stop.
			exitValue = 32;
			highestJobRC = exitValue;
			return true; // Shouldn't happen
		}
		msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE START");
		
		
		
		theJob.generate(msgPrintStream, asJCL);
	    
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE STOP");
		
		return false;
	}
	
	private LinkedList<String> removeLineNumbersFromProcs(List<String>content) {
		LinkedList<String>lines = new LinkedList<>();
		for (String line: content) {
			// Only JCL statement lines longer than 72 columns are cut, which drops sequence
			// numbers in columns 73-80; inline data lines keep their full length.
			if (line.length()>72 && line.startsWith("//")) {
				try {
					line = line.substring(0, 72);
				} catch (Exception e) {
				}
			}
			lines.add(line);
		}
		return lines;
	}
	public LinkedList<String>procPaths;
	public LinkedList<String>inaccessibleProcPaths;	
	/**
	 * 
	 * @param name
	 * @param f
	 * @param errorList
	 * @return ProcCard with all of the steps in the PROC or INCLUDE
	 */
	public ProcCard readProc(JobCard jobcard, String name, File f, LinkedList<String> errorList, boolean isProc, StepCard includedMemberInStep, List<String> inaccessiblePaths) {
		int jobID = jobcard.getJobID();
		boolean deleteTmpFile = true;
		File tmpProcFile;
		try {
			//
			// populate a list of lines from the file found in the jclpath
			// remove line numbers in columns 73-80
			// gather the line list into a newly created file
			// assign this file to tmpProcFile to progress with the
			// SOF markers being added into this file!!!!
			//
			LinkedList <String> fileContent = new LinkedList<>(Files.readAllLines(f.toPath(), EBPConfig.getDefaultJobCharset()));
			fileContent = removeLineNumbersFromProcs(fileContent);
			// The trimmed copy goes into a temporary file named from the job id so the
			// end-of-inline and continuation edits below never change the source member.
			tmpProcFile = File.createTempFile(String.valueOf(jobID), ".tmp"); 
			Files.write(tmpProcFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
		} catch (IOException e2) {
			deleteTmpFile = false;
			// When the copy cannot be made the original file is read and later edits apply to it
			// directly, and it is not deleted afterwards.
			tmpProcFile = f;  // Use old file if creat temp file has a problem
		}
		if (jobcard.jobFlavor == JobCard.Flavor.JCL) {
			addEndOfInlineSymbolToProc(tmpProcFile);
			addParmContinuationLineReplacement(tmpProcFile);
		}
		ProcCard catProc = null;
		EchoInputStream eis = null;
		if (isProc){
			
			if (inaccessiblePaths!=null && !inaccessiblePaths.isEmpty()) {
				for(String errorPath: inaccessiblePaths) {
					inaccessibleProcPaths.add(EBP.log(false ,"HCI304I",(name +" WAS NOT ACCESSIBLE FROM PATH: " + errorPath)));
				}
			} 					
			// Put the proc message in both the msgStream and the source
			// Since the error message is going to the same arraylist  jclCards, we can use the length of the array
			// to act as the card number for the proc
			jclCards.add(EBP.log(false ,"HCI304I",name));
			procPaths.add(EBP.log(false ,"HCI304I",(name +" WAS EXPANDED FROM PATH: " + f.getAbsolutePath()))); 

		}else {
			// Same as above, but for include the message number is different
			jclCards.add(EBP.log(false ,"HCI307I",name));
		}
		try {
			eis = new EchoInputStream(tmpProcFile, jclCards, true, EBPConfig.getDefaultJobCharset());
		} catch (FileNotFoundException e) {
			try {
				// If the stream cannot be opened, eis stays null and is still passed to the
				// parser, and the failure is recorded as "cardNumber:0:message" in errorList.
				errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI302E", f.getCanonicalPath()));
			} catch (IOException e1) {
				
			}
		}
		
		if (isProc) {
            switch (getDialect()) {
            	// Dialects other than ZOS parse nothing, so catProc stays null and the HCI303E
            	// error is reported below.
            	default:
            		catProc = null;
            		break;
            	case ZOS:
            		// The SORTIN concatenation list is static and shared, and it is cleared before
            		// each ZOS proc parse so it reflects only the proc being read.
            		sortinConcatDDList.clear();
            		catProc = JCLParser.processProc(jobID, eis, errorList, jclCards.size());
            		if (catProc != null) {
            			if (catProc.procIncludes!=null) {
            				for (IncludeCard includeCard : catProc.procIncludes) {
            					includedMemberInStep.add(includeCard);
            				}
            			}
	                    if (catProc.procSteps!= null) {
	                        for (StepCard procStep : catProc.procSteps) {
	                        	if (procStep.stepIncludes!=null) {
	                        		for (IncludeCard includeCard : procStep.stepIncludes) {
	                        			includedMemberInStep.add(includeCard);
	                        		}
	                        	}
	                        }
	                    }
            		}
                    // rename the sortin / sortinxx if there are concatenations
                   
                    Integer cntr;
                    for (DDCard eachDD : includedMemberInStep.stepDDs) {
                        // look at each DD in the step/proc
                        if (eachDD.ddProcStep != null) {
                            if (eachDD.ddName.equalsIgnoreCase("SORTIN")
                                    // if this SORTIN's procstep already exists in the sortin concat list
                                    && sortinConcatDDList.contains(eachDD.ddProcStep)) {
                                // A concatenated SORTIN that overrides a listed proc step is
                                // renamed SORTIN01, SORTIN02 and onward along its concatenation
                                // chain; for three datasets that gives SORTIN01, SORTIN02,
                                // SORTIN03.
                                eachDD.setDDName("SORTIN01");
                                cntr = 2;
                                // start cycling through the sortins!
                                while (eachDD.concatenatedNext != null) {
                                    // Get the next sortin
                                    String nextSortIn = String.format("SORTIN%02d", cntr);
                                    // Cycle through to the next concatenaed DD
                                    eachDD = eachDD.concatenatedNext;
                                    eachDD.setDDName(nextSortIn);
                                    cntr++;
                                }
                            }
                        }
                    }
            		break;
            }
		} else { // processInclude is a subroutine that handles JCL includes.
            switch (getDialect()) {
	        	default:
	        		catProc = null;
	        		break;
	        	case ZOS:
	                catProc = JCLParser.processInclude(jobID, eis, errorList, jclCards.size(), includedMemberInStep);
	        		break;
	          }  
		}
		

		if (catProc == null) {
			errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI303E", name));
			// The temporary file is not deleted on this early return.
			return null;
		}
		
		catProc.procLabel = name;
		if (catProc.procOutputs != null) {
			if (jobcard.jobOutputs==null) jobcard.jobOutputs = new LinkedList<>();
			// Output statements from the proc are appended to the job's output list, which is
			// created on first use.
			jobcard.jobOutputs.addAll( catProc.procOutputs);
		}
			
			if (deleteTmpFile) {
				try {
					tmpProcFile.delete();
				} catch (Exception e) {
					tmpProcFile.deleteOnExit();
				}
			}
		return catProc;
	}
	
	private List<tuple> executeJES2Commands(List<JES2Command> jes2commands, int jobid, int stepNo, LinkedList<String> errorList, StepCard includeAtStep) {
		List<tuple> newSteps = null;
		for (Iterator<JES2Command> j2cIter = jes2commands.iterator(); j2cIter.hasNext(); ) {
			JES2Command aJes2Command = j2cIter.next();
			ProcCard procLikeCard = aJes2Command.execute(jobSymbols, jobid, errorList, jclCards.size(), includeAtStep);
			if (procLikeCard!=null && procLikeCard.procSteps != null && procLikeCard.procSteps.size() >0) {
				// The list is rebuilt for every command that yields steps, so only the steps of
				// the last such command are returned; null means no command produced steps.
				newSteps = new LinkedList<>();
				for (Iterator<StepCard> stepProcIter = procLikeCard.procSteps.iterator(); stepProcIter.hasNext(); ) {
					StepCard aStep = stepProcIter.next();
					newSteps.add(new tuple(stepNo++, aStep));
				}
			}
				
		}
		return newSteps;
	}
    
    /**
     * 
     * @param includeList
     * @param theJob
     * @return the steps of the included members, or null if an include is missing
     */
    private List<tuple> expand1Include(LinkedList<IncludeCard> includeList, JobCard theJob, StepCard currentStep, int stepNo, LinkedList<String> errorList) {
			
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		List<tuple> newSteps = new LinkedList<>();
		
		// Inline the JCL for INCLUDE statements
		Iterator<IncludeCard> inciter = includeList.iterator();
		IncludeCard thisInclude = null;
		IncludeCard nextInclude = null;
		if (inciter.hasNext()) {
			thisInclude = inciter.next();
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			}
		}
		while (thisInclude != null) {

			String includeMember = currentStep!= null && currentStep.stepSymbols != null ? currentStep.stepSymbols.replace(thisInclude.member) : thisInclude.member;
			switch(check1Proc(includeMember, theJob, currentStep, errorList, false)) {
			case EXPANDED:
				// look for nested includes
				ProcCard pc = catalogedProcedures.get(includeMember);
				// Nested includes are followed only while the step counter is below 100, which
				// bounds recursion through members that include each other.
				if (pc.procIncludes != null && stepNo < 100) {
					List<tuple> recursiveSteps = expand1Include(pc.procIncludes, theJob, currentStep, stepNo, errorList);
					if (recursiveSteps!=null) {
						newSteps.addAll(recursiveSteps);
						stepNo += recursiveSteps.size();	
					}
				}
				if (pc.procSteps != null) {
					
					DDCard aDD = null;
					Iterator<DDCard> iter = null;
					if (currentStep != null && currentStep.stepDDs != null) {
						iter = currentStep.stepDDs.iterator();
						// Advances to the first DD of the current step whose card number is not
						// before this INCLUDE; aDD is left null when every DD comes earlier.
						for (; iter.hasNext() && (aDD = iter.next()).cardNumber() < thisInclude.cardNumber(); aDD = null) ;
					}
					StepCard lastProcStep = null;
					for (Iterator<StepCard> iter2 = pc.procSteps.iterator(); iter2.hasNext(); ) {
						lastProcStep = iter2.next();
					}
					// Now, lastProcStep is set to last step of included PROC or conventional PROC
					if (aDD != null && lastProcStep != null) {  // then it's a conventional PROC statement causing the include:  move any relevant DDs to the last step of the included PROC
						// DDs between this INCLUDE and the next one belong to the included member,
						// so they move into its last step; the bounding check uses card numbers,
						// so the DD order must follow the card order.
						if (nextInclude==null || aDD.cardNumber() < nextInclude.cardNumber()) { // Is the first DD after this include relevant?
							lastProcStep.add(aDD);
							// Removing through the iterator keeps the step's DD list and the loop
							// consistent while DDs are moved.
							iter.remove(); // Remove from the STEP (in the job) because now it's in the included PROC
						}
						while (iter.hasNext()) {
							aDD = iter.next();
							if (nextInclude != null && aDD.cardNumber() >= nextInclude.cardNumber()) break;
							lastProcStep.add(aDD);
							iter.remove();  // Remove from the STEP because now it's in the included PROC
						}
					}		
					for (Iterator< StepCard> procStepIter = pc.procSteps.iterator(); procStepIter.hasNext(); ){
						StepCard ps = procStepIter.next();
						// Steps are numbered consecutively from stepNo, after any steps from
						// nested includes.
						newSteps.add(new tuple(stepNo, ps));
						stepNo++;
					}
				}
				rc = ProcCheckStatus.EXPANDED;
				break;
			case MISSING:
				rc = ProcCheckStatus.MISSING;
				break;
			case MISSINGKEEPGOING:
				// MISSINGKEEPGOING only downgrades an EXPANDED result; once MISSING is set it is
				// kept, and the whole include list then yields null.
				if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
				break;
			}
			thisInclude = nextInclude;
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			} else {
				nextInclude = null;
			}
		}
		if (rc == ProcCheckStatus.MISSING) {
			return null;
		}
		return newSteps;
	}


	/**
	 * Recursively look at a whole proc tree to see if they are all present and add symbolic names to the tree
	 * This routine calls itself.
	 * 
	 * @param expandedProc
	 * @param theJob
	 * @return MISSING if error(s) kill this job
	 */
	public ProcCheckStatus expandProcRecursive(StepCard parent, ProcCard expandedProc, JobCard theJob, LinkedList<String> errorList) {
	
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		for (StepCard sc : expandedProc.procSteps) {
			if (sc.stepProc != null) {
			
				// Expand symbolics?  
				String procName = expandSymbolics(parent, sc.stepProc, sc.getContainedIn());
			
				// Nested procs
				if (!procName.contains("&")) {
					switch(check1Proc(procName, theJob, sc, errorList, true)) {
					case EXPANDED:
						// A later nested result overwrites rc, so an earlier MISSING can be
						// replaced by EXPANDED from a following step.
						rc = expandProcRecursive(sc, sc.expandedProc, theJob, errorList);
						break;
					case MISSING:
						rc = ProcCheckStatus.MISSING;
						break;
					case MISSINGKEEPGOING:
						if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
						break;
					}
				} // procName of pattern "&..." ?
				// A name still holding '&' was neither checked nor expanded, so the step is
				// recorded on the job's ignore list instead.
				if (procName.contains("&")) {  
					// Symbolic was not extracted -- use exec wrapper to make stepid runnable later when the symbolic
					// is a symbolic that ends up providing the correct PROC name
					theJob.ignoreList.add(sc.stepName);
				}
			}
		}
		return rc;
	}

	/**
	 * 
	 * @param parentStep
	 * @param stepProc
	 * @param stmt
	 * @return String - the proc name with symbolics replaced, or "PROCNOTFOUND-" plus the unresolved symbolic
	 */
	public String expandSymbolics(StepCard parentStep, String stepProc, Statement stmt) {
		if (stmt instanceof ProcCard proccd) {		
			String[] splits = stepProc.split("&");
			// A name with no '&' splits to one element and is returned unchanged; only the pieces
			// after each '&' are symbolic references.
			if (splits.length <=1) return stepProc;
			for (int i=1; i<splits.length; i++) {
				String symb = splits[i];
				int end = symb.indexOf('.');
				// The symbol is cut to include its terminating period, so a lookup key like "X."
				// is used when a period is present and the bare remainder when it is not.
				if (end != -1) symb = symb.substring(0, end+1);
				NameValue replacement = null;
				if (proccd.procSymbols!=null) {
					replacement = proccd.procSymbols.get(symb);
				}
				if (replacement ==null && parentStep.stepExecSymbols !=null) {
					replacement = parentStep.stepExecSymbols.get(symb);
				}
				if (replacement==null && parentStep.stepExecSymbols !=null) {
					replacement = parentStep.stepExecSymbols.get(symb);
				}
				if (replacement==null) {
					// Resolution stops at the first unresolved symbol; the returned name still
					// contains that symbol's text, and when it includes '&' the caller treats the
					// step as unresolved.
					return "PROCNOTFOUND-" + symb;
				}
				// replaceFirst treats the symbol as a regular expression, and the trailing period
				// matches any character, so only the first matching text in this piece is
				// replaced.
				splits[i] = splits[i].replaceFirst(symb, replacement.stringValue);
				
			}
			// The pieces are joined with no separator, so the '&' markers are dropped from the
			// resolved name.
			String sb = String.join("", splits);
			return sb;
		
			
		} else return stepProc;
	
	}

}
