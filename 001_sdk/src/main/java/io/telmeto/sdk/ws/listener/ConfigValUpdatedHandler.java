/*
 * Handles the server's reply announcing a changed config value. A String payload is parsed to JSON
 * by ResponseHandlerCore. A reply with no non-empty error yields a ConfigValUpdatedResponse
 * holding requestId, basePath, key and value, which the local config store from Pipe applies. A
 * reply with an error logs the raw payload. A non-String payload logs its class name, and the
 * frame is dropped.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ConfigValUpdatedHandler extends ResponseHandlerBase {

    public ConfigValUpdatedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        Log.trace("[ConfigValUpdatedHandler handleFrame]");
        // The instanceof test protects the String cast done in getPayloadAsJson.
        if (payload instanceof String) {
            JSONObject jsonObject = handlerCore.getPayloadAsJson(payload);
            if (handlerCore.responseOk(jsonObject)) {
                // An absent requestId is tolerated as an empty string; basePath, key and value are
                // read with getString and must all be present, or a JSONException stops the
                // update.
                String requestId = jsonObject.optString("requestId");
                String basePath = jsonObject.getString("basePath");
                String key = jsonObject.getString("key");
                String value = jsonObject.getString("value");
                ConfigValUpdatedResponse configValUpdatedResponse = ConfigValUpdatedResponse.builder()
                        .requestId(requestId)
                        .basePath(basePath)
                        .key(key)
                        .value(value)
                        .build();
                Pipe.getConfig().updateLocalValue(configValUpdatedResponse);
                Log.success("[ConfigValUpdatedHandler value updated] [response: %s]", configValUpdatedResponse.toString());
            } else {
                // The full payload is logged, so the server's error text appears inside it.
                Log.error("[ConfigValUpdatedHandler Broken Payload] [payload: %s]", payload);
            }
        } else {
            // Only the runtime type is logged, and no update is made for such a frame.
            Log.error("[ConfigValUpdatedHandler Non String Payload] [payload type: %s]", payload.getClass().getName());
        }
    }
}
