/*
 * Receives the Spring STOMP session lifecycle callbacks for the controller that created it. After
 * the handshake it waits briefly until the session reports connected, gives the session to its
 * TeamHandler, and subscribes that handler to the user's SDK boot queue. Transport errors and
 * frame-handling exceptions trigger startReconnectAfterError on the controller only when the
 * session is already disconnected; otherwise they are only logged. Frames arriving directly here
 * are only logged.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.listener.ResponseHandlerCore;

import java.util.concurrent.TimeUnit;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

/**
 * For more details regarding Spring WebSocket with STOMP.
 *
 * @see org.springframework.messaging.simp.stomp.StompSessionHandler
 * @see StompHeaders
 * @see StompSessionHandlerAdapter
 */
public class SessionHandler extends StompSessionHandlerAdapter {
    private final ConnControllerCore connControllerCore;
    /**
     * Built once per handler with its own ResponseHandlerCore, so one TeamHandler is reused across
     * reconnects of the same controller.
     */
    private final TeamHandler teamHandler;

    public SessionHandler(ConnControllerCore connControllerCore) {
        this.connControllerCore = connControllerCore;
        teamHandler = new TeamHandler(new ResponseHandlerCore());
    }

    @Override
    public void handleTransportError(final StompSession session, Throwable exception) {
        Log.error("[SessionHandler handleTransportError] [TransportError: %s]", exception);
        // While the session still reports connected the error is only logged, which avoids
        // starting a reconnect over a live connection.
        if (!session.isConnected()) {
            // session is disconnected already -> go reconnect
            Log.debug("[SessionHandler handleTransportError] Session is disconnected.");
            connControllerCore.startReconnectAfterError();
        } else {
            Log.error("[SessionHandler] Transport Error (session still connected) [ex: %s]", exception.getMessage());
        }
    }

    @Override
    public void handleException(StompSession session, StompCommand command, StompHeaders headers, byte[] payload, Throwable exception) {
        Log.error("[SessionHandler handleException] [ex: %s]", exception);
        if (!session.isConnected()) {
            // session is disconnected already -> go reconnect
            Log.debug("[SessionHandler handleException] Session is disconnected.");
            connControllerCore.startReconnectAfterError();
        } else {
            Log.error("[SessionHandler] Handle Exception (session still connected) [ex: %s]", exception.getMessage());
        }
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        // This only logs, because the boot-queue subscription delivers its frames to teamHandler
        // rather than to this method.
        Log.detected("[SessionHandler handleFrame] [payload: %s] [Headers: %s]", payload, headers.toString());
    }

    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
        Log.success("[SessionHandler afterConnected] SDK Handshake Authenticated.");
        // Runs before the subscription below, so subscribe is attempted on a session that reports
        // connected unless the wait gives up.
        tryConfirmConnected(session);
        // Once connected, hand the session to the team handler and subscribe it to the SDK boot queue
        teamHandler.setSession(session);
        // The session must be set on teamHandler before subscribing, since frames can reach that
        // handler as soon as the subscription exists.
        session.subscribe("/user/queue/sdk-boot", teamHandler);
    }

    /**
     * Waits until the session reports being connected, sleeping between checks and giving up after
     * a fixed number of retries.
     */
    private void tryConfirmConnected(StompSession session) {
        int retries = 0;
        // At most 40 checks with 50 ms sleeps, about 2 s in total, before giving up.
        int maxRetries = 40;
        while (!session.isConnected() && retries < maxRetries) {
            retries++;
            Log.fire("[SessionHandler awaitConfirmedConnected] The StompSession is AFTER CONNECTED, But isConnected is still false.  Retry Fires:", retries);
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                // Restoring the interrupt flag makes each later sleep throw at once, so the
                // remaining retries are used up with no delay.
                Thread.currentThread().interrupt();
            }
        }
        // The method only logs here, and afterConnected still sets the session and subscribes even
        // when the connection was never confirmed.
        if (retries >= maxRetries) {
            Log.error("[SessionHandler awaitConfirmedConnected] Unable to confirm the stompSession is connected");
        }
    }
}
