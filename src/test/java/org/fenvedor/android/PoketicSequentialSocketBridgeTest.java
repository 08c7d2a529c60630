/*
 * Runs PoketicSequentialSocketBridge directly, without Android, and records each Events callback
 * as a string to check how the bridge ends. The constructor takes a listening socket, a Guard
 * asked whether the bridge may go on, a RemoteConnector that opens the far end, the Events, two
 * waits, a connection limit and a lifetime. Each test sets one of these so that it ends the bridge
 * and leaves the rest loose, with 0 for the limit or lifetime when the test does not use it. The
 * bridge runs on its own thread whenever a local client has to connect while it waits.
 */
package org.fenvedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class PoketicSequentialSocketBridgeTest {
    /**
     * The bridge calls Events on its own thread while the test thread reads the list after join,
     * hence the copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void firstAcceptTimingOutIsReported() throws Exception {
        ServerSocket listener = listener();
        // A first wait of 50 with no client connecting: the only event is local_transport_timeout,
        // and the bridge closes the listener.
        bridge(listener, () -> true, this::remote, 50, 0, 0).run();
        assertEquals(List.of("failed local_transport_timeout"), events);
        assertTrue(listener.isClosed());
    }

    @Test
    public void connectionLimitEndsTheBridgeAfterTheLastPair() throws Exception {
        ServerSocket listener = listener();
        // With a limit of 1, the single local connection opens a pair with remote(). When the
        // client closes at once, the pair closes and the bridge ends with local_transport_limit
        // instead of waiting for another client.
        Thread bridge = start(bridge(listener, () -> true, this::remote, 5_000, 5_000, 1));
        new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort()).close();
        // Bounded join, so a stuck bridge fails the assertion instead of hanging the test.
        bridge.join(10_000);
        assertEquals(List.of("opened", "closed", "failed local_transport_limit"), events);
    }

    @Test
    public void lifetimeEndsTheBridge() throws Exception {
        // Each Guard check takes about 5 ms against a lifetime of 1, and with no client connecting
        // the only event is runtime_expired.
        PoketicSequentialSocketBridge.Guard slow = () -> {
            try {
                Thread.sleep(5);
            } catch (InterruptedException ignored) {
            }
            return true;
        };
        // Called through run() on the test thread, since no client needs to connect.
        new PoketicSequentialSocketBridge(listener(), slow, this::remote, events(), 5_000, 5_000, 0, 1).run();
        assertEquals(List.of("failed runtime_expired"), events);
    }

    @Test
    public void staleGuardEndsWithoutEvents() throws Exception {
        ServerSocket listener = listener();
        AtomicInteger checks = new AtomicInteger();
        // The guard holds only on its first call. The bridge takes the client, and a later check
        // stops it: no event is sent and the listener ends up closed.
        Thread bridge = start(bridge(listener, () -> checks.incrementAndGet() == 1, this::remote, 5_000, 5_000, 0));
        try (Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            // A read of -1 means the bridge closed the accepted socket instead of pairing it.
            assertEquals(-1, local.getInputStream().read());
        }
        bridge.join(10_000);
        assertEquals(List.of(), events);
        assertTrue(listener.isClosed());
    }

    @Test
    public void connectorFailureIsReportedWithItsCode() throws Exception {
        ServerSocket listener = listener();
        // A connector that always fails: the accepted client is closed, and the ConnectFailure
        // code reaches setupFailed unchanged.
        Thread bridge = start(bridge(listener, () -> true, () -> {
            throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_unreachable", null);
        }, 5_000, 5_000, 0));
        try (Socket local = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort())) {
            assertEquals(-1, local.getInputStream().read());
        }
        bridge.join(10_000);
        assertEquals(List.of("failed secure_transport_unreachable"), events);
    }

    private static ServerSocket listener() throws IOException {
        // Port 0 picks a free port; the socket is bound to loopback with a backlog of 1.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static Thread start(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.start();
        return thread;
    }

    /**
     * A remote end that is a plain loopback server which never answers.
     */
    private Socket remote() throws PoketicSequentialSocketBridge.ConnectFailure {
        try {
            ServerSocket server = listener();
            Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            server.close();
            return socket;
        } catch (IOException error) {
            // Any IOException while opening the far end becomes a ConnectFailure with
            // secure_transport_unreachable, the only checked exception this method declares.
            throw new PoketicSequentialSocketBridge.ConnectFailure("secure_transport_unreachable", error);
        }
    }

    private PoketicSequentialSocketBridge bridge(ServerSocket listener, PoketicSequentialSocketBridge.Guard guard,
            PoketicSequentialSocketBridge.RemoteConnector connector, int initial, int reconnect, int limit) {
        // The lifetime is 0 for every test except lifetimeEndsTheBridge, which builds its bridge
        // directly.
        return new PoketicSequentialSocketBridge(listener, guard, connector, events(), initial, reconnect, limit, 0);
    }

    /**
     * setupFailed records its code with the event, so each test can compare the whole ordered list
     * at once.
     */
    private PoketicSequentialSocketBridge.Events events() {
        return new PoketicSequentialSocketBridge.Events() {
            @Override
            public void pairOpened(Socket local, Socket remote) {
                events.add("opened");
            }

            @Override
            public void pairClosed(Socket local, Socket remote) {
                events.add("closed");
            }

            @Override
            public void setupFailed(Socket localOrNull, String code) {
                events.add("failed " + code);
            }
        };
    }
}
