package testing

import com.ys.peaswalk.R
import org.robolectric.RuntimeEnvironment
import standin.DeviceServer

/** The stand-in servers, started once, at the addresses the app's settings name. */
object StandIns {
    val device = DeviceServer().apply { start(RuntimeEnvironment.getApplication().getString(R.string.device_server_url)) }
}
