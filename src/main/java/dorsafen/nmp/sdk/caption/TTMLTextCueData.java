package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Caption Text information
 */
public class TTMLTextCueData {
    /**
     * Class TAG.
     */
    private static final String TAG = "TTMLTextCueData";
    
    /**
     * Align to start
     */
    public static final int AlignStart = 0;
    /**
     * Align to middle
     */
    public static final int AlignMiddle = 1;
    /**
     * Align to end
     */
    public static final int AlignEnd = 2;
    /**
     * Align to left
     */
    public static final int AlignLeft = 3;
    /**
     * Align to right
     */
    public static final int AlignRight = 4;

    /**
     * Caption Origin X coordinate
     */
    private float mOriginX = 0;
    /**
     * Caption Origin Y coordinate
     */
    private float mOriginY = 0;
    /**
     * Caption extent width
     */
    private float mExtentW = 0;
    /**
     * Caption extent hegith
     */
    private float mExtentH = 0;

    /**
     * Caption text position.
     */
    private int mAlign = AlignMiddle;
    
    /**
     * Caption Text Height.
     */
    private int mLineHeight = 125;

    /**
     * Caption Text String.
     */
    private String mCueString = null;
    /**
     * Caption cueID
     */
    private String mCueID = "default";
    /**
     * Caption ImageType
     */
    private String mImageType = null;
    /**
     * Caption Image String
     */
    private String mImageString = null;
    
    /**
     * Set caption cueID
     * @param cueid caption cueID
     */
    public void setId(String cueid) {
        // The parser matches div attribute values against this id to route text into the cue.
        NMPLog.i(TAG, "cueID: " + cueid);
        mCueID = cueid;
    }
    
    /**
     * Get cueID
     * @return cueID
     */
    public String getId() {
        return mCueID;
    }
    
    /**
     * Set imageType
     * @param imageType imageType
     */
    public void setImageType(String imageType) {
        NMPLog.i(TAG, "imageType: " + imageType);
        mImageType = imageType;
    }
    
    /**
     * Get Image Type
     * @return Image Type
     */
    public String getImageType() {
        return mImageType;
    }
    
    /**
     * Set Base64 Image
     * @param encodedImage Base64 Image
     */
    public void setImage(String encodedImage) {
        mImageString = encodedImage;
    }
    
    /**
     * Get Image String.
     * @return Encoded Image String
     */
    public String getImage() {
        return mImageString;
    }
    
    /**
     * Set Caption Text Align type
     * @param alignType Align Type
     */
    public void setAlignType(int alignType) {
        mAlign = alignType;
    }
    
    /**
     * Get Caption Align Text
     * @return align
     */
    public int getAlignType() {
        return mAlign;
    }

    /**
     * set Caption Text Line height
     * @param lineHeight Line Height
     */
    public void setLineHeight(int lineHeight) {
        mLineHeight = lineHeight;
    }

    /**
     * Get Caption Line height
     * @return Line height
     */
    public int getLineHeight() {
        return mLineHeight;
    }

    /**
     * Set Caption Origin Coordinate
     * @param x Coordinate X
     * @param y Coordinate Y
     */
    public void setOrigin(float x, float y) {
        // Origin and extent are percentages of the video display area, applied by the renderers.
        mOriginX = x;
        mOriginY = y;
    }

    /**
     * Get Caption Origin X Coordinate
     * @return Origin X Coordinate
     */
    public float getOriginX() {
        return mOriginX;
    }
    
    /**
     * get Caption Origin Y Coordinate
     * @return Origin Y Coordinate
     */
    public float getOriginY() {
        return mOriginY;
    }

    /**
     * Set Caption Extent Width/Height
     * @param w extent width
     * @param h extent height
     */
    public void setExtent(float w, float h) {
        mExtentW = w;
        mExtentH = h;
    }

    /**
     * Get Caption Extent Width
     * @return Extent Width
     */
    public float getExtentW() {
        return mExtentW;
    }

    /**
     * Get Caption Extent Height
     * @return Extent Height
     */
    public float getExtentH() {
        return mExtentH;
    }

    /**
     * Append Caption text
     * @param text Caption Text
     */
    public void appendText(String text) {
        if (mCueString != null) {
            // Each appended text becomes a new line, joined with "<br>" for Html.fromHtml.
            mCueString += "<br>" + text;
        } else {
            mCueString = text;
        }
        NMPLog.i(TAG, "Text: " + mCueString);
    }

    /**
     * Get text String with HTML format
     * @return String
     */
    public String getTextHtml() {
        // When no text was appended, an empty paragraph is returned instead of null, so callers
        // can trim and render it directly.
        String str = "<p></p>";
        if (mCueString != null) {
            str = "<p>" + mCueString + "</p>";
        }
        return str;
    }
}
