/*
 * Declares the job operations offered to callers. They cover listing jobs through a filter and
 * fetching one job's details. They also cover getting or previewing a job's file by node, updating
 * job attributes and destination, applying an action, and releasing or purging all jobs that share
 * a name.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;

import java.io.File;
import java.util.List;

public interface JobService {

	List<JobInList> getJobs(JobListFilter jobListFilter);
	JobDetails getJobById(int id);
	
	File getFile(int jobId, String node, String file);
	String getFilePreview(int jobId, String node, String lineCount);
	boolean updateJob(int jobId, String jobName, String jobClassName, int priority);
	String updateDestination(int jobId, String node, String destination);
	
	boolean applyAction(int jobId, String action);
	boolean releaseAllJobsWithName(String name);

	boolean purgeAllAllJobsWithName(String name);

}
