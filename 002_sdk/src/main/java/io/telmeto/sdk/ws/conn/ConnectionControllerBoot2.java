/*
 * Implements the core connection controller with Spring's STOMP client over a standard WebSocket
 * client, using the shared worker and heartbeat executors from Util. init must run before
 * connectAsync, because it creates the session handler and the client that connectAsync uses.
 * connectAsync opens the session with fresh handshake headers and wraps the resulting StompSession
 * in SdkSessionBoot2. disconnectWorkers shuts down both shared executors and then stops the
 * client.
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
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

/**
 * @see ConnControllerCore
 */
public class ConnectionControllerBoot2 extends ConnControllerCore {
    private SessionHandler sessionHandler;
    private WebSocketStompClient stompClient;

    @Override
    protected void init() {
        sessionHandler = new SessionHandler(this);
        StandardWebSocketClient standardWebSocketClient = new StandardWebSocketClient();
        standardWebSocketClient.setTaskExecutor(Util.WORKER);
        stompClient = new WebSocketStompClient(standardWebSocketClient);
        stompClient.setMessageConverter(getMessageConverter());
        // The heartbeat pair is outgoing then incoming, in milliseconds, so each side expects a
        // frame at least every 26 s. Spring needs the task scheduler set on the next line for
        // these heartbeats to run.
        stompClient.setDefaultHeartbeat(new long[]{26000, 26000});
        stompClient.setTaskScheduler(Util.HEARTBEAT_WORKER);
    }

    @Override
    public CompletableFuture<SdkSession> connectAsync() throws ExecutionException, TimeoutException, InterruptedException {
        // The returned future is completed before it is returned. Failures surface as the checked
        // exceptions thrown by this method, not through the future.
        CompletableFuture<SdkSession> sdkSessionProgress = new CompletableFuture<>();
        ListenableFuture<StompSession> sessionProgress = stompClient.connect(CommSelfSettings.getWebSocketEndpoint(),
            SelfSettings.getWebSocketHttpHeaders(), sessionHandler);

        // we still block the thread, so the execution is sync-ish.
        StompSession stompSession = sessionProgress.get(25, TimeUnit.SECONDS);

        // This point is reached only after the session arrives within 25 s. Otherwise get throws
        // TimeoutException, or ExecutionException if the connect itself failed.
        sdkSessionProgress.complete(new SdkSessionBoot2(stompSession));
        return sdkSessionProgress;
    }

    @Override
    public void disconnectWorkers() {
        Log.debug("Shutting down Task Executor worker");
        // These executors are static and shared through Util, so anything else using Util.WORKER
        // or Util.HEARTBEAT_WORKER stops as well.
        Util.WORKER.shutdown();
        Log.debug("Shutting down HeartBeat worker");
        Util.HEARTBEAT_WORKER.shutdown();
        Log.debug("Stopping Stomp Client");
        stompClient.stop();
    }

    /**
     * The composite tries its converters in list order: UTF-8 strings, then raw byte arrays, then
     * Jackson JSON for other objects.
     */
    private MessageConverter getMessageConverter() {
        List<MessageConverter> converters = List.of(
            new StringMessageConverter(StandardCharsets.UTF_8),
            new ByteArrayMessageConverter(),
            new MappingJackson2MessageConverter()
        );
        return new CompositeMessageConverter(converters);
    }
}
