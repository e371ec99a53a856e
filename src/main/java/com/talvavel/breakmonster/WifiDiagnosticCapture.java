/*
 * Records about ten seconds of master PCM, along with AAC frames, into a diagnostic zip. Producers
 * call pcm and aac, which copy data into a bounded queue. A worker thread started by the
 * constructor drains that queue until the PCM target is met, a twelve-second deadline passes,
 * close is called, or the queue overflows. The worker then writes a WAV file, the framed AAC, an
 * HLS snapshot and a status text into one zip, prunes older captures, and reports through done or
 * fail. Each instance captures once; after stop, input is ignored.
 */
package com.talvavel.breakmonster;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class WifiDiagnosticCapture implements AutoCloseable {

    private static final class Block {
        final boolean pcm; final byte[] data;
        Block(boolean pcm, byte[] data) { this.pcm = pcm; this.data = data; }
    }

    /**
     * Input waiting for the worker is capped at 256 blocks; a full queue sets overflow instead of
     * blocking the producer.
     */
    private final ArrayBlockingQueue<Block> queue = new ArrayBlockingQueue<>(256);
    private volatile boolean stop;
    /**
     * Once set, every later offer is dropped, and the worker fails the capture instead of saving a
     * recording with gaps.
     */
    private volatile boolean overflow;
    private final Thread worker;

    public WifiDiagnosticCapture(File dir, int rate, boolean waitForAac,
                          Supplier<Map<String, byte[]>> hls, Supplier<String> status,
                          Consumer<File> done, Consumer<String> fail) {
        worker = new Thread(() -> {
            File out = null;
            try {
                ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                ByteArrayOutputStream aac = new ByteArrayOutputStream();
                // Frames are 16-bit stereo, so 4 bytes each, as the WAV header below declares. At
                // 48000 Hz that is 192000 bytes per second and 1920000 bytes for ten seconds.
                int bytesPerSecond = rate * 4;
                int captureBytes = bytesPerSecond * 10;
                // The deadline allows two seconds beyond the ten-second target. The 100 ms poll
                // lets stop and the deadline be rechecked even when no input arrives.
                long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(12);
                int aacFrames = 0;
                while (!stop && !overflow && System.nanoTime() < deadline) {
                    Block block = queue.poll(100, TimeUnit.MILLISECONDS);
                    if (block != null) {
                        // PCM is clipped to what remains of the target, so pcm.size never exceeds
                        // captureBytes and later blocks add nothing.
                        if (block.pcm) pcm.write(block.data, 0,
                                Math.min(block.data.length,
                                        captureBytes - pcm.size()));
                        else if (aac.size() < 1 << 20) {
                            aac.write(WifiHlsHub.adts(block.data.length, rate));
                            aac.write(block.data);
                            aacFrames++;
                        }
                    }
                    // With waitForAac set, the loop also waits for ten seconds of AAC, counting
                    // 1024 samples per frame. At 48000 Hz that needs 469 frames, since 468 frames
                    // give only 479232 samples.
                    if (pcm.size() == captureBytes &&
                            (!waitForAac || aacFrames * 1024L >= rate * 10L)) break;
                }
                boolean pcmComplete = pcm.size() == captureBytes;
                // Overflow is checked before anything is written, so a capture that lost blocks
                // leaves no file.
                if (overflow) throw new IOException("Diagnostic queue overflow; recording incomplete");
                if (pcm.size() == 0) throw new IOException("No captured MASTER PCM");
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("Cannot create diagnostics directory");
                out = new File(dir, "master-" + System.currentTimeMillis() + ".zip");
                try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
                    ByteArrayOutputStream wav = new ByteArrayOutputStream();
                    DataOutputStream d = new DataOutputStream(wav);
                    // Writes a 44-byte little-endian RIFF header with format 1, 2 channels, the
                    // rate, the byte rate, block align 4 and 16 bits. The RIFF size is 36 plus the
                    // data length.
                    d.writeBytes("RIFF"); le32(d, 36 + pcm.size()); d.writeBytes("WAVEfmt ");
                    le32(d, 16); le16(d, 1); le16(d, 2); le32(d, rate);
                    le32(d, bytesPerSecond); le16(d, 4); le16(d, 16);
                    d.writeBytes("data"); le32(d, pcm.size()); pcm.writeTo(d);
                    entry(zip, "master.wav", wav.toByteArray());
                    if (aac.size() > 0) entry(zip, "master.aac", aac.toByteArray());
                    for (Map.Entry<String, byte[]> e : hls.get().entrySet())
                        entry(zip, "hls/" + e.getKey(), e.getValue());
                    entry(zip, "diagnostics.txt", ("Observation points: PCM input / AAC encoder output. "
                            + "On-device service uses app-UID capture; JVM regression supplies synthetic fixtures.\n"
                            + "PCM frames=" + (pcm.size() / 4) + " rate=" + rate
                            + " channels=2; AAC frames=" + aacFrames + "\n"
                            + "PCM ten seconds complete=" + pcmComplete
                            + "; stopped=" + stop + "\n"
                            + "PCM and AAC are asynchronous observation windows; HLS is an end-of-capture rolling snapshot.\n"
                            + "DECODED: unverified. AUDIBLE: requires listening on receiver.\n"
                            + status.get()).getBytes(StandardCharsets.UTF_8));
                }
                // Keeps the three most recently modified master-*.zip files and deletes the rest.
                File[] old = dir.listFiles((d, n) -> n.startsWith("master-") && n.endsWith(".zip"));
                if (old != null) {
                    Arrays.sort(old, Comparator.comparingLong(File::lastModified).reversed());
                    for (int i = 3; i < old.length; i++) old[i].delete();
                }
                done.accept(out);
            } catch (Exception e) {
                // A partly written zip is removed, so a failed capture leaves nothing behind.
                if (out != null) out.delete();
                fail.accept("Diagnostic capture: " + e.getMessage());
            } finally { stop = true; queue.clear(); }
        }, "TERAPHON-evidence"); // diagnostics only; runs at minimum priority
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    private static void le16(DataOutputStream d, int v) throws IOException {
        d.writeShort(Short.reverseBytes((short) v));
    }

    private static void le32(DataOutputStream d, int v) throws IOException {
        d.writeInt(Integer.reverseBytes(v));
    }

    private static void entry(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name)); zip.write(bytes); zip.closeEntry();
    }

    public void pcm(byte[] data, int len) {
        if (!stop) offer(true, data, len);
    }

    public void aac(byte[] data) {
        if (!stop) offer(false, data, data.length);
    }

    private void offer(boolean pcm, byte[] data, int len) {
        // The data is copied to len bytes so the caller can reuse its buffer; the first rejected
        // offer latches overflow.
        if (!overflow && !queue.offer(new Block(pcm, Arrays.copyOf(data, len)))) overflow = true;
    }

    public boolean active() { return !stop; }

    /**
     * close only sets the flag. The worker sees it within one poll and still saves the zip if any
     * PCM has arrived.
     */
    @Override
    public void close() { stop = true; }
}
