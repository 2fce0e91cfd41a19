package configs

import com.ys.peaswalk.R
import com.zm.common.BaseApplication

/** The route of the first page HomeActivity shows. */
var APP_MAIN = "/app/index"

object Constants {
    var vip = false
    var IS_TOURIST = true
    var CHANNEL = ""
    var DYNC_REVIEW_STATE = false
    var IS_PASS_SPLASH = false
    var currentIsNormalPage = true

    // The VIP page's cover and its picture or video (an mp4 plays, anything else is shown as a picture)
    var videoName = "vip_cover"
    var coverImgUrl = "android.resource://com.ys.peaswalk/" + R.mipmap.vip_banner1
    var videoUrl = coverImgUrl

    fun isVip() = vip

    /** An address on the app's backend server. */
    fun backend(path: String) = BaseApplication.app.getString(R.string.backend_url) + path
}
