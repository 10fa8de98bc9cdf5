package com.welbenex.ebp;

import com.welbenex.api.dto.JobActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The PURGE verb allows a job to be purged.  
 * The job name or jobid may be specified.
 * <p>
 *
 * <dl>
 * <dt>job</dt>
 * <dd>Job name (a letter followed by up to 7 alphanumerics) or job ID (decimal digits).
 * If the job ID cannot be located an HCI713E error is returned; if the job name is not
 * found in the output queue an HCI714E error is returned, and if it matches more than one
 * job an HCI715E error is returned.
 * If a job ID is not in this node's cache and the cluster persistence is available, a purge
 * action is queued to be picked up by the node with this job. A running job cannot be purged.</dd>
 * </dl>
 *
 */

public class PURGE extends HttpServlet {
    Logger log = LoggerFactory.getLogger(PURGE.class);

	private static final long serialVersionUID = 1008L;

	// array of required parameters
	private static final String[] REQPARMS = {"job"};

	// array of datatypes for required parameters
	//
	// regular expression to match jobname or jobid
	private static final Pattern REQDATATYPES[] = {
			Pattern.compile("([0-9]*|[A-Za-z][A-Za-z0-9]{0,7})")
	};	// end REQDATATYPES
	// array of optional parameters
	private static final String[] OPTPARMS = {};	// end OPTPARMS

	// array of datatypes for optional parameters
	private static final Pattern	OPTDATATYPES[] = { };	// end OPTDATATYPES
	// array of default values of optional parameters
	private static final String	OPTDEFAULTS[] = { };	// end OPTDEFAULTS

	public void	service(HttpServletRequest	request,
						HttpServletResponse	response) throws IOException, ServletException
	{

		EBP.ParmsDict values = new EBP.ParmsDict();

		JobOutput	theJobOutput = null;
		JobInput	theJobInput = null;

		Integer jobId = null;
		JobPersistenceDB plex = null;

		if	(EBPJavax.checkAll(request,
				EBP.Services.PURGE,
				REQPARMS,
				REQDATATYPES,
				OPTPARMS,
				OPTDATATYPES,
				OPTDEFAULTS,
				values))
		{

			EBPJavax.genError(response, request.getRequestURI(), values);
			return;

		}	// end ifcheckAll

		String jobNameOrId = values.get("job");
		if (jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9') {
			// This is a job id is not a name
			jobId = Integer.parseInt(jobNameOrId);

			// If the job is in the local node, purge it right away, Otherwise put it in the plexdb to be picked up by the node that has it in the queue
			boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
			if(!isJobInThisNode) {
				// cluster persistence is available: queue the purge action
				JobPersistenceDB instance = JobPersistenceDB.getInstance();
				if (instance != null) {
					// the job as the shared database holds it is checked below like a local one
					try {
						theJobInput = EBP.getJobInputByJobId(jobId);
					} catch (java.sql.SQLException e) {
						theJobInput = null;
					}
					plex = instance;
				}
			}
			// otherwise this will proceed with a local purge

			if (plex == null) {
				theJobOutput = EBP.outputQueue.get(jobId);
				theJobInput = EBP.inputQueue.get(jobId);
			}
			if ((theJobOutput == null) && (theJobInput == null)) {
				EBP.log(values, "HCI713E", jobId);
		    	EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
		} else {
			// This is a job name
			//find the matching job in the joboutput queue
			int count = 0;
			for (JobOutput aJobOutput: EBP.outputQueue.values()) {
				if (jobNameOrId.equalsIgnoreCase(aJobOutput.getJobName())) {
					theJobOutput = aJobOutput;
					jobId = aJobOutput.getJobId();
					count++;
				}
			}
			if (count ==0) {
				EBP.log(values, "HCI714E", jobNameOrId);
		    	EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
			if (count > 1) {
				EBP.log(values, "HCI715E", jobNameOrId);
		    	EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
			theJobInput = EBP.inputQueue.get(theJobOutput.getJobId());
		}
		
	  	if ((theJobInput != null) && (theJobInput.isRunning())) {
			EBP.log(values, "HCI733E", jobNameOrId);
	    	EBPJavax.genError(response, request.getRequestURI(), values);
			return;
	  	}

	  	// Check on authorization
	  	if ((values.get("SYSGID") != null) && !values.get("SYSGID").contains(EBP.ADMINROLE)
	  			&& (theJobInput != null) && theJobInput.getOwnerUser() != null && !theJobInput.getOwnerUser().equals(values.get("SYSUID"))) {
	  		EBP.log(values, "HCI831E", values.get("SYSUID"), "purge", theJobInput.getOwnerUser());
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
	  	}

	  	if ((theJobInput != null) && EBP.OurRAC != null && !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), theJobInput.getOwnerGroups(), 1, theJobInput.getClassName(), "purge")) {
			EBP.log(values, "HCI175E", theJobInput.getOwnerUser(), "purge", "JOB CLASS", theJobInput.getClassName());
	    	EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

	  	try {
	  		if (plex != null) {
	  			JobActionDTO actionDTO = new JobActionDTO(Long.valueOf(jobId),JobActionDTO.Action.PURGE,null);
	  			plex.insertEbpPlexJobAction(actionDTO);
	  		} else
			EBP.purgeJob(theJobInput, theJobOutput);
	  	} catch (Exception e) {
	  		String msg = e.getLocalizedMessage();
    		values.put("message", msg);
    		values.put("code", "PURGE");
	        log.error(msg, e);
	    	EBPJavax.genError(response, request.getRequestURI(), values);
			return;
	  	}
		EBP.log(true, "HCI001D", "Purge job '" + jobId + "'");
		EBPJavax.genXMLDocument("purge", response, values, true);
		return;
	}

}
