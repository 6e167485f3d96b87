/*
 * Reports the operating system as a fixed type label plus the release version string from
 * android.os.Build, read once per instance. It renders them as labelled text or as a two-field
 * JSON object.
 */
package dorsafen.nmp.sdk.info;

import android.os.Build;

public class DeviceOS {
	public  String type = "Android";
	public  String version = Build.VERSION.RELEASE;

    public String toString(){
        return  "DeviceOS : \n" +
                "type : '" +type+ "'\n" +
                "version : '" +version+ "'\n" ;
    }

    public String toJSONString(){
        return "{" +
                "\"type\":\"" +type+ "\"," +
                "\"version\":\"" +version+ "\"" +
                "}";
    }

}
