/*
 * Holds the current AliveType, starting at LAUNCH and changed only through setAliveType.
 */
package utils

import enum_.AliveType

object AliveHelper {
    var aliveType = AliveType.LAUNCH
        private set

    fun setAliveType(type: AliveType) {
        aliveType = type
    }
}
