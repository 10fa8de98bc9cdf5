package com.welbenex.etp.transaction.api;

import com.welbenex.etp.transaction.link.CommArea;

import java.util.Calendar;

/**
 * The environment of one transaction task: the EXEC CICS services, the EIB values of the task and
 * its terminal, the commarea passed on LINK, trace and abend.
 */
public interface TransactionEnvironment extends TransactionEnvironmentLean {

    /**
     * The task returns itself for every service, whatever the sysid.
     */
    TemporaryStorageControl obtainServiceTemporaryStorageControl(Object sysid);

    BasicMappingSupport obtainServiceBasicMappingSupport(Object sysid);

    ProgramControl obtainServiceProgramControl(Object sysid);

    Transaction obtainServiceTransaction(Object sysid);

    Security obtainServiceSecurity(Object sysid);

    DistributedProcessing obtainServiceDistributedProcessing(Object sysid);

    /** EIBFN of the command being run. */
    void setFcn(int fcn);

    int getFcn();

    /** The EIB block shared by the programs of the task (an ExecuteInterfaceBlock). */
    Object getEIBObject();

    void setEIBObject(Object eib);

    /** The EIB image of the program that runs now. */
    void setEIB(byte[] eib);

    String getTransactionId();

    int getTransactionNumber();

    String getTerminalId();

    /** Cursor address of the terminal input, 0-based. */
    int getCursorPosition();

    /** Attention identifier of the terminal input (one 3270 AID byte). */
    byte[] getAID();

    /**
     * The time the task object was created, not when its first command ran.
     */
    Calendar getTaskStartTime();

    CommArea getCommArea();

    void setCommArea(CommArea commArea);

    /** Publishes a named object of the running program (such as its HANDLE CONDITION table). */
    void setObject(String name, Object value);

    /**
     * True when commands are traced, so callers can skip building trace arguments otherwise.
     */
    boolean isTraceSystem();

    /**
     * The params line up with tags as for the service call; traceExit shows them after the
     * command.
     */
    void traceEntry(String command, TransactionTags tags, Object[] params);

    void traceExit(String command, TransactionTags tags, Object[] params);

    void trace(String command, Throwable t);

    void dump(Object info);

    /** Ends a task that was run from the command line. */
    void end();

    /**
     * The throwable is logged with the abend record only when dump is true.
     */
    void abend(Throwable t, boolean dump, String message);
}
