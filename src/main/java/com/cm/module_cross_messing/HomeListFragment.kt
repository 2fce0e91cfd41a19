/*
 * Shows a two-column grid of templates for the category in titleInfo, lets the user pick one photo
 * for a tapped template, and routes that photo onward. ARouter fills titleInfo, isTry and
 * position. On first visibility the view is built, the first page is fetched through CameraApi,
 * and pull-to-refresh and load-more are wired to refreshData and loadMore, which both rebuild the
 * adapter from the shared templates list. A tap stores selectedTemplate and then either opens the
 * gallery or asks for storage permission, passing the tapped index as the request code so
 * onRequestPermissionsResult can reopen the gallery for the same item. PictureResultCallback
 * chooses the cutout screen or the VIP screen from position, isTry, the tapped index and
 * Constants.isVip().
 */
package com.cm.module_cross_messing

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Autowired
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cm.module_cross_messing.api.CameraApi
import com.cm.module_cross_messing.core.data.template.TemplateInfo
import com.cm.module_cross_messing.core.data.template.TitleInfo
import com.cm.module_cross_messing.tools.ImageEngineProvider
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.dialog.PictureCustomDialog
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.luck.picture.lib.permissions.PermissionChecker
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.zm.common.BaseFragment
import com.zm.common.extensions.load
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils
import com.zm.common.utils.ScreenUtils
import com.zm.common.utils.ToastUtils
import configs.Constants
import datareport.DataReporter

@Route(path = "/qmdr_mine/lis")
class HomeListFragment : BaseFragment() {
    /**
     * Passed to every CameraApi.loadMainData call, and its title is shown in the header; a null
     * value leaves the title text empty.
     */
    @JvmField
    @Autowired(name = "mTitleInfo")
    var titleInfo: TitleInfo? = null
    /**
     * Created in initView; refreshData and setupRefresh both use it, so initView must run before
     * either of them.
     */
    lateinit var templateAdapter: HomeTemplateAdapter

    /**
     * Together with position == 1, this marks the first two grid items as trials: the adapter
     * shows their try icon and the result callback skips the VIP check for them.
     */
    @JvmField
    @Autowired(name = "is_try")
    var isTry = false
    /**
     * Becomes true after the first permission result, whatever the answer; from then on a missing
     * permission shows the settings dialog instead of asking the system again.
     */
    var isPermissionRequested = false
    /**
     * Set on each tap before the gallery opens, and read with !! in PictureResultCallback when
     * building the cutout route.
     */
    private var selectedTemplate: TemplateInfo? = null

    /**
     * Defaults to 1 when the caller passes no mPosition; it is reported as c<position> on clicks
     * and compared with 1 to turn on trial behaviour. The click lambda and PictureResultCallback
     * both have their own position, which is why those places qualify this one.
     */
    @JvmField
    @Autowired(name = "mPosition")
    var position = 1


    /**
     * Backing list for the adapter: cleared on refresh, appended to on load-more, and handed whole
     * to setList each time.
     */
    private val templates: MutableList<TemplateInfo> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home_list, container, false)
    }

    /**
     * The order matters: initView creates templateAdapter, loadData fills it, and setupRefresh
     * attaches the click listener to it.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initView()
        loadData()
        setupRefresh()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.back_icon).setOnClickListener { view: View? ->
            router.back()
        }
        templateAdapter = HomeTemplateAdapter(R.layout.item_template_view)
        val rvTemplate = requireView().findViewById<RecyclerView>(R.id.rv_template_gallery)
        rvTemplate.layoutManager = GridLayoutManager(rvTemplate.context, 2)
        rvTemplate.adapter = templateAdapter
        // Spacing is 10dp converted to pixels for the two columns; false keeps the spacing off the
        // outer edges.
        rvTemplate.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                ScreenUtils.dpToPxInt(10.0f),
                false
            )
        )
        val title = requireView().findViewById<TextView>(R.id.title_txt)
        title.text = titleInfo?.title
    }


    private fun loadData() {
        refreshData()
    }

    private fun setupRefresh() {
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setRefreshHeader(ClassicsHeader(requireContext()))

        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setRefreshFooter(ClassicsFooter(requireContext()))

        // 设置下拉刷新监听器
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                refreshData()
            }
        })

        // 设置上拉加载监听器
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).setOnLoadMoreListener(object :
            OnLoadMoreListener {
                override fun onLoadMore(refreshlayout: RefreshLayout) {
                    loadMore()
                }
            })

        // 设置 RecyclerView 的点击事件
        templateAdapter.setOnItemClickListener { adapter, view, position ->

            // 处理点击事件
            selectedTemplate = templateAdapter.getItem(position)
            // Inside this lambda, this is still the fragment, so this.position is the routed
            // position, not the tapped index; with position 3 the event key is c3. Missing
            // template fields are sent as empty strings.
            DataReporter.reportTemplateClick("c${this.position}",selectedTemplate?.title?:"",selectedTemplate?.subTitle?:"",selectedTemplate?.templateName?:"")
            openPictureSelector(position)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun loadMore(){
        val newData: MutableList<TemplateInfo> = ArrayList()
        var list = CameraApi.loadMainData(titleInfo, 10, false)
        // A null result appends nothing, but finishLoadMore runs in both branches so the footer
        // always stops loading.
        if (list == null) {
            // 如果没有更多数据，则结束刷新
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
        } else {
            newData.addAll(list)
            // 结束刷新
            requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishLoadMore()
        }
        // Existing items are kept; new ones go after them, and the full list is given to the
        // adapter again.
        LogUtils.tag("homeList").d("loadMore")
        // 更新模板数据
        templates.addAll(newData)
        // 更新 RecyclerView 的数据
        templateAdapter.setList(templates)
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun refreshData() {
        LogUtils.tag("homeList").d("refresh")
        val newData: MutableList<TemplateInfo> = ArrayList()
        // Clearing first means the grid shows only the freshly fetched page; the only difference
        // from loadMore's call is the true flag.
        templates.clear()
        newData.addAll(CameraApi.loadMainData(titleInfo, 10, true))
        // 更新模板数据
        templates.addAll(newData)
        // 更新 RecyclerView 的数据
        templateAdapter.setList(templates)
        // 结束刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.smartRefreshLayout).finishRefresh()
    }

    private fun openPictureSelector(position: Int) {
        // The gallery opens only when both READ and WRITE external storage are held. Otherwise the
        // first attempt asks the system, and later attempts show the settings dialog.
        if (PermissionChecker.checkSelfPermission(
                requireActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) && PermissionChecker.checkSelfPermission(
                requireActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {

            DataReporter.reportEvent("mt_pic", "s")
            // Single selection with compression, so the callback reads compressPath from the one
            // returned item; the tapped index travels with PictureResultCallback.
            PictureSelector.create(this@HomeListFragment)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.getImageEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)
                .forResult(PictureResultCallback(position))
        } else {
            if (isPermissionRequested) {
                showPermissionDialog(getString(com.luck.picture.lib.R.string.picture_jurisdiction))
            } else {
                // The tapped index doubles as the request code so the permission result can
                // recover it.
                requestStoragePermissions(position)
            }
        }
    }

    /**
     * Holds the tapped grid index in its own position; the fragment's routed position is reached
     * through this@HomeListFragment.
     */
    private inner class PictureResultCallback internal constructor(var position: Int) :
        OnResultCallbackListener<LocalMedia> {
        @SuppressLint("LogNotTimber")
        override fun onResult(result: MutableList<LocalMedia>) {
            // An empty result does nothing, so no route is opened.
            if (result.isNotEmpty()) {

                DataReporter.reportEvent("mt_pic", "c", "3")

                val filePath = result[0].compressPath
                LogUtils.tag("Path").d(filePath)
                if (this@HomeListFragment.position == 1) {
                    if (isTry) {
                        // Example: with routed position 1 and isTry true, tapped index 1 opens
                        // cutout with is_try true even for a non-VIP user, while tapped index 2
                        // sends a non-VIP user to the VIP page with source 3.
                        when (this.position) {
                            0, 1 -> {
                                router.push(
                                    "/qmdr_mine/cutout_img", mapOf(
                                        "templateInfo" to selectedTemplate!!,
                                        "imgLocalPath" to filePath,
                                        "pageSource" to 2, "is_try" to true
                                    )
                                )
                            }

                            else -> {
                                if (Constants.isVip()) {
                                    router.push(
                                        "/qmdr_mine/cutout_img", mapOf(
                                            "templateInfo" to selectedTemplate!!,
                                            "imgLocalPath" to filePath,
                                            "pageSource" to 2
                                        )
                                    )
                                } else {
                                    KueRouter.push(
                                        "/qmdr_mine/vip", mapOf("source" to 3)
                                    )
                                }
                            }
                        }
                    } else {
                        // Outside trial mode, every item needs VIP; non-VIP users go to the VIP
                        // page with source 3.
                        if (Constants.isVip()) {
                            router.push(
                                "/qmdr_mine/cutout_img", mapOf(
                                    "templateInfo" to selectedTemplate!!,
                                    "imgLocalPath" to filePath,
                                    "pageSource" to 2
                                )
                            )
                        } else {
                            KueRouter.push(
                                "/qmdr_mine/vip", mapOf("source" to 3)
                            )
                        }
                    }
                } else {
                    if (Constants.isVip()) {
                        router.push(
                            "/qmdr_mine/cutout_img", mapOf(
                                "templateInfo" to selectedTemplate!!,
                                "imgLocalPath" to filePath,
                                "pageSource" to 2
                            )
                        )
                    } else {
                        KueRouter.push(
                            "/qmdr_mine/vip", mapOf("source" to 3)
                        )
                    }
                }
            }
        }

        /**
         * Cancelling the gallery leaves selectedTemplate and the grid unchanged.
         */
        override fun onCancel() {

        }
    }

    /**
     * Asks for WRITE and then READ; onRequestPermissionsResult depends on this order.
     */
    fun requestStoragePermissions(requestCode: Int) {
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            requestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        isPermissionRequested = true
        // Only grantResults[0] decides, which is the WRITE_EXTERNAL_STORAGE answer given the order
        // above. On grant, the gallery opens as in openPictureSelector, with requestCode standing
        // in for the tapped index.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // 如果用户在系统权限弹窗上同意，直接打开系统相册
            DataReporter.reportEvent("mt_pic", "s")
            PictureSelector.create(this@HomeListFragment)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(ImageEngineProvider.getImageEngine())
                .selectionMode(PictureConfig.SINGLE)
                .isSingleDirectReturn(false)
                .isCompress(true)
                .isWeChatStyle(true)
                .forResult(PictureResultCallback(requestCode))
        } else {
            // Any denial, or an empty result array, shows a toast asking the user to enable
            // storage permission.
            ToastUtils.toast("请打开存储权限")
        }
    }

    /**
     * show to jump permission to the application details page dialog
     *
     * @param errorMsg dialog content
     */
    protected fun showPermissionDialog(errorMsg: String?) {
        // Nothing is shown while the host activity is finishing.
        if (requireActivity().isFinishing) {
            return
        }
        val dialog = PictureCustomDialog(
            context,
            R.layout.picture_wind_base_dialog
        )
        // The dialog cannot be dismissed by back or by an outside touch, so the user must press
        // one of its two buttons.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val mBtnCancel = dialog.findViewById<Button>(R.id.btn_cancel)
        val mBtnCommit = dialog.findViewById<Button>(R.id.btn_commit)
        mBtnCommit.text = getString(R.string.picture_go_setting)
        val mTitle = dialog.findViewById<TextView>(R.id.tvTitle)
        val mContent = dialog.findViewById<TextView>(R.id.tv_content)
        mTitle.text = getString(R.string.picture_prompt)
        mContent.text = errorMsg
        mBtnCancel.setOnClickListener {
            if (!requireActivity().isFinishing) {
                dialog.dismiss()
            }
        }
        mBtnCommit.setOnClickListener {
            if (!requireActivity().isFinishing) {
                dialog.dismiss()
            }
            // App settings open even when the dialog was not dismissed because the activity was
            // finishing.
            PermissionChecker.launchAppDetailsSettings(context)
        }
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Inner class, so convert can read the fragment's position and isTry.
     */
    inner class HomeTemplateAdapter(layoutResId: Int) :
        BaseQuickAdapter<TemplateInfo, BaseViewHolder>(layoutResId) {
        override fun convert(helper: BaseViewHolder, item: TemplateInfo) {
            // The try icon is changed only in trial mode. With it on, layout positions 0 and 1
            // show the icon, matching the items PictureResultCallback lets through without VIP.
            // Otherwise the icon keeps whatever visibility the layout gives it.
            if (position == 1 && isTry) {
                val tryIcon = helper.getView<ImageView>(R.id.try_icon)
                if (helper.layoutPosition == 0 || helper.layoutPosition == 1) {
                    tryIcon.visibility = View.VISIBLE
                } else {
                    tryIcon.visibility = View.GONE
                }
            }
            val ivTemplate = helper.getView<ImageView>(R.id.img_template)
            // The cell shows the template's resultUrl image with templateName as the caption.
            ivTemplate.load(item.resultUrl)
            LogUtils.tag("homeList").d(item.resultUrl)
            helper.setText(R.id.tv_title, item.templateName)
        }
    }
}
