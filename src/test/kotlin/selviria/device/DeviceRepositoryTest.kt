/*
 * Drives DeviceRepository end to end under Robolectric against a local device server whose
 * sent(path) gives the bodies posted to that path, asserting on what was sent and what was stored.
 * setUp resets the storage flag, the OAID, the retry delay, the server's log and three device
 * preference files. start() writes the consent flag and then calls DeviceRepository.init, and each
 * test calls it before any other DeviceRepository call. Answers arrive on other threads, so tests
 * poll with waitFor or sleep and then check that no further requests follow.
 */
package selviria.device

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.agile.frame.utils.j
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import oaid.helper.OaidProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selviria.device.store.AnchorStore
import selviria.device.store.AppHelper
import selviria.device.util.ThreadRunner
import standin.DeviceServer
import testing.StandIns
import testing.waitFor
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * One server object shared by all tests and started once, so its request log carries over
     * between tests unless setUp clears it.
     */
    private val server = StandIns.device

    @Before
    fun setUp() {
        DeviceStorage.initialized = false
        OaidProvider.deviceOaid = "oaid-1"
        // A short retry delay keeps the retry tests well inside waitFor's 10-second limit.
        ThreadRunner.retryDelayMs = 50
        server.requests.clear()
        // DEVICE_ANCHOR and DEVICE_DETECT are cleared only here, not in restartWithNewStorage, so
        // within one test a stored detect value or anchor state survives a restart.
        for (name in listOf("DEVICE_SP", "DEVICE_ANCHOR", "DEVICE_DETECT")) app.getSharedPreferences(name, 0).edit().clear().commit()
    }

    private fun start(consent: Boolean = true, primaryUrl: String = server.url) {
        // The flag is written before init, so start(consent = false) runs as if the user never
        // agreed.
        app.getSharedPreferences("ent_config", 0).edit().putBoolean("agreed", consent).commit()
        val config = SdkConfig().apply {
            appId = "qid0"; appKey = "key"; this.primaryUrl = primaryUrl; secondaryUrl = server.url
            endpoint = "v1"; commonEnv = true; signSecret = "secret"
        }
        // The lambda's value "tt" is what the udi request later carries as tt_id1.
        DeviceRepository.init(app, config) { "tt" }
    }

    /**
     * The server puts detect "1.0" only in its /device/start answer, so this holds once that
     * answer has been stored.
     */
    private fun detectSaved() = app.getSharedPreferences("DEVICE_DETECT", 0).getString("detect", "") == "1.0"

    private fun restartWithNewStorage() {
        app.getSharedPreferences("DEVICE_SP", 0).edit().clear().commit()
        DeviceStorage.initialized = false
    }

    @Test
    fun initDerivesUdiWithConsentAndReportsAppStart() {
        start(consent = false)
        assertEquals("", DeviceInfo.getUdi())
        // Even after 70 simulated seconds of main-looper time, no app-start report goes out
        // without consent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        assertTrue(server.sent("/device/start").isEmpty())

        restartWithNewStorage()
        OaidProvider.deviceOaid = "oaid-inactive" // the server keeps this device inactive
        start()
        val udi = DeviceInfo.getUdi()
        assertTrue(udi.isNotEmpty())
        // the first report goes out at once; its answer stores the detect value and the state
        server.setState(udi, 0)
        waitFor("app start answered") { detectSaved() && !AnchorStore.isActive(app) }
        assertEquals(udi, server.sent("/device/start").single()["udi"].asString)
        // an inactive state ends the queued reports
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70))
        // Idling only runs due looper tasks; the sleep gives request threads time to send anything
        // those tasks queued, so a count of 1 shows no further report was made.
        Thread.sleep(300)
        assertEquals(1, server.sent("/device/start").size)

        restartWithNewStorage()
        start()
        // Wiping storage with the same OAID gives back the same udi, while a new OAID gives a
        // different one, so the udi depends on the OAID.
        assertEquals(udi, DeviceInfo.getUdi())
        restartWithNewStorage()
        OaidProvider.deviceOaid = "oaid-2"
        start()
        assertNotEquals(udi, DeviceInfo.getUdi())
    }

    @Test
    fun sendDeviceInfoPostsSignedRequestAndStopsRetryingOnceReported() {
        start(consent = false)
        var done = 0
        // Without consent the callback must not run and nothing is posted; done is shared with the
        // second phase, so done == 1 later counts only the consented call.
        DeviceRepository.sendDeviceInfo { done++ }
        Thread.sleep(200)
        assertTrue(server.sent("/device/udi").isEmpty())

        restartWithNewStorage()
        start()
        DeviceRepository.sendDeviceInfo { done++ }
        waitFor("udi answer") { done == 1 }
        val body = server.sent("/device/udi").single()
        // The sign is j.c, an MD5 hex digest, of oaid, ware_id, imei, time and udi joined in that
        // order with the config's signSecret appended; changing the order or the secret breaks the
        // match.
        assertEquals(j.c(body["oaid"].asString + body["ware_id"].asString + body["imei"].asString +
                body["time"].asString + body["udi"].asString + "secret"), body["sign"].asString)
        assertEquals("1", body["type"].asString)
        assertEquals("tt", body["tt_id1"].asString)
        // Waiting past several 50 ms retry delays must show no second request and no second
        // callback.
        Thread.sleep(300)
        assertEquals(1, server.sent("/device/udi").size)
        assertEquals(1, done)
    }

    @Test
    fun storageAndUdiAnswersKeepTheirValues() {
        // init passes no app id: the one moved from the old preferences stays
        app.getSharedPreferences("GLOBAL_SP", 0).edit().putString(DeviceStorage.KEY_APP_ID, "app-1").commit()
        DeviceStorage.init(app, "qid0")
        assertEquals("app-1", DeviceStorage.getCachedString(DeviceStorage.KEY_APP_ID))

        // a udi answer whose config is null is still taken
        val nullConfig = object : DeviceServer() {
            // Sets data.c to JSON null in every answer the base server gives, to check that the
            // udi answer is still accepted.
            override fun answer(path: String?, body: JsonObject?) = super.answer(path, body)?.apply { getAsJsonObject("data").add("c", JsonNull.INSTANCE) }
        }
        nullConfig.start("http://127.0.0.1:18731/")
        start(primaryUrl = nullConfig.url)
        var done = 0
        DeviceRepository.sendDeviceInfo { done++ }
        try {
            waitFor("udi answer") { done == 1 }
        } finally {
            nullConfig.stop()
        }
    }

    @Test
    fun udiRequestIsRetriedWhileUnanswered() {
        // The primary URL points where no server answers, so each failed try logs a "u|af|-4" line
        // under EventLogger; three such lines show the request is retried.
        start(primaryUrl = "http://127.0.0.1:1/")
        var done = 0
        DeviceRepository.sendDeviceInfo { done++ }
        waitFor("retries") { org.robolectric.shadows.ShadowLog.getLogsForTag("EventLogger").count { it.msg.startsWith("u|af|-4") } >= 3 }
        assertEquals(0, done)
        AppHelper.markReported(app) // ends the loop
        // Gives the retry thread time to see the reported mark and stop before the next test
        // resets state.
        Thread.sleep(100)
    }

    @Test
    fun providerSyncsAnchorsRiseAndQidChangesReachListeners() {
        start()
        val udi = DeviceInfo.getUdi()
        val provider = object : DeviceRepository.DeviceConfig {
            override fun getUdi() = udi
            override fun getTimeout() = 5000L
            // This 2 reaches the sync request as is_pull.
            override fun getPullType() = 2
        }
        val synced = mutableListOf<Pair<Boolean, Map<String, String>>>()
        DeviceRepository.syncDevice { updated, ids -> synced.add(updated to ids) }
        // Once the start answer is in, the server has delivered the empty qid, so the q9 set next
        // arrives as a change through /device/details.
        waitFor("app start answered") { detectSaved() }

        server.setQid(udi, "q9")
        DeviceRepository.setProviderSync(provider)
        waitFor("sync") { server.sent("/v1/sync").size == 1 && synced.isNotEmpty() }
        val sync = server.sent("/v1/sync")[0]
        // is_change is 1 in this sync and 0 in the anchor syncs below, where the qid stays q9.
        assertEquals("1", sync["is_change"].asString)
        assertEquals("2", sync["is_pull"].asString)
        assertEquals(udi, server.sent("/device/details")[0]["udi"].asString)
        // the pending callback gets the new qid; a later one gets it at once
        assertEquals(true to mapOf("qid" to "q9", "udi" to udi), synced[0])
        assertEquals("q9", DeviceInfo.getQid())
        var now: Map<String, String>? = null
        DeviceRepository.syncDevice { _, ids -> now = ids }
        // There is no waitFor here: a callback registered after the ids are known is answered at
        // once.
        assertEquals("q9", now!!["qid"])
        // a listener set after the change is told the ids
        var replay: Pair<Boolean, Map<String, String>>? = null
        DeviceRepository.setListener { updated, ids -> replay = updated to ids }
        assertEquals(true to mapOf("qid" to "q9", "udi" to udi), replay)

        // Each updateAnchor sends its own sync: anchor carries the highest value so far (5 after
        // 5, then 3) and current_anchor the value just given.
        DeviceRepository.updateAnchor(5)
        DeviceRepository.updateAnchor(3)
        waitFor("anchor syncs") { server.sent("/v1/sync").size == 3 }
        val first = server.sent("/v1/sync")[1]
        val second = server.sent("/v1/sync")[2]
        assertEquals(listOf("0", "5", "5"), listOf(first["is_change"].asString, first["anchor"].asString, first["current_anchor"].asString))
        assertEquals(listOf("5", "3"), listOf(second["anchor"].asString, second["current_anchor"].asString))

        DeviceRepository.setProvider(provider)
        // setProvider triggers one more sync in the background, the fourth.
        waitFor("background sync") { server.sent("/v1/sync").size == 4 }
    }

    @Test
    fun uploadAndPullSendIdentifiersOnlyWhenForced() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "aid-7")
        start()
        DeviceRepository.uploadDevice()
        DeviceRepository.pullDeviceInfo(false)
        waitFor("info and pull") { server.sent("/v1/info").size == 1 && server.sent("/v1/pull").size == 1 }
        assertEquals("aid-7", server.sent("/v1/info")[0]["android_id"].asString)
        assertEquals("oaid-1", server.sent("/v1/info")[0]["oaid"].asString)
        // pullDeviceInfo(false) sends android_id as an empty string but still sends the OAID,
        // while uploadDevice sends both.
        assertEquals("", server.sent("/v1/pull")[0]["android_id"].asString)
        assertEquals("oaid-1", server.sent("/v1/pull")[0]["oaid"].asString)
    }
}
