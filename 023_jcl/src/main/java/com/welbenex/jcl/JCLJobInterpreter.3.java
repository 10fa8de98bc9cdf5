package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;

public class JCLJobInterpreter extends JobInterpreter {  

	
	/**
	 * The directories of the installation JCL libraries
	 */
	public static String[] JCLLib = null;
	
	
	/** Result of looking up (and expanding) a procedure.
	 */
	public static enum ProcCheckStatus {
		EXPANDED,
		MISSING,
		MISSINGKEEPGOING
	}
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;
	private NameValue jobSymbols = null;
	
	/** A step to be inserted into the job at a given position.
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
	 * Looks up the procedures executed by the job's steps and expands them, and inserts 
	 * the steps produced by INCLUDEs and JES2 commands into the job.
	 * 
	 */
	public ProcCheckStatus checkProcs(JobCard theJob, LinkedList<String> errorList) {
		
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;   // We'll change this if any procs are missing
		int stepNo = 0;
		List<tuple> newSteps = null;     // Steps to insert once the scan is done
		if (theJob.jobIncludes != null) {
			newSteps = expand1Include(theJob.jobIncludes, theJob, null, stepNo, errorList);
			if (newSteps != null) stepNo += newSteps.size();
		}
		if (theJob.jes2Commands != null) {
			List<tuple> moreSteps = executeJES2Commands(theJob.jes2Commands, theJob.getJobID(), stepNo, errorList, null);
			if (moreSteps != null && newSteps == null) {
				newSteps = moreSteps;
				stepNo += moreSteps.size();
			}
			else if (moreSteps != null) {
				newSteps.addAll(moreSteps); stepNo += moreSteps.size();
			}
		}
		if (theJob.jobSteps != null) for (StepCard sc : theJob.jobSteps) {
			stepNo += 1;
			
			if (sc.stepProc != null) { 
					
				switch (check1Proc(sc.stepProc, theJob, sc, errorList, true)) {
				case EXPANDED:
					// A later expanded PROC overwrites rc, so the result reflects the last PROC
					// step's outcome rather than the worst one.
					rc = expandProcRecursive(sc, sc.expandedProc, theJob, errorList);
					break;
				case MISSING:
					rc = ProcCheckStatus.MISSING;
					break;
				case MISSINGKEEPGOING:
					// MISSING outranks MISSINGKEEPGOING, so a later keep-going result never lowers
					// an earlier MISSING.
					if (rc == ProcCheckStatus.EXPANDED) rc = ProcCheckStatus.MISSINGKEEPGOING;
					break;
				default:
					break;
				} // end switch
			}
			if (sc.stepIncludes != null) {
				List<tuple> moreSteps = expand1Include(sc.stepIncludes, theJob, sc, stepNo, errorList);
				if (moreSteps != null && newSteps != null) {
					newSteps.addAll(moreSteps); stepNo += moreSteps.size();
				}
				else if (moreSteps != null) {
					newSteps = moreSteps; stepNo += moreSteps.size();
				}
			}
			if (theJob.jes2Commands != null) {
				// The test is on the job's JES2 commands, but the step's commands are what run; a
				// step's commands are only run when the job also has some.
				List<tuple> moreSteps = executeJES2Commands(sc.jes2Commands, theJob.getJobID(), stepNo, errorList, sc);
				if (moreSteps != null && newSteps == null) {
					newSteps = moreSteps;
					stepNo += moreSteps.size();
					// The continue skips nothing further in this iteration; it only ends the step
					// early once the first inserted list is taken over.
					continue;
				}
				if (moreSteps != null) {
					newSteps.addAll(moreSteps); stepNo += moreSteps.size();
				}
			}
		}
		else {
			errorList.add("1000:0:" + EBP.log(false, "HCI305E"));
		}
		if (newSteps != null) {
			for (tuple aTuple : newSteps) {
				if (theJob.jobSteps == null) theJob.jobSteps = new LinkedList<StepCard>();
				// The positions were computed during the scan with earlier insertions already
				// counted in stepNo, so the tuples are applied in list order; applying them out of
				// order would shift later positions.
				theJob.jobSteps.add(aTuple.getPosition(), aTuple.getStep());
				stepNo += 1;
			}
			newSteps = null;
		}
		return rc;
	}
	
	public ProcCheckStatus check1Proc(String procName, JobCard jc, StepCard sc, LinkedList<String> errorList, boolean isProc) {
		ProcCard catalogProc = null;
		// The search order is in-stream PROCs, then the cache, then the job's JCLLIB data sets,
		// then the installation libraries by bare member name.
		if (jc.jobProcs != null) for (ProcCard pc : jc.jobProcs) {   // In-stream PROCs take precedence
						if (procName.equalsIgnoreCase(pc.procLabel)) {
							catalogProc = pc;
							break;
						}
		}
		if (catalogProc == null && catalogedProcedures != null) 
			catalogProc = catalogedProcedures.get(procName);
		if (catalogProc == null && jc.jobJCLLib != null) {
			List<String> inaccessiblePaths = new ArrayList<String>();
			for (String jcllib : jc.jobJCLLib) {
				// jobSymbols must be set before a JCLLIB lookup, or this throws.
				jcllib = jobSymbols.replace(jcllib);
				final List<String> alternativePaths = EBP.alternativeDSNPaths(jcllib, false);
				for (String alts : alternativePaths) {
					for (String oneJCLLib : JCLLib) {
						final String path = oneJCLLib + File.separator + alts + File.separator + procName;
						File f = new File(path);
						if (f.exists() && !f.canRead()) inaccessiblePaths.add(f.getAbsolutePath());
						if (!f.canRead()) continue;
						// A readable member shorter than 14 bytes ends the whole lookup as MISSING
						// instead of trying the next library.
						if (f.length() < 14) { 
							errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
							return ProcCheckStatus.MISSING;
						}
						catalogProc = readProc(jc, procName, f, errorList, isProc,sc, inaccessiblePaths);
						if (catalogProc == null) return ProcCheckStatus.MISSING;
						// Successful reads are cached by name, so later steps calling the same
						// PROC skip the file system; catalogedProcedures must be non-null on this
						// path.
						catalogedProcedures.put(procName, catalogProc);
						break;
					}
					if (catalogProc != null) break;
				}
				if (catalogProc != null) break;
			}
		}
		if (catalogProc == null) {
			// Look for the member directly in the installation libraries
			List<String> inaccessiblePaths = new ArrayList<String>();
			for (String oneJCLLib : JCLLib) {
				File f = null;
				// The bare name is tried first, then the listed suffixes; f keeps the last
				// candidate tried even when none was readable, which the test below catches.
				for (String aSuffix : new String[] { "", ".JCL", ".jcl", ".PRC", ".prc" }) {
					final String path = oneJCLLib + File.separator + procName + aSuffix;
					f = new File(path);
					if (f.exists() && !f.canRead()) inaccessiblePaths.add(f.getAbsolutePath());
					if (!f.exists() || !f.canRead()) continue;
					break;
				}
				// An empty member is skipped and the next installation library is searched.
				if (f == null || !f.canRead() || f.length() == 0) continue;
				catalogProc = readProc(jc, procName, f, errorList, isProc, sc, inaccessiblePaths);
				if (catalogProc == null) {
					errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
					return ProcCheckStatus.MISSING;
				}
				catalogedProcedures.put(procName, catalogProc);
				break;
			}
		}
		if (catalogProc == null) {
			
			errorList.add("1000:0:" + EBP.log(false, "HCI301E", procName));
			// A missing PROC is only tolerated when COND=EVEN applies, taken from the step's COND
			// if it has one, otherwise from the job's.
			if (sc != null) {
				if (sc.stepCond != null) {
					if (sc.stepCond.anyEVEN()) return ProcCheckStatus.MISSINGKEEPGOING;
				}
				else if (jc.jobCond != null && jc.jobCond.anyEVEN()) return ProcCheckStatus.MISSINGKEEPGOING;
			}
			return ProcCheckStatus.MISSING;
		}
		// Only a real PROC reference records the expansion; a lookup with isProc false just
		// reports whether the member exists.
		if (isProc && sc != null) sc.expandedProc = catalogProc;
		return ProcCheckStatus.EXPANDED;
	}

	/**
	 *
	 * Replaces a step that executes a procedure with the procedure's steps, merging the 
	 * procedure's symbolic parameters with those given on the step and applying the 
	 * step's DD overrides.
	 *
	 * @param oneJob the job the step belongs to
	 * @param sc the step card executing the PROC
	 * @param posnInDeck points to the PROC step in the deck; it is left in front of the inserted steps
	 * @param allSymbols the symbolic parameters in effect; the procedure's assignments are prepended
	 * @return the first inserted step, a placeholder step for an empty PROC, or sc if the PROC is missing
	 *     
	 */
	
	public static StepCard expand1Proc(JobCard oneJob, StepCard sc, ListIterator<StepCard> posnInDeck, NameValue allSymbols) {

		ProcCard catalogProc = sc.expandedProc;
		if (catalogProc == null) {
			sc.stepProc = null;   // Procedure is missing
			return sc;
		}
		NameValue setSymbols = catalogProc.execute(allSymbols);
		// The PROC's SETs are evaluated twice so the copy prepended to allSymbols is separate from
		// the one appended to the job symbols.
		NameValue setSymbols2 = catalogProc.execute(allSymbols);
		oneJob.jobJCLSymbols = setSymbols.append(oneJob.jobJCLSymbols).trim();

		StepCard firstStep = null;
		int backupCount = 0;
		
		NameValue expandedProcAssignments = null;                  // the running list of assignments
		if (catalogProc.procSymbols != null) for (NameValue formal : catalogProc.procSymbols) {
			NameValue actual = null;
			if (sc.stepSymbols != null) actual = sc.stepSymbols.get(formal.name);
			if (actual != null) {                                        // the stepSymbol overrides
				// Each assignment is added in front of the running list, so the list ends up in
				// reverse order of the PROC's formal parameters.
				expandedProcAssignments = (new NameValue(actual)).add(expandedProcAssignments);
				continue;
			}
			expandedProcAssignments = (new NameValue(formal)).add(expandedProcAssignments);
		}
		if (sc.stepSymbols != null) for (NameValue actual : sc.stepSymbols) {   // Additional parms beyond proc
			// Step symbols already used as overrides are not added twice; only names the PROC
			// doesn't declare are appended.
			if (expandedProcAssignments != null && expandedProcAssignments.contains(actual.name)) continue;
			expandedProcAssignments = (new NameValue(actual)).add(expandedProcAssignments);		
		}
		// Prepending lets the step's and PROC's values shadow outer symbols of the same name
		// during substitution.
		allSymbols.prepend(expandedProcAssignments);
		if (catalogProc.procSets != null && !catalogProc.procSets.isEmpty() && setSymbols2 != null) {
			allSymbols.prepend(setSymbols2);      // only if there are SET assignments
		}
		// The PROC-executing step is removed only after the symbols are merged; remove() is valid
		// here only because the caller's last next() returned sc.
		posnInDeck.remove();  // remove the step executing the PROC
		
		// replace symbolic parameters and add the replacement step(s)
		//
		boolean isFistStep = true;
		for (StepCard scc : catalogProc.procSteps) {
			scc.inJob = oneJob;
			StepCard replacementCard = new StepCard(scc, allSymbols);
			if (isFistStep && sc.stepParm != null) // the step's PARM goes to the first PROC step
				replacementCard.stepParm = sc.stepParm;
			isFistStep = false;
			replacementCard.cardNumber(sc.cardNumber());
			if (sc.stepCond != null) for (StepCard.StepCardCond condParams = sc.stepCond; condParams != null; condParams = condParams.next) {
				// A COND without a step name applies to every PROC step; a named one applies only
				// to the step it names.
				if (condParams.stepCardOverrideStepName == null) replacementCard.stepCond = sc.stepCond;
				else if (replacementCard.stepName.equalsIgnoreCase(condParams.stepCardOverrideStepName)) {
					replacementCard.stepCond = condParams;
				}
			}
			if (firstStep == null) firstStep = replacementCard;
			// The step name is qualified after the COND match above, which compares against the
			// unqualified PROC step name.
			replacementCard.stepName = sc.stepName + "." + scc.stepName;
			
			for (DDCard jobstepdd : sc.stepDDs) {
				if (jobstepdd.ddProcStep != null) {
					if (scc.stepName.equalsIgnoreCase(jobstepdd.ddProcStep)) {
						
						// Symbol replacement and override filtering are skipped when the step runs
						// HCECOBOL.
						if (jobstepdd.inStep.stepProc != null 
								&& !jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) {
							jobstepdd.doOverridesSymbolicRepl(sc.stepSymbols);
						}
						
						// the override replaces the PROC step's DD of the same name
						//
						ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
						while (cleanup != null && cleanup.hasNext()) {
							DDCard cleanupCandidate = cleanup.next();
							if (cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
								
								if (jobstepdd.inStep.stepProc != null 
										&& !jobstepdd.inStep.stepProc.equalsIgnoreCase("HCECOBOL")) {
									jobstepdd.filterOverrides(cleanupCandidate);
								}
								
								// Only the first DD of the same name is replaced.
								cleanup.remove();
								break;
							}
						}
						replacementCard.add(jobstepdd);
						jobstepdd.carryOutDisposition(true, true);
					}
				}
				else {
					// A concatenated DD goes with the PROC step its first DD names
					//
					DDCard priorDD = jobstepdd.concatenatedPrior;
					if (priorDD != null) {
						while (priorDD.concatenatedPrior != null) priorDD = priorDD.concatenatedPrior;
						// A concatenation whose first DD names another PROC step is left for that
						// step.
						if (priorDD != null && priorDD.ddProcStep != null
								&& !scc.stepName.equalsIgnoreCase(priorDD.ddProcStep)) continue;
					}
					// It doesn't mention a step, it replaces the DD of the same name
					ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
					while (cleanup != null && cleanup.hasNext()) {
						DDCard cleanupCandidate = cleanup.next();
						if (priorDD == null && cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.getDDName())) {
							cleanup.remove();
							break;
						}
					}
					// Concatenated DDs are added as they are, while a plain override is copied
					// with symbols substituted.
					if (jobstepdd.concatenatedPrior != null) replacementCard.add(jobstepdd);
					else replacementCard.add(new DDCard(jobstepdd, allSymbols));
				}
			}
			// ListIterator.add inserts before the cursor, so the replacement steps keep the PROC's
			// step order in the deck.
			posnInDeck.add(replacementCard);
			backupCount += 1;
		}
		
		if (firstStep == null) {
			// For empty PROCs, have a placeholder to collect RC's
			firstStep = new StepCard(null, 0);
			firstStep.stepPgm = "IEFBR14";
		}
		
		if (sc.isEmbedded()) {
			firstStep.setEmbeddedIn(sc.getEmbeddedIn());
		}
		
		while (backupCount-- > 0) posnInDeck.previous();
		return firstStep;
   }


}
