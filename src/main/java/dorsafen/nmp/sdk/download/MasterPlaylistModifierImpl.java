/*
 * Rewrites a master playlist so it keeps only the variant whose BANDWIDTH equals the "Bitrate"
 * option and points referenced playlists at local file names. Lines are trimmed, blank lines
 * dropped, and the rest written back with \r\n endings. Media lines get a numbered file name and
 * NAME, and their URIs are remembered so a variant URL that matches one is given the same name.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class MasterPlaylistModifierImpl implements IPlaylistModifier {

    private static final String TAG = "MasterPlaylistModifierImpl";
    
    @Override
    public StringBuffer modifyPlayListContent(BufferedReader br, Map<String, String> map) throws IOException {
        StringBuffer sb = new StringBuffer();
        int xBitrate = 0;
        
        // A missing "Bitrate" option is an IOException; a non-numeric one makes parseInt throw
        // NumberFormatException.
        if (map.get("Bitrate") == null) {
            throw new IOException();
        }
        xBitrate = Integer.parseInt(map.get("Bitrate"));
        
        // An empty source reads no line and gives an empty result.
        {
            String line = "";
            boolean bWaitingUrl = false;
            boolean bVideoInf = false;
            int curBandwidth = 0;
            int tagType = -1;
            int xMediaIndex = 0;
            // Maps each media line's original URI to its new file name, so a variant URL equal to
            // such a URI reuses that name.
            Map<String, String> mediaUrlMap = new HashMap<String, String>();
            
            while ((line = br.readLine()) != null) {
                line = Parser.trim(line);
                if (line.isEmpty()) {
                    continue;
                }
                tagType = Parser.tagType(line);
                switch (tagType) {
                case 1:
                    bWaitingUrl = true;
                    break;
                case 11:
                    // Stream-info lines are written only when their bandwidth equals the target,
                    // and they set bWaitingUrl so the next unrecognised line is taken as their
                    // URL; a line without BANDWIDTH leaves curBandwidth at its previous value.
                    Map<String, String> streamInfMap = Parser.parseStreamInf(line);
                    String value = streamInfMap.get("BANDWIDTH");
                    if (value != null) {
                        curBandwidth = Integer.parseInt(value);
                        NMPLog.d(TAG, "bandwidth: " + curBandwidth);
                        bVideoInf = true;
                    }
                    bWaitingUrl = true;
                    if (curBandwidth == xBitrate) {
                        NMPLog.i(TAG, "Save selected stream: " + curBandwidth);
                        sb.append(line);
                        sb.append("\r\n");
                    }
                    continue;
                case 10:
                    Map<String, String> mediaMap = Parser.parseMEDIA(line);
                    String type = mediaMap.get("TYPE");
                    String groupID = mediaMap.get("GROUP-ID");
                    String name = mediaMap.get("NAME");
                    String URI = mediaMap.get("URI");
                    // Names follow TYPE_GROUP-ID_index.m3u8 with one running index over all media
                    // lines, so the first two get 0 and 1, and a NAME n becomes n0 then n1.
                    String fileName = type + "_" + groupID + "_" + xMediaIndex + ".m3u8";
                    mediaUrlMap.put(URI, fileName);
                    
                    //uniquely identify alternate rendition format 
                    name = name + xMediaIndex;  
                    xMediaIndex ++;

                    //modify NAME value for avoiding same name of alternate renditions in one group.
                    line = line.replaceAll("NAME=\"[^\"]+\"", "NAME=\"" + name + "\"");

                    //modify URI value in EXT-X-MEDIA
                    line = line.replaceAll("URI=\"[^\"]+\"", "URI=\"" + fileName + "\"");
                    NMPLog.d(TAG, "modify EXT-X-MEDIA line: " + line); 
                    break;
                // Lines of tag type 14 are left out of the output.
                case 14:
                    continue;
                case 2:
                case 3:
                case 4:
                case 6:
                case 8:
                case 9:
                case 12:
                    //do nothing
                    break;
                default: 
                    // A waited-for URL is replaced only for the selected variant, by its media
                    // file name or else VIDEO_<bandwidth>.m3u8, and is otherwise dropped; with
                    // Bitrate 800000 and variants at 400000 and 800000, only the 800000
                    // stream-info line remains, followed by VIDEO_800000.m3u8.
                    if (bWaitingUrl) {
                        if (bVideoInf && curBandwidth == xBitrate) {
                            String urlPath = mediaUrlMap.get(line);

                            if (urlPath == null) {
                                urlPath = "VIDEO_" + curBandwidth + ".m3u8";
                            }
                            NMPLog.i(TAG, "urlPath: " + urlPath);
                            sb.append(urlPath);
                            sb.append("\r\n");
                            // Clearing both values stops a later variant without BANDWIDTH from
                            // matching on this bandwidth.
                            curBandwidth = 0;
                            bVideoInf = false;
                        }
                        bWaitingUrl = false;
                        continue;
                    }
                    break;
                }
                sb.append(line);
                sb.append("\r\n");
            }
        }
        return sb;
    }
}
