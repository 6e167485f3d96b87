package dorsafen.nmp.sdk;

/**
 * The Class NMPTimedText is a base class for timedtext for ID3 binary, WebVTT, SRT, Timed ID3 TXXX, DVB bitmap and EIA-608/708 captioning.
 */
public class NMPTimedText{

    /** The Constant TAG. */
    private static final String TAG = "NMPTimedText";

	/** The Constant TYPE_UNKNOWN. */
	public final static int TYPE_UNKNOWN = 0;

	/** The Constant TYPE_ID3_APIC for APIC ID3 tag */
	public final static int TYPE_ID3_APIC = 1;

	/** The Constant TYPE_ID3_TXXX_BITMAP for TXXX ID3 tag */
	public final static int TYPE_ID3_TXXX_BITMAP = 2;

	/** The Constant TYPE_ID3_TXXX_TEXT. */
	public final static int TYPE_ID3_TXXX_TEXT = 3;

	/** The Constant TYPE_DVB_BITMAP. */
	public final static int TYPE_DVB_BITMAP = 4;

	/** The Constant TYPE_CC_608. */
	public final static int TYPE_CC_608 = 5;

	/** The Constant TYPE_CC_708. */
	public final static int TYPE_CC_708 = 6;

	/** The Constant TYPE_WEBVTT for WebVTT tag type */
	public final static int TYPE_WEBVTT = 7;

	/**
	 * SRT text. Type codes run from 0 to 8, but the constructors accept any int without checking
	 * it.
	 */
	public final static int TYPE_SRT = 8;

	/** The timed text type. */
	protected int mType = TYPE_UNKNOWN;

	/** The timed text begin time. */
	protected int mBeginTime = 0;

	/** The timed text end time. */
	protected int mEndTime = 0;

	/** The timed text XML buffer. */
	protected String mXML = null;
	
	

	/**
	 * Constructor.
	 *
	 * @param type the type
	 * @param begin the begin
	 * @param end the end
	 * @param xml the xml
	 */
	public NMPTimedText(int type, int begin, int end, String xml){
		// Nothing is validated: the type, times and xml are stored as given, and xml may be null.
		mType = type;
		mBeginTime = begin;
		mEndTime = end;
		mXML = xml;
	}

	/**
	 * Instantiates a new nMP timed text.
	 *
	 * @param nmpTimedText the nmp timed text
	 */
	public NMPTimedText(NMPTimedText nmpTimedText){
		// This is a shallow copy. Sharing mXML is enough because a String cannot change. A null
		// argument throws NullPointerException.
		mType = nmpTimedText.mType;
		mBeginTime = nmpTimedText.mBeginTime;
		mEndTime = nmpTimedText.mEndTime;
		mXML = nmpTimedText.mXML;
	}

	/**
	 * Return timedtext type.
	 *
	 * @return the type
	 */
	public int getType(){
		return mType;
	}

	/**
	 * Return timedtext begin time.
	 *
	 * @return the begin time
	 */
	public int getBeginTime(){
		return mBeginTime;
	}
	
	/**
	 * Return timedtext end time.
	 *
	 * @return the end time
	 */
	public int getEndTime(){
		return mEndTime;
	}	
	
	/**
	 * Return timedtext XML buffer.
	 *
	 * @return the xML
	 */
	public String getXML(){
		return mXML;
	}
	
	
}
