package io.telmeto.sdk;

import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.conn.ConnControllerCore;
import io.telmeto.sdk.ws.conn.ConnectionControllerBoot3;

import java.util.Optional;

/**
 * <h3>'Full Edition' Server-Driven Telmeto.io SDK</h3>
 * For Spring Boot 3.0 applications.
 */
public class Telmeto extends TelmetoCore {

    /**
     * Private so that only the nested Singleton subclass can create an instance.
     */
    private Telmeto() {
    }

    @Override
    protected ConnControllerCore createConnectionController() {
        // Runs from the TelmetoCore constructor, before any subclass field is initialized, so it
        // must not read instance state.
        return new ConnectionControllerBoot3();
    }

    /**
     * <h3>Usage with Config Items from the Current Telmeto Team:</h3>
     * <pre>{@code
     *   Telmeto telmeto = Telmeto.createForCurrentTeam();
     *   
     *   // Folder read and update - by nested path
     *   Folder theFirstFolder = telmeto.path("the-first-folder");
     *   int port = theFirstFolder.getInt("port");
     *   theFirstFolder.set("port", "6060");
     *   
     * }</pre>
     * <br>
     * Any Telmeto Config operation can be performed, such as:
     * <ul>
     *   <li>Reading values - get()</li>
     *   <li>Updating values - set()</li>
     *   <li>Creating a new Folder - createFolder()</li>
     *   <li>Renaming a Folder - renameFolder()</li>
     *   <li>Deleting a Folder - deleteFolder()</li>
     *   <li>Get a Folder Object - folderOrCreate() / folder() / path()</li>
     * </ul>
     * <br>
     * Returns the single shared instance.<br>
     * If the SDK failed to initialize, the original problem is rethrown wrapped in a RuntimeException.
     */
    public static Telmeto createForCurrentTeam() {
        // The first access here triggers Singleton's static initializer, which the JVM runs once
        // and thread-safely. A failed start is never retried; every later call rethrows the same
        // stored problem.
        if (Singleton.problem != null) {
            throw new RuntimeException(Singleton.problem);
        }
        return Singleton.INSTANCE;
    }

    private static class Singleton extends Telmeto {
        private static Singleton INSTANCE;
        private static Exception problem;

        static {
            // On failure INSTANCE stays null and problem is set, so exactly one of the two is
            // non-null.
            try {
                INSTANCE = new Singleton();
            } catch (Exception ex) {
                problem = ex;
                Log.error("Unable to initialize Telmeto SDK [exception: %s]", ex);
            }
        }

    }

    public Optional<Boolean> dumpConfig() {
        return getConfig().dump();
    }

}
