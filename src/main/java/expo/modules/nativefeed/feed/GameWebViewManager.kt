/*
 * Holds at most one pooled WebView for the game screen at a time. load releases the old one, then
 * acquires asynchronously on a main-thread coroutine, and a generation counter drops results from
 * superseded loads. bind attaches the WebView to the container and installs per-id navigation and
 * message listeners; navigation events move the state and fire the loading, error and debug
 * callbacks. setActive records the wish and applies thaw or freeze scripts only from the matching
 * state, replaying the activation on loadFinish.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import com.seltetra.loopitapp.webviewpool.AcquirePriority
import com.seltetra.loopitapp.webviewpool.PooledWebView
import com.seltetra.loopitapp.webviewpool.WebViewPool
import expo.modules.nativefeed.core.FeedLog
import expo.modules.nativefeed.core.NativeWebViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The single game's WebView: acquired from the pool with CURRENT priority, shown in [container],
 * driven INIT → READY (loadFinish) → ACTIVE (thaw scripts) and back to READY (freeze scripts).
 */
class GameWebViewManager(
  private val context: Context,
  private val container: FrameLayout,
  private val callback: Callback,
  private val pool: WebViewPool = WebViewPool.getInstance(context)
) {
  interface Callback {
    fun onLoadFinish(webViewId: String)
    fun onLoadError(webViewId: String, error: String)
    /** An error the page reports through the bridge (message type "gameError"). */
    fun onGameError(webViewId: String, error: Map<String, Any?>)
  }

  /**
   * The main dispatcher lets acquire results touch views on the UI thread; SupervisorJob keeps one
   * failed launch from cancelling the later ones.
   */
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  private var state = NativeWebViewState.INIT
  private var webViewId: String? = null
  private var gameUrl: String? = null
  private var gameId = ""
  /**
   * What the caller last asked for, kept while the WebView is missing or still loading so that
   * loadFinish can honour it.
   */
  private var desiredActive = false
  // Each load or destroy takes a new generation, so a late acquire result is handed back.
  private var loadGen = 0
  private var freezeScripts: List<String> = emptyList()
  private var thawScripts: List<String> = emptyList()
  private var onDebugStateChanged: ((String, Boolean) -> Unit)? = null
  private var onLoadingChanged: ((Boolean) -> Unit)? = null
  private var onErrorChanged: ((Boolean) -> Unit)? = null

  val hasWebView: Boolean get() = webViewId != null

  fun getState(): NativeWebViewState = state
  fun getWebViewId(): String? = webViewId
  fun getActiveWebViewId(): String? = webViewId?.takeIf { state == NativeWebViewState.ACTIVE }

  fun setFreezeScripts(scripts: List<String>) { freezeScripts = scripts }
  fun setThawScripts(scripts: List<String>) { thawScripts = scripts }
  /** (info, collapsed): collapsed while all is well, expanded on a failure. */
  fun setOnDebugStateChanged(listener: (String, Boolean) -> Unit) { onDebugStateChanged = listener }
  fun setOnLoadingChanged(listener: (Boolean) -> Unit) { onLoadingChanged = listener }
  fun setOnErrorChanged(listener: (Boolean) -> Unit) { onErrorChanged = listener }

  /** Gives back any WebView held, then acquires one for [url]; binding happens when it arrives. */
  fun load(url: String, gameId: String) {
    // unbind already bumps loadGen and the ++ below takes yet another value: with loadGen at 4,
    // unbind makes 5 and this load gets 6, so an acquire still in flight with 4 sees a mismatch.
    unbind()
    gameUrl = url
    this.gameId = gameId
    onErrorChanged?.invoke(false)
    onLoadingChanged?.invoke(true)
    pool.ensureConfigured()
    val gen = ++loadGen
    scope.launch {
      val pooled = pool.acquire(url, gameId, AcquirePriority.CURRENT, OWNER)
      // A newer load or destroy ran meanwhile, for example gen 6 while loadGen is now 8, so any
      // WebView that arrived is handed straight back to the pool.
      if (gen != loadGen) {
        pooled?.let { pool.release(it.id) }
        return@launch
      }
      if (pooled == null) {
        FeedLog.e(TAG, "[!!!!] game acquire FAILED game=${gameId.take(8)}")
        notifyDebugState("acquire failed", failed = true)
        onErrorChanged?.invoke(true)
        // The id is empty because no WebView was ever bound for this load.
        callback.onLoadError("", "acquire_failed")
        return@launch
      }
      bind(pooled)
    }
  }

  private fun bind(pooled: PooledWebView) {
    val wvId = pooled.id
    webViewId = wvId
    state = NativeWebViewState.INIT
    val wv = pooled.webView
    (wv.parent as? ViewGroup)?.removeView(wv)
    container.removeAllViews()
    container.addView(wv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Both listeners capture wvId and compare it with webViewId, so events from a WebView that was
    // already swapped out are ignored.
    pool.addNavigationListener(wvId) { event, payload -> handleNavigationEvent(wvId, event, payload) }
    pool.addMessageListener(wvId) { type, payload ->
      if (type == "gameError" && wvId == webViewId) callback.onGameError(wvId, payload)
    }
    FeedLog.d(TAG, "[game] bind wv=${wvId.take(8)} game=${gameId.take(8)}")
    notifyDebugState()
  }

  private fun unbind() {
    // Bumped even when no WebView is held, so a pending acquire is abandoned as well.
    loadGen++
    val wvId = webViewId ?: return
    pool.removeNavigationListener(wvId)
    pool.removeMessageListener(wvId)
    container.removeAllViews()
    pool.release(wvId)
    webViewId = null
    state = NativeWebViewState.INIT
    FeedLog.d(TAG, "[game] unbind wv=${wvId.take(8)}")
  }

  /**
   * Reloads the page in place; with no WebView at all there is nothing to reload, so the game is
   * acquired again.
   */
  fun reload() {
    val wvId = webViewId
    // A held id that the pool no longer returns is treated the same as having no WebView.
    val pooled = wvId?.let { pool.getWebView(it) }
    if (wvId == null || pooled == null) {
      // Falls back to a full load only if a url was loaded before; otherwise nothing happens.
      gameUrl?.let { load(it, gameId) }
      return
    }
    FeedLog.d(TAG, "[game] reload wv=${wvId.take(8)}")
    pool.reload(wvId)
    // Back to INIT so the coming loadFinish moves the state to READY and replays any wanted
    // activation.
    state = NativeWebViewState.INIT
    onErrorChanged?.invoke(false)
    onLoadingChanged?.invoke(true)
    notifyDebugState()
  }

  /** Activation waits for READY; the loadFinish that brings READY replays a pending one. */
  fun setActive(active: Boolean) {
    desiredActive = active
    val wvId = webViewId ?: return
    if (active) {
      // Not ready yet: desiredActive stays set, and the loadFinish handler calls back here later.
      if (state != NativeWebViewState.READY) return
      pool.setActive(wvId, thawScripts)
      transition(NativeWebViewState.ACTIVE)
    } else {
      if (state != NativeWebViewState.ACTIVE) return
      // The freeze scripts are injected one by one in list order before the state drops to READY.
      freezeScripts.forEach { pool.injectScript(wvId, it) }
      transition(NativeWebViewState.READY)
    }
  }

  fun captureSnapshot(onResult: (String?) -> Unit) {
    // With no WebView the callback gets null right away, so the caller always hears back.
    val pooled = webViewId?.let { pool.getWebView(it) } ?: return onResult(null)
    pooled.captureSnapshot(context) { uri -> onResult(uri) }
  }

  /** Gives the WebView back to the pool; a later load acquires a new one. */
  fun destroy() {
    unbind()
    desiredActive = false
  }

  private fun transition(to: NativeWebViewState) {
    // Moves the state table does not allow, such as INIT to ACTIVE, are ignored without notice.
    if (!state.canTransition(to)) return
    state = to
    notifyDebugState()
  }

  private fun handleNavigationEvent(wvId: String, event: String, payload: Map<String, Any?>) {
    if (wvId != webViewId) return
    when (event) {
      "loadStart" -> onErrorChanged?.invoke(false)
      "loadFinish" -> {
        // A second loadFinish while READY or ACTIVE leaves the state unchanged.
        if (state == NativeWebViewState.INIT) transition(NativeWebViewState.READY)
        onLoadingChanged?.invoke(false)
        // Replays an activation that was requested before the page was ready.
        if (desiredActive) setActive(true)
        callback.onLoadFinish(wvId)
      }
      "loadError", "renderProcessGone" -> {
        // Uses the payload's error, or else the event name, so renderProcessGone without an error
        // reports renderProcessGone.
        val error = (payload["error"] ?: event).toString()
        FeedLog.e(TAG, "[!!!!] game LOAD ERROR wv=${wvId.take(8)} error=$error")
        notifyDebugState(error, failed = true)
        onErrorChanged?.invoke(true)
        callback.onLoadError(wvId, error)
      }
    }
  }

  private fun notifyDebugState(detail: String = "", failed: Boolean = false) {
    // The line reads game:, the state, the first 8 chars of the WebView id (null when none) and of
    // the game id, and any detail on a second line.
    val info = "game:$state | ${webViewId?.take(8)} | ${gameId.take(8)}" + if (detail.isEmpty()) "" else "\n$detail"
    // Collapsed is the inverse of failed.
    onDebugStateChanged?.invoke(info, !failed)
  }

  private companion object {
    const val TAG = "NewNativeFeed-GameMgr"
    const val OWNER = "game"
  }
}
