/*
 * Tests caption and metadata delivery from NMPVideoView and NMPMediaPlayer under Robolectric.
 * Side-loaded SRT, from bytes or a URL, is checked against playback timing, pause, seek and
 * deselection, and TTML text, TTML images and ID3 data are injected through the engine's shadow.
 * Each test gets a fresh TestStreams HLS server and a shown view from setUp, and play must come
 * first because it waits for the prepared callback. Captions are read back by walking the view
 * tree, and idleFor moves the simulated clock against which cue times are checked.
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

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import dorsafen.nmp.sdk.caption.CaptionSettings;
import dorsafen.nmp.sdk.engine.NativeEngine;

@RunWith(RobolectricTestRunner.class)
public class CaptionTest {
    /**
     * Cue one, "Hello", runs from 1.0 to 2.0 s; cue two, from 3.0 to 4.5 s, has two lines that
     * shown() must return joined by a newline.
     */
    static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n"
            + "2\n00:00:03,000 --> 00:00:04,500\nSecond one\nSecond two\n";
    /**
     * Base64 image payload put inside a TTML image element; the image test only needs it to decode
     * into a non-null bitmap.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private TestStreams mStreams;
    private NMPVideoView mView;
    /**
     * Set by the prepared listener and reset by play, so each wait sees only the newest prepare.
     */
    private boolean mPrepared;

    @Before
    public void setUp() throws Exception {
        mStreams = new TestStreams().hls();
        mView = TestStreams.showVideoView();
        mView.setOnPreparedListener(mp -> mPrepared = true);
    }

    @After
    public void tearDown() {
        mView.stopPlayback();
        mStreams.close();
    }

    /**
     * Calls start before the path is set; the view then plays as soon as it is prepared, so cue
     * times count from zero.
     */
    private void play() {
        mPrepared = false;
        mView.start();
        mView.setVideoPath(mStreams.url("/hls/master.m3u8"));
        waitFor(() -> mPrepared);
    }

    /**
     * Depth first, so list order follows the view tree and get(0) is the first caption view;
     * TextView and ImageView end the descent.
     */
    private static void collect(View view, List<View> out) {
        if (view instanceof TextView || view instanceof ImageView) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private List<View> captionViews() {
        List<View> views = new ArrayList<>();
        collect(mView, views);
        return views;
    }

    /**
     * Joins only visible TextViews, so a caption that is hidden or an image counts as "".
     */
    private String shown() {
        StringBuilder text = new StringBuilder();
        for (View v : captionViews()) {
            if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                text.append(((TextView) v).getText());
            }
        }
        return text.toString();
    }

    /**
     * Reads the private mMediaPlayer field by reflection and extracts its Robolectric shadow;
     * renaming that field breaks every test that injects engine events.
     */
    private NativeEngine.Player engine() throws Exception {
        Field player = NMPVideoView.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return Shadow.extract(player.get(mView));
    }

    /**
     * Builds a TTML document with region r1 placed at 10% 70% with extent 80% 20% and yellow text,
     * a 32 by 15 cell grid and the body inside a div; the cue spans 0 to 1000 ms.
     */
    private static NMPTimedText smpte(int type, String body) {
        return new NMPTimedText(type, 0, 1000, "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""
                + " xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:cellResolution=\"32 15\"><head><layout>"
                + "<region xml:id=\"r1\"><style tts:origin=\"10% 70%\"/><style tts:extent=\"80% 20%\"/>"
                + "<style tts:color=\"yellow\"/></region></layout></head><body><div region=\"r1\">" + body
                + "</div></body></tt>");
    }

    /**
     * Waits for the added track to appear, checks that the last entry is an SRT track and selects
     * it by index.
     */
    private void selectLastTrack(int expectedCount) {
        waitFor(() -> mView.getNMPTrackInfo().length == expectedCount);
        NMPTrackInfo track = mView.getNMPTrackInfo()[expectedCount - 1];
        assertEquals(NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT, track.getEncodeType());
        mView.selectTrack(expectedCount - 1);
    }

    @Test
    public void srtFromBytesShownAtCueTimesAndKeptInStep() {
        play();
        assertTrue(mView.addSubtitleSource(SRT.getBytes(StandardCharsets.UTF_8), "application/x-subrip", "eng"));
        // The HLS master already yields four tracks, so the side-loaded SRT becomes the fifth,
        // index 4.
        selectLastTrack(5);

        // Trace: 500 ms is before cue one, and 500 + 600 = 1100 ms falls inside 1000 to 2000.
        idleFor(500);
        assertEquals("", shown());
        idleFor(600);
        assertEquals("Hello", shown());
        // While paused the position stays at 1100 ms, so three idle seconds must not clear
        // "Hello".
        mView.pause();
        idleFor(3000);
        assertEquals("Hello", shown());
        // After resume, 1100 + 1000 = 2100 is past cue one, 3100 is inside cue two, and 3100 +
        // 1600 = 4700 is past its 4500 end.
        mView.resume();
        idleFor(1000);
        assertEquals("", shown());
        idleFor(1000);
        assertEquals("Second one\nSecond two", shown());
        idleFor(1600);
        assertEquals("", shown());

        // 1200 ms lies inside cue one, so the caption must come back after a seek without waiting
        // for a new cue start.
        mView.seekTo(1200);
        idleFor(100);
        assertEquals("Hello", shown());
        assertTrue(mView.getNMPTrackInfo()[4].getActive());
        // Deselecting must clear the caption at once, with no idling in between.
        mView.deselectTrack(4);
        assertEquals("", shown());
        assertFalse(mView.getNMPTrackInfo()[4].getActive());
    }

    @Test
    public void srtFromUrlShownAndWrongMimeRefused() {
        mStreams.put("/subs/fra.srt", SRT);
        play();
        // text/vtt is refused for both a URL and a byte source, and nothing is added, so the
        // accepted subrip source still becomes index 4.
        assertFalse(mView.addSubtitleSource(mStreams.url("/subs/fra.srt"), "text/vtt", "fra"));
        assertFalse(mView.addSubtitleSource(SRT.getBytes(StandardCharsets.UTF_8), "text/vtt", "fra"));
        assertTrue(mView.addSubtitleSource(mStreams.url("/subs/fra.srt"), "application/x-subrip", "fra"));
        selectLastTrack(5);
        assertEquals("fra", mView.getNMPTrackInfo()[4].getLanguage());
        idleFor(1100);
        assertEquals("Hello", shown());
        mView.pause();
        // Pause followed by start resumes from 1100 ms, so 1000 ms later, at 2100, cue one has
        // ended.
        mView.start(); // as the media controller's play button does
        idleFor(1000);
        assertEquals("", shown());
    }

    @Test
    public void playerWithoutSeekListenerKeepsSubtitlesAfterSeek() {
        // A bare player from create, with no view and no seek listener; seeking to 2500 ms and
        // idling 1000 ms lands at 3500, inside cue two.
        NMPMediaPlayer player = NMPMediaPlayer.create(mView.getContext(), Uri.parse(mStreams.url("/hls/master.m3u8")));
        List<String> texts = new ArrayList<>();
        player.setOnTimedTextListener((NMPMediaPlayer.OnTimedTextListener) (mp, text) -> texts.add(text.getXML()));
        assertTrue(player.addSubtitleSource(SRT.getBytes(StandardCharsets.UTF_8), "application/x-subrip", "eng"));
        player.selectTrack(player.getNMPTrackInfo().length - 1);
        player.start();
        player.seekTo(2500);
        idleFor(1000);
        // Exactly one text: cue one ends at 2000 ms, before the seek target, so only cue two is
        // delivered.
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).contains("Second one"));
        player.release();
    }

    @Test
    public void engineSmpteTextAndImageCaptionsAreDrawn() throws Exception {
        play();
        // A text cue whose bold markup must be flattened into plain "Engine text".
        engine().post(99, 1, 0, smpte(3, "<p>Engine <b>text</b></p>"));
        idleFor(10);
        assertEquals("Engine text", shown());
        TextView text = (TextView) captionViews().get(0);
        // Opaque yellow in ARGB, taken from the region's tts:color.
        assertEquals(0xFFFFFF00, text.getCurrentTextColor());
        idleFor(1000);
        // The cue ends at 1000 ms, so the text is gone after one idle second.
        assertEquals("", shown());

        // Stopping and replaying gives a fresh prepared player before the image cases.
        mView.stopPlayback();
        play();
        engine().post(99, 1, 0, smpte(1, "<image imagetype=\"PNG\" encoding=\"Base64\">" + PNG + "</image>"));
        idleFor(10);
        ImageView image = (ImageView) captionViews().get(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // Invalid Base64 still yields an ImageView, but its drawable must hold no bitmap.
        engine().post(99, 1, 0, smpte(1, "<image imagetype=\"PNG\" encoding=\"Base64\">@@not base64@@</image>"));
        idleFor(10);
        assertNull(((BitmapDrawable) ((ImageView) captionViews().get(0)).getDrawable()).getBitmap());
        idleFor(1000);
        // When this cue ends, no TextView or ImageView remains in the tree.
        assertTrue(captionViews().isEmpty());
    }

    @Test
    public void smpteTextInTurkishWithRegionIdLastAndEscapedMarkup() throws Exception {
        Locale locale = Locale.getDefault();
        // Turkish case rules map "I" to a dotless lowercase letter, so parsing is checked under
        // that default; the finally block restores the old default for later tests.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            play();
            // Moves xml:id after another attribute on the region, and the escaped &lt;u&gt; and
            // &amp; must come out as literal text rather than markup.
            String xml = smpte(3, "<p>Engine <b>text</b> &lt;u&gt; &amp;</p>").getXML()
                    .replace("<region xml:id=\"r1\">", "<region tts:showBackground=\"always\" xml:id=\"r1\">");
            engine().post(99, 1, 0, new NMPTimedText(3, 0, 1000, xml));
            idleFor(10);
            assertEquals("Engine text <u> &", shown());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void captionSettingsSetBeforeTheFirstCueApply() throws Exception {
        play();
        engine().post(99, 1, 0, smpte(7, "<p>Sized</p>"));
        idleFor(10);
        // Baseline text size under default caption settings.
        float normal = ((TextView) captionViews().get(0)).getTextSize();
        assertTrue(normal > 0);

        mView.stopPlayback();
        CaptionSettings settings = new CaptionSettings();
        // A rate of 200 must double the size, within 1 pixel; the settings are applied between
        // stopPlayback and the next play, before any cue arrives.
        settings.mFontSizeRate = 200;
        mView.setCaptionSettings(settings);
        play();
        engine().post(99, 1, 0, smpte(7, "<p>Sized</p>"));
        idleFor(10);
        assertEquals(2 * normal, ((TextView) captionViews().get(0)).getTextSize(), 1f);
    }

    @Test
    public void id3MetadataReachesTheApp() throws Exception {
        final NMPTimedMetaData[] received = new NMPTimedMetaData[1];
        mView.setOnTimedMetaDataAvailableListener((mp, data) -> received[0] = data);
        play();
        // Ten bytes beginning with the ASCII letters ID3; the listener must receive the same bytes
        // and the 4000 passed to post as its timestamp.
        byte[] id3 = {'I', 'D', '3', 4, 0, 0, 0, 0, 0, 0};
        engine().post(99, 2, 4000, id3);
        idleFor(10);
        assertArrayEquals(id3, received[0].getMetaData());
        assertEquals(4000, received[0].getTimeStamp());
    }
}
