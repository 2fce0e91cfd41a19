package selviria.device.util;

import android.os.Handler;
import android.os.Looper;

import selviria.device.Action;

/**
 * Runs the task once after each of the given delays.
 */
public final class Scheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void schedule(Action task, long... delaysMs) {
        for (long delay : delaysMs) {
            handler.postDelayed(task::invoke, delay);
        }
    }
}
