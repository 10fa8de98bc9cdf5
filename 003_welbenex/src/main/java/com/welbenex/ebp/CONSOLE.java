/*
 * Streams the server log to polling console clients, keyed by a numeric session id that defaults
 * to 1111. Sessions maps each id to the position returned by EBP.logplay, and the next request
 * resumes from that position. Recording starts when the first session opens and stops when the
 * last one closes, as counted by ActiveSessions.
 */
package com.welbenex.ebp;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class CONSOLE extends HttpServlet {
    private static final long serialVersionUID = 1004L;

    private static final String REQPARMS[] = {
	    // None
    };
    private static final Pattern REQDATATYPES[] = {
    };
    private static final String OPTPARMS[] = {
	    "close", "session"
    };
    private static final Pattern OPTDATATYPES[] = {
	    Pattern.compile("(yes|no)", Pattern.CASE_INSENSITIVE), Pattern.compile("[0-9]+")
    };
    private static final String OPTDEFAULTS[] = {
	    "no", "1111"
    };
    private static ConcurrentHashMap<Integer,Integer> Sessions = null;
    private static int ActiveSessions = 0;
    private static boolean SkipChecks = false;


    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		EBP.ParmsDict values = new EBP.ParmsDict();
		if (EBPJavax.checkAll(request, EBP.Services.CONSOLE, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES,
			OPTDEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		if (Sessions == null)
		    Sessions = new ConcurrentHashMap<>();
		// close is compared case-insensitively, since its pattern also accepts YES or No.
		boolean closeConsole = "yes".equalsIgnoreCase(values.get("close"));
		Integer consoleSession = Integer.parseInt(values.get("session"));
		Integer LastLine = Sessions.get(consoleSession);
		if( !closeConsole ) {
		    if( LastLine==null ) {
		    	// Only an unknown id opens a session, starting at position 0; the post-increment
		    	// makes the first open session start EBP.logrecord.
		    	if (ActiveSessions++ == 0)
		    		EBP.logrecord();
		    	LastLine = 0;
		    }
		    Sessions.put(consoleSession, EBP.logplay(values, LastLine));
		} else if( LastLine!=null ) {
		    Sessions.remove(consoleSession);
		    if (--ActiveSessions == 0)
		    	EBP.logstop();
		}
		EBPJavax.genXMLDocument("console", response, values, true);
    }
}
