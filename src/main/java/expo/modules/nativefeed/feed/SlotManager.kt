package expo.modules.nativefeed.feed

import com.seltetra.loopitapp.webviewpool.AcquirePriority
import expo.modules.nativefeed.core.FeedLog
import com.seltetra.loopitapp.webviewpool.WebViewPool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.abs

private const val TAG = "NewNativeFeed-Slots"

/**
 * Holds pooled WebViews for the pages around the current one (the window: the current page and
 * one on each side). [reconcile] acquires the window's missing slots, current page first, and
 * releases slots that left it or whose item changed. A slot the pool handed to someone else is
 * dropped; when that happens to one of this manager's slots while it acquires, the feed is told
 * through [SlotEvents.onSlotEvicted].
 */
class SlotManager(private val pool: WebViewPool, private val events: SlotEvents) {

  /** A position's WebView; pending (empty id) while its acquire runs. */
  class Slot(val gameId: String, val gameUrl: String) {
    var webViewId = ""
      internal set
    val isPending: Boolean get() = webViewId.isEmpty()
  }

  private val slots = HashMap<Int, Slot>()
  private var scope = newScope()

  fun hasSlots(): Boolean = slots.isNotEmpty()

  fun getSlot(position: Int): Slot? = slots[position]?.takeUnless { it.isPending }

  fun forEachSlot(action: (Int, Slot) -> Unit) {
    slots.toSortedMap().forEach { (pos, slot) -> action(pos, slot) }
  }

  fun dumpSlots(tag: String): String =
    "slots[$tag]{" + slots.toSortedMap().entries.joinToString(",") { (pos, s) ->
      "$pos=" + if (s.isPending) "pending" else s.webViewId.take(8)
    } + "}"

  /** Acquires can run again after [destroy]. */
  fun attach() {
    if (!scope.isActive) scope = newScope()
  }

  /**
   * Stops running acquires (their pending slots are dropped). Acquired slots are kept so a feed
   * attached again can rebind them; [purgeStaleSlots] then drops those the pool took meanwhile.
   */
  fun destroy() {
    scope.cancel()
    slots.entries.removeIf { it.value.isPending }
  }

  /** Forgets every slot; the caller has released their WebViews. */
  fun clear() {
    slots.clear()
  }

  /** Drops slots whose WebView the pool no longer holds for their game; returns how many. */
  fun purgeStaleSlots(): Int {
    val stale = slots.filterValues { !it.isPending && isStale(it) }.keys
    stale.forEach { slots.remove(it) }
    return stale.size
  }

  /**
   * Brings the slots in line with the window around [currentIndex]. [onSettled] gets the number
   * of WebViews acquired once every acquire started here has finished (0 at once if none).
   */
  fun reconcile(currentIndex: Int, items: List<Map<String, Any?>>, onSettled: ((Int) -> Unit)? = null) {
    val window = (currentIndex - 1..currentIndex + 1).filter { it in items.indices }
    for ((pos, slot) in slots.toList()) {
      val stale = !slot.isPending && isStale(slot)
      if (pos in window && !stale && extractGameUrl(items[pos]) == slot.gameUrl) continue
      slots.remove(pos)
      if (slot.isPending) continue
      FeedLog.d(TAG, "[slot] drop pos=$pos wv=${slot.webViewId.take(8)} stale=$stale")
      events.onSlotUnbound(pos, slot.webViewId)
      if (!stale) pool.release(slot.webViewId)
    }
    val missing = window.filter { it !in slots && extractGameUrl(items[it]).isNotEmpty() }
      .sortedBy { abs(it - currentIndex) }
    if (missing.isEmpty()) {
      onSettled?.invoke(0)
      return
    }
    var remaining = missing.size
    var acquired = 0
    for (pos in missing) {
      val item = items[pos]
      val slot = Slot(extractGameId(item), extractGameUrl(item))
      slots[pos] = slot
      val priority = if (pos == currentIndex) AcquirePriority.CURRENT else AcquirePriority.PRELOAD
      scope.launch {
        val wv = pool.acquire(slot.gameUrl, slot.gameId.ifEmpty { slot.gameUrl }, priority, "feed")
        if (wv != null && onAcquired(pos, slot, wv.id)) acquired++
        if (wv == null && slots[pos] === slot) slots.remove(pos)
        if (--remaining == 0) onSettled?.invoke(acquired)
      }
    }
  }

  private fun onAcquired(pos: Int, slot: Slot, webViewId: String): Boolean {
    if (slots[pos] !== slot) {
      // The position left the window (or was reconciled again) while acquiring.
      pool.release(webViewId)
      return false
    }
    // The pool may have reclaimed a WebView that another position of this feed still held.
    val evicted = slots.entries.firstOrNull { it.value !== slot && it.value.webViewId == webViewId }?.key
    if (evicted != null) {
      slots.remove(evicted)
      FeedLog.w(TAG, "[slot] evicted pos=$evicted wv=${webViewId.take(8)} for pos=$pos")
      events.onSlotUnbound(evicted, webViewId)
    }
    slot.webViewId = webViewId
    FeedLog.d(TAG, "[slot] bound pos=$pos wv=${webViewId.take(8)}")
    events.onSlotBound(pos, webViewId)
    if (evicted != null) events.onSlotEvicted()
    return true
  }

  private fun isStale(slot: Slot): Boolean = pool.getWebView(slot.webViewId)?.currentGameUrl != slot.gameUrl

  private fun newScope() = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  companion object {
    fun extractGameId(item: Map<String, Any?>): String =
      (item["gameId"] ?: item["game_id"])?.toString() ?: ""

    fun extractGameUrl(item: Map<String, Any?>): String =
      (item["gameUrl"] ?: item["game_url"])?.toString() ?: ""
  }
}
