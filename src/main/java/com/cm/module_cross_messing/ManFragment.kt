package com.cm.module_cross_messing

/** The mine page's VIP badge (the page itself is not part of this app's code). */
class ManFragment {
    companion object {
        var vipState = false
            private set

        fun updateVipState(isVip: Boolean) {
            vipState = isVip
        }
    }
}
