/*
 * Smooths a gain toward a target in [0, 1], one step per next call; set can run on another thread
 * through the volatile target, while configure, snap and next share the smoothed current value.
 */
package com.talvavel.breakmonster;

/** Deck gain that glides toward its target with a one-pole smoother. */
public final class TeraDeckGain {
    private volatile float target;
    private double smoothing;
    private float current;
    public TeraDeckGain(int sampleRate) { configure(sampleRate); }
    public void configure(int sampleRate) {
        if (sampleRate < 8_000 || sampleRate > 384_000) throw new IllegalArgumentException("sample rate");
        // Uses a 10 ms time constant; at 48000 Hz the coefficient is exp(-1/480), about 0.9979.
        smoothing = Math.exp(-1.0 / ((double) sampleRate * 0.010));
        current = target;
    }
    public void set(float value) { target = Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f; }
    public void snap() { current = target; }
    public float next() {
        current = (float) ((double) target + ((double) current - (double) target) * smoothing);
        if (Math.abs(current - target) < 1.0e-6f) current = target;
        return current;
    }
}
