/*
 * Connects a shared WebView pool to React Native JavaScript. Bridge methods turn JS arguments into
 * pool calls, and the pool's message, state and navigation callbacks come back to JS as device
 * events. The module also serves the pool's permission and file-chooser requests through the
 * current activity. It keeps at most one waiting callback of each kind, tagged with a request code
 * from a counter, and the matching result settles it. Host lifecycle events are passed on to the
 * pool, and invalidate unhooks everything and settles any callback still waiting.
 */
package expo.modules.nativefeed.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import com.seltetra.loopitapp.webviewpool.AcquirePriority
import com.seltetra.loopitapp.webviewpool.FileChooserRequest
import com.seltetra.loopitapp.webviewpool.WebViewMessageListener
import com.seltetra.loopitapp.webviewpool.WebViewPool
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class WebViewPoolModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    WebViewMessageListener,
    LifecycleEventListener,
    ActivityEventListener {

    private val pool: WebViewPool = WebViewPool.getInstance(reactContext)
    /**
     * Acquire coroutines run on the main thread. SupervisorJob keeps one failed acquire from
     * cancelling the others, and invalidate cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Each kind of request has its own counter, and incrementAndGet runs before use, so the first
     * permission code is 3001 and the first file-chooser code is 6001.
     */
    private val permissionRequestCode = AtomicInteger(3000)
    private val fileChooserRequestCode = AtomicInteger(6000)
    /**
     * Only one permission callback and one file-chooser callback can wait at a time; a new request
     * settles the older one as denied or cancelled before replacing it.
     */
    private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
    private var pendingFileChooserCallback: ((Int, Intent?) -> Unit)? = null
    private var pendingFileChooserRequestCode: Int? = null
    /**
     * Read by invalidate to decide whether JS still needs a closing inProgress=false event.
     */
    @Volatile private var isFileChooserInProgress = false

    init {
        FeedLog.init(reactContext)
        // The pool keeps this module as its listener and requester until invalidate clears them.
        pool.messageListener = this
        pool.setPermissionRequester { requestedPermissions, callback ->
            requestAndroidPermissions(requestedPermissions, callback)
        }
        pool.setFileChooserRequester { fileChooserRequest, callback ->
            launchFileChooser(fileChooserRequest, callback)
        }
        reactContext.addLifecycleEventListener(this)
        reactContext.addActivityEventListener(this)
    }

    companion object {
        private const val TAG = "NewNativeFeed-PoolModule"
    }

    override fun getName(): String = "WebViewPoolModule"

    // ── Lifecycle ──
    // Forward to the pool's lifecycle listeners when there are any;
    // otherwise pause/resume the pool directly.
    override fun onHostResume() {
        FeedLog.d(TAG, "[lifecycle] onHostResume")
        if (pool.hasLifecycleListeners()) {
            pool.notifyHostResume()
        } else {
            pool.setLifecyclePaused(false)
        }
    }

    override fun onHostPause() {
        FeedLog.d(TAG, "[lifecycle] onHostPause")
        if (pool.hasLifecycleListeners()) {
            pool.notifyHostPause()
        } else {
            pool.setLifecyclePaused(true)
            // Audio is paused only in this fallback branch; when listeners exist, the pool's
            // notifyHostPause handles the pause.
            pool.pauseAllAudio(true)
        }
    }

    override fun onHostDestroy() {
        FeedLog.d(TAG, "[lifecycle] onHostDestroy")
        // The pool is a shared singleton and is not destroyed here.
    }

    /**
     * Waiting callbacks are settled as denied or cancelled so web content does not hang. The
     * requesters and this listener are cleared because the pool is a singleton that outlives this
     * module.
     */
    override fun invalidate() {
        scope.cancel()
        reactApplicationContext.removeLifecycleEventListener(this)
        reactApplicationContext.removeActivityEventListener(this)
        pendingPermissionCallback?.invoke(false)
        pendingPermissionCallback = null
        pendingFileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
        pendingFileChooserCallback = null
        pendingFileChooserRequestCode = null
        // JS was told the chooser opened, so it is also told it closed, even though no result
        // arrived.
        if (isFileChooserInProgress) {
            emitFileChooserState(false)
        }
        isFileChooserInProgress = false
        pool.setPermissionRequester(null)
        pool.setFileChooserRequester(null)
        // The identity check leaves the listener in place if a newer instance has already
        // registered itself on the shared pool.
        if (pool.messageListener === this) pool.messageListener = null
        super.invalidate()
    }

    /**
     * The callback gets false at once when there is no activity or it cannot take permission
     * listeners; otherwise the answer comes through the listener below.
     */
    private fun requestAndroidPermissions(permissions: Array<String>, callback: (Boolean) -> Unit) {
        val activity = reactApplicationContext.currentActivity
        if (activity !is PermissionAwareActivity) {
            callback(false)
            return
        }

        val requestCode = permissionRequestCode.incrementAndGet()
        // Settles any earlier unanswered request as denied so its caller is not left waiting.
        pendingPermissionCallback?.invoke(false)
        pendingPermissionCallback = callback

        val listener = PermissionListener { incomingRequestCode, _, grantResults ->
            if (incomingRequestCode != requestCode) {
                return@PermissionListener false
            }

            // An empty grantResults array, as when the dialog is dismissed, counts as denied, and
            // one denied permission out of two makes the whole request false.
            val granted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }
            pendingPermissionCallback?.invoke(granted)
            pendingPermissionCallback = null
            true
        }

        activity.requestPermissions(permissions, requestCode, listener)
    }

    private fun launchFileChooser(
        fileChooserRequest: FileChooserRequest,
        callback: (resultCode: Int, data: Intent?) -> Unit,
    ): Boolean {
        // With no current activity, false is returned and no pending state is touched.
        val activity = reactApplicationContext.currentActivity ?: return false
        return launchSystemChooser(activity, fileChooserRequest.intent, callback)
    }

    private fun launchSystemChooser(
        activity: Activity,
        chooserIntent: Intent,
        callback: (resultCode: Int, data: Intent?) -> Unit,
    ): Boolean {
        // The code and callback are stored before launching so onActivityResult can match the
        // result; an older waiting chooser callback gets RESULT_CANCELED first.
        val requestCode = fileChooserRequestCode.incrementAndGet()
        pendingFileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
        pendingFileChooserCallback = callback
        pendingFileChooserRequestCode = requestCode

        return try {
            // The state event goes out before the launch. If startActivityForResult throws, the
            // catch clears the pending fields and sends inProgress=false. The new callback is not
            // invoked there; the false return reports the failure instead.
            isFileChooserInProgress = true
            emitFileChooserState(true)
            // A null title wraps the pool's intent in the system chooser with no custom heading.
            val wrappedIntent = Intent.createChooser(chooserIntent, null)
            activity.startActivityForResult(wrappedIntent, requestCode)
            true
        } catch (e: Exception) {
            FeedLog.e(TAG, "[!!!!] launchSystemChooser failed", e)
            pendingFileChooserCallback = null
            pendingFileChooserRequestCode = null
            isFileChooserInProgress = false
            emitFileChooserState(false)
            false
        }
    }

    private fun emitFileChooserState(inProgress: Boolean) {
        val map = Arguments.createMap().apply {
            putBoolean("inProgress", inProgress)
        }
        sendEvent("onFileChooserState", map)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Results for other request codes, or any result when nothing is pending (the stored code
        // is null), are ignored.
        if (pendingFileChooserRequestCode != requestCode) {
            return
        }

        // The state is cleared before the callback runs, so a callback that opens another chooser
        // starts from a clean slate.
        val callback = pendingFileChooserCallback
        pendingFileChooserCallback = null
        pendingFileChooserRequestCode = null
        isFileChooserInProgress = false
        emitFileChooserState(false)
        callback?.invoke(resultCode, data)
    }

    /**
     * Intents are not used, but the ActivityEventListener interface requires this method.
     */
    override fun onNewIntent(intent: Intent) = Unit

    // ── React Native methods ──

    @ReactMethod
    fun configure(options: ReadableMap) {
        val keys = options.toHashMap().keys
        FeedLog.d(TAG, "[bridge] configure keys=${keys}")
        // Only keys present in options are copied, so {maxPoolSize: 3} yields a one-entry map and
        // the pool gets no baseScripts or cookieHeader entry.
        val configMap = mutableMapOf<String, Any?>()
        if (options.hasKey("maxPoolSize")) {
            configMap["maxPoolSize"] = options.getInt("maxPoolSize")
        }
        if (options.hasKey("baseScripts")) {
            val scriptsArray = options.getArray("baseScripts")
            val scripts = mutableListOf<String>()
            scriptsArray?.let {
                for (i in 0 until it.size()) {
                    // Null entries become empty strings, so the list keeps the JS array's length
                    // and order.
                    scripts.add(it.getString(i) ?: "")
                }
            }
            configMap["baseScripts"] = scripts
        }
        if (options.hasKey("cookieHeader")) {
            configMap["cookieHeader"] = options.getString("cookieHeader") ?: ""
        }
        pool.configure(configMap)
    }

    @ReactMethod
    fun acquire(gameUrl: String, gameId: String, priority: String, ownerId: String, promise: Promise) {
        // Ids are cut to their first 8 characters in log lines.
        FeedLog.d(TAG, "[bridge] acquire game=${gameId.take(8)} priority=$priority owner=$ownerId")
        // Any string other than "current" or "background", for example "foreground", falls back to
        // PRELOAD.
        val acquirePriority = when (priority) {
            "current" -> AcquirePriority.CURRENT
            "background" -> AcquirePriority.BACKGROUND
            else -> AcquirePriority.PRELOAD
        }

        scope.launch {
            try {
                // A null instance from the pool is reported as POOL_FULL, and a thrown exception
                // becomes ACQUIRE_ERROR, so the promise is settled on every path that reaches the
                // pool.
                val webViewId = pool.acquire(gameUrl, gameId, acquirePriority, ownerId)?.id
                if (webViewId == null) {
                    FeedLog.w(TAG, "[bridge] acquire game=${gameId.take(8)} FAILED timeout/pool_full")
                    promise.reject("POOL_FULL", "WebView pool is full or timed out")
                    return@launch
                }

                FeedLog.d(TAG, "[bridge] acquire game=${gameId.take(8)} → wv=${webViewId.take(8)} OK")
                val resultMap = Arguments.createMap().apply {
                    putString("webViewId", webViewId)
                    putBoolean("success", true)
                }
                promise.resolve(resultMap)
            } catch (e: Exception) {
                FeedLog.e(TAG, "[bridge] acquire EXCEPTION game=${gameId.take(8)}", e)
                promise.reject("ACQUIRE_ERROR", e.message ?: "Unexpected acquire error")
            }
        }
    }

    @ReactMethod
    fun release(webViewId: String) {
        FeedLog.d(TAG, "[bridge] release wv=${webViewId.take(8)}")
        pool.release(webViewId)
    }

    @ReactMethod
    fun reload(webViewId: String) {
        FeedLog.d(TAG, "[bridge] reload wv=${webViewId.take(8)}")
        pool.reload(webViewId)
    }

    @ReactMethod
    fun isValidWebViewId(webViewId: String, promise: Promise) {
        // True only while the pool can still return a WebView for this id.
        val isValid = pool.getWebView(webViewId) != null
        FeedLog.d(TAG, "[bridge] isValidWebViewId wv=${webViewId.take(8)} → $isValid")
        promise.resolve(isValid)
    }

    @ReactMethod
    fun setActive(webViewId: String?, postUnblockScripts: ReadableArray?) {
        // Unlike configure, null entries are dropped here, so [a, null, b] gives two scripts; a
        // null webViewId is passed to the pool unchanged.
        val scripts = mutableListOf<String>()
        postUnblockScripts?.let {
            for (i in 0 until it.size()) {
                it.getString(i)?.let { script -> scripts.add(script) }
            }
        }
        FeedLog.d(TAG, "[bridge] setActive wv=${webViewId?.take(8)} scripts=${scripts.size}")
        pool.setActive(webViewId, scripts)
    }

    @ReactMethod
    fun injectScript(webViewId: String, script: String, promise: Promise) {
        FeedLog.d(TAG, "[bridge] injectScript wv=${webViewId.take(8)} len=${script.length}")
        // The promise always resolves with the pool's success flag and is never rejected.
        pool.injectScript(webViewId, script) { success ->
            promise.resolve(success)
        }
    }

    @ReactMethod
    fun sendMessage(webViewId: String, type: String, payload: ReadableMap) {
        FeedLog.d(TAG, "[bridge] sendMessage wv=${webViewId.take(8)} type=$type")
        // Converted to a plain map so the pool takes no bridge types.
        val payloadMap = payload.toHashMap()
        pool.sendMessage(webViewId, type, payloadMap)
    }

    @ReactMethod
    fun getStats(promise: Promise) {
        // Each cast needs the pool's map to hold these keys with these types, including a non-null
        // activeWebViewId; otherwise the cast throws before the promise is settled.
        val stats = pool.getStats()
        val result = Arguments.createMap().apply {
            putInt("totalCount", stats["totalCount"] as Int)
            putInt("occupiedCount", stats["occupiedCount"] as Int)
            putInt("idleCount", stats["idleCount"] as Int)
            putInt("maxSize", stats["maxSize"] as Int)
            putString("activeWebViewId", stats["activeWebViewId"] as String)
        }
        promise.resolve(result)
    }

    @ReactMethod
    fun captureWebView(webViewId: String, options: ReadableMap, promise: Promise) {
        FeedLog.d(TAG, "[bridge] captureWebView wv=${webViewId.take(8)}")
        // Unknown ids are rejected before any capture is tried.
        val instance = pool.getWebView(webViewId) ?: run {
            promise.reject("NO_WEBVIEW", "Failed to find pooled webview for id: $webViewId")
            return
        }
        val activity = reactApplicationContext.currentActivity
        FeedLog.d(TAG, "[bridge] captureWebView wv=${webViewId.take(8)} size=${instance.webView.width}x${instance.webView.height} activity=${activity != null}")
        // The activity may be null and is passed on as is; a null capture result rejects with
        // CAPTURE_FAILED.
        instance.captureSnapshot(reactApplicationContext, activity) { result ->
            if (result != null) {
                promise.resolve(result)
            } else {
                promise.reject("CAPTURE_FAILED", "Failed to capture webview")
            }
        }
    }

    // ── RN Event Emitter requirements ──

    @ReactMethod
    fun addListener(eventName: String) {
        // Required by NativeEventEmitter
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Required by NativeEventEmitter
    }

    // ── WebViewMessageListener implementation ──

    override fun onMessage(webViewId: String, type: String, payload: Map<String, Any?>) {
        FeedLog.d(TAG, "[event→JS] onWebViewMessage ${pool.wvTag(webViewId)} type=$type")
        // The pool's Kotlin payload map is converted into a bridge map so JS gets a nested object.
        val map = Arguments.createMap().apply {
            putString("webViewId", webViewId)
            putString("type", type)
            putMap("payload", Arguments.makeNativeMap(payload))
        }
        sendEvent("onWebViewMessage", map)
    }

    override fun onStateChange(webViewId: String, state: String) {
        FeedLog.d(TAG, "[event→JS] onWebViewStateChange ${pool.wvTag(webViewId)} state=$state")
        val map = Arguments.createMap().apply {
            putString("webViewId", webViewId)
            putString("state", state)
        }
        sendEvent("onWebViewStateChange", map)
    }

    override fun onNavigationEvent(webViewId: String, event: String, payload: Map<String, Any?>) {
        FeedLog.d(TAG, "[event→JS] onWebViewNavigation ${pool.wvTag(webViewId)} event=$event")
        val map = Arguments.createMap().apply {
            putString("webViewId", webViewId)
            putString("event", event)
            putMap("payload", Arguments.makeNativeMap(payload))
        }
        sendEvent("onWebViewNavigation", map)
    }

    /**
     * All events from this module, including onFileChooserState, go through RCTDeviceEventEmitter
     * under the names given by the callers.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
