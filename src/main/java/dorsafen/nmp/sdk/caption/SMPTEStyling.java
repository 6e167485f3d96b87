package dorsafen.nmp.sdk.caption;

import java.util.HashMap;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Stores Styling tag elements in SMPTE.
 */
public class SMPTEStyling {
    
    /**
     * Log tag for debugging.
     */
    private static final String TAG = "SMPTEStyling";

    // Internal text data
    private String stylingId = "";
    private HashMap<String, String> stylingAttributeList = new HashMap<String, String>();

    /**
     * Constructor. Package-private; instances are created by the parser.
     */
    SMPTEStyling (String id){
        stylingId = id;
    }

    /**
     * Stores the attributes obtained from the <styling> tag.
     *
     */
    public void setStylingAttribute(String name, String value) {
        NMPLog.i(TAG, "name="+name +" value="+ value);
        // A repeated name replaces the earlier value.
        stylingAttributeList.put(name, value);

    }

    /**
     * Returns a list of all attributes defined by the "styling" tag.
     *
     * @return list of styling attribute list
     */
    public HashMap<String, String> getStylingAttributeList() {
        return stylingAttributeList;
    }

    /**
     * Returns the styling ID.
     *
     * @return styling ID
     */
    public String getStylingId(){
        return stylingId;
    }

}
