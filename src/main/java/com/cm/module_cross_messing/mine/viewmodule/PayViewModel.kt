package com.cm.module_cross_messing.mine.viewmodule

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ys.peaswalk.repository.MainRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

data class DressVideo(val image_url: String)

data class DressLevel2(val videos: List<DressVideo>)

data class DressItem(val level2: List<DressLevel2>)

/** The VIP page's data and the dress list, loaded from the backend off the main thread. */
class PayViewModel : ViewModel() {
    private val dressList = MutableLiveData<List<DressItem>>()

    private fun <T> load(path: String, body: JSONObject, data: MutableLiveData<T?>, type: Class<T>) {
        GlobalScope.launch(Dispatchers.IO) {
            data.postValue(MainRepository.post(path, body)?.let { Gson().fromJson(it.toString(), type) })
        }
    }

    fun requestDressList() {
        GlobalScope.launch(Dispatchers.IO) {
            MainRepository.post("dress/list", JSONObject())?.let {
                dressList.postValue(Gson().fromJson(it.getJSONArray("list").toString(), Array<DressItem>::class.java).toList())
            }
        }
    }

    fun getDressList(): LiveData<List<DressItem>> = dressList
}
