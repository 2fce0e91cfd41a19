/*
 * Creates one full-screen container, hands it and this activity to KueRouter, and pushes the first
 * page.
 */
package com.ys.peaswalk

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zm.common.BaseFragment
import com.zm.common.router.KueRouter
import configs.APP_MAIN

/** Hosts the app's page stack, starting with APP_MAIN. */
class HomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(container)
        // KueRouter holds the host statically and must have it before push, which shows nothing
        // when host is null.
        KueRouter.host = this
        KueRouter.containerId = container.id
        KueRouter.push(APP_MAIN)
    }

    override fun onBackPressed() {
        val top = supportFragmentManager.findFragmentById(KueRouter.containerId) as? BaseFragment
        // The top page gets the back press first. Unless it returns true, KueRouter pops the page
        // or finishes the activity.
        if (top?.onBackPressed() != true) KueRouter.back()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while this is still the host, so a newer HomeActivity stays registered.
        if (KueRouter.host == this) KueRouter.host = null
    }
}
