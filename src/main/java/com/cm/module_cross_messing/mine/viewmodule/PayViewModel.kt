/*
 * Posts to the backend on GlobalScope's IO dispatcher and hands each parsed answer to a LiveData.
 * load is the shared path for the combos and the two order kinds, while the dress list and the
 * pay-failure report have their own coroutines. postValue delivers results to observers on the
 * main thread. For the load-based data, a failed call or a nonzero code posts null.
 */
package com.cm.module_cross_messing.mine.viewmodule

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.cm.module_cross_messing.core.data.AliPayOrder
import com.cm.module_cross_messing.core.data.VipTypeBean
import com.cm.module_cross_messing.core.data.WxPayOrder
import com.google.gson.Gson
import com.ys.peaswalk.repository.MainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Shape of the dress list answer, parsed by Gson from its list array: items hold level2 entries,
 * which hold videos with an image_url.
 */
data class DressVideo(val image_url: String)

data class DressLevel2(val videos: List<DressVideo>)

data class DressItem(val level2: List<DressLevel2>)

/** The VIP page's data and the dress list, loaded from the backend off the main thread. */
class PayViewModel : ViewModel() {
    private val dressList = MutableLiveData<List<DressItem>>()
    val vipTypeData = MutableLiveData<VipTypeBean?>()
    val vipInfoData = MutableLiveData<AliPayOrder?>()
    val wxVipInfoData = MutableLiveData<WxPayOrder?>()

    /**
     * Gson maps the answer's data object onto type. MainRepository.post gives null on failure or a
     * nonzero code, so data then receives null, which observers read as failure.
     */
    private fun <T> load(path: String, body: JSONObject, data: MutableLiveData<T?>, type: Class<T>) {
        GlobalScope.launch(Dispatchers.IO) {
            data.postValue(MainRepository.post(path, body)?.let { Gson().fromJson(it.toString(), type) })
        }
    }

    fun loadVipType() = load("vip/combos", JSONObject(), vipTypeData, VipTypeBean::class.java)

    /** An Alipay order for the combo; with isDiscount a signed (renewing) one for signGoodsId. */
    fun aliPayOrder(comboId: Int, isDiscount: Boolean, signGoodsId: Int = 0) = load(
        "order/alipay",
        JSONObject().put("combo_id", comboId).put("discount", isDiscount).put("sign_goods_id", signGoodsId),
        vipInfoData, AliPayOrder::class.java
    )

    /**
     * The WeChat order sends the combo id and a name, with no discount or sign fields.
     */
    fun wxPayOrder(comboId: Int, name: String) =
        load("order/wx", JSONObject().put("combo_id", comboId).put("name", name), wxVipInfoData, WxPayOrder::class.java)

    /** Tells the backend that paying the order failed. */
    fun reportPayFail(order: String, resultStatus: String, msg: String) {
        // The answer is ignored, and nothing is posted back.
        GlobalScope.launch(Dispatchers.IO) {
            MainRepository.post("pay/fail", JSONObject().put("order", order).put("result_status", resultStatus).put("msg", msg))
        }
    }

    fun requestDressList() {
        GlobalScope.launch(Dispatchers.IO) {
            // On a failed call nothing is posted, so observers keep the last list.
            MainRepository.post("dress/list", JSONObject())?.let {
                dressList.postValue(Gson().fromJson(it.getJSONArray("list").toString(), Array<DressItem>::class.java).toList())
            }
        }
    }

    /**
     * Exposed as read-only LiveData, so only this model posts the list.
     */
    fun getDressList(): LiveData<List<DressItem>> = dressList
}
