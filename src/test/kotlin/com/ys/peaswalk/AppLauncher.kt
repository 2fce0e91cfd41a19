package com.ys.peaswalk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.shadows.ShadowToast
import testing.StandIns
import testing.launchApp
import testing.topPage
import testing.nextActivity
import testing.openHome
import testing.tap
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user does, under Robolectric (not a test: the test run skips it): the
 * stand-in servers, the launcher with its agreement and splash, then HomeActivity. Does the
 * steps in -Dtap (comma-separated: an id name taps that view, name#n taps item n of that list),
 * prints what the screen shows, the last toast and the backend calls, and saves the screen as
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val home = openHome(nextActivity(launchApp()))
        for (name in System.getProperty("tap", "").split(",").filter { it.isNotBlank() }) {
            println("tap $name")
            if ("#" in name) {
                val list = topPage()!!.requireView().findViewById<RecyclerView>(home.resources.getIdentifier(name.substringBefore("#"), "id", home.packageName))
                list.findViewHolderForAdapterPosition(name.substringAfter("#").toInt())!!.itemView.performClick()
            } else {
                tap(name)
            }
            Thread.sleep(1500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        println("last toast: ${ShadowToast.getTextOfLatestToast()}")
        println("backend was asked: ${StandIns.backend.requests.map { it.path }}")
        val root = home.window.decorView
        print(root, "")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${out.absolutePath}")
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        val id = if (view.id ushr 24 == 0x7f) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (id != null || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}${id?.let { " #$it" } ?: ""}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
