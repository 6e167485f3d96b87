package dorsafen.nmp.sdk;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;

/**
 * The core and most generic values of the NMP SDK.
 * Holds the major, medium and minor version and build number, and loads the native SDK and its profile configuration.
 */
public class NMPSDK {

    /** Major version. */
    public static final int MAJOR   = 4;

    /**
    * Medium version.
    * @see NMPSDK#BAMBOO_BUILD_NUM
    * @see NMPSDK#MINOR
    */
    public static final int MEDIUM  = 6;
    
    /**
     * Minor version.
     * @see NMPSDK#MAJOR
     * @see NMPSDK#MEDIUM
     * @see NMPSDK#BAMBOO_BUILD_NUM
     */
    public static final int MINOR  = 1;

    /**
     * Bamboo build number.
     * @see NMPSDK#MEDIUM
     * @see NMPSDK#MINOR
     */
    public static final int BAMBOO_BUILD_NUM    = 40;
    
    /** The s loaded. */
    private static boolean sLoaded = false;


    /** The Constant TAG. */
    private static final String TAG = "NMPSDK";

    /** The Constant PROFILE_NAME. */
    private static final String PROFILE_NAME = "profiles";

    /** The Constant PROFILE_TYPE. */
    private static final String PROFILE_TYPE = "raw";

    /**
     * Retrieve string representation of the NMP SDK version.
     *
     * @return String of the version
     */
    public static String getSdkVersion()
    {
        return MAJOR + "."  + MEDIUM + "." + MINOR + "." + BAMBOO_BUILD_NUM;
	}

    /**
     * Load configuration
     * Load native stack in memory and let it read the profile.
     *
     * @param ctx the ctx
     */
    public static void load(Context ctx){
        // The static flag makes the libraries load and native_init run once per process.
        // native_init is called only after nmpsdk, which holds it, is loaded.
        if(!sLoaded){
            System.loadLibrary("mc_dec_avc");
            System.loadLibrary("mc_dec_aac");
            System.loadLibrary("mc_demux_mp2");
            System.loadLibrary("mc_demux_mp4");
            System.loadLibrary("mc_trans_audio_converter");

            System.loadLibrary("nmpsdk");
            native_init();
            sLoaded = true;
        }
        // A null context still loads the native stack but skips the profile.
        if(ctx == null){
            return;
        }
        String json = "";
        Resources res = ctx.getResources();
        // getIdentifier returns 0 when res/raw/profiles is absent. openRawResource then throws
        // Resources.NotFoundException, a RuntimeException caught below.
        int resId = res.getIdentifier(PROFILE_NAME, PROFILE_TYPE, ctx.getPackageName());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(res.openRawResource(resId)))) {
            String line;
            // Lines are joined with no newline between them, which JSON does not need.
            while ((line = in.readLine()) != null){
                json += line;
            }
        } catch (IOException e) {
            NMPLog.e(TAG, Arrays.toString(e.getStackTrace()));
        } catch (RuntimeException re){
            NMPLog.e(TAG, "The default profiles.json file is missing from res/raw folder.");
        }
        // The configuration is set only when some text was read; an empty or missing file leaves
        // it unchanged.
        if(json.length() > 0){
            DeviceCalibration.setConfiguration(json);
        }
    }

    /**
     * Native init function.
     * Initialises the native SDK once its libraries are loaded.
     */
    private static native void native_init();

}
