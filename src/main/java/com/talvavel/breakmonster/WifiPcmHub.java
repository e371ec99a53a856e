/*
 * Serves one live audio stream over HTTP to a single allowed peer address. A background acceptor
 * takes connections on a system-chosen port, closes those from other addresses, and passes the
 * rest to a small pool that runs serve for each. For PCM, publish(byte[], int) converts the
 * samples and pushes them into a WifiSharedPcmBuffer, and every GET client reads it through its
 * own cursor; for AAC, publish(byte[]) wraps each frame as ADTS and offers it to each client's
 * bounded queue. When a client asks for ICY metadata, send interleaves the current title, which
 * observeTitle schedules for a later moment. close stops accepting, closes every client, resets
 * the buffer only when this hub created it, and stops both executors.
 */
package com.talvavel.breakmonster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live HTTP origin for one receiver: endless L16 or WAV PCM from a shared block buffer, or AAC-LC
 * in ADTS frames, with ICY StreamTitle metadata for clients that ask for it.
 */
public final class WifiPcmHub implements AutoCloseable {
    /**
     * Bound with port 0 so the system picks a free port, and a backlog of 8; url reports the port
     * that was chosen.
     */
    private final ServerSocket server;
    /**
     * Each accepted socket's remote address is compared against this one, and only a match is
     * served.
     */
    private final InetAddress peer;
    /** Random per-instance prefix; any other target gets 404. */
    private final String path = "/master/" + UUID.randomUUID();
    private final int rate;
    /**
     * True means published blocks are byte-swapped to network order and no WAV header is sent.
     */
    private final boolean l16;
    private final String wavMime;
    /** True when clients may ask for ICY metadata (AAC radio and the NP30 PCM opt-in). */
    private final boolean icy;
    private final boolean aac;
    /**
     * Capacity of each AAC client's frame queue, worked out in the constructor.
     */
    private final int aacCapacity;
    /** PCM blocks; shared with other hubs for native outputs, which the hub then does not reset. */
    private final WifiSharedPcmBuffer audio;
    private final boolean ownsAudio;
    /**
     * Holds entries only on an AAC hub; a full queue marks the client as slow.
     */
    private final Map<Socket, BlockingQueue<byte[]>> aacClients = new ConcurrentHashMap<>();
    /**
     * Holds entries only on a PCM hub, one buffer cursor per streaming client.
     */
    private final Map<Socket, WifiSharedPcmBuffer.Cursor> subscribers = new ConcurrentHashMap<>();
    private final ExecutorService acceptor = Executors.newSingleThreadExecutor();
    /**
     * Four threads plus four queued tasks: a ninth pending connection is rejected, and the accept
     * loop closes it without a reply.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(4, 4, 10, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4));
    /**
     * Start time for the uptime shown in diagnostics.
     */
    private final long createdNanos = System.nanoTime();
    private volatile boolean running = true;
    /**
     * A non-null pendingTitle is a title still waiting for its time; currentTitle moves it into
     * title.
     */
    private volatile String title = "", pendingTitle;
    private volatile long pendingTitleNanos;
    /**
     * Read by sentTitle and written by send whenever the writer emits a title block.
     */
    private volatile String lastSentTitle = "";
    public final WifiAudioPriority audioPriority = new WifiAudioPriority();
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicLong slowClients = new AtomicLong();
    public final AtomicLong icyClients = new AtomicLong();
    public final AtomicLong icyTitles = new AtomicLong();
    public final AtomicLong requests = new AtomicLong();
    /**
     * Largest absolute sample of the last PCM block passed to publish.
     */
    public volatile int peak;

    /**
     * Builds a PCM hub with its own buffer and no AAC framing.
     */
    public WifiPcmHub(InetAddress local, InetAddress peer, int rate, int bufferMs, boolean useL16,
                      String wavMime, boolean icyMetadata) throws IOException {
        this(local, peer, rate, bufferMs, useL16, wavMime, icyMetadata, false, null);
    }

    private WifiPcmHub(InetAddress local, InetAddress peer, int rate, int bufferMs, boolean useL16,
                       String wavMime, boolean icyMetadata, boolean aacFrames,
                       WifiSharedPcmBuffer shared) throws IOException {
        this.peer = peer;
        this.rate = rate;
        this.l16 = useL16;
        this.wavMime = wavMime;
        // AAC hubs always allow ICY; a client still gets metadata only when it sends the request
        // header.
        this.icy = icyMetadata || aacFrames;
        this.aac = aacFrames;
        // One block is 20 ms, so 250 ms holds 13 blocks; an AAC frame is 1024 samples.
        ownsAudio = shared == null;
        // Example: bufferMs 30 gives (30 + 19) / 20 = 2 blocks, and bufferMs 0 also gives 2
        // through the minimum; a shared buffer ignores bufferMs.
        audio = shared != null ? shared : new WifiSharedPcmBuffer(Math.max(2, (bufferMs + 19) / 20));
        // The long product avoids int overflow. Example: 250 ms at 48000 Hz gives 12,000,000 /
        // 1024 = 11718, then / 1000 = 11, plus 1 = 12 frames; 100 ms at 44100 Hz gives 5, raised
        // to the minimum of 8.
        aacCapacity = Math.max(8, (int) ((long) bufferMs * rate / 1024 / 1000) + 1);
        server = new ServerSocket(0, 8, local);
        // The loop runs until close clears running; close also closes the server socket, which
        // ends a blocked accept.
        acceptor.execute(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    if (!this.peer.equals(s.getInetAddress())) { s.close(); continue; }
                    try { clients.execute(() -> serve(s)); }
                    catch (RejectedExecutionException full) { s.close(); }
                } catch (IOException e) {
                    // Once close has cleared running, the resulting accept failure is ignored and
                    // the loop ends; an accept failure while running shuts the whole hub.
                    if (running) close();
                }
            }
        });
    }

    /** ADTS AAC-LC with ICY metadata; publish(ByteArray) takes raw encoder frames. */
    public static WifiPcmHub aacRadio(InetAddress local, InetAddress peer, int rate, int bufferMs)
            throws IOException {
        // The last two arguments select ADTS framing and a new owned buffer; mime reports
        // audio/aac whatever wavMime is.
        return new WifiPcmHub(local, peer, rate, bufferMs, false, "audio/aac", true, true, null);
    }

    /** The Cambridge NP30 Internet Radio preset: L16 stereo at 44.1 kHz. */
    public static WifiPcmHub np30Radio(InetAddress local, InetAddress peer, int bufferMs, boolean rds)
            throws IOException {
        // A 44.1 kHz L16 hub; ICY metadata is offered only when rds is true.
        return new WifiPcmHub(local, peer, 44_100, bufferMs, true, "audio/wav", rds);
    }

    /** L16 endpoint of a native output; it reads the blocks the outputs publish to [audio]. */
    static WifiPcmHub nativeEndpoint(InetAddress local, InetAddress peer, int rate, WifiSharedPcmBuffer audio)
            throws IOException {
        // bufferMs is unused because the shared buffer is passed in; the hub does not own it and
        // offers no ICY.
        return new WifiPcmHub(local, peer, rate, 0, true, "audio/wav", false, false, audio);
    }

    /** Little-endian 16-bit PCM to network-order L16. */
    public static byte[] encodeL16(byte[] pcm, int count) {
        // An odd count drops the last byte: count 5 gives 4 output bytes.
        byte[] out = new byte[count / 2 * 2];
        // Each pair is swapped: bytes 0x34, 0x12 become 0x12, 0x34.
        for (int i = 0; i + 1 < count; i += 2) { out[i] = pcm[i + 1]; out[i + 1] = pcm[i]; }
        return out;
    }

    public String url() {
        // The host is the bound local address, followed by the random path and a suffix for the
        // format.
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + path
                + (aac ? "/live.aac" : l16 ? "/live.pcm" : "/live.wav");
    }

    public String mime() {
        // Example: an L16 hub at 48000 Hz reports "audio/L16;rate=48000;channels=2".
        return aac ? "audio/aac" : l16 ? "audio/L16;rate=" + rate + ";channels=2" : wavMime;
    }

    public int clientCount() { return subscribers.size() + aacClients.size(); }

    public void publish(byte[] pcm, int count) {
        // After close, or with an empty count, nothing is published and peak keeps its last value.
        if (!running || count <= 0) return;
        int loudest = 0;
        // Each pair is read as a signed little-endian sample, low byte masked and high byte
        // sign-extended; bytes 0x00, 0x80 give -32768, whose int absolute value 32768 still fits.
        // Both channels count toward the peak.
        for (int i = 0; i + 1 < count; i += 2) loudest = Math.max(loudest, Math.abs((short) ((pcm[i] & 255) | pcm[i + 1] << 8)));
        peak = loudest;
        // Either branch hands the buffer a fresh array, so the caller may reuse pcm after the
        // call.
        audio.publish(l16 ? encodeL16(pcm, count) : Arrays.copyOf(pcm, count));
    }

    /** One raw AAC frame from the encoder, sent to every client as an ADTS frame. */
    public void publish(byte[] frame) {
        if (!running) return;
        // One ADTS array is built per frame and the same instance is queued for every client.
        byte[] adts = WifiLiveRds.adts(frame, rate);
        for (Map.Entry<Socket, BlockingQueue<byte[]>> client : aacClients.entrySet()) {
            // offer never blocks the encoder; a full queue counts the client as slow and closes
            // it.
            if (!client.getValue().offer(adts)) drop(client.getKey());
        }
    }

    /** The title goes into the ICY stream delayMs from now, in step with the audio buffer. */
    public void observeTitle(String text, long delayMs) {
        // Only one title waits at a time: a second call before the first is due replaces it.
        pendingTitle = text == null ? "" : text;
        pendingTitleNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs);
    }

    /** True when [text] is the title last sent in a StreamTitle block. */
    public boolean sentTitle(String text) { return !text.isEmpty() && text.equals(lastSentTitle); }

    private String currentTitle() {
        String next = pendingTitle;
        // Called by send on every write, so a due title takes effect with the next block sent.
        if (next != null && System.nanoTime() >= pendingTitleNanos) { title = next; pendingTitle = null; }
        return title;
    }

    /** Closes every client connection; receivers reconnect to a fresh start of the stream. */
    public void resetClients() {
        // close also removes the socket from both maps, which their concurrent iteration allows.
        for (Socket s : subscribers.keySet()) close(s);
        for (Socket s : aacClients.keySet()) close(s);
    }

    /** Closes the connections whose cursor fell behind the buffer. */
    public void pruneExpiredSubscribers() {
        // A dropped client counts as slow.
        for (Map.Entry<Socket, WifiSharedPcmBuffer.Cursor> s : subscribers.entrySet())
            if (audio.expired(s.getValue())) drop(s.getKey());
    }

    public String diagnostics() {
        WifiSharedPcmBuffer.Statistics stats = audio.statistics();
        return String.format(Locale.ROOT, "PCM origin %s · %s · up %.1fs · clients %d · requests %d · sent %d bytes"
                        + " · slow clients %d · buffer %d/%d blocks · dropped frames %d · ICY clients %d / titles %d",
                url(), mime(), (System.nanoTime() - createdNanos) / 1e9, clientCount(), requests.get(),
                bytesSent.get(), slowClients.get(), stats.retainedBlocks, stats.capacity, stats.droppedFrames,
                icyClients.get(), icyTitles.get());
    }

    private void drop(Socket socket) {
        slowClients.incrementAndGet();
        close(socket);
    }

    /**
     * A socket present in neither map is still closed; its cursor is released only when it had
     * one.
     */
    private void close(Socket socket) {
        WifiSharedPcmBuffer.Cursor cursor = subscribers.remove(socket);
        if (cursor != null) audio.unsubscribe(cursor);
        aacClients.remove(socket);
        try { socket.close(); } catch (IOException ignored) { }
    }

    private void serve(Socket client) {
        try {
            // The 5 s timeout applies to reads, so a client that sends no complete request in time
            // gets an exception and is closed.
            client.setSoTimeout(5_000);
            client.setTcpNoDelay(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.US_ASCII));
            String line = reader.readLine();
            if (line == null) return;
            String[] request = line.split(" ");
            boolean metadata = false;
            int headerBytes = line.length();
            for (String h; (h = reader.readLine()) != null && !h.isEmpty(); ) {
                // Only line characters are counted, not line endings; past 8192 the connection is
                // closed without a reply.
                if ((headerBytes += h.length()) > 8_192) return;
                // Matches the metadata header regardless of case and spaces, but only enables
                // metadata when the hub allows ICY.
                if (h.toLowerCase(Locale.ROOT).replace(" ", "").equals("icy-metadata:1")) metadata = icy;
            }
            // A malformed request line is only checked after all headers are read, and gets no
            // reply.
            if (request.length != 3) return;
            String method = request[0];
            // The target must match the path and suffix exactly, so a query string or any other
            // path gives 404.
            boolean known = request[1].equals(url().substring(url().indexOf(path)));
            int status = !known ? 404 : method.equals("GET") || method.equals("HEAD") ? 200 : 405;
            OutputStream out = client.getOutputStream();
            // Error replies carry Content-Length 0; a 200 reply has no length because the stream
            // has no end.
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed")
                    + "\r\nContent-Type: " + (status == 200 ? mime() : "text/plain")
                    + (status == 200 ? "" : "\r\nContent-Length: 0")
                    + "\r\nCache-Control: no-store\r\nConnection: close\r\ntransferMode.dlna.org: Streaming"
                    + (metadata ? "\r\nicy-name: TERAPHON\r\nicy-metaint: " + WifiLiveRds.INTERVAL : "")
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            // HEAD and error replies end after the headers.
            if (status != 200 || !method.equals("GET")) return;
            // Only GET requests that start a stream are counted.
            requests.incrementAndGet();
            if (metadata) icyClients.incrementAndGet();
            audioPriority.mark(client);
            WifiLiveRds.Writer icyWriter = metadata ? new WifiLiveRds.Writer(out) : null;
            BlockingQueue<byte[]> frames = null;
            WifiSharedPcmBuffer.Cursor cursor = null;
            // The client is registered before any data is sent, so publishing reaches it at once.
            if (aac) aacClients.put(client, frames = new ArrayBlockingQueue<>(aacCapacity));
            else subscribers.put(client, cursor = audio.subscribe());
            // The WAV header goes through send, so it counts toward bytesSent and the ICY byte
            // interval.
            if (!aac && !l16) send(out, icyWriter, wavHeader(rate));
            while (running && !client.isClosed()) {
                // Both waits are capped at one second, so running and the socket state are checked
                // again at least that often.
                byte[] block = aac ? frames.poll(1, TimeUnit.SECONDS) : audio.read(cursor, 1_000);
                if (block != null) {
                    send(out, icyWriter, block);
                    if (!aac) audio.recordBytes(block.length);
                } else if (!aac && audio.expired(cursor)) {
                    // A client that fell behind the buffer or outlived a reset is cut off.
                    if (subscribers.containsKey(client)) drop(client);
                    break;
                }
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            // Every exit path unregisters the client and closes its socket.
            close(client);
        }
    }

    private void send(OutputStream out, WifiLiveRds.Writer icyWriter, byte[] data) throws IOException {
        if (icyWriter == null) out.write(data);
        else {
            String text = currentTitle();
            // A positive return means a title block was written; that title is counted and
            // remembered for sentTitle.
            if (icyWriter.write(data, text) > 0) { icyTitles.incrementAndGet(); lastSentTitle = text; }
        }
        out.flush();
        // Counts the payload only, not the HTTP headers or ICY blocks.
        bytesSent.addAndGet(data.length);
    }

    /** Header of an endless stereo 16-bit WAV: the sizes hold their largest value. */
    static byte[] wavHeader(int rate) {
        // The standard 44-byte header with one fmt chunk and one data chunk.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // -1 writes 0xFFFFFFFF, the largest size, so players keep reading.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        // A 16-byte fmt chunk: format 1 (PCM), 2 channels, byte rate rate × 4 (176400 at 44100
        // Hz), block align 4, 16 bits per sample.
        b.putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4)
                .putShort((short) 4).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        return b.array();
    }

    @Override public void close() {
        // running is cleared first so the accept failure caused by closing the server socket does
        // not call close again.
        running = false;
        try { server.close(); } catch (IOException ignored) { }
        resetClients();
        // A shared buffer belongs to the native outputs and is left as it is.
        if (ownsAudio) audio.reset();
        clients.shutdownNow();
        acceptor.shutdownNow();
    }
}
