/*
 * Robolectric tests of app start; each clears the test backend's request log and lets it accept
 * temporary users. They cover the first-run agreement dialog leading to a temporary user with
 * state 2 and HomeActivity, a cached token skipping both dialog and temporary user, the home
 * cards' routing, including with a shortened title list, and a refused temporary user retried once
 * with state 3 before an error toast.
 */
package com.ys.peaswalk

import android.widget.TextView
import android.os.Looper
import com.cm.module_cross_messing.AgeFragment
import com.cm.module_cross_messing.HomeListFragment
import com.cm.module_cross_messing.HomePageFragment
import com.cm.module_cross_messing.api.CameraApi
import com.zm.common.router.KueRouter
import configs.TokenHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import selviria.device.util.ConsentChecker
import testing.StandIns
import testing.launchApp
import testing.nextActivity
import testing.openHome
import testing.tap
import testing.topPage
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = StandIns.backend

    @Before
    fun setUp() {
        backend.refuseUsers = false
        backend.requests.clear()
    }

    /**
     * Writes the ent_config flag that ConsentChecker reads, so the agreement dialog is skipped;
     * commit stores it synchronously before launch.
     */
    private fun agreeBefore() = app.getSharedPreferences("ent_config", 0).edit().putBoolean("agreed", true).commit()

    @Test
    fun firstRunAgreesThenGetsTemporaryUserAndOpensHome() {
        val launcher = launchApp(agree = false)
        val agreement = ShadowDialog.getLatestDialog()
        val text = agreement.findViewById<TextView>(R.id.tv_private_content).text.toString()
        assertTrue(text, text.startsWith("欢迎来到豌豆相机！") && text.contains("《用户协议》") && text.contains("《隐私政策》"))
        assertTrue(!ConsentChecker.hasConsent(app))

        // Agreeing stores consent; the launcher then starts HomeActivity and finishes itself.
        agreement.findViewById<TextView>(R.id.tv_agree).performClick()
        assertTrue(ConsentChecker.hasConsent(app))
        val started = nextActivity(launcher)
        assertEquals(HomeActivity::class.java.name, started.component!!.className)
        assertTrue(launcher.isFinishing)
        // Exactly one temporary-user request goes out, with state 2, and the token it returns is
        // saved.
        assertEquals(listOf("2"), backend.sent("/user/temp").map { it["state"].asString })
        assertTrue(TokenHelper.getToken(app).isNotEmpty())

        openHome(started)
        assertTrue(topPage() is HomePageFragment)
    }

    @Test
    fun cachedTokenGoesStraightHome() {
        agreeBefore()
        // With a saved token no temporary user is requested; the user info request may come after
        // launch, hence the wait.
        TokenHelper.saveToken(app, "cached")
        val launcher = launchApp()
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(HomeActivity::class.java.name, nextActivity(launcher).component!!.className)
        assertTrue(backend.sent("/user/temp").isEmpty())
        waitFor("user info") { backend.sent("/user/info").isNotEmpty() }
    }

    @Test
    fun homeCardsOpenTheirPages() {
        openHome()
        tap("kind1")
        assertTrue(topPage() is AgeFragment)
        KueRouter.back()
        shadowOf(Looper.getMainLooper()).idle()
        val home = topPage() as HomePageFragment
        tap("kind3")
        val list = topPage() as HomeListFragment
        // kind3 opens the list for title index 1 at position 2.
        assertEquals(CameraApi.loadTitleList()[1], list.titleInfo)
        assertEquals(2, list.position)
        KueRouter.back()
        shadowOf(Looper.getMainLooper()).idle()
        // titleList is private, so reflection fetches the page's own list object and the changes
        // below reach the page.
        val titles = HomePageFragment::class.java.getDeclaredField("titleList").apply { isAccessible = true }.get(home) as MutableList<*>
        // with one title only kind2 has its entry: the later template cards open nothing
        titles.subList(1, titles.size).clear()
        tap("kind3")
        tap("kind8")
        assertEquals(home, topPage())
        // without titles the template cards open nothing
        titles.clear()
        tap("kind4")
        assertEquals(home, topPage())
    }

    @Test
    fun temporaryUserFailureRetriesOnceThenToasts() {
        agreeBefore()
        // The backend refuses temporary users: the request goes out with state 2, is retried once
        // with state 3, then a toast shows and the launcher neither starts an activity nor
        // finishes.
        backend.refuseUsers = true
        val launcher = launchApp()
        waitFor("toast") { ShadowToast.getTextOfLatestToast() == "网络不稳定或异常，请重试~" }
        assertEquals(listOf("2", "3"), backend.sent("/user/temp").map { it["state"].asString })
        assertNull(shadowOf(launcher).nextStartedActivity)
        assertTrue(!launcher.isFinishing)
    }
}
