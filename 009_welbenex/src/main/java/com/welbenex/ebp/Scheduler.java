package com.welbenex.ebp;

import com.welbenex.ecc.HCILicensing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Scheduler implements Runnable {
    /**
     * A global flag indicating whether our scheduling feature is turned on.
     */
    public static boolean HC_SCHEDULER = false;
    /**
     * The scheduling setting read from configuration. HC_SCHEDULER is the effective state, which
     * repeated service errors can turn off.
     */
    public static boolean HC_SCHEDULER_INITIAL = false;
    public static String HC_SERVICE_URL = null;
    /**
     * Seconds between polls; delay() also aligns its sleeps to this step.
     */
    public static int HC_CHECKTASKEVERY = 600;

    /**
     * WAITING before a thread starts and after shutdown, SCHEDULING while run() loops, STOPPING
     * while it is leaving.
     */
    public enum State {WAITING, SCHEDULING, STOPPING};

    public static State schedState = State.WAITING;
    public static Scheduler primaryScheduler = null;
    protected static String HC_SUBSCRIPTION_ID = null;
    protected static String HC_EBP_ID = null;
    protected static String HC_APPLICATION = null;
    public static boolean HC_IN_HPAAS = false;
    protected static String HC_HPAAS_NAME = null;
    protected static String HC_HPAAS_ID = null;
    protected static String HC_TASKSCOPE = null;
    protected static String HC_EMAIL_ADDRESS = null;

    /**
     * Maps a task ID to a four-element array: [0] job ID, [1] EBP job number as text, [2] state
     * ("submitted", "problems", "outputsent" or the job's own status text), [3] task name. It
     * stays null until init() succeeds.
     */
    private static ConcurrentHashMap<String, String[]> restObjects = null;
    private static HashSet<String> JobLib = null;

    private Thread theThread = null;

    /**
     * A utility class to stash scheduled initiator class information
     *
     */
    private class InitClassInfo {
        public String taskID, jobClassID, initNumber, taskName;
    }


   /**
    * The configuration is written only when the state actually changes. The effective state is
    * returned.
    */
   private static boolean TurnOn(boolean yes) {
        if (yes != HC_SCHEDULER) {
            // When changing state, record the new state in the config file
            if (yes) {
                EBPConfig.setPropertyString("scheduling", "yes");
            } else {
                EBPConfig.setPropertyString("scheduling", "no");
            }
            HC_SCHEDULER = yes;
        }
        return HC_SCHEDULER;
    }

   /**
    * A communication error to the Aqua service has been posted.  Arrange to turn off the scheduler
    * once too many errors have occurred.
    *
    * @return the subsequent status
    */
    private static boolean TriggerError() {
        // Post-decrement: after a reset to schedErrorEvery (10), errors see the count at 10 down
        // to 1 and leave the scheduler on. The eleventh error sees 0 and turns it off. Before the
        // first reset the count is 0, so the very first error turns it off. Successful calls do
        // not restore the count; only reloadConfig() and startup() do.
        if (schedErrorCount-- <= 0) {
            TurnOn(false);
        }
        return HC_SCHEDULER;
    }

   /**
    * Initialize the Scheduler
    *
    * @return null if all is well or if already initialized, otherwise an error message.
    */
    public static String init() {
        if (restObjects != null) {
            return null;
        }
        // Assigned before reloadConfig(), so the init() call that reloadConfig() makes when
        // scheduling switches on returns at once instead of recursing. Every failure path below
        // sets it back to null so that a later call retries from the start.
        restObjects = new ConcurrentHashMap<String, String[]>();

        // Pick up the current configuration settings
        reloadConfig();

        String licCheck = checkSubscription();
        if (licCheck != null) {
            TurnOn(false);
            restObjects = null;
            return licCheck;
        }

        if (!getHCICredentials()) {
            licCheck = EBP.log(false, "HCI803E");
            TurnOn(false);
            restObjects = null;
            return licCheck;
        }

        if (!checkCloudInstanceOwner()) {
            EBP.log(true, "HCI802I", HC_EMAIL_ADDRESS, HC_SUBSCRIPTION_ID);
            TurnOn(false);
            restObjects = null;
            return null;
        }
        // Owner is who we say he is.
        EBP.log(true, "HCI802I", HC_EMAIL_ADDRESS, HC_SUBSCRIPTION_ID);

        if (!HC_IN_HPAAS) {
            EBP.log(true, "HCI805I", HC_TASKSCOPE, HC_APPLICATION, HC_EBP_ID, HC_SERVICE_URL+" ("+HC_CHECKTASKEVERY+")");
        } else {
            EBP.log(true, "HCI806I", HC_TASKSCOPE, HC_APPLICATION, HC_EBP_ID, HC_SERVICE_URL+" ("+HC_CHECKTASKEVERY+")");
        }

        return null;
    }

   /**
     * Instantiated private using the static startup method DO NOT TRY TO INSTANTIATE THIS CLASS!!!
     */
    private Scheduler() {
        theThread = null;
    }

    /**
     * Make sure any scheduling activity is GOING TO HAPPEN soon
     */
    public static void checkScheduling() {
        if( HC_SCHEDULER) {
            // checkCloudInstanceOwner() sets HC_EBP_ID unless errors turn scheduling off first.
            if(HC_EBP_ID==null) checkCloudInstanceOwner();

            if(primaryScheduler==null) {
                startScheduling();
            } else if( schedState != State.SCHEDULING) {
                /*
                 * If the first scheduler is not active then get a new one going properly
                 */
                pleaseStop();
                startScheduling();
            }
        }
    }

    /**
     * Attempt to start up a new scheduler
     */
    public static void startScheduling() {
        // The previous scheduler is shut down, and its thread joined, before the new one starts.
        if (primaryScheduler != null) {
            primaryScheduler.shutdown();
        }
        primaryScheduler = new Scheduler();
        primaryScheduler.startup();
    }

   private static Document parseXmlString(InputSource is) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // With this feature set, a reply containing a DOCTYPE declaration fails to parse. Like
            // every other parse failure, it is logged and gives null.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            return db.parse(is);
        }catch(ParserConfigurationException pce) {
            EBP.logError("parseXmlString failed", pce);
        }catch(SAXException se) {
            EBP.logError("parseXmlString failed", se);
        }catch(IOException ioe) {
            EBP.logError("parseXmlString failed", ioe);
        }
        return null;
    }

   private static boolean isWithinDirectory(File base, File f) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = f.getCanonicalPath();
            // The separator is appended so that a sibling whose name extends the base does not
            // match. Base /jobs gives the prefix /jobs/, which /jobs2/a does not start with. The
            // base directory itself does not count as within, and any failure to resolve a path
            // answers false.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

   /**
    * Only the first child is examined, so an empty element, or one whose first child is not
    * character data, yields "". A present but empty value thus reads as "", while a missing path
    * reads as null from getResponseData.
    */
   private static String getCharacterDataFromElement(Element e) {
        Node child = e.getFirstChild();
        if (child instanceof CharacterData) {
            CharacterData cd = (CharacterData) child;
            return cd.getData();
        }
        return "";
    }

    /**
     * Read the configuration file
     */
    public static void reloadConfig() {
        int old_checktaskevery = HC_CHECKTASKEVERY;
        boolean old_scheduler_initial = HC_SCHEDULER_INITIAL;

        String scheduler = EBPConfig.getPropertyString("scheduler");
        try {
            // The scheduler property is either a number of seconds between polls, where a positive
            // value turns scheduling on, or the words "yes" or "on". "300" polls every 300
            // seconds, and "0" or a missing property turns scheduling off. "yes" turns it on and
            // keeps the previous period, which is 600 at start.
            HC_CHECKTASKEVERY = Integer.parseInt((scheduler==null?"0":scheduler));
            HC_SCHEDULER_INITIAL = HC_CHECKTASKEVERY > 0;
        } catch (NumberFormatException nfe) {
            HC_SCHEDULER_INITIAL = "yes".equalsIgnoreCase(scheduler) || "on".equalsIgnoreCase(scheduler);
        }

        // If either scheduling parameter is changing then tell the scheduler to stop
        if (HC_SCHEDULER_INITIAL != old_scheduler_initial || HC_CHECKTASKEVERY != old_checktaskevery) {
            // This runs before TurnOn() below, so pleaseStop() still sees the old HC_SCHEDULER and
            // shuts down the running thread if it was on.
            pleaseStop();
        }
        HC_SERVICE_URL  = EBPConfig.getPropertyString("hciservice");
        HC_APPLICATION = EBPConfig.getPropertyString("application");
        if (HC_IN_HPAAS && !HC_APPLICATION.equals(HC_HPAAS_NAME)) {
            // User has changed his config file to match his HpaaS application name
            HC_HPAAS_NAME = HC_HPAAS_ID = HC_APPLICATION;
        }
        HC_TASKSCOPE = EBPConfig.getPropertyString("taskscope");
        // Each reload grants a fresh error budget.
        schedErrorCount = schedErrorEvery; // restore the error count

        // init() runs only when scheduling changes from off to on.
        if (!old_scheduler_initial && HC_SCHEDULER_INITIAL) {
            init();
        }

        TurnOn(HC_SCHEDULER_INITIAL);

        /**
         * Read the systemlib and jcllib directory values and build our in memory HashSet of library
         * directories.  This is used by JCL which specifies the script location as a file name instead
         * of a URL.
         */
        JobLib = new HashSet<String>();

        // Library paths come from numbered properties systemlib1, systemlib2, ... and jcllib1,
        // .... Reading stops at the first missing number, so systemlib1 and systemlib3 without
        // systemlib2 yield only systemlib1. A value may expand into several paths; only existing
        // directories are kept, each once. The set is rebuilt on every reload.
        String[] dirs = { "systemlib", "jcllib" };
        for (String dir : dirs) {
            String tmp;
            for (int i = 1; (tmp = EBPConfig.getPropertyString(dir+i)) != null; i++) {
                for (String tmp2 : EBP.replaceEnv(tmp)) {
                    if (!JobLib.contains(tmp2)) {
                        File f = new File(tmp2);
                        if (f.isDirectory()) {
                            synchronized(JobLib) {
                                JobLib.add(tmp2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Get all the credential information the service will need to prove its identity
     * to the Aqua service.
     *
     * @return true if the basic credentials are known for this subscription, false otherwise.
     */
    private static Boolean getHCICredentials() {
        // Each credential is fetched once and then kept; checkCloudInstanceOwner() may later
        // replace both with the service's values. Returns false if either is still unknown.
        if (HC_SUBSCRIPTION_ID == null) {
            HC_SUBSCRIPTION_ID = HCILicensing.GetSubId();
        }
        if (HC_EMAIL_ADDRESS == null) {
            HC_EMAIL_ADDRESS = HCILicensing.GetEMail();
        }
        if (HC_SUBSCRIPTION_ID == null || HC_EMAIL_ADDRESS == null) {
            return false;
        }
        return true;
    }

    /**
     * A weird one this.  The REST interface is stateless so you'd think you couldn't save results
     * for later.  But I can, so here's where.
     */
    private static Element MostRecentRESTDoc = null;

    /**
     * Another copy of the basic HCIRESTService method, the difference being that the parameters are
     * passed as an ArrayList. Converts the parameters to an array of String objects then drops
     * through to the usual Aqua REST handler.
     * @param method:  GET, PUT, POST, DELETE or OPTIONS
     * @param servicename:  the Aqua REST service.  e.g., "task" or "job", "logjob"
     * @param servicepath: the UUID of this resource, or null for none.
     * @param serviceparms the parameters as an ArrayList instead of an array
     * @return null if no problem, or a string error message if an error occurred.
     */
    private static String HCIRESTService(String method, String servicename, String servicepath, ArrayList<String> serviceparms) {
        String[] dummy = new String[0];
        return HCIRESTService(method, servicename, servicepath, serviceparms.toArray(dummy));
    }

    /**
     * Another copy of the basic HCIRESTService method, the difference being that being using the GET
     * method here makes the method argument redundant.  So is missing.  It drops through to the basic
     * REST method.
     *
     * @param servicename:  the Aqua REST service.  e.g., "task" or "job", "logjob"
     * @param servicepath: the UUID of this resource, or null for none.
     * @param serviceparms: null for no parameters, or an array of name=value parameters
     * @return null if no problem, or a string error message if an error occurred.
     */
    private static String HCIRESTService(String servicename, String servicepath, String[] serviceparms) {
        return HCIRESTService("GET", servicename, servicepath, serviceparms);
    }

    /**
     * Given the various bits of information, perform an Aqua REST action wrapped around a
     * HTTP transaction.  Result will be that the desired action is performed and the results of
     * that action are returned as an XML document (parsed and available via getResponseData()).
     *
     * Return is either null (success) or a string value giving an error message.
     *
     * @param method:  GET, PUT, POST, DELETE or OPTIONS
     * @param servicename:  the Aqua REST service.  e.g., "task" or "job", "logjob"
     * @param servicepath: the UUID of this resource, or null for none.
     * @param serviceparms: null for no parameters, or an array of name=value parameters
     * @return null if no problem, or a string error message if an error occurred.
     */

    private static String HCIRESTService(String method, String servicename, String servicepath, String[] serviceparms) {
        // Returns null on success. Callers treat any other value as a communication error,
        // including the empty string returned when no service URL is configured.
        try {
            if (HC_SERVICE_URL == null) {
                return "";
            }
            // The service name is appended directly to HC_SERVICE_URL, so the configured URL must
            // supply its own trailing '/'. For example, "task" with path "abc" and parameters
            // {"expanded=True", null} gives <base>task/abc?expanded=True&timestamp=....
            String urlstring = HC_SERVICE_URL+servicename;

            if (servicepath != null) {
                urlstring += "/"+servicepath;
            }

            String sep = "?";

            if (serviceparms != null) {
                // Null entries are skipped, which lets callers pass fixed-size arrays with unused
                // slots. Parameters are appended as given, without URL encoding, so callers
                // replace spaces with '+' themselves.
                for (int i = 0; i < serviceparms.length; i++) {
                    if (serviceparms[i] != null) {
                        urlstring += sep + serviceparms[i];
                        sep = "&";
                    }
                }
            }

            // A timestamp is always appended, so every request carries at least one parameter.
            urlstring += sep+"timestamp="+EBP.getTimestamp(null);

            URL url = new URL(urlstring);

            URLConnection urlconn = url.openConnection();
            BufferedReader in = null;

            if (urlconn instanceof HttpsURLConnection) {
                // Utilize proper TLS channel security

                HttpsURLConnection httpscon = (HttpsURLConnection)urlconn;
                if (HC_SUBSCRIPTION_ID != null) {
                    httpscon.setRequestProperty("HC_SUBSCRIPTION_ID", HC_SUBSCRIPTION_ID);
                }
                if (HC_EMAIL_ADDRESS != null) {
                    httpscon.setRequestProperty("HC_EMAIL_ADDRESS", HC_EMAIL_ADDRESS);
                }
                httpscon.setRequestMethod(method);
                // Connecting and reading may each take up to 60 seconds.
                httpscon.setConnectTimeout(60000);
                httpscon.setReadTimeout(60000);
                httpscon.setDoInput(true);
                System.setProperty("jsse.enableSNIExtension", "false");
                httpscon.connect();
                in = new BufferedReader(new InputStreamReader(httpscon.getInputStream()));
            } else {
                HttpURLConnection httpcon = (HttpURLConnection) urlconn;
                if (HC_SUBSCRIPTION_ID != null) {
                    httpcon.setRequestProperty("HC_SUBSCRIPTION_ID", HC_SUBSCRIPTION_ID);
                }
                if (HC_EMAIL_ADDRESS != null) {
                    httpcon.setRequestProperty("HC_EMAIL_ADDRESS", HC_EMAIL_ADDRESS);
                }
                httpcon.setRequestMethod(method);
                httpcon.setConnectTimeout(60000);
                httpcon.setReadTimeout(60000);
                httpcon.setDoInput(true);
                httpcon.connect();
                in = new BufferedReader(new InputStreamReader(httpcon.getInputStream()));
            }

            String str;
            String finalstring = "";
            while ((str = in.readLine()) != null) {
                finalstring += str;
            }

            in.close();

            // Convert that final string into an input source with a
            // character stream.

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(finalstring));

            Document dom = parseXmlString( is );

            if (dom == null) {
                MostRecentRESTDoc = null;
                return "Failed to issue Web service request to " + HC_SERVICE_URL;
            }

            // This shared document is what getResponseData reads, so callers must read every field
            // they need before issuing the next request. A parse failure clears it. The early
            // return for an unset service URL and the exception paths below leave the previous
            // reply in place.
            MostRecentRESTDoc = dom.getDocumentElement();

            if (MostRecentRESTDoc != null) {
                return null;
            }

            return "General parsing problem for returned  XML document";
        } catch (MalformedURLException e) {
            return "Unable to verify malformed license.";
        } catch (IOException e) {
            // A response status of 400 or above makes getInputStream() throw, so HTTP errors from
            // the service also end up here.
            return "Scheduler communication problem: "+e.getMessage();
        }
    }

    /**
     * Another copy of the basic HCIRESTService method, the difference being that the subject URL returns
     * raw data (potentially lots of raw data) instead of an XML document.
     *
     * @param urlstring:  the fully formed URL
     * @return an input stream, or null if an error occurred.
     */

    private static InputStream getURLStream(String urlstring) {
        // Returns the open response stream for the caller to read. Any failure gives null without
        // logging, and no identity headers are sent.
        try {
            URL url = new URL(urlstring);

            URLConnection urlconn = url.openConnection();

            if (urlconn instanceof HttpsURLConnection) {
                // Utilize proper TLS channel security

                HttpsURLConnection httpscon = (HttpsURLConnection)urlconn;
                httpscon.setConnectTimeout(60000);
                httpscon.setReadTimeout(60000);
                httpscon.setDoInput(true);
                System.setProperty("jsse.enableSNIExtension", "false");
                httpscon.connect();
                return httpscon.getInputStream();
            } else {
                HttpURLConnection httpcon = (HttpURLConnection) urlconn;
                httpcon.setConnectTimeout(60000);
                httpcon.setReadTimeout(60000);
                httpcon.setDoInput(true);
                httpcon.connect();
                return httpcon.getInputStream();
            }

        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the stream to a local file named by the location, replacing any existing file. Both
     * streams are closed only on success. Any failure is logged and returns false.
     */
    private static boolean putFileStream(String urlstring, InputStream putStream) {
        File outFile = new File(urlstring);
        if (outFile.exists()) {
            try {
                outFile.delete();
            } catch (SecurityException e) {
                String outMsg = "Could not delete '" + urlstring + "'";
                EBP.log(true, "HCI001E", "OutputDataset - " + outMsg, !HC_SCHEDULER);
                return false;
            }
        }
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                String outMsg = "Could not create '" + urlstring + "':" + e;
                EBP.log(true, "HCI001E", "OutputDataset - " + outMsg, !HC_SCHEDULER);
                return false;
            }
        }
        if (outFile.exists()) {
            try {
                FileOutputStream fop = new FileOutputStream(outFile);
                int c;

                while ((c = putStream.read()) != -1) {
                    fop.write(c);
                }
                fop.close();
                putStream.close();
            } catch (IOException e) {
                String outMsg = "Could not write '" + urlstring + "'";
                EBP.log(true, "HCI001E", "OutputDataset - " + outMsg, !HC_SCHEDULER);
                return false;
            }
            return true;
        } else {
            String outMsg = "File does not exist - '" + urlstring + "'";
            EBP.log(true, "HCI001E", "OutputDataset - " + outMsg, !HC_SCHEDULER);
            return false;
        }
    }

    /**
     * Another copy of the basic HCIRESTService method, the difference being that the data of the
     * given stream is sent to the subject URL.  This version performs the PUT action.
     *
     * @param urlstring: the fully formed URL
     * @param putStream: the data to be sent
     * @return the response as an InputStream, or null if an error occurred.
     */
    private static InputStream putURLStream(String urlstring, InputStream putStream) {
        // The response stream goes to the caller to read. Any failure is logged and gives null.
        try {
            URL url = new URL(urlstring);

            URLConnection urlconn = url.openConnection();

            if (urlconn instanceof HttpsURLConnection) {
                // Utilize proper TLS channel security
                // Zap out the SNI stuff - this could cause grief to the HTTP purists

               HttpsURLConnection httpscon = (HttpsURLConnection)urlconn;
               httpscon.setConnectTimeout(60000);
               httpscon.setReadTimeout(60000);
               httpscon.setRequestMethod("PUT");
               httpscon.setDoOutput(true);
               httpscon.setDoInput(true);

               // We've got to bump the whopping buffer of data to the other side
               OutputStream os = httpscon.getOutputStream();
               // The request method has to be set before getOutputStream() opens the connection.
               // The body is copied in 1 KB chunks until read returns -1, and the source stream is
               // not closed here.
               byte[] buf = new byte[1024];
               int buflen;
               while ((buflen = putStream.read(buf)) > 0) {
                   os.write(buf, 0, buflen);
               }
               os.close();

               System.setProperty("jsse.enableSNIExtension", "false");
               // The connection is already open, so connect() adds nothing here; getInputStream()
               // then waits for the response.
               httpscon.connect();
               return httpscon.getInputStream();
           } else {
               HttpURLConnection httpcon = (HttpURLConnection) urlconn;
               httpcon.setConnectTimeout(60000);
               httpcon.setReadTimeout(60000);
               httpcon.setDoOutput(true);
               httpcon.setDoInput(true);
               httpcon.setRequestMethod("PUT");

               // We've got to bump the whopping buffer of data to the other side
               OutputStream os = httpcon.getOutputStream();
               byte[] buf = new byte[1024];
               int buflen;
               while ((buflen = putStream.read(buf)) > 0) {
                   os.write(buf, 0, buflen);
               }
               os.close();

               httpcon.connect();
               return httpcon.getInputStream();
           }
        } catch (MalformedURLException e) {
           EBP.logError("putURLStream failed", e);
           return null;
        } catch (IOException e) {
            EBP.logError("putURLStream failed", e);
            return null;
        }
    }

    /**
     * Something akin to xpath extraction from an XML document.
     *
     * @param pattern a string of element names separated by slashes, each optionally followed by an
     * [index] and/or an @attribute.  An example would be "taskresponse/task[2]/id@enabled"
     * @return the requested data or null if something went wrong. an empty
     * string implies the value was not available.
     */
    public static String getResponseData(String pattern) {
        if (MostRecentRESTDoc == null) {
            return null;
        }

        // Segments are element names, each optionally followed by a zero-based [index] or an
        // @attribute. The first segment must name the root element and at least two segments are
        // required; otherwise the result is null. For taskresponse/task[2]/id the id text of the
        // third task element is returned.
        String[] tree = pattern.split("/");

        // Ensure our DOM root is the same as the first path level
        String topLevelTagName = MostRecentRESTDoc.getTagName();

        if (tree.length < 2 || !topLevelTagName.equals(tree[0])) {
            return null;
        }

        Element el = MostRecentRESTDoc;
        String tag;
        int idx = 0;

        String attr = null;
        for (int i = 1; i < tree.length; i++) {
            String[] tagidxattr = tree[i].split("[@\\[\\]]");

            tag = tagidxattr[0];
            if (tagidxattr.length > 1) {
                // A part that starts with a digit is taken as an index, anything else as an
                // attribute name. Index and attribute are reset for each segment, so only the last
                // segment's attribute is used.
                if (tagidxattr[1].charAt(0) >= '0' && tagidxattr[1].charAt(0) <= '9') {
                    idx = Integer.parseInt(tagidxattr[1]);
                    if (tagidxattr.length > 2) {
                        attr = tagidxattr[2];
                    } else {
                        attr = null;
                    }
                } else {
                    attr = tagidxattr[1];
                    idx = 0;
                }
            } else {
                attr = null;
                idx = 0;
            }

            // getElementsByTagName searches all descendants in document order, not only direct
            // children. Each step matches the named element at any depth, and an index counts
            // across the whole subtree. So a pattern like logjobresponse/error finds an error
            // element nested anywhere in the reply.
            NodeList nl = el.getElementsByTagName(tag);
            if (nl == null) {
                return null;
            }
            // An index beyond the matches gives null. checkIncoming relies on this to end its walk
            // over task[i].
            el = (Element)nl.item(idx);
            if(el == null) {
               return null;
           }
        }

        if (attr != null) {
            // getAttribute returns "" for an absent attribute, so an existing element without the
            // attribute yields "" rather than null.
            return el.getAttribute(attr);
        }
        return getCharacterDataFromElement(el);
    }

    /*
     * To save load on the service, we hit it no more than once every 100 calls
     */
    public static int LicenseCheckCount = 0;
    public static final int LicenseCheckEvery=100;

    /**
     * Check for subscription availability before hopping off to the various scheduling and TMS activity
     * @return NULL if all is well, and a warning message if the availability has lapsed.
     */
    public static String checkSubscription() {
        // LicenseCheckCount is post-decremented, so the first call checks. After a success the
        // count is set to 100, so the next 100 calls skip and the 101st checks again. A failure
        // sets it to 0 so the next call checks at once. An empty result from LicenseCheck is taken
        // as success.
        String licenseCheckResult = null;;

        /* Given the level of work done by the scheduler, there is a mild concern that
         * that rate of kicks at the license subsystem may be excessive.  So build in
         * some lethargy to not needlessly consume CPU cycles in the HCI Cloud License
         * reporter.
         */
        if (LicenseCheckCount-- <= 0) {
            licenseCheckResult = HCILicensing.LicenseCheck("hpaas-ebp-rts", 1, false);
            if (licenseCheckResult.isEmpty()) {
                LicenseCheckCount = LicenseCheckEvery;
                return null;
            } else {
                LicenseCheckCount = 0;
                return licenseCheckResult + ". " +  EBP.log(false, "HCI821I");
            }
        }
        return null;
    }

    /**
     * Compare account credentials with who is running this code.
     * @return a false value indicates the service should back down; true it is AOK to start up
     */
    public static boolean checkCloudInstanceOwner() {
        // With scheduling off, this returns false without contacting the service.
        if (!HC_SCHEDULER) {
            return HC_SCHEDULER;
        }

        /*
         * Get the instance ID as needed for the Aqua Instance
        */
        String rc = HCIRESTService("instance", null, new String[]{ "me=True" });

        // And the rest of the parms if possible
        if (rc == null) {
            // The reply is taken as an HpaaS instance only when both owner and subscription are
            // present. The service's values then replace the locally known credentials.
            String proxy_email = getResponseData("instanceresponse/instance@owner");
            String proxy_subid = getResponseData("instanceresponse/instance/subscription_id");

           String errmsg = getResponseData("instanceresponse/error");

           // A reply with an error element but no owner is not counted as an error. It falls
           // through to a locally generated identity, as does a counted failure that leaves
           // scheduling on.
           if (proxy_email == null || proxy_subid == null) {
                if (errmsg == null) {
                    TriggerError();
                    EBP.log(true, "HCI804E");
                    if (!HC_SCHEDULER) {
                        return HC_SCHEDULER;
                    }
                }
            } else {
                String tag;
                String boot_volume_id;
                // We have a valid HpaaS account owner and hopefully an HpaaS subscription
                HC_SUBSCRIPTION_ID = proxy_subid;
                HC_EMAIL_ADDRESS = proxy_email;

                HC_EBP_ID = getResponseData("instanceresponse/instance/id");
                tag = getResponseData("instanceresponse/instance/tag");
                boot_volume_id = getResponseData("instanceresponse/instance/boot_volume_id");

                if (boot_volume_id != null) {
                    HC_HPAAS_ID = boot_volume_id;
                }

                // The tag replaces the application name only while that name is still
                // my-scheduled-tasks. The new name is written back to the configuration.
                if (tag != null && HC_APPLICATION.equals("my-scheduled-tasks")) {
                    HC_APPLICATION = tag;
                    HC_HPAAS_NAME = tag;

                    EBPConfig.setPropertyString("application", HC_APPLICATION);
                }

                HC_IN_HPAAS = true;
                return HC_SCHEDULER;
            }
        }  else {
            TriggerError();
            EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
            if (!HC_SCHEDULER) {
                return HC_SCHEDULER;
            }
        }

        /*
         * Every EBP has some kind of identity and it is assigned at start up.  But when running outside
         * the HpaaS cloud, every start needs a new value. The guess at it here is the best I know how.
         */
        Date theDate = new Date();
        // Outside HpaaS the identity is a fixed prefix plus the current time in milliseconds as 12
        // hex digits, so each start gets a new value. For example, 1,000,000,000,000 ms gives a
        // last group of 00e8d4a51000.
        HC_EBP_ID = String.format("81818181-0000-0000-0000-%012x", theDate.getTime());

        HC_IN_HPAAS = false;

        return HC_SCHEDULER;
    }

    /**
     * Send a job we obtained from our accepted tasks and hand it to the job subsystem
     * in the EBP
     * @param is InputStream handle for JCL we must handle
     * @param jobType String value indicating JCL or PYTHON
     * @return an int value that can be a) less than 0 - a problem occurred, and b) greater than 0 - a
     * positive return that is the job ID used for the job in the EBP.
     */
    private int submitJob(InputStream is, String jobType) {
        // Returns -1 unless EBP.submitJob returns 0, in which case it returns the job number
        // stored under "job". The log calls read further entries from the same dictionary after
        // the submit. Return codes other than those listed log nothing here.
        int rc = -1;
        EBP.ParmsDict values = new EBP.ParmsDict();

        values.put("jobtype", jobType);
        values.put("hold", "no");
        values.put("class", "");

        // Start a job in the EBP from this string
        switch(EBP.submitJob(is, values)) {
            case 0:
                /**
                 * All is well and the job is now accepted for running
                 */
                rc = Integer.parseInt(values.get("job"));
                EBP.log(true, "HCI151I", rc, values.get("jobname"));
                break;

            // And then we have error exits:
            case 201:
                EBP.log(true, "HCI706E", values.get("class"));
                break;

            case 202:
                EBP.log(true, "HCI722E", values.get("jobtype"), values.get("class"));
                break;

            case 203:
                EBP.log(true, "HCI705E", values.get("class"), values.get("jobtype"), values.get("decktype"));
                break;

            case 204:
                EBP.log(true, "HCI707E", values.get("jobtype"));
                break;

            case 205:
                EBP.log(true, "HCI708E", values.get("message"), values.get("class"));
                break;
            }
        return rc;
    }

    /**
     * Place a message in the Aqua job history for the indicated task-job pair
     * @param task_id Aqua's task ID
     * @param job_id Aqua's job associated with this pair
     * @param job_number the EBP's assigned job number
     * @param ok boolean done on submission success of failure
     * @return boolean the bottom line, true means bail out because of communication snafu
     */
    private boolean logSubmitted(String task_id, String job_id, int job_number, boolean ok) {
        // All six parameters are always filled. Returns true only when an error has turned the
        // scheduler off. A transport failure and an error element in the reply each count against
        // the error budget.
        String [] logjobParms = new String[6];
        int j = 0;

        logjobParms[j++] = "taskid="+task_id;
        logjobParms[j++] = "jobid="+job_id;
        logjobParms[j++] = "subid="+HC_SUBSCRIPTION_ID;
        logjobParms[j++] = "ebp_job_id="+job_number;

        if (ok) {
            logjobParms[j++] = "activity=EBP+job+"+job_number+"+accepted";
            logjobParms[j++] = "activity_type=Start";
        } else {

            logjobParms[j++] = "activity=EBP+job+"+job_number+"+not+accepted";
            logjobParms[j++] = "activity_type=Information";
        }

        /* Finally do the call to the service
         */
        String err = HCIRESTService("PUT", "logjob", null, logjobParms);

        if (err != null) {
            TriggerError();
            EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
            if (!HC_SCHEDULER) {
                return true;
            }
        }

        err = getResponseData("logjobresponse/error");

        if (err != null) {
            TriggerError();
            EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
            if (!HC_SCHEDULER) {
                return true;
            }
        }

        return false;
    }

    private boolean logSchedulerInfo(String activity_type, String activity, String task_id, String job_id) {
        // The same array serves both log entries; slots 3 and 4 are overwritten for the job entry.
        // Returns true only when an error has turned the scheduler off.
        String[] logjobParms = new String[5];

        /*
         * Write to logjob record.
         */

        logjobParms[0]="activity_type="+activity_type;
        logjobParms[1]="activity="+activity;
        logjobParms[2]="subid="+HC_SUBSCRIPTION_ID;

        // First do the version associated with the task
        if (task_id != null) {
            logjobParms[3]="operation=Task";
            logjobParms[4]="operation_id="+task_id;

            String err = HCIRESTService("PUT", "schedulerlog", null, logjobParms);

            if (err != null) {
                TriggerError();
                /* Record if any error message is returned by communicating with the aqua service
                */ 
                EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }

            err = getResponseData("schedulerlogresponse/error");

            if (err != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }
        }

        // Then the version associated with the job
        if (job_id != null) {
            logjobParms[3]="operation=Job";
            logjobParms[4]="operation_id="+job_id;

            String err = HCIRESTService("PUT", "schedulerlog", null, logjobParms);

            if (err != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                   return true;
                }
            }

            err = getResponseData("schedulerlogresponse/error");

            if (err != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Change the information about a task handled by EBP.
     *
     * @param jobid Current job ID, or null to skip the job logging
     * @param taskid Aqua's task ID
     * @param ebp_job_id EBP's job number
     * @param last_run_time Run date and time, when known
     * @param exit_message Usual EBP completion message, null if not complete
     * @param exit_status Final job return code
     * @param activity Text to be attached as activity to job in Aqua history
     * @return true if the scheduler was turned off because of communication errors
     */
    private boolean taskStateChange(String jobid,String taskid,String ebp_job_id,
                                    String last_run_time,String exit_message,Integer exit_status, String activity) {
        String rc;

        // First do the final JOB logging
        if (jobid != null) {
            // The job log entry is written only when a job ID is given. In the timestamp, 'T' and
            // spaces become '+' because parameters are not URL-encoded.
            ArrayList<String>arr = new ArrayList<String>();
            arr.add("subid="+HC_SUBSCRIPTION_ID);
            if (taskid!=null)
                arr.add("taskid="+taskid);
            if (jobid!=null)
                arr.add("jobid="+jobid);
            if (exit_status!=null)
                arr.add("exit_status="+exit_status);
            if (exit_message!=null)
                arr.add("exit_message="+exit_message);

            if (ebp_job_id!=null)
                arr.add("ebp_job_id="+ebp_job_id);
            if (last_run_time != null)
                arr.add("finish_date="+last_run_time.replace('T', '+').replace(' ', '+'));
            if (activity != null)
                arr.add("activity="+activity.replace(' ', '+'));

            arr.add("activity_type=Information");

            rc = HCIRESTService("PUT", "logjob", null, arr);

            if (rc != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }

            String err = getResponseData("logjobresponse/error");

            if (err != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }
        }

        // If this is a bona fide update, then let's go update the Task state
        if (exit_message != null) {

            // The task record is updated only when exit_message is set, which happens for the
            // updates from checkOutgoing. checkIncoming always passes null here.
            ArrayList<String>arr = new ArrayList<String>();
            if (last_run_time != null) {
                arr.add("last_run_time="+last_run_time);
            }
            if (exit_message != null) {
                arr.add("exit_message="+exit_message);
            }
            if (ebp_job_id != null) {
                arr.add("ebp_job_id="+ebp_job_id);
            }
            if (exit_status != null) {
                arr.add("exit_status="+exit_status);
            }

            // Ask the service to fill out the record:
            rc = HCIRESTService("POST", "task", taskid, arr);

            if (rc != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }

            String errmsg = getResponseData("taskresponse/error");

            if (errmsg != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", errmsg, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return true;
                }
            }

            String scheduler_state = getResponseData("taskresponse/task/current_state");

            // Only the task update path reaches this nested poll, and checkIncoming never takes
            // that path because it passes a null exit_message. The nesting is therefore one level
            // deep at most. The nested poll replaces MostRecentRESTDoc.
            if (scheduler_state != null && scheduler_state.equals("rules processed")) {
                EBP.log(true, "HCI824I", "");
                checkIncoming();
            }
        }
        return false;
    }

    /**
     * The error budget: TriggerError() counts it down, and reloadConfig() and startup() restore it
     * to schedErrorEvery.
     */
    private static int schedErrorCount = 0;
    private static int schedErrorEvery = 10;

    /**
     * Fetching incoming tasks from the Aqua cloud service handling our subscription.
     *
     * @return true indicating our next job is ready to be handled, yes or no.  Either way
     * as long as the result is TRUE then maybe we can find yet another job to process.
     */
    private boolean checkIncoming() {
        String[] termRequest = null;


        if (!HC_SCHEDULER) {
            return false;
        }

        // Issue REST query to extract all the tasks his enabled application has ready for his service.
        String[] parms = new String[] { "expanded=True", "ready=True", null, null };
        // Slots 2 and 3 take the optional scope and application filters. Unused slots stay null
        // and HCIRESTService skips them.
        int n = 2; // start with current dual parms in place

        // Only the scopes "user", "group" and "all" are passed on. An application of "*", or none
        // at all, means no application filter; inside HpaaS the filter uses HC_HPAAS_ID.
        if (HC_TASKSCOPE != null) {
            if (HC_TASKSCOPE.equals("user") || HC_TASKSCOPE.equals("group") || HC_TASKSCOPE.equals("all")) {
                parms[n++] = "scope="+HC_TASKSCOPE;
            }
        }

        if (HC_APPLICATION != null && !HC_APPLICATION.equals("*")) {
            if (HC_IN_HPAAS) {
                parms[n++] = "application_id="+HC_HPAAS_ID;
            } else {
                parms[n++] = "application_id="+HC_APPLICATION;
            }
        }

        String rc = HCIRESTService("task", null, parms);

        if (rc != null) {
            TriggerError();
            // Record if any error message is returned by communicating with the aqua service
            EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
            if (!HC_SCHEDULER) {
                return false;
            }
        }

        String err = getResponseData("taskresponse/error");

        if (err != null) {
            TriggerError();
            // Record if any error message is returned by communicating with the aqua service
            EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
            if (!HC_SCHEDULER) {
                return false;
            }
        }

        // Up to as many as jobsToAccept JCL jobs we will initiate
        HashMap<String, String> incomingJobs = new HashMap<String, String>();
        Date now = new Date();

        // We may have to deal with some class changes before we handle new jobs
        LinkedList<InitClassInfo> incomingInits = new LinkedList<InitClassInfo>();

        // Walk through each task returned by the service
        int i = 0;
        String tr_task_id = null;
        // Tasks are walked by index until task[i] has no id.
        while ((tr_task_id = getResponseData("taskresponse/task["+i+"]/id")) != null) {
            //Get all the relevant information possible for this task
            String tr_task_type = getResponseData("taskresponse/task["+i+"]/task_type");
            String tr_enabled = getResponseData("taskresponse/task["+i+"]/enabled");
            String tr_nrt = getResponseData("taskresponse/task["+i+"]/next_run_time");
            String tr_locked = getResponseData("taskresponse/task["+i+"]/locked");
            String tr_locked_by  = getResponseData("taskresponse/task["+i+"]/locked_by");
            String tr_job_id = getResponseData("taskresponse/task["+i+"]/job_id");
            String taskName = getResponseData("taskresponse/task["+i+"]/task_name");

            if (taskName == null) {
                taskName = "unknown";
            }
           // No job IDs or enability values null IMPLIES something is not right
            if (tr_enabled == null || tr_locked == null || tr_nrt == null ||
                    tr_locked_by == null || tr_job_id == null) {
                // A task missing any of these fields counts as one error and is skipped. The walk
                // goes on while scheduling stays on.
                TriggerError();
                EBP.log(true, "HCI808E", tr_task_id, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return false;
                }
                i++;
                continue;
            }

            if (tr_enabled.equals("yes")) {
                // A task is due when enabled is "yes", locked is "no", and next_run_time is empty,
                // gives null from EBP.parseDateTime, or is already past.
                Date nrtdt = null;

                // Express local time as an object type date/time
                if (!tr_nrt.isEmpty()) {
                    nrtdt = EBP.parseDateTime(tr_nrt);
                }

                // Current run time is earlier than that of 'now' and the task is not marked as locked.
                if (tr_locked.equals("no") && (nrtdt == null || now.after(nrtdt))) {
                    if (tr_task_type.equals("JOB")) {
                        // The HashMap keeps one job per task ID and is iterated later in hash
                        // order, not in the order the service listed the tasks.
                        incomingJobs.put(tr_task_id, tr_job_id);
                    } else if (tr_task_type.equals("INIT")) {
                        InitClassInfo ici = new InitClassInfo();

                        ici.taskID = tr_task_id;
                        ici.initNumber = getResponseData("taskresponse/task["+i+"]/initiator_info/init_number");
                        ici.jobClassID = getResponseData("taskresponse/task["+i+"]/classid");
                        ici.taskName = taskName;
                        if (ici.taskName == null) {
                            ici.taskName = "unknown";
                        }
                        // No job IDs or enability values null IMPLIES something is not right
                        if (ici.initNumber == null || ici.initNumber.isEmpty() || ici.jobClassID == null || ici.jobClassID.isEmpty()) {
                            TriggerError();
                            EBP.log(true, "HCI808E", tr_task_id, !HC_SCHEDULER);
                            if (!HC_SCHEDULER) {
                                return false;
                            }
                        }

                        ici.jobClassID = ici.jobClassID;
                        incomingInits.add(ici);
                    } else if (tr_task_type.equals("TERMINATE")) {
                        // Only the last TERMINATE task in this reply is kept. It is acted on after
                        // all new jobs of this poll have been submitted.
                        termRequest = new String[]{ taskName, tr_task_id };
                    }
                } else if (tr_locked.equals("yes") && !tr_locked_by.equals(HC_EBP_ID)) {
                    EBP.log(true, "HCI816I", taskName, tr_task_id, tr_locked_by);
                }
            }
            i++;
        }

        // Nothing to do
        if (termRequest == null && incomingJobs.isEmpty() && incomingInits.isEmpty()) {
            // Leave a test message
            EBP.log(true, "HCI813D", HC_EMAIL_ADDRESS, HC_SUBSCRIPTION_ID, HC_APPLICATION);
            return false;
        }

        // An active system can accept new work if we have a clue about it
        if (EBP.IsQuiesced) {
            // The system is activated whenever there is anything to do. This includes a poll
            // holding only a TERMINATE task, which quiesces the system again at the end.
            EBP.activateSystem();
        }

       boolean saveRequired = false;
       /**
         * If we have any changes to class information in the offing we must first handle them.
         */
        for(InitClassInfo ici: incomingInits) {
            EBP.log(true, "HCI822I", ici.taskName, ici.taskID);

            /*
                 * And then determine where the Initiators should stand with regard to this named class.
                */
            String msg = "";

            /*
                 * Get the GET going...
                */
            rc = HCIRESTService("GET", "ebpclass", ici.jobClassID, new String[]{"expanded=True"});
            if (rc != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return false;
                }
            }

            /*
                 * Get the Class values from that previous request
                */
            String cr_enabled = getResponseData("ebpclassresponse/ebpclass/enabled");

            String cr_classname = getResponseData("ebpclassresponse/ebpclass/classname");
            String cr_classtype = getResponseData("ebpclassresponse/ebpclass/classtype");
            String cr_maxcputime = getResponseData("ebpclassresponse/ebpclass/maxcputime");
            String cr_maxmemorysize = getResponseData("ebpclassresponse/ebpclass/maxmemorysize");
            String cr_maxnetworksize = getResponseData("ebpclassresponse/ebpclass/maxnetworksize");
            String cr_maxfilesize = getResponseData("ebpclassresponse/ebpclass/maxfilesize");
            String cr_maxwalltime = getResponseData("ebpclassresponse/ebpclass/maxwalltime");

            /*
                 * Any of these error indicators implies something is not right
                */
            if (cr_enabled == null || cr_classname == null || cr_classtype == null ||
                    cr_maxcputime == null || cr_maxmemorysize == null ||
                    cr_maxnetworksize == null || cr_maxfilesize == null || cr_maxwalltime == null) {
                // A class reply missing any field counts as an error, and the INIT task is skipped
                // without a task log entry.
                TriggerError();
                EBP.log(true, "HCI808E", tr_task_id, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return false;
                }
                continue;
            }

            if (cr_enabled.equals("yes")) {
                cr_classname = cr_classname.toUpperCase();  /* the REST is expecting to be talking lower case; HpaaS wants upper case */
                cr_classtype = cr_classtype.toUpperCase();

                String theJobClassName = cr_classname;
                // The class is looked up by its scheduler ID, so an existing class keeps its EBP
                // name even if the service reports a different one.
                JobClass associatedClass = EBP.findSchedulerJobClass(ici.jobClassID);

                if (associatedClass == null) {
                    // Create a new job class
                    // Assemble all the current class attributes into a single object
                    EBP.ParmsDict djcParms = new EBP.ParmsDict();

                    djcParms.put("class", cr_classname);
                    djcParms.put("type", cr_classtype);
                    djcParms.put("maxcputime", cr_maxcputime);
                    djcParms.put("maxmemorysize", cr_maxmemorysize);
                    djcParms.put("maxnetworksize", cr_maxnetworksize);
                    djcParms.put("maxfilesize", cr_maxfilesize);
                    djcParms.put("maxwalltime", "0");

                    // this will create the JobClass for me.
                    if (!EBP.defineJobClass(djcParms)) {
                        saveRequired = true;
                    }

                    // This lookup expects defineJobClass() to have registered the class under the
                    // upper-cased name. The scheduler ID stored here is what lets the lookup above
                    // find the class next time.
                    EBP.definedJobClasses.get(cr_classname).setSchedulerID(ici.jobClassID);
                    msg = "Job class " + cr_classname + " type " + cr_classtype + "defined, ";
                } else {
                    // Update an existing class definition and start a new set of Initiators
                    theJobClassName = associatedClass.getClassName();

                    // This class already exists in the EBP, test each attribute to see if it should be changed
                   if (!associatedClass.getJobType().equals(cr_classtype)) {
                       associatedClass.setJobType(cr_classtype);
                       saveRequired = true;
                   }
                   int tmp;
                   // maximum memory...
                   try {
                       // Unparsable limits are taken as 0. Only values that differ are set, and
                       // each change marks the configuration for saving.
                       tmp = Integer.parseInt(cr_maxmemorysize);
                   } catch (NumberFormatException nfe) {
                       tmp = 0;
                   }
                   if (associatedClass.getMaxMemorySize() != tmp) {
                       associatedClass.setMaxMemorySize(tmp);
                       saveRequired = true;
                   }
                   // ...maximum cpu time...
                   try {
                       tmp = Integer.parseInt(cr_maxcputime);
                   } catch (NumberFormatException nfe) {
                       tmp = 0;
                   }
                   if (associatedClass.getMaxCPUTime() != tmp) {
                       associatedClass.setMaxCPUTime(tmp);
                       saveRequired = true;
                   }
                   // ...maximum network utilization...
                   try {
                       tmp = Integer.parseInt(cr_maxnetworksize);
                   } catch (NumberFormatException nfe) {
                       tmp = 0;
                   }
                   if (associatedClass.getMaxNetworkSize() != tmp) {
                       associatedClass.setMaxNetworkSize(tmp);
                       saveRequired = true;
                   }
                   // ...maximum file size...
                   try {
                       tmp = Integer.parseInt(cr_maxfilesize);
                   } catch (NumberFormatException nfe) {
                       tmp = 0;
                   }
                   if (associatedClass.getMaxFileSize() != tmp) {
                       associatedClass.setMaxFileSize(tmp);
                       saveRequired = true;
                   }
                   // ...and finally the maximum wall clock time for a job in this class.
                   try {
                       tmp = Integer.parseInt(cr_maxwalltime);
                   } catch (NumberFormatException nfe) {
                       tmp = 0;
                   }
                   if (associatedClass.getMaxWallTime() != tmp) {
                       associatedClass.setMaxWallTime(tmp);
                       saveRequired = true;
                   }
               }

               int desiredNum;

               try {
                   // An unparsable init_number means one initiator.
                   desiredNum = Integer.parseInt(ici.initNumber);
               } catch (NumberFormatException nfe) {
                   desiredNum = 1;
               }
               if (desiredNum == 1) {
                   msg += "" + desiredNum + " initiator running ";
               } else {
                   msg += "" + desiredNum + " initiators running ";
               }
               /*
                * Match the existing initiators of this class against the desired count.
               */
               LinkedList<Initiator> quiescedPool = new LinkedList<Initiator>();
               // Initiators of this class that report not running count towards the target. Those
               // that report running are pooled and reactivated before any new one is started, and
               // a target of 0 quiesces the running ones. Initiators beyond the target are left as
               // they are: a target of 2 with 3 non-running initiators leaves desiredNum at -1 and
               // starts nothing.
               for (Initiator anInitiator : EBP.runningInitiators.values() ) {
                   if (anInitiator.getClassName().equals(theJobClassName)) {
                       if (desiredNum == 0 && anInitiator.isRunning()) {
                           anInitiator.quiesce();
                       } else if (!anInitiator.isRunning()) {
                           desiredNum--;
                       } else {
                           quiescedPool.add(anInitiator);
                       }
                   }
               }

               // Start or reactivate initiators until the desired count is reached
               for (; desiredNum > 0; desiredNum--) {
                   // Each pass adds one initiator: a pooled one while any remain, otherwise a new
                   // one started with n=1.
                   if (quiescedPool.isEmpty()) {
                       EBP.ParmsDict initiatorAttributes = new EBP.ParmsDict();

                       initiatorAttributes.put("class", theJobClassName);
                       initiatorAttributes.put("startat", EBP.getTimestamp(now));
                       initiatorAttributes.put("stopat", "2063-04-05T22:00:00");
                       initiatorAttributes.put("n", "1");


                       if (!EBP.startInitiator(initiatorAttributes)) {
                           saveRequired = true;
                       }
                   } else {
                       quiescedPool.pop().activate();
                   }
               }


               /*
                * Write to logtask record.
               */
               if (taskStateChange("00000000-0000-0000-0000-000000000000", ici.taskID, "0", EBP.getTimestamp(null),
                                   null,0, msg)) {
                       return false;
               }
            }
        }

        if (saveRequired) {
            // The configuration is saved once, after all INIT tasks, rather than once per class.
            EBP.SaveAll();
        }

        // All the jobs we can find room for which are due to run.
        int jobsToAccept = 0;
        // Free capacity is the number of initiators reporting not running, minus the jobs already
        // queued for input. With 3 such initiators and 1 queued job, at most 2 tasks are taken
        // this poll. A zero or negative result takes none.
        for (Initiator anInitiator : EBP.runningInitiators.values()) {
            if (!anInitiator.isRunning()) {
                jobsToAccept++;
            }
        }
        for (JobInput ajob : EBP.inputQueue.values()) {
            if (ajob.isQueued()) {
                jobsToAccept--;
            }
        }

        for (String task_id : incomingJobs.keySet()) {

            String jr_job_id  = incomingJobs.get(task_id);
            int jobNumber = 0;

            // This is checked before locking, so tasks beyond capacity stay unlocked for a later
            // poll or another scheduler.
            if (jobsToAccept <= 0) {
                break;
            }

            /*
             * OK, this is where we lock the task via OPTIONS.
             * Given a UUID, jobId.
             */
            rc = HCIRESTService("OPTIONS", "task", task_id, new String[]{"operation=LOCK", "locked_by="+HC_EBP_ID});

            if (rc != null) {
                TriggerError();
                // Record if any error message is returned by communicating with the aqua service
                EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                if (!HC_SCHEDULER) {
                    return false;
                }
            }

            /*
             * See if I was assigned this current job ID.  If yes, then the task and its associated
             * job are (essentially) mine.  Might be a good idea not to mess with it.
             */
            String tr_locked_by = getResponseData("taskresponse/task/locked_by");

            // The lock counts as ours only if the reply names HC_EBP_ID. A task locked by another
            // scheduler, or a reply with no locked_by, is passed over without an unlock.
            if (tr_locked_by == null) {
                String errmsg = getResponseData("taskresponse/error");

                if (errmsg != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", errmsg, !HC_SCHEDULER);
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }
            } else if (tr_locked_by.equals(HC_EBP_ID)) {
                /*
                 * So we get the Job information in another REST call.
                 */
                String taskName = getResponseData("taskresponse/task/task_name");
                EBP.log(true, "HCI819I", taskName, task_id);
                rc = HCIRESTService("job", jr_job_id, new String[]{"expanded=True"});

                if (rc != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }

                String jr_type = getResponseData("jobresponse/job/script_type");
                String jr_location = getResponseData("jobresponse/job/script_location");
                String jr_url = getResponseData("jobresponse/job/script_url");

                /*
                 * Any of these error indicators implies something is not right
                 * So fail the task, write a note in the Aqua repository, and move on.
                 */
                if (jr_type == null || jr_location == null || jr_url == null) {
                    err = getResponseData("jobresponse/error");
                    if (err != null) {
                        TriggerError();
                        // Record if any error message is returned by communicating with the aqua service
                        EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                        if (!HC_SCHEDULER) {
                            return false;
                        }
                    } else {
                        TriggerError();
                        EBP.log(true, "HCI809E", task_id, !HC_SCHEDULER);
                        if (!HC_SCHEDULER) {
                            return false;
                        }
                    }

                    // The task is marked "problems" with job number "-1", so checkOutgoing skips
                    // it and purge() drops it. The continue also skips the unlock below, so the
                    // task stays locked.
                    restObjects.put(task_id, new String[] { "", "-1", "problems", taskName });
                    continue;
                }

                /*
                 * Let's do a quick swipe at getting the JCL in play.  Fetch the URL location which includes the JCL.
                 *
                 * First if there is a URL then that is THE JCL.
                */
                if (!jr_url.isEmpty()) {
                    // A script URL takes precedence over a script location.
                    InputStream jobAsStream;

                    jobAsStream = getURLStream(jr_url);

                    if (jobAsStream!=null) {
                        jobNumber = submitJob(jobAsStream, jr_type);

                        if (jobNumber < 0) {
                            EBP.log(true, "HCI817E", taskName, task_id);
                        } else {
                            jobsToAccept--;
                        }
                        if (logSubmitted(task_id, jr_job_id, jobNumber, (jobNumber > 0))) {
                            return false;
                        }
                    } else {
                        // Any job that fails this way is NOT accepted for running.
                        jobNumber = -2;
                        TriggerError();
                        EBP.log(true, "HCI810E", task_id, !HC_SCHEDULER);
                        if (!HC_SCHEDULER) {
                            return false;
                        }
                    }
                } else if(!jr_location.isEmpty()) {
                    /*
                     * Ah, but if you give me merely a dataset location name, I'll snatch that from whatever
                     * library dataset you specify.
                     */
                    Boolean bFoundJob = false;

                    // Absolute paths, such as /jobs/a.jcl or C:\jobs\a.jcl, are opened directly.
                    // Relative names are looked up in the library directories below.
                    if (jr_location.charAt(0) == '/' || (jr_location.length() > 1 && jr_location.charAt(1) == ':')) {
                        File f = new File(jr_location);
                        if (f.canRead()) {
                            bFoundJob = true;
                            try {
                                FileInputStream fis = new FileInputStream(f);

                                jobNumber = submitJob(fis, jr_type);

                                if (jobNumber < 0) {
                                    EBP.log(true, "HCI817E", taskName, task_id);
                                }
                                if (logSubmitted(task_id, jr_job_id, jobNumber, (jobNumber > 0))) {
                                    return false;
                                }
                            } catch (FileNotFoundException e) {
                                // Any job that fails this way is NOT accepted for running.
                                TriggerError();
                                EBP.log(true, "HCI811E", task_id, f, !HC_SCHEDULER);
                                String nospaceLoc = jr_location.replace(' ', '+');
                                logSchedulerInfo("Warning", "EBP:+Unable+to+find+file+'"+nospaceLoc+"'", task_id, jr_job_id);
                                jobNumber = -2;
                                if (!HC_SCHEDULER) {
                                    return false;
                                }
                            }
                        }
                    }
                    synchronized(JobLib) {
                        // JobLib is a HashSet, so libraries are searched in hash order, not in the
                        // configured systemlib/jcllib order. When the same name exists in several
                        // libraries, the configuration does not decide which copy is submitted.
                        // The break after a submission limits this to one job per task.
                        for (String dir : JobLib) {
                            File f = new File(dir+File.separator+jr_location);
                            // Canonical paths resolve ".." and links, so a location that leaves
                            // the library directory is skipped. With dir /opt/lib, sub/a.jcl is
                            // accepted, while ../etc/a.jcl resolves outside the library and is
                            // passed over.
                            if (isWithinDirectory(new File(dir), f) && f.canRead()) {
                                bFoundJob = true;
                                try {
                                    FileInputStream fis = new FileInputStream(f);

                                    jobNumber = submitJob(fis, jr_type);

                                    if (jobNumber < 0) {
                                        EBP.log(true, "HCI817E", taskName, task_id);
                                    } else {
                                        jobsToAccept--;
                                    }
                                    if (logSubmitted(task_id, jr_job_id, jobNumber, (jobNumber > 0))) {
                                        return false;
                                    }
                                    // We grabbed this one job and no more
                                    break;
                                } catch (FileNotFoundException e) {
                                    // Any job that fails this way is NOT accepted for running.
                                    jobNumber = -2;
                                    TriggerError();
                                    try {
                                        EBP.log(true, "HCI811E", task_id, f.getCanonicalFile(), !HC_SCHEDULER);
                                    } catch (IOException e1) {
                                        // nada
                                    }
                                    String nospaceLoc = jr_location.replace(' ', '+');
                                    logSchedulerInfo("Warning", "EBP:+Unable+to+find+file+'"+nospaceLoc+"'", task_id, jr_job_id);
                                    if (!HC_SCHEDULER) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    // bFoundJob is set for any readable file, even when opening it then fails.
                    // This warning therefore means no readable file was found at all.
                    if (!bFoundJob) {
                        String nospaceLoc = jr_location.replace(' ', '+');
                        logSchedulerInfo("Warning", "EBP:+Unable+to+open+file+'"+nospaceLoc+"'", task_id, jr_job_id);
                    }
                } else {
                    TriggerError();
                    // I don't know about you, but not having a valid script location or script URL is a
                    // fair indication of a problem somewhere
                    EBP.log(true, "HCI810E", task_id, !HC_SCHEDULER);
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }

                // Only a positive job number is tracked. 0 (nothing submitted), -1 (rejected) and
                // -2 (script unavailable) all lead to unlocking the task.
                if (jobNumber > 0) {
                    String jobNumberString = "" + jobNumber;

                    String[] taskInfo = restObjects.get(task_id);
                    if (taskInfo == null) {
                        restObjects.put(task_id, new String[] { jr_job_id, jobNumberString, "submitted", taskName });
                    } else {
                        taskInfo[0] = jr_job_id;
                        taskInfo[1] = jobNumberString;
                        taskInfo[2] = "submitted";
                    }
                } else {
                    // Unlock the task if it could not be reasonably processed at all
                    rc = HCIRESTService("OPTIONS", "task", task_id, new String[]{"operation=UNLOCK", "locked_by="+HC_EBP_ID});
                }
            }
        }
        // Termination is handled after this poll's jobs are submitted. Inside HpaaS no run time is
        // sent with it.
        if(termRequest != null) {
            if (!EBP.IsQuiesced) {
                EBP.quiesceSystem();
            }
            EBP.log(true, "HCI823I", termRequest[0], termRequest[1]);

            if(HC_IN_HPAAS) {
                taskStateChange("00000000-0000-0000-0000-000000000000", termRequest[1], "0", null, null, 0, "EBP Quiesced");
            } else {
                taskStateChange("00000000-0000-0000-0000-000000000000", termRequest[1], "0", EBP.getTimestamp(null), null,
                        0, "EBP Quiesced");
            }
        }
        return true;
    }

    /**
     * Call to the REST service which posts status information by job number, if that job is not marked as having been
     * sent.  Once that piece of I\O information is posted, then the job data set outputs are posted back to the
     * Aqua Service.
     *
     * @return boolean true if tasks remain to be tracked, false otherwise.
     */
    private boolean checkOutgoing() {
        if (!HC_SCHEDULER) {
            return false;
        }
        // Keys are copied first so that entries can be removed while looping.
        Enumeration<String> iter = restObjects.keys();

        // Get a free-standing collection of simple string values
        ArrayList<String> array = new ArrayList<String>();
        while (iter.hasMoreElements()) {
            array.add(iter.nextElement());
        }

        for (String task_id : array) {
            String[] taskInfo = restObjects.get(task_id);
            // The number is parsed before the state check. "problems" entries hold "-1", so the
            // parse still succeeds for them.
            Integer jobNumber = Integer.parseInt(taskInfo[1]);
            String[] joDatasets = null;
            JobOutput joObj = null;
            JobInput jiObj = null;

            // If there is any problem at all with this job, then don't mess with it any longer
            if (taskInfo[2].equals("outputsent") || taskInfo[2].equals("problems")) {
                continue;
            }

            jiObj = EBP.inputQueue.get(jobNumber);
            joObj = EBP.outputQueue.get(jobNumber);

            ArrayList<String> logjobParms = new ArrayList<String>();

            /**
             * If the job has finished running handled either by a) termination or b) cancel, then we must update
             * the task status in the Aqua Cloud.  Once it posts successfully, we must also return the job
             * datasets back to the cloud.
             */
            if (jiObj != null && joObj != null && (jiObj.isCanceled() || jiObj.isTerminated()) && joObj.isReady()) {
                // Completion needs an entry in both queues, a canceled or terminated input job,
                // and a ready output entry. Otherwise only status changes are reported, in the
                // branch below.
                EBP.log(true, "HCI820I", taskInfo[3], task_id);
                joDatasets = joObj.getMsgDatasetPaths();


                logjobParms.add("taskid="+task_id);
                logjobParms.add("jobid="+taskInfo[0]);
                logjobParms.add("subid="+HC_SUBSCRIPTION_ID);

                // '+' stands for a space because parameters are sent without URL encoding. The
                // same text is passed to taskStateChange below.
                logjobParms.add("exit_message="+jiObj.getStatus()+"+CC+");

                // exit_status is the REAL exit status of the job
                logjobParms.add("exit_status="+joObj.getReturnCode());
                logjobParms.add("finish_date="+EBP.getDateTime(jiObj.getCompletedTimestamp()).replace(' ', '+'));
                logjobParms.add("activity="+"EBP+job+"+jobNumber+"+completed");
                logjobParms.add("ebp_job_id="+jobNumber);
                logjobParms.add("activity_type=Stop");

                for (int i=0; i < joDatasets.length; i++) {

                    String giveMePython;
                    if (java.io.File.separatorChar == '\\') {
                        giveMePython = java.io.File.separator + java.io.File.separator;
                    } else {
                        giveMePython = java.io.File.separator;
                    }
                    // String.split takes a regular expression, so on Windows the backslash
                    // separator is doubled into an escaped backslash. For C:\jobs\out\SYSOUT the
                    // last component gives output_dataset=<task_id>/sysout.
                    String[] pathComponents = joDatasets[i].split(giveMePython);
                    logjobParms.add("output_dataset="+task_id+"/"+pathComponents[pathComponents.length-1].toLowerCase());
                }

                String rc = HCIRESTService("PUT", "logjob", null, logjobParms);

                if (rc != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                    taskInfo[2] = "problems";
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }

                String err = getResponseData("logjobresponse/error");

                if (err != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                    taskInfo[2] = "problems";
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }

                /*
                 * Send each output dataset to the location returned by the service.
                 */
                for (int i = 0; (err = getResponseData("logjobresponse/logjob/output_datasets/dataset["+i+"]")) != null; i++) {
                    // The i-th location in the logjob reply is paired with joDatasets[i], which is
                    // the i-th output_dataset parameter sent above. The order of those parameters
                    // must therefore stay the same. putURLStream and putFileStream do not touch
                    // MostRecentRESTDoc, so every pass of this loop still reads the logjob reply.
                    // An HCIRESTService call inside the loop would replace that reply and change
                    // what the loop reads.
                    File f = new File(joDatasets[i]);
                    try {
                        FileInputStream fis = new FileInputStream(f);

                        String output_type = getResponseData("logjobresponse/logjob/output_datasets@link_type");

                        // An absent link_type reads as "", so anything other than "NFS" is
                        // uploaded by HTTP PUT. With "NFS", the location is a file path written
                        // through putFileStream.
                        if(output_type == null || output_type.compareTo("NFS") != 0) {
                            InputStream response = putURLStream(err, fis);
                            if (response!=null) {
                                int buflen;
                                String S3resp = "";

                                // Collect any response text and log it
                                byte[] buf = new byte[1024];
                                while ((buflen = response.read(buf)) > 0) {
                                    String piece = new String(buf, 0, buflen);

                                    S3resp += piece;
                                }
                                if (!S3resp.isEmpty()) {
                                    EBP.log(true, "HCI818E", joDatasets[i], S3resp);
                                }
                            }
                        } else {
                            boolean response = putFileStream(err, fis);
                            if(!response) {
                                taskInfo[2] = "problems";
                                if (!HC_SCHEDULER) {
                                    return false;
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        TriggerError();
                        EBP.log(true, "HCI814E", joDatasets[i], !HC_SCHEDULER);
                        taskInfo[2] = "problems";
                        if (!HC_SCHEDULER) {
                            return false;
                        }
                    }  catch (IOException e) {
                        TriggerError();
                        EBP.log(true, "HCI815E", joDatasets[i], err, !HC_SCHEDULER);
                        taskInfo[2] = "problems";
                        if (!HC_SCHEDULER) {
                            return false;
                        }
                    }
                }

                /*
                 * Write to logtask record.
                 */
                if (taskStateChange(null, task_id, jobNumber.toString(),
                        EBP.getTimestamp(jiObj.getCompletedTimestamp()),
                        jiObj.getStatus()+"+CC+", joObj.getReturnCode(), null)) {
                    return false;
                }

                // Unlock the task
                rc = HCIRESTService("OPTIONS", "task", task_id, new String[]{"operation=UNLOCK", "locked_by="+HC_EBP_ID});

                if (rc != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", rc, !HC_SCHEDULER);
                    taskInfo[2] = "problems";
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }

                err = getResponseData("taskresponse/error");

                if (err != null) {
                    TriggerError();
                    // Record if any error message is returned by communicating with the aqua service
                    EBP.log(true, "HCI807E", err, !HC_SCHEDULER);
                    taskInfo[2] = "problems";
                    if (!HC_SCHEDULER) {
                        return false;
                    }
                }
                taskInfo[2] = "outputsent";

                // Yesterdays Jobs have come and Gone
                restObjects.remove(task_id);
            } else {
                /*
                 * Hmm, if the job has not sent messages and it is not cancelled or otherwise terminated,
                 * perhaps there is some other Hpaas friendly message to be sent.
                 */
                if (jiObj != null) {
                    // A job that has not completed is reported each time its status text differs
                    // from the stored state. The first report comes once its status no longer
                    // reads "submitted". The non-null status also makes taskStateChange update the
                    // task record.
                    if (!taskInfo[2].equals(jiObj.getStatus())) {
                        /*
                         * Write to logtask record.
                         */
                        if (taskStateChange(taskInfo[0], task_id, jobNumber.toString(), EBP.getTimestamp(jiObj.getCompletedTimestamp()),
                                jiObj.getStatus(), (joObj==null?null:joObj.getReturnCode()), "Status changed to "+jiObj.getStatus())) {
                            return false;
                        }

                        taskInfo[2] = jiObj.getStatus();
                        restObjects.put(task_id, taskInfo);
                    }
                }
           }
        }
        // Any task with an output that is not sent may need another check
        return (restObjects.size() > 0);
    }

    /**
     * Sleep until the next run time with a random brief delay.  The object is to hopefully
     * force dissidence among the scheduler pool if more than one is running at a time.
     *
     * @param partially boolean:  if set true, then us a short delay between poll requests
     * @return boolean false after the short random sleep near the end of the period; true otherwise.
     */
    public boolean delay(boolean partially) {
        int period = HC_CHECKTASKEVERY;

        try {

            /**
             * Either sleep until the next even time, or a random short period of time using 1/10 of the
             * period as the upper limit of same.
             */
            final GregorianCalendar iCalendar = new GregorianCalendar();
            final int minSecsNow = iCalendar.get(Calendar.MINUTE)*60+iCalendar.get(Calendar.SECOND);
            // Sleeps are aligned to multiples of the period counted from the top of the hour. With
            // period 600 at 7:30 past the hour, minSecsNow is 450 and delayFor is 600 - 450 = 150,
            // so the thread wakes at 10:00 past. A period that does not divide 3600 restarts its
            // alignment each hour.
            final int delayFor = period-(minSecsNow % period);

            if (partially) {
                // Near the end of the period, sleep a short random time
                if(delayFor <= 30 && period >= 30) {
                    // Within the last 30 seconds of a period, this sleeps a random 0 to period/10
                    // - 1 seconds (0 to 59 with period 600). It then returns false so run() falls
                    // back to the full-period wait.
                    Thread.sleep(new Random().nextInt(period/10)*1000);
                    return false;
                } else {
                    // Sleeps to the next 30-second mark; at 455 seconds past the hour that is 30 -
                    // 455 % 30 = 25 seconds.
                    final int delayForLittle = 30-(minSecsNow % 30);
                    Thread.sleep(delayForLittle*1000);
                    return true;
                }
        } else {
               Thread.sleep(delayFor*1000);
                return true;
            }
        } catch (InterruptedException e) {
            // Woken up early
        }
        EBP.log(true, "HCI001D", "Scheduler woken from WAIT");
        return true;
    }

    /**
     * The starting point
     */
    @Override
    public void run() {
        // The state is SCHEDULING only while this loop runs. checkScheduling() restarts the
        // scheduler whenever it sees any other state.
        schedState = State.SCHEDULING;

        // schedState is tested again after delay because shutdown() interrupts the sleep and delay
        // still returns true. This second test is what ends the loop.
        while (HC_SCHEDULER && schedState == State.SCHEDULING && delay(false) && schedState == State.SCHEDULING) {
            checkIncoming();
            // Each pass sleeps to the next 30-second mark, reports finished jobs, then polls for
            // new tasks. Because && short-circuits, the loop ends in three cases: delay(true)
            // signals the end of a period, no tasks remain tracked (checkIncoming is then
            // skipped), or the poll finds nothing to do. The outer loop then waits for the next
            // full period boundary.
            while (HC_SCHEDULER && schedState == State.SCHEDULING && delay(true) && checkOutgoing() && checkIncoming()) {
            }
        }
        schedState = State.STOPPING;
    }

    public void startup() {
        // Each start gets a fresh error budget. If scheduling is off, no thread starts and
        // schedState stays as it was.
        schedErrorCount = schedErrorEvery;

        TurnOn(HC_SCHEDULER_INITIAL);

        if (HC_SCHEDULER) {
           theThread = new Thread(this);
           EBP.runningThreads.put(1000, theThread);
           theThread.start();
       }
    }

    public void shutdown() {
        if (theThread != null && theThread.isAlive()) {
            schedState = State.STOPPING;
            theThread.interrupt();
            try {
                // join() blocks until run() returns, which may take the rest of a poll in
                // progress. If this wait is interrupted, theThread is kept and schedState stays
                // STOPPING.
                theThread.join();
                theThread = null;
            } catch (InterruptedException e) {
                // This probably means we are not supposed to be shutting down when we do
                return;
            }
        }
        schedState = State.WAITING;
    }

    /**
     * Wake up that scheduler now
     */
    public void signal() {
        if (theThread != null && theThread.isAlive()) {
            // An interrupt during sleep makes delay() return true at once, so the thread polls
            // immediately. An interrupt that arrives outside sleep stays pending and cuts short
            // the next sleep.
            theThread.interrupt();
        }
    }

    /**
     * Stir up existing scheduling service
     */
    public static void wakeup() {
        if (HC_SCHEDULER && primaryScheduler != null) {
            primaryScheduler.signal();
        }
    }

    /**
     * Kill the existing scheduling service
     */
    public static void pleaseStop() {
        if (HC_SCHEDULER && primaryScheduler != null) {
            primaryScheduler.shutdown();
        }
        // primaryScheduler is cleared even when scheduling is off. In that case the thread is not
        // joined and ends at its next check of HC_SCHEDULER.
        primaryScheduler = null;
    }

    /**
     * Clean out any finished or failed tasks
     */
    public static void purge() {
        // Drops tasks whose output was sent or that failed; tasks still being tracked stay. Keys
        // are copied before any removal.
        if (restObjects != null) {
            Enumeration<String> iter = restObjects.keys();

            // Get a free-standing collection of simple string values
            ArrayList<String> array = new ArrayList<String>();
            while (iter.hasMoreElements()) {
                array.add(iter.nextElement());
            }

            for (String taskId : array) {
                String[] taskInfo = restObjects.get(taskId);

                // If the output was sent or there was any problem with this job, then drop it
                if (taskInfo[2].equals("outputsent") || taskInfo[2].equals("problems")) {
                    restObjects.remove(taskId);
                }
            }
        }
    }
 }
