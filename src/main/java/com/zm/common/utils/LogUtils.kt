/*
 * Thin wrappers over android.util.Log, where a null message is logged as the text null.
 */
package com.zm.common.utils

import android.util.Log

object LogUtils {
    class Logger(private val tag: String) {
        fun d(msg: String?) = Log.d(tag, msg.toString())
        fun i(msg: String?) = Log.i(tag, msg.toString())
    }

    fun tag(tag: String) = Logger(tag)

    fun debug(tag: String, msg: String?) = Log.d(tag, msg.toString())
}
