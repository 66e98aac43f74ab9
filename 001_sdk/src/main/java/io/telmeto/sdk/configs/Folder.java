/*
 * Represents one folder of the config tree by its JsonPath string and reads it fresh on every
 * lookup: each read parses telmetoConfig.getConfigs() and reads the node at that path, so a Folder
 * holds no copy of the data. A child JSON object that has the VALUE field is a key; any other
 * child object is a sub-folder. Reads return the stored strings directly. set, createFolder,
 * renameFolder and deleteFolder submit requests through TelmetoConfig and block on the returned
 * future until a timeout, returning null when no result arrives.
 */
package io.telmeto.sdk.configs;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.JsonPathUtil;
import io.telmeto.sdk.system.Log;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * You never create Folder since there is already a root Folder.<br>
 * You get a Folder Object by calling <code>folder("folderName")</code>, <code>path(...)</code>
 * or <code>folderOrCreate("folderName")</code>.
 */
public class Folder implements TelmetoFolder {
    /**
     * Every Folder from the same tree reads through this config, so a change stored there shows up
     * in all existing Folder objects.
     */
    private final TelmetoConfig telmetoConfig;
    /**
     * JsonPath expression for this folder, built by JsonPathUtil.getPath; asJson reads it after
     * trimming, and getFolderName parses the name back out of it.
     */
    private final String fullPath;

    public Folder(TelmetoConfig telmetoConfig, String configFullPath) {
        this.telmetoConfig = telmetoConfig;
        this.fullPath = configFullPath;
        Log.initialized("[%s] path: %s", getClass().getSimpleName(), fullPath);
    }

    @Override
    public Folder folder(String folderName) {
        // Only a child object without VALUE qualifies, so a key name or a missing name throws
        // instead of returning a Folder.
        if (hasFolder(folderName)) {
            String folderPath = JsonPathUtil.getPath(fullPath, folderName);
            return new Folder(telmetoConfig, folderPath);
        } else {
            String msg = String.format("[Folder folder] [folderName: %s] Does Not Exist.", folderName);
            Log.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public Folder folderOrCreate(String folderName) {
        // An existing folder is reused; otherwise createFolder sends a request and returns null on
        // timeout, interrupt or failure.
        if (hasFolder(folderName)) {
            return folder(folderName);
        } else {
            return createFolder(folderName);
        }
    }

    @Override
    public Folder path(String... folders) {
        // Each name resolves relative to the previous folder, so a call with no names returns this
        // same folder.
        Folder workFolder = this;
        for (String folder : folders) {
            workFolder = workFolder.folder(folder);
        }
        return workFolder;
    }

    @Override
    public boolean hasFolder(String folderName) {
        // optJSONObject yields null both for a missing name and for a non-object value, and both
        // count as no folder.
        JSONObject childNode = getChildNode(folderName);
        if (childNode == null) {
            return false;
        } else {
            return isFolder(childNode);
        }
    }

    public boolean hasKey(String key) {
        JSONObject childNode = getChildNode(key);
        if (childNode == null) {
            return false;
        } else {
            return isKey(childNode);
        }
    }

    private JSONObject getChildNode(String name) {
        return asJson().optJSONObject(name);
    }

    private boolean isKey(JSONObject jsonObject) {
        return jsonObject.has(TelmetoConfig.VALUE);
    }

    /**
     * Any child object lacking VALUE counts as a folder, including an empty object.
     */
    private boolean isFolder(JSONObject jsonObject) {
        return !isKey(jsonObject);
    }

    @Override
    public String set(String key, String value) {
        // An unchanged value sends nothing and returns the current value, e.g. setting "6060" over
        // "6060". curKey stays null for a new key, so null is passed to submitSaveItemRequest as
        // the current key.
        String curVal;
        String curKey = null;
        if (hasKey(key)) {
            curKey = key;
            curVal = get(curKey);
            if (CommUtils.isEqualsInclNulls(curVal, value)) {
                Log.debug("[Folder Set] Item: %s - [%s:%s] SET Ignored. The Value already assigned to this Key.", fullPath, key, value);
                return curVal;
            }
        }
        CompletableFuture<String> progress = telmetoConfig.submitSaveItemRequest(fullPath, key, value, curKey);
        try {
            // Blocks the caller for up to REQUEST_TIMEOUT units and returns the future's value as
            // is.
            return progress.get(CommSelfSettings.REQUEST_TIMEOUT, CommSelfSettings.REQUEST_TIMEOUT_UNIT);
        } catch (TimeoutException t) {
            Log.error("[Folder set(%s, %s)] Timeout! No Response from the Server within the time limits (%d %s). Please try again. [error: %s]",
                    key, value, CommSelfSettings.REQUEST_TIMEOUT, CommSelfSettings.REQUEST_TIMEOUT_UNIT.name(), t.toString());
        } catch (InterruptedException interruptedException) {
            Log.error("[Folder set(%s, %s)] The Response thread Interrupted while waiting before the time limits reached.", key, value);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still observe it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException executionException) {
            Log.error("[Folder set(%s, %s)] BUG - [ex: %s] The progress completed exceptionally.", key, value, executionException);
        }
        // Reached after any of the three failures; the caller cannot tell from the null which one
        // occurred.
        return null;
    }

    /**
     * Create new sub-Folder in the current Folder
     */
    @Override
    public Folder createFolder(String folderName) {
        // Only an existing sub-folder blocks the request; a key with the same name does not,
        // because hasFolder ignores keys.
        if (hasFolder(folderName)) {
            throw new IllegalArgumentException("Folder Already Exists [folderName: %s]".formatted(folderName));
        }
        CompletableFuture<Folder> progress = telmetoConfig.submitCreateFolderRequest(fullPath, folderName);
        try {
            Log.debug("[Folder createFolder: %s] Submitted. Waiting for server response...", folderName);
            return progress.get(CommSelfSettings.REQUEST_TIMEOUT, CommSelfSettings.REQUEST_TIMEOUT_UNIT);
        } catch (TimeoutException timeoutException) {
            Log.error("[Folder createFolder: %s] No Response from Telmeto Server within the time limits. [ex: %s]", folderName, timeoutException.toString());
        } catch (InterruptedException interruptedException) {
            Log.error("[Folder createFolder: %s] The Response thread Interrupted while waiting before the time limits reached.", folderName);
            Thread.currentThread().interrupt();
        } catch (ExecutionException executionException) {
            Log.error("[Folder createFolder: %s] BUG - [ex: %s] The progress completed exceptionally.", folderName, executionException);
        }
        return null;
    }

    /**
     * Rename a sub-Folder of the current Folder
     */
    public Folder renameFolder(String folderCurName, String folderNewName) {
        // Three cases: both names exist, which throws; only the new name exists, which is treated
        // as already done and returns that folder; otherwise the request is sent, even if the
        // current name is missing locally.
        if (hasFolder(folderNewName)) {
            if (hasFolder(folderCurName)) {
                String msg = String.format("[Folder] renameFolder - Target Folder Already Exists at %s: %s --> %s", fullPath, folderCurName, folderNewName);
                Log.debug(msg);
                throw new IllegalArgumentException(msg);
            } else {
                Log.error("Rename Folder [from: %s] --> [to: %s] path: %s. Current not found and new already exists. (already renamed earlier?)", folderCurName, folderNewName, fullPath);
                return folder(folderNewName);
            }
        }
        CompletableFuture<Folder> progress = telmetoConfig.submitRenameFolderRequest(fullPath, folderCurName, folderNewName);
        try {
            // Waits a fixed 4 seconds, unlike the 90-unit wait in set and createFolder. Any
            // failure returns null; an interrupt is kept on the thread.
            return progress.get(4, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.error("Error: %s - No response from the server. Rename aborted. Please try again later. ", e);
            return null;
        }
    }

    /**
     * Delete sub-Folder in the current Folder
     */
    @Override
    public String deleteFolder(String folderName) {
        // A folder missing locally is not sent to the server; its name is returned just as a
        // successful delete would return a result.
        if (!hasFolder(folderName)) {
            Log.warning("Sub Folder [%s: %s] Not found locally.", fullPath, folderName);
            return folderName;
        }
        CompletableFuture<String> progress = telmetoConfig.submitDeleteFolderRequest(fullPath, folderName);
        try {
            // Same fixed 4-second wait as renameFolder, with the same null result on any failure.
            return progress.get(4, TimeUnit.SECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Log.error("Error: %s - No response from the server. Delete aborted. Please try again later. ", e);
            return null;
        }
    }

    @Override
    public int getInt(String key) {
        // A missing key gives get's exception or Integer.parseInt(null); either way a
        // NumberFormatException or IllegalArgumentException reaches the caller.
        return Integer.parseInt(get(key));
    }

    public long getLong(String key) {
        return Long.parseLong(get(key));
    }

    public String getOrEmpty(String key) {
        // Never throws for a missing key, whatever the missing-key setting, because the
        // two-argument get returns the default instead.
        return get(key, "");
    }

    public String getOrNull(String key) {
        return get(key, null);
    }

    /**
     * get current value; a missing key gives null, or an exception when missing keys are configured as errors
     */
    @Override
    public String get(String key) {
        if (key == null)
            throw new IllegalArgumentException("Null Key");
        JSONObject jsonFolder = asJson();
        if (hasKey(key)) {
            return jsonFolder.getJSONObject(key).getString(TelmetoConfig.VALUE);
        } else {
            // Missing names, and names that refer to folders rather than keys, return null unless
            // the global setting turns them into errors.
            if (CommSelfSettings.isGlobalErrorOnMissingKey()) {
                String msg = String.format("[Folder get] Key Not Found [%s]", key);
                Log.debug(msg);
                throw new IllegalArgumentException(msg);
            } else
                return null;
        }
    }

    public String get(String key, String defaultValue) {
        if (key == null)
            throw new IllegalArgumentException("Null Key");
        JSONObject jsonFolder = asJson();
        if (hasKey(key)) {
            return jsonFolder.getJSONObject(key).getString(TelmetoConfig.VALUE);
        } else {
            // Returned for missing keys and folder names alike; getOrNull relies on it being
            // allowed to be null.
            return defaultValue;
        }
    }

    /**
     * Return the direct sub-Folders of the current Folder
     */
    @Override
    public List<Folder> getFolders() {
        // Keeps children that are objects without VALUE; getJSONObject throws if any child is not
        // an object. Each kept name then goes through folder(), which parses the config again.
        JSONObject curFolder = asJson();
        return curFolder.keySet().stream()
                .filter(keyName -> isFolder(curFolder.getJSONObject(keyName)))
                .map(this::folder)
                .collect(Collectors.toList());
    }

    /**
     * get the raw JSON of the current Folder
     */
    private JSONObject asJson() {
        // Parses the whole config string on every call, so each read sees the latest configs; a
        // path that matches nothing makes JsonPath's read throw.
        DocumentContext forRootFolder = JsonPath.parse(telmetoConfig.getConfigs());
        String fromBase = JsonPathUtil.trimTelmetoBase(fullPath);
        return forRootFolder.read(fromBase);
    }

    @Override
    public String toString() {
        return fullPath;
    }

    public Boolean getBoolean(String key) {
        // A missing key can yield null here, which falls through to the exception; matching
        // ignores case, so "YES" gives TRUE and "No" gives FALSE.
        String val = get(key);
        if ("true".equalsIgnoreCase(val) || "yes".equalsIgnoreCase(val))
            return Boolean.TRUE;
        else if ("false".equalsIgnoreCase(val) || "no".equalsIgnoreCase(val))
            return Boolean.FALSE;
        else
            throw new IllegalArgumentException("Not a Boolean value [%s:%s]".formatted(key, val));
    }

    @Override
    public String getFolderName() {
        // Handles both bracket segments and dotted segments that may follow the last bracket.
        List<String> parts = JsonPathUtil.bracketsAsList(fullPath);
        String folderName;
        if (!parts.isEmpty()) {
            // Example: for "$['a']['b']" with last entry "b", lastIndexOf finds index 6, and 6 + 1
            // + 4 = 11 equals the path length, so the name is "b".
            final String lastBracket = parts.get(parts.size() - 1);
            // position right after "['" + lastBracket + "']"
            final int eofLastBracket = fullPath.lastIndexOf("['" + lastBracket + "']") + lastBracket.length() + 4;
            final int pathTotal = fullPath.length();
            // Text after the last bracket, e.g. "$['a'].c", means the name is the part after its
            // last dot, here "c".
            if (eofLastBracket < pathTotal) {
                String extra = fullPath.substring(eofLastBracket, pathTotal);
                folderName = lastDotPart(extra);
            } else {
                folderName = lastBracket;
            }
        } else {
            // Without brackets the name is the text after the last dot, e.g. "$.a.b" gives "b", or
            // the whole path if it has no dot.
            folderName = lastDotPart(fullPath);
        }
        return folderName;
    }

    private String lastDotPart(String extra) {
        final int start = extra.lastIndexOf('.');
        if (start < 0)
            return extra;
        return extra.substring(start + 1);
    }
}
