package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A VSE POWER job may hold several VSE jobs (several "// JOB" statements). The JCS parser marks
 * the first step of each with the comment "*** // JOB name"; the steps are then run job by job,
 * each job in its own context (return codes and IF conditions start afresh).
 */
public class JCSMultiJobHandler {

	/** The comment that starts a VSE job within a POWER job; group 1 is the job name. */
	public static final Pattern JobNameRE = Pattern.compile("^\\*\\*\\* // JOB +([^ ,]+)");

	/** Step name to the name of the VSE job it belongs to. */
	public Map<String, String> stepContextMap = new LinkedHashMap<>();

	/**
	 * Rebuilds the map from scratch, so a null, non-JCS or stepless job leaves it empty and counts
	 * as one context. Steps before any marker belong to the POWER job's name; a marker moves this
	 * step and all later ones to the new name. A repeated step name keeps only its last job.
	 */
	public void handleJob(JobCard job) {
		stepContextMap.clear();
		if (job == null || job.jobFlavor != JobCard.Flavor.JCS || job.jobSteps == null) return;
		String current = job.jobName;
		for (StepCard step : job.jobSteps) {
			for (String comment : step.commentCards) {
				java.util.regex.Matcher m = JobNameRE.matcher(comment);
				if (m.find()) current = m.group(1);
			}
			stepContextMap.put(step.stepName, current);
		}
	}

	public boolean isMultiJobContext() {
		// An empty map has no distinct names and so counts as a single context.
		return stepContextMap.values().stream().distinct().count() > 1;
	}

	/** The steps grouped by VSE job, in order (the job's own step list when there is one job). */
	public List<List<StepCard>> getStepContexts(JobCard job) {
		// Returns the job's own step list wrapped, not a copy.
		if (!isMultiJobContext()) return Collections.singletonList(job.jobSteps);
		List<List<StepCard>> contexts = new ArrayList<>();
		String context = null;
		LinkedList<StepCard> current = null;
		for (StepCard step : job.jobSteps) {
			String c = stepContextMap.get(step.stepName);
			// A new group starts whenever the job name changes from the previous step, so a name
			// that reappears later forms a separate group. Steps missing from the map share a null
			// context.
			if (current == null || !Objects.equals(c, context)) {
				current = new LinkedList<>();
				contexts.add(current);
				context = c;
			}
			current.add(step);
		}
		return contexts;
	}
}
