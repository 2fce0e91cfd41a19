package com.cm.module_cross_messing.tools

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import java.io.File

/** Saves result images into the app's pictures folder. */
object ImageSaver {
    private var lastSaved: File? = null

    fun saveBitmap(bitmap: Bitmap, context: Context) {
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "age_${System.currentTimeMillis()}.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        lastSaved = file
    }

    /** The path of the image saved last. */
    fun fileName(): String = lastSaved?.absolutePath ?: ""
}
