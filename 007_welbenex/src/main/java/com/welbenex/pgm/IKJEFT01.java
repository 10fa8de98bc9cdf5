package com.welbenex.pgm;

import com.welbenex.jcl.DCB;
import com.welbenex.jcl.DCBFactory;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Permission;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Functions that are invocable from the terminal or through declared class static functions.
 * When a program is invoked through its static main method, its System.exit() calls are trapped by
 * installing a SecurityManager so that the return code can be recovered.
 */
public class IKJEFT01 {

    /*
     * This name is set to the class we are being make to look like. This has nothing to do with what
     * our class name is.
     */
    public static String name = "IKJEFT01";

    // Utility return code (this will be our return code)
    public static int    utilRC      = 0;
    // Abend code
    public static int    abendCode   = 0;

    // Normal return code
    public static int    returnCode  = 0;

    public static boolean firstExit = true;

    // Shows whether or not the DSN command was issued
    public static boolean dsnSuccessful = false;

    // Show the connection attribute name (alias)
    public static String dsnID = "";

    // System property naming the dataset to explicitly set LINESEQUENTIAL/V for DSNTIAD
    private static final String EXPLICIT_SYSOUT = "sysoutexplicit";
    // Static connection handle - this will be set on DSN and passed to the executed program
    // called from RUN through its public static "conn" field, if it declares one.
    public static Connection conn = null;
    private static String implicitTransProp = null;

    private static ClassLoader classLoader = null;

    /*
     * This class derives from SecurityManager, which allows us to force and check the result of
     * System.exit().
     */
    @SuppressWarnings("removal")
    public static class SecurityManagerOn extends SecurityManager {
        String whichOne = null;

        @Override
        public void checkExit(int status) {
            // Only the first exit of a program run is recorded, so a later exit cannot overwrite
            // it. runProg sets firstExit back to true before each invocation.
            if (firstExit) {
                whichOne = "exit " + status;
                // Statuses 128 to 255 are recorded as an abend code and anything else as a normal
                // return code. For example, System.exit(132) sets abendCode to 132, which runProg
                // later logs as S084.
                if (status >= 128 && status <= 255) {
                    abendCode = status;
                } else {
                    returnCode = status;
                }
                firstExit = false;
            }
            // The exit is blocked for every name, IKJEFT01 and IKJEFT1B included, so runProg
            // reports the status and the remaining operations still run.
            throw new SecurityException("" + status);
        }

        @Override
        public void checkPermission(Permission perm) {
            // Neither checkPermission override throws, so while this manager is installed no other
            // permission check is refused. Only checkExit can stop anything.
            whichOne = "checkPermission 1";
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            whichOne = "checkPermission 2";
        }
    }

    public static void main(String argv[]) {

        // Record the arguments used to set up the utility
        Utils.parseArgs(argv);

        // Set up SYSPRINT or have it write to the console
        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);

        // Show a welcome message
        Utils.welcome(name);

        // Read control cards from the parameter DD if one was given, otherwise rebuild them from the arguments
        if (Utils.ParmDD != null) {

            // Passing no default stream means SYSIN stays null when the parameter DD is not
            // allocated.
            Utils.SYSIN = Utils.setupDD(Utils.ParmDD, (InputStream) null);

            if (Utils.SYSIN != null) {
                Utils.readControlCards();
            }
        } else if (!Utils.UtilArgs.isEmpty()) {
            String reconstitutedParm = "";
            // reconstitute parm cards
            for (String s : Utils.UtilArgs) {
                reconstitutedParm += s + " ";
            }
            Utils.ControlCards.add(reconstitutedParm);

        }
        // Set up SYSTSPRT and SYSTSIN
        Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
        Utils.SYSIN = Utils.setupDD("SYSTSIN", System.in);

        // Read control cards from SYSTSIN
        Utils.readControlCards(true, false);

        // We have all of the command cards - now we need to extract all COMMENT and SEMICOLON
        // strings
        UtilsPreProcessor preProcessor = new UtilsPreProcessor();
        // Comments and semicolons are removed before parsing.
        Utils.ControlCards = preProcessor.parseIKJEFT(Utils.ControlCards);

        // Order the commands for easier processing
        UtilsParser p = UtilsParser.ikjeft01(Utils.ControlCards);

        // Syntax error?
        if (p == null) {
            Utils.log(false, "HCI205E", "SEVERE SYNTAX ERROR ON COMMAND LINE");
            // 32 means the command text could not be parsed at all.
            utilRC = 32;

        } else {

            // Errors parsing?
            if (!p.errors.isEmpty()) {

                // Log invalid control cards.
                Utils.echoControlCards(p.errors);
                // 16 means one or more control cards were rejected, and no operation runs.
                utilRC = 16;

            } else if (!p.tsoOperations.isEmpty()) {

                // Echo program input for inspection?
                if (p.verbose == null) {
                    p.verbose = true;
                }
                if (p.verbose) {
                    // Echo control cards again
                    Utils.echoControlCards(null);
                }

                // This clears any code left by parsing before the operations run.
                utilRC = 0; // Reset
                Iterator<UtilsParser.TSOOperation> i = p.tsoOperations.iterator();
                UtilsParser.TSOOperation o;
                do {
                    if (!i.hasNext()) {
                        break;
                    }
                    o = i.next();
                    int RC = 0;
                    String operation = "";

                    if (o.isDSN) {
                        operation = "DSN";
                    } else if (o.isRun) {
                        operation = "RUN";
                    } else if (o.isIDC) {
                        // IDCAMS operations are not logged here
                        operation = null;
                    } else if (o.isShell) {
                        operation = "%" + o.shellPgm;
                    } else if (o.isEnd) {
                        operation = "END";
                    } else if (o.isBpxbatch) {
                        operation = "BPXBATCH";
                    } else {
                        // Command not implemented
                        utilRC = 32;
                        // An operation with none of the known flags ends processing with 32, and
                        // later operations are not attempted.
                        break;
                    }

                    // Log the operation to SYSTSPRT
                    if (operation != null) {
                        Utils.log(false, "HCI260I", name, operation);
                    }

                    // Process the supported facility
                    if (o.isDSN) {
                        RC = dsnCommand(o, p);
                    } else if (o.isRun) {
                        RC = runProg(o);
                    } else if (o.isIDC) {
                        // Run IDCAMS
                        RC = runAMS(o.idcOperation);
                    }

                    else if (o.isBpxbatch) {
                        RC = bpxbatch(o);
                    }

                    else if (o.isShell) {
                        RC = runScript(o);
                    }

                    else if (o.isShell) {
                        RC = runScript(o);
                    }

                    else if (o.isEnd) {
                        RC = 0; // NOOP
                    }

                    // Log the operation completion to SYSTSPRT
                    if (operation != null) {
                        Utils.log(false, "HCI261I", name, operation, RC);
                    }

                    // Set the RC to the highest number we have seen on an operation
                    if (RC > utilRC && utilRC != -2) {
                        utilRC = RC;
                    }

                    // Break out of the loop if our name can't handle the response code,
                    // or we have encountered the END statement.
                } while ((utilRC > 0 && !name.equals("IKJEFT01")) == false && !o.isEnd);
            } else {
                // No supported operations were found
                Utils.log(false, "HCI205E", "NO VALID COMMANDS FOUND");
                // 8 means the cards parsed but contained no supported operation.
                utilRC = 8;
            }
        }
        try {
            // The shared connection is closed at exit. Any exception is ignored, including when no
            // connection was ever opened.
            conn.close();
        } catch (Exception e) {
            // Do nothing
        }
        // Goodbye and return a return code
        Utils.goodBye(name, utilRC);
        // The process exit status is the highest operation code, or the syntax code set above.
        System.exit(utilRC);
    }

    private static int bpxbatch(UtilsParser.TSOOperation anOperation) {
        ExtensionProgramDispatcher dispatcher = new ExtensionProgramDispatcher();
        int returnCode = 0;

        try {

            // The argument list is reversed in place, so the lines run in the opposite order from
            // how they are stored. The reversal is visible to anything else holding the same list.
            Collections.reverse(anOperation.shellArgs);

            for (String line : anOperation.shellArgs) {
                line.replaceAll("\\r\\n?", "\n");

                List<String> splitCmd = Arrays.asList(line.split("\n")).stream().map(s -> s.trim()).collect(Collectors.toList());
                StringBuffer sb = new StringBuffer();

                // Join the lines, dropping continuation characters
                for (String parsedLine : splitCmd) {

                    // A trailing '+' marks a continuation and is dropped before the lines are
                    // joined. For example, "ls -l +" followed by "/tmp" becomes " ls -l /tmp",
                    // with a leading space.
                    if (parsedLine.endsWith("+")) {
                        parsedLine = parsedLine.substring(0, parsedLine.length() - 1).trim();
                    }

                    sb.append(" ");
                    sb.append(parsedLine);
                }

                String command = sb.toString();
                Utils.log(true, "HCI001I", "Running command " + command);

                int result = dispatcher.executeSystemProcessCMD(Arrays.asList(command));
                if (result != 0) {
                    Utils.log(true, "HCI001I", "Command was unsuccessful");
                    // A failing command sets 12, but the remaining commands still run. Any
                    // exception also gives 12.
                    returnCode = 12;
                }
            }
        } catch (Exception e) {
            returnCode = 12;
        }

        return returnCode;
    }

    private static int dsnCommand(UtilsParser.TSOOperation dsn, UtilsParser p) {
        int RC = 0;
        String runPlan = null;

        // Is there a PLAN specified on the RUN command?
        for (UtilsParser.TSOOperation op : p.tsoOperations) {
            if (op.runPLAN != null) {
                // Construct the run name that will be used in the properties file.
                runPlan = op.runPLAN;
                break;
            }
        }

        // All valid DSN parameters have been parsed if they existed on the DSN card.
        if (dsn.connattrDSN == null) {
            // Without CONNATTR, the alias "DSN" is used for property lookups.
            dsn.connattrDSN = "DSN"; // This is the default
        }
        // The alias is kept in lower case. checkForXASetup later compares it with property
        // prefixes ignoring case.
        dsnID = dsn.connattrDSN.toLowerCase();
        
        // The connection parameters read from the properties file are published as system
        // properties so that the SQL library can re-form connections:
        // SQL.<alias>.driver
        // SQL.<alias>.url
        // SQL.<alias>.user
        // SQL.<alias>.password
        // SQL.<connattr>.alias=<alias>
        // SQL.<alias>.autocommit
        // SQL.<alias>.isolation
        // SQL.<alias>.implicit

        if (dsn.connnameDSN == null) {
            dsn.connnameDSN = "SYSTEM";
        }
        // SYSTEM maps to "default", which is the only connection name whose connection stays open
        // in conn.
        if (dsn.connnameDSN.equals("SYSTEM")) {
            dsn.connnameDSN = "default";
        } else {
            dsn.connnameDSN = dsn.connnameDSN.toLowerCase();
        }

        // Load the properties
        if (Utils.loadUtilProperties("ikjeft")) {
            Utils.log(false, "HCI263E");
            RC = 16;

            // We have a driver and we can connect
        } else {
            String url = null;

            // Try the run plan specification 1st.
            // This allows the URL to be customized using the run plan and also fall back to the
            // default if the plan name is not in the URL properties.
            if (runPlan != null) {
                // The plan-specific key is tried first. For example, with alias DB2 and plan P1,
                // "DB2_P1.url" is tried before "DB2.url".
                runPlan = "_" + runPlan;
                url = Utils.getUtilPropertyString(dsn.connattrDSN + runPlan + ".url");
            }

            if (url == null) {
                // runPlan is cleared so that the property prefix used below matches the key that
                // supplied the URL.
                runPlan = ""; // We'll try this without the run plan in the name.
                url = Utils.getUtilPropertyString(dsn.connattrDSN + ".url");
            }

            // We must have a url
            if (url == null) {
                Utils.log(false, "HCI264E", dsn.connattrDSN + ".url");
                RC = 8;
            } else {
                // Try to get a connection
                try {

                    // Set up the properties for the connection
                    Properties props = Utils.getUtilProperties(dsn.connattrDSN + runPlan);

                    // When login information is not in the properties, fall back to the
                    // generic ebp system properties.
                    if (props.getProperty("user") == null) {
                        // Pick up this info from the system properties
                        String value = System.getProperty("ebp.user");
                        if (value != null) {
                            props.setProperty("user", value);
                        }
                    }

                    if (props.getProperty("password") == null) {
                        // Pick up this info from the system properties, else the step's environment
                        String value = System.getProperty("ebp.password", System.getenv("HCIPASSWORD"));
                        if (value != null) {
                            props.setProperty("password", value);
                        }
                    }

                    // See if we have a driver
                    String driverClassName = props.getProperty("driver");
                    boolean driverClassLoadedOrNotRequired;
                    if (driverClassName != null) {
                        try {
                            // Creating an instance loads the driver class so that DriverManager
                            // can find it. A driver that fails to load gives RC 8 and no
                            // connection attempt.
                            Class.forName(driverClassName).newInstance();
                            driverClassLoadedOrNotRequired = true;
                        } catch (Exception e) {
                            Utils.log(false, "HCI275E", dsn.connattrDSN, driverClassName);
                            RC = 8;
                            driverClassLoadedOrNotRequired = false;
                        }
                    } else {
                        driverClassLoadedOrNotRequired = true;
                    }

                    // If it's ok with the driver then connect to get a connection
                    if (driverClassLoadedOrNotRequired) {
                        // All set up, get a connection
                        Connection tryconn = DriverManager.getConnection(url, props);

                        // Keep the connection open if the connection name is "default".
                        // This is the value of SYSTEM.
                        if (!dsn.connnameDSN.equals("default")) {
                            // Non-default connections are opened only as a connectivity test.
                            // Their settings are still published below.
                            tryconn.close(); // Close the connection
                            tryconn = null;
                        } else {
                            // Save the connection. This connection is closed on EXIT from IKJEFT01.
                            conn = tryconn;
                        }

                        // Set up the system properties for re-forming connections from the SQL
                        // library
                        String tmp = props.getProperty("driver");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".driver", tmp);
                        }
                        tmp = props.getProperty("url");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".url", tmp);
                        }
                        tmp = props.getProperty("user");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".user", tmp);
                        }
                        tmp = props.getProperty("password");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".password", tmp);
                        }

                        // Establish the current alias from the connattr. This makes it
                        // referable via:
                        // SQL.<attachname>.$alias
                        // The SQL library will then pick up the alias name <x>
                        // and convert the reference to SQL.<x>
                        System.setProperty("sql." + dsn.connattrDSN.toLowerCase() + ".alias", dsn.connnameDSN);

                        // Handle autocommit
                        tmp = props.getProperty("autocommit");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".autocommit", tmp);
                            if (tryconn != null && !tryconn.isClosed()) {
                                // "true", "on" and "yes" (in any case) and "1" turn autocommit on,
                                // and any other value turns it off. The setting is applied only to
                                // a connection that is still open.
                                tryconn.setAutoCommit("true".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp)
                                        || "yes".equalsIgnoreCase(tmp) || "1".equals(tmp));
                            }
                        }

                        // Handle isolation level
                        tmp = props.getProperty("isolation");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".isolation", tmp);
                            if (tryconn != null && !tryconn.isClosed()) {
                                // Both "read" and "committed" mean READ COMMITTED. An unrecognised
                                // value leaves the isolation level unchanged but is still
                                // published as a system property.
                                if ("read".equalsIgnoreCase(tmp)) {
                                    tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                                } else if ("committed".equalsIgnoreCase(tmp)) {
                                    tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                                } else if ("uncommitted".equalsIgnoreCase(tmp)) {
                                    tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                } else if ("repeat".equalsIgnoreCase(tmp)) {
                                   tryconn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                                } else if ("serial".equalsIgnoreCase(tmp)) {
                                   tryconn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                                }
                             }
                        }

                        // EXEC SQL Implicit BEGIN/ROLLBACK
                        // If true, then we should subject the subsequent PROGRAM to the routine that implicitly writes the
                        // begin transaction/close transaction code
                        tmp = props.getProperty("implicit");
                        if (tmp != null) {
                            System.setProperty("sql." + dsn.connnameDSN + ".implicit", tmp);
                            // The implicit setting is kept for getImplicitTransProp. The implicit
                            // DSN path publishes it only as a system property.
                            setImplicitTransProp(tmp);
                        }
                        
                        // A successful DSN stops runProg from running the implicit DSN.
                        dsnSuccessful = true;
                        Utils.log(false, "HCI274I", dsn.connattrDSN, url);
                    }
                    // Recover if could not connect
                } catch (SQLException e) {
                    Utils.log(false, "HCI265E", dsn.connattrDSN, url);
                    Utils.log(false, "HCI265E", dsn.connattrDSN, e.getMessage());
                    RC = 8;
                }
            }
        }
        return RC;
    }

    /**
     * This connects every prefix in the properties file. A failed connection is only logged and
     * does not change RC, and a missing URL gives 8. dsnSuccessful is set whenever the properties
     * loaded, even if no connection succeeded.
     */
    private static int implicitDsnCommand() {
        int RC = 0;
        String url = null;
        Properties props;
        if (!Utils.loadUtilProperties("ikjeft")) {
            for (String aPrefix : Utils.getUtilPropertyPrefixes()) {
                props = Utils.getUtilProperties(aPrefix);
                aPrefix = aPrefix.toLowerCase();

                url = props.getProperty("url");
                try {

                    if (url == null) {
                        Utils.log(false, "HCI264E", aPrefix + ".url");
                        RC = 8;
                    } else {

                        // When login information is not in the properties, fall back to the
                        // generic ebp system properties.
                        if (props.getProperty("user") == null) {
                            // Pick up this info from the system properties
                            String value = System.getProperty("ebp.user");
                            if (value != null) {
                                props.setProperty("user", value);
                            }
                        }

                        if (props.getProperty("password") == null) {
                            // Pick up this info from the system properties, else the step's environment
                            String value = System.getProperty("ebp.password", System.getenv("HCIPASSWORD"));
                            if (value != null) {
                                props.setProperty("password", value);
                            }
                        }

                        // See if we have a driver
                        String driverClassName = props.getProperty("driver");
                        boolean driverClassLoadedOrNotRequired;
                        if (driverClassName != null) {
                            try {
                                Class.forName(driverClassName).newInstance();
                                driverClassLoadedOrNotRequired = true;
                            } catch (Exception e) {
                                // In this path a driver that fails to load is reported without
                                // setting an error code.
                                Utils.log(false, "HCI275I", aPrefix, driverClassName);
                                driverClassLoadedOrNotRequired = false;
                            }
                        } else {
                            driverClassLoadedOrNotRequired = true;
                        }

                        // If it's ok with the driver then connect to get a connection
                        if (driverClassLoadedOrNotRequired) {
                            // All set up, get a connection
                            Connection tryconn = DriverManager.getConnection(url, props);

                            // Keep the connection open if the connection name is "default".
                            // This is the value of SYSTEM.
                            if (!aPrefix.equals("default")) {
                                // Only the "default" prefix keeps its connection in conn.
                                tryconn.close();
                            } else {
                                // Save the connection. This connection is closed on EXIT from IKJEFT01.
                                conn = tryconn;
                            }

                            // Set up the system properties for re-forming connections from the SQL
                            // library
                            String tmp = props.getProperty("driver");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".driver", tmp);
                            }
                            tmp = props.getProperty("url");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".url", tmp);
                            }
                            tmp = props.getProperty("user");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".user", tmp);
                            }
                            tmp = props.getProperty("password");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".password", tmp);
                            }

                            // Handle autocommit
                            tmp = props.getProperty("autocommit");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".autocommit", tmp);
                                if (tryconn != null && !tryconn.isClosed()) {
                                    tryconn.setAutoCommit("true".equalsIgnoreCase(tmp) || "on".equalsIgnoreCase(tmp)
                                            || "yes".equalsIgnoreCase(tmp) || "1".equals(tmp));
                                }
                            }

                            // Handle isolation level
                            tmp = props.getProperty("isolation");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".isolation", tmp);
                                if (tryconn != null && !tryconn.isClosed()) {
                                    if ("read".equalsIgnoreCase(tmp)) {
                                        tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                                    } else if ("committed".equalsIgnoreCase(tmp)) {
                                        tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                                    } else if ("uncommitted".equalsIgnoreCase(tmp)) {
                                        tryconn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                                    } else if ("repeat".equalsIgnoreCase(tmp)) {
                                       tryconn.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
                                    } else if ("serial".equalsIgnoreCase(tmp)) {
                                       tryconn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
                                    }
                                 }
                            }

                            // EXEC SQL Implicit BEGIN/ROLLBACK
                            // If true, then we should subject the subsequent PROGRAM to the routine that implicitly writes the
                            // begin transaction/close transaction code
                            tmp = props.getProperty("implicit");
                            if (tmp != null) {
                                System.setProperty("sql." + aPrefix + ".implicit", tmp);
                            }

                            Utils.log(false, "HCI274I", aPrefix, url);
                        }
                    }

                    // Recover if could not connect
                } catch (SQLException e) {
                    Utils.log(false, "HCI273I", aPrefix, url);
                    Utils.log(false, "HCI273I", aPrefix, e.getMessage());

                }
            }

            dsnSuccessful = true;
        }

        return RC;
    }

    private static int runProg(UtilsParser.TSOOperation run) {

        int RC = 0;

        // If DSN has not been executed successfully, then go ahead and execute it using defaults
        if (!dsnSuccessful) {
            // The code returned by the implicit DSN can be overwritten by the outcomes below.
            RC = implicitDsnCommand();
        }

        // Determine if the program exists
        if (run.runPROG != null) {

            // Let's try to find the program in the following ways
            // First lookup the containing class
            // Then load the containing class
            // Then look for the static main method
            // Then call the static main method
            // In all cases we will first try to load the class name using the package
            // "com.welbenex.pgm", then the name without package.
            Class<?> theProgram = null;
            // The loader is built once, from the LIB of the first RUN. Later RUN commands reuse it
            // whatever LIB they name.
            if (classLoader == null) {
                classLoader = Utils.MakeClassLoader(run.runLIB);
            }
            String fullClassName = null;

            // Build the program load sequence (whether home grown or from external library)
            String alts[] = null;
            if (run.runLIB == null) {
                // Candidate class names are tried in array order. The first one loaded by either
                // class loader wins.
                alts = new String[] {
                                      "com.welbenex.pgm." + run.runPROG, // First try our package name
                                      run.runPROG.toLowerCase(), run.runPROG, Utils.CamelCase(run.runPROG),
                                      Utils.CamelBack(run.runPROG), run.runPROG.replace("_", "")
                };
                // This name is used only in messages.
                fullClassName = run.runPROG;

            } else {
                alts = new String[] {
                                      "com.welbenex.pgm." + run.runPROG, // First try our package name
                                      run.runPROG.toLowerCase(), run.runPROG, Utils.CamelCase(run.runPROG),
                                      Utils.CamelBack(run.runPROG), run.runPROG.replace("_", ""),
                                      // Then try the specified library in lower case, upper case, and
                                      // camel case
                                      run.runLIB + "." + run.runPROG, run.runLIB.toLowerCase() + "." + 
                                      run.runPROG.toLowerCase(), run.runLIB.toLowerCase() + "." + 
                                      run.runPROG, run.runLIB.toLowerCase() + "." + Utils.CamelCase(run.runPROG),
                                      run.runLIB.toLowerCase() + "." + Utils.CamelBack(run.runPROG),
                                      run.runLIB.toLowerCase() + "." + run.runPROG.replace("_", "")
                };
                fullClassName = run.runLIB + "." + run.runPROG;

            }
            for (String classPlusPackage : alts) {
                try {
                    // If this loader cannot find the class, the loader of this class is tried for
                    // the same name before the next candidate.
                    theProgram = classLoader.loadClass(classPlusPackage);

                    // Found the program
                    break;

                    // Not found by our class loader - try the one that loaded this class.
                } catch (ClassNotFoundException e) {
                    theProgram = null;
                    try {
                        theProgram = IKJEFT01.class.getClassLoader().loadClass(classPlusPackage);
                        break;
                    } catch (ClassNotFoundException e1) {
                        // Hmm. Not there either. Keep trying.
                    }
                } catch (NoClassDefFoundError g) {
                    theProgram = null;

                    System.err.println("NoClassDefFoundError loading class" + g);
                    g.printStackTrace(System.err);

                } catch (Exception f) {
                    theProgram = null;
                    System.err.println("Unknown exception loading class" + f);
                    f.printStackTrace(System.err);
                }
            }

            // Did we load the program?
            if (theProgram == null) {
                // -2 also goes into utilRC, where the main loop keeps it as the final code.
                Utils.log(true, "HCI267E", fullClassName);
                RC = -2;
                utilRC = -2;

                // Try setting a connection in the program if it is declared
            } else {
                if (conn != null) {

                    try {
                        Field connField = theProgram.getField("conn");
                        // The field is matched by type name, so only a field of type
                        // java.sql.Connection receives the shared connection. It is set
                        // statically, on the class.
                        if (connField.getType().getName().equals("java.sql.Connection")) {
                            try {
                                connField.set(null, conn);
                                Utils.log(false, "HCI268I", fullClassName);
                            } catch (IllegalArgumentException e) {
                                Utils.log(false, "HCI269I", fullClassName);
                                RC = 4;
                            } catch (IllegalAccessException e) {
                                Utils.log(false, "HCI269I", fullClassName);
                                RC = 4;
                            }
                        } else {
                            Utils.log(false, "HCI269I", fullClassName);
                            RC = 4;
                        }
                    } catch (NoSuchFieldException e) {
                        Utils.log(false, "HCI269I", fullClassName);
                        RC = 4;

                    } catch (SecurityException e) {
                        Utils.log(false, "HCI269I", fullClassName);
                        RC = 4;
                    }

                    // Recover - this assumes that the exception is a warning
                    // Just write a message and restore the return code
                    if (RC == 4) {
                        RC = 0;
                        try {
                            conn.close();
                        } catch (SQLException e) {
                            // Do nothing
                        }
                    }
                }
            }

            // Good news - the classloader found the class
            if (theProgram != null) {
                Method theMain = null;

                // Look up the static main method
                try {
                    theMain = theProgram.getDeclaredMethod("main", new Class[] {String[].class});

                } catch (NoSuchMethodException e) {
                    Utils.log(false, "HCI270E", fullClassName, "main");
                    RC = 8;
                } catch (SecurityException e) {
                    Utils.log(false, "HCI270E", fullClassName, "main");
                    // When the lookup of main raises SecurityException, IKJEFT01 treats it as
                    // success. Other names try to read a return code from the message, falling
                    // back to 12.
                    if (name.equals("IKJEFT01")) {
                        RC = 0;
                    } else {
                        try {
                            RC = Integer.parseInt(e.getMessage());
                        } catch (NumberFormatException n) {
                            RC = 12;
                        }
                    }
                } catch (Exception e) {
                    Utils.log(true, "HCI001E", "IKJEFT01 Exception:" + e.getMessage());
                    RC = 16;
                }
                if (theMain == null) {
                    return RC;
                }

                // Create an array of arguments that will be sent to the main function
                // These are supplied in the PARM. Just pass them to the executed program.
                String args[] = null;
                if (run.runPARMS != null) {
                    // PARM is split on a comma or a space. Because "," is tried before ", ", the
                    // PARM "A, B" gives ["A", "", "B"].
                    args = run.runPARMS.split(",| |, ");
                } else {
                    args = new String[] {};
                }

                // This is paired with Utils.pop after the invocation.
                Utils.push();
                // DSNTIAD writes its explicit sysout as line sequential, variable length records
                if (run.runPROG.equalsIgnoreCase("DSNTIAD") && System.getProperty(EXPLICIT_SYSOUT) != null) {
                    DCB dcb = DCBFactory.getInstance();
                    dcb.setDatasetName(System.getProperty(EXPLICIT_SYSOUT));
                    dcb.setDatasetNamePath(System.getProperty(EXPLICIT_SYSOUT));
                    dcb.loadDCB(true);
                    dcb.setOrientation(DCB.Orientation.LINESEQUENTIAL);
                    dcb.setRecordFormat(DCB.RecordFormat.V);
                    dcb.saveDCB();

                }
                // Install a SecurityManager that records the exit status of the program
                SecurityManager origSecMgr = System.getSecurityManager();
                // The manager has to be in place before main is invoked so that System.exit is
                // intercepted. The original manager is restored afterwards.
                System.setSecurityManager(new SecurityManagerOn());

                try {

                    // Reset the exit flag
                    returnCode = abendCode = 0;
                    firstExit = true;

                    // The following code will set the system properties needed to trigger the native context.
                    checkForXASetup(run.runPROG);

                    // Call the function
                    theMain.invoke(null, new Object[] {args});

                    Utils.pop();

                    // Return the result
                    if (abendCode != 0) {
                        // The abend is shown as three hex digits. For example, 132 is shown as
                        // S084.
                        Utils.log(true, "HCI276I", fullClassName, String.format("S%03X", abendCode));
                        // IKJEFT01 reports any abend as 12 and IKJEFT1A as 76. Other names return
                        // the abend code itself.
                        if (name.equals("IKJEFT01")) { // Return code 12 - X'sssU'
                            RC = 12;
                        } else if (name.equals("IKJEFT1A")) { // Return code 76 - X'sssU'
                            RC = 76;
                        } else {
                            RC = abendCode;
                        }
                    } else {

                        Utils.log(false, "HCI272I", fullClassName, "" + returnCode);
                        RC = returnCode;
                    }

                } catch (IllegalAccessException e) {
                    // The main method is not accessible; the return code is set to 8.
                    Utils.pop();
                    Utils.log(false, "HCI271E", fullClassName, "main", e.getMessage());
                    RC = 8;
                } catch (IllegalArgumentException e) {
                    // Arguments to the code are incorrect
                    Utils.pop();
                    Utils.log(false, "HCI271E", fullClassName, "main",
                            (e.getMessage() == null) ? "" : e.getMessage());
                    RC = 8;
                } catch (InvocationTargetException e) {
                    Utils.log(true, "HCI001E", "IKJEFT01 InvocationTargetException:" + e.getMessage());
                    Utils.pop();
                    // Something in the function being called caused a problem
                    // Extract this from the getCause. If it was an exit then the exit code will be there
                    // We will assume that if the string is empty that this exec ran ok.
                    Throwable f = e.getCause();
                    // A numeric cause message counts as a return code, and only a higher one
                    // replaces RC. "SYSTEM EXIT 8" yields 8 from its third token, and any other
                    // text gives 16.
                    if (f != null && f.getMessage() != null) {
                        Utils.log(false, "HCI272I", fullClassName, f.getMessage());

                        String err = f.getMessage();
                        int iRC = 999;
                        try {
                            iRC = Integer.parseInt(err);
                            if (iRC > RC) {
                                RC = iRC;
                            }
                        } catch (NumberFormatException ee) {
                            // If the string contains SYSTEM EXIT *nnn then pull it out
                            if (err.startsWith("SYSTEM EXIT")) {
                                try {
                                    iRC = Integer.parseInt(err.split(" ")[2]);
                                    if (iRC > RC) {
                                        RC = iRC;
                                    }
                                } catch (NumberFormatException eee) {
                                    RC = 16;
                                }
                            } else {
                                RC = 16;
                            }
                        }
                    } else {
                        // A cause without a message is taken as a successful run, and RC is left
                        // as it was.
                        Utils.log(false, "HCI272I", fullClassName, "");
                    }

                } catch (SecurityException e) {
                    // A SecurityException is raised when preventing exit
                    // Just take whatever number is in there as the return code
                    try {
                        // The message carries the status thrown by SecurityManagerOn.checkExit. A
                        // non-numeric message keeps whatever returnCode checkExit already
                        // recorded.
                        returnCode = Integer.parseInt(e.getMessage());
                    } catch (NumberFormatException nfe) {
                        // Ignore this value
                    }
                    Utils.log(false, "HCI272I", fullClassName, "" + returnCode);
                    RC = returnCode;

                } catch (Exception e) {
                    Utils.log(true, "HCI001E", "IKJEFT01 Exception:" + e.getMessage());
                    RC = 16;

                }
                // Restore the original SecurityManager
                System.setSecurityManager(origSecMgr);
            }

            // No program specified in the run command
        } else {
            RC = 16;
            Utils.log(false, "HCI266E");
        }

        return RC;
    }

    private static void checkForXASetup(String pgmToRun) {
        List<String> prefixList = Arrays.asList(Utils.getUtilPropertyPrefixes());
        for (String prefix : prefixList) {
            // Only the prefix that matches the current DSN alias is searched.
            if (prefix.equalsIgnoreCase(dsnID)) {
                Properties p = Utils.getUtilProperties(prefix);
                Set<String> keys = p.stringPropertyNames();
                boolean isXA = false;
                String xaProg = null;
                for (String key : keys) {
                    // A key such as "PGMA.xa" set to true marks program PGMA, the text before the
                    // first dot, as an XA program.
                    if (key.toUpperCase().endsWith(".XA") && p.getProperty(key).toUpperCase().equals("TRUE")) {
                        xaProg = key.split("\\.", 2)[0];
                        if (pgmToRun.equalsIgnoreCase(xaProg)) {
                            isXA = true;
                            break;
                        }
                    }
                }
                if (isXA) {
                    String xaPropFile = Utils.getXAPropertiesFile();
                    try {
                        // The XA environment class is loaded by reflection. If it is absent, the
                        // error is printed and the program still runs.
                        Class<?> klazz = Class.forName("com.welbenex.ecs.exec.XAEnvironment");
                        Method method = klazz.getDeclaredMethod("initExternal", new Class[] {String.class, String.class});

                        method.invoke(null, xaPropFile, pgmToRun);
                        return;
                    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        System.err.println("com.welbenex.ecs.exec.XAEnvironment loading class" + e);
                        e.printStackTrace(System.err);
                        return;
                    }
                }
            }
        }
    }

    private static int runScript(UtilsParser.TSOOperation script) {
        int RC = 0;

        String sysExec = Utils.getDSNPath("SYSEXEC");
        if (sysExec == null) {
            // If SYSEXEC is not set, then try SYSPROC
            sysExec = Utils.getDSNPath("SYSPROC");
        }
        if (sysExec != null) {
            String[] scriptInterpreter = null;
            String scriptPath = null;
            // SYSEXEC or SYSPROC may list several directories separated by '+'. The first
            // directory holding a readable script wins, and its name suffix picks the interpreter.
            // For example, a name ending in "PY" uses python, and any unmatched suffix uses rexx.
            for (String aDSN : sysExec.split("\\+")) {
                File f = new File(aDSN);
                if (f.isDirectory() && f.canRead()) {
                    scriptPath = aDSN + File.separator + script.shellPgm;
                    File g = new File(scriptPath);
                    if (g.isFile() && g.canRead()) {
                        // The default interpreter will be rexx.
                        // The interpreter is chosen by the suffix of the directory name.
                        if (aDSN.endsWith("PY")) {
                            scriptInterpreter = new String[] {"python"};
                            break;
                        } else if (aDSN.endsWith("SH")) {
                            scriptInterpreter = new String[] {"sh"};
                            break;
                        } else if (aDSN.endsWith("BASH")) {
                            scriptInterpreter = new String[] {"bash"};
                            break;
                        } else if (aDSN.endsWith("CMD")) {
                            scriptInterpreter = new String[] {"cmd"};
                            break;
                        } else {
                            scriptInterpreter = new String[] {"rexx"};
                            break;
                        }
                    } else {
                        g = null;
                    }
                } else {
                    // An unreadable entry is logged with RC 8, but the search goes on, and a later
                    // match can still run the script.
                    Utils.log(false, "HCI277E", script.shellPgm, aDSN);
                    RC = 8;
                }
            }
            // Allow the run environment to override the script interpreter
            // Obtain interpreter program name and arguments from environment, if present.
            if (scriptInterpreter != null) {
                // A property named after the interpreter plus "command" replaces it. For example,
                // pythoncommand="python3 -u" becomes ["python3", "-u"]. A value of one character
                // or less is ignored.
                String extendedScriptInterpreter = Utils.getPropertyString(scriptInterpreter[0] + "command");
                if (extendedScriptInterpreter != null && extendedScriptInterpreter.length() > 1) {
                    scriptInterpreter = extendedScriptInterpreter.split(" +");
                }
            }
            // Build and execute the command
            if (scriptInterpreter != null && scriptPath != null) {
                // The command holds the interpreter words, then the script path, then the
                // arguments. For example, ["sh"] with two arguments gives 4 entries.
                int argc = 1 + scriptInterpreter.length;
                if (script.shellArgs != null) {
                    argc += script.shellArgs.size();
                }
                String[] command = new String[argc];
                int i = 0;
                while (i < scriptInterpreter.length) {
                    command[i] = scriptInterpreter[i++];
                }
                command[i++] = scriptPath;
                // Add any other arguments
                if (script.shellArgs != null && script.shellArgs.size() > 0) {
                    int j = 0;
                    while (j < script.shellArgs.size()) {
                        command[i++] = script.shellArgs.get(j++);
                    }
                }

                // Go ahead and run the script from the Java VM.
                Utils.SYSPRINT.flush(); // FLush the stream before we start
                // The "mod" disposition makes the called process append to SYSTSPRT, which was
                // flushed just before.
                Utils.addDisp("systsprt", "mod"); // mod all other streams by the called proc

                RC = Utils.system(command, "SYSIN", "SYSTSPRT", "SYSERR", null, null); // Pass in the intended ddnames the
                                                                                       // program expects
                Utils.SYSPRINT.close();
                // SYSTSPRT is reopened after the child has written to it, so later output follows
                // the child's output.
                Utils.SYSPRINT = Utils.setupDD("SYSTSPRT", System.out);
            } else {
                Utils.log(false, "HCI277E", script.shellPgm, sysExec);
                RC = 8;
            }

        } else {
            // At least one of SYSEXEC or SYSPROC must be present
            Utils.log(false, "HCI232E", "SYSEXEC");
            RC = 8;
        }
        return RC;
    }

    private static int runAMS(UtilsParser.AMSOperation idcamscmd) {

        // The IDCAMS return code is passed through unchanged.
        return IDCAMS.doAMSOperation(idcamscmd);
    }

    /**
     * @return the implicitTransProp
     */
    public static String getImplicitTransProp() {
        return implicitTransProp;
    }

    /**
     * @param implicitTransProp
     *            the implicitTransProp to set
     */
    private static void setImplicitTransProp(String implicitTransProp) {
        IKJEFT01.implicitTransProp = implicitTransProp;
    }

}
