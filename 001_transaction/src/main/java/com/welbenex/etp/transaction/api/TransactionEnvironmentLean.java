package com.welbenex.etp.transaction.api;

import java.util.Map;

/**
 * The part of a task's environment that a program reaches through its COBOL context alone.
 */
public interface TransactionEnvironmentLean {

    /** Contexts of the programs that ran in this task, registered once each. */
    Map<Object, Object> getProgramContextObjects();
}
