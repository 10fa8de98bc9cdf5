package com.welbenex.etp.transaction.tn3270.exception;

/**
 * Telnet option negotiation data that cannot be understood.
 */
public class IACException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message; no cause is kept.
     */
    public IACException(String message) {
        super(message);
    }
}
