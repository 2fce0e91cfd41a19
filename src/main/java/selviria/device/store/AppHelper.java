package selviria.device.store;

import android.content.Context;

import selviria.device.DeviceInfo;

/**
 * The udi type (1 from a valid oaid, 2 from a random UUID), the channel, and whether this run
 * has had its udi request answered (which ends the udi retry loop).
 */
public final class AppHelper {
    private static boolean reported;

    public static void init(Context context) {
        reported = false;
    }

    public static void saveType(Context context, int type) {
        context.getSharedPreferences("DEVICE_APP", Context.MODE_PRIVATE).edit().putInt("type", type).apply();
    }

    public static String getType(Context context) {
        return String.valueOf(context.getSharedPreferences("DEVICE_APP", Context.MODE_PRIVATE).getInt("type", 0));
    }

    public static String getChannel(Context context) {
        return DeviceInfo.getQid();
    }

    public static void markReported(Context context) {
        reported = true;
    }

    public static boolean isDisabled(Context context) {
        return reported;
    }
}
