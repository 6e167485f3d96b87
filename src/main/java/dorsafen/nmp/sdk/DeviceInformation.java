package dorsafen.nmp.sdk;

import android.content.Context;

import dorsafen.nmp.sdk.info.Device;
import dorsafen.nmp.sdk.info.SecurePlayer;

/**
 * Class DeviceInformation
 * The DeviceInformation object gathers information about the device and the secure player.
 */
public class DeviceInformation {

    /** The device. */
    private Device mDevice;
    
    /** The player. */
    private SecurePlayer mSecurePlayer;

	/**
	 * Instantiates a new device information.
	 *
	 * @param context the context
	 */
	public DeviceInformation(Context context) {
        // Both parts are built once here; the getters below always return these same instances.
        mDevice         = new Device(context);
        mSecurePlayer   = new SecurePlayer();      
    }
    
	/**
	 * Gets the device.
	 *
	 * @return the device
	 */
	public Device getDevice() {
        return mDevice;
    }
    
    /**
     * Gets the secure player.
     *
     * @return the secure player
     */
    public SecurePlayer getSecurePlayer() {
        return mSecurePlayer;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The parts are appended with no separator in a fixed order: OS, CPU, GPU, hardware,
        // screen, then codec, DRM and streaming types.
        StringBuilder result = new StringBuilder();
        result.append(mDevice.getOS().toString());
        result.append(mDevice.getCPU().toString());
        result.append(mDevice.getGPU().toString());
        result.append(mDevice.getHardware().toString());
        result.append(mDevice.getScreen().toString());
        result.append(mSecurePlayer.getCodecTypeString());
        result.append(mSecurePlayer.getDRMTypeString());
        result.append(mSecurePlayer.getStreamingTypeString());
        return result.toString();
    }
    
    /**
     * To json string.
     *
     * @return the string
     */
	public String toJSONString() {
	 	
		// The JSON is assembled by hand and nothing is escaped here, so each part's own JSON
		// method must already return a valid JSON value.
		String result="{";
		result+="\"device\":{";
		result+="\"OS\":" + mDevice.getOS().toJSONString() + ",";
		result+="\"CPU\":" + mDevice.getCPU().toJSONString()+ ",";
		result+="\"GPU\":" + mDevice.getGPU().toJSONString() + ",";	
		result+="\"hardware\":" + mDevice.getHardware().toJSONString() + ",";
		// Screen is the last member and takes no trailing comma; a new member after it needs one
		// added here.
		result+="\"screen\":" + mDevice.getScreen().toJSONString();
		
		result+="} , ";
		result+="\"secureplayer\": {";
		result+="\"codecs\":" + mSecurePlayer.getCodecJSONString() + ",";
		result+="\"DRMs\":" + mSecurePlayer.getDRMTypeJSONString() + ",";
		result+="\"streamings\":" + mSecurePlayer.getStreamingTypeJSONString();		
		// Closes the secureplayer object and then the outer object.
		result+="}}";
		
		return result;
		
	}
       
}
