package com.welbenex.ebp;

import com.welbenex.jcl.QueueCard;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 
 *PDISPLAY is invoked to list information in input or output queues.
 *The result is returned as an XML document.
 *
 * <dl>
 * <dt>queue</dt>
 * <dd>RDR for the input queue, LST or PUN for the output queue.</dd>
 * <dt>scope</dt>
 * <dd>ALL, FREE or HOLD.<br/>
 * FREE selects jobs (RDR) or queue cards (LST/PUN) with disposition D or K.<br/>
 * HOLD selects jobs (RDR) or queue cards (LST/PUN) with disposition L or H.</dd>
 * <dt>cclass</dt>
 * <dd>Optional job class (RDR) or message class (LST/PUN) filter.</dd>
 * <dt>cjobid</dt>
 * <dd>Optional job id filter.</dd>
 * <dt>cname</dt>
 * <dd>Optional job name filter.</dd>
 * <dt>cdisp</dt>
 * <dd>Optional job disposition filter (RDR only).</dd>
 * <dt>cpri</dt>
 * <dd>Optional priority filter (LST/PUN only).</dd>
 * <dt>cdest</dt>
 * <dd>Optional destination filter (LST/PUN only).</dd>
 * </dl>
 *<p>
 * Output queue results are sorted by output queue creation time, newest first.
 */

public class PDISPLAY extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/**
	 * possible queue options (RDR is used for input queue) 
	 */
	private enum QueueType {
		/**
		 * Request values must match these names exactly and in upper case. valueOf throws for
		 * anything else, including a missing queue parameter.
		 */
		RDR, LST, PUN
	}
	/**
	 * possible scope type options
	 */
	private enum Scope {
		/**
		 * Scope is also read with valueOf, so it is required and case-sensitive. ALL adds no
		 * predicate at all.
		 */
		ALL,
		FREE,
		HOLD
	}
	
	/**
	 * service the request
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		//read the queue parameter
		QueueType queue = QueueType.valueOf(request.getParameter("queue"));
		//check what queue type was requested
		if(queue == QueueType.RDR)
		{
			//if the type is Input Queue work with JobInput
			List<Predicate<JobInput>> filters = new ArrayList<>();
			//read the scope parameter
			Scope scope = Scope.valueOf(request.getParameter("scope"));
			//based on the requested scope add one or several predicates
			if(scope == Scope.FREE) 
			{
				// FREE and HOLD each add one predicate. A job whose disposition is anything else,
				// or null, matches neither.
				filters.add(job -> job.getJobDisposition() == JobInput.Disposition.D || job.getJobDisposition() == JobInput.Disposition.K);
				
			}else if(scope == Scope.HOLD)
			{
				filters.add(job -> job.getJobDisposition() == JobInput.Disposition.L || job.getJobDisposition() == JobInput.Disposition.H);
			}
			//add JobClass filter
			String cclass = request.getParameter("cclass");
			// A missing or blank filter parameter is skipped rather than matching nothing.
			if(!(cclass == null || cclass.trim().isEmpty()))
			{
				// The match ignores case, but the parameter is not trimmed before comparing.
				filters.add(job -> job.getClassName().equalsIgnoreCase(cclass));
			}
			
			//check if a number was provided
			String cjobID = request.getParameter("cjobid");
			// tryParseToInt is tested first, so a missing cjobid returns null before trim is
			// reached. Integer.parseInt also rejects surrounding spaces, so " 12" adds no id
			// filter.
			if(!(tryParseToInt(cjobID) == null || cjobID.trim().isEmpty()))
			{
				// Parsed a second time because the lambda needs an effectively final int.
				int jobID = tryParseToInt(cjobID);
				filters.add(job -> job.getJobId()==jobID);
				
			}			
			//add job name to predicate chain
			String cname = request.getParameter("cname");
			if( !(cname == null || cname.trim().isEmpty()))
			{
				// On the input queue the name filter is a case-sensitive substring match: "PAY"
				// matches "PAYROLL". On the output queue it is a whole-name match that ignores
				// case.
				filters.add(ji-> ji.getJobName().contains(cname));
			}
			//add job disposition to predicate chain
			String cdisp = request.getParameter("cdisp");
			if( !(cdisp == null || cdisp.trim().isEmpty()))
			{
				// Compared with the enum constant name, so cdisp "h" matches disposition H.
				filters.add(job -> cdisp.equalsIgnoreCase(job.getJobDisposition().toString()));
			}

			//retrieve the filtered list from EBP
			List<JobInput> filteredJobs = EBP.getJobInputList(
					filters.stream().reduce(x->true, Predicate::and));
			// The predicates were combined with and, starting from one that accepts everything.
			// With no filters, every job in the input queue is listed.
			genResponseJI(response, filteredJobs); 
		}else
		{
			//if the type is Output Queue work with JobOutput
			List<Predicate<JobOutput>> filters = new ArrayList<>(); 
			//if the requested queue is LST
			if(queue == QueueType.LST)
			{
				//add one predicate to check if the job has LST queue card
				filters.add(job -> 
				{
					// A job is kept for LST when any of its step assigns has at least one LST
					// queue card. That card need not be the one that satisfies the later filters.
					for(JobOutput.StepAssign sa: job.getStepAssignsOutPutSpoolFiles())
					{
						if (sa.getQueueCards().stream()
								.anyMatch(qc->qc.getQueueType().toString().equalsIgnoreCase(QueueType.LST.toString())))
								return true;
					}
					return false;	
				});
				//if the requested queue is PUN
			}else if(queue == QueueType.PUN)
			{
				//add one predicate to check if the job has PUN queue card
				filters.add(job -> 
				{
					// Same test as for LST, but for PUN cards. Queue types are compared by name,
					// ignoring case.
					for(JobOutput.StepAssign sa: job.getStepAssignsOutPutSpoolFiles())
					{
						if (sa.getQueueCards().stream()
								.anyMatch(qc->qc.getQueueType().toString().equalsIgnoreCase(QueueType.PUN.toString())))
								return true;
					}
					return false;	
				});
			}
			//based on the scope add some more predicates
			//read and convert an extract the value of scope parameter
			Scope scope = Scope.valueOf(request.getParameter("scope"));
			if(scope == Scope.FREE) 
			{
				// Output dispositions are strings on the queue card, compared ignoring case with
				// the JobInput.Disposition names. One K or D card anywhere in the job is enough.
				filters.add(job ->job.getStepAssignsOutPutSpoolFiles().stream()
						.anyMatch(sa -> {
							for(QueueCard qc: sa.getQueueCards())
							{
								if(JobInput.Disposition.K.toString().equalsIgnoreCase(qc.getDisposition()) ||
										JobInput.Disposition.D.toString().equalsIgnoreCase(qc.getDisposition()))
									return true;
							}	
							return false;
						})
						);
			}else if(scope == Scope.HOLD)
			{
				// Likewise, one L or H card anywhere keeps the job in HOLD scope, so a job holding
				// both kinds of card matches FREE and HOLD.
				filters.add(job ->job.getStepAssignsOutPutSpoolFiles().stream()
						.anyMatch(sa -> {
							for(QueueCard qc: sa.getQueueCards())
							{
								if(JobInput.Disposition.L.toString().equalsIgnoreCase(qc.getDisposition()) ||
										JobInput.Disposition.H.toString().equalsIgnoreCase(qc.getDisposition()))
									return true;
							}
							return false;
						})
						);
			}
			//add JobClass filter
			String cclass = request.getParameter("cclass");
			if( !(cclass == null || cclass.trim().isEmpty()))
			{
				// Each output filter is tested separately over all cards of the job, so cclass,
				// cname, cpri and cdest may each be satisfied by a different card.
				filters.add(job ->{
					for(JobOutput.StepAssign sa: job.getStepAssignsOutPutSpoolFiles())
					{
						if (sa.getQueueCards().stream()
								.anyMatch(qc->cclass.equalsIgnoreCase(qc.getMsgClass())))
							return true;
					}
					return false;	
				});
			}
			String cjobID = request.getParameter("cjobid");
			if(!(tryParseToInt(cjobID) == null || cjobID.trim().isEmpty()))
			{
				int jobID = tryParseToInt(cjobID);
				filters.add(job -> job.getJobId()==jobID);
				
			}			
			String cname = request.getParameter("cname");
			if( !(cname == null || cname.trim().isEmpty()))
			{
				filters.add(job ->{
					for(JobOutput.StepAssign sa: job.getStepAssignsOutPutSpoolFiles())
					{
						// A new stream is needed for each step assign, because a stream can be
						// consumed only once.
						Stream<QueueCard> stream = sa.getQueueCards().stream();
						if (stream.anyMatch(qc->cname.equalsIgnoreCase(qc.getJnm())))
							return true;
					}
					return false;	
				});
			}
			String cpri = request.getParameter("cpri");
			// A cpri that does not parse as an int adds no filter.
			if(!(tryParseToInt(cpri) == null || cpri.trim().isEmpty()))
			{
				int pri = tryParseToInt(cpri);
				filters.add(job -> 
					job.getStepAssignsOutPutSpoolFiles().stream()
					.anyMatch(sa -> sa.getQueueCards().stream().anyMatch(qc -> pri ==qc.getPriority()))
					);
				
			}			
			String cdest = request.getParameter("cdest");
			if( !(cdest == null || cdest.trim().isEmpty()))
			{
				filters.add(job -> 
					job.getStepAssignsOutPutSpoolFiles().stream()
					.anyMatch(sa -> sa.getQueueCards().stream()
							.anyMatch(qc ->cdest.equalsIgnoreCase(qc.getDestination()))
							)
					);
			}
			List<JobOutput> filteredJobs = EBP.getJobOutputList(
					filters.stream().reduce(x->true, Predicate::and));
		// in additon sort the arrived list by date, newest first
			Comparator<JobOutput> jobOutputComparator = Comparator.comparing(JobOutput::getOutQCreateTimestamp).reversed();
			// Sorts newest output queue creation first. The sort throws if any job has a null
			// creation timestamp.
			filteredJobs.sort(jobOutputComparator);
			// The queue type decides which queue cards are printed for each job.
			genResponse(response, filteredJobs, queue);
		}
	}

	/**
	 * convert a given input to int - if there is error a null is returned
	 * @param value
	 * @return int representation of the input value or null if risky conversion
	 */
	private Integer tryParseToInt(String value) {
		// Integer.parseInt throws NumberFormatException for null as well as for non-numeric text,
		// so null input also yields null.
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	/**
	 * construct a successfull servlet response with JCL input queue data
	 * @param response
	 * @param jobInput
	 */
	private static void genResponseJI(HttpServletResponse response, List<JobInput>jobInput) {
		String service = "Pdisplay";
		response.setContentType("text/xml");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			PrintWriter out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<" + service + "response timestamp=\"" + EBP.getTimestamp(null) + "\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
			if(!jobInput.isEmpty()) {
				out.println("<result>" + "Result of " + "PDISPLAY" + ": " + jobInput.size()+" jobs on the RDR queue were found" + " </result>");
				out.println("<jobs>");
				for(JobInput ji:jobInput) {
					out.println("<job>");
					out.println("<jobname>"+ ji.getJobName()+"</jobname>");
					out.println("<jobID>"+ ji.getJobId()+"</jobID>");
					// Prefers the name from the job class object and falls back to the stored
					// class name when there is none.
					out.println("<class>"+ Optional.ofNullable(ji.getJobClass()).map(jc->jc.getClassName())
												   .orElse(ji.getClassName())+"</class>");
					// A job without a disposition is shown as D.
					out.println("<disp>"+ Objects.toString(ji.getJobDisposition(),"D")+"</disp>");	
					out.println("</job>");
				}
				out.println("</jobs>");
			}else {
				out.println("<result>" + "PDISPLAY did not found anything" + "</result>");
			}	
			out.println("</" + service + "response>");

		} catch (IOException e) {
			EBP.log(true, "HCI004S", "EBP Internal Error - error during generation of servlet response");
		}
	}
	
	/**
	 * construct a successfull servlet response with JCL output queue data
	 * @param response
	 * @param jobOutput
	 * @param queueType only queue cards of this queue type are listed
	 */
	private static void genResponse(HttpServletResponse response, List<JobOutput>jobOutput, QueueType queueType) {
		String service = "Pdisplay";
		response.setContentType("text/xml");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			PrintWriter out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<" + service + "response timestamp=\"" + EBP.getTimestamp(null) + "\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
			if(!jobOutput.isEmpty()) {

				out.println("<result>" + "Result of " + "PDISPLAY" + ": " + jobOutput.size()+" jobs on the LST queue were found" + " </result>");
				out.println("<jobs>");
				for(JobOutput jo:jobOutput) {
					out.println("<job>");
					out.println("<jobname>"+ jo.getJobName()+"</jobname>");
					out.println("<jobID>"+ jo.getJobId()+"</jobID>");
						out.println("<spool>");
						for(JobOutput.StepAssign sa: jo.getStepAssignsOutPutSpoolFiles()) {
							// SYSERR, SYSOUT and MSG spool files are never listed, whatever their
							// queue cards.
							if(!sa.getStepAssignDDName().equalsIgnoreCase("SYSERR")&& !sa.getStepAssignDDName().equalsIgnoreCase("SYSOUT")&& !sa.getStepAssignDDName().equalsIgnoreCase("MSG")){
								// A spool file appears only if at least one of its cards belongs
								// to the requested queue. Otherwise the job is still emitted, with
								// an empty spool element.
								if(!sa.getQueueCards().isEmpty() && !sa.getQueueCards().stream().filter(qc->(qc.getQueueType().toString().equalsIgnoreCase(queueType.toString())))
										.collect(Collectors.toList()).isEmpty()) {
									out.println("<spoolfile>");
									out.println("<ddname>");
									out.println(sa.getStepAssignDDName());
									out.println("</ddname>");
									// datasetpath is left out for null or blank paths.
									if(sa.getAbsolutePath()!=null && !sa.getAbsolutePath().trim().isEmpty()) {
										out.println("<datasetpath>");
										out.println(sa.getAbsolutePath());
										out.println("</datasetpath>");
									}

									out.println("<queuecards>");
									for(QueueCard lstCard:sa.getQueueCards()) {
										// Cards of the other queue type on the same spool file are
										// left out.
										if(lstCard.getQueueType().toString().equalsIgnoreCase(queueType.toString())&&lstCard!=null){
											out.println("<queue>");
											out.print(lstCard.getQueueType().toString());
											out.print("</queue>");
											out.println("<msgclass>");
											out.print(lstCard.getMsgClass());
											out.print("</msgclass>");
											out.println("<disp>");
											out.print(lstCard.getDisposition());
											out.print("</disp>");
											out.println("<dest>");
											// Null destination, job name, file number and lst
											// values print as empty elements. A null msgclass or
											// disp prints as the text null.
											out.print(Objects.toString(lstCard.getDestination(),""));
											out.print("</dest>");
											out.println("<jnm>");
											out.print(Objects.toString(lstCard.getJnm(),""));
											out.print("</jnm>");
											out.println("<fno>");
											out.print(Objects.toString(lstCard.getFno(),""));
											out.print("</fno>");
											out.println("<lst>");
											out.print(Objects.toString(lstCard.getLst(),""));
											out.print("</lst>");
											out.println("<pri>");
											out.print(lstCard.getPriority());
											out.print("</pri>");
										}
									}
									out.println("</queuecards>");
									out.println("</spoolfile>");
								}
							}
						}
						out.println("</spool>");
					out.println("</job>");
				}
				out.println("</jobs>");
			}else {
				out.println("<result>" + "PDISPLAY did not found anything" + "</result>");
			}	
			out.println("</" + service + "response>");
		} catch (IOException e) {
			EBP.log(true, "HCI004S", "EBP Internal Error - error during generation of servlet response");
		}
	}
}
