package io.telmeto.sdk;

/**
 * Reconnect and shutdown through this edition's Telmeto; here the application ends through an
 * uncaught exception, which the SDK's default handler logs before it disconnects.
 */
class TelmetoBoot2ReconnectTest extends TelmetoReconnectTest {

    @Override
    protected void shutDown(Telmeto telmeto) throws InterruptedException {
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("Uncaught in the application");
        });
        failing.start();
        failing.join();
    }
}
