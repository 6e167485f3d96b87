/*
 * Holds per-rendition download figures: bitrate, estimated and downloaded byte totals, segment
 * count, a selection flag and a URI. Reads are public; writes go through protected members, open
 * to the package and to subclasses.
 */
package dorsafen.nmp.sdk.download;

public class MediaInfo {
    
    //media billrate
    protected int mBitrate = 0;
    
    //in bytes
    protected long mTotalSizeInBytesEstimate = 0;
   
    //in bytes
    protected long mTotalSizeInBytesDownloaded = 0;
    
    //All downladed segments
    protected int mNumberOfSegmentsDownloaded = 0;    
    protected boolean mSelected = false;
    
    protected String mURI = null;
    
    /**
     * Byte totals and segment count start at 0, and selected starts at false.
     */
    protected MediaInfo(int xBitrate, String xURI) {
        mBitrate = xBitrate;
        mURI = xURI;
    }
    
    /**
     * Copies every field, giving a snapshot that later setter calls on the source do not change.
     */
    protected MediaInfo(MediaInfo in){
        mBitrate = in.mBitrate;
        mTotalSizeInBytesEstimate = in.mTotalSizeInBytesEstimate;
        mTotalSizeInBytesDownloaded = in.mTotalSizeInBytesDownloaded;
        mNumberOfSegmentsDownloaded = in.mNumberOfSegmentsDownloaded;
        mSelected = in.mSelected;
        mURI = in.mURI;
    }

    public final int getBitrate() {
        return mBitrate;
    }
    
    /**
     * Narrows to int and returns -1 when the value is negative or above Integer.MAX_VALUE; an
     * estimate of 3,000,000,000 bytes gives -1, so sizes over 2 GB need
     * getTotalSizeEstimateWithLong.
     */
    public final int getTotalSizeEstimate() {
        int value = -1;
        if (mTotalSizeInBytesEstimate >= 0 && mTotalSizeInBytesEstimate <= Integer.MAX_VALUE) {
            value = (int)mTotalSizeInBytesEstimate;
        }
        return value;
    }
    
    public final long getTotalSizeEstimateWithLong() {
        return mTotalSizeInBytesEstimate;
    }

    /**
     * Uses the same -1 rule as getTotalSizeEstimate, applied to the downloaded total.
     */
    public final int getTotalSizeDownload() {
        int value = -1;
        if (mTotalSizeInBytesDownloaded >= 0 && mTotalSizeInBytesDownloaded <= Integer.MAX_VALUE) {
            value = (int)mTotalSizeInBytesDownloaded;
        }
        return value;
    }
    
    public final long getTotalSizeDownloadWithLong() {
        return mTotalSizeInBytesDownloaded;
    }
    
    public final int getNumberOfSegmentsDownloaded() {
        return mNumberOfSegmentsDownloaded;
    }
    
    @Override
    public final String toString() {
        return "MediaInfo " + "birate: " + mBitrate + "\nselected: " + mSelected + 
                "\ntotalSizeInBytesEstimate: " + mTotalSizeInBytesEstimate + 
                "\ntotalSizeInBytesDownloaded: " + mTotalSizeInBytesDownloaded +
                "\nnumberOfSegmentsDownloaded: " + mNumberOfSegmentsDownloaded;
    }
    
    protected void setUri(String uri) {
        mURI = uri;
    }
    
    protected void setTotalSizeInBytesEstimate(long totalSizeInBytesEstimate) {
        mTotalSizeInBytesEstimate = totalSizeInBytesEstimate;
    }
    
    protected void setSelected(boolean selected) {
        mSelected = selected;
    }
    
    protected void setNumberOfSegmentsDownloaded(int number) {
        mNumberOfSegmentsDownloaded = number;
    }
}
