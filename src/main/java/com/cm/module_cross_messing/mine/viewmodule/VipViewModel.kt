package com.cm.module_cross_messing.mine.viewmodule

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The user's VIP state, shared by the pages of an activity. */
class VipViewModel : ViewModel() {
    val vipStatus = MutableLiveData<Boolean>()
}
