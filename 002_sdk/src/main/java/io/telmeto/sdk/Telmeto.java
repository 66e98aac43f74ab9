/*
 * Provides the SDK entry point, which plugs the SpringBoot 2 connection controller into the shared
 * core and hands out a single instance. The nested holder class builds that instance in its static
 * initializer the first time createForCurrentTeam reads it. Any construction exception is stored
 * there and is logged and rethrown, wrapped, on every later call.
 */
package io.telmeto.sdk;

import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.conn.ConnControllerCore;
import io.telmeto.sdk.ws.conn.ConnectionControllerBoot2;

/**
 * Main entry point for the SpringBoot 2 compatible Telmeto SDK.
 */
public class Telmeto extends TelmetoCore {

    private Telmeto() {
    }

    @Override
    protected ConnControllerCore createConnectionController() {
        // Factory hook that gives the core the STOMP-over-WebSocket controller built on Spring's
        // WebSocketStompClient.
        return new ConnectionControllerBoot2();
    }

    /**
     * @return the Singleton for the SDK.
     */
    public static Telmeto createForCurrentTeam() {
        if (Singleton.problem != null) {
            String msg = Singleton.problem.getLocalizedMessage();
            Throwable cause = Singleton.problem.getCause();
            Log.error("SDK Init Error: %s.  Cause: %s", msg, cause);
            // This fails on every call, not only the first, because the static initializer runs
            // once and the stored exception never clears.
            throw new RuntimeException(Singleton.problem);
        }
        return Singleton.INSTANCE;
    }

    /**
     * Class initialization runs once per JVM and is serialized by the JVM, so INSTANCE is built at
     * most once even under concurrent first calls.
     */
    private static class Singleton extends Telmeto {
        private static Singleton INSTANCE;
        private static Exception problem;

        static {
            try {
                INSTANCE = new Singleton();
            } catch (Exception ex) {
                problem = ex;
                Log.error("Unable to initialize Telmeto SDK [exception: %s]", ex);
            }
        }
    }
}
