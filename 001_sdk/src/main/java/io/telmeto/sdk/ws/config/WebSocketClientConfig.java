package io.telmeto.sdk.ws.config;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;

@Configuration
@EnableWebSocketMessageBroker
public class WebSocketClientConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The in-memory broker serves destinations under /topic and /queue. Per-user destinations
        // resolve under /user.
        registry.enableSimpleBroker("/topic","/queue");
        // Messages to each client go out in the order they were published, not in parallel.
        registry.setPreservePublishOrder(true);
        registry.setUserDestinationPrefix("/user");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // No allowed origins are set, so a browser page of another origin is refused; the SDK's
        // own clients send no Origin header and are not affected.
        registry.addEndpoint("/io-telmeto-sdk");
    }

    @Override
    public void configureWebSocketTransport(WebSocketTransportRegistration registry) {

        // team topics are large: raise the default limits to 100 MB plus 256 bytes
        int MESG_SIZE_LIMIT = 100 * 1024 * 1024 + 256;
        // That is 104,857,600 + 256 = 104,857,856 bytes. The send buffer below gets the same cap.
        registry.setMessageSizeLimit(MESG_SIZE_LIMIT);
        registry.setSendBufferSizeLimit(MESG_SIZE_LIMIT);
    }

    @Override
    public boolean configureMessageConverters(List<MessageConverter> messageConverters) {
//        StringMessageConverter is for send of simple msg
//        MappingJackson2MessageConverter is default for JSON objects

        StringMessageConverter strConverter = new StringMessageConverter(StandardCharsets.UTF_8);
        // accept strings regardless of the declared content type
        strConverter.setStrictContentTypeMatch(false);
        // Converters are tried in list order, so plain strings are matched before the JSON
        // converter sees them.
        messageConverters.add(strConverter);

        MappingJackson2MessageConverter converter = new MappingJackson2MessageConverter(MediaType.APPLICATION_JSON);
        converter.setPrettyPrint(true);
        messageConverters.add(converter);
        // Returning false means Spring adds no default converters, so only these two are used.
        return false;
    }
}
