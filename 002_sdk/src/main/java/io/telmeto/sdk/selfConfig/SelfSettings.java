/*
 * Builds the header set for each WebSocket handshake: the id token, the access token, the telmeto
 * id and the SDK version, all read from CommSelfSettings at call time. Tokens go to the debug log
 * only through CommUtils.asTokenForLogs.
 */
package io.telmeto.sdk.selfConfig;

import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import org.springframework.web.socket.WebSocketHttpHeaders;

/**
 * Builds the headers sent with the SDK's WebSocket handshake.
 */
public class SelfSettings {

    public static WebSocketHttpHeaders getWebSocketHttpHeaders() {
        // An anonymous subclass whose instance initializer fills the headers, so each call returns
        // a new object carrying the token values current at that moment.
        return new WebSocketHttpHeaders() {
            {
                String idToken = CommSelfSettings.getIdToken();
                String accessToken = CommSelfSettings.getAccessToken();
                add(CommSelfSettings.H_ID_TOKEN, idToken);
                add(CommSelfSettings.H_ACCESS_TOKEN, accessToken);
                add(CommSelfSettings.H_TELMETO_ID, CommSelfSettings.getTelmetoBase());
                add(CommSelfSettings.H_SDK_VERSION, CommSelfSettings.SDK_VERSION);
                Log.debug("WebSocketHttpHeaders: [telmeto-id: %s] [sdk-version: %s] [idToken: %s] [accessToken: %s]",
                    CommSelfSettings.getTelmetoBase(), CommSelfSettings.SDK_VERSION, CommUtils.asTokenForLogs(idToken), CommUtils.asTokenForLogs(accessToken));
            }
        };
    }

}
