/*
 * Screen helpers based on the application's display metrics.
 */
package com.zm.common.utils

import com.zm.common.BaseApplication

object ScreenUtils {
    /**
     * Rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which is 28 px.
     */
    fun dpToPxInt(dp: Float): Int = (dp * BaseApplication.app.resources.displayMetrics.density + 0.5f).toInt()

    fun getScreenWidth(): Int = BaseApplication.app.resources.displayMetrics.widthPixels
}
