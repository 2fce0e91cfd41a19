/*
 * Static getters for the device model, brand and Android release from Build, and whether the user
 * allows this app's notifications, read through NotificationManagerCompat.
 */
package selviria.device;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public final class SystemInfo {
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean getNotificationState(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
