/*
 * Handles the server's reply to a config folder deletion. The String payload is parsed to JSON by
 * ResponseHandlerCore. A reply with no non-empty error becomes a ConfigFolderDeletedResponse
 * holding basePath and folderName, and the local config store from Pipe removes the matching
 * folder. An error reply is logged as a warning.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigFolderDeletedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigFolderDeletedHandler extends ResponseHandlerBase {

    public ConfigFolderDeletedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers,
                            Object payload) {
        Log.debug("[ConfigFolderDeletedHandler handleFrame]");
        JSONObject jsonResponse = handlerCore.getPayloadAsJson(payload);
        if (handlerCore.responseOk(jsonResponse)) {
            // An absent requestId becomes an empty string through optString, while a missing
            // basePath or folderName throws a JSONException and the local delete is skipped.
            ConfigFolderDeletedResponse folderDeletedResponse = ConfigFolderDeletedResponse.builder()
                    .requestId(jsonResponse.optString("requestId"))
                    .basePath(jsonResponse.getString("basePath"))
                    .folderName(jsonResponse.getString("folderName"))
                    .build();
            Pipe.getConfig().deleteLocalFolder(folderDeletedResponse);
            Log.success("[ConfigFolderDeletedHandler] Done: %s", folderDeletedResponse);
        } else {
            // Reached only after hasError saw a non-empty error value, so getString finds the
            // field.
            Log.warning("[ConfigFolderDeletedHandler handleFrame] Response with error: %s", jsonResponse.getString("error"));
        }
    }
}
