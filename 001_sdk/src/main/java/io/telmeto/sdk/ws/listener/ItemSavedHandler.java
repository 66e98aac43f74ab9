/*
 * Handles the server's reply confirming a saved config item. The String payload is parsed to JSON
 * by ResponseHandlerCore. A reply with no non-empty error becomes a ConfigItemSavedResponse of
 * requestId, basePath, key, value and an optional oldKey. That response is passed to the local
 * config store from Pipe. Error replies are logged with their error text.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigItemSavedResponse;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import org.json.JSONObject;
import org.springframework.messaging.simp.stomp.StompHeaders;

public class ItemSavedHandler extends ResponseHandlerBase {

    public ItemSavedHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        Log.trace("[ItemSavedHandler handleFrame]");
        JSONObject jsonObject = handlerCore.getPayloadAsJson(payload);
        if (handlerCore.responseOk(jsonObject)) {
            String requestId = jsonObject.optString("requestId");
            // A blank requestId only triggers a warning with the JSON pretty-printed at indent 4;
            // processing still goes on and the item is saved.
            if (CommUtils.isBlank(requestId)) {
                Log.warning("[ItemSavedHandler] Empty requestId [jsonObject: %s]", jsonObject.toString(4));
            }
            // oldKey is optional, so optString gives an empty string when the reply carries none,
            // while basePath, key and value are required by getString.
            String oldKey = jsonObject.optString("oldKey");
            String basePath = jsonObject.getString("basePath");
            String key = jsonObject.getString("key");
            String value = jsonObject.getString("value");
            ConfigItemSavedResponse itemSavedResponse = ConfigItemSavedResponse.builder()
                    .requestId(requestId)
                    .basePath(basePath)
                    .key(key)
                    .value(value)
                    .oldKey(oldKey)
                    .build();
            Pipe.getConfig().saveLocalItem(itemSavedResponse);
            // The response's toString is the whole success message.
            Log.success(itemSavedResponse.toString());
        } else {
            // The has check only selects the fallback text; this branch is entered only when
            // hasError found a non-empty error.
            Log.error("[ItemSavedHandler handleFrame] Response with error: %s", jsonObject.has("error") ? jsonObject.getString("error") : "No error message");
        }
    }
}
