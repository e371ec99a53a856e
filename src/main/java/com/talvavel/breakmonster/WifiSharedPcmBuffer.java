/*
 * Keeps the most recent blocks of 16-bit stereo PCM in a fixed ring so several readers can follow
 * one producer at their own pace. publish appends a block and wakes waiters; each reader takes a
 * Cursor from subscribe and pulls blocks with read until it falls behind the ring, unsubscribes or
 * a reset changes the generation. All state is guarded by the instance monitor except the
 * sent-byte counter.
 */
package com.talvavel.breakmonster;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

/** Shared ring buffer of stereo PCM blocks for live-stream receivers. */
final class WifiSharedPcmBuffer {
    /**
     * index is the absolute number of the next block to read, and frame is the absolute frame
     * count at that point.
     */
    static final class Cursor {
        private long index;
        private long frame;
        private final long generation;
        private boolean closed;

        private Cursor(long index, long frame, long generation) {
            this.index = index;
            this.frame = frame;
            this.generation = generation;
        }
    }

    static final class Statistics {
        final int retainedBlocks;
        final int capacity;
        final int retainedBytes;
        final long droppedFrames;
        final long bytesSent;

        private Statistics(int retainedBlocks, int capacity, int retainedBytes, long droppedFrames,
                long bytesSent) {
            this.retainedBlocks = retainedBlocks;
            this.capacity = capacity;
            this.retainedBytes = retainedBytes;
            this.droppedFrames = droppedFrames;
            this.bytesSent = bytesSent;
        }
    }

    private final byte[][] blocks;
    private final long[] frameOffsets;
    private final LongAdder sentBytes = new LongAdder();
    private long writeIndex;
    private long framesWritten;
    private long generation;
    private int retained;
    private int retainedBytes;
    private long droppedFrames;

    WifiSharedPcmBuffer(int capacity) {
        if (capacity < 2) throw new IllegalArgumentException("PCM buffer needs at least two blocks");
        blocks = new byte[capacity][];
        frameOffsets = new long[capacity];
    }

    synchronized void publish(byte[] block) {
        if (block.length == 0 || block.length % 4 != 0) throw new IllegalArgumentException("stereo frame alignment");
        // writeIndex counts every block ever published, so modulo capacity gives the slot; once
        // the ring is full, the size of the overwritten block is taken off retainedBytes.
        int position = (int) (writeIndex % blocks.length);
        if (retained == blocks.length) retainedBytes -= blocks[position].length;
        else retained++;
        // The caller's array is stored without copying and later handed to readers as it is.
        blocks[position] = block;
        frameOffsets[position] = framesWritten;
        retainedBytes += block.length;
        framesWritten += block.length / 4L;
        writeIndex++;
        notifyAll();
    }

    synchronized Cursor subscribe() { return new Cursor(writeIndex, framesWritten, generation); }

    synchronized boolean expired(Cursor cursor) {
        if (cursor.closed || cursor.generation != generation) return true;
        // Example: capacity 4 and writeIndex 10 give oldest 6; a cursor at index 5 is expired, the
        // frames between it and block 6 are added to droppedFrames, and because the cursor is then
        // closed this happens only once.
        long oldest = writeIndex - retained;
        if (cursor.index >= oldest) return false;
        droppedFrames += frameOffsets[(int) (oldest % blocks.length)] - cursor.frame;
        cursor.closed = true;
        notifyAll();
        return true;
    }

    synchronized byte[] read(Cursor cursor, long timeoutMillis) throws InterruptedException {
        long remaining = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        long deadline = System.nanoTime() + remaining;
        // Waits, recomputing the time left after each wakeup, until a block arrives, the cursor
        // expires or the timeout runs out; null stands for either of the last two.
        while (!expired(cursor) && cursor.index == writeIndex && remaining > 0) {
            TimeUnit.NANOSECONDS.timedWait(this, remaining);
            remaining = deadline - System.nanoTime();
        }
        if (expired(cursor) || cursor.index == writeIndex) return null;
        byte[] block = blocks[(int) (cursor.index % blocks.length)];
        cursor.index++;
        cursor.frame += block.length / 4L;
        return block;
    }

    synchronized void unsubscribe(Cursor cursor) {
        cursor.closed = true;
        notifyAll();
    }

    synchronized void reset() {
        // A new generation expires every existing cursor; writeIndex and framesWritten keep
        // counting, and retained at zero puts the oldest block at writeIndex.
        generation++;
        retained = retainedBytes = 0;
        Arrays.fill(blocks, null);
        notifyAll();
    }

    void recordBytes(int bytes) { sentBytes.add(bytes); }

    synchronized Statistics statistics() {
        return new Statistics(retained, blocks.length, retainedBytes, droppedFrames, sentBytes.sum());
    }
}
