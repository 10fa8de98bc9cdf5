package com.welbenex.jcl;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;
import com.welbenex.pgm.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JCLJobInterpreter extends JobInterpreter {

  public static final Logger logger = LoggerFactory.getLogger(JCLJobInterpreter.class);
  
  public static String[] ClassLib = null;
  public int highestJobRC = 0;
  public LinkedList<String> jclCards;
  public LinkedList<String> procPaths;
  public ConcurrentHashMap<String, ProcCard> catalogedProcedures;

  private JCLDefaultDDCardsEnhancer defaultDDCardEnhancer = new JCLDefaultDDCardsEnhancer();
  DDCardHandler ddCardHandler = null;

  /**
   * Sends the output of every DD card of the step that has a destination to its destination
   * handlers, then updates the step and job return codes and saves the step's DD history.
   * 
   * In order to perform logic in the dest handler we pass in the Dest name, the File that contains 
   * the contents of the report as well as environment var info like jobno, jobname, stepname, 
   * owneruser etc.
   */
  private void handleJCLPostStepProcessing(JobCard jobCard, final StepCard step, NameValue allSymbols) {
	  List<DDCard> ddCardsWithDest = step.stepDDs.stream().filter(dd -> dd.getDestination(jobCard) != null).collect(Collectors.toList());
	  // Every assignment of the step gets the step code before destination handling, so any code
	  // raised below is not copied to them.
	  for (JobOutput.StepAssign sa : jobOutput.getStepAssignsByStepName(step.stepName)) {
		  sa.setStepRC(step.stepRC);
	  }
	  for (DDCard ddCard : ddCardsWithDest) {
		  // A destination of the form "&NAME" is resolved against the job symbols; an unknown
		  // symbol leaves the literal "&NAME" as the destination.
		  if (ddCard.getDestination().startsWith("&")) {
			  NameValue symbolicsValue = allSymbols.get(ddCard.getDestination().substring(1));
			  if (symbolicsValue != null) {
				  ddCard.setDestination(symbolicsValue.stringValue);
			  }
		  }
		  // A null result from findOutputs is treated as no OUTPUT cards, so the DD card's own
		  // destination is used.
		  List<OutputCard> outputCards = Optional.ofNullable(jobCard.findOutputs(ddCard)).orElse(new ArrayList<OutputCard>());
		  int maxDestRC = 0;
		  // Without OUTPUT cards, "LOCAL" means nothing is dispatched and the destination code
		  // stays 0.
		  if (outputCards.isEmpty()) {
			  if (!ddCard.getDestination().equalsIgnoreCase("LOCAL")) {
				  maxDestRC = handleJCLDest(null, ddCard, ddCard.getDestination(), allSymbols, jobCard.getJobName(), step.getStepName());
			  }
		  } else {		
			  for (OutputCard outputCard : outputCards) {
				  String destination = outputCard.getDEST();
				  if (destination == null) {
					  continue;
				  }
				  int destRC = 0;
				  // A destination starting with LOCAL plus a CLASS attribute copies the output
				  // locally instead of starting a dest handler; "LOCALX" with a class goes here
				  // too, and without a class it is dispatched like any other name.
				  if (destination.toUpperCase().startsWith("LOCAL") && outputCard.getAttributes().get("CLASS") != null 
						  && outputCard.getAttributes().get("CLASS").stringValue != null) {
					  String className = outputCard.getAttributes().get("CLASS").stringValue;
					  destRC = ddCardHandler.copyDDCardOutput(ddCard, className, destination, msgPrintStream);
				  } else if (!destination.equalsIgnoreCase("LOCAL")) {
					  destRC = handleJCLDest(outputCard, ddCard, destination, allSymbols, jobCard.getJobName(), step.getStepName());
				  }
				  // The highest code among all OUTPUT cards of the DD card is kept, e.g. codes 0,
				  // 8 and 4 give 8.
				  maxDestRC = Math.max(maxDestRC, destRC);
			  }
		  }
		  // Destination failures can raise the step return code but never lower it, and an abended
		  // step keeps its abend code untouched.
		  if (maxDestRC >= step.stepRC && !step.hasAbended()) {
			  step.stepRC = maxDestRC;
		  }
	  }
	  // A step that abended always overwrites the job code, even downward; otherwise the job code
	  // only rises, and a negative job code is never raised by a later non-abended step.
	  if ((step.stepRC > highestJobRC && highestJobRC >= 0) || step.hasAbended()) {
		  highestJobRC = step.stepRC;
	  }
	  
	  // The DD history is saved last so it reflects any destination changes made above.
	  jobControlSystem.saveJobDDHistory(jobInput, step);
  }

  /**
   * Pass all of the dest handler inputs to the appropriate class in a new jvm and process 
   * the output - any std out/error is logged
   * 
   * @param output the OUTPUT card of the destination, or null
   * @param ddCard the DD card whose file is sent
   * @param destination the dest handler class
   * @param allSymbols the symbolic parameters of the job
   * @param jobName the job name
   * @param stepName the step name
   * @return the return code of the dest handler
   */
  public int handleJCLDest(OutputCard output, DDCard ddCard, String destination, NameValue allSymbols, String jobName, String stepName) {
	  // Nothing to send without a file, so the severe code 16 is returned without starting a
	  // process.
	  if (ddCard.getAbsolutePath() == null) {
		  return 16;
	  }
	  final List<String> destArguments = new ArrayList<String>();
	  if (output != null) {
		  destArguments.addAll(output.getArguments());
	  }
	  /* the presence of DDSysoutClass on the DDCard overrides anything else */
	  if (ddCard.getDDSysoutClass(allSymbols) != null) {
	      destArguments.removeIf(arg -> arg.startsWith("-DCLASS="));
		  destArguments.add("-DCLASS=" + ddCard.getDDSysoutClass(allSymbols));
	  }
	  if (ddCard.getDDSysoutWriter(allSymbols) != null) {
		  destArguments.removeIf(arg -> arg.startsWith("-DWRITER="));
		  destArguments.add("-DWRITER=" + ddCard.getDDSysoutWriter(allSymbols));
	  }
	  // Only the first data library that is a writable directory is passed; if none qualifies the
	  // argument is left out. Errors while checking a directory are ignored so the next one is
	  // tried.
	  for (String dl : Utils.DataLib(true)) {
		  File d = new File(dl);
		  try {
			  if(d.isDirectory() && d.canWrite()) {
				  destArguments.add("-Debp.datalib=" + dl);
				  break;
			  }
		  } catch (Exception e1) {
		  }
	  }
	  // These arguments go before -cp and the class name, so they become system properties of the
	  // new jvm.
	  destArguments.add("-Ddestlibrary=" + destination);
	  destArguments.add("-Dfilepath=" + ddCard.getAbsolutePath());
	  destArguments.add("-Debp.user=" + Optional.ofNullable(jobInput.getOwnerUser()).orElse("EBP"));
	  destArguments.add("-DEBP-STEPNAME=" + stepName);
	  destArguments.add("-DEBP-JOBID=" + jobInput.getJobId());
	  destArguments.add("-DEBP-JOBNAME=" + jobName);
	  destArguments.add("-DEBP-OUTSPOOL=" + JobOutput.getOutputSpoolDir() + File.separator); 

	  int resultCode = dispatch(destArguments, EBP.getHome(), destination);
	  EBP.log(true, msgPrintStream, "HCI001I", "EXECUTING DEST HANDLER java " + String.join(";", destArguments) + " " + destination + " with return code" + resultCode);
	  return resultCode;
  }

  /**
   * Runs the implementation class in a new jvm and logs its output.
   * 
   * @param arguments the jvm arguments
   * @param workingDirectory the working directory of the new process
   * @param implementation the class to run
   * @return the return code of the process, 16 if it could not be loaded, -2 if it could not be started
   */
  private int dispatch(List<String> arguments, String workingDirectory, String implementation) {
	  ProcessBuilder pb;
	  List<String> remoteProcessArguments = new ArrayList<String>();
	  remoteProcessArguments.add("java");
	  remoteProcessArguments.addAll(arguments);
	  remoteProcessArguments.add("-cp");
	  // ClassLib must be set before a dispatch; its entries are joined with the platform path
	  // separator.
	  String classPath = Arrays.asList(ClassLib).stream().collect(Collectors.joining(File.pathSeparator));
	  remoteProcessArguments.add(classPath);
	  remoteProcessArguments.add(implementation);
	  pb = new ProcessBuilder(remoteProcessArguments);
	  // Error output is merged into standard output so one reader drains both and the child cannot
	  // block on a full error pipe.
	  pb.redirectErrorStream(true);
	  pb.directory(new File(workingDirectory));
	  try {
		  Process p = pb.start();
		  String line;
		  StringBuilder result = new StringBuilder(80);
		  try(BufferedReader in =new BufferedReader(new InputStreamReader(p.getInputStream()));) {
			  // The output is read to its end before waitFor, since waiting first could hang while
			  // the child waits on a full pipe.
			  while ((line = in.readLine()) != null) {
				  result.append(line).append(System.lineSeparator());
			  }
		  }
		  int processRC = p.waitFor();
		  printResult(result.toString());
		  // Exit code 1 is taken as the class not being loadable and reported as 16.
		  if (processRC == 1) {
			  // the program we were trying to run may not be here
			  processRC = 16;
			  EBP.log(true, msgPrintStream, "HCI001E", "Failed to load " + implementation);
		  }
		  return processRC;
	  } catch (Exception e) {
		  EBP.log(true, "HCI001E", "Issue when staring " + Objects.toString(implementation, "") + " dispatch process " + e.getMessage());
		  return -2;
	  }
  }

  private void printResult(String result) {
	  // Empty or blank handler output is not logged.
	  if (result==null || result.trim().isEmpty()) return;
	  EBP.log(true, msgPrintStream, "HCI001I", result);
  }
  
  /**
   * A loop that will block if the job is suspended until unsuspended
   * 
   * @param jobInput
   */
  private void waitForUnpause(JobInput jobInput) {
	  // Polls every 100 ms; an interrupt ends the wait even if the job is still suspended.
	  while(jobInput.isSuspended()) {
		  try {
			  Thread.sleep(100);
		  } catch (InterruptedException e) {
			  jobInput.isCanceled();
			  return;
		  }
	  }
  }

  private boolean customVitecCADYNAM(List<DDCard> listDDCards){
	  if (listDDCards == null) {
		  return false;
	  }
	  List<DDCard> ddCards = listDDCards.stream()
					  .filter(this::_lambda$customVitecCADYNAM$13)
					  .collect(Collectors.toList());
  	  // True only when exactly two DD cards match the filter.
  	  return ddCards.size() == 2;
  }

  private void handleSortinAndSortoutCaDynamCards(StepCard step) {
	    handleSortinAndSortoutCaDynamCards(step, "SORTIN", "SORTOUT");
  }

  private void handleCADYNAMSameGDGFile(StepCard step) {
	    handleSortinAndSortoutCaDynamCards(step, "GDGINFILE", "GDGOUTFILE");
  }

  private void handleSortinAndSortoutCaDynamCards(StepCard step, String inputFileName, String outputFileName){
	  	Map<String, Boolean> isInBothList = new HashMap<>();

		// DD cards with a CA-DYNAM GDG are grouped by data set name so an input and an output on
		// the same data set can be detected.
		Map<String, Set<DDCard>> ddCardsGroupedByDDDsn = step.stepDDs.stream()
																	 .filter(DDCard::isDDCardWithGDGCaDynam)
																	 .collect(Collectors.groupingBy(DDCard::getDDDSN, Collectors.toSet()));
		ddCardsGroupedByDDDsn.entrySet().forEach(entry -> {
			// A data set counts as shared only if one DD name starts with the input prefix and
			// another with the output prefix, e.g. SORTIN1 and SORTOUT on one DSN.
			boolean hasBoth = ddCardsGroupedByDDDsn.get(entry.getKey())
														   .stream()
														   .anyMatch(pred -> pred.getDDName().startsWith(inputFileName)) &&
							  ddCardsGroupedByDDDsn.get(entry.getKey())
							  					   .stream()
							  					   .anyMatch(pred -> pred.getDDName().startsWith(outputFileName));
			isInBothList.put(entry.getKey(), hasBoth);
		});
		step.stepDDs.stream()
					.filter(DDCard::isDDCardWithGDGCaDynam)
					.forEach(dd -> dd.handleSortCADynam(isInBothList.get(dd.getDDDSN()), inputFileName, outputFileName));
  }

  private void attachErrorMessageToStep(String ddCardName, StepCard step) {		
		// Only the first DD card that has an error message is used.
		DDCard failedDD = step.getStepDDCardByDDName((d) -> d.lastErrorMessage != null);
		if (failedDD != null) {
			attachErrorMessageToStep(ddCardName, step, failedDD.lastErrorMessage);
		}
	}

	private void attachErrorMessageToStep(String ddCardName, StepCard step, String message) {	
		DDCard dd = step.getStepDDCardByDDName((d) -> Objects.toString(d.ddName, "").equalsIgnoreCase(ddCardName));
		// The message is only written for JCS jobs and only when the named DD card exists.
		if (dd != null && "JCS".equals(jobInput.getJobType())) {
			if (dd.absolutePath == null || dd.absolutePath.trim().isEmpty()) {
				allocateSyserrDataSet(dd, step.stepName);
			}
			writeMessageToDDCard(step.stepName, message, dd);
		}
	}

	/**
	 * Only a non-dummy SYSOUT card gets a data set; allocating it also marks the step assignments
	 * with the abend code.
	 */
	private void allocateSyserrDataSet(DDCard dd, String stepname) {
		if (dd.isSysout() && !dd.ddDummy) {
			jobOutput.allocateDataset(stepname, dd.ddName, dd.getSysout(), jobInput.wasSuspended(), dd.ddSysoutWriter, dd.ddSysoutForm);
			jobOutput.getStepAssignsByStepName(stepname).forEach(sa -> sa.setAbendRC());
			dd.absolutePath = jobOutput.getDatasetPath(stepname, dd.ddName);
		}
	}

	private void writeMessageToDDCard(String stepname, String message, DDCard ddCard) {
		// No path or no existing file means the message is dropped silently.
		if (ddCard.absolutePath == null || ddCard.absolutePath.trim().isEmpty()) {
			return;
		}
		File ddCardLocation = new File(ddCard.absolutePath);
		if (!ddCardLocation.exists()) {
			return;
		}
		jobOutput.associateDataset(stepname, ddCard.ddName, ddCard.ddDSN, ddCard.absolutePath, false, ddCard.ddDispStatus == Disp.MOD);

		try {
			// The file is overwritten with the message, in the default job charset.
			Files.write(ddCardLocation.toPath(), message.getBytes(EBPConfig.getDefaultJobCharset()));
		} catch (IOException e) {
			logger.error(String.format("Cannot find %s while trying to write the following message: %s for step %s", ddCard.absolutePath, message, stepname));
		}
	}
	
	private void checkForOutfilPUN(JobCard theJob, StepCard step) {
	    boolean isSortPGM = Objects.toString(step.stepPgm, "").equalsIgnoreCase("SORT") ||
				    		Objects.toString(step.stepPgm, "").equalsIgnoreCase("SYNCSORT") ||
				    		Objects.toString(step.stepPgm, "").equalsIgnoreCase("HSORT");
	    
		List<DDCard> sysInData = step.stepDDs.stream().filter(dd -> dd.ddImmediate).collect(Collectors.toList());
		boolean hasOUTfilPUNCH = false;
	
		// Any immediate DD line starting with "OUTFIL PUNCH", after trimming, marks the step as
		// punching.
		for (DDCard dd : sysInData) {
    		hasOUTfilPUNCH = hasOUTfilPUNCH || dd.ddImmediateData.stream().map(String::trim).anyMatch(s -> s.startsWith("OUTFIL PUNCH"));
    	}
		
		// A default PUN queue card and punch DD card are added only when missing, so rerunning
		// this does not duplicate them.
		if (hasOUTfilPUNCH && isSortPGM) {
			if (!step.queueCards.stream().anyMatch(qc -> qc.isPUNQueue())) {
				step.queueCards.add(QueueCard.createDefaultPunQueueCard());
			}

			if (!step.stepDDs.stream().anyMatch(ddCard -> ddCard.hasSYSnnnPunchAssigned)) {
				step.stepDDs.add(defaultDDCardEnhancer.createDefaultPunCard(theJob.jobID));
			}
		}
    }

	private List<String> addAdditionalArgumentForJCSDDCards(JobCard theJob, StepCard step) {
		List<String> vseSpecificArguments = new ArrayList<>();
		
		boolean isStepPGMSort =  "SORT".equalsIgnoreCase(Objects.toString(step.stepPgm, "")) || "SYNCSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, ""))
								 || "HSORT".equalsIgnoreCase(Objects.toString(step.stepPgm, ""));
		vseSpecificArguments.add("-Dcurrentjobid=" + theJob.getJobID());
		vseSpecificArguments.add("-Dcurrentjobname=" + Objects.toString(theJob.getJobName(), ""));
		vseSpecificArguments.add("-Dcurrentjobtype=" + "JCS");
		if (theJob.getJCSDate() != null) {
			vseSpecificArguments.add("-Debpjobdate=" + theJob.getJCSDate());
		}
		if (EBPConfig.getCobolConfigFile() != null && !EBPConfig.getCobolConfigFile().trim().isEmpty()) {
			File cobolRuntimeConfigFile = new File(EBPConfig.getCobolConfigFile());
			if (cobolRuntimeConfigFile.exists() && !cobolRuntimeConfigFile.isDirectory()) {
				vseSpecificArguments.add("-Dcobconfig=" + EBPConfig.getCobolConfigFile());
			}
		}
	  	List<DDCard> ddCardWithCADynamGDGList = step.stepDDs
						  .stream()
						  .filter(DDCard::isDDCardWithGDGCaDynam)
						  .collect(Collectors.toList());
		if(!ddCardWithCADynamGDGList.isEmpty()) {
			vseSpecificArguments.add("-Dvse_gdg_card=" + String.join(",", ddCardWithCADynamGDGList.stream().map(dd -> dd.getDDName()).collect(Collectors.toList())));
			for (DDCard ddCardWithCADynamGDG:ddCardWithCADynamGDGList) {
				String ddName = ddCardWithCADynamGDG.getDDName().toLowerCase();
				String currentPath = ddCardWithCADynamGDG.getCurrentGDGFileAbsolutePath();
				String nextVerPath = ddCardWithCADynamGDG.getAbsolutePath();
				vseSpecificArguments.add("-Dvse_gdg_card_current_gdg" + ddName + "=" + currentPath);
				vseSpecificArguments.add("-Dvse_gdg_card_next_gdg" + ddName + "=" + nextVerPath);
			}
		}
		// Standard label arguments are not passed to sort programs.
		if (!isStepPGMSort) {
			List<String> standardLabelsArguments = getStandardLabelsArgs(step.stepDDs);
			if (!standardLabelsArguments.isEmpty()) {
				vseSpecificArguments.add(createDDCardFileArg(standardLabelsArguments));
			}
		}
		boolean isIkjeft1b = Objects.toString(step.stepPgm, "").equalsIgnoreCase("IKJEFT1B") ||
			    Objects.toString(step.stepPgm, "").equalsIgnoreCase("IKJEFT01");
		DDCard explicitSYSOUTCard = step.stepDDs.stream().filter(d -> "SYSOUT".equalsIgnoreCase(d.ddName) && d.ddDCB.isChanged()).findFirst().orElse(null);		
		if (isIkjeft1b == true && explicitSYSOUTCard != null) {
			// For IKJEFT1B using an explicit SYSOUT DSN
			// We need to let EBP register the spool for that file in the job output
			vseSpecificArguments.add("-Dsysoutexplicit=" + explicitSYSOUTCard.ddDSN);
		}

		// Each list below is added only when not empty, so the program sees no empty property.
		if (step.stepDDs.stream().anyMatch(DDCard::isSYSnnnPrinterOrPunchDDCard)) {
			List<String> ddCardsWithPrinterOrPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterOrPunchDDCard);
			if (!ddCardsWithPrinterOrPunchAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_cards=" + String.join(",", ddCardsWithPrinterOrPunchAssigned));
			}
			List<String> ddCardsWithPunchAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);
			if (!ddCardsWithPunchAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_punch_cards=" + String.join(",", ddCardsWithPunchAssigned));
			}
			List<String> ddCardsWithPrinterAssigned = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
			if (!ddCardsWithPrinterAssigned.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assgn_printer_cards=" + String.join(",", ddCardsWithPrinterAssigned));
			}
			List<String> lstQueueCardsWithLSTParam = step.getQueueCards().stream().filter(QueueCard::hasLSTParameter).map(QueueCard::getLst).collect(Collectors.toList());
			if (!lstQueueCardsWithLSTParam.isEmpty()) {
				vseSpecificArguments.add("-Dvse_assign_printer_lst_params=" + String.join(",", lstQueueCardsWithLSTParam));
			}
			if (step.getQueueCards()!=null && step.getQueueCards().stream().anyMatch(QueueCard::isLSTQueue) && EBPConfig.treatLSTSpoolFilesAsFBA() && !ddCardsWithPrinterAssigned.isEmpty() ) {
				//we should treat all LST spool files created by the step as FBA spool files
				vseSpecificArguments.add("-Dtreat_vse_assgn_printer_as_fba=true");
			}
		}
		return vseSpecificArguments;
	}

	private void handleVSEPWRStep(JobCard job, StepCard step) {
		VSEPWRService vsepwrService = new VSEPWRService();
		try {
			if (step.pwrCommandType == StepCard.VsePWRCommandType.RELEASE) {
				vsepwrService.releaseJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
			} else if (step.pwrCommandType == StepCard.VsePWRCommandType.HOLD) {
		    	vsepwrService.holdJob(VSEPWRService.QueueType.valueOf(step.pwrQueueType), step.getPWRJobName());
			}
			step.stepRC = 0;
			EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(job), step.stepName, "" + step.stepRC);
	        EBP.log(true, msgPrintStream, "HCI308I", step.getPWRJobName());
		} catch (IllegalArgumentException e) {
			// A bad queue type from valueOf gives code 4 and raises the job code if higher; the
			// PWR service is not reached.
			step.stepRC = 4;
			if (step.stepRC > highestJobRC) {
				highestJobRC = step.stepRC;
			}
			EBP.log(true, msgPrintStream, "HCI136I", getJobId(), getJobName(job), step.stepName, "" + step.stepRC);
	        EBP.log(true, msgPrintStream, "HCI308E", step.getPWRJobName());
		}
	}

	private void handleASSGNPrinterPunchCards(StepCard step) {
  		List<String> assgnPrinterCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPrinterCard);
      	for (String assgnPrinterCard: assgnPrinterCards) {
			// SYSERR and SYSOUT are skipped; only the first printer card with a step assignment is
			// handled, and likewise for punch cards.
			if(assgnPrinterCard.equalsIgnoreCase("SYSERR") || assgnPrinterCard.equalsIgnoreCase("SYSOUT")) {
				continue;
			}
			JobOutput.StepAssign sa = jobOutput.getDatasetSA(stepName, assgnPrinterCard);
			if (sa != null) {
				sa.handlePrinterAssgnCards();
				break;
			}
		}
		
		List<String> assgnPunchCards = step.getDDCardsNamesByPredicate(DDCard::isSYSnnnPunchCard);

		for (String assgnPunchCard: assgnPunchCards) {
			if(assgnPunchCard.equalsIgnoreCase("SYSERR") || assgnPunchCard.equalsIgnoreCase("SYSOUT")) {
				continue;
			}
			JobOutput.StepAssign sa = jobOutput.getDatasetSA(stepName, assgnPunchCard);
			if (sa != null) {
				sa.handlePunchAssgnCards();
				break;
			}
		}
  	}
  
  @Override
  public void finish() {
	  JobCard theJob = (JobCard)jobInput.recall(JobInput.Remembered.PARSETREE);
	  if (theJob != null) {
		  releaseLocks(theJob);
	  }
      // Locks are released before the remembered parse tree is forgotten, since the tree is needed
      // to find them.
      jobInput.forget();
      // Release references held for the job
      jclCards = null;
      procPaths = null;
      catalogedProcedures = null;
  }
}
