/*
 * Servlet that cancels jobs named by a numeric id or by a job name. Parameters are checked by
 * EBPJavax.checkAll. A numeric id for a job that is not in this node's cache, when a
 * JobPersistenceDB instance exists, is read through the shared database and gets a CANCEL_JOB plex
 * action inserted instead of a local cancel. A name cancels each queued job with that name that
 * passes the owner and RAC checks. Failures are logged and answered with genError, and success
 * ends in a "cancel" XML document.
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
 * CANCEL is used to cancel a job under EBP control.
 * A job held by another node gets a plex action queued instead.
 * 
 *<dl>
 *<dt>job<dd>the name or EBP id of a job queued in the EBP PLEX.
 *</dl>
 */
public class CANCEL extends HttpServlet {

		private static final long serialVersionUID = 1008L;
		private static final String[] REQPARMS  = new String[] { "job" }; 
		/**
		 * Accepts a run of digits, or a letter followed by up to seven letters or digits, so
		 * "4711" and "PAYROLL1" both pass and a name never starts with a digit.
		 */
		private static final Pattern[] REQDATATYPES = { Pattern.compile("([0-9]*|[A-Za-z][A-Za-z0-9]{0,7})") };
		private static final String[] OPTPARMS = new String[] {};
		private static final Pattern[] OPTDATATYPES = new Pattern[] {};
		private static final String[] OPTDEFAULTS = new String[] {};

		public void service(HttpServletRequest request,
				HttpServletResponse response)
						throws IOException, ServletException 
						{

			EBP.ParmsDict values =
					new EBP.ParmsDict();
			JobInput theJob   = null;
			Integer  jobId   = null;
			JobPersistenceDB plex = null;

			// A true result means the request failed validation, so the error page is sent and
			// nothing is canceled.
			if (EBPJavax.checkAll(request
					, EBP.Services.CANCEL, REQPARMS, REQDATATYPES
					, OPTPARMS, OPTDATATYPES, OPTDEFAULTS, values)) 
			{
				EBPJavax.genError(response,request.getRequestURI(),values);
				return;
			}

			String jobNameOrId = values.get("job");

			// The first character alone picks the path: a digit means a job id, anything else a
			// job name.
			if (jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9')
			{
				try
				{
					// Digits beyond int range, such as "99999999999", throw NumberFormatException,
					// which is reported below as an unknown job.
					jobId = Integer.parseInt(jobNameOrId);
					
					boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
					
					// plex becomes non-null only here, and that switches the checks and the cancel
					// below to the remote path.
					if (!isJobInThisNode) {
						JobPersistenceDB jobPersistence = JobPersistenceDB.getInstance();
						if (jobPersistence != null) {
							// the job as the shared database holds it, checked below as a local job is
							theJob = EBP.getJobInputByJobId(jobId);
							plex = jobPersistence;
						}
					}
				}
				catch(NumberFormatException | java.sql.SQLException e)
				{
					EBP.log(values, "HCI716E", new Object[]
							{jobNameOrId,"canceled"});
					EBPJavax.genError(response,request.getRequestURI(),values);	
					return;
				}
				// With no plex, the job must be in the local input queue, or theJob stays null and
				// the request fails.
				if (plex == null) theJob = EBP.inputQueue.get(jobId);

				if (theJob == null)
				{
					EBP.log(values, "HCI716E", new Object[]
							{jobNameOrId,"canceled"});
					EBPJavax.genError(response,request.getRequestURI(),values);	
					return;
				}
				
				// The owner check applies only when SYSGID is present, lacks the admin role, and
				// the job has an owner that differs from SYSUID ignoring case.
				if(values.get("SYSGID") != null && (!values.get("SYSGID").contains(EBP.ADMINROLE)) && (theJob.getOwnerUser() != null && !theJob.getOwnerUser().equalsIgnoreCase(values.get("SYSUID")))) {
					EBP.log(values, "HCI831E", new Object[]
							{values.get("SYSUID"), "cancel",theJob.getOwnerUser()});
					EBPJavax.genError(response,request.getRequestURI(),values);	
					return;
				}

				// RAC authorization runs only when a RAC object is configured, and is checked
				// against the job's class.
				if (EBP.OurRAC != null && 
						!EBP.OurRAC.Authorize(theJob.getOwnerUser()
								,theJob.getOwnerGroups(),1
								,theJob.getClassName(),"cancel"))
				{
					EBP.log(values, "HCI175E", new Object[]
							{theJob.getOwnerUser(),"cancel","JOB CLASS",theJob.getClassName()});
					EBPJavax.genError(response,request.getRequestURI(),values);	
					return;
				}

				// A job held by another node is not canceled here; the inserted action carries
				// this node's id.
				if (plex != null)
				{
					EBPPlexActionDTO ebpPlexActionDTO = new EBPPlexActionDTO(Long.valueOf(jobId),
							EBPPlexActionDTO.Action.CANCEL_JOB, EBPConfig.getNodeID());
					plex.insertEbpPlexAction(ebpPlexActionDTO);
				}
				else if (EBP.cancelJob(theJob))
				{
					// cancelJob returns true on failure, and the job's current status goes into
					// the message.
					EBP.log(values, "HCI723E",new Object[] 
							{jobNameOrId,theJob.getStatus()});
					EBPJavax.genError(response,request.getRequestURI(),values);
					return;
				}
				else
				{
					EBP.log(true, "HCI001D", new Object[]
							{"Cancel job '"+jobId+"'"});
				}
			}
			else
			{
				int count = 0;
				String listOfIds = "";
				// Every queued job is compared by name ignoring case, so one request can cancel
				// several jobs.
				for (final Iterator<JobInput> it = EBP.inputQueue.values().iterator();it.hasNext();)
				{
					JobInput aJobInput = it.next();

					if(jobNameOrId.equalsIgnoreCase(aJobInput.getJobName()))
					{
						theJob = aJobInput;
						jobId = aJobInput.getJobId();
						if(values.get("SYSGID") != null && (!values.get("SYSGID").contains(EBP.ADMINROLE)) && (theJob.getOwnerUser() != null && !theJob.getOwnerUser().equalsIgnoreCase(values.get("SYSUID")))){
							EBP.log(values, "HCI831E", new Object[]
									{values.get("SYSUID"), "cancel",theJob.getOwnerUser()});
							EBPJavax.genError(response,request.getRequestURI(),values);	
							return;
						}

						if (EBP.OurRAC != null && 
								!EBP.OurRAC.Authorize(theJob.getOwnerUser()
										,theJob.getOwnerGroups(),1
										,theJob.getClassName(),"cancel"))
						{
							EBP.log(values, "HCI175E", new Object[]
									{theJob.getOwnerUser(),"cancel","JOB CLASS",theJob.getClassName()});
							EBPJavax.genError(response,request.getRequestURI(),values);	
							return;
						}

						// A false result means the cancel succeeded; ids 7 and 12 build listOfIds
						// as "~7~12".
						if (!EBP.cancelJob(theJob)) {
							EBP.log(true, "HCI001D", new Object[]
									{"Cancel job '"+jobId+"'"});
							listOfIds = listOfIds + "~" + jobId;
							count = count + 1;
						}
					}

				}
				// Zero means no name matched or every matching cancel failed.
				if (count==0)
				{
					EBP.log(values, "HCI716E",new Object[] 
							{jobNameOrId,"canceled"});
					EBPJavax.genError(response,request.getRequestURI(),values);
					return;					
				}
				// The single job parameter is replaced by the list of canceled ids for the XML
				// reply.
				values.remove("job");
				values.put("jobs", listOfIds);
			}
			EBPJavax.genXMLDocument("cancel",response,values,true);
						}
		}
