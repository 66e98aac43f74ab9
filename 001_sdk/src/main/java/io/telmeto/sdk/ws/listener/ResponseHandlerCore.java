/*
 * Shared helpers for the STOMP response handlers. getPayloadAsJson turns a String payload into a
 * JSONObject. responseOk and hasError decide whether that object carries a server error. The two
 * exception methods format session failures into error log lines. The class keeps no state, so one
 * instance can serve every handler.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ResponseHandlerCore {

    public ResponseHandlerCore() {
        Log.initialized(getClass());
    }

    /**
     * Reports an error only when the field exists and has content: {"error":"denied"} gives true,
     * while {"error":""} or an object without the field gives false, so handlers take the success
     * path.
     */
    public boolean hasError(JSONObject jsonObject) {
        if (jsonObject.has("error")) {
            String errMsg = jsonObject.getString("error");
            if (CommUtils.hasContent(errMsg)) {
                Log.debug("JSONObject has 'error' field [errorMessage: %s]", errMsg);
                // The current thread id is logged along with the error message.
                Log.logCurrentThreadId("ResponseHandlerBase hasError");
                return true;
            }
        }
        return false;
    }

    public void handleException(Throwable exception,
                                String cmdInfo,
                                byte[] payload,
                                boolean isConnected,
                                Set<Map.Entry<String, List<String>>> headersEntries) {
        // new String(payload) decodes the raw frame bytes with the platform default charset.
        Log.error("[ResponseHandler: %s] [ex: %s] [command: %s] [payload: %s] [isConnected: %s]",
                this.getClass().getSimpleName(),
                exception,
                cmdInfo,
                new String(payload),
                isConnected);
        Log.error("Stomp Headers:");
        // Each header key may hold several values, and every value gets its own error line in the
        // form "key: value".
        headersEntries.forEach(stringListEntry -> {
            String key = stringListEntry.getKey();
            List<String> list = stringListEntry.getValue();
            list.forEach(value -> Log.error("%s: %s", key, value));
        });
    }

    public JSONObject getPayloadAsJson(Object payload) {
        // The payload is cast to String, so callers must pass a String, which the key and value
        // handlers check first.
        return new JSONObject((String) payload);
    }

    public boolean responseOk(JSONObject jsonObject) {
        // Success is simply the absence of a non-empty error field; no other field is checked
        // here.
        return !hasError(jsonObject);
    }

    public void handleTransportError(String handlerName, Throwable ex, boolean isConnected) {
        // handlerName is supplied by the caller, so the log names the handler that received the
        // transport error.
        Log.error("[ResponseHandlerBase: %s] [ex: %s] [isConnected: %s]", handlerName, ex, isConnected);
    }
}
