/*
 * Checkpoints jobs from the execution queue, chosen either by a numeric job id or by a job name.
 * An id that this node's cache does not hold is passed to other nodes as a CHECKPOINT action in
 * the shared job persistence database, when one exists. Otherwise the job is taken from
 * EBP.inputQueue, and its status, owner and class authorization are checked before
 * EBP.checkpointJob is called. A name checkpoints every ready job of that name. Failures log into
 * values and answer through EBPJavax.genError, while success returns a "checkpoint" XML document.
 */
package com.welbenex.ebp;

import com.welbenex.api.dto.JobActionDTO;
import com.welbenex.persistence.JobPersistenceDB;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Checkpoints a job in the execution queue (XML only)
 */
public class CHECKPOINT extends HttpServlet {
  private static final long serialVersionUID = 1001L;
  private static final String[] REQPARMS = {"job"};
  private static final Pattern[] REQDATATYPES = {};
  private static final String[] OPTPARMS = {};
  private static final Pattern[] OPTDATATYPES = {};
  private static final String[] OPTDEFAULTS = {};

  @Override
  public void service(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException {

    // ========
    // Validate and store parameters
    // ========
    JobInput theJobInput = null;
    Integer jobId = null;
    EBP.ParmsDict values = new EBP.ParmsDict();
    // checkAll returns true when validation fails, and values is then handed to genError to build
    // the error reply.
    if (EBPJavax.checkAll(request, EBP.Services.CHECKPOINT, REQPARMS, REQDATATYPES, OPTPARMS,
        OPTDATATYPES, OPTDEFAULTS, values)) {
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }

    // ========
    // Try to checkpoint the job
    // ========

    String jobNameOrId = values.get("job");
    // The first character picks the path: "42" is treated as an id and "NIGHTLY" as a name. "4x"
    // starts with a digit but fails parseInt, so it is reported as not found rather than searched
    // by name.
    if (jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9') {

      try {
        jobId = Integer.parseInt(jobNameOrId);
        boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
        // Jobs held by another node get the checkpoint request through the shared database
        if(!isJobInThisNode) {
          // The reply here only confirms that the action was recorded in the database, not that
          // the checkpoint took place on the owning node.
          final JobPersistenceDB instance = JobPersistenceDB.getInstance();
          if (instance != null) {
            final JobActionDTO actionDTO = new JobActionDTO(
                java.lang.Long.valueOf(jobId), JobActionDTO.Action.CHECKPOINT, null);
            instance.insertEbpPlexJobAction(actionDTO);
            EBPJavax.genXMLDocument("checkpoint", response, values, true);
            return;
          }
        }
      } catch (NumberFormatException e) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "checkpointed"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
      // When no persistence instance exists, the lookup falls through to the local queue, so a job
      // held nowhere ends with HCI716E.
      theJobInput = EBP.inputQueue.get(jobId);
      if (theJobInput == null) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "checkpointed"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }


      // By id, both ready and running jobs qualify, whereas the name path below takes only ready
      // jobs.
      if (!(theJobInput.isReady() || theJobInput.isRunning())) {
        EBP.log(values, "HCI724E", new Object[] {jobNameOrId, theJobInput.getStatus()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }


      // A caller whose SYSGID lacks ADMINROLE may act only on jobs they own, and the user names
      // must match exactly here. The check is skipped when SYSGID is absent or the job has no
      // owner.
      if ((values.get("SYSGID") != null)
          && !values.get("SYSGID").contains(EBP.ADMINROLE)
          && theJobInput.getOwnerUser() != null
          && !theJobInput.getOwnerUser().equals(values.get("SYSUID"))) {
        EBP.log(values, "HCI831E", new Object[] {values.get("SYSUID"), "checkpoint",
            theJobInput.getOwnerUser()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }

      // Authorized for checkpointing this class of job?
      if (EBP.OurRAC != null
          && !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), theJobInput.getOwnerGroups(),
              1, theJobInput.getClassName(), "checkpoint")) {
        // Class authorization is asked for the job owner's user and groups rather than the
        // caller's.
        EBP.log(values, "HCI175E",
            new Object[] {theJobInput.getOwnerUser(), "checkpoint", "JOB CLASS",
                theJobInput.getClassName()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }


      // checkpointJob returns true on failure, so the status is logged in the error message.
      if (EBP.checkpointJob(theJobInput)) {
        EBP.log(values, "HCI726E", new Object[] {jobNameOrId, theJobInput.getStatus()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }

      EBP.log(true, "HCI001D", new Object[] {"Checkpoint job '" + jobId + "'"});
    } else {
      // Go through and find all ready jobs with the given name
      int count = 0;
      // Each checkpointed id is appended with a "~" prefix, so jobs 7 and 12 give "~7~12".
      String listOfIds = "";
      Iterator<JobInput> iter = EBP.inputQueue.values().iterator();
      while (iter.hasNext()) {
        JobInput jobInput = iter.next();
        if (jobNameOrId.equalsIgnoreCase(jobInput.getJobName())) {
          theJobInput = jobInput;
          jobId = jobInput.getJobId();

          // Matching jobs that are not ready are skipped. A failure on any match stops the loop,
          // even though earlier matches have already been checkpointed.
          if (theJobInput.isReady()) {
            // Make sure a non-admin only checkpoints jobs owned by the same user
            if ((values.get("SYSGID") != null)
                && !values.get("SYSGID").contains(EBP.ADMINROLE)
                && theJobInput.getOwnerUser() != null
                && !theJobInput.getOwnerUser().equalsIgnoreCase(values.get("SYSUID"))) {
              // Unlike the id path, the owner comparison here ignores case.
              EBP.log(values, "HCI831E", new Object[] {values.get("SYSUID"), "checkpoint",
                  theJobInput.getOwnerUser()});
              EBPJavax.genError(response, request.getRequestURI(), values);
              return;
            }

            // Authorized for checkpointing this class of job?
            if (EBP.OurRAC != null
                && !EBP.OurRAC.Authorize(theJobInput.getOwnerUser(), theJobInput.getOwnerGroups(),
                    1, theJobInput.getClassName(), "checkpoint")) {
              EBP.log(values, "HCI175E",
                  new Object[] {theJobInput.getOwnerUser(), "checkpoint", "JOB CLASS",
                      theJobInput.getClassName()});
              EBPJavax.genError(response, request.getRequestURI(), values);
              return;
            }

            if (EBP.checkpointJob(theJobInput)) {
              EBP.log(values, "HCI726E", new Object[] {jobNameOrId, theJobInput.getStatus()});
              EBPJavax.genError(response, request.getRequestURI(), values);
              return;
            }
            EBP.log(true, "HCI001D", new Object[] {"Checkpoint job '" + jobId + "'"});
            listOfIds += "~" + jobId;
            count++;
          }
        }
      }
      // A count of zero means no ready job had the given name, which is reported the same way as
      // an unknown id.
      if (count == 0) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "checkpointed"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
      // The name path reports the list under "jobs" in place of the original "job" parameter.
      values.remove("job");
      values.put("jobs", listOfIds);
    }

    EBPJavax.genXMLDocument("checkpoint", response, values, true);
  }
}
