/*
 * Keeps the running Application in app from onCreate on, for static access.
 */
package com.zm.common

import android.app.Application

open class BaseApplication : Application() {
    companion object {
        lateinit var app: BaseApplication
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }
}
