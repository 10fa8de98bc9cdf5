/*
 * Handles a request to purge one job named by number or by name. For a numeric id not cached on
 * this node it queues a PURGE_JOB action in the shared database and returns at once. Otherwise it
 * finds the job in the output and input queues, refuses a running job, a non-admin caller who does
 * not own the job, or a failed RAC check, then calls EBP.purgeJob and writes the purge XML
 * document.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PURGE extends HttpServlet
{
	private static final long serialVersionUID = 1008L;
       Logger log = LoggerFactory.getLogger(PURGE.class);	
	private static final String[] REQPARMS =
	{
		"job",
	};

	private static final Pattern[] REQDATATYPES = 
	{
		 Pattern.compile("([0-9]*|[A-Za-z][A-Za-z0-9]{0,7})"),
	};
		
	private static final String[] OPTPARMS =
	{
		// None
	};

	private static final Pattern[] OPTDATATYPES = 
	{
		// None
	};

	private static final String[] OPTDEFAULTS =
	{
		// None
	};

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		EBP.ParmsDict	values = new EBP.ParmsDict();
		JobOutput		theJobOutput = null;
		JobInput		theJobInput = null;
		Integer			jobId = null;
	
		/* ================================================================================================ */
		
		if ( EBPJavax.checkAll(request,EBP.Services.PURGE,REQPARMS,REQDATATYPES,OPTPARMS,OPTDATATYPES,OPTDEFAULTS,values) )
		{
			EBPJavax.genError(response,request.getRequestURI(),values);
			return;
		}
		
		String jobNameOrId = values.get("job");

		// The first character picks the lookup: "123" is treated as job id 123, while "JOB1" is
		// looked up by name.
		if ( jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9' )
		{
			// A digit string beyond the int range throws NumberFormatException here.
			jobId = Integer.parseInt(jobNameOrId);

			boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
			if ( ! isJobInThisNode ) {
			    JobPersistenceDB instance = JobPersistenceDB.getInstance();
			    // If no database instance exists, the request falls through to the local queue
			    // lookup, which then reports the job as not found.
			    if ( instance != null  ){
                    // The job id is widened to Long, and the action carries this node's id.
                    EBPPlexActionDTO actionDTO = new EBPPlexActionDTO(Long.valueOf(jobId.intValue()), EBPPlexActionDTO.Action.PURGE_JOB, EBPConfig.getNodeID());
                    instance.insertEbpPlexAction(actionDTO);
                    return;
                }
			}

			theJobOutput = EBP.outputQueue.get(jobId);
			theJobInput = EBP.inputQueue.get(jobId);

			if ( theJobOutput == null && theJobInput == null )
			{
				EBP.log(values,"HCI713E",new Object[]{jobId});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}
		}
		else
		{
			int	count = 0;

			// Names are matched case-insensitively against the output queue only; count detects
			// duplicates, and the last match is kept.
			for ( JobOutput aJobOutput : EBP.outputQueue.values() )
				if ( jobNameOrId.equalsIgnoreCase(aJobOutput.getJobName()) )
				{
					theJobOutput = aJobOutput;
					jobId = aJobOutput.getJobId();
					count++;
				}

			if ( count == 0 )
			{
				EBP.log(values,"HCI714E",new Object[]{jobNameOrId});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}

			if ( count > 1 )
			{
				EBP.log(values,"HCI715E",new Object[]{jobNameOrId});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}

			// The input entry is looked up by the matched job's id and may be null.
			theJobInput = EBP.inputQueue.get(theJobOutput.getJobId());
		}
		
		/* ================================================================================================ */
		
		// Make sure that the job is not running. This will have to be
		// checked again just before the actual purging takes place.
		
		if ( theJobInput != null && theJobInput.isRunning() )
		{
			EBP.log(values,"HCI733E",new Object[]{jobNameOrId});
			EBPJavax.genError(response,request.getRequestURI(),values);
			return;
		}
		
		// Only callers whose SYSGID string lacks ADMINROLE are checked, and a job with no input or
		// no owner passes this check.
		if ( values.get("SYSGID") != null )
			if ( ! values.get("SYSGID").contains(EBP.ADMINROLE) )
			{
				if ( theJobInput != null && theJobInput.getOwnerUser() != null && ! theJobInput.getOwnerUser().equals(values.get("SYSUID")) )
				{
					EBP.log(values,"HCI831E",new Object[]{values.get("SYSUID"),"purge",theJobInput.getOwnerUser()});
					EBPJavax.genError(response,request.getRequestURI(),values);
					return;
				}
			}
		
		// Authorization is asked for the job owner's user and groups against the job's class, with
		// action "purge".
		if ( theJobInput != null && EBP.OurRAC != null )
			if ( ! EBP.OurRAC.Authorize(theJobInput.getOwnerUser(),theJobInput.getOwnerGroups(),1,theJobInput.getClassName(),"purge") )
			{
				EBP.log(values,"HCI175E",new Object[]{theJobInput.getOwnerUser(),"purge","JOB CLASS",theJobInput.getClassName()});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}
		
		/* ================================================================================================ */
		try {
			// Any exception from the purge is reported to the caller with its message and code
			// PURGE, and is also logged.
			EBP.purgeJob(theJobInput,theJobOutput);
		} catch (Exception e) {
			String msg = e.getLocalizedMessage();
			values.put("message",msg);
			values.put("code","PURGE");
			log.error(msg,e);
			EBPJavax.genError(response,request.getRequestURI(),values);
			return;
		}

		// For a name request, jobId holds the id of the single matched job.
		EBP.log(true,"HCI001D",new Object[]{"Purge job '" + jobId +"'"});

		EBPJavax.genXMLDocument("purge",response,values,true);
	}
}
