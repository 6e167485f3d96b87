package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class NMPAudioSpecifications extends android audio track class.
 * It is used to read the output frame count and sampling rate.
 * 
 */
public class NMPAudioSpecifications extends AudioTrack {
	
	/** The Constant TAG. */
	private static final String TAG = "NMPAudioSpecs";
	
	/** The m audio latency. */
	private static long mAudioLatency = 0;
	
	/** The m frames per buffer. */
	private int mFramesPerBuffer;	
	
	/** The m sample rate. */
	private long mSampleRate;
	
	/** The m audio info. */
	Map<String, String> mAudioInfo = new HashMap<String, String>();

	/**
	 * Instantiates a new nMP audio specifications.
	 *
	 * @param context the context
	 */
	public NMPAudioSpecifications(Context context)
	{
		// The track is mono 8-bit PCM at the native output rate with the minimum buffer size. It
		// is subclassed so the protected getNativeFrameCount can be reached. The rate is computed
		// twice because super() must be the first statement.
		super(AudioManager.STREAM_MUSIC, getNativeOutputSampleRate(AudioManager.STREAM_MUSIC), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_8BIT, getMinBufferSize(getNativeOutputSampleRate(AudioManager.STREAM_MUSIC), 
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT), AudioTrack.MODE_STREAM);
		getInfo(context);			
	}
	
	/**
	 * Gets the info.
	 *
	 * @param context the context
	 */
	public void getInfo(Context context)
	{
		// The AudioManager output properties exist only from API 17, so older releases fall back
		// to the track.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        	getInfoFromAudioManager(context);
        else
        	getInfoFromAudioTrack();
	}
	
	
	/**
	 * Gets the info from audio track.
	 */
	private void getInfoFromAudioTrack()
    {
        //Android returns the total number of frames.  For gingerbread (no way to obtain framesPerBuffer properly), we use an eighth of the total number of frames.
        mSampleRate = getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        // Integer division truncates; for example, a native frame count of 1024 gives 128 frames
        // per buffer.
        mFramesPerBuffer =  getNativeFrameCount()/8;
        NMPLog.d(TAG, "From audio track: sr: " + mSampleRate + " fpb: " + mFramesPerBuffer);
        		
    }
	
	/**
	 * Gets the info from audio manager.
	 *
	 * @param context the context
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getInfoFromAudioManager(Context context)
    {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Long.parseLong throws NumberFormatException if the property is null or not numeric.
        mSampleRate = Long.parseLong(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        mFramesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        NMPLog.d(TAG, "from audio manager: sr: " + mSampleRate + " fpb: " + mFramesPerBuffer);
    }
	
	/**
	 * Sample rate.
	 *
	 * @return the long
	 */
	public long sampleRate()
    {
         return mSampleRate;
    }
	
	/**
	 * Frames per buffer.
	 *
	 * @return the int
	 */
	public int framesPerBuffer()
    {
         return mFramesPerBuffer;
    }
	
	/**
	 * Gets the audio info.
	 *
	 * @return the audio info
	 */
	public Map<String, String> getAudioInfo() {
	
		String sampleRate = Long.toString(mSampleRate);
		String framesPerBuffer = Integer.toString(mFramesPerBuffer);
		boolean supportHwDecoder = false;
		// The hardware decoder is reported only for this one manufacturer and model on API 19.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) && Build.MANUFACTURER.equals("humaxdigital") && (Build.MODEL.equals("TCC8935_HDMI_DONGLE"))) {
			supportHwDecoder = true;
		} else {
			supportHwDecoder = false;
		}
		String useHWdecoder = Boolean.toString(supportHwDecoder);
		String audiolatency;
		if ( Build.MANUFACTURER.equals("humaxdigital")) {
			// The latency is static, so each call overwrites it for every instance.
			mAudioLatency = 66000000;
			audiolatency = Long.toString(mAudioLatency);
		} else {
			mAudioLatency = 0;
			audiolatency = Long.toString(0);
		}
		
		
		// The same map is refilled and returned on every call, so a caller holding it sees later
		// values.
		mAudioInfo.put("Sample_rate", sampleRate);
		mAudioInfo.put("Frames_per_buffer", framesPerBuffer);
		mAudioInfo.put("Latency", audiolatency);
		mAudioInfo.put("Support_HW_decoder", useHWdecoder);
		
		return mAudioInfo;
	}
}
