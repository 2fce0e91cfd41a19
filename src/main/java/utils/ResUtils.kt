/*
 * Resolves layout and view ids by name in the app's own package; an unknown name yields 0.
 */
package utils

import android.content.Context

/** Resource ids looked up by name. */
object ResUtils {
    fun getLayoutId(context: Context, name: String) = context.resources.getIdentifier(name, "layout", context.packageName)

    fun getId(context: Context, name: String) = context.resources.getIdentifier(name, "id", context.packageName)
}
