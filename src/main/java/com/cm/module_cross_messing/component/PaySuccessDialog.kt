/*
 * Shows a paid VIP order's name, price and order number in one padded text view. setData takes an
 * Alipay order and setWXData a WeChat order, and both fill the text through describe.
 */
package com.cm.module_cross_messing.component

import android.app.Activity
import android.app.Dialog
import android.widget.TextView
import com.cm.module_cross_messing.core.data.AliPayOrder
import com.cm.module_cross_messing.core.data.WxPayOrder

/** Tells the user the VIP order is paid. */
class PaySuccessDialog(activity: Activity) : Dialog(activity) {
    /**
     * The padding values are pixels, not dp.
     */
    private val message = TextView(activity).apply { setPadding(48, 48, 48, 48); textSize = 16f }

    init {
        setContentView(message)
    }

    private fun describe(name: String, price: String, orderNo: String) {
        message.text = "支付成功！已开通$name（¥$price）\n订单号：$orderNo"
    }

    fun setData(order: AliPayOrder) = describe(order.name, order.price, order.order_no)

    fun setWXData(order: WxPayOrder) = describe(order.name, order.price, order.order_no)
}
