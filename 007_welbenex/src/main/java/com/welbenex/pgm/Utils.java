/*
 * Keeps the process-wide state of a batch utility run in static fields. This state covers DD names
 * mapped to file paths, dispositions and buffer counts taken from system properties, the SYSIN and
 * SYSPRINT streams, and the control cards read from SYSIN. Init must run before anything else so
 * the maps and lists exist; creating fakeUtils during class initialization does this, and
 * parseArgs then fills the maps that setupDD, isPDS and the other DD lookups read. Messages come
 * from locale property files and are filtered by the errorlevel setting. Library search paths come
 * from numbered datalib, systemlib, classlib and jcllib settings, and there are helpers to pipe
 * streams, run external commands, merge files and apply environment-variable overrides to
 * properties.
 */
package com.welbenex.pgm;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPConfig;
import com.welbenex.jcl.DCB;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils {

	private static final Logger log = LoggerFactory.getLogger(Utils.class);
	/**
	 * Set by Init only when the "messages" setting equals "yes" in any case; log echoes to stdout
	 * or stderr only when this is true and the caller asks for console output.
	 */
	private static boolean HC_DEBUG = false;
	/**
	 * Holds the first letter, upper-cased, of the errorlevel setting, or 'W' when it is unset.
	 * printableMsg compares it with the last letter of each message id.
	 */
	private static char HC_LOG_LEVEL = 'D';
	public static enum Disp {NEW, OLD, SHR, MOD};
	/**
	 * Maps a lower-case DD name to the raw property value, which may still carry colon-terminated
	 * prefixes before the path. Insertion order is kept, and getDSNPathStartingWith relies on it
	 * to pick its "first" match. The field is null until Init runs.
	 */
	private static LinkedHashMap<String, String> DDNames = null;
	//Hold paths from SYSTEMENVFILE system property
	private static Set<String> standardLabelsPaths = new HashSet<String>();
	/**
	 * Maps a lower-case DD name to its disposition from a name.disp property. addDisp never stores
	 * values other than the four known names.
	 */
	private static HashMap<String, Disp> DDDisps = null;
	/**
	 * Holds buffer counts from name.bufno properties. The setupDD methods multiply each count by
	 * 1024 to get a buffer size, so bufno 4 gives a 4096-byte buffer.
	 */
	private static HashMap<String, Integer> DDBufnos = null;
	public static LinkedList<String> UtilArgs = null;		// Command Line Arguments after removing PARMDD=nnn
	public static PrintStream SYSPRINT = null;			// Output stream for SYSPRINT Messages
	public static InputStream SYSIN = null;				// Control Card Input stream
	public static String ParmDD = null;				// PARMDD= value from command line arguments
	public static LinkedList<String> ControlCards = null;		// Control Cards from SYSIN stream
	private static final SimpleDateFormat HC_TS_FORMAT  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final SimpleDateFormat HC_DT_FORMAT  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Property names are lower-cased before they are matched: a letter followed by at most seven
	 * letters or digits. For example, "sortin" matches, while "sort.in" and the nine-character
	 * "sortinput" do not.
	 */
	private static final Pattern DDName_pattern = Pattern.compile("[a-z][a-z0-9]{0,7}");
	/**
	 * Lets sortjnf names with a 1 or 2 and trailing digits through even when they are longer than
	 * the eight characters the plain DD name pattern allows.
	 */
	private static final Pattern DDNameSORTJNF_pattern = Pattern.compile("(sortjnf)(1|2)\\d+{0,9}");
	/**
	 * Matches a DD name followed by ".disp", as in "sortout.disp". parseArgs strips the suffix
	 * before storing the disposition.
	 */
	private static final Pattern DDDisp_pattern = Pattern.compile("[a-z][a-z0-9]{0,7}\\.disp");
	private static final Pattern DDDispSORTJNF_pattern = Pattern.compile("(sortjnf)(1|2)\\d+{0,9}\\.disp");
	/**
	 * Matches a DD name followed by ".bufno", as in "sortin.bufno". The sortjnf forms have no
	 * bufno counterpart.
	 */
	private static final Pattern DDBufno_pattern = Pattern.compile("[a-z][a-z0-9]{0,7}\\.bufno");

	// Stacks preserving SYSIN, SYSPRINT and ControlCards across push()/pop()
	private static LinkedList<PrintStream> SysprintStack = new LinkedList<PrintStream>();
	private static LinkedList<InputStream> SysinStack = new LinkedList<InputStream>();
	private static LinkedList<LinkedList<String>> ControlCardsStack = new LinkedList<LinkedList<String>>();
	/**
	 * Records every library path already reported missing, so HCI168W is logged at most once per
	 * path across all DataLib, SystemLib, JCLLib and ClassLib calls in the process.
	 */
	private static LinkedList<String> MissingConfigPaths = new LinkedList<>();

	/**
	 * The only instance of the class, since the constructor is private. StringInputStream and
	 * Member are inner classes, so code creates them through fakeUtils.new. Building this field
	 * during class initialization also runs Init.
	 */
	public static Utils fakeUtils = new Utils();
	/**
	 * Serves a list of strings as one byte stream, appending '\n' to each and encoding with the
	 * default charset. The field line indexes the current string and counter the offset within it.
	 * An empty list is at end of stream from the start, so the first read returns -1.
	 */
	public class StringInputStream extends InputStream {
		private byte[][] buf = null;
		private boolean eof = false;
		/**
		 * lines is the number of strings, line the current string index, counter the next byte
		 * offset within it, and buflen the byte length of the current string.
		 */
		private int lines, line, counter, buflen;

		public StringInputStream(LinkedList<String> strs) {
			lines = strs.size();
			buf = new byte[lines][];
			int i = 0;
			for ( String s : strs ) {
				// Appending the newline lets a reader split the strings back into lines. For
				// example, ["A","BC"] yields the bytes A, \n, B, C, \n.
				s = s + "\n";
				buf[i++] = s.getBytes();
			}
			if ( lines == 0 ) {
				buflen = 0;
				eof = true;
			} else {
				buflen = buf[0].length;
				eof = false;
			}
			counter = 0;
			line = 0;
		}

		@Override
		public int read() {
			// Reads through the bulk method with room for one byte, so -1 is returned only once
			// every string has been consumed.
			byte[] b = new byte[1];
			if ( read(b, 0, 1) < 0 ) return -1;
			else return b[0];
		}

		@Override
		public int read(byte[]b) {
			return read(b, 0, 1);
		}

		@Override
		public int read(byte[]b, int boff, int blen) {
			// eof is set at the end of the call that takes the last byte, so that call still
			// returns its count and the following call returns -1.
			if ( eof ) return -1;
			int rc = 0;
			// Copies until the caller's space runs out or all strings are done. Crossing the end
			// of a string moves to the next one and loads its length, so a single call can span
			// several strings.
			while ( line < lines && counter < buflen && blen > 0 ) {
				b[boff++] = buf[line][counter++];
				if ( counter >= buflen ) {
					line++;
					counter = 0;
					if ( line < lines ) buflen = buf[line].length;
				}
				blen--;
				rc++;
			}
			eof = line >= lines;
			return rc;
		}
	}

	/**
	 * Describes one member file of a directory DD by its current name and a new name. Replace is
	 * true only for the exact, case-sensitive string "R"; null and any other value give false.
	 */
	public class Member {
		public String Name, NewName;
		public boolean Replace;

		public Member(String name, String newname, String replace) {
			Name = name;
			NewName = newname;
			if ( replace == null )
				Replace = false;
			else if ( replace.equals("R") )
				Replace = true;
			else
				Replace = false;
		}
	}

	//=============================
	// Initialise Static Variable
	//=============================
	public static void Init()
	{
		// Loads the EBP configuration first unless it is already loaded, before the errorlevel and
		// messages settings are read below.
		if(!EBP.Loaded) EBP.ReloadConfig();
		// Both shared formatters render in UTC once Init has run.
		TimeZone tz = TimeZone.getTimeZone("UTC");
		HC_TS_FORMAT.setTimeZone(tz);
		HC_DT_FORMAT.setTimeZone(tz);
		// Every call replaces these collections with empty ones, which discards DDs, dispositions,
		// control cards and arguments gathered by earlier parseArgs or readControlCards calls.
		DDNames = new LinkedHashMap<String, String>();
		DDDisps = new HashMap<String, Disp>();
		DDBufnos = new HashMap<String, Integer>();
		ControlCards = new LinkedList<String>();
		UtilArgs = new LinkedList<String>();

		// Only the first letter counts: "info" gives 'I' and "warning" gives 'W'.
		String err = getPropertyString("errorlevel");
		if ( err == null ) {
			HC_LOG_LEVEL = 'W';
		} else {
			HC_LOG_LEVEL = err.toUpperCase().charAt(0);
		}
		String msgs = getPropertyString("messages");
		// Any value other than "yes", in any case, leaves console echoing off.
		HC_DEBUG = msgs != null && msgs.equalsIgnoreCase("yes");
	}

	//=============================
	// Used for Fake Utils, to Initialize the required static variables needed 
	// in the calls to methods.
	//=============================
	private Utils() {
		// Running Init here ties the static setup to the creation of fakeUtils during class
		// initialization.
		Init();
	}
	
	//=============================
	// Determine if a message should be printed or not
	//=============================
	private static boolean printableMsg(String msgid, char msglvl) {
		switch ( msgid.charAt(msgid.length()-1) ) {
		case 'D':
			if( msglvl == 'D' )
				return true;
			break;
		case 'I':
			if( msglvl == 'D' || msglvl == 'I' )
				return true;
			break;
		case 'E':
			if( msglvl == 'D' || msglvl == 'I' || msglvl == 'W'  || msglvl == 'E' )
				return true;
			break;
		case 'W':
			if( msglvl == 'D' || msglvl == 'I' || msglvl == 'W' )
				return true;
			break;
		default:
			return true;
		}
		return false;
	}

	//=============================
	// Log a message to PrintStream (specified by caller)
	//=============================
	public static String log(PrintStream ps, String msgid, Object... elements)
	{
		// Uses no console echo and the level configured by Init.
		return log(false, ps, HC_LOG_LEVEL, msgid, elements);
	}

	//=============================
	// Log a message to PrintStream (specified by caller)
	//=============================
	public static String log(boolean console, PrintStream ps, String msgid, Object... elements)
	{
		return log(console, ps, HC_LOG_LEVEL, msgid, elements);
	}

	//=============================
	// Log a message to SYSPRINT
	//=============================
	public static String log(boolean console, String msgid, Object... elements)
	{
		// Writes to the current SYSPRINT. After push() it is null, so nothing reaches a stream
		// until a caller assigns SYSPRINT again.
		return log(console, SYSPRINT, HC_LOG_LEVEL, msgid, elements);
	}

	//=============================
	// Log a message to PrintStream (specified by caller)
	//=============================
	public static String log(boolean console, PrintStream ps, char msglvl, String msgid, Object... elements)
	{
		String msg;

		try
		{
			// The template is looked up through getMessage and filled with String.format. When
			// formatting throws, for example on an argument that does not fit a conversion, the
			// HCI601E template is formatted with the failing id instead.
			msg = String.format(getMessage(msgid),elements);
		}
		catch(Exception e)
		{
			msg = String.format(getMessage("HCI601E"),msgid);
		}

		// The level filter applies both to the console echo and to the stream. The formatted text
		// is returned even when it is suppressed, so callers can still use it.
		boolean isPrintable=printableMsg(msgid, msglvl);

		// write to stdout
		if (  HC_DEBUG && console && isPrintable )
		{
			// Debug ids go to stdout and all others to stderr, each prefixed with
			// EBP.getDateTime().
			if ( msgid.charAt(msgid.length()-1) == 'D' )	// msgid ends with 'D'
				System.out.println(EBP.getDateTime()+" === "+msg);
			else
				System.err.println(EBP.getDateTime()+" === "+msg);
		}

		// SYSPRINT never includes the timestamp
		if (  ps != null && isPrintable ){
			ps.println(msg);
		}
		return msg;
	}

	/**
	 * Holds the properties from the most recent loadUtilProperties call. It is null before the
	 * first call, and the getters below then return null or an empty array.
	 */
	private static Properties utilprops = null;

	//==============================
	// Load Properties for name from
	//    - the PROPS DD
	//    - the home directory in the appropriate mixed case
	//    - the working directory
	//    - Class Library
	//    - DataLib
	//==============================
	public static boolean loadUtilProperties(String name, boolean checkClassLib) {
		// Each call starts from an empty set, so properties loaded earlier are dropped even when
		// this call finds no file.
		utilprops = new Properties();

		String work = getHome();

		// Check PROPS DD 
		InputStream is = setupDD("PROPS", (InputStream) null, false);
		if ( is != null ) {
			try {
				utilprops.load(is);
				utilprops = Utils.swapProperties(utilprops);
				return false;
			} catch (Exception e) { }
		}

		// The search order is the home directory, then the working directory, then classlib
		// directories, then classlib file entries, then datalib directories. In each directory
		// three casings are tried: for name "Sort" these are sort.properties, SORT.properties and
		// SORT.PROPERTIES.
		File f = new File (work+File.separator+name.toLowerCase()+".properties");
		if ( !f.canRead() ) {
			f = new File (work+File.separator+name.toUpperCase()+".properties");
			if ( !f.canRead() ) {
				f = new File (work+File.separator+name.toUpperCase()+".PROPERTIES");
			}
		}
		if ( !f.canRead() ) {
			f = new File (name.toLowerCase()+".properties");
			if ( !f.canRead() ) {
				f = new File (name.toUpperCase()+".properties");
				if ( !f.canRead() ) {
					f = new File (name.toUpperCase()+".PROPERTIES");
				}
			}
		}
		if ( !f.canRead() && checkClassLib ) {
			// Directory entries are tried in the order ClassLib returns them, and the search stops
			// at the first readable candidate.
			for ( String aClassLib : ClassLib(true) ) {
				f = new File (aClassLib + File.separator + name.toUpperCase()+".properties");
				if ( f.canRead() ) {
					break;
				}
				f = new File (aClassLib + File.separator + name.toUpperCase()+".PROPERTIES");
				if ( f.canRead() ) {
					break;
				}
				f = new File (aClassLib + File.separator + name.toLowerCase()+".properties");
				if ( f.canRead() ) {
					break;
				}
			}
			if ( !f.canRead() ) {
				// Non-directory classlib entries match when their file name equals name.properties
				// ignoring case. f is reset to null after each entry that does not match, which is
				// why the checks below test for null.
				for ( String aClassLibFile : ClassLib(false) ) {
					f = new File(aClassLibFile);
					if ( !f.isDirectory() && f.getName().equalsIgnoreCase(name + ".properties") ) {
						break;
					}
					f = null;
				}
			}

		}
		if ( f == null || !f.canRead() ) {
			// Datalib directories are searched with the same three casings as the classlib
			// directories.
			for ( String aDatalib : DataLib(true) ) {
				f = new File (aDatalib + File.separator + name.toUpperCase()+".properties");
				if ( f.canRead() ) {
					break;
				}
				f = new File (aDatalib + File.separator + name.toUpperCase()+".PROPERTIES");
				if ( f.canRead() ) {
					break;
				}
				f = new File (aDatalib + File.separator + name.toLowerCase()+".properties");
				if ( f.canRead() ) {
					break;
				}
			}
		}
		// The return value is inverted: true means no properties file could be loaded, and false
		// means one was.
		if ( f != null && f.canRead() ) {
			try {
				log(true, "HCI916I", new Object[] {f.getAbsolutePath()});
				FileInputStream fis = new FileInputStream(f);
				utilprops.load(fis);
				fis.close();
				// Environment variables may now override any value; see swapProperties.
				utilprops = Utils.swapProperties(utilprops);
			} catch (IOException ee) {
				return true;
			}
			//Setup properties as system properties
			Iterator<Map.Entry<Object, Object>> iter = utilprops.entrySet().iterator();
			while ( iter.hasNext() ) {
				Map.Entry<Object, Object> entry=iter.next();
				Object entryKey= entry.getKey();
				if ( entryKey instanceof String) {
					String entryKeyString = ((String )entryKey);
					// Copies entries into system properties except connection settings ending in
					// .url, .user, .password or .driver; keys starting with "dcb" are always
					// copied. For example, "sortin=/data/in" becomes a system property, while
					// "db.url" stays only in utilprops.
					if ( entryKeyString.startsWith("dcb") || (!entryKeyString.endsWith(".url") && !entryKeyString.endsWith(".user") && !entryKeyString.endsWith(".password") && !entryKeyString.endsWith(".driver"))) {
						// Values are cast to String, as Properties.load always produces.
						String entryValueString = (String)entry.getValue();
						//if value has no length then remove the system property
						if ( entryValueString.trim().isEmpty() ) {
							//remove the property value, so we use the defaults in code
							System.clearProperty(entryKeyString);
						} else {
							// A value that is blank after trimming clears the system property
							// instead of setting it.
							System.setProperty(entryKeyString, entryValueString);
						}
					}
				}
			}
			return false;
		}
		return true;
	}

	public static boolean loadUtilProperties(String name) {
		// Skips the classlib stages of the search.
		return Utils.loadUtilProperties(name, false);
	}

	/**
	 * Applies the same home, working-directory and datalib search as loadUtilProperties, without
	 * classlib, to a file named xa-res, or xa-res-<dsnID> when IKJEFT01.dsnID is non-empty.
	 * Returns the absolute path, or null when no candidate is readable.
	 */
	public static String getXAPropertiesFile() {
		String work = getHome();

		String name = (IKJEFT01.dsnID.length() > 0) ? ("xa-res-" + IKJEFT01.dsnID) : "xa-res";

		File f = new File (work+File.separator+name.toLowerCase()+".properties");
		if ( !f.canRead() ) {
			f = new File (work+File.separator+name.toUpperCase()+".properties");
			if ( !f.canRead() ) {
				f = new File (work+File.separator+name.toUpperCase()+".PROPERTIES");
			}
		}
		if ( !f.canRead() ) {
			f = new File (name.toLowerCase()+".properties");
			if ( !f.canRead() ) {
				f = new File (name.toUpperCase()+".properties");
				if ( !f.canRead() ) {
					f = new File (name.toUpperCase()+".PROPERTIES");
				}
			}
		}
		// This unbraced if guards the whole datalib loop below.
		if ( !f.canRead() )
		for ( String aDatalib : DataLib(true) ) {
			f = new File (aDatalib + File.separator + name.toUpperCase()+".properties");
			if ( f.canRead() ) {
				break;
			}
			f = new File (aDatalib + File.separator + name.toUpperCase()+".PROPERTIES");
			if ( f.canRead() ) {
				break;
			}
			f = new File (aDatalib + File.separator + name.toLowerCase()+".properties");
			if ( f.canRead() ) {
				break;
			}
		}
		if ( f != null && f.canRead() ) {
			return f.getAbsolutePath();
		}
		return null;
	}

	//==============================
	// Retrieve a named property
	//==============================
	public static String getUtilPropertyString(String name)
	{
		// Tries the exact name first and then its lower-case form, and trims the result.
		if(utilprops == null) return null;
		String rc = utilprops.getProperty(name);
		if(rc == null) rc = utilprops.getProperty(name.toLowerCase());
		if(rc != null) rc = rc.trim();
		return rc;
	}

	//==============================
	// Retrieve an array of property prefixes up through the first "."
	//==============================
	public static String[] getUtilPropertyPrefixes() {
		// Each key is cut at its first dot and duplicates are dropped. Keys db.url, db.user and
		// trace give [db, trace], in the unspecified order of the Properties keys.
		if(utilprops == null) { return new String[0]; }

		ArrayList<String> prefixArray = new ArrayList<>();

		Enumeration<Object> keys = utilprops.keys();
		while(keys.hasMoreElements()) {
			String aPrefix=(String)keys.nextElement();
			if(aPrefix.contains(".")) aPrefix = aPrefix.substring(0, aPrefix.indexOf('.'));
			if(!prefixArray.contains(aPrefix)) prefixArray.add(aPrefix);
		}

		String[] sample = new String[0];
		return prefixArray.toArray(sample);
	}

	//==============================
	// Retrieve a Properties object for the specified prefix
	//==============================
	public static Properties getUtilProperties(String prefix)
	{
		// Collects keys beginning with prefix plus "." in the given or the lower-case form, with
		// that prefix text removed. For prefix "db", the key "db.url" is returned as "url". Values
		// are trimmed.
		if(utilprops == null) return null;
		Properties props = new Properties();
		Enumeration<Object> keys = utilprops.keys();
		prefix+=".";
		String prefixLC = prefix.toLowerCase();
		while(keys.hasMoreElements()) {
			String aKey=(String)keys.nextElement();
			if(aKey.startsWith(prefix) || aKey.startsWith(prefixLC)) {
				String value = utilprops.getProperty(aKey);
				if(value != null) value = value.trim();
				props.put(aKey.replace(prefix,""),value);
			}
		}

		return props;
	}

	//==============================
	// Set a named property
	//==============================
	public static void setUtilPropertyString(String name, String value)
	{
		if(utilprops == null) return;
		// Stores the value under "ebp." plus the name, so reading it back through
		// getUtilPropertyString needs the same "ebp." prefix.
		utilprops.setProperty("ebp."+name,value);
	}

	//==============================
	// Merge all properties that start with "sql." into system properties,
	// or, if there are none, those of every prefix that defines a url
	//==============================
	public static void mergeUtilPropertiesWithSystem() {
		// When sql.* entries exist they are copied back with their "sql." prefix. Otherwise every
		// prefix whose group has a url entry is copied as sql.<prefix>.<key>; for example,
		// db.url=x becomes sql.db.url=x.
		Properties sqlProperties = getUtilProperties("sql");
		if(sqlProperties != null && !sqlProperties.isEmpty()) {
			Enumeration<Object> iter = sqlProperties.keys();
			while(iter.hasMoreElements()) {
				Object aProp = iter.nextElement();
				if(aProp instanceof String) {
					System.setProperty("sql."+((String)aProp),sqlProperties.getProperty((String)aProp));
				}
			}
		} else {
			for(String aPrefix : getUtilPropertyPrefixes()) {
				sqlProperties = getUtilProperties(aPrefix);
				if(sqlProperties != null && sqlProperties.getProperty("url") != null) {
					Enumeration<Object> iter = sqlProperties.keys();
					while(iter.hasMoreElements()) {
						Object aProp = iter.nextElement();
						if(aProp instanceof String) {
							String aPropName = "sql."+aPrefix+"."+((String)aProp);
							System.setProperty(aPropName,sqlProperties.getProperty((String)aProp));
						}
					}
				}
			}
		}
	}

	//==============================
	// Retrieve the directory where the running util jar is located
	//==============================
	private static String LastHome = null;
	/**
	 * Cached after the first call. Starting from the code source location, this strips the
	 * class-file path and any /WEB-INF/classes, and decodes only %20 and %23. For example,
	 * "/opt/app/WEB-INF/classes/" becomes "/opt/app/".
	 */
	public static String getHome()
	{
		if ( LastHome == null )
		{
			LastHome = Utils.class.getProtectionDomain().getCodeSource().getLocation().
					 getPath().replaceFirst("/com/welbenex/pgm/Utils.class/?", "").
					 replaceFirst("/WEB-INF/classes","").replaceAll("%20"," ").replaceAll("%23", "#");
			if ( LastHome == null )
				LastHome = ".";
		}
		return LastHome;
	}

	/**
	 * Caches the message file for the locale last requested. It is reset whenever a different
	 * locale is asked for.
	 */
	private static Properties messageproperties = null;
	private static Locale global_locale = null;
	private static String global_locale_lang = "en";
	private static String global_locale_coun = "US";
	//==============================
	// Retrieve a localized message for the specified local locale and name
	//==============================
	public static String getLocaleMessage(String name, Locale local_locale) {
		// check from global locale
		if(local_locale.equals(global_locale) == false) {
			global_locale = local_locale;
			global_locale_lang = local_locale.getLanguage();
			global_locale_coun = local_locale.getCountry();
			messageproperties=null;
		}
		if(messageproperties == null) {
			messageproperties = new Properties();
			String work = EBP.getHome();
			try {
				// The fallback order is ebp_<lang>_<country>, then ebp_<lang>, ebp_en_US and
				// ebp_en in the EBP home, then ebp_en_US in the working directory, and finally
				// ebp.properties in the EBP home. A fr_CA locale tries ebp_fr_CA.properties first.
				File f = new File (work+File.separator+"ebp_"+global_locale_lang+"_"+global_locale_coun+".properties");
				if(f.canRead() == false) {
					f = new File (work+File.separator+"ebp_"+global_locale_lang+".properties");
					if(f.canRead() == false){
						f = new File (work+File.separator+"ebp_en_US.properties");
						if(f.canRead() == false){
							f = new File (work+File.separator+"ebp_en.properties");
							if(f.canRead() == false){
								f = new File ("ebp_en_US.properties");
								if(f.canRead() == false) {
									f = new File (work+File.separator+"ebp.properties");
									if(f.canRead() == false){
										// When no file is found, the empty cache stays in place.
										// Later calls with the same locale then return the
										// "missing ... message" text without searching again.
										return "$HASP001E [missing "+name+" message file for locale "+global_locale_coun+"]";
									}
								}
							}
						}
					}
				}
				if(f.canRead()) {
					messageproperties.load(new FileInputStream(f));
				}
			} catch (IOException e) {
				// After a read failure the cache and the locale are both cleared, so the next call
				// searches and loads again.
				messageproperties = null;
				global_locale = null;
				return "$HASP001E [missing "+name+" message file for locale "+global_locale+"_"+global_locale_coun+"]";
			}
		}
		// Message ids are stored under "msg." plus the id, for example msg.HCI202I.
		String msg = messageproperties.getProperty("msg."+name);
		if(msg == null) {
			return "$HASP001E [missing "+name+" error message or message file]";
		}
		return msg;
	}

	
	public static String getMessage(String name) {
		// Uses the JVM default locale. log reaches the message files through this method.
		return Utils.getLocaleMessage(name, Locale.getDefault());
	}

	//==============================
	// Retrieve a localized message for the specified request's locale and name
	//==============================
	public static String getLocaleMessage(String name, HttpServletRequest optionalRequest)
	{
		// Picks the message file from the locale the request reports.
		return getLocaleMessage(name, optionalRequest.getLocale());
	}

	//====================================
	// Get the Mainframe Job ID, if present
	//===================================
	public static String getJobId() {
		// Returns the value of the HCIJOBID environment variable, or an empty string when it is
		// unset or empty; the two methods below do the same for their own variables.
		String s = System.getenv("HCIJOBID");
		if(s == null || s.isEmpty()) { return ""; }
		else { return s; }
	}

	//====================================
	// Get the Mainframe Job Name, if present
	//=====================================
	public static String getJobName() {
		String s = System.getenv("HCIJOBNAME");
		if(s == null || s.isEmpty()) { return ""; }
		else { return s; }
	}

	//===============================
	// Get the Mainframe Step Name, if present
	//===============================
	public static String getStepName() {
		String s = System.getenv("HCISTEPNAME");
		if(s == null || s.isEmpty()) { return ""; }
		else { return s; }
	}

	//====================================
	// Get the contents of SORT.JCL or null if absent
	//====================================
	public static String[] getJCLCards() {
		// Reads sort.jcl from the working directory. Each line passes through the
		// unsupported-option filter, and lines it turns into null are dropped. Any IOException, a
		// missing file included, gives null rather than an empty array.
		try {
			BufferedReader br = new BufferedReader(new FileReader("sort.jcl"));
			LinkedList<String> lls = new LinkedList<String>();
			String card;
			while( (card = br.readLine()) != null ) {
				card = SYNCSORT.filterUnsupportedSortOptions(card);
				if ( card != null ) lls.add(card);
			}
			br.close();
			String[] dummy = new String[0];
			return lls.toArray(dummy);
		} catch ( IOException e ) {
			return null;
		}
	}


	//==============================
	// Print SORTER Welcome message
	//==============================
	public static void welcome(String util)
	{
		// Prints the banner message ids to SYSPRINT, with no console echo.
		log(false, "HCI200I");
		log(false, "HCI201I", new Object[] {util});
		log(false, "HCI006I");
	}

	//==============================
	// Print SORTER Goodbye message
	//==============================
	public static void goodBye(String util, int rc) {
		log(false, "HCI006I");
		log(false, "HCI224I", new Object[] {util, rc});
	}

	//==============================
	// Read control cards from the designated SYSIN InputStream
	//==============================
	public static void readControlCards(boolean fold) {
		// Passes true for the second argument.
		readControlCards(fold, true);
	}
	public static void readControlCards(boolean fold, boolean uppercaseSysIn) {
		// oneLine builds the current card. count is the 0-based column on the card and advances
		// even for characters that are dropped, so sequence-number columns keep their positions.
		StringBuilder oneLine = new StringBuilder(80);
		int count = 0, lines = 0;
		log(false, "HCI202I");
		// Sequence numbers are dropped: fixed ones in columns 73-80, variable ones in
		// columns 1-8 of a line following a line containing a dash
		boolean Vseqnum = false, Fseqnum = false,hasDashOnCurrentLine = false, hasDashOnPreviousLine = false; 
		int ch;
		try
		{
			// SYSIN must be set, typically by setupDD, before this is called. Cards are appended
			// to ControlCards, which Init or push must already have created.
			while ( (ch = SYSIN.read()) > 0 )
			{
				switch ( ch )
				{
					case '\n':	// Newline tokenizes a line
					case '\r':
						// Empty lines are skipped, so a CR LF pair or a blank line adds no card.
						if ( oneLine.length() == 0 ) continue;
						// Pad the last line to 80 characters
						while ( count < 80 ) { oneLine.append(' '); count++; }
						// Once any card contains BPXBATCH, fold stays off for every later card in
						// this read, so those cards keep their case.
						if ( oneLine.toString().contains("BPXBATCH")) { // Unix command, maintain case
							fold = false;
						}
						ControlCards.add(oneLine.toString());
						oneLine.setLength(0);
						count=0; lines++;
						//If line has a - and next line has a sequence number in column 1
						hasDashOnPreviousLine = hasDashOnCurrentLine;
						hasDashOnCurrentLine = false;
						continue;
					// A tab always adds exactly eight columns; it does not advance to the next tab
					// stop.
					case '\t':	// Convert tabs to 8 spaces
						oneLine.append("        ");
						count += 8;
						continue;
					// Falls through to default, so the dash is kept on the card as well as
					// flagged.
					case '-':
						hasDashOnCurrentLine = true;
						
					default:	// Uppercase Control Cards
						// A digit in column 1 right after a line containing a dash sets Vseqnum,
						// which is never reset for the rest of the input, so columns 1-8 are
						// dropped from then on. A digit in column 73 after a '*' or space in
						// column 72 sets Fseqnum, which drops columns 73-80.
						if(hasDashOnPreviousLine && count == 0 && ( ch >= '0'  && ch <= '9')) {
							Vseqnum=true;
						} else if ( count == 72 && Vseqnum == false && ( ch >= '0'  && ch <= '9') ) {
							if ( oneLine.charAt(71) == '*' || oneLine.charAt(71) == ' ' ) {
								Fseqnum=true;
							} else {
								Fseqnum=false;
							}
						}
						// A character is kept only when it lies outside the dropped sequence
						// columns. Under Vseqnum, column 9 also drops '0', '1', '+' and space. For
						// example, with Fseqnum set, a trailing "00010000" in columns 73-80 is
						// removed.
						if ( (Vseqnum==false || count >= 8) && (Fseqnum==false||count<72) && 
								(Vseqnum==false || count != 8 || ( ch != '0' &&  ch != '1' && ch != '+' && ch != ' ')) &&  // known V sign
								(Fseqnum==false && Vseqnum==false || (Fseqnum && count<80 || Vseqnum)) )                 // end of sequence range
							if (EBPConfig.isAutoUpperCaseEnabled()) {
								if ( fold && ch >= 'a' && ch <= 'z' ) {
									oneLine.append( (char) ('A' + ch - 'a') );
								} else {
									oneLine.append((char) ch);
								}
							} else {
								oneLine.append((char) ch);
							}
				}
				// Dropped characters still count as columns.
				count++;
			}
		} 
		catch (IOException e) { }
		// A final line without a newline still becomes a card, padded the same way.
		if ( count > 0 ) {
			// Pad the last line to 80 characters
			while ( count < 80 ) { oneLine.append(' '); count++; }
			ControlCards.add(oneLine.toString());
			lines++;
		}
		// Logs how many cards were stored.
		log(false, "HCI203I", new Object[] {lines});
		log(false, "HCI006I");
	}

	public static void readControlCards() {
		// Folds cards to upper case when the configuration allows it.
		readControlCards(true);
	}

	/**
	 * This passes fold as false, so cards keep their case.
	 */
	public static void readControlCardsNoUppercase() {
		readControlCards(false);
	}

	/**
	 * Accepts mod, shr, old and new in any case. Any other value stores nothing, so an earlier
	 * entry for the name survives. Init must have run so DDDisps exists.
	 */
	public static void addDisp(String propNameLC, String propValue) {
		Disp disposition;
		if ( propValue.equalsIgnoreCase("mod") ) {
			disposition = Disp.MOD;
		} else if ( propValue.equalsIgnoreCase("shr") ) {
			disposition = Disp.SHR;
		} else if ( propValue.equalsIgnoreCase("old") ) {
			disposition = Disp.OLD;
		} else if ( propValue.equalsIgnoreCase("new") ) {
			disposition = Disp.NEW;
		} else {
			disposition = null;
		}
		if ( disposition != null ) {
			DDDisps.put(propNameLC, disposition);
		}
	}
	//===========================================================
	// Setup DD names, dispositions (name.disp) and buffer counts (name.bufno)
	// from java system properties, then collect the command line arguments
	//===========================================================
	public static void parseArgs(String[] argv) {
		// The SYSTEMENVFILE file is read first because it adds its labels to these same system
		// properties. The property-name enumeration below is created afterwards, so those labels
		// are picked up as DD names.
		Properties p = System.getProperties();
		Enumeration<String> e;
		//Determine if there is a SYSTEMENVFILE system property
		if (p.containsKey("SYSTEMENVFILE")) {
			//Parse the lines of the file, splitting the dataset label from the file path
			parseStandardLabelsFile( p.getProperty("SYSTEMENVFILE", ""));
		}

		for ( e = (Enumeration<String>) p.propertyNames(); e.hasMoreElements(); ) {
			String propName = e.nextElement();
			String propNameLC = propName.toLowerCase();
			// For example, -Dsortin=file:/data/in.dat maps "sortin" to "file:/data/in.dat", and
			// setupDD later strips the prefix. Values containing a space are skipped.
			if ( DDName_pattern.matcher(propNameLC).matches()
					|| DDNameSORTJNF_pattern.matcher(propNameLC).matches()) {
				// DDNames holds the fully expanded filename e.g. file:SYS.SFS.DATA.R0000001
				String propValue = p.getProperty(propName,"");
				if ( propValue.indexOf(' ') < 0 )	// ignore real properties with spaces
					DDNames.put(propNameLC, propValue);
			}
			else if ( DDDisp_pattern.matcher(propNameLC).matches()
						|| DDDispSORTJNF_pattern.matcher(propNameLC).matches()) {
				// "sortout.disp" becomes the DD name "sortout".
				propNameLC = propNameLC.substring(0, propNameLC.length() - ".disp".length());
				String propValue = p.getProperty(propName,""); // e.g. sortin.disp=old
				addDisp(propNameLC, propValue);
			}
			else if ( DDBufno_pattern.matcher(propNameLC).matches()) {
				propNameLC = propNameLC.substring(0, propNameLC.length() - ".bufno".length());
				String propValue = p.getProperty(propName,""); // e.g. sortin.bufno=4
				try {
					// A value that is not a number is ignored, so the DD gets no buffer count.
					Integer bufno = Integer.parseInt(propValue);
					DDBufnos.put(propNameLC, bufno);
				} catch (NumberFormatException e1) {
					// do nothing
				}
			}
		}
		// Arguments are copied until the first PARMDD= entry. That entry clears UtilArgs, stores
		// its remainder in ParmDD and ends the scan, so [A, PARMDD=P1, B] gives ParmDD "P1" and an
		// empty UtilArgs. UtilArgs is not cleared at the start, so repeated calls add to it unless
		// Init runs in between.
		for ( String s : argv ) {
			if ( s.startsWith("PARMDD=") ) {
				ParmDD = s.substring(7);
				UtilArgs.clear();
				break;
			} else {
				UtilArgs.add(s);
			}
		}
	}
	
	/**
	 * Parse and store dataset label/path from line in file specified by SYSTEMENVFILE system property.
	 *
	 * Dataset label/path is stored as a system property, and the path is also stored in a set.
	 */
	private static void parseStandardLabelsFile(String pathName) {
		// A missing or unreadable file is ignored without a message.
		File f = new File(pathName);

		if(!f.exists() || !f.canRead()) {
			return;
		}

		try(BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(f)))) {
			String line = null;
			for (line = reader.readLine(); line != null; line = reader.readLine()) {
				try {
					// Each line is split at its first '=' into a label and a path. The label
					// becomes a system property and the upper-cased path joins
					// standardLabelsPaths. A line without '=' throws inside substring, so it is
					// skipped with HCI285W.
					String dlabel = line.substring(0, line.indexOf("="));
					String dfilePath = line.substring(line.indexOf("=") + 1);
					standardLabelsPaths.add(dfilePath.toUpperCase());
					System.getProperties().put(dlabel, dfilePath);
				} catch (Exception e) {
					log(true, "HCI285W", new Object[] { "SYSTEMENVFILE" });
				}
			}
		} catch (Exception ex) {

		}
	}

	//===========================================================
	// Is the DD a directory (PDS) ?
	//===========================================================
	public static boolean isPDS(String name) {
		// True only when the DD is mapped and its path, with prefixes removed, is an existing
		// directory.
		name = name.toLowerCase();
		if ( ! DDNames.containsKey(name) )
			return false;
		String val = extractPath(DDNames.get(name));
		File f = new File(val);
		if ( f.isDirectory() )
			return true;
		return false;
	}

	//===========================================================
	// Echo control cards to the SYSPRINT stream
	//===========================================================
	public static void echoControlCards(LinkedList<String> errors) {
		ListIterator<String> iter = null;
		String[] errmsg = null;

		int lineno = 1; //Line numbers start from 1
		if ( errors == null ) {
			// The sentinel at line 0 never matches a card, so no caret is printed.
			errmsg = "line 0:0:bof".split(":");
		} else {
			iter = errors.listIterator();
			errmsg = iter.next().split(":");
		}
		for ( String s : ControlCards ) {
			log(false, "HCI204I", s);
			while(Integer.parseInt(errmsg[0].replace("line ", "")) == lineno) {
				String caret = "";
				int col = Integer.parseInt(errmsg[1].replace("line ", ""));
				for ( int i=0 ; i < col ; i++ ) {
					caret += " ";
				}
				caret += "^";
				log(false, "HCI205E", caret);
				log(false, "HCI205E", errmsg[2]);
				if ( iter.hasNext() ) {
					errmsg = iter.next().split(":");
				} else {
					// With the errors used up, a line-0 sentinel ends the matching, since no card
					// is numbered 0.
					errmsg = "line 0:0:eof".split(":");
				}
			}
			lineno++;
		}
	}

	//===========================================================
	// Does member exist in PDS ?
	//===========================================================
	public static boolean isPDSmember(String name, String member) {
		// True when the DD maps to a path containing a regular file named member.
		name = name.toLowerCase();
		if ( ! DDNames.containsKey(name) )
			return false;
		String val = extractPath(DDNames.get(name));
		File g = new File(val + File.separator + member);
		if ( g.isFile() )
			return true;
		return false;
	}

	//===========================================================
	// Get an array of PDS Members
	//===========================================================
	public static LinkedList<Member> PDSmembers(String name) {
		// Returns the regular files of the DD's directory as members named by their file names,
		// with Replace false. The list is empty when the DD is unmapped or not a directory, and
		// its order follows listFiles, which is unspecified.
		LinkedList<Member> members = new LinkedList<Member>();
		name = name.toLowerCase();
		if ( ! DDNames.containsKey(name) )
			return members;
		String val = extractPath(DDNames.get(name));
		File g = new File(val);
		if ( ! g.isDirectory() )
			return members;
		File[] h = g.listFiles();
		for ( File l : h ) {
			if ( ! l.isFile() )
					continue;
			members.add( fakeUtils.new Member(l.getName(), l.getName(), null));
		}
		return members;
	}

	//===========================================================
	// Get a DSN as specified at the command line
	//===========================================================
	public static String getDSNProtocolPath(String ddName) {
		// Returns the mapped value with its prefixes, or null when the DD is not mapped.
		return DDNames.get(ddName.toLowerCase());
	}

	//===========================================================
	// Get a DSN as specified at the command line
	//===========================================================
	public static String getDSNPath(String ddName) {
		// Returns the mapped path with its prefixes removed, or null when the DD is not mapped.
		return extractPath(DDNames.get(ddName.toLowerCase()));
	}

	//===========================================================
	// Get a DSN as specified at the command line, based on a name prefix
	//===========================================================
	public static String getDSNPathStartingWith(String ddName) {
		// Takes the first mapped name, in insertion order, that begins with the lower-cased text;
		// for example, "sortjnf" matches "sortjnf1" if that was added first.
		return DDNames.keySet()
				.stream()
				.filter(dd -> dd.startsWith(ddName.toLowerCase()))
				.findFirst()
				.map(Utils::getDSNPath)
				.orElse(null);
	}

	public static Disp getDisp(String ddName) {
		return DDDisps.get(ddName.toLowerCase());
	}

	public static Integer getBufno(String ddName) {
		return DDBufnos.get(ddName.toLowerCase());
	}
	
	//===========================================================
	// Get a DSN as specified at the command line
	//===========================================================
	public static HashMap<String, String> getDDNames() {
		// Returns the live map itself, so changes made by callers affect every later DD lookup.
		return DDNames;
	}

	//===================================
	// Extract FilePath:xxx if present
	//===================================
	public static String extractPath(String dsnPath) {
		// Cuts everything up to and including each colon found past index 1. A colon at index 0 or
		// 1, as in a drive letter, stops the loop. For example, "gz:file:C:\x" gives "C:\x",
		// "file:SYS.DATA" gives "SYS.DATA", and "C:\x" is unchanged.
		if ( dsnPath == null )
			return null;
		while ( true ) {
			int i = dsnPath.indexOf(':');
			if ( i > 1 ) //skip windows drive letters
				dsnPath = dsnPath.substring(i+1);
			else
				break;
		}
		return dsnPath;	
	}

	/**
	 * Check if dataset path is from standard labels.
	 *
	 * This method compares the path with the paths from the system property SYSTEMENVFILE,
	 * once it is parsed.
	 *
	 * @param path --  Dataset path to check.
	 * @return -- true - if path is from standard labels file, false - otherwise.
	 */
	public static boolean checkIfFilePathIsFromStandardLabels(String path) {
		if(path == null) {
			return false;
		}
		// Matching ignores case, because the stored paths were upper-cased too.
		return standardLabelsPaths.contains(path.toUpperCase());
	}

	/**
	 * Returns the prefixes that extractPath removes, colons kept: "gz:file:C:\x" gives "gz:file:",
	 * and a value without a prefix gives "".
	 */
	public static String extractProtocols(String dsnPath) {
		if ( dsnPath == null )
			return null;
		String protocols = "";
		while ( true ) {
			int i = dsnPath.indexOf(':');
			if ( i > 1 ) { //skip windows drive letters
				protocols += dsnPath.substring(0, i+1);
				dsnPath = dsnPath.substring(i+1);
			} else {
				break;
			}
		}
		return protocols;
	}

	//=============================
	// Establish a PrintStream XDD
	//=============================
	public static PrintStream setupDD(String name, PrintStream def)
	{
		// For a mapped DD the file is created when missing unless the disposition is MOD, appended
		// to when MOD and truncated otherwise, and buffered when bufno is positive. With MOD and
		// no existing file nothing is opened and def is returned. Unmapped names "sysout" and
		// "syserr" go to the console; any other unmapped name logs HCI223D and returns def.
		PrintStream ps = def;	// Default to sysout or return what was passed in
		name = name.toLowerCase();
		Disp disposition = getDisp(name);
		Integer bufno = getBufno(name);

		if ( DDNames.containsKey(name) )
		{
			String val = extractPath(DDNames.get(name));
			File f = new File (val);
			try {
				if ( ! f.exists() && disposition != Disp.MOD ) { f.createNewFile(); }
				if ( f.exists() && f.canWrite() ) {
					OutputStream os = new FileOutputStream(f, disposition == Disp.MOD);
					if (bufno!=null && bufno > 0)
						os = new BufferedOutputStream(os, bufno * 1024);
					ps = new PrintStream(os);
					log(false, "HCI222D", val, DispName(disposition));
				}
			} catch (FileNotFoundException e) {
				log(false, "HCI220D", val);
			} catch (IOException e) {
				log(false, "HCI221D", val);
			}
		}
		else if ( "sysout".equals(name) || "sysout".equals(name) ) { ps = System.out; }
		else if ( "syserr".equals(name) ) { ps = System.err; }
		else { log(false, "HCI223D", name);
		}
		return ps;
	}

	/**
	 * Lets SequenceInputStream open the files of a '+'-concatenated DD one at a time, each as the
	 * previous one is used up. Every stream gets the same buffering and logged disposition.
	 */
	private static class InputStreams implements Enumeration<InputStream> {

		private String[] listOfFiles = new String[] {};
		private int nextFile = 0;
		private String dispName;
		private Integer bufNo;


		public InputStreams(String[] files, String dispname, Integer bufno) {
			listOfFiles = files;
			dispName = dispname;
			bufNo = bufno;
			nextFile = 0;
		}

		@Override
		public boolean hasMoreElements() {
			return nextFile < listOfFiles.length;
		}

		@Override
		public InputStream nextElement() {
			InputStream is = null;
			String fn = listOfFiles[nextFile++];
			File f = new File(fn);
			// NUL and /dev/null are opened without the existence check. Any other file that is
			// missing or unreadable yields null instead of a stream.
			if( fn.equals("NUL") || fn.equals("/dev/null") || (f.exists() && f.canRead()) )
				try {
					is = new FileInputStream(f);
					if (bufNo!=null && bufNo > 0)
						is = new BufferedInputStream(is, bufNo * 1024);
					log(false, "HCI222D", fn, dispName);
				} catch (FileNotFoundException e) {
					is = null;
				}
			return is;
		}
	}

	//==============================
	// Establish an InputStream XDD
	//==============================
	public static InputStream setupDD(String name, InputStream def)
	{
		return setupDD(name, def, true);
	}
	
	public static InputStream setupDD(String name, InputStream def, Boolean required)
	{
		// getDisp and getBufno lower-case the name themselves, so it does not matter that they run
		// before the lower-casing below.
		InputStream ps = def;		// Default to sysin or return what was passed in
		Disp disposition = getDisp(name);
		Integer bufno = getBufno(name);
		name = name.toLowerCase();
		if ( DDNames.containsKey(name) )
		{
			String val = extractPath(DDNames.get(name));
			// A '+' joins several files into one input. For example, "a.dat+b.dat" reads a.dat and
			// then b.dat. Every part is checked first, and one unreadable part makes the method
			// return def without logging.
			String [] concatenated = val.split("\\+");
			for (String oneFile : concatenated) {
				File f = new File (oneFile);
				// NUL and /dev/null are accepted without checking existence or permissions
				if( !(oneFile.equals("NUL") || oneFile.equals("/dev/null") || (f.exists() && f.canRead())) )
					return ps; // can't construct stream - return def
			}
			if (concatenated.length > 1) {
				InputStreams iss = new InputStreams(concatenated, DispName(disposition), bufno);
				return new SequenceInputStream(iss);
			}
			// With a single part the whole path is opened directly, buffered when bufno is
			// positive.
			File f = new File(val);
			try {
				ps = new FileInputStream(f);
				if (bufno!=null && bufno > 0)
					ps = new BufferedInputStream(ps, bufno * 1024);
				log(false, "HCI222D", val, DispName(disposition));
			} catch (FileNotFoundException e) {}
		} else if ( "sysin".equals(name) ) {
			ps = System.in;
		} else if(required){
			log(false, "HCI223D", name);
		}
		return ps;
	}

	//============================
	// Establish an OutputStream XDD
	//============================
	public static OutputStream setupDD(String name, OutputStream def)
	{
		// Unlike the PrintStream form, bufno is ignored here. MOD appends; otherwise the file is
		// created when missing and truncated. NUL and /dev/null are never created.
		OutputStream ps = def;
		name = name.toLowerCase();
		Disp disposition = null;
		if ( DDDisps.containsKey(name) )
			disposition = DDDisps.get(name);
		if ( DDNames.containsKey(name) )
		{
			String val = extractPath(DDNames.get(name));
			File f = new File (val);
			try {
				if ( !val.equals("NUL") && !val.equals("/dev/null") && ! f.exists() && disposition != Disp.MOD )
					f.createNewFile();
				if ( val.equals("NUL") || (f.exists() && f.canWrite()) ) {
					FileOutputStream fos = new FileOutputStream(f, disposition == Disp.MOD);
					ps = new PrintStream(fos);
					log(false, "HCI222D", val, DispName(disposition));
				}
			} catch (FileNotFoundException e) {
				log(false, "HCI220D", val);
			} catch (IOException e) {
				log(false, "HCI221D", val);
			}
		}
		else
			log(false, "HCI223D", name);
		return ps;
	}

	//==================================================
	// Establish an InputStream XDD considered as a PDS
	//==================================================
	public static InputStream setupDDI(String name, String member)
	{
		// Opens member inside a directory DD. It returns null when the DD is unmapped or the
		// member is missing or unreadable. The disposition only appears in the log.
		name = name.toLowerCase();
		Disp disposition = null;
		if ( DDDisps.containsKey(name) )
			disposition = DDDisps.get(name);
		if ( DDNames.containsKey(name) )
		{
			String val = extractPath(DDNames.get(name));
			File f = new File (val + File.separator + member);
			if ( f.exists() && f.canRead() ) {
				try {
					InputStream is = new FileInputStream(f);
					log(false, "HCI222D", val, DispName(disposition));
					return is;
				} catch (FileNotFoundException e) {
					log(false, "HCI221D", val);
				}
			}
		} else {
			log(false, "HCI223D", name);
		}
		return null;
	}

	//==================================================
	// Establish an OutputStream XDD considered as a PDS
	//==================================================
	public static OutputStream setupDDO(String name, String member) {
		// Creates member in a directory DD when it is missing and always opens it for overwrite;
		// the disposition is only logged. Returns null when the DD is unmapped or the file cannot
		// be written.
		name = name.toLowerCase();
		Disp disposition = null;
		if ( DDDisps.containsKey(name) )
			disposition = DDDisps.get(name);
		if ( DDNames.containsKey(name) )
		{
			String val = extractPath(DDNames.get(name));
			File f = new File (val + File.separator + member);
			if ( ! f.exists() ) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					log(false, "HCI221D", val);
				}
			}
			if ( f.exists() && f.canWrite() ) {
				try {
					OutputStream os = new FileOutputStream(f);
					log(false, "HCI222D", val, DispName(disposition));
					return os;
				} catch (FileNotFoundException e) {
					log(false, "HCI220D", val);
				}
			}
		} else {
			log(false, "HCI223D", name);
		}
		return null;
	}

	//==========================
	// Push current SYSIN, SYSPRINT, ControlCards
	//==========================
	public static void push() {
		// Callers must set SYSIN and SYSPRINT again before reading cards or logging to SYSPRINT,
		// because both stay null after a push. Each push should be matched by one pop.
		SysinStack.push(SYSIN);
		SYSIN = null;
		SysprintStack.push(SYSPRINT);
		SYSPRINT = null;
		ControlCardsStack.push(ControlCards);
		ControlCards = new LinkedList<String>();
	}

	//==========================
	// Pop current SYSIN, SYSPRINT, ControlCards
	//==========================
	public static void pop() {
		// Each stack is restored separately. Popping an empty stack leaves the current value as it
		// is.
		if ( SysinStack.size() > 0 )
			SYSIN = SysinStack.pop();
		if ( SysprintStack.size() > 0 )
			SYSPRINT = SysprintStack.pop();
		if ( ControlCardsStack.size() > 0 )
			ControlCards = ControlCardsStack.pop();
	}

	public static String DispName(Disp disp) {
		// An unset disposition logs as an empty string.
		if ( disp == null ) {
			return "";
		}
		switch ( disp ) {
			case MOD:
				return "MOD";
			case SHR:
				return "SHR";
			case OLD:
				return "OLD";
			case NEW:
				return "NEW";
			default:
				return "UNK";
		}
	}

	//==============================
	// Get an array of strings of alternative full paths to a single DSN
	//==============================

	public static String[] alternativeDSNPaths(String dsn, boolean nodefault) {
		// Delegates to EBP with the same arguments.
		return EBP.alternativeDSNPaths(dsn, nodefault);
	}

	//==============================
	// Retrieve a named system configuration property from EBPConfig
	//======================
	public static String getPropertyString(String name)
	{
		// Every configuration read in this class goes through EBPConfig.
		return EBPConfig.getPropertyString(name);
	}

	//==============================
	// Return an array of paths from DataLib statements
	//==============================
	public static String[] DataLib(Boolean isDir)
	{
		int i = 1;
		LinkedList<String> dataLibs = new LinkedList<String>();
		String aDataLib = null;
		// Reads datalib.1, datalib.2 and so on. Every index up to 9 is tried, so gaps are allowed
		// there, and past 9 reading continues while each value is present. For example, with
		// datalib.10 and datalib.11 set but not datalib.12, reading stops after datalib.12.
		while (aDataLib != null || i < 10) {
			aDataLib = getPropertyString("datalib."+(i++));
			if ( aDataLib == null || aDataLib.isEmpty() ) continue;
			// replaceEnv can expand one setting into several entries. An entry is kept when it
			// exists and, unless isDir is null, has the requested directory status. Any other
			// entry is reported once through HCI168W when library logging is on.
			for(String aSplit : EBP.replaceEnv(aDataLib) ) {
				if (aSplit.isEmpty() )
					continue;
				File f = new File (aSplit);
				if ( f.exists() && (isDir==null || isDir == f.isDirectory()) ) {
					dataLibs.add(aSplit);
				} else if ( !MissingConfigPaths.contains(aSplit) ){
					MissingConfigPaths.add(aSplit);
					String extra = "";
					if ( aDataLib.contains("$") ) {
						extra = " (within "+ aDataLib + ")";
					}
					if(isLibLoggingOn()) {
						EBP.log(true, "HCI168W", new Object[] {"DATALIB", aSplit+extra });
					}
				}
			}
		}
		String[] dummy = new String[0];
		return dataLibs.toArray(dummy);
	}

	//==============================
	// Return an array of paths and package names from SystemLib statements
	//==============================
	public static String[] SystemLib(Boolean isDir)
	{
		int i = 1;
		LinkedList<String> systemLibs = new LinkedList<String>();
		String aSystemLib = null;
		while (aSystemLib != null || i < 10) {
			aSystemLib = getPropertyString("systemlib."+(i++));
			if ( aSystemLib == null || aSystemLib.isEmpty() ) continue;
			for(String aSplit : EBP.replaceEnv(aSystemLib)) {
				if (aSplit.isEmpty() )
					continue;
				File f = new File (aSplit);
				// Entries beginning with "com." or "org." are kept as package names even though no
				// such file exists.
				if ( (f.exists() && (isDir==null || isDir == f.isDirectory())) || ( aSplit.startsWith("com.") || aSplit.startsWith("org.") ) ) {
					systemLibs.add(aSplit);
				} else if ( ! MissingConfigPaths.contains(aSplit) ) {
					MissingConfigPaths.add(aSplit);
					String extra = "";
					if ( aSystemLib.contains("$") ) {
						extra = " (within "+ aSystemLib + ")";
					}
					if(isLibLoggingOn()) {
						EBP.log(true, "HCI168W", new Object[] {"SYSTEMLIB", aSplit + extra});
					}
				}
			}
		}
		String[] dummy = new String[0];
		return systemLibs.toArray(dummy);
	}

	
	//==============================
	// Return an array of Package names for SystemLib statements
	//==============================
	public static String[] SystemPackages()
	{
		int i = 1;
		LinkedList<String> packageList = new LinkedList<String>();
		// Always starts with "", standing for the default package. Entries with no separator
		// character that do not exist as files are added after it.
		packageList.add("");
		String aSystemLib = null;
		while (aSystemLib != null || i < 10) {
			aSystemLib = getPropertyString("systemlib."+(i++));
			if ( aSystemLib == null || aSystemLib.isEmpty() ) continue;
			for(String aSplit : EBP.replaceEnv(aSystemLib) )
				if ( !aSplit.isEmpty() && aSplit.indexOf(File.separatorChar) < 0 && ! new File(aSplit).exists() ) {
					packageList.add(aSplit);
				}
		}
		String[] dummy = new String[0];
		return packageList.toArray(dummy);
	}

	//==============================
	// Return an array of paths from JCLLib statements
	//==============================
	public static String[] JCLLib(Boolean isDir) 
	{
		// Returns the values of the map, which is a HashMap, so their order is unspecified.
		Map<String, String> jclLibPropertyMap = JCLLibPropertyMap(isDir);

		List<String> jclLibs = new ArrayList<String>(jclLibPropertyMap.values());
		String[] dummy = new String[0];
		//Return jclLibs--elements from jclLib.# config properties
		return jclLibs.toArray(dummy);
	
	}

		//==============================
	// Return a map of jcl lib paths from JCLLib statements
	//==============================
	public static Map<String, String> JCLLibPropertyMap(Boolean isDir) 
	{
		Map<String, String> jclMap = new HashMap<String, String>();
		int i = 1;
		String aJCLLib = null;
		while (aJCLLib != null || i < 10) {
			String propertyName = "jcllib."+(i++);
			aJCLLib = getPropertyString(propertyName);
			if ( aJCLLib == null || aJCLLib.isEmpty() ) continue;
			for(String aSplit : EBP.replaceEnv(aJCLLib) ) {
				if (aSplit.isEmpty() )
					continue;
				File f = new File (aSplit);
				if ( f.exists() && (isDir==null || isDir == f.isDirectory()) ) {
					// Keyed by property name, so when one jcllib.N setting expands to several
					// existing paths only the last one is kept.
					jclMap.put(propertyName, aSplit);
				} else if ( !MissingConfigPaths.contains(aSplit) ) {
					MissingConfigPaths.add(aSplit);
					String extra = "";
					if ( aJCLLib.contains("$") ) {
						extra = " (within "+ aJCLLib + ")";
					}
					if(isLibLoggingOn()) {
						EBP.log(true, "HCI168W", new Object[] {"JCLLIB", aSplit+extra});
					}
				}
			}
		}
		//Return jclMap--jclLib.# config properties, keyed by the property name ('jclLib.#'), with the property value (the path specified) as the value in the map
		return jclMap;
	}

	//==============================
	// Make a URLClassLoader for the DataLib entries
	//==============================
	public static ClassLoader MakeClassLoader(String datalibsubdir)
	{
		// URL order is the first readable datalib subdirectory, if one was requested (only the
		// first one found), then systemlib entries and classlib entries. Package-name entries are
		// turned into file URLs like any other path.
		String[] systemlibs = Utils.SystemLib(null);
		String[] classlibs = Utils.ClassLib(null);
		String[] datalibs = Utils.DataLib(true);
		LinkedList<URL> URLlist = new LinkedList<URL>();
		if(datalibsubdir != null) {
			for (String aDataLib : datalibs ){
				String path = aDataLib + File.separator + datalibsubdir;
				File f = new File(path);
				if(f.exists() && f.canRead()) {
					try {
						URL url = f.toURI().toURL();
						URLlist.add(url);
						break;
					} catch(MalformedURLException e){ }
				}
			}
		}
		for ( String dup : systemlibs ) {
			try {
				URL url = new File(dup).toURI().toURL();
				URLlist.add(url);
			} catch(MalformedURLException e){}
		}
		for ( String dup : classlibs ) {
			try {
				URL url = new File(dup).toURI().toURL();
				URLlist.add(url);
			} catch(MalformedURLException e){}
		}
		URL[] dummy = new URL[0];
		// The loader built from a URL array alone uses the system class loader as its parent.
		return new URLClassLoader(URLlist.toArray(dummy));
	}

	//==============================
	// Return a list of ClassLib paths from ClassLib configuration statements
	//==============================
	public static String[] ClassLib(Boolean isDir)
	{
		int i = 1;
		LinkedList<String> classLibs = new LinkedList<String>();
		String aClassLib = null;
		while (aClassLib != null || i < 10) {
			aClassLib = getPropertyString("classlib."+(i++));
			if ( aClassLib == null || aClassLib.isEmpty() ) continue;
			for(String aSplit : EBP.replaceEnv(aClassLib)) {
				if (aSplit.isEmpty()) {
					continue;
				}
				// Entries still starting with $ are looked up in the environment
				if ( aSplit.charAt(0) == '$' ) {
					// The whole entry, dollar sign included, is used as the environment variable
					// name. When it is unset, a path that does not exist makes the entry fail the
					// check below, so it is reported as missing.
					aSplit = System.getenv(aSplit);
					if ( aSplit == null ) {
						aSplit = "/doesn't/exist";
					}
				}
				File f = new File (aSplit);
				// Package names starting "com." or "org." are accepted only when isDir is null or
				// false, since a name that does not exist is never a directory.
				if ( (f.exists() || ( aSplit.startsWith("com.") || aSplit.startsWith("org.") )) && (isDir==null || isDir == f.isDirectory())) {
					classLibs.add(aSplit);
				} else if ( !MissingConfigPaths.contains(aSplit) ) {
					MissingConfigPaths.add(aSplit);
					String extra = "";
					if ( aClassLib.contains("$") ) {
						extra = " (within "+ aClassLib + ")";
					}
					if(isLibLoggingOn()) {
						//Log missing ClassLib.nnn from configuration as warning
						EBP.log(true, "HCI168W", new Object[] {"CLASSLIB", aSplit+extra});
					}
				}
			}
		}
		String[] dummy = new String[0];
		return classLibs.toArray(dummy);
	}

	//==============================
	// Pipe data from a stream and close the dest, unless it is the console, when the stream closes
	//==============================
	public static Thread pipe(final InputStream src, final PrintStream dest) {
		// Returns null when either stream is null, so callers must join only non-null threads.
		// Copying stops when read returns 0 or less, or on an IOException. The source is then
		// closed and the destination flushed, and closed unless it is System.out or System.err.
		if ( src == null || dest == null )
			return null;
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int n;
					while ( (n = src.read(buffer)) > 0 ) {
						dest.write(buffer, 0, n);
					}
				} catch (IOException e) {}
				try {
					src.close();
				} catch (IOException e) {
					// not much we can do here
				}
				dest.flush();
				if ( dest != System.out && dest != System.err )
					dest.close();
			}
		});
		th.start();
		return th;
	}

	//===========================================================
	// Pipe data from a stream and close the dest when the stream closes
	//===========================================================
	/**
	 * As {@link #pipe(InputStream, PrintStream)}, the bytes passing through the given filter.
	 */
	public static Thread pipe(final InputStream src, final PrintStream dest, final com.welbenex.jcl.StreamFilter filter) {
		// Each chunk passes through filter.filter with its byte count. The bytes from filter.flush
		// are written last, and the destination is closed in every case, console streams included.
		if ( src == null || dest == null )
			return null;
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int n;
					while ( (n = src.read(buffer)) > 0 ) {
						byte[] out = filter.filter(buffer, n);
						dest.write(out, 0, out.length);
					}
				} catch (IOException e) {}
				byte[] rest = filter.flush();
				dest.write(rest, 0, rest.length);
				try {
					src.close();
				} catch (IOException e) {
					// not much we can do here
				}
				dest.flush();
				dest.close();
			}
		});
		th.start();
		return th;
	}

	/**
	 * Closing dest when the copy ends also closes the pipe, so the process writing to its stdin
	 * sees end of input.
	 */
	public static Thread pipe(final InputStream src, final OutputStream dest) {
		if ( src == null || dest == null )
			return null;
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					byte[] buffer = new byte[1024];
					int n;
					while ( (n = src.read(buffer)) > 0 ) {
						dest.write(buffer, 0, n);
					}
				} catch (IOException e) {}
				try {
					src.close();
				} catch (IOException e) {
					// not much we can do here
				}
				try {
					dest.flush();
				dest.close();
				} catch (IOException e) {
					// not much we can do here
				}
			}
		});
		th.start();
		return th;
	}

	//================================================================
	// Execute System utility
	//   - Establish environment and library path as required by the task
	//   - Pipe stdin/stdout/stderr as appropriate
	//================================================================
	public static int system(String[] args, String stdinDD, String stdoutDD, String stderrDD,
				 String library, Map<String, String> addenv) {

		//First try to find repository specific implementations of tools
		if ( args[0].charAt(0) != '/' && args[0].charAt(1) != ':' ) {
			// Runs only for a relative command: one that does not start with '/' and has no ':' as
			// its second character. Each systemlib directory is tried with each suffix, and the
			// first readable file replaces args[0] in the caller's array. For example, "tool" with
			// /opt/sys/tool.sh present becomes "/opt/sys/tool.sh".
			String[] suffixes = { "", ".jar", ".exe", ".bat", ".sh", ".py" };

			//First look for workspace-specific invokers
outer:		for ( String aSystem : SystemLib(true) ) {
				for ( String aSuffix : suffixes ) {
					String fullCommand = aSystem + File.separator + args[0] + aSuffix;
					File f = new File(fullCommand);
					if ( f.canRead() ) {
						args[0] = fullCommand;
						if ( library != null && library.length() > 0 ) {
							// A relative library is placed under the same systemlib directory and
							// converted to that platform's separators.
							if ( File.separatorChar == '/' && library.charAt(0) != '/' ) {
								library = aSystem + File.separatorChar + library.replace('\\', '/');
							} else if ( File.separatorChar == '\\' && library.charAt(1) != ':' ) {
								library = aSystem + File.separatorChar + library.replace('/', '\\');
							}
						}
						break outer;
					}
				}
			}
		}

		// Build a full command string
		String command = "";
		// The command text, starting with a space, is used only for the HCI278D log.
		for ( int i=0 ; i < args.length ; i++ ) command += " " + args[i];
		log(false, "HCI278D", command);

		// Run the requested command
		ProcessBuilder theProcessBuilder = new ProcessBuilder(args);
		try {
			Map<String, String> env = theProcessBuilder.environment();
			// The library is put in front of LD_LIBRARY_PATH on systems whose separator is '/',
			// and in front of PATH otherwise.
			if ( library != null ) {
				if ( File.separatorChar == '/' ) {
					if ( env.get("LD_LIBRARY_PATH") != null ) {
						env.put("LD_LIBRARY_PATH",  library + File.pathSeparator + env.get("LD_LIBRARY_PATH"));
					} else {
						env.put("LD_LIBRARY_PATH", library);
					}
				} else {
					if ( env.get("PATH") != null ) {
						env.put("PATH",  library + File.pathSeparator + env.get("PATH"));
					} else {
						env.put("PATH", library);
					}
				} 
			}
			if ( addenv != null ) {
				for(Map.Entry<String,String> entry : addenv.entrySet()) {
					env.put(entry.getKey(), entry.getValue());
				}
			}
			// A null DD for stdout or stderr discards that output instead of piping it.
			if ( stdoutDD == null )
				theProcessBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			if ( stderrDD == null )
				theProcessBuilder.redirectError(ProcessBuilder.Redirect.DISCARD);
			Process theProcess = theProcessBuilder.start();
			Thread stdinThread = null;
			Thread stdoutThread = null;
			Thread stderrThread = null;
			if ( stdinDD != null )
				stdinThread = pipe(setupDD(stdinDD, System.in), theProcess.getOutputStream());
			if ( stdoutDD != null )
				stdoutThread = pipe(theProcess.getInputStream(), setupDD(stdoutDD, System.out));
			if ( stderrDD != null )
				stderrThread = pipe(theProcess.getErrorStream(), setupDD(stderrDD, System.err));
			// Joining the pipe threads after the process ends makes sure every output byte is
			// written before the return code is worked out.
			theProcess.waitFor();
			if ( stdinThread != null )
				stdinThread.join();
			if ( stdoutThread != null )
				stdoutThread.join();
			if ( stderrThread != null )
				stderrThread.join();
			int rc = theProcess.exitValue();
			// Exit codes map as 0 to 0, 1 to 4, 4, 8 and 16 unchanged, and anything else to 8. A
			// start or I/O failure logs HCI255S and returns 32; an interrupt returns 16.
			if ( rc == 0 )
				return 0;
			else if ( rc == 1 )
				return 4;
			else if ( rc == 4 || rc == 8 || rc == 16 )
				return rc;
			else
				return 8;
		} catch (IOException e) {
			log(false, "HCI255S", e.getMessage());
		} catch (InterruptedException e) {
			return 16;
		}
		return 32;
	}

	//=================================================================
	// Convert a MAX field name token (typically of the form a_field) 
	//   to an alternate form (typically of the form AField)
	//=================================================================
	public static String CamelCase(String name)
	{
		// A name that already mixes cases is returned unchanged. Otherwise the first character is
		// upper-cased and the rest lower-cased, and each '_' followed by a letter is replaced by
		// that letter in upper case. For example, "A_FIELD" becomes "A_field" and then "AField",
		// while "a_1" stays "A_1".
		if ( name.matches(".*[A-Z].*") && name.matches(".*[a-z].*") )
			return name;
		name = name.substring(0,1).toUpperCase() + ((name.length() > 1) ? name.substring(1).toLowerCase() : "");
		for ( int i=1 ; (i = name.indexOf('_',i)) >= 0 ; i+=2 ) {
			int len = name.length();
			if ( i < len-2 ) {
				char ch = name.charAt(i+1);
				if ( ch >= 'a' && ch <= 'z' ) name = name.substring(0,i) + (char) ((ch - 'a')+'A') + name.substring(i+2);
			} else if ( i < len-1 ) {
				char ch = name.charAt(i+1);
				if ( ch >= 'a' && ch <= 'z' )
					name = name.substring(0,i) + name.substring(i+1, i+2).toUpperCase();
			}	
		}
		return name;
	}

	//=================================================================
	// Convert a MAX field name token (typically of the form A_FIELD) 
	//   to an alternate form (typically of the form aField)
	//=================================================================
	public static String CamelBack(String name)
	{
		// All-upper names, which may include digits, $ and _, are lower-cased, and all-lower names
		// are kept. Any other mix is returned unchanged. The underscore rule from CamelCase then
		// applies, so "A_FIELD" becomes "aField". The scan starts at index 1, so a leading
		// underscore stays, as in "_A" to "_a".
		if ( name.matches("^[A-Z0-9$_]+$") )
			name = name.toLowerCase();
		else if ( name.matches("^[a-z0-9$_]+$") )
			;
		else
			return name;
		for ( int i=1 ; (i = name.indexOf('_',i)) >= 0 ; i+=2 ) {
			int len = name.length();
			if ( i < len-2 ) {
				char ch = name.charAt(i+1);
				if ( ch >= 'a' && ch <= 'z' ) name = name.substring(0,i) + (char) ((ch - 'a')+'A') + name.substring(i+2);
			} else if ( i < len-1 ) {
				char ch = name.charAt(i+1);
				if ( ch >= 'a' && ch <= 'z' )
					name = name.substring(0,i) + name.substring(i+1, i+2).toUpperCase();
			}	
		}
		return name;
	}

	// Concatenate the input files into dest, using one DCB per source file.
	// Files whose orientation matches the first DCB are appended as they are.
	// NONINDEXED variable-length files are converted to lines by stripping the RDWs
	// when the first orientation is LINESEQUENTIAL; other NONINDEXED files are split
	// into lrecl-sized lines for LINESEQUENTIAL, or appended as they are otherwise.
	
	public static void mergeDifferentFiles(final File dest, List<DCB> inDCBList, final File ... sources) throws IOException {
		// The orientation of the first DCB sets the target and must not be null. DCBs are paired
		// with sources by index, so sources needs at least as many entries as inDCBList.
		if (dest.exists()) {
			throw new IllegalArgumentException("The destination file already exists: " + dest.getAbsolutePath());
		}
		String orientation = inDCBList.get(0).getOrientation().toString();
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest))) {
			int i = 0;
			for(DCB dcb: inDCBList) {
				String dcbRecFmt = dcb.getRecordFormat() != null ? dcb.getRecordFormat().toString() : "";
				String dcbOrientation = dcb.getOrientation() != null ? dcb.getOrientation().toString() : "";
				if(dcbOrientation.equalsIgnoreCase(orientation)) {
					appendFile(bos, sources[i]);
				}
				else if("NONINDEXED".equalsIgnoreCase(dcbOrientation)) {
					
					if(("V".equalsIgnoreCase(dcbRecFmt)||"VB".equalsIgnoreCase(dcbRecFmt)) && ("LINESEQUENTIAL".equalsIgnoreCase(orientation))) {
						// Lines end with the platform line separator.
						byte[] eolBytes = System.lineSeparator().getBytes();
						String proto = dcb.getProtocol().replace(":", "");
						// The protocol has its colons removed before it is compared, so "IBMVB:"
						// selects the 4-byte form.
						int rdwSize = 2; //Size of record descriptor word, can be 2 or 4
						if("IBMV".equalsIgnoreCase(proto) || "IBMVB".equalsIgnoreCase(proto)) {
							rdwSize = 4;
						}
						try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sources[i]))) {
							// The buffer is sized from the record minimum or lrecl, and grown when
							// a record is longer than that.
							Integer maxRecLen = dcb.getRecordMinimum();
							if(maxRecLen == null) {
								maxRecLen = dcb.getLrecl();
							}
							byte[] recBytes = null;
							if(maxRecLen != null) {
								recBytes = new byte[maxRecLen];	
							}
							byte[] rdwBytes = new byte[rdwSize];
							int bytesRead = 0;
							boolean hasBytesToRead = true;
							while(hasBytesToRead) {
								bytesRead = bis.read(rdwBytes);
								//End of file
								if(bytesRead <= 0) {
									break;
								}
								//Determine record length based on RDW
								short rdw = (short) ((rdwBytes[0] << 8 ) & 0xFF00);
								rdw = (short) (rdw | (rdwBytes[1] & 0xFF));
								if((rdw - rdwSize) <= 0) {
									System.err.println("rdw minus rdwSize <= 0. rdw: " + rdw);
								}
								//Check if we need to allocate our buffer here
								if(recBytes == null || recBytes.length < rdw-rdwSize) {
									recBytes = new byte[rdw-rdwSize];
									bytesRead = bis.read(recBytes);
								}
								else {
									bytesRead = bis.read(recBytes, 0, rdw-rdwSize);
								}
								if(bytesRead <= 0) {
									break;
								}
								bos.write(recBytes, 0, rdw-rdwSize);
								bos.write(eolBytes);
							}
						}
					}
					else if("LINESEQUENTIAL".equalsIgnoreCase(orientation)) {
						// Each lrecl-sized read becomes one line. With lrecl 80, a 200-byte file
						// usually gives lines of 80, 80 and 40 bytes.
						int lrecl = dcb.getLrecl();
						byte buf[]=new byte[lrecl];
						int recCnt = 0;
						byte[] eolBytes = System.lineSeparator().getBytes();
						try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sources[i]))) {
							while((recCnt = bis.read(buf)) > 0) {
								// Only the bytes read are written, so a short final read gives a
								// short last line.
								bos.write(buf, 0, recCnt);
								bos.write(eolBytes);
							}
						}
						
					}
					else {
						appendFile(bos, sources[i]);	
					}
				}
				i++;
			}
		} catch (FileNotFoundException e) {
			// A FileNotFoundException from any stream opened in this block is rethrown as an
			// unchecked exception.
			throw new IllegalStateException("Error creating the destination file: " +
				e.getMessage());
		}
	}
	
	//Concatenate the content of the input files into dest

	public static void mergeFiles(final File dest, final File ... sources) throws IOException {
		// Copies the sources into dest in the order given. dest must not already exist.
		if(dest.exists()) {
			throw new IllegalArgumentException("The destination file already exists: " + dest.getAbsolutePath());
		}
		try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(dest))) {
			for(File source : sources) {
				appendFile(bos, source);
			}
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Error creating the destination file: " +
				e.getMessage());
		}
		return;
	}
	private static void appendFile(BufferedOutputStream bos, final File source) throws IOException{
		// A missing source becomes an IllegalStateException. bos stays open for the next file.
		try (InputStream input = new BufferedInputStream(new FileInputStream(source))) {
			copyStreams(input, bos);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("Error reading the input file: " + e.getMessage());
		}
	}
	private static int BUFFER_SIZE = 1024;
	/**
	 * Copies until end of stream and returns the byte count. It neither flushes nor closes either
	 * stream.
	 */
	public static long copyStreams(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[Utils.BUFFER_SIZE];

		long count = 0;
		int n = 0;
		while(-1 != (n = input.read(buffer))) {
		    output.write(buffer, 0, n);
		    count += n;
		}
		return count;
	}

	public static Properties swapProperties(Properties props) {
		Enumeration<Object> subs = props.keys();
		String env_key = "";
		
		while (subs.hasMoreElements()){
			String key = (String) subs.nextElement();
			String val = props.getProperty(key);
			// A value written as %NAME% names its environment variable directly, with every '%'
			// removed. Otherwise the key with dots turned into underscores is used, so "sql.url"
			// looks up sql_url.
			if (val.startsWith("%") && val.endsWith("%")) {
				env_key = val.replaceAll("%", "");
			} else {
				env_key = key.replaceAll("\\.", "_");
			}
			String newval = System.getenv(env_key);//call system environment
			if (newval != null) {
				// Values are replaced in place only when the variable is set, and the same object
				// is returned.
				props.setProperty(key, newval);
			}
		}
		return props;
	}

	public static String swapPropertyKey(Properties props, String key) {
		String val = props.getProperty(key);
		// Applies the same environment override to one key of props.
		return Utils.getProperty(key, val);
	}

	public static String getProperty(String key) {
		// Applies the same environment override to a system property.
		String val = System.getProperty(key);
		return Utils.getProperty(key, val);
	}

	private static String getProperty(String key, String val) {
		String env_key = "";
		if (val != null && val.startsWith("%") && val.endsWith("%")) {
			env_key = val.replaceAll("%", "");
		} else {
			env_key = key.replaceAll("\\.", "_");
		}
		String newval = System.getenv(env_key);//call system environment
		// Returns the environment value when it is set, otherwise val, which may be null.
		return (newval!=null) ? newval : val;
	}
	
	private static boolean isLibLoggingOn() {
		boolean libLoggingEnabled = false;
		try {
			// Library logging is on unless hsort.lib.logging resolves to "false" in any case. An
			// environment variable named hsort_lib_logging overrides the system property.
			if(Utils.getProperty("hsort.lib.logging") == null || !Utils.getProperty("hsort.lib.logging").equalsIgnoreCase("false")) {
				libLoggingEnabled = true;
			}
		}
		catch(Exception exc) {
			//Treat a failed lookup as logging enabled
		 	libLoggingEnabled = true;
		}
		return libLoggingEnabled;
	}
}
