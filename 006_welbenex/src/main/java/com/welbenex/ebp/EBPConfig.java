/*
 * Reads and writes the platform's settings, held in an ebp.properties file found through the
 * ebppropdir environment variable, the EBP home directory or the working directory.
 * getPropertyString keeps the loaded Properties in static state. It checks the file at most once
 * every ten seconds, and reloads only when the file's modification time is newer than the
 * lastmodified value stored inside it. The typed getters read through getPropertyAsString and
 * getPropertyAsBool, which prefix each name with "ebp.", and each getter supplies its own default
 * for an unset name. The setters and the bulk removal methods change the cached set and then
 * rewrite the file.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.dto.PropertyChangeLogDTO;
import com.welbenex.pgm.Utils;
import com.welbenex.pgm.sort.SortUtils;
import com.welbenex.pgm.sort.collating.Codepage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBPConfig extends EBPPersistent 
{
    private static final Logger logger = LoggerFactory.getLogger (com.welbenex.ebp.EBPConfig.class);
    /**
     * Cached settings from the file, null until the first getPropertyString call loads them;
     * several getters return their default while it is still null.
     */
    private static Properties properties = null;
    /**
     * Built lazily by getDCBProperties and then reused; resetProperties clears it so that the next
     * call rebuilds it from the current settings.
     */
    private static Properties DCBProperties = null;
    /**
     * Time after which getPropertyString checks the file again; each check sets it ten seconds
     * ahead, and null forces a check on the next call.
     */
    private static java.util.Date checkProperties = null;

    public static boolean isFAQSEnabled()
    {
        return getPropertyAsBool("faqs.enabled").orElse(false);
    }

    public static String getFAQSImpl(){
        return getPropertyAsString("faqs.implementation").orElse(null);
    }

    public static String getDestDispatcherImpl(){
        return getPropertyAsString("destdispatch.implementation").orElse(null);
    }
    public static String getCobolConfigFile() { return getPropertyAsString("cobolconfig").orElse(null); }
    public static boolean treatLSTSpoolFilesAsFBA() {
        return getPropertyAsBool("lstspoolfiles.fba").orElse(false);
    }
    public static boolean logEBPConsoleMessages() {
        return getPropertyAsBool("logebpconsolemsg").orElse(false);
    }
    public static boolean ignoreVSAMCatalog() { return getPropertyAsBool("ignorevsamcatalogs").orElse(false); }
    public static boolean enableEBPCosoleAPISecurity() { return getPropertyAsBool("apisecurity").orElse(false); }
    public static int getPreviewFileSize(){
        // A value that is set but not an integer throws NumberFormatException out of
        // Integer.parseInt; 10000 is used only when the setting is absent.
        return getPropertyAsString("previewsizekbs").map(Integer::parseInt).orElse(10000);
    }
    public static String getPowerVSEUserPropertyImpl(){
        return  getPropertyAsString("vse.userprophandler").orElse(null);
    }
    public static String getJobExitHandlerPropertyImpl(){
            return  getPropertyAsString("jobexithandler").orElse(null);
        }
    public static String getStepExitHandlerPropertyImpl(){
        return  getPropertyAsString("stepexithandler").orElse(null);
    }

    /**
     * Unlike enableEBPCosoleAPISecurity, returns the raw apisecurity text rather than a flag, with
     * "no" when unset.
     */
    public static String getAPISecurity(){
        return getPropertyAsString("apisecurity").orElse("no");
    }

    public static String getNodeID() { return getPropertyAsString("nodeID").orElse(null); }

    /**
     * Non-numeric text throws NumberFormatException; unset gives 10.
     */
    public static Integer getLargeFileSize(){ return getPropertyAsString("largefilesizembs").map(Integer::parseInt).orElse(10); }

    public static boolean isShowSQLExceptionCobolEnabled() {
        try {
            // Through getPropertyAsBool, only true or YES (any case) give true and any other text
            // gives false; an exception raised during the lookup is logged and also yields false.
            if (!getPropertyAsBool("showsqlexceptionincobol").isPresent())
                return false;
            return getPropertyAsBool("showsqlexceptionincobol").get();
        } catch (Exception e){
            logger.error("HCI002E unable to parse showsqlexceptionincobol property, defaulting to value of false", e.getMessage());
        }
        return false;
    }
    /**
     * Matches the caller's prefix against the full cached keys, which still carry "ebp.", and
     * stores each match under its key minus the first four characters, e.g. ebp.abc.x is stored as
     * abc.x. The settings must already be loaded, since properties is read directly.
     */
    public static Map<Object,Object> getPropertiesMatching (String prefix) {
        Map<Object,Object> result = new java.util.HashMap<Object, Object> ();

        for(Map.Entry<Object, Object> e : properties.entrySet()) {
            if (e.getKey() instanceof String) {
                String key = (String)e.getKey();
                if (key.startsWith(prefix)) {
                    String skey = key.substring(4);
                    result.put(skey, e.getValue());
                }
            }
        }

        return result;
    }
    public static String getMessageLevelOverride() { return getPropertyAsString("msgleveloverride").orElse(null); }
    /**
     * Returns the value for "ebp." + name from the cached set via Utils.swapPropertyKey. Before
     * that it checks the file whenever nothing is cached, no check time is set, or the ten-second
     * check time has passed.
     */
    public static String getPropertyString(String name) 
    {
        //
        // If we don't have properties or the properties we have are old then load them
        //
        if (properties == null || 
            checkProperties == null || 
            checkProperties.compareTo (new java.util.Date()) < 0) {

            // Moves the next check ten seconds ahead before any file work, so calls inside that
            // window use the cache without touching the disk.
            checkProperties = new java.util.Date(Calendar.getInstance().getTimeInMillis() + 10000);
        
            // Checking env variable first, and then the EBP home directory.
            String ebppropdir = System.getenv("ebppropdir");
            // The ebppropdir environment variable takes priority over the EBP home directory; the
            // working directory is tried only when neither location holds a readable file.
            if (ebppropdir == null)
                ebppropdir = EBP.getHome();

            File propFile = new File(ebppropdir+File.separator+"ebp.properties");
            if (!propFile.canRead()) {
                propFile = new File("ebp.properties");
                if (!propFile.canRead()) {
                    System.err.println("Example Software Inc. Elastic Batch Platform - failed to find ebp.properties file.");
                    System.err.println("Please re-install EBP or contact support@vendor.example if the condition continues.");
                    System.err.println("Prop file was expected in " + ebppropdir + File.separator + "ebp.properties");
                    // With no readable file in either place the whole process exits with status 1
                    // rather than running without settings.
                    System.exit(1);
                }
            }
            // Reloads only when nothing is cached or the file is newer than its stored
            // lastmodified stamp. savePropertiesFile stamps its write time plus 2000 ms, so the
            // platform's own saves normally do not cause a reload, while edits made outside it do.
            if (properties == null || propFile.lastModified() > Long.parseLong(properties.getProperty("lastmodified", "0"))) {
                Properties loaded = new Properties();
                try {
                    // Loads into a fresh set as UTF-8 and swaps it into the cache only after a
                    // full read, so a failed read leaves the previous values in place.
                    try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), java.nio.charset.Charset.forName("UTF-8"))) {
                        loaded.load(reader);
                    }
                    properties = loaded;

                    // Force a save properties file to update the last modified property
                    if (propFile.lastModified() > Long.parseLong(properties.getProperty("lastmodified", "0"))) {
                        // A file edited outside the platform has a modification time past its
                        // lastmodified stamp; this forced save (null name and value) writes a new
                        // stamp so that the next check does not reload the same file again.
                        setPropertyString(null, null);
                    }

                    // On each reload, every ebp.dcb.X key that does not end in .help is copied to
                    // the JVM system properties as X, e.g. ebp.dcb.abc=1 sets system property abc
                    // to 1; null or empty values are skipped.
                    for (final Object aKey : properties.keySet()) {
                        if (aKey instanceof String aKeyStr
                                && (aKeyStr.startsWith("ebp.dcb.") && !aKeyStr.endsWith(".help"))) {
                            final String newKey = aKeyStr.substring(8);
                            final String newValue = properties.getProperty(aKeyStr);
                            if (newValue != null && !newValue.isEmpty())
                                System.setProperty(newKey, newValue);
                        }
                    }
                }
                catch (java.io.IOException eee) {
                    logger.error("HCI002E Unable to locate configuration file '" + ebppropdir + File.separator + "ebp.properties'", eee);
                    // On a read failure the previously loaded set stays cached, and the load is
                    // tried again at the next check.
                    return null;
                }
            }
        }

        return Utils.swapPropertyKey(properties, "ebp."+name);
    }

    public static Optional<String> getPropertyAsString (String name)
    {return Optional.ofNullable(getPropertyString (name));

    }

    // YES/NO are read as true/false; empty if the property is not set
    public static Optional<Boolean> getPropertyAsBool (String key)
    {   Optional<String> propertyAsString = getPropertyAsString(key);
        if (propertyAsString.isPresent()) {
            String value = propertyAsString.get();
            if ("YES".equalsIgnoreCase(value)) value = "true";
            else if ("NO".equalsIgnoreCase(value)) value = "false";

            // Any text other than true or YES, in any case, parses as false, including empty text,
            // because Boolean.parseBoolean accepts only "true"; e.g. "Y" gives Optional.of(false).
            return Optional.of(Boolean.parseBoolean(value));
        }
        return Optional.empty();
    }

    public static java.util.Set<String> getPropertyNames() 
    {
        // Looks up sysname only for its side effect of loading the file; null is returned if the
        // settings are still not loaded afterwards.
        if(properties == null)
            getPropertyString ("sysname");
        if (properties != null) {
            return properties.stringPropertyNames();
        }
        return null;
    }
    
    public static boolean isDBObjectStoreEnabled() {
        return getPropertyAsBool("db.objectstore").orElse(false);
    }

    // tape data sets: retention rules on (tape.retention), days kept when no rule names the data set
    public static boolean hasTapeRetention() {
        return getPropertyAsBool("tape.retention").orElse(false);
    }

    public static int getDefaultTapeRetentionDays() {
        // The value is trimmed before parsing, so " 45 " gives 45; non-numeric text throws
        // NumberFormatException, and an unset value gives 30.
        return getPropertyAsString("tape.retention.defaultdays").map(String::trim).map(Integer::parseInt).orElse(30);
    }

    // the folders of the tape catalog: tapelib.1 ... tapelib.9
    public static List<String> getEBPTapeLibs() {
        List<String> tapeLibs = new ArrayList<>();
        // Reads only slots 1 to 9, in order, and skips blank or missing slots without leaving
        // gaps, so setting only tapelib.1 and tapelib.3 gives a two-element list.
        for (int i = 1; i <= 9; i++) {
            getPropertyAsString("tapelib." + i).map(String::trim).filter(lib -> !lib.isEmpty()).ifPresent(tapeLibs::add);
        }
        return tapeLibs;
    }

    // new GDG generations are kept as on the mainframe (limit, EMPTY/SCRATCH of the GDG base)
    public static boolean isMainframeGDG() {
        return getPropertyAsBool("gdg.mainframe").orElse(false);
    }

    // name of the job control (scheduling) system that jobs under job control come from
    public static String getJobControlSystem() {
        return getPropertyAsString("jobcontrol").orElse(null);
    }

    // SYSOUT of job steps goes through the output stream filter
    public static boolean getPipeFilter() {
        return getPropertyAsBool("pipefilter").orElse(false);
    }

    // Check if SUBMITLOG is enabled
    public static boolean isSubmitLogEnabled() {
        return getPropertyAsBool("submitlog").orElse(false);
    }

    public static boolean isAutoUpperCaseEnabled()  {
        // Unlike most flags here, this one is on when the setting is absent.
        return getPropertyAsBool("controlcard.uppercase").orElse(true);
    }

    public static void enableDBObjectStrore(String userName) {
        setPropertyString("db.objectstore", "true", userName);
    } 
    
    public static void setPropertyString(String name, String value) 
    {
        setPropertyString(name, value, null);
    }

    public static void setPropertyString(String name, String value, String userName) 
    {
        // Changes made before the settings are first loaded are dropped, and no file is written.
        if (properties == null) return;

        // A null name or value only forces a save
        if (name != null && value != null) {
            // The old value is read by the bare name before the prefix is added, because
            // getPropertyString adds "ebp." itself; this read may also trigger a reload.
            String oldValue = getPropertyString(name);
            name = "ebp." + name;

            // An unchanged value returns here, so it causes neither a change log entry nor a file
            // write.
            if (value.equals(oldValue))
                return;

            // A blank value removes the setting instead of storing it, and the change log records
            // the new value as empty.
            if (value.trim().isEmpty()) {
                properties.remove(name);
                savePropertyChangeLog(userName, name, oldValue, "");
            }
            else {
                properties.setProperty(name, value);
                savePropertyChangeLog(userName, name, oldValue, value);
            }
        }

        // Reached both for real changes and for the forced save with a null name or value; the
        // early returns above skip it.
        savePropertiesFile ();
    }

    private static void savePropertyChangeLog(String userName, String name, String oldValue, String newValue) {

        // A change with no user is recorded under EBP.
        if (userName == null) {
            userName = "EBP";
        }

        // A change log entry is stored only when the DB object store is on, EBP.OurRAC is set and
        // the user has at least one group; groups are looked up by the upper-cased user name.
        if (isDBObjectStoreEnabled() && EBP.OurRAC != null){
            List<String> groups = EBP.OurRAC.GetGroupsForUser(userName.toUpperCase());

            if (groups != null && !groups.isEmpty()) {

                StringBuilder userGroupsList = new StringBuilder();
                Iterator<String> iter = groups.iterator();

                // Joins the group names with commas and no spaces, e.g. groups A and B give "A,B".
                while (iter.hasNext()) {
                    userGroupsList.append(iter.next());
                    if (iter.hasNext()) {
                        userGroupsList.append(",");
                    }
                }

                String userGroups = userGroupsList.toString();
                try {
                    persistenceService.storePropertyChangeLog(toDTO(userName, userGroups, name,  oldValue,  newValue));
                } catch (SQLException e) {
                    // Rethrown unchecked; by this point the in-memory setting has already been
                    // changed and the file has not yet been saved.
                    throw new RuntimeException ("Save property change log - Error:" + e.getLocalizedMessage(), e);
                }
            }
        }
    }

    private static void savePropertiesFile () {

        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getDefault());
        c.setTime (new java.util.Date());
        // Stamps the set with the current time plus two seconds so that the file's own
        // modification time, set by the write below, normally stays under the stamp.
        properties.setProperty ("lastmodified", "" + (c.getTimeInMillis()+2000));
        // Writes to ebppropdir when that environment variable is set, otherwise to the EBP home
        // directory.
        String work = System.getenv("ebppropdir");
        if (work == null)
            work = EBP.getHome();
        try {
            java.io.FileOutputStream fos = new java.io.FileOutputStream (work+java.io.File.separator+"ebp.properties");
            properties.store(new java.io.OutputStreamWriter(fos, java.nio.charset.Charset.forName("UTF-8")), "Example EBP configuration");
            fos.flush ();
            fos.close ();
        }
        catch (java.io.IOException eee) {
            // A write failure is only logged, and the changed value stays in effect in the cache
            // for this process.
            logger.error("HCI002E Unable to write configuration file '" + work + File.separator + "ebp.properties'", eee);
        }
    }
    public static PropertyChangeLogDTO toDTO(String userName, String userGroups, String propertyName, String oldValue, String newValue)  {
        return new PropertyChangeLogDTO (userName, userGroups, propertyName, oldValue, newValue, new java.util.Date());
    }

    public static Properties getDCBProperties(){
        // Built once from the settings loaded at that time. Each ebp.dcb.X key that does not end
        // in .help becomes X, and values that are blank after trimming are skipped. Later setting
        // changes show up only after resetProperties. The settings must already be loaded.
        if ( DCBProperties==null ) {
            DCBProperties = new Properties();
            // only String keys can be settings, so the names are taken from stringPropertyNames
            List<String> list = new ArrayList<>(properties.stringPropertyNames());
            for (final String aKey : list) {
                if (aKey.startsWith("ebp.dcb.") && !aKey.endsWith(".help")) {
                    final String newKey = aKey.substring(8);
                    final String newValue = properties.getProperty(aKey);
                    if (newValue != null && !newValue.trim().isEmpty())
                        DCBProperties.setProperty(newKey, newValue);
                }
            }
        } else
            return DCBProperties;
        return DCBProperties;
    }
    /**
     * Clearing the check time makes the next getPropertyString call re-examine the file; the
     * cached set stays and is replaced only if the file is newer than its stamp.
     */
    public static void resetProperties(){
        // Discards the property values so that they are reloaded
        checkProperties = null;
        DCBProperties = null;
    }

    /**
     *
     * @param className the name of the class in question
     * @return a list of all of the assignment statements for the class
     */
    public static List<String> getAssignStatementForClass(final String className) {
        // Collects the values of keys starting with ebp.permanentAssgn.<className>, each with
        // ",DEFASSGN" appended, e.g. X gives X,DEFASSGN; the settings must already be loaded.
        List<String> assignStatements = new ArrayList<String>();
        for (Map.Entry<Object, Object> keyValue: properties.entrySet()
             ) {
            // Checking that they key isn't a string should never return false.
            if (keyValue.getKey() instanceof String){
                String key = (String) keyValue.getKey();
                if (key.startsWith("ebp.permanentAssgn." + className)) {
                    assignStatements.add((String)keyValue.getValue()+",DEFASSGN");
                }
            }
        }
        return assignStatements;
    }

    // A simple helper method that clears all the permanent assignments for a give class
    public static void removeJCSClassPermanentAssign (final String className){

        // Does nothing when the settings are not loaded or className is null or empty; matching is
        // by key prefix, keys ending in .help are kept, and no change log is written.
        if (properties == null || className == null || className.isEmpty()) return;

        Predicate<Object> isPermanentAssignProperty = new Predicate<Object>() {
            @Override
            public boolean test (Object propertyKey) {

                if (propertyKey instanceof String aKeyStr
                        && (aKeyStr.startsWith("ebp.permanentAssgn." + className) && !aKeyStr.endsWith(".help"))) {
                    return true;
                }
                return false;
            }
        };

        properties.keySet().removeIf(isPermanentAssignProperty);
        // The file is rewritten even when no key matched.
        savePropertiesFile ();
        return;
    }

    public static void resetStandardLabelProperties (){

        // Removes every ebp.stdlbl key except .help ones and rewrites the file with no change log;
        // with no settings loaded it does nothing.
        if (properties == null) return;

        Predicate<Object> isStandardLabelProperty = new Predicate<Object>() {
            @Override
            public boolean test (Object propertyKey) {

                if (propertyKey instanceof String aKeyStr
                        && (aKeyStr.startsWith("ebp.stdlbl") && !aKeyStr.endsWith(".help"))) {
                    return true;
                }
                return false;
            }
        };

        properties.keySet().removeIf(isStandardLabelProperty);
        savePropertiesFile ();
    }

    /**
     *
     * @return True or False depending on whether batch jobs should continue when the server restarts or not.
     */
    public static boolean continueJobsAfterServerRestart(){
        // Returns true only when restartjobsonserverreset is YES in any case; an unset value, NO,
        // any other text, an exception or unloaded settings all give false.
        if (properties == null) return false;
        try{
            String continueOnServerRestartProp = getPropertyString("restartjobsonserverreset");
            //User does not want the JOB to be restarted
            if ("NO".equalsIgnoreCase(continueOnServerRestartProp))
                return false;
            //Anything other than YES means no restart
            else if (!"YES".equalsIgnoreCase(continueOnServerRestartProp))
                return false;
            return true;
        }
        //Return default
        catch (Exception e) {
            return false;
        }
    }

    public static Charset getDefaultJobCharset(){
        // UTF-8 is returned when the settings are not loaded, and also when defaultjobencoding is
        // unset or names no supported charset, because Charset.forName throws for null and unknown
        // names and the catch returns the default.
        if (properties == null) return StandardCharsets.UTF_8;
        try{
            String defaultCharsetForJobsProp = getPropertyString("defaultjobencoding");
            return Charset.forName(defaultCharsetForJobsProp);
        }
        //Return default
        catch (Exception e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     *
     * @return True or False depending on whether hsort logging is set on.
     */
    public static boolean isHSORTLoggingOn(){
        if (properties == null) return false;
        // Only the text true, in any case, turns logging on; unlike getPropertyAsBool, YES does
        // not count.
        String log=getPropertyString("hsortlog");
        if(log == null)
            return false;

        return log.toLowerCase().equals("true");
    }

    /**
     * Get codepage set either in properties or jvm arg for EBCDIC case
     *
     * @return Codepage (ASCII if ASCII collation)
     */
    public static Codepage getEBCDICCodepage(){
        // Check ASCII first
        if (SortUtils.useASCIIOrder())
            return Codepage.ASCII;

        // In EBCDIC case check the hsort.ebcdic.codepage property
        if (properties == null)
            return null;

        // The setting in the file takes priority over a JVM system property of the same name; the
        // chosen text, which may be null, is handed to Codepage.parseCodepage.
        String property = getPropertyString("hsort.ebcdic.codepage");
        if (property == null)
            property = System.getProperty("hsort.ebcdic.codepage");
        return Codepage.parseCodepage(property);
    }

    /**
     *
     * @return True or False depending on whether job IO data should be persisted.
     */
    public static boolean persistJobIOData(){
        // Returns true only when persistjobiodata is YES in any case; every other value, an
        // exception or unloaded settings give false.
        if (properties == null) return false;
        try{
            String persistJobIOData = getPropertyString("persistjobiodata");
            //User does not want the JOB IO Data to be persisted.
            if ("NO".equalsIgnoreCase(persistJobIOData))
                return false;
            //Anything other than YES means no persisting.
            else if (!"YES".equalsIgnoreCase(persistJobIOData))
                return false;
            return true;
        }
        //Return default
        catch (Exception e) {
            return false;
        }
    }
    public static void initiatePropertiesFileForUnitTesting(Properties newProperties) {
        // Installs the given set as the cache and sets the check time to now, so a later
        // getPropertyString call still goes through the file check described there.
        properties=newProperties;
        checkProperties = new java.util.Date();
    }

    public static boolean getCheckSpoolFilesOnRestore(){
        return getPropertyAsBool("restore.checkspoolfiles").orElse(false);
    }

    public static String getDeleteScript() {
        return getPropertyAsString("deletescript").orElse(null);
    }

    public static boolean isHourglassActive(){
        return getPropertyAsBool("hourglass.active").orElse(false);
    }
    public static String getHourglassPrefix(){
        return getPropertyAsString("hourglass.prefix").orElse(null);
    }

    // Whether DD cards check for an existing DCB; default value for this is false
    public static boolean getDDCardDCBExistsCheck(){
        return getPropertyAsBool("ddcard.dcbcheck").orElse(false);
    }

    public static String getUnitTape(String  ddUnit) {
        // The unit name is placed inside the key, e.g. unit T1 reads ebp.tape.T1.location; null
        // when unset.
        return getPropertyAsString("tape." + ddUnit + ".location").orElse(null);
    }

    public static boolean osFileCopy(){
        return getPropertyAsBool("osfilecopy").orElse(true); // Default is true.
    }

    public static boolean sortABEND(){
        return getPropertyAsBool("sort.abend").orElse(false);
    }
    // Whether running jobs should be aborted on restart
    public static boolean abortRunningJobsOnRestart() {
        return getPropertyAsBool("abort.runningjobs.onrestart").orElse(false); // Default is false
    }
    public static boolean isBackReferEnabledInJCLCheck() {
        return getPropertyAsBool("checkbackref").orElse(false); // Default is false
    }
    public static boolean useEBPDBConsoleMessages() { return getPropertyAsBool("database.ebp.consolemsg").orElse(false); }

    public static boolean isEBPPlexEnabled() { return getPropertyAsBool("plex.enabled").orElse(false); }

    // Check if Multi server datalocks should be enabled
    public static boolean isEBPPlexDataLockEnabled() {
        // Data locks need both plex.enabled and plex.enabled.datalock; either one unset counts as
        // false.
        return isEBPPlexEnabled() && getPropertyAsBool("plex.enabled.datalock").orElse(false);
    }

    /**
     *
     * @return the command to use to shutdown tomcat
     */
    public static String getTomcatShutdownCommand(){
        return getPropertyAsString("server.shutdowncmd").orElse("SHUTDOWN");
    }

    /**
     *
     * @return the port num to use to shutdown tomcat
     */
    public static int getTomcatShutdownPort(){
        // Non-numeric text throws NumberFormatException out of Integer.parseInt; unset gives 8005.
        return getPropertyAsString("server.shutdownport").map(Integer::parseInt).orElse(8005);
    }

    /**
     * Get the map of JES classes and their default initiator count
     *
     * @return EBP JES initiators configuration
     */
    public static Map<String, Integer> getEBPPlexDefaultClasses() {
        // Each class name is the text after the last dot of the key, so a name that contains a dot
        // keeps only its final part. The settings must already be loaded.
        Map<String, Integer> defaultClasses = new HashMap<>();
        for (Map.Entry<Object, Object> keyValue: properties.entrySet()) {
            if (keyValue.getKey() instanceof String){
                String key = (String) keyValue.getKey();
                try {
                    if (key.startsWith("ebp.plex.defaultclass.")) {
                        // ebp.plex.defaultclass.CLASSA=9
                        String className = key.substring(key.lastIndexOf(".") + 1);
                        String initiatorCountString = (String) keyValue.getValue();
                        int initiatorCount = Integer.parseInt(initiatorCountString);
                        defaultClasses.put(className, initiatorCount);
                    }
                } catch ( Exception e) {
                    // A count that fails to parse is logged through EBP.log and skipped, so the
                    // remaining classes are still collected.
                    EBP.log(true, "HCI001E", new Object[]{"An error " + e.getMessage() + " occured when trying to parse config property " + key});
                }
            }
        }
        return defaultClasses;
    }
}
