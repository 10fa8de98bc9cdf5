package com.welbenex.etp.transaction.api;

/**
 * EXEC CICS READQ TS, WRITEQ TS and DELETEQ TS.
 * Each method takes the option values in the order of {@code tags}; a failed
 * command throws {@link com.welbenex.etp.transaction.exception.TransactionException}.
 */
public interface TemporaryStorageControl {

    /**
     * Without ITEM, item number 0 is asked of the storage.
     */
    void read(TransactionEnvironment env, TransactionTags tags, Object[] params);

    /**
     * ITEM, when a data item, receives the number of the item written.
     */
    void write(TransactionEnvironment env, TransactionTags tags, Object[] params);

    void delete(TransactionEnvironment env, TransactionTags tags, Object[] params);
}
