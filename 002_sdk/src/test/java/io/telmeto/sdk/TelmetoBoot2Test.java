package io.telmeto.sdk;

/**
 * The jobs of TelmetoTest, run through this edition: io.telmeto.sdk.Telmeto resolves to this
 * module's class, which comes before the core's on the classpath.
 */
class TelmetoBoot2Test extends TelmetoTest {

    /**
     * Not a test here: this edition has no dumpConfig.
     */
    @Override
    void dumpsConfig() {
    }
}
