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
 * The STOP services allow stopping of an initiator
 *
 */
public class STOP extends HttpServlet {
	Logger log = LoggerFactory.getLogger(STOP.class);

	private static final long serialVersionUID = 1007L;

	// required parameters in this order in URI
	private final static String[] REQPARMS = { "class" };
	// reg pattern that each required parameter must satisfy
	private final static Pattern[] REQDATATYPES = { Pattern.compile("[A-Za-z0-9,]+" ) };

	// name of optional parameters in this order in URI
	private final static String[] OPTPARMS = { "n", "initiator"};
	// reg pattern that each optional parameter must satisfy
	private final static Pattern[] OPTDATATYPES = { Pattern.compile("[0-9]{1,2}" ),
			Pattern.compile("[0-9]*" ) };
	// default value if not specified, correspond 1:1 with OPTPARMS
	private final static String[] OPTDEFAULTS = { "1", "0" };

	/**
	 * Stops some number (n) of initiators for a class.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// class takes letters, digits and commas; n is 0 to 99, default 1; initiator is digits
		// only, default "0".
		EBP.ParmsDict values = new EBP.ParmsDict();

		// check for parameters
		if (EBPJavax.checkAll(request, EBP.Services.STOP, REQPARMS, REQDATATYPES, OPTPARMS,
				OPTDATATYPES, OPTDEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		try {

			// stopInitiator returns true when it failed. Unlike START, no message is logged here,
			// so the error document is built from values as they stand.
			if (EBP.stopInitiator(values)) {
				EBPJavax.genError(response, request.getRequestURI(), values);
				return;
			}
		}
		catch (Exception e) {
			// Any exception becomes an error document with code STOP, and the message may be null.
			String msg = e.getLocalizedMessage();
			values.put("message", msg);
			values.put("code", "STOP");
			log.error(msg,e);
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}

		// formulate response XML
		EBPJavax.genXMLDocument("stop", response, values, true);
	}
}
