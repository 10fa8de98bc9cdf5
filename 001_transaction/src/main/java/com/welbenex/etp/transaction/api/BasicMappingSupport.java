package com.welbenex.etp.transaction.api;

/**
 * EXEC CICS SEND and RECEIVE of maps and text.
 * Each method takes the option values in the order of {@code tags}; a failed
 * command throws {@link com.welbenex.etp.transaction.exception.TransactionException}.
 */
public interface BasicMappingSupport {

    void sendText(TransactionEnvironment env, TransactionTags tags, Object[] params);

    /**
     * SEND MAP without FROM sends the map alone, with its initial values.
     */
    void sendMap(TransactionEnvironment env, TransactionTags tags, Object[] params);

    void receiveMap(TransactionEnvironment env, TransactionTags tags, Object[] params);

    /**
     * Longer data than LENGTH fills INTO up to LENGTH, then raises LENGERR.
     */
    void receiveInto(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
