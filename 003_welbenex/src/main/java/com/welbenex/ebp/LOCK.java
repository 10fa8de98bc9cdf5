/*
 * Handles LOCK requests: it checks the optional lock parameters and, for PUT or POST, merges more
 * parameters from an XML body into reply. It then passes reply and the caller's name to
 * EBPPlex.Response and writes reply as a "lock" XML document.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

/**
 * This servlet performs the LOCK service, using the servlet API.
 */

public class LOCK extends HttpServlet {

	private static final Pattern DataTypeURL    = Pattern.compile("https*://[a-z0-9-_./:]+");
	private static final Pattern DataTypeOper   = Pattern.compile("(HELO|CHEK|LOCK|UNLK|LIST|GDAY)");
	private static final Pattern DataTypeYesNo  = Pattern.compile("(yes|no)");
	private static final Pattern DataTypeLockInfo  = Pattern.compile("(EXC|SHR)");
	/**
	 * Five digits with no leading zero, so 10000 to 99999.
	 */
	private static final Pattern DataTypeJobID  = Pattern.compile("[1-9][0-9]{4}");
	private static final Pattern DataTypeJobName  = Pattern.compile("[A-Z][A-Z0-9]*");
	
	private static final long serialVersionUID = 1003L;

	private static final String	REQPARMS[] = { };
	private static final Pattern		REQDATATYPES[] = { };
	/**
	 * The last entry is written as a regular expression for names starting with "dsn_", and its
	 * pattern accepts EXC or SHR.
	 */
	private static final String	OPTPARMS[] = { "oper", "from", "to", "jobid", "jobname", "top1", "top2", "proxy", "^dsn_[a-zA-Z0-9_]+$" };
	private static final Pattern		OPTDATATYPES[] = { DataTypeOper, DataTypeURL, DataTypeURL, DataTypeJobID, DataTypeJobName, DataTypeURL, DataTypeURL, DataTypeYesNo, DataTypeLockInfo };
	private static final String	OPTDEFAULTS[] = { };

	/**
	 * HTTP service entry point.
	 */
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
		// The user is read from the request before validation and is passed to EBPPlex.Response
		// later.
		String userName = APIUtils.getAuthorizedUser(request);
		
		EBP.ParmsDict reply = new EBP.ParmsDict();

		if( EBPJavax.checkAll(request, EBP.Services.LOCK, REQPARMS,REQDATATYPES,OPTPARMS,OPTDATATYPES,OPTDEFAULTS, reply) ) {
			
			EBPJavax.genError(response, request.getRequestURI(), reply);
			return;
		}

		// For PUT and POST the body is parsed as XML properties limited to OPTPARMS and added to
		// reply; a true return aborts with an IOException.
		if(     (request.getMethod().equalsIgnoreCase("PUT") ||
				request.getMethod().equalsIgnoreCase("POST")) &&
				EBPJavax.parseXmlPropertyStream(
						new InputStreamReader(request.getInputStream()),
						OPTPARMS,
						reply) == true) {

			throw new IOException("HTTP connection");
		}

		EBPPlex.Response(reply, userName);

		EBPJavax.genXMLDocument("lock", response, reply, false);
	}
}
