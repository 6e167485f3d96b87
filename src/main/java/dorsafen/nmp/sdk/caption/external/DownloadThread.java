/*
 * Fetches one URL with HTTP GET on its own thread and passes the result to the listener stored in
 * the shared info map. For a 200 or 206 response, run reads the whole body into memory and reports
 * it with the bytes and size. Any other status, or a failure mapped to a small local code, is
 * reported from the finally block with null data, after the streams and the connection have been
 * closed.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class DownloadThread extends Thread {
    public static final String TAG = "DownloadThread";

    /**
     * Milliseconds: five seconds to connect, and one minute without data on a read before
     * SocketTimeoutException.
     */
    private static final int CONNECT_TIMEOUT = 5000; 
    private static final int READ_TIMEOUT = 60000;

    /**
     * These codes replace the HTTP code in responseCode on failure, which is reported with no data.
     */
    private static final int RESPONSE_TOO_MANY_REDIRECTS = 5;
    private static final int RESPONSE_ENETUNREACH = 6;
    
    /**
     * Holds the keys "url", "listener" and "userData". The "url" entry is overwritten with the
     * final URL after a redirect.
     */
    private Map infoMap = null;
    
    public DownloadThread(Map iMap) {
        infoMap = iMap;
    }

    @Override
    public void run() {
        doDownloadingAndNotify();
    }

    private void doDownloadingAndNotify() {
        NMPLog.d(TAG, "Enter");
    
        InputStream in = null;
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HttpURLConnection connection = null;
        int fileSize = 0;
        int responseCode = 0;
        try {
            URL url = new URL((String)infoMap.get("url"));
            connection = (HttpURLConnection) url.openConnection();
            
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            // The connection is made and redirects are followed here, so connection and protocol
            // failures reach the catch blocks from this call with responseCode still 0.
            responseCode = connection.getResponseCode();
            NMPLog.d(TAG, "getResponseCode..." + responseCode);
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    // After a redirect the map holds the final URL, and the finally block reports
                    // that URL if reading then fails; the success callback still passes the path
                    // of the requested URL.
                    if (!url.equals(connection.getURL())) {                                               
                        infoMap.put("url",connection.getURL().toString());
                    }
                    in = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int nRead = 0; 
                    // read returns -1 at end of stream, which ends the loop; the whole body is
                    // buffered in memory.
                    while((nRead = in.read(buffer, 0, 1024)) > 0) {
                        out.write(buffer, 0, nRead);
                    }
                    fileSize = out.size();
                    
                    if(out != null && fileSize > 0) {
                        OnDownLoadCompleteListener listener = (OnDownLoadCompleteListener) infoMap.get("listener");
                        listener.onDownLoadComplete(responseCode, out.toByteArray(), fileSize, url.getPath(), infoMap.get("userData"));
                        
                        NMPLog.i(TAG, "size: " + fileSize);
                    }
                    break;
                }
                default:
                    break;
            }
            
        } 
        catch (MalformedURLException e) 
        {
            NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
        }
        catch (ProtocolException e) 
        {
            // Only a message containing this text maps to code 5; any other protocol error keeps
            // the status read so far, which is 0 if none was read.
            NMPLog.e(TAG, "getMessage: " + e.getMessage());            
            if (e.getMessage().contains("Too many redirects"))
            {
            	responseCode = RESPONSE_TOO_MANY_REDIRECTS;
            }
        } 
        catch (SocketTimeoutException e) 
        {
        	NMPLog.e(TAG,"SocketTimeoutException: " + e.getMessage());
        	responseCode = RESPONSE_ENETUNREACH; //assume not reachable when the socket times out
        }        
        catch (FileNotFoundException e) 
        {
            NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
        } 
        catch (IOException e) 
        {
            // Reached by IOException subclasses not caught above, which is why the more specific
            // catches must come first; a null message leaves responseCode unchanged.
            NMPLog.e(TAG, "IOException: " + e.getMessage());

            
            String errorMessage = e.getMessage();
            if (errorMessage != null)
            {
            	responseCode = RESPONSE_ENETUNREACH;
            }
        } 
        finally 
        {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
            }
            if (connection != null) {
                connection.disconnect();
            }
            // Any other HTTP status, or a failure before one, reaches the listener with no data.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                OnDownLoadCompleteListener listener = (OnDownLoadCompleteListener) infoMap.get("listener");
                // Passes the map's url, which may be the redirected one, rather than a path.
                listener.onDownLoadComplete(responseCode, null, 0, (String) infoMap.get("url"), infoMap.get("userData"));
            }
            NMPLog.d(TAG, "Leave");
        }
    }
}
