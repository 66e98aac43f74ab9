/*
 * Transport-neutral session: connection check, disconnect and send.
 */
package io.telmeto.sdk.ws.conn;

public abstract class SdkSession {

    abstract public boolean isConnected();
    abstract public void disconnect();
    abstract public void send(String endpoint, Object obj);

}
