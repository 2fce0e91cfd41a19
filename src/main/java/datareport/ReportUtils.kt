/*
 * Logs the start event with the activity's class name and the AliveHelper type, and logs the
 * splash end.
 */
package datareport

import android.app.Activity
import utils.AliveHelper

object ReportUtils {
    fun reportStart(activity: Activity) =
        DataReporter.reportEvent("start", activity.javaClass.simpleName, AliveHelper.aliveType.name)

    fun reportSplashEnd() = DataReporter.reportEvent("splash", "end")
}
