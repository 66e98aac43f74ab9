/*
 * Decides whether the health endpoint answers, retrying with back-off, for one reachability check
 * per instance. isPingable() sends an authenticated HEAD request, nextPauseAndRetry() sleeps
 * longer as failures add up, and isRetryRequired() stops the caller's loop once reached or the
 * level count hits 12.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.system.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ReachableStrategy {
    private static final String FALLBACK_HARDCODED_HEALTH_URL = "https://health.example/api/ping";
    /**
     * From the configured health URL, or the fallback constant if that one is malformed.
     */
    private final URL HEALTH_URL;
    private static final int MAX_LEVELS = 12;
    private static final int MAX_INNERS = 3;
    private boolean isReached = false;
    private int levelCount = 0;
    private int innerCount = 0;

    public ReachableStrategy() {
        URL healthUrl;
        try {
            healthUrl = new URL(CommSelfSettings.getHealthUrl());
        } catch (MalformedURLException e) {
            Log.error("Unable to create the WebSocket Endpoint [url: %s] [Reason: %s]",
                    CommSelfSettings.getWebSocketEndpoint(), e.getMessage());
            try {
                healthUrl = new URL(FALLBACK_HARDCODED_HEALTH_URL);
            } catch (MalformedURLException ex) {
                throw new RuntimeException(
                        "SDK BUG Detected: The health-check URL is Malformed: [pingURL: %s] [error: %s]" +
                                " Switching to SafeMode and notifying Telmeto HelpDesk.", ex);
            }
        } catch (Exception ex) {
            Log.error("Unable to create the WebSocket Endpoint [url: %s] [Reason: %s]",
                    CommSelfSettings.getWebSocketEndpoint(), ex.getMessage());
            throw new RuntimeException(
                    "SDK BUG Detected: The health-check URL is Malformed: [pingURL: %s] [error: %s]" +
                            " Switching to SafeMode and notifying Telmeto HelpDesk.", ex);

        }
        HEALTH_URL = healthUrl;
    }

    public boolean isRetryRequired() {
        boolean shouldRetry = (!isReached) && (levelCount < MAX_LEVELS);
        Log.debug("[ConnectionController isRetryRequired: %b] (isReached: %b, retryCount: %d/%d)", shouldRetry, isReached, levelCount, MAX_LEVELS);
        return shouldRetry;
    }

    public void reached() {
        Log.debug("[ConnectionController] [ReachableStrategy] Server Reached.");
        isReached = true;
    }

    // exponential back-off: the level goes up every MAX_INNERS attempts, capped at MAX_LEVELS
    public void nextPauseAndRetry() {
        innerCount = (innerCount % MAX_INNERS) + 1;
        if (innerCount == MAX_INNERS) {
            levelCount++;
            if (levelCount > MAX_LEVELS) {
                levelCount = MAX_LEVELS;
            }
        }
        // 2^level seconds: level 0 gives 1000 ms, level 3 gives 8000 ms.
        long millis = Math.round(Math.pow(2, levelCount) * TimeUnit.SECONDS.toMillis(1));
        Log.debug("Retries: %d", levelCount);
        CommUtils.pause(millis);
    }

    public boolean isReachable() {
        return isReached;
    }

    public boolean isPingable() {
        try {
            HttpURLConnection conn = (HttpURLConnection) HEALTH_URL.openConnection();
            conn.setRequestMethod(CommUtils.HTTP_METHOD_HEAD);
            conn.addRequestProperty(CommSelfSettings.H_ID_TOKEN, CommSelfSettings.getIdToken());
            conn.addRequestProperty(CommSelfSettings.H_ACCESS_TOKEN, CommSelfSettings.getAccessToken());
            conn.addRequestProperty(CommSelfSettings.H_TELMETO_ID, CommSelfSettings.getTelmetoBase());
            // Only 204 counts as reachable; any other status, or an IOException, gives false.
            boolean isConnected = (HttpURLConnection.HTTP_NO_CONTENT == conn.getResponseCode());
            conn.disconnect();
            return isConnected;
        } catch (IOException e) {
            return false;
        }
    }
}
