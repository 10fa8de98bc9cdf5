/*
 * Handles a multipart upload of a job class name and a file of assignment statements. All parts
 * are read first. Requests are rejected if the class is missing, the file has no lines, the class
 * is unknown or the class is not of type JCS. The lines are then parsed, each accepted statement
 * is written as a configuration property under the uploading user's name, and an XML reply lists
 * the accepted statements and the lines the parser could not use.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.MultipartConfig;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 *This servlet allows to upload permanent assignments for a JCS job class from an uploaded file
 */
@MultipartConfig
public class PermanentAssignmentUploadServlet extends HttpServlet {
	/**
	 * Start of every stored key; addToConfig appends the class and the logical unit name, so class
	 * ABC with unit SYS005 gives "permanentAssgn.ABC.SYS005".
	 */
	public static final String EBP_PERMANENT_ASSIGN_PREFIX = "permanentAssgn.";
	/**
	 * servlet request handler, used for uploading the assign statements
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Passed on to addToConfig as the user under whom each property is set.
		String userName = APIUtils.getAuthorizedUser(request);
		String className=null;
		List<String> parseFileLines = new ArrayList<String>();
		// Parts with other names are ignored; if two parts share a name, the later one replaces
		// the earlier value.
		for(Part part: request.getParts()) {
			String name = part.getName();
			if(name.equals("file")) {
				parseFileLines = parseInputStream(part);
			}
			else if(name.equals("class")) {
				try {
				   // Only the first line of the class part is used, upper-cased; an empty part
				   // makes get(0) throw, and that is handled the same as a missing class.
				   className = parseInputStream(part).get(0).toUpperCase();
				}
				catch(Exception e) {
					className=null;
				}
				 
			}
		
		}
		EBP.ParmsDict values = new EBP.ParmsDict();
		// The class is checked before the file, so a request missing both reports HCI703E.
		if(className==null) {
			EBP.log(values, "HCI703E", "class");
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		// Blank lines survive as empty strings, so a file of only blank lines still passes this
		// check.
		if(parseFileLines.isEmpty()) {
			EBP.log(values, "HCI001E", "No file found or is empty");
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		JobClass jobClassInSystem = EBP.getJobClass(className);
		if(jobClassInSystem==null) {
			EBP.log(values, "HCI706E", className);
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		// The comparison is case-sensitive: a class whose type reads "jcs" is rejected.
		if(!jobClassInSystem.getJobType().equals("JCS")) {
			EBP.log(values, "HCI722E", "JCS", className);
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		//parsing the new assign statements
		AssignStatementParser parser = new AssignStatementParser(parseFileLines);
		// Must run before the two lists below are read, since parse fills acceptedAssignCards and
		// unparsableLines.
		parser.parse();
		addToConfig(className, parser.acceptedAssignCards, userName);
		genResponse(response, parser.unparsableLines, parser.acceptedAssignCards);
		
	}
	/**
	 * accept the new statements in the configuration
	 * @param className
	 * @param successfulyParsedAssignCards
	 * @param userName
	 */
	private void addToConfig(String className, List<AssignStatementParser.AssignCard> successfulyParsedAssignCards, String userName) {
		for(AssignStatementParser.AssignCard assgnCard: successfulyParsedAssignCards) {
			// Example: class ABC and unit SYS005 give the key "permanentAssgn.ABC.SYS005".
			String propertyKey = EBP_PERMANENT_ASSIGN_PREFIX+className+"."+assgnCard.logicalUnitName;
			EBPConfig.setPropertyString(propertyKey, assgnCard.assignStatement,userName);
		}
		
	}
	/**
	 * generate the servlet response
	 * @param response
	 * @param unparsableLines
	 * @param successfullyParsedAssignCards
	 */
	private static void genResponse(HttpServletResponse response, List<String> unparsableLines,List<AssignStatementParser.AssignCard> successfullyParsedAssignCards) {
		String service = "PermanentAssignmentUploadServlet";
		response.setContentType("text/xml");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			PrintWriter out = response.getWriter();
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			out.println("<" + service + "response timestamp=\"" + EBP.getTimestamp(null) + "\""
					+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"ebp.xsd\">");
			// Both counts are written even when zero; the element lists below appear only when
			// they are non-empty.
			out.println("<result>"+"Result of the parsing was: "+successfullyParsedAssignCards.size()+" were successfully applied and "+unparsableLines.size()+" unsuccessfuly parsed"+"</result>");
			if(!successfullyParsedAssignCards.isEmpty()) {
				out.println("<succesfullyParsed>");
				for(AssignStatementParser.AssignCard assgnCard:successfullyParsedAssignCards) {
					// Statements are escaped because they come straight from the upload and may
					// contain markup characters.
					out.println("<succesfullyParsedLine>"+escapeXml(assgnCard.assignStatement)+"</succesfullyParsedLine>");
				}
				out.println("</succesfullyParsed>");
			}
			
			if(!unparsableLines.isEmpty()) {
				out.println("<unsupported>");
				for(String line: unparsableLines) {
					out.println("<errorLine>"+escapeXml(line)+"</errorLine>");
				}
				out.println("</unsupported>");
			}
			out.println("</" + service + "response>");

		} catch (IOException e) {
			EBP.log(true, "HCI004S", "EBP Internal Error - error during generation of servlet response");
		}
	}
	/**
	 * encode a text value for use as XML element content
	 * @param text
	 * @return the encoded text, or null if text is null
	 */
	private static String escapeXml(String text) {
		// A null result is printed by the callers' string concatenation as the text "null".
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Only the five XML special characters are replaced; for example "A<B & 'C'" becomes
			// "A&lt;B &amp; &apos;C&apos;".
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * construct a list from the uploaded file
	 * @param part
	 * @return the trimmed lines of the part
	 * @throws IOException
	 */
	private List<String> parseInputStream(Part part) throws IOException{
		List<String> lines = new ArrayList<>();
		// The reader uses the platform default charset, since none is given.
		try(InputStreamReader isr = new InputStreamReader(part.getInputStream())){
			if(isr !=null) {
				try(BufferedReader reader = new BufferedReader(isr)){
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						// Each line is trimmed, so leading and trailing spaces never reach the
						// parser or the class name.
						lines.add(line.trim());
					}
				}
			}
		}
		return lines;
	}
}
