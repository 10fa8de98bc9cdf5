/*
 * Handles an HTTP request that cancels batch jobs, named either by numeric job id or by job name,
 * and answers with an XML document. Parameters are validated first, then each target job passes an
 * owner check and a job-class check before it is canceled. A numeric id for a job not held in this
 * node's cache becomes a CANCEL action stored through the shared persistence layer; otherwise the
 * job is canceled locally. A name cancels every matching job in the local input queue, and the
 * canceled ids are returned in the response.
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
 * Cancels a batch job that has been submitted to the execution queue (XML only)
 */
public class CANCEL extends HttpServlet {
  private static final long serialVersionUID = 1008L;
  /**
   * Required parameter names, matched by position with REQDATATYPES; there are no optional
   * parameters.
   */
  private static final String[] REQPARMS = {"job"};
  /**
   * Accepts all digits, or a letter followed by up to seven letters or digits, so "42" and "JOB1"
   * pass but "1A" does not.
   */
  private static final Pattern[] REQDATATYPES =
      {Pattern.compile("([0-9]*|[A-Za-z][A-Za-z0-9]{0,7})")};
  private static final String[] OPTPARMS = {};
  private static final Pattern[] OPTDATATYPES = {};
  private static final String[] OPTDEFAULTS = {};

  @Override
  public void service(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException {

    // ========
    // Validate and store parameters
    // ========
    EBP.ParmsDict values = new EBP.ParmsDict();
    JobInput theJob = null;
    Integer jobId = null;
    JobPersistenceDB plex = null;
    // A true result means validation failed and the error is already recorded in values.
    if (EBPJavax.checkAll(request, EBP.Services.CANCEL, REQPARMS, REQDATATYPES, OPTPARMS,
        OPTDATATYPES, OPTDEFAULTS, values)) {
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }


    // ========
    // Try to set the job to CANCELED
    // ========

    String jobNameOrId = values.get("job");
    // The first character picks the path: "42" is treated as a job id, "JOB1" as a job name.
    if (jobNameOrId.charAt(0) >= '0' && jobNameOrId.charAt(0) <= '9') {
      try {
        jobId = Integer.parseInt(jobNameOrId);
        boolean isJobInThisNode = EBP.isJobInputInEBPCache(jobId);
        // Jobs held by another node get the cancel request through the shared database
        if(!isJobInThisNode) {
          final JobPersistenceDB instance = JobPersistenceDB.getInstance();
          if (instance != null) {
            // the job as the shared database holds it, checked below as a local job is
            theJob = EBP.getJobInputByJobId(jobId);
            plex = instance;
          }
        }
      } catch (NumberFormatException | java.sql.SQLException e) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "canceled"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
      // Without a persistence instance the job is looked up in the local input queue, even when it
      // is not in this node's cache.
      if (plex == null) theJob = EBP.inputQueue.get(jobId);
      if (theJob == null) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "canceled"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }


       // A caller whose groups lack the admin role may cancel only jobs owned by the same user,
       // compared case-insensitively; jobs with no owner pass.
       if ((values.get("SYSGID") != null)
          && !values.get("SYSGID").contains(EBP.ADMINROLE)
          && theJob.getOwnerUser() != null
          && !theJob.getOwnerUser().equalsIgnoreCase(values.get("SYSUID"))) {
        EBP.log(values, "HCI831E", new Object[] {values.get("SYSUID"), "cancel",
            theJob.getOwnerUser()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }

      // Authorized for cancelling this class of job?
      if (EBP.OurRAC != null
          && !EBP.OurRAC.Authorize(theJob.getOwnerUser(), theJob.getOwnerGroups(),
              1, theJob.getClassName(), "cancel")) {
        EBP.log(values, "HCI175E",
            new Object[] {theJob.getOwnerUser(), "cancel", "JOB CLASS",
                theJob.getClassName()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }


      // For a job held elsewhere, the code stores the action and does not wait for its outcome, so
      // no status is checked here.
      if (plex != null) {
        final JobActionDTO actionDTO = new JobActionDTO(
            java.lang.Long.valueOf(jobId), JobActionDTO.Action.CANCEL, null);
        plex.insertEbpPlexJobAction(actionDTO);
      } else if (EBP.cancelJob(theJob)) {
        EBP.log(values, "HCI723E", new Object[] {jobNameOrId, theJob.getStatus()});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }

      EBP.log(true, "HCI001D", new Object[] {"Cancel job '" + jobId + "'"});

    } else {
      // Go through and find all jobs with the given name
      int count = 0;
      // Collects each canceled id with a "~" prefix, e.g. "~12~15" for two jobs.
      String listOfIds = "";
      Iterator<JobInput> iter = EBP.inputQueue.values().iterator();
      while (iter.hasNext()) {
        JobInput jobInput = iter.next();
        // Every queued job whose name matches, ignoring case, is handled, not just the first.
        if (jobNameOrId.equalsIgnoreCase(jobInput.getJobName())) {
          theJob = jobInput;
          jobId = jobInput.getJobId();

          // Make sure a non-admin only cancels jobs owned by the same user
          if ((values.get("SYSGID") != null)
              && !values.get("SYSGID").contains(EBP.ADMINROLE)
              && theJob.getOwnerUser() != null
              && !theJob.getOwnerUser().equalsIgnoreCase(values.get("SYSUID"))) {
            // A failed check ends the whole request; jobs canceled earlier in the loop stay
            // canceled.
            EBP.log(values, "HCI831E", new Object[] {values.get("SYSUID"), "cancel",
                theJob.getOwnerUser()});
            EBPJavax.genError(response, request.getRequestURI(), values);
            return;
          }

          // Authorized for cancelling this class of job?
          if (EBP.OurRAC != null
              && !EBP.OurRAC.Authorize(theJob.getOwnerUser(), theJob.getOwnerGroups(),
                  1, theJob.getClassName(), "cancel")) {
            EBP.log(values, "HCI175E",
                new Object[] {theJob.getOwnerUser(), "cancel", "JOB CLASS",
                    theJob.getClassName()});
            EBPJavax.genError(response, request.getRequestURI(), values);
            return;
          }

          // Try to cancel it
          if (!EBP.cancelJob(theJob)) {
            EBP.log(true, "HCI001D", new Object[] {"Cancel job '" + jobId + "'"});
            listOfIds += "~" + jobId;
            count++;
          }
        }
      }
      // Zero means no name matched or every matching cancel failed.
      if (count == 0) {
        EBP.log(values, "HCI716E", new Object[] {jobNameOrId, "canceled"});
        EBPJavax.genError(response, request.getRequestURI(), values);
        return;
      }
      // The response reports the canceled ids under "jobs" in place of the request's "job" value.
      values.remove("job");
      values.put("jobs", listOfIds);
    }

    EBPJavax.genXMLDocument("cancel", response, values, true);
  }
}
