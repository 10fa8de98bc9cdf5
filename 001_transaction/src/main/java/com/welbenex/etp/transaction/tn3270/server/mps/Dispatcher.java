/*
 * Keeps one shared map from terminal name to its message source; terminals are added as they
 * connect and removed as they leave.
 */
package com.welbenex.etp.transaction.tn3270.server.mps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Routes answers of the message processing regions to the connected terminals, by name.
 */
public final class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    private final Map<String, MpsMsgSource> sources = new ConcurrentHashMap<>();

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    public void terminalConnected(MpsMsgSource source) {
        // A source without a name is not recorded; a later source with the same name replaces the
        // earlier one.
        if (source.getName() != null) {
            sources.put(source.getName(), source);
        }
    }

    public void terminalDisconnected(MpsMsgSource source) {
        if (source.getName() != null) {
            // The two-argument remove drops the entry only while it still maps to this source, so
            // a replacement under the same name survives.
            sources.remove(source.getName(), source);
        }
    }
}
