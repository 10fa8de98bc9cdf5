package com.welbenex.etp.transaction.link;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;

/**
 * A program the transaction monitor can run by LINK, XCTL or as the first program of a task.
 */
public interface Linkable {

    /**
     * bridgeFacility names the task uniquely for abend records and dumps.
     */
    void link(TransactionEnvironment env, CommArea commArea, BridgeFacility bridgeFacility, Environment linkEnv);
}
