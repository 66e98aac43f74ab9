package io.telmeto.sdk.selfConfig;

import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import org.springframework.web.socket.WebSocketHttpHeaders;

public class SelfSettings {

    /**
     * Anonymous subclass filled by an instance initializer. The id token comes from TELMETO_ID and
     * the access token from TELMETO_ACCESS. The base path is sent as the telmeto-id header.
     */
    public static WebSocketHttpHeaders getWebSocketHttpHeaders() {
        return new WebSocketHttpHeaders() {{
            var idToken = CommSelfSettings.getIdToken();
            var accessToken = CommSelfSettings.getAccessToken();
            add(CommSelfSettings.H_ID_TOKEN, idToken);
            add(CommSelfSettings.H_ACCESS_TOKEN, accessToken);
            add(CommSelfSettings.H_TELMETO_ID, CommSelfSettings.getTelmetoBase());
            add(CommSelfSettings.H_SDK_VERSION, CommSelfSettings.SDK_VERSION);
            // Only the last five characters of each token reach the log.
            Log.debug("WebSocketHttpHeaders: [%s: %s] [%s: %s] [idToken: %s] [accessToken: %s]",
                    CommSelfSettings.H_TELMETO_ID, CommSelfSettings.getTelmetoBase(),
                    CommSelfSettings.H_SDK_VERSION, CommSelfSettings.SDK_VERSION,
                    CommUtils.asTokenForLogs(idToken), CommUtils.asTokenForLogs(accessToken));
        }};
    }
}
