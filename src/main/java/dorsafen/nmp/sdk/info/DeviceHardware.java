/*
 * Describes the handset with a fixed type label plus the model and manufacturer read from
 * android.os.Build when the object is created. It renders them as labelled text or as a
 * three-field JSON object.
 */
package dorsafen.nmp.sdk.info;

import android.os.Build;

public class DeviceHardware {
    public String type = "Handheld";
    public String model = Build.MODEL;
    public String manufacturer = Build.MANUFACTURER;


    public DeviceHardware(){}


    public String toString(){
        return  "Device : \n" +
                "type : '" +type+ "'\n" +
                "model : '" +model+ "'\n" +
                "manufacturer : '" +manufacturer+ "'\n";
    }

    public String toJSONString(){
        return "{" +
                "\"type\":\"" +type+ "\"," +
                "\"model\":\"" +model+ "\"," +
                "\"manufacturer\":\"" +manufacturer+ "\"" +
                "}";
    }
}
