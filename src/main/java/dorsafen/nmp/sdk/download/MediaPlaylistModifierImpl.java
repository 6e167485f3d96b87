/*
 * Rewrites a media playlist so segment URLs point at local files. With a "MediaFolder" option,
 * each segment URL that follows a tag of type 1 becomes folder/index_fileName, and every other
 * line is kept. Lines are trimmed, blank ones dropped and endings set to \r\n; without the option,
 * only this normalising happens.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public class MediaPlaylistModifierImpl implements IPlaylistModifier {
    
    @Override
    public StringBuffer modifyPlayListContent(BufferedReader br, Map<String, String> map) throws IOException {
        StringBuffer sb = new StringBuffer();
        // An empty source reads no line and gives an empty playlist.
        {
            String line = "";
            boolean bWaitingUrl = false;
            int tagType = -1;
            // plIndex starts at 0 and grows by one each time a segment URL differs from the one
            // before, so repeated URLs share an index.
            int plIndex = 0;
            String preUrl = "";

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
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 12:
                    //do nothing
                    break;
                default: 
                    if (map.get("MediaFolder") != null) {
                        String xMediaFolder = map.get("MediaFolder");
                        // A line that Parser.isSegmentUrl rejects, or that does not follow such a
                        // tag, is copied as is.
                        if (bWaitingUrl && Parser.isSegmentUrl(line)) {
                            String urlPath = ""; 
                            // An empty folder gives no prefix, as in "0_seg1.ts".
                            if (xMediaFolder != null && !xMediaFolder.isEmpty()) {
                                urlPath = xMediaFolder + "/";
                            }
                            String fileName = line;
                            // Keeps the last path part and drops any query, e.g. "a/b/seg1.ts?x=1"
                            // and "seg1.ts?x=1" give "seg1.ts".
                            int index = line.lastIndexOf("/");
                            if (index != - 1) {
                                fileName  = line.substring(index + 1);
                            }
                            int endindex = fileName.indexOf("?");
                            if (endindex != -1) {
                                fileName = fileName.substring(0, endindex);
                            }
                            // With MediaFolder "m", the URLs "a/seg1.ts", "a/seg1.ts", "a/seg2.ts"
                            // give "m/0_seg1.ts", "m/0_seg1.ts", "m/1_seg2.ts".
                            if (preUrl.isEmpty()) {
                                preUrl = line;
                            }
                            if (!line.equals(preUrl)) {
                                preUrl = line;
                                plIndex ++;
                            }
                            urlPath = urlPath + plIndex + "_" + fileName;
                            sb.append(urlPath);
                            sb.append("\r\n");
                            bWaitingUrl = false;
                            continue;
                        }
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
