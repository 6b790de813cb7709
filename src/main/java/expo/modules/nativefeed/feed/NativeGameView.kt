/*
 * Hosts one feed item's game page in a pooled WebView and surrounds it with a header gap, an
 * action bar, a loading shimmer and a reload overlay. Prop setters from the Expo side update
 * `currentItem` and the pixel insets. A URL change starts a load through `GameWebViewManager`,
 * whose loading, error and finish callbacks toggle the overlays and are forwarded as events. The
 * current WebView id is kept in `NativeGameViewRegistry` so that it maps back to this view.
 * Attaching subscribes to the shared pool's host lifecycle and reloads the game if needed, while
 * detaching unregisters and destroys the manager's WebView.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import expo.modules.nativefeed.R
import expo.modules.nativefeed.core.FeedLog
import expo.modules.nativefeed.core.PoolLifecycleListener
import com.seltetra.loopitapp.webviewpool.WebViewPool

/**
 * Acts as its own `GameWebViewManager.Callback` and `PoolLifecycleListener`, so `gameManager` and
 * the pool call straight back into the overrides below.
 */
class NativeGameView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext),
  GameWebViewManager.Callback,
  PoolLifecycleListener {

  /**
   * The game WebView is placed inside this container by `gameManager`, not by this class.
   */
  private val webViewContainer: FrameLayout = FeedViewUtils.createRoundedWebViewContainer(context)
  private val shimmerView: SkeletonShimmerView
  private val reloadOverlay: ReloadOverlay
  private val placeholderActions: ImageView
  private val gameManager: GameWebViewManager
  /**
   * Null unless `DebugPanel.isDebuggable(context)` returned true at construction, so every debug
   * step is guarded by a null check.
   */
  private val debugPanel: DebugPanel?

  private var currentItem: Map<String, Any?> = emptyMap()
  /**
   * All three sizes are in pixels, converted from the dp props by `dpToPx`.
   */
  private var headerHeightPx = 0
  private var bottomInsetPx = 0
  private var showOverlay = true
  private var currentUserId: String? = null
  /**
   * True while a `configureOverlay` post is queued, so several prop changes in one frame run only
   * one overlay update.
   */
  private var configPostPending = false
  /**
   * The id this view is currently registered under in `NativeGameViewRegistry`, or null when it is
   * not registered.
   */
  private var registeredWebViewId: String? = null
  /**
   * Coalesces the self-layout posts made in `requestLayout`.
   */
  private var layoutScheduled = false

  /**
   * Looked up on each access, so every use goes to the shared instance for this context.
   */
  private val pool: WebViewPool get() = WebViewPool.getInstance(context)

  // Events
  val onLikeTap by MapEventDispatcher()
  val onCommentTap by MapEventDispatcher()
  val onShareTap by MapEventDispatcher()
  val onCaptureTap by MapEventDispatcher()
  val onEditTap by MapEventDispatcher()
  val onRemixTap by MapEventDispatcher()
  val onCreatorTap by MapEventDispatcher()
  val onFollowTap by MapEventDispatcher()
  /**
   * The three load and error events repeat the `GameWebViewManager.Callback` calls with the
   * WebView id added.
   */
  val onLoadFinish by MapEventDispatcher()
  val onLoadError by MapEventDispatcher()
  val onGameError by MapEventDispatcher()

  private val actionZone: ActionAreaView

  init {
    shimmerView = SkeletonShimmerView(context).apply { visibility = GONE }
    shimmerView.setBackgroundColor(Color.BLACK)
    reloadOverlay = ReloadOverlay(context).apply { visibility = GONE }
    placeholderActions = ImageView(context)
    placeholderActions.setImageResource(R.drawable.feed_placeholder_actions)
    placeholderActions.scaleType = ImageView.ScaleType.FIT_XY
    placeholderActions.setBackgroundColor(Color.BLACK)
    gameManager = GameWebViewManager(context, webViewContainer, this)
    debugPanel = if (DebugPanel.isDebuggable(context)) DebugPanel(context) else null
    setBackgroundColor(Color.BLACK)

    // Like is applied optimistically before the event is sent: a count of 5 not liked becomes 6
    // liked, and unliking with a count of 0 stays at 0. The count is stored back as a Double, and
    // the overlay is redrawn through the same coalesced post as other changes.
    actionZone = ActionAreaView(context,
      onLike = { _ ->
        val projectId = resolvedProjectId(currentItem)
        val oldLiked = currentItem["cur_user_has_liked"] as? Boolean ?: false
        val newLiked = !oldLiked
        val oldLikeCount = (currentItem["like_count"] as? Number)?.toLong() ?: 0L
        val newLikeCount = if (newLiked) oldLikeCount + 1 else maxOf(0, oldLikeCount - 1)
        val updated = currentItem.toMutableMap()
        updated["cur_user_has_liked"] = newLiked
        updated["like_count"] = newLikeCount.toDouble()
        currentItem = updated
        scheduleConfigureOverlay()
        onLikeTap(mapOf("projectId" to projectId, "isLiked" to newLiked))
      },
      onComment = { _, showHeader ->
        val projectId = resolvedProjectId(currentItem)
        onCommentTap(mapOf("projectId" to projectId, "showHeader" to showHeader))
      },
      onShare = { _ ->
        val projectId = resolvedProjectId(currentItem)
        val params = mutableMapOf<String, Any>("projectId" to projectId)
        gameManager.getWebViewId()?.let { params["webViewId"] = it }
        onShareTap(params)
      },
      onCapture = { _ ->
        val projectId = resolvedProjectId(currentItem)
        gameManager.captureSnapshot { uri ->
          if (uri != null) {
            // The screenshot URI is sent only when the snapshot produced one; otherwise the event
            // carries only the project id.
            onCaptureTap(mapOf("projectId" to projectId, "screenshotUri" to uri))
          } else {
            onCaptureTap(mapOf("projectId" to projectId))
          }
        }
      },
      onEdit = { _ ->
        onEditTap(mapOf("projectId" to resolvedProjectId(currentItem)))
      },
      onRemix = { _ ->
        val projectId = resolvedProjectId(currentItem)
        val auditStatus = (currentItem["task_audit_status"] as? Number)?.toInt() ?: 0
        onRemixTap(mapOf("projectId" to projectId, "auditStatus" to auditStatus))
      },
      onCreator = { _ ->
        val uid = currentItem["uid"]?.toString() ?: ""
        onCreatorTap(mapOf("uid" to uid))
      },
      onFollow = { _ ->
        val uid = currentItem["uid"]?.toString() ?: ""
        val isFollowed = currentItem["cur_user_has_followed"] as? Boolean ?: false
        onFollowTap(mapOf("uid" to uid, "isFollowed" to isFollowed))
      },
    )

    // Add order sets drawing order, so the reload overlay is drawn above the shimmer and the
    // placeholder image covers the action bar until `configureOverlay` hides it.
    addView(webViewContainer)
    addView(actionZone)
    addView(shimmerView)
    addView(placeholderActions)
    addView(reloadOverlay)

    reloadOverlay.setOnReloadTap { gameManager.reload() }

    if (debugPanel != null) {
      addView(debugPanel.view)
      // Debug state can change outside a layout pass, so the panel is measured and placed here
      // directly, capped at 40% of the view height (2000 px gives 800), and only after this view
      // has a size.
      gameManager.setOnDebugStateChanged { info, collapsed ->
        debugPanel.update(info, collapsed)
        val w = width
        val h = height
        if (w > 0 && h > 0) {
          val maxH = (h * 0.4).toInt()
          debugPanel.measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            maxH
          )
          debugPanel.layout(0, headerHeightPx)
        }
      }
    }
    // When loading ends, the reload overlay is also hidden, so a successful reload clears an
    // earlier error state.
    gameManager.setOnLoadingChanged { loading ->
      if (loading) showShimmer() else { hideShimmer(); reloadOverlay.visibility = GONE }
    }
    gameManager.setOnErrorChanged { error ->
      reloadOverlay.visibility = if (error) VISIBLE else GONE
    }

    // Touch interception for WebView
    webViewContainer.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        android.view.MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
        android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL ->
          parent?.requestDisallowInterceptTouchEvent(false)
      }
      // Returning false leaves the event unconsumed, so the WebView still receives it.
      false
    }
  }

  /**
   * After the normal request, schedules one measure and layout of this view at its current bounds
   * on the next frame. Nothing is posted before the view has a nonzero size.
   */
  override fun requestLayout() {
    super.requestLayout()
    if (!layoutScheduled && width > 0 && height > 0) {
      layoutScheduled = true
      post {
        layoutScheduled = false
        // The view may have been detached or collapsed to zero size before the post ran.
        if (isAttachedToWindow && width > 0 && height > 0) {
          measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
          )
          layout(left, top, right, bottom)
        }
      }
    }
  }

  // ── Props setters ───────────────────────────────────────────────────────────

  fun setFeedItem(item: Map<String, Any?>) {
    // Read from the previous item before it is replaced, so a new item with the same URL does not
    // reload the game.
    val oldUrl = SlotManager.extractGameUrl(currentItem)
    currentItem = item
    val newId = SlotManager.extractGameId(item)
    val newUrl = SlotManager.extractGameUrl(item)
    FeedLog.d(TAG, "[game] setFeedItem game=${newId.take(8)} url=${newUrl.take(60)} urlChanged=${newUrl != oldUrl}")
    // An empty or unchanged URL only refreshes the action bar; the loaded game is kept.
    if (newUrl.isNotEmpty() && newUrl != oldUrl) {
      showShimmer()
      // The game id falls back to the URL when the item has no id.
      gameManager.load(newUrl, newId.ifEmpty { newUrl })
      // Registered right after the load so the registry can resolve the new WebView id as soon as
      // the manager has one.
      registerGameView()
      gameManager.setActive(true)
    }
    scheduleConfigureOverlay()
  }

  fun setCurrentUserId(userId: String?) {
    // Repeated values are ignored so they do not queue redundant overlay updates.
    if (userId == currentUserId) return
    currentUserId = userId
    scheduleConfigureOverlay()
  }

  fun setHeaderHeight(dp: Int) {
    // The conversion truncates, for example 44 dp at density 2.75 gives 121 px.
    val px = dpToPx(dp)
    FeedLog.d(TAG, "[game] setHeaderHeight dp=$dp px=$px density=${resources.displayMetrics.density}")
    // An unchanged pixel value skips the self-layout pass from `requestLayout`.
    if (px == headerHeightPx) return
    headerHeightPx = px
    requestLayout()
  }

  fun setBottomInset(dp: Int) {
    val px = dpToPx(dp)
    FeedLog.d(TAG, "[game] setBottomInset dp=$dp px=$px density=${resources.displayMetrics.density}")
    if (px == bottomInsetPx) return
    bottomInsetPx = px
    scheduleConfigureOverlay()
  }

  /**
   * Only changes the action bar's visibility here; the space it takes is recomputed from
   * `showOverlay` in the next measure and layout.
   */
  fun setShowOverlay(value: Boolean) {
    showOverlay = value
    updateOverlayVisibility()
  }

  fun setFreezeScripts(scripts: List<String>) { gameManager.setFreezeScripts(scripts) }
  fun setThawScripts(scripts: List<String>) { gameManager.setThawScripts(scripts) }

  // ── Overlay ─────────────────────────────────────────────────────────────────

  private fun scheduleConfigureOverlay() {
    if (configPostPending) return
    configPostPending = true
    post {
      configPostPending = false
      // While the item is empty nothing is configured, so the placeholder image stays visible.
      if (currentItem.isNotEmpty()) {
        FeedLog.d(TAG, "[game] post configureOverlay bottomInsetPx=$bottomInsetPx userId=$currentUserId")
        configureOverlay(currentItem)
      }
    }
  }

  private fun configureOverlay(item: Map<String, Any?>) {
    // The cookie header is re-read from the pool on each update and is passed as an empty string
    // when the pool has none.
    actionZone.update(
      index = 0,
      item = item,
      currentUserId = currentUserId,
      bottomInsetPx = bottomInsetPx,
      cookieHeader = pool.cookieHeader ?: "",
    )
    // Once real data has been bound, the static placeholder is no longer shown.
    placeholderActions.visibility = GONE
  }

  private fun updateOverlayVisibility() {
    actionZone.visibility = if (showOverlay) VISIBLE else GONE
  }

  // ── GameWebViewManager.Callback ─────────────────────────────────────────────

  override fun onLoadFinish(webViewId: String) {
    // The first child is read only for the log line below.
    val child = webViewContainer.getChildAt(0)
    // Registration is retried on both finish and error because the manager may not have had a
    // WebView id when the load started.
    registerGameView()
    FeedLog.d(TAG, "[game] onLoadFinish wv=${webViewId.take(8)} containerW=${webViewContainer.width} containerH=${webViewContainer.height} childW=${child?.width} childH=${child?.height} childVis=${child?.visibility}")
    // With a Map argument this call goes to the `onLoadFinish` event dispatcher, not to this
    // override.
    onLoadFinish(mapOf("webViewId" to webViewId))
  }

  override fun onLoadError(webViewId: String, error: String) {
    registerGameView()
    FeedLog.e(TAG, "[game] onLoadError wv=${webViewId.take(8)} error=$error")
    onLoadError(mapOf("webViewId" to webViewId, "error" to error))
  }

  override fun onGameError(webViewId: String, error: Map<String, Any?>) {
    FeedLog.w(TAG, "[game] onGameError wv=${webViewId.take(8)} error=$error")
    onGameError(mapOf("webViewId" to webViewId, "error" to error))
  }

  // ── Layout ──────────────────────────────────────────────────────────────────

  private fun getActionAreaHeight(): Int =
    if (showOverlay) dpToPx(85) else 0

  /**
   * Web height is the total minus header, action bar and bottom inset, clamped at zero. For
   * example, 2000 minus 120, 233 (85 dp at 2.75) and 60 gives 1587. The action bar gets its height
   * plus the inset (293), while the placeholder gets only its height.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    val actionH = getActionAreaHeight()
    val webH = (h - headerHeightPx - actionH - bottomInsetPx).coerceAtLeast(0)
    FeedLog.d(TAG, "[game] onMeasure specW=$w specH=$h actionH=$actionH webH=$webH headerPx=$headerHeightPx bottomPx=$bottomInsetPx showOverlay=$showOverlay")

    webViewContainer.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(webH, MeasureSpec.EXACTLY)
    )
    if (showOverlay) {
      actionZone.measure(
        MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(actionH + bottomInsetPx, MeasureSpec.EXACTLY)
      )
    }
    shimmerView.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(webH, MeasureSpec.EXACTLY)
    )
    placeholderActions.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(if (!showOverlay) 0 else actionH, MeasureSpec.EXACTLY)
    )
    reloadOverlay.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(webH, MeasureSpec.EXACTLY)
    )
    if (debugPanel != null) {
      val maxDebugH = (h * 0.4).toInt()
      // The debug panel receives this view's width spec unchanged and a height cap of 40%.
      debugPanel.measure(widthMeasureSpec, maxDebugH)
    }
    setMeasuredDimension(w, h)
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    // Padding the action bar by the inset keeps its content above the inset while its background
    // runs to the bottom edge.
    if (actionZone.paddingBottom != bottomInsetPx) {
      actionZone.setPadding(
        actionZone.paddingLeft,
        actionZone.paddingTop,
        actionZone.paddingRight,
        bottomInsetPx
      )
    }
    val w = r - l
    val headerH = headerHeightPx
    val footerH = getActionAreaHeight()
    val webH = (b - t - headerH - footerH - bottomInsetPx).coerceAtLeast(0)

    FeedLog.d(TAG, "[game] layout params: headerHeightPx=$headerHeightPx bottomInsetPx=$bottomInsetPx showOverlay=$showOverlay actionAreaHeight=$footerH")

    FeedLog.d(TAG, "[game] layout self: x=$l y=$t w=$w h=${b - t}")
    // The web container, shimmer and reload overlay share the same rectangle directly below the
    // header.
    webViewContainer.layout(0, headerH, w, headerH + webH)
    shimmerView.layout(0, headerH, w, headerH + webH)
    reloadOverlay.layout(0, headerH, w, headerH + webH)
    if (showOverlay) {
      // These bounds use the same numbers as `onMeasure`, so the action bar starts exactly where
      // the web area ends.
      actionZone.layout(0, headerH + webH, w, headerH + webH + footerH + bottomInsetPx)
      placeholderActions.layout(0, headerH + webH, w, headerH + webH + footerH)
    }
    if (debugPanel != null) {
      debugPanel.layout(0, headerHeightPx)
    }
    FeedLog.d(TAG, "[game] layout webViewContainer: x=${webViewContainer.left} y=${webViewContainer.top} w=${webViewContainer.width} h=${webViewContainer.height}")
    FeedLog.d(TAG, "[game] layout actionZone: x=${actionZone.left} y=${actionZone.top} w=${actionZone.width} h=${actionZone.height} vis=${actionZone.visibility}")
    FeedLog.d(TAG, "[game] layout shimmerView: x=${shimmerView.left} y=${shimmerView.top} w=${shimmerView.width} h=${shimmerView.height} vis=${shimmerView.visibility}")
    FeedLog.d(TAG, "[game] layout placeholderActions: x=${placeholderActions.left} y=${placeholderActions.top} w=${placeholderActions.width} h=${placeholderActions.height} vis=${placeholderActions.visibility}")
  }

  // ── Attach / Detach ─────────────────────────────────────────────────────────

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    FeedLog.d(TAG, "[game] onAttachedToWindow hasWv=${gameManager.hasWebView} state=${gameManager.getState()}")
    pool.addLifecycleListener(this)
    // A detach destroys the manager's WebView, so a reattached view with an item reloads its game
    // here.
    if (currentItem.isNotEmpty() && !gameManager.hasWebView) {
      val url = SlotManager.extractGameUrl(currentItem)
      val gameId = SlotManager.extractGameId(currentItem)
      if (url.isNotEmpty()) {
        FeedLog.d(TAG, "[game] onAttachedToWindow → recreate game=${gameId.take(8)}")
        showShimmer()
        gameManager.load(url, gameId.ifEmpty { url })
        registerGameView()
        gameManager.setActive(true)
      }
    }
  }

  override fun onDetachedFromWindow() {
    // Unregistered before the WebView is destroyed, so the registry never resolves an id to a
    // torn-down game.
    unregisterGameView()
    FeedLog.d(TAG, "[game] onDetachedFromWindow")
    super.onDetachedFromWindow()
    pool.removeLifecycleListener(this)
    gameManager.destroy()
  }

  // ── PoolLifecycleListener ───────────────────────────────────────────────────

  override fun onPoolHostPause() {
    // On host pause the game is deactivated, the pool's active entry is cleared and the pool is
    // marked paused.
    FeedLog.d(TAG, "[game] onHostPause state=${gameManager.getState()}")
    gameManager.setActive(false)
    pool.setActive(null)
    pool.setLifecyclePaused(true)
  }

  override fun onPoolHostResume() {
    // The pool is unpaused before the game is reactivated.
    pool.setLifecyclePaused(false)
    FeedLog.d(TAG, "[game] onHostResume state=${gameManager.getState()}")
    gameManager.setActive(true)
  }

  /**
   * The new cookie is picked up when `configureOverlay` reads `pool.cookieHeader`.
   */
  override fun onPoolCookieChanged() {
    scheduleConfigureOverlay()
  }

  // ── Helpers ─────────────────────────────────────────────────────────────────

  private fun showShimmer() {
    shimmerView.visibility = VISIBLE
    shimmerView.startAnim()
  }

  private fun hideShimmer() {
    shimmerView.stopAnim()
    shimmerView.visibility = GONE
  }


  /**
   * Delegates to the manager; the result can be null.
   */
  fun getActiveWebViewId(): String? = gameManager.getActiveWebViewId()

  fun triggerReload() { gameManager.reload() }

  /**
   * Does nothing without an id or when the id is unchanged. Otherwise the old entry is dropped
   * first, so this view holds at most one registry entry.
   */
  private fun registerGameView() {
    val wvId = gameManager.getWebViewId() ?: return
    if (wvId == registeredWebViewId) return
    unregisterGameView()
    registeredWebViewId = wvId
    NativeGameViewRegistry.register(wvId, this)
    FeedLog.d(TAG, "[game] registered wv=${wvId.take(8)}")
  }

  private fun unregisterGameView() {
    registeredWebViewId?.let {
      NativeGameViewRegistry.unregister(it)
      FeedLog.d(TAG, "[game] unregistered wv=${it.take(8)}")
    }
    registeredWebViewId = null
  }

  /**
   * Truncates toward zero rather than rounding.
   */
  private fun dpToPx(dp: Int): Int =
    (dp * context.resources.displayMetrics.density).toInt()

  companion object {
    // Tag for every `FeedLog` line from this view.
    private const val TAG = "NewNativeFeed-GameView"
  }
}
