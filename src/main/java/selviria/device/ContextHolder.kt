package selviria.device

import android.content.Context

/**
 * The context the SDK was started with (DeviceRepository.init).
 */
object ContextHolder {
    val context: Context
        get() = DeviceRepository.context
}
