package dorsafen.nmp.sdk.caption;

/**
 * This class contains the caption settings of type SMPTE-TT etc.
 */
public class CaptionSettings {
  /**
   * the size rate of caption.
   */
  public int mFontSizeRate = 100;

  /**
   * Default constructor.
   */
  public CaptionSettings() {
    resetValuesToDefault();
  }

  /**
   * Copy constructor; a null source yields the defaults.
   */
  public CaptionSettings(CaptionSettings captionSettings) {
    if (null != captionSettings) {
      mFontSizeRate = captionSettings.mFontSizeRate;
    } else {
      resetValuesToDefault();
    }
  }

  /**
   * 100 is the default font size rate.
   */
  private void resetValuesToDefault() {
    mFontSizeRate = 100;
  }

}
