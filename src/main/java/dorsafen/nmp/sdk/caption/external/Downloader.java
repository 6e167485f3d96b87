/*
 * Checks the URL syntax and the listener, then starts a separate thread to download the URL. A
 * true result only means the thread was started; the outcome arrives later through the listener,
 * on that thread.
 */
package dorsafen.nmp.sdk.caption.external;

import java.net.URL;
import java.util.HashMap;

import dorsafen.nmp.sdk.NMPLog;

public class Downloader {
    public static final String TAG = "Downloader";

    public static boolean start(String url, OnDownLoadCompleteListener listener, Object userData) {
        NMPLog.d(TAG, "Enter with url = " + url);
        if (url == null || listener == null) {
            NMPLog.e(TAG, "url or Listener is null");
            return false;
        }

        try {
            // Parsing only checks syntax and opens no connection.
            URL  u = new URL(url);
            NMPLog.i(TAG, "url fomat is correct " + u.toString());
        } catch (Exception e) {
            NMPLog.e(TAG, "url format illegal");
            return false;
        }
        
        HashMap<String,Object> infoMap = new HashMap<String,Object>();
        infoMap.put("url", url);
        infoMap.put("listener", listener);
        infoMap.put("userData",userData);
        
        DownloadThread downloadThread = new DownloadThread(infoMap);
        // A random suffix keeps thread names apart.
        downloadThread.setName("SubtitleDownloadThread"+Math.random());
        downloadThread.start();
        
        NMPLog.d(TAG, "Leave");
        return true;
    }

}
