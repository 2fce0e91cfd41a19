package com.cm.module_cross_messing.tools

import android.annotation.SuppressLint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View

object ClickUtils {
    /** Drops a tap on the view that comes within a second of the last one (whatever its click listener). */
    @SuppressLint("ClickableViewAccessibility")
    fun preventFastClick(view: View) {
        var last = 0L
        view.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_UP) return@setOnTouchListener false
            val now = SystemClock.elapsedRealtime()
            val tooFast = now - last < 1000
            if (!tooFast) last = now
            tooFast
        }
    }
}
