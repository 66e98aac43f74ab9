/*
 * Keeps one connected session alive for the SDK and rebuilds it when it is missing or down.
 * Subclasses supply init() to build their client and connectAsync() to open one session. The
 * shared sdkSession is replaced only inside the reconnect loop, which one thread at a time runs,
 * claimed through isReconnectInProgress. Other callers either wait on that round's gateKeeper
 * latch or return at once. During a round Pipe is held not ready until the connected session's
 * boot handling releases it.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ConnControllerCore {
    private SdkSession sdkSession;
    /**
     * Counted down when a reconnect round ends, then swapped for a fresh one-count latch for the
     * next round.
     */
    private volatile CountDownLatch gateKeeper = new CountDownLatch(1);
    private final AtomicBoolean isReconnectInProgress = new AtomicBoolean(false);

    protected abstract void init();


    /**
     * The superclass constructor runs init() before subclass field initializers, so fields a
     * subclass sets in init() must have no initializer of their own or they are overwritten.
     */
    public ConnControllerCore() {
        init();
        connectOnStartup();
    }

    public void connectOnStartup() {
        Log.debug("[ConnectionController connectOnStartup]");
        // Waits for the connection and skips the health probe on the first attempt; a failed
        // attempt turns the probe on.
        reconnectStompSession(true, true);
    }

    abstract public CompletableFuture<SdkSession> connectAsync() throws ExecutionException, TimeoutException, InterruptedException ;
    abstract public void disconnectWorkers();

    /**
     * Skipped when there is no connected session; otherwise the session and every worker pool are
     * shut down while Pipe is held not ready.
     */
    public void disconnect() {
        if (isDisconnected()) {
            Log.debug("[ConnectionController disconnect] Already disconnected. skipping.");
            return;
        }
        Log.debug("[ConnectionController disconnect] Disconnect StompSession...");
        Pipe.setNotReady();
        sdkSession.disconnect();

        Log.debug("Shutting down reconnect worker pool");
        CommUtils.RECONNECT_WORKER_POOL.shutdown();

        disconnectWorkers();
        Pipe.setReady();
    }

    private void reconnectStompSession(boolean waitForConnection, boolean assumedReachable) {
        Log.debug("[ConnectionController reconnectStompSession] [waitForConnection: %b] [assumedReachable: %b]",
                waitForConnection, assumedReachable);
        Pipe.setNotReady();
        // Read before the race, so a loser waits on the latch of the reconnect it lost to, never on
        // the fresh one installed after that reconnect ends.
        CountDownLatch currentGateKeeper = gateKeeper;
        // only one thread runs the reconnect; the others wait on the gate keeper
        if (isReconnectInProgress.compareAndSet(false, true)) {
            Log.debug("[ConnectionController] No reconnection in progress.  Starting a new Reconnect...");
            // Repeats until a connected session exists. A timeout, an interruption, or a 502
            // upgrade refusal is logged and retried. Any other execution failure ends the loop
            // with AlreadyShutdownException; the waiters are released either way.
            boolean interrupted = false;
            try {
                do {
                    if (assumedReachable || isReachable()) {
                        Log.debug("[ConnectionController] Connecting...");
                        try {
                            CompletableFuture<SdkSession> sdkSessionProgress = connectAsync();
                            // ConnectionControllerBoot3.connectAsync already blocks up to 25 s and
                            // returns a completed future, so its timeout or interrupt is thrown by
                            // connectAsync itself and lands in the same catches.
                            sdkSession = sdkSessionProgress.get(25, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            Log.error("Get Session Interrupted");
                            // The loop still goes on retrying; the interrupt flag is restored once
                            // the reconnect ends, so it does not fail every later connect at once.
                            interrupted = true;
                        } catch (TimeoutException e) {
                            Log.error("Connection Timeout.");
                        } catch (ExecutionException e) {
                            Throwable cause = e.getCause();
                            String causeMsg = cause != null ? cause.toString() : "";
                            Log.error("[Telmeto Authentication] Connect Error: %s. %s",
                                    e, (cause != null) ? "(Cause: " + cause + ")" : "");
                            if (CommUtils.containsAll(causeMsg, "http", "502", "upgrade", "websocket")) {
                                Log.error("Access Denied by Telmeto Server [wsEndpoint: %s]",
                                        CommSelfSettings.getWebSocketEndpoint());
                            } else {
                                throw new AlreadyShutdownException(e);
                            }
                        }
                        // After a failed attempt, later passes probe the health URL first and
                        // pause 2 s.
                        if (isDisconnected()) {
                            assumedReachable = false;
                            CommUtils.pause(2000L);
                        }
                    } else {
                        Log.debug("Too many retries reaching the server. Pausing for a moment before retrying");
                        // Reached when the probe's whole back-off ran out; waits 67.44 s before a
                        // new probe cycle.
                        CommUtils.pause(67440L);
                    }
                } while (isDisconnected());
                // Connected; now held until Pipe is set ready, which TeamHandler does after
                // storing the boot config.
                Pipe.waitForReady();
            } catch (RuntimeException e) {
                // A failed reconnect still releases Pipe, so no caller stays blocked on it.
                Pipe.setReady();
                throw e;
            } finally {
                Log.warning("[ConnectionController reconnect] [gateKeeper CountDownLatch: %d]", gateKeeper.getCount());
                // The new latch is installed before the flag is cleared, so the next winner's
                // waiters block on a latch not yet counted down.
                gateKeeper.countDown();
                gateKeeper = new CountDownLatch(1);
                isReconnectInProgress.set(false);
                Log.warning("[ConnectionController reconnect] [New GateKeeper CountDownLatch] [IsReconnectInProgress: %b]",
                        isReconnectInProgress.get());
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            // Error callbacks pass false, so they return here instead of blocking their thread.
            if (waitForConnection) {
                Log.debug("[ConnectionController] [Thread: %s] Await in-progress reconnect to complete. [countDownLatch: %d]", Thread.currentThread().getId(), currentGateKeeper.getCount());
                try {
                    currentGateKeeper.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            Log.warning("[ConnectionController] [Thread: %s] Continue", Thread.currentThread().getId());
        }
    }

    private boolean isDisconnected() {
        return this.sdkSession == null || !this.sdkSession.isConnected();
    }

    /**
     * Reconnects and blocks if needed. If this thread runs the round, an AlreadyShutdownException
     * propagates; if it waited on another thread's failed round, the result can be null or
     * disconnected.
     */
    public SdkSession getSdkSession() {
        Log.debug("[ConnControllerCore] getSdkSession");
        if (isDisconnected()) {
            reconnectStompSession(true, false);
        }
        return this.sdkSession;
    }

    /**
     * Returns at once only if a round is already running; otherwise the calling thread runs the
     * whole loop itself.
     */
    public void startReconnectAfterError() {
        Log.debug("[ConnectionController startReconnectAfterError]");
        reconnectStompSession(false, false);
    }

    /**
     * A new strategy per call, so back-off restarts from its lowest level; false means all retry
     * levels ran out.
     */
    private boolean isReachable() {
        ReachableStrategy reachableStrategy = new ReachableStrategy();
        while (reachableStrategy.isRetryRequired()) {
            Log.debug("[ConnectionController] Reaching...");
            if (reachableStrategy.isPingable()) {
                reachableStrategy.reached();
            } else {
                reachableStrategy.nextPauseAndRetry();
            }
        }
        return reachableStrategy.isReachable();
    }
}
