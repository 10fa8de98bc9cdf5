package com.welbenex.api.controller;

import com.welbenex.api.dto.JobClassDTO;
import com.welbenex.api.services.JobClassService;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/jobclass")
public class JobClassController {
    @Inject
    JobClassService jobClassService;

    /**
     * Returns the list directly, so an exception from the service goes to the framework's default
     * error handling rather than to a handled response.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobClassDTO> getJobClasses() {
        return jobClassService.getJobClasses();
    }

}
