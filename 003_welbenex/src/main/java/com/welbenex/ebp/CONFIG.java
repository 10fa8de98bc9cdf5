/*
 * Serves reads and updates of the server's "ebp." configuration over HTTP. service validates query
 * parameters against the name and pattern tables, merges any XML property body sent by PUT or
 * POST, and folds stmtlevel and msglevel into one msgleveloverride entry before handing the
 * dictionary to process. process applies the settings through EBP.RestoreConfig or, when nothing
 * is left to apply, fills the same dictionary with current values, and a change reloads dependent
 * components. The dictionary is returned as the response document, with secrets masked and build
 * details added.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;
import com.welbenex.jcl.JCLJobInterpreter;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class CONFIG extends HttpServlet {
    private static final long serialVersionUID = 1003L;

    /**
     * Names a caller may set or query. Plain names are prefix-matched in process, while entries
     * starting with ^ are regular expressions for numbered or keyed families: "jcllib.3" matches
     * ^jcllib\.[1-9]+$ but "jcllib.0" does not.
     */
    private static final String InterestingConfigs[] = {
	    "messages", "errorlevel", "jobspool", "outputspool", "tempspool", "pythoncommand", "javacommand",
	    "javajarcommand", "shellcommand", "cmdcommand", "rexxcommand", "javadebugport", "javadebugsuspend",
	    "scheduler", "application", "taskscope", "hciservice", "maxjobage", "parmcount", "parmempty",
	    "newdsndirectory", "newdsnlowercase", "jobstepdelay", "jobdelay", "initiatordelay",
	    "^systemlib\\.[1-9]+$", "^classlib\\.[1-9]+$", "^datalib\\.[1-9]+$", "^jcllib\\.[1-9]+$",
	    "^parmlib\\.[a-zA-Z0-9]+$", "^alias\\.[a-zA-Z0-9]+$", "^output\\.([a-zA-Z0-9_$]+|DEFAULT|CONSOLE)$",
	    "^rac\\.[a-z0-9]+$", "saveas", "immediatesymbolreplacement", "javadebugjobstep",
	    "ebpstartcommand", "ebpplexnode", "ebpplexpeer", "ebpplexauth",
	    "^checkpointcommand\\.[A-Z0-9]$", "^restartcommand\\.[A-Z0-9]$", 
	    "language", "country", "timezone",
	    "userrole", "adminrole",
	    "^dcb\\.[a-zA-Z0-9-.]+$",
	    "msgclasscombine", "^stdlbl\\.[a-zA-Z0-9]+$",
	    "ebp.faqs.enabled",
	    "ebp.faqs.implementation", "keeptempfiles", "restartjobsonserverreset", "defaultjobencoding",
	    "persistjobiodata", "showsqlexceptionincobol",
	    "dcb.dcb.db.driver", "dcb.dcb.db.url", "dcb.dcb.db.pass", "dcb.dcb.db.user", "dcb.dcb.db.table",
	    "dcb.dcb.mode.db",
	    "db.objectstore", "stmtlevel", "msglevel", "db.objectstore", "logebpconsolemsg", "submitlog",
	    "javadebughost", "maxjobagestarttime", "maxjobagefrequencyindays", "loglocationpattern",
	    "loglocation", "logsize"};
    static final String ReadOnlyConfigs[] = { 
	    "quiesced", "scheduling"
    	, "parmlib", "alias", "output", "rac", "ebpplexstatus", "checkpointcommand", "restartcommand"
        , "buildversion", "builddate"
        , "dcb", "stdlbl"
    };
    /**
     * Families whose "name.key" entries process leaves out of the interesting listing, except keys
     * under dcb.dcb., parmlib., output. and alias.
     */
    static final String SubKeyConfigs[] = {
    	"parmlib", "alias", "output", "rac", "checkpointcommand", "restartcommand", "dcb", "stdlbl"
    };
    private static final List<String> SubKeyConfigList = Arrays.asList(SubKeyConfigs);

    private static final String REQPARMS[] = {
	    // None
    };
    private static final Pattern REQDATATYPES[] = {
    };
    /**
     * InterestingConfigs come first, then ReadOnlyConfigs; process checks entries in this order
     * and stops at the first one that fits.
     */
    static final String OPTPARMS[] = combine(InterestingConfigs, ReadOnlyConfigs);
    private static final Pattern DataTypeYESNO = Pattern.compile("(?:yes|no)");
    private static final Pattern DataTypeYESNOINT = Pattern.compile("(?:yes|no|on|off|[0-9]+)");
    private static final Pattern DataTypeYESNOQUERY = Pattern.compile("(?:yes|no|query)");
    private static final Pattern DataTypeYESNODELAYED = Pattern.compile("(?:yes|no|delayed)");
    private static final Pattern DataTypeQUERY = Pattern.compile("query");
    private static final Pattern DataTypeERRLVL = Pattern.compile("(?:D|I|W|E|S)");
    private static final Pattern DataTypePATH = Pattern.compile(".*");
    private static final Pattern DataTypeURL = Pattern.compile("https*://[a-z0-9-_./:]+");
    private static final Pattern DataTypeSCOPE = Pattern.compile("(?:user|group)");
    private static final Pattern DataTypeANY = Pattern.compile(".*");
    private static final Pattern DataTypeID = Pattern.compile("[A-Za-z0-9_$]+");
    private static final Pattern DataTypeINT = Pattern.compile("[0-9]+");
    private static final Pattern DataTypeENCODING = Pattern.compile("(?:utf-8|iso-8859-1)");
    private static final Pattern DataTypeUSRPW = Pattern.compile("[^:]+:.*");
    private static final Pattern DataTypeINTOFF = Pattern.compile("(?:[0-9]+|off)");
    /**
     * Passed to EBPJavax.checkAll together with OPTPARMS. The leading entries follow
     * InterestingConfigs position by position: messages takes YESNO, errorlevel takes ERRLVL and
     * jobspool takes PATH.
     */
    private static final Pattern OPTDATATYPES[] = {
	    DataTypeYESNO, DataTypeERRLVL, DataTypePATH, DataTypePATH, DataTypePATH, DataTypeANY, DataTypeANY,
	    DataTypeANY, DataTypeANY, DataTypeANY, DataTypeANY, DataTypeINTOFF, DataTypeYESNODELAYED,
	    DataTypeYESNOINT, DataTypeANY, DataTypeSCOPE, DataTypeURL, DataTypeINT, DataTypeINT, DataTypeYESNO,
	    DataTypePATH, DataTypeYESNO, DataTypeINT, DataTypeINT, DataTypeINT, DataTypePATH, DataTypePATH,
	    DataTypePATH, DataTypePATH, DataTypeID, DataTypeANY, DataTypeANY, DataTypeID, DataTypeANY,
	    DataTypeYESNO, DataTypeANY, DataTypeANY, DataTypeURL, DataTypeURL,  DataTypeUSRPW,
	    DataTypeID, DataTypeID, 
	    DataTypeANY, DataTypeANY, DataTypeANY,
	    DataTypeANY, DataTypeANY, DataTypeANY,
	    DataTypeYESNO, DataTypeANY,
	    DataTypeYESNO, DataTypeANY, DataTypeYESNO, DataTypeYESNO, DataTypeENCODING,
	    DataTypeYESNO, DataTypeYESNO, DataTypeANY, DataTypeANY, DataTypeANY, DataTypeANY, DataTypeANY,
	    DataTypeYESNO, DataTypeYESNO, DataTypeINT, DataTypeINT, DataTypeYESNO, DataTypeYESNO,
	    DataTypeYESNO, DataTypeANY, DataTypeINT, DataTypeINT, DataTypeANY, DataTypeANY,
	    DataTypeANY, DataTypeYESNOQUERY, DataTypeYESNOQUERY,
	    DataTypeQUERY,DataTypeQUERY, DataTypeQUERY, DataTypeQUERY, DataTypeQUERY,
	    DataTypeQUERY, DataTypeQUERY, DataTypeQUERY, 
    };
    private static final String OPTDEFAULTS[] = {
        // None
    };

    private static String[] combine(String[] arr1, String[] arr2) {
		String[] ret = new String[arr1.length + arr2.length];
		for (int i = 0; i < arr1.length; i++) {
			ret[i] = arr1[i];
		}
		for (int j = 0; j < arr2.length; j++) {
			ret[arr1.length+j] = arr2[j];
		}
		return ret;
	}

	// If showAll is true - Return all "ebp." configs
    // If showAll is false - Return some "interesting" configs
    public void process(EBP.ParmsDict values, boolean showAll, String userName) {
    	boolean somethingChanged = false;
    	String sysuid = values.get("SYSUID");
    	String sysgid = values.get("SYSGID");
    	// SYSUID and SYSGID are removed only when SYSUID is present, so they reach RestoreConfig
    	// as identity rather than as settings; a SYSGID sent alone stays in the dictionary.
    	if( sysuid!=null ) {
    		values.remove("SYSUID");
    		values.remove("SYSGID");
    	}
    	if ( values.size()>0 ) {
    		// A single entry triggers a restore only when it is a non-empty msgleveloverride.
    		// service pads ordinary updates with an empty msgleveloverride, so errorlevel=W
    		// arrives as two entries and passes this check.
    		if( values.size()!=1 || (values.get("msgleveloverride") != "" && values.get("msgleveloverride") != null) )
	    		somethingChanged=EBP.RestoreConfig(values, sysuid, sysgid, userName);
    	}
    	if( values.size() == 0 ) {
	    	if( showAll ) {
	    		Set<String> allProps = EBPConfig.getPropertyNames();
	        	for (String aString : allProps) {
	        		if( aString.startsWith("ebp.") ) {
	        			// Keys are reported without the 4-character "ebp." prefix, so ebp.jobspool
	        			// becomes jobspool.
	        			aString = aString.substring(4);
	        			values.put(aString, EBPConfig.getPropertyString(aString));
	        		}
				}
	    	} else {
	    		Set<String> allProps = EBPConfig.getPropertyNames();
	        	for (String aString : allProps) {
	        		if( aString.startsWith("ebp.") ) {
	        			aString = aString.substring(4);
			        	for (String aPattern : OPTPARMS) {
							// Plain names match by prefix and ^ entries by regex; the first
							// OPTPARMS entry that fits ends the search.
							if( aString.startsWith(aPattern) || aString.matches(aPattern) ) {
			        			int idx=aString.indexOf('.');
								String sub;
								if (idx<0)
									sub = aString;
								else
									sub = aString.substring(0, idx);
			        			// SubKeyConfigs families are dropped here. rac.x has sub "rac" and
			        			// is skipped, and a bare "dcb" is skipped too because a key
			        			// without a dot uses the whole key as sub. parmlib.x and
			        			// dcb.dcb.db.url are kept.
			        			if( !(aString.startsWith("dcb.dcb.") || aString.startsWith("parmlib.") || aString.startsWith("output.") || aString.startsWith("alias.")
			        				|| aString.startsWith("msgleveloverride."))
			        				&& SubKeyConfigList.contains(sub) )
			        				break;
			        			values.put(aString, EBPConfig.getPropertyString(aString));
			        			// Listing a value also sets somethingChanged, so the reload block
			        			// below runs after an interesting-mode listing as well.
			        			somethingChanged=true;
			        			break;
							}
				        }
	        		}
				}
	    	}
    	}

        // EBP's own configuration is reloaded first, then job output, the scheduler (reload plus
        // scheduling check) and the JCL interpreter.
        if (somethingChanged) {
        	EBP.ReloadConfig();
        	JobOutput.reconfig();
			Scheduler.reloadConfig();
			Scheduler.checkScheduling();
			JCLJobInterpreter.reloadConfig();
		}
    } 

    public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String userName = APIUtils.getAuthorizedUser(request);
    	EBP.ParmsDict values = new EBP.ParmsDict();
		// checkAll returns true when validation fails, and values then holds the error details for
		// genError.
		if (EBPJavax.checkAll(request, EBP.Services.CONFIG, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES,
			OPTDEFAULTS, values)) {
		    EBPJavax.genError(response, request.getRequestURI(), values);
		    return;
		}
		String saveAs = values.get("saveas");
		// saveas defaults to text/xml and is removed when given, so it is never treated as a
		// setting. Any other format makes process list every ebp. property.
		if (saveAs == null || saveAs.isEmpty()) {
		    saveAs = "text/xml";
		} else {
		    values.remove("saveas");
		}
		if (request.getMethod().equalsIgnoreCase("PUT") || request.getMethod().equalsIgnoreCase("POST")) {
		    InputStreamReader isr = EBPJavax.getReaderFromHTTPRequest(request);
		    // A missing or unparsable body is logged as HCI914E, and the request continues with
		    // the parameters already collected.
		    if (isr == null || EBPJavax.parseXmlPropertyStream(isr, CONFIG.OPTPARMS, values)) {
			    EBP.log(values, "HCI914E");
		    }
		}

		// The two levels become one value of the form (stmt,msg), and a missing side is filled
		// with 4: msglevel=2 alone gives (4,2).
		if (values.containsKey("stmtlevel") || values.containsKey("msglevel")) {
		    String newval = "(";
		    if (values.containsKey("stmtlevel")) {
		    	newval += values.get("stmtlevel") + ",";
		    	values.remove("stmtlevel");
		    } else
		    	newval += "4,";
		    if (values.containsKey("msglevel")) {
		    	newval += values.get("msglevel") + ")";
		    	values.remove("msglevel");
		    } else
		    	newval += "4)";
		    values.put("msgleveloverride", newval);
		} else {
			// An empty msgleveloverride is added unless the dictionary holds only SYSUID, or only
			// SYSUID and SYSGID, so that process sees more than one entry and applies the
			// settings.
			if( !values.isEmpty() ) {
		    	String sysuid = values.get("SYSUID");
		    	String sysgid = values.get("SYSGID");
		    	if( (values.size()!=2 || sysuid==null || sysgid==null) && (values.size()!=1 || sysuid==null) )
		    		values.put("msgleveloverride", "");
			}
		}

		process(values, !saveAs.equals("text/xml"), userName);

		// Masking happens after process, so only the returned copies of these secrets are hidden.
		if (values.containsKey("dcb.dcb.db.pass")) {
		    values.put("dcb.dcb.db.pass", "*******");
		}
		if (values.containsKey("ebpplexauth")) {
		    values.put("ebpplexauth", "*******");
		}
		values.put("builddate", EBPVersionConfig.getPropertyString("builddate"));
		values.put("buildversion", EBPVersionConfig.getPropertyString("buildversion"));
		values.put("generated", EBP.getDateTime());
		EBPJavax.genXMLDocument("config", response, values, saveAs, true);
    }
}
