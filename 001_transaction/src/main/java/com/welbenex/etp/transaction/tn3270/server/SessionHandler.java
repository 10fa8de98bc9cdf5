/*
 * Serves a non-blocking TCP listener on one thread: the constructor binds and registers the
 * listening channel for accepts, start launches run on a daemon thread, and run loops on the
 * selector, accepting connections and passing readable ones to their session. Each accepted
 * channel gets a session from the factory, kept in a concurrent set and attached to the channel's
 * read key. Sessions call sessionClosed as they close, removing themselves and their key; stop
 * closes every session, then the selector, which ends run's loop.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A listening socket with one selector thread: it accepts connections, makes one session of each
 * and hands the session its incoming data.
 */
public class SessionHandler<T extends Session> implements Runnable {
    private static final Logger LOG = Logger.getLogger(SessionHandler.class.getName());

    /** Makes the session of a new connection. */
    @FunctionalInterface
    public interface SessionFactory<T extends Session> {
        T create(SocketChannel channel, SessionHandler<T> handler) throws IOException;
    }

    private final ServerSocketChannel server;
    private final Selector selector;
    private final SessionFactory<T> factory;
    private final Set<T> sessions = ConcurrentHashMap.newKeySet();

    public SessionHandler(InetSocketAddress address, SessionFactory<T> factory) throws IOException {
        this.factory = factory;
        selector = Selector.open();
        server = ServerSocketChannel.open();
        server.bind(address);
        server.configureBlocking(false);
        server.register(selector, SelectionKey.OP_ACCEPT);
    }

    public int getPort() {
        return server.socket().getLocalPort();
    }

    public void start() {
        // getPort reads the bound port, so a configured port of 0 shows the one the system picked.
        Thread t = new Thread(this, "sessions-" + getPort());
        // A daemon thread does not by itself keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            while (selector.isOpen()) {
                // Blocks until a key is ready or the selector is woken or closed.
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    // A key canceled by a session that closed earlier in this batch is skipped.
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        accept();
                    } else if (key.isReadable()) {
                        receive(key);
                    }
                }
                // The selector never empties the selected set itself; without this the handled
                // keys would be seen again next round.
                selector.selectedKeys().clear();
            }
        } catch (ClosedSelectorException e) {
            // stopped
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "session handler stopped", e);
        }
    }

    private void accept() throws IOException {
        SocketChannel channel = server.accept();
        // On a non-blocking server channel accept returns null when no connection is pending.
        if (channel == null) {
            return;
        }
        // Must precede register, which rejects a channel in blocking mode.
        channel.configureBlocking(false);
        try {
            T session = factory.create(channel, this);
            sessions.add(session);
            // The session rides as the key's attachment, which receive reads back.
            channel.register(selector, SelectionKey.OP_READ, session);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "connection from " + channel.getRemoteAddress() + " refused", e);
            channel.close();
        }
    }

    private void receive(SelectionKey key) {
        Session session = (Session) key.attachment();
        try {
            // Any failure in receive, runtime errors included, closes only that session, so the
            // loop keeps serving the others.
            session.receive((SocketChannel) key.channel());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "session " + session + " failed", e);
            session.close(Session.DisconnectReason.IO_ERROR);
        }
    }

    void sessionClosed(Session session, SocketChannel channel) {
        sessions.remove(session);
        // keyFor is null when the channel was never registered with this selector.
        SelectionKey key = channel.keyFor(selector);
        if (key != null) {
            key.cancel();
        }
    }

    /** Closes every session, then the listening socket. */
    public void stop() throws IOException {
        // Each close calls back sessionClosed, which removes the session from the set during this
        // loop; the concurrent set's iterator allows that.
        for (T s : sessions) {
            s.close(Session.DisconnectReason.SERVER_SHUTDOWN);
        }
        // Closing the selector makes run leave its loop.
        selector.close();
        server.close();
    }
}
