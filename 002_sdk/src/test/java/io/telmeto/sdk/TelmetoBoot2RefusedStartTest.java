package io.telmeto.sdk;

/**
 * A refused start, through this edition's Telmeto.
 */
class TelmetoBoot2RefusedStartTest extends TelmetoRefusedStartTest {
}
