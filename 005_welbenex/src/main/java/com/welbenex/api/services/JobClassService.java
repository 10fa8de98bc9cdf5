/*
 * Declares one query that returns every job class as a list of DTOs.
 */
package com.welbenex.api.services;

import com.welbenex.api.dto.JobClassDTO;

import java.util.List;

public interface JobClassService {
  List<JobClassDTO> getJobClasses();
}
