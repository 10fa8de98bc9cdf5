package com.welbenex.etp.transaction.tn3270.server;

/**
 * Data could not be sent to a session's partner.
 */
public class SendException extends Exception {
    private static final long serialVersionUID = 1L;

    public SendException(String message, Throwable cause) {
        super(message, cause);
    }
}
