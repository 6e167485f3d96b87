/*
 * Parses the subtitle XML held in mXML once, at construction, using an XmlPullParser. A small
 * state machine, switched on by the tt, region, styling and body elements, sends each event to the
 * right handler. Each region with an id becomes an SMPTECueData in mCueDataList, and each styling
 * entry becomes an SMPTEStyling in mStylingDataList. Body content is then routed to a cue by its
 * region attribute, either as markup text built from b/i/u/br/p/span, or as image data with its
 * type and encoding. regionData is the cue that all writes go to, and every write is dropped while
 * it is null.
 */
package dorsafen.nmp.sdk.caption;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import android.text.TextUtils;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses SMPTE and store the texts, in proper order.
 */
public class SMPTEParser extends NMPTimedText {

    /**
     * Log tag for debugging.
     */
    private final static String TAG = "SMPTEParser";

    // Internal text data
    private ArrayList<SMPTECueData> mCueDataList;
    /**
     * Styling sets are looked up by id whenever a style attribute refers to them, so only sets
     * defined earlier in the document can match.
     */
    private ArrayList<SMPTEStyling> mStylingDataList;
    /**
     * The cue that applyRegionAttribute and text appends write to. It is set to null at each tt,
     * region and body start, and set again by a new region id or a matching region attribute.
     */
    private SMPTECueData regionData = null;
    private SMPTEStyling stylingData = null;
    /**
     * Taken from the tt element and copied into every cue created after it, before that region's
     * own attributes are applied.
     */
    private String cellResolution = "";

    /**
     * Set by update_parsing_state when tt, region, styling or body opens, and back to IDLE when
     * any of them closes. Elements nested inside one of these are handled in that same state.
     */
    private enum ParsingStateEnum {
        IDLE, //Default state
        PARSE_START_DOCUMENT_ATTRIBUTES, //parse <tt></tt>
        PARSE_REGION_ATTRIBUTES, //parse <region></region>
        PARSE_STYLING_ATTRIBUTES, //parse <styling></styling>
        PARSE_INLINE_ARRTIBUTES, //parse <body></body>
    }
    //Default parsing state is IDLE
    ParsingStateEnum parsingState =  ParsingStateEnum.IDLE;

    private enum WhiteSpaceEnum {
        PRESERVE,
        DEFAULT
    }
    /**
     * Chosen by the space attribute of the latest p element and kept for every later p until
     * another p sets it again. Under namespace-aware parsing, xml:space reports its local name
     * "space".
     */
    WhiteSpaceEnum whiteSpaceMode = WhiteSpaceEnum.DEFAULT;

    private enum SubtitleTypeEnum {
        TEXT,
        IMAGE
    }
    /**
     * Set back to TEXT at the start of parseXML.
     */
    SubtitleTypeEnum subtitleType = SubtitleTypeEnum.TEXT;

    /**
     * Constructor.
     */
    public SMPTEParser(NMPTimedText timedText) {
        super(timedText);

        // mCueDataList is required in all SMPTE use
        // (including non-styled which still depends on <region elements).
        mCueDataList = new ArrayList<SMPTECueData> ();
        mStylingDataList = new ArrayList<SMPTEStyling> ();
        // The two lists must exist before parsing, because the handlers add to them while parseXML
        // runs.
        parseXML();
    }
    
    /**
     * Gets the SMPTE cue Array
     *
     * @return SMPTECueData array
     */
    public SMPTECueData[] getCueDataArray() {
        // Returns a new array each call, with cues in the order their region elements appeared.
        return mCueDataList.toArray(new SMPTECueData[mCueDataList.size()]);
    }
    
    /**
     * Gets the duration of the image
     *
     * @return the duration of the image
     */
    public long getDuration() {
        // Uses the begin and end times held by the NMPTimedText superclass.
        return mEndTime - mBeginTime;
    }
    
    /**
     * process_region_attributes
     * 
     * process region attribute from subtitle XML
     */
    private void process_region_attributes(XmlPullParser xpp){
        for (int c = 0; c < xpp.getAttributeCount(); c++) {
            String name = xpp.getAttributeName(c);
            String value = xpp.getAttributeValue(c);
            
            // add new region when the element has an ID attribute, wherever it stands; this
            // indicates a new region
            if (c == 0 && xpp.getAttributeValue(null, "id") != null){
                regionData = new SMPTECueData();
                if(cellResolution.length() > 0){
                    // Applied before the region's own attributes, so a cellResolution on the
                    // region element itself overrides the document value.
                    applyRegionAttribute("cellresolution", cellResolution, xpp.getName());
                }
                NMPLog.d(TAG, "create new regionData object ="+xpp.getAttributeValue(null, "id"));
                mCueDataList.add(regionData);
            }
            applyRegionAttribute(name, value, xpp.getName());
        }

    }

    /**
     * process_styling_attributes
     * 
     * process styling attribute of Subtitle XML
     */
    private void process_styling_attributes(XmlPullParser xpp){
        // Only an element whose first attribute is named id starts a styling set. For any other
        // element, stylingData stays null and all its attributes are skipped.
        stylingData = null;
        for (int c = 0; c < xpp.getAttributeCount(); c++) {
            String name = xpp.getAttributeName(c);
            String value = xpp.getAttributeValue(c);
            if (c == 0 && name.equals("id")){
                stylingData = new SMPTEStyling(value);
                NMPLog.d(TAG, "create new stylingData object ="+stylingData.getStylingId());
                mStylingDataList.add(stylingData);
            }else if(stylingData != null && name.equals("style")){
                // Copies every attribute of each earlier set whose id equals the referenced value.
                // Since put replaces keys, attributes listed after style override the copied ones,
                // and copied ones override attributes listed before style.
                for(SMPTEStyling cur : mStylingDataList){
                    if(value.equals(cur.getStylingId())){
                        Set set = cur.getStylingAttributeList().entrySet();
                        Iterator iterator = set.iterator();
                        while(iterator.hasNext()) {
                            Map.Entry mentry = (Map.Entry)iterator.next();
                            stylingData.setStylingAttribute(mentry.getKey().toString(),mentry.getValue().toString());
                        }
                    }
                }
            }else if(stylingData != null && !name.equals("style")){
                stylingData.setStylingAttribute(name,value);
            }
        }
        
    }

    /**
     * process_document_start_attributes
     * 
     * process document start attribute from SMPTE Subtitle XML
     */
    private void process_document_start_attributes(XmlPullParser xpp){
        if (xpp.getName().equals("tt")) {
            for (int c = 0; c < xpp.getAttributeCount(); c++) {
                String name = xpp.getAttributeName(c);
                String value = xpp.getAttributeValue(c);
                // Namespace-aware parsing reports tts:cellResolution by its local name, which is
                // what is compared here.
                if (name.equals("cellResolution")){
                    cellResolution =  value;
                    NMPLog.i(TAG, "cellResolution="+cellResolution);
                }
            }
        }
    }

    /**
     * process_styling_objects
     * 
     * process styling object
     */
    private void process_styling_objects(XmlPullParser xpp){
        // For body, div, p or style elements inside body, a style reference copies that styling
        // set onto the current cue's fields, recorded with the element name as the tag. span is
        // not listed here; its styles are written into the markup instead.
        if (xpp.getName().equals("body") || xpp.getName().equals("div") || xpp.getName().equals("p") || xpp.getName().equals("style")){
            for (int c = 0; c < xpp.getAttributeCount(); c++) {
                String name = xpp.getAttributeName(c);
                String value = xpp.getAttributeValue(c);
                if(name.equals("style")){
                    for(SMPTEStyling cur : mStylingDataList){
                        if(value.equals(cur.getStylingId())){
                            Set set = cur.getStylingAttributeList().entrySet();
                            Iterator iterator = set.iterator();
                            while(iterator.hasNext()) {
                                Map.Entry mentry = (Map.Entry)iterator.next();
                                applyRegionAttribute(mentry.getKey().toString(),mentry.getValue().toString(),xpp.getName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * process_inline_attributes_text
     * 
     * process inline attributes- extract text
     */
    private void  process_inline_attributes_text(XmlPullParser xpp){

        // Builds markup from the caption elements. Their end tags are added in
        // process_region_data_end_tag, except br, which is written self-closed here.
        if (xpp.getName().equals("b") || xpp.getName().equals("i") || xpp.getName().equals("u")) {
            regionData.appendText("<" + xpp.getName() + ">");
        }

        if (xpp.getName().equals("br")) {
            regionData.appendText("<br/>");
        }

        if (xpp.getName().equals("p") || xpp.getName().equals("span")) {
            regionData.appendText("<" + xpp.getName());

            for (int c = 0; c < xpp.getAttributeCount(); c++) {
                String name = xpp.getAttributeName(c);
                String value = xpp.getAttributeValue(c);

                // if the attribute is in SMPTE Attribute list, then just append it to span/p tag
                if(SMPTEAttributes.attributes.toName(name.toUpperCase(Locale.ROOT)) != SMPTEAttributes.attributes.NOVALUE){
                    regionData.appendText(" " + name + "=\"" +value+ "\" ");
                }                
                // for span tag, search for the available styling elements with defined styling id
                if (xpp.getName().equals("span") && name.equalsIgnoreCase("style")) {
                    // A span's style reference writes each attribute of the matching styling set
                    // into the tag itself, after the span's own attributes.
                    for (SMPTEStyling cur : mStylingDataList) {
                        if (value.equals(cur.getStylingId())) {
                            Set set = cur.getStylingAttributeList().entrySet();
                            Iterator iterator = set.iterator();
                            while (iterator.hasNext()) {
                                Map.Entry mentry = (Map.Entry) iterator.next();
                                regionData.appendText(" " + mentry.getKey() + "=\"" + mentry.getValue() + "\" ");
                            }
                        }
                    }
                }
                //check for the availability of space attribute for p tag
                if(xpp.getName().equals("p") && name.equalsIgnoreCase("space")){
                    if(value.equalsIgnoreCase("retain")){
                        whiteSpaceMode=WhiteSpaceEnum.PRESERVE;
                        NMPLog.d(TAG, "whiteSpaceMode = PRESERVE");
                    }
                    else
                    {
                        whiteSpaceMode=WhiteSpaceEnum.DEFAULT;
                        NMPLog.d(TAG, "whiteSpaceMode = DEFAULT");
                    }
                }                                
            }
            regionData.appendText(">");
        }

    }

    /**
     * process_inline_attributes_image
     * 
     * process_inline attribute - Extract image data
     */
    private void process_inline_attributes_image(XmlPullParser xpp){
        
        // From here on, every text event in the document is treated as image data, including text
        // belonging to later elements.
        subtitleType = SubtitleTypeEnum.IMAGE;
        for (int c = 0; c < xpp.getAttributeCount(); c++) {
            String name = xpp.getAttributeName(c);
            String value = xpp.getAttributeValue(c);
            if (name.equalsIgnoreCase("imagetype")) {
                // Only imagetype and encoding are recorded. The image payload arrives later as a
                // TEXT event and is stored by process_region_data_text_tag.
                applyRegionAttribute(name,value,xpp.getName());
            }
            if (name.equalsIgnoreCase("encoding")) {
                applyRegionAttribute(name,value,xpp.getName());
            }

        }    
    }
    
    /**
     * process_region_data_start_tag
     * 
     * process inline start tags
     */
    private void process_region_data_start_tag(XmlPullParser xpp){

        // A region attribute on body, div, p or span points writes at the cue with that id; the
        // first match wins. If no cue matches, regionData keeps whatever it had, which is null
        // right after body opens.
        if (xpp.getName().equals("body") || xpp.getName().equals("div") || xpp.getName().equals("p") || xpp.getName().equals("span")){
            for (int c = 0; c < xpp.getAttributeCount(); c++) {
                String name = xpp.getAttributeName(c);
                String value = xpp.getAttributeValue(c);
                if(name.equals("region")){
                    for(SMPTECueData cur : mCueDataList){
                        if(value.equals(cur.id.get())){
                            regionData = cur;
                            NMPLog.d(TAG, "regionData region match found id ="+cur.id.get());
                            break;
                        }
                    }
                }                
            }
        }

        // Content outside any matched region is ignored.
        if (regionData != null){
            if (xpp.getName().equals("image"))
            {
                process_inline_attributes_image(xpp);
            }
            else
            {
                // Markup is appended before styles are applied; neither call depends on the
                // other's result.
                process_inline_attributes_text(xpp);
                process_styling_objects(xpp);
            }
        }    
        
    }

    /**
     * process_region_data_end_tag
     * 
     * process inline end tags
     */
    private void process_region_data_end_tag(XmlPullParser xpp){
        
        if(regionData != null){
            // LF and TAB elements are checked on their end tag, so each one inserts its spacing
            // once. In DEFAULT mode each becomes a single space; in PRESERVE mode, LF gives a
            // break and TAB gives eight spaces.
            if(xpp.getName().equalsIgnoreCase("LF")){
                if(whiteSpaceMode == WhiteSpaceEnum.DEFAULT)
                    regionData.appendText(" ");
                else
                    regionData.appendText("<BR/>");

            }
            if(xpp.getName().equalsIgnoreCase("TAB")){
                if(whiteSpaceMode == WhiteSpaceEnum.DEFAULT)
                    regionData.appendText(" ");
                else
                    regionData.appendText("        ");
            }
            // if end tag is in list then only append it
            if (xpp.getName().equalsIgnoreCase("b") || xpp.getName().equalsIgnoreCase("i")
                    || xpp.getName().equalsIgnoreCase("u") || xpp.getName().equalsIgnoreCase("p") || xpp.getName().equalsIgnoreCase("span")) {
                // Closing tags use the name as written in the XML, since the match above ignores
                // case.
                regionData.appendText("</" + xpp.getName() + ">");
            }
            //if p tag end and parsing mode is default mode then replace the multiple spaces with single space.
            if ((xpp.getName().equalsIgnoreCase("p")) && (whiteSpaceMode == WhiteSpaceEnum.DEFAULT)) {
                // Collapses whitespace across all text the cue holds so far, not just this
                // paragraph. Example: "a \n   b" becomes "a b". The break markup from PRESERVE
                // mode contains no whitespace, so it survives a later collapse.
                String textOrig = regionData.getTextHtml();
                textOrig = textOrig.replaceAll("\\s+", " ");
                regionData.setText(textOrig);
           
            }
        }
    }

    /**
     * process_region_data_text_tag
     * 
     * process inline text elements
     */
    private void process_region_data_text_tag(XmlPullParser xpp){
        if (regionData != null){
            // Text is routed by subtitleType, set once per parse and changed only by an image
            // element. Caption text goes into markup, so its characters are escaped again.
            if(subtitleType == SubtitleTypeEnum.TEXT)
                regionData.appendText(TextUtils.htmlEncode(xpp.getText()));
            else if (subtitleType == SubtitleTypeEnum.IMAGE)
                applyRegionAttribute("image",xpp.getText(),xpp.getName());
        }
    }

    /**
     * update_parsing_data
     * 
     * update parsed data from the XML
     */
    private void update_parsing_data(XmlPullParser xpp,int eventType){
        // Outside body, only START_TAG events carry data. IDLE ignores every event.
        switch(parsingState){
            case PARSE_START_DOCUMENT_ATTRIBUTES:
                if (eventType == XmlPullParser.START_TAG)
                    process_document_start_attributes(xpp);
                break;
            case PARSE_REGION_ATTRIBUTES:
                if (eventType == XmlPullParser.START_TAG)
                    process_region_attributes(xpp);
                break;
            case PARSE_STYLING_ATTRIBUTES:
                if (eventType == XmlPullParser.START_TAG)
                    process_styling_attributes(xpp);
                break;
            case PARSE_INLINE_ARRTIBUTES:
                switch(eventType){
                    case XmlPullParser.START_TAG:
                        process_region_data_start_tag(xpp);
                        break;
                    case XmlPullParser.TEXT:
                        process_region_data_text_tag(xpp);
                        break;
                    case XmlPullParser.END_TAG:
                        process_region_data_end_tag(xpp);
                        break;
                }
                break;
            default:
                // Do nothing
                break;
        }
    }

    /**
     * update_parsing_state
     * 
     * Update the parsing state by interpreting the tags from given XML 
     */
    private void update_parsing_state(XmlPullParser xpp, int eventType){
        switch (eventType) {
            case XmlPullParser.START_TAG:
                // Start names are matched exactly, while end names below are matched ignoring
                // case.
                if (xpp.getName().equals("tt")) {
                    regionData = null;
                    parsingState = ParsingStateEnum.PARSE_START_DOCUMENT_ATTRIBUTES;
                }
                if (xpp.getName().equals("region")) {
                    // Cleared so attributes of a region without an id are not added to the
                    // previous region's cue.
                    regionData = null;
                    parsingState = ParsingStateEnum.PARSE_REGION_ATTRIBUTES;
                }
                if (xpp.getName().equals("styling")) {
                    stylingData = null;
                    parsingState = ParsingStateEnum.PARSE_STYLING_ATTRIBUTES;
                }
                if (xpp.getName().equals("body")) {
                    // Body content reaches no cue until a region attribute selects one.
                    regionData = null;
                    parsingState = ParsingStateEnum.PARSE_INLINE_ARRTIBUTES;
                }
                break;
            case XmlPullParser.END_TAG:
                // Runs before update_parsing_data, so the closing tt, region, styling or body tag
                // is handled in IDLE state and never reaches the end-tag handler.
                if (xpp.getName().equalsIgnoreCase("tt") || xpp.getName().equalsIgnoreCase("region") 
                        || xpp.getName().equalsIgnoreCase("styling") || xpp.getName().equalsIgnoreCase("body")) {
                    parsingState = ParsingStateEnum.IDLE;
                }
                break;
        }        
    }

    /**
     * parseXML
     * 
     * process using XmlPullParser
     */
    private void parseXML() {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName and getAttributeName return local names, so
            // prefixed names such as tts:origin and xml:space match the plain names compared
            // throughout.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(mXML));

            int eventType = xpp.getEventType();
            subtitleType = SubtitleTypeEnum.TEXT;
            // START_DOCUMENT, the first event, matches no case below and is skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // State is updated before data, so the attributes of the element that
                        // switches the state are handled in the new state.
                        update_parsing_state(xpp,eventType);
                        update_parsing_data(xpp,eventType);
                        break;

                    case XmlPullParser.TEXT:
                        update_parsing_data(xpp,eventType);
                        break;

                    case XmlPullParser.END_TAG:
                        update_parsing_state(xpp,eventType);
                        update_parsing_data(xpp,eventType);
                        break;
                }
                eventType = xpp.next();
            }
        } catch (IOException e) {
            // On an error, parsing stops, but cues and styling sets read before it stay in the
            // lists.
            NMPLog.e(TAG, "Error parsing XML: " + e);
        } catch (XmlPullParserException e){
            NMPLog.e(TAG, e.getMessage());
        }

        // Cleanup temp data
        mXML = null;
    }

    /**
     * applyRegionAttribute
     * 
     * Applies the given attribute to the current region data, if any.
     * 
     * @param name
     *            attribute name
     * @param value
     *            attribute value
     * @param tag
     *            the tag from which this attribute was parsed
     */
    private void applyRegionAttribute(String name, String value, String tag) {
        NMPLog.d(TAG, "applyAttribute name=" + name + " value=" + value + " tag=" + tag+" regionId="+(regionData != null ? regionData.id.get() : null));

        // Values with no current cue are logged above and then dropped.
        if (regionData == null)
            return;

        // The upper-cased name chooses the cue field. Each field stores the value together with
        // the tag it came from.
        switch (SMPTEAttributes.attributes.toName(name.toUpperCase(Locale.ROOT))) {
            case ID:
                regionData.id.set(value, tag);
                break;
            case BACKGROUNDCOLOR:
                regionData.backgroundColor.set(value, tag);
                break;
            case CELLRESOLUTION:
                regionData.cellResolution.set(value, tag);
                break;
            case COLOR:
                regionData.color.set(value, tag);
                break;
            case DIRECTION:
                regionData.direction.set(value, tag);
                break;
            case DISPLAY:
                regionData.display.set(value, tag);
                break;
            case DISPLAYALIGN:
                regionData.displayAlign.set(value, tag);
                break;
            case ENCODING:
                regionData.encoding.set(value, tag);
                break;
            case EXTENT:
                regionData.extent.set(value, tag);
                break;
            case FONTFAMILY:
                regionData.fontFamily.set(value, tag);
                break;
            case FONTSIZE:
                regionData.fontSize.set(value, tag);
                break;
            case FONTSTYLE:
                regionData.fontStyle.set(value, tag);
                break;
            case FONTWEIGHT:
                regionData.fontWeight.set(value, tag);
                break;
            case IMAGE:
                regionData.image.set(value, tag);
                break;
            case IMAGETYPE:
                regionData.imageType.set(value, tag);
                break;
            case LINEHEIGHT:
                regionData.lineHeight.set(value, tag);
                break;
            case OPACITY:
                regionData.opacity.set(value, tag);
                break;
            case ORIGIN:
                regionData.origin.set(value, tag);
                break;
            case OVERFLOW:
                regionData.overflow.set(value, tag);
                break;
            case PADDING:
                regionData.padding.set(value, tag);
                break;
            case SHOWBACKGROUND:
                regionData.showBackground.set(value, tag);
                break;
            case TEXTALIGN:
                regionData.textAlign.set(value, tag);
                break;
            case TEXTDECORATION:
                regionData.textDecoration.set(value, tag);
                break;
            case TEXTOUTLINE:
                regionData.textOutline.set(value, tag);
                break;
            case UNICODEBIDI:
                regionData.unicodeBidi.set(value, tag);
                break;
            case VISIBILITY:
                regionData.visibility.set(value, tag);
                break;
            case WRAPOPTION:
                regionData.wrapOption.set(value, tag);
                break;
            case WRITINGMODE:
                regionData.writingMode.set(value, tag);
                break;
            case ZINDEX:
                regionData.zIndex.set(value, tag);
                break;
            default:
                // Print warning for not handled attribute.
                NMPLog.w(TAG, "name: " + name + " Not Found");
                break;
        } //switch
    } //applyRegionAttribute(...)

}
