/*
 * Declares job operations: querying and counting jobs through a JobListFilter, reading job files
 * and previews, updating, purging, releasing, submitting, restarting and resubmitting jobs, and
 * listing or releasing resource locks. Among these, getJobs, countJobs, getJobById, purgeAllJobs,
 * getFile and getFilePreview declare SQLException, and applyAction, restartJob and resubmitJob
 * declare Exception.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.ResourceLockUIDTO;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.SubmitJobResult;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public interface JobService {

	List<JobInList> getJobs(JobListFilter jobListFilter) throws SQLException;

	Long countJobs(JobListFilter jobListFilter) throws SQLException;

	JobDetails getJobById(int id) throws SQLException;

	/**
	 * Unlike getJobById, this lookup declares no checked exception.
	 */
	JobDetails getJobByIdSafely(int id);

	void purgeAllJobs() throws SQLException;

	long getJobProcessID(int jobId);

	File getFile(int jobId, String type, String path) throws SQLException;

	String getFilePreview(int jobId, String type, String path) throws SQLException;

	boolean updateJob(int jobId, String className, String user, int jobPriority);

	String updateDestination(int jobId, String id, String path, String fileselected, String nodeID);

	String applyAction(int logId, String action, String nodeID) throws Exception;

	boolean releaseAllJobsWithName(String jobName);

	/**
	 * Both purge-by-name and purge-by-id report their outcome as a PurgeJobEnum; purgeJob takes a
	 * boxed Integer, so a null id can be passed.
	 */
	PurgeJobEnum purgeAllAllJobsWithName(String jobName);

	PurgeJobEnum purgeJob(Integer id);

	/**
	 * There are three submitJob overloads. The first two return a String and differ only by an
	 * extra EBP.ParmsDict. The third takes two extra strings and returns a SubmitJobResult
	 * instead.
	 */
	String submitJob(List<String> fileList, String jobClass);

	String submitJob(List<String> fileList, String jobClass, EBP.ParmsDict parms);

	SubmitJobResult submitJob(List<String> fileList, String jobClass, String dd_override, String overrideStr);

	void migrateMemoryToDBObjectStore(String strNode);

	void cleanStepAssign();

	String restartJob(RestartJobDTO restartJob, String nodeID) throws Exception;

	String resubmitJob(JobInput jobInfo, String jobName, Integer jobRetained, String jobStatus, String updateStatus)
			throws Exception;

	List<ResourceLockUIDTO> getAllResources();

	List<ResourceLockUIDTO> getAllResourcesByJobId(int id);

	void releaseResource(int jobId, String resourceName);

	void releaseAllJobResource(int jobId);

}
