/*
 * Acts as the app's entry screen: onCreate preloads splash and dress-list images through Glide,
 * and onCreateNew shows the user-agreement dialog, reports the launch and sets up the splash card.
 * When jumpToMain runs, the activity either keeps the stored token or asks the mine service for a
 * temporary user, retrying once, and then opens HomeActivity. The home route it stores in APP_MAIN
 * depends on the review flag. jumpPage writes global state in Constants and APP_MAIN before the
 * activity finishes. The lifecycle overrides at the end log and call FragmentManagerHelper after
 * state saving and stopping.
 */
package com.ys.peaswalk

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.PersistableBundle
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManagerHelper
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.alibaba.android.arouter.launcher.ARouter
import com.android.sdk.ent.EntConfig
import com.android.sdk.ent.SplashConfig
import com.android.sdk.ent.component.LBaseActivity
import com.android.sdk.ent.impl.BaseAgreementNavigator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.cm.module_cross_messing.mine.viewmodule.PayViewModel
import com.ys.peaswalk.repository.MainRepository
import com.zm.common.BaseApplication
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils

import component.DiscolorationTextView

import configs.APP_MAIN
import configs.Constants
import configs.H5
import configs.TokenHelper

import datareport.DataReporter
import datareport.ReportUtils

import enum_.AliveType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import service.IMineService

import utils.AliveHelper
import utils.ResUtils

class LauncherActivity : LBaseActivity() {
    /**
     * Created on first access, which is the dress-list request in onCreate. It is scoped to this
     * activity through ViewModelProviders.of(this), so the same instance and its LiveData survive
     * configuration changes.
     */
    private val payViewModel by lazy { ViewModelProviders.of(this).get(PayViewModel::class.java) }
    override fun jumpToMain() {
        // Only exceptions raised synchronously during this call fall back to jumpPage. Failures
        // inside the coroutine launched by judgeCacheToken are outside this try.
        try {
            judgeCacheToken(false)
        } catch (e: java.lang.Exception) {
            jumpPage()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // For an mp4 splash the video itself is not preloaded; its cover image is. Any other
        // splash URL is preloaded directly as an image. DiskCacheStrategy.DATA keeps the fetched
        // source bytes on disk.
        if (Constants.videoUrl.contains(".mp4")) {
            var options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
            Glide.with(applicationContext)
                .load(Constants.coverImgUrl)
                .apply(options).preload()
        } else {
            var options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA)
            Glide.with(applicationContext)
                .load(Constants.videoUrl)
                .apply(options).preload()
        }

        getPayViewModel().requestDressList()

        // Null or empty lists are ignored. Otherwise the image of every video under the first
        // level2 entry of the first two list items is preloaded into both Glide caches.
        getPayViewModel().getDressList().observe(this, Observer {
            if (it.isNullOrEmpty()) {
                return@Observer
            }
            var options = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

            if (it[0].level2.isNotEmpty() && it[0].level2[0].videos.isNotEmpty()){
                for (item in it[0].level2[0].videos) {

                    Glide.with(applicationContext)
                        .load(item.image_url)
                        .apply(options).preload()
                }
            }

            // The size check keeps index 1 valid. A one-item list preloads only the block above.
            if (it.size > 1 && it[1].level2.isNotEmpty() && it[1].level2[0].videos.isNotEmpty()){
                for (item in it[1].level2[0].videos) {
                    Glide.with(applicationContext)
                        .load(item.image_url)
                        .apply(options).preload()
                }
            }
        })
    }

    override fun onCreateNew(savedInstanceState: Bundle?) {
        showDialog()



        reportLaunch(intent)


        configSplash()
    }


    /**
     * The navigator is registered before the dialog is shown, so clicks on the two links can reach
     * AgreementNavigator.
     */
    private fun showDialog() {
        EntConfig.navigator(AgreementNavigator())
        val view = layoutInflater.inflate(ResUtils.getLayoutId(baseContext, "dialog_user_agreement_new"), null)
        val llRootView = view.findViewById<ConstraintLayout>(ResUtils.getId(baseContext, "root_view"))
        val tvPrivate =
            view.findViewById<DiscolorationTextView>(com.ys.peaswalk.R.id.tv_private_content)
        // The text combines the app name and the private_content string. The bracketed
        // user-agreement and privacy-policy titles are passed separately, with grey #666666 as the
        // last argument.
        tvPrivate.setContent(
            "欢迎来到" + getString(com.ys.peaswalk.R.string.app_name) + "！" + getString(
                com.ys.peaswalk.R.string.private_content
            ),
            "《用户协议》",
            "《隐私政策》",
            Color.parseColor("#666666")
        )
        EntConfig.dialogOuterCancel(true)
        EntConfig.show(llRootView) //展示dialog

    }

    private fun configSplash() {  ///设置闪屏
        val cardStyle = SplashConfig.CardStyle()
        cardStyle.progressDrawable(com.ys.peaswalk.R.drawable.progressbar_splash)
        SplashConfig.cardAnimateTime(500)
        SplashConfig.cardDrawable(cardStyle)
    }

    /**
     * With an empty token, the IO coroutine reports event state 2 on the first try and 3 on the
     * retry, then calls initUserTemp with that state. Success opens the home page on the main
     * thread. A first failure calls this method again with isRetry true, which re-checks the token
     * before trying again. A second failure only shows a toast, so the user stays on this screen.
     */
    private fun judgeCacheToken(isRetry: Boolean) {
        if (TokenHelper.getToken(BaseApplication.app).isEmpty()) {
            GlobalScope.launch(Dispatchers.IO) {
                var iMineService = KueRouter.service("/mine/service") as IMineService
                var state = if (isRetry) 3 else 2
                DataReporter.reportEvent("user", "a", state.toString())
                if (iMineService.initUserTemp(state)) {
                    launch(Dispatchers.Main) {
                        jumpPage()
                    }

                } else {
                    if (!isRetry) {
                        judgeCacheToken(true)
                    } else {
                        launch(Dispatchers.Main) {
                            Toast.makeText(
                                this@LauncherActivity,
                                "网络不稳定或异常，请重试~",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

            }
        } else {
            // With a cached token, the repository call is made and navigation happens at once,
            // without waiting on the network.
            MainRepository.getToken()  ///用户token
            jumpPage()
        }
    }

    private fun jumpPage() {
        LogUtils.debug("LAUNCHER", "jumpPage是否是审核版" + Constants.DYNC_REVIEW_STATE)
        ReportUtils.reportSplashEnd()
        Constants.IS_PASS_SPLASH = true
        // Both branches set APP_MAIN and derive currentIsNormalPage by comparing it with
        // "/app/index". The review branch stores "/sport_zy/zy_index", so the flag becomes false.
        // The normal branch makes it true. Either way, HomeActivity starts and this activity
        // finishes.
        if (Constants.DYNC_REVIEW_STATE) {
            ///审核
            APP_MAIN = "/sport_zy/zy_index" //进入首页
            Constants.currentIsNormalPage = (APP_MAIN == "/app/index")
            startActivity(Intent(this@LauncherActivity, HomeActivity::class.java))
            finish()
        } else {
            ///正常版
            APP_MAIN = "/app/index" //进入首页


            Constants.currentIsNormalPage = (APP_MAIN == "/app/index")
            startActivity(Intent(this@LauncherActivity, HomeActivity::class.java))
            finish()
        }
    }

    @JvmName("payViewModelOf") // the lazy property's getter has the name getPayViewModel
    private fun getPayViewModel(): PayViewModel {
        return payViewModel
    }

    /**
     * Runs from onCreateNew and again for each non-null new intent, so every launch marks the
     * alive type as LAUNCH before reporting the start.
     */
    private fun reportLaunch(intent: Intent) {

        AliveHelper.setAliveType(AliveType.LAUNCH)
        ReportUtils.reportStart(this)


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            reportLaunch(intent)
        }
    }

    /**
     * Both links open the same route; only the url and title extras differ.
     */
    class AgreementNavigator : BaseAgreementNavigator() {
        override fun onPrivacyPolicyClick() {
            ARouter.getInstance().build("/module_mine/index/secrets_hw")
                .withString("url", H5.PRIVACE_POLICY)
                .withString("title", "隐私政策")
                .navigation()
        }

        override fun onUserAgreementClick() {
            ARouter.getInstance().build("/module_mine/index/secrets_hw")
                .withString("url", H5.USER_AGREEMENT)
                .withString("title", "用户协议")
                .navigation()
        }
    }

    /**
     * These overrides call FragmentManagerHelper after the superclass call, once the framework has
     * finished its own save or stop.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtils.tag("1" + "BaseActivity").i("onSaveInstanceState")
        FragmentManagerHelper.noteStateNotSaved(getSupportFragmentManager())
    }

    override fun onStop() {
        super.onStop()
        LogUtils.tag("1" + "BaseActivity").i("onStop")
        FragmentManagerHelper.noteStateNotSaved(getSupportFragmentManager())
    }


    /**
     * This overload covers saves that also write a PersistableBundle and repeats the same
     * FragmentManagerHelper call.
     */
    override fun onSaveInstanceState(
        outState: Bundle?,
        outPersistentState: PersistableBundle?
    ) {
        super.onSaveInstanceState(outState, outPersistentState)
        FragmentManagerHelper.noteStateNotSaved(getSupportFragmentManager())
    }


}
