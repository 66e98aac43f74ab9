/*
 * Handles the server's reply announcing a new config key. The payload must be a String. It is
 * parsed to JSON by ResponseHandlerCore, and a reply with no non-empty error is built into a
 * ConfigKeyCreatedResponse of requestId, basePath and key. That response goes to the local config
 * store from Pipe to add the key. Error replies and non-String payloads are logged and dropped.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigKeyCreatedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigKeyCreatedHandler extends ResponseHandlerBase {

    public ConfigKeyCreatedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers,
                            Object payload) {
        Log.trace("[ConfigKeyCreatedHandler handleFrame]");
        // The type check guards the cast to String inside getPayloadAsJson.
        if (payload instanceof String) {
            JSONObject jsonObject = handlerCore.getPayloadAsJson(payload);
            if (handlerCore.responseOk(jsonObject)) {
                // optString yields an empty string for an absent requestId; basePath and key use
                // getString, which throws a JSONException if either is missing.
                String requestId = jsonObject.optString("requestId");
                String basePath = jsonObject.getString("basePath");
                String key = jsonObject.getString("key");
                ConfigKeyCreatedResponse keyCreatedResponse = ConfigKeyCreatedResponse.builder()
                        .requestId(requestId)
                        .basePath(basePath)
                        .key(key)
                        .build();
                Pipe.getConfig().createLocalKey(keyCreatedResponse);
                Log.success("[ConfigKeyCreatedHandler Key Created] %s - %s", basePath, key);
            } else {
                // The whole raw payload is logged here, not just the error field.
                Log.error("[ConfigKeyCreatedHandler] BROKEN [payload: %s]", payload);
            }
        } else {
            // The class name is logged so a wrongly converted frame can be identified.
            Log.error("[ConfigKeyCreatedHandler] NON String payload [class: %s]", payload.getClass().getName());
        }
    }
}
