/*
 * Runs tasks one at a time, in submission order, on a single background thread shared by all
 * callers.
 */
package selviria.device.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundRunner {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
