// Stand-in for the phone vendors' OAID service (a device service this machine has none of):
// it gives the id the device sets in deviceOaid, "" by default.
package oaid.helper;

import android.content.Context;

public final class OaidProvider {
    public static String deviceOaid = "";

    public static String getOaid(Context context) {
        return deviceOaid;
    }
}
