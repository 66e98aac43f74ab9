/*
 * Central source of SDK connection settings: header names, tokens from environment variables, the
 * config path from the telmeto system property, endpoint URLs from the io.telmeto.host property,
 * and fixed pool and timeout sizes. getTelmetoBase caches its result in a static field.
 * getTelmetoBaseFullPath, and through it JsonPathUtil.trimTelmetoBase, read the config path
 * through that cache. The WebSocket URL is built first and the health URL is derived from it by
 * rewriting.
 */
package io.telmeto.sdk.selfConfig;

import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.JsonPathUtil;
import io.telmeto.sdk.system.Log;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CommSelfSettings {

    // HTTP Headers
    public static final String H_ID_TOKEN = "sdk-id-token";
    public static final String H_ACCESS_TOKEN = "sdk-access-token";
    public static final String H_TELMETO_ID = "telmeto-id";
    public static final String H_SDK_VERSION = "sdk-version";
    /**
     * Snapshot of the process environment; the token getters below return null when their variable
     * is unset.
     */
    public static final Map<String, String> SYSTEM_ENV = System.getenv();

    /**
     * Cache for getTelmetoBase; null until the first call.
     */
    private static String telmetoBase;

    public static final String SDK_VERSION = "4.2.Esther";

    public static String getIdToken() {
        return SYSTEM_ENV.get("TELMETO_ID");
    }

    public static String getAccessToken() {
        return SYSTEM_ENV.get("TELMETO_ACCESS");
    }

    /**
     * Resolved once and cached: the "telmeto" system property wins, otherwise a default path is
     * used. A blank property counts as unset and also yields the default.
     */
    public static String getTelmetoBase() {
        // Checked on every call, but once a non-blank value is stored it is returned as is, so
        // later changes to the system property have no effect.
        if (CommUtils.isBlank(telmetoBase)) {
            Log.debug("Initializing telmetoBase");
            telmetoBase = System.getProperty("telmeto");
            if (CommUtils.isBlank(telmetoBase)) {
                // The fallback also has four bracket segments, so getTelmetoBaseFullPath can fill
                // all four placeholders.
                telmetoBase = "['Server']['v1.0.0']['Dev']['Factory Settings']";
                Log.error("[Telmeto Authentication] Must provide `telmeto` JVM arg. Using default: -Dtelmeto=\"%s\", for now but you should provide the real environment you work on the web-app with: -Dtelmeto=<your config path>", telmetoBase);
            }
            Log.trace("[telmetoBase: %s]", telmetoBase);
        }
        return telmetoBase;
    }

    public static String getTelmetoBaseFullPath() {
        // toArray yields an Object[], which String.format takes as its varargs array, so segment i
        // fills placeholder i.
        var pathsArray = JsonPathUtil.bracketsAsList(getTelmetoBase()).toArray();
        // Only logs; with fewer than four segments the format call below throws
        // MissingFormatArgumentException, and segments beyond the fourth are ignored.
        if (pathsArray.length < 4) {
            Log.error("[Telmeto SDK Authentication] Invalid Environment Path. Please use the format: -Dtelmeto\"=['AppName']['Release']['EnvName']['ConfigName']\"");
        }
        // For a base of ['A']['R']['E']['C'] this gives
        // $.rootAccount['apps']['A']['rels']['R']['envs']['E']['cfgs']['C'].
        return String.format("$.rootAccount['apps']['%s']['rels']['%s']['envs']['%s']['cfgs']['%s']", pathsArray);
    }

    public static String getEndpointHost() {
        // Set with -Dio.telmeto.host; the wss scheme and API path are added in
        // getWebSocketEndpoint.
        return System.getProperty("io.telmeto.host", "sdk-host.example");
    }

    public static String getWebSocketEndpoint() {
        var api = "/api/io-telmeto-sdk";
        var wsProtocol = "wss";
        var wsEndpoint = "%s://%s%s".formatted(wsProtocol, getEndpointHost(), api);
        Log.trace("[CommSelfSettings getWebSocketEndpoint] [wsEndpoint: %s]", wsEndpoint);
        return wsEndpoint;
    }

    public static String getHealthUrl() {
        return getWebSocketEndpoint()
                .replaceFirst("ws://", "http://")
                .replaceFirst("wss://", "https://")
                .replace("/io-telmeto-sdk", "")
                + "/ping";
    }

    /**
     * Upper bound on how long submitSilently waits for one hook.
     */
    public static final int USER_HOOK_TIMEOUT_SECS = 30;
    /**
     * Core, maximum and queue sizes are read by Util.createTaskExecutor; the queue holds 262144
     * tasks.
     */
    public static final int WORKER_POOL_CORE_SIZE = 16;
    public static final int WORKER_POOL_MAX_SIZE = 32;
    public static final int CONNECTION_POOL_SIZE = 2;
    public static final int WORKER_POOL_QUEUE_CAPACITY = 1024 * 256;
    /**
     * Read together with REQUEST_TIMEOUT_UNIT, giving 90 seconds.
     */
    public static final int REQUEST_TIMEOUT = 90;
    public static final TimeUnit REQUEST_TIMEOUT_UNIT = TimeUnit.SECONDS;

    /**
     * Constant true; no setting is consulted.
     */
    public static boolean isGlobalErrorOnMissingKey() {
        return true;
    }
}
