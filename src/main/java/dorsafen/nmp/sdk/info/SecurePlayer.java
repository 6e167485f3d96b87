/*
 * Advertises a fixed list of supported codec, streaming and DRM types, one entry each. Each list
 * comes in three forms: integer codes from the enum values, a labelled text list and a JSON array
 * of enum names. Each getter builds a fresh array from its single enum constant and passes it to a
 * shared private formatter. Adding a constant to an enum therefore changes no output until the
 * matching getter lists it.
 */
package dorsafen.nmp.sdk.info;

public class SecurePlayer {

    /**
     * Each constant carries a numeric code that getValue returns for the integer lists.
     */
    public enum DeviceCodecType {
        H264(1);

        private int value;

        private DeviceCodecType(int _value) {
            value = _value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum DeviceStreamingType {
        HLS(1);

        private int value;

        private DeviceStreamingType(int _value) {
            value = _value;
        }

        public int getValue() {
            return this.value;
        }
    }


    public enum DeviceDRMType {
        PRM(1);

        private int value;

        private DeviceDRMType(int _value) {
            value = _value;
        }

        public int getValue() {
            return this.value;
        }
    }

    private static final String TAG = "SecurePlayer";

    /**
     * A new array is built on each call, so a caller changing it does not affect later results.
     */
    public  int[] getCodecType() {

        int[] result = {DeviceCodecType.H264.getValue()};
        return result;
    }


    public  int[] getDRMType() {
        int[] result = {DeviceDRMType.PRM.getValue()};
        return result;
    }


    public  int[] getStreamingType() {
        int[] result = {DeviceStreamingType.HLS.getValue()};
        return result;
    }


    public  String getCodecTypeString() {

        // An enum constant's toString gives its declared name, here H264, which is the text both
        // formatters print.
        String[] result = {DeviceCodecType.H264.toString()};
        return toString("CodecTypes",result);
    }

    public  String getCodecJSONString() {

        String[] result = {DeviceCodecType.H264.toString()};
        return toJSONString(result);
    }


    public  String getStreamingTypeString() {
        String[] result = {DeviceStreamingType.HLS.toString()};
        return toString("StreamingTypes",result);
    }

    public  String getStreamingTypeJSONString() {
        String[] result = {DeviceStreamingType.HLS.toString()};
        return toJSONString(result);
    }

    public  String getDRMTypeString() {
        String[] result = {DeviceDRMType.PRM.toString()};

        return toString("DRMTypes",result);
    }


    public  String getDRMTypeJSONString() {
        String[] result = {DeviceDRMType.PRM.toString()};
        return toJSONString(result);
    }



    /**
     * Builds the title in double quotes followed by an opening quote and bracket, then each name
     * in single quotes joined by commas, then a closing bracket and newline. For example, title
     * CodecTypes with the name H264 gives "CodecTypes : ["'H264'].
     */
    private  String toString(String title, String[] array) {

        String result = "\"" + title +" : [\"";
        for (int i = 0; i < array.length; i++) {
            result += ("'" + array[i] + "'");
            if (i < (array.length - 1)) {
                result += ",";
            }
        }

       result += "]\n" ;
       return result;
    }


    /**
     * Wraps each name in double quotes and joins them with commas, giving ["HLS"] for the
     * streaming list; an empty array yields [].
     */
    private  String toJSONString(String[] array) {

        String result = "[";
        for (int i = 0; i < array.length; i++) {
            result += ("\"" + array[i] + "\"");
            if (i < (array.length - 1)) {
                result += ",";
            }
        }

        result += "]";
        return result;
    }

}
