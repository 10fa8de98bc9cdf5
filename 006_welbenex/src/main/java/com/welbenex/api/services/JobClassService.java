/*
 * Declares a contract to list job classes as DTOs and to define a class by name, owner, group and
 * limits.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobClassDTO;

import java.util.List;

public interface JobClassService {

	List<JobClassDTO> getJobClasses();

	/**
	 * The limits are boxed Integers, so callers can pass null.
	 */
	void defineClass(String className, String owner, String group, Integer priority, Integer maxRunTime, Integer maxMemory,
			Integer stepLimit, Integer outputLimit, String parameters);
}
