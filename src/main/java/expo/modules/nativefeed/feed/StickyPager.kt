package expo.modules.nativefeed.feed

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.sign

/**
 * Pages a vertical RecyclerView of full-height pages one page at a time. A fling moves to the
 * next or previous page of the settled one; a drag released without a fling moves on when it went
 * past a fifth of a page, else springs back. When the list comes to rest on a page, that page is
 * the settled one and [onPageSettled] is told, also when it is the same page as before.
 */
class StickyPager(
  private val recyclerView: RecyclerView,
  private val layoutManager: LinearLayoutManager,
  density: Float,
  private val onPageSettled: (Int) -> Unit,
) : RecyclerView.OnFlingListener() {
  private var settledPage = 0
  /** The page a running scroll is heading for; -1 while the user drags. */
  private var targetPage = -1
  private val minFlingVelocity = 400 * density

  val scrollListener = object : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
      if (newState == RecyclerView.SCROLL_STATE_DRAGGING) targetPage = -1
      if (newState != RecyclerView.SCROLL_STATE_IDLE) return
      val page = if (targetPage >= 0) targetPage else pageAfterDrag()
      targetPage = -1
      if (page >= 0 && rv.isAttachedToWindow) snapTo(page)
    }
  }

  override fun onFling(velocityX: Int, velocityY: Int): Boolean {
    if (abs(velocityY) < minFlingVelocity) return false
    val page = clampPage(settledPage + velocityY.sign)
    if (page < 0) return false
    targetPage = page
    val dy = distanceTo(page)
    // Nothing to scroll (first or last page): stopping moves the state to idle, which settles.
    if (dy == 0) recyclerView.stopScroll() else recyclerView.smoothScrollBy(0, dy)
    return true
  }

  /**
   * Puts the list's rest on [page] without scrolling to it, as before a jump. A new page is told
   * to [onPageSettled] once the jump that follows has run, unless a scroll took over meanwhile.
   */
  fun setSettledPage(page: Int) {
    if (page == settledPage) return
    settledPage = page
    recyclerView.post {
      if (settledPage == page && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE) onPageSettled(page)
    }
  }

  fun smoothScrollToPage(page: Int) {
    targetPage = page
    val dy = distanceTo(page)
    if (dy == 0) snapTo(page) else recyclerView.smoothScrollBy(0, dy)
  }

  fun cancelAnimation() {
    targetPage = -1
    recyclerView.stopScroll()
  }

  private fun snapTo(page: Int) {
    val dy = distanceTo(page)
    if (dy != 0) {
      targetPage = page
      recyclerView.smoothScrollBy(0, dy)
      return
    }
    settledPage = page
    onPageSettled(page)
  }

  private fun pageAfterDrag(): Int {
    val pageH = recyclerView.height
    if (pageH <= 0) return -1
    val moved = scrollOffset() - settledPage * pageH
    val step = if (abs(moved) > pageH / 5) moved.sign else 0
    return clampPage(settledPage + step)
  }

  private fun clampPage(page: Int): Int {
    val count = recyclerView.adapter?.itemCount ?: 0
    return if (count == 0) -1 else page.coerceIn(0, count - 1)
  }

  private fun distanceTo(page: Int): Int = page * recyclerView.height - scrollOffset()

  /** Pixels scrolled from the top of page 0; every page is as tall as the list. */
  private fun scrollOffset(): Int {
    val first = layoutManager.findFirstVisibleItemPosition()
    val view = layoutManager.findViewByPosition(first) ?: return settledPage * recyclerView.height
    return first * recyclerView.height - view.top
  }
}
