/*
 * Keeps device-identification values in a private SharedPreferences file named "DEVICE_SP", moving
 * four keys out of an older "GLOBAL_SP" file the first time setup runs. The static devicePrefs
 * that getCachedString and putValue read is assigned only in initialize, reached directly or
 * through init, so setup must come first. The context, default channel and flag are static and
 * shared across the package.
 */
package selviria.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

class DeviceStorage {

    private static final String PREFS_NAME = "DEVICE_SP";

    static final String KEY_CHANNEL_QID = "CHANNEL_QID";
    static final String KEY_UNIQUE_DEVICE_ID = "UNIQUE_DEVICE_ID";

    static final String KEY_DEVICE_ID = "__deviceId__";
    static final String KEY_APP_ID = "__appid__";

    static final String KEY_CACHED_ANDROID_ID = "CACHED_ANDROID_ID";
    static final String KEY_CACHED_IMEI = "CACHED_IMEI";
    static final String KEY_CACHED_IMEI_X = "CACHED_IMEI_X";
    static final String KEY_CACHED_MAC = "CACHED_MAC";
    static final String KEY_CACHED_DEVICE_ID = "CACHED_DEVICE_ID";
    static final String KEY_CACHED_UUID = "CACHED_UUID";
    static final String KEY_CACHED_SSID = "CACHED_SSID";
    static final String KEY_CACHED_SIM_OPERATOR = "CACHED_SIM_OPERATOR";

    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    private static SharedPreferences devicePrefs;

    static String defaultChannelQid;
    /**
     * Set at the start of initialize and never cleared, so any later call does nothing, even with
     * a different context or appId.
     */
    static boolean initialized;

    // Moves a non-empty value from the old preferences into the new ones.
    static void migrateKey(String key, SharedPreferences oldPrefs, SharedPreferences newPrefs) {
        // A missing or empty old value leaves newPrefs untouched; a non-empty one overwrites
        // whatever newPrefs already holds.
        String value = oldPrefs.getString(key, "");
        if (!TextUtils.isEmpty(value)) {
            newPrefs.edit().putString(key, value).apply();
            oldPrefs.edit().remove(key).apply();
        }
    }

    static String getCachedString(String key) {
        // A key never stored gives "", so an absent value and a stored empty string look the same.
        return devicePrefs.getString(key, "");
    }

    /**
     * Passes an empty appId, so an app id already held in either file is kept.
     */
    static synchronized void init(Context context, String defaultQid) {
        initialize(context, defaultQid, "");
    }

    static void initialize(Context context, String defaultQid, String appId) {
        if (!initialized) {
            initialized = true;
            appContext = context;
            defaultChannelQid = defaultQid;
            SharedPreferences globalPrefs = context.getSharedPreferences("GLOBAL_SP", Context.MODE_PRIVATE);
            devicePrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Each key moves on its own: if "GLOBAL_SP" holds CHANNEL_QID as "x", it is written to
            // "DEVICE_SP" and removed from the old file.
            migrateKey(KEY_CHANNEL_QID, globalPrefs, devicePrefs);
            migrateKey(KEY_UNIQUE_DEVICE_ID, globalPrefs, devicePrefs);
            migrateKey(KEY_DEVICE_ID, globalPrefs, devicePrefs);
            migrateKey(KEY_APP_ID, globalPrefs, devicePrefs);

            // Runs after migration, so a given appId replaces any migrated value; the empty one
            // passed by init keeps it.
            if (!TextUtils.isEmpty(appId)) {
                putValue(KEY_APP_ID, appId);
            }
        }
    }

    static void putValue(String key, String value) {
        // apply writes to disk in the background, but getCachedString sees the new value at once.
        devicePrefs.edit().putString(key, value).apply();
    }
}
