/*
 * Test fixture that serves in-memory files over HTTP on the loopback address and offers
 * main-looper helpers. Bodies are registered by path with put, one at a time or through the hls
 * and downloads presets, and handle answers GET, HEAD and single byte-range requests from that map
 * after an optional delay. The server starts in the constructor and must be stopped with close.
 * waitFor mixes looper idling with short real sleeps so network threads can finish, while idleFor
 * only advances the simulated clock.
 */
package dorsafen.nmp.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Serves test streams on 127.0.0.1 (ephemeral port); a path it does not hold answers 404. */
public class TestStreams implements AutoCloseable {
    public static final String PROGRAM_DATE = "2026-01-01T00:00:00.000Z";
    public static final String CONTENT_ID = "movie42";

    private final HttpServer mServer;
    /**
     * Concurrent map because server threads read it while the test thread may still put.
     */
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    /**
     * Delay in milliseconds applied to every request; volatile so server threads see changes made
     * by the test.
     */
    public volatile int latency = 0;

    public TestStreams() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Replaces any body already at the path and returns this so calls chain.
     */
    public TestStreams put(String path, byte[] body) {
        mFiles.put(path, body);
        return this;
    }

    public TestStreams put(String path, String body) {
        return put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] get(String path) {
        return mFiles.get(path);
    }

    /**
     * The path must begin with "/"; the port is the one the system chose at construction.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** A VOD media playlist of three 4 s segments under the folder. */
    public static String media(String folder) {
        // Carries a program date and an AES-128 key line with a relative URI and a content id
        // query; segment URIs are relative too, so folder "low" inside /hls/low.m3u8 gives
        // /hls/low/s0.ts.
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PROGRAM-DATE-TIME:" + PROGRAM_DATE + "\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin?contentID=" + CONTENT_ID + "\"\n"
                + "#EXTINF:4.0,\n" + folder + "/s0.ts\n#EXTINF:4.0,\n" + folder + "/s1.ts\n"
                + "#EXTINF:4.0,\n" + folder + "/s2.ts\n#EXT-X-ENDLIST\n";
    }

    /**
     * /hls/master.m3u8: 300 kbit/s 640x360 at 25 fps and 600 kbit/s 1280x720 at 30 fps, an
     * alternate French audio and English subtitles; every playlist lasts 12 s.
     */
    public TestStreams hls() {
        put("/hls/master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"fra\",LANGUAGE=\"fra\",URI=\"audio_fra.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"eng\",LANGUAGE=\"eng\",URI=\"subs_eng.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360,FRAME-RATE=25.000,AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "low.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=600000,RESOLUTION=1280x720,FRAME-RATE=30.000,AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
                + "high.m3u8\n");
        // Each playlist gets three segments of 1000, 1001 and 1002 bytes filled with name length
        // plus index, so low's s1 is 1001 bytes of value 4.
        for (String name : new String[] {"low", "high", "audio_fra", "subs_eng"}) {
            put("/hls/" + name + ".m3u8", media(name));
            for (int i = 0; i < 3; i++) {
                byte[] segment = new byte[1000 + i];
                Arrays.fill(segment, (byte) (name.length() + i));
                put("/hls/" + name + "/s" + i + ".ts", segment);
            }
        }
        return this;
    }

    /**
     * /br/index.m3u8: a bare media playlist of three 1000-byte ranges of /br/bytes/all.ts;
     * /live/master.m3u8: a live stream; /mp4/movie.mp4: 600000 bytes.
     */
    public TestStreams downloads() {
        // The third range has no offset, so under HLS it continues after the previous one, at
        // bytes 2000 to 2999.
        put("/br/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:1000@0\nbytes/all.ts\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:1000@1000\nbytes/all.ts\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:1000\nbytes/all.ts\n#EXT-X-ENDLIST\n");
        byte[] all = new byte[3000];
        for (int i = 0; i < all.length; i++) {
            // Value i / 7 makes the ranges differ: byte 999 is 142 and byte 1000 is 142 too, but
            // byte 2000 is 285 truncated to a byte.
            all[i] = (byte) (i / 7);
        }
        put("/br/bytes/all.ts", all);
        put("/live/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=300000\nlive.m3u8\n");
        // The same media playlist without EXT-X-ENDLIST, which marks it as live.
        put("/live/live.m3u8", media("seg").replace("#EXT-X-ENDLIST\n", ""));
        byte[] mp4 = new byte[600000];
        for (int i = 0; i < mp4.length; i++) {
            // The pattern repeats every 251 bytes, so byte 251 is 0 again.
            mp4[i] = (byte) (i % 251);
        }
        return put("/mp4/movie.mp4", mp4);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(latency); // a network's latency
        } catch (InterruptedException e) {
            // An interrupt only restores the flag; the request is still answered.
            Thread.currentThread().interrupt();
        }
        byte[] body = mFiles.get(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // HEAD sends no body, so Content-Length is set by hand to the full size.
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            // For "bytes=1000-1999" on a 3000-byte body: from 1000 and to 1999, 1000 bytes with
            // status 206 and Content-Range "bytes 1000-1999/3000". An empty end, as in
            // "bytes=2000-", means to the last byte, and an end past the body is capped.
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            body = Arrays.copyOfRange(body, from, to + 1);
            status = 206;
        }
        // Status is 200 for a full body or 206 for a range, with the length of what is actually
        // sent.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time; after that the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle runs whatever was posted as the condition became true, before the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new NMPVideoView, shown in a started activity, with the SDK loaded. */
    public static NMPVideoView showVideoView() {
        // The activity is fully set up and the SDK loaded before the view is built and set as
        // content.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NMPSDK.load(activity);
        NMPVideoView view = new NMPVideoView(activity);
        activity.setContentView(view);
        return view;
    }

    public static void idleFor(long millis) {
        // Advances the simulated clock, running the tasks that fall due, with no real sleep, so
        // background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
