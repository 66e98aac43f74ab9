package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.configs.Pipe;

public class WSClientCore {

    private final ConnControllerCore connControllerCore;

    public WSClientCore(ConnControllerCore connControllerCore) {
        this.connControllerCore = connControllerCore;
    }

    public void send(String destination, Object msg) {
        // The session is fetched first, which reconnects if none is connected. Sending then blocks
        // until Pipe reports ready, and goes on the session that is current after the wait.
        connControllerCore.getSdkSession();
        Pipe.waitForReady();
        connControllerCore.getSdkSession().send(destination, msg);
    }

    public void disconnect() {
        connControllerCore.disconnect();
    }
}
