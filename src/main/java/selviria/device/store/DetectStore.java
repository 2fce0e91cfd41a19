/*
 * Stores the server's config and detect strings as given in the DEVICE_DETECT preferences, and
 * reads the two user agents sent with a sync from WebView settings and the http.agent property.
 */
package selviria.device.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

/**
 * What the device server sends back (config "c", detect) and the user agents sent with a sync.
 */
public final class DetectStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("DEVICE_DETECT", Context.MODE_PRIVATE);
    }

    public static void saveConfig(Context context, String config) {
        prefs(context).edit().putString("config", config).apply();
    }

    public static void saveDetect(Context context, String detect) {
        prefs(context).edit().putString("detect", detect).apply();
    }

    public static String getWebUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getHttpUserAgent() {
        // String.valueOf turns an unset property into the text "null", never a null reference.
        return String.valueOf(System.getProperty("http.agent"));
    }
}
