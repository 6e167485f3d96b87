package dorsafen.nmp.sdk;

/**
 * This interface is for passing ID3 meta-data to the player's caller.
 */
public class NMPTimedMetaData{

    /** Media meta-data buffer. */
    private byte[] mMetaData = null;
    
    /** The m time stamp. */
    private long mTimeStamp = 0;

    /**
     * Instantiates a new nMP timed meta data.
     *
     * @param metadata the metadata
     * @param timestamp the timestamp
     */
    NMPTimedMetaData(byte[] metadata, long timestamp) {
        // The array is kept by reference, not copied, so a change by the caller or by a reader of
        // getMetaData is seen by both.
        mMetaData = metadata;
        mTimeStamp = timestamp;
    }

    /**
     * Returns the meta-data buffer.
     *
     * @return byte[] the meta-data buffer
     */
    public byte[] getMetaData() {
        return mMetaData;
    }

    /**
     * Returns the time stamp.
     *
     * @return long the time stamp
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }
}
