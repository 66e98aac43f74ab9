/*
 * Spring STOMP-over-WebSocket version of the connection controller. init() builds one
 * WebSocketStompClient, reused for every connect attempt, on shared executors with SessionHandler
 * as its callback target. connectAsync() opens a session with the configured endpoint and headers
 * and wraps it in SdkSessionBoot3. disconnectWorkers() shuts down those shared executors and stops
 * the client.
 */
package io.telmeto.sdk.ws.conn;

import io.telmeto.sdk.selfConfig.CommSelfSettings;
import io.telmeto.sdk.selfConfig.SelfSettings;
import io.telmeto.sdk.system.Log;
import io.telmeto.sdk.system.Util;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.messaging.converter.ByteArrayMessageConverter;
import org.springframework.messaging.converter.CompositeMessageConverter;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

public class ConnectionControllerBoot3 extends ConnControllerCore {
    private SessionHandler sessionHandler;
    private WebSocketStompClient stompClient;

    @Override
    protected void init() {
        sessionHandler = new SessionHandler(this);
        StandardWebSocketClient standardWebSocketClient = new StandardWebSocketClient();
        standardWebSocketClient.setTaskExecutor(Util.WORKER);

        stompClient = new WebSocketStompClient(standardWebSocketClient);
        stompClient.setMessageConverter(getMessageConverter());
        // Client sends and expects a heartbeat every 26 s; the scheduler set next drives them.
        stompClient.setDefaultHeartbeat(new long[]{26000, 26000});
        stompClient.setTaskScheduler(Util.HEARTBEAT_WORKER);
    }

    @Override
    public CompletableFuture<SdkSession> connectAsync() throws ExecutionException, TimeoutException, InterruptedException {
        CompletableFuture<SdkSession> sdkSessionProgress = new CompletableFuture<>();

        CompletableFuture<StompSession> sessionProgress =
                stompClient.connectAsync(CommSelfSettings.getWebSocketEndpoint(), SelfSettings.getWebSocketHttpHeaders(), sessionHandler);
        // Blocks up to 25 s; timeout, failure or interrupt propagate to the reconnect loop, so the
        // returned future is always already complete.
        StompSession stompSession = sessionProgress.get(25, TimeUnit.SECONDS);
        sdkSessionProgress.complete(new SdkSessionBoot3(stompSession));
        return sdkSessionProgress;
    }
    @Override
    public void disconnectWorkers(){
        Log.debug("Shutting down Task Executor worker");
        Util.WORKER.shutdown();
        Log.debug("Shutting down HeartBeat worker");
        Util.HEARTBEAT_WORKER.shutdown();
        Log.debug("Stopping Stomp Client");
        stompClient.stop();
    }
    private MessageConverter getMessageConverter() {
        // Tried in order: String, then byte[], then JSON; TeamHandler's byte[] payload type is
        // served by the second.
        List<MessageConverter> converters = List.of(
                new StringMessageConverter(StandardCharsets.UTF_8),
                new ByteArrayMessageConverter(),
                new MappingJackson2MessageConverter()
        );
        return new CompositeMessageConverter(converters);
    }


}
