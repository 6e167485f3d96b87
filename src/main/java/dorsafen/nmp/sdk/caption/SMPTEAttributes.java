/*
 * Base class for a single caption style attribute that holds a current string and a default string
 * and checks candidate values. Subclasses call validate from set and store a value only when it
 * passes. validate checks the value against a list of allowed values and the element name against
 * a list of allowed elements, and logs each failure. The nested enum maps an exact upper-case
 * attribute name to a constant and falls back to NOVALUE.
 */
package dorsafen.nmp.sdk.caption;

import java.util.Arrays;

import dorsafen.nmp.sdk.NMPLog;

public abstract class SMPTEAttributes implements ISMPTEAttribute {
  String[] values;
  String[] appliesTo;
  String value = "";
  String defaultValue = "";
  private String objectName = "";

  public SMPTEAttributes(String name, String[] aValues, String[] aAppliesTo, String aDefault) {
    values = aValues;
    appliesTo = aAppliesTo;
    // value starts equal to the default, so get() returns something sensible before any set().
    value = aDefault;
    defaultValue = aDefault;
    objectName = name;
  }

  // A null values or appliesTo list accepts anything
  public boolean validate(String inValue, String selector) {
    boolean vValues = true;
    boolean vAppliesTo = true;

    if (values != null) {
      // Matching uses String.equals and is case-sensitive, so "Bold" does not match "bold".
      vValues = Arrays.asList(values).contains(inValue);
    }

    if (appliesTo != null) {
      vAppliesTo = Arrays.asList(appliesTo).contains(selector);
    }

    if (vValues == false) {
      NMPLog.e(TAG, "ERROR validate value \"" + inValue + "\" not found in values list for object " + objectName);
    }

    if (vAppliesTo == false) {
      NMPLog.e(TAG, "ERROR validate appliesTo \"" + selector + "\" not found in appliesTo list for object " + objectName);
    }

    if (vValues && vAppliesTo) {
      NMPLog.d(TAG, "validate OK value=\"" + inValue + "\" elem=\"" + selector + "\" for object " + objectName);
    }
    // Both checks always run, so a bad value given for a wrong element logs two errors before this
    // returns false.
    return (vValues && vAppliesTo);
  }

  private static final String TAG = "SMPTEAttributes";
  public enum attributes {
    ID,
    ENCODING,
    BACKGROUNDCOLOR,
    CELLRESOLUTION,
    COLOR,
    DIRECTION,
    DISPLAY,
    DISPLAYALIGN,
    EXTENT,
    FONTFAMILY,
    FONTSIZE,
    FONTSTYLE,
    FONTWEIGHT,
    IMAGE,
    IMAGETYPE,
    LINEHEIGHT,
    OPACITY,
    ORIGIN,
    OVERFLOW,
    PADDING,
    SHOWBACKGROUND,
    TEXTALIGN,
    TEXTDECORATION,
    TEXTOUTLINE,
    UNICODEBIDI,
    VISIBILITY,
    WRAPOPTION,
    WRITINGMODE,
    ZINDEX,
    NOVALUE;

    /**
     * valueOf throws for unknown names or null, and both cases give NOVALUE. For example,
     * "FONTSIZE" maps to FONTSIZE, but "fontSize" gives NOVALUE.
     */
    public static attributes toName(String name) {
      try {
        return valueOf(name);
      }
      catch(Exception ex) {
        return NOVALUE;
      }
    }
  }

}
