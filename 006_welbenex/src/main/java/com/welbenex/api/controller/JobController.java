package com.welbenex.api.controller;

import com.welbenex.api.dto.JobDetails;
import com.welbenex.api.dto.JobFile;
import com.welbenex.api.dto.JobInList;
import com.welbenex.api.dto.JobListFilter;
import com.welbenex.api.dto.RestartJobDTO;
import com.welbenex.api.dto.SubmitJobFileDTO;
import com.welbenex.api.dto.files.DownloadFileRequestDTO;
import com.welbenex.api.dto.files.NumberOfRecordsDTO;
import com.welbenex.api.enums.PurgeJobEnum;
import com.welbenex.api.services.JobService;
import com.welbenex.api.utils.APIUtils;
import com.welbenex.api.utils.SafePath;
import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.annotation.security.RolesAllowed;
import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.GenericEntity;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpStatus;

@Path("/job")
@RolesAllowed("ADMIN")
public class JobController {
    @Inject
    JobService jobService;

    /**
     * Method to fetch the list of jobs in queue.
     * 
     * @param id            - unique id of the job
     * @param name          - name of the job
     * @param propertyClass - job class name
     * @param initiator     - initiator name
     * @param status        - status of the job
     * @param statuscode    - return code of a job
     * @param statusmessage - message associated with a job
     * @param user          - user associated with a job
     * @param added
     * @param started
     * @param finished
     * @param duration
     * @param queue
     * @param disposition
     * @param priority
     * @param noofjobs
     * @param nodeID
     * @param page
     * @param size
     * @return http response code 200 if ok and proper messaging in case of any
     *         error
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobs(@QueryParam("id") Integer id,
            @QueryParam("name") String name,
            @QueryParam("propertyClass") String propertyClass,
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
            @QueryParam("priority") Integer priority,
            @QueryParam("numberOfJobs") Integer noofjobs,
            @QueryParam("nodeID") String nodeID,
            @QueryParam("start") Integer page,
            @QueryParam("size") Integer size) {
        try {
            JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode,
                    statusmessage, user, added, started, finished, duration, queue, disposition, priority, noofjobs,
                    nodeID, page, size);
            List<JobInList> jobs = jobService.getJobs(filter);
            GenericEntity<List<JobInList>> entity = new GenericEntity<List<JobInList>>(jobs) {
            };
            return Response.ok(entity).build();

        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Method to count the jobs matching the given filter.
     * 
     * @param id            - unique id of the job
     * @param name          - name of the job
     * @param propertyClass - job class name
     * @param initiator     - initiator name
     * @param status        - status of the job
     * @param statuscode    - return code of a job
     * @param statusmessage - message associated with a job
     * @param user          - user associated with a job
     * @param added
     * @param started
     * @param finished
     * @param duration
     * @param queue
     * @param disposition
     * @param priority
     * @param noofjobs
     * @param nodeID
     * @param page
     * @param size
     * @return http response code 200 if ok and proper messaging in case of any
     *         error
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/numberOfRecords")
    public Response getNumberOfRecords(@QueryParam("id") Integer id,
            @QueryParam("name") String name,
            @QueryParam("propertyClass") String propertyClass,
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
            @QueryParam("priority") Integer priority,
            @QueryParam("numberOfJobs") Integer noofjobs,
            @QueryParam("nodeID") String nodeID,
            @QueryParam("page") Integer page,
            @QueryParam("size") Integer size) {
        try {
            JobListFilter filter = new JobListFilter(id, name, propertyClass, initiator, status, statuscode,
                    statusmessage, user, added, started, finished, duration, queue, disposition, priority, noofjobs,
                    nodeID, page, size);
            NumberOfRecordsDTO numberOfRecords = new NumberOfRecordsDTO();
            Long rowCount = jobService.countJobs(filter);
            numberOfRecords.setNumberOfRecords(rowCount);
            GenericEntity<NumberOfRecordsDTO> entity = new GenericEntity<NumberOfRecordsDTO>(numberOfRecords) {
            };
            return Response.ok(entity).build();

        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * REST call to fetch job details for provided jobId.
     * 
     * @param jobId
     * @return
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/details")
    public Response getJobDetail(@PathParam("jobId") Integer jobId) {
        try {
            JobDetails jobDetails = jobService.getJobById(jobId);
            GenericEntity<JobDetails> entity = new GenericEntity<JobDetails>(jobDetails) {
            };
            return Response.ok(entity).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Method to get step's file preview
     *
     * @param jobId
     * @param stepName
     * @param filename
     * @return
     */
    @GET
    @Produces("text/plain")
    @Path("/{jobId}/preview")
    public Response getFilePreview(@PathParam("jobId") Integer jobId,
            @QueryParam("step") String stepName,
            @QueryParam("file") String filename) {
        try {
            String response = jobService.getFilePreview(jobId, stepName, filename);
            GenericEntity<String> entity = new GenericEntity<String>(response) {
            };
            return Response.ok(entity).build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Method to get step's file and download
     *
     * @param jobId
     * @param stepName
     * @param filename
     * @return
     */
    @GET
    @Produces("application/octet-stream")
    @Path("/{jobId}/downloadfile/")
    public Response downloadFile(@PathParam("jobId") Integer jobId,
            @QueryParam("step") String stepName,
            @QueryParam("file") String filename) {
        try {
            if (jobId == null || stepName == null || filename == null) {
                return Response.status(404).build();
            }
            File stepfile = jobService.getFile(jobId, stepName, filename);
            if (stepfile == null) {
                return Response.status(404).build();
            }
            return Response.ok(stepfile, "application/octet-stream")
                    .header("Content-Disposition",
                            "attachment; filename=\"" + stepfile.getName() + "\"")
                    .build();
        } catch (Exception e) {
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Method to get comma separated JCL names based on search criteria
     *
     * @return Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/searchFiles")
    public Response searchFiles(@QueryParam("search") String search) {
        try {
            if (search == null || "".equals(search)) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("search value must be sent, can not be empty!").build();
            }
            List<JobFile> jobFiles = APIUtils.searchJCLLibsByKeyword(search);
            List<String> fileNames = jobFiles.stream()
                    .map(jobFile -> FilenameUtils.getBaseName(jobFile.getAbsolutePath()))
                    .collect(Collectors.toList());
            if (fileNames.isEmpty()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("No files found!").build();
            }
            String response = String.join(",", fileNames);
            return Response.ok().entity(response).build();

        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the search files " + e.getMessage())
                    .build();
        }
    }


    /**
     * Method to search the JCL libraries for files matching the search keyword
     *
     * @param search
     * @return Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/searchFilesWithJCLLib")
    public Response searchFilesWithJCLLib(@QueryParam("search") String search) {
        try {
            if (search == null || "".equals(search)) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("search value must be sent, can not be empty!").build();
            }
            List<JobFile> jobFiles = APIUtils.searchJCLLibsByKeyword(search);
            if (jobFiles.isEmpty()) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("No files found!").build();
            }
            GenericEntity<List<JobFile>> entity = new GenericEntity<List<JobFile>>(jobFiles) {
            };
            return Response.ok(entity).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the search files " + e.getMessage())
                    .build();
        }
    }


    /**
     * Method to get jcl file content
     *
     * @param fileName
     * @return Response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/downloadFile")
    public Response downloadFile(@QueryParam("fileName") String fileName) {
        try {
            if (fileName == null || "".equals(fileName)) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("file name value must be sent, can not be empty!").build();
            }
            File file = APIUtils.getJCLByName(fileName.concat(".jcl"));
            if (file == null) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("No files found!").build();
            }
            String content = new String(Files.readAllBytes(file.toPath()), EBPConfig.getDefaultJobCharset());
            return Response.ok().entity(content).build();

        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the download file " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to get file content based on file path
     *
     * @param downloadFile
     * @return Response
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/downloadFile")
    public Response downloadFile(DownloadFileRequestDTO downloadFile) {
        try {
            String filePath = downloadFile.getFilePath();
            if (filePath == null || "".equals(filePath.trim())) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("file path value must be sent, can not be empty!").build();
            }
            java.nio.file.Path path = SafePath.validated(Paths.get(filePath));
            File file = path.toFile();
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()), EBPConfig.getDefaultJobCharset());
                return Response.ok().entity(content).build();
            } else {
                return Response.status(HttpStatus.SC_NOT_FOUND).entity("File not found for given path " + filePath).build();
            }
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the download file " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to modify the class, disposition and priority of a job.
     * 
     * @return http response code 201 if updated, 400 otherwise
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{class}/{disposition}/{priority}")
    public Response updateJob(@PathParam("jobId") Integer jobId,
            @PathParam("class") String jobClass,
            @PathParam("disposition") String disposition,
            @PathParam("priority") Integer priority) {
        boolean result = jobService.updateJob(jobId, jobClass, disposition, priority);

        if (result) {
            return Response.status(HttpStatus.SC_CREATED).build();
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        }
    }

    /**
     * Method to apply action on the jobId.
     * 
     * @param jobAction - the action to apply to the job
     * @param jobId     - id of the job to take action on, expanded in the
     *                  RequestPath
     * @return http response code 200 if ok and proper messaging in case of any
     *         error
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobId}/{jobaction}")
    public Response applyAction(@Context HttpHeaders httpheaders, @PathParam("jobId") Integer jobId,
            @PathParam("jobaction") String jobAction) {
        try {
            String userName=APIUtils.getAuthorizedUser(httpheaders);
            String result = jobService.applyAction(jobId, jobAction,userName);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_NOT_FOUND)
                    .entity("Issue with the " + jobAction + " job " + e.getMessage())
                    .build();
        }

    }

    /**
     * Method to restart a job described by the given restart request.
     * 
     * @param httpheaders   - request headers used to identify the user
     * @param restartJobDTO - restart request, the job id is required
     * @return http response code 200 if ok and proper messaging in case of any
     *         error
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/restart")
    public Response restart(@Context HttpHeaders httpheaders,RestartJobDTO restartJobDTO) {
        try {
            if (restartJobDTO.getJobId() == null) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("JobId must be sent, cannot be empty!")
                        .build();
            }
            String userName=APIUtils.getAuthorizedUser(httpheaders);
            String result = jobService.restartJob(restartJobDTO,userName);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity("Issue with restarting job " + e.getMessage())
                    .build();
        }

    }

    /**
     * Method to submit job to the queue. HTTP Requested POST method and Media type
     * is JSON
     * 
     * @param rs job deck
     * @return Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submit")
    public Response submitJob(@Context HttpHeaders httpheaders,String rs) {
        try {
            String user=APIUtils.getAuthorizedUser(httpheaders);
            String[] jobLines = APIUtils.prepareJobLines(rs, null);
            String result = jobService.submitJob(Arrays.asList(jobLines),user);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity("Issue with the send job " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to submit a named JCL file to the queue, using the query
     * parameters as job parameters. HTTP Requested POST method and Media type
     * is JSON
     * 
     * @param fileName name of the JCL file without extension
     * @param rs       job deck
     * @return Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submit/{fileName}")
    public Response submitJob(@Context HttpServletRequest request,
            @Context HttpHeaders httpheaders,
            @Context UriInfo uriInfo,
            @PathParam("fileName") String fileName,
            String rs) {
        try {
            if (fileName == null
                    || "".equals(fileName)) {
                return Response.status(HttpStatus.SC_BAD_REQUEST)
                        .entity("fileName value must be sent, can not be empty!")
                        .build();
            }
            
            String user=APIUtils.getAuthorizedUser(httpheaders);
            File jclFile = APIUtils.searchFile(fileName.concat(".jcl"));
            String jclFileContent = APIUtils.readFileContent(jclFile);

            Map<String, String> paramsMap = uriInfo.getQueryParameters().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().get(0)));

            EBP.ParmsDict values = new EBP.ParmsDict();
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                values.put(entry.getKey(), entry.getValue());
            }
            values.put("jclName", jclFile.getName());
            values.put("jclPath", jclFile.getAbsolutePath());

            String[] jobLines = APIUtils.prepareJobLines(rs, paramsMap, jclFileContent);

            String result = jobService.submitJob(Arrays.asList(jobLines), user, values);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the submit job " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to submit job to the queue using JCL string.
     *
     * @param httpheaders
     * @param submitFile
     * @return Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/submitFileContent")
    public Response submitFileContent(@Context HttpHeaders httpheaders,
            SubmitJobFileDTO submitFile) {
        try {
            String user=APIUtils.getAuthorizedUser(httpheaders);
            String[] jobLines = APIUtils.prepareJobLines(submitFile);
            String result = jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the submit job " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to submit job to the queue using a UTF-8 JCL string; newlines,
     * carriage returns and tabs are stripped from the deck first.
     *
     * @param request
     * @param httpheaders
     * @param submitFile
     * @return Response
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON + ";charset=utf-8"})
    @Produces({MediaType.APPLICATION_JSON + ";charset=utf-8"})
    @Path("/submitFileContent/UTF-8")
    public Response submitFileContentUTF8(@Context HttpServletRequest request,
                                      @Context HttpHeaders httpheaders,
                                      SubmitJobFileDTO submitFile) {
        try {
            String user=APIUtils.getAuthorizedUser(httpheaders);
            submitFile.setDeck(submitFile.getDeck().replaceAll("[\\n\\r\\t]+",""));
            String[] jobLines = APIUtils.prepareJobLines(submitFile);
            String result = jobService.submitJob(Arrays.asList(jobLines), user);
            return Response.ok().entity(result).build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_BAD_REQUEST).entity("Issue with the submit job " + e.getMessage())
                    .build();
        }
    }

    /**
     * Method to change the output destination of a job step.
     * 
     * @param jobId          Id of the job
     * @param stepName       Assigned stepname
     * @param newDestination New Destination
     * @param queueName      Output queue name
     * @param lst
     * @return
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.TEXT_PLAIN)
    @Path("/{jobId}/newdest")
    public Response updateDest(@PathParam("jobId") Integer jobId,
            @QueryParam("stepname") String stepName,
            @QueryParam("newdestination") String newDestination,
            @QueryParam("queuename") String queueName,
            @QueryParam("lst") String lst) {

        try {
            String result = jobService.updateDestination(jobId, stepName, queueName, newDestination, lst);
            if (result != null) {
                return Response.status(HttpStatus.SC_CREATED).entity(result).type("text/plain").build();
            }
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        } catch (IllegalArgumentException e) {
            return Response.status(HttpStatus.SC_NOT_FOUND).entity(e.getMessage()).build();
        }
    }

    /**
     * Method to purge all jobs based on the name of the job
     * 
     * @param jobName Name of the job
     * @return
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/purgeall")
    public Response purgeAllJobs(@PathParam("jobName") String jobName) {
        try {
            PurgeJobEnum result = jobService.purgeAllAllJobsWithName(jobName);

            if (result == PurgeJobEnum.JOBS_PURGED) {
                return Response.status(HttpStatus.SC_CREATED).entity("Jobs with name " + jobName + " have been purged")
                        .build();
            } else if (result == PurgeJobEnum.NO_JOBS_FOUND) {
                return Response.status(HttpStatus.SC_CREATED).entity("No jobs found with this name").build();
            } else {
                return Response.status(HttpStatus.SC_BAD_REQUEST).build();
            }
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    /**
     * Purges a job by the provided job id
     * @param jobId - the jobId to be purged
     * @return Response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobid}/purge")
    public Response purgeSpecificJob(@PathParam("jobid") Integer jobId) {
        try {
            PurgeJobEnum result = jobService.purgeJob(jobId);

            if (result == PurgeJobEnum.JOBS_PURGED) {
                return Response.status(HttpStatus.SC_CREATED).entity("Jobs purged")
                        .build();
            } else if (result == PurgeJobEnum.NO_JOBS_FOUND) {
                return Response.status(HttpStatus.SC_CREATED).entity("No jobs found with this name").build();
            } else {
                return Response.status(HttpStatus.SC_BAD_REQUEST).build();
            }
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    /**
     * Migrates the in-memory object store to the database object store.
     * 
     * @param httpheaders
     * @return
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/migrateobjstore")
    public Response migrateMemoryToDBObjectStore(@Context HttpHeaders httpheaders) {
        try {
            String userName = APIUtils.getAuthorizedUser(httpheaders);
            jobService.migrateMemoryToDBObjectStore(userName);
            return Response.status(HttpStatus.SC_CREATED).entity("Object store successfully migrated").build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    /**
     * Cleans the step assigns.
     *
     * @return
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/cleanstepassign")
    public Response cleanStepAssign() {
        try {
            jobService.cleanStepAssign();
            return Response.status(HttpStatus.SC_CREATED).entity("Step assigns cleaned successfully").build();
        } catch (Exception e) {
            return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR)
                    .entity("An exception occurred :" + e.getLocalizedMessage()).build();
        }
    }

    /**
     * Releases all jobs with the given name.
     *
     * @param jobName Name of the job
     * @return
     */
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/{jobName}/releaseall")
    public Response realeaseAllJobs(@PathParam("jobName") String jobName) {
        boolean result = jobService.releaseAllJobsWithName(jobName);
        if (result) {
            return Response.status(HttpStatus.SC_CREATED).build();
        } else {
            return Response.status(HttpStatus.SC_BAD_REQUEST).build();
        }
    }
}
