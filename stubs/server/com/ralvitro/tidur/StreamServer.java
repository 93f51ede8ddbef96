/*
 * A loopback HTTP server for tests, imitating an internet radio that serves a live WAV tone
 * stream, its SHOUTcast-style status page, playlists and a file.
 */
package com.ralvitro.tidur;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN: the internet radio / file server the screens' playlists point at, on loopback only.
 * Run it on its own with {@code java stubs/server/com/ralvitro/tidur/StreamServer.java [PORT]}
 * (default 8765, the port the screens' arrays name), or in-process from tests with
 * {@code StreamServer server = StreamServer.start(0)} (0 = a free port; {@link #url(String)}) and
 * {@code server.stop()}.
 *
 * <pre>
 * /files/tone.wav     a remote file: 1 s 440 Hz tone, 8 kHz 8-bit mono PCM WAV, audio/wav
 * /live               the live stream: audio/wav with icy-* headers; a WAV header, then tone
 *                     PCM paced in real time for at most LIVE_SECONDS
 * /7.html             SHOUTcast-style status page of the stream, text/html:
 *                     &lt;html&gt;&lt;body&gt;CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE&lt;/body&gt;&lt;/html&gt;
 *                     CURRENT = clients connected to a live path now, PEAK = most seen at once,
 *                     MAX = MAX_LISTENERS, UNIQUE = distinct client addresses, STATUS = 1,
 *                     BITRATE = 64 (kbit/s), SONG TITLE = {@link #songTitle()} (rotates every
 *                     ROTATION_SECONDS through TITLES)
 * /nostatus/live      the same stream, whose status page /nostatus/7.html is missing (404)
 * /badstatus/live     the same stream, whose status page /badstatus/7.html is garbage
 * /playlist.m3u       audio/x-mpegurl: the live stream (#EXTINF:-1) and the remote file, as
 *                     http://localhost:PORT/... URLs with this server's own port
 * /playlist.pls       audio/x-scpls: the same two entries (Length1=-1 for the live stream)
 * /page.html          an HTML page (text/html), not audio
 * anything else       404
 * </pre>
 * A stream's status page is its sibling "7.html" (the URL resolved against the stream's URL).
 */
public final class StreamServer {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 64;
    public static final int LIVE_SECONDS = 600;
    public static final int ROTATION_SECONDS = 20;
    public static final String[] TITLES = {"Tidur Radio - Evening Hum", "Tidur Radio - Slow Waves",
            "Tidur Radio - Night Air"};

    private static final int RATE = 8000;

    private final HttpServer http;
    private final long startMillis = System.currentTimeMillis();
    private final Set<String> uniqueAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    private StreamServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StreamServer");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on loopback; port 0 picks a free one. */
    public static StreamServer start(int port) throws IOException {
        return new StreamServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://localhost:PORT + path. */
    public String url(String path) {
        return "http://localhost:" + port() + path;
    }

    /** The title the stream is 'playing' now. */
    public String songTitle() {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        return TITLES[(int) (seconds / ROTATION_SECONDS % TITLES.length)];
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/files/tone.wav")) {
                send(ex, 200, "audio/wav", tone(RATE));
            } else if (path.equals("/live") || path.equals("/nostatus/live")
                    || path.equals("/badstatus/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", html(status()));
            } else if (path.equals("/badstatus/7.html")) {
                send(ex, 200, "text/html", html("?? status unavailable ##"));
            } else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", bytes("#EXTM3U\n#EXTINF:-1,Tidur Radio\n"
                        + url("/live") + "\n#EXTINF:1,Tone\n" + url("/files/tone.wav") + "\n"));
            } else if (path.equals("/playlist.pls")) {
                send(ex, 200, "audio/x-scpls", bytes("[playlist]\nFile1=" + url("/live")
                        + "\nTitle1=Tidur Radio\nLength1=-1\nFile2=" + url("/files/tone.wav")
                        + "\nTitle2=Tone\nLength2=1\nNumberOfEntries=2\nVersion=2\n"));
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html", html("<h1>Tidur</h1><p>Not audio.</p>"));
            } else {
                send(ex, 404, "text/html", html("404 Not Found"));
            }
        } finally {
            ex.close();
        }
    }

    private synchronized String status() {
        // STATUS is always 1 here; a SHOUTcast server reports 0 while no source is connected. SONG
        // TITLE comes from a clock over TITLES, whereas SHOUTcast reports the title sent by the
        // stream's source.
        return currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueAddresses.size() + "," + BITRATE + "," + songTitle();
    }

    private void live(HttpExchange ex) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueAddresses.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.getResponseHeaders().set("icy-name", "Tidur Radio");
            ex.getResponseHeaders().set("icy-genre", "Ambient");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            ex.getResponseHeaders().set("icy-pub", "0");
            ex.getResponseHeaders().set("icy-url", url("/page.html"));
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            // Replies with an HTTP 200 status line and never interleaves icy metadata into the
            // audio, even when the client asks for it; a SHOUTcast v1 server answers with an ICY
            // 200 OK status line and, on request, inserts metadata blocks.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] second = tone(RATE);
            out.write(second, 0, 44);   // the header (its sizes say one second; players read on)
            for (int quarter = 0; quarter < LIVE_SECONDS * 4; quarter++) {
                out.write(second, 44 + (quarter % 4) * RATE / 4, RATE / 4);
                out.flush();
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** A PCM WAV of `samples` samples of a 440 Hz sine, 8 kHz 8-bit mono. */
    private static byte[] tone(int samples) {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write('R'); wav.write('I'); wav.write('F'); wav.write('F');
        le(wav, 36 + samples, 4);
        for (char c : "WAVEfmt ".toCharArray()) {
            wav.write(c);
        }
        le(wav, 16, 4); le(wav, 1, 2); le(wav, 1, 2); le(wav, RATE, 4); le(wav, RATE, 4);
        le(wav, 1, 2); le(wav, 8, 2);
        wav.write('d'); wav.write('a'); wav.write('t'); wav.write('a');
        le(wav, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav.write((int) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        return wav.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] html(String body) {
        return bytes("<html><body>" + body + "</body></html>");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StreamServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("StreamServer on " + server.url("/") + " (Ctrl-C stops it)");
    }
}
