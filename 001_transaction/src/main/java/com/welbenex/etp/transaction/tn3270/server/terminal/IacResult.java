package com.welbenex.etp.transaction.tn3270.server.terminal;

/**
 * Outcome of processing one batch of telnet negotiation data.
 */
public enum IacResult {
    nop, negotiationSuccessful, negotiationPending, negotationFailed
}
