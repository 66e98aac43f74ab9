/*
 * Handles the server's reply to a config folder creation. The String payload is parsed to JSON
 * through the shared ResponseHandlerCore. A reply with no non-empty error is turned into a
 * ConfigFolderCreatedResponse and given to the local config store that Pipe returns. An error
 * reply is only logged, and nothing local changes.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigFolderCreatedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigFolderCreatedHandler extends ResponseHandlerBase {

    public ConfigFolderCreatedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers,
                            Object payload) {
        Log.debug("[ConfigFolderCreatedHandler handleFrame]");
        JSONObject jsonResponse = handlerCore.getPayloadAsJson(payload);
        if (handlerCore.responseOk(jsonResponse)) {
            // requestId is read with optString, so a reply without it gives an empty string; a
            // missing folderName or path makes getString throw a JSONException before anything is
            // saved.
            ConfigFolderCreatedResponse configFolderCreatedResponse = ConfigFolderCreatedResponse.builder()
                    .requestId(jsonResponse.optString("requestId"))
                    .folderName(jsonResponse.getString("folderName"))
                    .path(jsonResponse.getString("path"))
                    .build();
            Pipe.getConfig().saveLocalFolder(configFolderCreatedResponse);
            Log.success("[ConfigFolderCreatedHandler] Done: %s", configFolderCreatedResponse);
        } else {
            // This branch runs only when hasError found a non-empty error string, so reading the
            // field here succeeds.
            Log.warning("[ConfigFolderCreatedHandler handleFrame] Response with error: %s", jsonResponse.getString("error"));
        }
    }
}
