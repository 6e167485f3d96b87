/*
 * Shows the text cues of a TTMLTextCaption as TextViews over the video, each view filling this
 * layout and placed by padding. setData removes the previous cues and builds one styled view per
 * cue. It sizes each view's text from the display height and the caption's cell rows, pads it from
 * the cue's percentage origin and extent, and arms a CaptionTimer with the caption's duration. The
 * timer holds mClearRunnable, which removes all views; pause, start and clean drive that same
 * timer. setVideoDisplayArea records the rectangle that sizing and padding read and reapplies both
 * to the current views; until it is called, that rectangle is all zeros.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorsafen.nmp.sdk.NMPTimedText;

/**
 * TTML Text Captioin Renderer
 */
public class TTMLTextCaptionRenderer extends RelativeLayout implements ICaptionRenderer {
    /**
     * Class TAG
     */
    private static final String TAG = "TTMLTextCaptionRenderer";
    
    /**
     * TTML Caption instance
     */
    private TTMLTextCaption mCaption = null;
    
    /**
     * All Caption Cue Datas
     */
    private TTMLTextCueData[] mCurDatas = null;
    
    /**
     * Caption Cue TextView Array
     */
    private TextView[] mCurViews = null;
    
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
     * Caption Text Font rate
     */
    float mFontSizeRate = 100f;
    
    /**
     * TTMLTextCaptionRenderer Constructor.
     * @param context Context
     */
    public TTMLTextCaptionRenderer(Context context) {
        super(context);
        init();
    }
    /**
     * TTMLTextCaptionRenderer Constructor.
     * @param context Context
     * @param attrs AttributeSet
     */
    public TTMLTextCaptionRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    /**
     * TTMLTextCaptionRenderer Constructor.
     * @param context Context
     * @param attrs AttributeSet
     * @param defStyle default Style
     */
    public TTMLTextCaptionRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Init function
     */
    private void init() {
        // mClearRunnable is a field initializer, and those run before the constructor body, so it
        // is already set when init runs.
        mCaptionTimer = new CaptionTimer(mClearRunnable);
    }
    
    /**
     * Set Caption Font Size rate
     * @param sizeRate font size rate
     * @note sizeRate : 50-200 . default 100.
     */
    public void setTextSizeRate(int sizeRate) {
        // Out-of-range rates fall back to 100 rather than being clamped, so 40 gives 100, not 50.
        // The new rate takes effect only on the next setData or setVideoDisplayArea.
        if ((sizeRate < 50) || (sizeRate > 200)) {
            mFontSizeRate = 100f;
        } else {
            mFontSizeRate = sizeRate;
        }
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
        clearText();
        mCaptionTimer.cancel();
    }
    
    /**
     * Clear Captioin Text
     */
    private void clearText() {
        // With no cues shown there are no views to remove, so a repeated call does nothing.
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
        clearText();
        // The previous caption's timer is cancelled here; it is re-armed below only when the new
        // caption has cues.
        mCaptionTimer.cancel();

        // The cast throws ClassCastException for any other NMPTimedText type; null passes the cast
        // and leaves the renderer empty.
        mCaption = (TTMLTextCaption) caption;
        if (null == caption) {
            return;
        }
        // create data struct
        mCurDatas = mCaption.getCueDataArray();
        // An empty cue list leaves mCurDatas as an empty array, with no views created and no timer
        // armed.
        if (null != mCurDatas && mCurDatas.length > 0) {
            mCurViews = new TextView[mCurDatas.length];
            int index = 0;
            for (TTMLTextCueData tcd : mCurDatas) {
                TextView tv = new TextView(getContext());
                tv.setTextColor(Color.WHITE);
                RelativeLayout.LayoutParams reLay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                tv.setLayoutParams(reLay);
                mCurViews[index++] = tv;
                addView(tv);

                // format caption text
                formatSubtitleForWebVTTAttributes(tv, tcd);
                // Text size is set before padding because updateSubtitlePadding measures the text
                // to count its lines, and that count depends on the size.
                updateSubtitleTextHeight(tv);
                updateSubtitlePadding(tv, tcd);
            }
            // The duration is the caption's end time minus its begin time.
            mCaptionTimer.setDuration(mCaption.getDuration(), true);
        }
    }

    @Override
    public void setVideoDisplayArea(int left, int top, int width, int height) {
        // The rectangle is stored even when no cues are shown, so the next setData sizes its views
        // from it.
        mDisplayX = left;
        mDisplayY = top;
        mDisplayWidth = width;
        mDisplayHeight = height;
        // resize caption
        if (null == mCurDatas || mCurDatas.length <= 0) {
            return;
        }
        for (int index = 0 ; index < mCurDatas.length ; index++) {
            // Size comes before padding here for the same reason as in setData.
            updateSubtitleTextHeight(mCurViews[index]);
            updateSubtitlePadding(mCurViews[index], mCurDatas[index]);
        }
    }

    /**
     * Format TextView Style
     * @param tv TextView
     * @param tcd TTMLTextCueData
     */
    private void formatSubtitleForWebVTTAttributes(TextView tv, TTMLTextCueData tcd) {
        if (null == tv || null == tcd) {
            return;
        }
     // spanned html text
        tv.setTextScaleX(1);
        // A black shadow of radius 3 with no offset outlines the white text.
        tv.setShadowLayer(3, 0, 0, Color.BLACK);

        String text = tcd.getTextHtml();
        // getTextHtml wraps the cue text in a paragraph whose appended parts are joined with br
        // tags, so Html.fromHtml gives one line per part and applies the b, i and u tags.
        tv.setText(Html.fromHtml(text.trim()), TextView.BufferType.SPANNABLE);

        //BackgroundColor setting
        Spannable span = (Spannable) tv.getText();
        // Alpha 178 of 255 puts roughly 70% opaque black behind the whole text.
        span.setSpan(new BackgroundColorSpan(Color.argb(178, 0, 0, 0)), 0,
                tv.getText().length(), 0);
    }
    
    /**
     * Update Caption Text Height
     * @param tv TextView
     */
    private void updateSubtitleTextHeight(TextView tv) {
        float textHeight = 16f;
        if (tv != null && null != mCaption) {
            // Text height is 85% of one cell row. Example: a display height of 720 with 15 rows
            // gives 48 px per row and 40.8 px of text; at a rate of 150 that becomes 61.2 and is
            // truncated to 61 px.
            textHeight = ((float) mDisplayHeight / mCaption.getCellResolutionRows()) * 0.85f;
        } else {
            // With no caption set, the default of 15 rows is used.
            textHeight = ((float) mDisplayHeight / 15) * 0.85f;
        }
        textHeight = (textHeight * mFontSizeRate) / 100;
        int height = (int) textHeight;
        // COMPLEX_UNIT_PX sets the size in pixels, so it follows the display height and not screen
        // density.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, height);
    }

    /**
     * Update caption Padding
     * @param tv Caption view
     * @param tcd TTMLTextCueData
     */
    private void updateSubtitlePadding(TextView tv, TTMLTextCueData tcd) {
        if (null == tv || null == tcd) {
            return;
        }
        float x = tcd.getOriginX();
        float y = tcd.getOriginY();
        float w = tcd.getExtentW();
        float h = tcd.getExtentH();
        // Origin and extent are percentages of the display. Example: width 1000, x 10 and w 80
        // give left and right padding of 100 each, leaving an 800 px column.
        int paddingLeft = (int) (x * mDisplayWidth / 100);
        int paddingRight = (int) ((100 - x - w) * mDisplayWidth / 100);
        // display is the region's top edge, offset by mDisplayY.
        int display = mDisplayY + (int) (y * mDisplayHeight / 100);
        // Padding is reset so that the measure below is not narrowed by the previous padding.
        tv.setPadding(0, 0, 0, 0);
        // measure the text within the region width to get its line count
        int rw = (int) (w * mDisplayWidth / 100);
        // AT_MOST with the region width wraps the text at that width, while the height stays
        // unconstrained.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(rw, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        // Each line beyond two moves the text up by one line height; a single line gives a
        // negative size that moves it down.
        int size = (tv.getLineCount() - 2) * tv.getLineHeight();
        float extentHeight = h * mDisplayHeight / 100 - size;
        
        // Example: with display height 720, mDisplayY 0, y 80 and h 10, the region starts at 576
        // and is 72 high. Three lines of height 40 give a size of 40 and a paddingTop of 608; one
        // line gives -40 and 688.
        int paddingTop = (int) (display + extentHeight);
        if (paddingTop < mDisplayY) {
            // The clamp keeps long text from starting above the top of the video area.
            paddingTop = mDisplayY;
        }
        int paddingBottom = (int) ((100 - y - h) * mDisplayHeight / 100);
        tv.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        
        // horizontal alignment at the top
        int align = Gravity.TOP;
        // An unknown align type leaves only TOP, so horizontal placement stays at the TextView
        // default.
        switch (tcd.getAlignType()) {
            case TTMLTextCueData.AlignEnd:
                align |= Gravity.END;
                break;
            case TTMLTextCueData.AlignStart:
                align |= Gravity.START;
                break;
            case TTMLTextCueData.AlignMiddle:
                align |= Gravity.CENTER_HORIZONTAL;
                break;
            case TTMLTextCueData.AlignLeft:
                align |= Gravity.LEFT;
                break;
            case TTMLTextCueData.AlignRight:
                align |= Gravity.RIGHT;
                break;
            default:
        }
        tv.setGravity(align);
    }
    
    /** 
     * Runnable of clear Caption Text
     */
    private Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            // Removes the cue views without cancelling the timer, unlike clean.
            clearText();
        }
    };
}
