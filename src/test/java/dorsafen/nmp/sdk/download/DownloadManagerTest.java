/*
 * Drives DownloadManager end to end against TestStreams, a local server that serves HLS,
 * byte-range and MP4 content. The listener records each callback as a string in mEvents, and the
 * tests wait on those strings. The usual order is register a URL, wait for prepared or failed,
 * call startDownload with one of the asset's bitrates, wait for a final state, then read files
 * stored under storage/uuid/. setUp must register a listener and set storage before any
 * registration, since a manager lacking either returns no uuid. One test plays a finished download
 * through NMPVideoView on the engine stub.
 */
package dorsafen.nmp.sdk.download;

import static dorsafen.nmp.sdk.TestStreams.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorsafen.nmp.sdk.NMPSDK;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private TestStreams mStreams;
    private Context mContext;
    private DownloadManager mManager;
    private String mStorage;
    private final List<String> mEvents = new ArrayList<>();

    private final IDownloadListener mListener = new IDownloadListener() {
        @Override
        public void onDownloadAdded(Download download) {
            mEvents.add("added");
        }

        @Override
        public void onDownloadStateChange(Download download) {
            // A failure also records the error name, so tests compare strings such as
            // "STATE_FAILED ERROR_LIVE_CONTENT_NOT_SUPPORTED".
            mEvents.add(download.getState() + (download.getState() == DownloadState.STATE_FAILED ? " " + download.getError() : ""));
        }

        @Override
        public void onDownloadRemoved(String downloadId) {
            mEvents.add("removed");
        }

        @Override
        public void onDownloadProgress(Download download) {
            mEvents.add("progress");
        }
    };

    @Before
    public void setUp() throws Exception {
        // A real Activity from Robolectric, so that getExternalFilesDir and SharedPreferences
        // work.
        mContext = Robolectric.buildActivity(Activity.class).setup().get();
        mStreams = new TestStreams().hls().downloads();
        mManager = new DownloadManager(mContext);
        // The app's own external files folder, unlike the /tmp folder that badSourcesFail shows to
        // be refused.
        mStorage = mContext.getExternalFilesDir(null).getAbsolutePath();
        assertTrue(mManager.registerDownloadStateListener(mListener));
        assertTrue(mManager.setStorage(mStorage));
    }

    @After
    public void tearDown() {
        mStreams.close();
    }

    /**
     * Returns the uuid even for a source that fails, because it waits for either outcome;
     * badSourcesFail relies on this.
     */
    private String register(String path) {
        String uuid = mManager.registerDownload(mStreams.url(path));
        assertNotNull(uuid);
        waitFor(() -> mEvents.contains("STATE_PREPARED") || mEvents.stream().anyMatch(e -> e.startsWith("STATE_FAILED")));
        return uuid;
    }

    /**
     * Checks that the manager's own record agrees with the last event as well.
     */
    private void awaitState(String uuid, DownloadState state) {
        waitFor(() -> mEvents.contains(state.toString()));
        assertEquals(state, mManager.getDownloadByUUID(uuid).getState());
    }

    private byte[] stored(String uuid, String file) throws Exception {
        return Files.readAllBytes(new File(mStorage + "/" + uuid + "/" + file).toPath());
    }

    @Test
    public void registerPreparesMasterPlaylistWithItsVariants() {
        // The master playlist has variants at 300000 and 600000, listed by getMediaInfo in that
        // order.
        String uuid = register("/hls/master.m3u8");
        // Exactly one added event and one prepared event, with no progress before the download
        // starts.
        assertEquals(Arrays.asList("added", "STATE_PREPARED"), mEvents);
        Download download = mManager.getDownloadByUUID(uuid);
        MediaInfo[] medias = download.getAsset().getMediaInfo();
        assertEquals(300000, medias[0].getBitrate());
        assertEquals(600000, medias[1].getBitrate());
        assertEquals(TestStreams.CONTENT_ID, download.getAsset().getPRMContentID());
        assertEquals(3, download.getAsset().getNumberOfSegments());
    }

    @Test
    public void startDownloadsTheVariantAndPlaysOffline() throws Exception {
        String uuid = register("/hls/master.m3u8");
        // The bitrate must be one of the asset's variants;
        // startAndRegisterRefusedWithoutBitrateStorageOrListener shows that 450000 is refused.
        assertTrue(mManager.startDownload(uuid, 600000));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);
        assertTrue(mEvents.contains("progress"));

        // The stored index keeps only the chosen variant and points it at VIDEO_600000.m3u8.
        // Segment files are named by index and file name, as in 2_s2.ts, inside VIDEO_<bitrate>
        // and AUDIO_<group>_<n> folders.
        String index = new String(stored(uuid, "index.m3u8"));
        assertTrue(index.contains("VIDEO_600000.m3u8"));
        assertFalse(index.contains("BANDWIDTH=300000"));
        assertArrayEquals(mStreams.get("/hls/high/s2.ts"), stored(uuid, "VIDEO_600000/2_s2.ts"));
        assertArrayEquals(mStreams.get("/hls/audio_fra/s0.ts"), stored(uuid, "AUDIO_aud_0/0_s0.ts"));
        Download done = mManager.getDownloadByUUID(uuid);
        assertEquals("file://" + mStorage + "/" + uuid + "/index.m3u8", done.getlocalURI());

        // Plays the download through the engine stub. The local playlist lasts 12000 ms, and a
        // seek to 60000 is clamped to that end. The position then reads 12000 even while playing,
        // because the stub caps the clock at the duration.
        NMPSDK.load(mContext);
        NMPVideoView view = new NMPVideoView(mContext);
        final boolean[] prepared = {false};
        view.setOnPreparedListener(mp -> prepared[0] = true);
        view.setVideoPath(done.getlocalURI());
        view.start();
        waitFor(() -> prepared[0]);
        assertTrue(view.isPlaying());
        assertEquals(12000, view.getDuration());
        assertArrayEquals(new long[] {0, 12000}, view.getSeekableRangeInfo());
        view.seekTo(60000);
        assertEquals(12000, view.getCurrentPosition());
        view.stopPlayback();
    }

    @Test
    public void longerAudioTrackAndCaptionsWithoutUriAreDownloaded() throws Exception {
        // The closed captions have only an INSTREAM-ID and no URI, and the audio rendition has one
        // segment more than the video. Both are still downloaded: the fourth audio segment is
        // stored at index 3.
        mStreams.put("/hls/cc.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"cc1\",INSTREAM-ID=\"CC1\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"fra\",URI=\"audio4.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=300000,AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\nlow.m3u8\n");
        mStreams.put("/hls/audio4.m3u8", TestStreams.media("audio_fra")
                .replace("#EXT-X-ENDLIST", "#EXTINF:4.0,\naudio_fra/s3.ts\n#EXT-X-ENDLIST"));
        mStreams.put("/hls/audio_fra/s3.ts", new byte[] {1, 2, 3});
        String uuid = register("/hls/cc.m3u8");
        assertTrue(mManager.startDownload(uuid, 300000));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);
        assertArrayEquals(new byte[] {1, 2, 3}, stored(uuid, "AUDIO_aud_0/3_s3.ts"));
        assertArrayEquals(mStreams.get("/hls/low/s2.ts"), stored(uuid, "VIDEO_300000/2_s2.ts"));
    }

    @Test
    public void segmentNamesWithQueriesAndAByteRangeAtZero() throws Exception {
        // Segment URIs carry a query, and the third one is a 500-byte range at offset 0.
        mStreams.put("/q/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n"
                + "#EXTINF:4.0,\ns0.ts?token=1\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:1000@1000\nall.ts?token=1\n"
                + "#EXTINF:4.0,\n#EXT-X-BYTERANGE:500@0\nmovie.ts?token=1\n#EXT-X-ENDLIST\n");
        mStreams.put("/q/s0.ts", new byte[] {5}).put("/q/all.ts", mStreams.get("/br/bytes/all.ts"))
                .put("/q/movie.ts", mStreams.get("/mp4/movie.mp4"));
        String uuid = register("/q/index.m3u8");
        assertTrue(mManager.startDownload(uuid, 0));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);

        String dir = mStorage + "/" + uuid + "/";
        // The stored index is split on CRLF. Each file name must work both as a path and as a file
        // URI, which shows the query was dropped from stored names.
        for (String line : new String(stored(uuid, "index.m3u8")).split("\r\n")) {
            if (!line.startsWith("#")) { // each line names a stored file, as a path and as a URI
                assertTrue(line, new File(dir + line).exists() && new File(URI.create("file://" + dir + line).getPath()).exists());
            }
        }
        // A range at offset 0 is applied: only the first 500 bytes of movie.mp4 are stored, under
        // 2_movie.ts with no query.
        assertArrayEquals(Arrays.copyOf(mStreams.get("/mp4/movie.mp4"), 500), stored(uuid, "VIDEO_0/2_movie.ts"));
    }

    @Test
    public void pauseTakesEffectAfterTheSegmentAndResumeContinues() throws Exception {
        String uuid = register("/br/index.m3u8");
        // A media playlist with no variants has a single media entry at bitrate 0, so
        // startDownload takes 0.
        assertEquals(0, mManager.getDownloadByUUID(uuid).getAsset().getMediaInfo()[0].getBitrate());
        // Each response is delayed 300 ms, so the pause arrives while the first segment is still
        // being fetched.
        mStreams.latency = 300;
        assertTrue(mManager.startDownload(uuid, 0));
        waitFor(() -> mEvents.contains("STATE_RUNNING"));
        assertTrue(mManager.pauseDownload(uuid));
        awaitState(uuid, DownloadState.STATE_PAUSED);
        int done = mManager.getDownloadByUUID(uuid).getAsset().getMediaInfo()[0].getNumberOfSegmentsDownloaded();
        // The pause lets the segment in progress finish, so exactly one segment is done.
        assertEquals(1, done);

        mStreams.latency = 0;
        mStreams.put("/br/bytes/all.ts", new byte[3000]); // a range fetched again would show
        assertTrue(mManager.resumeDownload(uuid));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);
        // All ranges of all.ts are assembled into the single file 0_all.ts at their own offsets,
        // 3000 bytes in total.
        byte[] file = stored(uuid, "VIDEO_0/0_all.ts");
        assertEquals(3000, file.length);
        assertEquals(1, file[7]); // the first range, from before the pause
        assertEquals(0, file[1007]);
    }

    @Test
    public void mp4ArrivesWhole() throws Exception {
        String uuid = register("/mp4/movie.mp4");
        // The MP4 is still registered as an asset with 3 segments, yet it is stored byte for byte
        // as movie.mp4.
        assertEquals(3, mManager.getDownloadByUUID(uuid).getAsset().getNumberOfSegments());
        assertTrue(mManager.startDownload(uuid, 0));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);
        assertArrayEquals(mStreams.get("/mp4/movie.mp4"), stored(uuid, "movie.mp4"));
    }

    @Test
    public void removeDeletesRowsFolderAndSeekableRange() {
        mStreams.latency = 300;
        // The latency keeps this registration preparing long enough for the removal attempt below.
        String preparing = mManager.registerDownload(mStreams.url("/hls/master.m3u8"));
        waitFor(() -> mEvents.contains("added"));
        assertFalse(mManager.removeDownload(preparing)); // its media playlists are still being read
        waitFor(() -> mEvents.contains("STATE_PREPARED"));
        mStreams.latency = 0;
        mEvents.clear();

        String uuid = register("/br/index.m3u8");
        assertTrue(mManager.startDownload(uuid, 0));
        awaitState(uuid, DownloadState.STATE_SUCCESSFUL);
        // A finished download leaves a key named by its uuid in the DownloadManagerImp
        // preferences.
        assertTrue(mContext.getSharedPreferences("DownloadManagerImp", 0).contains(uuid));

        // Removal clears the manager's record, the download folder and the preferences key.
        assertTrue(mManager.removeDownload(uuid));
        waitFor(() -> mEvents.contains("removed"));
        assertNull(mManager.getDownloadByUUID(uuid));
        assertFalse(new File(mStorage + "/" + uuid).exists());
        assertFalse(mContext.getSharedPreferences("DownloadManagerImp", 0).contains(uuid));
    }

    @Test
    public void listingsAndPrivateMetadata() {
        String first = register("/hls/master.m3u8");
        mEvents.clear();
        String second = register("/br/index.m3u8");
        assertEquals(2, mManager.getDownloads().length);
        assertEquals(second, mManager.getDownloadByUUID(second).getUUID());
        // Only the master playlist carries TestStreams.CONTENT_ID, so one download matches, with
        // the same database row as the lookup by uuid.
        Download[] byContent = mManager.getDownloadByContentId(TestStreams.CONTENT_ID);
        assertEquals(1, byContent.length);
        assertEquals(first, byContent[0].getUUID());
        assertEquals(mManager.getDownloadByUUID(first).mAsset.mIDInDBTable, byContent[0].mAsset.mIDInDBTable);
        mManager.setPrivateMetadata(first, "{\"title\":\"x\"}");
        // Private metadata is returned exactly as it was stored.
        assertEquals("{\"title\":\"x\"}", mManager.getPrivateMetadata(first));
    }

    @Test
    public void badSourcesFail() {
        register("/page.html");
        // An HTML page fails before any added event, as does the 404 below; live content is added
        // first and then fails.
        assertEquals("[STATE_FAILED ERROR_MISFORMATTED_URI]", mEvents.toString());
        mEvents.clear();
        register("/missing.m3u8");
        assertEquals("[STATE_FAILED ERROR_HTTP_UNHANDLED_CODE]", mEvents.toString());
        mEvents.clear();
        register("/live/master.m3u8");
        assertEquals("[added, STATE_FAILED ERROR_LIVE_CONTENT_NOT_SUPPORTED]", mEvents.toString());
        mEvents.clear();
        mManager.setStorage("/tmp"); // outside the app's folders, with no storage permission
        register("/hls/master.m3u8");
        assertEquals("[STATE_FAILED ERROR_NO_STORAGE_ACCESS]", mEvents.toString());
    }

    @Test
    public void startAndRegisterRefusedWithoutBitrateStorageOrListener() {
        String uuid = register("/hls/master.m3u8");
        assertFalse(mManager.startDownload(uuid, 450000));
        assertFalse(mManager.startDownload("no-such-uuid", 300000));

        DownloadManager noStorage = new DownloadManager(mContext);
        noStorage.registerDownloadStateListener(mListener);
        // A manager without storage returns no uuid, and neither does one without a listener.
        assertNull(noStorage.registerDownload(mStreams.url("/hls/master.m3u8")));
        DownloadManager noListener = new DownloadManager(mContext);
        noListener.setStorage(mStorage);
        assertNull(noListener.registerDownload(mStreams.url("/hls/master.m3u8")));
        assertFalse(noListener.startDownload(uuid, 300000));
    }
}
