/*
 * Unchecked wrapper for a connect failure that ends the reconnect loop.
 */
package io.telmeto.sdk.ws.conn;

public class AlreadyShutdownException extends RuntimeException {
    public AlreadyShutdownException(Exception e) {
        super("SDK Already shutdown following user disconnect() request", e);
    }
}
