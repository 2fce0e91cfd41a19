package enum_

/** How the app came to run. */
enum class AliveType {
    LAUNCH
}
