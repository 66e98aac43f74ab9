/*
 * Holds one WSClientCore and forwards both disconnect and shutdown to its disconnect; shutdown
 * only logs a debug line first.
 */
package io.telmeto.sdk.system;

import io.telmeto.sdk.ws.conn.WSClientCore;

public class ShutdownControllerCore {

    private final WSClientCore wsClientCore;

    public ShutdownControllerCore(WSClientCore wsClientCore) {
        this.wsClientCore = wsClientCore;
    }

    public void disconnect() {
        wsClientCore.disconnect();
    }

    public void shutdown() {
        Log.debug("[ShutdownControllerCore] Shutting Down...");
        wsClientCore.disconnect();
    }

}
