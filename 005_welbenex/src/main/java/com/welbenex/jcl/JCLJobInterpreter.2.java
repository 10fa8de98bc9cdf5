/*
 * Resolves the procedures and INCLUDE members that a parsed JCL job refers to, and splices their
 * steps into the job. checkProcs walks the job's INCLUDEs, JES2 commands and steps. It calls
 * check1Proc to find each name in-stream, in the catalogedProcedures cache or on disk under
 * JCLLib, and readProc parses any file found. Steps produced by INCLUDEs and JES2 commands are
 * collected as position/step pairs and inserted afterwards, and check1Proc records each found
 * procedure on its step for expand1Proc. expand1Proc later replaces that step in the deck with
 * cloned procedure steps, merging symbols, COND and DD overrides. jclCards records every card
 * read, and its size is the card count used in error entries.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

public class JCLJobInterpreter extends JobInterpreter {
	/**
	 * Root directories searched by check1Proc; both of its disk searches iterate this array, so it
	 * must be set before a name misses in-stream and in the cache.
	 */
	public static String[] JCLLib = null;
	private int			   highestJobRC;
	/**
	 * Cards echoed by EchoInputStream plus logged read messages; its size prefixes error entries
	 * as "count:0:message" and is passed to the parsers as the starting card count.
	 */
	public LinkedList<String> jclCards;
	/**
	 * Parsed procedures and members keyed by the name as written; map lookup is exact, unlike the
	 * case-insensitive in-stream match.
	 */
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;
	
	/**
	 * When set, substituted into JCLLIB names and passed to each JES2 command.
	 */
	private NameValue jobSymbols = null;
    /**
     * Cleared before each procedure parse; the proc step names it holds after parsing decide which
     * SORTIN overrides are renumbered.
     */
    protected static ArrayList<String> sortinConcatDDList = new ArrayList<String>();
	
	/**
	 * Generate output from a previously-constructed parse tree <p>
	 * 
	 * @param	asJCL					TRUE if the purpose of the call is to produce JCL rather than Java
	 * 
	 * @return	FALSE for success, TRUE if the generation step failed
	 */
	public boolean generate(boolean asJCL) {
		// A missing parse tree sets both return codes to 32 and reports failure before any message
		// stream is opened.
		JobCard theJob = (JobCard) (jobInput.recall(JobInput.Remembered.PARSETREE));
		if( theJob == null ) {
			highestJobRC = exitValue = 32;
			return true;
		}
		msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE START");
		
		theJob.generate(msgPrintStream, asJCL);
		
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE STOP");
		return false;
	}
	
	public ProcCard readProc(JobCard jobcard, String name, File f, LinkedList<String> errorList, boolean isProc, StepCard includedMemberInStep) {
		int			jobID = jobcard.getJobID();

		// For JCL-flavored jobs the end-of-inline symbol is added to the file before it is read.
		if( jobcard.jobFlavor == JobCard.Flavor.JCL ) {
			addEndOfInlineSymbolToProc(f);		
		}
		ProcCard catProc = null;
		EchoInputStream eis = null;
		// The log line goes into jclCards ahead of the file's cards, so it is counted in later
		// card numbers.
		if( isProc ) {
			jclCards.add(EBP.log(false, "HCI304I", name));
		}
		else {
			jclCards.add(EBP.log(false, "HCI307I", name));
		}
	    try {
			eis = new EchoInputStream(f, jclCards, true, EBPConfig.getDefaultJobCharset());
		} catch (FileNotFoundException e) {
			// The open failure is recorded with the current card count, and eis stays null for the
			// parse below.
			try {
				errorList.add(jclCards.size() + ":" + 0 + ":" + EBP.log(false, "HCI302E", f.getCanonicalPath()));
			} catch (IOException e1) {}
		}
	    if( isProc ) {
	    	switch(getDialect()) {
	    	case ZOS:
	    		sortinConcatDDList.clear();
	    		catProc = JCLParser.processProc(jobID,
						eis,
						errorList,
						jclCards.size());
	    		for (Iterator<DDCard> procDDs = includedMemberInStep.stepDDs.iterator(); procDDs.hasNext();) {
	    			DDCard eachDD = procDDs.next();
	    			if( eachDD.ddProcStep == null ) {
	    				continue;
	    			}
	    			// A SORTIN override whose proc step is listed gets numbered names along its
	    			// concatenation: with two concatenated DDs the chain becomes SORTIN01,
	    			// SORTIN02, SORTIN03, as cntr starts at 2 and rises once per link.
	    			if( (eachDD.ddName.equalsIgnoreCase("SORTIN")) && (sortinConcatDDList.contains(eachDD.ddProcStep)) ) {
	    				eachDD.setDDName("SORTIN01");
	    				Integer cntr = 2;
	    				while( eachDD.concatenatedNext != null ) {
	    					String nextSortIn = String.format("SORTIN%02d", cntr);
	    					eachDD = eachDD.concatenatedNext;
	    					eachDD.setDDName(nextSortIn);
	    					cntr++;
	    				}
	    			}
	    		}
	    		break;
	    	// Dialects other than ZOS produce no card, which ends in the HCI303E error below.
	    	default:
	    		catProc = null;
	    	}
	    }
	    else {
	    	switch(getDialect()) {
	    	case ZOS:
	    		catProc = JCLParser.processInclude(jobID,
						eis,
						errorList,
						jclCards.size(),
						includedMemberInStep);
	    		break;
	    	default:
	    		catProc = null;
	    	}
	    }
	    if( catProc == null ) {
	    	errorList.add(jclCards.size() + ":" + 0 + ":" + EBP.log(false, "HCI303E", name));
	    	return null;
	    }
	    // The label lets later case-insensitive lookups by procLabel find this card.
	    catProc.procLabel = name;
		return catProc;
	}
	
	// pairs a position in the job's step list with the step card to insert there
	private static class tuple {
		final int position;
		final StepCard    step;

		public tuple(int position, StepCard theCard) {
			this.position = position;
			this.step     = theCard;
		}

		public int getPosition() {
			return this.position;
		}

		public StepCard getStep() {
			return this.step;
		}
	}

	/**
	 * Runs each JES2 command and numbers the steps it yields consecutively from stepNo; starting
	 * at 3, commands yielding 2 steps then 1 step give positions 3, 4 and 5.
	 */
	private List<tuple> executeJES2Commands(List<JES2Command>    jes2commands,
			int                  jobid,
			int                  stepNo,
			LinkedList<String>   errorList,
			StepCard             includeAtStep) {
		List<tuple>		     newSteps   = null;
		for (JES2Command aJes2Command : jes2commands) {
			ProcCard procLikeCard = aJes2Command.execute(jobSymbols, jobid, errorList, jclCards.size(), includeAtStep);
			if( procLikeCard == null ) {
				continue;
			}
			if( (procLikeCard.procSteps == null) || (procLikeCard.procSteps.size() <= 0) ) {
				continue;
			}
			// The list is made when the first command yields steps, and later commands add to
			// it; null is returned when no command yields any.
			if( newSteps == null ) {
				newSteps   = new LinkedList<tuple>();
			}
			for (StepCard aStep : procLikeCard.procSteps) {
				newSteps.add(new tuple(stepNo++, aStep));
			}
		}
		return newSteps;
	}

	/**
	 * Expands a list of INCLUDEs, keeping a lookahead nextInclude so each member can claim the
	 * job-stream DDs between its INCLUDE card and the next one. rc follows the most recent status
	 * that changed it, so a later expanded member resets an earlier MISSING. null is returned only
	 * if rc ends as MISSING.
	 */
	private List<tuple> expand1Include(LinkedList<IncludeCard> includeList, JobCard theJob, StepCard currentStep, int stepNo, LinkedList<String> errorList) {
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		List<tuple> newSteps   = new LinkedList<tuple>();
		Iterator<IncludeCard> inciter = includeList.iterator();
		IncludeCard thisInclude = null;
		IncludeCard nextInclude = null;
		if( inciter.hasNext() ) {
			thisInclude = inciter.next();
			if( inciter.hasNext() ) {
				nextInclude = inciter.next();
			}
		}
		while( thisInclude != null ) {
			// Passing false makes check1Proc parse the file as an include member and leave the
			// step's expandedProc alone.
			switch( check1Proc(thisInclude.member, theJob, currentStep, errorList, false) ) {
			case MISSING:
				rc = ProcCheckStatus.MISSING;
				break;
			case MISSINGKEEPGOING:
				if( rc == ProcCheckStatus.EXPANDED ) {
					rc = ProcCheckStatus.MISSINGKEEPGOING;
				}
				break;
			case EXPANDED:
				rc = ProcCheckStatus.EXPANDED;

				// are there nested #includes?  If so, recursion time
				ProcCard pc = null;
				// Same search order as check1Proc: in-stream procedures first, then the cache it
				// just filled.
				if( theJob.jobProcs != null ) {
					for(Object o : theJob.jobProcs) {
						if( thisInclude.member.equalsIgnoreCase(((ProcCard) o).procLabel) ) {
							pc = (ProcCard) o;
							break;
						}
					}
				}
				if( pc == null ) {
					pc = catalogedProcedures.get(thisInclude.member);
				}
				if( pc.procIncludes != null) {
					// Nested members are expanded only while stepNo is below 100, which bounds the
					// recursion for members that include each other.
					if( stepNo < 100 ) {
						List<tuple> recursiveSteps = expand1Include(pc.procIncludes, theJob, currentStep, stepNo, errorList);
						if( recursiveSteps != null ) {
							newSteps.addAll(recursiveSteps);
							stepNo += recursiveSteps.size();
						}
					}
				}

				// DDs from the job stream that follow the INCLUDE (and precede the next one)
				// are moved onto the member's last step
				if( pc.procSteps != null ) {
					DDCard aDD = null;
					Iterator<DDCard> iter = null;
					if( (currentStep != null) && (currentStep.stepDDs != null) ) {
						iter = currentStep.stepDDs.iterator();
						while( (iter != null) && iter.hasNext() ) {
							aDD = iter.next();
							// Finds the first DD of the current step whose card number is at or
							// after this INCLUDE.
							if( aDD.cardNumber() >= thisInclude.cardNumber() ) {
								break;
							}
							aDD = null;
						}
					}
					StepCard lastProcStep = null;
					for(Iterator<StepCard> iter2 = pc.procSteps.iterator(); iter2.hasNext(); ) {
						lastProcStep = iter2.next();
					}
					if( (aDD != null) && (lastProcStep != null) ) {
						// Only DDs before the next INCLUDE move: with this INCLUDE at card 10, the
						// next at 20 and DDs at 12, 15 and 22, DDs 12 and 15 go to the last member
						// step and the loop stops at 22.
						if( (nextInclude == null) || (aDD.cardNumber() < nextInclude.cardNumber())  ) {
							lastProcStep.add(aDD);
							iter.remove();
						}
						while( iter.hasNext() ) {
							aDD = iter.next();
							if( (nextInclude == null) || (aDD.cardNumber() < nextInclude.cardNumber())  ) {
								lastProcStep.add(aDD);
								iter.remove();
							}
							else
								break;
						}
					}
					
					// shuffle the required steps onto the job
					for(StepCard ps : pc.procSteps) {
						newSteps.add(new tuple(stepNo, ps));
						stepNo++;
					}
				}
			default:
				break;
			}
			// Advance the lookahead pair; nextInclude becomes null after the last INCLUDE, which
			// lets every remaining DD move.
			thisInclude = nextInclude;
			if( inciter.hasNext() ) {
				nextInclude = inciter.next();
			}
			else
				nextInclude = null;
		}
		if( rc == ProcCheckStatus.MISSING ) {
			return null;
		}
		else
			return newSteps;
	}

	public enum ProcCheckStatus {
	    EXPANDED, MISSING, MISSINGKEEPGOING
	}

	/**
	 * Job-level INCLUDEs and JES2 commands are handled first, so their steps take the lowest
	 * positions. Each existing step then increments stepNo before its own INCLUDEs and JES2
	 * commands, so their positions land after it. The returned status is MISSING if any procedure
	 * is MISSING, or else MISSINGKEEPGOING if any procedure can be skipped.
	 */
	public ProcCheckStatus checkProcs(JobCard theJob, LinkedList<String> errorList) {
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		int 				stepNo        = 0;

		List<tuple>		    newSteps      = null;
		if( theJob.jobIncludes != null ) {
			newSteps = expand1Include(theJob.jobIncludes, theJob, null, stepNo, errorList);
			if( newSteps != null ) {
				stepNo += newSteps.size();
			}
		}
		if( theJob.jes2Commands != null ) {
			List<tuple>	moreSteps = executeJES2Commands(theJob.jes2Commands, theJob.getJobID(), stepNo, errorList, null);
			if( (moreSteps != null) && (newSteps == null ) ) {
				newSteps = moreSteps;
				stepNo  += moreSteps.size();
			}
			else if( moreSteps != null ){
				newSteps.addAll(moreSteps);
				stepNo += moreSteps.size();
			}		
		}
		if( theJob.jobSteps != null ) {
		for(StepCard sc : theJob.jobSteps) {
			stepNo++;
			if( sc.stepProc != null ) {
				switch( check1Proc(sc.stepProc, theJob, sc, errorList, true) ) {
				case MISSING:
					rc = ProcCheckStatus.MISSING;
					break;
				case MISSINGKEEPGOING:
					if( rc == ProcCheckStatus.EXPANDED ) {
						rc = ProcCheckStatus.MISSINGKEEPGOING;
					}
					break;
				default:
					break;
				}
			}
			if( sc.stepIncludes != null ) {
				List<tuple> moreSteps = expand1Include(sc.stepIncludes, theJob, sc, stepNo, errorList);
				if( (moreSteps != null) && (newSteps != null ) ) {
					newSteps.addAll(moreSteps);
					stepNo += moreSteps.size();
				}
				else if (moreSteps != null) {
					newSteps = moreSteps;
					stepNo += moreSteps.size();
				}
			}
			// Step-level JES2 commands run only when the job itself also has a JES2 command list.
			if( (theJob.jes2Commands != null) && (sc.jes2Commands != null) ) {
				List<tuple>	moreSteps = executeJES2Commands(sc.jes2Commands, theJob.getJobID(), stepNo, errorList, sc);
				if( (moreSteps != null) && (newSteps == null ) ) {
					newSteps = moreSteps;
					stepNo  += moreSteps.size();
				}
				else if( moreSteps != null ){
					newSteps.addAll(moreSteps);
					stepNo += moreSteps.size();
				}
			}
		}
		}
		else {
			// A job with no steps is reported with the fixed card number 1000.
			errorList.add("1000:0:" + EBP.log(false, "HCI305E", new Object[0]));
		}
		
        // splice in the new steps at their declared positions
		if( newSteps != null ) {
			for(tuple aTuple : newSteps) {
				if( theJob.jobSteps == null ) {
					theJob.jobSteps = new LinkedList<StepCard>();
				}
				theJob.jobSteps.add(aTuple.getPosition(), aTuple.getStep());
				stepNo++;
			}
			newSteps = null;
		}
		return rc;
	}

	/*
	 * Given the name of a procedure from an EXEC card, go through the search paths to locate it, then give StepCard back 
	 * the reference to pass on to be expanded
	 */
	public ProcCheckStatus check1Proc(String procName, JobCard jc, StepCard sc, LinkedList<String> errorList, boolean isProc) {
		ProcCard             catalogProc  = null;

		// is the procedure IN STREAM; that is, coded in the job steam itself?

		if( jc.jobProcs != null ) {
			for(Object o : jc.jobProcs) {
				ProcCard pc = (ProcCard) o;
				if( procName.equalsIgnoreCase(pc.procLabel) ) {
					catalogProc = pc;
					break;
				}
			}
		}

		// otherwise look in the procedures already read
		if( catalogProc == null ) {
			catalogProc = (ProcCard)(catalogedProcedures.get(procName));
		}
		
		if( (catalogProc == null) && (jc.jobJCLLib != null) ) {
    		for(String jcllib : jc.jobJCLLib) {
    			if( jobSymbols != null ) {
    				jcllib = jobSymbols.replace(jcllib);
    			}
    			for( String alts : EBP.alternativeDSNPaths(jcllib, false) ) {
    				for( String oneJCLLib : JCLLib ) {
						String path = oneJCLLib + File.separator + alts + File.separator + procName;
						File f = new File(path);
						if( ! f.canRead() ) {
							continue;
						}
						// Files under 14 bytes count as missing instead of being parsed.
						if( f.length() < 14 ) {
			    			errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
			    			return ProcCheckStatus.MISSING;
						}
		    			catalogProc  = readProc(jc, procName, f, errorList, isProc, sc);
						if( catalogProc == null ) {
			    			return ProcCheckStatus.MISSING;
						}
		    			catalogedProcedures.put(procName, catalogProc);
		    			break; // from for(String oneJCLLib
    				}
    				if( catalogProc != null ) {
    					break;
    				}
    			}
    			if( catalogProc != null ) {
        			break;
    			}
    		}
		}

		if( catalogProc == null ) {
    		for( String oneJCLLib : JCLLib ) {
    			File f = null;
    			// If no suffix exists, f is left at the last candidate, and the canRead test below
    			// skips this root.
    			for(String aSuffix : new String[] {"", ".JCL", ".jcl", ".PRC", ".prc"} ) {
    				String path = oneJCLLib + File.separator + procName + aSuffix;
    				f = new File(path);
    				if( f.exists() && f.canRead() ) {
    					break;
    				}
    			}
    			// Unreadable or empty files are skipped, so the next root is tried.
    			if( (f == null) || (!f.canRead()) || (f.length() == 0) ) {
    				continue;
    			}
    			catalogProc  = readProc(jc, procName, f, errorList, isProc, sc);
				if( catalogProc == null ) {
		    		errorList.add("1000:0:" + EBP.log(false, "HCI306E", new Object[] {procName}));
	    			return ProcCheckStatus.MISSING;
				}
    			catalogedProcedures.put(procName, catalogProc);
    			break;
    		}
		}

		// The step may continue when its own COND has EVEN, or when it has no COND and the job's
		// COND has EVEN; with no step, a miss is always MISSING.
		if( catalogProc == null ) {
			errorList.add("1000:0:" + EBP.log(false, "HCI301E", new Object[] {procName}));
			if( sc != null ) {
				if( sc.stepCond != null ) {
					if (sc.stepCond.anyEVEN()) {
						return ProcCheckStatus.MISSINGKEEPGOING;
					}
				}
				else if( (jc.jobCond != null) && (jc.jobCond.anyEVEN()) ) {
					return ProcCheckStatus.MISSINGKEEPGOING;
				}
			}
			return ProcCheckStatus.MISSING;
		}
		
		// Only EXEC procedures are recorded on the step; expand1Proc reads this field.
		if( isProc && (sc != null) ) {
			sc.expandedProc = catalogProc;
		}
		return ProcCheckStatus.EXPANDED;
	}
	
	/* Expand a step that executes a procedure into the chain of steps of that procedure, replacing the step in the deck.
	 * The cloned StepCards take the card number of the EXEC.  Return the first of the expanded steps
	 * (because some operations only want the first step of whatever had been there)
	 */
	static public StepCard expand1Proc(JobCard oneJob, StepCard sc, ListIterator<StepCard> posnInDeck, NameValue allSymbols) {
		ProcCard catalogProc = sc.expandedProc;
		if( catalogProc == null ) {
			sc.stepProc = null;
			return sc;
		}
		// The procedure's symbol assignments are added before the job's existing JCL symbols.
		oneJob.jobJCLSymbols = (catalogProc.execute(allSymbols)).append(
				                oneJob.jobJCLSymbols).trim();
		StepCard firstStep = null;
		int backupCount = 0;
		NameValue expandedProcAssignments = null;
		// Each formal parameter takes the calling step's value if one is given, otherwise its
		// default; step symbols that are not formal parameters are added after.
		if( catalogProc.procSymbols != null ) {
		for (NameValue formal : catalogProc.procSymbols) {
			NameValue actual = null;
			if( sc.stepSymbols != null ) {
				actual = sc.stepSymbols.get(formal.name);
			}
			if (actual != null) {
				expandedProcAssignments = new NameValue(actual).add(expandedProcAssignments);
			} else {
				expandedProcAssignments = new NameValue(formal).add(expandedProcAssignments);
			}
		}
		}
		if (sc.stepSymbols != null) {		
		for (NameValue actual : sc.stepSymbols) {
			if( (expandedProcAssignments != null) && (expandedProcAssignments.contains(actual.name))) {
				continue;
			}
			expandedProcAssignments = new NameValue(actual).add(expandedProcAssignments);
		}
		}
		// The merged assignments are placed ahead of allSymbols, which is then used to clone each
		// step and DD.
		allSymbols.prepend(expandedProcAssignments);
		// The EXEC step is removed, and the clones are added at the iterator's cursor in its
		// place.
		posnInDeck.remove();
		for (StepCard scc : catalogProc.procSteps) {
			scc.inJob = oneJob;
			StepCard replacementCard = new StepCard(scc, allSymbols);
			replacementCard.cardNumber(sc.cardNumber());
			if( sc.stepCond != null ) {
				// An unqualified COND applies to every cloned step; a COND qualified by step name
				// applies only to the clone with that name.
				for(StepCard.StepCardCond condParams = sc.stepCond; condParams != null; condParams = condParams.next ) {
					if( condParams.stepCardOverrideStepName == null ) {
						replacementCard.stepCond = sc.stepCond;
					}
					else if( replacementCard.stepName.equalsIgnoreCase(condParams.stepCardOverrideStepName) ) {
						replacementCard.stepCond = condParams;
					}
				}
			}
			if (firstStep == null) {
				firstStep = replacementCard;
			}
			// Cloned steps are named caller.procstep, for example RUN.SORT.
			replacementCard.stepName = sc.stepName + "." + scc.stepName;
			for (DDCard jobstepdd : sc.stepDDs) {
				// An override qualified by a proc step applies only to that step: it replaces any
				// DD of the same name in the clone and is then appended.
				if (jobstepdd.ddProcStep != null) {
					if (scc.stepName.equalsIgnoreCase(jobstepdd.ddProcStep)) {
						if( (jobstepdd.inStep.stepProc != null) && (! jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) ) {
							// non-symbolic override of this DD statement from the calling step - replace all instances of symbolic
							// parameter references with their values from the calling step
							jobstepdd.doOverridesSymbolicRepl(sc.stepSymbols);
						}
						// now deal with overriding a DD that the procedure step already has
						ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
						while (cleanup != null && cleanup.hasNext()) {
							DDCard cleanupCandidate = cleanup.next();
							if (cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
								if( (jobstepdd.inStep.stepProc != null) && (! jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) ) {
									jobstepdd.filterOverrides(cleanupCandidate);
								}
								cleanup.remove();
								break;
							}
						}
						replacementCard.add(jobstepdd);
					}
					continue;
				}
				// An unqualified DD replaces the same-named DD in every cloned step.
				ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
				while (cleanup != null && cleanup.hasNext()) {
					DDCard cleanupCandidate = cleanup.next();
					if (cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
						cleanup.remove();
						break;
					}
				}
				// Concatenation continuations are added as they are; only the head is copied with
				// symbol substitution.
				if( jobstepdd.concatenatedPrior != null ) {
					replacementCard.add(jobstepdd);
				}
				else {
					replacementCard.add(new DDCard(jobstepdd, allSymbols));
				}
				
			}
			posnInDeck.add(replacementCard);
			backupCount++;
		}
		// A procedure with no steps inserts nothing and returns a placeholder IEFBR14 step.
		if( firstStep == null ) {
			firstStep = new StepCard(null, 0);
			firstStep.stepPgm = "IEFBR14";
		}
		if( sc.isEmbedded() ) {
			firstStep.setEmbeddedIn(sc.getEmbeddedIn());
		}
	
		// Backs the cursor up to just after the first clone; with three clones added, previous()
		// runs twice.
		while( --backupCount > 0 ) {
			posnInDeck.previous();
		}
		return firstStep;
	}
}
