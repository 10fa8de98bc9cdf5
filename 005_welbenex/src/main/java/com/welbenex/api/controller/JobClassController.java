/*
 * Serves GET /api/jobclass and returns the job class service's list unchanged as JSON. Nothing
 * here catches exceptions, so service failures propagate to Jersey.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;

import java.util.List;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/jobclass")
public class JobClassController {
    @Inject
    JobClassService jobClassService;

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobClassDTO> getJobClasses() {
        return jobClassService.getJobClasses();
    }

}
