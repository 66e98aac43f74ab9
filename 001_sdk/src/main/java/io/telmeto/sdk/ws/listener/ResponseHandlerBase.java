/*
 * Base class for every STOMP response handler. It holds a shared ResponseHandlerCore and logs each
 * handler's creation. Through Spring's StompSessionHandlerAdapter it supplies the session
 * callbacks. The exception and transport-error callbacks gather details from the session, command
 * and headers and pass them to the core for logging. Subclasses override handleFrame and use the
 * core to parse and check payloads.
 */
package io.telmeto.sdk.ws.listener;

import io.telmeto.sdk.system.Log;

import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;

public class ResponseHandlerBase extends StompSessionHandlerAdapter {

    /**
     * The core object shared by the subclasses for JSON parsing, error checks and logging.
     */
    protected final ResponseHandlerCore handlerCore;

    public ResponseHandlerBase(ResponseHandlerCore handlerCore) {
        this.handlerCore = handlerCore;
        // getClass gives the runtime subclass, so the log names the concrete handler being built.
        Log.initialized(getClass());
    }

    @Override
    public void handleException(StompSession session,
                                StompCommand command,
                                StompHeaders headers,
                                byte[] payload,
                                Throwable exception) {
        // A null command becomes an empty string; otherwise the message type and command are
        // joined, for example "MESSAGE - MESSAGE" for an incoming MESSAGE frame.
        handlerCore.handleException(exception,
                command != null ? command.getMessageType() + " - " + command.name() : "",
                payload,
                session.isConnected(),
                headers.entrySet());
    }

    @Override
    public void handleTransportError(StompSession session, Throwable ex) {
        // The simple name of the runtime subclass tells which handler saw the transport failure.
        handlerCore.handleTransportError(this.getClass().getSimpleName(),
                ex,
                session.isConnected());
    }
}
