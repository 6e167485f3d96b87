package dorsafen.nmp.sdk.calibration;

import android.os.Build;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.info.DeviceCPU;

/**
 * Holds the calibration state for the whole process in static fields; the native layer only ever
 * receives the bitrate through setCalibrationBitrate.
 */
public class DeviceCalibration {
    private static final String TAG = "DeviceCalibration";

    private static boolean mCalibrationEnabled = true;
    private static int mCalibratedBitrate = 0;
    private static DeviceCalibrationPreset gDevCalPreset = new DeviceCalibrationPreset();

    /**
     * Enables the Device Calibration feature for SDK
     */
    public static void enable() {
        mCalibrationEnabled = true;
        // Re-sends a bitrate computed while disabled, because calibrate only pushes it to native
        // code when enabled.
        if (mCalibratedBitrate > 0) {
            setCalibrationBitrate(mCalibratedBitrate);
        }
        NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);
    }

    /**
     * Disables the Device Calibration feature for SDK
     */
    public static void disable() {
        mCalibrationEnabled = false;

        // Zero is sent to the native layer as the "no calibration" value, while mCalibratedBitrate
        // keeps its value so enable can restore it.
        setCalibrationBitrate(0); //jni call
        NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);

    }

    /**
     * Checks if the Device Calibration feature for SDK is enabled
     *
     * @return TRUE: Enabled. FALSE: Disabled.
     */
    public static boolean isEnabled() {
        return mCalibrationEnabled;
    }

    /**
     * Retrieves the maximum calibrated bitrate
     *
     * @return Maximum calibrated bitrate
     */
    public static int getMaximumBitrate() {
        return mCalibratedBitrate;
    }

    /**
     * Allows to manually provide a configuration string with the Device Calibration parameters
     *
     * @param jsonData A JSON data string with the specific or generic device parameters used in calibration.
     * @return TRUE: Configuration string was valid and set correctly. FALSE: Invalid configuration string or definition failed.
     */
    public static boolean setConfiguration(String jsonData) {
        // A failed parse leaves the previous presets and the calibrated bitrate untouched.
        if (gDevCalPreset.parseJSONData(jsonData)) {
            DeviceCPU cpu = new DeviceCPU();

            cpu.populateInfo();
            calibrate(cpu);
            return true;
        }
        return false;
    }

    /**
     * Generates a string with the specific device identifiers
     *
     * @return A JSON data string containing the specific device identifiers.
     */
    public static String getDeviceIdentifiers() {
        // Values are inserted without escaping, so a quote in a Build field would make the JSON
        // invalid.
        return "{" +
                "\"DeviceIdentifiers\":{" +
                "\"Manufacturer\":" + "\"" + Build.MANUFACTURER + "\"," +
                "\"Model\":" + "\"" + Build.MODEL + "\"," +
                "\"Product\":" + "\"" + Build.PRODUCT + "\"," +
                "\"Device\":" + "\"" + Build.DEVICE + "\"," +
                "\"Board\":" + "\"" + Build.BOARD + "\"," +
                "\"Hardware\":" + "\"" + Build.HARDWARE + "\"" +
                "}" +
                "}";

    }

    /*
     * 1, Looking for a matched specific device and get the its calibrated bitrate.
     * 2, If none specifics matched, we look for a closet generic profile to get a calibrated bitrate;
     * 3, If none generics matched, the bitrate stays 0
     */
    public static int calibrate(DeviceCPU cpu) {
        NMPLog.d(TAG, "DeviceCalibrationEnabled : " + mCalibrationEnabled);

        // The result is stored even when disabled, so getMaximumBitrate reports it either way.
        mCalibratedBitrate = gDevCalPreset.calibrateDevice(cpu);

        // A zero result is never pushed, so an earlier native bitrate stays in place when nothing
        // matches.
        if(mCalibrationEnabled && mCalibratedBitrate > 0) {
            NMPLog.i(TAG, "Setting Calibrated Bitrate : " + mCalibratedBitrate);
            setCalibrationBitrate(mCalibratedBitrate);
        }

        NMPLog.d(TAG, "Leave with : " + mCalibratedBitrate);
        return mCalibratedBitrate;
    }

    private native static void setCalibrationBitrate(int bitrate);

    /**
     * Only the Java fields are cleared; the native bitrate is not reset here.
     */
    protected static void reset() {
        mCalibratedBitrate = 0;
        mCalibrationEnabled = true;
    }
}
