package com.welbenex.etp.transaction.api;

/**
 * EXEC CICS RETURN, with or without TRANSID, COMMAREA and IMMEDIATE INPUTMSG.
 * Each method takes the option values in the order of {@code tags}; a failed
 * command throws {@link com.welbenex.etp.transaction.exception.TransactionException}.
 */
public interface ProgramControl {

    /**
     * Without TRANSID the program just ends and every other option is ignored.
     */
    void returnControl(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
