/*
 * Holder for one media segment: its duration in whole seconds, resolved URI, local file name and,
 * for byte-range segments, length and offset. Playlist fills the package-private fields directly
 * while parsing.
 */
package dorsafen.nmp.sdk.download;

public class Segment 
{

    public Segment()
    {
    }
    
    public Segment(int xDuration)
    {
        mDuration = xDuration;
    }
    
    public Segment(int xDuration, String xAbsoluteURI,String xFileName)
    {
        mDuration = xDuration;
        mAbsoluteURI = xAbsoluteURI;
        mFileName = xFileName;
    }
    
    public Segment(int xDuration, long xLength,long xOffset)
    {
        mIsByterange = true;
        mDuration = xDuration;
        mLength = xLength;
        mOffset = xOffset;
    }
    
    /**
     * Only the four-argument constructor sets this; the parser sets it itself on #EXT-X-BYTERANGE.
     */
    boolean mIsByterange = false;
    int mDuration = 0;
    long mLength = 0;
    long mOffset = 0;
    String mAbsoluteURI = null;
    String mFileName = "";
    
    @Override  
    public final String toString() {  
          
        return "Segment duration: "+mDuration+"\n" +"isByterange: "+ mIsByterange +
            "\nLength: "+mLength+"\nOffset: "+mOffset + "\nabsoluteURI: "+mAbsoluteURI;
    }
}
