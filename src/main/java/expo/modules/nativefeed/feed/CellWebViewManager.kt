package expo.modules.nativefeed.feed

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.webkit.WebView
import android.widget.FrameLayout
import expo.modules.nativefeed.core.FeedLog
import expo.modules.nativefeed.core.NativeWebViewState
import expo.modules.nativefeed.core.SlotState
import com.seltetra.loopitapp.webviewpool.WebViewPool

/**
 * Per-cell WebView lifecycle manager.
 *
 * Owns one pooled WebView slot bound to one feed cell and drives its
 * NativeWebViewState (INIT → READY → ACTIVE).
 *
 * All state transitions have audit-level logging prefixed with [cell].
 * Failed operations use [!!!!] bang prefix for grep-ability.
 */
class CellWebViewManager(
  private val context: Context,
  private val container: FrameLayout,
  private val callback: CellWebViewCallback,
  private val pool: WebViewPool = WebViewPool.getInstance(context)
) {
  // State
  var state: NativeWebViewState = NativeWebViewState.INIT
    private set

  var webViewId: String? = null
    private set

  var freezeScripts: List<String> = emptyList()
  var thawScripts: List<String> = emptyList()
  /** Debug overlay — (state, isFailed) */
  var onDebugStateChanged: ((String, Boolean) -> Unit)? = null
  /** Optimistic loading indicator */
  var onLoadingChanged: ((Boolean) -> Unit)? = null
  /** Error state indicator */
  var onErrorChanged: ((Boolean) -> Unit)? = null

  // Position tracking
  private var position: Int = -1
  // desiredActive: what the recycle system wants (visibility + readiness)
  private var desiredActive: Boolean = false
  private var attachedWebView: WebView? = null
  private val handler = Handler(Looper.getMainLooper())

  // 🔍 激活超时检测 — activate/deactivate 发出后 N 秒未生效则打 !!!! 标记
  private var activateCheckRunnable: Runnable? = null
  // Generation counter — ignores stale async callbacks after intentional state changes
  private var activateCheckGen: Int = 0

  // Independent loadStart generation — protects the loadStart watchdog from being
  // invalidated by activate/deactivate.
  private var loadStartGen: Int = 0

  /**
   * Classify a JS string into one of three categories for verbose diagnostic logging.
   *
   * - DEEP_FREEZE: detected by the `__deepFrozen` marker.
   * - PHASER_PAUSE: light-freeze script that calls Phaser's pause APIs.
   * - SCRIPT: anything else.
   */
  private fun classifyScript(script: String): String {
    // Lowercased first, so the markers match in any case; the __deepFrozen marker is checked as
    // __deepfrozen.
    val s = script.lowercase()
    return when {
      s.contains("__deepfrozen") -> "DEEP_FREEZE"
      s.contains("game.loop.sleep") || s.contains("game.scene.pause") -> "PHASER_PAUSE"
      else -> "SCRIPT"
    }
  }

  /** Truncate JS evaluation result for diagnostic logging. */
  private fun shortResult(result: String?): String {
    if (result == null) return "null"
    val cleaned = result.replace('\n', ' ')
    // A 200-char result logs as its first 160 chars plus "...", 163 chars in all.
    return if (cleaned.length <= 160) cleaned else "${cleaned.take(160)}..."
  }

  // =============================================================================
  // Bind
  // =============================================================================

  /**
   * Bind to a pooled WebView.
   */
  fun bind(pos: Int, wvId: String) {
    // Idempotent: skip if already bound to this exact webViewId and still attached.
    if (wvId == webViewId && wvId.isNotEmpty() && attachedWebView != null) {
      FeedLog.d(TAG, "[cell] bind SKIP (idempotent) pos=$pos wv=${wvId.take(8)} state=$state")
      return
    }

    // If already attached to a different WV, unbind first
    unbind()

    // Empty wvId: slot not ready — don't bind.
    if (wvId.isEmpty()) {
      FeedLog.e(TAG, "[!!!!] bind EMPTY_WVID pos=$pos — slot not ready, will show black/shimmer")
      return
    }

    position = pos
    webViewId = wvId
    state = NativeWebViewState.INIT
    desiredActive = false
    // Start invisible; revealed once the WebView's first frame is presented
    // (see the postVisualStateCallback in `transition`).
    container.visibility = View.INVISIBLE

    // Look up the pooled WebView and attach its View to our container
    val pooledWebView = pool.getWebViewForAttachment(wvId)
    if (pooledWebView == null) {
      FeedLog.e(TAG, "[!!!!] BIND FAILED pos=$pos wv=${wvId.take(8)} — not found in pool")
      notifyDebugState(isFailed = true)
      return
    }

    // --- [AUDIT] 绑定时状态快照 ---
    // contentLoaded=true: 这个 WV 已经在池子后台加载完毕
    // contentLoaded=false: 首次展示前还没加载
    val pooledWv = pool.getWebView(wvId)
    FeedLog.d(TAG, "[AUDIT] BIND pos=$pos wv=${wvId.take(8)} " +
      "contentLoaded=${pooledWv?.contentLoaded} hasError=${pooledWv?.hasMainFrameError} " +
      "lifecycle=${pooledWv?.lifecycle} url=${pooledWv?.webView?.url?.take(80)}")

    // If attach aborts, attachedWebView stays null and the bind continues without a view.
    attachWebView(pooledWebView)

    pool.addNavigationListener(wvId) { event, payload ->
      handleNavigationEvent(event, payload)
    }

    // Register message listener for this WebView
    pool.addMessageListener(wvId) { message, payload ->
      val wv = webViewId ?: return@addMessageListener
      callback.onMessage(position, wv, message, payload)
    }

    notifyDebugState()
  }

  /**
   * Schedule a check 3s after activate/deactivate — if state is still INIT/READY,
   * mark the log with !!!! for easy grep.
   */
  fun scheduleActivateCheck(reactivate: () -> Unit = {}) {
    cancelActivateCheck()
    // Each schedule takes a new generation, so a check left over from an earlier activate or
    // deactivate exits without acting.
    val gen = ++activateCheckGen
    val capturedPos = position
    val check = Runnable {
      activateCheckRunnable = null
      // ignore if generation changed while we were waiting
      if (gen != activateCheckGen) return@Runnable
      when (state) {
        NativeWebViewState.INIT -> {
          if (desiredActive) {
            val wvId = webViewId
            // Audit: dump underlying pool state
            val pw = if (wvId != null) pool.getWebView(wvId) else null
            val hasNavListener = if (wvId != null) pool.listeners?.hasNavigationListener(wvId) ?: false else false
            // A slot that is gone or back to IDLE will never send loadFinish, so waiting longer
            // cannot move the cell out of INIT.
            val isLost = pw == null || pw.lifecycle == SlotState.IDLE
            FeedLog.e(TAG, "[!!!!] ACTIVATE STUCK pos=$capturedPos wv=${wvId?.take(8)} — still INIT after 3000ms | pool: contentLoaded=${pw?.contentLoaded} hasError=${pw?.hasMainFrameError} lifecycle=${pw?.lifecycle} hasNavListener=$hasNavListener isLost=$isLost url=${pw?.webView?.url?.take(80)}")
            notifyDebugState(isFailed = true)
            // If the pooled WebView is lost, retry instead of waiting for a loadFinish
            // that will never come.
            if (isLost) {
              // Retry only when the slot is lost; otherwise a slow load in INIT is just flagged
              // and left to finish.
              reactivate()
            }
          }
        }
        NativeWebViewState.READY -> {
          if (desiredActive) {
            // READY with desiredActive means the deferred setActive(true) never ran, so a retry is
            // always made here.
            FeedLog.e(TAG, "[!!!!] ACTIVATE STUCK pos=$capturedPos wv=${webViewId?.take(8)} — still READY after 3000ms, retrying")
            reactivate()
          }
        }
        else -> { /* other states — no action */ }
      }
    }
    activateCheckRunnable = check
    handler.postDelayed(check, 3000)
  }

  private fun cancelActivateCheck() {
    activateCheckRunnable?.let {
      handler.removeCallbacks(it)
      activateCheckRunnable = null
      // Bumping the generation here, and only when a check was pending, makes a check runnable
      // that already started ignore itself.
      activateCheckGen++  // invalidate any stale callbacks
    }
  }

  /**
   * Unbind the current WebView.
   * Does NOT destroy the WebView - it stays in the pool for reuse.
   */
  fun unbind() {
    if (webViewId == null && attachedWebView == null) return
    cancelActivateCheck()
    // Clears every pending callback on the main-thread handler: the activate check, the loadStart
    // watchdog and any posted notifyDebugState.
    handler.removeCallbacksAndMessages(null)  // cancel loadStart watchdog
    // A watchdog that already started still compares generations, so bumping here makes it skip.
    loadStartGen++  // invalidate any stale loadStart callbacks
    val wvId = webViewId
    if (wvId != null) {
      FeedLog.d(TAG, "[AUDIT] UNBIND pos=$position wv=${wvId.take(8)} state=$state")
      pool.removeNavigationListener(wvId)
      pool.removeMessageListener(wvId)
    }
    attachedWebView?.setOnTouchListener(null)
    container.visibility = View.INVISIBLE
    container.removeAllViews()
    attachedWebView = null
    webViewId = null
    desiredActive = false
    onLoadingChanged?.invoke(true)  // show loading indicator during recycle gap
    state = NativeWebViewState.INIT
    // notifyDebugState needs a webViewId, which is null by now, so the idle label is sent
    // directly.
    onDebugStateChanged?.invoke("pos=$position | idle", false)
  }

  // =============================================================================
  // Snapshot
  // =============================================================================

  /**
   * Capture a snapshot image of the currently bound WebView.
   */
  fun captureSnapshot(onResult: (String?) -> Unit) {
    val wvId = webViewId ?: run {
      FeedLog.w(TAG, "[cell] captureSnapshot skipped: no wvId pos=$position")
      onResult(null)
      return
    }
    val webView = pool.getWebView(wvId) ?: run {
      FeedLog.w(TAG, "[cell] captureSnapshot skipped: wv not in pool pos=$position wv=${wvId.take(8)}")
      onResult(null)
      return
    }
    // onResult is called exactly once on every path; null means nothing was bound or the slot was
    // not in the pool.
    webView.captureSnapshot(context) { result -> onResult(result) }
  }

  // =============================================================================
  // Reload
  // =============================================================================

  /**
   * Reload the current WebView.
   */
  fun reload() {
    val wvId = webViewId ?: return
    FeedLog.w(TAG, "[TRACE] cell.reload pos=$position wv=${wvId.take(8)} state=$state", Throwable("cell.reload stacktrace"))

    // Reset loading flags from the previous page.
    pool.getWebView(wvId)?.let {
      // Cleared so pool state does not report the previous page as loaded or failed while the
      // reload runs.
      it.contentLoaded = false
      it.hasMainFrameError = false
    }

    // Re-register navigation listener
    pool.addNavigationListener(wvId) { event, payload ->
      handleNavigationEvent(event, payload)
    }

    pool.reload(wvId)
    // Back to INIT — loadFinish will move the cell to READY.
    desiredActive = false
    // Hide webView during reload to prevent previous content flash
    container.visibility = View.INVISIBLE
    state = NativeWebViewState.INIT
    onLoadingChanged?.invoke(true)

    // Cancel any pending activate check
    cancelActivateCheck()
  }


  // =============================================================================
  // Activate / Deactivate
  // =============================================================================

  /**
   * Activate (apply THAW scripts) or deactivate (inject FREEZE scripts) this cell.
   */
  fun setActive(active: Boolean) {
    val wvId = webViewId ?: return
    desiredActive = active
    if (active) {
      if (state != NativeWebViewState.READY) {
        FeedLog.d(TAG, "[cell] setActive(true) DEFER pos=$position wv=${wvId.take(8)} state=$state (wait READY)")
        // desiredActive is kept, so the loadFinish that brings READY calls setActive(true) again;
        // an ACTIVE cell also lands here and does nothing.
        return  // setActive will be re-called when state transitions to READY
      }
      FeedLog.d(TAG, "[audio] cell ACTIVATE pos=$position wv=${wvId.take(8)} → setActive + ${thawScripts.size} thawScripts")
      // Apply THAW scripts via the pool
      pool.setActive(wvId, thawScripts)
      transition(NativeWebViewState.ACTIVE)
      handler.post { notifyDebugState() }
    } else {
      // Only deactivate from ACTIVE state
      if (state != NativeWebViewState.ACTIVE) {
        FeedLog.d(TAG, "[cell] setActive(false) SKIP pos=$position wv=${wvId.take(8)} state=$state (need ACTIVE)")
        return
      }
      FeedLog.d(TAG, "[audio] cell DEACTIVATE pos=$position wv=${wvId.take(8)} → ${freezeScripts.size} freezeScripts")
      // Inject FREEZE scripts
      freezeScripts.forEachIndexed { idx, script ->
        val scriptType = classifyScript(script)
        // Scripts are queued in list order; results arrive later and are only logged, and the
        // state moves to READY without waiting for them.
        pool.injectScript(wvId, script) { result ->
          FeedLog.d(TAG, "[script] FREEZE#${idx + 1}:$scriptType wv=${wvId.take(8)} result=${shortResult(result)}")
        }
      }
      transition(NativeWebViewState.READY)
      handler.post { notifyDebugState() }
      cancelActivateCheck()
    }
  }

  // =============================================================================
  // State transitions
  // =============================================================================

  private fun transition(to: NativeWebViewState) {
    if (!state.canTransition(to)) {
      FeedLog.e(TAG, "[!!!!] TRANSITION DENIED pos=$position wv=${webViewId?.take(8)} ${state}→${to}")
      notifyDebugState(isFailed = true)
      return
    }
    val from = state
    state = to
    FeedLog.d(TAG, "[cell] transition pos=$position wv=${webViewId?.take(8)} ${from}→${to}")
    // First-render reveal: on INIT→READY keep the container hidden until the
    // WebView's first frame has been presented.
    if (from == NativeWebViewState.INIT && to == NativeWebViewState.READY) {
      val wv = attachedWebView
      if (wv != null) {
        wv.postVisualStateCallback(0L, object : WebView.VisualStateCallback() {
          override fun onComplete(requestId: Long) {
            // Guard against recycle races: only reveal if we're not back in INIT.
            if (state != NativeWebViewState.INIT) {
              container.visibility = View.VISIBLE
            }
          }
        })
      } else {
        // Nothing attached means no frame to wait for, so the container is shown at once.
        container.visibility = View.VISIBLE
      }
    }
    notifyDebugState()
    // The loading indicator shows only in INIT, so reaching READY or ACTIVE hides it.
    onLoadingChanged?.invoke(to == NativeWebViewState.INIT)
    // Lifecycle is reported to the callback only while a webViewId is bound.
    val wvId = webViewId ?: return
    callback.onLifecycle(position, wvId, to.value, from.value)
  }

  // =============================================================================
  // Debug
  // =============================================================================

  private fun notifyDebugState(isFailed: Boolean = false) {
    val wvId = webViewId ?: return
    val abbrev = "pos=$position | cell:$state | ${wvId.take(8)}"
    onDebugStateChanged?.invoke(abbrev, isFailed)
  }

  // =============================================================================
  // Attach / Detach
  // =============================================================================

  private fun attachWebView(wv: WebView) {
    // Remove webview from its current parent
    (wv.parent as? ViewGroup)?.removeView(wv)

    container.removeAllViews()
    val lp = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    try {
      container.addView(wv, lp)
    } catch (e: IllegalStateException) {
      FeedLog.e(TAG, "[!!!!] addView failed pos=$position wv=${webViewId?.take(8)} staleParent=${wv.parent?.javaClass?.simpleName}", e)
      // Force-remove via its actual parent and retry.
      (wv.parent as? ViewGroup)?.removeAllViews()
      try {
        container.addView(wv, lp)
      } catch (e2: IllegalStateException) {
        FeedLog.e(TAG, "[!!!!] attachWebView ABORT: retry also failed", e2)
        return
      }
    }
    // Set only after addView succeeded, so attachedWebView always refers to a WebView inside
    // container.
    attachedWebView = wv

    // 覆盖触摸拦截：在 ACTION_DOWN / ACTION_POINTER_DOWN 时禁止父级拦截，
    // 在 ACTION_UP / ACTION_CANCEL 时恢复。touch 事件不消耗（返回 false），
    // 确保 WebView 自身的滚动逻辑同时生效。
    wv.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN ->
          requestDisallowIntercept(true)
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL ->
          requestDisallowIntercept(false)
      }
      // 返回 false：不消耗事件，让 WebView 自身的触摸处理也正常执行
      false
    }

    wv.requestLayout()
    wv.invalidate()
  }

  // =============================================================================
  // Event handling
  // =============================================================================

  private fun handleNavigationEvent(event: String, payload: Map<String, Any>) {
    // Guard: ignore events when no longer bound
    val wvId = webViewId ?: return
    when (event) {
      "loadStart" -> {
        val gen = ++loadStartGen
        FeedLog.d(TAG, "[cell] loadStart pos=$position wv=${wvId.take(8)} state=$state")
        onErrorChanged?.invoke(false)
        notifyDebugState()
        callback.onLoadStart(position, wvId, payload)
        // Watchdog: report loads with no loadFinish/loadError within 10s.
        handler.postDelayed({
          // Only the latest loadStart may report; a later loadStart, loadFinish, loadError,
          // renderProcessGone or unbind moves the generation on.
          if (gen != loadStartGen) return@postDelayed   // generation outdated → skip
          val pw = pool.getWebView(wvId)
          val hasListener = pool.listeners?.hasNavigationListener(wvId) ?: false
          FeedLog.e(TAG, "[!!!!] LOAD STUCK pos=$position wv=${wvId.take(8)} — no loadFinish/loadError after 10000ms | pool: contentLoaded=${pw?.contentLoaded} hasError=${pw?.hasMainFrameError} lifecycle=${pw?.lifecycle} hasNavListener=$hasListener url=${pw?.webView?.url?.take(80)}")
          notifyDebugState(isFailed = true)
          callback.onLoadTimeout(position, wvId)
        }, 10_000)
      }
      "loadFinish" -> {
        // Any newer generation makes the pending 10s watchdog return early, so finishing a load
        // cancels the timeout report.
        loadStartGen++  // ignore stale loadStart watchdog
        FeedLog.d(TAG, "[cell] loadFinish pos=$position wv=${wvId.take(8)} state=$state desiredActive=$desiredActive")
        onErrorChanged?.invoke(false)
        if (state == NativeWebViewState.INIT) {
          // The only INIT→READY path; a setActive(true) deferred while loading is replayed just
          // below.
          transition(NativeWebViewState.READY)
          if (desiredActive) {
            setActive(true)
          }
        } else {
          onLoadingChanged?.invoke(false)
          notifyDebugState()
        }
        callback.onLoadFinish(position, wvId, payload)
      }
      "loadError" -> {
        loadStartGen++  // ignore stale loadStart watchdog
        FeedLog.e(TAG, "[!!!!] LOAD ERROR pos=$position wv=${wvId.take(8)} payload=$payload")
        onErrorChanged?.invoke(true)
        notifyDebugState(isFailed = true)
        callback.onLoadError(position, wvId, payload)
      }
      "renderProcessGone" -> {
        loadStartGen++  // ignore stale loadStart watchdog
        val didCrash = payload["didCrash"] ?: false
        FeedLog.e(TAG, "[!!!!] renderProcessGone pos=$position wv=${wvId.take(8)} didCrash=$didCrash")
        onErrorChanged?.invoke(true)
        notifyDebugState(isFailed = true)
        callback.onLoadError(position, wvId, mapOf("error" to "render_process_gone", "didCrash" to didCrash))
      }
    }
  }

  /**
   * Instruct every ancestor to refrain from (or resume) intercepting touches
   * while this WebView has an active touch sequence.
   */
  private fun requestDisallowIntercept(on: Boolean) {
    var parent: ViewParent? = container.parent
    while (parent != null) {
      // Every ancestor up to the root is told, so no scrolling parent takes over the gesture
      // mid-sequence.
      parent.requestDisallowInterceptTouchEvent(on)
      parent = parent.parent
    }
  }

  private companion object {
    const val TAG = "NewNativeFeed-CellMgr"
  }
}
