/*
 * Tests NMPVideoView and NMPMediaPlayer against the HLS set from TestStreams: preparing and
 * playing to completion, synchronous create, the volume mapping, pause, resume, seek clamping,
 * track selection, statistics, engine settings and error reporting. setUp records every listener
 * callback as a string in mEvents, so assertions check event content and order, such as "size
 * 1280x720". openAndPrepare returns on either prepared or an error, so each test checks mEvents
 * itself. Time moves only through idleFor and looper idling.
 */
package dorsafen.nmp.sdk;

import static dorsafen.nmp.sdk.TestStreams.idleFor;
import static dorsafen.nmp.sdk.TestStreams.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.MediaController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import dorsafen.nmp.sdk.engine.NativeEngine;
import dorsafen.nmp.sdk.statistics.IPlaybackStatisticsListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;
import dorsafen.nmp.sdk.statistics.PlaybackStatistics;
import dorsafen.nmp.sdk.statistics.RenderingStatistics;

@RunWith(RobolectricTestRunner.class)
public class NMPVideoViewTest {
    private TestStreams mStreams;
    private Activity mActivity;
    private NMPVideoView mView;
    /**
     * Listener callbacks in arrival order, as "prepared", "seek", "size WxH", "info w,e" or "error
     * w,e".
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mStreams = new TestStreams().hls();
        mView = TestStreams.showVideoView();
        mActivity = (Activity) mView.getContext();
        mView.setOnPreparedListener(mp -> mEvents.add("prepared"));
        mView.setOnCompletionListener(mp -> mEvents.add("completion"));
        mView.setOnErrorListener((mp, what, extra) -> mEvents.add("error " + what + "," + extra));
        mView.setOnVideoSizeChangedListener((mp, w, h) -> mEvents.add("size " + w + "x" + h));
        mView.setOnSeekCompleteListener(mp -> mEvents.add("seek"));
        mView.setOnInfoListener((mp, what, extra) -> mEvents.add("info " + what + "," + extra));
    }

    @After
    public void tearDown() {
        mView.stopPlayback();
        mStreams.close();
    }

    /**
     * Waits until either prepared or any error has been recorded; it does not fail on an error
     * itself.
     */
    private void openAndPrepare(String path) {
        mView.setVideoPath(path);
        waitFor(() -> mEvents.contains("prepared") || mEvents.stream().anyMatch(e -> e.startsWith("error")));
    }

    @Test
    public void playsMasterPlaylistToCompletion() {
        MediaController controller = new MediaController(mActivity);
        mView.setMediaController(controller);
        // Start before the path is set, so the view is expected to be playing once prepared.
        mView.start();
        openAndPrepare(mStreams.url("/hls/master.m3u8"));

        // Without limits the 600 kbit/s 1280x720 variant is picked.
        assertTrue(mEvents.contains("size 1280x720"));
        assertTrue(mView.isPlaying());
        // Three 4 s segments give 12000 ms.
        assertEquals(12000, mView.getDuration());
        assertTrue(controller.isEnabled() && controller.isShowing());
        assertTrue(mView.canPause() && mView.canSeekForward());
        assertEquals(100, mView.getBufferPercentage());
        NMPTrackInfo[] tracks = mView.getNMPTrackInfo();
        // Video first, the French audio at index 2 and the WebVTT subtitles last, at index 3.
        assertEquals(4, tracks.length);
        assertEquals(NMPTrackInfo.MEDIA_TRACK_TYPE_VIDEO, tracks[0].getTrackType());
        assertEquals("fra", tracks[2].getLanguage());
        assertEquals(NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, tracks[3].getTrackType());
        assertEquals(NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT, tracks[3].getEncodeType());

        // 6000 ms brings the position to the midpoint; the next 6000 reaches the 12000 ms end and
        // triggers completion.
        idleFor(6000);
        assertEquals(6000, mView.getCurrentPosition(), 50); // the shown controller's idling moves the clock
        assertFalse(mEvents.contains("completion"));
        idleFor(6000);
        assertTrue(mEvents.contains("completion"));
        assertFalse(mView.isPlaying());
    }

    @Test
    public void createPreparesSynchronously() {
        NMPMediaPlayer player = NMPMediaPlayer.create(mActivity, Uri.parse(mStreams.url("/hls/master.m3u8")));
        assertNotNull(player);
        assertEquals(12000, player.getDuration());
        AudioManager am = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume lands on the music stream: equal full gains give the maximum.
        player.setVolume(1f, 1f); // full gain on both channels
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Gains of 0.25 and 0.75 must give max / 2 with integer division, so a maximum of 15
        // expects 7.
        player.setVolume(0.25f, 0.75f);
        assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Gains far above 1 are capped at the maximum.
        player.setVolume(1000f, 1000f);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.release();
    }

    @Test
    public void pauseResumeSeekAndStop() {
        // Seek requested before any path: it must be applied once prepared, so the position starts
        // at 5000, and 1000 ms later it is 6000.
        mView.seekTo(5000); // while preparing: applied once prepared
        mView.start();
        openAndPrepare(mStreams.url("/hls/master.m3u8"));
        assertEquals(5000, mView.getCurrentPosition());
        idleFor(1000);
        assertEquals(6000, mView.getCurrentPosition());

        // Paused, the position holds at 6000; after resume, 1000 ms more gives 7000.
        mView.pause();
        assertFalse(mView.isPlaying());
        idleFor(1000);
        assertEquals(6000, mView.getCurrentPosition());
        mView.resume();
        assertTrue(mView.isPlaying());
        idleFor(1000);
        assertEquals(7000, mView.getCurrentPosition());

        // Drops the seek event from the earlier seek, so the check below proves a new one arrived.
        mEvents.remove("seek");
        // Targets are clamped to the range 0 to duration: -500 gives 0 and 60000 gives 12000.
        mView.seekTo(-500);
        assertEquals(0, mView.getCurrentPosition());
        mView.seekTo(60000);
        assertEquals(12000, mView.getCurrentPosition());
        // The seek callback arrives only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mEvents.contains("seek"));

        // After stopping, the view reports not playing and position 0.
        mView.stopPlayback();
        assertFalse(mView.isPlaying());
        assertEquals(0, mView.getCurrentPosition());
    }

    @Test
    public void selectAndDeselectEngineTrack() {
        openAndPrepare(mStreams.url("/hls/master.m3u8"));
        // Index 2 is the French audio; selecting it must set it active and report an info event
        // with values 802 and 1.
        mView.selectTrack(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mView.getNMPTrackInfo()[2].getActive());
        assertTrue(mEvents.contains("info 802,1"));

        mView.deselectTrack(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mView.getNMPTrackInfo()[2].getActive());
    }

    @Test
    public void statisticsAndProgramDate() {
        final int[] streamBitrateChanges = {0};
        // The listener is static, so it is cleared right after prepare to keep it from counting in
        // other tests.
        PlaybackStatistics.setPlaybackListener(new IPlaybackStatisticsListener() {
            @Override
            public void streamBitrateChanged() {
                streamBitrateChanges[0]++;
            }
        });
        openAndPrepare(mStreams.url("/hls/master.m3u8"));
        PlaybackStatistics.setPlaybackListener(null);

        // The two BANDWIDTH values of the master; the higher one is selected.
        assertArrayEquals(new int[] {300000, 600000}, NetworkStatistics.getAdaptiveStreaming().getAvailableBitrates());
        assertEquals(600000, NetworkStatistics.getAdaptiveStreaming().getSelectedBitrate());
        assertEquals(600000, PlaybackStatistics.getStreamBitrate());
        assertEquals(1, streamBitrateChanges[0]);
        assertEquals(mStreams.url("/hls/master.m3u8"), NetworkStatistics.getContentServer().getUrl());
        // The final URL is the selected variant playlist, while getUrl keeps the master URL.
        assertEquals(mStreams.url("/hls/high.m3u8"), NetworkStatistics.getContentServer().getFinalUrl());
        assertEquals("127.0.0.1", NetworkStatistics.getContentServer().getFinalIPAddress());
        // Bytes downloaded at prepare equal the master and high playlists together, so segments
        // are not expected yet.
        assertEquals(mStreams.get("/hls/master.m3u8").length + mStreams.get("/hls/high.m3u8").length,
                NetworkStatistics.getUsage().getBytesDownloaded());
        assertTrue(NetworkStatistics.getUsage().getDownloadBitrateAverage() > 0);
        assertEquals(12000, PlaybackStatistics.getBufferedDuration());
        // 30 fps from the high variant's FRAME-RATE attribute, with no frame drops.
        assertEquals(30, RenderingStatistics.getFramesPerSecond());
        assertEquals(0, RenderingStatistics.getFrameDrops());

        // At position 0 the date equals EXT-X-PROGRAM-DATE-TIME; after 2500 ms of play it has
        // moved on by 2500 ms.
        assertEquals(Instant.parse(TestStreams.PROGRAM_DATE), mView.getCurrentDate().toInstant());
        mView.start();
        idleFor(2500);
        assertEquals(Instant.parse(TestStreams.PROGRAM_DATE).plusMillis(2500), mView.getCurrentDate().toInstant());
    }

    @Test
    public void engineSettingsReachThePlayer() throws Exception {
        // A 400000 cap rules out the 600000 variant, leaving 640x360 at 25 fps and 300000.
        mView.setMaxBandwidth(400000);
        mView.setTrackDown(true);
        // The negative threshold must reach the engine as 0.
        mView.setTrackDownThreshold(-0.5f);
        // Of the three arguments, the engine's debugFlags must equal the second, 2.
        mView.setDebugLogs(1, 2, 3);
        openAndPrepare(mStreams.url("/hls/master.m3u8"));
        assertTrue(mEvents.contains("size 640x360"));
        assertEquals(300000, NetworkStatistics.getAdaptiveStreaming().getSelectedBitrate());
        assertEquals(25, RenderingStatistics.getFramesPerSecondNominal());

        Field player = NMPVideoView.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        NativeEngine.Player engine = Shadow.extract(player.get(mView));
        assertEquals(400000, engine.maxBandwidth);
        assertTrue(engine.trackDown);
        assertEquals(0f, engine.trackDownThreshold, 0f);
        assertEquals(2, engine.debugFlags);
    }

    @Test
    public void errorsReachTheApp() throws Exception {
        // A missing playlist must give error 1,-1004 and HTTP 404, and create must return null for
        // the same URL.
        openAndPrepare(mStreams.url("/hls/missing.m3u8"));
        assertTrue(mEvents.toString(), mEvents.contains("error 1,-1004"));
        assertEquals(404, NetworkStatistics.getHttpError());
        assertNull(NMPMediaPlayer.create(mActivity, Uri.parse(mStreams.url("/hls/missing.m3u8"))));

        mEvents.clear();
        // An empty path reports the same error at once, without a wait.
        mView.setVideoPath("");
        assertEquals("[error 1,-1004]", mEvents.toString());

        // a local stream outside the app's folders, with no storage permission
        File dir = Files.createTempDirectory("stream").toFile();
        Files.write(new File(dir, "index.m3u8").toPath(), TestStreams.media("seg").getBytes());
        mEvents.clear();
        mView.start();
        openAndPrepare("file://" + dir.getAbsolutePath() + "/index.m3u8");
        assertEquals("[prepared, error 1,-1004]", mEvents.toString());
        assertFalse(mView.isPlaying());
    }
}
