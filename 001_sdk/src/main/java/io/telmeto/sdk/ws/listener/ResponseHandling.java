package io.telmeto.sdk.ws.listener;

/**
 * Names the JSON field keys used in server responses.
 */
public interface ResponseHandling {

    String RES_REQUEST_ID = "requestId";
    String RES_BASE_PATH = "basePath";

    String RES_KEY = "key";

    String RES_VALUE = "value";
}
