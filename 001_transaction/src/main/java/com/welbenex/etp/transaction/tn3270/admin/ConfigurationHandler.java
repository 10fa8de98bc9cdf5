package com.welbenex.etp.transaction.tn3270.admin;

import com.welbenex.etp.transaction.tn3270.mfs.FormatStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The settings of the TN3270 server, read once from the class path resource
 * {@value #RESOURCE}.
 */
public final class ConfigurationHandler {
    public static final String RESOURCE = "tn3270.properties";
    private static final String TRANSACTION_PREFIX = "transaction.";

    /**
     * Created on the first getInstance; a failed load leaves it null, so the next call tries
     * again.
     */
    private static ConfigurationHandler instance;

    private final Properties properties;
    private final FormatStore formatStore = new FormatStore();
    /**
     * Volatile so a value set with setEtpEndpoint is seen by every thread that reads it.
     */
    private volatile String etpEndpoint;

    private ConfigurationHandler(Properties properties) {
        this.properties = properties;
        // Null when etp.endpoint is not configured.
        this.etpEndpoint = properties.getProperty("etp.endpoint");
    }

    public static synchronized ConfigurationHandler getInstance() {
        if (instance == null) {
            Properties p = new Properties();
            try (InputStream in = ConfigurationHandler.class.getClassLoader().getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    // A missing resource fails every getInstance until it appears, as the instance
                    // stays unset.
                    throw new IllegalStateException(RESOURCE + " is not on the class path");
                }
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            instance = new ConfigurationHandler(p);
        }
        return instance;
    }

    /** "bms": terminal input goes to the transaction server; otherwise to the IMS handler. */
    public String getFacilityType() {
        return properties.getProperty("facility", "bms");
    }

    /** URL of the transaction server's terminal endpoint. */
    public String getEtpEndpoint() {
        return etpEndpoint;
    }

    /** The endpoint as bound, when the configured port was 0. */
    public void setEtpEndpoint(String etpEndpoint) {
        this.etpEndpoint = etpEndpoint;
    }

    /** Transaction started after sign-on; empty to show the home screen. */
    public String getStartTrx() {
        return properties.getProperty("start.transaction", "").trim();
    }

    public FormatStore getFormatStore() {
        return formatStore;
    }

    /** Append a unique part to LU names the terminals ask for. */
    public boolean isMakeLunUnique() {
        return Boolean.parseBoolean(properties.getProperty("lu.unique", "false"));
    }

    /** Which part (1-4) of the client address a generated LU name numbers; 0 for none. */
    public int getFreeIPPosition() {
        // Trimmed because Properties keeps trailing blanks in values; a value that is not a number
        // throws NumberFormatException.
        return Integer.parseInt(properties.getProperty("lu.freeIPPosition", "0").trim());
    }

    public int getMaxLunSessions() {
        return Integer.parseInt(properties.getProperty("lu.maxSessions", "-1").trim());
    }

    public String getHost() {
        return properties.getProperty("tn3270.host", "127.0.0.1");
    }

    public int getPort() {
        return Integer.parseInt(properties.getProperty("tn3270.port", "2323").trim());
    }

    /** Code page of the terminals, for the runtime parameter 3270Charset. */
    public String get3270Charset() {
        return properties.getProperty("3270Charset");
    }

    /** Transaction id to program, from the transaction.ID=program entries. */
    public Map<String, String> getTransactions() {
        Map<String, String> table = new LinkedHashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(TRANSACTION_PREFIX)) {
                // Key after the prefix, values trimmed: "transaction.ABCD=x.Y" gives ABCD to x.Y.
                // Keys keep their case here.
                table.put(key.substring(TRANSACTION_PREFIX.length()), properties.getProperty(key).trim());
            }
        }
        return table;
    }
}
