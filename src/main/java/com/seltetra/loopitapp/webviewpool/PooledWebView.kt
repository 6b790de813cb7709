package com.seltetra.loopitapp.webviewpool

import android.webkit.WebView

/**
 * Component modeling a single pooled WebView.
 */
class PooledWebView(
    val id: String,
    val webView: WebView,
    private val pool: WebViewPool
) {
    var currentGameId: String? = null
        internal set
    var currentGameUrl: String? = null
        internal set
    var loadGeneration: Int = 0
        internal set
    var loadStartTime: Long = 0
        internal set
    var state: WebViewState = WebViewState.IDLE
        internal set
    var lastActiveTime: Long = System.currentTimeMillis()
        internal set
    var isAudioBlocked: Boolean = true
        internal set

    private val loadCallbacks = mutableListOf<(Boolean) -> Unit>()

    internal fun addLoadCallback(callback: (Boolean) -> Unit) {
        synchronized(loadCallbacks) {
            loadCallbacks.add(callback)
        }
    }

    /**
     * Callbacks fire once and are cleared; later ones wait for the next notify. A callback must
     * not call addLoadCallback, because that would change the list while it is being iterated.
     */
    internal fun notifyLoadComplete(success: Boolean) {
        synchronized(loadCallbacks) {
            loadCallbacks.forEach { it(success) }
            loadCallbacks.clear()
        }
    }

    fun injectScript(script: String, callback: ((String?) -> Unit)? = null) {
        // Runs on the pool's main handler; evaluateJavascript delivers the JSON-encoded result to
        // the callback on that thread.
        pool.mainHandler.post {
            webView.evaluateJavascript(script) { result ->
                callback?.invoke(result)
            }
        }
    }
}
