/*
 * Points the SDK, through the "telmeto" system property, at a config path the server does not
 * hold. It then checks that createForCurrentTeam fails on two calls with one and the same
 * AlreadyShutdownException as cause.
 */
package io.telmeto.sdk;

import io.telmeto.sdk.ws.conn.AlreadyShutdownException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * A config path that the server does not hold: the handshake is refused (Spring Boot 3 edition).
 */
class TelmetoRefusedStartTest {

    @BeforeAll
    static void start() {
        // Set before the first createForCurrentTeam so that the handshake asks for this path.
        System.setProperty("telmeto", "['Server']['v1.0.0']['Dev']['No Such Config']");
        StubServer.start();
    }

    @Test
    void refusedStartIsRethrownOnEveryCall() {
        RuntimeException first = assertThrows(RuntimeException.class, Telmeto::createForCurrentTeam);
        RuntimeException second = assertThrows(RuntimeException.class, Telmeto::createForCurrentTeam);
        assertInstanceOf(AlreadyShutdownException.class, first.getCause());
        // assertSame shows the second call rethrows the stored cause instead of making a new
        // attempt.
        assertSame(first.getCause(), second.getCause());
    }
}
