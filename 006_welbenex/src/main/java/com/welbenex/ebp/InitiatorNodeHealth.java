package com.welbenex.ebp;

import com.welbenex.persistence.JobPersistenceDB;

import java.io.PrintStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

/**
 * Heartbeat initiator: records this node as ACTIVE every 5 minutes and then has the store mark
 * other nodes inactive.
 */
public class InitiatorNodeHealth extends Initiator {

    private InitiatorNodeHealth() {
        // Stop time is set five years ahead, so the stop time check in run() does not end the loop
        // before then.
        super("NodeHealth", new Date(), getNextYear());
        initState = State.CLEANING;
    }
    private static Date getNextYear(){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        return cal.getTime();
    }
    public static InitiatorNodeHealth getInitiatorNodeHealth() {
        return new InitiatorNodeHealth();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Updates before sleeping, so the first heartbeat is written as soon as the thread
                // starts.
                updateNodeHealth();
                Thread.sleep(5 * 60 * 1000); // 5 minutes
            } catch ( InterruptedException ie )
            {
                Thread.currentThread().interrupt(); // Restore interrupted state...
                break;
            } catch ( Exception e ) {
                EBP.log(false, "HCI001E", new Object[]{"Initiator node health check encountered an issue " + e.getMessage()});
            }
            if ((initState == State.STOP) || (initState == State.STOPPING) || !initStopAt.after(new Date()) || Thread.currentThread().isInterrupted())
                break;
        }
        EBP.log(false, "HCI001E", new Object[]{"Initiator node health check thread stopped."});
    }

    private boolean hasCheckedIfNodeIdExists=false;
    private synchronized void updateNodeHealth(){
        if ( EBPConfig.isEBPPlexEnabled() ) {
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            // The existence check runs only once. If the first call throws before the flag is set,
            // it is repeated on the next cycle.
            if ( hasCheckedIfNodeIdExists ) { // check if we already have read from the DB before if node exists
                persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
            } else { // We have not checked for this nodeID yet, so see if it exists, if it does update node if not create that nodeID
                if ( persistence.doesNodeExist(EBPConfig.getNodeID()) )
                    persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "ACTIVE", new Date());
                else
                    persistence.createEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), new Date(), "ACTIVE");
                hasCheckedIfNodeIdExists =true;
            }
            // Runs only after this node's own row has been refreshed in this cycle.
            persistence.setNodesToInactive();
        }
    }
    public void stopNode(){
        if ( EBPConfig.isEBPPlexEnabled() ) {
            try { // Do this and stop tomcat
                // Update node to INACTIVE
                JobPersistenceDB persistence = JobPersistenceDB.getInstance();
                persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());

                // Locks are released only when data locking is enabled.
                if ( EBPConfig.isEBPPlexDataLockEnabled() ) {
                    // Release locks on data that node is holding
                    persistence.releaseEBPNodeResources(EBPConfig.getNodeID());
                }
                // Send the shutdown command to the Tomcat shutdown port
                Socket s = new Socket("127.0.0.1", EBPConfig.getTomcatShutdownPort());
                // Any failure from here on is ignored, even though the node row has already been
                // set INACTIVE.
                PrintStream os = new PrintStream(s.getOutputStream());
                os.println(EBPConfig.getTomcatShutdownCommand());
                s.close();
            } catch ( Exception e ) {  } // ignore
        }
    }

    @Override
    public synchronized boolean save() {
        // This initiator is never persisted; it always reports false.
        return false;
    }

    @Override
    public void pleaseStop() {
        if ( EBPConfig.isEBPPlexEnabled() ) { // set node to INACTIVE
            JobPersistenceDB persistence = JobPersistenceDB.getInstance();
            persistence.updateEbpNode(EBPConfig.getNodeID(), EBPVersionConfig.getPropertyString("buildversion"), "INACTIVE", new Date());
        }
    }

    @Override
    public void nowRemoved() {
        // do nothing as don't remove
    }
}
