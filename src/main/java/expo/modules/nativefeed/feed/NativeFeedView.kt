/*
 * Runs a vertically paged feed of pooled web-view cells inside an Expo view, and forwards native
 * state changes and cell callbacks to JS as events. Items arrive through setFeedData, setItems or
 * appendFeedItems. setItems merges them with the like cache, tells the pager adapter what changed,
 * and asks SlotManager to reconcile WebView slots around currentIndex. SlotManager calls back into
 * onSlotBound and onSlotUnbound, which bind cells and keep cellManagerMap keyed by adapter
 * position. StickyPager reports settled pages to onPageSettled. Activation always goes through
 * activatePosition, while hiding, detaching and host pause all deactivate the tracked manager and
 * tell the pool nothing is active.
 */
package expo.modules.nativefeed.feed

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.MapEventDispatcher
import expo.modules.kotlin.views.ExpoView
import expo.modules.nativefeed.core.FeedLog
import expo.modules.nativefeed.core.NativeWebViewState
import expo.modules.nativefeed.core.PoolLifecycleListener
import com.seltetra.loopitapp.webviewpool.WebViewPool

/**
 * Log tag used by every FeedLog call in this view.
 */
private const val TAG = "NewNativeFeed-FeedView"

/**
 * Its overrides are called by the pager adapter, by the slot manager and cells, and by the shared
 * pool, which registers it as a lifecycle listener while attached.
 */
class NativeFeedView(
    context: Context,
    appContext: AppContext,
) : ExpoView(context, appContext),
    FeedAdapterHost,
    SlotEvents,
    PoolLifecycleListener {

    /**
     * Looked up on every access rather than stored, whereas slotManager captures the instance once
     * at construction.
     */
    internal val pool: WebViewPool get() = WebViewPool.getInstance(context)

    /**
     * Each dispatcher is delegated by property and surfaces as a JS event of the same name; the
     * private ones fire only from this class.
     */
    private val onPageChanged by MapEventDispatcher()
    private val onEndReached by MapEventDispatcher()
    private val onCellLifecycle by MapEventDispatcher()
    private val onCellLoadStart by MapEventDispatcher()
    private val onCellLoadFinish by MapEventDispatcher()
    private val onCellLoadError by MapEventDispatcher()
    private val onCellMessage by MapEventDispatcher()
    private val onFeedError by MapEventDispatcher()
    /**
     * Tap events are internal, so other classes in the module can fire them as well.
     */
    internal val onLikeTap by MapEventDispatcher()
    internal val onCommentTap by MapEventDispatcher()
    internal val onShareTap by MapEventDispatcher()
    internal val onCaptureTap by MapEventDispatcher()
    internal val onEditTap by MapEventDispatcher()
    internal val onRemixTap by MapEventDispatcher()
    internal val onCreatorTap by MapEventDispatcher()
    internal val onFollowTap by MapEventDispatcher()

    // --- State ---
    internal var headerHeightPx = 0
    internal var bottomInsetPx = 0
    /**
     * Converted once with the density at construction and passed to every cell through bind and
     * getCellConfig.
     */
    internal var actionAreaHeightPx = dpToPx(85)
    /**
     * Stored here so cells bound later receive the current lists; the setters also push them to
     * managers already on screen.
     */
    internal var freezeScripts: List<String> = emptyList()
    internal var thawScripts: List<String> = emptyList()
    internal var currentUserId: String? = null
    /**
     * Gates most activation paths: page settle, slot bind, INIT to READY transitions, load-error
     * retries and the thaw replay all check it.
     */
    internal var screenVisible = false
    /** Becomes true after the first bind; onPoolCookieChanged is ignored until then */
    internal var hasFirstBindCompleted = false
    /**
     * Manager currently set active. activatePosition compares it by identity, so re-activating the
     * same cell does not first switch it off.
     */
    private var activeMgr: CellWebViewManager? = null
    /** webViewId armed for a one-time thaw replay on its next bridge message */
    private var lateThawArmedWebViewId: String? = null
    /** True while the host is paused; suppresses automatic re-activation */
    private var lifecyclePaused = false
    /**
     * -1 means nothing is active, which makes every position == activeIndex check fail. It can
     * differ from currentIndex, which keeps tracking the settled page while the screen is hidden.
     */
    internal var activeIndex = -1

    internal var feedTag = "feed"
    /**
     * Makes setBaseScripts take effect only once per view instance.
     */
    private var baseScriptsConfigured = false

    /**
     * Replaced as a whole, never changed in place; updateItemState and onLike copy the list and
     * the one map they edit.
     */
    internal var feedItems: List<Map<String, Any?>> = emptyList()
    /**
     * Index of the settled page. setItems clamps it into the new range and setFeedData may
     * overwrite it before loading.
     */
    private var currentIndex = 0
    /**
     * Last web view id that got an automatic reload after a load error. It is never cleared, so a
     * repeated error from the same id is not retried until a different id has errored.
     */
    private var autoRetryWebViewId: String? = null
    /**
     * Main-thread handler for delayed retries, the thaw replay and re-reconciles; detach drops
     * everything pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Per-projectId like state that setItems merges into incoming item maps and that onLike and
     * updateItemState keep current.
     */
    private val likeCache = NativeLikeCache()

    // --- Slot + ViewHolder management ---
    internal val slotManager = SlotManager(pool, this)
    /**
     * Adapter position to the manager of the cell shown there. onSlotBound and onCellBound fill
     * it, unbind and recycle remove entries, and findCellManager reads only from it.
     */
    internal val cellManagerMap = HashMap<Int, CellWebViewManager>()

    // --- UI ---
    private val pagerLayoutManager = object : LinearLayoutManager(context) {}
    private val pagerAdapter = FeedPagerAdapter(this)
    /**
     * Lazy because it needs recyclerView, which is assigned later in init; the first access
     * happens in init when it becomes the fling listener.
     */
    private val stickyPager by lazy {
        StickyPager(
            recyclerView,
            pagerLayoutManager,
            context.resources.displayMetrics.density,
            onPageSettled = ::onPageSettled
        )
    }
    private val recyclerView: FeedRecyclerView
    /**
     * Starts enabled, so the edge strips are excluded as soon as a sized layout occurs on Q and
     * later.
     */
    private var gestureExclusionEnabled = true
    /**
     * Re-applies the exclusion on every layout because the rects depend on the current width and
     * height. Added to the window's observer while attached, so a removed feed is not kept by it.
     */
    private val gestureExclusionLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // Waits until the list has a real size, since the rects are built from the view's width
        // and height.
        if (recyclerView.width > 0 && recyclerView.height > 0) applySystemGestureExclusion()
    }

    init {
        // A fixed size and no item animator stop inserts and changes from animating; the view
        // cache keeps up to three off-screen pages without rebinding them.
        recyclerView = FeedRecyclerView(context).apply {
            layoutManager = pagerLayoutManager
            adapter = pagerAdapter
            setHasFixedSize(true)
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
            setItemViewCacheSize(3)
        }

        setBackgroundColor(Color.BLACK)
        addView(recyclerView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        // StickyPager handles flings and scroll state so each gesture ends on one page, which it
        // reports through onPageSettled.
        recyclerView.onFlingListener = stickyPager
        recyclerView.addOnScrollListener(stickyPager.scrollListener)

        // ── Touch-cancel companion: when a drag starts, cancel any running capture
        //    on the currently active cell.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Uses activeIndex rather than currentIndex, so when nothing is active (-1) no
                    // capture is cancelled.
                    val pos = activeIndex
                    if (pos >= 0) {
                        val vh = rv.findViewHolderForAdapterPosition(pos)
                        (vh?.itemView as? PageItemView)?.cancelCapture()
                    }
                }
                // Watermark: hide on all visible cells once scrolling stops
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Calls with false, which hides the watermark on every attached page once
                    // motion stops.
                    notifyWatermarkScrollState(false)
                }
            }

            // Shows a page's watermark only while it is partly scrolled in and below the header
            // band. Example with feedH 2000, header 0 and density 3, so the zone is -60: a child
            // at top 500 has ratio 0.75 and 500-60 > 0, so it is shown. A child at top -500 also
            // has ratio 0.75, but -560 is not above 0, so it stays hidden.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Returns before any per-frame work when there is no watermark text.
                if (watermarkText.isNullOrEmpty()) return
                val feedH = rv.height
                if (feedH <= 0) return
                val watermarkZoneTop = (-20f * rv.context.resources.displayMetrics.density).toInt()
                for (i in 0 until rv.childCount) {
                    val child = rv.getChildAt(i) ?: continue
                    val pageView = child as? PageItemView ?: continue
                    val itemTop = child.top
                    val ratio = 1f - Math.abs(itemTop).toFloat() / feedH
                    val inRange = ratio > 0f && ratio < 0.8f
                    val absTop = itemTop + headerHeightPx
                    val pastTopEdge = (absTop + watermarkZoneTop) > 0
                    pageView.setWatermarkVisible(inRange && pastTopEdge)
                }
            }
        })
    }

    // ── Watermark ──

    internal var watermarkText: String? = null

    /**
     * Does nothing when the value is unchanged. Below Q the flag is only stored, and
     * applySystemGestureExclusion would return at once anyway.
     */
    fun setSystemGestureExclusionEnabled(enabled: Boolean) {
        if (gestureExclusionEnabled == enabled) return
        gestureExclusionEnabled = enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            applySystemGestureExclusion()
        }
    }

    /** Excludes a 24dp strip on the left and right edges from system gestures while enabled. */
    private fun applySystemGestureExclusion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        if (gestureExclusionEnabled && width != 0 && height != 0) {
            // At density 2.75, edgePx is 66, so the rects span x 0..66 and width-66..width over
            // the full height.
            val edgePx = (24 * context.resources.displayMetrics.density).toInt()
            systemGestureExclusionRects = listOf(
                Rect(0, 0, edgePx, height),
                Rect(width - edgePx, 0, width, height)
            )
            return
        }
        // An empty list removes any strips applied earlier, both when disabled and while the view
        // has no size.
        systemGestureExclusionRects = emptyList()
    }

    /**
     * The pool is configured and this listener registered before slotManager.attach, so slot
     * callbacks that follow find both in place.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FeedLog.d(TAG, "[feed] onAttachedToWindow hasSlots=${slotManager.hasSlots()}")
        FeedLog.w(TAG, "[AUDIT] FEED_ATTACH ${slotManager.dumpSlots("attach")} screenVisible=$screenVisible activeIndex=$activeIndex")
        pool.ensureConfigured()
        pool.addLifecycleListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewTreeObserver.addOnGlobalLayoutListener(gestureExclusionLayoutListener)
        }
        slotManager.attach()
        // Rebinds only when items were kept from before and the slot manager still reports slots
        // after attach.
        if (feedItems.isNotEmpty() && slotManager.hasSlots()) {
            rebindAfterReattach()
        }
    }

    /**
     * Tears down in order. It drops the layout listener, stops the pager animation and cancels
     * every pending handler callback, so no delayed retry, thaw replay or re-reconcile runs on a
     * detached feed. It then unregisters from the pool, destroys slots, deactivates and unbinds
     * all cells.
     */
    override fun onDetachedFromWindow() {
        FeedLog.d(TAG, "[feed] onDetachedFromWindow")
        FeedLog.w(TAG, "[AUDIT] FEED_DETACH ${slotManager.dumpSlots("detach")} screenVisible=$screenVisible activeIndex=$activeIndex")
        viewTreeObserver.removeOnGlobalLayoutListener(gestureExclusionLayoutListener)
        super.onDetachedFromWindow()
        stickyPager.cancelAnimation()
        handler.removeCallbacksAndMessages(null)
        pool.removeLifecycleListener(this)
        slotManager.destroy()
        deactivateAll("detachedFromWindow")
        unbindAllCells()
    }

    /**
     * Deactivates, then unbinds each non-pending slot's cell and returns its web view to the pool
     * before clearing the slot table. Pending slots are only dropped by clear().
     */
    private fun releaseForBackground() {
        FeedLog.d(TAG, "[feed] releaseForBackground activeIndex=$activeIndex slots=active")
        deactivateAll("releaseForBackground")
        slotManager.forEachSlot { pos, slot ->
            if (!slot.isPending) {
                FeedLog.d(TAG, "[feed] releaseForBackground slot idx=$pos wv=${slot.webViewId.take(8)}")
                onSlotUnbound(pos, slot.webViewId)
                pool.release(slot.webViewId)
            }
        }
        slotManager.clear()
    }

    /**
     * @param caller Debug tag for log correlation ("firstLoad", "screenVisible", etc.).
     *               Does NOT affect behavior — all callers execute the same path.
     */
    internal fun activatePosition(index: Int, caller: String) {
        // If the cell is not bound yet, mgr is null but activeIndex is still recorded, so a later
        // onSlotBound or INIT to READY transition can activate it.
        val mgr = findCellManager(index)
        // Deactivate the previous cell if it differs from the new one
        activeMgr?.let { prev -> if (prev !== mgr) prev.setActive(false) }
        activeIndex = index
        FeedLog.d(TAG, "[feed] ACTIVATE pos=$index caller=$caller cellState=${mgr?.state}")
        mgr?.setActive(true)
        // The retry re-enters activatePosition only if this index is still the target, the screen
        // is visible and the host is not paused; when the check fires is up to the manager.
        mgr?.scheduleActivateCheck {
            if (activeIndex == index && screenVisible && !lifecyclePaused) {
                FeedLog.w(TAG, "[feed] activateStuck retry pos=$index")
                activatePosition(index, "stuckRetry")
            }
        }
        activeMgr = mgr
        // Arms the one-time thaw replay in onMessage for this web view, or disarms it when no
        // manager is bound.
        lateThawArmedWebViewId = mgr?.webViewId
        FeedLog.d(TAG, "[audio] lateThaw armed pos=$index wv=${mgr?.webViewId?.take(8)}")
    }

    /**
     * Unlike onPoolHostPause, it also forgets activeMgr and resets activeIndex to -1, so host
     * resume has nothing to re-activate.
     */
    private fun deactivateAll(caller: String) {
        FeedLog.d(TAG, "[feed] DEACTIVATE caller=$caller prevActive=$activeIndex cellState=${activeMgr?.state}")
        activeMgr?.setActive(false)
        pool.setActive(null)
        activeMgr = null
        lateThawArmedWebViewId = null
        activeIndex = -1
    }

    private fun unbindAllCells() {
        val count = cellManagerMap.size
        // Iterates a copy of the values and then clears the map, so the map ends empty whatever
        // unbind does.
        cellManagerMap.values.toList().forEach { it.unbind() }
        cellManagerMap.clear()
        FeedLog.d(TAG, "[feed] unbindAllCells count=$count")
    }

    /**
     * Mirrors the first-load path in setItems. It purges stale slots first, resets
     * hasFirstBindCompleted so cookie changes are ignored until a cell marks the first bind again,
     * and only after reconcile settles refreshes all rows and schedules activation.
     */
    private fun rebindAfterReattach() {
        val purged = slotManager.purgeStaleSlots()
        if (purged > 0) {
            FeedLog.w(TAG, "[feed] rebindAfterReattach: purged $purged stale slots")
        }
        hasFirstBindCompleted = false
        slotManager.reconcile(currentIndex, feedItems, onSettled = { acquired ->
            FeedLog.d(TAG, "[feed] rebindAfterReattach: acquired=$acquired")
            pagerAdapter.notifyDataSetChanged()
            scheduleFirstLoadActivation()
        })
    }

    /**
     * Out-of-range indexes are only logged. On the same page, onEndReached fires only on the last
     * item: with 10 items and index 9, remaining is 1. On a new page it fires when three or fewer
     * items remain from the new index, for example index 7 of 10. onPageChanged fires even while
     * hidden, but activation and reconcile do not.
     */
    private fun onPageSettled(newIndex: Int) {
        if (newIndex >= 0 && newIndex < feedItems.size) {
            if (newIndex == currentIndex) {
                val remaining = feedItems.size - currentIndex
                FeedLog.d(TAG, "[feed] onPageSettled samePage=$newIndex remaining=$remaining items=${feedItems.size}")
                if (remaining <= 1) {
                    FeedLog.d(TAG, "[feed] onEndReached (lastItem) index=$currentIndex")
                    onEndReached.invoke(mapOf())
                }
            } else {
                FeedLog.d(TAG, "[feed] scrollIdle $currentIndex→$newIndex")
                currentIndex = newIndex
                if (screenVisible) {
                    activatePosition(newIndex, "scrollIdle")
                    slotManager.reconcile(currentIndex, feedItems)
                }
                val item = feedItems.getOrNull(currentIndex)
                // Falls back to an empty projectId when the item has none.
                val projectId = item?.get("projectId")?.toString() ?: ""
                onPageChanged.invoke(mapOf(
                    "index" to currentIndex,
                    "projectId" to projectId
                ))
                if (feedItems.size - currentIndex <= 3) {
                    onEndReached.invoke(mapOf())
                }
            }
        } else {
            FeedLog.e(TAG, "[!!!!] onPageSettled OOB newIndex=$newIndex feedItems=${feedItems.size} adapterCount=${pagerAdapter.itemCount}")
        }
    }

    /**
     * Routes by counts. 0 to n is a first load with deferred activation. Growth is treated as an
     * append and notifies only the inserted range, which relies on existing items keeping their
     * positions. Any other count change refreshes every row. Equal counts leave cells bound and
     * only refresh their action zones.
     */
    fun setItems(items: List<Map<String, Any?>>) {
        val oldCount = feedItems.size
        feedItems = likeCache.mergeItems(items)
        val newCount = feedItems.size

        // ★ 滚动状态诊断
        val scrollState = recyclerView.scrollState
        val stateStr = when (scrollState) {
            RecyclerView.SCROLL_STATE_IDLE -> "IDLE"
            RecyclerView.SCROLL_STATE_DRAGGING -> "DRAGGING"
            RecyclerView.SCROLL_STATE_SETTLING -> "SETTLING"
            else -> "UNKNOWN($scrollState)"
        }
        if (scrollState != RecyclerView.SCROLL_STATE_IDLE) {
            FeedLog.w(TAG, "!!!! [feed] setItems called during $stateStr old=$oldCount new=$newCount — may cause scroll drift")
        } else {
            FeedLog.d(TAG, "[TRACE] setItems old=$oldCount new=$newCount currentIndex=$currentIndex scrollState=$stateStr")
        }

        // ★ 边界 clamp — 防止 currentIndex 超出新数据范围
        if (currentIndex >= newCount) {
            FeedLog.e(TAG, "[!!!!] setItems SHRINK: currentIndex=$currentIndex >= newCount=$newCount (old=$oldCount)")
            // With 5 new items and currentIndex 8, the index becomes 4 and both pager and layout
            // jump there; with no items, currentIndex is left unchanged.
            if (newCount > 0) {
                currentIndex = newCount - 1
                stickyPager.setSettledPage(currentIndex)
                pagerLayoutManager.scrollToPositionWithOffset(currentIndex, 0)
            }
        }

        when {
            oldCount == 0 && newCount > 0 -> {
                // First load: reconcile acquires slots, then the adapter is refreshed
                // and activation of the current page is scheduled.
                hasFirstBindCompleted = false
                FeedLog.d(TAG, "[feed] setItems firstLoad count=$newCount")
                slotManager.reconcile(currentIndex, feedItems, onSettled = { acquired ->
                    FeedLog.d(TAG, "[feed] first load: acquiredCount=$acquired, notifyDataSetChanged feedH=$height")
                    pagerAdapter.notifyDataSetChanged()
                    scheduleFirstLoadActivation()
                })
            }
            newCount > oldCount -> {
                FeedLog.d(TAG, "[feed] setItems loadMore $oldCount→$newCount")
                pagerAdapter.notifyItemRangeInserted(oldCount, newCount - oldCount)
                slotManager.reconcile(currentIndex, feedItems)
            }
            newCount != oldCount -> {
                FeedLog.d(TAG, "[feed] setItems changed $oldCount→$newCount")
                pagerAdapter.notifyDataSetChanged()
                slotManager.reconcile(currentIndex, feedItems)
            }
            else -> {
                slotManager.reconcile(currentIndex, feedItems)
                refreshActionZones()
            }
        }
    }

    /**
     * Ignores every later call, even one with different scripts. The cookie header goes into the
     * config only if the pool already holds a non-empty one.
     */
    fun setBaseScripts(scripts: List<String>) {
        if (baseScriptsConfigured) return
        baseScriptsConfigured = true
        FeedLog.d(TAG, "[feed] setBaseScripts count=${scripts.size}")
        val config = buildMap<String, Any?> {
            put("baseScripts", scripts)
            put("maxPoolSize", 3)
            pool.cookieHeader?.takeIf { it.isNotEmpty() }?.let { put("cookieHeader", it) }
        }
        pool.configure(config)
    }

    /**
     * Visible cells reload through their manager. Non-pending slots not reached that way are
     * reloaded by id through the pool, so each slot reloads once.
     */
    internal fun reloadAllSlotsForCookie(reason: String) {
        FeedLog.w(TAG, "[TRACE] reloadAllSlotsForCookie reason=$reason activeIndex=$activeIndex slots=active")
        val visited = mutableSetOf<Int>()
        forEachVisibleManager { pos, mgr ->
            visited.add(pos)
            mgr.reload()
        }
        slotManager.forEachSlot { pos, slot ->
            if (pos !in visited && !slot.isPending) {
                pool.reload(slot.webViewId)
            }
        }
    }

    /**
     * Clamps the target into range, so currentIndex 12 with 10 items gives 9. The call is posted
     * so it runs after the layout that notifyDataSetChanged triggers.
     */
    private fun scheduleFirstLoadActivation() {
        if (feedItems.isEmpty()) return
        val target = currentIndex.coerceIn(0, feedItems.lastIndex)
        recyclerView.post { doFirstLoadActivation(target) }
    }

    private fun doFirstLoadActivation(target: Int) {
        // A detach before the post ran leaves nothing to activate.
        if (!isAttachedToWindow) return
        FeedLog.d(TAG, "[feed] firstLoad target=$target rvW=${recyclerView.width} rvH=${recyclerView.height} childCount=${recyclerView.childCount} ${slotManager.dumpSlots("firstLoad")}")
        refreshActionZones()
        retryFirstLoadActivation(target, 0)
    }

    /**
     * Looks for the holder up to four times, 16 ms apart. Once it exists, it activates only if the
     * screen is visible and the target is still the current page; otherwise it stops quietly.
     */
    private fun retryFirstLoadActivation(target: Int, attempt: Int) {
        if (feedItems.isEmpty()) return
        val holder = recyclerView.findViewHolderForAdapterPosition(target)
        if (holder is FeedViewHolder) {
            if (screenVisible && target == currentIndex) {
                activatePosition(target, "firstLoadPost")
            }
            return
        }
        if (attempt < 3) {
            handler.postDelayed({ retryFirstLoadActivation(target, attempt + 1) }, 16)
        } else {
            FeedLog.e(TAG, "[!!!!] firstLoad bind timeout pos=$target")
        }
    }

    /**
     * Repeated values are ignored. Showing activates the settled page and reconciles slots around
     * it; hiding calls deactivateAll, which clears activeIndex.
     */
    fun setScreenVisible(visible: Boolean) {
        if (visible == screenVisible) {
            FeedLog.d(TAG, "[TRACE] setScreenVisible SKIP (same) visible=$visible")
            return
        }
        FeedLog.w(TAG, "[TRACE] setScreenVisible $screenVisible→$visible activeIndex=$activeIndex items=${feedItems.size}")
        FeedLog.w(TAG, "[AUDIT] SCREEN_VISIBLE visible=$visible ${slotManager.dumpSlots("screenVisible")}")
        screenVisible = visible
        if (visible) {
            activatePosition(currentIndex, "screenVisible")
            slotManager.reconcile(currentIndex, feedItems)
        } else {
            deactivateAll("screenHidden")
        }
    }

    /**
     * Only managers of attached children get the new list at once; cells bound later read the
     * stored field through bind or getCellConfig.
     */
    fun setFreezeScripts(scripts: List<String>) {
        freezeScripts = scripts
        var count = 0
        forEachVisibleManager { _, mgr ->
            mgr.freezeScripts = scripts
            count++
        }
        FeedLog.d(TAG, "[feed] setFreezeScripts count=${scripts.size} propagated=$count")
    }

    /**
     * Propagates the same way as setFreezeScripts; the stored list is also what the late-thaw
     * replay in onMessage sends.
     */
    fun setThawScripts(scripts: List<String>) {
        thawScripts = scripts
        var count = 0
        forEachVisibleManager { _, mgr ->
            mgr.thawScripts = scripts
            count++
        }
        FeedLog.d(TAG, "[feed] setThawScripts count=${scripts.size} propagated=$count")
    }

    fun setCurrentUserId(uid: String?) {
        currentUserId = uid
        refreshActionZones()
    }
    /**
     * Compares in pixels, so a dp change that rounds to the same pixel count triggers no refresh.
     */
    fun setHeaderHeight(dp: Int) {
        val px = dpToPx(dp)
        if (px == headerHeightPx) return
        headerHeightPx = px
        refreshActionZones()
    }
    fun setBottomInset(dp: Int) {
        val px = dpToPx(dp)
        if (px == bottomInsetPx) return
        bottomInsetPx = px
        refreshActionZones()
    }

    /**
     * Stored only. Cells get it when bound and the scroll listener reads it, but pages already
     * bound are not updated here.
     */
    fun setWatermarkText(text: String?) {
        watermarkText = text
    }

    /**
     * Applies one visibility to every attached page and does nothing without watermark text.
     */
    private fun notifyWatermarkScrollState(scrolling: Boolean) {
        if (watermarkText.isNullOrEmpty()) return
        for (i in 0 until recyclerView.childCount) {
            (recyclerView.getChildAt(i) as? PageItemView)?.setWatermarkVisible(scrolling)
        }
    }

    /**
     * currentIndex is set before setItems, so reconcile and first-load activation target
     * startIndex, though setItems may still clamp it. The explicit jump and posted activation are
     * skipped while a drag or fling is running. An out-of-range startIndex leaves currentIndex as
     * it was.
     */
    fun setFeedData(items: List<Map<String, Any?>>, startIndex: Int) {
        FeedLog.w(TAG, "[AUDIT] setFeedData startIndex=$startIndex items=${items.size} currentIndex=$currentIndex")
        if (startIndex in 0 until items.size) {
            currentIndex = startIndex
            stickyPager.setSettledPage(startIndex)
        }
        setItems(items)
        FeedLog.d(TAG, "[TRACE] setFeedData after setItems: ${slotManager.dumpSlots("postSetItems")} adapterCount=${pagerAdapter.itemCount}")
        if (startIndex in feedItems.indices && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            pagerLayoutManager.scrollToPositionWithOffset(startIndex, 0)
            recyclerView.post {
                if (screenVisible) {
                    activatePosition(startIndex, "setFeedData")
                }
            }
        }
    }
    fun appendFeedItems(items: List<Map<String, Any?>>) {
        FeedLog.d(TAG, "[feed] appendFeedItems +${items.size} total=${feedItems.size + items.size}")
        // Joins the new items onto the already merged list, so setItems normally takes its append
        // path.
        setItems(feedItems + items)
    }

    /**
     * Ignores indexes outside the list. The animated path lets StickyPager settle the page; the
     * other path records the settled page and jumps directly.
     */
    fun scrollToIndex(index: Int, animated: Boolean) {
        if (index < 0 || index >= feedItems.size) return
        if (animated) {
            stickyPager.smoothScrollToPage(index)
        } else {
            stickyPager.setSettledPage(index)
            pagerLayoutManager.scrollToPositionWithOffset(index, 0)
        }
    }

    /**
     * Only non-null arguments change fields. The lookup takes the first item whose projectId
     * matches, so later duplicates are not updated.
     */
    fun updateItemState(
        projectId: String,
        likeCount: Int?,
        isLiked: Boolean?,
        commentCount: Int?,
        remixCount: Int?,
        isFollowed: Boolean?
    ) {
        val idx = feedItems.indexOfFirst { it["projectId"]?.toString() == projectId }
        if (idx < 0) {
            FeedLog.w(TAG, "[feed] updateItemState MISS projectId=${projectId.take(12)}")
            return
        }

        // 构造日志描述（仅传了哪些字段）
        val changes = buildList {
            if (likeCount != null) add("likeCount=$likeCount")
            if (isLiked != null) add("isLiked=$isLiked")
            if (commentCount != null) add("commentCount=$commentCount")
            if (remixCount != null) add("remixCount=$remixCount")
            if (isFollowed != null) add("isFollowed=$isFollowed")
        }.joinToString(" ")
        FeedLog.d(TAG, "[feed] updateItemState idx=$idx projectId=${projectId.take(12)} $changes")

        val newList = feedItems.toMutableList()
        val item = feedItems[idx].toMutableMap()
        // 只有传了非 null 的值才更新字段
        if (likeCount != null) item["like_count"] = likeCount
        if (isLiked != null) item["cur_user_has_liked"] = isLiked
        if (commentCount != null) item["comment_count"] = commentCount
        if (remixCount != null) item["remix_count"] = remixCount
        if (isFollowed != null) item["cur_user_has_followed"] = isFollowed
        newList[idx] = item
        feedItems = newList

        // 同步 likeCache（仅当 isLiked 非 null 时）
        if (isLiked != null) {
            // Count precedence is the explicit likeCount, then the cached count, then the item's
            // stored like_count, then 0.
            val count = likeCount ?: likeCache.get(projectId)?.second ?: (feedItems[idx]["like_count"] as? Number)?.toInt() ?: 0
            likeCache.set(projectId, isLiked, count)
        }
        refreshActionZones()
    }
    fun reloadByWebViewId(webViewId: String) { pool.reload(webViewId) }

    /**
     * Keeps activeMgr and activeIndex, unlike deactivateAll, so resume can re-activate the same
     * cell; only the thaw replay is disarmed.
     */
    override fun onPoolHostPause() {
        lifecyclePaused = true
        val activeWvId = activeMgr?.webViewId
        FeedLog.d(TAG, "[feed] onHostPause activeIndex=$activeIndex wv=${activeWvId?.take(8)}")
        FeedLog.w(TAG, "[AUDIT] FEED_PAUSE ${slotManager.dumpSlots("hostPause")}")
        activeMgr?.setActive(false)
        pool.setActive(null)
        lateThawArmedWebViewId = null
        // Tell the pool the host is paused
        pool.setLifecyclePaused(true)
    }

    /**
     * Re-activates only if a manager was active and the screen is visible; the thaw replay is not
     * re-armed here.
     */
    override fun onPoolHostResume() {
        lifecyclePaused = false
        // Clear the pool's pause flag before re-activating the active cell
        pool.setLifecyclePaused(false)
        val activeWvId = activeMgr?.webViewId
        FeedLog.d(TAG, "[feed] onHostResume activeIndex=$activeIndex wv=${activeWvId?.take(8)} screenVisible=$screenVisible")
        FeedLog.w(TAG, "[AUDIT] FEED_RESUME ${slotManager.dumpSlots("hostResume")}")
        // Reset recyclerView touch state so previously-intercepted gestures don't stick
        recyclerView.requestDisallowInterceptTouchEvent(false)
        if (activeMgr != null && screenVisible) {
            // Re-assert activation of the cell that was active before the pause
            activeMgr?.setActive(true)
        }
    }

    override fun onPoolCookieChanged() {
        // Cells bound after the first bind read the current cookie through bind or getCellConfig,
        // so earlier changes need no reload.
        if (!hasFirstBindCompleted) return
        reloadAllSlotsForCookie("cookieChanged")
        refreshActionZones()
    }

    /**
     * If the holder at this position is laid out, its cell is bound straight away; otherwise an
     * adapter change is posted so the adapter's own bind picks up the slot. Positions past the end
     * of the items get their web view returned to the pool instead.
     */
    override fun onSlotBound(position: Int, webViewId: String) {
        val wv = pool.getWebView(webViewId)
        // Tags the web view with its owner, for example "feed:3" with the default feedTag.
        wv?.setOwnerTag("$feedTag:$position")

        val vh = recyclerView.findViewHolderForAdapterPosition(position)
        if (vh is FeedViewHolder) {
            val cell = vh.itemView as? PageItemView
            if (cell == null) {
                FeedLog.e(TAG, "[!!!!] onSlotBound pos=$position wv=${webViewId.take(8)} — itemView is not PageItemView: ${vh.itemView.javaClass.simpleName}")
                recyclerView.post { pagerAdapter.notifyItemChanged(position) }
                return
            }
            FeedLog.d(TAG, "[feed] onSlotBound pos=$position wv=${webViewId.take(8)} (found)")
            val item = feedItems.getOrNull(position) ?: emptyMap()
            // Registers the manager before bind so findCellManager sees it during any activation
            // that follows.
            cellManagerMap[position] = cell.manager
            cell.bind(position, actionAreaHeightPx, webViewId,
                freezeScripts, thawScripts, item, currentUserId, bottomInsetPx, pool.cookieHeader ?: "", headerHeightPx, watermarkText)
            // Completes an activation that was recorded in activatePosition while this cell had no
            // manager.
            if (position == activeIndex && screenVisible) activatePosition(position, "slotBound")
        } else {
            if (position >= feedItems.size) {
                // ★ OOB slot — pool 仍在持有但 feedItems 已缩容。不 notifyItemChanged 避免无谓 bind
                FeedLog.e(TAG, "[!!!!] onSlotBound pos=$position OOB feedItems=${feedItems.size} — releasing wv=${webViewId.take(8)}")
                pool.release(webViewId)
                return
            }
            FeedLog.d(TAG, "[feed] onSlotBound pos=$position (not found, notifyItemChanged) feedItems=${feedItems.size}")
            recyclerView.post { pagerAdapter.notifyItemChanged(position) }
        }
    }

    /**
     * Clears the owner tag and drops and unbinds whichever manager is registered at that position,
     * if any.
     */
    override fun onSlotUnbound(position: Int, webViewId: String) {
        FeedLog.d(TAG, "[feed] onSlotUnbound pos=$position wv=${webViewId.take(8)}")
        pool.getWebView(webViewId)?.setOwnerTag("")
        cellManagerMap.remove(position)?.unbind()
    }

    /**
     * Posted rather than run inline, so the re-reconcile happens after the current call returns;
     * it is skipped if the feed has emptied by then.
     */
    override fun onSlotEvicted() {
        FeedLog.w(TAG, "[feed] onSlotEvicted — pool reclaimed a desired slot, scheduling re-reconcile")
        handler.post {
            if (feedItems.isNotEmpty()) {
                slotManager.reconcile(currentIndex, feedItems)
            }
        }
    }

    /**
     * gameId is empty for out-of-range positions and url is empty when there is no webViewId or
     * the pool has no such web view.
     */
    private fun emitFeedError(errorType: String, position: Int, webViewId: String, detail: String) {
        val gameId = if (position in feedItems.indices) SlotManager.extractGameId(feedItems[position]) else ""
        val cellUrl = if (webViewId.isNotEmpty()) pool.getWebView(webViewId)?.currentGameUrl ?: "" else ""
        onFeedError.invoke(mapOf(
            "errorType" to errorType,
            "position" to position,
            "webViewId" to webViewId,
            "gameId" to gameId,
            "url" to cellUrl,
            "detail" to detail,
        ))
    }

    override fun onLifecycle(position: Int, webViewId: String, state: String, prevState: String) {
        // Only the INIT to READY transition of the active, visible, unpaused cell triggers
        // activation; every transition is still forwarded to JS.
        if (state == NativeWebViewState.READY.value && prevState == NativeWebViewState.INIT.value
            && position == activeIndex && screenVisible && !lifecyclePaused
        ) {
            activatePosition(position, "autoReady")
        }
        onCellLifecycle.invoke(mapOf(
            "index" to position,
            "webViewId" to webViewId,
            "state" to state,
            "previousState" to prevState,
        ))
    }

    override fun onLoadStart(position: Int, webViewId: String, payload: Map<String, Any?>) {
        onCellLoadStart.invoke(buildMap {
            put("index", position)
            put("webViewId", webViewId)
            put("url", payload["url"] ?: "")
        })
    }

    override fun onLoadFinish(position: Int, webViewId: String, payload: Map<String, Any?>) {
        onCellLoadFinish.invoke(buildMap {
            put("index", position)
            put("webViewId", webViewId)
            put("url", payload["url"] ?: "")
        })
    }

    override fun onLoadError(position: Int, webViewId: String, payload: Map<String, Any?>) {
        // The description falls back from "error" to "description" to an empty string.
        val errorDesc = payload["error"] ?: payload["description"] ?: ""
        val failingUrl = payload["url"] ?: ""
        val isActive = position == activeIndex
        FeedLog.e(TAG, "[!!!!] onLoadError pos=$position wv=${webViewId.take(8)} active=$isActive visible=$screenVisible url=${failingUrl.toString().take(60)} error=$errorDesc")

        // Retries once per web view id: 2 seconds later the cell reloads, if it is still active
        // and the screen is still visible.
        if (isActive && screenVisible && autoRetryWebViewId != webViewId) {
            autoRetryWebViewId = webViewId
            handler.postDelayed({
                if (position == activeIndex && screenVisible) {
                    FeedLog.w(TAG, "[feed] onLoadError auto-retry pos=$position wv=${webViewId.take(8)}")
                    findCellManager(position)?.reload()
                }
            }, 2000L)
        }

        onCellLoadError.invoke(buildMap {
            put("index", position)
            put("webViewId", webViewId)
            put("error", errorDesc)
        })

        // A "render_process_gone" error gets its own type; every other error is reported as
        // load_error.
        emitFeedError(
            if (payload["error"] == "render_process_gone") "render_process_gone" else "load_error",
            position, webViewId, errorDesc.toString()
        )
    }

    override fun onLoadTimeout(position: Int, webViewId: String) {
        // The detail text is fixed; this view does not measure the timeout itself.
        emitFeedError("load_timeout", position, webViewId, "10000ms no loadFinish")
    }

    override fun onMessage(position: Int, webViewId: String, type: String, payload: Map<String, Any?>) {
        // The first qualifying message from the armed, active web view disarms it. 120 ms later
        // the thaw scripts are sent through the pool, if that web view is still the active one.
        // Every message is forwarded to JS either way.
        if (screenVisible && position == activeIndex && webViewId == lateThawArmedWebViewId
            && (type == "bridgeReady" || type == "event" || type == "auth" || type == "device" || type == "interaction")
        ) {
            lateThawArmedWebViewId = null
            handler.postDelayed({
                if (screenVisible && position == activeIndex && activeMgr?.webViewId == webViewId) {
                    FeedLog.d(TAG, "[audio] lateThaw replay pos=$position wv=${webViewId.take(8)} type=$type scripts=${thawScripts.size}")
                    pool.setActive(webViewId, thawScripts)
                }
            }, 120L)
        }
        onCellMessage.invoke(buildMap {
            put("index", position)
            put("webViewId", webViewId)
            put("type", type)
            put("payload", payload)
        })
    }

    /**
     * Toggles optimistically. Liked with 5 becomes unliked with 4; unliked with 0 becomes liked
     * with 1; the count never drops below 0. The list, cache and action zones change before the
     * event fires.
     */
    override fun onLike(index: Int) {
        val scrollState = recyclerView.scrollState
        val item = feedItems.getOrElse(index) { emptyMap() }.toMutableMap()
        val projectId = resolvedProjectId(item)
        val oldLiked = item["cur_user_has_liked"] as? Boolean ?: false
        val oldCount = (item["like_count"] as? Number)?.toInt() ?: 0
        val newLiked = !oldLiked
        val newCount = if (newLiked) oldCount + 1 else maxOf(0, oldCount - 1)

        FeedLog.w(TAG, "[fav] onLike index=$index projectId=${projectId.take(12)} $oldLiked->$newLiked count=$oldCount->$newCount scrollState=$scrollState")

        val newList = feedItems.toMutableList()
        newList[index] = item.apply {
            put("cur_user_has_liked", newLiked)
            put("like_count", newCount)
        }
        feedItems = newList
        likeCache.set(projectId, newLiked, newCount)
        refreshActionZones()

        onLikeTap.invoke(mapOf("projectId" to projectId, "isLiked" to newLiked))
    }

    override fun onComment(index: Int, showHeader: Boolean) {
        // A missing item becomes an empty map, so the tap events below still fire, with empty or
        // default fields.
        val item = feedItems.getOrElse(index) { emptyMap() }
        onCommentTap.invoke(mapOf("projectId" to resolvedProjectId(item), "showHeader" to showHeader))
    }

    override fun onShare(index: Int) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        onShareTap.invoke(buildMap {
            put("projectId", resolvedProjectId(item))
            // The webViewId key is present only when a manager is bound at that index.
            findCellManager(index)?.webViewId?.let { put("webViewId", it) }
        })
    }

    override fun onCapture(index: Int, screenshotUri: String?) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        val projectId = resolvedProjectId(item)
        // The screenshotUri key is left out rather than sent as null.
        onCaptureTap.invoke(if (screenshotUri != null) {
            mapOf("projectId" to projectId, "screenshotUri" to screenshotUri)
        } else {
            mapOf("projectId" to projectId)
        })
    }

    override fun onEdit(index: Int) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        onEditTap.invoke(mapOf("projectId" to resolvedProjectId(item)))
    }

    override fun onRemix(index: Int) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        val projectId = resolvedProjectId(item)
        // Non-numeric or missing audit status is sent as 0.
        val auditStatus = (item["task_audit_status"] as? Number)?.toInt() ?: 0
        FeedLog.d(TAG, "[remix] dispatching onRemixTap projectId=${projectId.take(12)} auditStatus=$auditStatus")
        onRemixTap.invoke(mapOf("projectId" to projectId, "auditStatus" to auditStatus))
    }

    override fun onCreator(index: Int) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        // A missing uid is sent as an empty string.
        onCreatorTap.invoke(mapOf("uid" to (item["uid"]?.toString() ?: "")))
    }

    override fun onFollow(index: Int) {
        val item = feedItems.getOrElse(index) { emptyMap() }
        onFollowTap.invoke(mapOf(
            "uid" to (item["uid"]?.toString() ?: ""),
            "isFollowed" to (item["cur_user_has_followed"] as? Boolean ?: false),
        ))
    }

    /**
     * Returns null for negative positions such as activeIndex -1, and for positions with no bound
     * cell.
     */
    private fun findCellManager(position: Int): CellWebViewManager? {
        if (position < 0) return null
        return cellManagerMap[position]
    }

    /**
     * Visits only attached children that are FeedViewHolder pages with a valid adapter position
     * and a manager.
     */
    private fun forEachVisibleManager(action: (Int, CellWebViewManager) -> Unit) {
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i) ?: continue
            val vh = recyclerView.getChildViewHolder(child) as? FeedViewHolder ?: continue
            val pos = vh.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) continue
            val mgr = (vh.itemView as? PageItemView)?.manager ?: continue
            action(pos, mgr)
        }
    }

    /**
     * Updates action zones of attached pages in place without rebinding. Children that are
     * mid-change report NO_POSITION and are skipped.
     */
    private fun refreshActionZones() {
        var updated = 0
        var noPos = 0
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i) ?: continue
            val vh = recyclerView.getChildViewHolder(child) as? FeedViewHolder ?: continue
            val pos = vh.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) {
                noPos++
                FeedLog.w(TAG, "[fav] refreshActionZones SKIP i=$i bindingPos=NO_POSITION layoutPos=${vh.layoutPosition}")
                continue
            }
            val cell = vh.itemView as? PageItemView ?: continue
            val item = feedItems.getOrElse(pos) { emptyMap() }
            val cookie = pool.cookieHeader ?: ""
            cell.updateActionZone(pos, item, currentUserId, cookie)
            updated++
        }
        FeedLog.d(TAG, "[fav] refreshActionZones childCount=${recyclerView.childCount} updated=$updated skippedNoPos=$noPos")
    }

    /**
     * Truncates rather than rounds: 85 dp at density 2.625 is 223.125, which gives 223.
     */
    private fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

    // === FeedAdapterHost ===

    override val itemCount: Int get() = feedItems.size
    override fun getItem(position: Int): Map<String, Any?> = feedItems.getOrElse(position) { emptyMap() }
    /**
     * An empty string means no slot holds a web view for that position.
     */
    override fun getWebViewId(position: Int): String = slotManager.getSlot(position)?.webViewId ?: ""
    /**
     * Each page is as tall as this view.
     */
    override fun getPageHeight(): Int = height

    /**
     * Uses the same condition as the other activation checks, so a cell bound at the active
     * position while visible can activate itself.
     */
    override fun shouldActivateOnBind(position: Int): Boolean = position == activeIndex && screenVisible

    override fun getCellConfig() = CellConfig(
        actionAreaHeightPx, freezeScripts, thawScripts, currentUserId,
        bottomInsetPx, headerHeightPx,
        pool.cookieHeader ?: "",
        watermarkText
    )

    /**
     * A manager moves between positions as holders are reused; its old key is dropped first, so a
     * manager moving from 2 to 5 stays only under 5. Any other manager stored at the new key is
     * replaced.
     */
    override fun onCellBound(position: Int, manager: CellWebViewManager) {
        cellManagerMap.entries.removeIf { it.value === manager && it.key != position }
        cellManagerMap[position] = manager
    }

    override fun onCellRecycled(manager: CellWebViewManager) {
        // Removes the manager from every key that still points to it.
        cellManagerMap.entries.removeIf { it.value === manager }
    }

    override fun requestActivate(position: Int, caller: String) {
        activatePosition(position, caller)
    }

    override fun isFirstBindCompleted(): Boolean = hasFirstBindCompleted
    /**
     * Set by the cell side once a bind finishes; from then on onPoolCookieChanged reloads slots.
     */
    override fun setFirstBindCompleted() { hasFirstBindCompleted = true }

}
