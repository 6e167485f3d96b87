/*
 * Holds a GPU core count and frequency, both starting at zero, and renders them as labelled text.
 */
package dorsafen.nmp.sdk.info;

public class DeviceGPU {
    public int cores = 0;
    public float frequency = 0;

    public String toString(){
        return  "DeviceGPU : \n" +
                "cores : '" +cores+ "'\n" +
                "frequency : '" +frequency+ "'";
    }

    /**
     * The JSON form writes null for both fields, whatever the stored values are.
     */
    public String toJSONString(){
        return  "{" +
                "\"cores\": "+ null  + "," +
                "\"frequency\":"+null+
                "}";
    }
}
