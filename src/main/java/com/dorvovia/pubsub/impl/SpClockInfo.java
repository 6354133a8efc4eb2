/*
 * Plain mutable holder of clock values, with every public field starting at zero.
 */
package com.dorvovia.pubsub.impl;

public class SpClockInfo {
    public double time = 0.0;
    public double rate = 0.0;
    public int    isReal = 0;
    public int    stopDepth = 0;
    public int    maxSleep = 0;

    public SpClockInfo() {
    }
}
