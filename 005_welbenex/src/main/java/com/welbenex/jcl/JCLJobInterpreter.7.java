/*
 * Prepares JCL job steps for execution by rewriting them in place and writing helper files into
 * the working directory. applyProgramAliases swaps a step's program and parameters using the
 * shared alias list, and createSyncSortJCLFile writes sort.jcl either from the parsed step or from
 * the raw jclCards. For that raw copy, the inner CardIterator walks jclCards and expands procedure
 * calls one level. The symbol list comes from InitSymbols, which overlays configuration properties
 * through ReInitSymbols. finish releases locks held by the remembered parse tree and drops the
 * per-job card and procedure state.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JCLJobInterpreter extends JobInterpreter {
	/**
	 * Static, so one alias list is shared by every interpreter instance; while it is null,
	 * applyProgramAliases leaves steps unchanged.
	 */
	private static NameValue pgmAliases = null;
	/**
	 * Raw job cards, scanned by CardIterator when SORTGEN is 2; finish resets this to null.
	 */
	public LinkedList<String> jclCards = null;
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;
	/**
	 * Anchored at the line start and allows one or more spaces, so "//SYSIN  DD  *" matches but "
	 * //SYSIN DD *" does not.
	 */
	private static final Pattern JCL_SYSIN_PATTERN = Pattern.compile("^//SYSIN +DD +\\*");

	/***************************************/
	/* Assign cards to Printer and Punch   */
	/***************************************/
	private void handleASSGNPrinterPunchCards(StepCard step) {
		// Only printer and punch units that have a StepAssign entry are handled; SYSERR and SYSOUT
		// are skipped whatever their case, and lookups use the interpreter's stepName field rather
		// than a name read from step.
		List<String> assgnPrinterCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
		for(String  assgnPrinterCard : assgnPrinterCards) {
			if (!assgnPrinterCard.equalsIgnoreCase("SYSERR") && !assgnPrinterCard.equalsIgnoreCase("SYSOUT"))	{
				JobOutput.StepAssign sa                = jobOutput.getDatasetSA(stepName, assgnPrinterCard);
				if (sa != null)
					sa.handlePrinterAssgnCards();
			}
		}
		
		List<String> assgnPunchCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);
		for(String  assgnPunchCard : assgnPunchCards) {
			if (!assgnPunchCard.equalsIgnoreCase("SYSERR") && !assgnPunchCard.equalsIgnoreCase("SYSOUT"))	{
				JobOutput.StepAssign sa                = jobOutput.getDatasetSA(stepName, assgnPunchCard);
				if (sa != null)
					sa.handlePunchAssgnCards();
			}
		}	
	}
	
	@Override
	public void finish() {
		// Locks are released only when a parse tree was remembered; the tree is recalled before
		// jobInput.forget() runs.
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		if (theJob != null) {
			releaseLocks(theJob);
		}
		jobInput.forget();
			
		jclCards = null;
		catalogedProcedures = null;
	}
	@Override
	public Map<String, Map<String, String>> outputDirectives() {
		// Stays null, not an empty map, when there is no parse tree or no output cards. Keys are
		// output names, so a repeated name keeps only the last card's attributes.
		Map<String, Map<String, String>> map = null;
		JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
		if (theJob != null) {
			if (theJob.jobOutputs != null && theJob.jobOutputs.size() > 0) {
				map = new HashMap<String, Map<String, String>>();
				for (OutputCard anOutput : theJob.jobOutputs) {
					Map<String, String> attrMap = new HashMap<String, String>();
					for (NameValue attrNV = anOutput.getAttributes(); attrNV != null; attrNV = attrNV.next()) {
						// Attribute values are evaluated with no symbol list.
						attrMap.put(attrNV.name, attrNV.evaluate(null));
					}
					final String name = anOutput.getName();
					map.put(name, attrMap);
				}
			}
		}
		return map; 
	}

	/*******************/
	/* Apply PGM Alias */
	/*******************/
	private void applyProgramAliases(StepCard step) {
		// Looks up the step program by name. CLIENT is aliased only when its parameter contains
		// EMAIL.
		if (JCLJobInterpreter.pgmAliases != null) {
			NameValue foundNV = JCLJobInterpreter.pgmAliases.get(step.stepPgm);
			if(step.stepPgm.equals("CLIENT") && (step.stepParm == null || ! step.stepParm.contains("EMAIL")))
				return;
			if (foundNV != null && foundNV.hasValue()) {
				String replacement = foundNV.evaluate(null);
				if (replacement != null && ! replacement.isEmpty()) {
					EBP.log(false, msgPrintStream, "HCI173I", replacement, step.stepPgm);
					// The limit of 2 splits only at the first space. For example, alias "NEWPGM
					// OPT1" on a step with parm "X" gives program NEWPGM and parm "OPT1 X".
					String[] tokens = replacement.split(" ", 2);
					step.stepPgm = tokens[0];
					if (tokens.length > 1) {
						if (step.stepParm == null)
							step.stepParm = tokens[1];
						else
							step.stepParm = tokens[1] + " " + step.stepParm;
					}
				}
			}
		}
	}
	
	private String createDDCardFileArg(List<String> ddCardArgs) {
		// Writes each argument on its own line without a leading -D ("-DFOO=1" becomes "FOO=1"),
		// then returns one -D argument naming the file, or null if writing failed.
		File systemEnviromentFile = new File(this.workingDirectory + File.separator + "SYSTEMENVFILE");
		try {
			systemEnviromentFile.createNewFile();
			PrintWriter sysEnvFiledWriter = new PrintWriter(systemEnviromentFile);

			for(String ddCardArg : ddCardArgs) {
				if (ddCardArg.startsWith("-D"))
					ddCardArg = ddCardArg.substring(2);
				sysEnvFiledWriter.println(ddCardArg);
			}
			sysEnvFiledWriter.close();
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
		return "-DSYSTEMENVFILE=" + systemEnviromentFile.getAbsolutePath();
	}
	
	/**
	 * Each property with the prefix becomes a symbol named by the rest of the key, and its value
	 * is read with the first four characters dropped. For example, "ebp.parmlib.HLQ" gives symbol
	 * HLQ with the value of "parmlib.HLQ". Existing symbols are overwritten and new ones appended.
	 */
	private static NameValue ReInitSymbols(NameValue list, String propPrefix) {
		Set<String> allProps = EBPConfig.getPropertyNames();
		for(String aString : allProps) {
			if (aString.startsWith(propPrefix) && ! aString.endsWith(".help")) {
				String name1 = aString.substring(propPrefix.length());	// symbol name
				String name2 = aString.substring(4);	// property key without the leading "ebp."
				if (list == null) {
					list = new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBPConfig.getPropertyString(name2));
				} else {
					NameValue foundItem = list.get(name1);
					if (foundItem != null) {
						foundItem.set(EBPConfig.getPropertyString(name2));
					} else {
						list.append(new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBPConfig.getPropertyString(name2)));
					}
				}
			}
		}
		return list;
	}

	private static NameValue InitSymbols() {
		NameValue head = null;
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LJDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "STEPNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBID").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LSEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEQ").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "TIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LTIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "WDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LWDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YYMMDD").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYYMMDD").add(head);
		// head is non-null here, so ReInitSymbols updates this list in place and its return value
		// is not needed.
		ReInitSymbols(head, "ebp.parmlib.");
		return head;
	}
	
	/**
	 * Yields the cards of one step from jclCards, skipping comment, SYSOUT and doubled delimiter
	 * cards, and stops at the next EXEC or PEND.
	 */
	private class CardIterator implements Iterator<String> {
		Iterator<String> iter;
		String nextCard;
		CardIterator nextLevelExpansion;
		boolean lastWasEOF;
	
		public CardIterator(LinkedList<String> cards, String name, boolean procOrStep) {
			iter = cards.iterator();
			nextCard = null;
			nextLevelExpansion = null;
			lastWasEOF = false;
			
			// For a procedure, skips ahead past the "CATALOGED PROCEDURE name" banner; if no
			// banner exists the iterator is exhausted and yields nothing.
			if(procOrStep) {
				while(iter.hasNext() && !(iter.next()).contains("CATALOGED PROCEDURE " + name)) {
					/* Empty Loop */
				}
			}
				
			// For example, name STEP1 matches "//STEP1 EXEC PGM=SORT" but not "//STEP10 EXEC ...".
			String lookFor = "^//" + name + " .*$";
			/* Scan for the step's card; a PROC card switches the search to the SORT EXEC step.	*/
			/* An EXEC of a procedure is expanded one level through a nested iterator.		*/
			/* Once filled, nextCard will simply be returned by next() and then the
			 * subsequent card is loaded into nextCard.
			 */
			while(iter.hasNext()) {
				String ucCard = (iter.next());
				if(ucCard.matches(lookFor)) {
					/* The matching card is always set in nextCard */
					nextCard = ucCard;
					if (ucCard.matches("^//.* +EXEC .*$")) {
						// An EXEC without PGM= or PROG= calls a procedure. The third whitespace
						// token is taken, for example "PROC=MYPROC,A=1" gives "MYPROC", and its
						// cards are read by a nested iterator over the same list.
						if(!ucCard.contains("PGM=") && !ucCard.contains("PROG=")) {
							String procName = ucCard.split("\\s+")[2];
							if(procName.startsWith("PROC=")) {
								procName = procName.substring(5);
							}
							procName = procName.split(",")[0];
							nextLevelExpansion = new CardIterator(cards,procName,true);
							if(nextLevelExpansion != null) { 
								if(iter.hasNext()){
									// nextCard becomes the raw card after the EXEC, so the EXEC
									// card itself is not returned; that card is yielded after the
									// expansion is drained.
									nextCard = iter.next();
								}
							}
						}
						break;
					} else if (ucCard.matches("^//[^ ]* +PROC.*$")) {
						lookFor = "^//.* EXEC .*PGM=[^, ]*SORT.*";
						continue;
					}
				}
			}
		}
	
		@Override
		public boolean hasNext() {
			return ((nextLevelExpansion != null) || (nextCard != null));
		}
	
		@Override
		public String next() {
			// The nested expansion is drained fully before this level resumes.
			if(nextLevelExpansion != null) {
				if(nextLevelExpansion.hasNext()) {
					return nextLevelExpansion.next();
				} else {
					nextLevelExpansion = null;
				}
			}
			
			// Returns the pending card and prefetches the next kept one; a null prefetch makes
			// hasNext false.
			String currentCard = nextCard;
			nextCard = null;
			while(iter.hasNext()) {
				nextCard = (iter.next());
				if(nextCard.matches("^//.* EXEC .*$") || nextCard.matches("^//.* PEND.*$")) {
					nextCard = null;
					break;
				}
				else if(nextCard.startsWith("//*") || nextCard.contains("SYSOUT=") || (lastWasEOF && nextCard.startsWith("/*"))) {
					continue;
				}
				else {
					lastWasEOF = nextCard.startsWith("/*");
					break;
				}
			}
			return currentCard;
		}
	
		@Override
		public void remove() {
			iter.remove();
		}
		
	}

	
	private void createSyncSortJCLFile(StepCard step, NameValue allSymbols) {
		File jclCardFile = new File(this.workingDirectory + File.separator + "sort.jcl");
		try {
			jclCardFile.createNewFile();
			PrintStream jclCardStream= new PrintStream(jclCardFile);
			// If SORTGEN is absent or "1", the step and its DDs are generated from the parse tree.
			// If it is "2", the raw cards are copied with symbols resolved. Any other value leaves
			// sort.jcl empty.
			if (!allSymbols.contains("SORTGEN") || "1".equals(allSymbols.get("SORTGEN").evaluate(null))) {
				step.generate(jclCardStream, true);
				for(DDCard aDD : step.stepDDs) {
					// Keeps data DDs other than internal reader, SYSOUT and SYS-prefixed ones;
					// SYSIN is always kept.
					if (((!aDD.ddIntrdr) && !aDD.isSysout() && !aDD.getDDName().startsWith("SYS") && !aDD.getDDName().equals("vse_sysyin_param_prefix")) 
							|| aDD.getDDName().equals("SYSIN")) {
						aDD.generate(jclCardStream, true,true);
					}
				}
			} else if (allSymbols.contains("SORTGEN") && "2".equals(allSymbols.get("SORTGEN").evaluate(null))) {
				// Only the part before the first dot is used, so "S1.X" searches for "//S1 ".
				String stepName = step.getStepName().split("\\.")[0];
			    CardIterator cardIter = new CardIterator(jclCards,stepName,false);
			    String ucCard;
	
			    while(cardIter.hasNext()) {
			    	ucCard = cardIter.next();
			    	// Names end at a dot, comma or space. With HLQ=PROD, "DSN=&HLQ..DATA" becomes
			    	// "DSN=PROD.DATA", because the form with the delimiting dot is replaced first.
			    	// Unknown symbols are left as written.
			    	String[] tokens = ucCard.split("[&]+");
			    	for (int i=1; i < tokens.length; ++i) {
			    		String name = tokens[i].split("[., ]")[0];
			    		NameValue pair = allSymbols.get(name);
			    		if (pair != null) {
			    			String value = pair.evaluate(allSymbols);
			    			if (value != null) {
			    				ucCard = ucCard.replace("&" + name + ".", value);
			    				ucCard = ucCard.replace("&" + name, value);
			    			}
			    		}   		
			    			
			    	}
			    	jclCardStream.println(ucCard);
			    }
			}
			jclCardStream.close();
			
		} catch (IOException e) {
		} catch (SecurityException e) {
		}
	}
	
	public void addEndOfInlineSymbolToProc(File procFile) {
		try {
			LinkedList<String> fileContent = new LinkedList<String>(
						Files.readAllLines(procFile.toPath(), EBPConfig.getDefaultJobCharset()));
			
			boolean addEndOfInline = false;
			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				Matcher sysINMatcher = JCL_SYSIN_PATTERN.matcher(aLine);
				if (sysINMatcher.find())
					addEndOfInline = true;
				else if(aLine.startsWith("//") || aLine.startsWith("/*")) addEndOfInline = false;
			}
			if(addEndOfInline) {
				fileContent.addLast("//*");
				Files.write(procFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
			}
		} catch (Exception e) {
			EBP.log(true, "HCI001D", new Object[] {e.getMessage()});
			return;
		}
	}
	
	/* When a reader is assigned to a SYSxxx unit, each SYSIN1 DD gets a SYSIN copy placed before it */
	private static void updateStepDDsWhenAssignToReader(StepCard sc) {
		// Each SYSIN1 DD gets a copy renamed SYSIN inserted directly before it; other DDs keep
		// their order.
		if(sc.hasAssignReaderToSysXXX()) {
			LinkedList<DDCard> newStepDDs = new LinkedList<DDCard>();
			for(DDCard dd : sc.stepDDs) {
				if(dd.getDDName().equals("SYSIN1")) {
					DDCard sysinDD = new DDCard(dd);
					sysinDD.setDDName("SYSIN");
					newStepDDs.add(sysinDD);
				}
				newStepDDs.add(dd);
			}
			sc.stepDDs = newStepDDs;
		}
	}
}
