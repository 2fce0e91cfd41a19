/*
 * Robolectric tests for the template list opened from the home page's kind2 card, with VIP off,
 * the try3 switch on and a probe page registered for the cutout route. One test walks the trial
 * flow: title and position, the first ten templates, trial badges on the first two cells, paging
 * to twelve and refreshing back to ten, then picking a photo from a trial cell and from a paid
 * cell. The other checks that storage permission is requested once and that a settings dialog
 * follows a denial.
 */
package com.cm.module_cross_messing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cm.module_cross_messing.api.CameraApi
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.zm.common.router.KueRouter
import configs.Constants
import configs.FKUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.ProbePage
import testing.openHome
import testing.openPicker
import testing.photoFile
import testing.pick
import testing.probePages
import testing.tap
import testing.topPage
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeListTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Constants.vip = false
        FKUtils.switches = JSONObject().put("try3", true)
        probePages("/qmdr_mine/cutout_img")
    }

    private fun list() = topPage() as HomeListFragment

    private fun grid() = list().requireView().findViewById<RecyclerView>(R.id.rv_template_gallery)

    private fun names() = list().templateAdapter.data.map { it.templateName }

    /**
     * Advances main-thread time, two seconds by default, so layout, paging and other delayed posts
     * finish before reading.
     */
    private fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun trialListPagesTemplatesAndOpensCutoutForTrialCells() {
        // Granting storage up front lets cell clicks go straight to the picker without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        openHome()
        tap("kind2")
        val first = CameraApi.loadTitleList()[0]
        assertEquals(first, list().titleInfo)
        // Title index 0 is shown at position 1 with the trial flag set.
        assertEquals(1, list().position)
        assertTrue(list().isTry)
        assertEquals(first.title, list().requireView().findViewById<TextView>(R.id.title_txt).text)
        assertEquals((1..10).map { "旅行美照 $it" }, names())
        idle()
        // Only cells 0 and 1 carry the trial badge; cell 2 has none, which the paid-cell check at
        // the end relies on.
        val badges = (0..2).map { grid().findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.try_icon).visibility }
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), badges)

        val refresh = list().requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout)
        refresh.autoLoadMore()
        idle()
        // One load-more adds two templates, to 12; a second adds none, and a refresh resets the
        // list to the first 10.
        assertEquals((1..12).map { "旅行美照 $it" }, names())
        refresh.autoLoadMore()
        idle()
        assertEquals(12, names().size)
        refresh.autoRefresh()
        idle()
        assertEquals(10, names().size)

        val picked = list().templateAdapter.data[1]
        openPicker(grid().findViewHolderForAdapterPosition(1)!!.itemView)
        val photo = photoFile()
        pick(photo)
        val cutout = topPage() as ProbePage
        // The cutout page receives the tapped template, the picked photo's path and the trial
        // flag.
        assertEquals(picked, cutout.requireArguments().getSerializable("templateInfo"))
        assertEquals(photo.path, cutout.requireArguments().getString("imgLocalPath"))
        assertTrue(cutout.requireArguments().getBoolean("is_try"))

        // a cell past the trial ones needs VIP
        KueRouter.back()
        idle()
        openPicker(grid().findViewHolderForAdapterPosition(2)!!.itemView)
        pick(photoFile())
        // A cell without the trial badge leads to the pay page with source 3 instead of the cutout
        // page.
        assertEquals(3, (topPage() as PayFragment).source)
    }

    @Test
    fun storagePermissionIsAskedOnceThenSettingsDialog() {
        // No permission is granted here, so the first cell click must ask for it.
        openHome()
        tap("kind2")
        idle()
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val asked = shadowOf(list().requireActivity()).lastRequestedPermission
        // The request's first permission is write storage; both entries are answered as denied,
        // which gives the toast.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0])
        list().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("请打开存储权限", ShadowToast.getTextOfLatestToast())

        // A second click asks no more but shows the dialog whose commit button reads as going to
        // settings.
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(app.getString(R.string.picture_go_setting), dialog.findViewById<TextView>(R.id.btn_commit).text)
        assertTrue(dialog.isShowing)
    }
}
