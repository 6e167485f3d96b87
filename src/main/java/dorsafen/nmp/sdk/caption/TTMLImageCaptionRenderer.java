package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

/**
 * TTML Image Caption Renderer
 */
public class TTMLImageCaptionRenderer extends RelativeLayout implements ICaptionRenderer {
    /**
     * Class TAG
     */
    private static final String TAG = "TTMLImageCaptionRenderer";
    
    /**
     * TTML Caption instance
     */
    private TTMLTextCaption mCaption = null;
    
    /**
     * All Caption Cue Datas
     */
    private TTMLTextCueData[] mCurDatas = null;
    
    /**
     * Caption Cue Image View Array
     */
    private ImageView[] mCurViews = null;
    
    /**
     * Caption Show duration Periodic Timer
     */
    protected CaptionTimer mCaptionTimer = null;
    
    /**
     * Caption display x
     */
    int mDisplayX = 0;
    /**
     * Caption display y
     */
    int mDisplayY = 0;
    /**
     * Caption display Height
     */
    int mDisplayHeight = 0;
    /**
     * Caption display Width
     */
    int mDisplayWidth = 0;
    
    /**
     * TTMLImageCaptionRenderer Constructor.
     * @param context Context
     */
    public TTMLImageCaptionRenderer(Context context) {
        super(context);
        init();
    }
    
    /**
     * TTMLImageCaptionRenderer Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public TTMLImageCaptionRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * TTMLImageCaptionRenderer Constructor.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle default Style
     */
    public TTMLImageCaptionRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Init function
     */
    private void init() {
        // When the caption duration elapses, the timer runs mClearRunnable, which removes the cue
        // views.
        mCaptionTimer = new CaptionTimer(mClearRunnable);
    }
    
    /**
     * Pause function
     */
    public void pause() {
        mCaptionTimer.pause();
    }
    
    /**
     * Start function
     */
    public void start() {
        mCaptionTimer.start();
    }
    
    /**
     * Clean function
     */
    public void clean() {
        clearImage();
        mCaptionTimer.cancel();
    }
    
    /**
     * Clear Caption image
     */
    private void clearImage() {
        // mCurDatas is the marker for something shown. When it is null, the views are left alone.
        if (null == mCurDatas) {
            return;
        }
        removeAllViews();
        mCurDatas = null;
        mCurViews = null;
    }

    @Override
    public void setData(NMPTimedText caption) {
        // clean first
        clearImage();
        mCaptionTimer.cancel();
        
        // Anything other than a TTMLTextCaption throws ClassCastException here. A null caption
        // passes the cast and leaves the renderer empty with the timer cancelled.
        mCaption = (TTMLTextCaption) caption;
        if (null == caption) {
            return;
        }
        // create data struct
        mCurDatas = mCaption.getCueDataArray();
        // The timer is only armed when at least one cue exists. An empty caption stays blank with
        // the timer cancelled.
        if (null != mCurDatas && mCurDatas.length > 0) {
            mCurViews = new ImageView[mCurDatas.length];
            int index = 0;
            for (TTMLTextCueData imgCueData : mCurDatas) {
                ImageView imageTextView = new ImageView(getContext());
                RelativeLayout.LayoutParams imgLayout = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                imageTextView.setLayoutParams(imgLayout);
                mCurViews[index++] = imageTextView;

                //set image in imageView
                imageTextView.setImageBitmap(getBitmap(imgCueData.getImage()));
                
                addView(imageTextView);
                // The padding uses the display area last passed to setVideoDisplayArea. Before
                // that call, every value is zero.
                updateSubtitlePadding(imageTextView, imgCueData);
            }
            mCaptionTimer.setDuration(mCaption.getDuration(), true);
        }
    }

    @Override
    public void setVideoDisplayArea(int left, int top, int width, int height) {
        mDisplayX = left;
        mDisplayY = top;
        mDisplayWidth = width;
        mDisplayHeight = height;
        // resize caption
        if (null == mCurDatas || mCurDatas.length <= 0) {
            return;
        }
        // mCurViews is filled in the same order as mCurDatas, so one index addresses a cue and its
        // view.
        for (int index = 0 ; index < mCurDatas.length ; index++) {
            updateSubtitlePadding(mCurViews[index], mCurDatas[index]);
        }
    }
    
    /**
     * Get Bitmap from base64
     * @param encodedStr base64 String
     * @return Bitmap image
     */
    private Bitmap getBitmap(String encodedStr) {
        // Missing or malformed Base64 text, like bytes that are not an image, gives null, which
        // leaves the view empty.
        if (null == encodedStr) {
            return null;
        }
        byte[] decodedString;
        try {
            decodedString = Base64.decode(encodedStr, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    /**
     * Update caption Padding
     * @param view Caption view
     * @param data TTMLTextCueData 
     */
    private void updateSubtitlePadding(ImageView view, TTMLTextCueData data) {
        if(view == null || null == data) return;

        float x = data.getOriginX();
        float y = data.getOriginY();
        float w = data.getExtentW();
        float h = data.getExtentH();

        // set caption position
        view.setPadding(0, 0, 0, 0);

        // Relative Layout Param
        int rootWidth = mDisplayWidth + mDisplayX * 2;
        int rootHeight = mDisplayHeight + mDisplayY * 2;
        float captionWidth = mDisplayWidth / 100f * w;
        float captionHeight = mDisplayHeight / 100f * h;
        float paddingTop = mDisplayY + mDisplayHeight / 100f * y;
        float paddingLeft = mDisplayX + mDisplayWidth / 100f * x;
        float paddingRight = rootWidth - (paddingLeft + captionWidth);
        float paddingBottom = rootHeight - (paddingTop + captionHeight);

        NMPLog.d(TAG, "set Caption Padding : L:" + paddingLeft + " T:" + paddingTop
                + " R:" + paddingRight + " B:" + paddingBottom);

        // The float padding values are truncated toward zero.
        view.setPadding((int)paddingLeft, (int)paddingTop, (int)paddingRight, (int)paddingBottom);
    }
    
    /** 
     * Runnable of clear Caption Image
     */
    private Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            clearImage();
        }
    };
}
