/*
 * Writes ANSI-colored console lines, each prefixed with the local time and the current thread id,
 * through one shared log method. Most level methods use a formatting helper that falls back to raw
 * text when a pattern and its arguments don't match; initialized, enter, failedAuthentication and
 * debugWithFinderId call String.format directly and throw on such a mismatch instead. enter
 * returns a start time to hand to exit for a duration. Two methods return a random id that is also
 * printed, so a caller can cite a log line, and logErrorInfo summarises an uncaught exception from
 * its top stack frame.
 */
package io.telmeto.sdk.system;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;

public class Log {

    private static final boolean ENABLE_LOG_CUR_THREAD = false;
    private static final DateTimeFormatter timeOnlyFormat = DateTimeFormatter.ofPattern("HH:mm:ss");

    // Static helper to format strings
    private static String format(String msg, Object... args) {
        try {
            return msg.formatted(args);
        } catch (Exception ex) {
            StringJoiner argsJoiner = new StringJoiner(",");
            System.err.println("Log-Formatting Error [pattern: " + msg + "] [args length: " + args.length + "]");
            try {
                // String.valueOf calls each argument's toString, which can itself throw, hence the
                // inner guard.
                Arrays.stream(args).forEach(arg -> argsJoiner.add(String.valueOf(arg)));
            } catch (Throwable t) {
                System.err.println("Unable to process argument list for showing the Log Formatting error.  Args size: " + args.length);
            }
            System.err.println("Params: " + argsJoiner);
            return msg + " - " + argsJoiner;
        }
    }

    // Log helper for output
    protected static void log(String msg, String color, boolean isError) {
        // Of the methods here only error passes true, so all other levels go to stdout.
        PrintStream output = isError ? System.err : System.out;
        String now = timeOnlyFormat.format(LocalTime.now());
        long curThreadId = Thread.currentThread().getId();
        // The line ends with the grey code rather than a reset, so the terminal stays grey after
        // it.
        output.println(
                "\033[0;97m" + now + "\033[0;90m|\033[0;33m" +
                        curThreadId + "\033[0;90m|" +
                        color + msg + "\033[0;90m");
    }

    // Logging various types of messages
    public static void success(String msg, Object... args) {
        var formatted = format(msg, args);
        log("[✔] " + formatted, "\033[0;92m" /*ANSI_BRIGHT_GREEN*/, false);
    }

    public static void initialized(String msg, Object... args) {
        // Calls String.format directly, so a pattern that does not fit its arguments throws
        // instead of falling back.
        var formatted = String.format(msg, args);
        var curThread = Thread.currentThread();
        log("[new] " + formatted + " [Thread: %s / %s]".formatted(curThread.getName(), curThread.getId()), "\033[1;35m" /*ANSI_MAGENTA HIGH*/, false);
    }

    public static void error(String msg, Object... args) {
        // The marker is prepended to the pattern before formatting, so it goes through the same
        // format call.
        log(format("[❌] " + msg, args), "\033[0;91m" /*ANSI_BRIGHT_RED*/, true);
    }

    public static void debug(String msg, Object... objs) {
        log(format("[-] " + msg, objs), "\033[0;97m" /*ANSI_WHITE*/, false);
    }

    public static void trace(String msg, Object... objs) {
        log(format("🔧 " + msg, objs), "\033[0;94m" /*ANSI_BLUE*/, false);
    }

    /**
     * Returns the epoch millis at start; pass it to exit(name, startTime) to log the elapsed time.
     */
    public static long enter(String name, Object... args) {
        var timestamp = System.currentTimeMillis();
        var formatted = String.format(name, args);
        log("Start: " + formatted, "\033[1;90m" /*ANSI_BRIGHT_BLACK HIGH*/, false);
        return timestamp;
    }

    public static void call(String name) {
        log("Calling: " + name + "...", "\033[0;37m" /*ANSI_WHITE*/, false);
    }

    public static void exit(String name) {
        // -1 is the sentinel for no start time, so no duration is added.
        exit(name, -1);
    }

    public static void exit(String name, long startTime) {
        var msg = "Exit: " + name;
        // Any value from zero up counts as a start time; 1000 ms before now logs [Total Millis:
        // 1000].
        if (startTime > -1) {
            var totalTime = System.currentTimeMillis() - startTime;
            msg += " [Total Millis: " + totalTime + "]";
        }
        log(msg, "\033[1;90m" /*ANSI_BRIGHT_BLACK HIGH*/, false);
    }

    public static void skip(String name) {
        log("Skipping: " + name, "\033[0;90m" /*ANSI_LIGHT_BLACK*/, false);
    }

    public static void fire(String msg, int count) {
        // Count 3 wraps the message in three flames on each side; a negative count makes repeat
        // throw.
        log(String.format("%s %s %s", "🔥".repeat(count), msg, "🔥".repeat(count)), "\033[1;93m" /*ANSI_YELLOW HIGH*/, false);
    }

    public static void fire(String msg) {
        fire(msg, 3);
    }

    public static void warning(String msg, Object... objs) {
        log(format("[⚠] " + msg, objs), "\033[1;33m" /*ANSI_YELLOW HIGH*/, false);
    }

    public static void initialized(Class<?> aClass) {
        // The simple name is used as the format pattern with no arguments.
        initialized(aClass.getSimpleName());
    }

    public static void detected(String msg, Object... objs) {
        log(format("[👉🏽] Detected: " + msg, objs), "\033[0;96m" /*ANSI_CYAN*/, false);
    }

    public static String failedAuthentication(String msg, Object... args) {
        var formatted = String.format(msg, args);
        // A fresh UUID per call, printed in the line and returned so the caller can pass it on to
        // find this entry later.
        var logFinder = UUID.randomUUID().toString();
        log(String.format("[🔑][%s] %s", logFinder, formatted), "\033[0;33m" /*ANSI_YELLOW*/, false);
        return logFinder;
    }

    public static String debugWithFinderId(String msg, Object... args) {
        var formatted = String.format(msg, args);
        var logFinder = UUID.randomUUID().toString();
        log(String.format("[-][%s] %s", logFinder, formatted), "\033[0;97m" /*ANSI_WHITE*/, false);
        return logFinder;
    }

    // Thread related logging
    public static void logCurrentThreadId(String title) {}

    /**
     * Returns an empty string when the thread has no group, which Thread.getThreadGroup reports
     * for a terminated thread.
     */
    public static String getThreadInfo(Thread t) {
        var threadGroup = t.getThreadGroup();
        String tgInfo;
        if (threadGroup != null) {
            var tgName = threadGroup.getName();
            var tgMaxPriority = threadGroup.getMaxPriority();
            var tgActiveCount = threadGroup.activeCount();
            var tgActiveGroupCount = threadGroup.activeGroupCount();
            tgInfo = String.format("Thread Group Info [name: %s] [maxPriority: %d] [activityCount: %d] [activityGroupCount: %d]",
                    tgName, tgMaxPriority, tgActiveCount, tgActiveGroupCount);
        } else {
            tgInfo = "";
        }
        return tgInfo;
    }

    public static void logErrorInfo(Thread t, Throwable e) {
        String threadInfo;
        if (t != null) {
            var tId = t.getId();
            var tName = t.getName();
            var tState = t.getState();
            var tPriority = t.getPriority();
            var tContextClassLoader = t.getContextClassLoader();
            // The bootstrap loader is reported as null, hence the empty-name fallback.
            var tCCLoaderName = tContextClassLoader != null ? tContextClassLoader.getName() : "";
            var tgInfo = Log.getThreadInfo(t);
            threadInfo = String.format("Thread Info [id: %d] [name: %s] [state: %s] [priority: %d] [contextClassLoader: %s] %s",
                    tId, tName, tState, tPriority, tCCLoaderName, tgInfo);
        } else {
            threadInfo = "";
        }
        // Only the first frame, the point where the exception was thrown, is reported; an empty
        // stack trace takes the shorter message below.
        var errorPoint = Arrays.stream(e.getStackTrace()).findFirst();
        errorPoint.ifPresentOrElse(
                ste -> {
                    String className = ste.getClassName();
                    String methodName = ste.getMethodName();
                    String fileName = ste.getFileName();
                    // Negative when the line is unknown or the method is native.
                    int lineNumber = ste.getLineNumber();
                    String moduleName = ste.getModuleName();
                    String moduleVersion = ste.getModuleVersion();
                    String classLoaderName = ste.getClassLoaderName();
                    boolean isNativeMethod = ste.isNativeMethod();

                    Log.error("TelmetoErrorHandler detected an uncaught exception: %s [%s:%d] %s.%s %s, [classLoader: %s]. [module: %s:%s] [threadInfo: %s] Switching to Safe-Mode.",
                            e.toString(), fileName, lineNumber, className, methodName, isNativeMethod ? "(native)" : "",
                            classLoaderName, moduleName, moduleVersion, threadInfo);
                },
                () -> Log.error("TelmetoErrorHandler detected an uncaught exception: %s. %s. Switching into Safe-Mode",
                        e.toString(), threadInfo)
        );
    }
}
