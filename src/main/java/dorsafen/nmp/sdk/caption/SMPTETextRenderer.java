package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

/**
 * Renders each cue of an SMPTEParser as its own TextView placed over the video area; the cues are
 * cleared when the caption timer fires mClearRunnable.
 */
public class SMPTETextRenderer extends RelativeLayout implements ICaptionRenderer{

	private static final String TAG = "SMPTETextRenderer";
	private SMPTEParser mCaption=null;  			//Whole subtitle data 
	private SMPTECueData[] mCurDatas = null; 		//Subset of caption that are being processed
	private TextView[] mCurViews = null;
	private int mBottonSafeAreaPercent  = 0;	
	static final int DORSAFEN_DEFAULT_BG_COL = Color.argb(0x00B2, 0x00, 0x00, 0x00);
	/**
	 * Android draws glyphs in about 85% of the line height, so the font is sized to that share of
	 * a cell to fill one text line.
	 */
	static final  float TEXT_OCCUPY_LINE_HEIGHT_PERCENTAGE = 0.85f; //android text height only occpy 0.85*linehight of the region height

	protected CaptionTimer mCaptionTimer = null;
	/*Position and display window of the video on the screen*/
	int mDisplayX = 0;
	int mDisplayY = 0;	
	int mDisplayHeight = 0;
	int mDisplayWidth = 0;
	int mDisplayHeightBottomSafeArea = 0;
	float mFontSizeRate = 100f;
	
	/**
	 * WebVTT and SRT text keep cues out of the bottom 10% of the video height; any other type uses
	 * the full height.
	 */
	public SMPTETextRenderer(Context context,int textType) {
		super(context);
		init();
		switch(textType)
		{
			case NMPTimedText.TYPE_WEBVTT:
			case NMPTimedText.TYPE_SRT:		
				mBottonSafeAreaPercent = 10;
				break;
			default:
				 mBottonSafeAreaPercent  = 0;	
				 break;
		}
	}

	public SMPTETextRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SMPTETextRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Every constructor calls this, so mCaptionTimer is never null once constructed.
	 */
	private void init()
	{
		mCaptionTimer = new CaptionTimer(mClearRunnable);
	}
	
	/**
	 * Rates outside 50..200 fall back to 100, so one bad value resets the size instead of being
	 * clamped.
	 */
	public void setTextSizeRate(int sizeRate)
	{
		if ((sizeRate >= 50) && (sizeRate <=  200))
		{
			mFontSizeRate = sizeRate;
		}
		else
		{
			mFontSizeRate = 100f;
		}		
	}

	@Override
	public void pause() {
		mCaptionTimer.pause();
	}
	
	@Override
	public void start(){
		mCaptionTimer.start();
	}
	
	@Override
	public void clean()
	{
		clearText();
		mCaptionTimer.cancel();
	}
	
	/**
	 * Clear current subtitle text
	 */
	private void clearText(){
		if (mCurDatas == null)
		{
			return;
		}
		removeAllViews();			
		mCurDatas = null;
		mCurViews = null;
	}
	
	@Override
	public void setData(NMPTimedText caption) {
		clearText();
		mCaptionTimer.cancel();
		
		// The cast happens before the null check; any non-null caption must be an SMPTEParser or
		// this throws ClassCastException.
		mCaption = (SMPTEParser) caption;
		
		if(null == caption)
		{
			return;
		}
		
		/* Add views within this renderer */
		mCurDatas = mCaption.getCueDataArray();
		if (mCurDatas != null && mCurDatas.length > 0) {
			mCurViews = new TextView[mCurDatas.length];

			int index = 0;
			for (SMPTECueData curData : mCurDatas) {
				TextView curView = new TextView(this.getContext());
            
				int requestedColour;
				try
				{
					// A missing or unparsable colour falls back to white instead of failing the
					// cue.
					requestedColour = Color.parseColor(curData.color.get());
				}
				catch(Exception e)
				{
					requestedColour = Color.WHITE;
				}
					
				curView.setTextColor(requestedColour);
				/* Keep a local handle of views */
				mCurViews[index++] = curView;
                
				/* Hide views until position is established */
				curView.setVisibility(View.INVISIBLE);
				// Text must be set before sizing and positioning, because positioning measures the
				// view's line count.
				formatSubtitleForWebVTTAttributes(curView,curData);            
				updateSubtitleTextHeight(curView,curData);
				updateSubtitlePostion(curView,curData);
				/* Add the textView to the visible tree */
				addView(curView);
				/* Reveal the subtitle - provided video dimensions have already been received */
				curView.setVisibility(View.VISIBLE);
			}

			// The timer is only armed when there is at least one cue to clear later.
			mCaptionTimer.setDuration(mCaption.getDuration(), true);
		}
	
	}
	
	@Override
	public void setVideoDisplayArea(int x, int y, int width, int height)
	{
		mDisplayX = x;
		mDisplayY = y;	
		mDisplayWidth = width;
		mDisplayHeight = height;
		// Bottom limit in screen pixels, e.g. y=0, height=1080, 10% safe area gives 0 +
		// 90*1080/100 = 972.
		mDisplayHeightBottomSafeArea = mDisplayY + (((100-mBottonSafeAreaPercent)*height)/100);
				
		// Re-sizes and re-positions existing cues so they follow a moved or resized video area.
		if (mCurDatas != null && mCurDatas.length > 0) {
			for (int index = 0; index < mCurDatas.length; index++) {
				/* Hide views until position is established */
				mCurViews[index].setVisibility(View.INVISIBLE);
				/* resize the font accordingly*/
				updateSubtitleTextHeight(mCurViews[index],mCurDatas[index]);
				/* update the postion accordingly */
				updateSubtitlePostion(mCurViews[index],mCurDatas[index]);				
				/* Reveal the subtitle - provided video dimensions have already been received */
				mCurViews[index].setVisibility(View.VISIBLE);
			}
		}		
	}
	
    /**
     * Flattens the cue HTML to plain lines, then rebuilds it so each line break shows as exactly
     * one new line.
     */
    private void formatSubtitleForWebVTTAttributes(TextView view, SMPTECueData curData)
    {
        if ((view == null) || (null == curData))
        {
            return;
        }
        view.setTextScaleX(1.0f);
        view.setShadowLayer(3.0f,0.0f,0.0f,Color.BLACK);//Black outline of the text
        
        Spanned htmlAsSpanned = Html.fromHtml(curData.getTextHtml().trim());
        String htmlAsString = htmlAsSpanned.toString();
        // Empty lines between paragraphs from Html.fromHtml are collapsed to one break.
        htmlAsString = htmlAsString.replace("\n\n", "\n");
        
        // Trailing breaks are stripped so the background span does not cover empty lines below the
        // text.
        while ((htmlAsString.length() > 0) && htmlAsString.endsWith("\n"))
        {
        	htmlAsString = htmlAsString.substring(0, htmlAsString.length() - 1);
        }
        // The text is plain now, so it is escaped before it is read as HTML again.
        htmlAsString = TextUtils.htmlEncode(htmlAsString).replace("\n", "<br>");//always show new lines as newlines
        view.setText(Html.fromHtml(htmlAsString.trim()), TextView.BufferType.SPANNABLE);
        // The cast holds because the text was set with BufferType.SPANNABLE.
        Spannable span = (Spannable) view.getText();
        
        int requestBgColor = DORSAFEN_DEFAULT_BG_COL;
        try
        {
        	// "transparent" and "dorsafenDefault" are checked before parseColor, which does not
        	// accept "dorsafenDefault".
        	if (curData.backgroundColor.get().equalsIgnoreCase("transparent"))
        	{
        		requestBgColor = Color.TRANSPARENT;
        	}
	        else if (curData.backgroundColor.get().equalsIgnoreCase("dorsafenDefault"))
	        {
	        	requestBgColor = DORSAFEN_DEFAULT_BG_COL;
	        }
	        else
	        {
	        	requestBgColor = Color.parseColor(curData.backgroundColor.get());
	        }
        }
         catch(Exception e)
        {
        	 NMPLog.e(TAG, "UNABLE TO SET BG COL " + curData.backgroundColor.get() + " Using Dorsafen Default");
        	 requestBgColor = DORSAFEN_DEFAULT_BG_COL;
        } 
        
        // Span covers the whole text, so the background follows the glyphs, not the full view box.
        span.setSpan(new BackgroundColorSpan(requestBgColor),0,view.getText().length(),0);//set the background color
        
    }

    private void updateSubtitleTextHeight(TextView view,SMPTECueData curData)
    {
    	// Only the second value (rows) of "columns rows" is used; anything else keeps 15 rows.
    	int cellResolution = 15; //Default as specified by SMPTE TT - units are "text lines"
       	try {
        		String[] cellRes = curData.cellResolution.get().split("[ ]");
        		if (cellRes.length == 2) //should have two values
        		{
        			cellResolution = Integer.parseInt(cellRes[1]); //y part of cell resolution is index 1
        		}
        	}
        	catch(Exception e)
        	{
        		NMPLog.e(TAG, "Could not extract cell resolution " + curData.cellResolution.get() + " error=" + e.toString());
        	}
        			        
			/*The height of a line of text is derived from the height of a cell of the display area */
	        float textHeight = ((float) mDisplayHeight/cellResolution)*TEXT_OCCUPY_LINE_HEIGHT_PERCENTAGE;       
		        
	        textHeight = (textHeight * mFontSizeRate)/100; //modify the font size depending on size rate specified
		        
	        // Size is given in pixels, not sp, because it is derived from screen pixels.
	        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) textHeight);
	}
	
	/**
	 * Sets the size, position and alignment of the text view from the cue's origin, extent and
	 * text alignment, keeping it above the bottom safe area of the video.
	 */
	
	private void updateSubtitlePostion(TextView view,SMPTECueData curData)
    {
        if ((view == null) || (null == curData))
        {
            return;
        }
        // Defaults are in pixels, not percent, and are used when the video area is unknown or the
        // value is out of range.
        final int X_POS_DEFAULT = 0;
        final int Y_POS_DEFAULT = 10;
        final int WIDTH_DEFAULT = 100;
        final int HEIGHT_DEFAULT = 80;
            
        int x_pos = X_POS_DEFAULT;
        int y_pos = Y_POS_DEFAULT;
        int width = WIDTH_DEFAULT;
        int height = HEIGHT_DEFAULT;

        //x and y values
        if (!curData.origin.get().equalsIgnoreCase("auto"))
        {
            try {
                // Splitting "10% 80%" on '%' gives "10", " 80" and a trailing empty piece that
                // split drops, so length is 2.
                String[] orig = curData.origin.get().split("[%]");
                if (orig.length == 2) //should have two values
                {
                    float x_pos_percent = Float.parseFloat(orig[0]);
                    float y_pos_percent = Float.parseFloat(orig[1]);
                        
                    if ((mDisplayWidth > 0) &&
                        (x_pos_percent <= 100.0f) &&
                        (x_pos_percent >= 0.0f))
                    {
                            // E.g. 10% of a 1920 px wide video at x=0 gives 192.
                            x_pos = (int) ((x_pos_percent*mDisplayWidth)/100f) + mDisplayX;
                    }
                    if ((mDisplayHeight > 0) &&
                        (y_pos_percent <= 100.0f) &&
                        (y_pos_percent >= 0.0f))
                    {
                            y_pos = (int) ((y_pos_percent*mDisplayHeight)/100f) + mDisplayY;
                    }
                }
            }
            catch(Exception e)
            {
                NMPLog.e(TAG, "Could not extract origin values " + curData.origin.get() + " error=" + e.toString());
            }
        }
            
	        /* Height and Width */
	        if (!curData.extent.get().equalsIgnoreCase("auto"))
	        {
	            try {
	                String[] extent = curData.extent.get().split("[%]");
	                if (extent.length == 2) //should have two values
	                {
	                    float width_percent = Float.parseFloat(extent[0]);
	                    float height_percent = Float.parseFloat(extent[1]);
	                        
	                    if ((mDisplayWidth > 0) &&
	                        (width_percent <= 100.0f) &&
	                        (width_percent >= 0.0f))
	                    {
	                            width = (int) ((width_percent*mDisplayWidth)/100f);
	                    }
	                    if ((mDisplayHeight > 0) &&
	                        (height_percent <= 100.0f) &&
	                        (height_percent >= 0.0f))
	                    {
	                            height = (int) ((height_percent*mDisplayHeight)/100f);
	                    }
	                }
	            }
	            catch(Exception e)
	            {
	                NMPLog.e(TAG, "Could not extract extent values " + curData.extent.get() + " error=" + e.toString());
	            }
	        }
	            
	        //set the same width for the textview, just for the measurement process
	        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
	        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
	        // Measuring with the target width wraps the text, so getLineCount reflects the real
	        // line count.
	        view.measure(widthMeasureSpec, heightMeasureSpec);//must call measure!
	        int requiredTextHeight = view.getLineCount() * view.getLineHeight();
	        // Growing happens before the safe area check so the full text height is moved up, not
	        // cut off.
	        if (requiredTextHeight > height) //expand the height before checking against the bottom safe area
	        {                  
	            NMPLog.d(TAG, "adjusting text height, old height=" + height);
	            height = requiredTextHeight;
	            NMPLog.d(TAG, "adjusting text height, new height=" + height);
	        }
	            
	        // Moves the box up until its bottom meets the safe area limit, but never above the
	        // video top, so a tall box may still overflow.
	        if ((y_pos + height) > mDisplayHeightBottomSafeArea)
	        {
	            //off the bottom of the screen, adjust by moving it up
	            y_pos = y_pos - ((y_pos + height) - mDisplayHeightBottomSafeArea);
	            if (y_pos < mDisplayY)
	            {
	                y_pos = mDisplayY; //clip to top of the screen
	            }
	            NMPLog.d(TAG, "adjusting vertical text position to be within video area y_pos=" + y_pos + " height=" + height); 
	        }
	            
	        //Create new parameters for text view
	        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	        params.width = width;
	        params.height = height;
	        view.setLayoutParams(params);
	            
	        view.setX(x_pos);
	        view.setY(y_pos);
	            
	        // Text sits at the bottom of its box; unknown alignments keep only bottom gravity.
	        int gravity = Gravity.BOTTOM; //The bottom edge of the text box is at the given location
	            
	        //text alignment
	        String requiredAlign = curData.textAlign.get();
	        
	        if (requiredAlign.equalsIgnoreCase("start"))
	        {
	            gravity = gravity | Gravity.START;
	        }
	        else if (requiredAlign.equalsIgnoreCase("left"))
	        {
	            gravity = gravity | Gravity.LEFT;
	        }
	        else if (requiredAlign.equalsIgnoreCase("center"))
	        {
	            gravity = gravity | Gravity.CENTER_HORIZONTAL;
	        }
	        else if (requiredAlign.equalsIgnoreCase("end"))
	        {
	            gravity = gravity | Gravity.END;
	        }
	         else if (requiredAlign.equalsIgnoreCase("right"))
	        {
	            gravity = gravity | Gravity.RIGHT;
	        }
	            
	        view.setGravity(gravity);    
	}       
	
	private Runnable mClearRunnable = new Runnable(){
		@Override
		public void run() {
			clearText();
		}};			
}
