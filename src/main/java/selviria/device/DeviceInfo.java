/*
 * Reads device identifiers and properties through static methods over DeviceStorage and its
 * application context. The identifier getters go through cached, so each value is read from
 * Android until one read succeeds and is then served from storage. Plain properties such as screen
 * size, CPU, cores and ABIs are read fresh on every call. udi and qid are only stored and read
 * back here, never derived. DeviceStorage.appContext has to be set before any method that needs a
 * context.
 */
package selviria.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Device identifiers, kept in DeviceStorage. What is read from Android is read once and cached
 * under the KEY_CACHED_* keys; a read that fails or is refused gives "".
 */
@SuppressLint({"HardwareIds", "MissingPermission"})
public final class DeviceInfo {

    public static String getUdi() {
        return DeviceStorage.getCachedString(DeviceStorage.KEY_UNIQUE_DEVICE_ID);
    }

    public static void setUdi(String udi) {
        DeviceStorage.putValue(DeviceStorage.KEY_UNIQUE_DEVICE_ID, udi);
    }

    /**
     * Without a stored qid the channel qid given at init stands.
     */
    public static String getQid() {
        String qid = DeviceStorage.getCachedString(DeviceStorage.KEY_CHANNEL_QID);
        // With nothing stored, the init-time channel qid is returned. Once setQid stores a
        // non-empty value, that value wins.
        return TextUtils.isEmpty(qid) && DeviceStorage.defaultChannelQid != null ? DeviceStorage.defaultChannelQid : qid;
    }

    public static void setQid(String qid) {
        DeviceStorage.putValue(DeviceStorage.KEY_CHANNEL_QID, qid);
    }

    public static String getAndroidId() {
        return cached(DeviceStorage.KEY_CACHED_ANDROID_ID,
                () -> Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getImei() {
        // Without the needed permission, getImei throws. cached then returns an empty string
        // without storing it, so the next call tries again.
        return cached(DeviceStorage.KEY_CACHED_IMEI, () -> telephony().getImei());
    }

    public static String getImei(int slot) {
        // Each slot is cached under its own key, KEY_CACHED_IMEI_X followed by the slot number.
        return cached(DeviceStorage.KEY_CACHED_IMEI_X + slot, () -> telephony().getImei(slot));
    }

    /**
     * A device id carried over from the old preferences wins over the one read from Android.
     */
    public static String getDeviceId() {
        String id = DeviceStorage.getCachedString(DeviceStorage.KEY_DEVICE_ID);
        return !id.isEmpty() ? id : cached(DeviceStorage.KEY_CACHED_DEVICE_ID, () -> telephony().getDeviceId());
    }

    public static String getMac() {
        // A null connection info ends in the catch, and a null MAC fails the empty check; both
        // give an empty string.
        return cached(DeviceStorage.KEY_CACHED_MAC, () -> wifi().getConnectionInfo().getMacAddress());
    }

    public static int getScreenWidth() {
        return context().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return context().getResources().getDisplayMetrics().heightPixels;
    }

    public static String getWifiSsid() {
        // The first SSID read is kept, so later calls return that network's name even after the
        // device joins another.
        return cached(DeviceStorage.KEY_CACHED_SSID, () -> wifi().getConnectionInfo().getSSID());
    }

    public static boolean isRoot() {
        // Root is judged only by an su file in one of four directories. Nothing is cached, so
        // every call checks again.
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) return true;
        }
        return false;
    }

    public static boolean isPhone() {
        return telephony().getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getCpu() {
        return Build.HARDWARE;
    }

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static String getPseudoUniqueId() {
        // nameUUIDFromBytes gives a name-based UUID, so devices with identical build strings get
        // the same id.
        return cached(DeviceStorage.KEY_CACHED_UUID, () -> UUID.nameUUIDFromBytes(
                (Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT)
                        .getBytes()).toString());
    }

    public static String getSupportedAbis() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    public static String getSimOperator() {
        return cached(DeviceStorage.KEY_CACHED_SIM_OPERATOR, () -> telephony().getSimOperator());
    }

    // Stores only a non-empty value. A null, empty or throwing read returns an empty string and
    // stores nothing, so the read runs again on the next call.
    private static String cached(String key, Callable<String> read) {
        String value = DeviceStorage.getCachedString(key);
        if (value.isEmpty()) {
            try {
                value = read.call();
            } catch (Exception e) {
                value = null;
            }
            if (TextUtils.isEmpty(value)) return "";
            DeviceStorage.putValue(key, value);
        }
        return value;
    }

    private static Context context() {
        return DeviceStorage.appContext;
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static WifiManager wifi() {
        return (WifiManager) context().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
