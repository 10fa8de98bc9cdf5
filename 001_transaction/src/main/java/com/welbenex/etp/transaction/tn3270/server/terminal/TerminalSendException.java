package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.etp.transaction.tn3270.server.SendException;

import java.io.IOException;

/**
 * A screen could not be written to a terminal; the session is closed already.
 */
public class TerminalSendException extends SendException {
    private static final long serialVersionUID = 1L;

    public TerminalSendException(String message, TerminalSession session, IOException cause) {
        // The session's toString is appended, so the message names the terminal.
        super(message + " (" + session + ")", cause);
    }
}
