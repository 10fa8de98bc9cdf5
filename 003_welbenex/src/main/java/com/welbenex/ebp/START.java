package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The START services allow an initiator to be started
 *
 */
public class START extends HttpServlet {
	Logger log = LoggerFactory.getLogger(START.class);

	private static final long serialVersionUID = 1006L;

	// required parameters in this order in URI
	private final static String[] REQPARMS = { "class" };
	// reg pattern that each required parameter must satisfy
	private final static Pattern[] REQDATATYPES = { Pattern.compile("[a-zA-Z0-9,]+") };

	// name of optional parameters in this order in URI
	private final static String[] OPTPARMS = { "n", "startat", "stopat"  };

	// reg pattern that each optional parameter must satisfy
	private final static Pattern[] OPTDATATYPES = {
			Pattern.compile("[0-9]{1,2}" ),
				Pattern.compile("20[1-3][0-9]-[0-1][0-9]-[0-3][0-9]T[0-2][0-9]:[0-5][0-9]:[0-5][0-9]" ),
				Pattern.compile("20[1-3][0-9]-[0-1][0-9]-[0-3][0-9]T[0-2][0-9]:[0-5][0-9]:[0-5][0-9]") };

	// default value if not specified, correspond 1:1 with OPTPARMS
	private final static String[] OPTDEFAULTS = { "1",
			EBP.getTimestamp(null),
			"2063-04-05T22:00:00" }; // Arbitrary really far into the future for stopat

	/**
	 * Starts some number (n) of initiators for a class.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// class takes letters, digits and commas; n is 0 to 99, default 1. startat and stopat are
		// checked only for the shape yyyy-MM-ddTHH:mm:ss. The startat default is taken once, when
		// the class loads, not per request.
		EBP.ParmsDict values = new EBP.ParmsDict();

		// check for required parameters
		if (EBPJavax.checkAll(request, EBP.Services.START, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES,
				OPTDEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		try {

			// startInitiator returns true when it failed; the class is logged in upper case.
			if (EBP.startInitiator(values)) {
				EBP.log(values, "HCI706E", new Object[]{values.get("class").toUpperCase()});
				EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
		}
		catch (Exception e) {
			// Any exception becomes an error document with code START, and the message may be
			// null.
			String msg = e.getLocalizedMessage();
			values.put("message", msg);
			values.put("code", "START");
			log.error(msg,e);
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// formulate response XML
		EBPJavax.genXMLDocument("start", response, values, true);
	}
}
