/*
 * Wraps a Spring StompSession for the SDK.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.Log;

import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.util.MimeTypeUtils;

public class SdkSessionBoot3 extends SdkSession {
    private final StompSession stompSession;

    public SdkSessionBoot3(StompSession stompSession) {
        this.stompSession = stompSession;
    }

    @Override
    public boolean isConnected() {
        // Null session reads as disconnected, and disconnect() on it does nothing.
        return stompSession != null && stompSession.isConnected();
    }

    @Override
    public void disconnect() {
        if(stompSession != null){
            stompSession.disconnect();
            Log.debug("StompSession disconnected");
        }

    }

    @Override
    public void send(String destination, Object msg) {
        StompHeaders stompHeaders = new StompHeaders();
        stompHeaders.setDestination(destination);
        // Every message is marked application/json whatever msg's Java type.
        stompHeaders.setContentType(MimeTypeUtils.APPLICATION_JSON);

        Log.trace("[SdkSessionBoot3 send] [to: %s] [msg: %s]", destination, msg);
        // Needs a non-null session, unlike the two methods above.
        stompSession.send(stompHeaders, msg);
    }
}
