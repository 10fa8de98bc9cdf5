/*
 * Serves the CONFIG HTTP service, which reads and changes the server's "ebp." configuration
 * properties. service validates the request parameters against OPTPARMS and OPTDATATYPES, merges
 * any XML body sent by PUT or POST, and folds stmtlevel and msglevel into one msgleveloverride
 * entry. It then passes the values to process. process either applies them through
 * EBP.RestoreConfig or, when nothing is to be set, fills the same map with current property
 * values. After any change or match it reloads the configuration in EBP, JobOutput, Scheduler and
 * JCLJobInterpreter. service masks two credential entries, adds build and time stamps, and writes
 * the map back in the requested format.
 */
package com.welbenex.ebp;

import com.welbenex.api.utils.APIUtils;
import com.welbenex.jcl.JCLJobInterpreter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET returns all server values matching known options. PUT/POST with
 * name=value sets the specified properties.
 */
public class CONFIG extends HttpServlet {
	private static final long serialVersionUID = 1003L;
	
	/**
	 * Each entry is either a plain property name or an anchored regular expression for a family of
	 * numbered or keyed names. For example, "systemlib.3" matches "^systemlib\\.[1-9]+$", while
	 * "systemlib.0" matches no entry.
	 */
	private final static String InterestingConfigs[] = { "messages", "errorlevel", "jobspool", "outputspool", "tempspool", "pythoncommand", "javacommand",
			"javajarcommand", "shellcommand", "cmdcommand", "rexxcommand", "javadebugport", "javadebugsuspend", "scheduler", "application", "taskscope",
			"hciservice", "maxjobage", "parmcount", "parmempty", "newdsndirectory", "newdsnlowercase", "jobstepdelay", "jobdelay", "initiatordelay",
			"^systemlib\\.[1-9]+$", "^classlib\\.[1-9]+$", "^datalib\\.[1-9]+$", "^jcllib\\.[1-9]+$", "^parmlib\\.[a-zA-Z0-9]+$", "^alias\\.[a-zA-Z0-9]+$",
			"^output\\.([a-zA-Z0-9_$]+|DEFAULT|CONSOLE)$", "^rac\\.[a-z0-9]+$", "saveas", "immediatesymbolreplacement", "javadebugjobstep",
			"ebpstartcommand", "ebpplexnode", "ebpplexpeer", "ebpplexauth", "^checkpointcommand\\.[A-Z0-9]$", "^restartcommand\\.[A-Z0-9]$", "language",
			"country", "timezone", "userrole", "adminrole", "^dcb\\.[a-zA-Z0-9-.]+$", "msgclasscombine", "^stdlbl\\.[a-zA-Z0-9]+$", "ebp.faqs.enabled",
			"ebp.faqs.implementation", "keeptempfiles", "restartjobsonserverreset", "defaultjobencoding", "persistjobiodata", "showsqlexceptionincobol",
			"dcb.dcb.db.driver", "dcb.dcb.db.url", "dcb.dcb.db.pass", "dcb.dcb.db.user", "dcb.dcb.db.table", "dcb.dcb.mode.db", "db.objectstore", "stmtlevel",
			"msglevel", "db.objectstore", "logebpconsolemsg", "submitlog", "javadebughost", "maxjobagestarttime", "maxjobagefrequencyindays", "loglocationpattern", "loglocation", "logsize",
    };

	/**
	 * These names are appended to the accepted parameters with query-style data types only, so a
	 * request can name them but not give them a new value.
	 */
	final static String ReadOnlyConfigs[] = { "quiesced", "scheduling", "parmlib", "alias", "output", "rac", "ebpplexstatus", "checkpointcommand",
			"restartcommand", "buildversion", "builddate", "dcb", "stdlbl" };

    //Following config items have array of items as eg ebp.parmlib.A or ebp.alias.A
    final static String SubKeyConfigs[] = { "parmlib", "alias", "output", "rac", "checkpointcommand", "restartcommand", "dcb", "stdlbl" };
    /**
     * process uses this list to find the sub-key prefix of a property name, so most keyed entries
     * can be left out of the default listing.
     */
    private final static List<String>SubKeyConfigList = Arrays.asList(SubKeyConfigs);

	/**
	 * The service has no required parameters, so both required arrays stay empty.
	 */
	private final static String[] REQPARMS = {
			// None
	};
	private final static Pattern[] REQDATATYPES = {
	// None
	};
	/**
	 * InterestingConfigs comes first, then ReadOnlyConfigs, so the settable names keep the
	 * positions their data types are listed against.
	 */
	final static String[] OPTPARMS = combine(InterestingConfigs, ReadOnlyConfigs);

	/**
	 * This copies arr1 into the front of a new array and arr2 right after it. For example, lengths
	 * 75 and 13 give a 88-entry array, and arr2[0] lands at index 75.
	 */
	private static String[] combine(String[] arr1, String[] arr2) {
		String[] ret = new String[arr1.length + arr2.length];
		for (int i = 0; i < arr1.length; ++i) {
			ret[i] = arr1[i];
		}
		for (int i = 0; i < arr2.length; ++i) {
			ret[i + arr1.length] = arr2[i];
		}
		return ret;
	}

	private final static Pattern DataTypeYESNO = Pattern.compile("(?:yes|no)");
	/**
	 * Besides yes/no, this accepts on/off or a bare number, for example "30".
	 */
	private final static Pattern DataTypeYESNOINT = Pattern.compile("(?:yes|no|on|off|[0-9]+)");
	private final static Pattern DataTypeYESNOQUERY = Pattern.compile("(?:yes|no|query)");
	private final static Pattern DataTypeYESNODELAYED = Pattern.compile("(?:yes|no|delayed)");
	private final static Pattern DataTypeQUERY = Pattern.compile("query");
	private final static Pattern DataTypeERRLVL = Pattern.compile("(?:D|I|W|E|S)");
	private final static Pattern DataTypePATH = Pattern.compile(".*");
	/**
	 * "https*" allows both http and https. Only lowercase letters, digits and the characters - _ .
	 * / : may follow the scheme.
	 */
	private final static Pattern DataTypeURL = Pattern.compile("https*://[a-z0-9-_./:]+");
	private final static Pattern DataTypeSCOPE = Pattern.compile("(?:user|group)");
	private final static Pattern DataTypeANY = Pattern.compile(".*");
	private final static Pattern DataTypeID = Pattern.compile("[A-Za-z0-9_$]+");
	private final static Pattern DataTypeINT = Pattern.compile("[0-9]+");
	private final static Pattern DataTypeENCODING = Pattern.compile("(?:utf-8|iso-8859-1)");
	/**
	 * The value needs at least one character before the first colon, as in "a:b". Anything may
	 * follow the colon, including nothing.
	 */
	private final static Pattern DataTypeUSRPW = Pattern.compile("[^:]+:.*");
	private final static Pattern DataTypeINTOFF = Pattern.compile("(?:[0-9]+|off)");
	/**
	 * The entries follow the same order as the names in OPTPARMS, as their trailing comments show.
	 * A name and its checking pattern must therefore be added or removed at the same place in both
	 * arrays.
	 */
	private final static Pattern OPTDATATYPES[] = { DataTypeYESNO, // messages
			DataTypeERRLVL, // errorlevel
			DataTypePATH, // jobs spool
			DataTypePATH, // output spool
			DataTypePATH, // temp spool
			DataTypeANY, // pythoncommand
			DataTypeANY, // javacommand
			DataTypeANY, // javajarcommand
			DataTypeANY, // shellcommand
			DataTypeANY, // cmdcommand
			DataTypeANY, // rexxcommand
			DataTypeINTOFF, // javadebugport
			DataTypeYESNODELAYED, // javadebugsuspend
			DataTypeYESNOINT, // scheduler
			DataTypeANY, // application
			DataTypeSCOPE, // scope
			DataTypeURL, // service
			DataTypeINT, // maxjobage
			DataTypeINT, // parmcount
			DataTypeYESNO, // parminempty
			DataTypePATH, // newdsndirectory
			DataTypeYESNO, // newdsnlowercase
			DataTypeINT, // jobstepdelay
			DataTypeINT, // jobdelay
			DataTypeINT, // initiatordelay
			DataTypePATH, // systemlib
			DataTypePATH, // classlib
			DataTypePATH, // datalib
			DataTypePATH, // jcllib
			DataTypeID, // parmlib
			DataTypeANY, // alias
			DataTypeANY, // output
			DataTypeID, // rac
			DataTypeANY, // saveas
			DataTypeYESNO, // immediatesymbolreplacement
			DataTypeANY, // javadebugjobstep
			DataTypeANY, // ebpstartcommand
			DataTypeURL, // ebpplexnode
			DataTypeURL, // ebpplexpeer
			DataTypeUSRPW, // ebpplexauth
			DataTypeID, // checkpointcommand
			DataTypeID, // restartcommand
			DataTypeANY, // language
			DataTypeANY, // country
			DataTypeANY, // timezone
			DataTypeANY, // userrole
			DataTypeANY, // adminrole
			DataTypeANY,// dcb
			DataTypeYESNO,// msgclasscombine
			DataTypeANY,// stdlbl
			DataTypeYESNO,// faqs enabled
			DataTypeANY,// faqs implementation
			DataTypeYESNO, // keeptempfiles
			DataTypeYESNO, // restartjobsonserverreset
			DataTypeENCODING, // defaultjobencoding
			DataTypeYESNO, // persistjobiodata
			DataTypeYESNO, // showsqlexceptionincobol
			DataTypeANY, // db.driver
			DataTypeANY, // db.url
			DataTypeANY, // db.pw
			DataTypeANY, // db.un
			DataTypeANY, // db.table
			DataTypeYESNO, // mode.db
			DataTypeYESNO, // db.objectstore
			DataTypeINT, // stmtlevel
			DataTypeINT, // msglevel
			DataTypeYESNO, // dbobjectstore
			DataTypeYESNO, // logebpconsolemsg
			DataTypeYESNO, // submitlog
			DataTypeANY, // javadebughost
			DataTypeINT, // maxjobagestarttime
			DataTypeINT, // maxjobagefrequencyindays
			DataTypeANY, // loglocationpattern
			DataTypeANY, // loglocation
			DataTypeANY, // logsize
			// readonly return values - nothing being set
			DataTypeYESNOQUERY, DataTypeYESNOQUERY, DataTypeQUERY, DataTypeQUERY, DataTypeQUERY, DataTypeQUERY, DataTypeQUERY, DataTypeQUERY,
			DataTypeQUERY, DataTypeQUERY,

	};
	/**
	 * No defaults are supplied, so an optional parameter that is missing from the request is
	 * simply absent from the map.
	 */
	private final static String[] OPTDEFAULTS = {};

	// Applies the given config values, or lists the current ones when none are given
	public void process(EBP.ParmsDict values, boolean showAll, String userName) {
		boolean somethingChanged = false;
		// SYSUID and SYSGID are taken out before any counting. This stops them from counting as
		// settings, and they are passed to RestoreConfig separately. They are removed only when
		// SYSUID is present, so a lone SYSGID stays in the map.
		String sysuid = values.get("SYSUID");
		String sysgid = values.get("SYSGID");
		if (sysuid != null) {
			values.remove("SYSUID");
			values.remove("SYSGID");
		}
		// When exactly one entry remains, RestoreConfig runs only if that entry is
		// msgleveloverride and is not the "" literal that service puts in as a marker. Two or more
		// entries always lead to RestoreConfig.
		if (values.size() > 0 && ((values.size() != 1) || (!(values.get("msgleveloverride") == "")) && (values.get("msgleveloverride") != null))) {
			// One or more values being set at least one
			somethingChanged = EBP.RestoreConfig(values, sysuid, sysgid, userName);
		}
		// The map is empty only when nothing was given to set, so a GET with no parameters turns
		// into a listing that is filled into the same map.
		if (values.size() == 0) {
			if (showAll) {
				// Return all config items that start ebp.xxx
				Set<String> allProps = EBPConfig.getPropertyNames();
				for (String aString: allProps) {
			    	if (aString.startsWith("ebp.")){
			    		// The "ebp." prefix is stripped before the lookup and the put, so keys
			    		// such as "messages" come back without the prefix.
			    		aString = aString.substring(4);
			    		values.put(aString, EBPConfig.getPropertyString(aString));
			        }
			    }
			} else {
				// Return known config items that start ebp.KEY.xxx
				Set<String> allProps = EBPConfig.getPropertyNames();
				for (String aString: allProps) {
			    	if (aString.startsWith("ebp.")){
			    		aString = aString.substring(4);
						for (String aPattern:OPTPARMS) {
							// Plain names match by prefix and regex entries match through
							// matches(). For example, "parmlib.A" matches the entry
							// "^parmlib\\.[a-zA-Z0-9]+$".
							if ((aString.startsWith(aPattern))||(aString.matches(aPattern))){
					    		// sub is the text before the first dot, or the whole name if it
					    		// has no dot. For example, "rac.abc" gives "rac".
					    		int idx = aString.indexOf('.');
								String sub;
					    		if (idx < 0) sub = aString; else sub= aString.substring(0, idx);
					    		// Skip sub-key items other than dcb.dcb, parmlib, output, alias and msgleveloverride
					    		if (aString.startsWith("dcb.dcb.") ||
					                aString.startsWith("parmlib.") ||
					                aString.startsWith("output.") ||
					                aString.startsWith("alias.") ||
					                aString.startsWith("msgleveloverride.") ||
					                !SubKeyConfigList.contains(sub)) {
				                	// Reaching this line sets somethingChanged, so a listing that
				                	// finds any known item also triggers the reload chain below.
				                	values.put(aString, EBPConfig.getPropertyString(aString));
					        		somethingChanged = true;
					    		}
								// Only the first matching pattern is used, so a name that fits
								// several entries is put into the map once.
								break;
							}
						}
			        }
				}
			}
		}
		if (somethingChanged) {
			// The reload chain runs after a successful RestoreConfig or after any listing match.
			EBP.ReloadConfig();
			JobOutput.reconfig();
			Scheduler.reloadConfig();
			Scheduler.checkScheduling();
			JCLJobInterpreter.reloadConfig();
		}
	}

	/**
	 * The request is checked first, then the body is merged, the message levels are folded,
	 * process runs, and the XML or other output is generated. If checkAll reports a problem, an
	 * error response is written and nothing is read or changed.
	 */
	@SuppressWarnings("deprecation")
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String userName = APIUtils.getAuthorizedUser(request);
		EBP.ParmsDict values = new EBP.ParmsDict();
		if (EBPJavax.checkAll(request, EBP.Services.CONFIG, REQPARMS, REQDATATYPES, OPTPARMS, OPTDATATYPES, OPTDEFAULTS, values)) {
			EBPJavax.genError(response, request.getRequestURI(), values);
			return;
		}
		// saveas is taken out so it is not applied as a setting. Any value other than "text/xml"
		// makes process list every ebp property rather than only the known ones.
		String saveAs = values.get("saveas");
		if ((saveAs == null) || (saveAs.isEmpty())) {
			saveAs = "text/xml";
		} else {
			values.remove("saveas");
		}

		if (request.getMethod().equalsIgnoreCase("PUT") || (request.getMethod().equalsIgnoreCase("POST"))) {
			InputStreamReader isr = EBPJavax.getReaderFromHTTPRequest(request);
			// If the body cannot be read or parsed, only HCI914E is logged. Processing goes on
			// with whatever values are already collected.
			if  ((isr == null) || (EBPJavax.parseXmlPropertyStream(isr,OPTPARMS,values))) {
				EBP.log(values, "HCI914E"); // Unexpected XML here
			}
		}

		// A missing level defaults to 4. For example, stmtlevel=2 alone gives msgleveloverride
		// "(2,4)".
		if (values.containsKey("stmtlevel") || values.containsKey("msglevel")) {
			String newval = "(";
			if (values.containsKey("stmtlevel")) {
				newval += (String)values.get("stmtlevel") + ",";
				values.remove("stmtlevel");
			} else {
				newval += "4,";
			}
			if (values.containsKey("msglevel")) {
				newval += (String)values.get("msglevel") + ")";
				values.remove("msglevel");
			} else {
				newval += "4)";
			}
			values.put("msgleveloverride", newval);
		} else {
			// No msgleveloverride and no SYSUID and SYSGID
			if (!values.isEmpty()) {
				String sysuid = values.get("SYSUID");
				String sysgid = values.get("SYSGID");
				// Unless the map holds only SYSUID, or only SYSUID and SYSGID, the "" marker is
				// added. This makes the settings count two or more, so process sends them to
				// RestoreConfig.
				if (!(((values.size() == 2 && sysuid!=null && sysgid!=null)||(values.size() == 1 && sysuid!=null)))) {
					values.put("msgleveloverride", "");
				}
			}
		}
		process(values, !(saveAs.equals("text/xml")), userName);
		// Both credentials are overwritten after process, so only the response shows the mask and
		// never the real value.
		if (values.containsKey("dcb.dcb.db.pass")) {
			values.put("dcb.dcb.db.pass", "*******");
		}
		if (values.containsKey("ebpplexauth")) {
			values.put("ebpplexauth", "*******");
		}
		// Build identifiers and the generation time are added last, so they appear in every
		// response whatever the request contained.
		values.put("builddate", EBPVersionConfig.getPropertyString("builddate"));
		values.put("buildversion", EBPVersionConfig.getPropertyString("buildversion"));
		values.put("generated", EBP.getDateTime());
		EBPJavax.genXMLDocument("config", response, values, saveAs, true);
	}
}
