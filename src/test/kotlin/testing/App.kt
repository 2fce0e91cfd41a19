package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.ys.peaswalk.HomeActivity
import com.ys.peaswalk.LauncherActivity
import com.ys.peaswalk.R
import com.zm.common.router.KueRouter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Opens the launcher as a user does, tapping agree when the agreement shows, and waits out the splash. */
fun launchApp(agree: Boolean = true): LauncherActivity {
    StandIns.backend
    StandIns.device
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    if (agree) ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_agree)?.performClick()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    return launcher
}

/** The activity the launcher opens next. */
fun nextActivity(launcher: Activity): Intent {
    var started: Intent? = null
    waitFor("the next activity") { shadowOf(launcher).nextStartedActivity?.also { started = it } != null }
    return started!!
}

/** Starts HomeActivity as the launcher asked; gives it once its first page shows. */
fun openHome(intent: Intent = Intent(Robolectric.setupActivity(Activity::class.java), HomeActivity::class.java)): HomeActivity {
    val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    return home
}

/** The page on top of the app's page stack. */
fun topPage(): Fragment? = KueRouter.host?.supportFragmentManager?.findFragmentById(KueRouter.containerId)

/** Taps a view of the top page, by its id name. */
fun tap(name: String) {
    val page = topPage()!!
    val id = page.resources.getIdentifier(name, "id", page.requireContext().packageName)
    page.requireView().findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
