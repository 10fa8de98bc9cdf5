package com.welbenex.api.impl;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.JobClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Job classes of this node for the REST API.
 */
public class JobClassServiceImpl implements JobClassService {

	@Override
	public List<JobClassDTO> getJobClasses() {
		List<JobClassDTO> classes = new ArrayList<>();
		// Builds a fresh list on each call, so callers may change it without touching the classes
		// held by EBP.
		for (JobClass jobClass : EBP.getAllJobClasses()) {
			JobClassDTO dto = new JobClassDTO();
			dto.setName(jobClass.getClassName());
			dto.setType(JobClassDTO.TypeEnum.fromValue(jobClass.getJobType()));
			dto.setMaxcputime(jobClass.getMaxCPUTime());
			dto.setMaxmemory(jobClass.getMaxMemorySize());
			dto.setMaxnetwork(jobClass.getMaxNetworkSize());
			dto.setMaxfile(jobClass.getMaxFileSize());
			dto.setMaxelapsedtime(jobClass.getMaxWallTime());
			dto.setDynamicpartitition(jobClass.getPartitionName());
			classes.add(dto);
		}
		return classes;
	}

	/**
	 * Defines (or changes) a class of type JCL on this node; the parameters string names the
	 * dynamic partition.
	 */
	@Override
	public void defineClass(String className, String owner, String group, Integer priority, Integer maxRunTime,
			Integer maxMemory, Integer stepLimit, Integer outputLimit, String parameters) {
		// Only className, maxRunTime, maxMemory, outputLimit and parameters reach defineJobClass;
		// the type is always JCL and a null parameters string becomes empty.
		EBP.defineJobClass(className, "JCL", null, maxRunTime, maxMemory, null, outputLimit, null,
				parameters == null ? "" : parameters);
	}
}
