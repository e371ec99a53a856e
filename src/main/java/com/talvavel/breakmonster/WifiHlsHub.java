/*
 * Serves an AAC audio stream as HLS with fragmented MP4 segments over a small HTTP/1.1 server. The
 * server answers only one peer address. frame() groups incoming AAC frames into segments of about
 * two seconds, muxed by WifiAacMp4Muxer. Those segments are kept in a numbered map that frame(),
 * manifest(), snapshot() and the HTTP workers all share under the instance lock. An acceptor
 * thread filters connections by peer and hands each to a bounded worker pool, where serve()
 * answers one request under a random per-instance path and closes the socket. Counters, timestamps
 * and a rolling event log feed diagnostics(), and close() stops accepting and drops open
 * connections.
 */
package com.talvavel.breakmonster;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class WifiHlsHub implements AutoCloseable {
    public static final String MIME_TYPE = "application/x-mpegURL";
    public static final String CAST_SEGMENT_FORMAT = "fmp4";

    private final ServerSocket server;
    private final InetAddress peer;
    /**
     * Random per-instance prefix; a target that does not start with it gets 404, so URLs built for
     * another instance never resolve here.
     */
    private final String path = "/master/" + UUID.randomUUID();
    private final int rate;
    private final boolean vod;
    private final boolean castStartup;
    private final byte[] initialization;
    /**
     * Finished segments keyed by sequence number, which is both the N in seg/N.m4s and the
     * playlist media sequence; frame() trims the map to the 18 newest entries.
     */
    private final TreeMap<Long, Segment> segments = new TreeMap<>();
    private final List<byte[]> current = new ArrayList<>();
    /**
     * sampleStart counts the samples in all finished segments, so it is the start of the segment
     * now being built; frames counts the entries in current.
     */
    private long sampleStart, sequence;
    private int frames;
    private volatile boolean running = true;
    private volatile byte[] artwork;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private final ExecutorService acceptor = Executors.newSingleThreadExecutor();
    /**
     * Two to four workers with room for eight queued connections; beyond that execute throws and
     * the acceptor closes the socket without a response.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(2, 4,
            10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
    private final long createdNanos = System.nanoTime();
    private final ArrayDeque<String> events = new ArrayDeque<>();
    public final AtomicLong generatedFrames = new AtomicLong();
    public final AtomicLong generatedSegments = new AtomicLong();
    public final WifiAudioPriority audioPriority = new WifiAudioPriority();
    public final AtomicLong failedRequests = new AtomicLong();
    public final AtomicLong bytesSent = new AtomicLong();
    public final AtomicLong mediaBytesSent = new AtomicLong();
    public final AtomicLong manifestRequests = new AtomicLong();
    public final AtomicLong initRequests = new AtomicLong();
    public final AtomicLong segmentRequests = new AtomicLong();
    /**
     * firstMediaWriteNanos stays 0 until the first segment body is fully written, and
     * diagnostics() prints 0 as "none".
     */
    public volatile long lastWriteNanos, firstMediaWriteNanos;
    public volatile int peak;

    /**
     * Keeps at most 100 lines, dropping the oldest, each stamped with seconds since construction
     * to three decimals.
     */
    private synchronized void event(String message) {
        if (events.size() >= 100) events.removeFirst();
        events.addLast(String.format(Locale.ROOT, "%.3fs %s",
                (System.nanoTime() - createdNanos) / 1_000_000_000.0, message));
    }

    public synchronized String diagnostics() {
        return "GENERATED frames " + generatedFrames.get() + " / segments "
                + generatedSegments.get() + " · HTTP errors "
                + failedRequests.get() + " · startup="
                + (castStartup ? "CAST_16S_RESERVE_OFFSET_MINUS12_WINDOW24" : "LEGACY")
                + "\nFirst media write: "
                + (firstMediaWriteNanos == 0 ? "none"
                : String.format(Locale.ROOT, "%.3fs",
                (firstMediaWriteNanos - createdNanos) / 1_000_000_000.0))
                + "\n"
                + String.join("\n", events);
    }

    /**
     * Returns copies of the init data, playlist and segments; the playlist is added only when a
     * segment exists because manifest() reads the first key of the visible map, which throws on an
     * empty map.
     */
    public synchronized Map<String, byte[]> snapshot() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("init.mp4", initialization.clone());
        if (!segments.isEmpty()) files.put("live.m3u8", manifest());
        for (Map.Entry<Long, Segment> entry : segments.entrySet()) {
            files.put("seg/" + entry.getKey() + ".m4s", entry.getValue().data.clone());
        }
        return files;
    }

    public WifiHlsHub(InetAddress bindAddress, InetAddress allowedPeer, int sampleRate)
            throws IOException {
        this(bindAddress, allowedPeer, sampleRate, false, false);
    }

    public WifiHlsHub(InetAddress bindAddress, InetAddress allowedPeer, int sampleRate,
                      boolean completeProgram) throws IOException {
        this(bindAddress, allowedPeer, sampleRate, completeProgram, false);
    }

    public static WifiHlsHub forCast(
            InetAddress bindAddress, InetAddress allowedPeer, int sampleRate)
            throws IOException {
        return new WifiHlsHub(bindAddress, allowedPeer, sampleRate, false, true);
    }

    /**
     * finiteProgram makes a VOD playlist of the first three segments; castReserve widens the live
     * playlist to 12 segments, requires 8 before serving and adds a start offset.
     */
    private WifiHlsHub(InetAddress bindAddress, InetAddress allowedPeer,
                       int sampleRate, boolean finiteProgram, boolean castReserve)
            throws IOException {
        if (sampleRate != 44_100 && sampleRate != 48_000)
            throw new IllegalArgumentException("Unsupported AAC rate");
        castStartup = castReserve;
        peer = allowedPeer;
        rate = sampleRate;
        vod = finiteProgram;
        initialization = WifiAacMp4Muxer.initialization(rate);
        // Port 0 takes a free ephemeral port, which url() reads back; the backlog holds 8 pending
        // connections.
        server = new ServerSocket(0, 8, bindAddress);
        acceptor.execute(() -> {
            while (running) {
                try {
                    Socket s = server.accept();
                    // Connections from any address other than the allowed peer are closed before
                    // anything is read from them.
                    if (!peer.equals(s.getInetAddress())) {
                        event("REJECT peer " + s.getInetAddress().getHostAddress()
                                + " expected " + peer.getHostAddress());
                        failedRequests.incrementAndGet();
                        s.close();
                        continue;
                    }
                    sockets.add(s);
                    try {
                        clients.execute(() -> serve(s));
                    } catch (RejectedExecutionException exception) {
                        event("REJECT HTTP worker queue full");
                        failedRequests.incrementAndGet();
                        sockets.remove(s);
                        s.close();
                    }
                } catch (IOException exception) {
                    // accept() fails once close() has closed the server socket, and running is
                    // then already false; any other accept failure shuts the whole hub down, which
                    // also ends this loop.
                    if (running) close();
                }
            }
        });
    }

    /**
     * Clients start at master.m3u8, whose single variant line refers to live.m3u8 relative to this
     * path.
     */
    public String url() {
        return "http://" + server.getInetAddress().getHostAddress() + ":"
                + server.getLocalPort() + path + "/master.m3u8";
    }

    /**
     * Accepts 1 byte to 2 MiB and stores a copy, so later changes to the caller's array are not
     * served.
     */
    public void setArtwork(byte[] png) {
        if (png == null || png.length == 0 || png.length > 2_097_152)
            throw new IllegalArgumentException("Invalid artwork size");
        artwork = png.clone();
    }

    public String artworkUrl() {
        return url().replace("/master.m3u8", "/logo.png");
    }

    public int clientCount() {
        return sockets.size();
    }

    /**
     * Three segments is the threshold for serving a VOD playlist and, in VOD mode, the point where
     * frame() stops accepting input.
     */
    public synchronized boolean ready() {
        return segments.size() >= 3;
    }

    /**
     * Always false for VOD; otherwise cast mode needs 8 segments, about 16 seconds, and legacy
     * live needs 5.
     */
    public synchronized boolean castReady() {
        return !vod && segments.size() >= (castStartup ? 8 : 5);
    }

    /** Current LIVE edge minus the reserve represented by the four newest parts. */
    public synchronized long castStartPositionMs() {
        if (!castReady()) throw new IllegalStateException("Cast LIVE reserve not ready");
        // At 48 kHz each segment holds 96256 samples, so with sampleStart at 770048 after 8
        // segments the four newest subtract 385024, giving 385024 * 1000 / 48000 = 8021 ms.
        long samples = sampleStart;
        int newest = 0;
        for (Segment segment : segments.descendingMap().values()) {
            samples -= Math.round(segment.duration * rate);
            if (++newest == 4) break;
        }
        return samples * 1_000L / rate;
    }

    public synchronized void frame(byte[] frame, long pts) throws IOException {
        // After a VOD hub reaches three segments, further frames are silently ignored.
        if (!running || (vod && ready())) return;
        // 0x1ff8 plus the 7-byte ADTS header is 0x1FFF, the largest length the 13-bit ADTS field
        // holds.
        if (frame.length == 0 || frame.length > 0x1ff8)
            throw new IOException("Invalid AAC frame");
        current.add(frame.clone());
        frames++;
        generatedFrames.incrementAndGet();
        // A segment closes on the first frame that reaches two seconds: at 48 kHz that is 94
        // frames (about 2.005 s), at 44.1 kHz 87 frames (about 2.020 s), both under the playlist's
        // target duration of 3.
        if (frames * 1024.0 / rate >= 2) {
            // The muxer gets sequence + 1 while the map key and URL number stay at sequence; once
            // inserted, the oldest entries beyond 18 are evicted, so their URLs return 404.
            segments.put(sequence, new Segment(WifiAacMp4Muxer.fragment(
                    sequence + 1, sampleStart, current), frames * 1024.0 / rate));
            generatedSegments.incrementAndGet();
            sequence++;
            sampleStart += frames * 1024L;
            current.clear();
            frames = 0;
            while (segments.size() > 18) segments.pollFirstEntry();
        }
    }

    /**
     * Builds only the 7-byte header, not a full frame; the 13-bit length counts header plus
     * payload, and the sampling index is 3 for 48000 and 4 for any other rate.
     */
    public static byte[] adts(int length, int rate) {
        int total = length + 7, index = rate == 48_000 ? 3 : 4;
        return new byte[]{(byte) 0xff, (byte) 0xf1,
                (byte) (0x40 | index << 2),
                (byte) (0x80 | (total >> 11 & 3)),
                (byte) (total >> 3), (byte) ((total & 7) << 5 | 0x1f),
                (byte) 0xfc};
    }

    /**
     * Live playlists show the newest keep segments: with keys 0..17 and keep 12 the tail starts at
     * 17 - 12 + 1 = 6, so the media sequence is 6; VOD lists every stored segment.
     */
    private synchronized byte[] manifest() {
        int keep = castStartup ? 12 : 6;
        NavigableMap<Long, Segment> visible = segments;
        if (!vod && segments.size() > keep)
            visible = segments.tailMap(segments.lastKey() - keep + 1, true);
        StringBuilder manifest = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n"
                + "#EXT-X-TARGETDURATION:3\n#EXT-X-MEDIA-SEQUENCE:"
                + visible.firstKey() + "\n#EXT-X-MAP:URI=\"init.mp4\"\n");
        // The start offset asks the player to begin 12 seconds behind the live edge, inside the
        // 24-second window of 12 segments.
        if (castStartup) manifest.append("#EXT-X-START:TIME-OFFSET=-12.000,PRECISE=NO\n");
        if (vod) manifest.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (Map.Entry<Long, Segment> entry : visible.entrySet()) {
            manifest.append(String.format(Locale.ROOT,
                    "#EXTINF:%.6f,\nseg/%d.m4s\n", entry.getValue().duration, entry.getKey()));
        }
        if (vod) manifest.append("#EXT-X-ENDLIST\n");
        return manifest.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Handles exactly one request per connection and always closes the socket through
     * try-with-resources.
     */
    private void serve(Socket client) {
        String requestSummary = "incomplete request";
        try (client) {
            // A client that stops sending for five seconds gets SocketTimeoutException, counted as
            // a failed request below.
            client.setSoTimeout(5_000);
            client.setTcpNoDelay(true);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    client.getInputStream(), StandardCharsets.US_ASCII));
            String requestLine = reader.readLine();
            if (requestLine == null) return;
            String[] request = requestLine.split(" ");
            // Header size is measured in characters of each line without its terminator, starting
            // from the request line.
            int headerBytes = requestLine.length();
            // Requests whose headers exceed the limit are dropped without a response.
            boolean complete = false;
            do {
                String header = reader.readLine();
                if (header == null || header.isEmpty()) {
                    complete = true;
                    break;
                }
                headerBytes += header.length();
            } while (headerBytes <= 8_192);
            // A request line that does not split into exactly three space-separated parts is
            // dropped with no response.
            if (!complete || request.length != 3) return;
            String method = request[0], target = request[1];
            requestSummary = method + " " + target + " peer="
                    + client.getInetAddress().getHostAddress() + ":"
                    + client.getPort();
            event("REQUESTED " + requestSummary);
            byte[] body = new byte[0];
            String mime = "text/plain";
            int status = 404;
            // CORS preflight for any target under the prefix gets 204 with the CORS headers and an
            // empty body.
            if (target.startsWith(path + "/") && method.equals("OPTIONS")) {
                status = 204;
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (target.equals(path + "/live.m3u8")
                        || target.equals(path + "/master.m3u8")) {
                    // Readiness and playlist text are taken under the same lock, so they describe
                    // one consistent segment set.
                    synchronized (this) {
                        // Non-VOD hubs answer 503 until castReady(), so even a non-cast live hub
                        // needs 5 segments before any playlist is served.
                        if (vod ? ready() : castReady()) {
                            status = 200;
                            mime = MIME_TYPE;
                            body = target.equals(path + "/master.m3u8")
                                    ? ("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-STREAM-INF:"
                                        + "BANDWIDTH=512000,CODECS=\"mp4a.40.2\"\nlive.m3u8\n")
                                        .getBytes(StandardCharsets.UTF_8)
                                    : manifest();
                        } else status = 503;
                    }
                } else if (target.equals(path + "/logo.png")) {
                    // The volatile field is read once so a concurrent setArtwork cannot swap the
                    // array between the check and the use.
                    byte[] logo = artwork;
                    if (logo != null) {
                        status = 200;
                        mime = "image/png";
                        body = logo;
                    }
                } else if (target.equals(path + "/init.mp4")) {
                    status = 200;
                    mime = "audio/mp4";
                    body = initialization;
                } else if (target.startsWith(path + "/seg/") && target.endsWith(".m4s")) {
                    try {
                        // For ".../seg/42.m4s" the text between the prefix and the extension
                        // parses to 42; non-numeric text leaves the status at 404.
                        long number = Long.parseLong(target.substring((path + "/seg/").length(),
                                target.length() - 4));
                        // Only the array reference is taken under the lock; writing happens
                        // outside it, so a slow client does not hold up frame().
                        synchronized (this) {
                            Segment file = segments.get(number);
                            if (file != null) {
                                status = 200;
                                mime = "audio/mp4";
                                body = file.data;
                            }
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            // Every response closes the connection and carries permissive CORS headers; HEAD gets
            // the same Content-Length as GET.
            String response = "HTTP/1.1 " + status + " " + (status == 200 ? "OK"
                    : status == 204 ? "No Content"
                    : status == 503 ? "Service Unavailable" : "Not Found")
                    + "\r\nContent-Type: " + mime + "\r\nContent-Length: "
                    + body.length + "\r\nCache-Control: no-store\r\n"
                    + "Connection: close\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n"
                    + "Access-Control-Allow-Headers: Range, Content-Type, "
                    + "Accept-Encoding\r\n"
                    + "Access-Control-Expose-Headers: Content-Length, "
                    + "Content-Range, Accept-Ranges\r\n"
                    + "Access-Control-Allow-Private-Network: true\r\n\r\n";
            event("RESPONSE " + requestSummary + " status=" + status
                    + " MIME=" + mime + " length=" + body.length);
            if (status >= 400) failedRequests.incrementAndGet();
            // Called only for successful GET responses carrying init or segment data, before the
            // body is written.
            if (method.equals("GET") && status == 200 && mime.equals("audio/mp4"))
                audioPriority.mark(client);
            OutputStream output = client.getOutputStream();
            output.write(response.getBytes(StandardCharsets.US_ASCII));
            // HEAD responses and every non-200 status send headers only.
            if (method.equals("GET") && status == 200) {
                int offset = 0;
                try {
                    while (offset < body.length) {
                        // Writes in 4096-byte pieces and adds each to bytesSent, so a transfer
                        // that breaks midway still counts the bytes already written.
                        int portion = Math.min(4096, body.length - offset);
                        output.write(body, offset, portion);
                        offset += portion;
                        bytesSent.addAndGet(portion);
                    }
                    output.flush();
                } finally {
                    event("DELIVERED " + requestSummary + " bytes="
                            + offset + "/" + body.length
                            + " (socket writes; not decode proof)");
                }
                lastWriteNanos = System.nanoTime();
                // Requests for both master.m3u8 and live.m3u8 count as manifest requests.
                if (target.endsWith(".m3u8")) manifestRequests.incrementAndGet();
                else if (target.endsWith("/init.mp4")) initRequests.incrementAndGet();
                else if (target.endsWith(".m4s")) {
                    segmentRequests.incrementAndGet();
                    mediaBytesSent.addAndGet(body.length);
                    // Set only on the first completed segment write, so it marks when media
                    // delivery began.
                    if (firstMediaWriteNanos == 0)
                        firstMediaWriteNanos = System.nanoTime();
                }
            } else output.flush();
        } catch (IOException exception) {
            failedRequests.incrementAndGet();
            event("HTTP ERROR " + requestSummary + " " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage());
        } finally {
            // Runs on every exit path, including early returns, so clientCount() drops once the
            // socket closes.
            sockets.remove(client);
        }
    }

    @Override
    public void close() {
        // Cleared first so the accept failure caused by closing the server socket does not call
        // close() again.
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        // Open sockets were closed above so blocked reads and writes fail, and shutdownNow then
        // interrupts the worker and acceptor threads.
        clients.shutdownNow();
        acceptor.shutdownNow();
    }

    /**
     * Holds one muxed fragment and its duration in seconds, used for EXTINF lines and
     * castStartPositionMs().
     */
    private static final class Segment {
        final byte[] data;
        final double duration;
        Segment(byte[] data, double duration) {
            this.data = data;
            this.duration = duration;
        }
    }
}
