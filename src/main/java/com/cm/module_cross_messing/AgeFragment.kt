/*
 * Shows a photo taken from a routed file path and lets the user pick an age template from a
 * horizontal list. Picking one sends the path and chosen age to CameraApi.process, and a
 * successful bitmap replaces the preview. previewBitmap holds the original, resultBitmap the
 * processed image (null means nothing to save), and clickable locks most actions after a failed
 * run until retry. onFragmentFirstVisible must fill the list, then build views, then attach
 * listeners, because the listeners use the lateinit adapter and dialog made in initView.
 */
package com.cm.module_cross_messing

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cm.module_cross_messing.api.CameraApi
import com.cm.module_cross_messing.api.file.FileCleaner
import com.cm.module_cross_messing.component.TipsDialog
import com.cm.module_cross_messing.tools.ImageEngineProvider
import com.cm.module_cross_messing.tools.ImageSaver
import com.cm.module_cross_messing.tools.ProgressHelper
import com.cm.module_cross_messing.view.CircleImageView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.zm.common.BaseFragment
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils
import com.zm.common.utils.ToastUtils

import configs.Constants
import configs.FKUtils

import datareport.DataReporter

/**
 * path, type and is_try are marked Autowired so they can be filled from the extras passed with
 * this route.
 */
@Route(path = "/qmdr_mine/age")
class AgeFragment : BaseFragment() {

    /**
     * type is compared with these: typeOld picks the older text, typeYoung reverses the list, and
     * any other value, such as the default -1, keeps ascending order but shows the younger text.
     */
    val typeOld = 1
    val typeYoung = 2
    var ages = mutableListOf<AgeInfo>()
    /**
     * Set only by an item click; startProcessing passes its age, or 0 when still null.
     */
    private var selectedAge: AgeInfo? = null
    var previewBitmap: Bitmap? = null
    /**
     * Non-null means a result exists: back opens the tips dialog instead of leaving, and
     * saveResult saves it instead of showing a toast.
     */
    private var resultBitmap: Bitmap? = null

    /**
     * Replaced by the compressed path of a newly picked picture, so later runs process that
     * picture.
     */
    @Autowired
    @JvmField
    var path = ""

    @Autowired
    @JvmField
    var type = -1

    @Autowired
    @JvmField
    var is_try: Boolean = false

    lateinit var ageAdapter: AgeAdapter

    private lateinit var tipsDialog: TipsDialog

    /**
     * Cleared by either failure branch; save, download, template, original and revoke clicks
     * return early until the retry button sets it back.
     */
    var clickable = true;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_age, container, false);
    }

    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.report("md_ma", "s")
        initAgeList()
        initView()
        initListeners()
    }

    private fun initView() {
        // decodeFile gives null for an unreadable path, and the views then show no image.
        previewBitmap = BitmapFactory.decodeFile(path)
        requireView().findViewById<TextView>(R.id.tv_change_desc)
            .setText(if (typeOld == type) "变老" else "变年轻")
        requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(previewBitmap)
        requireView().findViewById<ImageView>(R.id.iv_wait_change).setImageBitmap(previewBitmap)
        requireView().findViewById<CircleImageView>(R.id.iv_origin).setImageBitmap(previewBitmap)
        ageAdapter = AgeAdapter(R.layout.item_age)
        requireView().findViewById<RecyclerView>(R.id.rv_age_list).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = this@AgeFragment.ageAdapter
        }
        // Reverses in place, so for younger mode the list runs 80, 70 … 10.
        if (typeYoung == type) {
            ages.reverse()
        }
        ageAdapter.setNewData(ages)
        // 初始化Dialog
        tipsDialog = TipsDialog(requireActivity())
    }

    /**
     * Single-image picker with compression on; requestCode is only handed to the listener, which
     * keeps it but does not use it.
     */
    private fun openGallery(requestCode: Int) {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .imageEngine(ImageEngineProvider.getImageEngine())
            .selectionMode(PictureConfig.SINGLE)
            .isSingleDirectReturn(false)
            .isCompress(true)
            .isWeChatStyle(true)
            .forResult(requestCode, GalleryResultListener(requestCode))
    }

    /**
     * The loading overlay stays visible until one of the callbacks hides it.
     */
    private fun startProcessing() {
        requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility =
            View.VISIBLE
        FileCleaner.clear(path)
        DataReporter.report("md_ma", "ma")
        CameraApi.process(path, selectedAge?.age ?: 0, object : CameraApi.ProcessCallback {
            // Failure path: hides loading, shows the error panel, restores the original image and
            // locks actions via clickable.
            override fun onError(action: Int, t: Throwable?) {
                t?.printStackTrace()
                clickable = false
                DataReporter.report("md_ma", "ma_f", "", t?.message.toString())
                requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility =
                    View.GONE
                // 展示错误页面
                requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility =
                    View.VISIBLE
                requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(previewBitmap)
                ProgressHelper.hide()
            }

            override fun onResult(action: Int, errorCode: Int, resultBitmap: Bitmap?) {
                requireView().findViewById<RelativeLayout>(R.id.rel_loading_anim).visibility =
                    View.GONE
                // Only errorCode 0 counts as success; storing the bitmap here is what enables
                // saving and the back dialog.
                if (errorCode == 0) {
                    DataReporter.report("md_ma", "ma_s")
                    this@AgeFragment.resultBitmap = resultBitmap
                    requireView().findViewById<ImageView>(R.id.iv_result)
                        .setImageBitmap(resultBitmap)
                } else {
                    // Any non-zero code is treated like onError, and the code itself is reported.
                    clickable = false
                    // 展示错误页面
                    requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility =
                        View.VISIBLE
                    // 展示原图
                    requireView().findViewById<ImageView>(R.id.iv_result)
                        .setImageBitmap(previewBitmap)

                    DataReporter.report("md_ma", "ma_f", "$errorCode")
                }
                ProgressHelper.hide()
            }
        })
    }

    /**
     * Eight templates, 10 to 80 in steps of 10, each paired with its thumbnail resource.
     */
    private fun initAgeList() {
        ages.add(AgeInfo(R.mipmap.img_age10, 10))
        ages.add(AgeInfo(R.mipmap.img_age20, 20))
        ages.add(AgeInfo(R.mipmap.img_age30, 30))
        ages.add(AgeInfo(R.mipmap.img_age40, 40))
        ages.add(AgeInfo(R.mipmap.img_age50, 50))
        ages.add(AgeInfo(R.mipmap.img_age60, 60))
        ages.add(AgeInfo(R.mipmap.img_age70, 70))
        ages.add(AgeInfo(R.mipmap.img_age80, 80))
    }

    private fun initListeners() {
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            DataReporter.report("md_ma", "c", "4")
            // A pending result triggers the dialog so its choice decides whether to save first.
            if (resultBitmap != null) {
                tipsDialog.show()
                DataReporter.report("md_ma", "tip_s")
            } else {
                router.back()
            }
        }
        // Save and download run the same action and report the same event.
        requireView().findViewById<ImageView>(R.id.iv_save).setOnClickListener {
            if (!clickable) {
                return@setOnClickListener
            }
            saveResult()
            DataReporter.report("md_ma", "c", "1")
        }
        requireView().findViewById<ImageView>(R.id.iv_download).setOnClickListener {
            if (!clickable) {
                return@setOnClickListener
            }
            saveResult()
            DataReporter.report("md_ma", "c", "1")
        }
        requireView().findViewById<ImageView>(R.id.btn_back_home).setOnClickListener {
            router.back()
            DataReporter.report("md_ma", "c", "2")
        }
        // The tapped item is stored and highlighted before the access check, so a non-VIP user
        // sent to the VIP page (source 4) keeps the highlight without a result.
        ageAdapter.setOnItemClickListener { adapter, view, position ->
            if (!clickable) {
                return@setOnItemClickListener
            }
            selectedAge = ageAdapter.getItem(position)
            ageAdapter.selectPosition(position)
            DataReporter.report("md_ma", "c", "3")
            // When getFKTry(3) is true, processing starts without checking VIP status.
            if (FKUtils.getFKTry(3)) {
                startProcessing()
            } else if (!Constants.isVip()) {
                KueRouter.push("/qmdr_mine/vip", mapOf("source" to 4))
            } else {
                startProcessing()
            }
        }
        // Back to the original: clears the highlight and result, so back leaves directly and save
        // shows the toast.
        requireView().findViewById<CircleImageView>(R.id.iv_origin).setOnClickListener {
            if (!clickable) {
                return@setOnClickListener
            }
            DataReporter.report("md_ma", "c", "5")
            requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(previewBitmap)
            ageAdapter.selectPosition(-1)
            resultBitmap = null
        }
        // Same effect as tapping the original thumbnail, reported as event 6.
        requireView().findViewById<ImageView>(R.id.icon_revoke).setOnClickListener {
            if (!clickable) {
                return@setOnClickListener
            }
            DataReporter.report("md_ma", "c", "6")
            requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(previewBitmap)
            resultBitmap = null
            ageAdapter.selectPosition(-1)
        }
        // Unlocks actions, hides the error panel and picks a new photo; the listener then
        // reprocesses it with the previously selected age.
        requireView().findViewById<TextView>(R.id.btn_retry_verify).setOnClickListener {
            clickable = true
            requireView().findViewById<LinearLayout>(R.id.ll_person_error).visibility = View.GONE
            openGallery(1000)
        }

        // action 1 saves, 0 leaves the page, 2 only reports; any other value does nothing.
        tipsDialog.setOnDismissListener {
            if (tipsDialog.action == 1) {
                saveResult()
                DataReporter.report("md_ma", "tip_c", "2")
            } else if (tipsDialog.action == 0) {
                DataReporter.report("md_ma", "tip_c", "1")
                router.back()
            } else if (tipsDialog.action == 2) {
                DataReporter.report("md_ma", "tip_c", "3")
            }
        }
    }

    /**
     * Writes the bitmap first, then opens the save page with ImageSaver.fileName(), pageSource 2
     * and the is_try flag.
     */
    private fun saveResult() {
        resultBitmap?.let {
            ImageSaver.saveBitmap(it, requireContext())
            router.push(
                "/qmdr_mine/save_img",
                mapOf("fileName" to ImageSaver.fileName(), "pageSource" to 2, "is_try" to is_try)
            )
        } ?: run {
            // Reached when no processed result exists, such as after revoking.
            ToastUtils.toast("请选择不同的年龄模板")
        }
    }

    /**
     * Tracks one highlighted row by index; -1 means none is highlighted.
     */
    class AgeAdapter(layoutResId: Int) : BaseQuickAdapter<AgeInfo, BaseViewHolder>(layoutResId) {

        var selectedPosition = -1

        /**
         * Label is the age plus the suffix, e.g. 30 gives "30岁"; bg_select shows only on the row
         * whose position matches selectedPosition.
         */
        override fun convert(helper: BaseViewHolder, item: AgeInfo) {
            helper.getView<ImageView>(R.id.img_age).setImageResource(item.imgRes)
            helper.setText(R.id.tv_change_age, item.age.toString() + "岁")
            helper.getView<View>(R.id.bg_select).visibility =
                if (helper.adapterPosition == selectedPosition) View.VISIBLE else View.GONE
        }

        /**
         * Rebinds every row, so the old highlight disappears and the new one appears in one pass.
         */
        fun selectPosition(position: Int) {
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    /**
     * imgRes is a drawable resource id shown as the template thumbnail; age is the value sent for
     * processing.
     */
    data class AgeInfo(val imgRes: Int, val age: Int)

    /**
     * Inner so it can update the fragment's path, bitmaps and views.
     */
    private inner class GalleryResultListener(var requestCode: Int) :
        OnResultCallbackListener<LocalMedia> {

        @SuppressLint("LogNotTimber")
        override fun onResult(result: List<LocalMedia>) {
            // An empty result does nothing; only the first item is used, matching single selection
            // mode.
            if (result.size > 0) {
                val pic = result[0]
                // compressPath is used because the picker was opened with compression enabled.
                path = pic.compressPath
                LogUtils.tag("Path").d(path)
                previewBitmap = BitmapFactory.decodeFile(path)
                requireView().findViewById<ImageView>(R.id.iv_result).setImageBitmap(previewBitmap)
                requireView().findViewById<ImageView>(R.id.iv_wait_change)
                    .setImageBitmap(previewBitmap)
                requireView().findViewById<CircleImageView>(R.id.iv_origin)
                    .setImageBitmap(previewBitmap)

                startProcessing()
            }
        }

        /**
         * Cancelling leaves the screen as retry left it, with the error panel hidden.
         */
        override fun onCancel() {

        }
    }

    /**
     * Returns true to consume back while a result exists; otherwise BaseFragment's handling
     * decides. Reports the same event as the back icon.
     */
    override fun onBackPressed(): Boolean {
        DataReporter.report("md_ma", "c", "4")
        if (resultBitmap != null) {
            tipsDialog.show()
            DataReporter.report("md_ma", "tip_s")
            return true
        }
        return super.onBackPressed()
    }
}
