/*
 * Turns SDK events into single logcat info lines: the typed helpers convert their numbers and
 * flags to strings and pass them to log, which joins them with commas after the category and
 * action.
 */
package selviria.device.stats;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * The SDK's event log: one line per event under the tag "EventLogger", as
 * "category|action|values".
 */
public final class EventLogger {
    public static final String TAG = "EventLogger";

    public static void log(String category, String action, List<String> values) {
        // A null list leaves the last field empty, e.g. log("a", "b", null) writes "a|b|"; a null
        // element inside the list, such as a null msg, is written as "null".
        Log.i(TAG, category + "|" + action + "|" + (values == null ? "" : String.join(",", values)));
    }

    public static void logQidChange(String oldQid, String newQid, int anchor) {
        log("qid", "c", Arrays.asList(oldQid, newQid, String.valueOf(anchor)));
    }

    public static void logSync(int pullType, int anchor, int currentAnchor, boolean isChange) {
        // isChange becomes "1" or "0", so logSync(2, 5, 7, true) writes "sync|a|2,5,7,1".
        log("sync", "a", Arrays.asList(String.valueOf(pullType), String.valueOf(anchor),
                String.valueOf(currentAnchor), isChange ? "1" : "0"));
    }

    public static void logResult(int code, String msg) {
        log("sync", "r", Arrays.asList(String.valueOf(code), msg));
    }
}
