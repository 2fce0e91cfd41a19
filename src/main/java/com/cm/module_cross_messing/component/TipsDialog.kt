/*
 * Builds, in code, a white vertical layout holding one question and three choice rows. Tapping a
 * row stores that row's choice in action and dismisses the dialog, so action already holds the
 * choice when the dialog is dismissed.
 */
package com.cm.module_cross_messing.component

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Asks whether to save an unsaved result before leaving. action tells the choice once dismissed:
 * 0 leave, 1 save, 2 close (stay).
 */
class TipsDialog(activity: Activity) : Dialog(activity) {
    var action = 2

    init {
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(48, 48, 48, 24)
        }
        layout.addView(TextView(activity).apply { text = "效果图还未保存，确定要离开吗？"; textSize = 16f })
        // The rows appear in the order save (1), leave (0), cancel (2).
        for ((label, choice) in listOf("保存" to 1, "离开" to 0, "取消" to 2)) {
            layout.addView(TextView(activity).apply {
                text = label
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
                setOnClickListener {
                    action = choice
                    dismiss()
                }
            })
        }
        setContentView(layout)
    }

    override fun show() {
        // Reset on every show, so closing the dialog without a tap, by the back key or an outside
        // touch, leaves action at 2 rather than at an earlier choice.
        action = 2
        super.show()
    }
}
