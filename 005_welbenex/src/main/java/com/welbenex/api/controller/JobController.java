/*
 * Exposes job operations under /api/job, turning each HTTP request into one JobService call and
 * mapping its boolean, string or null result onto a status code. Listing gathers fifteen optional
 * query parameters into a JobListFilter. Single-job routes take a numeric id from the path, while
 * bulk purge and release take a job name. Successful changes answer 201 with an empty body, except
 * the destination update, which also returns text.
 */
package com.welbenex.api.controller;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.services.JobService;

import java.io.File;
import java.util.List;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/job")
public class JobController {
    @Inject
    JobService jobService;

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<JobInList> getJobs(@QueryParam("id") Integer id,
                                   @QueryParam("name") String name,
                                   @QueryParam("class") String propertyClass,
                                   @QueryParam("initiator") String initiator,
                                   @QueryParam("status") String status,
                                   @QueryParam("statuscode") String statuscode,
                                   @QueryParam("statusmessage") String statusmessage,
                                   @QueryParam("user") String user,
                                   @QueryParam("added") String added,
                                   @QueryParam("started") String started,
                                   @QueryParam("finished") String finished,
                                   @QueryParam("duration") String duration,
                                   @QueryParam("queue") String queue,
                                   @QueryParam("disposition") String disposition,
                                   @QueryParam("priority") Integer priority) {
        // Query parameters that are absent arrive as null. A non-numeric id or priority fails
        // conversion, and JAX-RS answers 404 before this runs. The filter constructor is
        // positional, so this argument order must match it.
        JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode, statusmessage,
                user, added, started, finished, duration, queue, disposition, priority);
        return jobService.getJobs(filter);
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/details")
    public JobDetails getJobDetail(@PathParam("jobId") Integer jobId) {
        return jobService.getJobById(jobId);
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/preview")
    public String getFilePreview(@PathParam("jobId") Integer jobId,
                                 @QueryParam("step") String step,
                                 @QueryParam("file") String fileName) {
        // Returns the service's string as plain text. Step and file pass through even when null,
        // unlike in downloadFile.
        return jobService.getFilePreview(jobId, step, fileName);
    }

    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam("jobId") Integer jobId,
                                 @QueryParam("step") String step,
                                 @QueryParam("file") String file) {
        // A missing step or file answers 404 rather than 400, the same as an unknown file.
        if (jobId == null || step == null || file == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        File sourceFile = jobService.getFile(jobId, step, file);
        if (sourceFile == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Jersey streams the File body. The Content-Disposition header uses only the base name, so
        // a file at /x/y/out.txt downloads as out.txt.
        return Response.ok(sourceFile, MediaType.APPLICATION_OCTET_STREAM).header(
                "Content-Disposition", "attachment; filename=\"" + sourceFile.getName() + "\"" ).build();
    }

    /**
     * This route is chosen by its four path segments, which keeps it apart from the two-segment
     * PUT routes below. A non-numeric jobId or priority yields 404 from JAX-RS.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam("jobId") Integer jobId,
                              @PathParam("class") String jobClass,
                              @PathParam("disposition") String disposition,
                              @PathParam("priority") Integer priority) {
        // the priority path parameter is forwarded to the service
        boolean result = jobService.updateJob(jobId, jobClass, disposition, priority);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * The action segment is any text and is left for the service to judge. A POST of this shape
     * cannot clash with the GET and PUT routes of the same depth. A false result answers 404, not
     * 400.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@PathParam("jobId") Integer jobId,
                                @PathParam("jobaction") String jobAction) {
        boolean result = jobService.applyAction(jobId, jobAction);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/newdest")
    public Response updateDest(@PathParam("jobId") Integer jobId,
                               @QueryParam("stepname") String stepName,
                               @QueryParam("newdestination") String newDestination) {
        // A non-null string from the service becomes the 201 text body. A null result means
        // failure and answers 400.
        String result = jobService.updateDestination(jobId, stepName, newDestination);
        if (result != null) {
            return Response.status(Response.Status.CREATED).entity(result).type(MediaType.TEXT_PLAIN).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobs(@PathParam("jobName") String jobName) {
        // The path segment here is a job name, not an id. The service decides what happens when no
        // job has this name, and the controller only maps its boolean to 201 or 400.
        boolean result = jobService.purgeAllAllJobsWithName(jobName);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    /**
     * The literal releaseall segment is what separates this PUT from the two-segment newdest PUT.
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam("jobName") String jobName) {
        boolean result = jobService.releaseAllJobsWithName(jobName);
        if (result) {
            return Response.status(Response.Status.CREATED).build();
        } else {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }
}
