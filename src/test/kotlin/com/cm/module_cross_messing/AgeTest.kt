/*
 * Robolectric tests for the age page opened from the home page's kind1 card, run as a VIP user
 * with empty feature switches, a probe page registered for the save-image route and the test
 * backend's request log cleared. Helpers click views and drain the main looper, tap rows of the
 * age list and wait until the loading animation hides. The tests cover a transform result and
 * saving it, the VIP gate, how a failed transform keeps save from leaving the page until retry,
 * and the three choices of the back dialog.
 */
package com.cm.module_cross_messing

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import configs.Constants
import configs.FKUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ProbePage
import testing.StandIns
import testing.openHome
import testing.openPicker
import testing.photoFile
import testing.pick
import testing.probePages
import testing.tap
import testing.topPage
import testing.waitFor
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AgeTest {
    private lateinit var age: AgeFragment

    @Before
    fun setUp() {
        Constants.vip = true
        FKUtils.switches = JSONObject()
        probePages("/qmdr_mine/save_img")
        StandIns.backend.requests.clear()
        openHome()
        tap("kind1")
        age = topPage() as AgeFragment
        // Lets a second of posted main-thread work run so the list and texts are filled before any
        // test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun view(id: Int) = age.requireView().findViewById<View>(id)

    private fun click(id: Int) {
        view(id).performClick()
        // Drains the main looper so navigation or toasts posted by the click have happened before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tapAge(position: Int) {
        // Only rows already laid out have a view holder; a position off screen makes the !! fail
        // the test.
        view(R.id.rv_age_list).let { it as RecyclerView }.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The loading overlay hiding is taken as the sign that the transform request has been
     * answered.
     */
    private fun waitForAnswer() = waitFor("the age transform") { view(R.id.rel_loading_anim).visibility == View.GONE }

    /** From the home page's age card (no photo): an age tap fails, retry picks a photo that gets processed. */
    private fun resultFromRetry() {
        // Row 3 on the card's photo ends in the error panel; retry then opens the picker and the
        // picked file gets a real result.
        tapAge(3)
        waitForAnswer()
        assertEquals(View.VISIBLE, view(R.id.ll_person_error).visibility)
        openPicker(view(R.id.btn_retry_verify))
        assertEquals(View.GONE, view(R.id.ll_person_error).visibility)
        pick(photoFile())
        waitForAnswer()
    }

    @Test
    fun ageTapOnAPhotoShowsTheResultAndSaveOpensSaveImage() {
        assertEquals("变年轻", (view(R.id.tv_change_desc) as TextView).text)
        assertEquals(8, age.ageAdapter.data.size)
        resultFromRetry()
        assertEquals(View.GONE, view(R.id.ll_person_error).visibility)
        // Tapping row 3 sends age "40" in the last transform request.
        assertEquals("40", StandIns.backend.sent("/age/transform").last()["age"].asString)

        click(R.id.iv_save)
        val saved = topPage() as ProbePage
        // The save page gets the result's file name as an argument, and that file must already
        // hold bytes.
        assertTrue(File(saved.requireArguments().getString("fileName")!!).length() > 0)
    }

    @Test
    fun ageTapWithoutVipOrTrialOpensVip() {
        // VIP is switched off after setUp with no trial switch, so the tap goes to the pay page,
        // recorded with source 4, and no transform request is sent.
        Constants.vip = false
        tapAge(0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, (topPage() as PayFragment).source)
        assertTrue(StandIns.backend.sent("/age/transform").isEmpty())
    }

    @Test
    fun failedTransformBlocksSaveUntilRetry() {
        tapAge(0)
        waitForAnswer()
        // Save after a failed transform stays on the age page and shows no toast.
        click(R.id.iv_save)
        assertEquals(age, topPage())
        assertNull(ShadowToast.getTextOfLatestToast())

        openPicker(view(R.id.btn_retry_verify))
        // Bytes that are not an image also end in the error panel.
        pick(photoFile("not an image".toByteArray()))
        waitForAnswer()
        assertEquals(View.VISIBLE, view(R.id.ll_person_error).visibility)
        click(R.id.iv_save)
        assertEquals(age, topPage())

        // A bare retry click, with nothing picked, lets save respond again: it now toasts a
        // request to choose a different age template.
        view(R.id.btn_retry_verify).performClick()
        click(R.id.iv_save)
        assertEquals("请选择不同的年龄模板", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWithUnsavedResultAsksToSaveLeaveOrStay() {
        resultFromRetry()
        // Presses back, takes the dialog's button row as the first child of its content view and
        // clicks the child whose text matches; every child must be a TextView or the cast fails.
        fun back(choice: String) {
            age.requireActivity().onBackPressed()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            val layout = dialog.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
            (0 until layout.childCount).map { layout.getChildAt(it) as TextView }.first { it.text == choice }.performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Cancel keeps the age page; save opens the save-image probe page; after backing out of
        // it, leave returns to the home page.
        back("取消")
        assertEquals(age, topPage())
        back("保存")
        assertTrue(topPage() is ProbePage)
        age.requireActivity().onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        back("离开")
        assertTrue(topPage() is HomePageFragment)
        assertNotNull(age)
    }
}
