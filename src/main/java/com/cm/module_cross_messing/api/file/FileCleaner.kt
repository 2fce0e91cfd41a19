package com.cm.module_cross_messing.api.file

import com.zm.common.BaseApplication
import java.io.File

object FileCleaner {
    /** Deletes the earlier processing results of the photo at path (CameraApi keeps them in the cache). */
    @JvmStatic
    fun clear(path: String) {
        val name = File(path).nameWithoutExtension + "_"
        File(BaseApplication.app.cacheDir, "process").listFiles()?.filter { it.name.startsWith(name) }?.forEach { it.delete() }
    }
}
