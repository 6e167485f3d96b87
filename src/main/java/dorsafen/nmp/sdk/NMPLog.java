/*
 * Static methods map one to one onto Log's verbose, debug, info, warning and error calls, adding
 * no formatting or filtering of their own; only w has an overload that also passes a Throwable.
 */
package dorsafen.nmp.sdk;

import android.util.Log;

/**
 * Logging of the SDK; every call hands on to {@link android.util.Log}.
 */
public class NMPLog {

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
