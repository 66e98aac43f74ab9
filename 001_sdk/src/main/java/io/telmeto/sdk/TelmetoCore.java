/*
 * Builds the SDK's core objects once and exposes config operations that forward to a shared
 * TelmetoConfig. The constructor creates the WebSocket client from a connection controller the
 * subclass supplies, takes the config from Pipe, and wires JVM shutdown and uncaught-exception
 * handling. It then registers handlers that turn folder create, rename and delete requests and
 * item save requests into sends on WebSocket destinations. The public read and write methods
 * delegate to the config or to its root Folder, and the after* methods install user callbacks on
 * the config.
 */
package io.telmeto.sdk;

import io.telmeto.sdk.configs.Folder;
import io.telmeto.sdk.configs.TelmetoConfig;
import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.data.ConfigFolderCreatedResponse;
import io.telmeto.sdk.data.ConfigItemSavedResponse;
import io.telmeto.sdk.data.ConfigKeyCreatedResponse;
import io.telmeto.sdk.data.ConfigKeyDeletedResponse;
import io.telmeto.sdk.data.ConfigKeyRenamedResponse;
import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.system.ShutdownControllerCore;
import io.telmeto.sdk.ws.conn.ConnControllerCore;
import io.telmeto.sdk.ws.conn.WSClientCore;

import java.util.function.Consumer;

public abstract class TelmetoCore {
    protected final WSClientCore wsClientCore;
    protected final TelmetoConfig telmetoConfig;
    protected final ShutdownControllerCore shutdownControllerCore;

    /**
     * Called from the constructor before subclass fields are initialized, so an implementation
     * must build its controller without reading its own instance state.
     */
    protected abstract ConnControllerCore createConnectionController();

    protected TelmetoCore() {
        // The client must exist first: the shutdown controller is built on it, and the request
        // handlers registered below send through it.
        wsClientCore = new WSClientCore(createConnectionController());
        telmetoConfig = Pipe.getConfig();
        shutdownControllerCore = new ShutdownControllerCore(wsClientCore);

        registerShutdownHook();
        registerDefaultUncaughtExceptionHandler();
        registerRequestHandlers();

        // For the nested Singleton this resolves to Telmeto. A top-level subclass has no enclosing
        // class, so this argument would be null.
        Log.initialized(getClass().getEnclosingClass());
    }

    /**
     * The hook runs shutdown on its own thread when the JVM exits; it captures
     * shutdownControllerCore, so it must be registered after that field is set.
     */
    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(shutdownControllerCore::shutdown));
    }

    private void registerDefaultUncaughtExceptionHandler() {
        try {
            // Replaces any default handler set earlier in the JVM, so it applies to uncaught
            // exceptions on every thread, not just SDK threads.
            Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
        } catch (SecurityException secEx) {
            Log.warning("Telmeto Error Handler: Auto-Graceful Shutdown disabled for unhandled exceptions. Security policy blocks the Runtime Permission: setDefaultUncaughtExceptionHandler");
        }
    }

    /**
     * Logs the failing thread and the error, then disconnects; the thread that threw still
     * terminates.
     */
    private void handleUncaughtException(Thread t, Throwable e) {
        Log.logErrorInfo(t, e);
        shutdownControllerCore.disconnect();
    }

    /**
     * Each handler only sends the request object to its destination; nothing here waits for or
     * reads a reply.
     */
    private void registerRequestHandlers() {
        telmetoConfig.setCreateFolderRequestHandler(createFolderRequest ->
                wsClientCore.send("/app/sdk-create-config-folder", createFolderRequest));

        telmetoConfig.setRenameFolderRequestHandler(renameConfigFolderRequest ->
                wsClientCore.send("/app/sdk-rename-config-folder", renameConfigFolderRequest));

        telmetoConfig.setDeleteFolderRequestHandler(deleteConfigFolderRequest ->
                wsClientCore.send("/app/sdk-delete-config-folder", deleteConfigFolderRequest));

        telmetoConfig.setSaveItemRequestHandler(saveItemRequest -> {
            Log.trace("WS Sending SaveItemRequest ");
            wsClientCore.send("/app/sdk-save-config-prop", saveItemRequest);
        });
    }

    /**
     * If you have special app-graceful-shutdown process that should occur,
     * You may call this method at the beginning of your app shutdown for instance.<br>
     * Disconnects the WebSocket client from the server.
     */
    public void disconnect() {
        // wsClientCore is final and assigned in the constructor, so the null branch can only be
        // reached if this runs before that assignment.
        if (wsClientCore != null) {
            wsClientCore.disconnect();
        } else {
            Log.error("[Telmeto disconnect] WebSocketClient not initialized yet. disconnect command ignored.");
        }
    }

    protected TelmetoConfig getConfig() {
        return telmetoConfig;
    }

    public Folder getRootFolder() {
        return telmetoConfig.root();
    }

    public void afterItemSaved(Consumer<ConfigItemSavedResponse> userHookItemSaved) {
        telmetoConfig.setUserHookAfterItemSaved(userHookItemSaved);
    }

    public void afterValueUpdated(Consumer<ConfigValUpdatedResponse> userHookValueUpdated) {
        telmetoConfig.setUserHookAfterValueUpdated(userHookValueUpdated);
    }

    public void afterKeyDeleted(Consumer<ConfigKeyDeletedResponse> userHookKeyDeleted) {
        telmetoConfig.setUserHookAfterKeyDeleted(userHookKeyDeleted);
    }

    public void afterKeyCreated(Consumer<ConfigKeyCreatedResponse> userHookKeyCreated) {
        telmetoConfig.setUserHookAfterKeyCreated(userHookKeyCreated);
    }

    public void afterKeyRenamed(Consumer<ConfigKeyRenamedResponse> userHookKeyRenamed) {
        telmetoConfig.setUserHookAfterKeyRenamed(userHookKeyRenamed);
    }

    public void afterFolderCreated(Consumer<ConfigFolderCreatedResponse> userHookFolderCreated) {
        telmetoConfig.setUserHookAfterFolderCreated(userHookFolderCreated);
    }

    /**
     * Walks from the root one name at a time, so path("a", "b") is root.folder("a").folder("b");
     * no arguments returns the root, and a missing name makes Folder.folder throw
     * IllegalArgumentException.
     */
    public Folder path(String... folders) {
        Folder workFolder = telmetoConfig.root();
        for (String folder : folders) {
            workFolder = workFolder.folder(folder);
        }
        return workFolder;
    }

    public Folder createFolder(String folderName) {
        return telmetoConfig.createFolder(folderName);
    }

    public Folder renameFolder(String folderCurName, String folderNewName) {
        return telmetoConfig.renameFolder(folderCurName, folderNewName);
    }

    public String deleteFolder(String folderName) {
        return telmetoConfig.deleteFolder(folderName);
    }

    public String get(String key) {
        return telmetoConfig.get(key);
    }

    public String get(String key, String defaultValue) {
        return telmetoConfig.get(key, defaultValue);
    }

    /**
     * Reads through the root Folder; non-numeric text throws NumberFormatException, and a missing
     * key either throws from get or reaches Integer.parseInt(null), which also throws
     * NumberFormatException.
     */
    public int getInt(String key) {
        return telmetoConfig.root().getInt(key);
    }

    public long getLong(String key) {
        return telmetoConfig.root().getLong(key);
    }

    public String getOrEmpty(String key) {
        return telmetoConfig.getOrEmpty(key);
    }

    public String getOrNull(String key) {
        return telmetoConfig.getOrNull(key);
    }

    public String set(String key, String value) {
        return telmetoConfig.set(key, value);
    }
}
