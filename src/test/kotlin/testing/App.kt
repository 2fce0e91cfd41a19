package testing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.model.RouteMeta
import com.alibaba.android.arouter.launcher.ARouter
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.ys.peaswalk.HomeActivity
import com.ys.peaswalk.LauncherActivity
import com.ys.peaswalk.R
import com.zm.common.router.KueRouter
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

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

/** Stands in for a page outside this app's code: shows nothing, keeps its route arguments. */
class ProbePage : Fragment()

/** Routes the paths (of one group) to ProbePage. */
fun probePages(vararg paths: String) {
    ARouter.getInstance().addRouteGroup { atlas ->
        for (path in paths) atlas[path] = RouteMeta.build(RouteType.FRAGMENT, ProbePage::class.java, path, path.split("/")[1], null, -1, Int.MIN_VALUE)
    }
}

/** A real image file, as the picture selector hands back (null content: a file that is no image). */
fun photoFile(content: ByteArray? = null): File {
    val file = File.createTempFile("photo", ".png")
    val image = BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 120) for (y in 0 until 90) setRGB(x, y, 0xE08040 + x) }
    if (content != null) file.writeBytes(content) else ImageIO.write(image, "png", file)
    return file
}

/** The user picks the file in the picture selector the page opened. */
fun pick(file: File) {
    PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { compressPath = file.path }))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps a view that opens the picture selector (which ignores an open within 800 ms of the last one). */
fun openPicker(view: View) {
    Thread.sleep(850)
    view.performClick()
}
