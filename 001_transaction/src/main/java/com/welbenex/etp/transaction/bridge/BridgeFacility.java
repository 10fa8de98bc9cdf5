package com.welbenex.etp.transaction.bridge;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The facility a task runs on; it names each task uniquely for abend records and dumps.
 */
public class BridgeFacility {
    /**
     * Shared by all facilities, so IDs stay unique within the process, e.g. TRN1.7.
     */
    private static final AtomicLong TASKS = new AtomicLong();

    public String getUniqueTaskID(String transactionId) {
        return transactionId + '.' + TASKS.incrementAndGet();
    }
}
