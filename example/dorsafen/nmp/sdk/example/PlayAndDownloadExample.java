/*
 * Runs the SDK end to end under Robolectric. An in-process HTTP server holds a three-segment HLS
 * stream and an SRT file; the stream's master playlist plays in an NMPVideoView while each caption
 * change is printed, then the same URL is handed to DownloadManager and the code waits until the
 * download succeeds. Nothing moves unless the main looper is idled, so runUntil and the playback
 * loop drive every step. Listener results come back through one-element arrays and the mDownload
 * field, which those waits poll.
 */
package dorsafen.nmp.sdk.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dorsafen.nmp.sdk.NMPSDK;
import dorsafen.nmp.sdk.NMPTrackInfo;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.download.Download;
import dorsafen.nmp.sdk.download.DownloadManager;
import dorsafen.nmp.sdk.download.DownloadState;
import dorsafen.nmp.sdk.download.IDownloadListener;

/**
 * The README's example: an app plays a small HLS stream with an SRT subtitle in NMPVideoView,
 * then downloads the stream with DownloadManager. It serves the stream itself on 127.0.0.1 and
 * runs under Robolectric with the engine stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayAndDownloadExample {
    /**
     * Request path to response body; filled in serve before the server starts and read by the
     * server's handler for every request.
     */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /**
     * Latest Download seen by onDownloadStateChange; stays null until the first state change,
     * which is why the prepared wait checks null first.
     */
    private Download mDownload;

    /**
     * Builds a six-second VOD stream from three 2 s segments of 2048 zero bytes, plus a
     * one-variant master and an SRT file, then starts the server on a free port and returns it.
     */
    private HttpServer serve() throws Exception {
        String media = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n";
        for (int i = 0; i < 3; i++) {
            // For i = 0 this appends "#EXTINF:2.0,\nseg0.ts\n", and the matching body is stored
            // under /stream/seg0.ts.
            media += "#EXTINF:2.0,\nseg" + i + ".ts\n";
            mFiles.put("/stream/seg" + i + ".ts", new byte[2048]);
        }
        // EXT-X-ENDLIST marks the segment list as complete, so the stream has a fixed end and
        // playback can complete.
        mFiles.put("/stream/video.m3u8", (media + "#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8));
        // The variant URI is relative, so it resolves against /stream/ to /stream/video.m3u8.
        mFiles.put("/stream/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\n"
                + "video.m3u8\n").getBytes(StandardCharsets.UTF_8));
        // Two cues, at 1.0 to 2.5 s and 3.5 to 5.0 s; the playback loop prints the caption each
        // time the shown text changes.
        mFiles.put("/stream/eng.srt", ("1\n00:00:01,000 --> 00:00:02,500\nHello from the SDK\n\n"
                + "2\n00:00:03,500 --> 00:00:05,000\nGoodbye\n").getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port; run reads it back through getAddress to build
        // the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = mFiles.get(exchange.getRequestURI().getPath());
            // An unknown path gets 404 with length -1, which sends no body; a known one gets 200
            // and its exact length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange on both branches, including the 404 one, which writes
            // no body.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Lets the app's main thread run, advancing its clock by the step, until the condition holds. */
    private static void runUntil(BooleanSupplier condition, long stepMillis) throws InterruptedException {
        // At most 2000 rounds: each idles the main looper for stepMillis and then sleeps 5 ms of
        // real time so the server and other threads can progress, giving at least about 10 s
        // before the assertion fails.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            Thread.sleep(5);
        }
        // Fails the run with an AssertionError if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins, depth first, the text of every TextView under the view, visible or not; for a group
     * holding TextViews "a" and "b" it returns "ab", and "" when none are present.
     */
    private static String caption(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        // The instanceof test sits in the loop condition, so a view that is neither text nor group
        // yields "" without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text += caption(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void run() throws Exception {
        HttpServer server = serve();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream/";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is loaded with the activity before any player view or download manager is
        // created.
        NMPSDK.load(activity);
        System.out.println("NMP SDK " + NMPSDK.getSdkVersion());

        // Play the stream in a view
        NMPVideoView view = new NMPVideoView(activity);
        activity.setContentView(view);
        // One-element arrays because lambdas may only capture effectively final locals but need to
        // set a flag.
        final boolean[] prepared = {false}, completed = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setOnCompletionListener(mp -> completed[0] = true);
        view.setVideoPath(base + "master.m3u8");
        // A step of 0 runs only work already due, without moving the simulated clock.
        runUntil(() -> prepared[0], 0);
        System.out.println("prepared: " + view.getDuration() + " ms, " + view.getNMPTrackInfo().length + " tracks");

        // Side-load an SRT subtitle and select it
        view.addSubtitleSource(base + "eng.srt", "application/x-subrip", "eng");
        // The side-loaded subtitle appears asynchronously; the wait expects a list of three tracks
        // and then takes the last entry, index 2.
        runUntil(() -> view.getNMPTrackInfo().length == 3, 0);
        NMPTrackInfo subtitle = view.getNMPTrackInfo()[2];
        System.out.println("subtitle track: " + subtitle.getLanguage());
        view.selectTrack(2);

        // Playback starts only after the subtitle track is selected, so its cues are rendered from
        // the beginning.
        view.start();
        System.out.println("playing: " + view.isPlaying());
        String shown = "";
        // Each round moves the clock 100 ms; nothing bounds the loop except the completion
        // callback.
        while (!completed[0]) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!caption(view).equals(shown)) {
                shown = caption(view);
                System.out.println(view.getCurrentPosition() + " ms caption: \"" + shown + "\"");
            }
        }
        System.out.println("completed at " + view.getCurrentPosition() + " ms");
        view.stopPlayback();

        // Download the same stream
        DownloadManager manager = new DownloadManager(activity);
        manager.setStorage(activity.getExternalFilesDir(null).getAbsolutePath());
        manager.registerDownloadStateListener(new IDownloadListener() {
            public void onDownloadAdded(Download download) {
                System.out.println("download added: " + download.getUUID());
            }

            // Every state change replaces mDownload, so the waits below always see the newest
            // state.
            public void onDownloadStateChange(Download download) {
                System.out.println("download " + download.getState());
                mDownload = download;
            }

            public void onDownloadRemoved(String downloadId) {
            }

            public void onDownloadProgress(Download download) {
                // Prints the first media info's downloaded segment count over the asset's total,
                // for example 2/3 segments.
                System.out.println("download progress: " + download.getAsset().getMediaInfo()[0].getNumberOfSegmentsDownloaded()
                        + "/" + download.getAsset().getNumberOfSegments() + " segments");
            }
        });
        // The returned UUID names this download for startDownload and for getDownloadByUUID below.
        String uuid = manager.registerDownload(base + "master.m3u8");
        runUntil(() -> mDownload != null && mDownload.getState() == DownloadState.STATE_PREPARED, 0);
        // Only valid once prepared: the asset's media info is read for the bitrate to fetch, and
        // this master lists one variant.
        manager.startDownload(uuid, mDownload.getAsset().getMediaInfo()[0].getBitrate());
        runUntil(() -> mDownload.getState() == DownloadState.STATE_SUCCESSFUL, 0);
        System.out.println("offline: " + manager.getDownloadByUUID(uuid).getlocalURI());
        // Stops the server at once, with no grace delay, after the download result has been read.
        server.stop(0);
    }
}
