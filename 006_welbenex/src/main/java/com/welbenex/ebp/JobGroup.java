package com.welbenex.ebp;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of scheduled jobs (SCHEDULE JOBGROUP=): the job names in the order in which they
 * run. A job of the group is ready once every job listed before it has ended; when one of them
 * ended in failure, the job is canceled.
 */
public class JobGroup extends EBPPersistent implements Comparable<JobGroup> {

	private int jobGroupId;
	private String jobGroupName;
	private final List<String> jobNames = new ArrayList<>();
	private boolean jobGroupRemoved = false;

	/**
	 * Unknown tags are skipped by the next nextTag(); a missing or non-numeric id reads as 0.
	 */
	public JobGroup(XMLDoc xmlDoc) {
		if (xmlDoc == null) return;
		while (xmlDoc.hasNext()) {
			String aTag = xmlDoc.nextTag();
			if (aTag == null) return;
			if (aTag.equals("id")) {
				Integer id = xmlDoc.nextInteger();
				jobGroupId = id == null ? 0 : id;
			} else if (aTag.equals("name")) {
				jobGroupName = xmlDoc.nextString();
			} else if (aTag.equals("jobs")) {
				String jobs = xmlDoc.nextString();
				if (jobs != null) {
					// For example "A, ,B" gives the names A and B; blank entries are dropped.
					for (String aJob : jobs.split(",")) {
						if (!aJob.trim().isEmpty()) jobNames.add(aJob.trim());
					}
				}
			} else if (aTag.equals("removed")) {
				jobGroupRemoved = xmlDoc.nextBoolean();
			}
		}
	}

	public int getJobGroupId() {
		return jobGroupId;
	}

	public String getJobGroupName() {
		return jobGroupName;
	}

	public boolean isRemoved() {
		return jobGroupRemoved;
	}

	/**
	 * Saves only on the first change, so repeated calls write once.
	 */
	public void nowRemoved() {
		if (!jobGroupRemoved) {
			jobGroupRemoved = true;
			save();
		}
	}

	public boolean isContained(String jobName) {
		return jobName != null && jobNames.contains(jobName);
	}

	/**
	 * @return true when every job listed before this one has ended; a failed one cancels the job
	 */
	public boolean isReady(JobInput theJob) {
		// A name not in the group gives -1, the loop does not run and the job counts as ready, as
		// does the first job of the group.
		int index = jobNames.indexOf(theJob.getJobName());
		for (int i = 0; i < index; i++) {
			boolean ended = false;
			// Every job with that name counts: a single aborted or canceled one cancels theJob
			// even when another one has finished. A name with no jobs found keeps theJob waiting.
			for (JobInput before : EBP.findJob(jobNames.get(i))) {
				if (before.hasAborted() || before.isCanceled()) {
					EBP.cancelJob(theJob);
					return false;
				}
				ended |= before.isJobFinished();
			}
			if (!ended) return false;
		}
		return true;
	}

	/**
	 * @param full also give the state of each job of the group
	 */
	public String repr(boolean full) {
		StringBuilder output = new StringBuilder();
		output.append("<id>").append(jobGroupId).append("</id>");
		output.append("<name>").append(jobGroupName).append("</name>");
		output.append("<jobs>").append(String.join(",", jobNames)).append("</jobs>");
		if (full) {
			for (String aJobName : jobNames) {
				List<JobInput> jobs = EBP.findJob(aJobName);
				// Shows the status of the last job found under the name, or empty text when there
				// is none.
				output.append("<job><name>").append(aJobName).append("</name><status>")
						.append(jobs.isEmpty() ? "" : jobs.get(jobs.size() - 1).getStatusX())
						.append("</status></job>");
			}
		}
		if (isRemoved()) {
			output.append("<removed>true</removed>");
		}
		return output.toString();
	}

	@Override
	public int compareTo(JobGroup other) {
		// String.valueOf lets a null name sort as the text "null" instead of throwing.
		return String.valueOf(jobGroupName).compareTo(String.valueOf(other.jobGroupName));
	}
}
