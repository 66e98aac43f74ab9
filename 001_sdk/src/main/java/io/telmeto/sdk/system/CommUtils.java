/*
 * Shared helpers for ids, compact timestamps, string checks, log-safe token tails, pauses and
 * running user hooks in the background under a time limit. The timestamp helpers share one
 * formatter that yields 19 digits, and generateTimestampId joins that timestamp with a random
 * UUID. submitSilently takes its hook timeout from CommSelfSettings and reports hook failures only
 * through Log.
 */
package io.telmeto.sdk.system;

import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalUnit;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

public class CommUtils {

    public static final String HTTP_METHOD_HEAD = "HEAD";

    /**
     * Two-thread scheduler exposed for reconnect tasks.
     */
    public static final ScheduledExecutorService RECONNECT_WORKER_POOL = Executors.newScheduledThreadPool(2);

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Four year digits, then two each for month, day, hour, minute and second, then five fraction
     * digits, for 19 characters in local time.
     */
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSSSS");

    /**
     * Duration.of accepts exact units or DAYS and throws for estimated units such as MONTHS; for 5
     * MINUTES it formats the local time five minutes ago.
     */
    public static String timeAgoCompressed(long count, TemporalUnit unit) {
        var duration = Duration.of(count, unit);
        LocalDateTime timeAgo = LocalDateTime.now().minus(duration);
        return DATE_TIME_FORMATTER.format(timeAgo);
    }

    /**
     * Returns at once. An outer task on the common pool starts the hook as a second task and waits
     * for it, so only that outer thread blocks.
     */
    public static void submitSilently(String taskTitle, Runnable runnable) {
        CompletableFuture
                .runAsync(() -> {
                    try {
                        Log.debug("Running Hook [taskTitle: %s]", taskTitle);
                        CompletableFuture<Void> hookProgress = CompletableFuture.runAsync(runnable);
                        // On timeout the hook is not cancelled and keeps running; an exception
                        // from the hook arrives wrapped in ExecutionException and is caught by the
                        // Throwable branch.
                        hookProgress.get(CommSelfSettings.USER_HOOK_TIMEOUT_SECS, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        Log.warning("[CommUtils silentHook] [taskTitle: %s] Interrupted", taskTitle);
                        // Restores the interrupt flag that the wait cleared.
                        Thread.currentThread().interrupt();
                    } catch (TimeoutException e) {
                        Log.warning("[CommUtils silentHook] [taskTitle: %s] Timeout! Please check your Hook: %s", taskTitle, e.getMessage());
                    } catch (Throwable e) {
                        Log.warning("[CommUtils silentHook] [taskTitle: %s] Please check your Hook, it has errors: %s", taskTitle, e.toString());
                    }
                });
    }

    /**
     * Blocks the calling thread; an interrupt ends the pause early and re-sets the flag instead of
     * throwing.
     */
    public static void pause(long millis) {
        Log.debug("Pause %d millis",millis);
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Log.warning("Pause interrupted...");
            Thread.currentThread().interrupt();
        }
    }

    public static String nowCompressed() {
        return DATE_TIME_FORMATTER.format(LocalDateTime.now());
    }

    public static String generateTimestampId() {
        var nowStr = nowCompressed();
        var uuid = generateId();
        // The replace strips the UUID's four dashes, leaving 19 digits, an underscore and 32 hex
        // characters, 52 in all.
        return String.format("%s_%s", nowStr, uuid).replace("-", "");
    }

    public static boolean hasContent(String str) {
        if (str == null) {
            return false;
        }
        // trim drops leading and trailing characters up to the space code, so whitespace-only
        // strings count as empty.
        return !str.trim().isEmpty();
    }

    public static boolean isBlank(String str) {
        return !hasContent(str);
    }

    /**
     * Two nulls are equal; a null and a non-null value are not.
     */
    public static boolean isEqualsInclNulls(String left, String right) {
        if (left == null && right == null) {
            return true;
        }
        if (left != null && right != null) {
            return left.equals(right);
        }
        return false;
    }

    public static String lastChars(String str, int size) {
        // Checked before the null test, so a negative size with a null string returns null after
        // the warning.
        if (size < 0) {
            Log.warning("lastChar with negative size: %d. Returning the input string: %s", size, str);
            return str;
        }
        if (str == null) {
            Log.warning("lastChar called with null string. Returning null.");
            return null;
        }
        // For "abcdefgh" and 5 this returns "defgh"; strings no longer than size come back whole,
        // and size 0 gives "".
        return str.length() > size
                ? str.substring(str.length() - size)
                : str;
    }

    public static String asTokenForLogs(String tokenToLog) {
        // Keeps at most the last five characters so logs show only a token tail; null stays null.
        return CommUtils.lastChars(tokenToLog, 5);
    }

    public static boolean containsAll(String word, String... words) {
        // Only word is lowercased, so entries in words match only if they are already lower case;
        // an empty words list gives true and a null word throws.
        return Stream.of(words).allMatch(word.toLowerCase()::contains);
    }
}
