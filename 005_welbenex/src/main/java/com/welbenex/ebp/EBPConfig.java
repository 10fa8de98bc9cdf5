/*
 * Serves settings from an ebp.properties file as a process-wide static cache. getPropertyString
 * loads the file on first use and rechecks it at most every ten seconds. It rereads the file only
 * when the file is newer than its stored lastmodified stamp, and it copies ebp.dcb entries into
 * JVM system properties. The typed accessors add defaults and YES/NO parsing on top of that
 * lookup, prefixing each name with "ebp.". Writers change the in-memory copy and rewrite the whole
 * file through savePropertiesFile, which stamps lastmodified ahead of the clock so the write does
 * not trigger its own reload.
 */
package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBPConfig {

    private static final Logger logger = LoggerFactory.getLogger( EBPConfig.class );

    /**
     * In-memory copy of ebp.properties with keys as stored, including the "ebp." prefix and the
     * lastmodified stamp; null until the first load.
     */
    private static Properties properties = null;
    /**
     * Derived map of ebp.dcb entries with the prefix stripped, built lazily by getDCBProperties
     * and cleared only by resetProperties.
     */
    private static Properties DCBProperties = null;
    /**
     * Time after which getPropertyString checks the file again; null forces a check on the next
     * lookup.
     */
    private static java.util.Date checkProperties = null;

    //  returns true only when the property 'faqs.enabled' is set to 'true'
    public static boolean isFAQSEnabled() {
        return getPropertyAsBool("faqs.enabled").orElse(false);

    }

    //  returns the implementation class name of the File Access Subsystem if defined in ebp.properties
    public static String getFAQSImpl() {
        return getPropertyAsString("faqs.implementation").orElse(null);
    }

    //  returns the implementation class name of the Destination Dispatcher Subsystem if defined in ebp.properties
    public static String getDestDispatcherImpl() {
        return getPropertyAsString("destdispatch.implementation").orElse(null);
    }

    //  returns true only when the property 'lstspoolfiles.fba' is set to 'true' if not defined, returns false
    public static boolean treatLSTSpoolFilesAsFBA() {
        return getPropertyAsBool("lstspoolfiles.fba").orElse(false);
    }

    //  returns true when the property 'ignorevsamcatalogs' is set to true, otherwise if not defined, returns false
    public static boolean ignoreVSAMCatalog() {
        return getPropertyAsBool("ignorevsamcatalogs").orElse(false);
    }

    //	retrieves the number of Kilobytes of a file necessary to trigger a preview
    public static int getPreviewFileSize() {
        // A value that is not a plain integer makes parseInt throw NumberFormatException instead
        // of falling back to 10.
        return getPropertyAsString("previewsizekbs").map(Integer::parseInt).orElse(10); //   defaults to 10
    }
    
    /**
     * Returns the class name of the handler for user properties from JCL,
     * if defined in ebp.properties
     */
    public static String getPowerVSEUserPropertyImpl( ) {
        return getPropertyAsString("vse.userprophandler").orElse(null);
    }


    public static boolean isShowSQLExceptionCobolEnabled() {
        try {
            if (!getPropertyAsBool("showsqlexceptionincobol").isPresent()) {
                return false;
            }

            return getPropertyAsBool("showsqlexceptionincobol").get();
        } catch (Exception e) {
            logger.error("HCI002E unable to parse showsqlexceptionincobol property, defaulting to value of false", e.getMessage());
            return false;
        }
    }

    /**
     * Return all properties whose keys start with a given prefix, with
     * the leading "ebp." removed from the keys
     * @param prefix The property name prefix, e.g., ebp.diskletter.
     */
    public static Map<Object,Object> getPropertiesMatching ( String prefix ) {
        Map<Object,Object> result = new HashMap<Object,Object>();
        // The cache is read directly without a reload check, so properties must already be loaded
        // or this throws NullPointerException.
        for ( Entry<Object, Object> e : EBPConfig.properties.entrySet()) {
            if ( e.getKey() instanceof String) {
                String key = (String)e.getKey();
                if ( key.startsWith(prefix) ) {
                    // substring(4) drops the first four characters whatever the prefix is, which
                    // is the "ebp." part only when the prefix starts with it; e.g. prefix
                    // "ebp.diskletter." turns key "ebp.diskletter.C" into "diskletter.C".
                    result.put( key.substring(4), e.getValue());
                }
            }
        }
        return result;
    }


    public static String getMessageLevelOverride() {
        return getPropertyAsString("msgleveloverride").orElse(null);
    }

    public static String getPropertyString(String name) {
        // reload the properties file if time has elapsed
        if(EBPConfig.properties == null || EBPConfig.checkProperties == null || EBPConfig.checkProperties.compareTo(new java.util.Date()) < 0) {
            // Moving the next check ten seconds ahead before touching the file limits disk checks
            // to one per ten seconds however often properties are read; a read at time T skips the
            // file until T plus 10 s.
            Calendar now  = Calendar.getInstance();
            EBPConfig.checkProperties = new java.util.Date(now.getTimeInMillis() + 10000 );

            // The directory comes from the ebppropdir environment variable, else EBP.getHome();
            // the working directory is tried next, and if neither file is readable the JVM exits
            // with status 1.
            String ebppropdir = System.getenv("ebppropdir");
            if(ebppropdir == null) {
                ebppropdir = EBP.getHome();
            }
            File propFile = new File(ebppropdir + File.separator + "ebp.properties");
            if(!propFile.canRead()) propFile = new File("ebp.properties");

            if(!propFile.canRead()) {
                System.err.println("Example Vendor Inc. Elastic Batch Platform - failed to find ebp.properties file.");
                System.err.println("Please re-install EBP or contact support@vendor.example if the condition continues.");
                System.err.println("Prop file was expected in " + ebppropdir + File.separator + "ebp.properties");
                System.exit(1);
            }

            // The file is reread only when its modification time is later than the cached
            // lastmodified stamp (0 if absent). A fresh Properties replaces the old one, so keys
            // deleted from the file disappear from the cache.
            if(EBPConfig.properties == null || propFile.lastModified() > Long.parseLong(EBPConfig.properties.getProperty("lastmodified","0"))) {
                EBPConfig.properties = new Properties();
                try (InputStreamReader reader = new InputStreamReader(new FileInputStream(propFile), Charset.forName("UTF-8"))) {
                	EBPConfig.properties.load(reader);

                	// lets also load the dcb properties now
                	if (propFile.lastModified() > Long.parseLong(EBPConfig.properties.getProperty("lastmodified","0"))) {
                		// ok we should've reloaded but didn't so lets reset the cached propertiies
                		setPropertyString(null, null); 
                	}
                	// Each ebp.dcb key not ending in .help is published as a JVM system property
                	// without its eight-character prefix, e.g. ebp.dcb.X=Y sets system property X
                	// to Y; empty values are skipped, and keys later dropped from the file keep
                	// their old system property.
                	for (Object aKey : EBPConfig.properties.keySet()) {
                		if (aKey instanceof String) {
                			String aKeyStr = (String)aKey;
                			if(aKeyStr.startsWith("ebp.dcb.") && !aKeyStr.endsWith(".help")) {
                				String newKey = aKeyStr.substring(8);
                				String newValue = EBPConfig.properties.getProperty(aKeyStr);
                				if (newValue != null  && !newValue.isEmpty()) {
                					System.setProperty(newKey, newValue);
                				}
                			}
                		}
                	}
                } catch (IOException eee) {
                    // On a read failure the cache keeps the new, possibly partly filled Properties
                    // and null is returned; checkProperties is already advanced, so a retry waits
                    // up to ten seconds.
                    logger.error("HCI002E Unable to locate configuration file '" + ebppropdir + File.separator + "ebp.properties'", eee);
                    return null;
                }
            }
        }

        // Callers pass names without the prefix; a missing key gives null.
        return EBPConfig.properties.getProperty("ebp." + name);

    }
    public static Optional<String> getPropertyAsString(String name) {
        return Optional.ofNullable(getPropertyString(name));
    }

    /**
     * YES and NO in any case map to true and false; other values follow Boolean.parseBoolean, so
     * "true" in any case is true and anything else, e.g. "1" or "on", is false. An empty Optional
     * means the key is absent.
     */
    public static Optional<Boolean> getPropertyAsBool(String key) {
        Optional<String> propertyAsString = getPropertyAsString(key);
        if(propertyAsString.isPresent()) {
            String value = propertyAsString.get();

            /** convert known boolean representations that are not accepted correctly by Boolean.parseBoolean */
            if ("YES".equalsIgnoreCase(value)) {
                value = "true";
            } else if ("NO".equalsIgnoreCase(value)) {
                value = "false";
            }

            return Optional.of(Boolean.parseBoolean(value));
        } else {
            return Optional.empty();
        }
    }

    public static Set<String> getPropertyNames() {
        if (EBPConfig.properties == null) {
            // Looking up any name forces the first load; the returned names keep their "ebp."
            // prefix and include the lastmodified stamp.
            getPropertyString("sysname"); //  garanteed to be defined for actual usage
        }
        if (EBPConfig.properties != null) {
            return EBPConfig.properties.stringPropertyNames();
        } else {
            return null;
        }
    }

    /**
     * Nothing is saved before the first load. The name gets the "ebp." prefix; an unchanged value
     * returns without writing, a blank value removes the key, and a null name or value skips the
     * update yet still rewrites the file.
     */
    public static void setPropertyString(String name, String value) {
        if (EBPConfig.properties == null) {
            return;
        }

        if(name != null && value != null) {
            name = "ebp." + name;
            if(value.equals(EBPConfig.properties.getProperty(name))) {
                return;  // no change so nothing to save
            }

            if(value.trim().isEmpty()) {
                EBPConfig.properties.remove(name);
            } else {
                EBPConfig.properties.setProperty(name, value);
            }
        }

        savePropertiesFile();
    }

    private static void savePropertiesFile() {
        // Set "property last set" time stamp to 2 seconds in the future
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTime(new java.util.Date());
        // Stamping two seconds ahead keeps this write's own file modification time below the
        // stamp, so the check in getPropertyString does not reread the file just written.
        EBPConfig.properties.setProperty("lastmodified", "" + (c.getTimeInMillis() + 2000));
        // The file is written to ebppropdir or EBP.getHome(), not to the working-directory
        // fallback that getPropertyString may have read.
        String work = System.getenv("ebppropdir");
        if(work == null) {
            work = EBP.getHome();
        }

        try {
            FileOutputStream fos = new FileOutputStream(work + File.separator + "ebp.properties");
            // store rewrites the whole file from the cache, so comments and key order in the
            // original file are not kept.
            EBPConfig.properties.store(new OutputStreamWriter(fos, Charset.forName("UTF-8")), "Example Vendor EBP configuration");
            fos.flush();
            fos.close();
        } catch (IOException eee) {
            logger.error("HCI002E Unable to write configuration file '" + work + File.separator + "ebp.properties'", eee);
        }
    }

    /**
     * Built once from the cached properties and then reused; .help keys and blank or
     * whitespace-only values are left out. File changes show up only after resetProperties clears
     * this map, and properties must already be loaded.
     */
    public static Properties getDCBProperties() {
        if(EBPConfig.DCBProperties == null) {
            EBPConfig.DCBProperties = new Properties();
            Enumeration keys = EBPConfig.properties.keys();

            List<String> list = Collections.list(keys);
            for(String aKey : list) {
                if(aKey.startsWith("ebp.dcb.") && !aKey.endsWith(".help")) {
                    String newKey = aKey.substring(8);
                    String newValue = EBPConfig.properties.getProperty(aKey);
                    if (newValue != null  && !newValue.trim().isEmpty()) {
                        EBPConfig.DCBProperties.setProperty(newKey, newValue);
                    }
                }
            }
            return EBPConfig.DCBProperties;

        } else {
            return EBPConfig.DCBProperties;
        }
    }

    /**
     * Forces the next lookup to recheck the file and the next getDCBProperties call to rebuild;
     * the cached properties stay, so a reload still needs the file to be newer than its stamp.
     */
    public static void resetProperties() {
        EBPConfig.checkProperties = null;
        EBPConfig.DCBProperties = null;
    }

    /**
     * Matches by prefix, so className "A" also collects values of keys beginning
     * "ebp.permanentAssgn.AB"; .help keys are included and order follows the table's iteration
     * order.
     */
    public static List<String> getAssignStatementForClass(String className) {
        List<String> assignStatements = new ArrayList<>();

        for(Entry<Object, Object> keyValue : EBPConfig.properties.entrySet()) {
            if ( keyValue.getKey() instanceof String) {
                String key = (String)keyValue.getKey();
                if ( key.startsWith("ebp.permanentAssgn." + className) ) {
                    assignStatements.add((String)keyValue.getValue());
                }
            }
        }

        return assignStatements;
    }

    public static void removeJCSClassPermanentAssign(String className) {
        if (EBPConfig.properties == null) {
            return;
        }

        // Without this guard an empty name would make the prefix match every permanent-assign key
        // and remove them all.
        if(className == null || className.isEmpty()) {
            return;
        }

        Predicate<Object> isPermanentAssignProperty = new Predicate<Object>() {
            @Override
            public boolean test(Object propertyKey) {
                if ( propertyKey instanceof String) {
                    String aKeyStr = (String)propertyKey;

                    return aKeyStr.startsWith("ebp.permanentAssgn." + className) && !aKeyStr.endsWith(".help");
                }
                return false;
            }
        };
        // Removing through keySet() deletes the entries from the backing Properties; .help keys
        // are kept.
        EBPConfig.properties.keySet().removeIf(isPermanentAssignProperty);

        savePropertiesFile();
    }

    /**
     * Deletes every ebp.stdlbl entry except .help keys and rewrites the file; does nothing before
     * the first load.
     */
    public static void resetStandardLabelProperties(){
        if (EBPConfig.properties == null) {
            return;
        }

        Predicate<Object> isStandardLabelProperty = new Predicate<Object>() {
            @Override
            public boolean test(Object propertyKey) {
                if ( propertyKey instanceof String) {
                    String aKeyStr = (String)propertyKey;

                    return aKeyStr.startsWith("ebp.stdlbl.") && !aKeyStr.endsWith(".help");
                }
                return false;
            }
        };
        EBPConfig.properties.keySet().removeIf(isStandardLabelProperty);

        savePropertiesFile();

    }

	/**
	 * Returns false until the cache is loaded; only YES in any case gives true, so a missing value
	 * or even "true" gives false.
	 */
	public static boolean continueJobsAfterServerRestart() {
		if (EBPConfig.properties == null) {
			return false;
		}

		try {
			String continueOnServerRestartProp = EBPConfig.getPropertyString("restartjobsonserverreset");

			if ("NO".equalsIgnoreCase(continueOnServerRestartProp)) {
				return false;
			} else if ("YES".equalsIgnoreCase(continueOnServerRestartProp)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A missing value passes null to Charset.forName, which throws IllegalArgumentException; that
	 * error and unknown or malformed names all fall back to UTF-8.
	 */
	public static Charset getDefaultJobCharset() {
		if (EBPConfig.properties == null) {
			return StandardCharsets.UTF_8;
		}

		try {
			String defaultCharsetForJobsProp = EBPConfig.getPropertyString("defaultjobencoding");

			Charset defaultCharset = Charset.forName(defaultCharsetForJobsProp);

			return defaultCharset;
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	/**
	 * Same YES-only rule and pre-load false as continueJobsAfterServerRestart.
	 */
	public static boolean persistJobIOData() {
		if (EBPConfig.properties == null) {
			return false;
		}

		try {
			String persistJobIOData = EBPConfig.getPropertyString("persistjobiodata");

			if ("NO".equalsIgnoreCase(persistJobIOData)) {
				return false;
			} else if ("YES".equalsIgnoreCase(persistJobIOData)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Replaces the cache without touching checkProperties. Methods that read the cache directly
	 * see these values at once. The next getPropertyString still looks for ebp.properties, exits
	 * if it is missing, and replaces these values if the file is newer than their lastmodified
	 * stamp (0 if absent).
	 */
	public static void initiatePropertiesFileForUnitTesting(Properties newProperties) {
		EBPConfig.properties = newProperties;
	}

}
