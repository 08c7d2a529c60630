/*
 * Runs a loop that accepts local TCP connections one at a time on a given server socket, opens a
 * matching remote socket for each through the connector, and copies bytes both ways until the pair
 * ends before accepting the next one. The guard is checked after each blocking step, so a bridge
 * that is no longer current stops without reporting anything. The events callback hears each
 * opened and closed pair and each setup failure by code. The loop ends on the first failure, on an
 * accept timeout, or when the connection-count or listener-lifetime limit is reached, and the
 * listener is closed when run returns.
 */
package org.fenvedor.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class PoketicSequentialSocketBridge implements Runnable {
    /**
     * Cap on bytes copied in one direction of one pair: 1024 * 1024 * 1024 = 1,073,741,824; going
     * past it ends that pump with an IOException.
     */
    private static final long MAX_BYTES_PER_DIRECTION = 1024L * 1024L * 1024L;

    /**
     * Polled between blocking steps; once it returns false the loop exits and failure events are
     * no longer sent.
     */
    interface Guard {
        boolean isCurrent();
    }

    interface RemoteConnector {
        Socket connect() throws ConnectFailure;
    }

    interface Events {
        void pairOpened(Socket local, Socket remote);
        void pairClosed(Socket local, Socket remote);
        void setupFailed(Socket localOrNull, String code);
    }

    /**
     * Carries a short code that run passes unchanged to Events.setupFailed; the same code is also
     * the exception message.
     */
    static final class ConnectFailure extends IOException {
        final String errorCode;

        ConnectFailure(String errorCode, Throwable cause) {
            super(errorCode, cause);
            this.errorCode = errorCode;
        }
    }

    private final ServerSocket listener;
    private final Guard guard;
    private final RemoteConnector connector;
    private final Events events;
    /**
     * The first accept waits initialAcceptTimeoutMs and later ones wait reconnectAcceptTimeoutMs;
     * both go to setSoTimeout, where 0 means wait without limit.
     */
    private final int initialAcceptTimeoutMs;
    private final int reconnectAcceptTimeoutMs;
    /**
     * A value of zero or less turns off the connection-count limit, and the same holds for
     * maxListenerLifetimeMs.
     */
    private final int maxSequentialConnections;
    private final long maxListenerLifetimeMs;

    PoketicSequentialSocketBridge(
        ServerSocket listener,
        Guard guard,
        RemoteConnector connector,
        Events events,
        int initialAcceptTimeoutMs,
        int reconnectAcceptTimeoutMs,
        int maxSequentialConnections,
        long maxListenerLifetimeMs) {
        this.listener = listener;
        this.guard = guard;
        this.connector = connector;
        this.events = events;
        this.initialAcceptTimeoutMs = initialAcceptTimeoutMs;
        this.reconnectAcceptTimeoutMs = reconnectAcceptTimeoutMs;
        this.maxSequentialConnections = maxSequentialConnections;
        this.maxListenerLifetimeMs = maxListenerLifetimeMs;
    }

    @Override
    public void run() {
        // Counts pairs that finished bridging, not accepts; it selects the accept timeout and is
        // compared with maxSequentialConnections.
        int accepted = 0;
        // nanoTime is monotonic, so wall-clock changes do not affect the lifetime check.
        long started = System.nanoTime();
        try {
            while (guard.isCurrent()) {
                // Example: with a limit of 3, after three bridged pairs the fourth pass reports
                // local_transport_limit and stops.
                if (maxSequentialConnections > 0 && accepted >= maxSequentialConnections) {
                    events.setupFailed(null, "local_transport_limit");
                    break;
                }
                if (listenerLifetimeExpired(started)) {
                    events.setupFailed(null, "runtime_expired");
                    break;
                }
                Socket local = null;
                Socket remote = null;
                try {
                    // Only the very first accept uses the initial timeout; every reconnect uses
                    // the other one.
                    listener.setSoTimeout(accepted == 0 ? initialAcceptTimeoutMs : reconnectAcceptTimeoutMs);
                    local = listener.accept();
                    // The guard may have changed while accept blocked; breaking here still closes
                    // the accepted socket in the finally below.
                    if (!guard.isCurrent()) {
                        break;
                    }
                    // Disables Nagle's algorithm so small writes are forwarded without waiting to
                    // be merged.
                    local.setTcpNoDelay(true);
                    try {
                        remote = connector.connect();
                    } catch (ConnectFailure error) {
                        // Failures are reported only while this bridge is current, so a superseded
                        // bridge stops silently.
                        if (guard.isCurrent()) {
                            events.setupFailed(local, error.errorCode);
                        }
                        break;
                    }
                    if (!guard.isCurrent()) {
                        break;
                    }
                    // pairClosed sits in a finally block, so every pair that got pairOpened also
                    // gets pairClosed, even if bridgePair throws.
                    events.pairOpened(local, remote);
                    try {
                        // Blocks until the local-to-remote direction ends; bridgePair then closes
                        // both sockets, which also ends the other direction.
                        bridgePair(local, remote);
                    } finally {
                        events.pairClosed(local, remote);
                    }
                    accepted++;
                } catch (SocketTimeoutException error) {
                    if (guard.isCurrent() && accepted == 0) {
                        events.setupFailed(null, "local_transport_timeout");
                    }
                    break;
                } catch (IOException error) {
                    if (guard.isCurrent()) {
                        events.setupFailed(local, "local_transport_unavailable");
                    }
                    break;
                } finally {
                    // Closing both here covers every exit from the body, including each break; a
                    // second close on an already closed socket has no effect.
                    closeQuietly(local);
                    closeQuietly(remote);
                }
            }
        } finally {
            closeQuietly(listener);
        }
    }

    /**
     * Converts the millisecond limit to nanoseconds, e.g. 60000 ms becomes 60,000,000,000 ns; a
     * limit of zero or less never expires.
     */
    private boolean listenerLifetimeExpired(long started) {
        return maxListenerLifetimeMs > 0
            && System.nanoTime() - started >= maxListenerLifetimeMs * 1_000_000L;
    }

    /**
     * Copies remote to local on a daemon thread and local to remote on the calling thread.
     * Whichever direction ends first closes both sockets, which makes the other blocking read fail
     * and its pump end; the caller does not wait for the inbound thread.
     */
    private static void bridgePair(final Socket local, final Socket remote) {
        Thread inbound = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pump(remote.getInputStream(), local.getOutputStream());
                } catch (IOException ignored) {
                } finally {
                    closeQuietly(local);
                    closeQuietly(remote);
                }
            }
        }, "Poketic-TLS-Inbound");
        // Daemon so this thread does not keep the JVM running.
        inbound.setDaemon(true);
        inbound.start();
        try {
            pump(local.getInputStream(), remote.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            closeQuietly(local);
            closeQuietly(remote);
        }
    }

    /**
     * Copies until read returns -1 at end of stream, flushing after each chunk so data is
     * forwarded at once. The running total is checked before writing, so the chunk that crosses
     * the limit is never written.
     */
    private static void pump(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long total = 0L;
        int count;
        while ((count = input.read(buffer)) >= 0) {
            total += count;
            if (total > MAX_BYTES_PER_DIRECTION) {
                throw new IOException("Poketic bridge byte limit reached");
            }
            output.write(buffer, 0, count);
            output.flush();
        }
    }

    /**
     * Skips null and swallows close errors, so cleanup in finally blocks never throws.
     */
    private static void closeQuietly(Socket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static void closeQuietly(ServerSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
