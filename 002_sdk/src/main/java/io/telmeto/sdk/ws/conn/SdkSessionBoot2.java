/*
 * Wraps a connected Spring StompSession behind the SDK's SdkSession type. It reports connection
 * state, disconnects, and sends payloads to a STOMP destination with a JSON content type.
 * isConnected and disconnect tolerate a null session, and treat it as not connected or as nothing
 * to do.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.Log;

import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.util.MimeTypeUtils;

/**
 * @see SdkSession
 */
public class SdkSessionBoot2 extends SdkSession {
    private final StompSession stompSession;

    public SdkSessionBoot2(StompSession stompSession) {
        this.stompSession = stompSession;
    }

    @Override
    public boolean isConnected() {
        return stompSession != null &&
                stompSession.isConnected();
    }

    @Override
    public void disconnect() {
        if (stompSession != null) {
            stompSession.disconnect();
            Log.debug("StompSession disconnected");
        }
    }

    @Override
    public void send(String destination, Object msg) {
        StompHeaders stompHeaders = new StompHeaders();
        stompHeaders.setDestination(destination);
        // Every payload is tagged application/json, which steers the client's composite converter
        // toward the Jackson converter for serialization.
        stompHeaders.setContentType(MimeTypeUtils.APPLICATION_JSON);
        Log.trace("[SdkSessionBoot2 send] [to: %s] [msg: %s]", destination, msg);
        stompSession.send(stompHeaders, msg);
    }
}
