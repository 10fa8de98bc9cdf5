/*
 * Runs a background loop that cleans up old clipboard and backup files through a file service
 * about once a minute. The constructor registers it with Initiator under a fixed name, starting
 * now, stopping five years ahead, in the cleaning state. The loop ends on interrupt, a stop or
 * stopping state, or a passed stop time.
 */
package com.welbenex.ebp;

import com.welbenex.api.impl.FileServiceImpl;
import com.welbenex.api.services.FileService;

import java.util.Calendar;
import java.util.Date;

public class FileCleaner extends Initiator {
    
    private FileService fileService = new FileServiceImpl();
    
    private FileCleaner() {
        super("CLEANER", new Date(), getNextYear());
        initState = State.CLEANING;
    }
    
    private static Date getNextYear() {
        Calendar cal = Calendar.getInstance();
        // Adds five years, not one.
        cal.add(Calendar.YEAR, 5);
        return cal.getTime();
    }
    
    public static FileCleaner getFileCleaner() {
        return new FileCleaner();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // These arguments work out to 3,600,000 and 86,400,000, one hour and one day in
                // milliseconds.
                fileService.cleanupOldClipboards(1000 * 60 * 60);
                fileService.cleanupOldBackupFiles(1000 * 60 * 60 * 24);
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving, so code up the stack can still see
                // it.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                // Any other failure is logged and the loop carries on.
                EBP.log(true, "HCI001E", new Object[] {"File cleaner encountered an issue " + e.getMessage()});
            }

            //if we were told to shutdown or the stop time has passed, we do
            if (initState == State.STOP || initState == State.STOPPING ||
                    !initStopAt.after(new Date()) ||
                    Thread.currentThread().isInterrupted())
                break;
        }
        EBP.log(true, "HCI001E", new Object[] {"File cleaner thread stopped."});
    }

    @Override
    public void nowRemoved() { }

    @Override
    public synchronized boolean save() {
        return false;
    }
    
}
