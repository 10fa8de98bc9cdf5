package com.welbenex.jcl;

import com.welbenex.api.impl.JobServiceImpl;
import com.welbenex.api.services.JobService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.SubmitJobResult;
import com.welbenex.pgm.ExtensionProgramDispatcher;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JCLJobInterpreter extends JobInterpreter {

	/**
	 * Program aliases are shared by all instances of this class, and no aliasing happens while
	 * this is null.
	 */
	private static NameValue pgmAliases = null;
	private JCSMultiJobHandler jclMultiJobHandler = new JCSMultiJobHandler();

    private static final Pattern JCL_SYSIN_PATTERN = Pattern.compile("^//SYSIN\\s*DD \\*");
    private static final Pattern JCL_PARM_LINE =  Pattern.compile("^//\\S{0,8}\\s+EXEC \\S{0,8}PROC\\b");

	private ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
	private JobService jobService = new JobServiceImpl();

	public static enum ProcCheckStatus { EXPANDED, MISSING, MISSINGKEEPGOING }

	private void handleJCSPostStepProcessing(StepCard step, String jobId) {
		handleASSGNPrinterPunchCards(step);
		String stepCommentName = Objects.toString(step.stepCommentName,  step.stepName);
		// The "Job n - " prefix is added only when the step context map holds more than one
		// distinct job, so single-job runs keep the plain step name.
		if (!jclMultiJobHandler.stepContextMap.isEmpty() && jclMultiJobHandler.stepContextMap.values().stream().distinct().count()  > 1) {
			stepCommentName = "Job " + jclMultiJobHandler.stepContextMap.get(step.stepName) + " - " + stepCommentName;
		}
		jobOutput.setStepDisplayNameForStep(step.stepName, stepCommentName);
		Set<File> stepPoolFiles = new HashSet<>();
		for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(stepName)) {
			sa.setStepRC(step.stepRC);
			sa.setStopDate(new Date());
			// SYSERR and SYSOUT assigns get the return code and stop date but add no queue cards
			// and no spool files.
			if (!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR") && !sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT")) {
				for (DDCard ddCard : step.stepDDs) {
					if (ddCard.getDDName().equalsIgnoreCase(sa.getStepAssignDDName())) {
						if (ddCard.isSYSnnnPrinterOrPunchDDCard() ) {
							List<QueueCard> queueCards = new ArrayList<>(step.getQueueCards());
							// Punch queues are dropped unless this DD has a SYSnnn punch assigned,
							// and list queues unless it has a printer assigned; the copy keeps the
							// step's own queue list unchanged.
							queueCards.removeIf(queueCard -> (queueCard.isPUNQueue() && !ddCard.hasSYSnnnPunchAssigned));
							queueCards.removeIf(queueCard -> (queueCard.isLSTQueue()) && !ddCard.hasSYSnnnPrinterAssigned);
							queueCards.forEach(queueCard -> sa.addQueueCard(queueCard));
						}
					}
				}
				stepPoolFiles.addAll(sa.getAbsolutePathsAsFiles());
			}
		}

		try {
			for (QueueCard qc : step.getQueueCards()) {
				if (qc.isDefaultCard()) { continue; }

				Predicate<File> qcFilePredicate = spoolFile -> spoolFile.getName().contains(qc.getSpoolFilePrefix());
				List<File> spoolFiles = stepPoolFiles.stream()
						.filter(sp -> sp.length() != 0 && qcFilePredicate.test(sp))
						.collect(Collectors.toList());
				if (qc.getDestination() != null) {
					int resultRC = dispatcher.handleDest(qc.getDestLibraryFile(), spoolFiles, qc.createParameterMap(), EBP.getHome(), jobId, false);
					if(resultRC != 0) {
						// The step return code only rises here, so a step that has already failed
						// worse keeps its higher code.
						if (step.stepRC.intValue() <= resultRC) { step.stepRC = resultRC; }
						EBP.log(true, msgPrintStream, "HCI001E", "Failed to handle dest files for step "
								+ Objects.toString(step.stepCommentName, step.stepName));
					}
					// A result of 2 logs an error and then this warning, and it still sets the
					// step return code to at least 2.
					if (resultRC == 2) {
						EBP.log(true, msgPrintStream, "HCI001W", "Empty LST/PUN files for step "
								+ Objects.toString(step.stepCommentName, step.stepName));
					}
				}
				File punchFile = spoolFiles.stream().filter(f -> f.getName().contains("SYSPCH")).findFirst().orElse(null);
				// Only the first spool file whose name contains SYSPCH is resubmitted as a new
				// job, and only for cards that route to the reader queue.
				if (qc.spoolFileIsForRDRQueue() && punchFile != null) {
					try {
						List<String> jobLines = Files.readAllLines(punchFile.toPath(), EBPConfig.getDefaultJobCharset());
						// A single long punched record is split into 80-column card images
						if (jobLines.size() == 1 && jobLines.get(0).length() > 80) {
							// Every full run of 80 characters gets a line separator after it, so a
							// 200-character record becomes card images of 80, 80 and 40
							// characters.
							String parsedStr = jobLines.get(0).replaceAll("(.{80})", "$1" + System.lineSeparator());
							jobLines = Arrays.asList(parsedStr.split(System.getProperty("line.separator")));
						}
						SubmitJobResult submitJobResult = jobService.submitJob(jobLines,  Objects.toString(jobInput.getOwnerUser(), "EBP"), qc.getJnm(), qc.getMsgClass());
						EBP.log(true, msgPrintStream, "HCI001I", "Result from submitting job from PUN queue "
								+ "with user " + Objects.toString(jobInput.getOwnerUser(), "EBP") + " - "
								+ Objects.toString(submitJobResult.submitMessage, ""));
						// A failed submit marks the step with 16, and so does any exception raised
						// while reading or submitting.
						if (submitJobResult.isFailiure()){
							step.stepRC = 16;
						}
					} catch (Exception e) {
						step.stepRC = 16;
						EBP.log(true, msgPrintStream, "HCI001E", e.getMessage());
					}
				}
			}
		} catch (Exception e) {
			step.stepRC = 16;
			EBP.log(true, msgPrintStream, "HCI001E", e.getMessage());
		}
	}

	/**
	 * Generate the map of output directives (as held in the parse tree).
	 *
	 * @return a map of output names, with sub-maps of output attribute names and values
	 */
	@Override
	public Map<String, Map<String, String>> outputDirectives() {
		// Returns null, not an empty map, when there is no parse tree or it holds no outputs.
		Map<String, Map<String, String>> map = null;

		JobCard theJob = (JobCard) jobInput.recall(JobInput.Remembered.PARSETREE);
		if (theJob != null && theJob.jobOutputs != null && theJob.jobOutputs.size() > 0) {
			map = new HashMap<String, Map<String, String>>();
			for (OutputCard anOutput : theJob.jobOutputs) {
				Map<String, String> attrMap = new HashMap<String, String>();
				for (NameValue attrNV = anOutput.getAttributes(); attrNV != null; attrNV = attrNV.next()) {
					// Attribute values are evaluated with no symbol context.
					attrMap.put(attrNV.name, attrNV.evaluate(null));
				}
				map.put(anOutput.getName(), attrMap);
			}
		}
		return map;
	}

	private enum Status { BEFORE, DURING, AFTER }

	public static class PGMFilenameFilter implements FilenameFilter {
		private static String[] PGMextensions = { "", ".exe", ".jar", ".class", ".dat", ".bat", ".sh", ".py" };
		private String check1, check2;

		public PGMFilenameFilter(String check1) {
			// A name with underscores also matches the same name with the underscores removed, and
			// a name with dashes matches only its underscore form. Matching ignores case and
			// allows each listed extension, including no extension.
			if (check1.indexOf('_') >= 0) {
				// If we have an underscore, then check both with / and without underscores
				this.check1 = check1;
				check2 = check1.replaceAll("_", "");
			}
			else if (check1.indexOf('-') >= 0) {
				// If we have an dash/hyphen, then check with underscores
				this.check1 = check1.replaceAll("-", "_");
				check2 = null;
			}
			else {
				// Check exactly as named
				this.check1 = check1;
				check2 = null;
			}
		}

		@Override
		public boolean accept(File dir, String check) {
			for (String ext : PGMextensions) {
				if (check1 != null && (check1 + ext).equalsIgnoreCase(check)) return true;
				if (check2 != null && (check2 + ext).equalsIgnoreCase(check)) return true;
			}
			return false;
		}
	}

	private void applyProgramAliases(StepCard step) {
		if (pgmAliases != null) {
			NameValue foundNV = pgmAliases.get(step.stepPgm);
			// For CLIENT, aliases apply only when the PARM mentions EMAIL.
			if (step.stepPgm != null && step.stepPgm.equals("CLIENT") && (step.stepParm == null || !step.stepParm.contains("EMAIL"))) return; // Do not do aliases for EBP client except for emails
			if (foundNV != null && foundNV.hasValue()) {
				String replacement = foundNV.evaluate(null);
				if (replacement != null && !replacement.isEmpty()) {
					EBP.log(false, msgPrintStream, "HCI173I", replacement, step.stepPgm);
					// A replacement that holds a path keeps its case, and any other replacement is
					// uppercased.
					if (!replacement.contains("/")) replacement = replacement.toUpperCase();  // Uppercase unless we are instructing to run with a path
					// The text after the first space in the alias is placed before any existing
					// PARM, joined by one space.
					String tokens[] = replacement.split(" ", 2);
					step.stepPgm = tokens[0];
					if (tokens.length > 1) {
						if (step.stepParm == null) step.stepParm = tokens[1];
						else step.stepParm = tokens[1] + " " + step.stepParm;
					}
				}
			}
		}
	}

	private List<String> getStandardLabelsArgs(List<DDCard> stepDDs) {
		try {
			// The label table is static and filled only while it is empty, so changes to the
			// configuration after the first fill are not picked up.
			if (EBP.standardLabelWithPaths.isEmpty()) {
				Set<String> allPropNames = EBPConfig.getPropertyNames();
				List<String> standardLabelVsam =   allPropNames.stream().filter(prop -> prop.startsWith("ebp.stdlblvsam."))
                                                                .map(prop -> prop.replace("ebp.", ""))
                                                                .collect(Collectors.toList());

				for(String vsamStdLabelProp: standardLabelVsam) {
					String vsamTable = EBPConfig.getPropertyString(vsamStdLabelProp);
					String vsamName = vsamStdLabelProp.replace("stdlblvsam.", "");
					// For example, the property ebp.stdlblvsam.MYFILE=tab gives the key MYFILE and
					// the value "myfile=VDB:TAB".
					EBP.standardLabelWithPaths.put(vsamName, vsamName.toLowerCase() + "=" + "VDB:"+  vsamTable.toUpperCase());
				}

				List<String> standardLabelSeq =   allPropNames.stream().filter(prop -> prop.startsWith("ebp.stdlblseq."))
                                                                 .map(prop -> prop.replace("ebp.", ""))
                                                                 .collect(Collectors.toList());

				for(String seqProp: standardLabelSeq) {
					try {
						String path = getStandardLabelSequentialPath(EBPConfig.getPropertyString(seqProp));
						if(path == null) continue;
						String dlabel =  seqProp.replace("stdlblseq.", "");
						EBP.standardLabelWithPaths.put(dlabel, dlabel.toLowerCase() + "=" + path);
					} catch (Exception e) {
						EBP.log(true, "HCI001E", new Object[]{"Issue with sequential property" + seqProp});
					}
				}
			}

			List<String> stepDDsNames = stepDDs.stream().map(d -> d.getDDName()).map(name -> name.toLowerCase()).collect(Collectors.toList());
			List<String> standardLabelArgs = new ArrayList<>();
			for(Map.Entry<String, String> standardLabelsES: EBP.standardLabelWithPaths.entrySet()) {
				// Labels whose name matches a DD already coded in the step are skipped, so the
				// step's own DD overrides the standard label.
				if(stepDDsNames.stream().anyMatch(name -> name.equalsIgnoreCase(standardLabelsES.getKey()))) {continue;}
				standardLabelArgs.add(standardLabelsES.getValue());
			}
			return standardLabelArgs;
		} catch (Exception e) {
			// On any failure every cached label is returned without the DD filter.
			return new ArrayList<String>(EBP.standardLabelWithPaths.values());
		}
	}

	private static final Pattern standardLabelsSeq = Pattern.compile("^datalib(\\d)");
	private String getStandardLabelSequentialPath(String path) {
		if(path == null || path.isEmpty()) return null;
		Matcher m = standardLabelsSeq.matcher(path);
		// Only a path that begins with datalib followed by one digit is resolved. For example,
		// "datalib3/x" with datalib.3=/d becomes "/d/x". Other paths, or an undefined datalib,
		// give null and the label is skipped.
		if(m.find()) {
			int dataLibGroup = Integer.valueOf(m.group(1));
			String datalibPath = EBPConfig.getPropertyString("datalib." + dataLibGroup);
			if(datalibPath != null) {
				path = path.replaceFirst("datalib" + dataLibGroup, "");
				return datalibPath + path;
			}
		}

		return null;
	}

	private String createDDCardFileArg(List<String> ddCardArgs) {
		// The argument file is written into the working directory under a fixed name, so each call
		// overwrites the previous one.
		File systemEnviromentFile = new File(workingDirectory + File.separator + "SYSTEMENVFILE");
		try {
			Files.write(systemEnviromentFile.toPath(), ddCardArgs, EBPConfig.getDefaultJobCharset());
		} catch (IOException | SecurityException e) {
			EBP.logError("createDDCardFileArg failed", e);
			// A null return means the file could not be written.
			return null;
		}
		return "-DSYSTEMENVFILE=" + systemEnviromentFile.getAbsolutePath();
	}

	public void addEndOfInlineSymbolToProc(File procFile) {
		try {
			LinkedList<String> fileContent = new LinkedList<>(Files.readAllLines(procFile.toPath(), EBPConfig.getDefaultJobCharset()));
			boolean addEndOfInline = false;
			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				Matcher sysINMatcher = JCL_SYSIN_PATTERN.matcher(aLine);
				if (sysINMatcher.find()) {
					addEndOfInline = true;
				} else {
					if (aLine.startsWith("//") || aLine.startsWith("/*")) addEndOfInline = false;
				}
			}
			if (addEndOfInline) {
				fileContent.addLast("//*");
				Files.write(procFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
			}
		} catch (Exception e) {
			// Errors are only logged, so the proc file is left as it was.
			EBP.log(true, "HCI001D", new Object[] { e.getMessage() } );
		}
	}

	/*
		Used to handle cases where PROCs were defined with EXEC PROC= parm that span lines with X replacement character at the end of the line.
		A space after the X is removed for processing. If the X is at the end of the line then no space followed by extra // should be added.
	*/
	public void addParmContinuationLineReplacement(File procFile) {
		try {
			//LinkedList and not just List because we will potentially remove or add in the middle of the list.
			LinkedList<String> fileContent = new LinkedList<>(Files.readAllLines(procFile.toPath(), EBPConfig.getDefaultJobCharset()));
			for (int i = 0; i < fileContent.size(); i++) {
				String aLine = fileContent.get(i);
				Matcher parmMatcher = JCL_PARM_LINE.matcher(aLine);
				if (parmMatcher.find()) {
					// Runs of whitespace are collapsed first so that the endsWith(" X") test and
					// the marker removal see exactly one space.
					aLine = aLine.trim().replaceAll("\\s+", " ");
					String aLineContinue = fileContent.get(i + 1);
					String aLineAll = aLine + aLineContinue;
					// The continuation line is merged only when the EXEC line ends in " X" after
					// its whitespace is collapsed. The merged text drops the " X//" marker and its
					// spaces, and the old continuation line becomes a comment card so line
					// positions stay the same.
					if (aLine.endsWith(" X")) {
						fileContent.remove(i);
						fileContent.add(i, aLineAll.replaceFirst("\\sX//\\s+", ""));
						fileContent.remove(i + 1);
						fileContent.add(i + 1, "//*****************************");
					}
				}
			}
			Files.write(procFile.toPath(), fileContent, EBPConfig.getDefaultJobCharset());
		} catch (Exception e) {
			EBP.log(true, "HCI001D", new Object[] { e.getMessage() } );
		}
	}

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
}
