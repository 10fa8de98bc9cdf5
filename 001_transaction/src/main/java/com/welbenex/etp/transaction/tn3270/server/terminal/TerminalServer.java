/*
 * Starts and stops the TN3270 server from its configuration: start sets the global 3270 charset
 * when one is configured, starts the transaction server, writes back the URI it returns as the
 * endpoint, then opens the terminal listener, whose factory makes a TerminalSession per
 * connection. The instance keeps both so stop can end the terminal sessions before the transaction
 * server.
 */
package com.welbenex.etp.transaction.tn3270.server.terminal;

import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.etp.transaction.monitor.TransactionServer;
import com.welbenex.etp.transaction.tn3270.admin.ConfigurationHandler;
import com.welbenex.etp.transaction.tn3270.server.SessionHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.logging.Logger;

/**
 * The TN3270 transaction server: the transaction server at the configured endpoint and a
 * listening socket making one {@link TerminalSession} per terminal connection. Settings:
 * {@value ConfigurationHandler#RESOURCE}.
 */
public final class TerminalServer {
    private static final Logger LOG = Logger.getLogger(TerminalServer.class.getName());

    private final TransactionServer transactionServer;
    private final SessionHandler<TerminalSession> sessions;

    private TerminalServer(TransactionServer transactionServer, SessionHandler<TerminalSession> sessions) {
        this.transactionServer = transactionServer;
        this.sessions = sessions;
    }

    public static TerminalServer start(ConfigurationHandler config) throws IOException {
        if (config.get3270Charset() != null) {
            RuntimeEnvironment.setGlobalParameter("3270Charset", config.get3270Charset());
        }
        TransactionServer etp = new TransactionServer(config.getTransactions());
        // The configuration afterwards holds the URI the started transaction server returned
        // rather than the configured text.
        config.setEtpEndpoint(etp.start(URI.create(config.getEtpEndpoint())).toString());
        SessionHandler<TerminalSession> sessions = new SessionHandler<>(
                new InetSocketAddress(config.getHost(), config.getPort()), TerminalSession::new);
        sessions.start();
        LOG.info("TN3270 server at " + config.getHost() + ':' + sessions.getPort());
        return new TerminalServer(etp, sessions);
    }

    public int getPort() {
        return sessions.getPort();
    }

    public TransactionServer getTransactionServer() {
        return transactionServer;
    }

    /**
     * Terminal sessions close first, while the transaction server they talk to is still running.
     */
    public void stop() throws IOException {
        sessions.stop();
        transactionServer.stop();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start(ConfigurationHandler.getInstance());
        // Joining the current thread never returns; it keeps main alive, since the listener thread
        // is a daemon.
        Thread.currentThread().join();
    }
}
