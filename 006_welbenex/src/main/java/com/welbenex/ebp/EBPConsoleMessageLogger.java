/*
 * Sends each console message to the database message store, the slf4j log, both or neither,
 * according to two settings read at every call.
 */
package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceDB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EBPConsoleMessageLogger {

    private static final Logger log = LoggerFactory.getLogger(EBPConsoleMessageLogger.class);

    /**
     * Synchronized, so calls on one instance store and log their messages one at a time.
     */
    public synchronized void logConsoleMessage(String consoleMessage){

            if (EBPConfig.useEBPDBConsoleMessages()){
                JobPersistenceDB persistence = JobPersistenceDB.getInstance();
                persistence.insertMessage(consoleMessage);
            }

            // Log to slf4j pipeline if enabled.
            if (EBPConfig.logEBPConsoleMessages()){
                log.info(consoleMessage);
            }

    }
}
