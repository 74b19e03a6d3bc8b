/*
 * Each preset carries a fixed TPS; TURBO's 40 gives the 25 ms interval that the tests check, and
 * CUSTOM's 0 marks that the typed value applies instead.
 */
package com.selnelor.mobile.core;

/** The presets of "Hazır Gold TPS". CUSTOM has no speed of its own: the typed TPS applies. */
public enum GoldSpeedMode {
    NORMAL(10), FAST(20), TURBO(40), CUSTOM(0);

    public final int tps;

    GoldSpeedMode(int tps) { this.tps = tps; }
}
