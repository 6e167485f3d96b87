package dorsafen.nmp.sdk.caption.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import dorsafen.nmp.sdk.NMPTimedText;

@RunWith(RobolectricTestRunner.class)
public class SRTParserTest {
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
        assertEquals(0, SRTParser.parseCaptions("no cues here".getBytes(StandardCharsets.UTF_8)).length);
    }

    @Test
    public void byteOrderMarksAreDetectedAndSkipped() {
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xEF, 0xBB, 0xBF}, CUES.getBytes(StandardCharsets.UTF_8))));
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xFF, 0xFE}, CUES.getBytes(StandardCharsets.UTF_16LE))));
        assertCues(SRTParser.parseCaptions(withBom(new int[] {0xFE, 0xFF}, CUES.getBytes(StandardCharsets.UTF_16BE))));
    }
}
