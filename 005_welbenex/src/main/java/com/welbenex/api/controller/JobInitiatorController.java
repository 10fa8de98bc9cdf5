/*
 * Exposes initiators under /api/initiator. GET returns the service's full list as JSON. POST
 * /{initiatorId}/{initiatorAction} hands the id and the action string to startAndStopInitiator.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.Initiator;
import com.welbenex.api.services.JobInitiatorService;

import java.util.List;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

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
        // The action string is passed through unvalidated, and a non-numeric initiatorId gets 404
        // from JAX-RS first. A true result answers 201 and false answers 400, both with empty
        // bodies.
        boolean result = jobInitiatorService.startAndStopInitiator(initiatorId, action);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

}
