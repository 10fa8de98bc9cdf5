/*
 * Base of one client connection served by a SessionHandler: subclasses read input in receive and
 * name the user, while this class writes output, tracks idle time and closes the connection. close
 * first tells the handler, which drops the session and cancels its selector key, then closes the
 * socket; the closed flag turns later calls from error paths or shutdown into no-ops.
 */
package com.welbenex.etp.transaction.tn3270.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One client connection of a {@link SessionHandler}; the handler calls {@link #receive} whenever
 * the connection has data.
 */
public abstract class Session {
    private static final Logger LOG = Logger.getLogger(Session.class.getName());

    /** Why a session ended. */
    public enum DisconnectReason {
        GRACEFUL_CLOSE, CONNECTION_RESET, IO_ERROR, IDLE_TIMEOUT, CLOSED_BY_APPLICATION, SERVER_SHUTDOWN
    }

    private final SocketChannel channel;
    private final SessionHandler<?> handler;
    private volatile long lastInput = System.currentTimeMillis();
    private volatile boolean closed;

    protected Session(SocketChannel channel, SessionHandler<?> handler) {
        this.channel = channel;
        this.handler = handler;
    }

    public abstract void receive(ReadableByteChannel channel) throws Exception;

    public abstract String getUser();

    /** Writes all of the buffer. */
    public synchronized void send(ByteBuffer b) throws IOException {
        // The handler makes the channel non-blocking, so one write may take part or none of the
        // buffer; the loop spins until all is written, and synchronized keeps two senders' bytes
        // from interleaving.
        while (b.hasRemaining()) {
            if (channel.write(b) == 0) {
                Thread.onSpinWait();
            }
        }
    }

    public String getRemoteAddress() {
        try {
            return String.valueOf(channel.getRemoteAddress());
        } catch (IOException e) {
            return "unknown";
        }
    }

    public void resetIdleTime() {
        lastInput = System.currentTimeMillis();
    }

    /** Time since the last input, as h:mm:ss. */
    public String getIdleTimeString() {
        Duration d = Duration.ofMillis(System.currentTimeMillis() - lastInput);
        // Example: 3 725 000 ms since the last input gives 1:02:05.
        return String.format("%d:%02d:%02d", d.toHours(), d.toMinutesPart(), d.toSecondsPart());
    }

    public DisconnectReason classifyIOException(IOException e) {
        // String.valueOf turns a null message into "null", so toLowerCase cannot fail; the reason
        // is judged from the message text alone.
        String message = String.valueOf(e.getMessage()).toLowerCase();
        if (message.contains("reset") || message.contains("broken pipe")) {
            return DisconnectReason.CONNECTION_RESET;
        }
        return DisconnectReason.IO_ERROR;
    }

    public void close(DisconnectReason reason) {
        if (closed) {
            return;
        }
        closed = true;
        // The handler is told first so it removes the session from its set and cancels the
        // channel's key.
        handler.sessionClosed(this, channel);
        try {
            channel.close();
        } catch (IOException e) {
            LOG.log(Level.FINE, "close", e);
        }
    }

    public void close() {
        close(DisconnectReason.CLOSED_BY_APPLICATION);
    }
}
