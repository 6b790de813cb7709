/*
 * A React Native native module that connects a shared WebView pool to JavaScript. JS calls such as
 * acquire, release, setActive, injectScript and captureWebView are forwarded to the pool, and the
 * pool's message, state and navigation callbacks are sent back to JS as device events. The module
 * registers itself as the pool's listener and supplies the permission and file-chooser requesters;
 * their results come back through a PermissionListener and onActivityResult. Only one permission
 * callback and one file-chooser callback are kept at a time, and a newer request cancels the older
 * one. invalidate detaches the module from the pool and settles any pending callback.
 */
package com.seltetra.loopitapp.webviewpool

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Log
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class WebViewPoolModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext),
  WebViewMessageListener,
  LifecycleEventListener,
  ActivityEventListener {

  /**
   * The pool is obtained with getInstance, so other module instances can share it; invalidate
   * clears the hooks this module installs.
   */
  private val pool: WebViewPool = WebViewPool.getInstance(reactContext)
  /**
   * Launched work runs on the main thread. SupervisorJob keeps one failing child from cancelling
   * its siblings. The scope is cancelled in invalidate.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  /**
   * Each counter is incremented before use, so the first permission request code is 3001 and the
   * first file-chooser code is 6001.
   */
  private val permissionRequestCode = AtomicInteger(3000)
  private val fileChooserRequestCode = AtomicInteger(6000)

  /**
   * Holds only the latest permission request; an earlier one is settled as denied when it is
   * replaced.
   */
  private var pendingPermissionCallback: ((Boolean) -> Unit)? = null
  private var pendingFileChooserCallback: ((Int, Intent?) -> Unit)? = null
  /**
   * onActivityResult compares incoming results against this code and ignores any that do not
   * match.
   */
  private var pendingFileChooserRequestCode: Int? = null

  /**
   * Volatile makes writes from the chooser, result and invalidate paths visible to whichever
   * thread reads the flag next.
   */
  @Volatile
  private var isFileChooserInProgress: Boolean = false

  init {
    // Registration happens in the constructor, so pool events and requests reach this instance as
    // soon as it exists.
    pool.messageListener = this
    pool.setPermissionRequester { permissions, callback ->
      requestAndroidPermissions(permissions, callback)
    }
    pool.setFileChooserRequester { chooserRequest, callback ->
      launchFileChooser(chooserRequest, callback)
    }
    reactContext.addLifecycleEventListener(this)
    reactContext.addActivityEventListener(this)
  }

  override fun onHostResume() {
    Log.d("WebViewPoolModule", "onHostResume")
    pool.setLifecyclePaused(false)
  }

  override fun onHostPause() {
    Log.d("WebViewPoolModule", "onHostPause: pauseAllAudio")
    pool.setLifecyclePaused(true)
    // Leaving the host both marks the pool as paused and stops audio in its WebViews.
    pool.pauseAllAudio(true)
  }

  override fun onHostDestroy() {
    Log.d("WebViewPoolModule", "onHostDestroy")
  }

  override fun getName(): String = "WebViewPoolModule"

  override fun invalidate() {
    scope.cancel()
    reactApplicationContext.removeLifecycleEventListener(this)
    reactApplicationContext.removeActivityEventListener(this)

    // Pending callbacks are settled as denied or cancelled so callers waiting on them still get an
    // answer.
    pendingPermissionCallback?.invoke(false)
    pendingPermissionCallback = null

    pendingFileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
    pendingFileChooserCallback = null
    pendingFileChooserRequestCode = null
    // The inactive state is emitted only if a chooser was open, so JS sees it close.
    if (isFileChooserInProgress) {
      emitFileChooserState(active = false)
    }
    isFileChooserInProgress = false

    pool.setPermissionRequester(null)
    pool.setFileChooserRequester(null)
    // The singleton pool outlives this module, so it stops calling it.
    if (pool.messageListener === this) pool.messageListener = null

    super.invalidate()
  }

  private fun requestAndroidPermissions(
    permissions: Array<String>,
    callback: (Boolean) -> Unit
  ) {
    val activity = reactApplicationContext.currentActivity
    // Without a PermissionAwareActivity no dialog can be shown, so the request is denied at once.
    if (activity !is PermissionAwareActivity) {
      callback(false)
      return
    }

    val requestCode = permissionRequestCode.incrementAndGet()
    // A still-pending earlier request is answered false before its callback is replaced.
    pendingPermissionCallback?.invoke(false)
    pendingPermissionCallback = callback

    val listener = PermissionListener { code, _, grantResults ->
      if (code != requestCode) return@PermissionListener false
      // An empty grant array counts as denied, as does any single permission that was refused.
      val granted = grantResults.isNotEmpty() &&
        grantResults.all { it == PackageManager.PERMISSION_GRANTED }
      pendingPermissionCallback?.invoke(granted)
      pendingPermissionCallback = null
      true
    }

    activity.requestPermissions(permissions, requestCode, listener)
  }

  private fun launchFileChooser(
    chooserRequest: FileChooserRequest,
    callback: (Int, Intent?) -> Unit
  ): Boolean {
    // Returning false with no activity tells the pool that nothing was launched.
    val activity = reactApplicationContext.currentActivity ?: return false
    return launchSystemChooser(activity, chooserRequest.intent, callback)
  }

  private fun launchSystemChooser(
    activity: Activity,
    chooserIntent: Intent,
    callback: (Int, Intent?) -> Unit
  ): Boolean {
    val requestCode = fileChooserRequestCode.incrementAndGet()
    // An open earlier chooser is cancelled, because only one callback slot exists.
    pendingFileChooserCallback?.invoke(Activity.RESULT_CANCELED, null)
    pendingFileChooserCallback = callback
    pendingFileChooserRequestCode = requestCode
    return try {
      // The in-progress state is set and emitted before launching, so JS knows about it before any
      // result can arrive.
      isFileChooserInProgress = true
      emitFileChooserState(active = true)
      activity.startActivityForResult(Intent.createChooser(chooserIntent, null), requestCode)
      true
    } catch (_: Exception) {
      // On a launch failure the new callback is dropped without being called; the false return is
      // how the failure is reported.
      pendingFileChooserCallback = null
      pendingFileChooserRequestCode = null
      isFileChooserInProgress = false
      emitFileChooserState(active = false)
      false
    }
  }

  private fun emitFileChooserState(active: Boolean) {
    val payload = Arguments.createMap().apply {
      putBoolean("inProgress", active)
    }
    sendEvent("onFileChooserState", payload)
  }

  private fun sendEvent(eventName: String, params: WritableMap) {
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  @ReactMethod
  fun configure(options: ReadableMap) {
    // Only keys present in options go into the map. A null baseScripts array becomes an empty
    // list, and null entries become empty strings.
    val map = mutableMapOf<String, Any>()

    if (options.hasKey("maxPoolSize")) {
      map["maxPoolSize"] = options.getInt("maxPoolSize")
    }

    if (options.hasKey("baseScripts")) {
      val scriptsArray = options.getArray("baseScripts")
      val scripts = mutableListOf<String>()
      if (scriptsArray != null) {
        for (i in 0 until scriptsArray.size()) {
          scripts.add(scriptsArray.getString(i) ?: "")
        }
      }
      map["baseScripts"] = scripts
    }

    if (options.hasKey("cookieHeader")) {
      map["cookieHeader"] = options.getString("cookieHeader") ?: ""
    }

    pool.configure(map)
  }

  @ReactMethod
  fun acquire(
    gameUrl: String,
    gameId: String,
    priority: String,
    ownerId: String,
    promise: Promise
  ) {
    // Any string other than "current" or "background", including a typo, maps to PRELOAD.
    val acquirePriority = when (priority) {
      "current" -> AcquirePriority.CURRENT
      "background" -> AcquirePriority.BACKGROUND
      else -> AcquirePriority.PRELOAD
    }

    scope.launch {
      // Acquisition runs inside the coroutine scope. A null result means no WebView could be
      // provided and becomes a POOL_FULL rejection.
      val webView = pool.acquire(gameUrl, gameId, acquirePriority, ownerId)
      if (webView != null) {
        val result = Arguments.createMap().apply {
          putString("webViewId", webView.id)
          putBoolean("success", true)
        }
        promise.resolve(result)
      } else {
        promise.reject("POOL_FULL", "WebView pool is full and all instances are in use")
      }
    }
  }

  @ReactMethod
  fun release(webViewId: String) {
    pool.release(webViewId)
  }

  @ReactMethod
  fun reload(webViewId: String) {
    pool.reload(webViewId)
  }

  @ReactMethod
  fun isValidWebViewId(webViewId: String, promise: Promise) {
    // An id is valid while the pool still returns a WebView for it.
    val isValid = pool.getWebView(webViewId) != null
    promise.resolve(isValid)
  }

  @ReactMethod
  fun setActive(webViewId: String?, postUnblockScripts: ReadableArray?) {
    val scripts = mutableListOf<String>()
    if (postUnblockScripts != null) {
      for (i in 0 until postUnblockScripts.size()) {
        // Null entries are skipped here, while configure turns them into empty strings.
        postUnblockScripts.getString(i)?.let { scripts.add(it) }
      }
    }
    pool.setActive(webViewId, scripts)
  }

  @ReactMethod
  fun injectScript(webViewId: String, script: String, promise: Promise) {
    // The promise resolves with whatever value the pool passes to the callback.
    pool.injectScript(webViewId, script) { result ->
      promise.resolve(result)
    }
  }

  @ReactMethod
  fun sendMessage(webViewId: String, type: String, payload: ReadableMap) {
    val map = payload.toHashMap()
    pool.sendMessage(webViewId, type, map)
  }

  @ReactMethod
  fun getStats(promise: Promise) {
    val stats = pool.getStats()
    val result = Arguments.createMap().apply {
      // The casts depend on getStats returning Int counts and a String activeWebViewId under these
      // keys.
      putInt("totalCount", stats["totalCount"] as Int)
      putInt("activeCount", stats["activeCount"] as Int)
      putInt("idleCount", stats["idleCount"] as Int)
      putInt("maxSize", stats["maxSize"] as Int)
      putString("activeWebViewId", stats["activeWebViewId"] as String)
    }
    promise.resolve(result)
  }

  @ReactMethod
  fun captureWebView(webViewId: String, options: ReadableMap, promise: Promise) {
    val pooledWebView = pool.getWebView(webViewId)
    if (pooledWebView == null) {
      promise.reject("NO_WEBVIEW", "Failed to find pooled webview for id: $webViewId")
      return
    }

    val targetWebView = pooledWebView.webView
    // Capture and drawing run on the WebView's own thread through post; the outer method returns
    // before the promise settles.
    targetWebView.post {
      try {
        val format = if (options.hasKey("format")) options.getString("format") else "png"
        // A missing or null format defaults to png, and quality defaults to 1.0.
        val normalizedFormat = format?.lowercase(Locale.US) ?: "png"
        val quality = if (options.hasKey("quality")) options.getDouble("quality") else 1.0

        val picture = targetWebView.capturePicture()
        // A picture with zero width or height is rejected rather than turned into a bitmap.
        if (picture.width <= 0 || picture.height <= 0) {
          promise.reject("CAPTURE_FAILED", "WebView picture is empty")
          return@post
        }

        val bitmap = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        picture.draw(canvas)

        // Only "jpg" or "jpeg" in any letter case selects JPEG; for example, "webp" falls back to
        // PNG.
        val compressFormat = when (normalizedFormat) {
          "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
          else -> Bitmap.CompressFormat.PNG
        }

        val extension = if (compressFormat == Bitmap.CompressFormat.JPEG) "jpg" else "png"
        // The timestamp in the name keeps captures from overwriting each other in the cache
        // directory.
        val filename = "webview_capture_${System.currentTimeMillis()}.$extension"
        val outputFile = File(reactApplicationContext.cacheDir, filename)

        FileOutputStream(outputFile).use { stream ->
          bitmap.compress(compressFormat, (quality * 100).toInt().coerceIn(0, 100), stream)
        }
        bitmap.recycle()

        // The result is a file URI string that points at the cached image.
        promise.resolve(Uri.fromFile(outputFile).toString())
      } catch (e: Exception) {
        promise.reject("CAPTURE_FAILED", "Failed to capture webview", e)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results are ignored when no chooser is pending or the request code differs.
    val expectedRequestCode = pendingFileChooserRequestCode ?: return
    if (requestCode != expectedRequestCode) return
    // State is cleared before the callback runs, so a callback that opens a new chooser is not
    // overwritten.
    val callback = pendingFileChooserCallback
    pendingFileChooserCallback = null
    pendingFileChooserRequestCode = null
    isFileChooserInProgress = false
    emitFileChooserState(active = false)
    callback?.invoke(resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    // No-op: required override for ActivityEventListener.
  }

  /**
   * Each pool message becomes an onWebViewMessage event; the payload is converted with
   * makeNativeMap.
   */
  override fun onMessage(webViewId: String, type: String, payload: Map<String, Any?>) {
    val params = Arguments.createMap().apply {
      putString("webViewId", webViewId)
      putString("type", type)
      putMap("payload", Arguments.makeNativeMap(payload))
    }
    sendEvent("onWebViewMessage", params)
  }

  override fun onStateChange(webViewId: String, state: String) {
    val params = Arguments.createMap().apply {
      putString("webViewId", webViewId)
      putString("state", state)
    }
    sendEvent("onWebViewStateChange", params)
  }

  /**
   * Navigation callbacks are sent to JS as onWebViewNavigation events with the same id-and-payload
   * shape.
   */
  override fun onNavigationEvent(webViewId: String, event: String, payload: Map<String, Any?>) {
    val params = Arguments.createMap().apply {
      putString("webViewId", webViewId)
      putString("event", event)
      putMap("payload", Arguments.makeNativeMap(payload))
    }
    sendEvent("onWebViewNavigation", params)
  }

  /**
   * These empty methods exist for the JS event emitter, which calls them when subscribing and
   * unsubscribing.
   */
  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}
}
