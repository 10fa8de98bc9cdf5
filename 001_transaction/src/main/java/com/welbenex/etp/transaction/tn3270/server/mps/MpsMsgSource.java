package com.welbenex.etp.transaction.tn3270.server.mps;

import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.nio.ByteBuffer;

/**
 * A connection that sends messages to the message processing regions and gets their answers.
 */
public interface MpsMsgSource {

    /**
     * Delivers a region's answer for the output message named by outputDescriptor.
     */
    void processMpsAnswer(String source, String outputDescriptor, ByteBuffer buffer, int transactionMonitorType)
            throws SendException;

    /**
     * The name the Dispatcher routes by. A null name keeps the source out of routing.
     */
    String getName();

    String getUser();

    String getCurrentFormatName();

    void sendErrorMsg(String errorMsg) throws SendException;
}
