/*
 * Runs EBP.ageJobs every five seconds on its own thread. It reuses Initiator's identity, stop time
 * and stop checks, but replaces the job loop and stores nothing.
 */
package com.welbenex.ebp;

import java.util.Calendar;
import java.util.Date;

/**
 * Initiator that periodically ages the jobs.
 */
public class InitiatorCleaner extends Initiator {

    /**
     * Serves the class name CLEANER until five years from now and starts in CLEANING, which
     * pleaseStop can still move to STOPPING.
     */
    private InitiatorCleaner() {
        super("CLEANER", new Date(), getNextYear());
        this.initState = State.CLEANING;
    }

    /**
     * Returns the moment five calendar years from now.
     */
    private static Date getNextYear() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, 5);
        return cal.getTime();
    }

    public static InitiatorCleaner getInitiatorCleaner(){
        return new InitiatorCleaner();
    }

    /**
     * Cleaning thread that ages the jobs until the initiator is stopped.
     */
    @Override
    public void run() {
        // An interrupt during the sleep restores the flag and breaks out at once; other exceptions
        // are logged and the loop goes on.
        do {
            try {
                EBP.ageJobs();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                EBP.log(true, "HCI001E", "Initiator cleaner encountered an issue "+e.getMessage());
            }
        }while(initState != State.STOP &&
                initState != State.STOPPING &&
                initStopAt.after(new Date()) && !Thread.currentThread().isInterrupted());
        EBP.log(true, "HCI001E", "Initiator cleaner thread stopped.");
    }

    /**
     * The cleaner initiator is not persisted.
     *
     * @return false
     */
    @Override
    public synchronized boolean save() {
        // Nothing is stored, so saveState here changes memory only.
        return false;
    }

    /**
     * With no stored record there is nothing to delete.
     */
    @Override
    public void nowRemoved() {
    }
}
