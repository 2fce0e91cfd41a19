/*
 * Home-screen fragment: on first display it records a page view, shows or hides two "try" views,
 * loads a list of titles and sets click handlers on eight category tiles and a VIP area. Each
 * handler records a click and routes to another screen. The tile handlers read `titleList` at
 * click time, so they depend on `initView` having filled it. The same `FKUtils.getFKTry(3)` check
 * decides both the try-view visibility and whether `is_try` is passed by the first two tiles.
 */
package com.cm.module_cross_messing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alibaba.android.arouter.facade.annotation.Route
import com.cm.module_cross_messing.api.CameraApi
import com.cm.module_cross_messing.core.data.template.TitleInfo
import com.zm.common.BaseFragment
import com.zm.common.router.KueRouter
import com.zm.common.utils.LogUtils
import configs.FKUtils
import datareport.DataReporter
import kotlinx.android.synthetic.main.home_page_fragment.*

@Route(path = "/app/index")
class HomePageFragment : BaseFragment() {

    // Filled by `initView` and read by index in the kind2–kind8 handlers. `kindN` uses index N−2
    // and passes `mPosition` N−1, so kind2 gets index 0 and position 1.
    private var titleList: MutableList<TitleInfo> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.home_page_fragment, container, false)
    }

    // Runs the report, then `initView`, then `setKindsClick`, so the list is loaded before any
    // tile can be clicked.
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        DataReporter.reportHomePage("s", "1")
        initView()
        setKindsClick()
    }

    // A first show reports "1" (from `onFragmentFirstVisible`); showing again after being hidden
    // reports "2".
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            DataReporter.reportHomePage("s", "2")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initView() {
        LogUtils.tag("initView").d("******InitView")
        // The same check is made again inside the kind1 and kind2 handlers when they are clicked,
        // not cached here.
        if (FKUtils.getFKTry(3)) {
            try1.visibility = View.VISIBLE
            try2.visibility = View.VISIBLE

        } else {
            try1.visibility = View.GONE
            try2.visibility = View.GONE
        }
        // Clearing first means a repeat call replaces the titles instead of appending duplicates.
        titleList.clear()
        titleList.addAll(CameraApi.loadTitleList())
        // All instances of this fragment share one listener object, because it holds no fragment
        // state.
        vip_layout.setOnClickListener(VipClickListener.instance)

    }


    private fun setKindsClick() {
        kind1.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                if (FKUtils.getFKTry(3)) {
                    router.push("/qmdr_mine/age",
                            mapOf("is_try" to true))
                } else {
                    router.push("/qmdr_mine/age")
                }
                DataReporter.reportHomePage("c", "2", "变龄")
            }
        })
        kind2.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "旅行美照")
                // With an empty list this click only reports. The report is sent before the size
                // check here, while kind1 reports after navigating.
                if (titleList.size > 0) {
                    if (FKUtils.getFKTry(3)) {
                        router.push("/qmdr_mine/lis",
                                mapOf("mTitleInfo" to titleList[0], "mPosition" to 1, "is_try" to true))
                    } else
                        router.push("/qmdr_mine/lis",
                                mapOf("mTitleInfo" to titleList[0], "mPosition" to 1))

                }

            }
        })

        // Unlike kind1 and kind2, kind3–kind8 never pass `is_try`, whatever `getFKTry(3)` returns.
        kind3.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "证件照")

                // Each later tile guards its own index. With three titles, kind3 (index 1) and
                // kind4 (index 2) navigate, while kind5–kind8 only report.
                if (titleList.size > 1) {
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[1], "mPosition" to 2))
                }
            }
        })

        kind4.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "花海剪同款")
                if (titleList.size > 2)
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[2], "mPosition" to 3))
            }
        })

        kind5.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "一秒回到古代")
                if (titleList.size > 3)
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[3], "mPosition" to 4))
            }
        })

        kind6.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "亲子情感")
                if (titleList.size > 4)
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[4], "mPosition" to 5))
            }
        })

        kind7.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "快乐生日")
                if (titleList.size > 5)
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[5], "mPosition" to 6))
            }
        })

        kind8.setOnClickListener(object :
                View.OnClickListener {
            override fun onClick(v: View) {
                DataReporter.reportHomePage("c", "2", "春意盎然")
                if (titleList.size > 6)
                    router.push("/qmdr_mine/lis",
                            mapOf("mTitleInfo" to titleList[6], "mPosition" to 7))
            }
        })
    }


    // As a nested, non-inner class it has no reference to the fragment, so it routes through
    // `KueRouter` instead of the fragment's `router`. The private constructor leaves `instance` as
    // the only object.
    private class VipClickListener private constructor() : View.OnClickListener {

        companion object {
            val instance: VipClickListener = VipClickListener()

        }

        override fun onClick(v: View) {
            // Passes `source` 2 to the VIP screen, and then reports the click with code "1".
            KueRouter.push("/qmdr_mine/vip", mapOf( "source" to 2))
            DataReporter.reportHomePage("c", "1")
        }
    }
}
