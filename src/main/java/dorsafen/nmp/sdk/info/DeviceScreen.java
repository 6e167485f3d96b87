/*
 * Measures the default display once, in the constructor, and stores pixel width, height and
 * density dpi in public fields that the text and JSON renderers read. The measurement starts from
 * getMetrics, which describes the app's usable area. When the platform allows, it then replaces
 * width and height with the full display size: directly from API 17, and through reflection on API
 * 14 to 16. On older platforms, or if reflection fails, the plain metrics stay.
 */
package dorsafen.nmp.sdk.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import dorsafen.nmp.sdk.NMPLog;

public class DeviceScreen {
    private static final String TAG = "DeviceScreen";

    public int  width;
    public int height;
    public int density;

	public DeviceScreen(Context context){
		getNMPDeviceScreen(context);
	}

	@Override
    public String toString(){
        return  "DeviceScreen : \n" +
                "size : '" +width + "x" + height + "'\n" +
                "density : '" +density+ "'\n" ;
    }

    public String toJSONString(){
        // A zero density is written as JSON null rather than 0, while width and height are written
        // as numbers even when zero.
        String dentsityStr = "null";
        if(density != 0)
        {
            dentsityStr = String.valueOf(density);
        }

        return  "{" +
                "\"width\":" +width + "," +
                "\"height\":" +height + "," +
                "\"density\":" +dentsityStr+
                "}";
    }


    /**
     * Retrieves the screen size in pixels and the screen density.
     * @param  context  Application context.
     */
    @SuppressLint("NewApi")
    private void getNMPDeviceScreen(Context context){
        NMPLog.v(TAG, "Enter");

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();

        // Metrics are filled first so that density, and the size on older versions or after a
        // reflection failure, always have a value.
        display.getMetrics(metrics);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            NMPLog.d(TAG, "Getting Screen Dimensions via getRealMetrics");
            // new pleasant way to get real metrics
            display.getRealMetrics(metrics);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            NMPLog.d(TAG, "Getting Screen Dimensions via getRaw[Height/Width]");
            // reflection for this weird in-between time
            try {
                // Both methods are looked up by name at run time; if either is absent the lookup
                // throws and the catch below handles it.
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");

                // invoke returns an Object, and the cast unboxes it to int.
                int rawWidth = (Integer) getRawWidth.invoke(display);
                int rawHeight = (Integer) getRawHeight.invoke(display);

                metrics.widthPixels = rawWidth;
                metrics.heightPixels = rawHeight;
            } catch (Exception ex){
                NMPLog.e(TAG, "Unable to get Screen Dimensions via getRaw[Height/Width] :"+ ex.getMessage());
            }
        }

        Point size = new Point(metrics.widthPixels,metrics.heightPixels);

        this.width = size.x;
        this.height = size.y;

        // Density comes from getMetrics or getRealMetrics, never from the reflection path.
        this.density = metrics.densityDpi;

        NMPLog.v(TAG, "Leave");

    }
}
