package service

import com.alibaba.android.arouter.facade.template.IProvider

interface IMineService : IProvider {
    /** Asks the backend for a temporary user and keeps its token; blocking, so not on the main thread. */
    fun initUserTemp(state: Int): Boolean
}
