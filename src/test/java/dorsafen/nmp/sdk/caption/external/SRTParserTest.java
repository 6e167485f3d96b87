/*
 * Tests SRTParser.parseCaptions, which turns SRT bytes into NMPTimedText cues with millisecond
 * times and XML text. It also covers UnicodeReader and the subtitle Downloader's error report.
 * assertCues is the common check, so every byte-order-mark variant must produce exactly the result
 * of plain UTF-8.
 */
package dorsafen.nmp.sdk.caption.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.TestStreams;
import dorsafen.nmp.sdk.caption.SMPTECueData;
import dorsafen.nmp.sdk.caption.SMPTEParser;

@RunWith(RobolectricTestRunner.class)
public class SRTParserTest {
    /**
     * Three CRLF cues. The second has a malformed end time and is dropped, and the third carries
     * trailing X1/X2 fields after its end time. The third cue's begin time is 1 h 2 min 3.5 s,
     * that is 3600000 + 120000 + 3000 + 500 = 3723500 ms.
     */
    private static final String CUES = "1\r\n00:00:01,000 --> 00:00:02,500\r\nfirst line\r\nsecond line\r\n\r\n"
            + "2\r\n00:00:03,000 --> 00:xx:04,000\r\nbroken\r\n\r\n"
            + "3\r\n01:02:03,500 --> 01:02:05,000 X1:10 X2:20\r\nlast\r\n";

    private static byte[] withBom(int[] bom, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b : bom) {
            out.write(b);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void assertCues(NMPTimedText[] texts) {
        assertEquals(2, texts.length);
        assertEquals(NMPTimedText.TYPE_SRT, texts[0].getType());
        assertEquals(1000, texts[0].getBeginTime());
        assertEquals(2500, texts[0].getEndTime());
        // Each text line of a cue becomes its own paragraph with a black background.
        assertTrue(texts[0].getXML().contains("<p tts:backgroundColor=\"black\">first line</p>"
                + "<p tts:backgroundColor=\"black\">second line</p>"));
        assertEquals(3723500, texts[1].getBeginTime());
        assertEquals(3725000, texts[1].getEndTime());
        assertTrue(texts[1].getXML().contains(">last</p>"));
    }

    @Test
    public void crlfMultiLineCuesAndBrokenTimestampSkipped() {
        assertCues(SRTParser.parseCaptions(CUES.getBytes(StandardCharsets.UTF_8)));
        assertNull(SRTParser.parseCaptions(null));
        // Null input gives null, while text with no cue gives an empty array.
        assertEquals(0, SRTParser.parseCaptions("no cues here".getBytes(StandardCharsets.UTF_8)).length);
    }

    @Test
    public void markupCharactersInCueTextKeepTheCue() {
        NMPTimedText[] texts = SRTParser.parseCaptions(
                "1\n00:00:01,000 --> 00:00:02,000\nSalt & <i>pepper</i> < 3\n".getBytes(StandardCharsets.UTF_8));
        SMPTECueData cue = new SMPTEParser(texts[0]).getCueDataArray()[0];
        // The bare & and < are escaped while the <i> tag is kept; the first argument prints the
        // HTML when the check fails.
        assertTrue(cue.getTextHtml(), cue.getTextHtml().contains("Salt &amp; <i>pepper</i> &lt; 3"));
    }

    @Test
    public void readerWithoutSourceEndsAtOnce() throws Exception {
        assertEquals(-1, new UnicodeReader(null, "UTF-8").read(new char[4], 0, 4));
    }

    @Test
    public void failedSubtitleDownloadIsReported() throws Exception {
        try (TestStreams streams = new TestStreams()) {
            CompletableFuture<Integer> code = new CompletableFuture<>();
            // start returns true once the fetch begins, and the callback's result carries the HTTP
            // status. The timed get makes the test fail instead of hanging if no callback arrives.
            assertTrue(Downloader.start(streams.url("/missing.srt"), (result, data, size, context, user) -> code.complete(result), null));
            assertEquals(404, (int) code.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void byteOrderMarksAreDetectedAndSkipped() {
        // The UTF-8, UTF-16LE and UTF-16BE byte order marks, each followed by CUES in that
        // encoding.
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xEF, 0xBB, 0xBF}, CUES.getBytes(StandardCharsets.UTF_8))));
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xFF, 0xFE}, CUES.getBytes(StandardCharsets.UTF_16LE))));
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xFE, 0xFF}, CUES.getBytes(StandardCharsets.UTF_16BE))));
    }
}
