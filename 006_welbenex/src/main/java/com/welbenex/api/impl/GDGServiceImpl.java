package com.welbenex.api.impl;

import com.welbenex.api.dto.GDGDataDTO;
import com.welbenex.api.services.GDGService;
import com.welbenex.persistence.JobPersistenceDB;

import java.util.Collections;
import java.util.List;

/**
 * Generations of a GDG, read from the catalog in the database (none without a database).
 */
public class GDGServiceImpl implements GDGService {

	@Override
	public List<GDGDataDTO> getGDGdcbData(String dcbName) throws Exception {
		JobPersistenceDB persistence = JobPersistenceDB.getInstance();
		// Without a database there is no catalog to read, so any GDG name gives an empty list
		// instead of an error.
		if (persistence == null) {
			return Collections.emptyList();
		}
		return persistence.getGenerationGDGdcbData(dcbName);
	}
}
