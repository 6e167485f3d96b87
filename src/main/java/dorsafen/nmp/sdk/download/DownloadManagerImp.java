/*
 * Runs one-at-a-time downloads of HLS playlists and of MP4 files that are fetched in fixed-size
 * byte ranges. Public methods check their input and the manager state on the caller's thread, then
 * post messages to DownloadHandler, which runs on a background HandlerThread. Preparation is a
 * chain: the master playlist is fetched, then each media playlist, and each Downloader completion
 * callback posts the next message until the download reaches PREPARED or PREPARE_FAIL. Downloading
 * is a second chain that stores one segment or byte range per callback and then posts the message
 * for the next one. The handler thread and the callbacks share the current download, track tables
 * and indices, while listener callbacks are posted to mHandler. registerDownloadStateListener and
 * setStorage must succeed before registerDownload, startDownload or resumeDownload will run.
 */
package dorsafen.nmp.sdk.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import dorsafen.nmp.sdk.DevicePermissions;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.download.Playlist.MediaTrack;
import dorsafen.nmp.sdk.download.Playlist.Type;
import dorsafen.nmp.sdk.download.Playlist.VideoInf;

/**
 *@ingroup Download
 * @brief Implementation for Download functionality
 */
public class DownloadManagerImp {

    /**
     * Also used as the SharedPreferences file name where the downloaded (seekable) duration of
     * each download is kept, keyed by UUID.
     */
    public static final String TAG = "DownloadManagerImp";

    // download manager states
    private static final int DOWNLOAD_IDLE = 0;
    /**
     * Values of mDownloadState. RUNNING is set on the caller thread by start and resume. PAUSING
     * is only a request, which the segment handlers act on after the segment in flight has been
     * stored.
     */
    private static final int DOWNLOAD_RUNNING = 1;
    private static final int DOWNLOAD_PAUSING = 2;
    private static final int DOWNLOAD_REMOVING = 3;
    
    /**
     * DownloadHandler message codes: 0–1 for lifecycle, 16–25 for the prepare chain, and 32–48 for
     * the segment download chain.
     */
    private static final int MESSAGE_QUIT = 0;
    private static final int MESSAGE_REMOVE = 1;

    private static final int MESSAGE_PREPARE = 16;
    private static final int MESSAGE_ADDED = 17;
    private static final int MESSAGE_PREPARING = 18;
    private static final int MESSAGE_PREPARED = 19;
    private static final int MESSAGE_PREPARE_FAIL = 25;
    
    private static final int MESSAGE_START = 32;
    private static final int MESSAGE_UP_PROGRESS = 33;
    private static final int MESSAGE_IN_PROGRESS = 34;
    private static final int MESSAGE_PAUSE = 37;
    private static final int MESSAGE_RESUME = 38;
    private static final int MESSAGE_FAIL = 41;
    private static final int MESSAGE_SUCCESS = 48;
    
    /**
     * MP4 files are fetched in ranges of this many bytes, and range n starts at n*256000. For
     * example, after 3 stored ranges the next request starts at byte 768000.
     */
    private static final int MP4_SEGMENT_SIZE = 256000; //mp4 stream, download by http header Range
    
    /**
     * These are set by init or by the one-argument constructor. Every public operation other than
     * the listener and storage setters dereferences mDownloadDBHandler or mDownloadHandler.
     */
    private Context mContext;
    private DownloadDBHandler mDownloadDBHandler = null;
    private String mStorageRoot = null;
    /**
     * Guarded by synchronizing on the list itself, both for registration and for each notification
     * loop.
     */
    private ArrayList<IDownloadListener> mListeners = new ArrayList<IDownloadListener>();
    
    private Downloader mPlaylistDownloader = null;
    private Downloader mSegmentDownloader = null;
    
    private HandlerThread mHandlerThread = null;
    private DownloadHandler mDownloadHandler = null;
    
    /**
     * Downloads waiting for preparation, in arrival order. The head of the queue is the one whose
     * playlists are currently being fetched.
     */
    private ArrayList<Download> mPreparingQueue = new ArrayList<Download>();

    /**
     * 0 when no prepare chain is running and 1 while one is. A MESSAGE_PREPARE only starts
     * fetching directly when this is 0.
     */
    private int mPrepareState = 0;
    private int mDownloadState = DOWNLOAD_IDLE;

    /**
     * A copy of the DB record for the download that is running or was last paused. resumeDownload
     * reuses it so that in-memory progress survives a pause.
     */
    private Download mCurDownload = null;
    /**
     * Index into mAsset.mMediasInfo of the variant being downloaded. Its counters are the ones
     * that advance per finished segment index.
     */
    private int mSelectedBitrateIndex = 0;
    /**
     * Each entry is a track's folder name (type_name). The entry at index i belongs to the segment
     * array at key i of mSegmentsMap.
     */
    private ArrayList<String> mSegmentsKeylist = new ArrayList<String>();
    /**
     * Together with mCurSegmentIndex, this is the walk position. Each segment index is visited
     * across all tracks that have a segment there before the index advances.
     */
    private int mCurTrackIndex = 0;
    private Map<Integer, Segment[]> mSegmentsMap = new HashMap<Integer, Segment[]>();
    private int mCurSegmentIndex = 0;
    /**
     * Time of the last finished segment index or MP4 range, used as the start of the next bitrate
     * measurement.
     */
    private long mCurMillSecond;
    /**
     * Media duration not yet downloaded. It starts at mAsset.mDuration and is reduced by each
     * finished HLS segment's duration.
     */
    private int mRemainDuration;
    /**
     * Bytes stored since the last bitrate estimate. It is reset to 0 after every estimate.
     */
    private int mCurSegmentSize = 0;
    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs
     * this object. Most listener callbacks run there, not on the download thread.
     */
    private Handler mHandler = new Handler();
    
    /**
     * Leaves every collaborator null. init must be called before any public operation that touches
     * the DB or the handler.
     */
    public DownloadManagerImp() {
    	
    }
    
    /**
     * Injects the collaborators instead of creating them. The DB is opened and rescanned at once,
     * and handlerThread is only stored here, not started.
     */
    public void init(Context xContext, Downloader playlistDownloader, Downloader segmentDownloader, 
    		DownloadDBHandler downloadDBHandler, HandlerThread handlerThread, DownloadHandler downloadHandler){
    	mContext = xContext;
        mPlaylistDownloader =  playlistDownloader;
        mSegmentDownloader =  segmentDownloader;
        mDownloadDBHandler = downloadDBHandler;
        mDownloadDBHandler.open();
        mDownloadDBHandler.scanAndUpdateDownloadState();
        // downloadHandler is expected to be bound to this thread's looper, because messages are
        // posted to it and all chain state is touched from its callbacks.
        mHandlerThread = handlerThread;
        mDownloadHandler = downloadHandler;
    }

    /**
     * Builds its own collaborators. The thread must be started before getLooper, otherwise there
     * is no looper to bind DownloadHandler to.
     */
    public DownloadManagerImp(Context xContext) {
        mContext = xContext;
        mPlaylistDownloader =  new Downloader();
        mSegmentDownloader =  new Downloader();
        mDownloadDBHandler = new DownloadDBHandler(xContext);
        mDownloadDBHandler.open();
        mDownloadDBHandler.scanAndUpdateDownloadState();
        mHandlerThread = new HandlerThread(
                "DownloadManagerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mDownloadHandler = new DownloadHandler(mHandlerThread.getLooper());
    }


    /**
     * @brief Register IDownloadListener
     * @param[in] xListener The appliction IDownloadListener
     * @retval true Load successfully
     * @retval false The initialization wasn't done or the parameter passed is not valid
     */
    public boolean registerDownloadStateListener(IDownloadListener xListener) {
        if (xListener == null) {
            NMPLog.e(TAG, "Error: xListener is null");
            return false;
        }

        synchronized (mListeners) {
            // A second registration of the same listener is refused, so each listener is called
            // once per event.
            if (mListeners.contains(xListener)) {
                NMPLog.e(TAG, "Error: xListener is already registered");
                return false;
            }
            return mListeners.add(xListener);
        }
    }
    
    /**
     * @brief Unregister IDownloadListener
     * @param[in] xListener The appliction IDownloadListener
     * @retval true Unload successfully
     * @retval false The initialization wasn't done or the parameter passed is not valid
     */
    public boolean unregisterDownloadStateListener(IDownloadListener xListener) {
        if (xListener == null) {
            NMPLog.e(TAG, "Error: xListener is null");
            return false;
        }

        // Returns false when the listener was never registered.
        synchronized (mListeners) {
            return mListeners.remove(xListener);
        }
    }


    /**
     * @brief setStorage
     * @param[in] xPath the path that store the downloaded segments and playlist
     * @retval true set successfully
     * @retval false The initialization wasn't done or the parameter passed is not valid
     */
    public boolean setStorage(String xPath) {
    	
    	if (xPath == null) {
            NMPLog.e(TAG, "Error: xPath is null");
            return false;
        }
        // Only stored here. The path is not created or checked until an operation checks write
        // permission and makes the per-download folders under it.
        mStorageRoot = xPath;
        NMPLog.d(TAG, "StorageRoot : " + mStorageRoot);
        return true;
    }
    
    public String getStorage() {
        return mStorageRoot;
    }

    /**
     * @brief register a downoad with M3U8 format, it will do prepare operation
     * @param[in] xUrl The M3U8 URI
     * @retval UUID of Download will be registed
     * @retval null The initialization wasn't done or the parameter passed is not valid
     */
    public String registerDownload(String xUrl) 
    {
        // Returns the new UUID at once. Preparation runs on the handler thread, and its outcome
        // reaches the listeners as onDownloadAdded followed by onDownloadStateChange.
        NMPLog.d(TAG, "Enter with xUrl: " + xUrl);
        if (xUrl == null) {
            NMPLog.e(TAG, "Error xUrl is null");
            return null;
        }
        if(!checkListenersAndStorage()){
        	return null;
        }
        // A fresh random UUID is drawn until the DB reports it unused, so a collision with an
        // existing record is retried rather than overwritten.
        String uuid = UUID.randomUUID().toString();
        NMPLog.i(TAG, "uuid: " + uuid);
        while(!mDownloadDBHandler.isUUIDUsable(uuid)){
            uuid = UUID.randomUUID().toString();
            NMPLog.i(TAG, "uuid: " + uuid);
        }
        Download download = new Download(uuid, xUrl);
        // Without write permission the UUID is still returned, but the download is reported as
        // failed through MESSAGE_FAIL and nothing is queued for preparation.
        Message msg = null;
        
        //WRITE_EXTERNAL_STORAGE is a dangerous permission for version M
        if(!DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot)){
        	download.mState = DownloadState.STATE_FAILED;
            download.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, download);            
        }else{
            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE, download);            
        }
        mDownloadHandler.sendMessage(msg);
        NMPLog.d(TAG, "Leave with uuid: " + uuid);
        return uuid;
    }

    /**
     * @brief get all the Download(adding, prepared, or downloading ...)
     * @retval the array of Download
     */
    public Download[] getDownloads() 
    {
        if (mDownloadDBHandler == null){
            NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
            return null;
        }
        return mDownloadDBHandler.getDownloads();
    }

    /**
     * @brief get the Download with UUID which generate from registerDownload function
     * @param[in] xUUID The UUID of the Download user wants to get
     * @retval Download pointer to download instance (this pointer is never NULL)
     * @retval null error when input param xUUID is null or mDownloadDBHandler is null
     */
    public Download getDownloadByUUID(String xUUID) 
    {
        if (!checkStringAndDBHandler(xUUID)){
            return null;
        }
        return mDownloadDBHandler.getDownloadByUUID(xUUID);
    }
    
    private boolean checkStringAndDBHandler(String xString){
        if (xString == null) {
            NMPLog.e(TAG, "Error input string is null");
            return false;
        }
        if (mDownloadDBHandler == null){
            NMPLog.e(TAG, "ERROR: DownloadDB handler is null");
            return false;
        }
        return true;
    }
    
    /**
     * @brief get the Downloads with contentId
     * @param[in] xContentId The contentId which from prepared Download
     * @retval the array of Download which are binded this content ID
     * @retval null error when input param xContentId is null or mDownloadDBHandler is null
     */
    public Download[] getDownloadByContentId(String xContentId) 
    {
        if (!checkStringAndDBHandler(xContentId)){
            return null;
        }
        return mDownloadDBHandler.getDownloadByContentId(xContentId);
    }
    
    private boolean checkUUIDAndDownloadState(String xUUID, int xDownloadStatus){
        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
            return false;
        }
        if (mDownloadState != xDownloadStatus){
            NMPLog.w(TAG, "Error: DownloadManager status is not right");
            return false;
        }
        return true;
    }

    private boolean checkListenersAndStorage(){
    	if (mListeners.isEmpty()) {
            NMPLog.e(TAG, "Fatal Error: APP must regist IDownloadListener firstly");
            return false;
        }
    	if(mStorageRoot == null){
    		NMPLog.e(TAG, "Fatal Error: APP must setStorage firstly");
            return false;
    	}
    	return true;
    }
    /**
     * @brief start the Download
     * @param[in] xUUID The Download(stream) UUID
     * @param[in] xBitrate The Download(stream) bitrate in bps
     * @retval true Indicate the Download will be started
     * @retval false Indicate the Download wasn't started
     */	
    public boolean startDownload(String xUUID, int xBitrate) 
    {
    	NMPLog.d(TAG, "Enter with  xUUID: " + xUUID + ", xBitrate: " + xBitrate);
    	if(!checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE)){
    		return false;
    	}
    	if(!checkListenersAndStorage()){
    		return false;
    	}
        if (xBitrate <0){
            NMPLog.e(TAG, "Error xBitrate is less than zero");
            return false;
        }
        
        // Starts from the persisted record, so the state and media list are the ones stored by the
        // prepare chain.
        Download tmp =  mDownloadDBHandler.getDownloadByUUID(xUUID);
        if(tmp == null){
            NMPLog.e(TAG, "Error: Download with xUUID is not exist");
            return false;
        }
        // The bitrate must equal one of the stored variant bitrates exactly. An MP4 download has
        // one entry with bitrate 0, so it is started with xBitrate 0.
        if(!isBitrateValid(tmp, xBitrate)){
            NMPLog.e(TAG, "Error: Download with xBitrate is not exist");
            return false;
        }
        
        // A missing write permission only marks this in-memory copy as failed, and the
        // STATE_FAILED case below reports it.
        Message msg = null;
        
      //WRITE_EXTERNAL_STORAGE is a dangerous permission for version M
        if(!DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot)){
        	tmp.mState = DownloadState.STATE_FAILED;
            tmp.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
        }
        
        boolean ret = false;
        
        switch(tmp.mState){
            case STATE_PREPARING:
                NMPLog.e(TAG, "Error: This Download is preparing, waiting for the state changed of prepared");
                break;
            case STATE_PREPARED:
            	// The manager state becomes RUNNING on the caller thread before the message is
            	// queued, so a second startDownload fails its IDLE check straight away. The track
            	// tables are cleared because start() rebuilds them.
            	mDownloadState = DOWNLOAD_RUNNING;
                mSegmentsKeylist.clear();
                mSegmentsMap.clear();
                mCurDownload = new Download(tmp);
                // The bitrate travels in arg2 and obj is null, so MESSAGE_START works on
                // mCurDownload.
                msg = Message.obtain(mDownloadHandler, MESSAGE_START, 0, xBitrate, null);
            	mDownloadHandler.sendMessage(msg);
            	ret = true;
                break;
            case STATE_RUNNING:
                NMPLog.e(TAG, "Error: This Download is running");
                break;
            case STATE_PAUSED:
                NMPLog.e(TAG, "Error: This Download is paused, call resume instead");
                break;
            case STATE_SUCCESSFUL:
                NMPLog.e(TAG, "Error: This Download already success");
                break;
            case STATE_FAILED:{
                NMPLog.e(TAG, "Fatal error: This Download already failed before, app only can delete it");
                // Re-reports the stored failure to the listeners and still returns false. The
                // MESSAGE_FAIL handler also sets the manager back to IDLE.
                msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, tmp);
                mDownloadHandler.sendMessage(msg);
                break;
            }
            default:
                break;
        }
        NMPLog.d(TAG, "Leave with " + ret);
        return ret;
    }
    
    /**
     * @brief suspend the Download
     * @param[in] xUUID The Download(stream) UUID
     * @retval true Indicate the Download will be paused
     * @retval false Indicate the Download wasn't comming from STATE_RUNNING
      */
    public boolean pauseDownload(String xUUID) 
    {
        NMPLog.d(TAG, "Enter with  xUUID" + xUUID);
        // Pausing is only possible while the manager is RUNNING.
        if(!checkUUIDAndDownloadState(xUUID, DOWNLOAD_RUNNING)){
            return false;
        }
        // Only sets the PAUSING flag. The segment being fetched still completes and is stored,
        // then the segment handler turns its next message into MESSAGE_PAUSE, and only then does
        // the manager return to IDLE.
        if (xUUID.equals(mCurDownload.mUUID)&& (mCurDownload.mState == DownloadState.STATE_RUNNING)){
        	mDownloadState = DOWNLOAD_PAUSING;
            NMPLog.d(TAG, "Leave with true");
            return true;
        }else{
            NMPLog.e(TAG, "Error Download with xUUID is not running");
            return false;
        }
    }

    /**
     * @brief resume the Download
     * @param[in] xUUID The Download UUID
     * @retval true Indicate the Download will be restarted
     * @retval false Indicate the Download wasn't comming from STATE_PAUSED
     */
    public boolean resumeDownload(String xUUID) 
    {
        NMPLog.d(TAG, "Enter with  xUUID" + xUUID);
        // Resume needs an IDLE manager, which after a pause is only reached once MESSAGE_PAUSE has
        // been handled.
        if(!checkUUIDAndDownloadState(xUUID, DOWNLOAD_IDLE)){
            return false;
        }
        if(!checkListenersAndStorage()){
    		return false;
    	}
    	
        // The in-memory copy is kept when it is the same download, so the paused state and
        // counters set by the segment handler are used. Any other UUID is reloaded from the DB.
        if(mCurDownload == null || !xUUID.equals(mCurDownload.mUUID)){
            mCurDownload =  mDownloadDBHandler.getDownloadByUUID(xUUID);
        }
        if(mCurDownload == null){
            NMPLog.e(TAG, "Error Download with xUUID is not exist");
            return false;
        }
        
        Message msg = null;
        // Without write permission the download is marked failed and reported through
        // MESSAGE_FAIL. The manager state was already IDLE.
        if(!DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot)){
            mCurDownload.mState = DownloadState.STATE_FAILED;
            mCurDownload.mReason = DownloadError.ERROR_NO_STORAGE_ACCESS;
            msg = Message.obtain(mDownloadHandler, MESSAGE_FAIL, mCurDownload);
            mDownloadHandler.sendMessage(msg);
            return false;
        }
        
        // Only a download in STATE_PAUSED can be resumed. Use startDownload for a prepared one.
        if(mCurDownload.mState != DownloadState.STATE_PAUSED){
        	NMPLog.e(TAG, "Error Download with xUUID is not paused");
            return false;
        }

        // The track tables are cleared here because resume() rebuilds them from the DB and the
        // stored playlist.
        mDownloadState = DOWNLOAD_RUNNING;
        mSegmentsKeylist.clear();
        mSegmentsMap.clear();
        msg = Message.obtain(mDownloadHandler, MESSAGE_RESUME);
        mDownloadHandler.sendMessage(msg);
        NMPLog.d(TAG, "Leave with true");
        return true;
    }

    /**
     * @brief delete Download relative resources (include all media segment index file)
     * @param[in] xUUID The UUID of the Download instance user want to delete
     * @retval true Indicate the Download will be deleted
     * @retval false Indicate the Download wasn't ready to be deleted (still preparing, or currently running)
     */
    public boolean removeDownload(String xUUID)
    {	
        NMPLog.d(TAG, "Enter with uuid " + xUUID);
        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
            return false;
        }
        
        //WRITE_EXTERNAL_STORAGE is a dangerous permission for version M
        if(!DevicePermissions.isWritePermissionGranted(mContext, mStorageRoot)){
        	// Returns false without logging when storage is not writable, so no DB row or file is
        	// touched.
        	return false;
        }
        
        Download tmp =  mDownloadDBHandler.getDownloadByUUID(xUUID);
        if(tmp == null){
            NMPLog.e(TAG, "Error Download with xUUID is not exist");
            return false;
        }
        
        switch(tmp.mState){
            case STATE_PREPARING:
                // A download that is still in the preparing queue is owned by the prepare chain
                // and cannot be removed until its result arrives. The queue holds other Download
                // objects than the one read from the DB, so it is matched by UUID.
                for(Download queued : mPreparingQueue){
                    if(queued.mUUID.equals(xUUID)){
                        NMPLog.e(TAG, "Leave with Error, app need waitting for prepared triggerd firstly");
                        return false;
                    }
                }
                break;
            // Only the current download is protected while running. A record left in STATE_RUNNING
            // for another UUID can still be removed.
            case STATE_RUNNING:
                if(mCurDownload != null && xUUID.equals(mCurDownload.mUUID)){
                    NMPLog.e(TAG, "Leave with Error, app need pause current download firstly");
                    return false;
                }
                break;
            default:
                break;
        }
        
    	// Deletion of DB rows, files and the seekable-range entry happens on the handler thread,
    	// followed by onDownloadRemoved.
    	Message msg = Message.obtain(mDownloadHandler, MESSAGE_REMOVE, tmp);
        mDownloadHandler.sendMessage(msg);
        NMPLog.d(TAG, "Leave with true");
        return true;
    }
    
  
    /**
     * @brief Set private metadata
     * @param[in] xUUID The Download(stream) UUID
     * @param[in] xMetadata The private  which be set
      */
    public void setPrivateMetadata(String xUUID, String xMetadata){
        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
            return;
        }
        mDownloadDBHandler.updatePrivateMetadata(xUUID, xMetadata);
    }

    /**
     * @brief Get private metadata
     * @param[in] xUUID The Download(stream) UUID
     * @retval The metadata will be get successfully
     * @retval null Indicate the metadata wasn't got success
      */
    public String getPrivateMetadata(String xUUID){
        if (xUUID == null) {
            NMPLog.e(TAG, "Error xUUID is null");
            return null;
        }
        return mDownloadDBHandler.getPrivateMetadata(xUUID);
    }
    
    
    /**
     * Handles every message in order on one looper, so the prepare and download chains never run
     * two steps at once. Listener calls are posted to mHandler as copies of the download, except
     * where noted.
     */
    public class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            NMPLog.i(TAG, "msg.what=" + msg.what);
            boolean ret = false;
            // msg.obj is null for MESSAGE_START, MESSAGE_RESUME and the progress messages. Those
            // cases use mCurDownload instead of tmpDownload.
            final Download tmpDownload =(Download) msg.obj;
            switch(msg.what){
                case MESSAGE_QUIT:{
                    Looper.myLooper().quit();
                    mDownloadDBHandler.close();
                    break;
                }
                case MESSAGE_REMOVE:{	
                    // Storage and DB cleanup finish before listeners hear onDownloadRemoved.
                    remove(tmpDownload);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadRemoved(tmpDownload.mUUID);
                                }
                            }
                        }
                    });
                    // For a record that was still marked preparing, the prepare chain is kicked.
                    // prepareNext starts the queue head, or drops mPrepareState back to 0 when the
                    // queue is empty.
                    if(tmpDownload.mState == DownloadState.STATE_PREPARING){
                        mPrepareState = 1;
                        prepareNext();  
                    }  
                    break;
                }
                case MESSAGE_PREPARE:{ 
                    // The URL must pass both Parser.isMediaUrl and java.net.URL parsing. Either
                    // check failing ends the download as ERROR_MISFORMATTED_URI.
                    boolean urlValid = (tmpDownload.mURI != null) && Parser.isMediaUrl(tmpDownload.mURI);
                    if(urlValid){
                        try {
                            new URL(tmpDownload.mURI);
                            NMPLog.i(TAG,"Download url :" + tmpDownload.mURI);
                        } catch (MalformedURLException e) {
                            urlValid = false;
                        }
                    }
                    if(!urlValid){
                        NMPLog.e(TAG, "Error: xUrl:"+ tmpDownload.mURI +" is not a valid HLS url");
                        tmpDownload.mState = DownloadState.STATE_FAILED;
                        tmpDownload.mReason = DownloadError.ERROR_MISFORMATTED_URI;
                        // This failure notifies listeners directly on the handler thread rather
                        // than through mHandler, and the download is never queued.
                        synchronized (mListeners) {
                            for(IDownloadListener listener : mListeners){
                                listener.onDownloadStateChange(new Download(tmpDownload));
                            }
                        }
                        break;
                    }

                        
                    // Every valid download joins the queue. Only when no chain is running is its
                    // master playlist fetched now, and the others wait for prepareNext.
                    mPreparingQueue.add(tmpDownload);
                    if(mPrepareState == 0){
                        prepare(tmpDownload);
                        mPrepareState = 1;
                    }
                    break;
                }
                case MESSAGE_ADDED:{
                    
                    // Queued before MESSAGE_PREPARING or MESSAGE_PREPARED by the playlist
                    // handlers, so listeners learn of the new download before its first state
                    // change.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadAdded(new Download(tmpDownload));
                                    
                                }
                            }
                        }
                    });
                    break;
                }
                case MESSAGE_PREPARING:{
                    // Fetches the media playlist at mCurMediaIndex.
                    // mOnMediaPlaylsitDownloadedListener stores it and posts MESSAGE_PREPARING
                    // again with the next index until all are done.
                    String curDownloadUrl = tmpDownload.mAsset.mMediaPlaylists.get(tmpDownload.mAsset.mCurMediaIndex).mAbsoluteURI;
                    NMPLog.i(TAG, "media Playlist Url: " + curDownloadUrl);
                    ret = mPlaylistDownloader.start(curDownloadUrl, mOnMediaPlaylsitDownloadedListener, (Download)msg.obj);
                    NMPLog.d(TAG, "fire Downloader result: "+ ret);
                    break;
                }
                case MESSAGE_PREPARE_FAIL:
                case MESSAGE_PREPARED:{
                    // Success and failure both end this download's preparation. It leaves the
                    // queue, listeners receive the object itself, and the next queued download is
                    // prepared.
                    mPreparingQueue.remove(tmpDownload);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(tmpDownload);
                                }
                            }
                        }
                    });
                    prepareNext();
                    break;
                }
                case MESSAGE_START:{
                    // start() sets mCurDownload to RUNNING when the first request is issued. If it
                    // returns early, the notified copy keeps its prepared state.
                    int bitrate = msg.arg2;
                    ret = start(bitrate);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                }
                case MESSAGE_UP_PROGRESS:{
                    // After notifying progress, this case has no break and falls through into
                    // MESSAGE_IN_PROGRESS, which issues the request for the next piece.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadProgress(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                }
                case MESSAGE_IN_PROGRESS:
                // download mp4
                	if(mCurDownload.mIsmp4){
                		// The next MP4 range starts at ranges done * 256000 and asks for one
                		// chunk, so for example 4 stored ranges request bytes from 1024000.
                		ret = mSegmentDownloader.start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload, mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded*MP4_SEGMENT_SIZE,getMp4DownloadLength(mCurDownload));
                	}else{
                	 //download m3u8 format
                		Segment curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
                        NMPLog.i(TAG, "curDownloadUrl: " + curSeg.mAbsoluteURI);
                        // Byte-range segments request only their offset and length, while plain
                        // segments are fetched whole.
                        if(curSeg.mIsByterange){
                            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset, curSeg.mLength);
                        }else{
                            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload);
                        }
                        NMPLog.i(TAG, "start Downloader result: "+ ret);
                	}
                    break;
                case MESSAGE_PAUSE:{
                    NMPLog.i(TAG, "pause Download with mDownloadState "+mDownloadState);
                    // The manager returns to IDLE so resumeDownload passes its check. mCurDownload
                    // keeps the state and counters set by the segment handler.
                    mDownloadState = DOWNLOAD_IDLE;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                }
                case MESSAGE_RESUME:{            
                    // resume() rebuilds the track tables and issues the first request. Listeners
                    // then see mCurDownload in STATE_RUNNING.
                    resume();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                }
                case MESSAGE_FAIL:{
                    // The failed object in msg.obj is passed to listeners as is, not copied.
                    mDownloadState = DOWNLOAD_IDLE;
                    final Download tmp = (Download)msg.obj;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(tmp);
                                }
                            }
                        }
                    });
                    break;
                }
                case MESSAGE_SUCCESS:{
                    NMPLog.i(TAG, "Download complete.");
                    // Listeners receive mCurDownload in STATE_SUCCESSFUL, set by the segment
                    // handler before it posted this message.
                    mDownloadState = DOWNLOAD_IDLE;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        	synchronized (mListeners) {
                                for(IDownloadListener listener : mListeners){
                                    listener.onDownloadStateChange(new Download(mCurDownload));
                                }
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }          
    }
    
    /**
     * Called after the finished download has left the queue, so the new head is the next one to
     * prepare. An empty queue marks the chain idle.
     */
    private void prepareNext(){
        if(mPreparingQueue.size() > 0){
            Download tmpDownload = mPreparingQueue.get(0);
            prepare(tmpDownload);
        }else{
            mPrepareState = 0;
        }     
    }
    
    /**
     * Fetches the master URI. The result continues in mOnMasterPlaylsitDownloadedListener, which
     * also covers MP4 URLs.
     */
    private boolean prepare(Download xDownload){
        boolean ret = false;
        NMPLog.i(TAG, "start preparing with master URI: " + xDownload.mURI);
        ret = mPlaylistDownloader.start(xDownload.mURI, mOnMasterPlaylsitDownloadedListener, xDownload);
        NMPLog.d(TAG, "Downloader start result: "+ ret);
        return ret;
    }

    /**
     * MP4 has no tracks, so the first range is requested at once from the count of stored ranges,
     * which is 0 for a fresh download.
     */
    private boolean startMp4() {
    	 boolean ret = false;

         // The remaining duration is set but the MP4 path never reduces it. Progress for MP4 is
         // measured in bytes.
         mRemainDuration = mCurDownload.mAsset.mDuration;
         mCurDownload.mState = DownloadState.STATE_RUNNING;
         mCurMillSecond = System.currentTimeMillis();
         mCurDownload.mStartTime = (int)(mCurMillSecond/1000);
         NMPLog.d(TAG, "mStartTime "+ mCurDownload.mStartTime);
         ret = mSegmentDownloader.start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload, mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded*MP4_SEGMENT_SIZE,getMp4DownloadLength(mCurDownload));
         return ret;
	}
    /**
     * @brief start the download
     * @param[in] xBitrate The Bitrate wanted
     * @retval true Indicate the Download will be started
     * @retval false Indicate the Download wasn't started
     */	
    private boolean start(int xBitrate){
    	// Rebuilds the track tables for the chosen bitrate, marks the download running, and
    	// requests the first segment of track 0. Returning false before the request leaves the
    	// manager IDLE.
    	NMPLog.d(TAG, "Enter with bitrate "+xBitrate);
        boolean ret = false;
        mCurTrackIndex = 0;
        mCurSegmentIndex = 0;
        mCurSegmentSize = 0;
        // download mp4
        if(mCurDownload.mIsmp4){
        	// An MP4 download skips all playlist handling.
        	return startMp4();
        }
        //  download m3u8 format
        Playlist tempPlaylist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));
        Playlist.Type type = tempPlaylist.parsePlaylist();
        Segment curSeg = null;
        switch(type){
            case PLAYLIST_MASTER:{
                // Marks the matching variant selected, rewrites the stored master playlist for it,
                // and records its index in mSelectedBitrateIndex.
                boolean flag = selectMediaByBitrate(tempPlaylist, xBitrate);
                if(flag){
                    NMPLog.i(TAG, "Download has master playlist,  modify master playlist with pointed bitrate");
                    ArrayList<MediaTrack> mediaPlaylists = tempPlaylist.getStreamInfs(xBitrate);
                    NMPLog.d(TAG, "mediaPlaylists size: "+mediaPlaylists.size());

                    // For example, with storage root /sd, UUID u and bitrate 800000, the video
                    // playlist is read from /sd/u/VIDEO_800000.m3u8 and its segments go in folder
                    // VIDEO_800000.
                    String mediaDir = mStorageRoot + "/" + mCurDownload.mUUID;
                    String videoFolderName = "VIDEO_" + xBitrate;
                    String videoPlaylistFile = mediaDir + "/" +videoFolderName + ".m3u8";
                    Playlist videoPlaylist = new Playlist(mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mURI, videoPlaylistFile);
                    Playlist.Type tmpType = videoPlaylist.parsePlaylist();
                    // The video playlist's segments reach the DB only here, at start. EXT-X-MEDIA
                    // track segments were stored during preparation.
                    if (tmpType == Type.PLAYLIST_MEDIA){
                        videoPlaylist.modifyMediaPlaylist(videoFolderName);
                        mDownloadDBHandler.insertSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, videoFolderName, videoPlaylist.getTrackSegments());
                    }else{
                        NMPLog.w(TAG, "video playlist not valid");
                    }
                    
                    // Each track gets the next index in both mSegmentsMap and mSegmentsKeylist.
                    // Folders are only created when their canonical path stays inside the download
                    // folder.
                    for(int i = 0; i < mediaPlaylists.size(); i++){
                         String mediaFolderName = mediaPlaylists.get(i).mType + "_" + mediaPlaylists.get(i).mName;
                         NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

                         String mediaFolder = mediaDir + "/" + mediaFolderName;
                         if(isPathInside(mediaDir, mediaFolder)){
                             File mediafile = new File(mediaFolder);
                             mediafile.mkdir();
                         }
                         
                         Segment [] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);
                         mSegmentsMap.put(i, segments);
                         mSegmentsKeylist.add(mediaFolderName);
                    }
                    
                    // Downloading starts at segment 0 of track 0.
                    curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
                    NMPLog.d(TAG, "curSeg: "+ curSeg);           
                }else{
                    // No variant matches the bitrate, so the manager is freed. MESSAGE_START still
                    // notifies listeners with the unchanged download.
                    mDownloadState = DOWNLOAD_IDLE;
                    NMPLog.e(TAG, "Error xBitrate is not exist");
                    return false;
                }
                break;
            }
            case PLAYLIST_MEDIA:{
                NMPLog.i(TAG, "Download has no master playlist, start from segment directly....");
                // A plain media playlist has one track, stored at key 0, with the variant index
                // fixed to 0.
                ArrayList<MediaTrack> mediaPlaylists = tempPlaylist.getStreamInfs(0);
                mSelectedBitrateIndex = 0;
                 
                String videoFolderName = mediaPlaylists.get(mCurTrackIndex).mType + "_" + mediaPlaylists.get(mCurTrackIndex).mName;
                Segment [] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, videoFolderName);
                mSegmentsKeylist.add(videoFolderName);
                mSegmentsMap.put(0, segments);
                curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
                break;
            }
            default:{
                NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
                mDownloadState = DOWNLOAD_IDLE;
                return false;
            }
        }
        
        // The start time is kept in seconds, while mCurMillSecond keeps milliseconds for the first
        // bitrate estimate.
        mCurDownload.mState = DownloadState.STATE_RUNNING;
        mCurMillSecond = System.currentTimeMillis();
        mCurDownload.mStartTime = (int)(mCurMillSecond/1000);
        NMPLog.d(TAG, "mStartTime "+ mCurDownload.mStartTime);
        mRemainDuration = mCurDownload.mAsset.mDuration;
        
        
        if(curSeg.mIsByterange){
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset, curSeg.mLength);
        }else{
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload);
        }
        
        NMPLog.d(TAG, "Leave with ret " +ret);
        return ret;
    }

    /**
     * Continues from the range after the last one stored. For example, 5 stored ranges resume at
     * byte 1280000.
     */
    private boolean resumeMp4() {
        mCurDownload.mState = DownloadState.STATE_RUNNING;
        mCurMillSecond = System.currentTimeMillis();
        mRemainDuration = mCurDownload.mAsset.mDuration;
        mCurSegmentSize = 0;
        mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;
       
        return mSegmentDownloader.start(mCurDownload.mURI, mOnSegemtDownloadedListener, mCurDownload, mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded*MP4_SEGMENT_SIZE,getMp4DownloadLength(mCurDownload));	
	}
    
    /**
     * resumeDownload cleared the track tables, so they are rebuilt from the DB and the position is
     * recomputed from the stored counter of finished segment indices.
     */
    private boolean resume(){
    	NMPLog.d(TAG, "Enter");
    	if(mCurDownload.mIsmp4){
    		NMPLog.d(TAG, "Leave with start mp4");
    		return resumeMp4();
    	}
        Playlist tempPlaylist = new Playlist(mCurDownload.mURI, mCurDownload.mLocalURI.substring(6));
        Playlist.Type type = tempPlaylist.parsePlaylist();
        Segment curSeg = null;
        mCurTrackIndex = 0;
        switch(type){
            case PLAYLIST_MASTER:{
                // The variant chosen at start is found by its mSelected flag, which also sets
                // mSelectedBitrateIndex. A value of -1 means none was selected.
                int bitrate = getSelectMediaBitrate();
                if(bitrate != -1){
                    NMPLog.i(TAG, "Download has master playlist");
                    ArrayList<MediaTrack> mediaPlaylists = tempPlaylist.getStreamInfs(bitrate);
                    NMPLog.d(TAG, "mediaPlaylists size: "+mediaPlaylists.size());

                    String mediaDir = mStorageRoot + "/" + mCurDownload.mUUID;
                    
                    for(int i = 0; i < mediaPlaylists.size(); i++){
                         String mediaFolderName = mediaPlaylists.get(i).mType + "_" + mediaPlaylists.get(i).mName;
                         NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);

                         String mediaFolder = mediaDir + "/" + mediaFolderName;
                         if(isPathInside(mediaDir, mediaFolder)){
                             File mediafile = new File(mediaFolder);
                             mediafile.mkdir();
                         }
                         
                         Segment [] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);
                         mSegmentsMap.put(i, segments);
                         mSegmentsKeylist.add(mediaFolderName);
                    }

                    // The counter only grows when the last track at an index finishes, so it
                    // equals the first index not fully downloaded.
                    mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mNumberOfSegmentsDownloaded;
                    // Tracks shorter than the index are skipped. For example, with track lengths
                    // [5, 10] and index 7, the walk starts on track 1.
                    while((mSegmentsMap.get(mCurTrackIndex).length) <= (mCurSegmentIndex)){
                       mCurTrackIndex++;
                    }	
                    curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
                    NMPLog.d(TAG, "curSeg: "+ curSeg);           
                }else{
                    mDownloadState = DOWNLOAD_IDLE;
                    NMPLog.e(TAG, "Error xBitrate is not exist");
                    return false;
                }

                break;
            }
            case PLAYLIST_MEDIA:{
                NMPLog.i(TAG, "Download has no master playlist, start from segment directly....");
                ArrayList<MediaTrack> mediaPlaylists = tempPlaylist.getStreamInfs(0);
                mSelectedBitrateIndex = 0;
                mCurSegmentIndex = mCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded;
                String mediaFolderName = mediaPlaylists.get(mCurTrackIndex).mType + "_" + mediaPlaylists.get(mCurTrackIndex).mName;
                Segment [] segments = mDownloadDBHandler.getSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable, mediaFolderName);
                mSegmentsKeylist.add(mediaFolderName);
                mSegmentsMap.put(0, segments);
                curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
                
                break;
            }
            default:{
                NMPLog.e(TAG, "Error Main Playlist type, wild happen...");
                mDownloadState = DOWNLOAD_IDLE;
                return false;
            }
        }
        
        // The remaining duration subtracts the durations of the segments already done on the
        // current track. For example, a total of 60 with four segments of 6 each gives 36.
        mCurMillSecond = System.currentTimeMillis();
        mRemainDuration = mCurDownload.mAsset.mDuration;
        mCurSegmentSize = 0;
        Segment [] segments = mSegmentsMap.get(mCurTrackIndex);
        for(int i = 0; i < mCurSegmentIndex; i++){
        	mRemainDuration -= segments[i].mDuration;
        }
        mCurDownload.mState = DownloadState.STATE_RUNNING;
        boolean ret = false;
        // The start time is not reset here. Only the bitrate timer and remaining duration are.
        if(curSeg.mIsByterange){
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload, curSeg.mOffset, curSeg.mLength);
        }else{
            ret = mSegmentDownloader.start(curSeg.mAbsoluteURI, mOnSegemtDownloadedListener, mCurDownload);
        }
        
        NMPLog.d(TAG, "Leave with ret " +ret);
        return ret;
    }
    /**
     * @brief delete Download relative resources (include all media segment index file)
     * @param[in] xDownload The Download instance to delete
     * Runs on the DownloadHandler thread only.
     */
    private void remove(Download xDownload){
    	 // The DB rows go first, then the download's folder and its seekable-range entry.
    	 NMPLog.d(TAG, "Enter with  download uuid " + xDownload.mUUID);
         NMPLog.d(TAG, "delete download from DB ");
         
         mDownloadDBHandler.deleteDownload(xDownload.mUUID);
         mDownloadDBHandler.removeSegmentsInfoOfMedia(xDownload.mAsset.mIDInDBTable);
         String path = xDownload.mLocalURI.substring(7,xDownload.mLocalURI.lastIndexOf("/"));
         NMPLog.i(TAG, "This download local file path: " +path);
         
         //all files remove from this 
         deleteAllFiles(path);
         removeSeekableRange(xDownload.mUUID);
         NMPLog.d(TAG, "Leave");
    }
    
    /**
     * Completion of the master fetch. MP4 downloads are prepared from the reported size and HLS
     * downloads from the playlist bytes. Every path that does not return early posts
     * MESSAGE_PREPARE_FAIL so the queue moves on.
     */
    private Downloader.OnDownLoadCompleteListener mOnMasterPlaylsitDownloadedListener = new Downloader.OnDownLoadCompleteListener() { 
        @Override 
        public void onDownLoadComplete(int xResponseCode, byte[] xData, int size, String xUrl, Object xDownload){
            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
            Download tmpDownload = (Download) xDownload;
            Message msg = null;
            switch(xResponseCode){
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:{
                    // A URL that Parser.isMediaUrl does not accept counts as a data error.
                    if(!Parser.isMediaUrl(xUrl)){
                         tmpDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                        break;
                    }else{
                        boolean ret = false;
                        // download mp4
                        if(tmpDownload.mIsmp4){
                        	ret = handleMP4DownloadPrepared(size, xUrl, tmpDownload);
                        }else{
                        	ret = handleMasterPlaylistDownloaded(xData, xUrl, tmpDownload);
                        }
                        if(ret){
                            NMPLog.d(TAG,"Leave with success.");
                            return;
                        }
                    }
                    break;
                }
                // Both RESPONSE_TOO_MANY_DIRECTION and HTTP_REQ_TOO_LONG are reported as too many
                // redirects. Any other non-2xx code counts as unhandled.
                case Downloader.RESPONSE_TOO_MANY_DIRECTION:
                case HttpURLConnection.HTTP_REQ_TOO_LONG:{
                    // send failure msg out and stop download
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;                          
                    break;
                }
                default:{
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
                }
            }

            // Reaching here means preparation failed with the reason set above or by the handle
            // method.
            tmpDownload.mState = DownloadState.STATE_FAILED;
            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, tmpDownload);
            mDownloadHandler.sendMessage(msg);
            NMPLog.d(TAG, "Leave.");
        } 

    }; 

    /**
     * Completion of one media playlist fetch during preparation. On failure the DB row, already
     * inserted by the master step, is updated with the failed state.
     */
    private Downloader.OnDownLoadCompleteListener mOnMediaPlaylsitDownloadedListener = new Downloader.OnDownLoadCompleteListener() { 
        @Override 
        public void onDownLoadComplete(int xResponseCode, byte[] xData, int size, String xUrl, Object xDownload){
            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
            Download tmpDownload = (Download) xDownload;
            Message msg = null;
            switch(xResponseCode){
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:{
                	if(xData!=null&&handleMediaPlaylistDownloaded(xData, xUrl, tmpDownload)){
                		NMPLog.d(TAG,"Leave with success.");
                		return;
                	}
                    // A failed handling has set its own reason, such as live content.
                    if(xData == null){
                        tmpDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    }
                    break;
                }
                case Downloader.RESPONSE_TOO_MANY_DIRECTION:
                case HttpURLConnection.HTTP_REQ_TOO_LONG:{
                    // send failure msg out and stop download
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;                             
                    break;
                }
                default:{
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
                }
            }
            // Failure ends the whole preparation even when earlier media playlists were stored.
            tmpDownload.mState = DownloadState.STATE_FAILED;
            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARE_FAIL, tmpDownload);
            mDownloadHandler.sendMessage(msg);
            mDownloadDBHandler.updatePreparingDownload(tmpDownload);
            NMPLog.d(TAG, "Leave.");
        } 

    }; 


    /**
     * Completion of one HLS segment or MP4 range. On success the handle method posts the next
     * message itself. Otherwise a fail or pause message is posted here and the record is saved.
     */
    private Downloader.OnDownLoadCompleteListener mOnSegemtDownloadedListener = new Downloader.OnDownLoadCompleteListener() { 
        @Override 
        public void onDownLoadComplete(int xResponseCode, byte[] xData, int size, String xUrl, Object xDownload){
            NMPLog.d(TAG, "Enter with xResponseCode: " + xResponseCode + " xUrl:" + xUrl);
            Download tmpDownload = (Download) xDownload;
            Message msg = null;
            int what = MESSAGE_FAIL;
            
            switch(xResponseCode){
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL:{
                    // An empty body, or a URL that Parser.isSegmentUrl rejects, fails the
                    // download.
                    if(xData == null || !Parser.isSegmentUrl(xUrl)){
                        tmpDownload.mState = DownloadState.STATE_FAILED;
                        tmpDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                        break;
                    }
                    if(tmpDownload.mIsmp4){
                    	if(handleMp4Downloaded(xData, xUrl, tmpDownload)){
                    		NMPLog.d(TAG,"Leave download mp4 with success.");
                    		return;
                    	}	
                    	
                    }else{
                    	if(handleSegmentDownloaded(xData, xUrl, tmpDownload)){
                    		NMPLog.d(TAG,"Leave with success.");
                    		return;
                    	}   	
                    }

                    break;
                }
                case Downloader.RESPONSE_TOO_MANY_DIRECTION:
                case HttpURLConnection.HTTP_REQ_TOO_LONG:{
                    // send failure msg out and stop download
                    tmpDownload.mState = DownloadState.STATE_FAILED;
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_TOO_MANY_REDIRECTS;
                    break;
                }
                // The downloader reports RESPONSE_ENETUNREACH when it was stopped. This is treated
                // as a pause, not a failure, so the download keeps its progress and can be resumed.
                case Downloader.RESPONSE_ENETUNREACH:{//downloader stop
                    what = MESSAGE_PAUSE;
                    tmpDownload.mState = DownloadState.STATE_PAUSED;
                    break;
                }
                default:{
                    tmpDownload.mState = DownloadState.STATE_FAILED;
                    tmpDownload.mReason = DownloadError.ERROR_HTTP_UNHANDLED_CODE;
                    break;
                }
            }

            // The DB is updated after posting, so the stored state matches what the listeners are
            // told.
            msg = Message.obtain(mDownloadHandler, what, tmpDownload);
            mDownloadHandler.sendMessage(msg);
            mDownloadDBHandler.updateProgressingDownload(tmpDownload);
            NMPLog.d(TAG, "Leave.");
        } 

    }; 
    
    /**
     * Prepares an MP4 from the byte size of the response. The chunk count is rounded up: 600000
     * bytes gives 600000/256000 = 2, and 2*256000 = 512000 < 600000, so 3.
     */
    private boolean handleMP4DownloadPrepared(int size,String xUrl, Download xCurDownload){
		boolean ret = true;
        String mediaDir = mStorageRoot + "/" + xCurDownload.mUUID;
        File file = new File(mediaDir);
        boolean flag = file.mkdir();
        NMPLog.d(TAG, "create master folder: " + mediaDir);
        if(!flag){
            NMPLog.w(TAG, "WARNING, the directory already existed");
        }
        xCurDownload.mLocalURI = "file://" + mediaDir+xUrl.substring(xUrl.lastIndexOf("/"));
        NMPLog.i(TAG, "prepare local index = " +xUrl.lastIndexOf("/")+" URI -->>" +xCurDownload.mLocalURI);
        
        // The single media entry has bitrate 0 and is marked selected, which is why startDownload
        // for MP4 is called with bitrate 0.
        MediaInfo info = new MediaInfo(0, xUrl);// mp4 has no bitrate info
        info.mSelected = true;
        info.mTotalSizeInBytesEstimate = size;
        xCurDownload.mAsset.mMediasInfo = new MediaInfo[1];
        xCurDownload.mAsset.mMediasInfo[0] = info;
        xCurDownload.mAsset.mContentID = "";
        xCurDownload.mAsset.mPRMSynatx = "";
        xCurDownload.mAsset.mNumbersOfSegments = size/MP4_SEGMENT_SIZE;
        if(xCurDownload.mAsset.mNumbersOfSegments * MP4_SEGMENT_SIZE < size){
        	xCurDownload.mAsset.mNumbersOfSegments++;
        }
        NMPLog.d(TAG, "mNumbersOfSegments ="+xCurDownload.mAsset.mNumbersOfSegments);
        xCurDownload.mState = DownloadState.STATE_PREPARED;
        ret = mDownloadDBHandler.insertDownload(xCurDownload);
        NMPLog.d(TAG, "insert donwload to DB ret =" + ret);
        // Added and prepared messages are only sent when the DB insert works. Otherwise false
        // makes the listener post MESSAGE_PREPARE_FAIL.
        if(ret){
            Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xCurDownload);
            mDownloadHandler.sendMessage(msg);
            msg = Message.obtain(mDownloadHandler, MESSAGE_PREPARED, xCurDownload);
            mDownloadHandler.sendMessage(msg);
        }
		return ret;
	}
    
    /**
     * Stores the master playlist as index.m3u8 in a folder named by UUID, records the variants,
     * then follows the playlist type: a master starts the media-playlist chain, and a plain media
     * playlist is prepared at once.
     */
    private boolean handleMasterPlaylistDownloaded(byte[] xData, String xUrl, Download xCurDownload){
        boolean ret = true;
        String mediaDir = mStorageRoot + "/" + xCurDownload.mUUID;
        File file = new File(mediaDir);
        boolean flag = file.mkdir();
        NMPLog.d(TAG, "create master folder: " + mediaDir);
        if(!flag){
            NMPLog.w(TAG, "WARNING, the directory already existed");
        }
        
        // prepare and save master palylist in local storage
        String playlistFile = mediaDir + "/index.m3u8";
        // The data is written from offset 0. Any write failure is reported as insufficient space.
        if(!storeData2File(playlistFile, xData, 0)){
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
            return false;
        }
        xCurDownload.mLocalURI = "file://" + playlistFile;
        Playlist tempPlaylist = new Playlist(xUrl, playlistFile);
        Playlist.Type type = tempPlaylist.parsePlaylist();

        // One MediaInfo per variant is created before the type is known, so a plain media playlist
        // still gets its media list.
        ArrayList<VideoInf> videoInfo = tempPlaylist.getVideoInfs();
        addMediasInfo(xCurDownload, videoInfo);
        int what = 0;
        switch(type){
            case PLAYLIST_MASTER:{
                // The chain starts at the first media playlist, and MESSAGE_PREPARING below
                // fetches it.
                xCurDownload.mAsset.mMediaPlaylists = tempPlaylist.getStreamInfs(0);
                xCurDownload.mAsset.mCurMediaIndex = 0;
                if(xCurDownload.mAsset.mMediaPlaylists.size() > 0){
                    ret = mDownloadDBHandler.insertDownload(xCurDownload);
                    NMPLog.d(TAG, "insert donwload to DB ret =" + ret);
                    NMPLog.i(TAG, "Download has master playlist, downloading media playlist...");
                    what = MESSAGE_PREPARING;
                }else{
                    NMPLog.e(TAG, "Download has master playlist, but no valid stream");
                    ret=false;
                    xCurDownload.mReason = DownloadError.ERROR_MISFORMATTED_MANIFEST;
                }

                break;
            }
            case PLAYLIST_MEDIA:{
            	 // The single playlist is rewritten to point into its own folder, named type_name
            	 // after its only track.
            	 ArrayList<MediaTrack> mediaPlaylists = tempPlaylist.getStreamInfs(0);
                 String mediaFolderName = mediaPlaylists.get(0).mType + "_" + mediaPlaylists.get(0).mName;
                 tempPlaylist.modifyMediaPlaylist(mediaFolderName);
                 NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);
            	
                // The content ID, PRM syntax, segment count and duration come straight from this
                // playlist, since there are no separate media playlists.
                xCurDownload.mAsset.mContentID = tempPlaylist.getContentID();
                xCurDownload.mAsset.mPRMSynatx = tempPlaylist.getPrmSyntax();
                xCurDownload.mAsset.mNumbersOfSegments = tempPlaylist.getSegmentsNum();  
                xCurDownload.mAsset.mDuration = tempPlaylist.getMediaDuration();
                // Its one media is the one downloaded, so its progress is stored and resumed.
                xCurDownload.mAsset.mMediasInfo[0].mSelected = true;
                xCurDownload.mState = DownloadState.STATE_PREPARED;
                ret = mDownloadDBHandler.insertDownload(xCurDownload);
                NMPLog.d(TAG, "insert donwload to DB ret =" + ret);
                
       
                // The folder is only made if its canonical path stays inside the download folder.
                // Its segments are still stored in the DB.
                String mediaFolder = mediaDir + "/" + mediaFolderName;
                if(isPathInside(mediaDir, mediaFolder)){
                    File mediafile = new File(mediaFolder);
                    mediafile.mkdir();//If the media folder is failed to create, it will be proccessed in download interface.
                }
                mDownloadDBHandler.insertSegmentsInfoOfMedia(xCurDownload.mAsset.mIDInDBTable, mediaFolderName, tempPlaylist.getTrackSegments());

                what = MESSAGE_PREPARED;
                break;
            }
            case PLAYLIST_INVALID:{
                ret = false;
                xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                NMPLog.e(TAG, "The playlist is invalid");
                break;
            }
            default:
                break;
        }

        // When ret is false the listener also posts MESSAGE_PREPARE_FAIL.
        if(ret){
            Message msg = Message.obtain(mDownloadHandler, MESSAGE_ADDED, xCurDownload);
            mDownloadHandler.sendMessage(msg);
        }

        // A message code of 0 means no next step, as for an invalid playlist.
        if(what != 0){
            Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
            mDownloadHandler.sendMessage(msg);
        }
        return ret;
    }
    
    /**
     * Stores the media playlist at mCurMediaIndex as <type>_<name>.m3u8 next to the folder of the
     * same name, reads what it needs from it, and posts the next step of the chain.
     */
    private boolean handleMediaPlaylistDownloaded(byte[] xData, String xUrl, Download xCurDownload){
        boolean ret = true;
        String mediaDir = mStorageRoot + "/" + xCurDownload.mUUID;
        File file = new File(mediaDir);
        if(!file.isDirectory()){
            NMPLog.w(TAG, "WARNING, "+ mediaDir + " is not a directory");
            file.mkdir();
        }
        ArrayList<MediaTrack> mediaPlaylists = xCurDownload.mAsset.mMediaPlaylists;
        int curMediaIndex = xCurDownload.mAsset.mCurMediaIndex;
        String mediaFolderName = mediaPlaylists.get(curMediaIndex).mType + "_" + mediaPlaylists.get(curMediaIndex).mName;
        NMPLog.d(TAG, "mediaFolderName: " + mediaFolderName);
        
        // The name comes from the playlist, so the file path is checked against the download
        // folder before anything is written.
        String mediaFolder = mediaDir + "/" + mediaFolderName;
        String playlistFile = mediaFolder + ".m3u8";
        if(!isPathInside(mediaDir, playlistFile)){
            NMPLog.e(TAG, "The media playlist name is invalid: " + mediaFolderName);
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return false;
        }
        NMPLog.d(TAG, "create media playlist file: " + playlistFile);
        if(!storeData2File(playlistFile, xData, 0)){
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
            return false;
        }
        // VIDEO playlists supply the asset metadata. A redirected URL replaces the variant's
        // stored URI so start() fetches the final location.
        if(mediaPlaylists.get(curMediaIndex).mType.equals("VIDEO")){
            String originalUrl = mediaPlaylists.get(curMediaIndex).mAbsoluteURI;
            if(!originalUrl.equals(xUrl)){
                NMPLog.w(TAG, "WARNING, redirect media playlist, so update master playlist");
                updateMediasInfo(xCurDownload, originalUrl, xUrl);
            }
            // Only the first VIDEO playlist fills the metadata. Once mNumbersOfSegments is set,
            // later VIDEO playlists are only stored.
            if(xCurDownload.mAsset.mNumbersOfSegments == 0){
                Playlist tempPlaylist = new Playlist(xUrl, playlistFile);
                Playlist.Type type = tempPlaylist.parsePlaylist();

                /* live stream download is not supported */
                if(tempPlaylist.isLive()){
                    // Live content is refused before any segment count is recorded.
                    NMPLog.e(TAG, "The content is live, download is not supported");
                    xCurDownload.mReason = DownloadError.ERROR_LIVE_CONTENT_NOT_SUPPORTED;
                    return false;
                }
            // A playlist that is not a media playlist ends preparation as a data error.
            if(type != Type.PLAYLIST_MEDIA){
                    NMPLog.e(TAG, "The playlist is invalid, please check... ");
                    xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                    return false;
                }

                xCurDownload.mAsset.mContentID = tempPlaylist.getContentID();
                xCurDownload.mAsset.mPRMSynatx = tempPlaylist.getPrmSyntax();
                xCurDownload.mAsset.mNumbersOfSegments = tempPlaylist.getSegmentsNum();  
                xCurDownload.mAsset.mDuration = tempPlaylist.getMediaDuration();
            }
        }else{
        	//EXT-X-MEDIA track: rewrite its playlist and save its segments to DB
            Playlist tempPlaylist = new Playlist(xUrl, playlistFile);
            // EXT-X-MEDIA tracks get their playlist rewritten and their segment list stored now.
            // VIDEO segments are stored at start instead.
            Playlist.Type type = tempPlaylist.parsePlaylist();
            if(type != Type.PLAYLIST_MEDIA){
                xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
                return false;
            }
            tempPlaylist.modifyMediaPlaylist(mediaFolderName);
            mDownloadDBHandler.insertSegmentsInfoOfMedia(xCurDownload.mAsset.mIDInDBTable, mediaFolderName, tempPlaylist.getTrackSegments());
        }
        

        // When the last playlist is done the index is reset to 0 and the download becomes
        // PREPARED. Otherwise MESSAGE_PREPARING fetches the next one.
        curMediaIndex++;
        int what = 0;
        if(curMediaIndex == mediaPlaylists.size()){
            NMPLog.d(TAG, "download media playlist finish, prepared");      
            // Size estimates need the duration, which is only final once the VIDEO playlist has
            // been read.
            updateMediasInfo(xCurDownload);
            curMediaIndex = 0;
            xCurDownload.mState = DownloadState.STATE_PREPARED;
            // On the last playlist the result is the DB update. A false result also makes the
            // listener post MESSAGE_PREPARE_FAIL after MESSAGE_PREPARED has been queued.
            ret = mDownloadDBHandler.updatePreparingDownload(xCurDownload);
            NMPLog.i(TAG, "update donwload to DB ret =" + ret);
            what = MESSAGE_PREPARED;
        }
        else {
            what = MESSAGE_PREPARING;
        }
        xCurDownload.mAsset.mCurMediaIndex = curMediaIndex;
        Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
        mDownloadHandler.sendMessage(msg);
        
        return ret;

    }
    /**
     * Writes one MP4 range at its chunk offset, updates counters and estimates, then posts
     * progress, success, pause or remove according to the manager state.
     */
    private boolean handleMp4Downloaded(byte[] xData, String xUrl, Download xCurDownload){
    	String mediaDir = mStorageRoot +"/" + xCurDownload.mUUID + "/";
        File file = new File(mediaDir);
        if(!file.isDirectory()){
            NMPLog.w(TAG, "WARNING, "+ mediaDir + " is not a directory");
            file.mkdir();
        }
    	// mLocalURI must contain a slash, as set by handleMP4DownloadPrepared.
    	int index = xCurDownload.mLocalURI.lastIndexOf("/");
    	if(index == -1){
    		NMPLog.e(TAG, "xUrl is invalid, please check... ");
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return false;
    	}
    	// The file is named after the last path part of the source URL and must resolve inside the
    	// download folder.
    	String mp4File = mediaDir+xCurDownload.mURI.substring(xCurDownload.mURI.lastIndexOf("/")+1);
    	if(!isPathInside(mediaDir, mp4File)){
    		NMPLog.e(TAG, "mp4 file name is invalid, please check... ");
    		xCurDownload.mState = DownloadState.STATE_FAILED;
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return false;
    	}
    	if(!storeData2File(mp4File, xData, (xCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded)*MP4_SEGMENT_SIZE)){
    		xCurDownload.mState = DownloadState.STATE_FAILED;
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
            return false;
        }
    	
    	NMPLog.i(TAG,"storeData2File done");
    	
    	int what = 0;
    	
        //update mCurSegmentSize, to calculate the bitrate and the remainTime
    	mCurSegmentSize += xData.length;
    	// One range finished. The byte counter feeds the remaining-time estimate below.
    	xCurDownload.mAsset.mMediasInfo[0].mNumberOfSegmentsDownloaded ++;
    	xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded += xData.length;
    	
        /*
         * @brief
         * Calculate mBitrateEstimate after download a segment
         */
        long millSecond = System.currentTimeMillis();
        int duration = (int)(millSecond - mCurMillSecond);
        // Integer bits per millisecond, times 1000. For example, 256000 bytes in 500 ms gives
        // 2048000/500 = 4096, so 4096000 bps. A 0 ms interval counts as 1.
        xCurDownload.mBitrateEstimate = (mCurSegmentSize*8/Math.max(duration, 1))*1000;
        xCurDownload.mTimeElapsed += duration;     
        
        if(xCurDownload.mBitrateEstimate>0){
        	// Remaining bytes divided by bytes per second. For example, 1000000 bytes at 4096000
        	// bps (512000 B/s) gives 1 s, stored as 1000 ms.
        	int remainTimeS = (int)((xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesEstimate-xCurDownload.mAsset.mMediasInfo[0].mTotalSizeInBytesDownloaded)/(xCurDownload.mBitrateEstimate/8));
        	NMPLog.i(TAG, "remain -->> "+remainTimeS+" s");
        	xCurDownload.mTimeRemaining =remainTimeS*1000;
        }
        NMPLog.d(TAG, "xData.length " +xData.length);
        NMPLog.d(TAG, "mCurSegmentIndex "+ mCurSegmentIndex);
        mCurMillSecond = millSecond;
        mCurSegmentSize = 0;
        
        NMPLog.d(TAG, "timeUsed "+duration);
        NMPLog.d(TAG, "cur.bitrateEstimate "+ xCurDownload.mBitrateEstimate);
        NMPLog.d(TAG, "cur.timeElapsed "+ xCurDownload.mTimeElapsed);
        NMPLog.d(TAG, "cur.timeRemaining "+ xCurDownload.mTimeRemaining);
        
        //add the seekable range to the sharedpreferences
        updateSeekableRange(xCurDownload.mUUID, (xCurDownload.mAsset.mDuration - mRemainDuration));

        mCurSegmentIndex ++ ;

        // The download completes when the range index reaches the chunk count computed at
        // preparation.
        if(mCurSegmentIndex == xCurDownload.mAsset.mNumbersOfSegments){

        	mSegmentsKeylist.clear();
            mSegmentsMap.clear();
            mSelectedBitrateIndex = 0;
            mCurTrackIndex = 0;
            mCurSegmentIndex = 0;
            xCurDownload.mState = DownloadState.STATE_SUCCESSFUL;
            // The segment rows are dropped on success, so a finished download keeps only its
            // record and files.
            mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
            what = MESSAGE_SUCCESS;
        }else{
        	 what = MESSAGE_UP_PROGRESS;
        }
    	mDownloadDBHandler.updateProgressingDownload(xCurDownload);
    	
    	    	
        // A pending pause turns the next message into MESSAGE_PAUSE. A download that just finished
        // keeps STATE_SUCCESSFUL, and listeners hear it through the pause message.
        switch(mDownloadState){
	        case DOWNLOAD_PAUSING:{
	        	if(what != MESSAGE_SUCCESS){
	        		mCurDownload.mState = DownloadState.STATE_PAUSED;		        
			        mDownloadDBHandler.updateProgressingDownload(mCurDownload);
	        	}	
	        	what = MESSAGE_PAUSE;
	            break;
	        }
	        case DOWNLOAD_REMOVING:{
	        	what = MESSAGE_REMOVE;
                mDownloadState = DOWNLOAD_IDLE;
	        	break;
	        }
	        default:{
	        	break;
	        }
        }

        // Returns true once the data is stored, even when the message sent is a pause or removal.
        Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
        mDownloadHandler.sendMessage(msg);
    	return true;
    }
    
    private boolean handleSegmentDownloaded(byte[] xData, String xUrl, Download xCurDownload){
        // The segment goes into the folder of the current track, taken from mSegmentsKeylist at
        // the same index as mSegmentsMap.
        String mediaDir = mStorageRoot +"/" + xCurDownload.mUUID + "/" + mSegmentsKeylist.get(mCurTrackIndex);
        File file = new File(mediaDir);
        // The current position, not xUrl, decides which segment and file this data belongs to.
        Segment curSeg = mSegmentsMap.get(mCurTrackIndex)[mCurSegmentIndex];
        if(!file.isDirectory()){
            NMPLog.w(TAG, "WARNING, "+ mediaDir + " is not a directory");
            file.mkdir();
        }
        int index = curSeg.mAbsoluteURI.lastIndexOf("/");
        if(index == -1){
            NMPLog.e(TAG, "xUrl is invalid, please check... ");
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return false;
        }

        String segmentFile = mediaDir+"/"+curSeg.mFileName;
        // The file name comes from the playlist, so the path must resolve inside the download
        // folder before writing.
        if(!isPathInside(mStorageRoot +"/" + xCurDownload.mUUID, segmentFile)){
            NMPLog.e(TAG, "segment file name is invalid, please check... ");
            xCurDownload.mState = DownloadState.STATE_FAILED;
            xCurDownload.mReason = DownloadError.ERROR_HTTP_DATA_ERROR;
            return false;
        }
        NMPLog.d(TAG, "create media segment file: " + segmentFile);
        // Written at the segment's own offset, so byte-range segments land at their place within a
        // shared file.
        if(!storeData2File(segmentFile, xData, curSeg.mOffset)){
            xCurDownload.mState = DownloadState.STATE_FAILED;
            xCurDownload.mReason = DownloadError.ERROR_INSUFFICIENT_SPACE;
            return false;
        }	
        NMPLog.i(TAG,"storeData2File done");
        
    	int what = 0;
        
        //update mCurSegmentSize, to calculate the bitrate and the remainTime
        mCurSegmentSize += xData.length;
        
        // mSegmentsKeylist and mSegmentsMap share the same index. An index is finished by the last
        // track that has a segment at it.
        if(mCurTrackIndex == lastTrackAt(mCurSegmentIndex)){
        	
        	
        	// Counters and timing only advance when the last track at this index is done, so
        	// mNumberOfSegmentsDownloaded counts fully finished indices, which resume() relies on.
        	xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mNumberOfSegmentsDownloaded ++;
            xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mTotalSizeInBytesDownloaded += xData.length;
        	
            /*
             * @brief
             * Calculate mBitrateEstimate after finishing a segment on the last track
             */
            long millSecond = System.currentTimeMillis();
            int duration = (int)(millSecond - mCurMillSecond);
            // The integer division happens before the multiply by 1000. For example, 512000 bytes
            // over 1000 ms gives 512000*8/1000 = 4096, times 1000 = 4096000. A segment that
            // arrives within the same millisecond counts as 1 ms.
            xCurDownload.mBitrateEstimate = (mCurSegmentSize*8/Math.max(duration, 1))*1000;
            xCurDownload.mTimeElapsed += duration;
            
            // The duration is subtracted once per finished index, using the current (last) track's
            // segment duration.
            int remainDuration = mRemainDuration - curSeg.mDuration;
            // The remaining amount is the selected bitrate times the remaining duration. For
            // example, 800000 * 30 = 24000000, and with an estimate of 4096000 the result is
            // 24000000/4096 = 5859.
            long remainSize = xCurDownload.mAsset.mMediasInfo[mSelectedBitrateIndex].mBitrate;
            remainSize *= remainDuration;
            // The estimate is scaled back down by 1000. Below 1000 bps it becomes 0, and the
            // previous remaining time is kept.
            int bitrateEstimate = xCurDownload.mBitrateEstimate/1000;
            if(bitrateEstimate!=0){
                xCurDownload.mTimeRemaining = (int)(remainSize/bitrateEstimate);
            }
            NMPLog.d(TAG, "xData.length " +xData.length);
            NMPLog.d(TAG, "mCurSegmentSize "+ mCurSegmentSize);
            NMPLog.d(TAG, "remainDuration "+ remainDuration);
            NMPLog.d(TAG, "remainSize "+ remainSize);

           
            mCurMillSecond = millSecond; 
            mRemainDuration = remainDuration;
            mCurSegmentSize = 0;
            
            NMPLog.d(TAG, "timeUsed "+duration);
            NMPLog.d(TAG, "cur.bitrateEstimate "+ xCurDownload.mBitrateEstimate);
            NMPLog.d(TAG, "cur.timeElapsed "+ xCurDownload.mTimeElapsed);
            NMPLog.d(TAG, "cur.timeRemaining "+ xCurDownload.mTimeRemaining);
            
            //add the seekable range to the sharedpreferences
            updateSeekableRange(xCurDownload.mUUID, (xCurDownload.mAsset.mDuration - mRemainDuration));
            
            mCurSegmentIndex ++;
            // The download is only marked successful when no track has a segment at the new
            // index, so a longer earlier track is finished too.
            if(mCurSegmentIndex >= mSegmentsMap.get(lastTrackAt(mCurSegmentIndex)).length){
                // On success the walk state is reset and the per-segment DB rows are removed.
                mSegmentsKeylist.clear();
                mSegmentsMap.clear();
                mSelectedBitrateIndex = 0;
                mCurTrackIndex = 0;
                mCurSegmentIndex = 0;
                xCurDownload.mState = DownloadState.STATE_SUCCESSFUL;
                mDownloadDBHandler.removeSegmentsInfoOfMedia(mCurDownload.mAsset.mIDInDBTable);
                what = MESSAGE_SUCCESS;
            }
            else{
                // The next index starts on the first track that has a segment there.
                mCurTrackIndex = 0;
                while((mSegmentsMap.get(mCurTrackIndex).length) <= (mCurSegmentIndex)){
                    mCurTrackIndex ++;
                }             
                what = MESSAGE_UP_PROGRESS;
            }
            // Progress is persisted only after a full index, so a pause mid-index repeats that
            // index's finished tracks on resume.
            mDownloadDBHandler.updateProgressingDownload(xCurDownload);
        }else{
            mCurTrackIndex ++;
            // The walk moves to the next track that still has a segment at this index; one exists,
            // since the current track is not the last one with a segment here.
            while((mSegmentsMap.get(mCurTrackIndex).length) <= (mCurSegmentIndex)){
                mCurTrackIndex ++;
            }
            // MESSAGE_IN_PROGRESS fetches the next track's segment without notifying listeners of
            // progress.
            what = MESSAGE_IN_PROGRESS;
        }

        NMPLog.i(TAG, "mCurTrackIndex: "+mCurTrackIndex);
        NMPLog.i(TAG, "mCurSegmentIndex: "+mCurSegmentIndex);

    	
        // Same pause and remove handling as for MP4. A pause in the middle of an index stops
        // before the other tracks at that index.
        switch(mDownloadState){
	        case DOWNLOAD_PAUSING:{
	        	if(what != MESSAGE_SUCCESS){
	        		mCurDownload.mState = DownloadState.STATE_PAUSED;
			        mDownloadDBHandler.updateProgressingDownload(mCurDownload);
	        	}
	        	what = MESSAGE_PAUSE;
	            break;
	        }
	        case DOWNLOAD_REMOVING:{
	        	what = MESSAGE_REMOVE;
                mDownloadState = DOWNLOAD_IDLE;
	        	break;
	        }
	        default:{
	        	break;
	        }
        }
        // The post is done after all walk state is updated, so the next handler step reads the new
        // track and index.
        Message msg = Message.obtain(mDownloadHandler, what, xCurDownload);
        mDownloadHandler.sendMessage(msg);
        
        return true;
	}

    /**
     * The last track that has a segment at xIndex, or 0 when none has.
     */
    private int lastTrackAt(int xIndex){
        // Walks down from the highest track index. For example, with lengths [10, 10, 4], index 2
        // gives 2 and index 6 gives 1. Track 0 is returned without checking its length.
        int track = mSegmentsKeylist.size()-1;
        while(track > 0 && mSegmentsMap.get(track).length <= xIndex){
            track --;
        }
        return track;
    }

    private void addMediasInfo(Download curDownload, ArrayList<VideoInf> videoInfo){
        // Replaces any previous list with one entry per variant, in playlist order, with nothing
        // selected.
        curDownload.mAsset.mMediasInfo = new MediaInfo[videoInfo.size()];
        for(int i = 0; i < videoInfo.size(); i++){
            VideoInf video = videoInfo.get(i);
            NMPLog.d(TAG, "bitrate: "+video.mBitrate+", mediaUrl: "+video.mAbsoluteURI);
            curDownload.mAsset.mMediasInfo[i] = new MediaInfo(video.mBitrate, video.mAbsoluteURI);
        }
    }

    private void updateMediasInfo(Download curDownload, String originalUrl, String dstUrl){
        // Only the first entry with the original URL is changed.
        for(int i = 0; i < curDownload.mAsset.mMediasInfo.length; i++){
            if(curDownload.mAsset.mMediasInfo[i].mURI.equals(originalUrl)){
                curDownload.mAsset.mMediasInfo[i].mURI = dstUrl;
                NMPLog.d(TAG, i + " : dstUrl: " + curDownload.mAsset.mMediasInfo[i].mURI);
                break;
            }
        }
    }
    
    private void updateMediasInfo(Download curDownload){
        for(int i = 0; i < curDownload.mAsset.mMediasInfo.length; i++){
            // The estimate is bitrate/8 times duration, with the division done first in integers.
            // For example, 800000/8 = 100000, times 60 = 6000000.
            curDownload.mAsset.mMediasInfo[i].mTotalSizeInBytesEstimate = (long)((curDownload.mAsset.mMediasInfo[i].mBitrate/8))*(curDownload.mAsset.mDuration);
        }
    }

    
    private boolean isBitrateValid(Download curDownload, int bitrate){
        // Exact match against every variant. No nearest bitrate is chosen.
        for(int i = 0; i < curDownload.mAsset.mMediasInfo.length; i++){
            NMPLog.d(TAG, "mediasInfo.bitrate " +curDownload.mAsset.mMediasInfo[i].mBitrate+"target bitrate "+ bitrate);
            if(curDownload.mAsset.mMediasInfo[i].mBitrate == bitrate){
             
                return true;
            }
        }
        return false;
    }
    private boolean selectMediaByBitrate(Playlist masterPlaylist, int bitrate){
        // The first variant with the bitrate wins. Its selection is kept on mCurDownload, and the
        // stored master playlist is rewritten for it.
        for(int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++){
            NMPLog.d(TAG, "mediasInfo.bitrate " +mCurDownload.mAsset.mMediasInfo[i].mBitrate+"target bitrate "+ bitrate);
            if(mCurDownload.mAsset.mMediasInfo[i].mBitrate == bitrate){
                mCurDownload.mAsset.mMediasInfo[i].mSelected = true;
                masterPlaylist.modifyMasterPlaylist(bitrate);
                mSelectedBitrateIndex = i;
                return true;
            }
        }

        return false;
    }
    
    private int  getSelectMediaBitrate(){
        // The first selected variant is returned, and mSelectedBitrateIndex is set to it as a side
        // effect.
        for(int i = 0; i < mCurDownload.mAsset.mMediasInfo.length; i++){
            if(mCurDownload.mAsset.mMediasInfo[i].mSelected){
                mSelectedBitrateIndex = i;
                return mCurDownload.mAsset.mMediasInfo[i].mBitrate;
            }
        }

        return -1;
    }
    
    //add the seekable range to the sharedpreferences
    private void updateSeekableRange(String uuid, int duration){      
        // Stores the downloaded duration under the UUID. commit writes synchronously, so each
        // finished segment waits for the write.
        SharedPreferences preferences = mContext.getSharedPreferences(DownloadManagerImp.TAG, Context.MODE_MULTI_PROCESS);  
        SharedPreferences.Editor editor = preferences.edit();  
        editor.putInt(uuid, duration);
        editor.commit();      
    }
    
    //remove the seekable range from the sharedpreferences
    private void removeSeekableRange(String uuid){      
        // Drops the entry written by updateSeekableRange for this UUID.
        SharedPreferences preferences = mContext.getSharedPreferences(DownloadManagerImp.TAG, Context.MODE_MULTI_PROCESS);  
        SharedPreferences.Editor editor = preferences.edit();  
        editor.remove(uuid);
        editor.commit();      
    }
    
    private boolean storeData2File(String xFileName, byte[] xData, long xOffset){
        boolean ret = false;
        try {
            // Mode "rw" creates the file if needed and does not truncate it, so bytes past the
            // written part stay.
            RandomAccessFile randomAccessFile = new RandomAccessFile(xFileName, "rw");
            try {
                // Seeking beyond the end extends the file, which lets ranges and byte-range
                // segments be written at their offsets.
                randomAccessFile.seek(xOffset);  
                randomAccessFile.write(xData);
                randomAccessFile.close();
                ret = true;
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException :" + e.getMessage());
                try {
                    randomAccessFile.close();
                } catch (IOException closeError) {
                    NMPLog.e(TAG, "IOException :" + closeError.getMessage());
                }
            }            
        } catch (FileNotFoundException e) {
            NMPLog.e(TAG, "FileNotFoundException :" + e.getMessage());
        }
        return ret;
    }

    private boolean deleteAllFiles(String xPath){
        File file = new File(xPath);
        if (file == null) {
            return false;
        }
         
        // A plain file is deleted and reported as handled, whatever the delete returns.
        if (file.isFile()) {
            file.delete();
            return true;
        }
         
        // Children are deleted depth first, because File.delete cannot remove a directory that
        // still has entries.
        if (file.isDirectory()) {
            File[] childFiles = file.listFiles();
            if (childFiles != null && childFiles.length > 0) {
                for (File childFile : childFiles) {
                    deleteAllFiles(childFile.getPath());
                }
            }
            file.delete();
            return true;
        }
        return false;
    }

    private boolean isPathInside(String xBase, String xPath){
        try {
            // Canonical paths resolve ".." and symbolic links before comparing, so a name such as
            // ../x cannot escape the base.
            String base = new File(xBase).getCanonicalPath();
            String path = new File(xPath).getCanonicalPath();
            // The separator suffix means the base itself, and siblings such as /sd/u2 for base
            // /sd/u, are not accepted.
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            NMPLog.e(TAG, "IOException :" + e.getMessage());
            return false;
        }
    }

    private int getMp4DownloadLength(Download xDownload){
    	// Each MP4 request asks for one full chunk from its offset, whichever download is passed.
    	return MP4_SEGMENT_SIZE;
    }
}
