package com.welbenex.api.controller;

import com.welbenex.api.dto.Initiator;
import com.welbenex.api.services.JobInitiatorService;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/initiator")
public class JobInitiatorController {
    @Inject
    JobInitiatorService jobInitiatorService;

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Initiator> getInitiator() {
        return jobInitiatorService.getAllInitiators();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{initiatorId}/{initiatorAction}")
    public Response initiatorAction(@PathParam("initiatorId") Integer initiatorId,
                                    @PathParam("initiatorAction") String action) {
        // The service interprets the action string; a false result, including for an action it
        // does not recognise, is reported as 400.
        boolean result = jobInitiatorService.startAndStopInitiator(initiatorId, action);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

}
