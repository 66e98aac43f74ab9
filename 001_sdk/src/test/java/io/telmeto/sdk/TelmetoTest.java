/*
 * Exercises the SDK's public operations against the test config server through one shared instance
 * made in start(). It covers typed reads and defaults, folder navigation, setting values, folder
 * create, rename and delete, edits posted through StubServer.webEdit, and the config dump. Hooks
 * such as afterItemSaved feed a BlockingQueue, so a test can wait with a timeout for the server's
 * echo of a change. All tests share the server's in-memory data, which is why each test uses its
 * own new folder and key names.
 */
package io.telmeto.sdk;

import io.telmeto.sdk.configs.Folder;
import io.telmeto.sdk.data.ConfigFolderCreatedResponse;
import io.telmeto.sdk.data.ConfigItemSavedResponse;
import io.telmeto.sdk.data.ConfigKeyCreatedResponse;
import io.telmeto.sdk.data.ConfigKeyDeletedResponse;
import io.telmeto.sdk.data.ConfigKeyRenamedResponse;
import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Spring Boot 3 edition's jobs, against the stand-in config server.
 */
class TelmetoTest {
    private static Telmeto telmeto;

    @BeforeAll
    static void start() {
        StubServer.start();
        telmeto = Telmeto.createForCurrentTeam();
    }

    @Test
    void startsAndReadsValues() {
        // A second createForCurrentTeam returns the very same instance.
        assertSame(telmeto, Telmeto.createForCurrentTeam());
        assertEquals("Telmeto Demo", telmeto.get("app-name"));
        assertEquals(250, telmeto.getInt("max-connections"));
        assertEquals(30000L, telmeto.getLong("timeout-millis"));
        // A missing key gives the supplied default, "" from getOrEmpty and null from getOrNull,
        // while plain get throws IllegalArgumentException.
        assertEquals("fallback", telmeto.get("no-such-key", "fallback"));
        assertEquals("", telmeto.getOrEmpty("no-such-key"));
        assertNull(telmeto.getOrNull("no-such-key"));
        assertTrue(telmeto.getRootFolder().getBoolean("feature-enabled"));
        assertThrows(IllegalArgumentException.class, () -> telmeto.get("no-such-key"));
    }

    @Test
    void navigatesFolders() {
        Folder first = telmeto.path("the-first-folder");
        assertEquals("the-first-folder", first.getFolderName());
        assertTrue(first.hasKey("host"));
        // "host" is an item, so hasFolder is false even though a key of that name exists.
        assertFalse(first.hasFolder("host"));
        assertEquals(List.of("nested-folder"), first.getFolders().stream().map(Folder::getFolderName).toList());
        // folderOrCreate returns the existing folder; get returns the value as text ("3") and
        // getInt as a number.
        assertEquals("3", first.folderOrCreate("nested-folder").get("retries"));
        assertEquals(3, telmeto.path("the-first-folder", "nested-folder").getInt("retries"));
        // A path segment that does not exist throws instead of being created.
        assertThrows(IllegalArgumentException.class, () -> telmeto.path("the-first-folder", "no-such-folder"));
    }

    @Test
    void setsNewAndChangedValuesAndSkipsUnchangedOnes() throws InterruptedException {
        BlockingQueue<ConfigItemSavedResponse> saved = new LinkedBlockingQueue<>();
        telmeto.afterItemSaved(saved::add);

        assertEquals("eu-west", telmeto.set("region", "eu-west"));
        assertEquals("eu-west", telmeto.get("region"));
        // set returns once the new value is in the tree; the hook then gets the echoed answer,
        // whose key is "region" for this new key.
        assertEquals("region", saved.poll(10, TimeUnit.SECONDS).getKey());

        Folder first = telmeto.path("the-first-folder");
        assertEquals("db.local", first.set("host", "db.local"));
        assertEquals("db.local", first.get("host"));
        // For a key that already exists, the echoed answer carries it as oldKey.
        assertEquals("host", saved.poll(10, TimeUnit.SECONDS).getOldKey());

        assertEquals("db.local", first.set("host", "db.local"));
        // Setting the value the key already holds returns it, but nothing is saved, so no answer
        // arrives within 2 seconds.
        assertNull(saved.poll(2, TimeUnit.SECONDS));
    }

    @Test
    void createsFolders() throws InterruptedException {
        BlockingQueue<ConfigFolderCreatedResponse> created = new LinkedBlockingQueue<>();
        telmeto.afterFolderCreated(created::add);

        Folder reports = telmeto.createFolder("reports");
        assertEquals("reports", reports.getFolderName());
        assertTrue(telmeto.getRootFolder().hasFolder("reports"));
        // The creation answer reaches the hook with the new folder's name.
        assertEquals("reports", created.poll(10, TimeUnit.SECONDS).getFolderName());

        // folderOrCreate on a missing folder creates it and returns it.
        assertEquals("daily", reports.folderOrCreate("daily").getFolderName());
        assertTrue(reports.hasFolder("daily"));
        // Creating a folder that already exists throws.
        assertThrows(IllegalArgumentException.class, () -> telmeto.createFolder("reports"));
    }

    @Test
    void renamesFolder() {
        telmeto.createFolder("drafts");
        // renameFolder returns the folder under its new name, and the old name is gone from the
        // root.
        assertEquals("published", telmeto.renameFolder("drafts", "published").getFolderName());
        assertTrue(telmeto.getRootFolder().hasFolder("published"));
        assertFalse(telmeto.getRootFolder().hasFolder("drafts"));
    }

    @Test
    void deletesFolder() {
        telmeto.createFolder("scratch");
        // deleteFolder returns the deleted folder's name.
        assertEquals("scratch", telmeto.deleteFolder("scratch"));
        assertFalse(telmeto.getRootFolder().hasFolder("scratch"));
    }

    @Test
    void followsEditsMadeElsewhere() throws InterruptedException {
        // One queue serves four hook types, so each poll is cast to the type the preceding edit
        // produces, and each step waits for its own answer before the next edit.
        BlockingQueue<Object> hooks = new LinkedBlockingQueue<>();
        telmeto.afterValueUpdated(hooks::add);
        telmeto.afterKeyCreated(hooks::add);
        telmeto.afterKeyRenamed(hooks::add);
        telmeto.afterKeyDeleted(hooks::add);

        assertEquals(204, StubServer.webEdit("config-key-created", edit().put("key", "web-key").toString()));
        assertEquals("web-key", ((ConfigKeyCreatedResponse) hooks.poll(10, TimeUnit.SECONDS)).getKey());
        // A key created elsewhere arrives with the empty value.
        assertEquals("", telmeto.get("web-key"));

        assertEquals(204, StubServer.webEdit("config-val-updated", edit().put("key", "web-key").put("value", "Edited").toString()));
        assertEquals("Edited", ((ConfigValUpdatedResponse) hooks.poll(10, TimeUnit.SECONDS)).getValue());
        assertEquals("Edited", telmeto.get("web-key"));

        assertEquals(204, StubServer.webEdit("config-key-renamed", edit().put("oldKey", "web-key").put("newKey", "web-key-2").toString()));
        assertEquals("web-key-2", ((ConfigKeyRenamedResponse) hooks.poll(10, TimeUnit.SECONDS)).getNewKey());
        assertTrue(telmeto.getRootFolder().hasKey("web-key-2"));
        assertFalse(telmeto.getRootFolder().hasKey("web-key"));

        assertEquals(204, StubServer.webEdit("config-key-deleted", edit().put("key", "web-key-2").toString()));
        assertEquals("web-key-2", ((ConfigKeyDeletedResponse) hooks.poll(10, TimeUnit.SECONDS)).getKey());
        assertFalse(telmeto.getRootFolder().hasKey("web-key-2"));
    }

    @Test
    void dumpsConfig() throws Exception {
        // On success dumpConfig gives Optional.of(TRUE) and writes a file under ~/.telmeto/dumps.
        assertEquals(Optional.of(Boolean.TRUE), telmeto.dumpConfig());
        Path dumps = Path.of(System.getProperty("user.home"), ".telmeto", "dumps");
        try (Stream<Path> files = Files.list(dumps)) {
            // Takes the file whose path sorts last among those whose names start with "dump-".
            String dump = Files.readString(files.filter(f -> f.getFileName().toString().startsWith("dump-")).max(Path::compareTo).orElseThrow());
            assertTrue(dump.contains("Telmeto Mem Dump"));
            assertTrue(dump.contains("the-first-folder"));
        }
    }

    /**
     * Each web edit names its folder by basePath; here that is the config's root path.
     */
    private static JSONObject edit() {
        return new JSONObject().put("basePath", CommSelfSettings.getTelmetoBaseFullPath());
    }
}
