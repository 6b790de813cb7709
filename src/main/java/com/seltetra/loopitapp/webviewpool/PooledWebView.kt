package com.seltetra.loopitapp.webviewpool

import android.app.Activity
import android.content.Context
import android.webkit.WebView

import expo.modules.nativefeed.core.SlotState
import expo.modules.nativefeed.core.captureSnapshot as captureWebViewSnapshot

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
    /** Load flags of the current page: finished loading, or failed in the main frame. */
    var contentLoaded: Boolean = false
    var hasMainFrameError: Boolean = false
    /** The last loadFinish or loadError sent for this WebView, with its payload. */
    internal var lastLoadEvent: Pair<String, Map<String, Any>>? = null
    /** Who shows this WebView (e.g. "feedTag:position"), for logs. */
    internal var ownerTag: String = ""

    val lifecycle: SlotState
        get() = if (state == WebViewState.IDLE || state == WebViewState.DESTROYED) SlotState.IDLE else SlotState.OCCUPIED

    fun setOwnerTag(tag: String) {
        ownerTag = tag
    }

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

    /**
     * Freezes the page and captures it to a PNG in the cache dir; onResult gets its file URI or null.
     * The capture borrows this WebView's message listener and hands messages on to, then restores, the owner's.
     */
    fun captureSnapshot(context: Context, activity: Activity? = null, onResult: (String?) -> Unit) {
        val owner = pool.listeners?.messageListener(id)
        captureWebViewSnapshot(
            id, webView, pool.wvTag(id), pool.mainHandler,
            { wvId, cb -> pool.addMessageListener(wvId) { type, payload -> cb(type, payload); owner?.invoke(type, payload) } },
            { wvId -> if (owner != null) pool.addMessageListener(wvId, owner) else pool.removeMessageListener(wvId) },
            context, activity, onResult
        )
    }
}
