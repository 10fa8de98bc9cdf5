package com.welbenex.ebp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Splits a JCL stream into its jobs: each "//name JOB" card starts a new job; lines in front of the
 * first JOB card (JES2 statements, comments) go with the first job.
 */
public class JCLPreProcessor {

	private static final Pattern JOB_CARD = Pattern.compile("^//[^\\s*][^\\s]*\\s+JOB(\\s.*)?$");

	public List<SingleJCLJob> parse(List<String> jobLines, String encoding, EBP.ParmsDict values) {
		List<SingleJCLJob> jobs = new ArrayList<>();
		List<String> linesOfSingleJob = new ArrayList<>();
		boolean jobCardSeen = false;
		for (String line : jobLines) {
			if (JOB_CARD.matcher(line).matches()) {
				if (jobCardSeen) {
					jobs.add(new SingleJCLJob(linesOfSingleJob, values, encoding));
					// SingleJCLJob copies the list, so clearing it here leaves the job just added
					// intact.
					linesOfSingleJob.clear();
				}
				jobCardSeen = true;
			}
			linesOfSingleJob.add(line);
		}
		// Empty input gives no jobs; input without any JOB card gives a single job with all the
		// lines.
		if (!linesOfSingleJob.isEmpty()) {
			jobs.add(new SingleJCLJob(linesOfSingleJob, values, encoding));
		}
		return jobs;
	}
}
