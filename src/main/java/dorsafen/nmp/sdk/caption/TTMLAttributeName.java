/*
 * Maps TTML attribute names to constants so the parser can switch on them.
 */
package dorsafen.nmp.sdk.caption;

/**
 * TTML Attribute
 */
public enum TTMLAttributeName {
    CELLRESOLUTION,
    ID,
    LINEHEIGHT,
    ORIGIN,
    EXTENT,
    TEXTALIGN,
    BACKGROUNDCOLOR,
    IMAGETYPE,
    ENCODING,
    NOVALUE;
    public static TTMLAttributeName toName(String attr) {
        try {
            // valueOf matches case exactly, so callers upper-case the name first; an unmatched or
            // null name falls back to NOVALUE.
            return valueOf(attr);
        } catch (Exception e) {
            return NOVALUE;
        }
    }
}
