/*
 * Restarts queued jobs chosen by numeric job id, by job name, or by a comma-separated list of job
 * classes. An id not found in the local cache is looked up through EBP.getJobInputByJobId when the
 * shared persistence instance exists, and is then written to the database as a plex RESTART action
 * instead of being restarted here. Every path checks the job's state, the owner for callers
 * without the admin role, and the RAC class authorization before restarting. The name and class
 * paths gather restarted ids into a "jobs" value for the XML reply, and any failure logs a message
 * and sends an error document.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.JobActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The RESTART services allow the restarting of jobs, selected by job id,
 * job name or job class.
 *
 */
public class RESTART extends HttpServlet {
	private static final long serialVersionUID = 1005L;

	// required parameters in this order in URI
	private final static String[] REQPARMS = {};
	// reg pattern that each required parameter must satisfy
	private final static Pattern[] REQDATATYPES = {};

	// name of optional parameters in this order in URI
	private final static String[] OPTPARMS = { "job", "class" };
	// reg pattern that each optional parameter must satisfy
	private final static Pattern[] OPTDATATYPES = {};
	// default value if not specified, correspond 1:1 with OPTPARMS
	private final static String[] OPTDEFAULTS = {};

	/**
	 * Restarts held, ready or suspended jobs. A job id not held on this node is
	 * passed on as a plex job action.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		JobInput theJobInput = null;
		Integer jobId = null;
		JobPersistenceDB plex = null;
		// checkAll fills this with the request parameters, and it is passed to every log, error
		// and XML call, so it also shapes what the reply reports.
		EBP.ParmsDict values = new EBP.ParmsDict();

		// check for required parameters
		if (!EBPJavax.checkAll(request, EBP.Services.RESTART, REQPARMS, REQDATATYPES, OPTPARMS,
				OPTDATATYPES, OPTDEFAULTS, values) && (values.get("job") != null || values.get("class") != null)) {
			// This branch runs only when checkAll returned false and job or class is present; a
			// job value takes precedence over class.
			String jobNameOrId = values.get("job");
			String className = values.get("class");
			// Only the first character decides the path: "123" is treated as an id and "PAYROLL"
			// as a name, while "12AB" takes the id path and fails parseInt.
			if (jobNameOrId != null && jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9') {
				// restart a single job by id
				try {
					jobId = Integer.parseInt(jobNameOrId);
					// A cached id stays on the local path, and plex remains null.
					boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
					if(!isJobInThisNode) {
						JobPersistenceDB instance = JobPersistenceDB.getInstance();
						if(instance != null) {
							// not on this node: checked below as the shared database holds it, then restarted there
							theJobInput = EBP.getJobInputByJobId(jobId);
							// A non-null plex marks the remote path, which later records a
							// database action instead of calling restartJob.
							plex = instance;
						}
					}
				} catch (NumberFormatException | java.sql.SQLException e) {
					// A malformed id and a database error both get the same HCI716E reply as an
					// unknown job.
					EBP.log(values, "HCI716E", new Object[]{jobNameOrId, "restarted"});
					EBPJavax.genError(response, request.getRequestURI(), values);
					return;
				}
				// The local queue is used when the job is cached here or when no persistence
				// instance exists.
				if (plex == null) theJobInput = EBP.inputQueue.get(jobId);
				// not on job queue return E for bad input
				if (theJobInput == null) {
					EBP.log(values, "HCI716E", new Object[]{jobNameOrId, "restarted"});
					EBPJavax.genError(response, request.getRequestURI(), values);
					return;
				} else if (!theJobInput.isHeld() && !theJobInput.isReady() && !theJobInput.isSuspended()) {
					// Only held, ready or suspended jobs may be restarted; any other state is
					// reported along with the job's current status.
					EBP.log(values, "HCI725E", new Object[]{jobNameOrId, theJobInput.getStatus()});
					EBPJavax.genError(response, request.getRequestURI(), values);
					return;
				} else {
					// The owner check applies only when the caller's groups are known and lack the
					// admin role; jobs with no owner pass it.
					if (values.get("SYSGID") != null 
							&& !values.get("SYSGID").contains(EBP.ADMINROLE)) {
						if (theJobInput.getOwnerUser() != null 
								&& !theJobInput.getOwnerUser().equalsIgnoreCase(values.get("SYSUID"))) {
							EBP.log(values, "HCI831E", new Object[]{values.get("SYSUID"),"restart",theJobInput.getOwnerUser()});
							EBPJavax.genError(response, request.getRequestURI(), values);
							return;
						}
					}
					// Authorization uses the job owner's user and groups, the job class and the
					// "restart" action, and it is skipped when OurRAC is null.
					if (EBP.OurRAC != null 
							&& !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), 
									theJobInput.getOwnerGroups(), 1, theJobInput.getClassName(), "restart")) {
						EBP.log(values, "HCI175E", new Object[]{theJobInput.getOwnerUser(),"restart","JOB CLASS", theJobInput.getClassName()});
						EBPJavax.genError(response, request.getRequestURI(), values);
						return;										
					}

					// The job id is widened to Long for the action record, and no local restart is
					// attempted.
					if (plex != null) {
						JobActionDTO actionDTO = new JobActionDTO(Long.valueOf(jobId), JobActionDTO.Action.RESTART, null);
						plex.insertEbpPlexJobAction(actionDTO);
					} else if (EBP.restartJob(theJobInput)) {
						// if unable to restart give error
						EBP.log(values, "HCI727E", new Object[]{jobNameOrId, theJobInput.getStatus()});
						EBPJavax.genError(response, request.getRequestURI(), values);
						return;
					}

					EBP.log(true, "HCI001D", new Object[]{"Restart job '"+jobId+"'"});
				}
			} else if (jobNameOrId != null) {
				// Matching is case-insensitive against the local queue only, and several jobs can
				// share one name.
				int count = 0;
				String listOfIds = "";
				for (JobInput aJobInput : EBP.inputQueue.values()) {
					if (jobNameOrId.equalsIgnoreCase(aJobInput.getJobName())) {
						theJobInput = aJobInput;
						jobId = aJobInput.getJobId();
						if (theJobInput.isHeld() || theJobInput.isReady()|| theJobInput.isSuspended()) {
							if (values.get("SYSGID") != null 
									&& !values.get("SYSGID").contains(EBP.ADMINROLE)) {
								if (theJobInput.getOwnerUser() != null 
										&& !theJobInput.getOwnerUser().equalsIgnoreCase(values.get("SYSUID"))) {
									EBP.log(values, "HCI831E", new Object[]{values.get("SYSUID"),"restart",theJobInput.getOwnerUser()});
									EBPJavax.genError(response, request.getRequestURI(), values);
									// A single unauthorized match aborts the whole request, but
									// jobs restarted earlier in this loop stay restarted.
									return;
								}
							}
							if (EBP.OurRAC != null 
									&& !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), 
											theJobInput.getOwnerGroups(), 1, theJobInput.getClassName(), "restart")) {
								EBP.log(values, "HCI175E", new Object[]{theJobInput.getOwnerUser(),"restart","JOB CLASS", theJobInput.getClassName()});
								EBPJavax.genError(response, request.getRequestURI(), values);
								return;
							}
							EBP.restartJob(theJobInput);
							EBP.log(true, "HCI001D", new Object[]{"Restart job '"+jobId+"'"});
							// Each id is prefixed with "~", so jobs 12 and 40 give "~12~40".
							listOfIds = listOfIds + "~" + jobId;
							count++;
						}
					}
				}
				if (count == 0) {
					EBP.log(values, "HCI716E", new Object[]{jobNameOrId, "restarted"});
					EBPJavax.genError(response, request.getRequestURI(), values);
					return;
				}
				// The job parameter is replaced by the list of ids, so the reply reports the jobs
				// that were restarted.
				values.remove("job");
				values.put("jobs", listOfIds);
			} else if (className != null) {
				int count = 0;
				String listOfIds = "";
				// "a,b" becomes ["A","B"]; items are not trimmed, so "A, B" yields " B", which
				// matches no class exactly.
				className = className.toUpperCase();
				List<String> classNames = Arrays.asList(className.split(","));
				for (JobInput aJobInput : EBP.inputQueue.values()) {
					if (classNames.contains(aJobInput.getClassName())) {
						theJobInput = aJobInput;
						jobId = aJobInput.getJobId();
						// Unlike the id and name paths, suspended jobs are not restarted by class.
						if (theJobInput.isHeld() || theJobInput.isReady()) {
							if ((values.get("SYSGID") != null 
									&& !values.get("SYSGID").contains(EBP.ADMINROLE)
									&& theJobInput.getOwnerUser() != null 
									&& !theJobInput.getOwnerUser().equalsIgnoreCase(values.get("SYSUID")))
									|| (EBP.OurRAC != null 
									&& !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), 
											theJobInput.getOwnerGroups(), 1, theJobInput.getClassName(), "restart"))) {
								// Here, jobs that are not owned or not authorized are skipped
								// silently instead of ending the request.
								continue;
							}
						    EBP.restartJob(theJobInput);
							EBP.log(true, "HCI001D", new Object[]{"Restart job '"+jobId+"'"});
							listOfIds = listOfIds + "~" + jobId;
							count++;
						}
					}
				}
				// HCI718E is also returned when every matching job was skipped.
				if (count == 0) {
				    EBP.log(values, "HCI718E", new Object[]{className, "restarted"});	
				    EBPJavax.genError(response, request.getRequestURI(), values);
					return;
				}
				values.remove("class");
				values.put("jobs", listOfIds);
			}

			// formulate response XML
			EBPJavax.genXMLDocument("restart", response, values, true);
		} else {
			// Reached when checkAll returned true or when neither job nor class was supplied.
			EBPJavax.genError(response, request.getRequestURI(), values);
		}
	}
}
