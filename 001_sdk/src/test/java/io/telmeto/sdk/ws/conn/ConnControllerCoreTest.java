/*
 * Subclasses ConnControllerCore so that connectAsync either runs the next scripted step from a
 * queue or, when the queue is empty, yields a connected ScriptedSession after 50 ms and marks the
 * Pipe ready. Each test drops the current session and scripts one failing connect. It then calls
 * getSdkSession, which pings the health URL and reconnects through connectAsync. The tests check
 * what a refused connect and an interrupted connect each lead to.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.StubServer;
import io.telmeto.sdk.configs.Pipe;

import java.io.IOException;
import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reconnect rules of ConnControllerCore, over a transport whose connects each test scripts.
 * The health ping before a reconnect goes to the stand-in server.
 */
class ConnControllerCoreTest {

    @BeforeAll
    static void start() {
        // Sets io.telmeto.host, so the health URL reaches a running server.
        StubServer.start();
    }

    @Test
    void aRefusedReconnectIsThrownAndTheNextCallConnectsAgain() {
        ScriptedController controller = new ScriptedController();
        controller.drop();
        controller.connects.add(() -> {
            // An ExecutionException from the connect reaches the caller of getSdkSession as
            // AlreadyShutdownException.
            throw new ExecutionException(new IOException("403 Forbidden"));
        });

        assertThrows(AlreadyShutdownException.class, controller::getSdkSession);
        // With the queue now empty, the next call connects normally.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertTrue(controller.getSdkSession().isConnected()));
    }

    @Test
    void anInterruptedConnectIsRetriedAndTheInterruptKept() {
        ScriptedController controller = new ScriptedController();
        controller.drop();
        controller.connects.add(() -> {
            // Interrupts the calling thread and returns a future that never completes.
            Thread.currentThread().interrupt();
            return new CompletableFuture<>();
        });

        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            // The interrupt check sits inside the lambda because assertTimeoutPreemptively runs it
            // on its own thread.
            assertTrue(controller.getSdkSession().isConnected());
            // The retry succeeded, and the thread's interrupt flag is still set afterwards
            // (Thread.interrupted also clears it).
            assertTrue(Thread.interrupted());
        });
        // Three calls: the connect made on construction, the interrupted scripted one, and the
        // successful retry.
        assertEquals(3, controller.attempts.get());
    }

    /**
     * Connects as scripted, then as a server that answers after 50 ms and sends the boot frame.
     */
    private static class ScriptedController extends ConnControllerCore {
        // Assigned in init, which runs before field initializers would.
        private Queue<Connect> connects;
        /**
         * Counts every connectAsync call, scripted or not.
         */
        private AtomicInteger attempts;
        /**
         * Set only by a completed default connect, which drop relies on.
         */
        private ScriptedSession session;

        @Override
        protected void init() {
            connects = new ConcurrentLinkedQueue<>();
            attempts = new AtomicInteger();
        }

        @Override
        public CompletableFuture<SdkSession> connectAsync() throws ExecutionException, InterruptedException {
            attempts.incrementAndGet();
            Connect scripted = connects.poll();
            if (scripted != null) {
                return scripted.call();
            }
            // The session arrives 50 ms later on another thread, so the controller has to wait on
            // the future.
            return CompletableFuture.supplyAsync(() -> {
                session = new ScriptedSession();
                // Marks the Pipe ready, as a received boot frame would.
                Pipe.setReady();
                return session;
            }, CompletableFuture.delayedExecutor(50, TimeUnit.MILLISECONDS));
        }

        /**
         * Does nothing, so no transport is touched.
         */
        @Override
        public void disconnectWorkers() {
        }

        void drop() {
            // Makes the current session report itself as not connected, so the next getSdkSession
            // reconnects.
            session.connected = false;
        }
    }

    /**
     * One scripted connect step, which may throw the same checked exceptions as connectAsync.
     */
    private interface Connect {
        CompletableFuture<SdkSession> call() throws ExecutionException, InterruptedException;
    }

    private static class ScriptedSession extends SdkSession {
        /**
         * Written by the test thread and read by the controller's threads, hence volatile.
         */
        private volatile boolean connected = true;

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        /**
         * Messages are discarded.
         */
        @Override
        public void send(String endpoint, Object obj) {
        }
    }
}
