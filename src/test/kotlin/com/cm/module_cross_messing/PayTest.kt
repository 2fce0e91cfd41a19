/*
 * Robolectric tests for the VIP pay page opened from the home page's vip_layout, with VIP off, the
 * payment answering unpaid and the check0 switch on; setUp waits until the backend's combos fill
 * the first name. One test checks the combo texts, the agreement gate and that an unpaid Alipay
 * order is reported. The other feeds combos straight into the view model's LiveData to check how
 * installed apps choose the pay method and what a paid answer changes.
 */
package com.cm.module_cross_messing

import android.content.pm.PackageInfo
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import com.cm.module_cross_messing.core.data.VipTypeBean
import com.cm.module_cross_messing.mine.viewmodule.PayViewModel
import com.cm.module_cross_messing.mine.viewmodule.VipViewModel
import com.cm.pay.PayManager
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
import testing.StandIns
import testing.openHome
import testing.tap
import testing.topPage
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class PayTest {
    private lateinit var pay: PayFragment

    @Before
    fun setUp() {
        Constants.vip = false
        PayManager.answerPaid = false
        FKUtils.switches = JSONObject().put("check0", true)
        StandIns.backend.requests.clear()
        openHome()
        tap("vip_layout")
        pay = topPage() as PayFragment
        // Combos arrive asynchronously; a non-empty first name marks them shown.
        waitFor("combos") { text(R.id.name1).isNotEmpty() }
    }

    private fun text(id: Int) = pay.requireView().findViewById<TextView>(id).text.toString()

    private fun checked(id: Int) = pay.requireView().findViewById<CheckBox>(id).isChecked

    private fun click(id: Int) = pay.requireView().findViewById<TextView>(id).performClick()

    /**
     * Builds a combo whose name and goods fields come from its id, with fixed prices; tests vary
     * only label1, relatedInstall and defaultPayWay.
     */
    private fun combo(id: Int, label1: String = "", relatedInstall: Int = 0, defaultPayWay: Int = 0) =
        VipTypeBean.Combo(id, "c$id", "1.00", "2.00", "元", label1, "pay$id", "", relatedInstall, defaultPayWay, 0)

    @Test
    fun combosFromBackendAndUnpaidAlipayOrderIsReported() {
        // Opened from the home page's vip entry, the page records source 2.
        assertEquals(2, pay.source)
        assertEquals(listOf("连续包月", "9.90", "年度会员", "98", "永久会员", "168"),
            listOf(R.id.name1, R.id.money1, R.id.name2, R.id.money2, R.id.name3, R.id.money3).map { text(it) })
        // Button and tip both come from the first combo's "9.90"; the button shows it as "9.9".
        assertEquals("9.9元开通", text(R.id.btn_pay_vip))
        assertEquals("VIP会员试用仅需9.90元", text(R.id.vip_tip))
        // Alipay starts checked.
        assertTrue(checked(R.id.alipay) && !checked(R.id.wechat))

        click(R.id.btn_pay_vip)
        // Without the agreement box checked, pay only toasts and sends no order.
        assertEquals("请阅读并勾选同意此协议", ShadowToast.getTextOfLatestToast())
        assertTrue(StandIns.backend.sent("/order/alipay").isEmpty())

        pay.requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = true
        click(R.id.btn_pay_vip)
        // With answerPaid false the payment fails: a failure toast plus a /pay/fail report that
        // carries the order string.
        waitFor("pay failure") { ShadowToast.getTextOfLatestToast() == "支付失败" && StandIns.backend.sent("/pay/fail").isNotEmpty() }
        val order = StandIns.backend.sent("/order/alipay").single()
        // The single Alipay order names combo 1 with the discount flag and goods id 101, and the
        // fail report's order ends with that goods id.
        assertEquals(listOf("1", "true", "101"), listOf("combo_id", "discount", "sign_goods_id").map { order[it].asString })
        assertTrue(StandIns.backend.sent("/pay/fail")[0]["order"].asString.endsWith("sign_goods_id=101"))
        assertTrue(!Constants.isVip())
    }

    @Test
    fun payMethodRulesAndPaidAnswer() {
        // Setting the LiveData value on the main thread reaches the page's observer at once,
        // replacing the backend combos.
        val data = ViewModelProviders.of(pay).get(PayViewModel::class.java).vipTypeData
        // related install with neither app installed: the combo's default (WeChat) moves a label1 combo 0 to combo 1
        data.value = VipTypeBean(listOf(combo(1, label1 = "x", relatedInstall = 1, defaultPayWay = 1), combo(2)))
        assertTrue(checked(R.id.wechat) && !checked(R.id.alipay))
        // selectedType is 1 with WeChat and, as the Alipay case below shows, 0 with Alipay.
        assertEquals(1, pay.selectedType)
        pay.requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = true
        click(R.id.btn_pay_vip)
        assertEquals("未安装微信~", ShadowToast.getTextOfLatestToast())
        // with Alipay installed a related-install combo pays with Alipay
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.eg.android.AlipayGphone" })
        // The same combos are set again so the pay method is chosen anew with Alipay installed.
        data.value = VipTypeBean(listOf(combo(1, label1 = "x", relatedInstall = 1, defaultPayWay = 1), combo(2)))
        assertTrue(checked(R.id.alipay) && !checked(R.id.wechat))
        assertEquals(0, pay.selectedType)

        // Now the payment answers paid: the user becomes VIP, the page returns home,
        // ManFragment.vipState and the host's VipViewModel status turn true and a dialog shows.
        PayManager.answerPaid = true
        click(R.id.btn_pay_vip)
        waitFor("paid") { Constants.isVip() && topPage() is HomePageFragment }
        assertTrue(ManFragment.vipState)
        assertEquals(true, ViewModelProviders.of(KueRouter.host!!).get(VipViewModel::class.java).vipStatus.value)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
