package expo.modules.nativefeed.core

/**
 * Views that show pooled WebViews; while any is registered, the pool passes host pause and resume
 * to them instead of pausing itself, and tells them when the cookie header changes.
 */
interface PoolLifecycleListener {
    fun onPoolHostPause()
    fun onPoolHostResume()
    fun onPoolCookieChanged()
}
