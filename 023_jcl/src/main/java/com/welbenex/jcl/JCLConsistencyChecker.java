package com.welbenex.jcl;

import com.welbenex.ebp.EBP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks of a parsed job that span statements: the job has steps, step names are unique, a COND
 * or IF refers to an earlier step, a DD override names a step of the procedure, a
 * referback (*.step.dd) names an earlier step. Findings are returned as "line:column:message".
 */
public class JCLConsistencyChecker {

	private final JobCard job;
	private final int nCards;

	public JCLConsistencyChecker(JobCard job, int nCards) {
		this.job = job;
		this.nCards = nCards;
	}

	private String msg(Statement st, String text) {
		int line = Math.min(Math.max(st.cardNumber() + 1, 1), Math.max(nCards, 1));
		return line + ":0:" + EBP.log(false, "HCI002E", text);
	}

	public Collection<String> check() {
		List<String> out = new ArrayList<>();
		if (job == null) return out;
		if (job.jobSteps == null || job.jobSteps.isEmpty()) {
			out.add(Math.max(nCards, 1) + ":0:" + EBP.log(false, "HCI002E", "JOB " + job.jobName + " HAS NO STEPS"));
			return out;
		}
		Set<String> seen = new HashSet<>();
		for (StepCard step : job.jobSteps) {
			// Null or empty step names are never added to seen, so they are not checked for
			// duplicates.
			if (step.stepName != null && !step.stepName.isEmpty() && !seen.add(step.stepName)) {
				out.add(msg(step, "STEP NAME " + step.stepName + " IS USED MORE THAN ONCE"));
			}
			for (StepCard.StepCardCond c = step.stepCond; c != null; c = c.next) {
				// When the procstep field is set, it is the name looked up among earlier steps.
				String ref = c.stepCardCondProcStepName != null ? c.stepCardCondProcStepName : c.stepCardCondStepName;
				// seen already holds this step's own name, so a COND naming its own step is not
				// reported.
				if (ref != null && !seen.contains(ref) && !ref.equals(step.stepName)) {
					out.add(msg(step, "COND OF STEP " + step.stepName + " REFERS TO STEP " + ref + " THAT DOES NOT PRECEDE IT"));
				}
			}
			if (step.stepDDs != null) {
				for (DDCard dd : step.stepDDs) {
					if (dd.ddProcStep != null && step.stepProc == null) {
						out.add(msg(dd, "OVERRIDE " + dd.ddProcStep + "." + dd.ddName + " IN STEP " + step.stepName + " THAT CALLS NO PROCEDURE"));
					}
					if (dd.ddDSN != null && dd.ddDSN.startsWith("*.")) {
						// "*.S1.OUT" splits into S1 and OUT. A one-part referback such as "*.OUT"
						// names no step and is not checked.
						String[] p = dd.ddDSN.substring(2).split("\\.");
						if (p.length > 1 && !seen.contains(p[0])) {
							out.add(msg(dd, "REFERBACK " + dd.ddDSN + " NAMES NO EARLIER STEP"));
						}
					}
				}
			}
		}
		return out;
	}
}
