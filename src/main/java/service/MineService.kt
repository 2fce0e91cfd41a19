/*
 * Routed service that creates a temporary user: it posts the state and device udi to user/temp,
 * saves the returned token, then applies the user to the main repository.
 */
package service

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.ys.peaswalk.repository.MainRepository
import com.zm.common.BaseApplication
import configs.TokenHelper
import org.json.JSONObject
import selviria.device.DeviceInfo

@Route(path = "/mine/service")
class MineService : IMineService {
    override fun init(context: Context) {}

    override fun initUserTemp(state: Int): Boolean {
        val user = MainRepository.post("user/temp", JSONObject().put("state", state).put("udi", DeviceInfo.getUdi()))
            ?: return false
        // getString throws when the reply has no token, so nothing is saved or applied then.
        TokenHelper.saveToken(BaseApplication.app, user.getString("token"))
        MainRepository.applyUser(user)
        return true
    }
}
