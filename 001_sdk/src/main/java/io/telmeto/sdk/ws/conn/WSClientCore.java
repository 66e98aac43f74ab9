package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.configs.Pipe;

public class WSClientCore {

    private final ConnControllerCore connControllerCore;

    public WSClientCore(ConnControllerCore connControllerCore) {
        this.connControllerCore = connControllerCore;
    }

    public void send(String destination, Object msg) {
        // The session is fetched first, then sending blocks until Pipe reports ready.
        SdkSession sdkSession = connControllerCore.getSdkSession();
        Pipe.waitForReady();
        sdkSession.send(destination, msg);
    }

    public void disconnect() {
        connControllerCore.disconnect();
    }
}
