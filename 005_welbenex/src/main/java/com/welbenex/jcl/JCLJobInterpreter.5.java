/*
 * Turns a job step's DD cards into "-D" property strings for the step's program and registers
 * SYSIN, SYSOUT and SYSERR with the job output. After the step it releases those allocations,
 * deletes temporary datasets and submits internal-reader output as new jobs. connectDDs walks the
 * DDs in order and remembers which standard stream came last, so a following DD without its own
 * option joins that stream or the previous option. It then calls concatenateDSNs, which merges
 * each '+'-joined file list into one file in the step directory. That merge relies on
 * stepInProcess, which connectDDs sets for every DD it visits.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.jcl.exception.DDException;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class JCLJobInterpreter extends JobInterpreter {

    /**
     * Step of the DD last visited by connectDDs; concatenateDSNs takes the step directory name
     * from it.
     */
    private StepCard stepInProcess = null;

    /*
    ** +-------------------------------------------------------------+
    ** |  Connect the input (and commons) found in DD cards to the   |
    ** |  corresponding file system names.                           |
    ** +-------------------------------------------------------------+
    */
    private LinkedList<String> connectDDs(String stepname,
	                                  NameValue localVars,
	                                  LinkedList<DDCard> stepDDs) {
	// Record whether the step declared each standard stream, so the missing ones get defaults
	// after the loop.
	boolean foundSysin = false;
	boolean foundSysout = false;
	boolean foundSyserr = false;
	//
	boolean priorSysin = false;
	boolean priorSysout = false;
	boolean priorSyserr = false;
	LinkedList<String> ret = new LinkedList<String>();
	for (DDCard dd : stepDDs) {
	    // For a GDG base, e.g. "/d/base/G0001V00+/d/base/G0002V00".
	    String sweep = null; // Will contain the concatenated files if DD is GDG
	    stepInProcess = dd.getInStep();
	    //
	    // New GDG generation: pass its dataset name path
	    //
	    if (dd.ddDispStatus == DDCard.Disp.NEW && dd.hasGDG()) {
		// Added before the STEPLIB and executability checks, so even a DD skipped below
		// contributes this option.
		ret.add("-D~GDG=" + dd.ddDCB.getDatasetNamePath());
	    }
	    if ("STEPLIB".equals(dd.ddName)) {
		continue;
	    }
	    // A DD that is not executable under localVars is ignored entirely and never counts as a
	    // standard stream.
	    if (!dd.isExecutable(localVars))
		continue;
	    /*
	     ** | Set the file record format of the ddname file.       |
	     */
	    if (dd.ddName != null && dd.ddDCB != null) {
		// Options are keyed by the lower-cased ddname, e.g. INFILE with FBA gives
		// "-Dinfile.recfm=fba".
		if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.FBA) {
		    ret.add("-D" + dd.ddName.toLowerCase() + ".recfm=fba");
		} else if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.VBA) {
		    ret.add("-D" + dd.ddName.toLowerCase() + ".recfm=vba");
		} else if (dd.ddDCB.getRecordFormat() == DCB.RecordFormat.V && dd.ddDCB.getOrganization() == DCB.Organization.PO) {
		    File f = new File(dd.absolutePath);
		    // V partitioned datasets get line-sequential format only when the parent path contains
		    // a dot.
		    if (f != null && f.getParent().contains(".")) {
			ret.add("-D" + dd.ddName.toLowerCase() + ".recfm=lseq");
		    }
		}
		// A null or zero buffer size adds no option.
		if (dd.ddDCB.getBufSize() != null && !(dd.ddDCB.getBufSize() == 0)) {
		    ret.add("-DIO-BUFFER-SIZE-" + dd.ddName.toLowerCase() + "=" + dd.ddDCB.getBufSize());
		}
	    }
	    /*
	     ** When the DD is DUMMY, create the dummy dataset.
	     */
	    if (dd.ddDummy) {
		if (!dd.getDDName().equals("vse_sysyin_param_prefix")) {

		    // A true result ends connectDDs at once with only the options gathered so far; later
		    // DDs, stream defaults and concatenation merging are skipped, as with the other
		    // allocation calls below.
		    if (dd.createDummyDataset() == true)
			return ret;
		}
	    } else if (dd.ddImmediate) {
		if (dd.createImmediateDataset(localVars) == true)
		    return ret;
	    } else if (!dd.hasPDS() && dd.ddDCB != null && dd.ddDCB.isOrganization(DCB.Organization.GDG) && !dd.hasGDG()) {
		// A GDG base with no specific generation reads every generation file in its directory.
		File g = new File(dd.absolutePath);
		if (g.isDirectory() && g.canRead()) {
		    FilenameFilter gdgMemberFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
			    // Accepts generation names such as G0012V00: 'G', four digits, 'V', two digits.
			    if (name.matches("G([0-9]{4})V([0-9]{2})"))
				return true;
			    else
				return false;
			}
		    };
		    String list[] = g.list(gdgMemberFilter);
		    if (list != null) {
			// Fixed-width digits make the lexical sort follow generation order.
			Arrays.sort(list);
			for (String aFile : list) {
			    // No '+' before the first entry.
			    if (sweep == null)
				sweep = "";
			    else
				sweep += "+";
			    sweep += dd.absolutePath + File.separator + aFile;
			}
		    }
		}
	    }
	    /*
	     ** +-------------------------------------------+
	     ** | Use the job's route as print spooler,     |
	     ** | if given.                                 |
	     ** +-------------------------------------------+
	     */
	    if (dd.isSysout() &&
	        !("JCS".equals(jobInput.getJobType()) && dd.ddDummy)) {
	        // Sysout DDs are spooled through the job output, except dummy ones in JCS jobs; the
	        // job route, when set, overrides the DD's own sysout class.
	        String printSpooler = jobInput.getRoute(true);
		if (jobOutput.allocateDataset(stepname,
		                              dd.ddName,
		                              printSpooler == null ? dd.getSysout() : printSpooler,
		                              jobInput.wasSuspended(),
		                              dd.ddSysoutWriter,
		                              dd.ddSysoutForm) == true)
		    return ret;
		// Points the DD at its spool dataset so any option built below uses that path.
		dd.absolutePath = jobOutput.getDatasetPath(stepname, dd.ddName);
	    } else if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
		// SYSIN is registered as input (true); a GDG sweep is passed whole.
		if (jobOutput.associateDataset(stepname,
		                               dd.ddName,
		                               dd.ddDSN,
		                               sweep == null ? dd.absolutePath : sweep,
		                               true,
		                               false) == true)
		    return ret;
	    } else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
		// SYSOUT and SYSERR are registered as output, appending when DISP=MOD.
		if (jobOutput.associateDataset(stepname,
		                               dd.ddName,
		                               dd.ddDSN,
		                               dd.absolutePath,
		                               false,
		                               dd.ddDispStatus == DDCard.Disp.MOD) == true)

		    return ret;
	    } else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
		if (jobOutput.associateDataset(stepname,
		                               dd.ddName,
		                               dd.ddDSN,
		                               dd.absolutePath,
		                               false,
		                               dd.ddDispStatus == DDCard.Disp.MOD) == true)
		    return ret;
	    }
	    // Standard streams are served through jobOutput and never produce a "-D" option.
	    if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
		foundSysin = true;
		priorSysin = true;
		continue;
	    } else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
		foundSysout = true;
		priorSysout = true;
		continue;
	    } else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
		foundSyserr = true;
		priorSyserr = true;
		continue;
	    }
	    // A named DD with a path yields its own option and ends any stream run, so the next DD
	    // without its own option concatenates to it.
	    if (dd.ddName != null && dd.absolutePath.length() > 0) {
		priorSysin = priorSysout = priorSyserr = false;
		if (dd.ddDispStatus == DDCard.Disp.MOD)
		    ret.add("-D" + dd.ddName.toLowerCase() + ".disp=mod");
		if (dd.ddDCB != null) {
		    if (dd.ddDCB.getBufno() != null)
			ret.add("-D" + dd.ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
		}
		// The value is the protocol prefix followed by the path or sweep, e.g. "-Dinfile=" +
		// protocol + "/data/in.dat".
		if (dd.ddDCB != null)
		    ret.add("-D" + dd.ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + (sweep == null ? dd.absolutePath : sweep));
		else
		    ret.add("-D" + dd.ddName.toLowerCase() + "=" + (sweep == null ? dd.absolutePath : sweep));
		jobOutput.deallocateDataset(stepname, dd.ddName);
		continue;
	    }
	    /*
	     * Process the DDs that have the vsql/remote/vdb protocol.
	     */
	    if (dd.ddName != null && dd.ddDCB != null && (dd.ddDCB.hasProtocol(DCB.Protocol.VSQL) || dd.ddDCB.hasProtocol(DCB.Protocol.REMOTE) || dd.ddDCB.hasProtocol(DCB.Protocol.VDB))) {
		// Named DDs for the VSQL, REMOTE or VDB protocols take the DSN, not a file path, after the
		// prefix.
		priorSysin = priorSysout = priorSyserr = false;
		if (dd.ddDispStatus == DDCard.Disp.MOD)
		    ret.add("-D" + dd.ddName.toLowerCase() + ".disp=mod");
		if (dd.ddDCB != null) {
		    if (dd.ddDCB.getBufno() != null)
			ret.add("-D" + dd.ddName.toLowerCase() + ".bufno=" + dd.ddDCB.getBufno());
		}
		ret.add("-D" + dd.ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + dd.ddDSN);
		continue;
	    }

	    // A DD following SYSIN is added to SYSIN's input, one call per GDG generation when it is a
	    // sweep.
	    if (priorSysin && dd.absolutePath.length() > 0) {
		if (sweep == null) {
		    jobOutput.concatenateDataset(dd.ddDSN, dd.absolutePath);
		} else {
		    for (String aPath : sweep.split("\\+")) {
			jobOutput.concatenateDataset(dd.ddDSN, aPath);
		    }
		}
		continue;
	    }
	    // Otherwise its path is appended with '+' to the last option, e.g. "-Dinfile=/a" becomes
	    // "-Dinfile=/a+/b"; DDs following SYSOUT or SYSERR are dropped.
	    if (!priorSysout &&
	        !priorSyserr &&
	        dd.absolutePath.length() > 0 &&
	        ret.size() > 0) {
		ret.add(ret.removeLast() + "+" + (sweep == null ? dd.absolutePath : sweep));
	    }
	}
        // A backslash separator means Windows, whose null device is NUL; others use /dev/null.
        String dummyPath;
        if (File.separator.charAt(0) == '\\')
            dummyPath = "NUL";
	else
	    dummyPath = "/dev/null";
	/*
	 * One more thing. If SYSIN was not found, point it to the OS's
	 * trashbucket. A missing SYSOUT or SYSERR goes to a temporary
	 * directory, or to the trashbucket if none can be created.
	 */
    	if (!foundSysin) {
    	    // A step without SYSIN reads from the null device.
    	    jobOutput.associateDataset(stepname, "SYSIN", "DUMMY", dummyPath, true, false);
    	}
	Path tempPath = null;
        try {
            // Missing SYSOUT or SYSERR go to a new temporary directory; deleteOnExit removes it at
            // JVM exit only if it is empty then.
            tempPath = Files.createTempDirectory("TEMPDUMMY");
            tempPath.toFile().deleteOnExit();
            dummyPath = tempPath.toString();
            if (!foundSysout)
	        jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
	    if (!foundSyserr)
		jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
        } catch (IOException e) {
	    // When the directory cannot be created, dummyPath is still the null device.
	    if (!foundSysout)
	        jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
	    if (!foundSyserr)
		jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
        }
        // Replaces every '+' concatenation with one merged file before returning.
        ret = new LinkedList<>(concatenateDSNs(ret));
        return ret;
    }


    /*
     * Merge the concatenated datasets of each DD into one file in the step directory.
     */
    private List<String> concatenateDSNs(List<String> ret){

	// Options are kept in order; only those with a '+' are rewritten.
	List<String> result = new ArrayList<>(ret.size());

	for(String dsnRecord : ret){

	    // Single-path options and the recfm, bufno and disp options pass through unchanged.
	    if (!dsnRecord.contains("+")){
	        result.add(dsnRecord);
	        continue;
	    } else {

		String[] split = dsnRecord.split("=");

		// Drops the "-D" prefix, leaving the lower-cased ddname.
		String ddName = split[0].substring(2);//from -Dxxxx

		// The "ims" DD keeps its '+' list unmerged.
		if ("ims".equalsIgnoreCase(ddName)){
		    result.add(dsnRecord);
		   //special case for IMS
		} else {

		    String pathsStr = split[1];

		    String[] paths = pathsStr.split("\\+");

		    // A qualified step name uses its second part, e.g. "PROC1.STEP2" gives directory
		    // "STEP2".
		    String stepdirnm = stepInProcess.stepName.indexOf('.') == -1 ? stepInProcess.stepName : stepInProcess.stepName.split("\\.")[1];

		    File stepDir = new File(workingDirectory + File.separator + stepdirnm);

		    if(!stepDir.exists()){
			stepDir.mkdir();
		    }

		    File dest = null;
		    // In DCB database mode the merged file name also carries the job id and current step,
		    // e.g. "infile.<jobid>.<step>".
		    if(DCBFactory.isModeDcbDB()) {
 			String jobId = jobInput.getJobIdString().toLowerCase();
			String currentStep = jobInput.getCurrentJobStep().toLowerCase();
			dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + ddName +  "." + jobId + "." + currentStep);
		    } else {
			dest = new File(workingDirectory + File.separator + stepdirnm + File.separator + ddName);
		    }

		    File[] sources = new File[paths.length];

		    // Prefixes that mark a protocol rather than a path; other prefixes with a colon, such
		    // as a Windows drive "C:", stay in the path.
		    ArrayList<String> protValues = new ArrayList<String>(Arrays.asList("EC:", "MF:", "MF3:", "MF8:", "ENV:", "REMOTE:", "CISAM:", "DISAM:", "EISAM:", "AS400:", "ACU:", "IBM:", "IBMV:", "IBMVB:", "IBMVBD:", "SYNC:", "VSQL:", "VDB:"));

		    String proto = "";

		    for(int i=0;i<paths.length;i++){

			// A known prefix is stripped from the source path and remembered; the last one found
			// is put on the merged option.
			int idx = paths[i].indexOf(':');

			if (idx != -1) {

			    String prot = paths[i].substring(0, idx + 1);

				if (protValues.contains(prot)) {

				    paths[i] = paths[i].substring(idx + 1);

				    proto = prot;
				}
			}

			sources[i] = new File(paths[i]);

		    }

		    // Each source's record format and orientation are compared with the first source's to
		    // choose the merge method.
		    List<DCB> inDCBList = new ArrayList<>();
			DCB.RecordFormat prevFormat = null;
			DCB.Orientation prevOrientation = null;
			String testOrientation = "";
			String testProtocol = "";
			boolean isCatFileType = false;
		    for(File inFile : sources){
				DCB iDCB = DCBFactory.getInstance(inFile.getAbsolutePath().substring(inFile.getAbsolutePath().lastIndexOf(File.separator) + 1), inFile.getAbsolutePath(), false);
				if(prevFormat != null && prevOrientation != null)	{

					 // On a mismatch, a source with an empty or IBM protocol, or with no protocol
					 // and line-sequential or non-indexed orientation, allows the converting
					 // merge; any other mismatch stops the scan and forces a plain byte merge.
					 if(prevFormat.compareTo(iDCB.getRecordFormat()) != 0 || prevOrientation.compareTo(iDCB.getOrientation()) != 0 ) {
						testOrientation = iDCB.getOrientation().toString();
						testProtocol = iDCB.getProtocol();
						if (testProtocol != null) {
							testProtocol = testProtocol.trim();
							if ("".equalsIgnoreCase(testProtocol) || (testProtocol.startsWith("IBM"))) {
								isCatFileType = true;
							} else {
								isCatFileType = false;
								break;
							}
						} else if ("LINESEQUENTIAL".equalsIgnoreCase(testOrientation) || "NONINDEXED".equalsIgnoreCase((testOrientation))) {
							isCatFileType = true;
						} else {
							isCatFileType = false;
							break;
						}
					}
				}else{
					// The first source sets the baseline and is never compared itself.
					prevFormat = iDCB.getRecordFormat();
					prevOrientation = iDCB.getOrientation();
				}
				if(iDCB != null){
					inDCBList.add(iDCB);

				}

		    }

		    try {
				if(isCatFileType) {
					Utils.mergeDifferentFiles(dest,inDCBList,sources);
				}else {
					Utils.mergeFiles(dest, sources);
				}
				// The merged file's DCB takes GDG attributes from the first source and is saved
				// beside it.
				DCB inputDCB = DCBFactory.getInstance(sources[0].getAbsolutePath().substring(sources[0].getAbsolutePath().lastIndexOf(File.separator)+1),sources[0].getAbsolutePath(),false);
				DCB concatDCB = DCBFactory.getInstance(dest.getAbsolutePath().substring(dest.getAbsolutePath().lastIndexOf(File.separator)+1) , dest.getAbsolutePath(), false);
				concatDCB.mergeGDG(inputDCB);
				concatDCB.saveDCB();
		    } catch (IOException e) {
			// A failed merge aborts the step's DD setup as a DDException.
			throw new DDException(e.getMessage(), e);
		    }

		    // E.g. "-Dinfile=EC:/work/STEP2/infile".
		    result.add(String.format("-D%s=%s%s", ddName, proto, dest.getAbsoluteFile()));
		}
	    }

	}

	return result;

    }

    /*
    ** +-------------------------------------------------------------+
    ** |  Disconnect the returned file names from the corresponding  |
    ** |  DD cards.                                                  |
    ** +-------------------------------------------------------------+
    */
    private void disconnectDDs(String stepname, LinkedList<DDCard> stepDDs) {
	// Runs for every DD of the step, whether or not connectDDs reached it.
	for (DDCard dd : stepDDs) {
	    jobOutput.deallocateDataset(stepname, dd.ddName);
	    /*
	    ** Delete immediate and CA-DYNAM/D deletable files unless temporaries are kept.
	    */
	    if ((dd.ddImmediate ||
	          dd.isCA_DYNAM_DDeleteFile()) &&
	        !EBP.HC_KEEPTEMP) {
	        // Immediate and CA-DYNAM/D deletable datasets are removed unless HC_KEEPTEMP keeps
	        // temporaries.
	        File f = new File(dd.absolutePath);
	        if (f.exists())
	            f.delete();
	    }
	    // Whatever the step wrote to an internal-reader DD is submitted as a new job.
	    if (dd.ddIntrdr) {
		File f = new File(dd.absolutePath);
		FileInputStream fis = null;
		// An empty file is never submitted, only deleted.
		if (f.length() > 0) {
		    try {
		        // If opening fails, fis stays null and the file is neither submitted nor deleted.
		        fis = new FileInputStream(f);
			//
			// codeql[java/output-resource-leak] - fis is passed as a jinp to submitJob()
			//
		    } catch (FileNotFoundException e) {}
		    if (fis != null) {
			// Submission parameters: blank class, not held, the owner's identity when known, and
			// the step's exec symbols as strings (booleans as TRUE or FALSE).
			EBP.ParmsDict dict = new EBP.ParmsDict();
			dict.put("class", "");
			dict.put("hold", "no");
		        List<String> groups = null;
			if (jobInput.getOwnerUser() != null) {
			    dict.put("SYSUID", jobInput.getOwnerUser());
			    dict.put("SYSGID", EBP.USERROLE);
			    groups = jobInput.getOwnerGroups();
			}
			NameValue execParms = dd.getInStep().stepExecSymbols;
			if (execParms != null) {
			    for (NameValue aNV : execParms) {
				if (aNV.isInteger())
				    dict.put(aNV.name, "" + aNV.intValue);
				else if (aNV.isString())
				    dict.put(aNV.name, aNV.stringValue);
				else if (aNV.isBoolean())
				    dict.put(aNV.name, (aNV.boolValue ? "TRUE" : "FALSE"));
			    }
			}
			// Zero means submitted; 201 to 207 each log a reason; other codes log nothing.
			switch (EBP.submitJob(fis, dict, groups)) {
			case 0:
			    int jn;
			    try {
				jn = Integer.parseInt(dict.get("job"));
			    } catch (NumberFormatException e) {
				// An unparsable job number is logged as 601.
				jn = 601;
			    }
			    EBP.log(true, msgPrintStream, "HCI151I", jn, dict.get("jobname"));
			    break;
			case 201:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI706E", dict.get("class")).toUpperCase());
			    break;
			case 202:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI722E", dict.get("jobtype"), dict.get("class")).toUpperCase());
			    break;
			case 203:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI705E", dict.get("class"), dict.get("jobtype"), dict.get("decktype")).toUpperCase());
			    break;
			case 204:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI707E", dict.get("jobtype")).toUpperCase());
			    break;
			case 205:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI708E", dict.get("message"), dict.get("class")).toUpperCase());
			    break;
			case 206:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI731E"));
			    break;
			case 207:
			    EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI175E", dict.get("SYSUID"), "SUBMIT", "JOB CLASS", dict.get("class")));
			    break;
			}
			// The reader file is deleted after submission whatever the result, unless temporaries
			// are kept.
			if (!EBP.HC_KEEPTEMP) {
			    f.delete();
			}
		    }
		} else {
		    if (!EBP.HC_KEEPTEMP) {
			f.delete();
		    }
		}
	    }
	}
    }

}
