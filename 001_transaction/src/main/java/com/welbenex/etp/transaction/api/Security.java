package com.welbenex.etp.transaction.api;

/**
 * EXEC CICS SIGNOFF.
 * Each method takes the option values in the order of {@code tags}; a failed
 * command throws {@link com.welbenex.etp.transaction.exception.TransactionException}.
 */
public interface Security {

    /**
     * Raises INVREQ when the terminal is not signed on.
     */
    void signOff(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
