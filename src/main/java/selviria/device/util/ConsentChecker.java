package selviria.device.util;

import android.content.Context;

/**
 * Whether the user has agreed to the privacy terms, as the launch screen's agreement records it.
 */
public final class ConsentChecker {
    public static boolean hasConsent(Context context) {
        return context.getSharedPreferences("ent_config", Context.MODE_PRIVATE).getBoolean("agreed", false);
    }
}
