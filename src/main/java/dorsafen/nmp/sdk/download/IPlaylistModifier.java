/*
 * Contract for turning a playlist from a reader, steered by string options, into rewritten text.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

public interface IPlaylistModifier {
    
    public abstract StringBuffer modifyPlayListContent(BufferedReader br, Map<String, String> map) throws IOException;

}
