package testing

import com.ys.peaswalk.R
import org.robolectric.RuntimeEnvironment
import standin.BackendServer
import standin.DeviceServer

/** The stand-in servers, started once, at the addresses the app's settings name. */
object StandIns {
    private val app = RuntimeEnvironment.getApplication()
    val device = DeviceServer().apply { start(app.getString(R.string.device_server_url)) }
    val backend = BackendServer().apply { start(app.getString(R.string.backend_url)) }
}
