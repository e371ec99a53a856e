/*
 * Packetizes AAC into 188-byte MPEG-TS packets. tables emits one table packet on PID 0 and one on
 * the PMT PID. frame wraps one ADTS-headed AAC frame in a PES packet on the audio PID and splits
 * it across packets. Both draw from shared per-PID continuity counters, so one instance numbers
 * its packets as a single stream.
 */
package com.talvavel.breakmonster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** AAC/MPEG-TS packetizer for complete TS segments. */
public final class WifiAacTsMuxer {
    private static final int PMT = 0x1000, AUDIO = 0x100;
    /**
     * One 4-bit counter for each possible 13-bit PID.
     */
    private final int[] continuity = new int[8192];

    public void tables(java.io.ByteArrayOutputStream output) throws IOException {
        psi(output, 0, new byte[] {});
        psi(output, PMT, new byte[] {});
    }

    private void psi(java.io.ByteArrayOutputStream output, int pid, byte[] payload) throws IOException {
        int crc = 0xffffffff;
        // CRC-32, polynomial 0x04C11DB7, all-ones start, most significant bit first, with no final
        // inversion.
        for (byte value : payload) { crc ^= (value & 0xff) << 24; for (int i=0;i<8;i++) crc = (crc < 0 ? 0x04c11db7 : 0) ^ (crc << 1); }
        byte[] section = new byte[payload.length + 5];
        // Byte 0 stays zero as the pointer field; the CRC follows the payload big-endian.
        System.arraycopy(payload, 0, section, 1, payload.length);
        for (int i=0;i<4;i++) section[payload.length+1+i] = (byte) (crc >>> (24 - 8*i));

        byte[] packet = new byte[188]; Arrays.fill(packet, (byte)0xff);
        packet[0] = (byte) 0x47; packet[1] = (byte) (0x40 | (pid >> 8)); packet[2] = (byte) pid;
        packet[3] = (byte) (0x10 | next(pid));
        System.arraycopy(section, 0, packet, 4, section.length);
        output.write(packet);
    }

    private int next(int pid) { int value = continuity[pid]; continuity[pid] = (value + 1) & 15; return value; }

    public void frame(java.io.ByteArrayOutputStream output, byte[] aac, int sampleRate, long timeMs) throws IOException {
        byte[] adts = WifiHlsHub.adts(aac.length, sampleRate);
        // A 90 kHz clock with a 1 s offset, wrapped to 33 bits; timeMs 2000 gives 270000.
        long pts = (90_000L + (Math.max(0L, timeMs) * 90L)) & 0x1ffffffffL;
        // The clock reference in the first packet runs 63000 ticks (0.7 s) behind the PTS.
        long dts = pts - 63_000L;
        long dtsBits = dts & 0x1ffffffffL;
        int pesBody = 8 + adts.length + aac.length;
        byte[] pes = new byte[14 + adts.length + aac.length];
        pes[2] = 1; pes[3] = (byte) 0xc0; pes[4] = (byte) (pesBody >> 8); pes[5] = (byte) pesBody;
        pes[6] = (byte) 0x80; pes[7] = (byte) 0x80; pes[8] = 5;
        // The PTS is split into 3, 15 and 15 bits, each followed by a marker bit, with prefix 0010
        // in the first byte.
        pes[9] = (byte) (0x21 | ((pts >> 29) & 0x0e));
        pes[10] = (byte) (pts >> 22); pes[11] = (byte) (0x01 | ((pts >> 14) & 0xfe));
        pes[12] = (byte) (pts >> 7); pes[13] = (byte) (0x01 | ((pts << 1) & 0xfe));
        System.arraycopy(adts,0,pes,14,adts.length); System.arraycopy(aac,0,pes,14+adts.length,aac.length);

        for (int offset=0, first=1; offset < pes.length; first=0) {
            // The first packet loses 8 bytes to the adaptation length, flags and 6-byte clock
            // reference.
            int capacity = first != 0 ? 176 : 184, copy = Math.min(capacity, pes.length - offset);
            byte[] packet = new byte[188]; Arrays.fill(packet,(byte)0xff);
            packet[0] = 0x47; packet[1] = (byte) ((first != 0 ? 0x40:0) | (AUDIO >> 8));
            // The adaptation length 183 - copy fills the packet: 7 for a full first packet and 0
            // when 183 bytes remain. Stuffing stays 0xff, and the payload is right-aligned.
            packet[2] = (byte) AUDIO; int padding = 183 - copy;
            boolean adaptation = first != 0 || copy < 184; packet[3] = (byte)((adaptation ? 0x30:0x10) | next(AUDIO));
            int payloadOffset;
            if (adaptation) {
                packet[4] = (byte) padding;
                if (padding > 0) {
                    // 0x50 sets the random-access and clock-reference flags.
                    packet[5] = (byte) (first != 0 ? 0x50 : 0);
                    if (first != 0) {
                        packet[6] = (byte)(dtsBits >> 25); packet[7] = (byte)(dtsBits >> 17);
                        packet[8] = (byte)(dtsBits >> 9); packet[9] = (byte)(dtsBits >> 1);
                        packet[10] = (byte)(0x7e | ((dtsBits & 1) << 7)); packet[11] = 0;
                    }
                }
                payloadOffset = 188 - copy;
            } else payloadOffset = 4;
            System.arraycopy(pes, offset, packet, payloadOffset, copy); output.write(packet); offset += copy;
        }
    }
}
