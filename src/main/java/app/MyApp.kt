/*
 * Sets up the app process. It runs the base setup first and then initialises ARouter, registering
 * its route groups by hand. It starts DeviceRepository with an SdkConfig and builds the shared
 * video CacheDataSource.Factory once. That factory reads through a SimpleCache in cacheDir/video,
 * capped by an LRU evictor at 100 shl 20 = 104,857,600 bytes (100 MiB), and fills misses from a
 * DefaultDataSourceFactory.
 */
package app

import com.alibaba.android.arouter.facade.template.IRouteGroup
import com.alibaba.android.arouter.facade.template.IRouteRoot
import com.alibaba.android.arouter.launcher.ARouter
import com.alibaba.android.arouter.routes.`ARouter$$Group$$arouter`
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.ys.peaswalk.R
import com.zm.common.BaseApplication
import selviria.device.DeviceRepository
import selviria.device.SdkConfig
import java.io.File

class MyApp : BaseApplication() {
    companion object {
        /** Plays the VIP page's video through a disk cache. */
        var cacheDataSourceFactory: CacheDataSource.Factory? = null
    }

    override fun onCreate() {
        // Must come first, because BaseApplication.onCreate stores this instance in
        // BaseApplication.app, which the repository, CameraApi and the utilities read.
        super.onCreate()
        ARouter.init(this)
        // ARouter finds the generated route groups by scanning dex files; register them directly
        val groups = HashMap<String, Class<out IRouteGroup>>()
        (Class.forName("com.alibaba.android.arouter.routes.ARouter\$\$Root\$\$app").newInstance() as IRouteRoot).loadInto(groups)
        // The arouter group is added on its own, since the app root's map does not supply it.
        ARouter.getInstance().addRouteGroup(`ARouter$$Group$$arouter`())
        // Each group listed by the app root is built through its no-argument constructor, and a
        // failure there throws out of onCreate.
        groups.values.forEach { ARouter.getInstance().addRouteGroup(it.newInstance()) }

        DeviceRepository.init(this, SdkConfig().apply {
            appId = "qmdr"
            appKey = "peaswalk"
            primaryUrl = getString(R.string.device_server_url)
            // Both server addresses come from the device_server_url string resource.
            secondaryUrl = primaryUrl
            endpoint = "v1"
            commonEnv = true
        }) { "" }

        // one per process: a second SimpleCache on the same folder throws
        if (cacheDataSourceFactory == null) cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(SimpleCache(File(cacheDir, "video"), LeastRecentlyUsedCacheEvictor(100L shl 20), ExoDatabaseProvider(this)))
            .setUpstreamDataSourceFactory(DefaultDataSourceFactory(this))
    }
}
