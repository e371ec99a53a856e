/*
 * Look-ahead peak limiter for interleaved stereo float PCM. process applies smoothed drive and
 * master gain, then render sends each frame through a delay of latency frames while a monotonic
 * queue yields the peak over that span, so gain falls before a loud frame leaves the delay.
 * Settings arrive as an immutable Config swapped through a volatile field, and meters are
 * published after each block. After drain, process is refused until reset.
 */
package com.talvavel.breakmonster;

import java.util.Arrays;

/**
 * Realtime stereo master limiter. The circular look-ahead delay keeps peak
 * detection and audio timing together; the sliding maximum is amortized O(1).
 */
public final class TeraMasterMaximizer {
    private static final double RELEASE_S = 0.100;

    private static final class Config {
        final double drive;
        final double master;
        final double ceiling;

        /**
         * Converts decibels to linear amplitude: 6 dB drive gives about 1.995 and a -1 dB ceiling
         * about 0.891; master is already linear.
         */
        Config(double driveDb, double master, double ceilingDb) {
            drive = Math.pow(10.0, driveDb / 20.0);
            this.master = master;
            ceiling = Math.pow(10.0, ceilingDb / 20.0);
        }
    }

    private final int rate;
    private final int latency;
    private final int capacity;
    private final double[] leftDelay;
    private final double[] rightDelay;
    private final double[] peaks;
    private final long[] peakIndices;
    private final double release;
    private final double smoothing;

    private volatile Config config = new Config(0.0, 1.0, -1.0);
    private double drive = 1.0;
    private double master = 1.0;
    private double gain = 1.0;
    private int front;
    private int back;
    private int drainRemaining;
    private long inputFrames;
    private long frame;
    private boolean ended;

    public volatile double gainReductionDb;
    public volatile double outputPeak;
    public volatile double inputPeak;

    public TeraMasterMaximizer(int sampleRate) {
        if (sampleRate < 8_000 || sampleRate > 192_000) {
            throw new IllegalArgumentException("Unsupported PCM sample rate");
        }
        rate = sampleRate;
        // 5 ms look-ahead
        latency = (int) Math.ceil((double) sampleRate * 0.005);
        // The window holds up to latency + 1 entries, and the extra slot keeps a full ring from
        // looking empty when front equals back.
        capacity = latency + 2;
        // At 48000 Hz the delay is 240 frames; at 44100 Hz it is ceil(220.5) = 221.
        leftDelay = new double[latency];
        rightDelay = new double[latency];
        peaks = new double[capacity];
        peakIndices = new long[capacity];
        release = Math.exp(-1.0 / ((double) sampleRate * RELEASE_S));
        // 20 ms parameter smoothing
        smoothing = Math.exp(-1.0 / ((double) sampleRate * 0.02));
    }

    public int latencyFrames() { return latency; }
    public int sampleRate() { return rate; }

    public void configure(double driveDb, double master, double ceilingDb) {
        if (!Double.isFinite(driveDb) || driveDb < 0.0 || driveDb > 12.0
                || !Double.isFinite(master) || master < 0.0 || master > 1.0
                || !Double.isFinite(ceilingDb) || ceilingDb < -6.0 || ceilingDb > -0.1) {
            throw new IllegalArgumentException("Invalid master parameters");
        }
        config = new Config(driveDb, master, ceilingDb);
    }

    public void process(float[] input, int inputOffset, int frames, float[] output, int outputOffset) {
        checkRange(input, inputOffset, frames);
        checkRange(output, outputOffset, frames);
        if (ended) throw new IllegalStateException("Master ended; reset before a new session");
        // The same offset is allowed because each frame's input is read before its output is
        // written at that index; a shifted overlap would read samples already overwritten.
        if (input == output && inputOffset != outputOffset) {
            long inputLeft = inputOffset;
            long outputLeft = outputOffset;
            long span = frames * 2L;
            if (inputLeft < outputLeft + span && outputLeft < inputLeft + span) {
                throw new IllegalArgumentException("Shifted overlapping PCM buffers");
            }
        }
        // One snapshot per block, so a concurrent configure takes effect at the next block.
        Config next = config;
        double inMax = 0.0;
        double outMax = 0.0;
        double minimumGain = 1.0;
        for (int n = 0; n < frames; n++) {
            int inI = inputOffset + (n * 2);
            double leftIn = input[inI];
            double rightIn = input[inI + 1];
            // Non-finite input becomes silence so it cannot poison the delay, the peak queue or
            // the gain.
            if (!Double.isFinite(leftIn)) leftIn = 0.0;
            if (!Double.isFinite(rightIn)) rightIn = 0.0;
            // One-pole glides with a 20 ms time constant, stepped per frame, so parameter changes
            // do not jump.
            drive = next.drive + (drive - next.drive) * smoothing;
            master = next.master + (master - next.master) * smoothing;
            double left = leftIn * (drive * master);
            double right = rightIn * (drive * master);
            inMax = Math.max(inMax, Math.max(Math.abs(left), Math.abs(right)));
            outMax = Math.max(outMax, render(left, right, next.ceiling, output, outputOffset + (n * 2)));
            minimumGain = Math.min(minimumGain, gain);
        }
        inputFrames += frames;
        inputPeak = inMax;
        outputPeak = outMax;
        // Reports the deepest reduction in the block: a minimum gain of 0.5 gives about 6.02 dB.
        // The floor keeps log10 away from zero.
        gainReductionDb = -20.0 * Math.log10(Math.max(1.0e-300, minimumGain));
    }

    public int drain(float[] output, int outputOffset, int maxFrames) {
        checkRange(output, outputOffset, maxFrames);
        if (!ended) {
            ended = true;
            // Only the first drain call starts the tail; with no input ever processed there is
            // nothing delayed to emit.
            drainRemaining = inputFrames > 0 ? latency : 0;
        }
        int count = Math.min(maxFrames, drainRemaining);
        Config c = config;
        for (int i = 0; i < count; i++) {
            render(0.0, 0.0, c.ceiling, output, outputOffset + (i * 2));
        }
        drainRemaining -= count;
        return count;
    }

    private double render(double dryLeft, double dryRight, double ceiling, float[] output, int outputIndex) {
        // Reads the frame written latency frames ago before overwriting the slot, so output lags
        // input by exactly latency frames.
        int slot = (int) (frame % latency);
        double leftOut = leftDelay[slot];
        double rightOut = rightDelay[slot];
        leftDelay[slot] = dryLeft;
        rightDelay[slot] = dryRight;

        // Drops entries older than frame - latency, leaving a window from the frame now leaving
        // the delay to the one just entering.
        long oldest = frame - latency;
        while (front != back && peakIndices[front] < oldest) {
            front = (front + 1) % capacity;
        }
        double peak = Math.max(Math.abs(dryLeft), Math.abs(dryRight));
        // Pops trailing entries no louder than the new peak, keeping peaks non-increasing so the
        // front is the window maximum.
        while (front != back) {
            int last = (back + capacity - 1) % capacity;
            if (peaks[last] > peak) break;
            back = last;
        }
        peaks[back] = peak;
        peakIndices[back] = frame;
        back = (back + 1) % capacity;

        double lookaheadPeak = peaks[front];
        double target = lookaheadPeak > ceiling ? ceiling / lookaheadPeak : 1.0;
        // Attack is instant; release moves gain toward 1 but never above target. With ceiling
        // 0.891 and a look-ahead peak of 1.2, target 0.743 applies at once.
        gain = target < gain ? target : Math.min(target, gain * release + 1.0 - release);
        // The first latency frames are silent because the delay still holds its initial zeros.
        double wetLeft = frame >= latency ? leftOut * gain : 0.0;
        double wetRight = frame >= latency ? rightOut * gain : 0.0;

        float safeCeiling = (float) ceiling;
        // Rounding the ceiling to float may land above the double, so nextDown keeps the clamp at
        // or below it.
        if ((double) safeCeiling > ceiling) safeCeiling = Math.nextDown(safeCeiling);
        output[outputIndex] = (float) Math.max(-(double) safeCeiling, Math.min((double) safeCeiling, wetLeft));
        output[outputIndex + 1] = (float) Math.max(-(double) safeCeiling, Math.min((double) safeCeiling, wetRight));
        frame++;
        return Math.max(Math.abs(output[outputIndex]), Math.abs(output[outputIndex + 1]));
    }

    private static void checkRange(float[] buffer, int offset, int frames) {
        // Offsets count floats in left/right pairs; long math keeps offset + frames * 2 from
        // overflowing.
        if (buffer == null || offset < 0 || frames < 0 || ((long) offset) + ((long) frames * 2L) > buffer.length) {
            throw new IllegalArgumentException("Stereo PCM range");
        }
    }

    public void reset() {
        Arrays.fill(leftDelay, 0.0);
        Arrays.fill(rightDelay, 0.0);
        Arrays.fill(peaks, 0.0);
        Arrays.fill(peakIndices, 0L);
        front = back = 0;
        inputFrames = 0;
        frame = 0;
        ended = false;
        // Snaps smoothed parameters to the current config so a new session starts without a glide.
        drive = config.drive;
        master = config.master;
        gain = 1.0;
        gainReductionDb = outputPeak = inputPeak = 0.0;
        drainRemaining = 0;
    }
}
