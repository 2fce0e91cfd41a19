/*
 * Keeps two sync anchors and a state code in the private DEVICE_ANCHOR preferences, with a static
 * getter and setter per key; both anchors read 0 until first set, and state reads as active until
 * another value is saved.
 */
package selviria.device.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sync anchors and the state the app-start response gives (1, the default, is active).
 */
public final class AnchorStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("DEVICE_ANCHOR", Context.MODE_PRIVATE);
    }

    public static int getAnchor(Context context) {
        return prefs(context).getInt("anchor", 0);
    }

    public static void setAnchor(Context context, int anchor) {
        // apply writes to disk later, but a following getAnchor already sees the new value in
        // memory.
        prefs(context).edit().putInt("anchor", anchor).apply();
    }

    public static int getCurrentAnchor(Context context) {
        return prefs(context).getInt("current_anchor", 0);
    }

    public static void setCurrentAnchor(Context context, int anchor) {
        prefs(context).edit().putInt("current_anchor", anchor).apply();
    }

    public static void saveState(Context context, int state) {
        prefs(context).edit().putInt("state", state).apply();
    }

    public static boolean isActive(Context context) {
        // Any stored value other than 1, 0 included, counts as inactive.
        return prefs(context).getInt("state", 1) == 1;
    }
}
