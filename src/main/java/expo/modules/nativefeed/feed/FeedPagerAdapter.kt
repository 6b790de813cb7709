/*
 * Adapts FeedAdapterHost to RecyclerView: the item count, page height, item, WebView id and cell
 * settings all come from the host on each call. Binding hands the page's CellWebViewManager back
 * to the host and may ask for activation; recycling unbinds the manager before telling the host.
 */
package expo.modules.nativefeed.feed

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One full-height page per feed item. A bound page gets its item, its slot's WebView and the
 * feed's settings; the first bind marks the feed's first bind done.
 */
class FeedPagerAdapter(private val host: FeedAdapterHost) : RecyclerView.Adapter<FeedViewHolder>() {

  override fun getItemCount(): Int = host.itemCount

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeedViewHolder {
    val page = PageItemView(parent.context, host)
    // A non-positive height means the host does not know it yet, so the page fills the parent
    // instead.
    val h = host.getPageHeight()
    page.layoutParams = RecyclerView.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      if (h > 0) h else ViewGroup.LayoutParams.MATCH_PARENT
    )
    return FeedViewHolder(page)
  }

  override fun onBindViewHolder(holder: FeedViewHolder, position: Int) {
    val c = host.getCellConfig()
    val h = host.getPageHeight()
    // Pages created before the height was known, or under an older height, are corrected when they
    // are rebound.
    if (h > 0 && holder.page.layoutParams.height != h) holder.page.layoutParams.height = h
    holder.page.bind(position, c.actionAreaHeightPx, host.getWebViewId(position),
      c.freezeScripts, c.thawScripts, host.getItem(position), c.currentUserId, c.bottomInsetPx,
      c.cookieHeader, c.headerHeightPx, c.watermarkText)
    host.onCellBound(position, holder.page.manager)
    if (!host.isFirstBindCompleted()) host.setFirstBindCompleted()
    if (host.shouldActivateOnBind(position)) host.requestActivate(position, "bind")
  }

  override fun onViewRecycled(holder: FeedViewHolder) {
    holder.page.manager.unbind()
    host.onCellRecycled(holder.page.manager)
  }
}
