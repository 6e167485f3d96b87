/*
 * Checks DeviceInformation against the Robolectric device: the JSON from toJSONString must carry
 * the Build model and release, the display width, a positive height and at least one CPU core, and
 * toString must show the same model and a width x height size. A second test points DeviceCPU at a
 * temporary cpuinfo file through reflection to check NEON detection.
 */
package dorsafen.nmp.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import dorsafen.nmp.sdk.info.DeviceCPU;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    @Test
    public void jsonCarriesModelOsAndScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DeviceInformation info = new DeviceInformation(ctx);

        JSONObject device = new JSONObject(info.toJSONString()).getJSONObject("device");
        assertEquals(Build.MODEL, device.getJSONObject("hardware").getString("model"));
        assertEquals(Build.VERSION.RELEASE, device.getJSONObject("OS").getString("version"));
        JSONObject screen = device.getJSONObject("screen");
        int width = ctx.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, screen.getInt("width"));
        // Only the width is compared with display metrics; the height just has to be positive.
        assertTrue(screen.getInt("height") > 0);
        assertTrue(device.getJSONObject("CPU").getInt("cores") >= 1);

        String text = info.toString();
        assertTrue(text.contains("model : '" + Build.MODEL + "'"));
        // The size is built from the JSON's own width and height, so both outputs must agree.
        assertTrue(text.contains("size : '" + screen.getInt("width") + "x" + screen.getInt("height") + "'"));
    }

    @Test
    public void armCpuInfoWithoutFeaturesLineHasNoNeon() throws Exception {
        // The file has processor and CPU architecture lines but no Features line, which is where
        // NEON would be listed.
        File info = File.createTempFile("cpuinfo", "");
        Files.write(info.toPath(), "processor\t: 0\nCPU architecture: 8\n".getBytes());
        DeviceCPU cpu = new DeviceCPU();
        // Replaces the cpuinfo path and clears both x86 flags before parsing; getDeclaredField
        // throws NoSuchFieldException if these private field names change.
        Object[][] fields = {{"mCpuInfoPath", info.getPath()}, {"mOS_ARCH_i686", false}, {"mOS_ARCH_x86", false}};
        for (Object[] f : fields) {
            Field field = DeviceCPU.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(cpu, f[1]);
        }
        // Runs after the fields are set, so it parses the temporary file.
        cpu.populateInfo();
        assertFalse(cpu.neon);
    }
}
