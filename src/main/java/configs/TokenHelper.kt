package configs

import android.content.Context

/** The user's token from the backend, kept on the device. */
object TokenHelper {
    private fun prefs(context: Context) = context.getSharedPreferences("user", Context.MODE_PRIVATE)

    fun getToken(context: Context): String = prefs(context).getString("token", "")!!

    fun saveToken(context: Context, token: String) = prefs(context).edit().putString("token", token).apply()
}
