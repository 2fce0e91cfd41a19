/*
 * Loads url into the image view with Glide, bound to the view's lifecycle.
 */
package com.zm.common.extensions

import android.widget.ImageView
import com.bumptech.glide.Glide

fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}
