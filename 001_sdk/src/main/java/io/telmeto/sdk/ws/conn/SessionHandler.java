/*
 * Callback target for the STOMP client. On connect it waits for the session to report connected,
 * gives the session to its single TeamHandler and subscribes that handler to the boot queue. On
 * transport or frame-handling errors it starts a non-blocking reconnect only if the session is
 * already down; errors on a live session are just logged.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.listener.ResponseHandlerCore;

import java.util.concurrent.TimeUnit;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class SessionHandler extends StompSessionHandlerAdapter {
    private final ConnControllerCore connControllerCore;
    private final TeamHandler teamHandler;

    public SessionHandler(ConnControllerCore connControllerCore) {
        this.connControllerCore = connControllerCore;
        // Built once and reused for every session; afterConnected hands it each new session.
        teamHandler = new TeamHandler(new ResponseHandlerCore());
    }

    @Override
    public void handleTransportError(StompSession session, Throwable exception) {
        Log.error("[SessionHandler] [TransportError: %s]", exception);
        if(!session.isConnected()){
            Log.debug("[SessionHandler] Disconnected.");
            // Runs the reconnect loop on this callback thread if no round is already running.
            connControllerCore.startReconnectAfterError();
        }
        else{
            Log.error("[SessionHandler] Transport Error (session still connected) [ex: %s]", exception.getMessage());
        }
    }

     @Override
     public void handleException(StompSession session, StompCommand command, StompHeaders headers,
                                 byte[] payload, Throwable exception) {
         Log.error("[SessionHandler handleException] [ex: %s]", exception);
         if(!session.isConnected()){
             Log.debug("[SessionHandler handleException] Session is disconnected.");
             connControllerCore.startReconnectAfterError();
         }
         else{
             Log.error("[SessionHandler] Handle Exception (session still connected) [ex: %s]", exception.getMessage());
         }

     }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        Log.detected("[SessionHandler handleFrame] [payload: %s] [Headers: %s]", payload, headers.toString());
    }

    @Override
    public void afterConnected(StompSession session, StompHeaders connectedHeaders) {
        Log.success("[SessionHandler afterConnected] SDK Handshake Authenticated.");

        // Checked before subscribing so the subscription is not sent while isConnected() is still
        // false.
        tryConfirmConnected(session);
        teamHandler.setSession(session);
        // The boot frame on this queue drives TeamHandler.handleFrame, which subscribes the team
        // topics.
        session.subscribe("/user/queue/sdk-boot", teamHandler);
    }

    // polls until the session reports connected, up to maxRetries times
    private void tryConfirmConnected(StompSession session) {
        int retries = 0;
        int maxRetries = 40;
        while (!session.isConnected() && retries<maxRetries) {
            retries++;
            Log.fire("[SessionHandler awaitConfirmedConnected] The StompSession is AFTER CONNECTED, But isConnected is still false.  Retry Fires:", retries);
            try {
                TimeUnit.MILLISECONDS.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (retries>=maxRetries)
            Log.error("[SessionHandler awaitConfirmedConnected] Unable to confirm the stompSession is connected");
    }

}
