package expo.modules.nativefeed.core

import com.seltetra.loopitapp.webviewpool.WebViewMessageListener
import com.seltetra.loopitapp.webviewpool.WebViewPool

/**
 * Forwards the pool's page messages, navigation events and state changes to its callbacks between
 * startObserving and stopObserving. It sits in front of the pool's message listener and hands every
 * event on to it.
 */
class WebViewPoolObserver(private val pool: WebViewPool) : WebViewMessageListener {
    var onBridgeMessage: ((String, String, Map<String, Any?>) -> Unit)? = null
    var onNavigation: ((String, String, Map<String, Any?>) -> Unit)? = null
    var onLifecycle: ((String, String) -> Unit)? = null

    private var next: WebViewMessageListener? = null

    fun startObserving() {
        if (pool.messageListener === this) return
        next = pool.messageListener
        pool.messageListener = this
    }

    fun stopObserving() {
        if (pool.messageListener === this) pool.messageListener = next
        next = null
    }

    override fun onMessage(webViewId: String, type: String, payload: Map<String, Any?>) {
        next?.onMessage(webViewId, type, payload)
        onBridgeMessage?.invoke(webViewId, type, payload)
    }

    override fun onStateChange(webViewId: String, state: String) {
        next?.onStateChange(webViewId, state)
        onLifecycle?.invoke(webViewId, state)
    }

    override fun onNavigationEvent(webViewId: String, event: String, payload: Map<String, Any?>) {
        next?.onNavigationEvent(webViewId, event, payload)
        onNavigation?.invoke(webViewId, event, payload)
    }
}
