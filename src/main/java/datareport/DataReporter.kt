package datareport

import com.zm.common.utils.LogUtils

/** The app's usage events, written to the log under the tag "DataReporter". */
object DataReporter {
    /**
     * Each call logs one info line: the kind, a space, then the values joined by commas, e.g.
     * "template home,A,B,C".
     */
    private fun log(kind: String, values: Array<out String>) =
        LogUtils.tag("DataReporter").i(kind + " " + values.joinToString(","))

    fun report(vararg values: String) = log("report", values)

    fun reportEvent(vararg values: String) = log("event", values)

    /**
     * The values follow a fixed order: page, title, subtitle, template name.
     */
    fun reportTemplateClick(page: String, title: String, subTitle: String, templateName: String) =
        log("template", arrayOf(page, title, subTitle, templateName))

    fun reportHomePage(vararg values: String) = log("home", values)
}
