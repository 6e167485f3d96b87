/*
 * Collects a one-time snapshot of device information. Each part is created once, either with the
 * fields or in the constructor, and the screen part uses the given context. The getters return
 * those same objects on every call and never refresh them.
 */
package dorsafen.nmp.sdk.info;

import android.content.Context;

public class Device {
	private DeviceOS mDeviceOS = new DeviceOS();
	private DeviceCPU mDeviceCPU = new DeviceCPU();
	private DeviceGPU mDeviceGPU;
	private DeviceHardware mDeviceHardware;
	private DeviceScreen mDeviceScreen;

	/**
	 * Constructor
	 * @param context Application context to be used
	 */
	public Device(Context context){
		// Only the CPU needs an explicit populate call; the other parts fill themselves in their
		// constructors or field initialisers.
		mDeviceCPU.populateInfo();
		mDeviceGPU = new DeviceGPU();
		mDeviceHardware = new DeviceHardware();
		mDeviceScreen = new DeviceScreen(context);
	}
	
	public DeviceOS getOS(){
        return mDeviceOS;
	}

	public DeviceCPU getCPU(){
        return mDeviceCPU;
	}

	public DeviceGPU getGPU(){
        return mDeviceGPU;
	}
	
	public DeviceHardware getHardware(){
        return mDeviceHardware;
	}
	
	public DeviceScreen getScreen(){
        return mDeviceScreen;
	}


}
