/*
 * Static helpers that read single lines of an HLS playlist. tagType maps a line to an index into
 * G_TAGS. The parse methods pull attribute values out of one tag line with regular expressions and
 * return them as strings or string maps. The is* predicates classify URI lines. Nothing is kept
 * between calls, and a line is expected to pass through trim first so that leading whitespace does
 * not hide its tag.
 */
package dorsafen.nmp.sdk.download;

import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

public class Parser
{
    private static final String TAG = "Parser";

    //Keep in sync with the index of g_tags.
    private static final String[] G_TAGS =
    {
        "#EXTM3U",               //0, header
        "#EXTINF",               //1
        "#EXT-X-BYTERANGE",      //2
        "#EXT-X-TARGETDURATION", //3
        "#EXT-X-MEDIA-SEQUENCE", //4
        "#EXT-X-KEY",            //5
        "#EXT-X-PROGRAM-DATE-TIME",//6, meet it probably in live streaming, useless now.
        "#EXT-X-ALLOW-CACHE",    //7
        "#EXT-X-PLAYLIST-TYPE",  //8
        "#EXT-X-ENDLIST",        //9
        "#EXT-X-MEDIA",          //10
        "#EXT-X-STREAM-INF",     //11
        "#EXT-X-DISCONTINUITY",  //12
        "#EXT-X-I-FRAMES-ONLY",  //13
        "#EXT-X-I-FRAME-STREAM-INF",//14
        "#EXT-X-VERSION",        //15
    };

    /**
     * get the string of specific tag
     */
    public static String trim(String xLine)
    {
        // Null in gives null out. Only leading whitespace is stripped, so trailing spaces stay,
        // e.g. '  seg\1.ts ' becomes 'seg1.ts ' after both steps.
        String result = null;
        if(xLine != null)
        {
            
            //no leading whitespace
            result = xLine.replaceFirst("^\\s+", "");
            
            //Sting replaceAll carry on the feature of REGEX. It will remove the \
            result = result.replaceAll("\\\\","");
        }
        return result;
    }

    /**
     * get the type of specific tag
     */
    public static int tagType(String xLine)
    {
        if (xLine != null)
        {
            // Prefix match where the first hit wins, so the order of G_TAGS matters:
            // '#EXT-X-MEDIA-SEQUENCE:5' stops at index 4 before the shorter '#EXT-X-MEDIA' at 10
            // is tried. Null, a URI or an unlisted tag gives -1.
            for (int i = 0; i < G_TAGS.length; i++)
            {
                if (xLine.startsWith(G_TAGS[i]))
                {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * parse the #EXT-X-MEDIA tag
     * @param xLine
     * @return
     */
    public static Map<String,String> parseMEDIA(String xLine)
    {
        if(xLine == null)
            return null;
    
        //#EXT-X-MEDIA:TYPE=AUDIO,URI="ServiceFr_Eng.m3u8",GROUP-ID="aud1",AUDIOSAMPLINGRATE=48000,CHANNELS="2",
        //NAME="French_Eng",LANGUAGE="eng",ASSOC-LANGUAGE="fre",AUTOSELECT=YES,DEFAULT=YES,PRELOAD=NO,CHANNEL-CONFIG=0
        
        String regxType = "TYPE=(AUDIO|VIDEO|SUBTITLES)";
        String regxGroupID = "GROUP-ID=\"([^\"]+)\"";
        String regxName = "NAME=\"([^\"]+)\"";
        String regxURI = "URI=\"([^\"]+)\"";
                
        // Each attribute is searched for on its own anywhere in the line, so attribute order does
        // not matter. An absent attribute, or one whose quoted value is empty, is left out of the
        // map, and get then returns null. TYPE only takes AUDIO, VIDEO or SUBTITLES.
        Map<String,String> map = new HashMap<String,String>();
        
        Pattern pattern = Pattern.compile(regxType);
        Matcher ma = pattern.matcher(xLine);
        if(ma.find())
        {
            map.put("TYPE", ma.group(1));
        }
        
        pattern = Pattern.compile(regxGroupID);
        ma = pattern.matcher(xLine);
        if(ma.find())
        {
            map.put("GROUP-ID", ma.group(1));
        }
        
        pattern = Pattern.compile(regxName);
        ma = pattern.matcher(xLine);
        if(ma.find())
        {
            map.put("NAME", ma.group(1));
        }
        
        pattern = Pattern.compile(regxURI);
        ma = pattern.matcher(xLine);
        if(ma.find())
        {
            map.put("URI", ma.group(1));
        }
        
        return map;
    }
    
    /**
     * parse the #EXT-X-STREAM-INF tag
     * @param xLine
     * @return
     */
    public static Map<String,String> parseStreamInf(String xLine)
    {
        if(xLine == null)
            return null;
        
        // The negative lookbehind rejects a BANDWIDTH preceded by '-' or a capital letter, which
        // is how AVERAGE-BANDWIDTH is skipped.
        String regx = "(?<![-A-Z])BANDWIDTH=(\\d+)";
        String SplitBy = "=";
        String[] info;
    
        Pattern pattern = Pattern.compile(regx);
        Matcher ma = pattern.matcher(xLine);
        
        String key;
        String value;
        // Ends up with at most one entry, keyed 'BANDWIDTH', or empty when no plain BANDWIDTH
        // attribute is present.
        Map<String,String> map = new HashMap<String,String>();
        
        if(ma.find())
        {
            // group() is the whole match, e.g. "BANDWIDTH=1280000" splits into key "BANDWIDTH" and
            // value "1280000"; AVERAGE-BANDWIDTH is not taken for it.
            String bandwidthStr = ma.group();
            info = bandwidthStr.split(SplitBy);
            if(info.length>1)   
            {
                key = info[0];
                value = info[1];
                NMPLog.d(TAG, "key: " + key + " , value= " + value);
                map.put(key,value);
            }
        }
        
        return map;
    }
    
    /**
     * get first sequence number in playlist file
     */
    public static String getFirstSequenceNumber(String xLine)
    {
        // Digits must follow the colon directly. The matched text is split at ':', e.g.
        // '#EXT-X-MEDIA-SEQUENCE:42' gives '42'. No match gives the empty string, and a null line
        // throws from matcher.
        String regx = "#EXT-X-MEDIA-SEQUENCE:\\d+";
        String SplitBy = ":";
        String[] info;
        String sequenceNum = "";
        
        Pattern pattern = Pattern.compile(regx);
        Matcher ma = pattern.matcher(xLine);
        
        if(ma.find())
        {
            String sequenceStr = ma.group();
            info = sequenceStr.split(SplitBy);
            if(info.length>1)   
                sequenceNum = info[1];
        }
        
        return sequenceNum;
    }
    
    /**
     * parse the contentID in #EXT-X-KEY tag
     * @xKeyLine: the content of #EXT-X-KEY tag line
     * @return
     */
    public static Map<String,String> parseKEY(String xKeyLine)
    {
        /* parse content ID */
        String regxContentID = "((?i)contentID|(?i)key)=([^&|^\"]+)";
        String regxPRMSyntax = "(?i)prm=([^\"]+)";
        /* parse data format, PRM/CSA */
        
        
        Map<String,String> map = new HashMap<String,String>();
        
        Pattern pattern = Pattern.compile(regxContentID);
        Matcher ma = pattern.matcher(xKeyLine);
        if(ma.find())
        {
            NMPLog.d(TAG, "contentID count "+ ma.groupCount());
            NMPLog.d(TAG, "key "+ ma.group(1));
            NMPLog.d(TAG, "contentID value "+ ma.group(2));
            map.put("contentID", ma.group(2));
        }
        
        // prm= is case-insensitive and takes everything up to the next double quote, so the same
        // example gives prmSyntax 'p1'. A missing value leaves its key out of the map.
        pattern = Pattern.compile(regxPRMSyntax);
        ma = pattern.matcher(xKeyLine);
        if(ma.find())
        {
            NMPLog.d(TAG, "prmSyntax "+ ma.group(1));
            map.put("prmSyntax", ma.group(1));
        }

        return map;
    }
    
    /**
     * parse the #EXTINF tag
     */
    public static int parseINF(String xLine)
    {
        // Only the whole seconds before any '.' or ',' are read, e.g. '#EXTINF:9.97,' gives 9. No
        // match gives 0, and a digit run too long for int makes parseInt throw
        // NumberFormatException.
        int duration = 0;
        String regx = "#EXTINF:(\\d+)";
        
        Pattern pattern = Pattern.compile(regx);
        Matcher ma = pattern.matcher(xLine);
        if(ma.find())
        {
            String value = ma.group(1);
            duration = Integer.parseInt(value);
        }
        
        return duration;
    }
    
    /**
     * parse the #EXT-X-BYTERANGE tag
     */
    public static Map<String,String> parseBYTERANGE(String xLine)
    {
        //#EXTINF:10,
        //#EXT-X-BYTERANGE:5820688@663616
        //e.g.
        //#EXTINF:10,
        //#EXT-X-BYTERANGE:1320688@0
        String regx = "#EXT-X-BYTERANGE:(\\d*)[@]?(\\d*)";

        // Both groups can match empty, so after a hit both keys exist.
        // '#EXT-X-BYTERANGE:5820688@663616' gives n='5820688' and o='663616', while
        // '#EXT-X-BYTERANGE:1320688' gives o=''. No hit gives an empty map.
        Map<String,String> map = new HashMap<String,String>();
        Pattern pattern = Pattern.compile(regx);
        Matcher ma = pattern.matcher(xLine);
        if(ma.find())
        {
            map.put("n",  ma.group(1));
            map.put("o",  ma.group(2));
        }
        
        return map;
    }
    
    
    
    /**
     * 判断url是否为m3u8或者mp4
     * 
     * @parm xLine
     *     URL
     * @return
     */
    public static boolean isMediaUrl(String xLine)
    {
        if (xLine != null)
        {
            if (xLine.matches(".*.m3u8?$") || xLine.matches(".*.mp4$") || xLine.matches(".*.mov$"))
            {
                return true;
            }

            if (xLine.contains("m3u8") || xLine.contains("m3u"))
            {
                return true;
            }
        }

        NMPLog.w(TAG, "return false with " + xLine);
        return false;
    }
    
    /**
     * check the url is valid or not
     * 
     * @param xUrl  URL
     * @return
     */
    public static boolean isValidUrl(CharSequence xUrl) 
    {
        // The whole sequence must match Android's WEB_URL pattern, so a URL embedded in longer
        // text gives false.
        return Patterns.WEB_URL.matcher(xUrl).matches();
     }
    
    /**
     * 判断url是mp4结尾
     * 
     * @parm xLine
     *     URL
     * @return
     */
    public static boolean isMp4Url(String xLine)
    {
        if (xLine != null)
        {
            // Uses the same end-of-string tests as isMediaUrl without the m3u cases, so a query
            // after the extension, as in 'v.mp4?t=1', gives false.
            if (xLine.matches(".*.mp4$") || xLine.matches(".*.mov$"))
            {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isSegmentUrl(String xLine)
    {
        // Any non-null line with a dot counts, so 'seg1.ts' passes while 'seg1' does not.
        if (xLine != null && xLine.contains("."))
        {
            return true;
        }
        return false;
    }
    
    /**
     * 判断是否绝对路径
     * @parm xLine
     * @return
     */
    public static boolean isAbsolutePath(String xLine)
    {
        if (xLine != null && xLine.matches("^(?i)https?://.*"))
        {
            return true;
        }
        return false;
    }
    
}
