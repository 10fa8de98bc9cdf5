/*
 * Answers LIST requests by checking optional selectors, then filling a reply dictionary with job
 * classes, initiators, input jobs, job groups and outputs, or streaming one output DD as text.
 * Each selector can be a numeric id, a name (matched case-insensitively for jobs and outputs), or
 * "*". For the numeric ids, 0 means unset, a positive value selects one object, and -1 means a
 * "~"-joined list is already in reply. When no selector is set, every kind is listed at once. All
 * lookups read the shared EBP maps, and reply doubles as the output handed to the XML generator.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * This servlet performs the LIST service, using the servlet API.
 */

public class LIST extends HttpServlet {

	private static final long serialVersionUID = 1003L;

	/**
	 * No parameter is required; the optional names below go to checkAll together with their
	 * patterns and defaults, and checkAll fills reply with the accepted values.
	 */
	private static final String	REQPARMS[]					= { };
	private static final Pattern		REQDATATYPES[] = { };
	private static final String	OPTPARMS[]					= { "class", "initiator", "job", "jobgroup", "output", "step", "dd", "msgclass", "full", "details", "eclipse", "javadebugport" };
	/**
	 * Accepted forms: class is alphanumeric or "*"; initiator is digits or "*"; job, jobgroup and
	 * output are digits, a letter plus up to seven letters or digits, or "*"; step is
	 * dot-separated names; dd may start with "$"; msgclass is one character; the flags take
	 * true/false/yes/no/1/0.
	 */
	private static final Pattern		OPTDATATYPES[] = { Pattern.compile("([a-z0-9]+|\\*)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("([0-9]*|\\*)"),
																																	 Pattern.compile("(([0-9]*|[a-z][a-z0-9]{0,7})|\\*)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("(([0-9]*|[a-z][a-z0-9]{0,7})|\\*)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("(([0-9]*|[a-z][a-z0-9]{0,7})|\\*)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("[a-z][a-z0-9]{0,10}(:?\\.[a-z][a-z0-9]{0,10})*",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("^\\$?[a-z][a-z0-9]{0,7}",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("[a-z0-9]",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("(true|false|yes|no|1|0)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("(true|false|yes|no|1|0)",Pattern.CASE_INSENSITIVE),
																																	 Pattern.compile("(true|false|yes|no|1|0)",Pattern.CASE_INSENSITIVE) };
	private static final String	OPTDEFAULTS[]					= { null,null,null,null,null,null,null,null, null, null };

	/**
	 * HTTP service entry point.
	 */
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		//
		// Check the authorization and get the required/optional parameters
		// from the request.
		//
		
		EBP.ParmsDict  reply = new EBP.ParmsDict();
		
		// A true result means validation or authorization failed, and reply then carries the error
		// that genError sends back.
		if( EBPJavax.checkAll(request,
				 									    EBP.Services.LIST,
							 									REQPARMS,
							 									REQDATATYPES,
							 									OPTPARMS,
							 									OPTDATATYPES,
							 									OPTDEFAULTS,
							 									reply) ) {
			
			EBPJavax.genError(response, request.getRequestURI(), reply);
			return;
		}

		//
		// Depending on which of the class, initiator, job, job group and
		// output parameters are set, we either (1) list all the job
		// classes, initiators, jobs, job groups and outputs when none
		// is set, or (2) return information for those that are set,
		// where "*" lists all objects of that kind.
		//

		String class_id    = reply.get("class");
		// Class ids are uppercased before the "*" test and the definedJobClasses lookup.
		if( class_id != null )
			class_id = class_id.toUpperCase();

		// 0 means no selection and -1 means a wildcard list was already put in reply; only values
		// above 0 trigger a single-object lookup further down.
		Integer initiator_id = 0;
		Integer job_id       = 0;
		Integer output_id    = 0;

		String  initiator_str    = reply.get("initiator");

		// A non-numeric initiator such as "*" leaves initiator_id at 0 here; the "*" case is
		// handled later, where it becomes -1.
		try  { if( initiator_str != null )
							 initiator_id =  Integer.parseInt(initiator_str);
		} catch( NumberFormatException nfe) {
		}

		String	javadebugport		 = reply.get("javadebugport");
		String  job_ids          = reply.get("job");
		String	job_groups       = reply.get("jobgroup");
		String  output_ids       = reply.get("output");
		String  output_step      = reply.get("step");
		String  full_desc        = reply.get("full");
		// full defaults to true: it is false only for "0", "no" or "false", so an absent parameter
		// (null) yields true.
		boolean full_desc_flag   = !("0".equals(full_desc) || "no".equalsIgnoreCase(full_desc) || "false".equalsIgnoreCase(full_desc));

		String  details          = reply.get("details");
		// Unlike full, details defaults to false: only "1", "yes" or "true" turn it on, so null
		// gives false.
		boolean details_flag     =  ("1".equals(details) || "yes".equalsIgnoreCase(details) || "true".equalsIgnoreCase(details));

		// Step and dd default to empty strings so they can be passed on as strings; an empty dd
		// selects the descriptive output branch below instead of streaming.
		if( output_step == null )
				output_step  = "";

		String  output_dd        = reply.get("dd");
		
		if( output_dd == null )
		    output_dd = "";

		// eclipse stays false when absent; any present value other than 0/no/false turns it on,
		// which later copies the job list into "jobsdesc".
		boolean eclipse_only     = false;
		String  eclipse_only_str = reply.get("eclipse");
		
		if( eclipse_only_str != null )
				eclipse_only = !(
						   "0".equals(eclipse_only_str)
            || "no".equalsIgnoreCase(eclipse_only_str)
            || "false".equalsIgnoreCase(eclipse_only_str)
					 );

		// Reused accumulator for every list; entries are built as "~a~b", so even the first entry
		// carries a leading "~".
		String list_of_jobs = "";
		
		InputStream DDStream = null;

		// reply is the document handed to genXMLDocument at the end, so the request selectors are
		// removed here before results are added under their own keys.
		reply.remove("class");
		reply.remove("job");
		reply.remove("jobgroup");
		reply.remove("output");
		reply.remove("dd");
		reply.remove("step");
		reply.remove("msgclass");
		reply.remove("initiator");
		reply.remove("full");
		reply.remove("details");
		reply.remove("eclipse");
		reply.remove("javadebugport");
		
		// When javadebugport is given, reply gets debug=yes only if the interpreter reports a
		// non-empty debug port.
		if( javadebugport != null ) {
			
			String jdp = JCLJobInterpreter.getJavaDebugPort();
			
			if( jdp != null && !jdp.isEmpty() )
				reply.put("debug", "yes");
			else
				reply.put("debug", "no");
		}
		
		if( job_ids != null &&
				job_ids.length() > 0 ) {

			// A leading digit selects a numeric job id; a value that cannot be parsed, such as an
			// overflowing "99999999999", falls back to 0, the same as no job.
			if( job_ids.charAt(0) >= '0' &&
					job_ids.charAt(0) <= '9' ) {

				try  { job_id = Integer.parseInt(job_ids);

				} catch( NumberFormatException nfe) {

					job_id = 0;
				}

			} else {
				
				//
				// Allow wildcard selection based on job names
				//

				int count      = 0;
				list_of_jobs   = "";
				
				// Sorting a copy of the queue values gives an order set by JobInput's natural
				// ordering without touching the shared map.
				List<JobInput> sortedInputQueueList = new ArrayList<JobInput>(EBP.inputQueue.values());
	    	Collections.sort(sortedInputQueueList);

				for( JobInput aJobInput : sortedInputQueueList ) {
					
					// "*" matches every queued job; otherwise names compare case-insensitively,
					// e.g. two jobs named PAYROLL with ids 12 and 15 give jobs="~12~15".
					if(   job_ids.equals("*") ||
							(job_ids.equalsIgnoreCase(aJobInput.getJobName()) ) ) {
						
						job_id = aJobInput.getJobId();
						count += 1;
						list_of_jobs += "~" + aJobInput.getJobId();
					}
				}
				
				// No match is an error (HCI717E) rather than an empty list.
				if( !(count > 0) ) {
					
					EBP.log(reply, "HCI717E", new Object[] { job_ids });
					EBPJavax.genError(response, request.getRequestURI(), reply);
					return;
				}
				
				// -1 replaces the last matched id so neither the full listing nor the single-job
				// lookup runs; the "jobs" list is the result.
				job_id = -1;
				
				reply.put("jobs", list_of_jobs);
			}
		}

		if( job_groups != null &&
				job_groups.length() > 0 ) {
			
			// A numeric group is turned into its name by scanning the groups for a matching id, so
			// later steps work only with names; an unknown id or an unparsable number both end
			// with HCI734E.
			if( job_groups.charAt(0) >= '0' && job_groups.charAt(0) <= '9' ) {

				try  { int group_id = Integer.parseInt(job_groups);
				
				List<JobGroup> unsortedInputQueueList = new ArrayList<JobGroup>(EBP.definedJobGroups.values());
	    	
	    	boolean foundOne = false;
				for( JobGroup aJobGroup: unsortedInputQueueList ) {

					if( group_id == aJobGroup.getJobGroupId() ) {

						job_groups = aJobGroup.getJobGroupName();
						foundOne   = true;
						break;
					}
				}
				
				if( !foundOne ) {
					
					EBP.log(reply, "HCI734E", new Object[] { job_groups });
					EBPJavax.genError(response, request.getRequestURI(), reply);
					return;
				}

				} catch( NumberFormatException nfe) {

					EBP.log(reply, "HCI734E", new Object[] { job_groups });
					EBPJavax.genError(response, request.getRequestURI(), reply);
					return;
				}
				
			} else {
				
				// A named group must be "*" or an existing key, so an unknown name fails with
				// HCI734E before any results are added.
				if( !job_groups.equals("*") && !EBP.definedJobGroups.containsKey(job_groups) ) {
					
					EBP.log(reply, "HCI734E", new Object[] { job_groups });
					EBPJavax.genError(response, request.getRequestURI(), reply);
					return;
				}
			}
			
		}
		
		if( output_ids != null &&
				output_ids.length() > 0 ) {

			if( output_ids.charAt(0) >= '0' &&
					output_ids.charAt(0) <= '9' ) {

				// Same numeric rule as for jobs: a value that cannot be parsed falls back to 0.
				try  { output_id = Integer.parseInt(output_ids);

				} catch( NumberFormatException nfe) {

					output_id = 0;
				}

			} else {

				int count      = 0;
				list_of_jobs   = "";
				
				List<JobOutput> sortedOutputQueueList = new ArrayList<JobOutput>(EBP.outputQueue.values());
	    	Collections.sort(sortedOutputQueueList);
				
				for( JobOutput aJobOutput : sortedOutputQueueList ) {

					// Only outputs that are ready and not removed qualify, for "*" as well as for
					// a name match.
					if( aJobOutput.isReady() &&
							!aJobOutput.isRemoved() &&
							(output_ids.equals("*") ||
								(output_ids.equalsIgnoreCase(aJobOutput.getJobName())
										&& aJobOutput.isReady() )) ) {
						
						output_id = aJobOutput.getJobId();
						count += 1;
						list_of_jobs += "~" + aJobOutput.getJobId();
					}
				}
				
				if( !(count > 0) ) {
					
					EBP.log(reply, "HCI732E", new Object[] { output_ids });
					EBPJavax.genError(response, request.getRequestURI(), reply);
					return;
				}
				
				// As for jobs, -1 keeps both the full listing and the single-output branches from
				// running.
				output_id = -1;
				
				reply.put("outputs", list_of_jobs);
			}
		}

		// "*" lists only class names, never their repr, whatever details says.
		if( class_id != null &&
				class_id.equals("*") ) {
			
			List<JobClass> sortedJobClassList = new ArrayList<JobClass>(EBP.definedJobClasses.values());
    	Collections.sort(sortedJobClassList);
			
			list_of_jobs = "";
			for( JobClass aJobClass : sortedJobClassList ) {
				
				 list_of_jobs += "~" + aJobClass.getClassName();
			}
			
			reply.put("classes",list_of_jobs);
		}
		
		if( job_groups != null &&
				job_groups.equals("*") ) {
			
			List<JobGroup> sortedJobGroupList = new ArrayList<JobGroup>(EBP.definedJobGroups.values());
    	Collections.sort(sortedJobGroupList);
			
			list_of_jobs = "";
			for( JobGroup aJobGroup : sortedJobGroupList ) {
				
				 list_of_jobs += "~" + aJobGroup.getJobGroupName();
			}
			
			reply.put("jobgroups",list_of_jobs);
		}
		
		// Setting -1 keeps the full listing and the single-initiator lookup from running.
		if( initiator_str != null &&
				initiator_str.equals("*") ) {
			
			List<Initiator> sortedInitiatorList = new ArrayList<Initiator>(EBP.runningInitiators.values());
    	Collections.sort(sortedInitiatorList);
			
			list_of_jobs = "";
			for( Initiator anInitiator : sortedInitiatorList ) {
				
				 list_of_jobs += "~" + anInitiator.getInitiatorId();
			}
			
			reply.put("initiators",list_of_jobs);
			initiator_id = -1;
		}

		// Reached only when no selector was given or a numeric one parsed to 0; a "*" class or
		// group is non-null and so skips this block. Each kind is then listed in sorted order,
		// each entry a repr when details is set, otherwise an id or name.
		if(    class_id     == null
				&& job_id       == 0
				&& output_id    == 0
				&& initiator_id == 0
				&& (job_groups == null || job_groups.length() == 0)) {

			List<JobClass> sortedJobClassList = new ArrayList<JobClass>(EBP.definedJobClasses.values());
    	Collections.sort(sortedJobClassList);

			for( JobClass ce : sortedJobClassList ) {

				list_of_jobs += "~";

				if( details_flag ) 
					list_of_jobs += ce.repr();
				else
					list_of_jobs += ce.getClassName();
			}
			
			reply.put("classes", list_of_jobs);
			list_of_jobs = "";

			List<Initiator> sortedInitiatorList = new ArrayList<Initiator>(EBP.runningInitiators.values());
    	Collections.sort(sortedInitiatorList);
    	
			for( Initiator ie : sortedInitiatorList ) {

				list_of_jobs += "~";

				if( details_flag )
					list_of_jobs += ie.repr();
				else
					list_of_jobs += ie.getInitiatorId();
			}
			
			reply.put("initiators", list_of_jobs);
			list_of_jobs = "";

			List<JobInput> sortedInputQueueList = new ArrayList<JobInput>(EBP.inputQueue.values());
    	Collections.sort(sortedInputQueueList);
    	
			for( JobInput je : sortedInputQueueList ) {

				list_of_jobs += "~";

				if( details_flag )
					list_of_jobs += je.repr();
				else
					list_of_jobs += je.getJobId();
			}
			
			reply.put("jobs", list_of_jobs);
			// eclipse clients also get the same list under "jobsdesc".
			if( eclipse_only ) {
				reply.put("jobsdesc", list_of_jobs);
			}
			list_of_jobs = "";

			List<JobGroup> sortedJobGroupQueueList = new ArrayList<JobGroup>(EBP.definedJobGroups.values());
    	Collections.sort(sortedJobGroupQueueList);
    	
			for( JobGroup jg : sortedJobGroupQueueList ) {

				list_of_jobs += "~";

				// Only job groups take full_desc_flag, which is passed through to repr.
				if( details_flag )
					list_of_jobs += jg.repr(full_desc_flag);
				else
					list_of_jobs += jg.getJobGroupName();
			}
			
			reply.put("jobgroups", list_of_jobs);
			list_of_jobs = "";

			List<JobOutput> sortedOutputQueueList = new ArrayList<JobOutput>(EBP.outputQueue.values());
    	Collections.sort(sortedOutputQueueList);
    	
			for( JobOutput oe : sortedOutputQueueList ) {

				// Outputs that are not yet ready are skipped in the full listing too.
				if( oe.isReady() ) {
					list_of_jobs += "~";

					if( details_flag )
						list_of_jobs += oe.repr("");
					else
						list_of_jobs += oe.getJobId();
				}
			}
			
			reply.put("outputs", list_of_jobs);
		}

		// An unknown class yields an empty "class" value rather than an error, unlike jobs and
		// groups.
		if( class_id != null
				&& !class_id.equals("*") ) {

			JobClass jcObj =
					EBP.definedJobClasses.get(class_id);

			reply.put("class",jcObj == null ? "" : jcObj.repr());
		}

		// Only a positive numeric selector gets here; a wildcard result (-1) and an unset job (0)
		// both skip it.
		if( job_id > 0 ) {

			JobInput jiObj =
					EBP.inputQueue.get(job_id);

			if( jiObj == null ) {

				EBP.log(reply, "HCI717E", new Object[] { "" + job_id });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

			reply.put("job",jiObj.repr(!details_flag));
		}
		
		if( job_groups != null
				&& !job_groups.equals("*") ) {
			
			// The group value is split on "~" and empty pieces are skipped; each name must exist
			// or the request ends with HCI734E.
			String[] list_of_job_groups = job_groups.split("~");
			
			for( String aJobGroupName : list_of_job_groups ) {
				
				if( !aJobGroupName.isEmpty() ) {

					JobGroup jgObj =
							EBP.definedJobGroups.get(aJobGroupName);

					if( jgObj == null ) {

						EBP.log(reply, "HCI734E", new Object[] { aJobGroupName });
						EBPJavax.genError(response, request.getRequestURI(), reply);
						return;
					}

					reply.put("jobgroup", jgObj.repr(full_desc_flag));
				}
			}
		}

		// A numeric output plus a dd name streams that DD's content as text instead of XML;
		// because dd defaults to "", an absent dd falls to the else branch.
		if( output_id > 0  &&
				output_dd != null &&
				output_dd.length() > 0 ) {

			JobOutput joObj =
					EBP.outputQueue.get(output_id);

			if( joObj == null ) {

				EBP.log(reply, "HCI714E", new Object[] { output_id });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

			if( !joObj.isReady() ) {

				EBP.log(reply, "HCI719E", new Object[] { output_ids });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

			// A class starting with "*" is replaced by the job's message class before the checks
			// below.
			String outputClass = joObj.getOutputClass(output_step,output_dd);
			
			if( outputClass.charAt(0) == '*' )
				outputClass = joObj.getMessageClass();

			JobInput jiObj =
					EBP.inputQueue.get(output_id);
			
			// A caller whose SYSGID lacks the admin role may view only output owned by its own
			// SYSUID, compared case-insensitively; any other caller gets HCI831E.
			if( reply.get("SYSGID") != null && jiObj != null && !reply.get("SYSGID").contains(EBP.ADMINROLE) && !jiObj.getOwnerUser().equalsIgnoreCase(reply.get("SYSUID")) ) {
				
				EBP.log(reply, "HCI831E", new Object[]{reply.get("SYSUID"), "view", jiObj.getOwnerUser()});
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}
			
			// When a RAC is set, the job owner must also be authorized for "view" on the resolved
			// output class; a refusal logs HCI175E.
			if( EBP.OurRAC != null && jiObj != null
					&& !EBP.OurRAC.Authorize(jiObj.getOwnerUser(),jiObj.getOwnerGroups(),2,""+outputClass,"view") ) {

				EBP.log(reply, "HCI175E", new Object[]{ jiObj.getOwnerUser(), "view", "OUTPUT CLASS", ""+outputClass });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

			DDStream = joObj.getInputStream(output_step,output_dd);

			// A null stream means the output has no such step and dd, reported as HCI709E.
			if( DDStream == null ) {

				EBP.log(reply, "HCI709E", new Object[] { output_dd, output_id });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

		} else if( output_id > 0 ) {

			//
			// Just return information about _this_ output job, pointed
			// at with output_id
			//

			JobOutput joObj =
					EBP.outputQueue.get(output_id);

			if( joObj == null ) {

				EBP.log(reply, "HCI714E", new Object[] { output_id });
				EBPJavax.genError(response, request.getRequestURI(), reply);
				return;
			}

			reply.put("output", joObj.repr(output_step,!details_flag));
		}

		if( initiator_id > 0 ) {

			Initiator icObj =
					EBP.runningInitiators.get(initiator_id);

			// An id that is not running gives an empty "initiator" value, not an error.
			reply.put("initiator",icObj == null ? "" : icObj.repr());
		}

		// A DD stream, set only by the dd branch, takes precedence over the XML reply.
		if( DDStream != null )
				EBPJavax.genTextDocument(response,DDStream);
		else
				EBPJavax.genXMLDocument("list", response, reply, false);

		// reapThreads runs only after a successful response, because every error path above
		// returns before it.
		EBP.reapThreads();
	}
}
