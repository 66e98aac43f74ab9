/*
 * Checks the full JsonPath of the config that CommSelfSettings builds from the test settings, and
 * how JsonPathUtil.trimTelmetoBase strips that prefix. It also checks the WebSocket and health
 * URLs derived from the io.telmeto.host property.
 */
package io.telmeto.sdk.selfConfig;

import io.telmeto.sdk.system.JsonPathUtil;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The config path and the server addresses built from the application's settings.
 */
class CommSelfSettingsTest {

    @Test
    void buildsTheFullConfigPath() {
        String full = "$.rootAccount['apps']['Server']['rels']['v1.0.0']['envs']['Dev']['cfgs']['Factory Settings']";
        assertEquals(full, CommSelfSettings.getTelmetoBaseFullPath());
        // Trimming the bare base leaves "$"; with subfolders only the bracket suffix is left.
        assertEquals("$", JsonPathUtil.trimTelmetoBase(full));
        assertEquals("['db']['pool']", JsonPathUtil.trimTelmetoBase(full + "['db']['pool']"));
    }

    @Test
    void buildsEndpointAndHealthUrlFromTheHost() {
        // Both URLs follow this host value: wss with /api/io-telmeto-sdk for the endpoint, and
        // https with /api/ping for the health check.
        System.setProperty("io.telmeto.host", "config.test:9443");
        assertEquals("wss://config.test:9443/api/io-telmeto-sdk", CommSelfSettings.getWebSocketEndpoint());
        assertEquals("https://config.test:9443/api/ping", CommSelfSettings.getHealthUrl());
    }
}
