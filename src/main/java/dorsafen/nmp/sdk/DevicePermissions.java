package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility class for storage permissions.
 * This class will provide convenience methods to check storage permission for different versions of the Android OS.
 */
public class DevicePermissions {

    /** The Constant TAG. */
    private static final String TAG                 = "DevicePermissions";
    
    /**
     * Method to return an array of Files that the application has privacy restricted access to on external storage.
     *
     * @param context the context
     * @return the locations within application package on external storage we have own read/write permissions
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static List<File> getPackageLocations(Context context) {

        // The external cache, files and OBB directories are collected for every storage volume.
        // Entries can be null for a volume that is not available, so callers skip nulls. These
        // calls need API 19, and callers only reach here on API 23 or later.
        List<File> paths = new ArrayList<File>();

        Collections.addAll(paths, context.getExternalCacheDirs());

        Collections.addAll(paths, context.getExternalFilesDirs(null));

        Collections.addAll(paths, context.getObbDirs());

        return paths;
    }

    /**
     * Public method to query if read permission granted.
     * This method is usefull when a device that has not been granted 'dangerous' permissions from Google Play on installation is upgraded to Android6.
     * This method will check the 'dangerous' storage permission at runtime and so confirm if read permission has been granted.
     *
     * @param context the context
     * @param file    the downloaded file we wish to read
     * @return true, if is read permission granted
     */
    public static boolean isReadPermissionGranted(Context context, String file) {

        // If sdk is before Android6, all files are readable by default
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // If sdk is Android6 but the download is cloud based then it is unlikely it is restricted
        if (!file.startsWith("file://")) {
            return true;
        }

        /*
         * If sdk is Android6 and the download is a local file then we must assume it is restricted unless confirmed.
         * Locations within the application package are excluded from the check; for anything else the
         * WRITE_EXTERNAL_STORAGE permission is taken as confirmation that READ is granted as well.
         */
        List<File> paths = getPackageLocations(context);
        for (File path : paths) {
            if (path != null) {
                if (file.startsWith("file://" + path.getAbsolutePath())) {
                    NMPLog.d(TAG, "Download file is within application package location");
                    return true;
                }
            }
        }

        // If the filename is external then check android 6 permssion API
        int result = context.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
        if (result != PackageManager.PERMISSION_GRANTED) {
            NMPLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
            return false;
        }

        // The permission is confirmed
        return true;
    }


    /**
     * Public method to query if storage path write-permission granted.
     * This method takes the path and tests if it falls witin an application owned directory.
     * If it does not, then some aspect of the directory is assumed to require a 'dangerous permission'.
     * This method will therefore check the 'dangerous' storage permission at runtime and so confirm if write permission has been granted.
     *
     * @param context the context
     * @param storage the storage path we wish to write to
     * @return true, if is write permission granted
     */
    public static boolean isWritePermissionGranted(Context context, String storage) {

        // If sdk is before Android6, all paths are writable by default
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        /*
         * Locations within the application package are excluded from the check, as they need no
         * dangerous permission.
         */
        List<File> paths = getPackageLocations(context);
        for (File path : paths) {
            if (path != null) {
                if (storage.startsWith(path.getAbsolutePath())) {
                    NMPLog.d(TAG, "Storage path is within application package location");
                    return true;
                }
            }
        }

        // If the path is external then check android 6 permssion API
        int result = context.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", android.os.Process.myPid(), android.os.Process.myUid());
        if (result != PackageManager.PERMISSION_GRANTED) {
            NMPLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
            return false;
        }

        // The permission is confirmed
        return true;
    }
}
