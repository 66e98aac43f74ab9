// Stand-in for the Telmeto config server, which can't be had here; not a part of the SDK.
package io.telmeto.stub;

import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.system.CommUtils;
import io.telmeto.sdk.ws.config.WebSocketClientConfig;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.websocket.servlet.WebSocketMessagingAutoConfiguration;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Stand-in for the Telmeto config server, which can't be had here. It serves the SDK's own STOMP
 * configuration (WebSocketClientConfig) over TLS, with the config trees of data.json held in memory.
 */
@SpringBootApplication(exclude = WebSocketMessagingAutoConfiguration.class)
@Import(WebSocketClientConfig.class)
public class TelmetoServerStub {

    public static void main(String[] args) {
        SpringApplication.run(TelmetoServerStub.class, args);
    }

    /**
     * Refuses the handshake with 403 unless both tokens are given and telmeto-id names a config;
     * the config path then becomes the session's Principal.
     */
    @Bean
    FilterRegistrationBean<Filter> handshakeFilter(ConfigStore store) {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
            HttpServletRequest http = (HttpServletRequest) request;
            String telmetoId = http.getHeader(CommSelfSettings.H_TELMETO_ID);
            if (CommUtils.isBlank(http.getHeader(CommSelfSettings.H_ID_TOKEN))
                    || CommUtils.isBlank(http.getHeader(CommSelfSettings.H_ACCESS_TOKEN))
                    || store.config(telmetoId) == null) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
            Principal config = () -> telmetoId;
            chain.doFilter(new HttpServletRequestWrapper(http) {
                @Override
                public Principal getUserPrincipal() {
                    return config;
                }
            }, response);
        });
        registration.addUrlPatterns("/io-telmeto-sdk");
        return registration;
    }
}
