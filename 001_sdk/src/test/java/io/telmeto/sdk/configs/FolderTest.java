/*
 * Builds a TelmetoConfig from an inline JSON tree with no connection and routes every outgoing
 * request handler into the list sent. Each test then checks that folder and item operations whose
 * outcome is known locally either return at once or throw. sent must stay empty throughout, and
 * tree() gives each test a fresh tree.
 */
package io.telmeto.sdk.configs;

import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Folder's own rules, decided locally: nothing reaches the server.
 */
class FolderTest {
    private final List<Object> sent = new ArrayList<>();
    private Folder root;

    @BeforeEach
    void tree() {
        TelmetoConfig config = new TelmetoConfig(new JSONObject("""
                {"flags": {"on": {"value": "Yes"}, "off": {"value": "FALSE"}, "odd": {"value": "maybe"}},
                 "old": {}, "new": {}, "renamed": {}}"""));
        // Each handler only records the request, so an empty sent proves no request was produced.
        config.setSaveItemRequestHandler(sent::add);
        config.setCreateFolderRequestHandler(sent::add);
        config.setRenameFolderRequestHandler(sent::add);
        config.setDeleteFolderRequestHandler(sent::add);
        root = config.root();
    }

    @Test
    void readsBooleans() {
        Folder flags = root.folder("flags");
        // "Yes" reads as true and "FALSE" as false, while "maybe" and a key that is not there both
        // throw.
        assertEquals(Boolean.TRUE, flags.getBoolean("on"));
        assertEquals(Boolean.FALSE, flags.getBoolean("off"));
        assertThrows(IllegalArgumentException.class, () -> flags.getBoolean("odd"));
        assertThrows(IllegalArgumentException.class, () -> flags.getBoolean("missing"));
    }

    @Test
    void namesFolders() {
        // The root's name is the last segment of the base path, 'Factory Settings'.
        assertEquals("Factory Settings", root.getFolderName());
        assertEquals("flags", root.folder("flags").getFolderName());
        // The name is taken from the last dotted segment, so ".b.c" gives "c".
        assertEquals("c", new Folder(null, CommSelfSettings.getTelmetoBaseFullPath() + ".b.c").getFolderName());
    }

    @Test
    void decidesFolderChangesLocally() {
        // "gone" is absent and "renamed" already exists, so the rename is treated as done and
        // returns the existing folder; renaming "old" onto the existing "new" throws.
        assertEquals("renamed", root.renameFolder("gone", "renamed").getFolderName());
        assertThrows(IllegalArgumentException.class, () -> root.renameFolder("old", "new"));
        // Deleting a folder that is not there just returns its name.
        assertEquals("missing", root.deleteFolder("missing"));
        assertThrows(IllegalArgumentException.class, () -> root.createFolder("old"));
        // Setting an item to the value it already holds returns that value without a request.
        assertEquals("Yes", root.folder("flags").set("on", "Yes"));
        assertThrows(IllegalArgumentException.class, () -> root.folder("missing"));
        assertTrue(sent.isEmpty());
    }
}
