// Stand-in for the Telmeto config server, which can't be had here; not a part of the SDK.
package io.telmeto.stub;

import io.telmeto.sdk.system.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessageHeaderAccessor;
import org.springframework.messaging.simp.SimpMessageType;
import org.springframework.messaging.simp.annotation.SubscribeMapping;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Controller;
import org.springframework.util.MimeTypeUtils;

/**
 * Stand-in for the Telmeto config server: the STOMP side. The boot frame goes to the subscribing
 * session; each request's answer is published on the team topic.
 */
@Controller
public class SdkController {
    private final ConfigStore store;
    private final MessageChannel clientOutboundChannel;

    public SdkController(ConfigStore store, @Qualifier("clientOutboundChannel") MessageChannel clientOutboundChannel) {
        this.store = store;
        this.clientOutboundChannel = clientOutboundChannel;
    }

    /**
     * Sent straight to this subscription, as raw bytes, so it can't arrive before the subscription.
     */
    @SubscribeMapping("/user/queue/sdk-boot")
    public void boot(SimpMessageHeaderAccessor subscribe) {
        String telmetoId = subscribe.getUser().getName();
        SimpMessageHeaderAccessor headers = SimpMessageHeaderAccessor.create(SimpMessageType.MESSAGE);
        headers.setSessionId(subscribe.getSessionId());
        headers.setSubscriptionId(subscribe.getSubscriptionId());
        headers.setDestination(subscribe.getDestination());
        headers.setContentType(MimeTypeUtils.APPLICATION_OCTET_STREAM);
        clientOutboundChannel.send(MessageBuilder.createMessage(store.bootFrame(telmetoId), headers.getMessageHeaders()));
        Log.success("[SdkController boot] [session: %s] [telmeto-id: %s]", subscribe.getSessionId(), telmetoId);
    }

    @MessageMapping("/app/sdk-save-config-prop")
    public void saveConfigProp(Map<String, Object> request) {
        answer("config-prop-saved", request, store::saveItem);
    }

    @MessageMapping("/app/sdk-create-config-folder")
    public void createConfigFolder(Map<String, Object> request) {
        answer("config-folder-created", request, store::createFolder);
    }

    @MessageMapping("/app/sdk-rename-config-folder")
    public void renameConfigFolder(Map<String, Object> request) {
        answer("config-folder-renamed", request, store::renameFolder);
    }

    @MessageMapping("/app/sdk-delete-config-folder")
    public void deleteConfigFolder(Map<String, Object> request) {
        answer("config-folder-deleted", request, store::deleteFolder);
    }

    private void answer(String topic, Map<String, Object> request, UnaryOperator<Map<String, Object>> edit) {
        Map<String, Object> answer;
        try {
            answer = edit.apply(request);
        } catch (IllegalArgumentException e) {
            answer = new LinkedHashMap<>();
            answer.put("requestId", request.get("requestId"));
            answer.put("error", e.getMessage());
        }
        store.publish(topic, answer);
    }
}
