/*
 * Decodes the boot frame: inflates the bytes into JSON text, a two-element array of config object
 * then team object, and reads teamId from the team object.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.system.GZip;
import io.telmeto.sdk.system.Log;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamPayload {
    private final JSONObject configJson;
    private final JSONObject teamJson;

    @Getter
    private final String teamId;

    public TeamPayload(Object payload) {

        // Throws ClassCastException if the payload is not byte[], and org.json throws
        // JSONException if an element or teamId is missing.
        byte[] compressed = (byte[]) payload;
        String jsonStr = GZip.decompressInflate(compressed);

        // payload is a JSON array: [ configObj, teamObj ]
        JSONArray jsonArray = new JSONArray(jsonStr);
        configJson = jsonArray.getJSONObject(0);
        teamJson = jsonArray.getJSONObject(1);

        teamId = teamJson.getString("teamId");

        Log.debug("Configs Ready [nodes: %d] [teamId: %s]", configJson.length(), teamId);
    }

    public JSONObject getConfigs() {
        return configJson;
    }

}
