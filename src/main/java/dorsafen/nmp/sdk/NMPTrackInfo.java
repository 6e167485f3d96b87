package dorsafen.nmp.sdk;

/**
 * Media track information.
 */
public class NMPTrackInfo {

    /**
	 * Gets the track type.
	 *
	 * @return the mType
	 */
	public int getTrackType() {
		// The value is one of the MEDIA_TRACK_TYPE_ constants, as passed to the constructor.
		return mType;
	}



	/** Unknown track type value. */    
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;

    /** Video track type value. */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;

    /** Audio track type value. */
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

    /** Timed text track type value. */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;

    /** Subtitle track type value. */
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;
    

    /** DVB Bitmap subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP = 0;

    /** EIA 608 CC subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_608 = 1;

    /** EIA 708 CC subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_708 = 2;

    /** ID3 subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_ID3 = 3;

    /** WEBVTT subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT = 4;

    /** SRT subtitle track encoding type value. */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SRT = 5;

    /** Avc video track encoding type value. */
    public static final int VIDEO_TRACK_ENCODING_TYPE_AVC = 0;

    /** Aac audio track encoding type value. */
    public static final int AUDIO_TRACK_ENCODING_TYPE_AAC = 0;

    /** The m type. */
    private final int mType;

    /** The m encode type. */
    private final int mEncodeType;

    /** The m language. */
    private final String mLanguage;

    /**
     * Sets the active.
     *
     * @param active the new active
     */
    public void setActive(boolean active) {
        // The active flag is the only mutable field; type, encoding and language are final.
        this.mActive = active;
    }

    /** The m active. */
    private boolean mActive = false;

    /**
     * Gets the encode type.
     *
     * @return the mEncodeType
     */
    public int getEncodeType() {
        // The value only means something together with the track type. For example, 0 is DVB
        // bitmap for a subtitle track, AVC for video and AAC for audio.
        return mEncodeType;
    }

    /**
     * Gets the language.
     *
     * @return the mLanguage
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Gets the active.
     *
     * @return the mActive
     */
    public boolean getActive() {
        return mActive;
    }

    /**
     * Instantiates a new nMP track info.
     *
     * @param type the type
     * @param encodeType the encode type
     * @param language the language
     * @param active the active
     */
    public NMPTrackInfo(int type, int encodeType, String language, boolean active) {
        // The language is stored as given and may be null.
        this.mType = type;
        this.mEncodeType = encodeType;
        this.mLanguage = language;
        this.mActive = active;
    }
}
