package com.seltetra.loopitapp.webviewpool

import java.util.concurrent.ConcurrentHashMap

/**
 * Per-WebView listeners of the pool: one navigation and one message listener per WebView id.
 */
class WebViewListeners {
    internal val navigation = ConcurrentHashMap<String, (String, Map<String, Any>) -> Unit>()
    internal val message = ConcurrentHashMap<String, (String, Map<String, Any?>) -> Unit>()

    fun hasNavigationListener(webViewId: String): Boolean = navigation.containsKey(webViewId)
    internal fun navigationListener(webViewId: String) = navigation[webViewId]
    internal fun messageListener(webViewId: String) = message[webViewId]
}
