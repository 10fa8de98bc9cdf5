/*
 * Serves one HTTP request whose required job parameter is either an EBP id or a job name.
 * EBPJavax.checkAll validates the parameters into values. A value starting with a digit is parsed
 * as an id; anything else is matched by name, ignoring case, against every entry in
 * EBP.inputQueue. Each path checks ownership and RAC authorization before calling
 * EBP.checkpointJob. Every failure logs a message into values and answers through genError;
 * success ends with an XML checkpoint document.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.EBPPlexActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * CHECKPOINT checkpoints a job given by name or EBP id.
 * A job held by another node gets a plex action queued instead.
 * 
 */

public class CHECKPOINT extends HttpServlet {
    
	private static final long serialVersionUID = 1001L;
	/**
	 * Only job is required; it has no type pattern and there are no optional parameters.
	 */
	private static final String[] REQPARMS = new String[] { "job" };
	private static final Pattern[] REQDATATYPES = new Pattern[] {  };
	private static final String[] OPTPARMS = new String[] { };
	private static final Pattern[] OPTDATATYPES = new Pattern[] { };
	private static final String[] OPTDEFAULTS = new String[] { };

    
	public void
		service(HttpServletRequest request,HttpServletResponse response)
		throws IOException,ServletException
	{

		JobInput theJobInput = null;
		Integer jobId       = null;

		EBP.ParmsDict values =
			new EBP.ParmsDict();

		// A true result means the parameters were rejected, so the handler answers with an error
		// and stops.
		if (EBPJavax.checkAll(request
			,EBP.Services.CHECKPOINT,REQPARMS,REQDATATYPES
			,OPTPARMS,OPTDATATYPES,OPTDEFAULTS,values)) {
			EBPJavax.genError(response,request.getRequestURI(),values);
			return;
		}



		String jobNameOrId = values.get("job");

		// Only the first character decides the branch. For example, "12a" takes this path and ends
		// in HCI716E through the NumberFormatException; it is never looked up as a name.
		if (jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9')
		{
			try
			{
				jobId = Integer.parseInt(jobNameOrId);
				
				// A job not cached on this node is queued as a plex action tagged with this node's
				// id, and the method returns without writing any reply. If no persistence instance
				// exists, the local lookup below runs instead.
				boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
				
				if (!isJobInThisNode) {
					JobPersistenceDB jobPersistence = JobPersistenceDB.getInstance();
					if (jobPersistence != null) {
						EBPPlexActionDTO ebpPlexActionDTO = new EBPPlexActionDTO(Long.valueOf(jobId),
								EBPPlexActionDTO.Action.CHECKPOINT_JOB, EBPConfig.getNodeID());
						jobPersistence.insertEbpPlexAction(ebpPlexActionDTO);
						return;
					}
				}
			}
			catch(NumberFormatException e)
			{
				EBP.log(values, "HCI716E", new Object[]
						{jobNameOrId,"checkpointed"});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;					
			}
			theJobInput = EBP.inputQueue.get(jobId);

			// A missing queue entry reports the same HCI716E as an unparsable id.
			if (theJobInput == null)
			{
				EBP.log(values, "HCI716E", new Object[]
					{jobNameOrId,"checkpointed"});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;					
			}
		
			// The id path accepts ready or running jobs, while the name path below accepts ready
			// jobs only.
			if (!theJobInput.isReady() && !theJobInput.isRunning())
			{
				EBP.log(values, "HCI724E", new Object[] 
					{jobNameOrId,theJobInput.getStatus()});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}
			
			// A caller with SYSGID set but lacking the admin role may only act on jobs it owns.
			// The check is skipped when SYSGID is absent or the job has no owner. This branch
			// compares users exactly; the name branch ignores case.
			if(values.get("SYSGID") != null && (!values.get("SYSGID").contains(EBP.ADMINROLE)) && (theJobInput.getOwnerUser() != null && !theJobInput.getOwnerUser().equals(values.get("SYSUID")))) {
				EBP.log(values, "HCI831E", new Object[]
						{values.get("SYSUID"),"checkpoint",theJobInput.getOwnerUser()});
				EBPJavax.genError(response,request.getRequestURI(),values);	
				return;
			}

			// RAC authorization runs only when EBP.OurRAC is set. It asks whether the job's owner
			// and groups may checkpoint in the job's class.
			if (EBP.OurRAC != null && 
				!EBP.OurRAC.Authorize(theJobInput.getOwnerUser()
							,theJobInput.getOwnerGroups(),1
							,theJobInput.getClassName(),"checkpoint"))
			{
				EBP.log(values, "HCI175E", new Object[]
					{theJobInput.getOwnerUser(),"checkpoint","JOB CLASS",theJobInput.getClassName()});
				EBPJavax.genError(response,request.getRequestURI(),values);	
				return;
			} 

			// A true result from checkpointJob is treated as failure and reported with the job's
			// current status.
			if (EBP.checkpointJob(theJobInput))
			{
				EBP.log(values, "HCI726E", new Object[]
					{jobNameOrId,theJobInput.getStatus()});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}
			else
			{
				EBP.log(true, "HCI001D", new Object[]
					{"Checkpoint job '"+jobId+"'"});
			}
		}
		else
		{
			// Every matching ready job is checkpointed, and non-ready matches are skipped. An
			// authorization or checkpoint failure on a later match returns an error even though
			// earlier matches were already checkpointed.
			int count = 0;
			String listOfIds = "";
			for (final Iterator<JobInput> it = EBP.inputQueue.values().iterator();it.hasNext();)
			{
				JobInput aJobInput = it.next();

				if(jobNameOrId.equalsIgnoreCase(aJobInput.getJobName()))
				{
					theJobInput = aJobInput;
					jobId = aJobInput.getJobId();
					if (theJobInput.isReady())
					{
						if(values.get("SYSGID") != null  && (!values.get("SYSGID").contains(EBP.ADMINROLE)) && (theJobInput.getOwnerUser() != null && !theJobInput.getOwnerUser().equalsIgnoreCase(values.get("SYSUID")))) {
							EBP.log(values, "HCI831E", new Object[]
									{values.get("SYSUID"),"checkpoint",theJobInput.getOwnerUser()});
							EBPJavax.genError(response,request.getRequestURI(),values);	
							return;
						}

						if (EBP.OurRAC != null && 
							!EBP.OurRAC.Authorize(theJobInput.getOwnerUser()
										,theJobInput.getOwnerGroups(),1
										,theJobInput.getClassName(),"checkpoint"))
						{
							EBP.log(values, "HCI175E", new Object[]
								{theJobInput.getOwnerUser(),"checkpoint","JOB CLASS",theJobInput.getClassName()});
							EBPJavax.genError(response,request.getRequestURI(),values);
							return;
						}

						if (EBP.checkpointJob(theJobInput))
						{
							EBP.log(values, "HCI726E", new Object[]
								{jobNameOrId,theJobInput.getStatus()});
							EBPJavax.genError(response,request.getRequestURI(),values);
							return;
						}
						EBP.log(true, "HCI001D", new Object[]
								{"Checkpoint job '"+jobId+"'"});
						// Each id is added with a leading tilde; matches 4 and 9 give "~4~9".
						listOfIds = listOfIds + "~" + jobId;
						count = count + 1;
					}
				}
			}
			// Zero means no name matched or no match was ready; both cases give HCI716E.
			if (count==0)
			{
				EBP.log(values, "HCI716E",new Object[] 
						{jobNameOrId,"checkpointed"});
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;					
			}
			// The reply carries the checkpointed ids under jobs instead of the submitted job
			// value.
			values.remove("job");
			values.put("jobs", listOfIds);
		}
		// Both paths reach this point only on success; values supplies the document's content.
		EBPJavax.genXMLDocument("checkpoint",response,values,true);

	}

}
