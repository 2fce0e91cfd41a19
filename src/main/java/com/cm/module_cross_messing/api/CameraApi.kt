package com.cm.module_cross_messing.api

import com.cm.module_cross_messing.core.data.template.TemplateInfo
import com.cm.module_cross_messing.core.data.template.TitleInfo
import com.google.gson.Gson
import com.zm.common.BaseApplication

object CameraApi {
    /** The template kinds of the data file shipped with the app (assets/templates.json). */
    fun loadTitleList(): List<TitleInfo> =
        BaseApplication.app.assets.open("templates.json").reader().use {
            Gson().fromJson(it, Array<TitleInfo>::class.java).toList()
        }
}
