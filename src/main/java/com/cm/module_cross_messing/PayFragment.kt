/*
 * Shows a membership purchase screen: a cover image sized to the screen width, a looping
 * promotional video or a still picture, up to three price cards filled from PayViewModel, an
 * agreement line with tappable links, and a choice between two pay ways. The fields payType,
 * selectedType and vipType are the shared state. The vipTypeData observer stores vipType and picks
 * a starting pay way and card; clicks then change both through updatePayCheckBoxes and
 * selectComboType. The pay button turns the current pair into an order request. The order result
 * comes back through one of two LiveData observers, which start the pay SDK and, on success, mark
 * the user as VIP and leave the screen. Setup runs once, on first visibility: initData (player and
 * observers) runs before initView (click handlers).
 */
package com.cm.module_cross_messing

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import app.MyApp
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.cm.module_cross_messing.component.OrderDialog
import com.cm.module_cross_messing.component.PaySuccessDialog
import com.cm.module_cross_messing.core.data.VipTypeBean
import com.cm.module_cross_messing.mine.viewmodule.PayViewModel
import com.cm.module_cross_messing.mine.viewmodule.VipViewModel
import com.cm.module_cross_messing.tools.ClickUtils
import com.cm.pay.PayManager
import com.cm.pay.callback.PayCallback
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.gson.Gson
import com.youth.banner.adapter.BannerAdapter
import com.zm.common.BaseFragment
import com.zm.common.utils.ScreenUtils
import com.zm.common.utils.ToastUtils
import configs.Constants
import configs.FKUtils
import configs.H5
import datareport.DataReporter
import kotlinx.android.synthetic.main.fragment_vip.view.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import selviria.device.ContextHolder

/**
 * The class is reachable through this router path. source carries the Autowired tag for
 * route-argument injection.
 */
@Route(path = "/qmdr_mine/vip")
class PayFragment : BaseFragment() {

    /**
     * Passed as the second argument of every DataReporter event in this fragment, so all reports
     * carry the entry point; it stays 0 when nothing sets it.
     */
    @JvmField
    @Autowired
    var source: Int = 0

    /**
     * The pay button calls payWithOrder for 1 and payWithSign for any other value;
     * updatePayCheckBoxes checks the matching box.
     */
    var payType = 0 //0支付宝，1微信
    /**
     * Copied from the first combo's is_related_install by checkRelatedInstall; only the value 1
     * lets installed apps decide the starting pay way.
     */
    var relatedInstall = 0 //0不属于，1属于
    /**
     * Built only when the video URL contains .mp4 and left null otherwise, so every lifecycle hook
     * reaches it through safe calls.
     */
    var player: SimpleExoPlayer? = null
    /**
     * Assigned only inside the two payment-success callbacks, just before show(); lateinit means a
     * read before that throws.
     */
    lateinit var paySuccessDialog: PaySuccessDialog
    lateinit var orderDialog: OrderDialog
    /**
     * Null until the first non-null vipTypeData value arrives. Many reads end in !!, which throws
     * a NullPointerException while it is still null.
     */
    var vipType: VipTypeBean? = null
    /**
     * Index into vipType.combos of the highlighted card, 0 to 2. Only selectComboType writes it,
     * and the pay button reads it to pick the combo to buy.
     */
    var selectedType = 0

    /**
     * Scoped to this fragment, so order requests and their results live and die with this screen.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(PayViewModel::class.java)
    }

    /**
     * Scoped to the activity, so the vipStatus value posted after a successful payment is seen by
     * other fragments that share the same activity.
     */
    private val vipViewModel by lazy {
        ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vip, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The video view is made visible only once the player first reaches STATE_READY, so the
        // pause is skipped when playback never started or when the picture branch was used.
        if (requireView().video_view!!.visibility == View.VISIBLE) requireView().video_view.onPause()
        // Frees the player's decoders and cache readers. The field still points at the released
        // instance afterwards.
        player?.release()
    }


    /**
     * One-time setup for this fragment instance: it requests the cover image, then initData, then
     * initView.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        //加载首图
        Glide.with(ContextHolder.context)
            .load(Constants.coverImgUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide go on with its normal failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Scales the cover height so the image fills the screen width at its own
                    // aspect ratio, e.g. a 750x500 drawable on a 1080 px wide screen gives 500 *
                    // 1080 / 750 = 720 px. Multiplying before dividing keeps integer rounding to a
                    // single step.
                    val width = resource!!.intrinsicWidth
                    val coverHeight = resource.intrinsicHeight * ScreenUtils.getScreenWidth() / width
                    requireView().cover_bg.layoutParams.height = coverHeight
                    // Returning false still lets Glide put the drawable into cover_bg; the
                    // listener only adjusts the height first.
                    return false
                }
            }).into(requireView().cover_bg)

        initData()
        initView()
    }

    /**
     * Called when a fragment transaction hides or shows this fragment, as opposed to the
     * onPause/onResume lifecycle pair below.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            // Unlike onPause and onResume, this does not check the video view's visibility; it
            // acts whenever a player is attached, which is from initData on.
            requireView().video_view.player?.apply {
                if(isPlaying)
                    pause()
            }
        } else {
            requireView().video_view.player?.apply {
                if(!isPlaying)
                    play()
            }
        }
    }


    override fun onPause() {
        super.onPause()
        // The visibility test keeps the pause tied to a video that is actually on screen;
        // isPlaying avoids a redundant call.
        if (requireView().video_view!!.visibility == View.VISIBLE) requireView().video_view?.player?.apply {
            if (isPlaying) pause()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts playback after the fragment comes back to the foreground, but only once the
        // video view has been revealed by the READY listener.
        if (requireView().video_view!!.visibility == View.VISIBLE) requireView().video_view?.player?.apply {
            if (!isPlaying) play()
        }
    }

    /**
     * Both null and "" hide the label with GONE, so it takes no layout space. Any other text shows
     * it.
     */
    private fun showLabel(content: String?) {
        if (content == null || content.isEmpty()) {
            requireView().label.visibility = View.GONE
        } else {
            requireView().label.visibility = View.VISIBLE
            requireView().label.text = content
        }
    }

    /**
     * With isCheck true, it paints the current payType onto the two boxes: the chosen one is
     * checked and drawn in #FF333333, the other is unchecked and drawn in #FF999999. With isCheck
     * false, it first applies the rule that a first combo with a non-empty label1 is paid by
     * Alipay, then calls itself once with true.
     */
    private fun updatePayCheckBoxes(isCheck: Boolean) {
        if (isCheck) {
            if (payType == 0) {
                requireView().alipay.setTextColor(Color.parseColor("#FF333333"))
                requireView().wechat.setTextColor(Color.parseColor("#FF999999"))
                requireView().alipay.isChecked = true
                requireView().wechat.isChecked = false
            } else {
                requireView().alipay.setTextColor(Color.parseColor("#FF999999"))
                requireView().wechat.setTextColor(Color.parseColor("#FF333333"))
                requireView().wechat.isChecked = true
                requireView().alipay.isChecked = false
            }
        } else {
            if (selectedType == 0) {
                // Example: selectedType 0 with label1 "x" forces payType to 0 before the repaint.
                // With label1 "" or another card selected, the current payType is kept and just
                // repainted.
                if (vipType?.combos?.get(0)?.label1!!.isNotEmpty()) {
                    payType = 0
                    updatePayCheckBoxes(true)
                } else {
                    updatePayCheckBoxes(true)
                }
            } else {
                updatePayCheckBoxes(true)
            }
        }
    }

    /**
     * Runs each time combo data arrives. When the first combo is marked related-install, it
     * prefers Alipay if installed, then WeChat if installed, and otherwise falls back to the
     * server's default pay way. A flag other than 1 goes straight to the default.
     */
    private fun checkRelatedInstall() {
        relatedInstall =  vipType?.combos?.get(0)?.is_related_install!!
        if (relatedInstall == 1) {
            if (PayManager.isAliPayInstalled(requireContext())) {
                payType = 0
                updatePayCheckBoxes(true)
                selectComboType(0)
            } else {
                if (PayManager.isWxInstalled()) {
                    payType = 1
                    updatePayCheckBoxes(true)
                    // The code keeps a non-empty-label1 first combo paired only with Alipay, so
                    // choosing WeChat while that card is selected moves the selection to the
                    // second card.
                    if (selectedType == 0) {
                        if (vipType?.combos?.get(0)?.label1!!.isNotEmpty()) {
                            selectComboType(1)
                        } else {
                            selectComboType(0)
                        }
                    } else {
                        selectComboType(0)
                    }
                } else {
                    applyDefaultPayWay()
                }
            }
        } else {
            applyDefaultPayWay()
        }

    }

    /**
     * Records the chosen index, sets the pay button text from that combo's label2, gives the
     * chosen card the red border and the other two gray ones, and rebuilds the agreement line.
     * Only index 0 with a non-empty label1 gets two links; every other case gets one link.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun selectComboType(type: Int) {
        selectedType = type
        if (type == 0) {

            requireView().btn_pay_vip.text = vipType?.combos?.get(0)?.label2

            //价格方案选择器
            requireView().type1.background =
                requireContext().getDrawable(R.drawable.bg_corner6_red_border)
            requireView().type2.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)
            requireView().type3.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)

            //标签
            if (vipType?.combos?.size != null) {
                if (vipType?.combos?.size!! > 0) {
                    if (vipType?.combos?.get(0)?.label1!!.isNotEmpty()) {
                        val spanString = SpannableStringBuilder()
                        // The fixed prefix is followed by the combo's label3. Span offsets below
                        // count UTF-16 characters of this prefix, so editing the fixed text means
                        // recounting them.
                        spanString.append("同意并接受《自动续费协议》和《会员协议》，" + vipType?.combos?.get(0)?.label3)
                        // Characters 5 to 12, from the first 《 to its closing 》, form the
                        // AgreementSpan(0) link; the end index 13 is exclusive.
                        spanString.setSpan(
                            AgreementSpan(0),
                            5,
                            13,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        spanString.setSpan(
                            ForegroundColorSpan(Color.parseColor("#EF1BE3")), 5, 13,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        // Characters 14 to 19 cover the second bracketed title, from 《 to 》, and
                        // link with AgreementSpan(1).
                        spanString.setSpan(
                            AgreementSpan(1),
                            14,
                            20,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanString.setSpan(
                            ForegroundColorSpan(Color.parseColor("#EF1BE3")), 14, 20,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        requireView().tv_agreement_desc.text = spanString
                        // Without LinkMovementMethod the TextView does not pass taps to the
                        // ClickableSpan objects, so the links would not respond.
                        requireView().tv_agreement_desc.movementMethod = LinkMovementMethod.getInstance()

                    } else {
                        val spanString = SpannableStringBuilder()
                        // In this text the bracketed title runs from character 8 (《) to 13 (》),
                        // hence the span range 8 to 14 with an exclusive end.
                        spanString.append("开通会员代表接受《会员协议》")
                        spanString.setSpan(
                            AgreementSpan(1),
                            8,
                            14,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spanString.setSpan(
                            ForegroundColorSpan(Color.parseColor("#EF1BE3")), 8, 14,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        requireView().tv_agreement_desc.text = spanString
                        requireView().tv_agreement_desc.movementMethod = LinkMovementMethod.getInstance()
                    }

                }
            }
        } else if (type == 1) {
            //套餐选择按钮
            requireView().btn_pay_vip.text = vipType?.combos?.get(1)?.label2

            //价格方案选择器
            requireView().type1.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)
            requireView().type2.background =
                requireContext().getDrawable(R.drawable.bg_corner6_red_border)
            requireView().type3.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)

            //标签
            val spanString = SpannableStringBuilder()
            spanString.append("开通会员代表接受《会员协议》")
            spanString.setSpan(
                AgreementSpan(1), 8, 14,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanString.setSpan(
                ForegroundColorSpan(Color.parseColor("#EF1BE3")), 8, 14,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            requireView().tv_agreement_desc.text = spanString
            requireView().tv_agreement_desc.movementMethod = LinkMovementMethod.getInstance()

        } else {
            //套餐选择按钮
            requireView().btn_pay_vip.text = vipType?.combos?.get(2)?.label2

            //价格方案选择器
            requireView().type1.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)
            requireView().type2.background =
                requireContext().getDrawable(R.drawable.bg_corner6_gray_border)
            requireView().type3.background =
                requireContext().getDrawable(R.drawable.bg_corner6_red_border)

            //标签
            val spanString = SpannableStringBuilder()
            spanString.append("开通会员代表接受《会员协议》")
            spanString.setSpan(
                AgreementSpan(1),
                8,
                14,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spanString.setSpan(
                ForegroundColorSpan(Color.parseColor("#EF1BE3")),
                8,
                14,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            requireView().tv_agreement_desc.text = spanString
            requireView().tv_agreement_desc.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Reads the first combo's default_pay_way. For 1 it selects WeChat and, following the same
     * trial rule, picks card 1 when card 0 is selected and has a label1, otherwise card 0. Any
     * other value is treated as Alipay with card 0. The card is chosen first, then the boxes are
     * repainted.
     */
    fun applyDefaultPayWay() {
        payType = vipType?.combos?.get(0)?.default_pay_way!!
        if (payType == 1) {
            if (selectedType == 0) {
                if (vipType?.combos?.get(0)?.label1!!.isNotEmpty()) {
                    selectComboType(1)
                } else {
                    selectComboType(0)
                }
            } else {
                // A previously selected card 1 or 2 is reset to card 0 here.
                selectComboType(0)
            }
            updatePayCheckBoxes(true)
        } else {
            // Normalises any value other than 1, such as 2, to 0.
            payType = 0;
            selectComboType(0)
            updatePayCheckBoxes(true)
        }
    }

    /**
     * Drops a ".00" fraction: "19.00" becomes "19", while "19.90" stays "19.90". The value must
     * contain a dot; "19" splits into one element, and index 1 throws IndexOutOfBoundsException.
     */
    fun formatPrice(value: String): String {
        return if (value.split(".")[1] == "00") {
            value.split(".")[0]
        } else {
            value
        }
    }

    /**
     * Requests an Alipay order with the second argument fixed to true and sends no report. A null
     * comboId makes it a no-op.
     */
    fun startSignPay(
        comboId: Int?,
        isDiscount: Boolean?,
        signGoodsId: Int = 0
    ) {
        if (comboId != null) {
            viewModel.aliPayOrder(
                comboId,
                true,
                signGoodsId
            )
        }
    }

    /**
     * Reports the pay attempt with way "1" and the tourist flag ("0" for tourists), then requests
     * an Alipay order. The answer arrives through the vipInfoData observer in initData.
     */
    private fun payWithSign(
        name: String?,
        comboId: Int?,
        isDiscount: Boolean?,
        signGoodsId: Int = 0
    ) {
        DataReporter.report("d_sf", source.toString(), "1", if (Constants.IS_TOURIST) "0" else "1")
        if (comboId != null) {
            // A true isDiscount (the combo has a label1) sends true plus the signing goods id.
            // false or null sends false and leaves signGoodsId to the view model's own default.
            if (isDiscount != null && isDiscount == true) {
                viewModel.aliPayOrder(comboId, true, signGoodsId)
            } else {
                viewModel.aliPayOrder(comboId, false)
            }
        }
    }

    /**
     * Reports the attempt with way "2", then requests a WeChat order whose answer arrives through
     * the wxVipInfoData observer. name must be non-null here, because of the !!.
     */
    private fun payWithOrder(name: String?, comboId: Int?) {
        DataReporter.report("d_sf", source.toString(), "2", if (Constants.IS_TOURIST) "0" else "1")
        if (comboId != null) {
            viewModel.wxPayOrder(comboId, name!!)
        }
    }

    /**
     * Wires the banner, the back button, the three cards, the pay button, the strike-through
     * prices, the consent checkbox and the two pay-way rows. It must run after onCreateView,
     * because every view is reached through requireView().
     */
    private fun initView() {
        //初始化轮播图
        requireView().banner.run {
            // Registers the banner with this fragment's lifecycle and feeds it three bundled
            // drawables through ImageAdapter.
            addBannerLifecycleObserver(
                this@PayFragment
            )
                .setAdapter(
                    ImageAdapter(
                        listOf(
                            R.mipmap.vip_banner1,
                            R.mipmap.vip_banner2,
                            R.mipmap.vip_banner3
                        )
                    )
                )
        }
        //处理快速点击
        ClickUtils.preventFastClick(requireView().btn_pay_vip)
        // Reports the close before routing back, so the event is sent while the fragment is still
        // attached.
        requireView().ic_back.setOnClickListener {
            DataReporter.report("c_c", "$source")
            router.back()
        }
        // selectComboType runs first so that selectedType is already updated when
        // updatePayCheckBoxes(false) applies the trial rule.
        requireView().type1.setOnClickListener {
            selectComboType(0)
            DataReporter.report("sel_c", "$source", "", vipType?.combos?.get(0)?.name!!)
            updatePayCheckBoxes(false)
        }
        requireView().type2.setOnClickListener {
            selectComboType(1)
            DataReporter.report("sel_c", "$source", "", vipType?.combos?.get(1)?.name!!)
            updatePayCheckBoxes(false)
        }
        requireView().type3.setOnClickListener {
            selectComboType(2)
            DataReporter.report("sel_c", "$source", "", vipType?.combos?.get(2)?.name!!)
            updatePayCheckBoxes(false)
        }
        // Reports the tap, then requires the consent box to be checked. With flag 2 on, tourists
        // are sent to phone login instead of paying. With it off, tourists and members alike take
        // the same pay path as logged-in users below.
        requireView().btn_pay_vip.setOnClickListener {
            //埋点
            DataReporter.report("but_c", "$source", if (payType==0) "1" else "2", vipType?.combos?.get(selectedType)?.name!!, if (Constants.IS_TOURIST) "0" else "1", Constants.CHANNEL)
            if (requireView().checkbox.isChecked) {
                if (FKUtils.getFKValue(2)) {
                    //判断是否游客
                    if (Constants.IS_TOURIST) {
                        router.push(
                            "/qmdr_mine/phonelogin",
                            mapOf(
                                "source" to 1
                            )
                        )
                    } else {
                        //签约代扣ID
                        val signGoodsId =
                            vipType?.combos?.get(selectedType)?.sign_goods_id
                                ?: 0
                        // Pay way 1 orders through WeChat only when the app is installed;
                        // otherwise it shows a toast and reports the failure code "wx-1".
                        if (payType == 1) {
                            //微信下单
                            if (PayManager.isWxInstalled()) {
                                payWithOrder(
                                    vipType?.combos?.get(selectedType)?.name,
                                    vipType?.combos?.get(selectedType)?.id
                                )
                            } else {
                                ToastUtils.toast("未安装微信~")
                                DataReporter.report("p_f", "$source", "2", "wx-1")
                            }
                        } else {
                            //支付宝签约
                            payWithSign(
                                vipType?.combos?.get(selectedType)?.name,
                                vipType?.combos?.get(selectedType)?.id,
                                vipType?.combos?.get(selectedType)
                                    ?.label1?.isNotEmpty(),
                                signGoodsId
                            )
                        }
                    }
                } else {
                    //签约代扣ID
                    val signGoodsId =
                        vipType?.combos?.get(selectedType)?.sign_goods_id
                            ?: 0
                    // Same steps as the logged-in branch above, reached when flag 2 is off.
                    if (payType == 1) {
                        //微信下单
                        if (PayManager.isWxInstalled()) {
                            payWithOrder(
                                vipType?.combos?.get(selectedType)?.name,
                                vipType?.combos?.get(selectedType)?.id
                            )
                        } else {
                            ToastUtils.toast("未安装微信~")
                            DataReporter.report("p_f", "$source", "2", "wx-1")
                        }
                    } else {
                        //支付宝签约
                        payWithSign(
                            vipType?.combos?.get(selectedType)?.name,
                            vipType?.combos?.get(selectedType)?.id,
                            vipType?.combos?.get(selectedType)
                                ?.label1?.isNotEmpty(),
                            signGoodsId
                        )
                    }
                }
            } else {
                //这里提示请同意协议
                ToastUtils.toast("请阅读并勾选同意此协议")
            }
        }

        // Assigning flags replaces all existing paint flags with strike-through plus anti-alias,
        // so the original prices show crossed out.
        requireView().price1.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
        requireView().price2.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
        requireView().price3.paint.flags = (Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)

        //根据开关决定是否展示协议勾选框
        val isOpen = FKUtils.getFKCheckValue(0)
        DataReporter.report("s", "$source", if (isOpen) "0" else "1", Constants.videoName)
        if (isOpen) {
            requireView().checkbox.visibility = View.VISIBLE
            requireView().checkbox.isChecked = false
        } else {
            requireView().checkbox.visibility = View.GONE
            requireView().checkbox.isChecked = true
        }

        // Tapping the already-selected way only reports the tap and skips the repaint.
        requireView().alipay_bg.setOnClickListener {
            //埋点
            DataReporter.report("sel_ff", "$source", "1")
            if (payType == 0) {
                return@setOnClickListener
            }
            payType = 0
            updatePayCheckBoxes(true)
        }
        // Switching to WeChat while a first combo with a label1 is selected moves the selection to
        // card 1, keeping that combo paired with Alipay.
        requireView().wechat_bg.setOnClickListener {
            //埋点
            DataReporter.report("sel_ff", "$source", "2")
            if (payType == 1) {
                return@setOnClickListener
            }
            payType = 1
            updatePayCheckBoxes(true)
            if (selectedType == 0)
                if (vipType?.combos?.get(0)?.label1!!.isNotEmpty()) {
                    selectComboType(1)
                }
        }
    }

    /**
     * Starts the promotional media and subscribes to the three view-model streams. A URL
     * containing ".mp4" is played through ExoPlayer. Any other URL is loaded as a still image into
     * picture, and the cover is hidden at once.
     */
    private fun initData() {
        if (Constants.videoUrl.contains(".mp4")) {
            // Decoder fallback lets the player try another decoder when the first one fails to
            // initialise.
            player = SimpleExoPlayer.Builder(
                requireContext(),
                DefaultRenderersFactory(requireContext()).setEnableDecoderFallback(true)
            )
                .build()
            requireView().video_view.player = player
            player?.apply {
                // Reads through the application's cache data source factory, which must already be
                // non-null or the !! throws.
                setMediaSource(
                    ProgressiveMediaSource
                        .Factory(MyApp.cacheDataSourceFactory!!)
                        .createMediaSource(
                            MediaItem.fromUri(Constants.videoUrl)
                        )
                )
                prepare()
                // Playback starts on its own once prepared, and REPEAT_MODE_ONE loops the single
                // clip.
                setPlayWhenReady(true)
                repeatMode = Player.REPEAT_MODE_ONE
                addListener(object : Player.EventListener {
                    // Can fire more than once, because ExoPlayer calls it on every change of
                    // playWhenReady or state. Each READY fades cover_bg out over 500 ms and
                    // reveals the video underneath; the cover is set to GONE only when the fade
                    // ends.
                    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                        if (playbackState == Player.STATE_READY) {
                            val animation = AlphaAnimation(1f, 0f)
                            animation.duration = 500L
                            animation.setAnimationListener(object : Animation.AnimationListener {
                                override fun onAnimationStart(animation: Animation?) {

                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    requireView().cover_bg.visibility = View.GONE
                                }

                                override fun onAnimationRepeat(animation: Animation?) {

                                }
                            })
                            requireView().cover_bg.startAnimation(animation)
                            requireView().video_view.visibility = View.VISIBLE
                        }
                    }

                    override fun onPlayerError(error: ExoPlaybackException) {
                        // On any playback error, switches the same player to the bundled raw
                        // video.
                        playRawVideo()
                    }
                })
            }
        } else {
            requireView().cover_bg.visibility = View.GONE
            requireView().picture.visibility = View.VISIBLE
            Glide.with(requireActivity()).load(Constants.videoUrl)
                .into(requireView().picture)
        }

        // The request is fired before observing. The observers use the fragment as lifecycle
        // owner, so they are removed when the fragment is destroyed.
        viewModel.loadVipType()
        viewModel.vipTypeData.observe(this, Observer {
            if (it != null) {
                // vipType must be stored before checkRelatedInstall, because that method and
                // everything it calls read combos from the field.
                vipType = it
                checkRelatedInstall()

                // Card visibility follows the combo count: 0 hides all three cards, 1 shows one, 2
                // shows two, and 3 or more show three, so any combo past the third is never
                // displayed.
                if (it.combos.isEmpty()) {
                    requireView().type1.visibility = View.GONE
                    requireView().type2.visibility = View.GONE
                    requireView().type3.visibility = View.GONE
                } else if (it.combos.size == 1) {
                    requireView().type1.visibility = View.VISIBLE
                    requireView().name1.text = it.combos[0].name
                    requireView().money1.text = formatPrice(it.combos[0].real_price)
                    requireView().price1.text = it.combos[0].price
                    requireView().unit1.text = it.combos[0].unit
                    requireView().type2.visibility = View.GONE
                    requireView().type3.visibility = View.GONE
                } else if (it.combos.size == 2) {
                    requireView().type1.visibility = View.VISIBLE
                    requireView().type2.visibility = View.VISIBLE
                    requireView().type3.visibility = View.GONE
                    showLabel(it.combos[0].label1)
                    requireView().money1.text = formatPrice(it.combos[0].real_price)
                    requireView().price1.text = it.combos[0].price
                    requireView().unit1.text = it.combos[0].unit
                    requireView().name2.text = it.combos[1].name
                    requireView().money2.text = formatPrice(it.combos[1].real_price)
                    requireView().price2.text = it.combos[1].price
                    requireView().unit2.text = it.combos[1].unit
                } else if (it.combos.size > 2) {
                    requireView().type1.visibility = View.VISIBLE
                    requireView().type2.visibility = View.VISIBLE
                    requireView().type3.visibility = View.VISIBLE
                    requireView().name1.text = it.combos[0].name
                    requireView().money1.text = formatPrice(it.combos[0].real_price)
                    requireView().price1.text = it.combos[0].price
                    requireView().unit1.text = it.combos[0].unit
                    requireView().name2.text = it.combos[1].name
                    requireView().money2.text = formatPrice(it.combos[1].real_price)
                    requireView().price2.text = it.combos[1].price
                    requireView().unit2.text = it.combos[1].unit
                    requireView().name3.text = it.combos[2].name
                    requireView().money3.text = formatPrice(it.combos[2].real_price)
                    requireView().price3.text = it.combos[2].price
                    requireView().unit3.text = it.combos[2].unit
                }

                // When the first combo has a label1, its crossed-out price turns INVISIBLE,
                // keeping its space, and the tip switches to the trial wording. Both tips quote
                // real_price as received, without formatPrice.
                if (it.combos.isNotEmpty()) {
                    requireView().btn_pay_vip.text = it.combos[0].label2
                    showLabel(it.combos[0].label1)
                    if (it.combos[0].label1.isNotEmpty()) {
                        requireView().price1.visibility = View.INVISIBLE
                        requireView().vip_tip.text = "VIP会员试用仅需" + it.combos[0].real_price + "元"
                    } else {
                        requireView().price1.visibility = View.VISIBLE
                        requireView().vip_tip.text = "VIP会员仅需" + it.combos[0].real_price + "元"
                    }
                }
            } else {
                // A null value hides all three cards and leaves vipType as it was.
                requireView().type1.visibility = View.GONE
                requireView().type2.visibility = View.GONE
                requireView().type3.visibility = View.GONE
            }
        })
        viewModel.vipInfoData.observe(this, Observer {
            if (it != null) {
                // Status 0 means the server returned a signed order string, which is handed to the
                // Alipay SDK. Any other status shows the server's msg.
                if (it.status == 0) {
                    PayManager.aliPay(
                        it.sign,
                        requireActivity(),
                        object : PayCallback {
                            override fun onResult(
                                code: Int,
                                resultStatus: String,
                                message: String,
                                memo: String
                            ) {
                                // Code 0 is success. The user is marked VIP in Constants and in
                                // ManFragment, and the shared vipStatus is posted; postValue works
                                // from any thread. The dialog and the back navigation are
                                // dispatched to the main thread.
                                if (code == 0) {
                                    DataReporter.report("p_s", "$source", "1")
                                    Constants.vip = true
                                    //更新会员状态
                                    ManFragment.updateVipState(true)
                                    vipViewModel.vipStatus.postValue(true)
                                    GlobalScope.launch(Dispatchers.Main) {
                                        paySuccessDialog =
                                            PaySuccessDialog(requireActivity())
                                        paySuccessDialog.setData(it)
                                        paySuccessDialog.show()
                                        router.back()
                                    }
                                } else {
                                    // A failure is reported with the SDK's status, message and
                                    // memo, and the sign string goes to reportPayFail so the
                                    // server can match the order.
                                    DataReporter.report("p_f", "$source", "1", resultStatus, message, memo)
                                    viewModel.reportPayFail(it.sign, resultStatus, "$message,$memo")
                                    ToastUtils.toast("支付失败")
                                }
                            }
                        })
                } else {
                    ToastUtils.toast(it.msg)
                }
            }
        })

        viewModel.wxVipInfoData.observe(this, Observer {
            if (it != null) {
                if (it.status == 0) {
                    // The whole response object is serialised to JSON for PayManager.wxPay, and
                    // the same JSON is sent with a failure report.
                    val json = Gson().toJson(it)
                    PayManager.wxPay(json, object : PayCallback {
                        override fun onResult(
                            code: Int,
                            resultStatus: String,
                            message: String,
                            memo: String
                        ) {
                            // Same success path as the Alipay observer, but the dialog is filled
                            // through setWXData.
                            if (code == 0) {
                                DataReporter.report("p_s", "$source", "2")
                                Constants.vip = true
                                //更新会员状态
                                ManFragment.updateVipState(true)
                                vipViewModel.vipStatus.postValue(true)
                                GlobalScope.launch(Dispatchers.Main) {
                                    paySuccessDialog =
                                        PaySuccessDialog(requireActivity())
                                    paySuccessDialog.setWXData(it)
                                    paySuccessDialog.show()
                                    router.back()
                                }
                            } else {
                                // The WeChat failure report carries status and message only; no
                                // memo is passed.
                                DataReporter.report("p_f", "$source", "2", resultStatus, message)
                                viewModel.reportPayFail(
                                    Gson().toJson(it),
                                    resultStatus,
                                    message
                                )
                                ToastUtils.toast("支付失败")
                            }
                        }
                    })
                } else {
                    ToastUtils.toast(it.msg)
                }
            }
        })
    }

    //播放本地视频
    private fun playRawVideo() {
        // Reports the fallback, then swaps the player's item for the app's raw video through a
        // rawresource URI. playWhenReady and the repeat mode set in initData still hold, so it
        // starts and loops once prepared.
        DataReporter.report("s_plf", "$source", Constants.videoName)
        player?.apply {
            setMediaItem(MediaItem.fromUri(Uri.parse("rawresource:///" + R.raw.video)))
            prepare()
        }
    }


    /**
     * Banner adapter over drawable resource ids; each page is a full-size, center-cropped
     * ImageView built in code, with no layout inflation.
     */
    class ImageAdapter(resIds: List<Int>) :
        BannerAdapter<Int, ImageAdapter.BannerViewHolder>(resIds) {
        inner class BannerViewHolder(var imageView: ImageView) : RecyclerView.ViewHolder(imageView)

        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            val imageView = ImageView(parent.context)
            val params = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.layoutParams = params
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            return BannerViewHolder(imageView)
        }

        override fun onBindView(
            holder: BannerViewHolder?,
            data: Int?,
            position: Int,
            size: Int
        ) {
            // A null id or holder leaves the page unchanged.
            data?.let {
                holder?.imageView?.setImageResource(it)
            }
        }

    }

    /**
     * Inner so that it can read source and router. Type 0 opens the auto-renewal agreement page,
     * and any other value opens the value-added agreement page, both through the same route with a
     * url extra.
     */
    inner class AgreementSpan(var type: Int) : ClickableSpan() {

        override fun onClick(widget: View) {
            if (type == 0) {
                DataReporter.report("ag_c", "$source")
                router.push(
                    "/qmdr_mine/secret",
                    mapOf(
                        "url" to H5.AUTO_RENEWAL
                    )
                )
            } else {
                DataReporter.report("ag_hc", "$source")
                router.push(
                    "/qmdr_mine/secret",
                    mapOf(
                        "url" to H5.VALUE_ADDED
                    )
                )
            }
        }

        /**
         * Keeps ClickableSpan's default drawing but removes its underline.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = false
        }

    }

}
