/*
 * Formats "artist – track" titles, builds ADTS-framed AAC-LC frames, and interleaves
 * Shoutcast-style StreamTitle metadata blocks into an audio byte stream.
 */
package com.talvavel.breakmonster;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Inserts StreamTitle metadata after every INTERVAL bytes of audio. */
final class WifiLiveRds {
    static final int INTERVAL = 8192;
    private static final Pattern PAIR = Pattern.compile("^(.+?)\\s+[-–—]\\s+(.+)$");

    private WifiLiveRds() {}

    /**
     * Control characters become spaces; the lazy first group splits at the first
     * whitespace-surrounded hyphen, en dash or em dash, so "A - B - C" gives artist "A" and track
     * "B - C", and any other input gives "".
     */
    static String title(String metadata) {
        if (metadata == null) return "";
        Matcher matcher = PAIR.matcher(metadata.replaceAll("\\p{Cntrl}+", " ").trim());
        if (!matcher.matches()) return "";
        String artist = matcher.group(1).trim(), track = matcher.group(2).trim();
        return artist.isEmpty() || track.isEmpty() ? "" : artist + " – " + track;
    }

    /**
     * Returns the full frame, header plus payload; the 13-bit length field caps it at 0x1FFF
     * bytes, so payloads over 8184 bytes are rejected.
     */
    static byte[] adts(byte[] aacPayload, int sampleRateHz) {
        int frameLength = aacPayload.length + 7;
        if (frameLength > 0x1FFF || (sampleRateHz != 44_100 && sampleRateHz != 48_000))
            throw new IllegalArgumentException("Invalid AAC-LC frame");
        int frequencyIndex = sampleRateHz == 44_100 ? 4 : 3;
        byte[] frame = new byte[frameLength];
        frame[0] = (byte) 0xFF; frame[1] = (byte) 0xF1;
        frame[2] = (byte) (0x40 | frequencyIndex << 2);
        frame[3] = (byte) (0x80 | frameLength >> 11);
        frame[4] = (byte) (frameLength >> 3);
        frame[5] = (byte) ((frameLength & 7) << 5 | 0x1F);
        frame[6] = (byte) 0xFC;
        System.arraycopy(aacPayload, 0, frame, 7, aacPayload.length);
        return frame;
    }

    static final class Writer {
        private final OutputStream out;
        /**
         * Carried across calls, so the 8192-byte interval counts over the whole stream rather than
         * per write() call.
         */
        private int remaining = INTERVAL;
        private long blocksWritten;
        private String previous = "";

        Writer(OutputStream output) { out = output; }
        long blocksWritten() { return blocksWritten; }

        int write(byte[] audio, String metadata) throws IOException {
            int offset = 0, updates = 0;
            while (offset < audio.length) {
                int count = Math.min(remaining, audio.length - offset);
                out.write(audio, offset, count);
                offset += count;
                // At each interval boundary a metadata slot follows: a single 0 byte when the text
                // is unchanged, otherwise a block-count byte, then the text padded to whole
                // 16-byte blocks.
                if ((remaining -= count) != 0) continue;
                if (!metadata.equals(previous)) {
                    String safe = metadata.replace("'", "’")
                            .replace(';', ',').replace('\\', '/');
                    // Caps the title at 240 code points: at most 4 UTF-8 bytes each plus the
                    // 15-byte wrapper is 975 bytes, or 61 blocks, which fits the single count
                    // byte.
                    int cut = safe.offsetByCodePoints(0, Math.min(240, safe.codePointCount(0, safe.length())));
                    byte[] value = ("StreamTitle='" + safe.substring(0, cut) + "';")
                            .getBytes(StandardCharsets.UTF_8);
                    // A 37-byte value needs 3 blocks, so 48 - 37 = 11 zero bytes of padding follow
                    // it.
                    int blocks = (value.length + 15) / 16;
                    out.write(blocks); out.write(value);
                    out.write(new byte[blocks * 16 - value.length]);
                    // previous keeps the raw metadata, so the next comparison uses unsanitized
                    // text; metadata must be non-null, and the return value counts the title
                    // blocks written.
                    previous = metadata; updates++;
                } else out.write(0);
                blocksWritten++; remaining = INTERVAL;
            }
            return updates;
        }
    }
}
