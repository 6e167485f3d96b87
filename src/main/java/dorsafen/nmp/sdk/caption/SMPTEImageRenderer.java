/*
 * Shows image subtitles from an SMPTEParser as a stack of full-size ImageViews in this
 * RelativeLayout, one per cue, each placed by its padding. setData builds the views from the
 * parser's cues and starts the CaptionTimer with the caption's duration. When the timer runs
 * mClearRunnable, clearImage removes the views. setVideoDisplayArea stores the video rectangle and
 * repositions any views already shown, with updateSubtitlePadding turning each cue's percentage
 * origin and extent into pixel padding inside that rectangle.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

/**
 * SMPTEImageRenderer render the SMPTE Subtitle in the form of Image.
 */
public class SMPTEImageRenderer extends RelativeLayout implements ICaptionRenderer{

    /**
     * Log tag for debugging.
     */
    private final static String TAG = "SMPTEImageRenderer";

    // cap / caption information
    private SMPTEParser mCaption = null;
    /**
     * Parallel arrays: mCurViews[i] shows mCurDatas[i]. Both are set in setData and set back to
     * null together in clearImage.
     */
    private SMPTECueData mCurDatas[] = null;
    private ImageView mCurViews[] = null;

    protected CaptionTimer mCaptionTimer = null;
    
    //Video Area Dimensions
    int mDisplayX = 0;
    /**
     * These stay zero until setVideoDisplayArea is called. With all four at zero,
     * updateSubtitlePadding gives all-zero padding, so the image fills the whole view.
     */
    int mDisplayY = 0;
    int mDisplayHeight = 0;
    int mDisplayWidth = 0;

    /**
     * Builds Android View that displays the captions.
     *
     * @param context
     *            native Android {@link Context}
     */
    public SMPTEImageRenderer(Context context) {
        super(context);
        init();
    }

    /**
     * Required by Android for {@link View} classes.
     */
    public SMPTEImageRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Required by Android for {@link View} classes.
     */
    public SMPTEImageRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Should be called from all constructors. Initializes internal variables and state.
     */
    private void init() {
        // mClearRunnable is declared further down, but instance field initializers run before any
        // constructor body, so it is already set when init runs from a constructor.
        mCaptionTimer = new CaptionTimer(mClearRunnable);
    }
    
    public void pause() {
        // Only the timer is paused. The images stay on screen until the timer fires or
        // clean/setData clears them.
        mCaptionTimer.pause();
        
    }

    public void start() {
        mCaptionTimer.start();
    }

    /**
     * Cleans up timer and clears the rendering.
     *
     * {@inheritDoc}
     */
    @Override
    public void clean() {
        // Removes the views first, then stops the timer, so no clear is left pending after
        // cleanup.
        clearImage();
        mCaptionTimer.cancel();
    }

    /**
     * Clears the ImageView and related data.
     */
    private void clearImage() {
        // mCurDatas is null only when nothing from a parser was loaded. An empty array still
        // passes this check and calls removeAllViews.
        if (mCurDatas == null) {
            return;
        }

        removeAllViews();
        mCurDatas = null;
        mCurViews = null;
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public void setData(NMPTimedText caption) {
        // Reset the caption data
        clearImage();
        // Cancels the previous caption's timer so its pending clear cannot remove the views built
        // below.
        mCaptionTimer.cancel();
        mCaption = (SMPTEParser)caption;
        // A null caption goes through the cast unchanged and leaves the renderer empty with no
        // timer running.
        if(null==caption) return;
        mCurDatas = mCaption.getCueDataArray();
        if( mCurDatas != null && mCurDatas.length > 0){
            mCurViews = new ImageView[mCurDatas.length];
            int index = 0;
            for(SMPTECueData curData : mCurDatas){
                // Each view fills the parent; the padding set below is what shrinks the image into
                // its region.
                ImageView curView =  new ImageView(getContext());
                curView.setLayoutParams(new RelativeLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mCurViews[index++] = curView;
                // getBitmap returns null for undecodable data, which leaves this view with no
                // image.
                curView.setImageBitmap(getBitmap(curData.image.get()));
                addView(curView);
                // Padding uses the display area known at this moment; a later setVideoDisplayArea
                // call recomputes it for every view.
                updateSubtitlePadding(curView, curData);
            }

            // Set new clear timer
            mCaptionTimer.setDuration(mCaption.getDuration(), true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVideoDisplayArea(int left, int top, int width, int height) {
        mDisplayX = left;
        mDisplayY = top;
        mDisplayWidth = width;
        mDisplayHeight = height;
        if( mCurDatas != null && mCurDatas.length > 0){
            for(int index = 0; index < mCurDatas.length; index++){
                // Both arrays were built to the same length in setData, so the same index is valid
                // in each.
                updateSubtitlePadding(mCurViews[index], mCurDatas[index]);
            }
        }
    }

    /**
     * Base64.DEFAULT tolerates line breaks inside the encoded text; malformed text gives null.
     */
    protected Bitmap getBitmap(String base64ImageData){
        byte[] decodedString;
        try {
            decodedString = Base64.decode(base64ImageData, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            NMPLog.e(TAG, "bad image data " + e.getMessage());
            return null;
        }
        // BitmapFactory.decodeByteArray also returns null when the decoded bytes are not an image
        // format it supports.
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    // Positions the image inside the video area by padding the view (origin/extent are percentages)
    private void updateSubtitlePadding(ImageView view, SMPTECueData curData) {
        if ((null != view) && (null != curData)) {
            float LEFT_DEFAULT = 0.00f;
            float TOP_DEFAULT = 75.00f;
            float WIDTH_DEFAULT = 100.00f;
            float HEIGHT_DEFAULT = 10.00f;
            float left = 0.00f;
            float top = 0.00f;
            float width = 0.00f;
            float height = 0.00f;
            // Origin and extent hold two percentages of the video area, such as "10% 80%". "auto"
            // picks the defaults: origin at 0% from the left and 75% from the top, extent of 100%
            // by 10%.
            if(curData.origin.get().equalsIgnoreCase("auto")){
                left = LEFT_DEFAULT;
                top = TOP_DEFAULT;
            }else{
                try{
                    // Splitting "10% 80%" on '%' gives "10" and " 80". Float.parseFloat trims the
                    // space, so left=10 and top=80. Any other piece count leaves both at 0.
                    String[] orig = curData.origin.get().split("[%]");
                    if(orig.length == 2){
                        // A value above 100 is skipped and keeps 0, not the default. Only a parse
                        // failure falls back to the defaults.
                        if(Float.parseFloat(orig[0]) <= WIDTH_DEFAULT){
                            left = Float.parseFloat(orig[0]);
                        }
                        if(Float.parseFloat(orig[1]) <= WIDTH_DEFAULT){
                            top = Float.parseFloat(orig[1]);
                        }
                    }
                }catch(Exception e){
                    NMPLog.e(TAG, "Could not extract origin values from "+curData.origin.get());
                    left = LEFT_DEFAULT;
                    top = TOP_DEFAULT;
                }
            }
            NMPLog.i(TAG, "origin string="+curData.origin.get()+" left="+left+" top="+top);
            if(curData.extent.get().equalsIgnoreCase("auto")){
                width = WIDTH_DEFAULT;
                height = HEIGHT_DEFAULT;
            }else{
                try{
                    String[] extent = curData.extent.get().split("[%]");
                    if(extent.length == 2){
                        if(Float.parseFloat(extent[0]) <= WIDTH_DEFAULT){
                            width = Float.parseFloat(extent[0]);
                        }
                        if(Float.parseFloat(extent[1]) <= WIDTH_DEFAULT){
                            height = Float.parseFloat(extent[1]);
                        }
                    }
                }catch(Exception e){
                    NMPLog.e(TAG, "Could not extract extent values from "+curData.extent.get());
                    width = WIDTH_DEFAULT;
                    height = HEIGHT_DEFAULT;
                }
            }
            NMPLog.i(TAG, "extent string="+curData.extent.get()+" width="+width+" height="+height);
            view.setPadding(0, 0, 0, 0);
            // Treats the view as the video area plus a margin of mDisplayX and mDisplayY on both
            // sides. Example: area 1000x500 at (0,0), origin 10%/80%, extent 80%/10%. That gives
            // caption 800x50, pLeft=100, pTop=400, pRight=1000-900=100, pBottom=500-450=50.
            int totalWidth = mDisplayWidth + 2 * mDisplayX;
            int totalHeight = mDisplayHeight + 2 * mDisplayY;
            float captionWidth = ((float)mDisplayWidth / 100) * width;
            float captionHeight = ((float)mDisplayHeight / 100) * height;
            float pTop = mDisplayY + ((float)mDisplayHeight / 100) * top;
            float pLeft = mDisplayX + ((float)mDisplayWidth / 100) * left;
            float pRight = totalWidth - (pLeft + captionWidth);
            float pBottom = totalHeight - (pTop + captionHeight);
            NMPLog.d(TAG,"set Caption Padding : L:"+pLeft+" T:"+pTop+" R:"+pRight+" B:"+pBottom);
            // The casts to int truncate the fractional pixels of each padding value.
            view.setPadding((int)pLeft, (int)pTop, (int)pRight, (int)pBottom);
        }
    }

    /**
     * Takes care of clearing the displayed image data.
     */
    private Runnable mClearRunnable = new Runnable() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
            clearImage();
        }
    };
}
