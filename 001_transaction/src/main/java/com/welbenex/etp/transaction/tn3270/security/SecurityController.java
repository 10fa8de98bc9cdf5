/*
 * Counts signed-on sessions per user in one shared instance; logon and logoff change the count
 * atomically through the concurrent map and log it.
 */
package com.welbenex.etp.transaction.tn3270.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * The users signed on at the terminals, with the number of sessions of each.
 */
public final class SecurityController {
    private static final Logger LOG = Logger.getLogger(SecurityController.class.getName());
    private static final SecurityController INSTANCE = new SecurityController();

    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();

    private SecurityController() {
    }

    public static SecurityController getInstance() {
        return INSTANCE;
    }

    public void logon(String user) {
        // merge starts an absent user at 1 and otherwise adds 1, so a user on two terminals counts
        // 2.
        int n = sessions.merge(user, 1, Integer::sum);
        LOG.info("user " + user + " signed on (" + n + " sessions)");
    }

    public void logoff(String user) {
        // Returning null from the remapping removes the entry, so the last logoff drops the user;
        // an unknown user stays absent and logs 0.
        Integer n = sessions.computeIfPresent(user, (u, count) -> count > 1 ? count - 1 : null);
        LOG.info("user " + user + " signed off (" + (n == null ? 0 : n) + " sessions)");
    }
}
