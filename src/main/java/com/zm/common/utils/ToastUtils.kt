/*
 * Shows text in a short toast through the application context.
 */
package com.zm.common.utils

import android.widget.Toast
import com.zm.common.BaseApplication

object ToastUtils {
    fun toast(text: String?) {
        Toast.makeText(BaseApplication.app, text, Toast.LENGTH_SHORT).show()
    }
}
