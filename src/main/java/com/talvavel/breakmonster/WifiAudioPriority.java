/*
 * Sets DSCP AF31 on TCP or UDP sockets and counts, atomically, whether reading the class back
 * shows the mark.
 */
package com.talvavel.breakmonster;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/** Marks sockets with the AF31 DSCP traffic class and counts whether the mark was accepted. */
public final class WifiAudioPriority {
    public static final int AF31 = 0x1a;
    /**
     * DSCP occupies the upper six bits of the traffic class byte: 26 << 2 = 104.
     */
    public static final int TRAFFIC_CLASS = AF31 << 2;

    private final AtomicLong accepted = new AtomicLong();
    private final AtomicLong unconfirmed = new AtomicLong();

    public void mark(Socket socket) {
        // Any IOException or RuntimeException while setting or reading back counts as unconfirmed.
        try { socket.setTrafficClass(TRAFFIC_CLASS); record(socket.getTrafficClass()); }
        catch (IOException | RuntimeException error) { unconfirmed.incrementAndGet(); }
    }

    public void mark(DatagramSocket socket) {
        try { socket.setTrafficClass(TRAFFIC_CLASS); record(socket.getTrafficClass()); }
        catch (IOException | RuntimeException error) { unconfirmed.incrementAndGet(); }
    }

    private void record(int actual) {
        // The two low ECN bits are ignored.
        if ((actual & 0xfc) == TRAFFIC_CLASS) accepted.incrementAndGet();
        else unconfirmed.incrementAndGet();
    }

    public long accepted() { return accepted.get(); }
    public long unconfirmed() { return unconfirmed.get(); }
}
