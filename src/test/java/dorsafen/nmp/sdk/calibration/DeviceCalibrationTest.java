/*
 * Tests the device calibration path. DeviceCalibrationPreset parses a JSON "DeviceProfiles" object
 * and turns it into a maximum bitrate. A "Specific" entry is matched against the running device's
 * Build identifiers, and "Generic" entries are chosen by Neon, core count and CPU frequency.
 * DeviceCalibration holds the chosen bitrate as static state and, while enabled, pushes it into
 * NativeEngine.sCalibrationBitrate, the engine's cap. Most profiles are built from GENERICS plus
 * specific(Build.MODEL, ...), so that a Specific entry matches the Robolectric device.
 */
package dorsafen.nmp.sdk.calibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

import dorsafen.nmp.sdk.NMPSDK;
import dorsafen.nmp.sdk.R;
import dorsafen.nmp.sdk.engine.NativeEngine;
import dorsafen.nmp.sdk.info.DeviceCPU;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalibrationTest {

    /**
     * A Generic array that is spliced in after a Specific array inside DeviceProfiles; it holds
     * three non-Neon entries and one Neon entry. CpuFreq is read at 1000000 per GHz of
     * DeviceCPU.frequency: a 0.9 GHz CPU falls below both 4-core entries and reaches the 2-core
     * 500000 entry.
     */
    private static final String GENERICS = "\"Generic\":["
            + "{\"CpuCores\":2,\"Neon\":0,\"CpuFreq\":500000,\"MaxBitRate\":200},"
            + "{\"CpuCores\":4,\"Neon\":0,\"CpuFreq\":1000000,\"MaxBitRate\":400},"
            + "{\"CpuCores\":4,\"Neon\":0,\"CpuFreq\":2000000,\"MaxBitRate\":450},"
            + "{\"CpuCores\":4,\"Neon\":1,\"CpuFreq\":1000000,\"MaxBitRate\":900}]";

    /**
     * Calibration and the engine cap are both static, so each one is cleared here to keep one
     * test's bitrate out of the next.
     */
    @After
    public void tearDown() {
        DeviceCalibration.reset();
        NativeEngine.sCalibrationBitrate = 0;
    }

    /**
     * Sets the CPU fields directly instead of calling populateInfo, so the expected generic
     * results do not depend on the machine running the tests.
     */
    private static DeviceCPU cpu(int cores, float ghz, boolean neon) {
        DeviceCPU cpu = new DeviceCPU();
        cpu.cores = cores;
        cpu.frequency = ghz;
        cpu.neon = neon;
        return cpu;
    }

    /**
     * A Specific entry in which only Model carries a value.
     */
    private static String specific(String model, int bitrate) {
        return "{\"Manufacturer\":\"\",\"Model\":\"" + model + "\",\"Product\":\"\",\"Device\":\"\","
                + "\"Board\":\"\",\"Hardware\":\"\",\"MaxBitRate\":" + bitrate + "}";
    }

    @Test
    public void loadCalibratesFromTheShippedProfile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        NMPSDK.load(ctx);

        InputStream in = ctx.getResources().openRawResource(R.raw.profiles);
        String json = new Scanner(in).useDelimiter("\\A").next();
        assertTrue(new JSONObject(json).getJSONObject("DeviceProfiles").has("Generic"));
        DeviceCalibrationPreset preset = new DeviceCalibrationPreset();
        assertTrue(preset.parseJSONData(json));
        DeviceCPU device = new DeviceCPU();
        device.populateInfo();
        // The expected value comes from the same shipped resource, parsed by a fresh preset
        // against the host's real CPU, so the assertions hold on any machine that some rule
        // matches.
        int expected = preset.calibrateDevice(device);

        assertTrue(expected > 0);
        assertEquals(expected, DeviceCalibration.getMaximumBitrate());
        assertEquals(expected, NativeEngine.sCalibrationBitrate);
        assertTrue(NMPSDK.getSdkVersion().matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void specificEntryWinsOverGenericAndMismatchIsSkipped() {
        DeviceCalibrationPreset preset = new DeviceCalibrationPreset();
        assertTrue(preset.parseJSONData("{\"DeviceProfiles\":{\"Specific\":["
                + specific("other-model", 111) + "," + specific(Build.MODEL, 5000) + "]," + GENERICS + "}}"));
        // The non-matching entry is listed first, which shows the match is found by model and not
        // by position. Its 5000 wins over the generic 400 this CPU would otherwise get.
        assertEquals(5000, preset.calibrateDevice(cpu(4, 1.5f, false)));

        assertTrue(preset.parseJSONData("{\"DeviceProfiles\":{\"Specific\":["
                + specific("other-model", 111) + "]," + GENERICS + "}}"));
        // The second parse replaced the first, so the 5000 entry is gone. A 4-core, 1.5 GHz,
        // non-Neon CPU then takes the 4-core 1000000 rule, which gives 400.
        assertEquals(400, preset.calibrateDevice(cpu(4, 1.5f, false)));
    }

    @Test
    public void genericRulesByNeonCoresAndFrequency() {
        DeviceCalibrationPreset preset = new DeviceCalibrationPreset();
        assertTrue(preset.parseJSONData("{\"DeviceProfiles\":{\"Specific\":[]," + GENERICS + "}}"));
        // Neon and non-Neon sets are separate
        assertEquals(900, preset.calibrateDevice(cpu(4, 1.5f, true)));
        // highest frequency not above the device's
        assertEquals(450, preset.calibrateDevice(cpu(4, 2.5f, false)));
        // more cores than any entry: nearest lower core count
        assertEquals(400, preset.calibrateDevice(cpu(6, 1.5f, false)));
        // a core count whose entries are all too fast falls back to fewer cores
        assertEquals(200, preset.calibrateDevice(cpu(4, 0.9f, false)));
        // 0.4 GHz is below every non-Neon frequency at every core count.
        assertEquals(0, preset.calibrateDevice(cpu(4, 0.4f, false)));
        // One core is fewer than any entry has, so no rule applies, however fast the CPU.
        assertEquals(0, preset.calibrateDevice(cpu(1, 3.0f, false)));

        // no Specific array, and a generic entry without Neon and CpuFreq
        assertTrue(preset.parseJSONData("{\"DeviceProfiles\":{\"Generic\":[{\"CpuCores\":2,\"MaxBitRate\":250}]}}"));
        // The 2-core entry, which has no Neon or CpuFreq key, still serves a 4-core non-Neon CPU
        // at 1.5 GHz through the fallback to fewer cores.
        assertEquals(250, preset.calibrateDevice(cpu(4, 1.5f, false)));
    }

    @Test
    public void partialProfileAppliesAndBadJsonKeepsThePrevious() {
        assertTrue(DeviceCalibration.setConfiguration("{\"DeviceProfiles\":{\"Specific\":["
                + specific(Build.MODEL, 7000) + "]," + GENERICS + "}}"));
        assertEquals(7000, DeviceCalibration.getMaximumBitrate());

        // only some identifiers
        assertTrue(DeviceCalibration.setConfiguration("{\"DeviceProfiles\":{\"Specific\":["
                + "{\"Model\":\"" + Build.MODEL + "\",\"MaxBitRate\":6000}]," + GENERICS + "}}"));
        // JSON that fails to parse returns false and keeps the 6000 already applied, both in
        // DeviceCalibration and in the engine cap.
        assertFalse(DeviceCalibration.setConfiguration("not json"));
        assertEquals(6000, DeviceCalibration.getMaximumBitrate());
        assertEquals(6000, NativeEngine.sCalibrationBitrate);
    }

    @Test
    public void disableClearsTheEngineCapAndEnableRestoresIt() {
        DeviceCalibration.setConfiguration("{\"DeviceProfiles\":{\"Specific\":["
                + specific(Build.MODEL, 3000) + "]," + GENERICS + "}}");
        // Disabling zeroes only the engine cap; the calibrated value stays readable and is pushed
        // again by enable.
        DeviceCalibration.disable();
        assertFalse(DeviceCalibration.isEnabled());
        assertEquals(0, NativeEngine.sCalibrationBitrate);
        assertEquals(3000, DeviceCalibration.getMaximumBitrate());

        DeviceCalibration.enable();
        assertTrue(DeviceCalibration.isEnabled());
        assertEquals(3000, NativeEngine.sCalibrationBitrate);
        assertTrue(DeviceCalibration.getDeviceIdentifiers().contains("\"Model\":\"" + Build.MODEL + "\""));
    }
}
