/*
 * Loads a JSON calibration table and picks a maximum bitrate for the running device from it.
 * parseJSONData builds a list of exact-device entries and two maps of CPU profiles, split by Neon
 * support and keyed by core count, then swaps them into the fields together. calibrateDevice tries
 * the device entries against the android.os.Build identifiers first and falls back to the CPU
 * profiles when they yield nothing. A result of 0 means no match; with the initial empty tables it
 * is 0.
 */
package dorsafen.nmp.sdk.calibration;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.info.DeviceCPU;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCalibrationPreset {
    public static final String DEVICE_PROFILES = "DeviceProfiles";
    public static final String SPECIFIC = "Specific";
    public static final String GENERIC = "Generic";

    public static final String DEVICE_MANUFACTURER = "Manufacturer";
    public static final String DEVICE_MODEL = "Model";
    public static final String DEVICE_PRODUCT = "Product";
    public static final String DEVICE_DEVICE = "Device";
    public static final String DEVICE_BOARD = "Board";
    public static final String DEVICE_HARDWARE = "Hardware";
    public static final String CPU_CORES = "CpuCores";
    public static final String CPU_NEON = "Neon";
    public static final String CPU_FREQ = "CpuFreq";
    public static String MAX_BITRATE = "MaxBitRate";

    public static final String TAG = "DeviceCalibrationPreset";

    /**
     * Each map holds the identifier strings the entry gave plus an Integer under MaxBitRate; list
     * order is match priority, since the first accepted entry wins.
     */
    protected List<Map<String, Object>> mSpecifics = new ArrayList<>();
    /**
     * Profiles whose Neon value was exactly 1, keyed by core count; mNormalGenerics holds every
     * other profile.
     */
    protected Map<Integer, List<GenericProfile>> mNeonGenerics = new HashMap<>();
    protected Map<Integer, List<GenericProfile>> mNormalGenerics = new HashMap<>();

    /**
     * Returns false without touching the current tables when the input is null, not a JSON object,
     * lacks a DeviceProfiles object, or any entry fails to parse.
     */
    public boolean parseJSONData(String jsonData) {
        NMPLog.d(TAG, "Enter with jsonData: "+jsonData);
        if (null == jsonData) {
            NMPLog.e(TAG, "Leave with invalid String");
            return false;
        }

        JSONObject jsonObject = null;
        JSONObject profilesObject = null;
        try {
            jsonObject = new JSONObject(jsonData);
            profilesObject = jsonObject.getJSONObject(DEVICE_PROFILES);
        } catch (JSONException e) {
            NMPLog.e(TAG, "Leave with Error fetching DeviceProfiles: "+e);
            return false;
        }

        JSONArray jsonsSpecifics = null;
        JSONArray jsonsGenerics = null;
        // Either array may be missing; the other one is still read.
        try {
            if (profilesObject.has(SPECIFIC))
                jsonsSpecifics = profilesObject.getJSONArray(SPECIFIC);
            if (profilesObject.has(GENERIC))
                jsonsGenerics = profilesObject.getJSONArray(GENERIC);
        } catch (JSONException e) {
            // A non-array value under either key only logs a warning; parsing goes on with
            // whatever arrays were fetched before the failure.
            NMPLog.w(TAG, "fetching specifics/genercs array failed " + e);
        }

        // Results go into locals and are published only at the end, so an error in either array
        // leaves all three fields as they were.
        List<Map<String, Object>> specifics = new ArrayList<Map<String, Object>>();
        if ((null != jsonsSpecifics)) {
            try {
                for (int i = 0; i < jsonsSpecifics.length(); i++) {
                    JSONObject obj = jsonsSpecifics.getJSONObject(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    // A missing identifier is left out of the map and so never mismatches.
                    // JSONObject.get throws for a missing key, so MaxBitRate is required.
                    if (obj.opt(DEVICE_MANUFACTURER) != null)
                        map.put(DEVICE_MANUFACTURER, obj.getString(DEVICE_MANUFACTURER));
                    if (obj.opt(DEVICE_MODEL) != null)
                        map.put(DEVICE_MODEL, obj.getString(DEVICE_MODEL));
                    if (obj.opt(DEVICE_PRODUCT) != null)
                        map.put(DEVICE_PRODUCT, obj.getString(DEVICE_PRODUCT));
                    if (obj.opt(DEVICE_DEVICE) != null)
                        map.put(DEVICE_DEVICE, obj.getString(DEVICE_DEVICE));
                    if (obj.opt(DEVICE_BOARD) != null)
                        map.put(DEVICE_BOARD, obj.getString(DEVICE_BOARD));
                    if (obj.opt(DEVICE_HARDWARE) != null)
                        map.put(DEVICE_HARDWARE, obj.getString(DEVICE_HARDWARE));

                    if (obj.get(MAX_BITRATE) != null)
                        map.put(MAX_BITRATE, obj.getInt(MAX_BITRATE));

                    specifics.add(map);
                }
              } catch (JSONException e) {
                  NMPLog.e(TAG, "Leave with error parsing device specifics: "+e);
                  return false;
              }
         }

         Map<Integer, List<GenericProfile>> neonGenerics = new HashMap<>();
         Map<Integer, List<GenericProfile>> normalGenerics = new HashMap<>();

         if ((null != jsonsGenerics)) {
             try {
                 for (int i = 0; i < jsonsGenerics.length(); i++) {
                     JSONObject obj = jsonsGenerics.getJSONObject(i);
                     GenericProfile profile = new GenericProfile();
                     // Absent CPU keys stay 0; a profile without CpuCores lands in bucket 0, the
                     // lowest core count.
                     if(obj.opt(CPU_CORES) != null) {
                         profile.CPUCores = obj.getInt(CPU_CORES);
                     }
                     if(obj.opt(CPU_NEON) != null) {
                         profile.CPUNeon = obj.getInt(CPU_NEON);
                     }
                     if(obj.opt(CPU_FREQ) != null) {
                         profile.CPUFreq = obj.getInt(CPU_FREQ);
                     }

                     if(obj.opt(MAX_BITRATE) != null) {
                         profile.MaxBitrate = obj.getInt(MAX_BITRATE);
                     }

                     // Only a Neon value of exactly 1 counts as Neon; 0, 2 or a missing key go to
                     // the non-Neon map.
                     Map<Integer, List<GenericProfile>> generics = (1 == profile.CPUNeon) ? neonGenerics : normalGenerics;

                     // Profiles sharing a core count collect in one list, duplicates kept;
                     // findBitrateByCores orders them by frequency later.
                     List<GenericProfile> p = generics.get(profile.CPUCores);

                     if(null == p) {
                         p = new ArrayList<>();
                         generics.put(profile.CPUCores, p);
                     }
                     p.add(profile);
                 }
             } catch (JSONException e) {
                 NMPLog.e(TAG, "Leave with error parsing device generics: "+e);
                 return false;
             }
         }

        // Arrays absent from the input leave their table empty rather than keeping the old
        // contents.
        mSpecifics = specifics;
        mNeonGenerics = neonGenerics;
        mNormalGenerics = normalGenerics;

        NMPLog.d(TAG, "Leave");
        return true;
    }

    /*
     * 1, Looking for a matched specific device and get the its calibrated bitrate.
     * 2, If none specifics matched, we look for a closet generic profile to get a calibrated bitrate;
     * 3, If none generics matched, the bitrate stays 0
     */
    public int calibrateDevice(DeviceCPU cpu) {
        NMPLog.d(TAG, "Enter");

        int ret = 0;

        // A matched entry whose MaxBitRate is 0 counts as no match and falls through to the
        // generic profiles.
        if (mSpecifics.size() > 0) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String product = Build.PRODUCT;
            String device = Build.DEVICE;
            String board = Build.BOARD;
            String hardware = Build.HARDWARE;

            ret = calibrateByDeviceProfile(manufacturer, model, product, device, board, hardware);
        }

        // A null cpu skips the fallback, so the result is 0 unless a specific entry matched.
        if (ret == 0 && null != cpu) {
            ret = calibrateByGenericProfile(cpu);
        }

        NMPLog.d(TAG, "Leave with " + ret);
        return ret;
    }

    /**
     * An entry is accepted when none of its identifiers contradicts the device and at least one
     * agrees. Example: an entry with Manufacturer "abc" and Model "x1" matches a device reporting
     * "ABC"/"X1", but not "ABC"/"x2", where the model gives -1.
     */
    protected int calibrateByDeviceProfile(String manufacturer, String model, String product, String device, String board, String hardware) {
        int ret = 0;
        for (Map<String, Object> specific : mSpecifics) {
            int man, mod, pro, dev, boa, hw;
            man = compareProfile(manufacturer, (String) specific.get(DEVICE_MANUFACTURER));
            mod = compareProfile(model, (String) specific.get(DEVICE_MODEL));
            pro = compareProfile(product, (String) specific.get(DEVICE_PRODUCT));
            dev = compareProfile(device, (String) specific.get(DEVICE_DEVICE));
            boa = compareProfile(board, (String) specific.get(DEVICE_BOARD));
            hw = compareProfile(hardware, (String) specific.get(DEVICE_HARDWARE));
            if(man >= 0 && mod >= 0 && pro >= 0 && dev >= 0 && boa >= 0 && hw >= 0) {
                // An entry where every comparison is 0 would match any device, so it is skipped.
                if(man == 0 && mod == 0 && pro == 0 && dev == 0 && boa == 0 && hw == 0)
                    continue;

                ret = (Integer) specific.get(MAX_BITRATE);
                NMPLog.i(TAG, "Matched device: " + model + ", max bitrate: " + ret);
                break;
            }

        }
        return ret;
    }

    /**
     * Returns 1 for a case-insensitive match, -1 for a mismatch, 0 when either side is null or
     * empty.
     */
    protected int compareProfile(String origin, String other) {
        if(null == origin || null == other || origin.isEmpty() || other.isEmpty()) {
            return 0; //a missing value neither matches nor mismatches
        }

        int ret = -1;

        if (origin.equalsIgnoreCase(other)) {
            ret = 1;
        }

        return ret;
    }

    /**
     * Only the table matching cpu.neon is searched, so Neon profiles never apply to non-Neon CPUs
     * or the reverse.
     */
    protected int calibrateByGenericProfile(DeviceCPU cpu) {
        NMPLog.d(TAG, "Enter with cpu "+cpu);

        int ret = 0;

        Map<Integer, List<GenericProfile>> g = cpu.neon ? mNeonGenerics : mNormalGenerics;
        int size = g.size();
        if(0 == size) {
            NMPLog.e(TAG, "Leave with no valid generics profile based on neon/non-neon");
            return ret;
        }

        List<Integer> sorted = new ArrayList<>(g.keySet());
        SortInteger si = new SortInteger();
        Collections.sort(sorted, si);

        // For example 1800 becomes 1,800,000,000; Java's float-to-int narrowing clamps anything
        // above Integer.MAX_VALUE to that value.
        int freq = (int)(cpu.frequency*1e6f); //Hz

        List<GenericProfile> list;
        int cores;

        // Tries buckets from largest down, skipping those above the device's cores; buckets 2, 4,
        // 8 with a 6-core CPU try 4, then 2 if 4 yields 0.
        for (int i = sorted.size()-1; i >= 0; i--) {
            cores = sorted.get(i);
            if(cores > cpu.cores) {
                continue;
            }

            NMPLog.i(TAG, "closet generic cores " + cores);
            list = g.get(cores);
            ret = findBitrateByCores(freq, list);

            if (ret > 0) {
                 break;
            }
        }

        NMPLog.d(TAG, "Leave with "+ret);
        return ret;
    }

    /**
     * Orders boxed core counts ascending.
     */
    class SortInteger implements Comparator {

        public int compare(Object lhs, Object rhs) {
            int l = (int)lhs;
            int r = (int)rhs;

            if (l > r) return 1;
            if (l < r) return -1;
            return 0;
        }
    }

    /**
     * Sorts the stored list in place. Scanning downward returns the bitrate of the fastest profile
     * not above freq: profiles at 1.0e9, 1.5e9 and 2.0e9 with freq 1.8e9 pick the 1.5e9 one; freq
     * below all gives 0.
     */
    private int findBitrateByCores(int freq, List<GenericProfile> list) {
        SortGenericProfile sgp = new SortGenericProfile();
        Collections.sort(list, sgp);

        GenericProfile gp;
        int size = list.size();
        for(int i = size-1; i >= 0; i--) {
            gp = list.get(i);
            if(gp.CPUFreq <= freq) { //highest profile frequency not above the device's
                NMPLog.i(TAG, "closet max bitrate " + gp.MaxBitrate);
                return gp.MaxBitrate;
            }
        }
        return 0;
    }

    /**
     * Ascending by CPUFreq; Collections.sort is stable, so ties keep input order.
     */
    class SortGenericProfile implements Comparator {
        public int compare(Object lhs, Object rhs) {
            float l = ((GenericProfile)lhs).CPUFreq;
            float r = ((GenericProfile)rhs).CPUFreq;
            float dValue = l - r;

            if (dValue > 0.0) return 1;
            else if (dValue < 0.0) return -1;
            else return 0;
        }
    }
}
