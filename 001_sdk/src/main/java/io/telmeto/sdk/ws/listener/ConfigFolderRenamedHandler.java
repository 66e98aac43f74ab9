/*
 * Handles the server's reply to a config folder rename. The String payload is parsed to JSON by
 * ResponseHandlerCore. A reply with no non-empty error is built into a ConfigFolderUpdatedResponse
 * with the old and new names under basePath, which the local config store from Pipe uses to rename
 * the folder. An error reply is logged at error level.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigFolderUpdatedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigFolderRenamedHandler extends ResponseHandlerBase {

    public ConfigFolderRenamedHandler(ResponseHandlerCore responseHandlerCore) {
        super(responseHandlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers,
                            Object payload) {
        Log.debug("[ConfigFolderRenamedHandler handleFrame]");
        JSONObject jsonResponse = handlerCore.getPayloadAsJson(payload);
        if (handlerCore.responseOk(jsonResponse)) {
            // optString leaves requestId empty when it is absent; oldFolderName, newFolderName and
            // basePath are required, and getString throws if any is missing, so no partial rename
            // reaches the store.
            ConfigFolderUpdatedResponse response = ConfigFolderUpdatedResponse.builder()
                    .requestId(jsonResponse.optString("requestId"))
                    .oldFolderName(jsonResponse.getString("oldFolderName"))
                    .newFolderName(jsonResponse.getString("newFolderName"))
                    .basePath(jsonResponse.getString("basePath"))
                    .build();
            Pipe.getConfig().renameLocalFolder(response);
            Log.success("[ConfigFolderRenamedHandler Done: %s]", response);
        } else {
            // hasError returned true only for a non-empty error string, so this read cannot miss.
            Log.error("[ConfigFolderRenamedHandler handleFrame] Response with error: %s", jsonResponse.getString("error"));
        }
    }
}
