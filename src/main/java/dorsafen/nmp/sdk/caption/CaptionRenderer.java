/*
 * Manages one caption view inside the parent ViewGroup and feeds it timed-text cues. renderCaption
 * builds the view on the first cue through activateCaption, which picks an image or a text
 * renderer from the cue type. It then places the view over the video area and hands it this cue
 * and every later one. The video area comes from the stored video size and the parent's current
 * size, and it is worked out again on each updateVideoDisplayArea call. pause, start and clean are
 * passed on to the view, and reset removes it so that the next cue builds a new one.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public class CaptionRenderer {
  
  private final String TAG = "CaptionRenderer";

  private Context mContext = null;
  protected ViewGroup mParent;
  private CaptionSettings mCaptionSetting = null;

  /**
   * The single active renderer view. It is null until the first supported cue arrives, and null
   * again after reset().
   */
  protected ICaptionRenderer mCaptionRenderer = null;
  /**
   * Video size in pixels. It is 0 until updateVideoDisplayArea(width, height) is called, and a 0
   * in either value makes the caption area empty.
   */
  private int mVideoWidth;
  private int mVideoHeight;
  
  public CaptionRenderer(Context context, ViewGroup parent) {
    mContext = context;
    mParent = parent;
    mCaptionSetting = new CaptionSettings();
  }
  
  /**
   * pause, start and clean do nothing before a renderer exists.
   */
  public void pause() {
    if (mCaptionRenderer != null) {
      mCaptionRenderer.pause();
    }
  }

  public void start() {
    if (mCaptionRenderer != null) {
      mCaptionRenderer.start();
    }
  }
  
  public void clean() {
    if (mCaptionRenderer != null) {
      mCaptionRenderer.clean();
    }
  }

  /**
   * After the view is removed and the field is cleared, the next renderCaption call picks the
   * renderer kind again from that cue's type.
   */
  public void reset() {
    if (mCaptionRenderer != null) {
      mCaptionRenderer.clean();
      mParent.removeView((View) mCaptionRenderer);
      mCaptionRenderer = null;
    }
  }

  public void renderCaption(NMPTimedText textInfo) {

    if (textInfo == null) {
      NMPLog.w(TAG, "invalid NMPTimedText");
      return;
    }

    int type = textInfo.getType();

    // Only the first cue, or the first cue after reset(), chooses the renderer kind, and later
    // cues reuse it whatever their type. The display area is pushed right after creation so the
    // new view knows where the video lies.
    if (mCaptionRenderer == null) {
      activateCaption(type);
      updateVideoDisplayArea();
    }

    // Other types create no renderer and set no data.
    switch (type) {
      // image captions
      case NMPTimedText.TYPE_ID3_APIC:
      case NMPTimedText.TYPE_ID3_TXXX_BITMAP:
      {
        // SMPTEParser wraps the cue and is passed where setData expects an NMPTimedText.
        mCaptionRenderer.setData(new SMPTEParser(textInfo));
      }
      break;

      // text captions
      case NMPTimedText.TYPE_ID3_TXXX_TEXT:
      case NMPTimedText.TYPE_WEBVTT:
      case NMPTimedText.TYPE_SRT:
      {
        
        NMPLog.d(TAG, "textInfo " + textInfo.getXML());
        mCaptionRenderer.setData(new SMPTEParser(textInfo));
      }
      break;
    }
  }

  /**
   * When a renderer already exists, nothing new is created and only the caption settings are
   * applied again.
   */
  public void activateCaption(int type) {

    NMPLog.d(TAG,"type: " + type);
    switch (type) {
      // image captions
      case NMPTimedText.TYPE_ID3_APIC:
      case NMPTimedText.TYPE_ID3_TXXX_BITMAP:
      {
        if (mCaptionRenderer == null) {
          SMPTEImageRenderer r = new SMPTEImageRenderer(mContext);
          // The view fills the whole parent, and setVideoDisplayArea later tells it where the
          // video sits inside that space.
          r.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
          mParent.addView(r);
          mCaptionRenderer = r;
        }
      }
      break;

      // text captions
      case NMPTimedText.TYPE_ID3_TXXX_TEXT:
      case NMPTimedText.TYPE_WEBVTT:
      case NMPTimedText.TYPE_SRT:
      {
        if (mCaptionRenderer == null) {
          SMPTETextRenderer r = new SMPTETextRenderer(mContext, type);
          r.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
          mParent.addView(r);
          mCaptionRenderer = r;
        }
      }
      break;
    }
    // Applying the settings here gives a newly built text renderer the current font size rate.
    applyCaptionSettings();
    NMPLog.d(TAG,"Leave");
  }

  /**
   * The size is stored even when no renderer exists yet, so a size given before the first cue is
   * used when the view is created.
   */
  public void updateVideoDisplayArea(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;

    updateVideoDisplayArea();
  }
  
  public void updateVideoDisplayArea() {
    if(mCaptionRenderer != null) {
      setVideoDisplayArea();
    }
  }

  // Fits the video into the parent keeping its aspect ratio and centers it
  private void setVideoDisplayArea() {
    int displayX = 0;
    int displayY = 0;
    int displayHeight = 0;
    int displayWidth = 0;
    float heightRatio = 0;
    float widthRatio = 0;

    int surfaceWidth = mParent.getWidth();
    int surfaceHeight = mParent.getHeight();

    NMPLog.d(TAG, "surfaceWidth = " + surfaceWidth);
    NMPLog.d(TAG, "mVideoWidth = " + mVideoWidth);
    NMPLog.d(TAG, "surfaceHeight = " + surfaceHeight);
    NMPLog.d(TAG, "mVideoHeight = " + mVideoHeight);
    
    // With no video size, the area is 0x0 at the parent's centre. For example, a 1920x1080 parent
    // gives the area (960, 540, 0, 0).
    if ((0 == mVideoWidth) || (0 == mVideoHeight)) {
      displayWidth = 0;
      displayHeight = 0;
    } else {
      heightRatio = (float) surfaceHeight / mVideoHeight;
      widthRatio = (float) surfaceWidth / mVideoWidth;
      NMPLog.d(TAG, " heightRatio=" + heightRatio + " widthRatio=" + widthRatio);

      // The smaller scale factor wins so the video fits both ways. Example: parent 1920x1200,
      // video 1280x720 gives heightRatio 1.667 and widthRatio 1.5, so 1920x1080 at x 0, y 60.
      if (heightRatio < widthRatio) {
        displayWidth = (int) (mVideoWidth * heightRatio);
        displayHeight = (int) (mVideoHeight * heightRatio);
      } else {
        displayWidth = (int) (mVideoWidth * widthRatio);
        displayHeight = (int) (mVideoHeight * widthRatio); 
      }
    }

    // Integer division drops an odd pixel. For example, a leftover of 61 gives an offset of 30.
    displayX = (surfaceWidth - displayWidth) / 2;
    displayY = (surfaceHeight - displayHeight) / 2;

    NMPLog.d(TAG, " displayX=" + displayX + " displayY=" + displayY);
    mCaptionRenderer.setVideoDisplayArea(displayX, displayY, displayWidth, displayHeight);
  }
  
  /**
   * The settings object must be non-null while a text renderer exists, because
   * applyCaptionSettings reads its field.
   */
  public void setCaptionSettings(CaptionSettings captionSetting) {
    mCaptionSetting = captionSetting;
    applyCaptionSettings();
  }

  /**
   * This returns the held instance itself. Changing mFontSizeRate on it takes effect only when
   * setCaptionSettings or activateCaption runs again.
   */
  public CaptionSettings getCaptionSettings() {
    return mCaptionSetting;
  }

  private void applyCaptionSettings() {
    // Only text renderers take the font size rate, and image renderers ignore the settings.
    if (mCaptionRenderer instanceof SMPTETextRenderer) {
      ((SMPTETextRenderer) mCaptionRenderer).setTextSizeRate(mCaptionSetting.mFontSizeRate);
    }
  }
}
