package com.welbenex.ebp;

import com.welbenex.api.utils.WebXmlParser;
import com.welbenex.ecc.HCILicensing;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* Utility class for things like generating Javax XML Documents
 * 
 * ------------------
 * Design decisions:
 * ------------------
 * Because it imports jakarta.servlet.* packages, the classes referenced here may not be available in all
 * environments.  Therefore, put only things related to the XML and Servlet API in this class.
 * 
 * Also, there is lots of recycling opportunity within this class, very little outside it.
 */
public class EBPJavax {
	private static final Pattern _pastTense = Pattern.compile("^.*[aeiouy][^aeiouyl]");

	public static String getLocaleMessage(String name, HttpServletRequest request) {
		return EBP.getLocaleMessage(name, request.getLocale());
	}
	
	private static String joinAllParms(String[] required, String[] optional, String[] defaults, EBP.ParmsDict values) {
		String allParms = "";
		String nextcomma = "";
		String thecomma = ", ";
		if(values != null) {
			Enumeration<String> parms = values.keys();
			while(parms.hasMoreElements()) {
				String aParm = parms.nextElement();
				for(int i=0; i<required.length; i++) {
					boolean isRegEx = required[i].charAt(0) == '^';
					if(isRegEx == false && aParm.equalsIgnoreCase(required[i]) || isRegEx && Pattern.matches(required[i], aParm)) {
						String valueSupplied = values.get(aParm);
						if(valueSupplied == null || valueSupplied.isEmpty()) {
							allParms += nextcomma + aParm + "=null";  // if something was found, but the value is either null or empty, show it as null
							nextcomma = thecomma;
						}
						else {
							allParms += nextcomma + aParm + "=" + valueSupplied;  // otherwise, use what was specified by the user
							nextcomma = thecomma;
						}
					}
				}
				for(int i=0; i<optional.length; i++) {
					boolean isRegEx = optional[i].charAt(0) == '^';
					if(isRegEx == false && aParm.equalsIgnoreCase(optional[i]) || isRegEx && Pattern.matches(optional[i], aParm)) {
						String valueSupplied = values.get(aParm);
						if(valueSupplied == null || valueSupplied.isEmpty()) {
							if(i < defaults.length && defaults[i] != null && defaults[i].isEmpty() == false) {
								allParms += nextcomma + aParm + "=" + defaults[i];  // if something was found, but the value is either null or empty, use the default (if there is one)
								nextcomma = thecomma;
							}
						}
						else {
							allParms += nextcomma + aParm + "=" + valueSupplied;  // otherwise, use what was specified by the user
							nextcomma = thecomma;
						}
					}
				}
			}
		}
		else {
			for(int i=0; i<required.length; i++) {
				allParms += nextcomma + required[i];
				nextcomma = thecomma;
			}
			for(int i=0; i<optional.length; i++) {
				allParms += nextcomma + "[" + optional[i] + "]";
				nextcomma = thecomma;
			}
		}
		return allParms;
	}
	
	public static boolean checkAll(HttpServletRequest request, EBP.Services service, String[] required, Pattern[] reqdatatypes, String[] optional, Pattern[] optdatatypes,  String[] defaults, EBP.ParmsDict values) {
		
		///////////////////////////////////////////////////////////////////////
		// For each supported EBP service, check the following:
		//  - Is the service supported/functional in this environment?
		//  - Is this user allowed to use this service in this environment?
		///////////////////////////////////////////////////////////////////////
		Principal user = request.getUserPrincipal();

		if(user != null) {
			String userName = user.getName();
			List<String> urlPatterns = new ArrayList<String>();
			List<String> userGroups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());
			if(userGroups != null && userGroups.isEmpty() == false) {
				urlPatterns = WebXmlParser.getUrlPatternsForRoles(userGroups);
			}
			if(userName != null && userName.isEmpty() == false) {
				values.put("SYSUID", userName);
			}
			if(request.isUserInRole(EBP.USERROLE)) {     // This is a user, possibly also an administrator
				if(request.isUserInRole(EBP.ADMINROLE)) {
					values.put("SYSGID", EBP.USERROLE + "," + EBP.ADMINROLE);
				} else {
					values.put("SYSGID", EBP.USERROLE);
				}
			} else if(request.isUserInRole(EBP.ADMINROLE)) {  // This is an administrator only
				values.put("SYSGID", EBP.ADMINROLE);
			}


		switch(service) {
			case DEFINE:
			case UNDEFINE:
			case START:
			case STOP:
			case QUIESCE:
			case LOCK:
			case BACKUP:
				if(EBP.DemoMode) {
					values.put("code", "HCI800E");
					values.put("message", EBP.log(values, "HCI800E", new Object[0])); // HCI800E "This action is not available in this demonstration mode installation." 
					return true;
				} else if((service == EBP.Services.QUIESCE && urlPatterns.contains("/quiesce") == false) ||
						  (service == EBP.Services.LOCK && urlPatterns.contains("/lock") == false) ||
						  (service == EBP.Services.BACKUP && urlPatterns.contains("/backup") == false)) {
						EBP.log(values, "HCI830S", new Object[]{userName, EBP.ADMINROLE}); // HCI830S User {0} is not authorized to use this service.  Requires Group {1}.
						return true;
				}
				break;
			case CHECKPOINT:
			case RESTART:
			case SUBMIT:
			case CANCEL:
			case PURGE:
				if((service == EBP.Services.CHECKPOINT && urlPatterns.contains("/checkpoint") == false) ||
						  (service == EBP.Services.RESTART && urlPatterns.contains("/restart") == false) ||
						  (service == EBP.Services.SUBMIT && urlPatterns.contains("/api/job/submit") == false) ||
						  (service == EBP.Services.CANCEL && urlPatterns.contains("/cancel") == false) ||
						  (service == EBP.Services.PURGE && urlPatterns.contains("/purge") == false)) {
						EBP.log(values, "HCI830S", new Object[]{userName, EBP.USERROLE}); // HCI830S User {0} is not authorized to use this service.  Requires Group {1}.
						return true;
				}
				break;
			case CONSOLE:
			case CONFIG:
			case LIST:
				if((service == EBP.Services.CONSOLE && urlPatterns.contains("/console") == false) ||
						  (service == EBP.Services.CONFIG && urlPatterns.contains("/config") == false) ||
						  (service == EBP.Services.LIST && urlPatterns.contains("/list") == false)) {
						EBP.log(values, "HCI830S", new Object[]{userName, EBP.USERROLE + " or " + EBP.ADMINROLE}); // HCI830S User {0} is not authorized to use this service.  Requires Group {1}.
						return true;
				}
				break;
		} // switch
		}
		else {
			/* Allow anonymous access on a non-secured instance, except for services blocked in demo mode */
			
			switch(service) {
			case DEFINE:
			case UNDEFINE:
			case START:
			case STOP:
			case QUIESCE:
			case LOCK:
			case BACKUP:
				if(EBP.DemoMode) {
					values.put("code", "HCI800E");
					values.put("message", EBP.log(values, "HCI800E", new Object[0])); // HCI800E "This action is not available in this demonstration mode installation." 
					return true;
				}
			}
		}
		
		///////////////////////////////////////////////////////////////////////////////
		// For each supported EBP service, check the parameter list passed by the caller
		///////////////////////////////////////////////////////////////////////////////
		Enumeration<String> parms = request.getParameterNames();
		int requiredcount = 0;
		
		if(EBP.DemoMode == false) {
			String licenseCheckResult = EBP.delink(Scheduler.checkSubscription());
			if(licenseCheckResult != null) {
				EBP.log(values, "HCI801S", new Object[]{licenseCheckResult});
				if(licenseCheckResult.equals(EBP.firstLicCheckErrorMessage)) {
					EBP.log(values, "HCI801S", new Object[]{"See log for more info."}); // repeat for client without repeating too many times to the log
				}
				else {
					if(EBP.firstLicCheckErrorMessage == null) {
						if( HCILicensing.licenseFileFound != null )
							EBP.log(true, "HCI801S", new Object[]{"License Used: " + HCILicensing.licenseFileFound});
						if(HCILicensing.searchPaths != null) {
							for(String aPath : HCILicensing.searchPaths) {
								String reason;
								File f = new File(aPath);
								if(f.exists() == false) reason = " (does not exist)";
								else if(f.canRead() == false) reason = " (is not readable)";
								else if(f.canWrite() == false) reason = " (is not writable)";
								else reason = " (invalid or expired subscription or cloud license used outside of instances managed by https://cloud.vendor.example)";
								EBP.log(true, "HCI801S", new Object[]{"License Checked: " + aPath + reason});
							}
						}
					}
					EBP.firstLicCheckErrorMessage = licenseCheckResult;
				}
				return true;
			}
		}
		
		while(parms.hasMoreElements()) {
			boolean found = false;
			String aParm = parms.nextElement();
			for(int i=0; i<required.length; i++) {
				boolean isRegEx = required[i].charAt(0) == '^';
				if(isRegEx == false && aParm.equalsIgnoreCase(required[i]) || isRegEx && Pattern.matches(required[i], aParm)) {
					String value = request.getParameter(aParm);
					if(!value.isEmpty()) {
						value = value.trim();
						if(!value.isEmpty() && i < reqdatatypes.length && reqdatatypes[i] != null && reqdatatypes[i].matcher(value).matches() == false) {
							EBP.log(values, "HCI701E", new Object[]{aParm, reqdatatypes[i].pattern()});
							return true;
						}
						found = true;
						values.put(aParm, value);
						requiredcount++;
						break;
					}
					else break;
				}
			}		
			if(!found) {
				for(int i=0; i<optional.length; i++) {
					boolean isRegEx = optional[i].charAt(0) == '^';
					if(isRegEx == false && aParm.equalsIgnoreCase(optional[i]) || isRegEx && Pattern.matches(optional[i], aParm)) {
						found = true;
						String value = request.getParameter(aParm);
						if(!value.isEmpty()) {
							try {
								value = URLDecoder.decode(value, "UTF-8").trim();
							}
							catch(UnsupportedEncodingException e) {
								
							}
							if(!value.isEmpty() && i < optdatatypes.length && optdatatypes[i] != null && optdatatypes[i].matcher(value).matches() == false) {
								EBP.log(values, "HCI701E", new Object[]{aParm, optdatatypes[i].pattern()});
								return true;
							}
							values.put(aParm, value);
						}
						else if(service.equals(EBP.Services.LIST)) { // for list, keep empty values
							values.put(aParm, "");
						}
						break;
					}
				}
			}
			if(!found && !aParm.equals("timestamp")) {
				EBP.log(values, "HCI702E", new Object[]{aParm, joinAllParms(required, optional, defaults, null)});
				return true;
			}
		}
		
		if(requiredcount != required.length) {
			EBP.log(values, "HCI703E", new Object[]{joinAllParms(required, optional, defaults, null)});
			return true;
		}
		
		// expose job properties as system properties, once all parameters passed and only for a user who may change the configuration
		boolean mayConfigure = values.get("SYSUID") == null || values.get("SYSGID") != null && values.get("SYSGID").contains(EBP.ADMINROLE);
		for(String aParm : values.allKeys()) {
			if(mayConfigure && aParm.startsWith("dcb.") && !aParm.endsWith(".help")) System.setProperty(aParm.substring(4), values.get(aParm));
		}
		
		for(int i=0; i<optional.length; i++) {
			if(i < defaults.length && defaults[i] != null && defaults[i].isEmpty() == false && values.containsKey(optional[i]) == false) {
				values.put(optional[i], defaults[i]);
			}
		}
		
		String[] urilist = request.getRequestURI().split("/");
		String req = urilist[urilist.length - 1];
		if(req.equals("console") == false) {
			EBP.log(true, "HCI005D", new Object[]{req, joinAllParms(required, optional, defaults, values)});
		}
		return false;
	}
	
	// Generate an HTTP error code with the supplied parameters
	public static void genError(HttpServletResponse response, String requestURI, EBP.ParmsDict xmltags) {
	
		String[] paths = requestURI.split("/");
		String service = paths[paths.length - 1];
		String statcodestr = xmltags.get("statcode");
		String msgcodestr = xmltags.get("code");
		String messagestr = xmltags.get("message");
	
		response.setContentType("text/xml");
	
		if(statcodestr != null) {
			try {
				response.setStatus(Integer.parseInt(statcodestr));
			}
			catch(Exception e) {
				statcodestr = "500";
				response.setStatus(500);
			}
		}
		else {
			statcodestr = "200";
			response.setStatus(200);
		}
		if(msgcodestr == null || messagestr == null) {
			msgcodestr = "HCI003S";
			messagestr = "EBP Internal Error - unknown error";
		}
		try {
			PrintWriter out =  response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<" + service + "response timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
			out.println("<error status=\"" + statcodestr + "\" code=\"" + msgcodestr + "\">" + messagestr + "</error>");
			out.println("</" + service + "response>");
		} catch (IOException e) {
			EBP.log(true, "HCI004S", new Object[]{"EBP Internal Error - error during generation of servlet response"});
		}
	}	
	
    private static class KeyComparator implements Comparator<String> {
    	public KeyComparator() {
    		
    	}
		@Override
		public int compare(String o1, String o2) {
			// Any fields enclosed in ~ will have multiples of the previous field name.
			// We strip out these tildes so that the records sort by their inner name
			if(o1.length() > 1 && o1.charAt(0) == '~')
				o1 = o1.substring(1,o1.length()-1);
			if(o2.length() > 1 && o2.charAt(0) == '~')
				o2 = o2.substring(1,o2.length()-1);			
			return o1.compareTo(o2);
		}		
    }
    
	public static void genXMLDocument(String servicename, HttpServletResponse response, EBP.ParmsDict values, boolean escape) throws IOException {
		genXMLDocument(servicename, response, values, "text/xml", escape);
	}
	
	// Generate an XML response document from the supplied values
	public static void genXMLDocument(String servicename, HttpServletResponse response, EBP.ParmsDict values, String saveAs, boolean escape) throws IOException {
		
		KeyComparator kc = new KeyComparator(); // strip tildes so multiple properties with different values are dumped in the order of the tildes
        TreeSet<String> sortedKeys = new TreeSet<String>(kc);	
        
        HashMap<String, LinkedList<String>> attrDict = new HashMap<String, LinkedList<String>>();
        String val;
        String tag;
        String attrOrSubkey;
        
		// Ensure that keys are sorted correctly regardless of the order in which they were entered in the hashtable
		Enumeration<String> parms = values.keys();
		while(parms.hasMoreElements()) {
			val = parms.nextElement();
			int lastDot = val.lastIndexOf('.');
			int firstDot = val.indexOf('.');
			if(val.startsWith("dcb.") && !val.endsWith(".help")) lastDot = firstDot;  // Special case for custom JCL keywords sourced from the DCB array.
			if(lastDot > 0) { // this is a name that contains attributes in it
				tag = val.substring(0, lastDot);  
				attrOrSubkey = val.substring(lastDot+1);
				if(attrOrSubkey.equals("help") || lastDot != firstDot) { // help entries and multi-dot names are attributes of their tag; other single-dot names are elements in their own right
					if(attrDict.containsKey(tag)) {
						attrDict.get(tag).add(attrOrSubkey);
					}
					else {
						LinkedList<String> lls = new LinkedList<String>();
						lls.add(attrOrSubkey);
						attrDict.put(tag, lls);
					}
				}
				else sortedKeys.add(val);
			}
			else sortedKeys.add(val);
		}
		
		String responsepacket = servicename + "response";
		String contentname = servicename;
		if(_pastTense.matcher(servicename).matches())
			contentname += contentname.substring(contentname.length()-1) + "ed"; // stop -> stopped
		else if(contentname.substring(contentname.length()-1).equals("e"))
			contentname += "d"; // close -> closed
		else
			contentname += "ed";
		
		boolean partial = saveAs.contains("EBP-backup"); // special case: backups omit the closing response tag
		
		boolean attachment = saveAs.contains(";filename="); // if saveAs contains a filename, instruct the browser to download the desired mime type (such as text/plain) as an attachment
		if(attachment) {
			response.setHeader("Content-Disposition", "attachment" + saveAs.substring(saveAs.indexOf(";filename=")).replace(':', '-')); // colons in the filename are replaced
			saveAs = saveAs.substring(0,saveAs.indexOf(";filename="));
		}
		
		response.setContentType(saveAs);
	
		PrintWriter out =  response.getWriter();
		
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		out.println("<" + responsepacket + " timestamp=\"" + EBP.getTimestamp(null) + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
		out.println("<" + contentname + ">");
		String[] subvalues;
		for(String name : sortedKeys) {
			String value = values.get(name);
			if(escape) {  // If escape=false, the data is expected to be clean already
				if(value.indexOf('<') >= 0 || value.indexOf('>') >= 0 || value.indexOf('&') >= 0 || value.indexOf('+') >= 0 || value.indexOf('=') >= 0 || value.indexOf('\n') >= 0)
					value = "<![CDATA[" + value + "]]>";
			}
			int subkeyidx = name.indexOf('.');
			String endTagName;
			String startTagAndSubKey;
			if(subkeyidx > 0) {
				startTagAndSubKey = endTagName = name.substring(0,subkeyidx);
				if(startTagAndSubKey.equals("parmlib") || startTagAndSubKey.equals("alias") || startTagAndSubKey.equals("dcb") || startTagAndSubKey.equals("rac") || startTagAndSubKey.equals("stdlblvsam") || startTagAndSubKey.equals("stdlblseq")) startTagAndSubKey += " name=\"" + name.substring(subkeyidx+1) +"\"";
				else if(startTagAndSubKey.equals("classlib") || startTagAndSubKey.equals("datalib") || startTagAndSubKey.equals("jcllib") || startTagAndSubKey.equals("systemlib")) startTagAndSubKey += " n=\"" + name.substring(subkeyidx+1) + "\"";
				else if (startTagAndSubKey.equals("line")) startTagAndSubKey += " id=\"" + name.substring(subkeyidx+1) + "\"";
				else startTagAndSubKey += " class=\"" + name.substring(subkeyidx+1) +"\"";
			}
			else {
			    endTagName = name;	
			    startTagAndSubKey = name;
			}
			if(value.length() > 1 && value.charAt(0) == '~') { // special case to enable multiple values for a repeating field
				String repeat;
				// Names ending in 'ses' drop "es" for the repeated element, e.g. processes -> process
				if(name.endsWith("ses")) repeat = name.substring(0,name.length()-2);
				else repeat = name.substring(0,name.length()-1);
				if(attrDict.containsKey(name)) {
					out.print("<" + startTagAndSubKey);
					LinkedList<String> lls = attrDict.get(name); // name takes precedence to endTagName here because of attributes
					ListIterator<String> llsi = lls.listIterator();
					String attr;
					while(llsi.hasNext()) {
						attr = llsi.next();
						out.print(" " + attr + "=\"" + values.get(name + "." + attr) + "\"");
					}
					out.println(">");
				}
				else out.println("<" + startTagAndSubKey + ">"); // name takes precedence to tag/endTagName here because of attributes
				subvalues = value.split("~");
				for(int i=1; i<subvalues.length; i++) {
					if(startTagAndSubKey.equals("jobsdesc")) {  // print multiple jobdesc values without attributes
						JobInput jiObj = EBP.inputQueue.get(Integer.valueOf(subvalues[i]));
						out.println("<jobdesc>" + jiObj.reprString() + "</jobdesc>");
					}
					else out.println("<" + repeat + ">" + subvalues[i] + "</" + repeat + ">"); // print multiple values
				}
				out.println("</" + endTagName + ">");
			}
			else {
				if(attrDict.containsKey(name)) {
					out.print("<" + startTagAndSubKey);
					LinkedList<String> lls = attrDict.get(name);
					ListIterator<String> llsi = lls.listIterator();
					String attr;
					while(llsi.hasNext()) {
						attr = llsi.next();
						out.print(" " + attr + "=\"" + values.get(name + "." + attr) + "\"");
					}
					out.println(">" + value + "</" + endTagName + ">");
				}
				else out.println("<" + startTagAndSubKey + ">" + value + "</" + endTagName + ">");
			}			
		}
		out.println("</" + contentname + ">");
		if(partial == false) out.println("</" + responsepacket + ">");
	}
	
	public static void genTextDocument(HttpServletResponse response, InputStream copy) {
		response.setContentType("text/plain");
	    response.setCharacterEncoding(EBPConfig.getDefaultJobCharset().name()); // not done by default
		ServletOutputStream out;
		try {
			out = response.getOutputStream();
			byte[] buffer = new byte[1024]; 
			int n = 0; 
			while (n != -1) { 
				out.write(buffer, 0, n); 
				n = copy.read(buffer); 
			}
		} catch (IOException e) {
			
		}
	}
	
	public enum LoadXMLState {
		HEADERS,
		NOISE, // In between real contents of interest
		NAME,  // Scan the XML tag up to the first space
		BLANKBEFOREVALUE, // Move past =''
		VALUE, // Scan the quoted string value up to the last quote
		ATTRNAME, // Scan the XML attribute tag up to the first =
		ATTRVALUE // Scan the quoted string value up to the last quote
	}

	// This routine will inspect HTTP payload and return the payload to the caller, by stripping away the multipart MIME headers if any.
	public static InputStreamReader getReaderFromHTTPRequest(jakarta.servlet.http.HttpServletRequest request) {
		InputStreamReader isr = null;
        try {
	        Collection<Part> parts = request.getParts();
	        Part part;
	        if(parts.size() > 0) {
		        part = parts.iterator().next();
		        isr = new InputStreamReader(part.getInputStream());
	        }
	        else { // no parts: read the raw body
		        isr = new InputStreamReader(request.getInputStream());  // step 0: get the input to the HTTP-based web service request
		        int b0 = 0, b1 = 0, b2 = 0, b3 = 0;  // The last 4 bytes read, at any given time
				while (((b3 = isr.read()) > 0) && (b0 != 13 || b1 != 10 || b2 != 13 || b3 != 10)) { // search for CR-LF-CR-LF
					b0 = b1; // skip the multipart MIME headers at the front
					b1 = b2;
					b2 = b3;
				}
	        }
	    } catch (Exception e) { // e.g. parts are not available; fall back to the raw body
			try {
				isr = new InputStreamReader(request.getInputStream());
			} catch (IOException e1) {
				isr = null;
			}
		} 

        return isr;
	}
	
	private static String escapeQuotes(String in) {
        in = in.replace("\"", "\\\""); // properly escaped quotes so we can print matching start and end tags
        return in;
	}
	
	// Subdocs in tag patterns will NOT be cleaned.
	public static boolean parseXmlPropertyStream(Reader sis, final String[] tagPatterns, final EBP.ParmsDict values) {
		int b = 0;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Refuse external entities and external DTDs in the payload
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException | SAXException e) {
				// feature not supported by this parser
			}
		    SAXParser saxParser = factory.newSAXParser();
		    DefaultHandler handler = new DefaultHandler() {
		    	// Not MT-Safe
		    	StringBuilder elementValueBuilder  = new StringBuilder();
				String currentName = null;
				StringBuilder subdocValue = new StringBuilder();
				Attributes currentAttributes = null;
		    	TreeSet<String> tagTree = compile(tagPatterns);

		    	private TreeSet<String> compile(String[] tagPatterns) {
		    		TreeSet<String> sortedTags = null;
		    		// Extract the leading tag name, dropping an optional ^ and any trailing pattern text
		    		Pattern dePattern = Pattern.compile("\\^?([a-zA-Z][a-zA-Z0-9]+).*$");
		    		if(tagPatterns != null) {
			    		sortedTags = new TreeSet<String>();
			    		Matcher matcher;
			    		for(String aPattern : tagPatterns) { 
			    			matcher = dePattern.matcher(aPattern); 
			    			if(matcher.matches()) {
			    				sortedTags.add(matcher.group(1));
			    			}
			    		}
		    		}
					// The tags are kept sorted for an efficient search
					return sortedTags;
		    	}
		    	
				private boolean isIn(String search) { // search tagTree, case-sensitive, for name of this XML tag
					return tagTree.contains(search);
				}
				
				int xmlNestLevel = 0; // 0 = outside any element, 1 = first level of nesting
				int xmlCaptureLevel = 100; // terribly high, or set to nest level of interesting tag
		    	
		    	@Override
		        public void startElement(String uri,
		                                 String localName,
		                                 String qName, 
		                                 Attributes attributes)
		            throws SAXException {
		    		xmlNestLevel ++;
					elementValueBuilder  = new StringBuilder(); // set once per start <tag> element, not for each value in it
		            if(xmlNestLevel <= xmlCaptureLevel && isIn(qName)) { // smart enough to capture tagged subdocuments w/Attrs
						currentName = qName;
						currentAttributes = attributes;
						subdocValue.setLength(0);
						xmlCaptureLevel = xmlNestLevel;
					}
					else if (xmlNestLevel > xmlCaptureLevel) { // process nested XML elements inside subdocument we want to capture
						subdocValue.append("<");
						subdocValue.append(qName);
						if(attributes.getLength() > 0) {
							subdocValue.append(" ");
							for(int i=0; i<attributes.getLength(); i++) {
								if(i > 0) subdocValue.append(" ");
								subdocValue.append(attributes.getQName(i));
								subdocValue.append("=\"");
								subdocValue.append(EBPJavax.escapeQuotes(attributes.getValue(i)));
								subdocValue.append("\"");
							}
						}
						subdocValue.append(">");
					}
		        }

		        @Override
		        public void endElement(String uri, 
		                               String localName, 
		                               String qName)
		                throws SAXException {
		            if(xmlNestLevel == xmlCaptureLevel) {
			            if(qName.equals(currentName)) {
				            if(subdocValue.length() > 0) {
				            	subdocValue.insert(0, ">");
				            	subdocValue.insert(0, currentName);
				            	subdocValue.insert(0, "<");
				            	subdocValue.append("</");
				            	subdocValue.append(currentName);
				            	subdocValue.append(">");
								values.put(currentName, subdocValue.toString());  // Store subdocument
								currentName = null; // Wait for next XML match before storing value
								subdocValue.setLength(0);
								xmlCaptureLevel = 100;
				            }
				            else {
					        	String name = currentName;
					        	if(currentAttributes != null) for(int i=0; i<currentAttributes.getLength(); i++) {
					        		if("name".equals(currentAttributes.getQName(i)) || "class".equals(currentAttributes.getQName(i)) || "n".equals(currentAttributes.getQName(i))) {
						        		name += "." + currentAttributes.getValue(i);
						        		break;
					        		}
					        	}
					        	// Note that attributes are not escaped with escapeXML().  Escaping issues are to be solved by the client, and only later if needed.
					        	if(currentAttributes != null) for(int i=0; i<currentAttributes.getLength(); i++) {  // store embedded XML attributes
					        		if(!"name".equals(currentAttributes.getQName(i)) && !"class".equals(currentAttributes.getQName(i)) && !"n".equals(currentAttributes.getQName(i)))  // exclude attributes we merged with the name of this PLIB
					        			values.put(name + "." + currentAttributes.getQName(i), EBPJavax.escapeQuotes(currentAttributes.getValue(i)));
					        	}
					        	values.put(name, elementValueBuilder.toString());   // Escaping issues are to be solved by the client, and only later if needed.
								currentName = null; // Wait for the next XML match before storing another value.
								xmlCaptureLevel = 100;
				            }
						}
		            }
		            else if(xmlNestLevel > xmlCaptureLevel) { // process nested XML elements inside subdocument we want to capture
						subdocValue.append(elementValueBuilder.toString()); // put the value in the subdocument
						subdocValue.append("</");
						subdocValue.append(qName);
						subdocValue.append(">");
		            }
		            
		            xmlNestLevel --;
		            elementValueBuilder = new StringBuilder();
				}

		        @Override
		        public void characters(char ch[],
		                               int start,
		                               int length)
		            throws SAXException {
		        	elementValueBuilder.append(EBPJavax.escapeQuotes(new String(ch, start, length).trim()));
		        }
		    };
		    StringBuilder payload = new StringBuilder();
		    char[] buf = new char[1024];
		    int n;
		    while((n = sis.read(buf)) != -1) payload.append(buf, 0, n);
		    sis = new StringReader(payload.toString()); // kept whole for the properties fallback
		    InputSource is = new InputSource(new StringReader(payload.toString()));
		    saxParser.parse(is, handler);
		} catch (IOException e) {
			return true; // error
		} catch (ParserConfigurationException e) {
			return true; // error
		} catch (SAXException e) {
			if(values.size() > 0) return false; // it was XML all along, but we're mistaken for using it in the handler
			try {
				while(((b = sis.read()) > 0) && b != '\n') { // Skip the --properties "dcb" line
					; // skip up to and including the newline character
				}
				Properties props = new Properties();
				try {
					props.load(sis);
				} catch (Exception f) {  // Did SAXException just mean we have a properties file?
					if(props.size() == 0) return true; // No, so report the error
				}
				Enumeration<Object> enumer = props.keys();
				Object keyObj;
				while(enumer.hasMoreElements()) {
					keyObj = enumer.nextElement();
					if(keyObj instanceof String && ((String) keyObj).startsWith("-") == false) {
						values.put("dcb." + (String) keyObj, props.getProperty((String) keyObj));
					}
				}
				return false;
			} catch (IOException g) {
				return true; // error
			}
		}
		return false;
	}
}
