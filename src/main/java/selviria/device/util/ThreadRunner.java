package selviria.device.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs retries on the SDK's own thread, retryDelayMs after they are posted.
 */
public final class ThreadRunner {
    public static long retryDelayMs = 5000;
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public interface RetryTask extends Runnable {
    }

    public static void post(Runnable task) {
        executor.schedule(task, retryDelayMs, TimeUnit.MILLISECONDS);
    }
}
