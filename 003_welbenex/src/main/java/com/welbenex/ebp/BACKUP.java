package com.welbenex.ebp;

import com.welbenex.jcl.JCLJobInterpreter;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Returns an XML file containing the current configuration and/or the current EBP state,
 * or restores them from such a file
 */
@MultipartConfig
public class BACKUP extends HttpServlet {
  private static final long serialVersionUID = 1012L;
  private static final String[] REQPARMS = {};
  private static final Pattern[] REQDATATYPES = new Pattern[REQPARMS.length];
  private static final String[] OPTPARMS = {"config", "state", "xml", "restore_button2"};
  private static final Pattern[] OPTDATATYPES =
      {Pattern.compile("(yes|no)"), Pattern.compile("(yes|no)"), Pattern.compile(".*")};
  private static final String[] OPTDEFAULTS = {"no", "no", ""};


  @Override
  public void service(final HttpServletRequest request, final HttpServletResponse response)
      throws IOException, ServletException {

    // ========
    // Validate and store parameters
    // ========
    EBP.ParmsDict values = new EBP.ParmsDict();
    // checkAll returns true when validation fails, and the error response is then built from
    // whatever it left in values.
    if (EBPJavax.checkAll(request, EBP.Services.BACKUP, REQPARMS, REQDATATYPES, OPTPARMS,
        OPTDATATYPES, OPTDEFAULTS, values)) {
      EBPJavax.genError(response, request.getRequestURI(), values);
      return;
    }

    // GET takes a backup and PUT or POST restores one; any other method leaves both flags false
    // and writes no body.
    boolean doBackup = request.getMethod().equalsIgnoreCase("GET");
    boolean doRestore =
        request.getMethod().equalsIgnoreCase("PUT") || request.getMethod().equalsIgnoreCase("POST");

    // ========
    // Try to take the backup
    // ========

    if (doBackup) {
      // Build backup into XML form

      String dateTime = EBP.getDateTime();
      String fileName = "EBP-backup-" + dateTime + ".xml";
      if (values.get("config") != null && "yes".equalsIgnoreCase(values.get("config"))) {
        // create an XML backup document
        // 1st extract the EBP property values from the config file and add them to the dictionary

        String saveAs = "application/octet-stream;filename=" + fileName + ";";
        Set<String> allProps = EBPConfig.getPropertyNames();
        Iterator<String> iter = allProps.iterator();
        while (iter.hasNext()) {
          String propertyName = iter.next();
          // Only properties under the "ebp." prefix are exported, keyed without it, so "ebp.port"
          // becomes "port".
          if (propertyName.startsWith("ebp.")) {
            propertyName = propertyName.substring(4);
            values.put(propertyName, EBPConfig.getPropertyString(propertyName));
          }
        }

        values.put("generated", dateTime);

        EBPJavax.genXMLDocument("backup", response, values, saveAs, true);

      }

      if (values.get("state") != null && "yes".equalsIgnoreCase(values.get("state"))) {
        EBP.BackupState(response.getWriter());
      }

      // The closing element is written for every GET, after whichever of the config and state
      // sections were requested.
      response.getWriter().println("</backupresponse>");
      response.getWriter().flush();
      response.getWriter().close();

      EBP.log(true, "HCI001D", new Object[] {"Backup taken and returned as file '" + fileName
          + "'"});
    }

    if (doRestore) {
      String fileName = request.getParameter("restore_button1");
      if (fileName == null) {
        fileName = "POSTed file"; // needed only for the message
      }

      // The caller's identity is read now because values is cleared before the backup is parsed,
      // and RestoreConfig still needs both.
      String sysuid = values.get("SYSUID"); // in case this was a brand new instance where we
                                            // restored a backup
      String sysgid = values.get("SYSGID"); // in case this was a brand new instance where we
                                            // restored a backup

      if (sysuid != null) {
        values.remove("SYSUID"); // so it won't be restored!
        values.remove("SYSGID"); // so it won't be restored!
      }

      // ===================================
      // Successful backup files will contain lines matching the following
      // ===================================
      // <backup
      // generated="${generated}"
      // >
      // //if($request.defined("backupped"))
      // <backupped>
      // <![CDATA[
      // ${backupped} // multiple lines
      // ]]>
      // </backupped> // endif
      // //if($request.defined("state")
      // <state>
      // <![CDATA[
      // ${state} // multiple lines
      // ]]>
      // </state> // endif
      // </backup>

      // However a restore file gets posted to us, now try to parse the backup

      values.clear();

      // Read what we expect to be the XML from the request
      InputStreamReader isr = EBPJavax.getReaderFromHTTPRequest(request);

      // parseXmlPropertyStream returns true on failure, and a missing reader is reported the same
      // way.
      if (isr == null || EBPJavax.parseXmlPropertyStream(isr, new String[] {"backupped", "state"},
          values)) {
        String msg = "Failed to restore from backup file";
        EBP.log(true, "HCI001E", new Object[] {msg});
        values.put("error", msg);
        EBPJavax.genXMLDocument("restore", response, values, true);
        return;
      }

      String configData = values.get("backupped");
      String stateData = values.get("state");

      // The file parsed, but neither section was present.
      if (configData == null && stateData == null) {
        String msg = "Nothing to restore from backup file";
        EBP.log(true, "HCI001E", new Object[] {msg});
        values.put("error", msg);
        EBPJavax.genXMLDocument("restore", response, values, true);
        return;
      }

      // Values still holds the parsed backup sections
      values.clear();

      // Here we are only as thorough as RestoreConfig (i.e. we trust it)

      int n;

      // Only restore things in CONFIG.OPTPARMS (we'll have to try to load the XML TWICE!)
      if (configData != null && configData.length() > 100) {
        // Report how many configuration items we got back
        StringReader sr = new StringReader(configData);

        // The config section is parsed a second time, keeping only names listed in
        // CONFIG.OPTPARMS.
        if (EBPJavax.parseXmlPropertyStream(sr, CONFIG.OPTPARMS, values)) {
          String msg = "Malformed backup file";
          EBP.log(true, "HCI001E", new Object[] {msg});
          values.put("error", msg);
          EBPJavax.genXMLDocument("restore", response, values, true);
          return;

        }

        // The system is reset before RestoreConfig, and the config, scheduler and JCL interpreter
        // reload only afterwards, so they see the restored values.
        EBP.resetSystem();
        EBP.RestoreConfig(values, sysuid, sysgid, "EBP");
        // The count is taken before values is cleared to hold only the response fields.
        n = values.size();
        values.clear();
        values.put("configuration-items", "" + n);
        EBP.log(true, "HCI001D", new Object[] {"Restored configuration information"});
        EBP.ReloadConfig();
        Scheduler.reloadConfig();
        Scheduler.checkScheduling();
        JCLJobInterpreter.reloadConfig();
      }

      // Sections of 100 characters or fewer are skipped as if absent, for config and state alike.
      if (stateData != null && stateData.length() > 100) {
        // Reset here only when the config branch did not already do so, so a combined restore
        // resets once.
        if (configData == null || configData.length() <= 100) {
          EBP.resetSystem();
        }
        // Report how many state items we got back
        StringBuffer sb = new StringBuffer(stateData);
        // Seven characters are stripped from each end before RestoreState reads the text; the
        // length check above guarantees at least 14.
        sb.delete(0, 7);
        sb.delete(sb.length() - 7, sb.length());

        StringReader sr = new StringReader(sb.toString());

        n = EBP.RestoreState(new BufferedReader(sr));
        // This is added after the config branch's clear, so a combined restore reports both
        // counts.
        values.put("state-items", "" + n);
        EBP.log(true, "HCI001D", new Object[] {"Restored state information"});

      }

      EBPJavax.genXMLDocument("restore", response, values, true);
    }
  }
}
