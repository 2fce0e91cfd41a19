/*
 * Adapts Glide to the picture selector's ImageEngine interface, with one engine object shared
 * through getImageEngine.
 */
package com.cm.module_cross_messing.tools

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/** The picture selector's image loading, with Glide. */
object ImageEngineProvider {
    private val engine = object : ImageEngine {
        override fun loadImage(context: Context, url: String, imageView: ImageView) {
            Glide.with(context).load(url).into(imageView)
        }

        // The long-image view and the completion callback are ignored, so long images load like
        // any other into imageView.
        override fun loadImage(
            context: Context, url: String, imageView: ImageView,
            longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?
        ) = loadImage(context, url, imageView)

        // Folder covers load as a centre-cropped bitmap. The .let { } discards Glide's returned
        // target so the override returns Unit.
        override fun loadFolderImage(context: Context, url: String, imageView: ImageView) =
            Glide.with(context).asBitmap().load(url).centerCrop().into(imageView).let { }

        // Grid cells are centre-cropped too, but load as Glide's default drawable.
        override fun loadGridImage(context: Context, url: String, imageView: ImageView) =
            Glide.with(context).load(url).centerCrop().into(imageView).let { }
    }

    fun getImageEngine(): ImageEngine = engine
}
