/*
 * Runs HTTP requests one at a time on a single background thread, started by the constructor, and
 * reports each result to a listener. start() queues a task and wakes the thread, which takes tasks
 * in FIFO order. For each task it either sends a HEAD request for the content length, or sends a
 * GET that reads the whole body into memory, optionally limited by a Range header. The queue is
 * shared between caller threads and the worker and is guarded by the worker thread's monitor,
 * which stop() also takes before clearing the queue and ending the thread; once stopped, an
 * instance accepts no more tasks.
 */
package dorsafen.nmp.sdk.download;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Queue;

import dorsafen.nmp.sdk.NMPLog;

public class Downloader {
    
    public static final String TAG = "Downloader";
    
    /**
     * Codes put in place of an HTTP status when a request fails: 5 after a redirect-limit protocol
     * error, 6 after a timeout or an I/O error with a message; HTTP statuses are three-digit, so
     * these cannot clash, and 0 is left when no status was read and neither applied.
     */
    public static final int RESPONSE_TOO_MANY_DIRECTION = 5;
    public static final int RESPONSE_ENETUNREACH = 6;

    /**
     * Pending tasks, touched only while holding the worker's monitor.
     */
    private Queue<DownloadTask> mDownloadQueue = new LinkedList<DownloadTask>();
    private DownloadThread mDownloadThread = null;

    /**
     * Called once per task on the worker thread while it holds its monitor; a size query passes a
     * null body and the content length (-1 if the server sends none, 0 on failure), a download
     * passes the bytes read and their count, and downloadedUrl is the URL after redirects.
     */
    public interface OnDownLoadCompleteListener {
        void onDownLoadComplete(int responseCode, byte[] responseBody, int responseBodyLen, String downloadedUrl, Object userData);
    }

    /**
     * A zero length on a URL that Parser.isMp4Url accepts makes the task a size-only query, so
     * start(url, l, d) on such a URL never fetches the body, while a positive length on it does a
     * ranged GET.
     */
    private class DownloadTask {
        String mUrl = null;
        OnDownLoadCompleteListener mListener = null;
        Object mUserData = null;
        int mResponseCode = 0;
        long mOffset = 0;   //in bytes
        long mLength = 0;   //in bytes
        boolean mMP4Query = false;

        DownloadTask(String xUrl, OnDownLoadCompleteListener xListener, Object xUserData, long xOffset, long xLength) {
            mUrl = xUrl;
            mListener = xListener;
            mUserData = xUserData;
            mOffset = xOffset;
            mLength = xLength;
            
            if (mLength == 0) {
                if (Parser.isMp4Url(mUrl)) {
                    mMP4Query = true;
                }
            }
        }
    }

    public Downloader() {
        mDownloadThread = new DownloadThread();
        mDownloadThread.start();
    }
    
    public boolean start(String xUrl, OnDownLoadCompleteListener xListener, Object xUserData) {
        return start(xUrl, xListener, xUserData, 0, 0);
    }

    /**
     * Returns false without queuing on a null URL or listener, a negative offset or length, or
     * after stop(); with length 0 the offset is ignored.
     */
    public boolean start(String xUrl, OnDownLoadCompleteListener xListener, Object xUserData, long xOffset, long xLength) {
        NMPLog.d(TAG, "Enter with offset = " + xOffset + " and length = " + xLength);
        if (xUrl == null || xListener == null) {
            NMPLog.e(TAG, "xUrl or XListener is null");
            return false;
        }
        if (xOffset < 0 || xLength < 0) {
            NMPLog.e(TAG, "offset or length is invalid");
            return false;
        }

        // A local copy, since stop() may clear the field at any time.
        DownloadThread downloadThread = mDownloadThread;
        if (downloadThread == null) {
            NMPLog.e(TAG, "Download thread is not alive now");
            return false;
        }

        // The worker holds this same lock for the whole of each request, so this blocks until any
        // running request and its callback finish.
        synchronized (downloadThread) {
            // Re-checked under the lock because stop() clears the field inside this monitor, so a
            // stop since the read above is seen here and nothing is queued onto an ended thread.
            if (mDownloadThread == null || !downloadThread.isAlive()) {
                NMPLog.e(TAG, "Download thread is not alive now");
                return false;
            }

            DownloadTask tDownloadTask = new DownloadTask(xUrl, xListener, xUserData, xOffset, xLength);
            mDownloadQueue.add(tDownloadTask);
            downloadThread.notify();
            NMPLog.i(TAG, "DownloadThread notify");
        }
        
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * Waits on the worker's monitor for any running request to end; the interrupt makes the
     * worker's next wait() throw, which ends its loop, and queued tasks are dropped without a
     * callback; returns false if already stopped.
     */
    public boolean stop() {
        if (null != mDownloadThread && mDownloadThread.isAlive()) {
            synchronized (mDownloadThread) {
                mDownloadThread.notify();
                mDownloadThread.interrupt();
                mDownloadThread = null;
                mDownloadQueue.clear();
            }
            return true;
        }
        return false;
    }

    private class DownloadThread extends Thread {

        private DownloadTask mCurTask = null;

        private static final int CONNECT_TIMEOUT = 5 * 1000; // 5S
        private static final int READ_TIMEOUT = 60 * 1000; // 60S

        /**
         * The queue is checked again after waking, so a notify with nothing queued, as from
         * stop(), runs no task; a task queued from inside a callback (the lock is reentrant) is
         * found on the next pass without waiting.
         */
        @Override
        public void run() {
            while (true) {
                synchronized (this) {
                    try {
                        if (mDownloadQueue.isEmpty()) {
                            NMPLog.d(TAG, "DownloadThread wait task here");
                            wait();
                            NMPLog.d(TAG, "DownloadThread notified");
                        }
                        else {
                            NMPLog.d(TAG, "mDownloadQueue has task, download directly.");
                        }

                        if (mDownloadQueue != null && !mDownloadQueue.isEmpty()) {
                            mCurTask = mDownloadQueue.remove();

                            if (mCurTask != null) {
                                if (mCurTask.mMP4Query) {
                                    doGetSizeAndNotify();
                                }
                                else {
                                    doDownloadingAndNotify();
                                }
                            }
                        }
                    }
                    catch (InterruptedException e) {
                        NMPLog.e(TAG, "download error:" + e.getMessage());
                        break;
                    }
                }
            }
        }

        /**
         * Sends HEAD and reports the Content-Length; the listener fires from finally in every
         * case, with fileSize left at 0 unless a 200 or 206 arrived, and other statuses are passed
         * through unchanged.
         */
        private void doGetSizeAndNotify() {
            NMPLog.d(TAG, "Enter");
            HttpURLConnection connection = null;
            int fileSize = 0;
            try {
                URL url = new URL(mCurTask.mUrl);
                connection = (HttpURLConnection) url.openConnection(); 
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("HEAD");
                NMPLog.i(TAG, "ContentType: " + connection.getContentType());

                mCurTask.mResponseCode = connection.getResponseCode();
                NMPLog.d(TAG, "getResponseCode..." + mCurTask.mResponseCode);
                switch (mCurTask.mResponseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    // A followed redirect leaves the connection on a different URL; storing it
                    // lets the callback report where the data really is.
                    if (!url.equals(connection.getURL())) {
                        mCurTask.mUrl = connection.getURL().toString();
                    }
                    fileSize = connection.getContentLength();
                    NMPLog.i(TAG, "ContentLength: " + fileSize);
                    break;
                default:
                    break;
                }
            }
            catch (MalformedURLException e) {
                NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
            }
            catch (ProtocolException e) {
                NMPLog.e(TAG, "getMessage: " + e.getMessage());
                if (e.getMessage().contains("Too many redirects")) {
                    mCurTask.mResponseCode = RESPONSE_TOO_MANY_DIRECTION;
                }
            }
            catch (SocketTimeoutException e) {
                NMPLog.e(TAG, "SocketTimeoutException: " + e.getMessage());
                mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
            }
            catch (FileNotFoundException e) {
                NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
            }
            catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
                String errorMessage = e.getMessage();

                if (errorMessage != null) {
                    mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
                }
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
                mCurTask.mListener.onDownLoadComplete(mCurTask.mResponseCode, null, fileSize, 
                        mCurTask.mUrl, mCurTask.mUserData);
                NMPLog.d(TAG, "Leave");
            }
        }

        /**
         * Buffers the whole body in memory; an I/O error partway through still reports the bytes
         * read so far, along with the error code.
         */
        private void doDownloadingAndNotify() {
            NMPLog.d(TAG, "Enter");
            InputStream in = null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpURLConnection connection = null;
            int fileSize = 0;
            try {
                URL url = new URL(mCurTask.mUrl);
                connection = (HttpURLConnection) url.openConnection(); 
                connection.setRequestMethod("GET"); 
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // The Range end is inclusive: offset 100 and length 50 give bytes=100-149.
                if (mCurTask.mLength > 0) {
                    long endPos = mCurTask.mOffset + mCurTask.mLength - 1; 
                    connection.setRequestProperty("Range", "bytes=" + mCurTask.mOffset + "-" + endPos);
                }

                mCurTask.mResponseCode = connection.getResponseCode();
                NMPLog.d(TAG, "getResponseCode..." + mCurTask.mResponseCode);
                switch (mCurTask.mResponseCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:
                    if (!url.equals(connection.getURL())) {
                        mCurTask.mUrl = connection.getURL().toString();
                    }
                    in = connection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int nRead = 0;
                    while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                        out.write(buffer, 0, nRead);
                    }
                    break;
                default:
                    break;
                }
            }
            catch (MalformedURLException e) {
                NMPLog.e(TAG, "MalformedURLException: " + e.getMessage());
            }
            catch (ProtocolException e) {
                NMPLog.e(TAG, "getMessage: " + e.getMessage());
                if (e.getMessage().contains("Too many redirects")) {
                    mCurTask.mResponseCode = RESPONSE_TOO_MANY_DIRECTION;
                }
            }
            catch (SocketTimeoutException e) {
                NMPLog.e(TAG, "SocketTimeoutException: " + e.getMessage());
                mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
            }
            catch (FileNotFoundException e) {
                NMPLog.e(TAG, "FileNotFoundException: " + e.getMessage());
            }
            catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
                String errorMessage = e.getMessage();

                if (errorMessage != null) {
                    mCurTask.mResponseCode = RESPONSE_ENETUNREACH;
                }
            }
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                }
                catch (IOException e) {
                    NMPLog.e(TAG, "IOException :" + e.getMessage());
                }
                if (connection != null) {
                    connection.disconnect();
                }
                // Runs after the stream and connection are closed; fileSize equals the body array
                // length.
                fileSize = out.size();
                mCurTask.mListener.onDownLoadComplete(mCurTask.mResponseCode, out.toByteArray(), fileSize, 
                        mCurTask.mUrl, mCurTask.mUserData);
                NMPLog.i(TAG, "size: " + fileSize);
                NMPLog.d(TAG, "Leave");
            }
        }
    }
}
