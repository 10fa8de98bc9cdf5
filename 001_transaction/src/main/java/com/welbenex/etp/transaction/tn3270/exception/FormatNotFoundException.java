/*
 * Checked exception carrying only a message, which callers must declare or catch.
 */
package com.welbenex.etp.transaction.tn3270.exception;

public class FormatNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public FormatNotFoundException(String message) {
        super(message);
    }
}
