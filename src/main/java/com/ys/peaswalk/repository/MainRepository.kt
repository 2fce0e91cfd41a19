package com.ys.peaswalk.repository

import com.zm.common.BaseApplication
import configs.Constants
import configs.FKUtils
import configs.TokenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The app's calls to its backend server (address in the backend_url setting). */
object MainRepository {
    private val client = OkHttpClient()

    /** Posts body (with the user's token) to the backend and gives its answer. Blocking. */
    fun call(path: String, body: JSONObject): JSONObject {
        body.put("token", TokenHelper.getToken(BaseApplication.app))
        val request = Request.Builder().url(Constants.backend(path))
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** The answer's data, or null when the call fails or the backend answers a code other than 0. */
    fun post(path: String, body: JSONObject): JSONObject? = try {
        call(path, body).takeIf { it.optInt("code", -1) == 0 }?.let { it.optJSONObject("data") ?: JSONObject() }
    } catch (e: Exception) {
        null
    }

    /** Takes the user's VIP state, account kind and feature switches from the backend's answer. */
    fun applyUser(user: JSONObject) {
        Constants.vip = user.optBoolean("vip")
        Constants.IS_TOURIST = user.optBoolean("tourist", true)
        FKUtils.switches = user.optJSONObject("switches") ?: JSONObject()
    }

    /** Loads the user of the cached token from the backend. */
    fun getToken() {
        GlobalScope.launch(Dispatchers.IO) {
            post("user/info", JSONObject())?.let { applyUser(it) }
        }
    }
}
