package configs

import org.json.JSONObject

/**
 * The feature switches the backend sends with the user: try<n> (free trial of feature n),
 * value<n> and check<n>. A switch the backend has not sent is off.
 */
object FKUtils {
    var switches = JSONObject()

    fun getFKTry(n: Int) = switches.optBoolean("try$n")

    fun getFKValue(n: Int) = switches.optBoolean("value$n")

    fun getFKCheckValue(n: Int) = switches.optBoolean("check$n")
}
