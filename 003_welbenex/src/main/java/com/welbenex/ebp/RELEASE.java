package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The RELEASE services release the resources (datasets) held by a job, or by
 * all jobs when the job id is "*".
 *
 */

public class RELEASE extends HttpServlet {
	private static final long serialVersionUID = -1805415415044930854L;

	// required parameters in this order in URI
	private final static String[] REQPARMS = { "jobid" };
	// reg pattern that each required parameter must satisfy
	private final static Pattern[] REQDATATYPES = {Pattern.compile("(([0-9]*|[a-z][a-z0-9]"
			+"{0,7})|\\*)",Pattern.CASE_INSENSITIVE) };

	// name of optional parameters in this order in URI
	private final static String[] OPTPARMS = { "ignorejobstatus" , "dsn" };
	// reg pattern that each optional parameter must satisfy
	private final static Pattern[] OPTDATATYPES = {
			Pattern.compile("(true|false|yes|no|1|0)", Pattern.CASE_INSENSITIVE)
			};
	// default value if not specified, correspond 1:1 with OPTPARMS
	private final static String[] OPTDEFAULTS = {  };

	/*
	 * Releases the given datasets (dsn), or all resources, of the selected jobs.
	 * Only jobs that are canceled, finished, terminated or removed are released
	 * unless ignorejobstatus is set.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String jobId = null, dsnValues = null;
		String dsnList[] = null;
		String ignoreStatus = null;
		EBP.ParmsDict values = new EBP.ParmsDict();

		// check for required parameters
		if (EBPJavax.checkAll(request, EBP.Services.RELEASE, REQPARMS, REQDATATYPES, OPTPARMS,
				OPTDATATYPES, OPTDEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		jobId = values.get("jobid");
		// The jobid pattern also accepts an empty string. It becomes null here, so no job id can
		// match and only the not-found entry is produced.
		if(jobId.isEmpty()){
			jobId = null;
		}
		dsnValues = values.get("dsn");
		if(dsnValues != null){
			// dsn is a comma-separated list. For example, "A.B,C.D" releases the two datasets one
			// at a time.
			dsnList = dsnValues.split(",");
		}
		boolean justdoit = false;

		ignoreStatus = values.get("ignorejobstatus");
		// yes, true or 1, in any case, releases resources whatever the job status.
		if ((ignoreStatus != null) && (ignoreStatus.equalsIgnoreCase("yes") ||
				ignoreStatus.equalsIgnoreCase("true") || ignoreStatus.equalsIgnoreCase("1")) ) {
			justdoit = true;
		}

		String sysGid = values.get("SYSGID");
		String sysUid = values.get("SYSUID");
		// SYSGID and SYSUID must be read before the clear, because values is reused to hold the
		// per-job results.
		values.clear();
		
		List<JobInput> sortedInputQueueList = new ArrayList<JobInput>(EBP.inputQueue.values());
        // A sorted copy puts the results in the natural order of JobInput, and the loop never
        // iterates the live queue map.
        Collections.sort(sortedInputQueueList);
		boolean found = false;
		for (JobInput aJobInput: sortedInputQueueList) {
			if ("*".equalsIgnoreCase(jobId) || aJobInput.getJobId().toString().equalsIgnoreCase(jobId)) {
				found = true;
				StringBuilder xmlresp = new StringBuilder("");
				// Callers without the admin role may release only their own jobs; a job with no
				// owner passes. A denial is recorded under the job id and the next job is tried.
				if (sysGid != null 
						&& !sysGid.contains(EBP.ADMINROLE)) {
					if (aJobInput.getOwnerUser() != null 
							&& !aJobInput.getOwnerUser().equals(sysUid)) {
						EBP.log(values, "HCI831E", new Object[]{sysUid,"release",aJobInput.getOwnerUser()});
						values.put(aJobInput.getJobIdString(), 
								"RAC:  User " + sysUid + "  cannot release a job owned by " + aJobInput.getOwnerUser());
						continue;
					}
				}
				// Class access is checked for the job's owner, not for the caller.
				if (EBP.OurRAC != null 
						&& !EBP.OurRAC.Authorize(aJobInput.getOwnerUser(), 
								aJobInput.getOwnerGroups(), 1, aJobInput.getClassName(), "release")) {
					EBP.log(values, "HCI175E", new Object[]{aJobInput.getOwnerUser(),"release","JOB CLASS", aJobInput.getClassName()});
					values.put(aJobInput.getJobIdString(), 
							"USER "+aJobInput.getOwnerUser()+" DOES NOT HAVE release ACCESS TO JOB CLASS "+aJobInput.getClassName());
					continue;										
				}
				
				if (dsnList == null) {
					// release every resource held by the job
					if (justdoit || aJobInput.isCanceled() || aJobInput.isJobFinished() || aJobInput.isTerminated() || aJobInput.isRemoved()) {
						xmlresp.append(com.welbenex.ebp.Resource.releaseAllResources(aJobInput.getJobId().intValue()));
					}
				} else {
					for (String dsn : dsnList) {
						if (justdoit || aJobInput.isCanceled() || aJobInput.isJobFinished() || aJobInput.isTerminated() || aJobInput.isRemoved()) {
							if (com.welbenex.ebp.Resource.releaseResource(dsn,aJobInput.getJobId().intValue())) {
								// Released names are joined with "~", e.g. "~A.B~C.D".
								xmlresp.append("~").append(dsn);
							}
						}
					}
				}
				
				// The "_" suffix keeps results apart from denial entries, which are keyed by the
				// bare job id.
				values.put(aJobInput.getJobIdString()+"_", xmlresp.toString());
				}
		}
		// "*" never reports a missing job.
		if (!"*".equalsIgnoreCase(jobId) && !found) {
			values.put("JOB"+jobId, " Job not found");
		}
		// formulate response XML
		EBPJavax.genXMLDocument("release", response, values, true);
	}

}
