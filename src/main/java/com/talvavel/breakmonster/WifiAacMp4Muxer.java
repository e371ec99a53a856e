/*
 * Builds fragmented MP4 audio as byte arrays. initialization returns a header describing one AAC
 * track with no samples, and fragment wraps a list of AAC frames in a movie fragment followed by
 * its media data. Every box is assembled bottom-up through data and box, which size each box from
 * its finished children. Both share track ID 1, a media timescale equal to the sample rate, and
 * 1024 ticks per sample.
 */
package com.talvavel.breakmonster;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Minimal in-memory fragmented AAC MP4 builder. */
public final class WifiAacMp4Muxer {
    private interface Writer { void write(DataOutputStream out) throws IOException; }

    /**
     * DataOutputStream writes big-endian, as box fields require.
     */
    private static byte[] data(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writer.write(out); return bytes.toByteArray();
    }
    /**
     * The size counts the 8-byte header plus every child, so children must be complete before
     * their parent is built.
     */
    private static byte[] box(String type, byte[]... children) throws IOException {
        return data(out -> { int size = 8; for (var b : children) size += b.length; out.writeInt(size);
            out.write(type.getBytes(StandardCharsets.US_ASCII)); for (var b : children) out.write(b); });
    }
    /**
     * Full boxes prepend a 4-byte word: version in the top byte, flags in the lower 24 bits.
     */
    private static byte[] full(String type, int version, int flags, byte[] tail) throws IOException {
        return box(type, data(out -> out.writeInt((version << 24) | flags)), tail);
    }
    private static void matrix(DataOutputStream out) throws IOException {
        int[] values = {};
        for (int i = 0; i < 9; i++) out.writeInt(values[i]);
    }
    private static void zeros(DataOutputStream out, int count) throws IOException { out.write(new byte[count]); }

    public static byte[] initialization(int sampleRate) throws IOException {
        if (sampleRate != 44_100 && sampleRate != 48_000) throw new IllegalArgumentException("Unsupported AAC rate");
        var ftyp = box("ftyp", data(out -> { out.writeBytes("iso6"); out.writeInt(1); out.writeBytes(""); }));
        var mvhd = full("", 0, 0, data(out -> { zeros(out, 8); out.writeInt(1000); out.writeInt(0); out.writeInt(0x00010000); out.writeShort(0x0100); zeros(out, 10); matrix(out); zeros(out, 24); out.writeInt(2); }));
        var tkhd = full("", 0, 0x000007, data(out -> { zeros(out, 8); out.writeInt(1); out.writeInt(0); out.writeInt(0); zeros(out,8); out.writeShort(0); out.writeShort(0); out.writeShort(0x0100); out.writeShort(0); matrix(out); out.writeInt(0); out.writeInt(0); }));
        // The timescale equals the sample rate, so one 1024-sample AAC frame spans 1024 ticks.
        var mdhd = full("", 0, 0, data(out -> { zeros(out, 8); out.writeInt(sampleRate); out.writeInt(0); out.writeShort(0x55c4); out.writeShort(0); }));
        var hdlr = full("", 0, 0, data(out -> { out.writeInt(0); out.writeBytes("soun"); zeros(out, 12); out.writeBytes("TERAPHON"); out.writeByte(0); }));
        var smhd = full("", 0, 0, new byte[4]);
        var dref = full("dref", 0, 0, data(out -> { out.writeInt(1); out.write(full("url ", 0, 1, new byte[0])); }));
        // These are the standard AAC sampling frequency indices: 3 for 48000 Hz and 4 for 44100
        // Hz.
        int rateIndex = sampleRate == 48_000 ? 3 : 4;
        // AAC LC, stereo, with the sampling frequency index in bits 7..10
        int audioConfig = (rateIndex << 7) | 0x1010;
        // At 48000 Hz the config is (3 << 7) | 0x1010 = 0x1190, giving object type 2, index 3 and
        // two channels. It sits in descriptor tag 5 with a one-byte length of 2.
        var ds = data(out -> { out.writeByte(5); out.writeByte(2); out.writeShort(audioConfig); });
        var dcd = data(out -> { out.writeByte(4); out.writeByte(13 + ds.length); out.writeByte(0x40); out.writeByte(0x15); out.write(new byte[] {}); out.writeInt(256_000); out.writeInt(256_000); out.write(ds); });
        var es = data(out -> { out.writeByte(3); out.writeByte(3 + dcd.length + 3); out.writeShort(1); out.writeByte(0); out.write(dcd); out.write(new byte[] {}); });
        // The sample entry holds data reference index 1, two channels, 16-bit samples, and the
        // rate in 16.16 fixed point.
        var mp4a = box("", data(out -> { zeros(out, 6); out.writeShort(1); zeros(out, 8); out.writeShort(2); out.writeShort(16); out.writeShort(0); out.writeShort(0); out.writeInt(sampleRate << 16); }), full("esds", 0, 0, es));
        var stsd = full("", 0, 0, data(out -> { out.writeInt(1); out.write(mp4a); }));
        var stbl = box("", stsd, full("",0,0,new byte[4]), full("",0,0,new byte[4]), full("",0,0,new byte[8]), full("stco",0,0,new byte[4]));
        var minf = box("minf", smhd, box("dinf", dref), stbl);
        var mdia = box("mdia", mdhd, hdlr, minf);
        var trak = box("trak", tkhd, mdia);
        // These are the defaults for track 1: sample description 1 and 1024 ticks per sample. Each
        // fragment still states duration and size per sample.
        var trex = full("trex",0,0,data(out -> { out.writeInt(1); out.writeInt(1); out.writeInt(1024); out.writeInt(0); out.writeInt(0); }));
        var mvex = box("mvex", trex);
        return data(out -> { out.write(ftyp); out.write(box("moov", mvhd, trak, mvex)); });
    }

    private static byte[] moof(long sequence, long baseTime, List<byte[]> samples, int dataOffset) throws IOException {
        // The sequence number is truncated to 32 bits. Flags 0x020000 make offsets relative to
        // this moof, version 1 stores baseTime as 64 bits in media ticks, and flags 0x000301
        // announce a data offset plus per-sample duration and size.
        return box("moof", full("",0,0,data(out -> out.writeInt((int) sequence))),
                box("traf", full("",0,0x020000,data(out -> out.writeInt(1))),
                        full("",1,0,data(out -> out.writeLong(baseTime))),
                        full("trun",0,0x000301,data(out -> { out.writeInt(samples.size()); out.writeInt(dataOffset);
                            // Each sample adds 8 bytes: a fixed 1024-tick duration and its byte
                            // length.
                            for (var sample : samples) { out.writeInt(1024); out.writeInt(sample.length); } }))));
    }

    public static byte[] fragment(long sequence, long baseTime, List<byte[]> samples) throws IOException {
        if (samples.isEmpty() || samples.size() > 1024 || baseTime < 0) throw new IllegalArgumentException("Invalid fragment");
        // The first build uses a dummy offset only to learn the moof size, which does not depend
        // on that value. The real offset adds the 8-byte mdat header, so it points at the first
        // sample byte.
        int offset = moof(sequence, baseTime, samples, 0).length + 8;
        byte[] moof = moof(sequence, baseTime, samples, offset);
        return data(out -> { out.write(moof); int mdatSize = 8; for (var sample : samples) mdatSize += sample.length;
            out.writeInt(mdatSize); out.writeBytes("mdat"); for (var sample : samples) out.write(sample); });
    }
}
