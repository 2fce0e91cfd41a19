package com.cm.module_cross_messing.tools

import android.app.Dialog

/** The progress dialog shown while a page waits, if any. */
object ProgressHelper {
    var dialog: Dialog? = null

    fun hide() {
        dialog?.dismiss()
        dialog = null
    }
}
