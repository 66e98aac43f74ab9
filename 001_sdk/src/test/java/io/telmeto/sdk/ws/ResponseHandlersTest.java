/*
 * Tests incoming data without a server. TeamPayload decodes a deflated boot frame, which is a JSON
 * array of the config tree followed by an object with teamId. Then three listener handlers,
 * sharing one ResponseHandlerCore, get frames that must leave the tree installed through Pipe
 * unchanged.
 */
package io.telmeto.sdk.ws;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.GZip;
import io.telmeto.sdk.ws.conn.TeamPayload;
import io.telmeto.sdk.ws.listener.ConfigFolderCreatedHandler;
import io.telmeto.sdk.ws.listener.ConfigValUpdatedHandler;
import io.telmeto.sdk.ws.listener.ItemSavedHandler;
import io.telmeto.sdk.ws.listener.ResponseHandlerCore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompHeaders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * What arrives from the server: the boot frame, and answers that carry an error.
 */
class ResponseHandlersTest {
    private static final String BASE = CommSelfSettings.getTelmetoBaseFullPath();

    @Test
    void readsTheDeflatedBootFrame() {
        TeamPayload payload = new TeamPayload(GZip.compressDeflate("""
                [{"port": {"value": "80"}}, {"teamId": "team-9"}]"""));
        // The second element gives the team id, and the first becomes the config tree.
        assertEquals("team-9", payload.getTeamId());
        assertEquals("80", payload.getConfigs().getJSONObject("port").getString("value"));

        byte[] noTeam = GZip.compressDeflate("[{}, {}]");
        // Without a teamId, TeamPayload throws JSONException.
        assertThrows(JSONException.class, () -> new TeamPayload(noTeam));
    }

    @Test
    void errorAnswersLeaveTheTreeUnchanged() {
        String tree = """
                {"port": {"value": "80"}}""";
        // Pipe.setConfig installs the shared tree that the handlers would update.
        Pipe.setConfig(new JSONObject(tree));
        ResponseHandlerCore core = new ResponseHandlerCore();
        StompHeaders headers = new StompHeaders();

        // The answer has the shape of a real item save but carries an error field.
        new ItemSavedHandler(core).handleFrame(headers, new JSONObject().put("basePath", BASE)
                .put("key", "port").put("value", "81").put("oldKey", "port").put("error", "Path not found").toString());
        new ConfigFolderCreatedHandler(core).handleFrame(headers, new JSONObject().put("path", BASE)
                .put("folderName", "logs").put("error", "Already exists").toString());
        // This frame is passed as bytes, not as a String.
        new ConfigValUpdatedHandler(core).handleFrame(headers, new JSONObject().put("basePath", BASE)
                .put("key", "port").put("value", "82").toString().getBytes());

        // Compares the JSON text of the tree with the text it started from, so any change made by
        // the three frames fails the test.
        assertEquals(new JSONObject(tree).toString(), Pipe.getConfig().getConfigs().toString());
    }
}
