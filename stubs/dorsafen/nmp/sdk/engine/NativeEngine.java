/*
 * STAND-IN for the SDK's native engine (libnmpsdk and its codec libraries), which is not part of
 * this project and is not rebuilt. It runs under Robolectric as shadows of the classes that hold
 * native methods. It decodes and draws nothing.
 */
package dorsafen.nmp.sdk.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;

public class NativeEngine {

    /** The engine's bitrate cap, pushed by DeviceCalibration; 0 means no cap. */
    public static volatile int sCalibrationBitrate = 0;

    /** DeviceCalibration's native side: keeps the calibrated bitrate as the engine's cap. */
    @Implements(DeviceCalibration.class)
    public static class Calibration {
        @Implementation
        protected static void setCalibrationBitrate(int bitrate) {
            sCalibrationBitrate = bitrate;
        }
    }
}
