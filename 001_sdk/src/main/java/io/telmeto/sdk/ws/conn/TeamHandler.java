/*
 * Handles the boot frame from the per-user queue. The frame arrives as raw bytes, is decoded by
 * TeamPayload and gives a team id. Eight team topics are then subscribed on the current session,
 * each with its own listener sharing handlerCore. After a one-second wait the config goes into
 * Pipe and Pipe is marked ready, ending the reconnect loop's wait. Every new session resubscribes
 * all topics.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.configs.Pipe;
import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.ws.listener.ConfigFolderCreatedHandler;
import io.telmeto.sdk.ws.listener.ConfigFolderDeletedHandler;
import io.telmeto.sdk.ws.listener.ConfigFolderRenamedHandler;
import io.telmeto.sdk.ws.listener.ConfigKeyCreatedHandler;
import io.telmeto.sdk.ws.listener.ConfigKeyDeletedHandler;
import io.telmeto.sdk.ws.listener.ConfigKeyRenamedHandler;
import io.telmeto.sdk.ws.listener.ConfigValUpdatedHandler;
import io.telmeto.sdk.ws.listener.ItemSavedHandler;
import io.telmeto.sdk.ws.listener.ResponseHandlerBase;
import io.telmeto.sdk.ws.listener.ResponseHandlerCore;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

public class TeamHandler extends ResponseHandlerBase {

    /**
     * Set by SessionHandler.afterConnected before the boot subscription, so it is in place when
     * this handler's frame arrives.
     */
    private StompSession stompSession;

    public TeamHandler(ResponseHandlerCore handlerCore) {
        super(handlerCore);
    }

    // the boot payload from /user/queue/sdk-boot carries the team; subscribe to its topics
    @Override
    public void handleFrame(StompHeaders headers, Object payload) {
        Log.debug("[TeamHandler handleFrame]");
        TeamPayload teamPayload = new TeamPayload(payload);

        subscribe(teamPayload.getTeamId(), "config-prop-saved", new ItemSavedHandler(handlerCore));

        subscribe(teamPayload.getTeamId(), "config-folder-created", new ConfigFolderCreatedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-folder-deleted", new ConfigFolderDeletedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-folder-renamed", new ConfigFolderRenamedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-val-updated", new ConfigValUpdatedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-key-deleted", new ConfigKeyDeletedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-key-created", new ConfigKeyCreatedHandler(handlerCore));
        subscribe(teamPayload.getTeamId(), "config-key-renamed", new ConfigKeyRenamedHandler(handlerCore));

        // give the async subscribers time to complete registration before the pipe is released
        try {
            TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException e) {
            Log.error("[TeamHandler handleFrame] Interrupted while sleeping 1000 millis to allow enough time for async subscribers to complete registration.");
            Thread.currentThread().interrupt();
        }

        // The config is handed over first, then Pipe is released, ending ConnControllerCore's wait
        // and letting the reconnect loop free its waiters, who then read the new config.
        Pipe.setConfig(teamPayload.getConfigs());
        Pipe.setReady();

    }

    private void subscribe(String teamId, String topicName, ResponseHandlerBase responseHandler) {
        String teamTopic = getTeamTopic(teamId, topicName);
        stompSession.subscribe(teamTopic, responseHandler);
        Log.initialized("Subscribed [teamTopic: %s]", teamTopic);
    }

    private String getTeamTopic(String teamId, String topicName) {
        // Team "t1" and "config-key-created" give "/topic/team/t1/config-key-created".
        return String.format("/topic/team/%s/%s", teamId, topicName);
    }

    @Override
    public Type getPayloadType(StompHeaders headers) {
        // Asks for raw bytes so the byte[] converter delivers the compressed frame that
        // TeamPayload casts.
        return byte[].class;
    }

    public void setSession(StompSession stompSession) {
        this.stompSession = stompSession;
    }
}
