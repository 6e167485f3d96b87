/*
 * Converts SubRip subtitle bytes into timed-text cues by reading them line by line. A line of
 * digits starts a new cue and resets its timing and layout, and a line with "-->" sets the start
 * and end times. Each non-blank text line becomes an escaped TTML paragraph, and a blank line
 * emits the collected paragraphs as one cue. generateXML wraps those paragraphs in a fixed TTML
 * document, and timeToLong turns each timestamp into milliseconds.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class SRTParser {
    private static final String TAG = "SRTParser";

    /**
     * Turns SRT text into TYPE_SRT timed texts, each wrapping one cue as a TTML document; null input
     * returns null.
     */
    public static NMPTimedText[] parseCaptions(byte[] srtBytes) {
        if(srtBytes == null){
            NMPLog.e(TAG, "Invalid content");
            return null;
        }
        BufferedReader bf = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(srtBytes), Charset.defaultCharset().name()));
        ArrayList<NMPTimedText> captionArray = new ArrayList<NMPTimedText>();
        String tempString=null;
        int index = -1;
        String content = "";
        int startTime = 0;
        int endTime = 0;
        int originX = 0;
        int originY = 10;
        int extentX = 100;
        int extentY = 80;
        String ps = "";
        NMPTimedText timedText = null;
        
        try {
            while((tempString=bf.readLine())!=null){
                // The pattern also matches an empty line, so the length check keeps blank lines
                // from counting as cue numbers.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher isNum = pattern.matcher(tempString);
                if(isNum.matches()&&tempString.length()>0){
                    startTime = 0;
                    endTime = 0;
                    originX = 0;
                    originY = 10;
                    extentX = 100;
                    extentY = 80;
                    ps = "";
                    index++;
                    continue;
                }
                // For "00:01:02,500 --> 00:01:05,000" the times become 62500 and 65000 ms; on the
                // end side, anything after "X1:" is dropped before parsing.
                if(tempString.indexOf("-->")>-1){
                    String[] times = tempString.split("-->");
                    startTime = (int)timeToLong(times[0]);
                    if(times[1].indexOf("X1:")>-1){
                        times[1] = times[1].split("X1:")[0];
                    }
                    endTime = (int)timeToLong(times[1]);
                    continue;
                }
                if(tempString!=null&&tempString.trim().length()!=0){
                    // '&' and a '<' that opens no tag are escaped; tags such as <i> stay markup.
                    ps += "<p tts:backgroundColor=\"black\">"+tempString.replace("&", "&amp;").replaceAll("<(?![/a-zA-Z])", "&lt;")+ "</p>";
                    continue;
                }
                // On a blank line the cue is emitted only if it has text and a nonzero end time;
                // otherwise its text waits until the next cue number line clears it.
                if(!ps.isEmpty()&&endTime!=0){
                    String xml = generateXML(originX, originY, extentX, extentY, ps);
                    timedText = new NMPTimedText(NMPTimedText.TYPE_SRT,startTime,endTime,xml);
                    captionArray.add(timedText);
                    ps = "";
                }
            }
            // Emits the last cue when the input does not end with a blank line.
            if(!ps.isEmpty()&&endTime!=0){
                String xml = generateXML(originX, originY, extentX, extentY, ps);
                timedText = new NMPTimedText(NMPTimedText.TYPE_SRT,startTime,endTime,xml);                    
                captionArray.add(timedText);
            }
        } catch (IOException e) {
            // Cues parsed before the error are still returned.
            NMPLog.e(TAG, "parse SRT file error"+e.getMessage());
        } finally{
            try {
                bf.close();
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
            }   
        }
        // Returns an empty array, not null, when no cue was found.
        return captionArray.toArray(new NMPTimedText[captionArray.size()]);
    }

    /**
     * Every cue gets the same layout: a region with the given origin and extent percentages (0%
     * 10% and 100% 80% as called here), centered white text, the "dorsafenDefault" background and
     * a 32 by 19 cell resolution. The div refers to the region by the same fixed id.
     */
    private static String generateXML(int originX, int originY, int extentX, int extentY,
            String paragraphs) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
                "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\""+
                " xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:cellResolution=\"32 19\"><head><layout><region"+
                " xml:id=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\"><style tts:origin=\""+originX+"% "+originY+"%\"/>"+
                "<style tts:extent=\""+extentX+"% "+extentY+"%\"/><style tts:lineHeight=\"125%\"/>"+
                "<style tts:textAlign=\"center\"/><style tts:backgroundColor=\"dorsafenDefault\"/><style "+
                "tts:color=\"white\"/></region></layout></head><body><div region=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\">"+
                paragraphs
                +"</div></body></tt>";
    }
    
    /**
     * Parses "hh:mm:ss,ms" after removing all whitespace; fewer than three colon parts, or any
     * non-numeric part, returns 0.
     */
    protected static long timeToLong(String timeStr) {

        timeStr = timeStr.replaceAll("\\s+","");
        String[] array = timeStr.split(":");
        if (array == null) {
            return 0;
        }
        if (array.length < 3) {
            return 0;
        }
        long time = 0;
        try {
            int hour = Integer.parseInt(array[0]);
            int min = Integer.parseInt(array[1]);
            // A seconds field without a comma, such as "02", gives whole seconds and 0 ms.
            String[] array2 = array[2].split(",");
            int sec=0;
            int ms=0;
            if(array2 !=null){
                if(array2.length>1){
                    sec=Integer.parseInt(array2[0]);
                    ms=Integer.parseInt(array2[1]);
                }else if(array2.length==1){
                    sec=Integer.parseInt(array2[0]);
                }
            }
            // Worked example: "00:01:02,500" gives 0 + 60000 + 2000 + 500 = 62500. The sum is
            // computed in int before widening to long, so hour values above 596 wrap.
            time = hour * 3600000 + min * 60000 + sec * 1000
                    + ms;
        } catch (NumberFormatException e) {
            NMPLog.e(TAG, e.getMessage());
        }
        return time;
    }

}
