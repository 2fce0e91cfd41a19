package testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper's due tasks until cond holds (answers arrive on other threads). */
fun waitFor(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}
