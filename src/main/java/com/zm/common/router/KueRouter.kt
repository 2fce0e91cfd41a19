/*
 * Keeps the host activity and container id set by HomeActivity, and stacks fragment pages in that
 * container with one back-stack entry per push.
 */
package com.zm.common.router

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.alibaba.android.arouter.launcher.ARouter
import com.zm.common.utils.LogUtils
import java.io.Serializable

/**
 * Opens routes: a fragment route is shown on top of the host activity's page stack, a provider
 * route is returned.
 */
object KueRouter {
    var host: FragmentActivity? = null
    var containerId = 0

    fun push(path: String, params: Map<String, Any> = emptyMap()) {
        val args = Bundle()
        // Only Int, Boolean, String and Serializable values become arguments, and any other value
        // is silently dropped.
        for ((key, value) in params) when (value) {
            is Int -> args.putInt(key, value)
            is Boolean -> args.putBoolean(key, value)
            is String -> args.putString(key, value)
            is Serializable -> args.putSerializable(key, value)
        }
        val page = ARouter.getInstance().build(path).with(args).navigation()
        val activity = host
        // A route that yields no Fragment, null included, or a missing host is only logged.
        if (page !is Fragment || activity == null) {
            LogUtils.debug("KueRouter", "no page for $path")
            return
        }
        val fm = activity.supportFragmentManager
        val transaction = fm.beginTransaction()
        // The current top is hidden, not removed, so it keeps its state and reappears when this
        // entry is popped.
        fm.findFragmentById(containerId)?.let { transaction.hide(it) }
        // The entry is named by the path. Allowing state loss lets a push after
        // onSaveInstanceState go through instead of throwing.
        transaction.add(containerId, page).addToBackStack(path).commitAllowingStateLoss()
    }

    /** Leaves the top page; the last one closes the host. */
    fun back() {
        val activity = host ?: return
        // With one entry left, popping would empty the container, so the host is finished instead.
        if (activity.supportFragmentManager.backStackEntryCount > 1) {
            activity.supportFragmentManager.popBackStack()
        } else {
            activity.finish()
        }
    }

    /**
     * Returns whatever ARouter resolves for path, without touching the page stack.
     */
    fun service(path: String): Any? = ARouter.getInstance().build(path).navigation()
}
