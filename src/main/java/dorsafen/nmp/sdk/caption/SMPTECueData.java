/*
 * Holds the text of one caption cue together with a set of style attribute objects, each an
 * anonymous SMPTEAttributes subclass. Each attribute's set runs validate with the attribute's own
 * lists of allowed values and elements, and it stores the value and returns true only when both
 * checks pass. get returns the last accepted value, which starts as the default, and getDefault
 * always returns the constructor default. The cue text is built with appendText or replaced with
 * setText, and getTextHtml reads it back.
 */
package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPLog;

public class SMPTECueData {
  
  private static final String TAG = "SMPTECueData"; 
  
  // The mCueString variable holds the text of the cue.
  private String mCueString = "";
  
  // Appends a non-empty text fragment to the cue text.
  public void appendText (String text) {
    // text must not be null. An empty string leaves the cue unchanged, so "Hi" followed by
    // appendText("") stays "Hi".
    if (text.length() > 0) {
      mCueString += text;
    }
  }
  // Replaces the cue text with a non-empty text fragment.
  public void setText(String text) {
    // An empty string does not clear the text. setText("") after "Hi" keeps "Hi".
    if (text.length() > 0) {
      mCueString  = text;
    }
    NMPLog.d(TAG, "Text: " + mCueString);
  }
  
  // Returns the cue text.
  public String getTextHtml() {
    // This returns the stored string as it is, and no markup is added here.
    return mCueString;
  }

  /*
   * ID
   * Applies to: style, body, div, p, region, span
   */
  public SMPTEAttributes id = new SMPTEAttributes("id", null, new String[] { "style", "body", "div", "p", "region", "span" }, "")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // The value list is null, so any id string is kept when the element is listed.
      // set("c1","tt") returns false because tt is not listed.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      // A rejected value leaves value untouched, so get() keeps returning the last accepted value.
      return false;
    }

    @Override
    public String get() {
      // This returns the last accepted value, or the constructor default if no set has succeeded.
      return value;
    }

    @Override
    public String getDefault() {
      // This returns the constructor default even after a successful set, so callers can restore
      // or compare against it.
      return defaultValue;
    }
  };

  /*
   * backgroundColor
   * Applies to: style, body, div, p, region, span
   * default value is dorsafenDefault
   */
  public SMPTEAttributes backgroundColor = new SMPTEAttributes("backgroundColor", null, new String[] { "style", "body", "div", "p", "region", "span" }, "dorsafenDefault")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Colour syntax is not checked here. set("notacolour","p") returns true and is stored.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * cellResolution
   * For the cellResolution parameter, the possible values are:
   * - Numeric value pair - a number of horizontal cells and a number
   *    of vertical cells in the extent along the root container height
   */
  public SMPTEAttributes cellResolution = new SMPTEAttributes("cellResolution", null, null, "32 15")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Both lists are null, so validate passes for any value with any selector, including a null
      // selector.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * color
   * Applies to: style, span, set, p
   * default value is white
   */
  public SMPTEAttributes color = new SMPTEAttributes("color", null, new String[] { "style", "span", "set", "p" }, "white")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // For a listed element any string is stored. set("red","div") fails because div is not
      // listed, so "white" stays current.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * direction
   * Applies to: style, p, span
   */
  public SMPTEAttributes direction = new SMPTEAttributes("direction", new String[] { "ltr", "rtl" }, new String[] { "style", "p", "span" }, "ltr")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only the exact lower-case "ltr" or "rtl" passes. set("RTL","p") returns false.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * display
   * Applies to: body, div, region, span, set
   */
  public SMPTEAttributes display = new SMPTEAttributes("display", new String[] { "auto", "none" }, new String[] { "body", "div", "region", "span", "set" }, "auto")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // set("none","span") stores "none". set("none","p") fails the element check and leaves the
      // value unchanged.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * displayAlign
   * Applies to: style, region, set
   */
  public SMPTEAttributes displayAlign = new SMPTEAttributes("displayAlign", new String[] { "before", "center", "after" }, new String[] { "style", "region", "set" }, "before")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // The value must be before, center or after. set("bottom","region") fails and logs only the
      // value error.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * encoding
   * Applies to: image
   * default value is empty
   */
  public SMPTEAttributes encoding = new SMPTEAttributes("encoding", null, new String[] { "image" }, "")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only the element name "image" passes, so set(x,"span") fails whatever x is.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * extent
   * Applies to: style, tt, region, set
   * default value is auto
   */
  public SMPTEAttributes extent = new SMPTEAttributes("extent", null, new String[] { "style", "tt", "region", "set" }, "auto")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Any string passes for a listed element. A pair such as "80% 20%" is stored as one string
      // and is not split.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * fontFamily
   * Applies to: style, span, set, p
   * default value is empty
   */
  public SMPTEAttributes fontFamily = new SMPTEAttributes("fontFamily", null, new String[] { "style", "span", "set", "p" }, "")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // A list of several family names is kept as a single string.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * fontSize
   * Applies to: style, span, set, p
   * default value is 6%
   */
  public SMPTEAttributes fontSize = new SMPTEAttributes("fontSize", null, new String[] { "style", "span", "set", "p" }, "6%")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // The value is not parsed, so "6%", "1c" and "big" are all accepted for p.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * fontStyle
   * Applies to: style, span, set, p
   */
  public SMPTEAttributes fontStyle = new SMPTEAttributes("fontStyle", new String[] { "normal", "italic", "oblique" }, new String[] { "style", "span", "set", "p" }, "normal")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only normal, italic or oblique passes. set("italic","div") fails because div is not listed
      // for this attribute.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * fontWeight
   * Applies to: style, span, set, p
   */
  public SMPTEAttributes fontWeight = new SMPTEAttributes("fontWeight", new String[] { "normal", "bold" }, new String[] { "style", "span", "set", "p" }, "normal")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Because the comparison is case-sensitive, set("Bold","p") fails and set("bold","p")
      // returns true.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * image
   */
  public SMPTEAttributes image = new SMPTEAttributes("image", null, null, "")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Both lists are null, so this set never returns false.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * imageType
   */
  public SMPTEAttributes imageType = new SMPTEAttributes("imageType", null, null, "")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // As with image, both lists are null and every call to set succeeds.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * lineHeight
   * Applies to: style, p, set
   */
  public SMPTEAttributes lineHeight = new SMPTEAttributes("lineHeight", null, new String[] { "style", "p", "set" }, "normal")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // "normal" is only the starting value and not a limit, because the value list is null.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * opacity
   * Applies to: style, region, set
   */
  public SMPTEAttributes opacity = new SMPTEAttributes("opacity", null, new String[] { "style", "region", "set" }, "1.0")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // The value stays a string. "0.5" and "abc" both pass for region, so no numeric range is
      // enforced here.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * origin
   * Applies to: style, region, set
   * default value is auto
   */
  public SMPTEAttributes origin = new SMPTEAttributes("origin", null, new String[] { "style", "region", "set" }, "auto")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Any string passes for style, region or set. set("10% 80%","p") fails the element check.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * overflow
   * Applies to: style, region, set
   */
  public SMPTEAttributes overflow = new SMPTEAttributes("overflow", new String[] { "visible", "hidden" }, new String[] { "style", "region", "set" }, "hidden")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only visible or hidden passes, and get() returns "hidden" until a valid set.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * padding
   * Applies to: style, region, set
   */
  public SMPTEAttributes padding = new SMPTEAttributes("padding", null, new String[] { "style", "region", "set" }, "0%")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Any string is stored whole for listed elements, for example "1% 2%".
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * showBackground
   * Applies to: style, region, set
   * default value is always
   */
  public SMPTEAttributes showBackground = new SMPTEAttributes("showBackground", new String[] { "always", "whenActive" }, new String[] { "style", "region", "set" }, "always")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only always or whenActive passes. set("never","region") returns false and logs a value
      // error.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * textAlign
   * Applies to: style, region, set, p
   */
  public SMPTEAttributes textAlign = new SMPTEAttributes("textAlign", new String[] { "left", "center", "right", "start", "end" }, new String[] { "style", "region", "set", "p" }, "center")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // set("justify","p") fails on the value, and set("left","span") fails because span is not
      // listed.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * textDecoration
   * Applies to: style, region, set, p
   */
  public SMPTEAttributes textDecoration = new SMPTEAttributes("textDecoration", null, new String[] { "style", "region", "set", "p" }, "none")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // p and region are listed but span is not, so set("underline","span") returns false.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * textOutline
   * Applies to: style, region, set, p
   */
  public SMPTEAttributes textOutline = new SMPTEAttributes("textOutline", null, new String[] { "style", "region", "set", "p" }, "none")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Any string is stored whole for listed elements, for example "black 2px".
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * unicodeBidi
   * Applies to: style, p, span, set
   */
  public SMPTEAttributes unicodeBidi = new SMPTEAttributes("unicodeBidi", new String[] { "normal", "embed", "bidiOverride" }, new String[] { "style", "p", "span", "set" }, "normal")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only normal, embed or bidiOverride passes, matched exactly, so "bidi-override" fails.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * visibility
   * Applies to: style, body, div, p, region, span, set
   * default value is visible
   */
  public SMPTEAttributes visibility = new SMPTEAttributes("visibility", new String[] { "visible", "hidden" }, new String[] { "style", "body", "div", "p", "region", "span", "set" }, "visible")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only visible or hidden passes, and every listed element, from style to set, is accepted.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * wrapOption
   * Applies to: style, body, div, p, region, span, set
   * default value is wrap
   */
  public SMPTEAttributes wrapOption = new SMPTEAttributes("wrapOption", new String[] { "wrap", "noWrap" }, new String[] { "style", "body", "div", "p", "region", "span", "set" }, "wrap")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Only wrap or noWrap passes. Because of case-sensitive matching, "nowrap" fails.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * writingMode
   * Applies to: style, region, set
   */
  public SMPTEAttributes writingMode = new SMPTEAttributes("writingMode", new String[] { "lrtb", "rltb", "tbrl", "tblr", "lr", "rl", "tb" }, new String[] { "style", "region", "set" }, "lrtb")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // The seven codes shown are accepted, but set("lr","p") fails because p is not listed.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

  /*
   * zIndex
   * Applies to: style, region, set
   * default value is auto
   */
  public SMPTEAttributes zIndex = new SMPTEAttributes("zIndex", null, new String[] { "style", "region", "set" }, "auto")
  {
    @Override
    public boolean set(String inValue, String selector) {
      // Any string passes for style, region or set. "auto" and "5" are kept as text and not read
      // as numbers.
      if (validate(inValue, selector)) {
        value = inValue;
        return true;
      }
      return false;
    }

    @Override
    public String get() {
      return value;
    }

    @Override
    public String getDefault() {
      return defaultValue;
    }
  };

}
