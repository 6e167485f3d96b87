package dorsafen.nmp.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import dorsafen.nmp.sdk.caption.CaptionRenderer;
import dorsafen.nmp.sdk.caption.CaptionSettings;

/**
 * <p>
 * A view containing video to display. This view is especially helpful for the
 * rapid application development for video playback. It takes care fo
 * synchronizing the surface holder state with the {@link NMPMediaPlayer} to
 * take care of all the life cycle callbacks to make video playback work
 * seamlessly. This view provides the easiest way to cycle through various media
 * player states seamlessly without much developer intervention.
 * </p>
 * <p>
 * A sample usage is as follows:
 * </p>
 * <pre class="prettyprint">
 *	NMPVideoView videoView = (NMPVideoView) findViewById(R.id.videoView);
 *	videoView.setVideoURI(Uri.parse("file:///sdcard/test.mp4"));
 *	MediaController mediaController = new MediaController(this);
 *	mediaController.setAnchorView(videoView);
 *	videoView.setMediaController(mediaController);
 *  videoView.setOnCompletionListener(onCompletionListener);
 * 	videoView.setOnErrorListener(onErrorListener);
 *  videoView.start(); 
 * </pre>
 * <p>
 * For further playback control like pause, resume, stop, getCurrentPosition,
 * getDuration, ect use the media controller as shown below.
 * </p>
 * <pre class="prettyprint">
 *	MediaController mediaController = new MediaController(this); 
 *	mediaController.setMediaPlayer(this);
 * </pre>
 * <p>
 * It is recommended that layout resource of the activity containing the
 * NMPVideoView has a property of 'hardwareAccelerated = true' to harness the
 * hardware decode and OpenGL rendering abilities of the phones.
 * </p>
 * <pre class="prettyprint">
 *     &ltactivity
 *       android:name=".NMPDemoActivity"
 *       android:hardwareAccelerated="true"
 *       android:screenOrientation="portrait"&gt;
 *       &ltintent-filter&gt;
 *         &ltaction android:name="android.intent.action.MAIN" /&gt;
 *		    &ltcategory android:name="android.intent.category.DEFAULT" /&gt;
 *         &ltcategory android:name="android.intent.category.LAUNCHER" /&gt;
 *     &lt/intent-filter&gt;
 * &lt/activity&gt;
 * </pre>
 * <p>
 * In the application manifest file, following permissions may be added such
 * that the the application can request the relevant resources to play the video.
 * </p>
 * <pre class="prettyprint">
 * &ltuses-permission android:name="android.permission.INTERNET"/&gt;
 * &ltuses-permission android:name="android.permission.CHANGE_NETWORK_STATE" /&gt;
 * &ltuses-permission android:name="android.permission.ACCESS_WIFI_STATE" /&gt;
 * &ltuses-permission android:name="android.permission.MANAGE_EXTERNAL_STORAGE" /&gt;
 * &ltuses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" /&gt;
 * </pre>
 * <p>
 * <ul>
 * <li>
 * <b>Dynamic Aspect Ratio</b>
 * <p>
 * The video aspect ratio would vary based upon the dynamic source content and
 * device. View will dynamically resize itself render content with appropriate
 * aspect ratio. Respective adjustment will be handled by the aspect ratio of the surface
 * </p>
 * </li>
 * <li>
 * <b>Auto rotate</b>
 * <p>
 * This view will be responds to auto rotation about long axis. It will layout
 * itself accordingly. No additional developer intervention is required for this
 * feature.
 * </p>
 * </li>
 * <li>
 * <b>Keep screen on</b>
 * <p>
 * This NMPPlayer will keep the screen from getting dimmed or idling out until
 * the video is being rendered. Once video finishes, or playback is paused or
 * scrubbed, this property gets reset.
 * </p>
 * </li>
 * <li>
 * <b>Subtitles</b>
 * <p>
 * NMPVideoView now supports subtitles. Respective subtitles tracks get
 * displayed automatically during initial pre-roll. It is not expected from the
 * developer to trigger them separately. For rendering subtitles, View needs to
 * draw the subtitles over the surface frame. Developer can select the track
 * embedded in video or provide additional URL as a source of subtitle and send
 * it to {@link NMPMediaPlayer}. See
 * {@link #addSubtitleSource(String, String, String)} to get API details
 * for the same.
 * </p>
 * </li>
 * </ul>
 */
public class NMPVideoView extends RelativeLayout implements MediaController.MediaPlayerControl {
	
	private static final String TAG = "NMPVideoView";
	/** Parent view's context */
	private Context mContext;
	/** The Uri for the media stream which would be handled by the view.*/
	private Uri mUri;
	/** the map of HTTP headers needed for HLS requests, if any.*/
	private Map<String, String> mHeaders;
	
	/** default constants defining the various state of DorsafenMediaPlayer*/
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_PLAYBACK_COMPLETED = 5;
	/** Current state of the Dorsafen Media Player as a result of native state.*/
	private int mCurrentState;
	/** Target state of the NMP player is what upper layers are expecting*/
	private int mTargetState = 0;

	/** Handle To {@link NMPMediaPlayer}. This player will be used to access additional APIs to control of video playback*/
	private NMPMediaPlayer mMediaPlayer = null;
	/** Set of listener's to obtain the respective callback.*/
	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private MediaPlayer.OnErrorListener mOnErrorListener = null;
	private MediaPlayer.OnInfoListener mOnInfoListener = null;
	private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener = null;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	
	/** Video dimensions*/
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/** Buffered data percent during live playback*/
	private int mCurrentBufferPercent = 0;
	/** The seek position in milliseconds when seekTo is called before mPlayer prepared.*/
	private int mSeekWhenPrepared;  // recording the seek position while preparing
	
	/** The actual capabilities of this player in the current playback mode.*/
	/** Some of these may depend on the configured playback mode.*/
	private boolean mCanPause = false;
	private boolean mCanSeekBack = false;
	private boolean mCanSeekForward = false;
	/** Provided MediaController to expose basic controls over the player.*/
	private MediaController mMediaController = null;
	/** Holder to the Layered Surface for rendering the current frame for the underlying {@link android.view.Surface}*/
	private SurfaceHolder mSurfaceHolder = null;
	private SurfaceView mSurfaceView = null;
	/** Layout parameter for containing view, which will have respective layout parameters with surface initialized*/
	private RelativeLayout.LayoutParams mLayoutParams;
	/** Debug levels to get logs from the media player to see the trace
	 * This API is only for debugging purpose. Applications should not 
	 * switch on logs in release builds having these APIs.*/
	/** Logging level specified for protocol level logs*/
	private int mProtocolLog = 0;
	/** Logging level specified for playback core level logs*/
	private int mCoreLog = 0;
	/** Logging level specified for renderer level logs*/
	private int mRendererLog = 0;
	/** Maximum bandwidth*/
	private int mMaxBandWidth = 0;
	/** Subtitle renderer to render the respective track over the NMPVideoView frame based on the current timestamp*/
	private CaptionRenderer mCaptionRenderer;
	/** current preferred subtitle track*/
	private int mSubtitleTrack = -1;
	/** Flag to represent if the track down mode is enabled or not. Default is false*/
	private boolean mTrackDownEnabled = false;
	/** The Threshold buffering percentage of the buffer. Default is 100%*/
	private float   mTrackDownRatio = 1.0f;
	
	/**
	 * This constructor passes a null context and skips initVideoView(), so the surface, caption
	 * renderer and state are not set up.
	 */
	public NMPVideoView() {
		super(null);
	}
	
	public NMPVideoView(Context context) {
		super(context);
		NMPLog.d(TAG, "Enter");
		initVideoView(context,null);
		NMPLog.d(TAG, "Leave");
	}

	public NMPVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		NMPLog.d(TAG, "Enter");
		initVideoView(context,attrs);
		NMPLog.d(TAG, "Leave");
	}

	public NMPVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		NMPLog.d(TAG, "Enter");
		initVideoView(context,attrs);
		NMPLog.d(TAG, "Leave");
	}

	/**
	 * Initializes the generic parameters for view.
	 */
	private void initVideoView(Context context, AttributeSet attrs) {
		NMPLog.d(TAG, "Enter");
		NMPLog.i(TAG, "OS : Android version: " + Build.VERSION.RELEASE);
		NMPLog.i(TAG,"Device model : " + Build.MODEL + ", Manufacturer : " + Build.MANUFACTURER);
		NMPLog.i(TAG,"Powered by Dorsafen Core SDK, version : 4.6.1.40");
		mContext = context;
		mVideoWidth = 0;
		mVideoHeight = 0;
		// One set of MATCH_PARENT parameters makes the surface fill this layout; the layout then
		// decides the displayed size.
		mLayoutParams = (RelativeLayout.LayoutParams)this.generateDefaultLayoutParams();
		mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

		//create the SurfaceView
		mSurfaceView = new SurfaceView(context, attrs);
		// setSecure() exists only from API level 17. It keeps the video surface out of screenshots
		// and off non-secure displays.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mSurfaceView.setSecure(true);
		}
		mSurfaceView.setLayoutParams(mLayoutParams);
		//add its callbacks
		mSurfaceView.getHolder().addCallback(mSHCallback);
		//and attach
		addView(mSurfaceView,0);

		// Focus is requested so that an attached MediaController can respond to key events.
		requestFocus();
		mCaptionRenderer = new CaptionRenderer(context, this);
		mCurrentState = STATE_IDLE;
		mTargetState  = STATE_IDLE;
		NMPLog.d(TAG, "Leave");
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		NMPLog.i(TAG, "surface w " + w + ", h" + h + ", oldw " + oldw + ", oldh " + oldh);
		// The caption area is recalculated whenever the view is resized, so captions stay within
		// the video after a rotation or layout change.
		mCaptionRenderer.updateVideoDisplayArea();
	}
	
	@Override
	public String toString() {
		return "Dorsafen NMPVideoView - super=" + super.toString();
	}
	
	/**
	 * Sets video path.
	 *
	 * @param path the path of the video.
	 */
	public void setVideoPath(String path) {
		NMPLog.d(TAG, "Enter with Uri:" + path);
		setVideoURI(Uri.parse(path));
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Sets video URI.
	 *
	 * @param uri the URI of the video.
	 */
	public void setVideoURI(Uri uri) {
		setVideoURI(uri, null);
	}

	/**
	 * Sets video URI using specific headers.
	 *
	 * @param uri the URI of the video.
	 * @param headers the headers for the URI.
	 */
	private void setVideoURI(Uri uri, Map<String, String> headers) {
		NMPLog.d(TAG, "Enter with Uri:" + uri);
		mUri = uri;
		mHeaders = headers;
		openVideo();
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Stops playback.
	 */
	public void stopPlayback() {
		NMPLog.d(TAG, "Enter");
		// Without a player there is nothing to stop, and no state is reset.
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// After release the reference is dropped, so the next setVideoURI() builds a new
			// player and registers its listeners again.
			mMediaPlayer.release();
			mMediaPlayer = null;
			mCaptionRenderer.reset();
			mCurrentState = STATE_IDLE;
			mTargetState  = STATE_IDLE;
			mSeekWhenPrepared = 0;
			// Capabilities are cleared so an attached MediaController stops offering pause and
			// seek until the next prepare.
			mCanPause = mCanSeekForward = mCanSeekBack = false;
		}
		NMPLog.d(TAG, "Leave");
	}

	/**
	 * Opens video, sets the data source and required parameters.
	 */
	private void openVideo() {
		NMPLog.d(TAG, "Enter");
			
		// The player must exist, and any previous playback must be reset, before the data source
		// and options below are applied.
		setupMediaPlayer();
		attachMediaController();
		try {
			/** Init for buffering percentage for live playback.*/
			mCurrentBufferPercent = 0;
			/** Subtitle track is reset every time we switch to a new URI.*/
			mSubtitleTrack = -1;
			// Logging levels, bandwidth cap and data source are applied to the player on each
			// open, so values set through this view before opening are carried over.
			mMediaPlayer.setDebugLogs(mProtocolLog, mCoreLog, mRendererLog);
			
			mMediaPlayer.setMaxBandwidth(mMaxBandWidth);
			mMediaPlayer.setDataSource(mContext, mUri, mHeaders);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
			// Only PREPARING is set here; the move to PREPARED happens in mPreparedListener. Until
			// then start(), pause() and seekTo() record intent instead of acting.
			mCurrentState = STATE_PREPARING;
			/* Listener on error will take care of rendering the callback 
			 * to the application listener for error reported by the media player framework.
			 */
		} catch (IllegalArgumentException ex) {
			NMPLog.w(TAG, "Unable to open content: " + mUri, ex);
			/*The error will be reported through onError function 
			 * hence, we directly framework error.*/
			mCurrentState = STATE_ERROR;
			mTargetState  = STATE_ERROR;
			// The internal error listener is called directly, so the application's error listener
			// and the controller hiding behave exactly as for errors raised by the player.
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		} catch (IOException ex) {
			NMPLog.w(TAG, "Unable to open content: " + mUri, ex);
			/*The error will be reported through onError function 
			 * hence, we directly framework error.*/
			mCurrentState = STATE_ERROR;
			mTargetState  = STATE_ERROR;
			mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
		NMPLog.d(TAG, "leave");
	}
	
	/**
	 * Sets up the {@link NMPMediaPlayer}.
	 */
	private void setupMediaPlayer() {
		NMPLog.d(TAG, "Enter");
		// Only the first open builds a player and registers the listeners; later opens reuse it
		// after stop() and reset(), which keeps the registered listeners.
		if (mMediaPlayer == null) {
			try {
				mMediaPlayer = new NMPMediaPlayer(mContext);
				/*Set up the listeners*/
				mMediaPlayer.setOnPreparedListener(mPreparedListener);
				mMediaPlayer.setOnCompletionListener(mCompletionListener);
				mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
				mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
				mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
				mMediaPlayer.setOnTimedTextListener(mOnTimedTextListener);
				mMediaPlayer.setOnErrorListener(mErrorListener);
				mMediaPlayer.setOnInfoListener(mInfoListener);
				mMediaPlayer.setOnTimedMetaDataAvailableListener(mTimedMetadataAvailableListener);
			} catch (Exception e) {
				NMPLog.e(TAG, "create NMPMediaPlayer failed... " + e.getMessage());
			}
		} else {
			// The old playback is stopped and reset before a new data source is set, and captions
			// from the previous URI are cleared so they do not show over the new one.
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mCaptionRenderer.reset();
			NMPLog.e(TAG, "mMediaPlayer instance is already created and try to reset...");
		}
		// Track-down settings are pushed on every open, whether the player is new or reused, so
		// values set while no player existed still take effect.
		mMediaPlayer.setTrackDown(mTrackDownEnabled);
		mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);
		// A surface that already exists will not raise surfaceCreated again, so a newly built or
		// reset player is given the current holder and frame size here. Otherwise it would have no
		// display until the surface is recreated.
		if (mSurfaceHolder != null) {
			mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.surfaceChanged(mSurfaceHolder.getSurfaceFrame().width(),
										mSurfaceHolder.getSurfaceFrame().height());
		}
		NMPLog.d(TAG, "Leave");
	}

	/**
	 * Register a callback to be invoked when the media file
	 * is loaded and ready to go.
	 * 
	 * @param l The callback that will be run
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	/**
	 * Register a callback to be invoked when the end of a media file
	 * has been reached during playback.
	 * 
	 * @param l The callback that will be run
	 */
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		NMPLog.v(TAG, "Enter");
		mOnCompletionListener = l;
		NMPLog.v(TAG, "Leave");
	}

	/**
	 * Register a callback to be invoked when an error outside the scope of the media framework 
	 * occurs during the playback. The following error codes are reported in addition to the ones defined in {@link android.media.MediaPlayer}.
	 *  <ul>
	 *  <li>{@link NMPConstants#INVALID_INTERNAL_STATE}</li>
	 *  <li>{@link NMPConstants#UNKNOWN_LICENSE_ERROR}</li>
	 *  <li>{@link NMPConstants#VALID_LICENSE_ERROR}</li>
	 *  <li>{@link NMPConstants#LICENSE_EXPIRED_ERROR}</li>
	 *  <li>{@link NMPConstants#ENTITLEMENT_EXPIRED_ERROR}</li>
	 *  <li>{@link NMPConstants#IO_ERROR}</li>
	 *  </ul>
	 * @param l The callback that will be run
	 */
	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/**
	 * Register a callback to be invoked when an info/warning is available.
	 * Info codes are reported in addition to the ones defined in {@link android.media.MediaPlayer}.
	 * @param l The callback that will be run
	 */
	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}
	
	/**
	 * Register a callback to be invoked when media has meta data available.
	 * This callback should be used for meta information such as audio stream details, subtitle and other
	 * vendor specific information. For timed text, the API {@link NMPMediaPlayer.OnTimedTextListener#onTimedText(MediaPlayer, NMPTimedText)}
	 * should be used instead of this one. This API is able to catch all the meta information including the id3 tag 
	 * and others
	 * @param l The callback that will be run
	 */
	public void setOnTimedMetaDataAvailableListener(NMPMediaPlayer.OnNMPTimedMetadataAvailableListener l) {
		mOnTimedMetadataAvailableListener = l;
	}
	
	/**
	 * Register a callback to be invoked when a seek operation has been completed.
	 * 
	 * @param l The callback that will be run
	 */
	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}
	
	/**
	 * Register a callback to be invoked when a the video size is known or
	 * updated.
	 * 
	 * @param l The callback that will be run
	 */
	public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
		mOnVideoSizeChangedListener = l;
	}
	
	/**
	 * Starts playback.
	 */
	public void start() {
		NMPLog.d(TAG, "Enter");
		// The target state is set first so that, if the player is still preparing, onPrepared
		// starts playback as soon as it is ready.
		mTargetState  = STATE_PLAYING;
			if (isInPlaybackState()) {
				if(mCurrentState != STATE_PLAYING){
					// Local file access is checked on each transition into playing, not just at
					// open, so a revoked storage permission is reported as an IO error instead of
					// a silent failure.
					if (!DevicePermissions.isReadPermissionGranted(mContext, mUri.toString())) {
						mCurrentState = STATE_ERROR;
						mTargetState  = STATE_ERROR;
						// The extra code carries MEDIA_ERROR_IO so the application can tell a
						// permission failure apart from other errors reported as unknown.
						mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
						return;
					}
					mMediaPlayer.start();
					mCaptionRenderer.start();
					mCurrentState = STATE_PLAYING;
				}
			}
		NMPLog.d(TAG, "Leave");
	}

	/**
	 * Pause URL playback
	 */
	public void pause() {
		NMPLog.d(TAG, "Enter");			
			// Only a playing stream is paused, but the target is always set to PAUSED, so a pause
			// issued while preparing stops the pending auto-start.
			if(isInPlaybackState() && mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
				mCaptionRenderer.pause();
				mCurrentState = STATE_PAUSED;
			}
			mTargetState = STATE_PAUSED;
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Resume URL playback
	 */
	public void resume() {
		NMPLog.d(TAG, "Enter");
			// Unlike start(), resume() does not check whether the player is already playing or
			// whether read permission is granted.
			mTargetState  = STATE_PLAYING;
			if(isInPlaybackState()){
				mMediaPlayer.start();
				mCaptionRenderer.start();
				mCurrentState = STATE_PLAYING;
			}
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Gets the duration of media file or -1 if it is unknown.
	 * 
	 * @return the duration of media file or -1 if it is unknown.
	 */
	public int getDuration() {
		// -1 stands for an unknown duration whenever the player is not in a playback state, which
		// matches the value onPrepared treats as having no duration.
		if(isInPlaybackState()){
			return mMediaPlayer.getDuration();
		}else{
			return -1;
		}
	}
	
	/**
	 * Gets the playback position of the media file
	 * 
	 * @return the playback position of the media file
	 */
	public int getCurrentPosition() {
		if(isInPlaybackState()){
			return mMediaPlayer.getCurrentPosition();
		}else{
			return 0;
		}
	}

	/**
	 * Seeks to msec offset specified by caller.
	 * 
	 * @param msec the offset in stream for seek opeartion.
	 */
	public void seekTo(int msec) {
		NMPLog.d(TAG, "Enter with msec : " + msec);	
			// Before preparation the position is only stored; onPrepared applies it. After
			// preparation the seek is issued at once and captions on screen are cleared, because
			// they belong to the old position.
			if(isInPlaybackState()){
				mMediaPlayer.seekTo(msec);
				mCaptionRenderer.clean();
				// A direct seek clears any stored seek so that it cannot be applied a second time
				// later.
				mSeekWhenPrepared = 0;
			}else{
				mSeekWhenPrepared = msec;
			}
		NMPLog.d(TAG, "Leave");
	}
	
	/**
	 * Gets the playback state of the code
	 * 
	 * @return is playback data present for display.
	 */
	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}
	
	public int getBufferPercentage() {
			return mCurrentBufferPercent;
	}

	/**
	 * Callback to determine if an operation to onstart is valid.
	 * 
	 * @return is playback modal operation valid.
	 */
	private boolean isInPlaybackState() {
		// A player counts as usable only after prepare succeeds; the PREPARED, PLAYING, PAUSED and
		// PLAYBACK_COMPLETED states all pass, and IDLE, PREPARING and ERROR do not.
		return (mMediaPlayer != null &&
	            mCurrentState != STATE_ERROR &&
	            mCurrentState != STATE_IDLE &&
	            mCurrentState != STATE_PREPARING);
	}
	
	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canPause()
	 */
	public boolean canPause() {
		return mCanPause;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekBackward()
	 */
	public boolean canSeekBackward() {
		return mCanSeekBack;
	}

	/* (non-Javadoc)
	 * @see android.widget.MediaController.MediaPlayerControl#canSeekForward()
	 */
	public boolean canSeekForward() {
		return mCanSeekForward;
	}
	
	/* Gets the date showing the current playback position of the media content.
	 * 
	 * @return a date showing the current playback position of the media content.
	 * <p>
	 * This API behaviour is exactly same as
	 * {@link NMPMediaPlayer#getCurrentDate}
	 */
	public Date getCurrentDate() {
		// Null is returned before any URI has been opened; after that the call is passed to the
		// player whatever its state.
		if(null == mMediaPlayer) {
			return null;
		}
		return mMediaPlayer.getCurrentDate();
	}
	
	/*
	 * Gets the audio session ID.
	 * 
	 * @return the audio session ID.
	 */
	public int getAudioSessionId() {
		// 0 is returned when no player exists yet.
		if(null == mMediaPlayer) {
			return 0;
		}
		return mMediaPlayer.getAudioSessionId();
	}
	
	/**
	 * SurfaceHolder callback to take care of rendering the frames.
	 * This will also assist in continuing rendering frames during
	 * different activity state.
	 */
	private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {
		/* (non-Javadoc)
		 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			NMPLog.d(TAG, "Enter");
			// The holder is kept so that a player created or reset later can be attached in
			// setupMediaPlayer().
			mSurfaceHolder = holder;
			if (mMediaPlayer != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			NMPLog.d(TAG, "Leave");
		}

		/* (non-Javadoc)
		 * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)   {
			NMPLog.w(TAG, "surface width:" + w + " , height:" + h);
			if (mMediaPlayer != null) {
				// The player is given the new frame size so it can match the surface, for example
				// after a rotation.
				mMediaPlayer.surfaceChanged(w, h);
			}
		}

		/* (non-Javadoc)
		 * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			NMPLog.d(TAG, "Enter");
			// after we return from this we can't use the surface any more
			mSurfaceHolder = null;
			if (mMediaPlayer != null) {
				/* surface is destroyed so there will be no frames
				 * until surface is created again.
				 */
				mMediaPlayer.setSurface(null);
			}
			NMPLog.d(TAG, "Leave");
		}
	};
	
	/**
	 * attach the {@link MediaController} to the {@link NMPVideoView}.
	 * Playback and visual controls are forwarded from here to the underlying player.
	 */
	private void attachMediaController() {
		// A controller is attached only once a player exists; it is enabled only in a playback
		// state, and onPrepared enables it later.
		if(mMediaPlayer != null && mMediaController != null) {
			mMediaController.setMediaPlayer(this);
			mMediaController.setAnchorView(this);
			mMediaController.setEnabled(isInPlaybackState());
		}
	}

	/**
	 * Sets the media controller used to control the playback of this view.
	 * @param controller the mediaController to set
	 */
	public void setMediaController(MediaController controller) {
		// The previous controller is hidden so two controllers are never shown over the view at
		// the same time.
		if(mMediaController != null) {
			/*Disconnect the old controller and set the new one*/
			mMediaController.hide();
		}
		mMediaController = controller;
		attachMediaController();
	}
	
	
	/*
	 * Listeners for Dorsafen Media Player
	 */

	   /**
	    * Called to indicate an error.
	    */
	  private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
				NMPLog.e(TAG, "Error: " + framework_err + ","  + impl_err);
				// The state is set to ERROR before the application is told, so calls made from its
				// callback see a player that cannot be used.
				mCurrentState = STATE_ERROR;
				mTargetState  = STATE_ERROR;
				if (mMediaController != null) {
					mMediaController.hide();
				}
				/* If an error handler has been supplied, use it and finish.*/
				if (mOnErrorListener != null) {
					// Returning true means the application handled the error; false is passed on
					// to the player's default handling.
					if (mOnErrorListener.onError(mMediaPlayer, framework_err,impl_err)) {
						NMPLog.v(TAG, "Leave with true");
						return true;
					}
				}
				NMPLog.v(TAG, "Leave with false");

				return false;
			}
		};
		
	  /**
	   * Called to indicate an info/warning.
	   */
	  private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {
			
		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			/* If an info handler has been supplied, use it and finish.*/
			if (mOnInfoListener != null) {
				mOnInfoListener.onInfo(mp, what, extra);
			}
			// Info is always reported as handled, whether or not an application listener exists.
			return true;
		}
	};
		
		/**
		 * Called to indicate the completion of seek operation requested by caller.
		 */
		private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener =  new MediaPlayer.OnSeekCompleteListener() {
			public void onSeekComplete(MediaPlayer mp) {
				NMPLog.v(TAG, "Enter");
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(mp);
				}
				NMPLog.v(TAG, "Leave");
			}
		};
		
		
		/**
		 * Called to indicate change in underlying video dimensions if any.
		 */
		private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				NMPLog.d(TAG, "Enter with Size: w: " + width + " h: " + height);
				mVideoWidth = width;
				mVideoHeight = height;
				// The caption area follows the new video dimensions so that captions line up with
				// the picture, not with the whole view.
				mCaptionRenderer.updateVideoDisplayArea(width, height);
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
				}
				NMPLog.v(TAG, "Leave");
			}
		};
		
		/**
		 * Called to indicate the captured buffer updation, since media player offers data in chunk, 
		 * a term 'buffer' is kept for ease.
		 */
		private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				mCurrentBufferPercent = percent;
			}
		};
		
		/**
		 * Called to indicate end of data for the underlying media source.
		 */
		private MediaPlayer.OnCompletionListener mCompletionListener =new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				NMPLog.v(TAG, "Enter");
				// Capabilities are cleared on completion, so the controller will not offer pause
				// or seek on a finished stream.
				mCurrentState = STATE_PLAYBACK_COMPLETED;
				mTargetState  = STATE_PLAYBACK_COMPLETED;
				mCanPause = mCanSeekForward = mCanSeekBack = false;
				if (mMediaController != null) {
					mMediaController.hide();
				}
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
				NMPLog.v(TAG, "Leave");
			}
		};
		
		/**
	     * Called to indicate that URL is prepared and ready for playback.
	     */
	    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				NMPLog.v(TAG, "Enter");
				// Marks the player prepared before anything else, so that isInPlaybackState() is
				// true for the rest of this callback and the start() and seekTo() calls below
				// reach the player rather than being queued.
				mCurrentState = STATE_PREPARED;

				/*Take care of the capabilities of the player*/
				if(mMediaPlayer.getDuration() == -1 && mMediaPlayer.getSeekableRangeInfo() == null) {
					mCanPause = mCanSeekBack = mCanSeekForward = false;
				} else {
					mCanPause = mCanSeekBack = mCanSeekForward = true;
				}
				
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mMediaPlayer);
				}
				if (mMediaController != null) {
					mMediaController.setEnabled(true);
				}
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				
				NMPLog.i(TAG, "video size: " + mVideoWidth + "/" + mVideoHeight);
								
				// A seek requested while preparing is applied once, then cleared, so a later
				// prepare of another URI does not replay it. A stored value of 0 means no pending
				// seek, so a request to seek to 0 before preparation is not replayed.
				if ( mSeekWhenPrepared > 0) {
					mMediaPlayer.seekTo(mSeekWhenPrepared);
					mSeekWhenPrepared = 0;
				}
				/* If playback was requested while preparing, start it now. */
				if (mTargetState == STATE_PLAYING) {
					// Calling start() here rather than the player directly keeps the
					// read-permission check and the state update in one place.
					start();
					if (mMediaController != null) {
						mMediaController.show();
					}
				}
				
				NMPLog.v(TAG, "Leave");
			}
		};
		
		/*Internal implementation for timed text*/
		private NMPMediaPlayer.OnTimedTextListener mOnTimedTextListener =
			    new NMPMediaPlayer.OnTimedTextListener() {
				public void onTimedText(MediaPlayer mp, NMPTimedText text) {
					// Every timed-text sample is handed to the caption renderer; the application
					// is not notified of these.
					mCaptionRenderer.renderCaption(text);
				}
			};
			
		
		/*Internal implementation for timed metadata*/
		private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mTimedMetadataAvailableListener =
			    new NMPMediaPlayer.OnNMPTimedMetadataAvailableListener() {
				public void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData metaData) {
					if(mOnTimedMetadataAvailableListener != null) {
						mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mp, metaData);
					}
				}
			};
	
	/*
	 * Gets the seekable range.
	 * 
	 * @return the seekable range. If there's no seekable range in the media stream, null will be returned. If value of the buffer size is -1, then there's not requirement to buffer for proceed to playback. 
	 * <p>
	 * This API behaviour is exactly same as
	 * {@link NMPMediaPlayer#getSeekableRangeInfo}
	 */
	public long[] getSeekableRangeInfo() {
		// Before a player exists this returns null, the same value the player uses for a stream
		// with no seekable range.
		if (null == mMediaPlayer) {
			return null;
		}
		return mMediaPlayer.getSeekableRangeInfo();
	}
	/**
	 * Sets the debug logging level of the view. 
	 * This API is only for debugging purpose. Applications should not 
	 * switch on logs in release builds.
	 * @param protocolDbgLevel Logging levels for protocol logs.
	 * @param playbackCoreDbgLevel Logging levels for playback core logs.
	 * @param rendreDbgLevel Logging levels for renderer logs.
	 */
	public void setDebugLogs(int protocolDbgLevel, int playbackCoreDbgLevel, int rendreDbgLevel) {
		// The levels are only stored here and reach the player on the next openVideo(); a stream
		// that is already open keeps its earlier levels.
		mProtocolLog = protocolDbgLevel;
		mCoreLog = playbackCoreDbgLevel;
		mRendererLog = rendreDbgLevel;
	}
	
	/**
	 * Based on this maximum bandwidth value, player would try to choose media attributes (such as different bitrates, usually found in HLS) 
	 * which has minimum bitrate possible or less than max bandwidth.
	 * @param maxBandwidth
	 */
	public void setMaxBandwidth(int maxBandwidth) {
		NMPLog.d(TAG, "Enter with bandWidth " + maxBandwidth);
		// Zero or a negative value is stored as 0. The value is pushed to the player now if one
		// exists, and it is applied again on every open.
		if (maxBandwidth > 0) {
			mMaxBandWidth = maxBandwidth;
		} else {
			mMaxBandWidth = 0;
		}
		if(null != mMediaPlayer) {
			mMediaPlayer.setMaxBandwidth(mMaxBandWidth);
		}
		NMPLog.d(TAG, "Leave");
	}
	
	
	/**
	 * @return the maxBandWidth
	 */
	public int getMaxBandWidth() {
		return mMaxBandWidth;
	}
	
	/**
	 * Gets media file information series by media track.
	 * The media file will also include data streams other than 
	 * media stream which includes subtitles and id3 tag which is part of the media container.
	 * 
	 * @return A NMPTrackInfo array. Each element represents a track. 
	 * 		   Use {@link NMPTrackInfo#getTrackType} to know which type of data it represents. 
	 *
	 */
	public NMPTrackInfo[] getNMPTrackInfo()  {
		NMPLog.v(TAG, "Enter");
		// Null is returned before a URI has been opened, so callers must check for it before
		// indexing.
		if (mMediaPlayer == null) {
			NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
			return null;
		}
		NMPLog.v(TAG, "Leave with real tracks");
		return mMediaPlayer.getNMPTrackInfo();
	}
	
	/**
	 * Selects a track of a given type. This API directly interacts with underlying code
	 * and it is possible that the call is erred by the request method. 
	 * <p> This call will not result in call back listener like 
	 * {@link MediaPlayer.OnErrorListener#onError(MediaPlayer, int, int)},
	 * {@link MediaPlayer.OnInfoListener#onInfo(MediaPlayer, int, int)}
	 * 
	 * @param index Index of the track within the array returned by
	 *            {@link #getNMPTrackInfo()}.
	 *            
	 */
	@SuppressLint("NewApi")
	public void selectTrack(int index) {
		NMPLog.v(TAG, "Enter");
		if (index < 0) {
			NMPLog.e(TAG, "Leave with invalid track index");
			return;
		} else if (mMediaPlayer == null) {
			NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
			return;
		}
		
		// Track information is read again on each call, so the index is checked against the
		// current list; an out-of-range index is silently ignored.
		NMPTrackInfo[] trackInfos = mMediaPlayer.getNMPTrackInfo();
		if(trackInfos != null && index < trackInfos.length) {
			if(trackInfos[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				if(mSubtitleTrack != -1) {
					deselectTrack(mSubtitleTrack);
				}
				mSubtitleTrack = index;
			}
			mMediaPlayer.selectTrack(index);
		}
		NMPLog.v(TAG, "Leave");
	}
	
	/**
	 * Deselects a track of a given type. This API directly interacts with underlying code
	 * and it is possible that the call is erred in deselecting the track. 
	 * 
	 * @param index  Index of the track within the array returned by
	 *            {@link #getNMPTrackInfo()}.
	 *            
	 */
	@SuppressLint("NewApi")
	public void deselectTrack(int index) {
		NMPLog.v(TAG, "Enter");
	
		if (index < 0) {
			NMPLog.e(TAG, "Leave with invalid track index");
			return;
		} else if (mMediaPlayer == null) {
			NMPLog.w(TAG, "Leave with invalid mMediaPlayer");
			return;
		}
		
		NMPTrackInfo[] trackInfos = mMediaPlayer.getNMPTrackInfo();
		// The caption state is reset only for a valid subtitle index. The player is asked to
		// deselect any non-negative index, even one beyond the current track list.
		if(trackInfos != null && index < trackInfos.length) {
			if(trackInfos[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				mCaptionRenderer.reset();
				mSubtitleTrack = -1;
			}
		}
		mMediaPlayer.deselectTrack(index);
		NMPLog.v(TAG, "Leave");
	}
	
	/**
	 * This API allows caller to configure different params of subtitle. 
	 * It is basically an extension from the CaptionStyle available on android 4.4 and later.
	 * It is advisable to use 
	 * {@link CaptionSettings#getSystemCaptionSettings()} which generates an 
	 * object that reads user preferred subtitle settings on user device.
	 * 
	 * @param captionSetting An object of CaptionSettings class to 
	 * 						  specify different attributes of subtitle
	 * 
	 */
	public void setCaptionSettings(CaptionSettings captionSetting) {
		mCaptionRenderer.setCaptionSettings(captionSetting);
	}
	
	/**
	 * @return the caption settings of the player instance
	 */
	public CaptionSettings getCaptionSettings() {
		return mCaptionRenderer.getCaptionSettings();
	}
	
	/**
	 * This method set the track down mode is enabled or not. With the mode enabled,
	 * player would never request master manifest if variant is already acquired. 
	 * 
	 * @param mode
	 */
	public void setTrackDown(boolean mode) {
		// The mode is kept so that it survives player re-creation; it is pushed to the player now
		// only if one exists.
		mTrackDownEnabled = mode;
		if(null != mMediaPlayer) {
			mMediaPlayer.setTrackDown(mode);
		}
	}
	
	/**
	 * @return the trackDownMode
	 */
	public boolean isTrackDownEnabled() {
		return mTrackDownEnabled;
	}
	
	/**
	 * The threshold ratio (of buffered data) for the track down mode.
	 * It can be configured to any value between 0.0 and 1.0.
	 * A value that is not a number is treated as 1.0.
	 * 
	 * This API belongs to adaptive bitrate streaming and has no effect if 
	 * trackdown mode is disabled.
	 * 
	 * @param threshold threshold ratio of buffer to be attained
	 */
	public void setTrackDownThreshold(float threshold) {
		// NaN is mapped to 1.0 and other values are clamped to [0, 1]. For example, -0.5 becomes
		// 0.0 and 1.7 becomes 1.0.
		mTrackDownRatio = Float.isNaN(threshold) ? 1.0f : threshold;
		/*Clamp the value to the range [0, 1]*/
		if (mTrackDownRatio < 0.0f) {
			mTrackDownRatio = 0.0f;
		} else if (mTrackDownRatio > 1.0f) {
			mTrackDownRatio = 1.0f;
		}

		// The clamped ratio is stored even without a player, and setupMediaPlayer() applies it
		// when a player is built or reused.
		if (null != mMediaPlayer) {
			mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);
		}
	}
	
	/**
	 * @return the trackDownMode threshold
	 */
	public float getTrackDownThreshold() {
		return mTrackDownRatio;
	}
	
	/**
	 * This API shall be used to add subtitle source to the media file 
	 * which consists track other than already embedded in the media file. 
	 * Only in the situation where the subtitles are side loaded, it is recommended 
	 * to send respective parameters to this function.
	 * In case of embedded subtitles, this content will automatically appear in the track info
	 * through {@link #getNMPTrackInfo()}.
	 * 
	 * @param url       In case the subtitle data is separate from media file, this parameter 
	 * 					gives the actual URL for fetching subtitles. For an internal subtitle track 
	 * 					which is embedded with the media file, this parameter should be specified as
	 * 					*null*
	 * @param subtitleMimeType       Mime type of the Subtitle data. This mime type must lie 
	 * 								 withing the subtitle mimetype supported on the device
	 * @param subtitleLanguage       ISO-639-2 ( Alpha-3 code) is preferred. This parameter is 
	 * 								 an optional info about the subtitle language. If ISO-639-2 is 
	 * 								 not specified, then raw string will be returned.
	 * 
	 * @return boolean   returns true if data is perfect, false otherwise
	 * 
	 */
	public boolean addSubtitleSource(String url, String subtitleMimeType, String subtitleLanguage) {
		NMPLog.d(TAG, "Enter with xLanguage: " + subtitleLanguage
											+ " , url:" + url);
		
		// Subtitle sources can be added only after a URI has been opened, because before that no
		// player exists.
		if(mMediaPlayer == null) {
			NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
			return false;
		}
		
		return mMediaPlayer.addSubtitleSource(url, subtitleMimeType, subtitleLanguage);
	}
	
	/**
	 * This API shall be used to add subtitle source to the media file 
	 * which consists track other than already embedded in the media file. 
	 * Only in the situation where the subtitles are side loaded, it is recommended 
	 * to send respective parameters to this function.
	 * In case of embedded subtitles, this content will automatically appear in the track info
	 * through {@link #getNMPTrackInfo()}.
	 * 
	 * @param subTitileData     byte array containing the subtitle data otherwise
	 * @param subtitleMimeType  Mime type of the Subtitle data. This mime type must lie 
	 * 							within the subtitle mimetype supported on the device
	 * @param subtitleLanguage  ISO-639-2 ( Alpha-3 code) is preferred. This parameter is 
	 * 					        an optional info about the subtitle language. If ISO-639-2 is 
	 * 					        not specified, then raw string will be returned.
	 * 
	 * @return boolean   returns true if data is perfect, false otherwise
	 * 
	 */
	public boolean addSubtitleSource(byte[] subTitileData, String subtitleMimeType, String subtitleLanguage) {
		NMPLog.d(TAG, "Enter with xLanguage: " + subtitleLanguage
											+ " , mimeType:" + subtitleMimeType);
		
		// As with the URL form, this fails with false until a player has been created by opening a
		// URI.
		if(mMediaPlayer == null) {
			NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
			return false;
		}
		
		return mMediaPlayer.addSubtitleSource(subTitileData, subtitleMimeType, subtitleLanguage);
	}
}
