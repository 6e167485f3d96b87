package dorsafen.nmp.sdk.caption;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * TTML Caption inforamtion
 */
public class TTMLTextCaption extends NMPTimedText {
    /**
     * Class TAG
     */
    private static final String TAG = "TTMLTextCaption";
    
    /**
     * Caption Resolution Rows
     */
    private int mCellResolutionRows = 15;
    
    /**
     * Caption Cue Data List
     */
    private ArrayList<TTMLTextCueData> mCueDataList = new ArrayList<TTMLTextCueData>();

    /**
     * Constructor
     * @param xml timed text holding the TTML xml
     */
    public TTMLTextCaption(NMPTimedText xml) {
        // Parsing happens in the constructor and consumes mXML. A NumberFormatException from a
        // malformed origin, extent or cell resolution is not caught by parseXML and leaves the
        // constructor.
        super(xml);
        parseXML();
    }
    
    /**
     * Get Cue Data
     * @return Cue data list
     */
    public TTMLTextCueData[] getCueDataArray() {
        return mCueDataList.toArray(new TTMLTextCueData[mCueDataList.size()]);
    }
    
    /**
     * Get Resolution Rows
     * @return resolution rows
     */
    public int getCellResolutionRows() {
        return mCellResolutionRows;
    }
    
    /**
     * Get caption show duration
     * @return duration
     */
    public long getDuration() {
        return (mEndTime - mBeginTime);
    }
    
    /**
     * Parse TTML
     */
    private void parseXML() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name, so "tt:p" is seen as "p"
            // and "tts:origin" as "origin".
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(mXML));
            int eventType = xpp.getEventType();
            String ele = null;
            TTMLTextCueData tmpData = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        ele = xpp.getName();
                        if (xpp.getAttributeCount() > 0) {
                            for (int c = 0; c < xpp.getAttributeCount(); ++c) {
                                String name = xpp.getAttributeName(c);
                                String value = xpp.getAttributeValue(c);
                                // The value of the div's region attribute is matched against the
                                // region ids. With no match, tmpData stays null and the div's text
                                // is dropped.
                                if ("div".equals(ele)) {
                                    if (c == 0) {
                                        tmpData = null;
                                    }
                                    if (!"region".equals(name)) {
                                        continue;
                                    }
                                    for(TTMLTextCueData cueData : mCueDataList){
                                        if(value.equals(cueData.getId())) {
                                            tmpData = cueData;
                                            break;
                                        }
                                    }
                                    // only the region attribute of a div selects the region
                                    break;
                                } else {
                                    // one cue per region element, holding all its attributes
                                    if ("region".equals(ele) && c == 0) {
                                        tmpData = new TTMLTextCueData();
                                        mCueDataList.add(tmpData);
                                    }
                                    // Attributes of elements other than region and div apply to
                                    // the current cue when there is one. CELLRESOLUTION applies to
                                    // the whole caption even when there is no cue.
                                    applyAttribute(name, value, tmpData);
                                }
                            }
                        }
                        break;
                    // ele holds the name of the latest start tag, and goes back to the paragraph
                    // when an inline element or a line break ends, so text is classified by the
                    // element that holds it.
                    case XmlPullParser.END_TAG:
                        String end = xpp.getName();
                        if (end.equals("b") || end.equals("i") || end.equals("u") || end.equals("br") || end.equals("span")) {
                            ele = "p";
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (null == tmpData) {
                            break;
                        }
                        // b, i and u are kept as HTML tags so that Html.fromHtml in the text
                        // renderer styles them.
                        if (ele.equals("b") || ele.equals("i") || ele.equals("u")) {
                            tmpData.appendText("<" + ele + ">" + xpp.getText() + "</" + ele + ">");
                        } else if ("p".equals(ele)) {
                            tmpData.appendText(xpp.getText());
                        } else if ("image".equals(ele)) {
                            tmpData.setImage(xpp.getText());
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (IOException e) {
            NMPLog.e(TAG, "Error parsing XML: " + e);
        } catch (XmlPullParserException e) {
            NMPLog.e(TAG, e.getMessage());
        }
        // mXML is dropped even after a parse error. Cues parsed before the error are kept.
        mXML = null;
    }
    
    /**
     * Apply Attribute
     * @param attr attribute name
     * @param value attribute value
     * @param element TTMLTextCueData 
     */
    private void applyAttribute(String attr, String value, TTMLTextCueData element) {
        switch (TTMLAttributeName.toName(attr.toUpperCase())) {
            case CELLRESOLUTION:
                // For example, "32 15" sets the rows to 15. Any other word count keeps the default
                // of 15.
                String[] cell = value.split("[ ]");
                if (cell.length == 2) {
                    mCellResolutionRows = Integer.parseInt(cell[1]);
                }
                break;
            case ORIGIN:
                // For example, "10% 80%" splits into "10" and " 80". Float.parseFloat ignores the
                // leading space. Both values are percentages of the display area.
                String[] orig = value.split("[%]");
                if ((orig.length == 2) && (null != element)) {
                    element.setOrigin(Float.parseFloat(orig[0]), Float.parseFloat(orig[1]));
                }
                break;
            case EXTENT:
                String[] ext = value.split("[%]");
                if ((ext.length == 2) && (null != element)) {
                    element.setExtent(Float.parseFloat(ext[0]), Float.parseFloat(ext[1]));
                }
                break;
            case LINEHEIGHT:
                // The text before the first '%' is taken, so "125%" gives 125 and "112.5%" gives
                // 112. "normal" keeps the default.
                Pattern pattern = Pattern.compile("([^%]+)");
                Matcher ma = pattern.matcher(value);
                if (ma.find() && null != element) {
                    String lineHeight = ma.group();
                    try {
                        element.setLineHeight((int) Float.parseFloat(lineHeight));
                    } catch (NumberFormatException e) {
                        NMPLog.w(TAG, "line height " + value + " kept at default");
                    }
                }
                break;
            case ID:
                if(null != element) {
                    element.setId(value);
                }
                break;
            case IMAGETYPE:
                if(element != null) {
                    element.setImageType(value);
                }
                break;
            default:
                break;
        }   
    }
}
