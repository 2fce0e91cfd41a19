/*
 * Reports whether a connected active network exists and gathers the locale's country, the raw
 * offset in minutes and the zone id into a TimezoneInfo; also holds the shared syncedFlag.
 */
package selviria.device.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;
import java.util.TimeZone;

public final class NetworkState {
    // Whether the last sync was answered.
    public static boolean syncedFlag;

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the info is null, giving false.
        return info != null && info.isConnected();
    }

    public static TimezoneInfo getTimezone(Context context) {
        TimeZone zone = TimeZone.getDefault();
        TimezoneInfo info = new TimezoneInfo();
        info.country = Locale.getDefault().getCountry();
        // The raw offset ignores daylight saving; milliseconds over 60000, e.g. 28800000 becomes
        // "480" and -18000000 becomes "-300".
        info.offset = String.valueOf(zone.getRawOffset() / 60000);
        info.offsetGroup = zone.getID();
        return info;
    }

    public static class TimezoneInfo {
        public String country;
        public String offset;
        public String offsetGroup;
    }
}
