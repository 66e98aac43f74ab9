/*
 * Drives TelmetoConfig's local tree the way server answers would. The tree holds folder db with
 * item host and subfolder pool, which holds item size. Save requests are captured by the handler
 * into sent, and the test builds each matching answer from the captured request and passes it to
 * saveLocalItem, which completes the future from submitSaveItemRequest. Key and folder edits are
 * fed as response objects whose paths are full JsonPath paths built from CommSelfSettings.
 */
package io.telmeto.sdk.configs;

import io.telmeto.sdk.data.ConfigFolderCreatedResponse;
import io.telmeto.sdk.data.ConfigFolderDeletedResponse;
import io.telmeto.sdk.data.ConfigFolderUpdatedResponse;
import io.telmeto.sdk.data.ConfigItemSavedResponse;
import io.telmeto.sdk.data.ConfigKeyCreatedResponse;
import io.telmeto.sdk.data.ConfigKeyDeletedResponse;
import io.telmeto.sdk.data.ConfigKeyRenamedResponse;
import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.data.SaveConfigItemRequest;
import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local tree follows the server's answers, given with full paths.
 */
class TelmetoConfigTest {
    private static final String BASE = CommSelfSettings.getTelmetoBaseFullPath();
    /**
     * db's full path, in the form the answers carry it.
     */
    private static final String DB = BASE + "['db']";

    private TelmetoConfig config;
    private final List<SaveConfigItemRequest> sent = new ArrayList<>();

    @BeforeEach
    void tree() {
        config = new TelmetoConfig(new JSONObject("""
                {"db": {"host": {"value": "a"}, "pool": {"size": {"value": "4"}}}}"""));
        config.setSaveItemRequestHandler(sent::add);
    }

    @Test
    void savesLocalItemInItsThreeCases() throws Exception {
        // A null oldKey submits a new key; the future completes only when an answer with the same
        // requestId is saved.
        CompletableFuture<String> added = config.submitSaveItemRequest(DB, "port", "5432", null);
        // An empty oldKey in the answer marks the item as added.
        config.saveLocalItem(saved(sent.get(0), ""));
        assertEquals("5432", added.get());
        assertEquals("5432", db().get("port"));

        // requestId "" matches no submitted request, yet the tree still changes; because key
        // equals oldKey, host's value is replaced in place.
        config.saveLocalItem(ConfigItemSavedResponse.builder().requestId("").basePath(DB).key("host").value("b").oldKey("host").build());
        assertEquals("b", db().get("host"));

        // oldKey "host" with key "server" renames host and gives it the value "c" in one save.
        CompletableFuture<String> renamed = config.submitSaveItemRequest(DB, "server", "c", "host");
        config.saveLocalItem(saved(sent.get(1), "host"));
        assertEquals("c", renamed.get());
        assertEquals("c", db().get("server"));
        assertFalse(db().hasKey("host"));
    }

    @Test
    void followsKeyEdits() {
        // A key created elsewhere starts with the empty value.
        config.createLocalKey(ConfigKeyCreatedResponse.builder().requestId("").basePath(DB).key("user").build());
        assertEquals("", db().get("user"));

        config.updateLocalValue(ConfigValUpdatedResponse.builder().requestId("").basePath(DB).key("user").value("admin").build());
        assertEquals("admin", db().get("user"));

        config.renameLocalKey(ConfigKeyRenamedResponse.builder().requestId("").basePath(DB).oldKey("user").newKey("login").build());
        assertEquals("admin", db().get("login"));
        assertFalse(db().hasKey("user"));

        config.deleteLocalKey(ConfigKeyDeletedResponse.builder().requestId("").basePath(DB).key("login").build());
        assertFalse(db().hasKey("login"));
    }

    @Test
    void followsFolderEdits() {
        // A folder creation names the parent by path, and the new folder by folderName.
        config.saveLocalFolder(ConfigFolderCreatedResponse.builder().requestId("").path(BASE).folderName("cache").build());
        assertTrue(config.root().hasFolder("cache"));

        // A rename names the parent by basePath; the folder keeps its contents, so size is still
        // "4" under pooling.
        config.renameLocalFolder(ConfigFolderUpdatedResponse.builder().requestId("").basePath(DB).oldFolderName("pool").newFolderName("pooling").build());
        assertEquals("4", db().folder("pooling").get("size"));
        assertFalse(db().hasFolder("pool"));

        // Deleting db from the root removes it together with everything below it.
        config.deleteLocalFolder(ConfigFolderDeletedResponse.builder().requestId("").basePath(BASE).folderName("db").build());
        assertFalse(config.root().hasFolder("db"));
    }

    private Folder db() {
        return config.root().folder("db");
    }

    /**
     * Copies requestId, basePath, key and value from the request so that saveLocalItem can match
     * it to the pending future; oldKey chooses add, update or rename.
     */
    private static ConfigItemSavedResponse saved(SaveConfigItemRequest request, String oldKey) {
        return ConfigItemSavedResponse.builder().requestId(request.getRequestId()).basePath(request.getBasePath())
                .key(request.getKey()).value(request.getValue()).oldKey(oldKey).build();
    }
}
