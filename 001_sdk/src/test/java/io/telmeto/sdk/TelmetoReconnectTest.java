/*
 * Two ordered tests share one SDK instance made once in start(). The first restarts the server
 * process and checks that the SDK reconnects and sees the server's data as loaded at start again.
 * The second ends the SDK through shutDown and checks that a later web edit reaches neither the
 * hook nor the local tree. The order matters because the second test leaves the instance
 * disconnected, and subclasses override shutDown to end the SDK another way.
 */
package io.telmeto.sdk;

import io.telmeto.sdk.data.ConfigValUpdatedResponse;
import io.telmeto.sdk.selfConfig.CommSelfSettings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Reconnect after the config server restarts, then disconnect (Spring Boot 3 edition).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TelmetoReconnectTest {
    private static Telmeto telmeto;

    @BeforeAll
    static void start() {
        // StubServer.start sets io.telmeto.host, so it has to run before createForCurrentTeam
        // reads the host.
        StubServer.start();
        telmeto = Telmeto.createForCurrentTeam();
    }

    @Test
    @Order(1)
    void reconnectsAndReloadsTheTreeAfterServerRestart() {
        assertEquals("1", telmeto.set("before-restart", "1"));

        // restart reuses the same port, so the host the SDK already holds still reaches the new
        // process.
        StubServer.restart();

        assertEquals("2", telmeto.set("after-restart", "2"));
        assertEquals("2", telmeto.get("after-restart"));
        // "before-restart" lived only in the old process's memory, so after reconnecting the
        // reloaded tree lacks it and getOrNull gives null.
        assertNull(telmeto.getOrNull("before-restart"));
    }

    @Test
    @Order(2)
    void shutdownStopsFollowingTheServer() throws InterruptedException {
        BlockingQueue<ConfigValUpdatedResponse> updates = new LinkedBlockingQueue<>();
        telmeto.afterValueUpdated(updates::add);

        shutDown(telmeto);

        // The edit targets the root folder by its full path and would change "app-name" if the SDK
        // were still following the server.
        JSONObject edit = new JSONObject().put("basePath", CommSelfSettings.getTelmetoBaseFullPath())
                .put("key", "app-name").put("value", "Unseen");
        assertEquals(204, StubServer.webEdit("config-val-updated", edit.toString()));
        // No update arrives within 2 seconds, and the next line shows the local value is still the
        // one loaded at start.
        assertNull(updates.poll(2, TimeUnit.SECONDS));
        assertEquals("Telmeto Demo", telmeto.get("app-name"));
    }

    /**
     * How the application ends the SDK here: disconnect().
     */
    protected void shutDown(Telmeto telmeto) throws InterruptedException {
        // The default ending; TelmetoBoot2ReconnectTest overrides this with an uncaught exception
        // instead.
        telmeto.disconnect();
    }
}
