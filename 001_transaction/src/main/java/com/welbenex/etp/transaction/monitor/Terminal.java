package com.welbenex.etp.transaction.monitor;

import java.util.List;

/**
 * A terminal session of the transaction server: its id, sign-on state, the transaction to run
 * on its next input (RETURN TRANSID) and the screen it shows.
 */
final class Terminal {
    /**
     * Terminal id shown to the user, not the session cookie value that keys the terminal map.
     */
    final String id;
    boolean signedOn = true;
    /**
     * When set, the reply carries the disconnect header with this terminal's id.
     */
    boolean disconnect;
    String nextTransactionId;
    byte[] nextCommArea;
    List<String> screen;

    Terminal(String id) {
        this.id = id;
    }
}
