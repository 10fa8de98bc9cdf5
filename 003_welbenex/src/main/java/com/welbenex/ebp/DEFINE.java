/*
 * Defines a job class from HTTP parameters. service chooses one of two parameter tables, validates
 * the request against it with EBPJavax.checkAll, and passes the validated values to
 * EBP.defineJobClass. A reported failure or a thrown exception becomes an error response, and
 * success returns a define document echoing the values.
 */
package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DEFINE extends HttpServlet {
    Logger log = LoggerFactory.getLogger(DEFINE.class);

    private static final long serialVersionUID = 1002L;
    
    private static final DefaultInputParams defaultInputParams = new DefaultInputParams();
	private static final JCSInputParams jcsInputParams = new JCSInputParams();

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		EBP.ParmsDict values = new EBP.ParmsDict();
		// Only the exact string JCS selects the JCS table. type=jcs passes the case-insensitive
		// type check but is validated with the default table, where partitionname is optional.
		InputParamsFormat apiFormat = "JCS".equals(request.getParameter("type")) ? jcsInputParams : defaultInputParams;
		if (isRequestInvalid(request, apiFormat, values)) {
		    EBPJavax.genError(response, request.getRequestURI(), values);
		} else {
		    try {
		    	// A true result means the definition failed; the logged HCI712E message names the
		    	// class in upper case.
		    	if (EBP.defineJobClass(values)) {
		    		String msg = EBP.log(values,"HCI712E", values.get("class").toUpperCase());
					log.debug(msg);
		    		EBPJavax.genError(response, request.getRequestURI(), values);
		    		return;
		    	}
		    } catch (Exception e) {
		    	String msg = e.getLocalizedMessage();
				values.put("message", msg);
				values.put("code", "DEFINE");
				log.error(msg, e);
				EBPJavax.genError(response, request.getRequestURI(), values);
				return;
		    }
		    EBPJavax.genXMLDocument("define", response, values, true);
		}
    }

	/**
	 * Returns true when validation fails and leaves the error details in values for genError.
	 */
	private boolean isRequestInvalid(HttpServletRequest request, InputParamsFormat params, EBP.ParmsDict values) {
		return EBPJavax.checkAll(request, EBP.Services.DEFINE, params.getRequiredParameters(),
				params.getRequiredDataTypes(), params.getOptionalParameters(),
				params.getOptionalDataTypes(), params.getOptionalDefaultValues(), values);
	}

	/**
	 * Supplies the five tables checkAll receives. In each implementation, the names, patterns and
	 * defaults line up by position.
	 */
	private interface InputParamsFormat {
    	
    	String[] getRequiredParameters();
    	Pattern[] getRequiredDataTypes();
    	String[] getOptionalParameters();
    	Pattern[] getOptionalDataTypes();
    	String[] getOptionalDefaultValues();
	}

    /**
     * Table for type=JCS requests, where partitionname is required rather than optional.
     */
    private static class JCSInputParams implements InputParamsFormat {
    	
    	private static final String JCSRequiredParameters[] = {
			"class", "type", "maxcputime", "partitionname"
		};

		private static final Pattern JCSRequiredDataTypes[] = {
			Pattern.compile("[a-zA-Z0-9]+"), Pattern.compile("(JCL|JCS|JEC|COBOL|JAVA|PYTHON|SCRIPT)", Pattern.CASE_INSENSITIVE), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[a-zA-Z0-9]+")
		};
		
		private static final String JCSOptionalParameters[] = {
			"maxmemorysize", "maxnetworksize", "maxfilesize", "maxwalltime", "defaultclass"
		};
		
		/**
		 * Each limit has one to five digits, so the largest accepted value is 99999.
		 */
		private static final Pattern JCSOptionalDataTypes[] = {
			Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("(?:yes|no)")
		};
		
		/**
		 * An omitted limit defaults to 0, maxwalltime to 86400 and defaultclass to an empty
		 * string.
		 */
		private static final String JCSOptionalParametersDefaultValues[] = {
			"0", "0", "0", "86400", ""
		};


		@Override public String[] getRequiredParameters() {
			return JCSRequiredParameters;
		}

		@Override public Pattern[] getRequiredDataTypes() {
			return JCSRequiredDataTypes;
		}

		@Override public String[] getOptionalParameters() {
			return JCSOptionalParameters;
		}

		@Override public Pattern[] getOptionalDataTypes() {
			return JCSOptionalDataTypes;
		}

		@Override public String[] getOptionalDefaultValues() {
			return JCSOptionalParametersDefaultValues;
		}
    }
    
    /**
     * Table for all other requests: the same limits, with partitionname optional and defaulting to
     * an empty string.
     */
    private static class DefaultInputParams implements InputParamsFormat {
    	
    	private static final String RequiredParameters[] = {
			"class", "type", "maxcputime"
		};
		/**
		 * class accepts letters and digits only, and maxcputime, like the optional limits, has one
		 * to five digits.
		 */
		private static final Pattern RequiredDataTypes[] = {
			Pattern.compile("[a-zA-Z0-9]+"), Pattern.compile("(JCL|JCS|JEC|COBOL|JAVA|PYTHON|SCRIPT)", Pattern.CASE_INSENSITIVE), Pattern.compile("[0-9]{1,5}")
		};
		private static final String OptionalParameters[] = {
			"maxmemorysize", "maxnetworksize", "maxfilesize", "maxwalltime", "partitionname", "defaultclass"
		};
		private static final Pattern OptionalDataTypes[] = {
			Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[0-9]{1,5}"), Pattern.compile("[a-zA-Z0-9]+"), Pattern.compile("(?:yes|no)")
		};
		private static final String OptionalDefaultValues[] = {
			"0", "0", "0", "86400", "", ""
		};

		@Override public String[] getRequiredParameters() {
			return RequiredParameters;
		}

		@Override public Pattern[] getRequiredDataTypes() {
			return RequiredDataTypes;
		}

		@Override public String[] getOptionalParameters() {
			return OptionalParameters;
		}

		@Override public Pattern[] getOptionalDataTypes() {
			return OptionalDataTypes;
		}

		@Override public String[] getOptionalDefaultValues() {
			return OptionalDefaultValues;
		}
    }
}
