/*
 * Serves one in-memory media payload over plain HTTP/1.1 on an ephemeral port, answering only
 * connections from one address. A single acceptor thread filters peers and hands each socket to a
 * small bounded pool, where serve reads one request and handles GET, HEAD, OPTIONS and a single
 * byte range before closing the connection. The sockets set is shared by the acceptor, the workers
 * and close, so close can cut off transfers still in flight. The two public counters grow only
 * when a GET body has been written.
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
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Small bounded HTTP server that serves one probe media file to a single allowed client. */
public final class WifiProbeWav implements AutoCloseable {
    private final String path;
    private final String mime;
    private final byte[] wav;
    private final ServerSocket server;
    private final ExecutorService acceptor = Executors.newSingleThreadExecutor();
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(1, 2, 10L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(4));
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    public final AtomicLong requests = new AtomicLong(); public final AtomicLong bytesSent = new AtomicLong();

    public WifiProbeWav(InetAddress host, InetAddress allowed) throws IOException {
        this(host, allowed, tone(), "audio/wav", "wav");
    }

    public WifiProbeWav(InetAddress host, InetAddress allowed, byte[] media, String contentType, String extension)
            throws IOException {
        // The payload is capped at 2 MiB, so int offsets and lengths in serve cannot overflow.
        if (media.length == 0 || media.length > 2_097_152) {
            throw new IllegalArgumentException("Invalid probe size");
        }
        if (!((contentType.equals("audio/wav") && extension.equals("wav"))
                || (contentType.equals("audio/mp4") && extension.equals("m4a")))) {
            throw new IllegalArgumentException("Invalid probe type");
        }
        wav = media.clone(); mime = contentType;
        // A fresh random UUID in the path means each instance has its own URL, and requests for
        // any other path get 404.
        path = "/probe/" + UUID.randomUUID() + "/tone." + extension;
        // Port 0 lets the system pick a free port, and the backlog is 4, on the given local
        // address.
        server = new ServerSocket(0, 4, host);
        acceptor.execute(() -> {
            while (running) try {
                // Connections from any other address are closed at once without reading anything.
                Socket socket = server.accept(); if (!allowed.equals(socket.getInetAddress())) { socket.close(); continue; }
                // With two worker threads busy and four sockets queued, execute rejects, and the
                // extra connection is dropped rather than left open.
                sockets.add(socket); try { clients.execute(() -> serve(socket)); } catch (RejectedExecutionException ignored) { sockets.remove(socket); socket.close(); }
            } catch (IOException ignored) { if (running) close(); }
        });
    }

    public String url() { return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + path; }

    public static byte[] tone() {
        // Builds a canonical 44-byte WAV header followed by 144,000 frames of 16-bit stereo at 48
        // kHz: byte rate 192,000 and block align 4, so 576,000 data bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 144000 * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 576000).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        b.putInt(16).putShort((short)1).putShort((short)2).putInt(48_000).putInt(192_000)
                .putShort((short)4).putShort((short)16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(576_000);
        for (int i = 0; i < 144_000; i++) {
            // The amplitude ramps linearly over the first and last 1,440 frames (48,000 × 0.030)
            // and stays at full level between.
            double fade = Math.min(1.0, Math.min(i, 143_999 - i) / (48_000 * 0.030));
            short s = (short) Math.round(1_024 * fade * Math.sin(2_764.601535159018 * i / 48_000));
            b.putShort(s).putShort(s);
        }
        return b.array();
    }

    private void serve(Socket socket) {
        try (socket) {
            // A peer that stops sending for 3 seconds makes the read throw, which ends this worker
            // quietly.
            socket.setSoTimeout(3_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            String line = in.readLine(); if (line == null) return; String[] parts = line.split(" ");
            if (parts.length != 3) return; int length = line.length(); String range = null;
            // The request line and header lengths are summed, and more than 8,192 characters ends
            // the connection without a reply; only a Range header is kept, the last one winning.
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) { if ((length += h.length()) > 8192) return; if (h.toLowerCase(Locale.ROOT).startsWith("range:")) range = h.substring(6).trim(); }
            String method = parts[0]; boolean known = path.equals(parts[1]); int status = known ? 200 : 404, contentLength = 0, start = 0, end = wav.length - 1;
            if (known && !method.equals("GET") && !method.equals("HEAD") && !method.equals("OPTIONS")) status = 405;
            if (known && method.equals("OPTIONS")) status = 204;
            // Ranges are only looked at for a 200, which HEAD also gets, so HEAD with a range
            // reports 206 headers with no body.
            if (known && range != null && status == 200) try {
                if (!range.matches("bytes=[0-9]*-[0-9]*")) throw new IllegalArgumentException(); String[] r = range.substring(6)
                        .split("-", -1); if (r[0].isEmpty()) { long suffix = Long.parseLong(r[1]); if (suffix <= 0) throw new IllegalArgumentException();
                        // An open end, as in bytes=500-, keeps end at the last byte, and an end
                        // past the payload is clamped; a number too large to parse throws
                        // NumberFormatException, a subclass of IllegalArgumentException, so it
                        // also ends as 416.
                        start = (int)Math.max(0L, wav.length - suffix); } else { start = Integer.parseInt(r[0]); if (!r[1].isEmpty()) end = (int)Math.min(end, Long.parseLong(r[1])); }
                if (start < 0 || start >= wav.length || end < start) throw new IllegalArgumentException(); status = 206;
            } catch (IllegalArgumentException e) { status = 416; }
            // For 204, 404, 405 and 416 the body is empty, so Content-Length stays 0.
            if (status == 200 || status == 206) contentLength = end - start + 1; String reason = status == 200 ? "OK" : status == 206 ? "Partial Content"
                    : status == 204 ? "No Content" : status == 416 ? "Range Not Satisfiable" : status == 405 ? "Method Not Allowed" : "Not Found";
            String head = "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + mime + "\r\nContent-Length: " + contentLength + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\nCache-Control: no-store\r\nAccess-Control-Allow-Origin: *\r\nAccess-Control-Allow-Headers: Range, Content-Type\r\nAccess-Control-Expose-Headers: Content-Range, Content-Length, Accept-Ranges\r\nAccess-Control-Allow-Methods: GET, HEAD, OPTIONS\r\nAccess-Control-Allow-Private-Network: true\r\n"
                    + (status == 206 ? "Content-Range: bytes " + start + "-" + end + "/" + wav.length + "\r\n"
                    : status == 416 ? "Content-Range: bytes */" + wav.length + "\r\n" : "") + "\r\n";
            OutputStream out = socket.getOutputStream(); out.write(head.getBytes(StandardCharsets.US_ASCII));
            // Only GET sends the body, and only a GET that wrote its body is counted.
            if ((status == 200 || status == 206) && method.equals("GET")) { out.write(wav, start, contentLength); out.flush(); bytesSent.addAndGet(contentLength); requests.incrementAndGet(); }
            else out.flush();
        } catch (IOException ignored) { } finally { sockets.remove(socket); }
    }

    @Override public void close() {
        // Closing the server socket unblocks accept, and closing each tracked socket unblocks
        // workers stuck in reads or writes.
        running = false; try { server.close(); } catch (IOException ignored) { } for (Socket s : sockets) try { s.close(); } catch (IOException ignored) { }
        sockets.clear(); clients.shutdownNow(); acceptor.shutdownNow();
    }
}
