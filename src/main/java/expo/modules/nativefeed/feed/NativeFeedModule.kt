/*
 * Exposes the NativeFeed module to JavaScript: functions that configure and drive the shared
 * WebViewPool (cookie header, bridge replies, script injection, reloads), plus two native views
 * with their props, events and imperative methods. Module-level events come from a
 * WebViewPoolObserver that is built when JS starts observing and torn down when it stops, and the
 * observer field is the only state the module keeps. Every function and step that reaches the pool
 * first needs a React context and does nothing when it is missing.
 */
package expo.modules.nativefeed.feed

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import expo.modules.nativefeed.core.FeedLog
import com.seltetra.loopitapp.webviewpool.WebViewPool
import expo.modules.nativefeed.core.WebViewPoolObserver

class NativeFeedModule : Module() {
  /**
   * Set only between a successful start and the next stop; null while no JS listener is attached
   * or when no context was available at start.
   */
  private var observer: WebViewPoolObserver? = null

  override fun definition() = ModuleDefinition {
    Name("NativeFeed")

    OnCreate {
      // Without a React context, logging setup is skipped for this module instance.
      val context = appContext.reactContext ?: return@OnCreate
      FeedLog.init(context)
    }

    Events("onBridgeMessage", "onNavigationEvent", "onLifecycleEvent")

    OnStartObserving { startBridgeObserver() }
    OnStopObserving { stopBridgeObserver() }

    Function("setCookieHeader") { cookie: String? ->
      val context = appContext.reactContext ?: return@Function
      // A blank or whitespace-only cookie becomes null, so " " clears the header just as
      // clearCookieHeader does, while "a=1 " is sent as "a=1".
      val trimmed = cookie?.trim()?.takeIf { it.isNotEmpty() }
      WebViewPool.getInstance(context).updateCookieHeader(trimmed)
    }

    Function("clearCookieHeader") {
      appContext.reactContext?.let { WebViewPool.getInstance(it).updateCookieHeader(null) }
    }

    Function("sendBridgeResponse") { webViewId: String, payload: String ->
      val ctx = appContext.reactContext ?: return@Function
      WebViewPool.getInstance(ctx).sendBridgeResponse(webViewId, payload)
    }

    Function("pushBridgeEvent") { script: String ->
      val ctx = appContext.reactContext ?: return@Function
      val pool = WebViewPool.getInstance(ctx)
      // Scripts go only to the WebView the audio controller reports as active; with none active
      // the script is dropped after logging and no error reaches JS.
      val activeId = pool.audioController.getActiveWebViewId()
      FeedLog.d("NewNativeFeed-FeedModule", "[bridge] pushBridgeEvent activeWv=${activeId?.take(8)} scriptLen=${script.length}")
      if (activeId != null) pool.injectScript(activeId, script)
    }

    // Same steps as pushBridgeEvent, logged under its own name.
    Function("injectIntoActiveWebView") { script: String ->
      val ctx = appContext.reactContext ?: return@Function
      val pool = WebViewPool.getInstance(ctx)
      val activeId = pool.audioController.getActiveWebViewId()
      FeedLog.d("NewNativeFeed-FeedModule", "[bridge] injectIntoActiveWebView activeWv=${activeId?.take(8)} scriptLen=${script.length}")
      if (activeId != null) pool.injectScript(activeId, script)
    }

    AsyncFunction("reloadByWebViewId") { webViewId: String, styleId: String? ->
      FeedLog.d("NewNativeFeed-FeedModule", "[bridge] reloadByWebViewId wv=${webViewId.take(8)}")
      // An empty id returns false before any lookup.
      if (webViewId.isEmpty()) return@AsyncFunction false
      // A registered NativeGameView takes precedence, so on a hit the pool is never asked to
      // reload.
      val registered = NativeGameViewRegistry.find(webViewId)
      if (registered != null) {
        FeedLog.d("NewNativeFeed-FeedModule", "[bridge] reloadByWebViewId → NativeGameView.triggerReload wv=${webViewId.take(8)}")
        // AsyncFunction bodies do not run on the main thread by default, so the view reload is
        // posted there, and true is returned before the reload has run.
        Handler(Looper.getMainLooper()).post { registered.triggerReload() }
        return@AsyncFunction true
      }
      // True here means a context existed, not that the pool knew this id.
      appContext.reactContext?.let {
        WebViewPool.getInstance(it).reload(webViewId)
        return@AsyncFunction true
      }
      false
    }

    View(NativeFeedView::class) {
      UseCSSProps()

      // props
      Prop("baseScripts") { view: NativeFeedView, value: List<String>? -> value?.let(view::setBaseScripts) }
      Prop("screenVisible") { view: NativeFeedView, value: Boolean? -> view.setScreenVisible(value ?: false) }
      Prop("freezeScripts") { view: NativeFeedView, value: List<String>? -> view.setFreezeScripts(value ?: emptyList()) }
      Prop("thawScripts") { view: NativeFeedView, value: List<String>? -> view.setThawScripts(value ?: emptyList()) }
      // An unset tag falls back to "feed".
      Prop("feedTag") { view: NativeFeedView, value: String? -> view.feedTag = value ?: "feed" }
      Prop("currentUserId") { view: NativeFeedView, value: String? -> view.setCurrentUserId(value) }
      // JS numbers arrive as Double and toInt truncates, so 44.7 becomes 44; null becomes 0.
      Prop("headerHeight") { view: NativeFeedView, value: Double? -> view.setHeaderHeight(value?.toInt() ?: 0) }
      Prop("bottomInset") { view: NativeFeedView, value: Double? -> view.setBottomInset(value?.toInt() ?: 0) }
      // Gesture exclusion defaults to on when the prop is omitted, unlike screenVisible, which
      // defaults to false.
      Prop("systemGestureExclusionEnabled") { view: NativeFeedView, value: Boolean? -> view.setSystemGestureExclusionEnabled(value ?: true) }
      Prop("watermarkText") { view: NativeFeedView, value: String? -> view.setWatermarkText(value) }

      // events
      Events(
        "onPageChanged", "onEndReached",
        "onCellLifecycle", "onCellLoadStart", "onCellLoadFinish", "onCellLoadError", "onCellMessage", "onFeedError",
        "onLikeTap", "onCommentTap", "onShareTap", "onCaptureTap", "onEditTap", "onRemixTap", "onCreatorTap", "onFollowTap",
      )

      // imperative methods
      AsyncFunction("setFeedData") { view: NativeFeedView, items: List<Map<String, Any?>>, startIndex: Int -> view.setFeedData(items, startIndex) }
      AsyncFunction("appendFeedItems") { view: NativeFeedView, items: List<Map<String, Any?>> -> view.appendFeedItems(items) }
      AsyncFunction("scrollToIndex") { view: NativeFeedView, index: Int, animated: Boolean -> view.scrollToIndex(index, animated) }
      // Arguments are reordered for the view: likeCount before liked, then commentCount, null,
      // followed.
      AsyncFunction("updateItemState") { view: NativeFeedView, itemId: String, index: Int?, liked: Boolean?, likeCount: Int?, commentCount: Int?, followed: Boolean? ->
        view.updateItemState(itemId, likeCount, liked, commentCount, null, followed)
      }
    }

    View(NativeGameView::class) {
      // These props are declared non-null, and the inset props as Int, so no defaults are applied
      // here.
      Prop("feedItem") { view: NativeGameView, value: Map<String, Any?> -> view.setFeedItem(value) }
      Prop("currentUserId") { view: NativeGameView, value: String? -> view.setCurrentUserId(value) }
      Prop("headerHeight") { view: NativeGameView, value: Int -> view.setHeaderHeight(value) }
      Prop("bottomInset") { view: NativeGameView, value: Int -> view.setBottomInset(value) }
      Prop("showOverlay") { view: NativeGameView, value: Boolean -> view.setShowOverlay(value) }
      Prop("freezeScripts") { view: NativeGameView, value: List<String> -> view.setFreezeScripts(value) }
      Prop("thawScripts") { view: NativeGameView, value: List<String> -> view.setThawScripts(value) }
      Events(
        "onLikeTap", "onCommentTap", "onShareTap", "onCaptureTap", "onEditTap", "onRemixTap", "onCreatorTap", "onFollowTap",
        "onLoadFinish", "onLoadError", "onGameError",
      )
    }
  }

  /**
   * Runs when JS adds its first listener. Each callback forwards pool activity as the matching
   * module event. An observer still running is stopped first, so each event reaches JS once.
   */
  private fun startBridgeObserver() {
    stopBridgeObserver()
    // With no context, no observer is created and module events stay silent until observing starts
    // again.
    val ctx = appContext.reactContext ?: return
    val pool = WebViewPool.getInstance(ctx)
    val obs = WebViewPoolObserver(pool)
    // Only the log line shortens the id to 8 characters; JS receives the full id.
    obs.onBridgeMessage = { wvId, type, payload ->
      FeedLog.d("NewNativeFeed-FeedModule", "[bridge] → JS onBridgeMessage wv=${wvId.take(8)} type=$type")
      sendEvent("onBridgeMessage", mapOf("webViewId" to wvId, "type" to type, "payload" to payload))
    }
    obs.onNavigation = { wvId, event, payload ->
      sendEvent("onNavigationEvent", mapOf("webViewId" to wvId, "event" to event, "payload" to payload))
    }
    // The lifecycle state is sent under the key "event", the same shape as onNavigationEvent.
    obs.onLifecycle = { wvId, state ->
      sendEvent("onLifecycleEvent", mapOf("webViewId" to wvId, "event" to state))
    }
    obs.startObserving()
    // Stored only after observing has started, so a later stopBridgeObserver can stop it.
    observer = obs
  }

  /**
   * Does nothing when no observer exists, and clearing the field lets the next start build a fresh
   * one.
   */
  private fun stopBridgeObserver() {
    observer?.stopObserving()
    observer = null
  }
}
