/*
 * Keeps a JSON config tree in memory and coordinates asynchronous changes to it. A submit method
 * builds a request with a requestId, stores a pending CompletableFuture under that id in a
 * per-operation map, and passes the request to a registered handler. When the response arrives,
 * the matching *Local method edits configs through JsonPath, removes and completes the future for
 * that requestId, and may hand a user hook to CommUtils.submitSilently. A task scheduled by the
 * constructor evicts pending entries whose requestId sorts before a timestamp from thirty minutes
 * earlier. The getters and folder operations on this class delegate to a fresh root Folder.
 */
package io.telmeto.sdk.configs;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JsonOrgJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.JsonOrgMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import io.telmeto.sdk.data.ConfigFolderCreatedResponse;
import io.telmeto.sdk.data.ConfigFolderDeletedResponse;
import io.telmeto.sdk.data.ConfigFolderUpdatedResponse;
import io.telmeto.sdk.data.ConfigItemSavedResponse;
import io.telmeto.sdk.data.ConfigKeyCreatedResponse;
import io.telmeto.sdk.data.ConfigKeyDeletedResponse;
import io.telmeto.sdk.data.ConfigKeyRenamedResponse;
import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.data.CreateConfigFolderRequest;
import io.telmeto.sdk.data.DeleteConfigFolderRequest;
import io.telmeto.sdk.data.RenameConfigFolderRequest;
import io.telmeto.sdk.data.SaveConfigItemRequest;
import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.JsonPathUtil;
import io.telmeto.sdk.system.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

/**
 * All *Local edits wrap the current configs in a new DocumentContext on each call and never
 * reassign configs, so a setConfigs replacement takes effect on the next response.
 */
public class TelmetoConfig {
    /**
     * Key inside each item object that holds its value, so an item looks like {"value": "..."}.
     */
    public static final String VALUE = "value";

    /**
     * Taken from CommSelfSettings at construction; root() and folder() build their Folder paths
     * from it, while JSON edits use trimmed paths from JsonPathUtil.trimTelmetoBase.
     */
    private final String configFullPath;

    @Getter
    @Setter
    private JSONObject configs;

    /**
     * Optional user hooks; each onHook method skips a hook that is null, so a caller may leave any
     * of them unset.
     */
    @Setter
    private Consumer<ConfigItemSavedResponse> userHookAfterItemSaved;
    @Setter
    private Consumer<ConfigValUpdatedResponse> userHookAfterValueUpdated;
    @Setter
    private Consumer<ConfigKeyDeletedResponse> userHookAfterKeyDeleted;
    @Setter
    private Consumer<ConfigKeyCreatedResponse> userHookAfterKeyCreated;
    @Setter
    private Consumer<ConfigKeyRenamedResponse> userHookAfterKeyRenamed;
    @Setter
    private Consumer<ConfigFolderCreatedResponse> userHookAfterFolderCreated;

    /**
     * Each handler must be registered before its submit method is called, because that submit
     * method calls accept on it without a null check.
     */
    private Consumer<SaveConfigItemRequest> saveItemRequestHandler;
    private Consumer<CreateConfigFolderRequest> createFolderRequestHandler;
    private Consumer<DeleteConfigFolderRequest> deleteFolderRequestHandler;
    private Consumer<RenameConfigFolderRequest> renameFolderRequestHandler;

    /**
     * Pending futures keyed by requestId; concurrent maps are needed because the scheduled sweep
     * removes keys on a pool thread while submit and *Local methods put and remove entries.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Folder>> mapReqCreateFolder = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<Folder>> mapReqRenameFolder = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqDeleteFolder = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqSaveItem = new ConcurrentHashMap<>();

    /**
     * Looked up only by the key *Local methods; when no entry exists the edit and the hook still
     * run, and these four maps are not part of the scheduled sweep.
     */
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqUpdateValue = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqDeleteKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqCreateKey = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<String>> mapReqRenameKey = new ConcurrentHashMap<>();

    // Folders observing a path, keyed by the folder full path
    private final Map<String, List<TelmetoFolder>> phantomObservers = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent creates the list on the first registration for a path; adding the same
     * folder twice puts it in the list twice.
     */
    public void addPhantomObserver(TelmetoFolder folder, String folderFullPath) {
        List<TelmetoFolder> observers = phantomObservers.computeIfAbsent(folderFullPath, s -> new ArrayList<>());
        observers.add(folder);
    }

    /**
     * The JsonPath defaults set here are global to the process, so every JsonPath call anywhere
     * uses the org.json providers; each new instance sets them again and schedules one more sweep
     * task.
     */
    public TelmetoConfig(JSONObject configs) {
        this.configs = configs;

        configFullPath = CommSelfSettings.getTelmetoBaseFullPath();
        // The org.json JSON and mapping providers let DocumentContext work directly on the
        // JSONObject in configs; an empty option set keeps JsonPath's default behaviour.
        Configuration.setDefaults(new Configuration.Defaults() {
            @Override
            public JsonProvider jsonProvider() {
                return new JsonOrgJsonProvider();
            }

            @Override
            public Set<Option> options() {
                return EnumSet.noneOf(Option.class);
            }

            @Override
            public MappingProvider mappingProvider() {
                return new JsonOrgMappingProvider();
            }
        });
        // First sweep runs one minute after construction and then every two minutes; a pending
        // entry is removed once its requestId compares below timeAgoStr, the compressed timestamp
        // from thirty minutes before.
        CommUtils.RECONNECT_WORKER_POOL.scheduleAtFixedRate(() -> {
            String timeAgoStr = CommUtils.timeAgoCompressed(30, ChronoUnit.MINUTES);
            // removeIf on the key set drops the whole mapping, and the removed future is neither
            // completed nor failed; a log line is written only when at least one entry went.
            if (mapReqCreateFolder.keySet().removeIf(requestId -> requestId.compareTo(timeAgoStr) < 0)) {
                Log.error("Unanswered requestIds removed from CreateFolder requests map.");
            }
            if (mapReqRenameFolder.keySet().removeIf(requestId -> requestId.compareTo(timeAgoStr) < 0)) {
                Log.error("Unanswered requestIds removed from RenameFolder requests map.");
            }
            if (mapReqDeleteFolder.keySet().removeIf(requestId -> requestId.compareTo(timeAgoStr) < 0)) {
                Log.error("Unanswered requestIds removed from DeleteFolder requests map.");
            }
            if (mapReqSaveItem.keySet().removeIf(requestId -> requestId.compareTo(timeAgoStr) < 0)) {
                Log.error("Unanswered requestIds removed from SaveItem requests map.");
            }
        }, 1, 2, TimeUnit.MINUTES);
        Log.initialized(this.getClass());
    }

    /**
     * Writes a text header with time, OS, config base, user, home and target file, then configs
     * pretty-printed, and returns Optional.of(TRUE) on success or an empty Optional on
     * IOException; it never returns Optional.of(FALSE).
     */
    public Optional<Boolean> dump(Path dumpFile) {
        String header =
                """
                        |                               [ %s ]
                        |
                        | Telmeto Mem Dump
                        | -----------------
                        | OS .............: %s
                        | Config Base ....: %s
                        | User ...........: %s
                        | Home Dir .......: %s
                        | Dump File ......: %s
                        | _________________
                        
                        """.formatted(
                        new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSSSS").format(new Date()),
                        System.getProperty("os.name", "linux?"),
                        CommSelfSettings.getTelmetoBase(),
                        System.getProperty("user.name", CommSelfSettings.SYSTEM_ENV.getOrDefault("USERNAME", "***")),
                        System.getProperty("user.home", CommSelfSettings.SYSTEM_ENV.getOrDefault("HOME", "***")),
                        dumpFile.toString());
        // toString(2) pretty-prints the JSON with two-space indentation after the header.
        String configAsString = header + configs.toString(2);
        try {
            // Files.writeString with no options creates the file or truncates an existing one.
            Files.writeString(dumpFile, configAsString);
            Log.debug("DUMP written at: %s", dumpFile.toString());
            return Optional.of(Boolean.TRUE);
        } catch (IOException e) {
            // The IOException is not logged here, so the caller sees only the empty Optional.
            return Optional.empty();
        }
    }

    /**
     * Writes to ~/.telmeto/dumps/dump-<CommUtils.nowCompressed()>, creating the directory first.
     * Two dumps taken within the same timestamp share one file.
     */
    public Optional<Boolean> dump() {
        // user.home is read with no fallback, unlike the header in dump(Path).
        String dir = System.getProperty("user.home") + "/.telmeto/dumps";
        Path path = Paths.get(dir);
        // Creating directories only when the path is missing makes a failure here an empty
        // Optional, before any file is written.
        if (!Files.exists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                Log.error("Unable to create the 'dump' directory at: %s", path.toString());
                return Optional.empty();
            }
        }
        String timestamp = CommUtils.nowCompressed();
        String fullName = dir + "/dump-" + timestamp;
        Path fullPath = Paths.get(fullName);
        return dump(fullPath);
    }

    /**
     * Applies the same thirty-minute rule as the constructor sweep, but its parameter type accepts
     * only Folder maps, so the String-valued maps cannot be passed to it.
     */
    private void checkMapRequests(ConcurrentHashMap<String, CompletableFuture<Folder>> mapRequests, String timeAgoStr) {
        if (mapRequests.keySet().removeIf(requestId -> requestId.compareTo(timeAgoStr) < 0)) {
            Log.error("Unanswered requestIds removed from %s requests map.", mapRequests.getClass().getName());
        }
    }

    /**
     * Creates a new Folder on every call; nothing is cached, so callers should not expect instance
     * identity between calls.
     */
    public Folder root() {
        return new Folder(this, configFullPath);
    }

    /**
     * Checks only top-level keys of configs; for folderName "db" the returned Folder path is
     * configFullPath followed by "['db']". A blank name or one missing at the top level throws
     * IllegalArgumentException.
     */
    public Folder folder(String folderName) {
        if (CommUtils.isBlank(folderName)) {
            throw new IllegalArgumentException("Empty folder name");
        }

        if (!configs.has(folderName)) {
            String msg = "Folder name does not exist [path: %s] [folderName: %s]".formatted(configFullPath, folderName);
            throw new IllegalArgumentException(msg);
        }

        String folderPath = String.format("%s['%s']", configFullPath, folderName);
        return new Folder(this, folderPath);
    }

    /**
     * Each onHook method has the same shape: it does nothing when the hook is null, otherwise it
     * hands the hook to CommUtils.submitSilently with a label built from the response.
     */
    public void onHookAfterValueUpdated(ConfigValUpdatedResponse valUpdatedResponse) {
        if (userHookAfterValueUpdated != null) {
            CommUtils.submitSilently("After [ConfigValUpdatedResponse: %s]".formatted(valUpdatedResponse),
                    () -> userHookAfterValueUpdated.accept(valUpdatedResponse));
        }
    }

    public void onHookAfterKeyDeleted(ConfigKeyDeletedResponse keyDeletedResponse) {
        if (userHookAfterKeyDeleted != null) {
            CommUtils.submitSilently("After [ConfigKeyDeletedResponse: %s]".formatted(keyDeletedResponse),
                    () -> userHookAfterKeyDeleted.accept(keyDeletedResponse));
        }
    }

    public void onHookAfterKeyCreated(ConfigKeyCreatedResponse keyCreatedResponse) {
        if (userHookAfterKeyCreated != null) {
            CommUtils.submitSilently("After [ConfigKeyCreatedResponse: %s]".formatted(keyCreatedResponse),
                    () -> userHookAfterKeyCreated.accept(keyCreatedResponse));
        }
    }

    public void onHookAfterKeyRenamed(ConfigKeyRenamedResponse configKeyRenamedResponse) {
        if (userHookAfterKeyRenamed != null) {
            // The label here holds only the old and new key names, not the whole response.
            CommUtils.submitSilently("After [ConfigKeyRenamedResponse: %s --> %s]".formatted(configKeyRenamedResponse.getOldKey(), configKeyRenamedResponse.getNewKey()),
                    () -> userHookAfterKeyRenamed.accept(configKeyRenamedResponse));
        }
    }

    public void onHookAfterItemSaved(ConfigItemSavedResponse itemSavedResponse) {
        if (userHookAfterItemSaved != null) {
            CommUtils.submitSilently("After ConfigItemSavedResponse %s [%s: %s] [oldKey: %s]".formatted(itemSavedResponse.getBasePath(), itemSavedResponse.getKey(), itemSavedResponse.getValue(), itemSavedResponse.getOldKey()),
                    () -> userHookAfterItemSaved.accept(itemSavedResponse));
        }
    }

    /**
     * The future is stored before the handler runs, so a response that is processed during accept
     * can still find and complete it by requestId.
     */
    public CompletableFuture<Folder> submitCreateFolderRequest(String fullPath, String folderName) {
        CreateConfigFolderRequest createConfigFolderRequest = new CreateConfigFolderRequest(fullPath, folderName);

        CompletableFuture<Folder> progress = new CompletableFuture<>();
        mapReqCreateFolder.put(createConfigFolderRequest.getRequestId(), progress);

        Log.debug("Running CreateFolderRequestHandler [%s: %s]", createConfigFolderRequest.getPath(), createConfigFolderRequest.getFolder());
        // The returned future completes only when saveLocalFolder receives a response with the
        // same requestId, or never if the sweep removes the entry first.
        createFolderRequestHandler.accept(createConfigFolderRequest);
        return progress;
    }

    /**
     * Works like submitCreateFolderRequest; renameLocalFolder completes the future with a Folder
     * for the new name.
     */
    public CompletableFuture<Folder> submitRenameFolderRequest(String fullPath, String oldName, String newName) {
        RenameConfigFolderRequest renameFolderRequest = new RenameConfigFolderRequest(fullPath, oldName, newName);

        CompletableFuture<Folder> progress = new CompletableFuture<>();
        mapReqRenameFolder.put(renameFolderRequest.getRequestId(), progress);

        Log.debug("Running RenameFolderRequestHandler path: %s [from: %s] [to: %s]", renameFolderRequest.getParentPath(), renameFolderRequest.getOldFolderName(), renameFolderRequest.getNewFolderName());
        renameFolderRequestHandler.accept(renameFolderRequest);
        return progress;
    }

    /**
     * Works like submitCreateFolderRequest; deleteLocalFolder completes the future with the
     * deleted folder name.
     */
    public CompletableFuture<String> submitDeleteFolderRequest(String basePath, String folderNameToDelete) {
        DeleteConfigFolderRequest deleteConfigFolderRequest = new DeleteConfigFolderRequest(basePath, folderNameToDelete);

        CompletableFuture<String> progress = new CompletableFuture<>();
        mapReqDeleteFolder.put(deleteConfigFolderRequest.getRequestId(), progress);

        Log.debug("Running DeleteFolderRequestHandler [%s: %s]", deleteConfigFolderRequest.getBasePath(), deleteConfigFolderRequest.getFolderName());
        deleteFolderRequestHandler.accept(deleteConfigFolderRequest);
        return progress;
    }


    /**
     * The oldKey passed here picks which of the three saveLocalItem cases applies when the
     * response returns; the future completes with the saved value.
     */
    public CompletableFuture<String> submitSaveItemRequest(String fullPath, String key, String value, String oldKey) {
        SaveConfigItemRequest saveItemRequest = new SaveConfigItemRequest(fullPath, key, value, oldKey);

        CompletableFuture<String> progress = new CompletableFuture<>();
        mapReqSaveItem.put(saveItemRequest.getRequestId(), progress);

        Log.debug("Running SaveItemRequestHandler: %s [%s:%s]", saveItemRequest.getBasePath(), saveItemRequest.getKey(), saveItemRequest.getValue());
        saveItemRequestHandler.accept(saveItemRequest);
        return progress;
    }

    /**
     * Each setter logs its registration; a second call replaces the earlier handler.
     */
    public void setSaveItemRequestHandler(Consumer<SaveConfigItemRequest> saveItemRequestHandler) {
        this.saveItemRequestHandler = saveItemRequestHandler;
        Log.initialized("Registered SaveItemRequestHandler");
    }

    public void setCreateFolderRequestHandler(Consumer<CreateConfigFolderRequest> createFolderRequestHandler) {
        this.createFolderRequestHandler = createFolderRequestHandler;
        Log.initialized("Registered CreateFolderRequestHandler");
    }

    public void setDeleteFolderRequestHandler(Consumer<DeleteConfigFolderRequest> deleteFolderRequestHandler) {
        this.deleteFolderRequestHandler = deleteFolderRequestHandler;
        Log.initialized("Registered DeleteFolderRequestHandler");
    }

    public void setRenameFolderRequestHandler(Consumer<RenameConfigFolderRequest> renameFolderRequestHandler) {
        this.renameFolderRequestHandler = renameFolderRequestHandler;
        Log.initialized("Registered RenameFolderRequestHandler");
    }

    /**
     * There are three cases. A blank oldKey adds the key as {"value": ...}. An oldKey equal to key
     * updates only the value. Any other oldKey renames that key to key and sets its value.
     */
    public void saveLocalItem(ConfigItemSavedResponse propSavedResponse) {
        // The DocumentContext wraps configs, and the put, set and renameKey calls below are
        // applied through it.
        DocumentContext configsCtx = JsonPath.parse(configs);

        // Edits to configs use the base path with the Telmeto base trimmed.
        String curBasePath = JsonPathUtil.trimTelmetoBase(propSavedResponse.getBasePath());
        // For base path "['app']" and key "port", keyPath is "['app']['port']"; valuePath extends
        // that with VALUE through JsonPathUtil.getPath.
        String keyPath = curBasePath + "['" + propSavedResponse.getKey() + "']";
        String valuePath = JsonPathUtil.getPath(keyPath, VALUE);

        if (CommUtils.isBlank(propSavedResponse.getOldKey())) {
            JSONObject newValue = new JSONObject().put(VALUE, propSavedResponse.getValue());
            Log.debug("OldKey is empty, adding new [key: %s] [val: %s]", propSavedResponse.getKey(), propSavedResponse.getValue());
            // put adds the key under the base path, replacing any object already at that key with
            // {"value": value}.
            configsCtx.put(curBasePath, propSavedResponse.getKey(), newValue);
        } else if (propSavedResponse.getOldKey().equals(propSavedResponse.getKey())) {
            Log.debug("Same Key, updating [path: %s] [val: %s]", valuePath, propSavedResponse.getValue());
            // Only the value entry changes; any other fields of the item object stay as they are.
            configsCtx.set(valuePath, propSavedResponse.getValue());
        } else {
            Log.debug("Key renamed [from: %s] [to: %s] [val: %s]", propSavedResponse.getOldKey(), propSavedResponse.getKey(), propSavedResponse.getValue());
            // The rename must come first, because valuePath is built from the new key and would
            // not resolve until the key exists under that name.
            configsCtx.renameKey(curBasePath, propSavedResponse.getOldKey(), propSavedResponse.getKey());
            configsCtx.set(valuePath, propSavedResponse.getValue());
        }

        Log.trace("Removing progress from the SaveItem queue.");
        // remove makes completion happen at most once per requestId; a response with no pending
        // entry, such as a swept one, still keeps the edit above and still runs the hook.
        CompletableFuture<String> progress = mapReqSaveItem.remove(propSavedResponse.getRequestId());
        if (progress != null) {
            progress.complete(propSavedResponse.getValue());
            Log.trace("[TelmetoConfig saveLocalItem] SaveItem Progress marked as Completed and removed from the queue.");
            Log.success("Save Item Completed: [path: %s] [value: %s]", valuePath, propSavedResponse.getValue());
        } else {
            Log.warning("[TelmetoConfig saveLocalItem] No requestId found in the queue to complete the SaveItem progress. Response: %s", propSavedResponse.toString());
        }

        // The hook runs after the future is completed, so code waiting on the future is not held
        // up by the hook.
        onHookAfterItemSaved(propSavedResponse);
    }

    public void createLocalKey(ConfigKeyCreatedResponse keyCreatedResponse) {
        DocumentContext docCtx = JsonPath.parse(configs);

        String curBasePath = JsonPathUtil.trimTelmetoBase(keyCreatedResponse.getBasePath());
        String key = keyCreatedResponse.getKey();
        // A newly created key always starts with an empty value, and put replaces any item already
        // under that key.
        JSONObject newValue = new JSONObject().put(VALUE, "");
        docCtx.put(curBasePath, key, newValue);

        CompletableFuture<String> progress = mapReqCreateKey.remove(keyCreatedResponse.getRequestId());
        if (progress != null) {
            progress.complete(key);
            Log.trace("[TelmetoConfig createLocalKey] [basePath: %s] [key: %s] Created and marked progress as completed", curBasePath, key);
        } else {
            Log.trace("[TelmetoConfig createLocalKey] [basePath: %s] [key: %s] Created without progress requestId (from web)", curBasePath, key);
        }
        onHookAfterKeyCreated(keyCreatedResponse);
    }

    public void renameLocalKey(ConfigKeyRenamedResponse keyRenamedResponse) {
        DocumentContext docCtx = JsonPath.parse(configs);

        String basePath = JsonPathUtil.trimTelmetoBase(keyRenamedResponse.getBasePath());
        docCtx.renameKey(basePath, keyRenamedResponse.getOldKey(), keyRenamedResponse.getNewKey());

        // The success log and the hook run even when no pending future matched the requestId.
        CompletableFuture<String> progress = mapReqRenameKey.remove(keyRenamedResponse.getRequestId());
        if (progress != null) {
            progress.complete(keyRenamedResponse.getNewKey());
        }
        Log.success("[TelmetoConfig renameLocalKey] Completed the progress");
        onHookAfterKeyRenamed(keyRenamedResponse);
    }

    public void updateLocalValue(ConfigValUpdatedResponse configValUpdatedResponse) {
        DocumentContext configCtx = JsonPath.parse(configs);

        String curBasePath = JsonPathUtil.trimTelmetoBase(configValUpdatedResponse.getBasePath());
        String keyPath = JsonPathUtil.getPath(curBasePath, configValUpdatedResponse.getKey());
        String valuePath = JsonPathUtil.getPath(keyPath, VALUE);

        configCtx.set(valuePath, configValUpdatedResponse.getValue());

        CompletableFuture<String> progress = mapReqUpdateValue.remove(configValUpdatedResponse.getRequestId());
        if (progress != null) {
            progress.complete(configValUpdatedResponse.getValue());
        }
        // The hook note is added to the log only when a value hook is registered.
        String hookMsg = userHookAfterValueUpdated != null ? "Running User Hook..." : "";
        Log.success("[TelmetoConfig updateLocalValue] [value: %s] Completed. %s", configValUpdatedResponse.getValue(), hookMsg);
        onHookAfterValueUpdated(configValUpdatedResponse);
    }

    public void saveLocalFolder(ConfigFolderCreatedResponse response) {
        DocumentContext configsCtx = JsonPath.parse(configs);

        String createdFolderBasePath = JsonPathUtil.trimTelmetoBase(response.getPath());

        // An empty JSONObject is placed under the trimmed parent path and overwrites any existing
        // entry with the same folder name.
        configsCtx.put(createdFolderBasePath, response.getFolderName(), new JSONObject());

        // The Folder keeps the untrimmed response path, matching how root() and folder() build
        // paths from configFullPath, while the JSON edit above uses the trimmed path.
        Folder createdFolder = new Folder(this, JsonPathUtil.getPath(response.getPath(), response.getFolderName()));

        CompletableFuture<Folder> progress = mapReqCreateFolder.remove(response.getRequestId());
        if (progress != null) {
            progress.complete(createdFolder);
        }

        Log.success("CreateFolder Completed [%s]", createdFolder.toString());
        onHookAfterFolderCreated(response);
    }

    private void onHookAfterFolderCreated(ConfigFolderCreatedResponse response) {
        if (userHookAfterFolderCreated != null) {
            CommUtils.submitSilently("After [ConfigFolderCreatedResponse: %s]".formatted(response),
                    () -> userHookAfterFolderCreated.accept(response));
        }
    }

    /**
     * Same flow as renameLocalKey but for a folder, completing the future with a Folder at the new
     * name; no user hook is run for folder renames.
     */
    public void renameLocalFolder(ConfigFolderUpdatedResponse response) {
        DocumentContext docCtx = JsonPath.parse(configs);

        String basePath = JsonPathUtil.trimTelmetoBase(response.getBasePath());
        docCtx.renameKey(basePath, response.getOldFolderName(), response.getNewFolderName());

        // The path is built from the untrimmed base path, like the Folder in saveLocalFolder.
        Folder renamedFolder = new Folder(this, JsonPathUtil.getPath(response.getBasePath(), response.getNewFolderName()));

        CompletableFuture<Folder> progress = mapReqRenameFolder.remove(response.getRequestId());
        if (progress != null) {
            progress.complete(renamedFolder);
        }
        Log.success("[TelmetoConfig renameLocalFolder] Completed the progress");
    }

    /**
     * Deletes the whole folder subtree at the trimmed path and completes the future with the
     * folder name; no user hook runs for folder deletes.
     */
    public void deleteLocalFolder(ConfigFolderDeletedResponse folderDeletedResponse) {
        DocumentContext docCtx = JsonPath.parse(configs);

        String deletedFolderBasePath = JsonPathUtil.trimTelmetoBase(folderDeletedResponse.getBasePath());
        String fullPathToDelete = JsonPathUtil.getPath(deletedFolderBasePath, folderDeletedResponse.getFolderName());
        docCtx.delete(fullPathToDelete);

        CompletableFuture<String> progress = mapReqDeleteFolder.remove(folderDeletedResponse.getRequestId());
        if (progress != null) {
            progress.complete(folderDeletedResponse.getFolderName());
        }
        Log.success("[TelmetoConfig deleteLocalFolder] Completed the progress");
    }

    /**
     * Deletes the whole item object for the key, not just its value, before completing the future
     * with the key name and running the key-deleted hook.
     */
    public void deleteLocalKey(ConfigKeyDeletedResponse configKeyDeletedResponse) {
        DocumentContext docCtx = JsonPath.parse(configs);

        String deletedKeyBasePath = JsonPathUtil.trimTelmetoBase(configKeyDeletedResponse.getBasePath());
        String fullPathToDelete = JsonPathUtil.getPath(deletedKeyBasePath, configKeyDeletedResponse.getKey());
        docCtx.delete(fullPathToDelete);

        CompletableFuture<String> progress = mapReqDeleteKey.remove(configKeyDeletedResponse.getRequestId());
        if (progress != null) {
            progress.complete(configKeyDeletedResponse.getKey());
        }
        Log.success("[TelmetoConfig deleteLocalKey] Completed the progress");

        onHookAfterKeyDeleted(configKeyDeletedResponse);
    }

    /**
     * This method and the ones below act on the top level by delegating to a new root Folder on
     * each call.
     */
    public Folder createFolder(String folderName) {
        return root().createFolder(folderName);
    }

    public Folder renameFolder(String folderCurName, String folderNewName) {
        return root().renameFolder(folderCurName, folderNewName);
    }

    public String deleteFolder(String folderName) {
        return root().deleteFolder(folderName);
    }

    public String get(String key) {
        return root().get(key);
    }

    public String get(String key, String defaultValue) {
        return root().get(key, defaultValue);
    }

    public String getOrEmpty(String key) {
        return root().getOrEmpty(key);
    }

    public String getOrNull(String key) {
        return root().getOrNull(key);
    }

    public String set(String key, String value) {
        return root().set(key, value);
    }

}
