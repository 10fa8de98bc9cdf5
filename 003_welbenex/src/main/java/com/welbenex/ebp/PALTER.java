/*
 * Applies a PALTER change to the RDR, LST or PUN queue through PALTERService and replies with an
 * XML count of the entries changed. Values come as plain request parameters, and blank ones become
 * null before the service call. Each value that is used is also echoed into a command string such
 * as "PALTER RDR,CDISP=...,CLASS=...,". The queue token is inserted after the other parts are
 * appended, because the queue type decides which further keys apply.
 */
package com.welbenex.ebp;

import com.welbenex.jcl.PALTERService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public class PALTER extends HttpServlet {
  
  private static final long serialVersionUID = 1L;
  
  private static final String BLANK_SPACE = " ";
  private static final String COMMA = ",";
  
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws IOException, ServletException {

    // Enum.valueOf throws on a missing or unknown value, so queue and cdisp must both be present
    // and spelled exactly as the constants.
    PALTERService.QueueType queue = PALTERService.QueueType.valueOf(request.getParameter("queue")); // RDR, LST, PUN (queue type)
    
    PALTERService palterService = new PALTERService();
    
    StringBuffer commandString = new StringBuffer();
    commandString.append("PALTER").append(BLANK_SPACE);
    
    PALTERService.Disposition currentDisp = PALTERService.Disposition.valueOf(request.getParameter("cdisp"));
    commandString.append("CDISP="+currentDisp.toString()).append(COMMA);
    
    String cname = request.getParameter("cname");
    if(!isNullOrEmpty(cname)) {
      // cname is echoed without a key, unlike the other parts.
      commandString.append(cname).append(COMMA);
    } else {
      // Blank or whitespace-only values become null so the service sees a single form for "not
      // given".
      cname = null;
    }
    
    String cclass = request.getParameter("cclass");
    if(!isNullOrEmpty(cclass)) {
      commandString.append("CCLASS="+cclass).append(COMMA);
    } else {
      cclass = null;
    }
    
    String new_class = request.getParameter("new_class");
    if(!isNullOrEmpty(new_class)) {
      commandString.append("CLASS="+new_class).append(COMMA);
    } else {
      new_class = null;
    }
    
    String new_dispString = request.getParameter("new_disp");
    PALTERService.Disposition newDisp = null;
    if(!isNullOrEmpty(new_dispString)) {
      newDisp = PALTERService.Disposition.valueOf(new_dispString);
      // Like the queue and cdisp, a non-blank new_disp must name a Disposition constant or valueOf
      // throws.
      commandString.append("DISP="+new_dispString).append(COMMA);
    }
    
    // the queue name goes right after "PALTER "
    int queueNamePos = "PALTER".length() + BLANK_SPACE.length();
    
    // Position 7 is just after "PALTER ", e.g. "PALTER CDISP=..." becomes "PALTER RDR,CDISP=...";
    // the trailing comma left by the last part stays in the echo.
    if(queue==PALTERService.QueueType.RDR) { // PALTER on RDR queue
      commandString.insert(queueNamePos, "RDR"+COMMA); //PALTER RDR,
      List<JobInput> jobInputs = palterService.alterRDRQueue(currentDisp,cname,cclass,new_class,newDisp);
      genResponse(response,jobInputs.size(),commandString.toString());
      
    } else { // PALTER on LST or PUN queue
      
      if(queue==PALTERService.QueueType.LST) {
        commandString.insert(queueNamePos, PALTERService.QueueType.LST.name()+COMMA); //PALTER LST,
      } else if(queue==PALTERService.QueueType.PUN) {
        commandString.insert(queueNamePos, PALTERService.QueueType.PUN.name()+COMMA); //PALTER PUN,
      }

      String cpri = request.getParameter("cpri");
      // Priorities are echoed only when they parse as integers; null or text is dropped, and the
      // same parse is repeated for the service call.
      if(tryParseToInt(cpri)!=null) {
        commandString.append("CPRI="+cpri).append(COMMA);
      }
      
      String new_pri = request.getParameter("new_pri");
      if(tryParseToInt(new_pri)!=null) {
        commandString.append("PRI="+new_pri).append(COMMA);
      }
      
      String new_dest = request.getParameter("new_dest");
      if(!isNullOrEmpty(new_dest)) {
        commandString.append("DEST="+new_dest).append(COMMA);
      } else {
        new_dest = null;
      }
      
      // Unlike the RDR path, dispositions go to the service as strings here and priorities as an
      // Integer or null.
      List<JobOutput.StepAssign> stepAssigns = palterService.alterQueue(queue,cname,cclass,currentDisp.toString(),tryParseToInt(cpri),new_dispString,new_class,tryParseToInt(new_pri),new_dest);
      genResponse(response,stepAssigns.size(),commandString.toString());
    }
  }

  private static void genResponse(HttpServletResponse response, int size, String command) {

    String service = "PALTER";

    response.setContentType("text/xml");
    response.setStatus(HttpServletResponse.SC_OK);

    try {

      PrintWriter out = response.getWriter();

      out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");

      out.println("<" + service + "response " + "timestamp" + "=\""
          + EBP.getTimestamp(null) + "\""
          + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
          + " xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
      
      // A count of zero gives a fixed message instead of the echoed command.
      if(size>0) {
        out.println("<" + "result" + ">" +size+" ENTRIES PROCESSED BY "+escapeXml(command)+"</" + "result" + ">");
      } else {
        out.println("<" + "result" + ">" +"1R88I NOTHING TO ALTER"+"</" + "result" + ">");
      }
      
      out.println("</" + service + "response" + ">");

    } catch (IOException e) {

      // A failure to get the writer is only logged, so the status and content type already set are
      // all the client receives.
      EBP.log(true, "HCI004S",
          new Object[] { "EBP Internal Error - error during generation of servlet response" });
    }
  }
  
  // the command echoes request parameters, so markup characters are escaped
  private static String escapeXml(String value) {
    // & is replaced first so the ampersands of the entities added afterwards are not escaped
    // again.
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
  
  private boolean isNullOrEmpty(String value) {
    if(value==null || value.trim().isEmpty()) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Integer.parseInt also throws NumberFormatException on null, so null input returns null as
   * well.
   */
  private Integer tryParseToInt(String value) {
    try
    {
      return Integer.parseInt(value);
    } 
    catch (NumberFormatException nfe)
    {
        return null;
    }
  }
  
}
