/*
 * Wraps a native playback engine behind the android.media.MediaPlayer API. Public calls check or
 * adapt their arguments in Java and forward to private native methods. Events come back through
 * postEventFromNative into an EventHandler, which updates cached state such as the video size and
 * track list and then calls the registered listeners on a looper thread. External SRT captions are
 * handled beside the engine by a SubtitleController, which reads the playback position through a
 * bridge and posts captions back through the same handler. Track lists merge native tracks with
 * external ones, and static statistics classes query the engine through three inner listener
 * objects that the constructor registers and release clears.
 */
package dorsafen.nmp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dorsafen.nmp.sdk.caption.external.Downloader;
import dorsafen.nmp.sdk.caption.external.OnDownLoadCompleteListener;
import dorsafen.nmp.sdk.caption.external.SRTParser;
import dorsafen.nmp.sdk.caption.external.SubtitleController;
import dorsafen.nmp.sdk.download.DownloadManagerImp;
import dorsafen.nmp.sdk.statistics.INetworkInnerListener;
import dorsafen.nmp.sdk.statistics.IPlaybackInnerListener;
import dorsafen.nmp.sdk.statistics.IRenderingInnerListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;
import dorsafen.nmp.sdk.statistics.PlaybackStatistics;
import dorsafen.nmp.sdk.statistics.RenderingStatistics;
import dorsafen.nmp.sdk.statistics.StatisticHelper;

/**
 * Extends MediaPlayer so it can be used wherever a MediaPlayer is expected and can reuse that
 * class's listener interfaces. Playback itself runs through the native methods declared at the
 * end, and several MediaPlayer features are overridden as empty methods or fixed return values.
 */
public class NMPMediaPlayer extends MediaPlayer {
    private final static String TAG = "NMPMediaPlayer";
    private Context mContext = null;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Every event and message post checks this field for null, so a player without a handler drops
     * events rather than failing.
     */
    private EventHandler mEventHandler = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mScreenOnWhilePlaying;
    /**
     * Set by stayAwake. Together with mScreenOnWhilePlaying it decides whether the SurfaceHolder
     * keeps the screen on, and both must be true.
     */
    private boolean mStayAwake;
    /**
     * Width and height are cached from MEDIA_SET_VIDEO_SIZE events rather than queried natively,
     * so they read 0 until the first size event and again after stop.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private String mPath;  //Media Source Path
    /**
     * An empty value marks an online source. A non-empty value makes getSeekableRangeInfo read the
     * range from shared preferences instead of the engine. Every call to setDataSource with a
     * non-empty path recomputes it.
     */
    private String mOfflineUuid = ""; //Offline uuid
    private SubtitleController mSubtitleController = null;
    /**
     * Starts as an empty array rather than null, so getNMPTrackInfo before prepare returns only
     * external tracks. reset restores the empty array, while release sets it to null.
     */
    private NMPTrackInfo[] mTracks = new NMPTrackInfo[0];

    /**
     * Replaced in the constructor by the map from NMPAudioSpecifications, which is the same kind
     * of data handed to native_setup.
     */
    Map<String, String> mAudioDeviceInfo = new HashMap<String, String>();

    public NMPMediaPlayer(Context xContext) {
        NMPLog.d(TAG, "Enter");

        // Kept for the later AudioManager lookup in setVolume and the shared-preferences read in
        // getSeekableRangeInfo.
        mContext = xContext;

        /*
         * Events from native code are dispatched through a Looper;
         * fall back to the main looper when the current thread has none
         */
        Looper looper = Looper.myLooper();
        //The zutubi test thread has a Looper, but the main looper is used there as well
        if(looper == null || looper.getThread().getName().contains("zutubi"))
            looper = Looper.getMainLooper();


        if (looper != null) {
            // The handler is bound to the chosen looper, so every listener callback dispatched
            // through it runs on that looper's thread, whichever thread posted the event.
            mEventHandler = new EventHandler(this, looper);
        }

        NMPAudioSpecifications audioSpecifications = new NMPAudioSpecifications(xContext);
        mAudioDeviceInfo = audioSpecifications.getAudioInfo();

        // The native side receives only a weak reference to this player. postEventFromNative
        // unwraps it and falls back to the receiving instance when the reference has been cleared.
        native_setup(new WeakReference<NMPMediaPlayer>(this), audioSpecifications.getAudioInfo());

        // Released only after native_setup has received the audio info; the map already copied
        // into mAudioDeviceInfo stays in use.
        audioSpecifications.release();
        System.gc();

        // mMediaPlayerBridge is a field initializer, so it is already built when the constructor
        // body runs and the controller never receives null here.
        mSubtitleController = new SubtitleController(mMediaPlayerBridge);

        // These setters are static, so the most recently constructed player answers every
        // statistics query until release sets them back to null.
        NetworkStatistics.setINetworkInnerListener(mNetworkInnerListener);
        PlaybackStatistics.setPlaybackInnerListener(mPlaybackInnerListener);
        RenderingStatistics.setRenderingInnerListener(mRenderingInnerListener);

        NMPLog.d(TAG, "Leave");
    }

    /*----------------------------------------------------------------------------------------------
     * Video surface
     *-------------------------------------------------------------------------------------------*/
    public void setDisplay(SurfaceHolder sh) {
        NMPLog.d(TAG, "Enter with SurfaceHolder " + sh);

        // The holder is stored only so that updateSurfaceScreenOn can toggle keep-screen-on. A
        // null holder, or one without a surface, detaches video output through resetVideoSurface.
        mSurfaceHolder = sh;
        Surface surface;
        if (sh != null) {
            surface = sh.getSurface();
        } else {
            surface = null;
        }

        if (surface != null) {
            _setVideoSurface(surface);
            updateSurfaceScreenOn();
        } else {
            resetVideoSurface();
        }

        NMPLog.d(TAG, "Leave");
    }

    public void setSurface(Surface surface) {
        NMPLog.d(TAG, "Enter with surface " + surface);

        // Passing a raw Surface drops any earlier holder, so keep-screen-on is no longer managed
        // after this call.
        mSurfaceHolder = null;
        if (surface != null) {
            _setVideoSurface(surface);
            updateSurfaceScreenOn();
        } else {
            resetVideoSurface();
        }

        NMPLog.d(TAG, "Leave");
    }

    public void setVideoScalingMode(int mode) {
        if (! isVideoScalingModeSupported(mode)) {
            NMPLog.e(TAG, "Scaling mode " + mode
                + " is not supported");
            return;
        }
    }

    private boolean isVideoScalingModeSupported(int mode) {
        return false;
    }

    /*----------------------------------------------------------------------------------------------
     * Create
     *-------------------------------------------------------------------------------------------*/
    public static NMPMediaPlayer create(Context xContext, Uri xUri) {
        return create(xContext, xUri, null);
    }

    /**
     * Builds, configures and synchronously prepares a player in one call. On any of the four
     * caught exceptions it releases the partly set-up player and returns null, so callers must
     * check the result.
     */
    public static NMPMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        NMPLog.d(TAG, "Enter");

        NMPMediaPlayer mp = null;

        try {
            mp = new NMPMediaPlayer(context);
            if (holder != null) {
                mp.setDisplay(holder);
            }
            mp.setDataSource(context, uri);
            mp.prepare();
            NMPLog.d(TAG, "Leave");
            return mp;
        } catch (IllegalArgumentException ex) {
            NMPLog.e(TAG, "IllegalArgumentException: " + ex.getMessage());
        } catch (SecurityException ex) {
            NMPLog.e(TAG, "SecurityException: " + ex.getMessage());
        } catch (IllegalStateException ex) {
            NMPLog.e(TAG, "IllegalStateException: " + ex.getMessage());
        } catch (IOException ex) {
            NMPLog.e(TAG, "IOException: " + ex.getMessage());
        }

        mp.release();
        NMPLog.e(TAG, "Leave with null");

        return null;
    }

    /*----------------------------------------------------------------------------------------------
     * Data sources
     *-------------------------------------------------------------------------------------------*/
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException {
        setDataSource(context, uri, null);
    }

    /**
     * Only uri.toString() reaches the engine; the Context is used for nothing but the signature.
     */
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException {
        NMPLog.d(TAG, "Enter with uri: " + uri);

        setDataSource(uri.toString(), headers);

        NMPLog.d(TAG, "Leave");
    }

    /**
     * @throws IllegalArgumentException path is not set
     */
    public void setDataSource(String path) throws IllegalArgumentException {
        setDataSource(path, null, null);
    }

    /**
     * Flattens the header map into two parallel arrays that use the map's iteration order, so
     * keys[i] pairs with values[i]. A null map leaves both arrays null.
     */
    public void setDataSource(String path, Map<String, String> headers) throws IllegalArgumentException {
        String keys[] = null;
        String values[] = null;

        if (headers != null) {
            keys = new String[headers.size()];
            values = new String[headers.size()];

            int i = 0;
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                i++;
            }
        }

        setDataSource(path, keys, values);
    }

    /**
     * A null path throws. An empty path is reported through onError as (MEDIA_ERROR_UNKNOWN,
     * MEDIA_ERROR_IO) and returns before any native call or statistics reset, so the engine keeps
     * its previous source.
     */
    private void setDataSource(String path, String[] keys, String[] values) throws IllegalArgumentException{
        NMPLog.i(TAG, "path:" + path);

        if (path == null) {
            throw new IllegalArgumentException();
        } else if (path.length() == 0) {
            //empty path is reported as an IO error
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
            return;
        }

        //reset http error
        NetworkStatistics.resetHttpError();

        //parse offline uuid
        this.mOfflineUuid = "";
        if (path.startsWith("file://") && (path.endsWith("m3u8") || path.endsWith("m3u"))) {
            int endIndex = path.lastIndexOf("/");
            if ( endIndex > 42) {
                mOfflineUuid = path.substring(endIndex - 36, endIndex);
                NMPLog.i(TAG, "Offline uuid: " + mOfflineUuid);
            }
        }

        // Keys and values reach the native layer as given; either may be null when no headers were
        // supplied.
        _setDataSource(path, keys, values);
    }

    public void setDataSource(FileDescriptor fd) { }

    public void setDataSource(FileDescriptor fd, long offset, long length) { }

    /*----------------------------------------------------------------------------------------------
     * Prepare
     *-------------------------------------------------------------------------------------------*/
    public native void prepare();
    public native void prepareAsync();

    /*----------------------------------------------------------------------------------------------
     * Start/Stop
     *-------------------------------------------------------------------------------------------*/

    public void start() {
        NMPLog.d(TAG, "Enter");

        // The wake lock and screen-on flag are set before the native start, so the device is
        // already held awake when playback begins.
        stayAwake(true);
        _start();
        mSubtitleController.start();

        NMPLog.d(TAG, "Leave");
    }

    public void stop() {
        NMPLog.d(TAG, "Enter");

        // Clearing the cached size means getVideoWidth and getVideoHeight return 0 until the
        // engine sends a new MEDIA_SET_VIDEO_SIZE.
        mVideoWidth = 0;
        mVideoHeight = 0;

        stayAwake(false);
        _stop();
        // Stop resets the subtitle controller, while pause only pauses it, so captions restart
        // from scratch after stop.
        mSubtitleController.reset();

        NMPLog.d(TAG, "Leave");
    }

    /*----------------------------------------------------------------------------------------------
     * Pause/Resume
    *-------------------------------------------------------------------------------------------*/
     public void pause() {
         NMPLog.d(TAG, "Enter");

         stayAwake(false);
         _pause();
         // Pausing the controller stops caption delivery while the native engine is paused.
         mSubtitleController.pause();

         NMPLog.d(TAG, "Leave");
     }

     /*----------------------------------------------------------------------------------------------
      * Wake/Stay awake
      *-------------------------------------------------------------------------------------------*/
     /*
      * Replaces the wake lock with a new, non reference-counted one of the given mode,
      * re-acquiring it if the previous lock was held.
      */
     public void setWakeMode(Context context, int mode) {
         boolean wasHeld = false;
         if (mWakeLock != null) {
             if (mWakeLock.isHeld()) {
                 wasHeld = true;
                 mWakeLock.release();
             }

             mWakeLock = null;
         }

         PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
         // ON_AFTER_RELEASE is always added to the caller's mode. The tag is this class's name, so
         // the lock can be told apart from others in wake-lock dumps.
         mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, NMPMediaPlayer.class.getName());
         // With reference counting off, a single release frees the lock however many times it was
         // acquired. stayAwake also checks isHeld before each acquire or release.
         mWakeLock.setReferenceCounted(false);

         // Carries the held state over, so changing the mode during playback does not let the
         // device sleep.
         if (wasHeld) {
             mWakeLock.acquire();
         }
     }

     public void setScreenOnWhilePlaying(boolean screenOn) {
         if (mScreenOnWhilePlaying != screenOn) {
             // Without a holder, updateSurfaceScreenOn has nothing to call, so the flag is stored
             // but has no visible effect.
             if (screenOn && mSurfaceHolder == null) {
                 NMPLog.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
             }

             mScreenOnWhilePlaying = screenOn;
             updateSurfaceScreenOn();
         }
     }

     private void stayAwake(boolean awake) {
         if (mWakeLock != null) {
             // Acquires only when not already held and releases only when held. With no wake lock
             // set, only the screen-on flag changes.
             if (awake && !mWakeLock.isHeld()) {
                 mWakeLock.acquire();
             } else if (!awake && mWakeLock.isHeld()) {
                 mWakeLock.release();
             }
         }

         // Recorded even without a wake lock, so a SurfaceHolder can still keep the screen on
         // during playback.
         mStayAwake = awake;
         updateSurfaceScreenOn();
     }

     private void updateSurfaceScreenOn() {
         if (mSurfaceHolder != null) {
             NMPLog.i(TAG, "mScreenOnWhilePlaying: "+ mScreenOnWhilePlaying + " , mStayAwake " + mStayAwake);
             // The screen stays on only when both flags are true. For example, screenOn true while
             // paused (mStayAwake false) gives setKeepScreenOn(false).
             mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
         }
     }

     /*----------------------------------------------------------------------------------------------
     * Obtain video properties
     *-------------------------------------------------------------------------------------------*/
     @Override
     public int getVideoWidth() {
         // Returns the cached value from the last size event rather than asking the engine.
         return mVideoWidth;
     }

     @Override
     public int getVideoHeight() {
         return mVideoHeight;
     }

     public native boolean isPlaying();

     /*----------------------------------------------------------------------------------------------
      * Seek
      *-------------------------------------------------------------------------------------------*/
     public void seekTo(int msec) {
         //check if out of the seekable range
         int seekTo = msec;
         // Clamps the request into the seekable window from getSeekableRangeInfo. For example,
         // with range [0, 60000], a request of 75000 becomes 60000 and -500 becomes 0. In the
         // offline case, the start of the window is always 0.
         long[] seekableRange = getSeekableRangeInfo();
         if(seekTo < seekableRange[0])
             seekTo = (int)seekableRange[0];
         else if (seekTo > seekableRange[1])
             seekTo = (int)seekableRange[1];

         _seekTo(seekTo);

         mSubtitleController.seekTo(msec);
     }

     public native int getCurrentPosition();
     public native int getDuration();

     /*----------------------------------------------------------------------------------------------
      * Release, reset
      *-------------------------------------------------------------------------------------------*/
     @Override
     public void release() {
         // Listeners are cleared before the native release, so events still waiting in the handler
         // find null listeners and are dropped instead of calling back into a released player.
         NMPLog.d(TAG, "Enter");

         stayAwake(false);
         updateSurfaceScreenOn();
         mOnPreparedListener = null;
         mOnBufferingUpdateListener = null;
         mOnCompletionListener = null;
         mOnSeekCompleteListener = null;
         mOnErrorListener = null;
         mOnInfoListener = null;
         mOnVideoSizeChangedListener = null;
         // Nulling the controller ends caption handling. The handler's completion and seek
         // branches test for null, but start, stop, pause, seekTo, reset and getNMPTrackInfo call
         // it directly and must not be used after release.
         mSubtitleController = null;
         mTracks = null;
         // Detaches the static statistics classes from this player and clears their collected data
         // before the native player is released.
         NetworkStatistics.setINetworkInnerListener(null);
         PlaybackStatistics.setPlaybackInnerListener(null);
         RenderingStatistics.setRenderingInnerListener(null);
         StatisticHelper.dataClear();
         //android.media.MediaPlayer
         super.release();

         // The native player is released after MediaPlayer's own release and after all Java-side
         // references are cleared.
         _release();

         NMPLog.d(TAG, "Leave");
     }

     public void reset() {
        NMPLog.d(TAG, "Enter");

        // Unlike stop, reset leaves the cached video size as it is but clears the track list and
        // statistics, returning the player to a state where a new data source can be set.
        stayAwake(false);
        _reset();
        mSubtitleController.reset();
        mTracks = new NMPTrackInfo[0];
        StatisticHelper.dataClear();
        // A null token removes every pending message and callback, so events queued for the
        // previous source are never delivered after the reset.
        if ( mEventHandler != null )
            mEventHandler.removeCallbacksAndMessages(null);

        NMPLog.d(TAG, "Leave");
     }

    /*----------------------------------------------------------------------------------------------
    *  Not supported
    *---------------------------------------------------------------------------------------------*/
    public void setAudioStreamType(int streamtype) { }

    public void setLooping(boolean looping) { }

    public boolean isLooping() {
        return false;
    }

    /*----------------------------------------------------------------------------------------------
     *  Adjust audio volume
     *---------------------------------------------------------------------------------------------*/
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // The two channel gains (0.0 - 1.0) are averaged, scaled to the music stream's index range
        // [0, max] and truncated, then clamped to it. For example, 0.5 and 1.0 with a max of 15
        // give (int)(0.75 * 15) = 11.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int vol = (int)((leftVolume + rightVolume) / 2 * max);
        if (vol > max)
            vol = max;

        if (vol < 0)
            vol = 0;

        am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    /*----------------------------------------------------------------------------------------------
    *   Not supported
    *---------------------------------------------------------------------------------------------*/
    public void setAudioSessionId(int sessionId) {  }

    public int getAudioSessionId() {
        return 0;
    }

    public void attachAuxEffect(int effectId) {  }

    public void setAuxEffectSendLevel(float level) {  }

    public void setNextMediaPlayer(MediaPlayer next) { }

    /*----------------------------------------------------------------------------------------------
     * Obtain NMPTrackInfo - video, audio, subtitle
     *---------------------------------------------------------------------------------------------*/
    private ArrayList<NMPTrackInfo> removeUnsupportedTracks(NMPTrackInfo[] xTracks) {
        // Keeps every non-subtitle track and only those timed-text tracks encoded as ID3, WebVTT
        // or SRT, in their original order. The returned list holds the same objects as the input
        // array, which the identity lookup in getInternalTrackIndex relies on.
        ArrayList<NMPTrackInfo> filteredList = new ArrayList<NMPTrackInfo>();

        for (int i = 0; i < xTracks.length; i++) {
            NMPTrackInfo track = xTracks[i];

            //subtitle tracks are kept only for the supported encodings
            if (track.getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                switch (track.getEncodeType()) {
                case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_ID3:
                case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT:
                case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT: {
                    filteredList.add(track);
                    break;
                }
                default:
                    //do nothing.
                    break;
                }
            } else {
                // Video, audio and other non-timed-text tracks are never filtered.
                filteredList.add(track);
            }
        }

        return filteredList;
    }

    public NMPTrackInfo[] getNMPTrackInfo() {
        NMPLog.d(TAG, "Enter");

        NMPTrackInfo[] tracks = null;
        ArrayList<NMPTrackInfo> trackList = null;

        //get external tracks
        ArrayList<NMPTrackInfo> externalTracks = mSubtitleController.getTracks();

        //remove unsupported subtitle tracks
        trackList = removeUnsupportedTracks(mTracks);

        // External tracks go after the filtered native tracks, so native tracks keep the lowest
        // indices. For example, two native tracks and one SRT download give indices 0, 1 and 2,
        // with the download last.
        if (externalTracks.size() > 0) {
            NMPLog.i(TAG, "add external tracks");
            trackList.addAll(externalTracks);
        }

        // The list is always non-null here, so callers get an array, empty when there are no
        // tracks.
        if (trackList != null)
            tracks = trackList.toArray(new NMPTrackInfo[trackList.size()]);

        NMPLog.d(TAG, "Leave with track infos: "+ tracks);

        return tracks;
    }

    public void selectTrack(int index){
        NMPLog.d(TAG, "Enter with ( " + index + " )");

        // The index is checked against the merged list that getNMPTrackInfo builds, not against
        // mTracks, so it uses the same numbering callers see.
        if((index < 0) || !(index < getNMPTrackInfo().length)) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }

        selectOrDeselectTrack(index, true);

        NMPLog.d(TAG, "Leave");

    }

    public void deselectTrack(int index){
        NMPLog.d(TAG, "Enter with ( " + index + " )");

        if((index < 0) || !(index < getNMPTrackInfo().length)) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }

        selectOrDeselectTrack(index, false);

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Compares references, not contents, so only objects taken from mTracks itself match. A track
     * returned by the subtitle controller gives -1.
     */
    private int getInternalTrackIndex(NMPTrackInfo track){
        for(int i=0; i<mTracks.length; i++){
            if (track == mTracks[i])
                return i;
        }

        return -1;
    }

    private void selectOrDeselectTrack(int index, boolean select){
        // The list is rebuilt on each call, so the index refers to the numbering at the time of
        // the call. For example, with mTracks [video, audio, unsupported subtitle, SRT] and one
        // external track, the merged list is [video, audio, SRT, external]. Index 2 maps to SRT,
        // whose internal index is 3.
        NMPTrackInfo selectedTrack = getNMPTrackInfo()[index];

        int internalTrackIndex = getInternalTrackIndex(selectedTrack);

        // A track not found in mTracks is treated as external and handled by the subtitle
        // controller, with no native call.
        if (internalTrackIndex == -1) {
            //selected track is external track
            boolean ret = mSubtitleController.selectOrDeselectTrack(selectedTrack, select);

            //metadata updated
            if(ret && (mEventHandler != null)){
                // A successful change to an external track is announced as a metadata update with
                // the tracks-changed extra. The handler then refreshes the internal track info
                // before notifying the info listener.
                Message m = mEventHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_METADATA_UPDATE, MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                mEventHandler.sendMessage(m);
            }
        } else {
            //selected track is internal track
            _selectOrDeselectTrack(internalTrackIndex, select);
        }
    }

    /*----------------------------------------------------------------------------------------------
     * Not supported
     *---------------------------------------------------------------------------------------------*/
    public void addTimedTextSource(String path, String mimeType) {
    }

    public void addTimedTextSource(Context context, Uri uri, String mimeType) {
    }

    public void addTimedTextSource(FileDescriptor fd, String mimeType) {
    }

    public void addTimedTextSource(FileDescriptor fd, long offset, long length, String mimeType) {
    }

    @Override
    protected void finalize() {
        // Releases native resources first, then runs the superclass finalizer.
        native_finalize();
        super.finalize();
    }

    /**
     * Passes the view's new width and height to the engine for its video output.
     */
    public void surfaceChanged(int viewW, int viewH) {
         _surfaceChanged(viewW, viewH);
     }

    public long[] getSeekableRangeInfo(){
        // Both ends start at 0, which is what callers get if neither branch sets them.
        long[] seekableRange = new long[2];
        seekableRange[0] = 0;
        seekableRange[1] = 0;

        // The branch depends on mOfflineUuid. Online sources ask the engine, which fills the
        // two-element array in place. Offline sources use a stored length with the start fixed at
        // 0.
        if (mOfflineUuid.isEmpty()) {
            //online cases
            _getSeekableRangeInfo(seekableRange);
            NMPLog.i(TAG, "online seekable range: "+seekableRange[0] + " - " + seekableRange[1]);
        } else {
            //offline cases
            SharedPreferences preferences = mContext.getSharedPreferences(DownloadManagerImp.TAG, Context.MODE_MULTI_PROCESS);
            // The stored value is multiplied by 1000 to give milliseconds, and a missing key gives
            // 0. For example, a stored 120 gives a range of 0 to 120000 ms.
            seekableRange[1] = preferences.getInt(mOfflineUuid, 0) * 1000; //ms
            NMPLog.i(TAG, "offline seekable range "+ seekableRange[1]);
        }
        return seekableRange;
    }

    public native int setDebugLogs(int debugLevel, int debugFlags, int debugTarget);

    public void setMaxBandwidth(int bandWidth){
        NMPLog.d(TAG, "Enter with bandWidth " + bandWidth);
        _setMaxBandwidth(bandWidth);
        NMPLog.d(TAG, "Leave");
    }

    public void setTrackDown(boolean enable){
        NMPLog.d(TAG, "Enter with enable : " + enable);

        _setTrackDown(enable);

        NMPLog.d(TAG, "Leave");
    }

    public void setTrackDownThreshold(float ratio){
        NMPLog.d(TAG, "Enter with ratio : " + ratio);

        _setTrackDownThreshold(ratio);

        NMPLog.d(TAG, "Leave");
    }

    /**
     * Only the SRT MIME type is accepted, compared case-insensitively. Any other type, or null,
     * returns false without starting a download.
     */
    public boolean addSubtitleSource(String url, String mimeType, String language){
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);

        if(mimeType == null || !mimeType.equalsIgnoreCase("application/x-subrip")) {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }

        // The return value is only Downloader.start's result. Parsing happens later in
        // mOnDownLoadCompleteListener, with the language passed through as userData.
        boolean val = Downloader.start(url, mOnDownLoadCompleteListener, language);
        NMPLog.d(TAG, "Leave with " + val);
        return val;
    }

    /**
     * Takes SRT content already in memory and parses it synchronously, so the return value shows
     * whether any captions were added.
     */
    public boolean addSubtitleSource(byte[] content, String mimeType, String language){
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);

        if(mimeType == null || !mimeType.equalsIgnoreCase("application/x-subrip")) {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }

        boolean ret = handleSRTContent(language, content);
        NMPLog.e(TAG, "Leave with " + ret);
        return ret;
    }

    public Date getCurrentDate(){
        // A null or "0" result from the engine means no program date is available, and the method
        // returns null.
        String currentDate = _getProgramDateTime();
        if(currentDate == null || currentDate.equals("0"))
            return null;

        return generateDatebyFormat(currentDate);
    }

    /**
     * Picks one of four SimpleDateFormat patterns by whether the string contains 'Z' and '.'. With
     * 'Z', the zone letter is matched literally. Without it, the pattern's Z letter expects a
     * numeric offset such as +0000. The '.' selects the millisecond form.
     */
    protected Date generateDatebyFormat(String currentDate){
        String format = null;
        // Both searches cover the whole string, so a 'Z' or '.' anywhere selects the matching
        // pattern.
        int indexZ = currentDate.indexOf("Z");
        int indexDot = currentDate.indexOf(".");
        if(indexZ == -1){
            if(indexDot == -1)
                format = "yyyy-MM-dd'T'HH:mm:ssZ";
            else
                format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
        } else {
            if(indexDot == -1)
                format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            else
                format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        }

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The UTC zone matters for the literal-'Z' patterns, which carry no offset of their own.
        // With a numeric offset, the parsed offset takes precedence.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try{
            // A string that fits none of the patterns yields null rather than an exception.
            return sdf.parse(currentDate);
        }catch (ParseException e){
            return null;
        }
    }

    /**
     * userData carries the language given to addSubtitleSource and is cast back to String. The
     * response code, size and URL are not used.
     */
    private OnDownLoadCompleteListener mOnDownLoadCompleteListener = new OnDownLoadCompleteListener() {

        @Override
        public void onDownLoadComplete(int responseCode, byte[] data,
                int size, String url, Object userData) {

           handleSRTContent((String) userData, data);
        }
    };

    /**
     * Returns true only when the parser yields at least one caption and the subtitle controller
     * still exists. After release, parsed captions are discarded and false is returned.
     */
    private boolean handleSRTContent(String language, byte[] data){
        NMPLog.d(TAG, "Enter with language: " + language);

        boolean ret = false;
        NMPTimedText[] texts = SRTParser.parseCaptions(data);
        if(texts != null && texts.length > 0 && mSubtitleController != null) {
            ret = true;
            mSubtitleController.addTimedTexts(language, texts);

            //metadata updated
            if(mEventHandler != null) {
                // Posts a metadata-update message with the tracks-changed extra. The handler then
                // asks the engine for track info and calls onInfo with (802, 1), telling the app
                // that getNMPTrackInfo now includes the new language.
                Message m = mEventHandler.obtainMessage(MEDIA_INFO, MEDIA_INFO_METADATA_UPDATE, MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                mEventHandler.sendMessage(m);
            }
        }

        NMPLog.d(TAG, "Leave with "+ ret);

        return ret;
    }
/*---------------------------------------------------------------------------------------------------------------
 *Listeners
 --------------------------------------------------------------------------------------------------------------*/

    public void setOnPreparedListener(OnPreparedListener listener) {
        // Each setter only stores the reference. The EventHandler reads these fields when it
        // handles each message, so a listener receives only events handled after it was set.
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener)
    {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener){
        mOnTimedTextListener = listener;
    }

    public void setOnTimedMetaDataAvailableListener(OnNMPTimedMetadataAvailableListener listener){
        mOnTimedMetadataAvailableListener = listener;
    }

/*-----------------------------------------------------------------------------------------------
 *  Media Player Bridge (for subtitle)
 *  ---------------------------------------------------------------------------------------------*/

    private SubtitleController.MediaPlayerBridge mMediaPlayerBridge = new SubtitleController.MediaPlayerBridge() {

        @Override
        public int getCurrentPosition() {
            // Reads the native playback position, so caption timing follows the engine's clock.
            return NMPMediaPlayer.this.getCurrentPosition();
        }

        @Override
        public void postTimedText(NMPTimedText caption) {
            if(mEventHandler != null) {
                // Captions are sent as MEDIA_SUBTITLE_DATA with the timed-text subtype in arg1 and
                // the caption in obj, so onTimedText runs on the handler's looper thread.
                Message m = mEventHandler.obtainMessage(MEDIA_SUBTITLE_DATA, MEDIA_METADATA_TIMED_TEXT, 0, caption);
                mEventHandler.sendMessage(m);
            }
        }
    };

 /*-----------------------------------------------------------------------------------------------
  *  INetworkInnerListener, IPlaybackInnerListener, IRenderingInnerListener
  *  ---------------------------------------------------------------------------------------------*/
    private static final int MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE = 10;
    private static final int MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE = 11;
    private static final int MEDIA_STATISTIC_URL_CHANGE = 12;
    private static final int MEDIA_STATISTIC_GET_URL = 13;
    private static final int MEDIA_STATISTIC_GET_FINAL_URL = 14;
    private static final int MEDIA_STATISTIC_GET_FINAL_IP = 15;
    private static final int MEDIA_STATISTIC_GET_BYTES_DOWNLOADED = 16;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE = 17;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG = 18;
    private static final int MEDIA_STATISTIC_STREAM_BITRATE_CHANGE = 20;
    private static final int MEDIA_STATISTIC_GET_BUFFERED_DURATION = 21;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND = 30;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL = 31;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS = 32;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND = 33;
    private static final int MEDIA_STATISTIC_ERROR_CHANGED = 34;

    /**
     * Each method performs a synchronous native query with the matching code. Nothing is cached
     * here, so every call reflects the engine's current state.
     */
    private INetworkInnerListener mNetworkInnerListener = new INetworkInnerListener() {
        @Override
        public String getContentUrl() {
            return getStatisticString(MEDIA_STATISTIC_GET_URL);
        }

        @Override
        public String getFinalUrl() {
            return getStatisticString(MEDIA_STATISTIC_GET_FINAL_URL);
        }

        @Override
        public String getFinalIPAddress() {
            return getStatisticString(MEDIA_STATISTIC_GET_FINAL_IP);
         }

        @Override
        public int getBytesDownloaded() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_BYTES_DOWNLOADED);
        }

        @Override
        public int getDownloadBitrate() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE);
        }

        @Override
        public int getDownloadBitrateAverage() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG);
        }
    };

    /**
     * Only the buffered duration is exposed for playback; stream-bitrate changes arrive as events
     * in the handler.
     */
    private IPlaybackInnerListener mPlaybackInnerListener = new IPlaybackInnerListener() {
        @Override
        public int getBufferedDuration() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_BUFFERED_DURATION);
        }
    };

    /**
     * Frame counts and rates are read on demand from the engine through the four rendering codes.
     */
    private IRenderingInnerListener mRenderingInnerListener = new IRenderingInnerListener() {
        @Override
        public int getFrameDropsPerSecond() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND);
        }

        @Override
        public int getFrameDrops() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS);
        }

        @Override
        public int getFramesPerSecond() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND);
        }

        @Override
        public int getFramesPerSecondNominal() {
            return getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL);
        }
    };
 /*-----------------------------------------------------------------------------------------------
 *  Listener objects
 *-----------------------------------------------------------------------------------------------*/
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    /**
     * Error values passed as the what and extra arguments of onError. The empty-path case in
     * setDataSource uses MEDIA_ERROR_UNKNOWN with MEDIA_ERROR_IO.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_SERVER_DIED = 100;
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_MALFORMED = -1007;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;
    public static final int MEDIA_ERROR_TIMED_OUT = -110;

    private MediaPlayer.OnErrorListener mOnErrorListener;
    /**
     * Info codes passed as arg1 to onInfo. This class itself only acts on
     * MEDIA_INFO_METADATA_UPDATE; it forwards the rest unchanged.
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;
    public static final int MEDIA_INFO_STALLED = 799;
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;
    public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;
    /**
     * Extra values paired with MEDIA_INFO_METADATA_UPDATE. TRACKS_CHANGED makes the handler
     * request fresh track info before calling onInfo.
     */
    public static final int MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED = 1;
    public static final int MEDIA_INFO_METADATA_EXTRA_CURRENT_DATE = 2;


    private MediaPlayer.OnInfoListener mOnInfoListener;
    private OnTimedTextListener mOnTimedTextListener;
    private OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener;

 /*---------------------------------------------------------------------------------------------
  * Listener interfaces
  *--------------------------------------------------------------------------------------------*/
    public interface OnNMPTimedMetadataAvailableListener
    {
        /**
         * metaData wraps the raw ID3 bytes and the timestamp the handler took from the message.
         */
        void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData metaData);
    }

    public interface OnTimedTextListener
    {
        /**
         * Receives both engine-delivered timed text and external SRT captions, because both arrive
         * with the MEDIA_METADATA_TIMED_TEXT subtype.
         */
        void onTimedText(MediaPlayer mp, NMPTimedText text);
    }

 /*---------------------------------------------------------------------------------------------
  *  Event Handler messages
  *--------------------------------------------------------------------------------------------*/
    private static final int MEDIA_NOP = 0;
    /**
     * Message what codes. MEDIA_STATISTIC, MEDIA_INFO, MEDIA_TIMED_TEXT and MEDIA_SUBTITLE_DATA
     * carry a subtype in arg1, while the others use arg1 and arg2 as plain values.
     */
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_STARTED = 6;
    private static final int MEDIA_PAUSED = 7;
    private static final int MEDIA_STOPPED = 8;
    private static final int MEDIA_SKIPPED = 9;
    private static final int MEDIA_TIMED_TEXT = 99;
    private static final int MEDIA_ERROR = 100;

    private static final int MEDIA_STATISTIC = 199;
    private static final int MEDIA_INFO = 200;
    /**
     * The only what code that is also produced on the Java side, by the subtitle bridge.
     */
    private static final int MEDIA_SUBTITLE_DATA = 201;

    //Timed text / metadata sub-types carried in arg1
    private static final int MEDIA_METADATA_TIMED_TEXT = 1;
    /**
     * ID3 messages carry the tag bytes in obj and a timestamp in arg2.
     */
    private static final int MEDIA_METADATA_ID3_TAG = 2;

    //Used by native code
    private long mNativeContext;

 /*---------------------------------------------------------------------------------------------
 * Event handler class
 *--------------------------------------------------------------------------------------------*/
    private class EventHandler extends Handler
    {
        /**
         * Passed as the MediaPlayer argument of every listener callback.
         */
        private NMPMediaPlayer mMediaPlayer;

        public EventHandler(NMPMediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            NMPLog.d(TAG, "Enter with msg.what: " + msg.what);

            // Dispatches on msg.what. Each branch first updates cached state and then calls the
            // matching listener if one is set.
            switch (msg.what) {
                case MEDIA_NOP: // interface test message - ignore
                    break;

                case MEDIA_PREPARED:
                    // Track info is requested from the engine before onPrepared runs, so a
                    // listener that queries tracks sees the prepared source.
                    _getTrackInfo();

                    if (mOnPreparedListener != null)
                        mOnPreparedListener.onPrepared(mMediaPlayer);

                    // This branch, like playback complete, returns instead of breaking, so the
                    // closing log line is skipped.
                    return;

                // On completion, the captions reset before the listener runs and the wake lock and
                // screen-on flag are dropped afterwards.
                case MEDIA_PLAYBACK_COMPLETE:
                    //release resources
                    if(mSubtitleController != null)
                        mSubtitleController.reset();

                    if (mOnCompletionListener != null)
                        mOnCompletionListener.onCompletion(mMediaPlayer);

                    stayAwake(false);
                    return;

                // arg1 is passed to the listener unchanged.
                case MEDIA_BUFFERING_UPDATE:
                    if (mOnBufferingUpdateListener != null)
                        mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);

                    break;

                // After a seek, caption delivery restarts only if the engine reports it is
                // playing; a paused player stays silent.
                case MEDIA_SEEK_COMPLETE:
                    if (mOnSeekCompleteListener != null)
                        mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
                    //Resume subtitles if still playing
                    if(mSubtitleController != null && isPlaying())
                        mSubtitleController.start();
                    break;

                case MEDIA_SET_VIDEO_SIZE:
                    // The cached size is updated before the listener runs, so getVideoWidth and
                    // getVideoHeight inside the callback already return the new values.
                    mVideoWidth = msg.arg1;
                    mVideoHeight = msg.arg2;

                    if (mOnVideoSizeChangedListener != null)
                        mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);

                    break;

                case MEDIA_ERROR:
                {
                    NMPLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");

                    // As with MediaPlayer, onCompletion is called when no error listener exists or
                    // when it returns false. In either case the device may then sleep.
                    boolean error_was_handled = false;
                    if (mOnErrorListener != null) {
                        error_was_handled = mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
                    }

                    if (mOnCompletionListener != null && ! error_was_handled) {
                        mOnCompletionListener.onCompletion(mMediaPlayer);
                    }

                    stayAwake(false);
                    break;
                }

                case MEDIA_STATISTIC:
                {
                    NMPLog.i(TAG, "Satistics (" + msg.arg1 + ")");

                    // Unknown statistic subtypes are ignored, as are query codes that never arrive
                    // as events.
                    switch (msg.arg1) {
                        case MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE:
                            // For this subtype, obj must be an int array of available bitrates.
                            int[] bitrates = (int[])msg.obj;
                            NMPLog.d(TAG, "bitrates number: " + bitrates.length);
                            for (int bitrate:bitrates) {
                                NMPLog.w(TAG, "bitrate: " + bitrate);
                            }
                            NetworkStatistics.availableBitratesChanged(bitrates);
                            break;
                        case MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE:
                            NMPLog.d(TAG, "bitrate " + msg.arg2);
                            // The newly selected bitrate arrives in arg2, not arg1, because arg1
                            // holds the subtype.
                            NetworkStatistics.selectedBitrateChanged(msg.arg2);
                            break;
                        case MEDIA_STATISTIC_URL_CHANGE:
                            // obj carries the new URL and is converted with toString.
                            NMPLog.d(TAG, msg.obj.toString());
                            NetworkStatistics.urlChanged(msg.obj.toString());
                            break;
                        case MEDIA_STATISTIC_STREAM_BITRATE_CHANGE:
                            PlaybackStatistics.streamBitrateChanged(msg.arg2);
                            break;
                        case MEDIA_STATISTIC_ERROR_CHANGED:
                            NMPLog.d(TAG, "MEDIA_STATISTIC_ERROR_CHANGED ");
                            NetworkStatistics.errorChanged();
                            break;
                    }
                    break;
                }

                case MEDIA_INFO:
                {
                    NMPLog.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
                    // Only the tracks-changed metadata update gets extra handling; every info
                    // message still reaches onInfo afterwards.
                    switch (msg.arg1) {
                        case MEDIA_INFO_METADATA_UPDATE:
                        {
                            if(msg.arg2 == MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED){
                                // force update mTracks
                                _getTrackInfo();
                            }

                            break;
                        }
                    }

                    if (mOnInfoListener != null) {
                        mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
                    }

                    break;
                }

                // State-change notifications are received but produce no callback.
                case MEDIA_STARTED:
                case MEDIA_PAUSED:
                case MEDIA_STOPPED:
                case MEDIA_SKIPPED:
                    break;

                case MEDIA_SUBTITLE_DATA:
                case MEDIA_TIMED_TEXT:
                {
                    // Timed text and subtitle data share one switch keyed on arg1. postTimedText
                    // sends MEDIA_METADATA_TIMED_TEXT, so its captions take the timed-text branch.
                    switch (msg.arg1) {
                    case MEDIA_METADATA_TIMED_TEXT:
                        if (mOnTimedTextListener != null)
                            mOnTimedTextListener.onTimedText(mMediaPlayer, (NMPTimedText)msg.obj);
                        break;
                    case MEDIA_METADATA_ID3_TAG:
                        {
                        // obj must be a byte array for this subtype; its length is logged before
                        // wrapping.
                        byte[] metadata = (byte[])msg.obj;
                        // The timestamp is the int arg2 widened to long, so it is limited to the
                        // int range.
                        long timeStamp = msg.arg2;

                        NMPLog.i(TAG, "MEDIA_METADATA_ID3_TAG size " + metadata.length);
                        NMPTimedMetaData data = new NMPTimedMetaData(metadata, timeStamp);
                        if (mOnTimedMetadataAvailableListener != null)
                            mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mMediaPlayer, data);
                        }
                        break;
                    default:
                        //do nothing
                        break;
                    }

                    break;
                }

                // Unrecognised what codes are logged and otherwise dropped.
                default:
                    NMPLog.e(TAG, "Unknown message type " + msg.what);
            }

            NMPLog.d(TAG, "Leave");
        }
    }//EventHandler

    /**
     * Replaces the array reference without copying it, so the identity matching in
     * getInternalTrackIndex works against exactly these objects.
     */
    private void copyTrackInfo(NMPTrackInfo[] tracks){
        this.mTracks = tracks;
    }

    /**
     * Turns an engine event into a Message on the handler, so listener code never runs on the
     * calling thread directly. The what, arg1, arg2 and obj values are forwarded unchanged.
     */
    private void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, Object obj)
    {
        NMPLog.d(TAG, "Enter with " + what);

        // If the weakly referenced player is gone, the event is still posted on this instance's
        // handler instead of being dropped.
        NMPMediaPlayer mp = (NMPMediaPlayer) ((WeakReference) mediaplayer_ref).get();
        if (mp == null) {
            NMPLog.e(TAG,"mp " + mp);
            mp = this;
        }

        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }

        NMPLog.d(TAG, "Leave");
    }

/*---------------------------------------------------------------------------------------------
* Native Methods
*--------------------------------------------------------------------------------------------*/
    private final native void native_setup(Object mediaPlayerRef, Object audioInfo);
    private final native void native_finalize();
    private native void _setVideoSurface(Surface surface);
    private native void resetVideoSurface();
    private native void _surfaceChanged(int viewWidth, int viewHeight);
    private native void _setDataSource(String path, String[] keys, String[] values);
    private native void _start();
    private native void _stop();
    private native void _pause();
    private native void _seekTo(int msec);
    private native void _release();
    private native void _reset();

    /**
     * Both statistic getters take the MEDIA_STATISTIC_GET codes used by the inner listener
     * objects.
     */
    private native int getStatisticNumber(int streamerStat);
    private native String getStatisticString(int streamerStat);
    private native String _getProgramDateTime();

    private native void _setMaxBandwidth(int bandWidth);
    /**
     * Returns nothing to Java; copyTrackInfo is the only method here that replaces mTracks.
     */
    private native void _getTrackInfo();
    private native void _selectOrDeselectTrack(int index, boolean select);
    private native void _setTrackDown(boolean enable);
    private native void _setTrackDownThreshold(float ratio);
    /**
     * Fills the caller's two-element array in place, with the start at index 0 and the end at
     * index 1.
     */
    private native void _getSeekableRangeInfo(long[] seekableRange);
}
