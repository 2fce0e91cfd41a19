/*
 * Page addresses on the backend, rebuilt on each read from the backend_url resource.
 */
package configs

object H5 {
    val PRIVACE_POLICY get() = Constants.backend("h5/privacy.html")
    val USER_AGREEMENT get() = Constants.backend("h5/agreement.html")
    val AUTO_RENEWAL get() = Constants.backend("h5/auto_renewal.html")
    val VALUE_ADDED get() = Constants.backend("h5/vip.html")
}
