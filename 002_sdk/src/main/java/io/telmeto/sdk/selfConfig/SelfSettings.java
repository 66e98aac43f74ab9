package io.telmeto.sdk.selfConfig;

import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import org.springframework.web.socket.WebSocketHttpHeaders;

/**
 * Builds the headers sent with the SDK's WebSocket handshake.
 */
public class SelfSettings {

    public static WebSocketHttpHeaders getWebSocketHttpHeaders() {
        // Anonymous subclass whose initializer fills the headers, so tokens are read again on
        // every call and each handshake carries the current values.
        return new WebSocketHttpHeaders() {
            {
                String idToken = CommSelfSettings.getIdToken();
                String accessToken = CommSelfSettings.getAccessToken();
                add("sdk-id-token", idToken);
                add("sdk-access-token", accessToken);
                add("telmeto-id", CommSelfSettings.getTelmetoBase());
                // The version string is repeated in the log call below; keep both in step.
                add("sdk-version", "4.2.Esther");
                // Tokens go through CommUtils.asTokenForLogs rather than being logged as read.
                Log.debug("WebSocketHttpHeaders: [telmeto-id: %s] [sdk-version: %s] [idToken: %s] [accessToken: %s]",
                    CommSelfSettings.getTelmetoBase(), "4.2.Esther", CommUtils.asTokenForLogs(idToken), CommUtils.asTokenForLogs(accessToken));
            }
        };
    }

}
