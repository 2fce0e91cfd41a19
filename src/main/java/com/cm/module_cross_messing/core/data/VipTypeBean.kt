package com.cm.module_cross_messing.core.data

/** The VIP combos the backend offers. */
data class VipTypeBean(val combos: List<Combo>) {
    data class Combo(
        val id: Int,
        val name: String,
        val real_price: String,
        val price: String,
        val unit: String,
        val label1: String,
        val label2: String,
        val label3: String,
        val is_related_install: Int,
        val default_pay_way: Int,
        val sign_goods_id: Int
    )
}

/** The backend's answer to an Alipay (sign) order: status 0 with the sign to pay, else msg. */
data class AliPayOrder(val status: Int, val msg: String, val sign: String, val order_no: String, val name: String, val price: String)

/** The backend's answer to a WeChat order, handed to WeChat Pay as JSON. */
data class WxPayOrder(val status: Int, val msg: String, val order_no: String, val name: String, val price: String, val prepay_id: String)
