package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The QUIESCE services makes sure no new job enters the input queue to be run. 
 *
 */
public class QUIESCE extends HttpServlet {
	private static final long serialVersionUID = 1004L;

	// required parameters in this order in URI
	private final static String[] REQPARMS = {};
	// reg pattern that each required parameter must satisfy
	private final static Pattern[] REQDATATYPES = {};

	// name of optional parameters in this order in URI
	private final static String[] OPTPARMS = { "wakeup", "reset" };
	// reg pattern that each optional parameter must satisfy
	private final static Pattern[] OPTDATATYPES = {
			Pattern.compile("(YES|NO)", Pattern.CASE_INSENSITIVE),
			Pattern.compile("(YES|NO)", Pattern.CASE_INSENSITIVE) };
	// default value if not specified, correspond 1:1 with OPTPARMS
	private final static String[] OPTDEFAULTS = { "no", "no" };

	/**
	 * Quiesces the system, or wakes it up again when wakeup=yes, and
	 * optionally resets it when reset=yes.
	 */

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String userName = APIUtils.getAuthorizedUser(request);
		EBP.ParmsDict values = new EBP.ParmsDict();

		// check for parameters
		if (EBPJavax.checkAll(request, EBP.Services.QUIESCE, REQPARMS, REQDATATYPES, OPTPARMS,
				OPTDATATYPES, OPTDEFAULTS, values)) {
			// checkAll returns true when a parameter is missing or invalid; the error document is
			// then built from values.
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		} else {
			// Only "no" quiesces; any other accepted value, which can only be "yes", wakes the
			// system up. The value is never null because its default is "no".
			if (values.get("wakeup").equalsIgnoreCase("no")) {
				EBP.quiesceSystem(userName);
			} else {
				// need to wake up again
				EBP.activateSystem(userName);
			}
			// Reset runs after the quiesce or wake-up, so one call can do both.
			if (values.get("reset").equalsIgnoreCase("yes")) {
				EBP.resetSystem();
			}
			// formulate response XML
			EBPJavax.genXMLDocument("queisce", response, values, true);
		}
	}
}
