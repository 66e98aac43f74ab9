/*
 * Handles the server's reply announcing a renamed config key. A String payload is parsed to JSON
 * by ResponseHandlerCore. A reply with no non-empty error yields a ConfigKeyRenamedResponse of
 * requestId, basePath, oldKey and newKey. That response is given to the local config store from
 * Pipe, which renames the key under basePath. Error replies and non-String payloads are logged,
 * and the store is left unchanged.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigKeyRenamedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigKeyRenamedHandler extends ResponseHandlerBase {

    public ConfigKeyRenamedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers,
                            Object payload) {
        Log.trace("[ConfigKeyRenamedHandler handleFrame]");
        // This check must come before getPayloadAsJson, which casts the payload to String.
        if (payload instanceof  String) {
            JSONObject jsonObject = handlerCore.getPayloadAsJson(payload);
            if (handlerCore.responseOk(jsonObject)) {
                // requestId is optional and becomes an empty string when absent; basePath, oldKey
                // and newKey are all required by getString.
                String requestId = jsonObject.optString("requestId");
                String basePath = jsonObject.getString("basePath");
                String oldKey = jsonObject.getString("oldKey");
                String newKey = jsonObject.getString("newKey");
                ConfigKeyRenamedResponse keyRenamedResponse = ConfigKeyRenamedResponse.builder()
                        .requestId(requestId)
                        .basePath(basePath)
                        .oldKey(oldKey)
                        .newKey(newKey)
                        .build();
                Pipe.getConfig().renameLocalKey(keyRenamedResponse);
                // The log line reads as, for example, "key renamed timeout --> timeoutMs
                // [basePath: app/net]".
                Log.success("[ConfigKeyRenamedHandler handleFrame] key renamed %s --> %s [basePath: %s]", oldKey, newKey, basePath);
            } else {
                Log.error("[ConfigKeyRenamedHandler] Broken [payload: %s]", payload);
            }
        } else {
            // For a non-String payload only the class name is recorded, and the frame is ignored.
            Log.error("[ConfigKeyRenamedHandler] NON String Payload [class: %s]", payload.getClass().getName());
        }
    }
}
