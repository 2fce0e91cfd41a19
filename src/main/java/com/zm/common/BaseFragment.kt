package com.zm.common

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.launcher.ARouter
import com.zm.common.router.KueRouter

/**
 * A page of the app's fragment stack: its route arguments are injected, and
 * onFragmentFirstVisible runs the first time it is resumed while shown.
 */
open class BaseFragment : Fragment() {
    val router = KueRouter
    private var shown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ARouter.getInstance().inject(this)
    }

    override fun onResume() {
        super.onResume()
        if (!shown && !isHidden) {
            shown = true
            onFragmentFirstVisible()
        }
    }

    open fun onFragmentFirstVisible() {}

    /** True when the page has handled the back press itself. */
    open fun onBackPressed(): Boolean = false
}
