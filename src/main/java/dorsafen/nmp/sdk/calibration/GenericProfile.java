/*
 * Holds one generic CPU profile; fields the JSON omits stay 0.
 */
package dorsafen.nmp.sdk.calibration;

public class GenericProfile {
    int CPUCores = 0;
    int CPUNeon = 0;
    int CPUFreq = 0;
    int MaxBitrate = 0;

    GenericProfile() {
        CPUCores = 0;
        CPUNeon = 0;
        CPUFreq = 0;
        MaxBitrate = 0;
    }
}
